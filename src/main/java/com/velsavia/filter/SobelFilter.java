package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * A selection of standard (x, y or z) Sobel filters.
 * <p>
 * The Sobel filters are all used to detect edges in images and are related to the discrete spatial derivative.
 * <p>
 * 2-D x- and y- Sobel filters have kernels:
 * <pre>
 *   -1     0     1        -1    -2    -1
 *   -2     0     2         0     0     0
 *   -1     0     1         1     2     1
 * </pre>
 * for x- and y- derivatives respectively.
 * <p>
 * 3-D x-, y- and z- Sobel filters have kernels:
 * <pre>
 *  -1     0     1       -1    -2    -1       -1    -2    -1
 *  -2     0     2        0     0     0       -2    -4    -2
 *  -1     0     1        1     2     1       -1    -2    -1
 *
 *  -2     0     2       -2    -4    -2        0     0     0
 *  -4     0     4        0     0     0        0     0     0
 *  -2     0     2        2     4     2        0     0     0
 *
 *  -1     0     1       -1    -2    -1        1     2     1
 *  -2     0     2        0     0     0        2     4     2
 *  -1     0     1        1     2     1        1     2     1
 * </pre>
 * for x, y and z derivatives respectively.
 * <p>
 * Each weight is divided by the pixel size in the direction of the derivative.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SobelFilter extends FixedWeightsKernelFilter implements SpatialFilter {

    /**
     * All constructors are private, so instances come only from the static factories.
     */
    private SobelFilter () {
    }

    /**
     * Creates a 2-D Sobel filter with the given kernel weights.
     */
    private SobelFilter (float weights[][]) {
        // All 2-D Sobel kernels use the REFLECT boundary condition.
        super(weights,
              false,
              BoundaryCondition.REFLECT);
    }

    /**
     * Creates a 3-D Sobel filter with the given kernel weights.
     */
    private SobelFilter (float weights[][][]) {
        // All 3-D Sobel kernels use the REFLECT boundary condition.
        super(weights,
              false,
              BoundaryCondition.REFLECT);
    }

    /**
     * Get a new instance of a Sobel filter.
     *
     * @param line               contains the parsed command line with the required filter.
     * @param example_image      an example image, to which the filter can be applied.
     * @return an instance of the filter corresponding to the user's request.
     * @throws com.velsavia.util.InvalidArgumentException if a filter could not be created.
     */
    public static SpatialFilter newInstance (final CommandLine line,
                                             final ReadableImage example_image)
    throws InvalidArgumentException {

        // The 3-D flag is shared with other filters through FilterSelection and is read
        // independently of the type.
        final boolean is3D = line.hasOption(FilterSelection.THREE_D_OPTION.getOpt());

        // If several type options are given, the first match in the order X, Y, Z, M wins. With
        // none, DEFAULT_TYPE (MAGNITUDE) is used.
        SobelType type = SobelType.DEFAULT_TYPE;
        if (line.hasOption(X_OPTION.getOpt()))
            type = SobelType.X;
        else if (line.hasOption(Y_OPTION.getOpt()))
            type = SobelType.Y;
        else if (line.hasOption(Z_OPTION.getOpt()))
            type = SobelType.Z;
        else if (line.hasOption(MAGNITUDE_OPTION.getOpt()))
            type = SobelType.MAGNITUDE;

            switch (type) {
                case X:
                    if (is3D)
                        return new3DXInstance(example_image);
                    else
                        return new2DXInstance(example_image);
                case Y:
                    if (is3D)
                        return new3DYInstance(example_image);
                    else
                        return new2DYInstance(example_image);
                // A z-derivative needs a third dimension, so Z without the 3-D option is rejected
                // rather than given a fallback.
                case Z:
                    if (is3D)
                        return new3DZInstance(example_image);
                    else
                        throw new InvalidArgumentException("cannot create a 2-D z Sobel filter: use option -" +
                                                                   FilterSelection.THREE_D_OPTION.getOpt());
                case MAGNITUDE:
                    if (is3D)
                        return MagnitudeFilter.new3DInstance(example_image);
                    else
                        return MagnitudeFilter.new2DInstance(example_image);
                // Reached only by a SobelType constant that has no case above.
                default:
                    throw new InvalidArgumentException("unimplemented Sobel filter type: " + type);
            }
    }

    /**
     * Gets a 2-D instance of an approximation to a discrete spatial x-derivative filter,
     * using the x-pixel size of the image (or 1 if it is not set).
     *
     * @param example_image an image for which it needs to work (used to get the pixel sizes).
     * @return a 2D version of a Sobel x derivative filter.
     */
    public static SobelFilter new2DXInstance (final ReadableImage example_image) {
        // When the image has no x pixel size, ParameterNotSetException leaves this default of 1,
        // so the weights are the unscaled Sobel values.
        float x_pixel_size = 1.0f;
        try {
            x_pixel_size = example_image.getPixelXSize();
        } catch (ParameterNotSetException e) {
            // do nothing
        }
        return new2DXInstance(x_pixel_size);
    }

    /**
     * Gets a 2-D instance of an approximation to a discrete spatial x-derivative filter.
     *
     * @param x_pix_size the x-pixel size.
     * @return a 2D Sobel x-derivative filter.
     */
    public static SobelFilter new2DXInstance (final float x_pix_size) {
        // Laid out as weights[row][column], with the column index along x: the x-derivative
        // changes sign across columns. Every weight is divided by the pixel size, so x_pix_size =
        // 0.5 gives rows {-2, 0, 2}, {-4, 0, 4} and {-2, 0, 2}. A size of 0 gives infinite weights
        // in float arithmetic.
        final float weights[][] = {{-1.0f / x_pix_size, 0.0f, 1.0f / x_pix_size},
                {-2.0f / x_pix_size, 0.0f, 2.0f / x_pix_size},
                {-1.0f / x_pix_size, 0.0f, 1.0f / x_pix_size}};
        return new SobelFilter(weights);
    }

    /**
     * Gets a 2-D instance of an approximation to a discrete spatial y-derivative filter,
     * using the y-pixel size of the image (or 1 if it is not set).
     *
     * @param example_image an image for which it needs to work (used to get the pixel sizes).
     * @return a 2D Sobel y-derivative filter.
     */
    public static SobelFilter new2DYInstance (final ReadableImage example_image) {
        // Falls back to 1 when the y pixel size is not set.
        float y_pixel_size = 1.0f;
        try {
            y_pixel_size = example_image.getPixelYSize();
        } catch (ParameterNotSetException e) {
            // do nothing
        }
        return new2DYInstance(y_pixel_size);
    }

    /**
     * Gets a 2-D instance of an approximation to a discrete spatial y-derivative filter.
     *
     * @param y_pix_size the y-pixel size.
     * @return a 2D Sobel y-derivative filter.
     */
    public static SobelFilter new2DYInstance (final float y_pix_size) {
        // This is the x kernel transposed: the sign changes across rows, that is along y.
        // y_pix_size = 2 gives a top row of {-0.5, -1, -0.5}.
        final float weights[][] = {{-1.0f / y_pix_size, -2.0f / y_pix_size, -1.0f / y_pix_size},
                {0.0f, 0.0f, 0.0f},
                {1.0f / y_pix_size, 2.0f / y_pix_size, 1.0f / y_pix_size}};
        return new SobelFilter(weights);
    }

    /**
     * Gets a 3-D instance of an approximation to a discrete spatial x-derivative filter,
     * using the x-pixel size of the image (or 1 if it is not set).
     *
     * @param example_image an image for which it needs to work (used to get the pixel sizes).
     * @return a 3D Sobel x-derivative filter.
     */
    public static SobelFilter new3DXInstance (final ReadableImage example_image) {
        // Falls back to 1 when the x pixel size is not set.
        float x_pixel_size = 1.0f;
        try {
            x_pixel_size = example_image.getPixelXSize();
        } catch (ParameterNotSetException e) {
            // do nothing
        }
        return new3DXInstance(x_pixel_size);
    }

    /**
     * Gets a 3-D instance of an approximation to a discrete spatial x-derivative filter.
     *
     * @param x_pix_size the x-pixel size.
     * @return a 3D Sobel x-derivative filter.
     */
    public static SobelFilter new3DXInstance (final float x_pix_size) {
        // Indexed weights[z][y][x]. Each slice is the 2-D x kernel scaled by 1, 2 and 1 across z,
        // and every weight is divided by x_pix_size.
        final float weights[][][] = {{{-1.0f / x_pix_size, 0.0f, 1.0f / x_pix_size},
                {-2.0f / x_pix_size, 0.0f, 2.0f / x_pix_size},
                {-1.0f / x_pix_size, 0.0f, 1.0f / x_pix_size}},

                {{-2.0f / x_pix_size, 0.0f, 2.0f / x_pix_size},
                        {-4.0f / x_pix_size, 0.0f, 4.0f / x_pix_size},
                        {-2.0f / x_pix_size, 0.0f, 2.0f / x_pix_size}},

                {{-1.0f / x_pix_size, 0.0f, 1.0f / x_pix_size},
                        {-2.0f / x_pix_size, 0.0f, 2.0f / x_pix_size},
                        {-1.0f / x_pix_size, 0.0f, 1.0f / x_pix_size}}};

        return new SobelFilter(weights);
    }

    /**
     * Gets a 3-D instance of an approximation to a discrete spatial y-derivative filter,
     * using the y-pixel size of the image (or 1 if it is not set).
     *
     * @param example_image an image for which it needs to work (used to get the pixel sizes).
     * @return a 3D Sobel y-derivative filter.
     */
    public static SobelFilter new3DYInstance (final ReadableImage example_image) {
        // Falls back to 1 when the y pixel size is not set.
        float y_pixel_size = 1.0f;
        try {
            y_pixel_size = example_image.getPixelYSize();
        } catch (ParameterNotSetException e) {
            // do nothing
        }
        return new3DYInstance(y_pixel_size);
    }

    /**
     * Gets a 3-D instance of an approximation to a discrete spatial y-derivative filter.
     *
     * @param y_pix_size the y-pixel size.
     * @return a 3D Sobel y-derivative filter.
     */
    public static SobelFilter new3DYInstance (final float y_pix_size) {
        // Each slice is the 2-D y kernel, scaled by 1, 2 and 1 across the three slices and divided
        // by y_pix_size.
        final float weights[][][] = {{{-1.0f / y_pix_size, -2.0f / y_pix_size, -1.0f / y_pix_size},
                {0.0f, 0.0f, 0.0f},
                {1.0f / y_pix_size, 2.0f / y_pix_size, 1.0f / y_pix_size}},

                {{-2.0f / y_pix_size, -4.0f / y_pix_size, -2.0f / y_pix_size},
                        {0.0f, 0.0f, 0.0f},
                        {2.0f / y_pix_size, 4.0f / y_pix_size, 2.0f / y_pix_size}},

                {{-1.0f / y_pix_size, -2.0f / y_pix_size, -1.0f / y_pix_size},
                        {0.0f, 0.0f, 0.0f},
                        {1.0f / y_pix_size, 2.0f / y_pix_size, 1.0f / y_pix_size}}};

        return new SobelFilter(weights);
    }

    /**
     * Gets a 3-D instance of an approximation to a discrete spatial z-derivative filter,
     * using the z-pixel size of the image (or 1 if it is not set).
     *
     * @param example_image an image for which it needs to work (used to get the pixel sizes).
     * @return a 3D Sobel z-derivative filter.
     */
    public static SobelFilter new3DZInstance (final ReadableImage example_image) {
        // Falls back to 1 when the z pixel size is not set; 2-D images often reach this path.
        float z_pixel_size = 1.0f;
        try {
            z_pixel_size = example_image.getPixelZSize();
        } catch (ParameterNotSetException e) {
            // do nothing
        }
        return new3DZInstance(z_pixel_size);
    }

    /**
     * Gets a 3-D instance of an approximation to a discrete spatial z-derivative filter.
     *
     * @param z_pix_size the z-pixel size.
     * @return a 3D Sobel z-derivative filter.
     */
    public static SobelFilter new3DZInstance (final float z_pix_size) {
        // The sign changes across the first index, so that index runs along z. The middle slice is
        // all zero and the centre weights are ±4 / z_pix_size.
        final float weights[][][] = {{{-1.0f / z_pix_size, -2.0f / z_pix_size, -1.0f / z_pix_size},
                {-2.0f / z_pix_size, -4.0f / z_pix_size, -2.0f / z_pix_size},
                {-1.0f / z_pix_size, -2.0f / z_pix_size, -1.0f / z_pix_size}},

                {{0.0f, 0.0f, 0.0f},
                        {0.0f, 0.0f, 0.0f},
                        {0.0f, 0.0f, 0.0f}},

                {{1.0f / z_pix_size, 2.0f / z_pix_size, 1.0f / z_pix_size},
                        {2.0f / z_pix_size, 4.0f / z_pix_size, 2.0f / z_pix_size},
                        {1.0f / z_pix_size, 2.0f / z_pix_size, 1.0f / z_pix_size}}};

        return new SobelFilter(weights);
    }

    /**
     * Returns the command line option name used to select an instance of this filter.
     *
     * @return the command line option name used to select this filter.
     */
    static public String getOptionName () {
        return "sobel";
    }

    /**
     * Returns a command line Options object which can be used to configure an instance of this class.
     *
     * @return command line options for this filter.
     */
    public static Options getOptions () {
        // The same Options instance is returned on every call.
        return OPTIONS;
    }

    // private static members
    private static final Options OPTIONS = new Options();
    private static final Option X_OPTION, Y_OPTION, Z_OPTION, MAGNITUDE_OPTION;

    static {

        // OptionBuilder keeps its settings in static state until create() is called, so each
        // option's calls must run as one uninterrupted sequence. OPTIONS is initialised before
        // this block because of its textual position.
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Specify a Sobel x-filter.");
        OptionBuilder.withLongOpt("sobel-x");
        // The short names "X", "Y", "Z" and "M" are what newInstance tests through getOpt().
        X_OPTION = OptionBuilder.create("X");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Specify a Sobel y-filter.");
        OptionBuilder.withLongOpt("sobel-y");
        Y_OPTION = OptionBuilder.create("Y");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Specify a Sobel z-filter.");
        OptionBuilder.withLongOpt("sobel-z");
        Z_OPTION = OptionBuilder.create("Z");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Specify a Sobel magnitude filter (default).");
        OptionBuilder.withLongOpt("sobel-m");
        MAGNITUDE_OPTION = OptionBuilder.create("M");

        // The 3-D option is added so that a command line parsed with these options can carry it.
        OPTIONS.addOption(FilterSelection.THREE_D_OPTION);
        OPTIONS.addOption(X_OPTION);
        OPTIONS.addOption(Y_OPTION);
        OPTIONS.addOption(Z_OPTION);
        OPTIONS.addOption(MAGNITUDE_OPTION);
    }

    /**
     * Gets a panel that allows the user to select filter parameters.
     * The panel should not have 'OK' or 'Cancel' buttons.
     *
     * @param preferences_node_name name of the preferences node containing saved parameters.
     * @return a panel
     */
    public static SpecifierPanel getSpecifierPanel (String preferences_node_name) {
        return new SobelSpecifierPanel(preferences_node_name);
    }

    /**
     * Returns the name of this filter.
     *
     * @return the name of this filter.
     */
    public static String getName () {
        return "Sobel";
    }

    /**
     * A filter that calculates the x, y and z Sobel filtered images, then calculates the square root of the sum of
     * squares of each image intensity.
     * This returns the magnitude of the spatial gradient in Euclidean space.
     */
    public static class MagnitudeFilter implements SpatialFilter {

        /**
         * Instantiates a Sobel magnitude filter with the given x-, y- (and optional z-) Sobel filters.
         *
         * @param x_filter the x-derivative Sobel filter.
         * @param y_filter the y-derivative Sobel filter.
         * @param z_filter the z-derivative Sobel filter, or <code>null</code> for a 2-D Sobel filter.
         */
        private MagnitudeFilter (SobelFilter x_filter,
                                 SobelFilter y_filter,
                                 SobelFilter z_filter) {
            this.xFilter = x_filter;
            this.yFilter = y_filter;
            this.zFilter = z_filter; // may be null
        }

        /**
         * Instantiates a 2-D Sobel magnitude filter, with the pixel sizes read from the image.
         *
         * @param example_image the image that this filter will be applied to.  This can be used as a template, i.e. the pixel sizes will be read from this image.
         * @throws com.velsavia.util.InvalidArgumentException if the stored pixel data type of the image has more than one array element per pixel.
         */
        public static MagnitudeFilter new2DInstance (ReadableImage example_image)
          throws InvalidArgumentException {

            // Only pixel types with a single array element per pixel are accepted. The overloads
            // that take pixel sizes make no such check.
            if (example_image.getStoredPixelDataType().getArrayElementsPerPixel() > 1)
                throw new InvalidArgumentException("cannot magnitude filter a " + example_image.getStoredPixelDataType() + " image");

            SobelFilter x_filter = SobelFilter.new2DXInstance(example_image),
                    y_filter = SobelFilter.new2DYInstance(example_image);

            // A null z filter marks this filter as 2-D; filterInPlace then skips the z pass.
            return new MagnitudeFilter(x_filter, y_filter, null);
        }

        /**
         * Instantiates a 2-D Sobel magnitude filter for images with the given pixel sizes.
         *
         * @param x_pixel_size x-pixel size
         * @param y_pixel_size y-pixel size
         */
        public static MagnitudeFilter new2DInstance (final float x_pixel_size, final float y_pixel_size) {

            SobelFilter x_filter = SobelFilter.new2DXInstance(x_pixel_size),
                    y_filter = SobelFilter.new2DYInstance(y_pixel_size);

            return new MagnitudeFilter(x_filter, y_filter, null);
        }

        /**
         * Instantiates a 3-D Sobel magnitude filter, with the pixel sizes read from the image.
         *
         * @param example_image the image that this filter will be applied to.  This can be used as a template, i.e. the pixel sizes will be read from this image.
         * @throws com.velsavia.util.InvalidArgumentException if the stored pixel data type of the image has more than one array element per pixel.
         */
        public static MagnitudeFilter new3DInstance (ReadableImage example_image)
          throws InvalidArgumentException {

            // Same check as in the 2-D factory.
            if (example_image.getStoredPixelDataType().getArrayElementsPerPixel() > 1)
                throw new InvalidArgumentException("cannot magnitude filter a " + example_image.getStoredPixelDataType() + " image");

            SobelFilter x_filter = SobelFilter.new3DXInstance(example_image),
                    y_filter = SobelFilter.new3DYInstance(example_image),
                    z_filter = SobelFilter.new3DZInstance(example_image);

            return new MagnitudeFilter(x_filter, y_filter, z_filter);
        }

        /**
         * Instantiates a 3-D Sobel magnitude filter for images with the given pixel sizes.
         *
         * @param x_pixel_size x-pixel size
         * @param y_pixel_size y-pixel size
         * @param z_pixel_size z-pixel size
         */
        public static MagnitudeFilter new3DInstance (final float x_pixel_size, final float y_pixel_size, final float z_pixel_size) {

            SobelFilter x_filter = SobelFilter.new3DXInstance(x_pixel_size),
                    y_filter = SobelFilter.new3DYInstance(y_pixel_size),
                    z_filter = SobelFilter.new3DZInstance(z_pixel_size);

            return new MagnitudeFilter(x_filter, y_filter, z_filter);
        }

        /**
         * Non-destructively filters a <code>ReadableImage</code>.
         *
         * @param input_image the image to be filtered.  This image will not be changed in any way.
         * @return the filtered image.
         * @throws com.velsavia.image.InvalidImageException if it is not possible to filter the input image.
         */
        public WritableImage filter (ReadableImage input_image)
          throws InvalidImageException, IOException {
            try {
                // No monitor is passed, so cancellation is not expected. If it does happen, it is
                // rethrown as an InternalError.
                return AbstractKernelFilter.filter(this, input_image, null, false);
            } catch (CancelledException e) {
                throw new InternalError("unexpected cancellation: " + e.getMessage());
            }
        }

        /**
         * Non-destructively filters a <code>ReadableImage</code>, with optional progress monitoring and user cancellation.
         *
         * @param input_image the image to be filtered.  This image will not be changed in any way.
         * @param monitor     an optional progress monitor or null if no progress monitoring is required.
         * @return the filtered image.
         * @throws com.velsavia.util.CancelledException if the filtering was cancelled by the user.
         * @throws com.velsavia.image.InvalidImageException                if it is not possible to filter the input image.
         */
        public WritableImage filter (final ReadableImage input_image,
                                     final MonitorWorker monitor,
                                     final boolean verbose)
          throws InvalidImageException, CancelledException, IOException {
            return AbstractKernelFilter.filter(this, input_image, monitor, verbose);
        }

        /**
         * Filters a <code>WritableImage</code>, overwriting the image pixels in the process.
         *
         * @param image the image to be filtered.  The image's pixel data will be changed by this method.
         * @throws com.velsavia.image.InvalidImageException if it is not possible to filter the input image.
         */
        public void filterInPlace (WritableImage image)
          throws InvalidImageException {
            AbstractKernelFilter.filterInPlace(this, image);
        }

        /**
         * Filters a <code>WritableImage</code>, overwriting the original image pixels in the process, with optional progress monitoring and user cancellation.
         *
         * @param image   the image to be filtered.  The image's pixel data will be changed by this method.
         * @param monitor an optional progress monitor or null if no progress monitoring is required.
         * @throws com.velsavia.util.CancelledException if the filtering was cancelled by the user.
         * @throws com.velsavia.image.InvalidImageException                if it is not possible to filter the input image.
         */
        public void filterInPlace (final WritableImage image,
                                   final MonitorWorker monitor,
                                   final boolean verbose)
          throws InvalidImageException, CancelledException {
            AbstractKernelFilter.filterInPlace(this, image, monitor, verbose);
        }

        /**
         * Filters some pixel data in place.
         *
         * @param input_pixels the input pixel data is pixel type <code>type</code>.
         * @param type         the pixel data type.
         * @param width        the width in pixels of the pixel data.
         * @param height       the height in pixels of the pixel data.
         * @param depth        the depth in pixels of the pixel data.
         */
        public void filterInPlace (final Object input_pixels,
        final PixelDataType type,
        final int width,
        final int height,
        final int depth) {
            try {
                // With assertions disabled, a cancellation here is ignored and the method returns
                // normally.
                filterInPlace(input_pixels, type, width, height, depth, null, false);
            } catch (CancelledException e) {
                // unexpected cancellation
                assert false : "unexpected cancellation " + e.getMessage();
            }
        }

        /**
         * Filters some pixel data in place, with optional progress monitoring and user cancellation.
         *
         * @param input_pixels the input pixel data is pixel type <code>type</code>.
         * @param type         the pixel data type.
         * @param width        the width in pixels of the pixel data.
         * @param height       the height in pixels of the pixel data.
         * @param depth        the depth in pixels of the pixel data.
         * @param monitor      an optional progress monitor or null if no progress monitoring is required.
         * @throws com.velsavia.util.CancelledException if the filtering was cancelled by the user.
         */
        public void filterInPlace (Object input_pixels,
        PixelDataType type,
        final int width,
        final int height,
        final int depth,
                                   final MonitorWorker monitor,
                                   final boolean verbose)
                throws CancelledException {

            // width * height * depth is computed in int and must fit in one; the final loop visits
            // exactly this many elements of each work array and of input_pixels.
            final int npix = width * height * depth;

            // apply the x filter
            double[] work_array = (double[]) type.coerce(input_pixels, PixelDataType.DOUBLE, true);
            // monitor and verbose are passed to every pass. A CancelledException from any pass
            // leaves the method before the final loop writes input_pixels.
            xFilter.filterInPlace(work_array, PixelDataType.DOUBLE, width, height, depth, monitor, verbose);

            // apply the y filter
            double[] work_array2 = (double[]) type.coerce(input_pixels, PixelDataType.DOUBLE, true);
            // This second coercion reads input_pixels again. The method writes input_pixels only
            // in the final loop, so the y filter starts from the same values the x filter did.
            yFilter.filterInPlace(work_array2, PixelDataType.DOUBLE, width, height, depth, monitor, verbose);

            // apply the optional z filter
            double[] work_array3 = null;
            if (zFilter != null) {
                work_array3 = (double[]) type.coerce(input_pixels, PixelDataType.DOUBLE, true);
                zFilter.filterInPlace(work_array3, PixelDataType.DOUBLE, width, height, depth, monitor, verbose);
            }

            // get root of the sum of squares of these x, y and z components
            double z = 0.0;
            // z stays 0.0 when there is no z filter, so the 2-D case reduces to sqrt(x*x + y*y);
            // e.g. x = 3, y = 4 gives 5.
            for (int indx = 0; indx < npix; indx++) {
                final double x = work_array[indx];
                final double y = work_array2[indx];
                // work_array3 is non-null exactly when zFilter is non-null.
                if (work_array3 != null)
                    z = work_array3[indx];
                // The magnitude is computed in double, is never negative, and is converted back to
                // the pixel type by setValue.
                type.setValue(input_pixels, indx, Math.sqrt(x * x + y * y + z * z));
            }
        } // filterInPlace method

        /**
         * zFilter is null for 2-D magnitude filters.
         */
        private final SobelFilter xFilter, yFilter, zFilter;

    }

    /**
     * A panel that allows the user to select options for a Sobel filter.
     */
    public static class SobelSpecifierPanel extends SpecifierPanel {

        private static final String THREE_D_PREFERENCE_NAME = "sobel3D";

        /**
         * SobelType.Panel reads the saved type with this key and getFilter writes it, so both
         * sides use this one constant.
         */
        private static final String TYPE_PREFERENCE_NAME = "sobelType";

        private static final boolean DEFAULT_THREE_D = false;
        private static final SobelType DEFAULT_TYPE = SobelType.DEFAULT_TYPE;

        private final JRadioButton twoDButton = new JRadioButton("2-D filter");
        final JRadioButton threeDButton = new JRadioButton("3-D filter");
        final SobelType.Panel typePanel;

        private final String preferencesNodeName;

        /**
         * Create a new Sobel specifier panel.
         *
         * @param preferences_node_name name of the preferences node containing saved parameters.
         */
        SobelSpecifierPanel(String preferences_node_name) {
            super();

            this.setLayout(new GridBagLayout());

            this.preferencesNodeName = preferences_node_name;

            // group the filter dim buttons
            ButtonGroup dim_button_group = new ButtonGroup();
            dim_button_group.add(twoDButton);
            dim_button_group.add(threeDButton);
            twoDButton.setToolTipText("Select a 2-D Sobel filter");
            threeDButton.setToolTipText("Select a 3-D Sobel filter");

            Preferences prefs = Preferences.userRoot().node(preferences_node_name);

            // create type panel
            typePanel = new SobelType.Panel(preferences_node_name);

            // The listener reads panel.typePanel, so the type panel must exist before the listener
            // is attached and before the doClick below.
            DimChangeListener change_listener = new DimChangeListener(this);
            threeDButton.addActionListener(change_listener);
            twoDButton.addActionListener(change_listener);

            // add components
            boolean is3D = prefs.getBoolean(THREE_D_PREFERENCE_NAME, DEFAULT_THREE_D);
            // doClick fires the action listeners, unlike setSelected, so the Z button's enabled
            // state is set to match the saved dimension.
            if (is3D)
                threeDButton.doClick();
            else
                twoDButton.doClick();
            GridBagConstrainer.constrain(this,
                    twoDButton,
                    0, 0,
                    1, 1, // gridwidth, gridheight
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0, 0.0, // weightx, weighty
                    0, 10, 0, 5); // insets top, left, bottom, right
            GridBagConstrainer.constrain(this,
                    threeDButton,
                    0, 1,
                    1, 1, // gridwidth, gridheight
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.WEST,
                    1.0, 0.0, // weightx, weighty
                    0, 10, 0, 5); // insets top, left, bottom, right
            // This empty panel has weighty 1 and takes the spare vertical space, which keeps the
            // two dimension buttons at the top.
            GridBagConstrainer.constrain(this,
                    new JPanel(),
                    0, 2,
                    1, 1, // gridwidth, gridheight
                    GridBagConstraints.VERTICAL,
                    GridBagConstraints.WEST,
                    0.0, 1.0, // weightx, weighty
                    0, 10, 0, 5); // insets top, left, bottom, right

            GridBagConstrainer.constrain(this,
                    typePanel,
                    1, 0,
                    1, 3, // gridwidth, gridheight
                    GridBagConstraints.NONE,
                    GridBagConstraints.WEST,
                    0.0, 0.0, // weightx, weighty
                    0, 0, 0, 0);
            GridBagConstrainer.constrain(this,
                    new JPanel(),
                    1, 0,
                    1, 3, // gridwidth, gridheight
                    GridBagConstraints.BOTH,
                    GridBagConstraints.WEST,
                    1.0, 1.0, // weightx, weighty
                    0, 0, 0, 0);
        } // constructor

        /**
         * Return a SpatialFilter with parameters specified by this SpecifierPanel.
         *
         * @param example_image an example image, to which the filter can be applied.
         * @throws com.velsavia.util.InvalidArgumentException if a filter could not be instantiated.
         */
        public SpatialFilter getFilter(ReadableImage example_image)
                throws InvalidArgumentException {
            SpatialFilter filter;

            // The 3-D branch is taken whenever the 2-D button is not selected.
            if (twoDButton.isSelected()) {
                switch (this.typePanel.getType()) {
                    case X:
                        filter = SobelFilter.new2DXInstance(example_image);
                        break;
                    case Y:
                        filter = SobelFilter.new2DYInstance(example_image);
                        break;
                    case MAGNITUDE:
                        filter = MagnitudeFilter.new2DInstance(example_image);
                        break;
                    // Z is absent here because setEnable3D moves the selection off Z in 2-D mode.
                    // This throws an unchecked exception, not the declared
                    // InvalidArgumentException.
                    default:
                        throw new IllegalArgumentException("unimplemented Sobel filter specification");
                }
            } else {
                switch (this.typePanel.getType()) {
                    case X:
                        filter = SobelFilter.new3DXInstance(example_image);
                        break;
                    case Y:
                        filter = SobelFilter.new3DYInstance(example_image);
                        break;
                    case Z:
                        filter = SobelFilter.new3DZInstance(example_image);
                        break;
                    case MAGNITUDE:
                        filter = MagnitudeFilter.new3DInstance(example_image);
                        break;
                    default:
                        throw new IllegalArgumentException("unimplemented Sobel filter specification");
                }
            }

            // save the parameter values we have chosen to preferences
            Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
            // The enum's toString() gives the constant name, e.g. "MAGNITUDE"; SobelType.Panel
            // matches it against the button text "Magnitude" ignoring case.
            prefs.put(TYPE_PREFERENCE_NAME, typePanel.getType().toString());
            prefs.putBoolean(THREE_D_PREFERENCE_NAME, threeDButton.isSelected());

            return filter;
        }

        /**
         * A listener for button clicks to determine whether the SobelType panel is to be enabled.
         */
        static class DimChangeListener implements ActionListener {
            final SobelSpecifierPanel panel;

            DimChangeListener(SobelSpecifierPanel panel) {
                this.panel = panel;
            }

            public void actionPerformed(ActionEvent e) {
                // The Z button is usable only while 3-D is selected.
                panel.typePanel.setEnable3D(panel.threeDButton.isSelected());
            }
        }
    }

    /**
     * Types of Sobel filter available.
     */
    public enum SobelType {
        /**
         * Gradient in the x-direction.
         */
        X("X", "gradient in the x-direction"),
        /**
         * Gradient in the y-direction.
         */
        Y("Y", "gradient in the y-direction"),
        /**
         * Gradient in the through-slice direction.
         */
        Z("Z", "gradient in the through-slice direction"),
        /**
         * Gradient magnitude.
         */
        MAGNITUDE("Magnitude", "gradient magnitude");

        /**
         * Holds the same key as SobelSpecifierPanel.TYPE_PREFERENCE_NAME.
         */
        private static final String TYPE_PREFERENCE_NAME = "sobelType";

        /**
         * Fallback used by the command line, getInstance and both panels.
         */
        final static SobelType DEFAULT_TYPE = MAGNITUDE;

        /**
         * This field is the display name. name() on the same constant returns the constant name,
         * and getInstance accepts either.
         */
        private final String name;
        private final String descr;

        /**
         * Constructor.
         *
         * @param name       the display name of the type, used as the button text.
         * @param descriptor the descriptor to use as the tooltip text.
         */
        SobelType(String name, String descriptor) {
            this.name = name;
            this.descr = descriptor;
        }

        /**
         * Get an instance of the SobelType represented by a String.
         *
         * @param str a String.
         * @return the corresponding <code>SobelType</code>, or <code>DEFAULT_TYPE</code> if there is no match.
         */
        public static SobelType getInstance(String str) {
            // try to match the String with a selection specifier
            for (SobelType spec : SobelType.values()) {
                // Comparison ignores case, so "magnitude", "Magnitude" and "MAGNITUDE" all give
                // MAGNITUDE; null or unmatched strings fall through to DEFAULT_TYPE.
                if (spec.name.equalsIgnoreCase(str) ||
                        spec.name().equalsIgnoreCase(str)) {
                    return spec;
                }
            }
            return DEFAULT_TYPE;
        }

        /**
         * Get a radio button corresponding to this type.
         *
         * @return a radio button.
         */
        JRadioButton getButton() {
            JRadioButton button = new JRadioButton(name);
            button.setToolTipText("Select to compute the " + descr);

            return button;
        }

        /**
         * A panel that allows the user to select Sobel filter types.
         */
        static class Panel extends JPanel {
            /**
             * buttons[0] (X) is the fallback selection, both at construction and when Z is
             * disabled.
             */
            private final JRadioButton[] buttons = new JRadioButton[]{
                    SobelType.X.getButton(),
                    SobelType.Y.getButton(),
                    SobelType.Z.getButton(),
                    SobelType.MAGNITUDE.getButton()
            };

            private final String preferencesNodeName;

            /**
             * Constructs a SobelType panel.
             *
             * @param preferences_node_name the preferences node to look for values.
             */
            Panel(String preferences_node_name) {
                super();

                this.preferencesNodeName = preferences_node_name;
                Preferences prefs = Preferences.userRoot().node(preferences_node_name);
                // The default string is the constant name "MAGNITUDE", which matches the
                // "Magnitude" button ignoring case.
                String savedType = prefs.get(SobelSpecifierPanel.TYPE_PREFERENCE_NAME,
                        SobelType.DEFAULT_TYPE.toString());

                this.setLayout(new GridBagLayout());
                ButtonGroup typeGroup = new ButtonGroup();
                // X is selected first so that a saved value matching no button still leaves one
                // selection; a later match replaces it within the group.
                buttons[0].setSelected(true);
                for (JRadioButton button : buttons) {
                    button.setMargin(ComponentUtils.NULL_INSETS);
                    typeGroup.add(button);
                    // Saved values are enum constant names and button texts are display names;
                    // they are matched ignoring case, e.g. "MAGNITUDE" and "Magnitude".
                    if (savedType.equalsIgnoreCase(button.getText()))
                        button.setSelected(true);
                    GridBagConstrainer.constrain(this, button,
                            0, GridBagConstraints.RELATIVE,
                            1, 1, // gridwidth, gridheight
                            GridBagConstraints.NONE,
                            GridBagConstraints.WEST,
                            0.0, 0.0, // weightx, weighty
                            0, 0, 0, 0);
                }
            } // constructor

            /**
             * Gets the type of Sobel filter selected by the user.
             *
             * @return the Sobel type.
             */
            final SobelType getType() {
                // Maps the selected button's display text back through getInstance.
                for (JRadioButton button : buttons)
                    if (button.isSelected())
                        return SobelType.getInstance(button.getText());
                return SobelType.DEFAULT_TYPE;
            }

            /**
             * Enable / disable the Z button.
             *
             * @param enable true if the Z button should be enabled.
             */
            final void setEnable3D(boolean enable) {
                for (JRadioButton button : buttons) {
                    // This finds the Z button only because Z's constant name equals its display
                    // text "Z".
                    if (SobelType.Z.name().equalsIgnoreCase(button.getText())) {
                        button.setEnabled(enable);
                        // Disabling Z while it is selected moves the selection to X, so getType
                        // never returns Z in 2-D mode.
                        if (!enable && button.isSelected())
                            buttons[0].setSelected(true);
                    }
                }
            }

        } // class

    } // enum

}

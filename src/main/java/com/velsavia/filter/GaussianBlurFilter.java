package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.VelsaviaFormattedTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * A class to create Gaussian blur filters: i.e. to smooth images/volumes.
 */
public class GaussianBlurFilter extends FixedWeightsKernelFilter implements SpatialFilter
{
    /**
     * Weight threshold, relative to the peak of 1, at which the kernel stops growing along an
     * axis. It fixes how far the kernel reaches, about 3.03 sigma.
     */
    private static final float MIN_KERNEL_WEIGHT_GAUSSIAN = 0.01f;

    /**
     * A 3x3x3 Gaussian kernel with FWHM of sqrt(2.25).
     */
    public static final FixedWeightsKernelFilter THREE_D_GAUSS_3;
    /**
     * A 5x5x5 kernel of FWHM of sqrt(6.25).
     */
    public static final FixedWeightsKernelFilter THREE_D_GAUSS_5;
    /**
     * A 7x7x7 kernel of FWHM of sqrt(12.25).
     */
    public static final FixedWeightsKernelFilter THREE_D_GAUSS_7;
    /**
     * A 9x9x9 kernel of FWHM of sqrt(30.25).
     */
    public static final FixedWeightsKernelFilter THREE_D_GAUSS_9;
    /**
     * A 11x11x11 kernel of FWHM of sqrt(56.25).
     */
    public static final FixedWeightsKernelFilter THREE_D_GAUSS_11;
    /**
     * A 13x13x13 kernel of FWHM of sqrt(90.25).
     */
    public static final FixedWeightsKernelFilter THREE_D_GAUSS_13;
    /**
     * A 3x3 Gaussian kernel with FWHM of sqrt(2.25).
     */
    public static final FixedWeightsKernelFilter TWO_D_GAUSS_3;
    /**
     * A 5x5 kernel of FWHM of sqrt(6.25).
     */
    public static final FixedWeightsKernelFilter TWO_D_GAUSS_5;
    /**
     * A 7x7 kernel of FWHM of sqrt(12.25).
     */
    public static final FixedWeightsKernelFilter TWO_D_GAUSS_7;
    /**
     * A 9x9 kernel of FWHM of sqrt(30.25).
     */
    public static final FixedWeightsKernelFilter TWO_D_GAUSS_9;
    /**
     * A 11x11 kernel of FWHM of sqrt(56.25).
     */
    public static final FixedWeightsKernelFilter TWO_D_GAUSS_11;
    /**
     * A 13x13 kernel of FWHM of sqrt(90.25).
     */
    public static final FixedWeightsKernelFilter TWO_D_GAUSS_13;

    /**
     * Static initialisers run in textual order, so this block runs before FWHM_OPTION and OPTIONS
     * are assigned further down. It must only use the pixel-size factory and never anything that
     * reads those options.
     */
    static
    {
        // The fixed arguments below always pass the length and sign checks, so
        // InvalidArgumentException is not expected here. It becomes an InternalError, which an
        // Error passes out of a static initialiser unwrapped, leaving the class unusable.
        try
        {
            // Pixel sizes of 1 make the FWHM count in pixels. The natural kernel is larger than
            // the target: FWHM 1.5 gives sigma 0.637 and a natural size of 5, which copyResize
            // then brings down to 3.
            THREE_D_GAUSS_3 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                             new float[]{1.5f, 1.5f, 1.5f})     // width = 3
                                                .copyResize(new int[]{3, 3, 3}, true);

            THREE_D_GAUSS_5 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                             new float[]{2.5f, 2.5f, 2.5f})     // width = 5
                                                .copyResize(new int[]{5, 5, 5}, true);

            THREE_D_GAUSS_7 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                             new float[]{3.5f, 3.5f, 3.5f})     // width = 7
                                                .copyResize(new int[]{7, 7, 7}, true);

            THREE_D_GAUSS_9 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                             new float[]{5.5f, 5.5f, 5.5f})     // width = 9
                                                .copyResize(new int[]{9, 9, 9}, true);

            THREE_D_GAUSS_11 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                              new float[]{7.5f, 7.5f, 7.5f})    // width = 11
                                                 .copyResize(new int[]{11, 11, 11}, true);

            THREE_D_GAUSS_13 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f, 1.0f},
                                                              new float[]{9.5f, 9.5f, 9.5f})    // width = 13
                                                 .copyResize(new int[]{13, 13, 13}, true);

            // The trailing 1 in the resize size matches the single z plane that these 2-D kernels
            // have.
            TWO_D_GAUSS_3 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                           new float[]{1.5f, 1.5f})             // width = 3
                                              .copyResize(new int[]{3, 3, 1}, true);

            TWO_D_GAUSS_5 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                           new float[]{2.5f, 2.5f})             // width = 5
                                              .copyResize(new int[]{5, 5, 1}, true);

            TWO_D_GAUSS_7 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                           new float[]{3.5f, 3.5f})             // width = 7
                                              .copyResize(new int[]{7, 7, 1}, true);

            TWO_D_GAUSS_9 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                           new float[]{5.5f, 5.5f})             // width = 9
                                              .copyResize(new int[]{9, 9, 1}, true);

            TWO_D_GAUSS_11 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                            new float[]{7.5f, 7.5f})            // width = 11
                                               .copyResize(new int[]{11, 11, 1}, true);

            TWO_D_GAUSS_13 = GaussianBlurFilter.newInstance(new float[]{1.0f, 1.0f},
                                                            new float[]{9.5f, 9.5f})            // width = 13
                                               .copyResize(new int[]{13, 13, 1}, true);

        }
        catch (InvalidArgumentException e)
        {
            // should never happen
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Private no-argument constructor.
     */
    private GaussianBlurFilter()
    {
    }

    /**
     * Private constructor: blur filter encapsulated as a float[][][] kernel.
     *
     * @param kernel  the filter weights as a float[][][] kernel.
     */
    private GaussianBlurFilter(float[][][] kernel)
    {
        // Defaults to the FIXED out-of-bounds condition, as do the public factories that take no
        // condition.
        this(kernel, BoundaryCondition.FIXED);
    }

    /**
     * Private constructor: blur filter encapsulated as a float[][][] kernel.
     *
     * @param kernel                 the filter weights as a float[][][] kernel.
     * @param outOfBoundsCondition   the out-of-bounds condition to use when applying the filter.
     */
    private GaussianBlurFilter(float[][][] kernel, BoundaryCondition outOfBoundsCondition)
    {
        super(kernel, true, outOfBoundsCondition);
    }

    /**
     * Factory method to get a new SpatialFilter from a command line with the options specified.
     * <p>
     * If there are no FWHM options specified on the command line, the default FWHM of 1 mm is used in-plane.
     *
     * @param line   A command line.
     * @param image  the image the filter is for.
     * @return a new instance of a GaussianBlurFilter.
     */
    @SneakyThrows
    public static GaussianBlurFilter newInstance(CommandLine line, ReadableImage image)
    {
        // @SneakyThrows lets the checked InvalidArgumentException, thrown here and by the factory,
        // escape even though the method declares no throws clause.
        float[] fwhms;
        // Without the option the result is a 2-D filter with 1 mm FWHM in x and y.
        if (line.hasOption(FWHM_OPTION.getOpt()))
        {
            try
            {
                FloatListParser fwhmListParser = new FloatListParser(line.getOptionValue(FWHM_OPTION.getOpt()));
                // Values are parsed with the bounds 0 and Float.MAX_VALUE.
                fwhms = fwhmListParser.getList(0.0f, Float.MAX_VALUE);
                // The command line accepts exactly 2 or 3 values. This is narrower than the
                // factory, which ignores entries beyond the third.
                if (fwhms.length < 2 || fwhms.length > 3)
                {
                    throw new InvalidArgumentException("you must supply either 2 or 3 FWHM values as a comma-separated list");
                }
            }
            catch (InvalidArgumentException | ParseException e)
            {
                // This also catches the length error thrown just above, so every message here gets
                // the same prefix and keeps its cause.
                throw new InvalidArgumentException("illegal full-width-half-max list: " + e.getMessage(), e);
            }
        }
        else // fwhm option not set
            fwhms = new float[]{1.0f, 1.0f}; // use 1 mm FWHM in-plane

        return newInstance(image, fwhms);
    }

    /**
     * Factory method to get a new GaussianBlurFilter of given full-width-at-half-max width to the specified image.
     * <p>
     * If the image dimensions are not isotropic, the kernel sizes are adjusted to
     * to make the kernel isotropic in space. The exact weights depend on whether there is a 2-D or 3-D kernel.
     *
     * @param image  the image to get the GaussianBlurFilter of specified width for.
     * @param fwhms  the full-width at half maximum of the GaussianBlurFilter kernel along the x, y and z directions.
     * @return the GaussianBlurFilter of the specified full-width at half-max.
     * @throws InvalidArgumentException if fewer than 2 FWHMs are given, or a FWHM is negative.
     */
    public static GaussianBlurFilter newInstance(ReadableImage image, float[] fwhms)
            throws InvalidArgumentException
    {
        return newInstance(image, fwhms, BoundaryCondition.FIXED);
    }

    /**
     * Factory method to get a new GaussianBlurFilter of given full-width-at-half-max width to the specified image.
     * <p>
     * If the image dimensions are not isotropic, the kernel sizes are adjusted to
     * to make the kernel isotropic in space. The exact weights depend on whether there is a 2-D or 3-D kernel.
     *
     * @param image                  the image to get the GaussianBlurFilter of specified width for.
     * @param fwhms                  the full-width at half maximum of the GaussianBlurFilter kernel along the x and y
     *                               directions.
     * @param outOfBoundsCondition   the out-of-bounds condition to use when applying the filter.
     * @return the GaussianBlurFilter of the specified full-width at half-max.
     * @throws InvalidArgumentException if fewer than 2 FWHMs are given, or a FWHM is negative.
     */
    public static GaussianBlurFilter newInstance(ReadableImage image, float[] fwhms, BoundaryCondition outOfBoundsCondition)
            throws InvalidArgumentException
    {
        // A pixel size that is not set falls back to 1.0, so the matching FWHM then acts in pixels
        // rather than mm.
        float xPixelSize = 1.0f;
        try
        {
            xPixelSize = image.getPixelXSize();
        }
        catch (ParameterNotSetException ignored)
        {
        }

        float yPixelSize = 1.0f;
        try
        {
            yPixelSize = image.getPixelYSize();
        }
        catch (ParameterNotSetException ignored)
        {
        }

        float zPixelSize = 1.0f;
        // The z size is read only for a 3-D filter. A 2-D kernel has one z plane, so its z size is
        // never used.
        if (fwhms.length > 2)
            try
            {
                zPixelSize = image.getPixelZSize();
            }
            catch (ParameterNotSetException ignored)
            {
            }

        // Three sizes are always passed, so the next factory never has to extend the array.
        return newInstance(new float[]{xPixelSize, yPixelSize, zPixelSize}, fwhms, outOfBoundsCondition);
    }

    /**
     * Factory method to get a new GaussianBlurFilter of given full-width-at-half-max widths for an image of the
     * specified pixel sizes.
     * <p>
     * If the pixel sizes are not isotropic, the kernel sizes are adjusted in
     * each direction, to make the kernel isotropic in space. The exact weights depend on whether there is a
     * 2-D or 3-D kernel.
     *
     * @param pixelSizes  the pixel size as an array of at least 2 numbers in the x and y directions of the image.
     *                    If 3 pixel sizes are supplied, the third pixel size is treated a s the through-slice
     *                    dimension.
     * @param fwhms       the full-width at half maximum of the GaussianBlurFilter kernel along the x, y and
     *                    (optionally) z directions.
     * @return the GaussianBlurFilter of the specified full-width at half-max.
     * @throws InvalidArgumentException if fewer than 2 pixel sizes or FWHMs are given, or a FWHM is negative.
     */
    public static GaussianBlurFilter newInstance(float[] pixelSizes, float[] fwhms)
            throws InvalidArgumentException
    {
        return newInstance(pixelSizes, fwhms, BoundaryCondition.FIXED);
    }

    /**
     * Factory method to get a new GaussianBlurFilter of given full-width-at-half-max widths for an image of the
     * specified pixel sizes.
     * <p>
     * If the pixel sizes are not isotropic, the kernel sizes are adjusted in
     * each direction, to make the kernel isotropic in space. The exact weights depend on whether there is a
     * 2-D or 3-D kernel.
     *
     * @param pixelSizes             the pixel size as an array of at least 2 numbers in the x and y directions of the image.
     *                               If 3 pixel sizes are supplied, the third pixel size is treated a s the through-slice
     *                               dimension.
     * @param fwhms                  the full-width at half maximum of the GaussianBlurFilter kernel along the x and y
     *                               directions.
     * @param outOfBoundsCondition   the out-of-bounds condition to use when applying the filter.
     * @return the GaussianBlurFilter of the specified full-width at half-max.
     * @throws InvalidArgumentException if fewer than 2 pixel sizes or FWHMs are given, or a FWHM is negative.
     */
    public static GaussianBlurFilter newInstance(float[] pixelSizes, float[] fwhms, BoundaryCondition outOfBoundsCondition)
            throws InvalidArgumentException
    {
        // At least the x and y sizes are needed. Entries beyond the third are ignored.
        if (pixelSizes.length < 2)
            throw new InvalidArgumentException("can't get a Gaussian blur filter for a pixel sizes array of length " +
                                               pixelSizes.length + " (must at least 2)");

        float[] extendedPixelSizes = null;
        // When only two pixel sizes are given, z gets 1.0, which matters only when a third FWHM is
        // supplied. A three-element array is used as is.
        if (pixelSizes.length < 3)
            extendedPixelSizes = new float[]{pixelSizes[0], pixelSizes[1], 1.0f};
        else
            extendedPixelSizes = pixelSizes;

        // A FWHM of zero is allowed and means no blur along that axis; only negative values are
        // rejected.
        if (fwhms.length < 2)
            throw new InvalidArgumentException("can't get a Gaussian blur filter for a FWHM array of length " + fwhms.length +
                                               " (must be at least 2)");
        if (fwhms[0] < 0.0f)
            throw new InvalidArgumentException("illegal negative FWHM for Gaussian blur filter: " + fwhms[0]);
        if (fwhms[1] < 0.0f)
            throw new InvalidArgumentException("illegal negative FWHM for Gaussian blur filter: " + fwhms[1]);
        if (fwhms.length > 2 && fwhms[2] < 0.0f)
            throw new InvalidArgumentException("illegal negative FWHM for Gaussian blur filter: " + fwhms[2]);

        float xsigma = getGaussianSigma(fwhms[0]);
        float ysigma = getGaussianSigma(fwhms[1]);
        float zsigma = 0.0f;
        // Only a third FWHM makes the filter 3-D. Otherwise zsigma stays 0 and the z length is 1.
        if (fwhms.length > 2)
            zsigma = getGaussianSigma(fwhms[2]);

        // Indexing is [z][y][x]. Each axis length comes from that axis's own pixel size, so the
        // kernel spans the same distance in mm on every axis even with anisotropic pixels. For
        // example, sigma 0.4247 mm gives 5 elements with 1 mm pixels but 7 with 0.5 mm pixels.
        // With only two FWHMs the z length is 1.
        float[][][] newKernel = new float[(fwhms.length > 2) ? getGaussianKernelSize(zsigma, extendedPixelSizes[2]) : 1]
                [getGaussianKernelSize(ysigma, extendedPixelSizes[1])]
                [getGaussianKernelSize(xsigma, extendedPixelSizes[0])];

        // set the kernel values
        for (int z = 0; z < newKernel.length; z++)
        {
            // (n - 1) / 2 is exact because every size is odd, so offsets are symmetric, e.g. -2..2
            // for size 5. They are then scaled to mm by the pixel size.
            float dz = (z - (newKernel.length - 1) / 2) * extendedPixelSizes[2];
            for (int y = 0; y < newKernel[0].length; y++)
            {
                float dy = (y - (newKernel[0].length - 1) / 2) * extendedPixelSizes[1];
                for (int x = 0; x < newKernel[0][0].length; x++)
                {
                    float dx = (x - (newKernel[0][0].length - 1) / 2) * extendedPixelSizes[0];

                    // Weights start at the peak value 1 and are not normalised in this method.
                    // main expects the finished filter's weights to sum to 1 within 0.0001.
                    newKernel[z][y][x] = 1.0f;
                    // A zero sigma would give 0/0 at the centre. That axis has length 1 and offset
                    // 0, so leaving the factor at 1 gives the intended weight.
                    if (xsigma != 0.0f)
                        newKernel[z][y][x] *= StrictMath.exp(-(dx * dx) / (2.0f * xsigma * xsigma));

                    if (ysigma != 0.0f)
                        newKernel[z][y][x] *= StrictMath.exp(-(dy * dy) / (2.0f * ysigma * ysigma));

                    if (zsigma != 0.0f)
                        newKernel[z][y][x] *= StrictMath.exp(-(dz * dz) / (2.0f * zsigma * zsigma));
                }
            }
        }

        // instantiate and return a GaussianBlurFilter
        return new GaussianBlurFilter(newKernel, outOfBoundsCondition);
    }

    /**
     * Get the Gaussian sigma value for a specified full-width-at-half-max.
     *
     * @param fwhm  the full-width-at-half-maximum, in mm.
     * @return the Gaussian sigma, in mm.
     */
    private static float getGaussianSigma(float fwhm)
    {
        // sqrt(8 ln 2) is about 2.3548, so FWHM 1 mm gives sigma 0.4247 mm and FWHM 5 mm gives
        // 2.1233 mm.
        return fwhm / (float)StrictMath.sqrt(8.0 * java.lang.Math.log(2.0));
    }

    /**
     * Get the size of a kernel for the given sigma and pixel size.
     * <p>
     * Ensures that the result is an odd number.
     *
     * @param sigma      the sigma value, in mm.
     * @param pixelSize  the pixel size, in mm.
     * @return the size of a Gaussian kernel of the given sigma and pixel size which is an odd number.
     * @see com.velsavia.filter.GaussianBlurFilter#MIN_KERNEL_WEIGHT_GAUSSIAN.
     */
    private static int getGaussianKernelSize(float sigma, float pixelSize)
    {
        // calculate width for Gaussian kernel.
        int kernelWidth = 0;
        // A zero pixel size makes every exponent 0, so the weight stays 1 and the loop would never
        // end. Such an axis gets size 1 instead.
        if (StrictMath.abs(pixelSize) > 0.0f)
        {
            // Half-width search. The loop stops at the first whole-pixel offset k whose weight
            // exp(-(k*p)^2 / (2*sigma^2)) is 0.01 or less, so that offset is still kept as the
            // outer ring. This makes k*p about 3.03 sigma or more. Example: FWHM 1 mm with 1 mm
            // pixels gives sigma 0.4247 and weights 1, 0.0625, 0.000015, so k stops at 2 and the
            // size is 5. FWHM 5 mm gives k 7 and size 15. With sigma 0 the exponent is 0/0, which
            // is NaN; NaN compares false, so the size is 1.
            while (StrictMath.exp(-kernelWidth * kernelWidth * pixelSize * pixelSize / 2.0f / sigma / sigma)
                   > MIN_KERNEL_WEIGHT_GAUSSIAN)
                kernelWidth++;
        }

        // An odd size gives a single centre element, which the offset calculation in newInstance
        // relies on.
        return (kernelWidth * 2) + 1; // ensure it's odd
    }

    /**
     * Returns the name of this filter.
     *
     * @return "gaussian".
     */
    @SuppressWarnings("unused")
    public static String getOptionName()
    {
        return "gaussian";
    }


    /**
     * The option to specify the FWHM filter widths.
     */
    public static final Option FWHM_OPTION;

    /**
     * The command-line options used for this command.
     */
    private static final Options OPTIONS = new Options();

    static
    {
        // OptionBuilder keeps its settings in static state until create() consumes them. These
        // calls must stay together, end with create, and not interleave with other option
        // building.
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specify the full-width-half-maximum filter widths in mm (Gaussian blur filter). " +
                                      "Supply a comma-separated list of widths, with two elements in the list for a 2-D " +
                                      "filter, and three elements for a 3-D filter.");
        OptionBuilder.withLongOpt("fwhm");
        // Registered as -W and --fwhm. newInstance(CommandLine, ...) looks the option up by its
        // short name.
        FWHM_OPTION = OptionBuilder.create("W");
        OPTIONS.addOption(FWHM_OPTION);
    }

    /**
     * Returns the command line options used by this command.
     *
     * @return a list of the options that can be supplied for this command (filter option excluded).
     */
    @SuppressWarnings("unused")
    public static Options getOptions()
    {
        return OPTIONS;
    }

    /**
     * The option to specify the Gaussian blur used in smoothing the images.
     */
    @SuppressWarnings("unused")
    public static final Option BLUR_FWHM;

    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the FWHM width of a Gaussian blur filter to smooth the images.");
        OptionBuilder.withLongOpt("filter");
        OptionBuilder.withArgName("width");
        // BLUR_FWHM is not added to OPTIONS, so getOptions() does not include it.
        BLUR_FWHM = OptionBuilder.create("f");
    }

    /**
     * Returns the SpecifierPanel for this filter.
     *
     * @param preferencesNodeName  the name of the preferences node used to persist the settings.
     * @return the SpecifierPanel.
     */
    @SuppressWarnings("unused")
    public static SpecifierPanel getSpecifierPanel(String preferencesNodeName)
    {
        return new GaussianBlurSpecifierPanel(preferencesNodeName);
    }

    /**
     * @return the name of this filter ("Gaussian blur").
     */
    public static String getName()
    {
        return "Gaussian blur";
    }

    /**
     * Unit test method.
     *
     * @param args command line arguments. Ignored.
     */
    public static void main(String[] args)
    {
        // start by testing filter getting
        System.out.println("Testing " + GaussianBlurFilter.class.getName());
        System.out.println("3X3 Gaussian blur is " + TWO_D_GAUSS_3);
        System.out.println("5X5 Gaussian blur is " + TWO_D_GAUSS_5);
        System.out.println("7X7 Gaussian blur is " + TWO_D_GAUSS_7);
        System.out.println("9X9 Gaussian blur is " + TWO_D_GAUSS_9);
        System.out.println("11X11 Gaussian blur is " + TWO_D_GAUSS_11);
        System.out.println("13X13 Gaussian blur is " + TWO_D_GAUSS_13);
        float[] resolution2D = new float[]{1.0f, 1.0f};
        // On 1 mm pixels, FWHM 1 mm and 5 mm give kernels of 5 and 15 elements per side.
        float[] fwhm1_2D = new float[]{1.0f, 1.0f};
        float[] fwhm5_2D = new float[]{5.0f, 5.0f};

        // now try to create the filters
        GaussianBlurFilter f1;
        try
        {
            f1 = GaussianBlurFilter.newInstance(resolution2D, fwhm1_2D);
            System.out.println("2-D filter is " + f1.toString());
            // The 0.0001 tolerance allows for float rounding in the weight sum.
            float diff = java.lang.Math.abs(f1.sumWeights() - 1.0f);
            if (diff > 0.0001f)
            {
                System.err.println("Weights sum to " + f1.sumWeights() + " which is not equal to 1 *** FAILED ***.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }

            GaussianBlurFilter f2 = GaussianBlurFilter.newInstance(resolution2D, fwhm5_2D);
            System.out.println("2-D filter is " + f2.toString());
            diff = java.lang.Math.abs(f2.sumWeights() - 1.0f);
            if (diff > 0.0001f)
            {
                System.err.println("Weights sum to " + f2.sumWeights() + " which is not equal to 1 *** FAILED ***.");
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage() + " *** FAILED ***.");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println(GaussianBlurFilter.class.getName() + " PASSED.");
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * Panel to get the settings for a Gaussian blur, from which a GaussianBlurFilter can be instantiated.
     */
    public static class GaussianBlurSpecifierPanel extends SpecifierPanel
    {
        /**
         * Default is for 2D filters, i.e. false. This is the name of the Preference that stores this option.
         */
        public static final String THREE_D_PREFERENCE_NAME = "gaussian3D";
        /**
         * The name of the FWHM X preference, for persistence of preference between runs.
         */
        private static final String FWHM_X_PREFERENCE_NAME = "gaussianFWHMX";
        /**
         * The name of the FWHM Y preference, for persistence of preference between runs.
         */
        private static final String FWHM_Y_PREFERENCE_NAME = "gaussianFWHMY";
        /**
         * The name of the FWHM Z preference, for persistence of preference between runs.
         */
        private static final String FWHM_Z_PREFERENCE_NAME = "gaussianFWHMZ";
        /**
         * Default is for 2D filters, i.e. false.
         */
        public static final boolean DEFAULT_THREE_D = false;
        /**
         * Default x dimension FWHM is 1.
         */
        private static final float DEFAULT_FWHM_X = 1.0f; // mm
        /**
         * Default y dimension FWHM is 1.
         */
        private static final float DEFAULT_FWHM_Y = 1.0f; // mm
        /**
         * Default z dimension FWHM is 1.
         */
        private static final float DEFAULT_FWHM_Z = 1.0f; // mm

        /**
         * A radio button for the user to select 2-D filtering.
         */
        private final JRadioButton twoDButton;

        /**
         * A radio button for the user to select 3-D filtering.
         * Package visible, so that it can be accessed from the DimChangeListener class.
         */
        final JRadioButton threeDButton;

        /**
         * A text field for the user to enter the FWHM in the x direction.
         */
        private final VelsaviaFormattedTextField fwhmXTextField;

        /**
         * A text field for the user to enter the FWHM in the y direction.
         */
        private final VelsaviaFormattedTextField fwhmYTextField;

        /**
         * A text field for the user to enter the FWHM in the z direction.
         */
        final VelsaviaFormattedTextField fwhmZTextField;

        /**
         * Label for the FWHM through-slice text field.
         */
        final JLabel throughSliceLabel = new JLabel("FWHM through-slice");

        /**
         * Label for the z-direction FWHM units.
         */
        final JLabel zMMLabel = new JLabel("mm");

        /**
         * The preferences node name to use for persisting user preferences.
         */
        private final String preferencesNodeName;

        /**
         * Package visible constructor to get the panel to specify a Gaussian blur.
         *
         * @param preferencesNodeName  the name of the preferences node used to persist the settings.
         */
        GaussianBlurSpecifierPanel(String preferencesNodeName)
        {
            super();
            this.setLayout(new GridBagLayout());
            this.preferencesNodeName = preferencesNodeName;
            // Settings are kept per preferences node, so panels with different node names keep
            // separate values.
            Preferences prefs = Preferences.userRoot().node(preferencesNodeName);

            // create radio buttons for selection of 2D or 3D filter
            this.twoDButton = new JRadioButton("2-D filter");
            this.threeDButton = new JRadioButton("3-D filter");

            // Fields start from the last stored values, or 1 mm when nothing has been stored.
            this.fwhmXTextField = new VelsaviaFormattedTextField(prefs.getFloat(FWHM_X_PREFERENCE_NAME, DEFAULT_FWHM_X));
            this.fwhmYTextField = new VelsaviaFormattedTextField(prefs.getFloat(FWHM_Y_PREFERENCE_NAME, DEFAULT_FWHM_Y));
            this.fwhmZTextField = new VelsaviaFormattedTextField(prefs.getFloat(FWHM_Z_PREFERENCE_NAME, DEFAULT_FWHM_Z));

            // add tool tip texts
            this.fwhmXTextField.setToolTipText("Set the full-width at half-maximum filter width in the horizontal direction");
            this.fwhmYTextField.setToolTipText("Set the full-width at half-maximum filter width in the vertical direction");
            this.fwhmZTextField.setToolTipText("Set the full-width at half-maximum filter width in the through-slice direction");

            // add to a button group
            ButtonGroup dimsButtonGroup = new ButtonGroup();
            dimsButtonGroup.add(this.twoDButton);
            dimsButtonGroup.add(this.threeDButton);

            // pick up button selections
            this.twoDButton.setToolTipText("Select a 2-D Gaussian blur");
            this.threeDButton.setToolTipText("Select a 3-D Gaussian blur");
            // The listener is attached before the doClick below so that the click runs it and sets
            // the enabled state of the z widgets. Every field and label it touches is already
            // assigned by then.
            DimChangeListener dimChangeListener = new DimChangeListener(this);
            this.twoDButton.addActionListener(dimChangeListener);
            this.threeDButton.addActionListener(dimChangeListener);

            // doClick selects the stored mode, and the button group deselects the other one, so
            // exactly one button is selected from the start.
            if (prefs.getBoolean(THREE_D_PREFERENCE_NAME, DEFAULT_THREE_D))
                this.threeDButton.doClick();
            else
                this.twoDButton.doClick();

            // panel for FWHM
            JPanel fwhmPanel = new JPanel();
            fwhmPanel.setLayout(new GridBagLayout());

            // Rows in order: x width, y width, z width, then a glue row that takes the spare
            // height.
            int gridy = 0;

            // x or in-plane FWHM
            GridBagConstrainer.constrain(fwhmPanel,
                                         new JLabel("FWHM horizontal"),
                                         0, gridy,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 2);
            GridBagConstrainer.constrain(fwhmPanel,
                                         this.fwhmXTextField,
                                         1, gridy,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(fwhmPanel,
                                         new JLabel("mm"),
                                         2, gridy,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 2, 0, 0);
            gridy++;

            // y or in-plane FWHM
            GridBagConstrainer.constrain(fwhmPanel,
                                         new JLabel("FWHM vertical"),
                                         0, gridy,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 2);
            GridBagConstrainer.constrain(fwhmPanel,
                                         this.fwhmYTextField,
                                         1, gridy,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(fwhmPanel,
                                         new JLabel("mm"),
                                         2, gridy,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 2, 0, 0);
            gridy++;

            // z or through-slice FWHM
            GridBagConstrainer.constrain(fwhmPanel,
                                         this.throughSliceLabel,
                                         0, gridy,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 2);
            GridBagConstrainer.constrain(fwhmPanel,
                                         this.fwhmZTextField,
                                         1, gridy,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0, 0.0,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(fwhmPanel,
                                         this.zMMLabel,
                                         2, gridy,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 2, 0, 0);
            gridy++;

            // glue to push components to top
            GridBagConstrainer.constrain(fwhmPanel,
                                         new JPanel(),                   // glue
                                         0, gridy,      // x, y
                                         3, 1,                      // gridwidth, gridheight
                                         GridBagConstraints.VERTICAL,   // fill
                                         GridBagConstraints.WEST,       // anchor
                                         0.0, 1.0,                      // weightx, weighty
                                         0, 0, 0, 0);                   // insets

            // panel for dimensions
            JPanel dimPanel = new JPanel();
            dimPanel.setLayout(new GridBagLayout());
            int dimGridy = 0;

            GridBagConstrainer.constrain(dimPanel,
                                         this.twoDButton,
                                         0, dimGridy,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 5);
            dimGridy++;

            GridBagConstrainer.constrain(dimPanel,
                                         this.threeDButton,
                                         0, dimGridy,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0, 0.0,
                                         0, 0, 0, 5);
            dimGridy++;

            // glue to push components to top
            GridBagConstrainer.constrain(dimPanel,
                                         new JPanel(),                   // glue
                                         0, dimGridy,      // x, y
                                         1, 1,                      // gridwidth, gridheight
                                         GridBagConstraints.VERTICAL,   // fill
                                         GridBagConstraints.WEST,       // anchor
                                         0.0, 1.0,                      // weightx, weighty
                                         0, 0, 0, 5);                   // insets
            GridBagConstrainer.constrain(this,
                                         dimPanel,
                                         0, 0,      // x, y
                                         1, 1,                      // gridwidth, gridheight
                                         GridBagConstraints.VERTICAL,   // fill
                                         GridBagConstraints.NORTHWEST,  // anchor
                                         0.0, 1.0,                      // weightx, weighty
                                         0, 0, 0, 0);                   // insets

            GridBagConstrainer.constrain(this,
                                         fwhmPanel,
                                         1, 0,      // x, y
                                         1, 1,                      // gridwidth, gridheight
                                         GridBagConstraints.BOTH,       // fill
                                         GridBagConstraints.NORTHWEST,  // anchor
                                         1.0, 1.0,                      // weightx, weighty
                                         0, 0, 0, 0);                   // insets

            // glue to push components to left
            GridBagConstrainer.constrain(this,
                                         new JPanel(),
                                         2, 0,      // x, y
                                         1, 1,                      // gridwidth, gridheight
                                         GridBagConstraints.BOTH,       // fill
                                         GridBagConstraints.WEST,       // anchor
                                         0.0, 1.0,                      // weightx, weighty
                                         0, 0, 0, 5);                   // insets

        } // GaussianBlurSpecifierPanel()

        @Override
        public SpatialFilter getFilter(ReadableImage image) throws InvalidArgumentException
        {
            // getValue may return null when the field holds no value. Each required width is
            // checked before it is unboxed into the float array.
            Float widthX = (Float)this.fwhmXTextField.getValue();
            if (widthX == null)
                throw new InvalidArgumentException("enter the full-width-half-maximum value in the horizontal direction");
            Float widthY = (Float)this.fwhmYTextField.getValue();
            if (widthY == null)
                throw new InvalidArgumentException("enter the full-width-half-maximum value in the vertical direction");
            Float widthZ = null;
            float[] fwhms;
            // In 2-D mode the z field is not read, so an empty z field is not an error there.
            if (this.twoDButton.isSelected())
                fwhms = new float[]{widthX, widthY};
            else
            {
                widthZ = (Float)this.fwhmZTextField.getValue();
                if (widthZ == null)
                    throw new InvalidArgumentException("enter the full-width-half-maximum value in the through-slice direction");
                fwhms = new float[]{widthX, widthY, widthZ};
            }

            // The filter is built before anything is stored. A rejected width, such as a negative
            // one, therefore leaves the stored preferences unchanged.
            GaussianBlurFilter result = GaussianBlurFilter.newInstance(image, fwhms);
            // persist settings
            Preferences prefs = Preferences.userRoot().node(this.preferencesNodeName);
            prefs.putBoolean(THREE_D_PREFERENCE_NAME, this.threeDButton.isSelected());
            prefs.putFloat(FWHM_X_PREFERENCE_NAME, fwhms[0]);
            prefs.putFloat(FWHM_Y_PREFERENCE_NAME, fwhms[1]);
            // The z width is stored only in 3-D mode, so a 2-D run keeps the previously stored z
            // value.
            if (fwhms.length > 2)
                prefs.putFloat(FWHM_Z_PREFERENCE_NAME, fwhms[2]);
            return result;
        } // getFilter()

        /**
         * A listener which listens for dimension changes (2D/3D) and changes the state of FWHM widgets accordingly.
         */
        static class DimChangeListener implements ActionListener
        {
            final GaussianBlurSpecifierPanel specifierPanel;

            /**
             * Constructor for the listener which allows the kernel panel to be enabled or disabled.
             *
             * @param panel   a panel whose state is changed when dimensions change.
             */
            DimChangeListener(GaussianBlurSpecifierPanel panel)
            {
                this.specifierPanel = panel;
            }

            /**
             * Both buttons share this listener. It reads the 3-D button's state rather than the
             * event source, so either click leaves the z label, field and units enabled only in
             * 3-D mode.
             */
            public void actionPerformed(ActionEvent e)
            {
                this.specifierPanel.throughSliceLabel.setEnabled(this.specifierPanel.threeDButton.isSelected());
                this.specifierPanel.fwhmZTextField.setEnabled(this.specifierPanel.threeDButton.isSelected());
                this.specifierPanel.zMMLabel.setEnabled(this.specifierPanel.threeDButton.isSelected());
            } // actionPerformed() method
        } // DimChangeListener class
    }
}

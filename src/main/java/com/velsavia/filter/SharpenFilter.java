package com.velsavia.filter;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * A Sharpen filter, designed for use as a Fixed Weights Kernel Filter.
 * <p>
 * The sharpen filter is derived from the Laplacian kernel, with the centre weight adjusted so that the
 * kernel weights sum to unity.
 */
public final class SharpenFilter extends LaplacianFilter implements SpatialFilter
{
    /**
     * Private Constructor.
     *
     * @param weights the weights making up the kernel.
     */
    private SharpenFilter(final float[][][] weights)
    {
        super(weights);
    } // private constructor

    /**
     * Factory method to make an instance of this class.
     *
     * @param line  the command line.
     * @param image the image to be filtered.
     * @throws InvalidArgumentException if a recognised argument did not make sense.
     *
     */
    public static SharpenFilter newInstance(final CommandLine line,
                                            final ReadableImage image)
    {
        try
        {
            // The 3-D option asks for a 3-D filter, but new3DInstance still returns a 2-D one for
            // a single-slice image.
            boolean threeD = line.hasOption(FilterSelection.THREE_D_OPTION.getOpt());

            // we need the kernel size
            int kernelSize = FilterSelection.getKernelSize(line);

            try
            {
                // the factory methods may throw InvalidImageException without declaring it
                if (false)
                    throw (InvalidImageException) null;
                if (threeD)
                    return SharpenFilter.new3DInstance(image, kernelSize);
                else
                    return SharpenFilter.new2DInstance(image, kernelSize);
            }
            catch (InvalidImageException e)
            {
                // Wraps image errors as InvalidArgumentException, keeping the message and the
                // cause.
                throw new InvalidArgumentException(e.getMessage(), e);
            }
        }
        catch (Throwable t)
        {
            // Every throwable, including the InvalidArgumentException built above, leaves this
            // method unchanged even though it declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    /**
     * Factory method to make an instance of this class with default kernel size with dimensions dependent on
     * the voxel size in a given 2D image.
     *
     * @param image      the image to be filtered.
     * @param kernelSize the required kernel size (3, 5, 7, etc.).
     * @return a new FixedWeightsKernelFilter object.
     */
    public static SharpenFilter new2DInstance(final ReadableImage image, int kernelSize)
    {
        // A pixel size the image does not set is taken as 1.0, so that axis is weighted as if its
        // pixels were unit sized.
        float pixelXSize, pixelYSize;

        try
        {
            pixelXSize = image.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
            pixelXSize = 1.0f;
        }
        try
        {
            pixelYSize = image.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            pixelYSize = 1.0f;
        }
        return SharpenFilter.new2DInstance(pixelXSize, pixelYSize, kernelSize);
    }

    /**
     * Constructor with default kernel size with dimensions dependent on the voxel size of a given 2D image.
     *
     * @param pixelXSize the size of a pixel in the x dimension.
     * @param pixelYSize the size of a pixel in the y dimension.
     * @param kernelSize the required kernel size (1, 3, 5, etc.).
     * @return a new FixedWeightsKernelFilter object.
     */
    public static SharpenFilter new2DInstance(final float pixelXSize,
                                              final float pixelYSize,
                                              final int kernelSize)
    {
        // The centre cell is found by halving each array length; for an odd length this is the
        // middle, e.g. 5 gives 2, and a length of 1 gives 0. With weight sum S and centre c, the
        // new centre is 1 + c - S, so the sum becomes S - c + (1 + c - S) = 1; e.g. c = 4, S = 0
        // gives a centre of 5. The Laplacian's weights array is changed in place and handed to the
        // new filter.
        LaplacianFilter laplacianFilter = LaplacianFilter.new2DInstance(pixelXSize, pixelYSize, kernelSize);

        // calculate sum of weights
        float sumWeights = laplacianFilter.sumWeights();

        // calculate new centre weight
        float centreWeight = 1.0f + laplacianFilter.weights[laplacianFilter.weights.length / 2]
            [laplacianFilter.weights[0].length / 2]
            [laplacianFilter.weights[0][0].length / 2] - sumWeights;

        // adjust the sharpen filter weights  accordingly
        laplacianFilter.weights[laplacianFilter.weights.length / 2]
            [laplacianFilter.weights[0].length / 2]
            [laplacianFilter.weights[0][0].length / 2] = centreWeight;

        return new SharpenFilter(laplacianFilter.weights);
    }

    /**
     * Factory method to make an instance of this class with default kernel size. If the given image has only
     * one slice, a 2D filter is returned.
     *
     * @param image      the image to be filtered.
     * @param kernelSize the required kernel size (3, 5, 7, etc.).
     * @return a new FixedWeightsKernelFilter object.
     */
    public static SharpenFilter new3DInstance(final ReadableImage image, int kernelSize)
    {
        // A single-slice image has no third dimension to filter across, so a 2-D filter is
        // returned instead.
        if (image.getTotalNSlices() == 1)
            return SharpenFilter.new2DInstance(image, kernelSize);

        // Unset pixel sizes default to 1.0, as in the 2-D case.
        float pixelXSize, pixelYSize, pixelZSize;

        try
        {
            pixelXSize = image.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
            pixelXSize = 1.0f;
        }
        try
        {
            pixelYSize = image.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            pixelYSize = 1.0f;
        }
        try
        {
            pixelZSize = image.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
            pixelZSize = 1.0f;
        }

        return SharpenFilter.new3DInstance(pixelXSize, pixelYSize, pixelZSize, kernelSize);
    }

    /**
     * Factory method to make an instance of this class with default kernel size with dimensions dependent on the
     * voxel size of a given 3D image.
     *
     * @param pixelXSize the size of a pixel in the x dimension.
     * @param pixelYSize the size of a pixel in the y dimension.
     * @param pixelZSize the size of a pixel in the z dimension.
     * @param kernelSize the required kernel size (3, 5, 7, etc.).
     * @return a new FixedWeightsKernelFilter object.
     */
    public static SharpenFilter new3DInstance(final float pixelXSize,
                                              final float pixelYSize,
                                              final float pixelZSize,
                                              final int kernelSize)
    {
        // Same unit-sum centre adjustment as the 2-D case, applied to the 3-D kernel.
        LaplacianFilter laplacianFilter = LaplacianFilter.new3DInstance(pixelXSize, pixelYSize, pixelZSize, kernelSize);

        // calculate sum of weights
        float sumWeights = laplacianFilter.sumWeights();

        // calculate new centre weight
        float centreWeight = 1.0f + laplacianFilter.weights[laplacianFilter.weights.length / 2]
            [laplacianFilter.weights[0].length / 2]
            [laplacianFilter.weights[0][0].length / 2] - sumWeights;

        // adjust the sharpen filter weights accordingly
        laplacianFilter.weights[laplacianFilter.weights.length / 2]
            [laplacianFilter.weights[0].length / 2]
            [laplacianFilter.weights[0][0].length / 2] = centreWeight;

        return new SharpenFilter(laplacianFilter.weights);
    }

    /**
     * Gets the name of the option used to select the Sharpen filter on a command line.
     *
     * @return the name of the option.
     */
    public static String getOptionName()
    {
        return "sharpen";
    }

    /**
     * The options of the Sharpen filter, which the filter selection lists by reflection.
     */
    private static final Options OPTIONS = new Options();

    static
    {
        SharpenFilter.OPTIONS.addOption(FilterSelection.KERNEL_SIZE_OPTION);
        SharpenFilter.OPTIONS.addOption(FilterSelection.THREE_D_OPTION);
    }

    /**
     * Gets the command-line options of the Sharpen filter.
     *
     * @return the options.
     */
    public static Options getOptions()
    {
        return SharpenFilter.OPTIONS;
    }

    /**
     * Gets a specifier panel for the Sharpen filter, suitable for inclusion in a gui.
     *
     * @return a filter specifier for the Sharpen filter.
     */
    public static SpatialFilter.SpecifierPanel getSpecifierPanel(String preferencesNodeName)
    {
        return new SharpenFilter$SharpenSpecifierPanel(preferencesNodeName);
    }

    /**
     * Gets the name of this filter, suitable for e.g. titling its specifier panel.
     *
     * @return the filter name.
     */
    public static String getName()
    {
        return "Sharpen";
    }

    /**
     * A main method used for testing purposes only. It creates a few filters and prints out their filter weights.
     */
    public static void main(final String[] args)
    {
        System.out.println("Testing " + SharpenFilter.class.getName());

        // create a 3x3 2-D sharpen filter
        FixedWeightsKernelFilter sfilter = SharpenFilter.new2DInstance(1.0f, 1.0f, 3);
        System.out.println("3x3 2-D filter is " + sfilter.toString());
        // Exact float comparison: the test passes only if the weights sum to exactly 1.0f.
        if (sfilter.sumWeights() != 1.0f)
        {
            System.err.println("Failed: non-unity weights sum: " + sfilter.sumWeights());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        // create a 3x3x3 3-D sharpen filter
        FixedWeightsKernelFilter sfilter2 = SharpenFilter.new3DInstance(1.0f, 1.0f, 1.0f, 3);
        System.out.println("3x3 3-D filter is " + sfilter2.toString());
        if (sfilter2.sumWeights() != 1.0f)
        {
            System.err.println("Failed: non-unity weights sum: " + sfilter2.sumWeights());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        // create a 5x5 2-D sharpen filter
        FixedWeightsKernelFilter sfilter3 = SharpenFilter.new2DInstance(1.0f, 1.0f, 5);
        // The 5x5 filter is printed, but its weight sum is not checked.
        System.out.println("5x5 2-D filter is " + sfilter3.toString());

        System.out.println(SharpenFilter.class.getName() + " PASSED.");
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * Rethrows the given throwable without the compiler requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so no runtime check happens and the original
        // throwable, checked or not, is thrown as it is. The RuntimeException return type only
        // lets callers write throw sneakyThrow(t); the method never returns.
        throw (T) thrown;
    }
}

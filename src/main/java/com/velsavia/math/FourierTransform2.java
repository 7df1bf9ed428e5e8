package com.velsavia.math;

import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A class for Fourier transforming 2D data.  The method of calculation is to orchestrate multiple
 * 1D Fourier transforms.
 */
public abstract class FourierTransform2
{
    /** An array of {@link FourierTransform} objects to generate the rows of the final 2D transform. */
    final FourierTransform[] transforms;

    /** The number of columns in the input data. */
    private final int nCols;

    /** The number of rows in the input data. */
    final int nRows;

    /** The number of columns in the output data. */
    int outWidth;

    /** The number of rows in the output data. */
    int outHeight;

    /** Determines if we are doing a forward or inverse FT. */
    final FFTDirection direction;

    /** How to fill the zeros around the edges of the data. */
    final ZeroFillMode zeroFillMode;

    /**
     * The result of the transform. The real and imaginary parts of the value at (x, y) are stored at
     * data[2 * (y * outWidth + x)] and data[2 * (y * outWidth + x) + 1].
     */
    double[] data;

    /**
     * Construct an object to perform a 2D Fourier transform on the given float array.
     *
     * @param floatData    an array of float input data, with each row in succession of length nCols.
     * @param nCols        the number of columns in the data array.
     * @param direction    the direction of the transform.
     * @param zeroFillMode determines how data are zero-padded out to powers of 2.
     */
    protected FourierTransform2(final float[] floatData,
                              final int nCols,
                              final ZeroFillMode zeroFillMode,
                              final FFTDirection direction)
    {
        this.zeroFillMode = zeroFillMode;
        this.direction = direction;

        // set up row transformers
        this.nRows = floatData.length / nCols;
        // nCols must divide the data length exactly. For example, nCols=4 with 10 values gives
        // nRows=2, and 2*4 != 10, so this throws. A zero nCols has already failed in the division
        // above with an ArithmeticException.
        if (nCols * this.nRows != floatData.length)
            throw new IllegalArgumentException("not a whole number of data columns (n cols=" +
                                                   nCols + "; n data=" + floatData.length + ")");
        this.nCols = nCols;
        this.transforms = new FourierTransform[this.nRows];
        double[] rowData = new double[this.nCols];
        for (int row = 0; row < this.nRows; row++)
        {
            for (int col = 0; col < this.nCols; col++)
                rowData[col] = (double)floatData[row * this.nCols + col];

            // Only forward row transforms receive zeroFillMode. Inverse rows are built without it,
            // and the direction itself is passed later, in transform(boolean).
            if (this.direction == FFTDirection.FORWARD)
                this.transforms[row] = new ForwardFft(rowData, zeroFillMode);
            else
                this.transforms[row] = new ComplexFourierTransform(rowData);
        }
    } // constructor

    /**
     * Construct an object to perform a 2D Fourier transform on the given double array.
     *
     * @param doubleData    an array of double input data, with each row in succession of length nCols.
     * @param nCols         the number of columns in the data array.
     * @param direction     the direction of the transform.
     * @param zeroFillMode  determines how data are zero-padded out to powers of 2.
     */
    protected FourierTransform2(final double[] doubleData,
                              final int nCols,
                              final ZeroFillMode zeroFillMode,
                              final FFTDirection direction)
    {
        this.zeroFillMode = zeroFillMode;
        this.direction = direction;

        // set up row transformers
        this.nRows = doubleData.length / nCols;
        if (nCols * this.nRows != doubleData.length)
            throw new IllegalArgumentException("not a whole number of data columns (n cols=" +
                                                   nCols + "; n data=" + doubleData.length + ")");
        this.nCols = nCols;
        this.transforms = new FourierTransform[this.nRows];
        for (int row = 0; row < this.nRows; row++)
        {
            // Copies exactly one row. For example, row 2 with nCols=4 takes elements 8 to 11.
            double[] rowData = Arrays.copyOfRange(doubleData, row * this.nCols, (row + 1) * this.nCols);
            if (this.direction == FFTDirection.FORWARD)
                this.transforms[row] = new ForwardFft(rowData, zeroFillMode);
            else
                this.transforms[row] = new ComplexFourierTransform(rowData);
        }
    } // constructor

    /**
     * Construct an object to perform a 2D Fourier transform on the given DoubleComplex array.
     *
     * @param complexData   an array of DoubleComplex input data, with each row in succession of length nCols.
     * @param nCols         the number of columns in the data array.
     * @param direction     the direction of the transform.
     * @param zeroFillMode  determines how data are zero-padded out to powers of 2.
     */
    protected FourierTransform2(final DoubleComplex[] complexData,
                              final int nCols,
                              final ZeroFillMode zeroFillMode,
                              final FFTDirection direction)
    {
        this.zeroFillMode = zeroFillMode;
        this.direction = direction;

        // set up row transformers
        this.nRows = complexData.length / nCols;
        if (nCols * this.nRows != complexData.length)
            throw new IllegalArgumentException("not a whole number of data columns (n cols=" +
                                                   nCols + "; n data=" + complexData.length + ")");
        this.nCols = nCols;
        this.transforms = new FourierTransform[this.nRows];
        for (int row = 0; row < this.nRows; row++)
        {
            // Copies the DoubleComplex references of one row into its own array, one element per
            // column.
            DoubleComplex[] rowData = Arrays.copyOfRange(complexData, row * this.nCols, (row + 1) * this.nCols);
            if (this.direction == FFTDirection.FORWARD)
                this.transforms[row] = new ForwardFft(rowData, zeroFillMode);
            else // the input data are complex
                this.transforms[row] = new ComplexFourierTransform(rowData);
        }
    } // constructor

    /**
     * Do the actual 2D transform.
     */
    public void transform()
    {
        final int nThreads = Runtime.getRuntime().availableProcessors();
        final ExecutorService rowService = Executors.newFixedThreadPool(nThreads);
        // Rows are split into contiguous blocks, and the last thread takes the remainder. For
        // example, 10 rows on 4 threads gives rows [0,2), [2,4), [4,6) and [6,10).
        int rowsPerThread = this.nRows / nThreads;
        if (rowsPerThread < 1)
            rowsPerThread = 1;

        // first do the row transforms, and store in an intermediate array, "results"
        DoubleComplex[][] results = new DoubleComplex[this.nRows][]; // [row][x]
        for (int i = 0; i < nThreads; i++)
        {
            final int start = Math.min(i * rowsPerThread, this.nRows);
            final int end = (i == nThreads - 1) ? this.nRows : Math.min(start + rowsPerThread, this.nRows);
            Thread t = new RowTransformThread(this, start, end, results);
            t.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            rowService.submit(t);
        }

        // Every column transform reads all rows of results, so the row pool must be drained before
        // any column work is submitted.
        rowService.shutdown();
        try
        {
            if (!rowService.awaitTermination(60L, TimeUnit.SECONDS)) // time out after 60 seconds
            {
                rowService.shutdownNow();
                throw new IllegalStateException("row transforms did not finish within 60 seconds");
            }
        }
        catch (InterruptedException e)
        {
            rowService.shutdownNow();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for row transforms", e);
        }


        // now allocate memory for the result of the complete 2D FT
        ExecutorService columnService = Executors.newFixedThreadPool(nThreads);
        // The output width is taken from the length of the first transformed row. The output
        // height is nRows rounded up to a power of two, e.g. 60 rows gives 64.
        this.outWidth = results[0].length;
        this.outHeight = FourierTransform.nextPowerOfTwo(this.nRows);
        // Real and imaginary parts are interleaved, so a 128x64 result needs 128*64*2 = 16384
        // doubles.
        this.data = new double[this.outWidth * this.outHeight * 2];

        // now do the column transforms, and accumulate the results in "data"
        int columnsPerThread = this.outWidth / nThreads;
        if (columnsPerThread < 1)
            columnsPerThread = 1;
        // Each column thread writes only its own columns of data, so the threads share the array
        // without locking.
        for (int i = 0; i < nThreads; i++)
        {
            final int start = Math.min(i * columnsPerThread, this.outWidth);
            final int end = (i == nThreads - 1) ? this.outWidth : Math.min(start + columnsPerThread, this.outWidth);
            Thread t = new ColumnTransformThread(this, start, end, results);
            t.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            columnService.submit(t);
        }

        columnService.shutdown();
        try
        {
            columnService.awaitTermination(60L, TimeUnit.SECONDS); // time out after 60 seconds
        }
        catch (InterruptedException e)
        {
            // do nothing
        }
    } // transform()

    /**
     * Get the number of columns in the result.
     *
     * @return the number of columns.
     */
    int getOutWidth()
    {
        return this.outWidth;
    } // getOutWidth()

    /**
     * Get the number of rows in the result.
     *
     * @return the number of rows.
     */
    int getOutHeight()
    {
        return this.outHeight;
    } // getOutHeight()

    /**
     * Get the array of data output from the Fourier Transform.
     *
     * @return the processed double array data.
     * @see #transform()
     */
    public double[] getData()
    {
        // Returns the live array. zeroFill() may replace it, so fetch it again after zero-filling.
        return this.data;
    } // getData()

    /**
     * Get the array of complex data output from the Fourier Transform.
     *
     * @return the processed complex array data.
     * @see #transform()
     */
    public DoubleComplex[] getComplexData()
    {
        // transform() must have run first, or data is null and this throws a NullPointerException.
        DoubleComplex[] result = new DoubleComplex[this.data.length / 2];
        for (int i = 0; i < result.length; i++)
            result[i] = new DoubleComplex(this.data[2 * i], this.data[2 * i + 1]);

        return result;
    } // getComplexData()

    /**
     * Truncate or zero-fill the Fourier-transformed data to the given array size, using the default
     * zero-fill mode.
     *
     * @param width  the desired width of the data after zero-filling (or truncation).
     * @param height the desired height of the data after zero-filling (or truncation).
     * @return the zero-filled data [r,x,y] where x=0 has the real data and x=1 has the imaginary.
     */
    public double[] zeroFill(final int width,
                             final int height)
    {
        return zeroFill(width, height, FourierTransform.DEFAULT_ZERO_FILL_MODE);
    } // zeroFill()

    /**
     * Truncate or zero-fill the Fourier-transformed data to the given array size in the specified mode.
     *
     * @param width    the desired width of the data after zero-filling (or truncation).
     * @param height   the desired height of the data after zero-filling (or truncation).
     * @param zeroMode determines where the data are placed when zero-filling or truncating.
     * @return the zero-filled data [r,x,y] where x=0 has the real data and x=1 has the imaginary.
     */
    public double[] zeroFill(final int width,
                             final int height,
                             final ZeroFillMode zeroMode)
    {
        // When the size already matches, the current array is returned as it is, with nothing
        // copied.
        if (this.outWidth != width || this.outHeight != height)
        {
            // need to zero-fill (or truncate)
            int xSource = 0;
            int ySource = 0;

            switch (zeroMode)
            {
                // Keeps the last width columns and height rows. For example, outWidth=128 and
                // width=100 gives xSource=28, so columns 28 to 127 are copied.
                case AT_START:
                    xSource = this.outWidth - width;
                    ySource = this.outHeight - height;
                    break;

                // Centres the kept region. For example, outWidth=128 and width=100 gives
                // xSource=14, so columns 14 to 113 are copied.
                case SYMMETRICALLY:
                    xSource = (this.outWidth - width) / 2; // could be negative with zero-filling
                    ySource = (this.outHeight - height) / 2; // could be negative with zero-filling
                    break;

                // Keeps the first width columns and height rows.
                case AT_END:
                    xSource = 0;
                    ySource = 0;
                    break;

                default:
                    throw new InternalError("unimplemented zero-filling mode: " + zeroMode);
            } // switch zero-padding mode

            double[] newTransform = new double[width * height * 2]; // the new transform [re/im][x][y]
            // do the zero-filling or truncation
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    // Destination (x, y) is read from source (x + xSource, y + ySource), each as a
                    // real/imaginary pair. Points outside the source are left as zero.
                    if (y + ySource < 0 || y + ySource >= this.outHeight || x + xSource < 0 || x + xSource >= this.outWidth)
                        continue;
                    newTransform[2 * (y * width + x)] = this.data[2 * ((y + ySource) * outWidth + x + xSource)];
                    newTransform[2 * (y * width + x) + 1] = this.data[2 * ((y + ySource) * outWidth + x + xSource) + 1];
                } // for x
            } // for y

            // now replace the data
            this.data = newTransform;

        } // if needing to zero-fill

        return this.data;
    } // zeroFill()

    /**
     * A unit test for this class.
     * <p>
     * Reads in an image, performs a forward FT on its middle slice, then an inverse FT, and writes
     * both results out as NIFTI images.
     */
    public static void test(final String[] args)
    {
        System.out.println("Testing " + FourierTransform2.class.getSimpleName());
        final String imageFile = args[0];

        try
        {
            ReadableImage image = ImageUtils.getReadableImage(imageFile);
            int width = image.getNCols();
            int height = image.getNRows();
            int nSlices = image.getNSlices();
            int midPlane = nSlices / 2;

            // get the pixel data of the middle slice
            float[] pixels = image.getPresentationPixelDataType().getPixelsAsFloat(image.getSlice(midPlane));

            System.out.println(FourierTransform2.class.getSimpleName() + ": forward FT.");
            FourierTransform2 forwardFt = new ForwardFft2D(pixels, width);
            forwardFt.transform();

            // get the result
            double[] ftData = forwardFt.getData(); // tx=0 --> real data; tx=1 --> imaginary

            // write the result
            int ftWidth = FourierTransform.nextPowerOfTwo(width);
            int ftHeight = FourierTransform.nextPowerOfTwo(height);
            // The casts to short wrap for dimensions above 32767.
            NIFTIImage ftImage = new NIFTIImage("FT2D",
                                                ANZPixFormat.NIFTI_COMPLEX128,
                                                Short.valueOf((short)ftWidth), Short.valueOf((short)ftHeight),
                                                Short.valueOf((short)1), Short.valueOf((short)1));
            ftImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
            ftImage.putPix(ftData, true);
            ftImage.close();

            System.out.println(FourierTransform2.class.getSimpleName() + ": backward FT.");
            DoubleComplex[] ftInput = forwardFt.getComplexData();
            // The number of rows is recovered from the complex data length divided by ftWidth.
            FourierTransform2 inverseFT = new InverseFft2D(ftInput, ftWidth);
            inverseFT.transform();
            // Cuts the inverse result back to the original image size, using the default mode.
            inverseFT.zeroFill(width, height);
            double[] unpaddedData = inverseFT.getData();

            // write the result
            NIFTIImage outImage = new NIFTIImage("INVERSEFT2D",
                                                 ANZPixFormat.NIFTI_COMPLEX128,
                                                 Short.valueOf((short)width), Short.valueOf((short)height),
                                                 Short.valueOf((short)1), Short.valueOf((short)1));
            outImage.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
            outImage.putPix(unpaddedData, true);
            outImage.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Exits at once, so the PASSED message below is printed only when no exception was
            // raised.
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        System.out.println(FourierTransform2.class.getSimpleName() + " PASSED.");
        System.exit(ExitStatus.NORMAL.getStatus());
    } // test()

} // class FourierTransform2

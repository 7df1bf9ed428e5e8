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
 * Performs a 3D FFT on rectangular 3D data.   The data must be in x, y, z order.
 * <br>
 * The data will be zero-filled to the nearest power of two according to the zero-filling mode.
 */
public abstract class FourierTransform3
{
  /**
   * A two-dimensional transform for each slice.
   */
  private final FourierTransform2 transforms[];
  
  /**
   * The number of columns of the 3D data as supplied
   * in the constructor. This will be the number of columns of any x slice from the 3D data.
   */
  private final int cols;
  
  /**
   * The number of rows of the 3D data as supplied
   * in the constructor. This will be the number of rows of any z slice from the 2D data.
   */
  private final int rows;
  
  /**
   * The number of slices of the 3D data.
   */
  final int sliceCount;
  
  /**
   * The number of columns of the 3D data after padding and Fourier Transforming.
   * Will be a power of two.
   */
  int paddedCols;
  
  /**
   * The number of rows of the 3D data after padding and Fourier Transforming.
   * Will be a power of two.
   */
  private int paddedRows;
  
  /**
   * The number of slices of the 3D data after padding and Fourier Transforming.
   * Will be a power of two.
   */
  int paddedSlices;
  
  /**
   * Whether to perform a forward or backward Fourier Transform.
   */
  final FFTDirection direction;
  
  /**
   * The mode to use when padding data to the nearest power of two.
   */
  final ZeroFillMode zeroFillMode;
  
  /**
   * The resulting complex data after the transformation.
   */
  double[] data;
  
  /**
   * Instantiates the complex Fourier Transformer.
   *
   * @param data           the 3D image data to transform
   * @param nCols          the number of columns in each slice
   * @param nRows          the number of rows in each slice
   * @param zeroFillMode   the mode to use when padding the data with zeros to the next power of two
   * @param direction      whether to perform a forward or backward FT.
   */
  protected FourierTransform3(final float[] data,
                            final int nCols,
                            final int nRows,
                            final ZeroFillMode zeroFillMode,
                            final FFTDirection direction)
  {
    this.zeroFillMode = zeroFillMode;
    this.direction = direction;
    // Integer division: 5x4 slices with 100 values gives 5 slices, and so does 101 values, which
    // the check below rejects. A zero nCols or nRows throws ArithmeticException here.
    this.sliceCount = data.length / nCols / nRows;
    if ((nCols * nRows * this.sliceCount) != data.length)
      throw new IllegalArgumentException("not a whole number of data slices");

    this.cols = nCols;
    this.rows = nRows;
    final int sliceSize = nCols * nRows;
    this.transforms = new FourierTransform2[this.sliceCount];
    for (int z = 0; z < this.sliceCount; z++)
    {
      // put slice data in a float array
      final float[] sliceData = Arrays.copyOfRange(data, z * sliceSize, (z + 1) * sliceSize);

      // Only the forward 2D transform takes the zero-fill mode; the inverse is built without one.
      if (direction == FFTDirection.FORWARD)
        this.transforms[z] = new ForwardFft2D(sliceData, nCols, this.zeroFillMode);
      else
        this.transforms[z] = new InverseFft2D(sliceData, nCols);
    }
  } // constructor

  /**
   * Instantiates the complex Fourier Transformer.
   *
   * @param data           the 3D image data to transform
   * @param nCols          the number of columns in each slice
   * @param nRows          the number of rows in each slice
   * @param zeroFillMode   the mode to use when padding the data with zeros to the next power of two
   * @param direction      whether to perform a forward or backward FT.
   */
  protected FourierTransform3(final double[] data,
                            final int nCols,
                            final int nRows,
                            final ZeroFillMode zeroFillMode,
                            final FFTDirection direction)
  {
    this.zeroFillMode = zeroFillMode;
    this.direction = direction;
    // Same slice-count rule as the float constructor.
    this.sliceCount = data.length / nCols / nRows;
    if ((nCols * nRows * this.sliceCount) != data.length)
      throw new IllegalArgumentException("not a whole number of data slices");

    this.cols = nCols;
    this.rows = nRows;
    final int sliceSize = nCols * nRows;
    this.transforms = new FourierTransform2[this.sliceCount];
    for (int z = 0; z < this.sliceCount; z++)
    {
      // put slice data in a double array
      final double[] sliceData = Arrays.copyOfRange(data, z * sliceSize, (z + 1) * sliceSize);

      if (direction == FFTDirection.FORWARD)
        this.transforms[z] = new ForwardFft2D(sliceData, nCols, this.zeroFillMode);
      else
        this.transforms[z] = new InverseFft2D(sliceData, nCols);
    }
  } // constructor

  /**
   * Instantiates the complex Fourier Transformer.
   *
   * @param data           the 3D image data to transform
   * @param nCols          the number of columns in each slice
   * @param nRows          the number of rows in each slice
   * @param zeroFillMode   the mode to use when padding the data with zeros to the next power of two
   * @param direction      whether to perform a forward or backward FT.
   */
  protected FourierTransform3(final DoubleComplex data[],
                            final int nCols,
                            final int nRows,
                            final ZeroFillMode zeroFillMode,
                            final FFTDirection direction)
  {
    this.zeroFillMode = zeroFillMode;
    this.direction = direction;
    // Same slice-count rule as the float constructor; the message reports both sizes.
    this.sliceCount = data.length / nCols / nRows;
    if ((nCols * nRows * this.sliceCount) != data.length)
      throw new IllegalArgumentException("not a whole number of data slices (pixels per slice=" +
                                           nCols * nRows + "; data length=" + data.length);

    this.cols = nCols;
    this.rows = nRows;
    final int sliceSize = nCols * nRows;
    this.transforms = new FourierTransform2[this.sliceCount];
    for (int z = 0; z < this.sliceCount; z++)
    {
      // put slice data in a complex array
      final DoubleComplex sliceData[] = Arrays.copyOfRange(data, z * sliceSize, (z + 1) * sliceSize);

      if (direction == FFTDirection.FORWARD)
        this.transforms[z] = new ForwardFft2D(sliceData, nCols, this.zeroFillMode);
      else
        this.transforms[z] = new InverseFft2D(sliceData, nCols);
    }
  } // constructor

  /**
   * Performs the FFT.
   */
	public void transform()
  {
		// One 2D result per slice. The z pass below reads these, so every slice must be
		// transformed before the workers start.
		final DoubleComplex dft[][] = new DoubleComplex[this.sliceCount][];

    for (int z = 0; z < this.sliceCount; z++)
    {
      this.transforms[z].transform();
      dft[z] = this.transforms[z].getComplexData();
    }

    // now complete the transform along z
    this.paddedCols = FourierTransform.nextPowerOfTwo(this.cols);
    this.paddedRows = FourierTransform.nextPowerOfTwo(this.rows);
    this.paddedSlices = FourierTransform.nextPowerOfTwo(this.sliceCount);
    final int planeSize = this.paddedCols * this.paddedRows;
    // Real and imaginary parts are interleaved, hence the factor 2: 4x8x8 gives 512 doubles. Each
    // call replaces any earlier result.
    this.data = new double[this.paddedCols * this.paddedRows * this.paddedSlices * 2];

		int nThreads = Runtime.getRuntime().availableProcessors();
		// run a thread pool for the rows
		final ExecutorService rowService = Executors.newFixedThreadPool(nThreads);
		// Rows are split evenly across threads, and the last worker also takes the remainder.
		// Example: 10 rows on 4 threads gives 2, 2, 2 and 4 rows; with more threads than rows,
		// the workers past the last row get none.
		int nRowsPerProcessor = this.paddedRows / nThreads;
		if (nRowsPerProcessor < 1)
			nRowsPerProcessor = 1;

		// Row ranges do not overlap, so no two workers write the same elements of data.
		for (int i = 0; i < nThreads; i++)
		{
			final int startRow = Math.min(i * nRowsPerProcessor, this.paddedRows);
			final int endRow = (i == (nThreads - 1)) ? this.paddedRows : Math.min(startRow + nRowsPerProcessor, this.paddedRows);
			// TransformWorker is a Thread but is only submitted as a task; its run() executes on a
			// pool thread.
			final Thread rowWorker = new TransformWorker(this, startRow, endRow, dft, planeSize);
			rowWorker.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
			rowService.submit(rowWorker);
		}

		// No new tasks are accepted, but the submitted ones still run. awaitTermination then
		// blocks for at most 10 minutes.
		rowService.shutdown();
		try
		{
			rowService.awaitTermination(10, TimeUnit.MINUTES);
		}
		catch (InterruptedException e)
		{
		}
  } // transform()

  /**
	 * @return number of columns in a 2D slice of the output data.
	 */
	int getPaddedCols()
	{
		return this.paddedCols;
	} // getPaddedCols()

	/**
	 * @return number of rows in the output data.
	 */
	int getPaddedRows()
	{
			return this.paddedRows;
	} // getPaddedRows()

	/**
	 * @return number of slices in the output data.
	 */
	int getPaddedSlices()
	{
		return this.paddedSlices;
	} // getPaddedSlices()

	/**
   * Gets the data resulting from the transformation.
   *
   * @return an array of doubles, sized depending on the mode selected to pad the data,
   * in order real value of pixel 0, imaginary value of pixel 0, real value of pixel 1 etc.
   */
  public double[] getData()
  {
    // Returns the internal array, not a copy. It is null until transform() has run, and it holds
    // the cropped volume after zeroFill().
    return this.data;
  } // getData()

  /**
   * Gets the complex data resulting from the transformation.
   *
   * @return an array of DoubleComplex, sized depending on the mode selected to pad the data.
   */
  public DoubleComplex[] getComplexData()
  {
    // Builds new DoubleComplex objects on every call from the interleaved real/imaginary pairs.
    final DoubleComplex[] retVal = new DoubleComplex[this.data.length / 2];
    for (int i = 0; i < retVal.length; i++)
      retVal[i] = new DoubleComplex(this.data[2 * i], this.data[2 * i + 1]);

    return retVal;
  } // getComplexData()

  /**
   * Performs zero-filling of this transformed data, using the default zero-filling mode.
   *
   * @param nColsZF   the number of columns in each slice of the zero-filled data.
   * @param nRowsZF   the number of rows in each slice of the zero-filled data.
   * @param nSlicesZF the number of slices of the zero-filled data.
   */
  public double[] zeroFill(int nColsZF, int nRowsZF, int nSlicesZF)
  {
    return this.zeroFill(nColsZF, nRowsZF, nSlicesZF, FourierTransform.DEFAULT_ZERO_FILL_MODE);
  } // zeroFill()

  /**
   * Performs zero-filling of this transformed data.
   *
   * @param nColsZF   the number of columns in each slice of the zero-filled data.
   * @param nRowsZF   the number of rows in each slice of the zero-filled data.
   * @param nSlicesZF the number of slices of the zero-filled data.
   * @param mode      the mode specifying how the data are zero-filled.
   */
  public double[] zeroFill(final int nColsZF,
                           final int nRowsZF,
                           final int nSlicesZF,
                           final ZeroFillMode mode)
  {
    // When the requested size already equals the padded size, nothing is copied and data is
    // returned as is.
    if (this.paddedCols != nColsZF ||
      this.paddedRows != nRowsZF ||
      this.paddedSlices != nSlicesZF)
    {
      // The offsets choose which part of the padded volume is kept. Example with 8 padded and 5
      // requested columns: AT_END keeps 0-4, AT_START keeps 3-7, and SYMMETRICALLY keeps 1-5
      // because 3/2 rounds down. No requested size may exceed its padded size.
      int startCol = 0, startRow = 0, startSlice = 0;
      switch (mode)
      {
        case AT_END:
          break;

        case AT_START:
          startCol = this.paddedCols - nColsZF;
          startRow = this.paddedRows - nRowsZF;
          startSlice = this.paddedSlices - nSlicesZF;
          break;

        case SYMMETRICALLY:
          startCol = (this.paddedCols - nColsZF) / 2;
          startRow = (this.paddedRows - nRowsZF) / 2;
          startSlice = (this.paddedSlices - nSlicesZF) / 2;
          break;

        default:
          throw new InternalError("unimplemented zero-filling mode: " + mode);
      }
      // Same layout as data: slice-major, then row-major, with real and imaginary interleaved.
      final double[] zeroFilledData = new double[nColsZF * nRowsZF * nSlicesZF * 2];
      final int zfSliceSize = nColsZF * nRowsZF;
      final int paddedSliceSize = this.paddedCols * this.paddedRows;
      for (int slice = 0; slice < nSlicesZF; slice++)
      {
        final int zfSliceBase = slice * zfSliceSize;
        final int paddedSliceBase = (slice + startSlice) * paddedSliceSize;

        for (int row = 0; row < nRowsZF; row++)
        {
          final int zfRowBase = zfSliceBase + row * nColsZF;
          final int paddedRowBase = paddedSliceBase + (row + startRow) * this.paddedCols;

          for (int col = 0; col < nColsZF; col++)
          {
            zeroFilledData[2 * (zfRowBase + col)] = this.data[2 * (paddedRowBase + col + startCol)];
            zeroFilledData[2 * (zfRowBase + col) + 1] = this.data[2 * (paddedRowBase + col + startCol) + 1];
          }
        }
      }
      // The cropped array replaces data, so getData() and getComplexData() return the cropped
      // volume from now on.
      this.data = zeroFilledData;
    }

    return this.data;
  } // zeroFill()

  public static void main(String[] args)
  {
    System.out.println("Testing " + FourierTransform3.class.getSimpleName());
    final String fileName = args[0];

    try
    {
      final ReadableImage ri = ImageUtils.getReadableImage(fileName);
      final int nCols = ri.getNCols();
      final int nRows = ri.getNRows();
      final int nSlices = ri.getNSlices();
      final float[] dftIn = ri.getPresentationPixelDataType().getPixelsAsFloat(ri.getPix());

      System.out.println(FourierTransform3.class.getSimpleName() + ": forward FT.");
      // The forward transform of the real pixel values is written out at the padded size.
      final FourierTransform3 ft = new RealFourierTransform(dftIn, nCols, nRows);
      ft.transform();
      final double dataOut[] = ft.getData();

      int paddedCols = FourierTransform.nextPowerOfTwo(nCols);
      int paddedRows = FourierTransform.nextPowerOfTwo(nRows);
      int paddedSlices = FourierTransform.nextPowerOfTwo(nSlices);
      // Dimensions are cast to short, so each padded size must fit in a short.
      final NIFTIImage nii = new NIFTIImage("FT3D",
                                            ANZPixFormat.NIFTI_COMPLEX128,
                                            Short.valueOf((short)paddedCols),
                                            Short.valueOf((short)paddedRows),
                                            Short.valueOf((short)paddedSlices),
                                            Short.valueOf((short)1));
      nii.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
      nii.putPix(dataOut, true);
      nii.close();

      System.out.println(FourierTransform3.class.getSimpleName() + ": backward FT.");
      final DoubleComplex dftComplex[] = ft.getComplexData();
      final FourierTransform3 ift = new ComplexInverseFourierTransform(dftComplex, paddedCols, paddedRows);
      ift.transform();
      // Crops the inverse result back to the input dimensions with the default zero-fill mode, so
      // it lines up with the source image.
      ift.zeroFill(nCols, nRows, nSlices);
      final DoubleComplex dataOutC[] = ift.getComplexData();

      final NIFTIImage niftiImage = new NIFTIImage("INVERSEFT3D", 
                                                   ANZPixFormat.DOUBLE,
                                                   Short.valueOf((short)nCols),
                                                   Short.valueOf((short)nRows),
                                                   Short.valueOf((short)nSlices),
                                                   Short.valueOf((short)1));
      niftiImage.setPixelSpacing(new Float[]{ri.getPixelXSize(), ri.getPixelYSize(), ri.getPixelZSize()});
      final double niftiData[] = new double[dataOutC.length];
      for (int i = 0; i < dataOutC.length; i++)
        niftiData[i] = (dataOutC[i]).getReal();
      niftiImage.putPix(niftiData, true);
      niftiImage.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Any exception ends the run with the unit-test failure status.
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }

    System.out.println(FourierTransform3.class.getSimpleName() + " PASSED.");
    System.exit(ExitStatus.NORMAL.getStatus());
  } // main()

} // class FourierTransform3

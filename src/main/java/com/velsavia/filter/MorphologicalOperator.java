package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * A 2-D or 3-D morphological operator.
 * This implementation uses multiple threads to speed up processing.
 */
@SuppressWarnings("unused")
public final class MorphologicalOperator extends AbstractKernelFilter implements SpatialFilter
{
	/**
	 * Shared instances with all-true 3x3 and 3x3x3 elements and FIXED boundaries; each keeps a
	 * reference to its own literal array.
	 */
	public static final MorphologicalOperator ERODE_2D_3_X_3;
	public static final MorphologicalOperator DILATE_2D_3_X_3;
	public static final MorphologicalOperator ERODE_3D_3_X_3_X_3;
	public static final MorphologicalOperator DILATE_3D_3_X_3_X_3;
	static
	{
		// standard 2D 3x3 neighbourhood structuring element: true = structure, false = non-structure
		ERODE_2D_3_X_3 = new MorphologicalOperator(new boolean[][][]{{{true, true, true},
																																	{true, true, true},
																																	{true, true, true}}},
																							 Op.ERODE,
																							 BoundaryCondition.FIXED);
		DILATE_2D_3_X_3 = new MorphologicalOperator(new boolean[][][]{{{true, true, true},
																																	 {true, true, true},
																																	 {true, true, true}}},
																								Op.DILATE,
																								BoundaryCondition.FIXED);
		// standard 3D 3x3x3 neighbourhood structuring element: true = structure, false = non-structure
		ERODE_3D_3_X_3_X_3 = new MorphologicalOperator(new boolean[][][]
																		{
																			{
																				{true,true,true},   // dSlice -1
																				{true,true,true},
																				{true,true,true}
																			},
																			{
																				{true,true,true},   // dSlice 0
																				{true,true,true},
																				{true,true,true}
																			},
																			{
																				{true,true,true},   // dSlice + 1
																				{true,true,true},
																				{true,true,true}
																			}
																	  },
																									 Op.ERODE,
																									 BoundaryCondition.FIXED);
		DILATE_3D_3_X_3_X_3 = new MorphologicalOperator(new boolean[][][]
																		{
																			{
																				{true,true,true},   // dSlice -1
																				{true,true,true},
																				{true,true,true}
																			},
																			{
																				{true,true,true},   // dSlice 0
																				{true,true,true},
																				{true,true,true}
																			},
																			{
																				{true,true,true},   // dSlice + 1
																				{true,true,true},
																				{true,true,true}
																			}
																	  },
																										Op.DILATE,
																										BoundaryCondition.FIXED);
	}

	/**
	 * The structuring element
	 */
	final boolean[][][] structuringElement;

	/**
	 * The operator.
	 */
	final Op operator;

	/**
	 * The boundary conditions.
	 */
	final BoundaryCondition bc;

	/**
	 * Creates a new morphological operator.
	 * Each dimension of the structuring element must be odd.
	 * @param structuringElement the structuring element.
	 * @param operator the operator to use
	 * @param bc the boundary conditions
	 */
	public MorphologicalOperator(boolean[][][] structuringElement,
															 final Op operator,
															 final BoundaryCondition bc)
	{
		// Each dimension must be odd so the element has a single centre voxel; the half-sizes used
		// as offsets in filterPixels (size / 2) rely on it. An even size from a factory, such as a
		// diameter of 4, fails here.
		if (structuringElement.length % 2 == 0 || structuringElement[0].length % 2 == 0 || structuringElement[0][0].length % 2 == 0)
			throw new IllegalArgumentException("invalid kernel size: must be odd");
		// The array is kept as given, not copied, so later changes by the caller change this
		// filter.
		this.structuringElement = structuringElement;
		this.operator = operator;
		this.bc = bc;
	}

	/**
	 * Copy constructor.
	 * Allows construction of ERODE and DILATE MorphologicalOperator objects when constructing an OPEN or CLOSE MorphologicalOperator.
	 * @param source the source to copy.
	 * @param operator the operator to use.
	 * @param bc the boundary condition to use.
	 */
	private MorphologicalOperator(final MorphologicalOperator source,
																final Op operator,
																final BoundaryCondition bc)
	{
		// A full copy of the source element, sized from its first row and column, so it assumes
		// every row and slice has the same length.
		this.structuringElement = new boolean[source.structuringElement.length][source.structuringElement[0].length][source.structuringElement[0][0].length];
		for (int dSlice = 0; dSlice < this.structuringElement.length; dSlice++)
			for (int dRow = 0; dRow < this.structuringElement[0].length; dRow++)
				for (int dCol = 0; dCol < this.structuringElement[0][0].length; dCol++)
					this.structuringElement[dSlice][dRow][dCol] = source.structuringElement[dSlice][dRow][dCol];
		this.operator = operator;
		this.bc = bc;
	}

	/**
	 * New morphological operator instance from command line arguments.
	 * @param cla  command line arguments as set from {@link #OPTIONS}.
	 * @param image a representative image.
	 * @return a new instance of MorphologicalOperator.
	 * @throws InvalidArgumentException if the kernel size on the command line is invalid.
	 */
	public static MorphologicalOperator newInstance(final CommandLine cla,
																									final ReadableImage image) throws InvalidArgumentException
	{
		boolean is3D = cla.hasOption(FilterSelection.THREE_D_OPTION.getOpt());

		// get the kernel size argument
		int kernelSize = FilterSelection.getKernelSize(cla);

		// With no operator option, opening is used. Options are tested in the order erode, dilate,
		// open, close, and the first one present wins. The option group built below lets the
		// parser reject more than one.
		Op operator = Op.DEFAULT_OPERATION;
		if (cla.hasOption(ERODE_OPTION.getOpt()))
			operator = Op.ERODE;
		else if (cla.hasOption(DILATE_OPTION.getOpt()))
			operator = Op.DILATE;
		else if (cla.hasOption(OPEN_OPTION.getOpt()))
			operator = Op.OPEN;
		else if (cla.hasOption(CLOSE_OPTION.getOpt()))
			operator = Op.CLOSE;

		// Both shapes use the FIXED boundary condition; the kernel size is used as the diameter,
		// so an even size is rejected by the constructor.
		if (is3D)
			return newSpherical3DInstance(kernelSize, operator, BoundaryCondition.FIXED);
		else
			return newCircular2DInstance(kernelSize, operator, BoundaryCondition.FIXED);

	} // newInstance()


	/**
	 * Creates a new 2D rectangular morphological structuring element.
	 *
	 * @param size size of the square structuring element in pixels.
	 * @param op the morphological operator.
	 * @param bc the boundary condition to apply at the image boundaries.
	 * @return a new MorphologicalOperator instance with a 2D square structuring element.
	 */
	public static MorphologicalOperator newRectangular2DInstance(final int size,
																															 final Op op,
																															 final BoundaryCondition bc)
	{
		boolean[][][] se = new boolean[1][size][size];
		for (int y = 0; y < size; y++)
			for (int x = 0; x < size; x++)
				se[0][y][x] = true;
		return new MorphologicalOperator(se, op, bc);
	} // newRectangular2DInstance()

	/**
	 * Creates a new 2D circular morphological structuring element.
	 *
	 * @param diameter size (diameter) of the circular structuring element in pixels.
	 * @param op the morphological operator.
	 * @param bc the boundary condition to apply at the image boundaries.
	 * @return a new MorphologicalOperator instance with a 2D circular structuring element.
	 */
	public static MorphologicalOperator newCircular2DInstance(final int diameter,
																														final Op op,
																														final BoundaryCondition bc)
	{
		boolean[][][] se = new boolean[1][diameter][diameter];
		// Squared radius compared against squared distances from the centre index diameter / 2.
		// For a diameter of 5 the centre is 2 and the limit 6.25, so the corners (8) are dropped,
		// (2,1) offsets (5) are kept, and 21 of the 25 pixels are set. For a diameter of 3 the
		// limit is 2.25 and the corners (2) are kept, so all 9 are set.
		float diam2 = (diameter / 2.0f) * (diameter / 2.0f);
		for (int y = 0; y < diameter; y++)
		{
			float dy = diameter / 2 - y;
			for (int x = 0; x < diameter; x++)
			{
				float dx = diameter / 2 - x;
				if ((dx * dx) + (dy * dy) < diam2)
					se[0][y][x] = true;
			}
		}
		return new MorphologicalOperator(se, op, bc);
	} // newCircular2DInstance()

	/**
	 * Creates a new 3D cubic morphological structuring element.
	 *
	 * @param size size of the cubic structuring element in voxels.
	 * @param op the morphological operator.
	 * @param bc the boundary condition to apply at the image boundaries.
	 * @return a new MorphologicalOperator instance with a 3D cubic structuring element.
	 */
	public static MorphologicalOperator newCubic3DInstance(final int size,
																												 final Op op,
																												 final BoundaryCondition bc)
	{
		boolean[][][] se = new boolean[size][size][size];
		for (int z = 0; z < size; z++)
			for (int y = 0; y < size; y++)
				for (int x = 0; x < size; x++)
					se[z][y][x] = true;
		return new MorphologicalOperator(se, op, bc);
	} // newCubic3DInstance()

	/**
	 * Creates a new 3D spherical morphological structuring element.
	 *
	 * @param diameter the diameter of the spherical structuring element in voxels.
	 * @param op the morphological operator.
	 * @param bc the boundary condition to apply at the image boundaries.
	 * @return a new MorphologicalOperator instance with a 3D spherical structuring element.
	 */
	public static MorphologicalOperator newSpherical3DInstance(final int diameter,
																														 final Op op,
																														 final BoundaryCondition bc)
	{
		boolean[][][] se = new boolean[diameter][diameter][diameter];
		// Same test as the circular case with a third axis. For a diameter of 3 the limit is 2.25,
		// so the 8 corner voxels (3) are dropped and 19 of 27 are set.
		float diam2 = (diameter / 2.0f) * (diameter / 2.0f);
		for (int z = 0; z < diameter; z++)
		{
			float dz = diameter / 2 - z;
			for (int y = 0; y < diameter; y++)
			{
				float dy = diameter / 2 - y;
				for (int x = 0; x < diameter; x++)
				{
					float dx = diameter / 2 - x;
					if ((dx * dx) + (dy * dy) + (dz * dz) < diam2)
						se[z][y][x] = true;
				}
			}
		}
		return new MorphologicalOperator(se, op, bc);
	} // newSpherical3DInstance()

	/**
	 * The structuring element is indexed [slice][row][column], so columns are the innermost
	 * dimension.
	 */
	@Override
	public int getNKernelCols()
	{
		return this.structuringElement[0][0].length;
	}

	@Override
	public int getNKernelRows()
	{
		return this.structuringElement[0].length;
	}

	@Override
	public int getNKernelSlices()
	{
		return this.structuringElement.length;
	}

	@Override
	public void filterInPlaceFloat(float[] data,
																 final int width,
																 final int height,
																 final int depth,
																 final MonitorWorker worker,
																 final boolean verbose)
	{
		// remove any NaN's
		SpatialFilter.removeNaNs(data, width, height, depth, Math.max(Math.max(this.getNKernelCols() / 2, this.getNKernelRows() / 2), this.getNKernelSlices() / 2), BoundaryCondition.FIXED, worker, verbose);

		this.filterInPlace(data, PixelDataType.FLOAT, width, height, depth, worker, verbose);
	} // filterInPlaceFloat()

	@Override
	public void filterInPlaceDouble(double[] data,
																	final int width,
																	final int height,
																	final int depth,
																	final MonitorWorker worker,
																	final boolean verbose)
	{
		// remove any NaN's
		SpatialFilter.removeNaNs(data, width, height, depth, Math.max(Math.max(this.getNKernelCols() / 2, this.getNKernelRows() / 2), this.getNKernelSlices() / 2), BoundaryCondition.FIXED, worker, verbose);

		this.filterInPlace(data, PixelDataType.DOUBLE, width, height, depth, worker, verbose);
	} // filterInPlaceDouble()

	/**
	 * Performs the filter operation in place on 2-D or 3-D image pixel data.
	 *
	 * @param data   2-D or 3-D image pixel data.
	 *               Complex data is assumed to be in consecutive real, imaginary pairs.
	 * @param dataType the data type of the pixels.
	 * @param width  image row length in pixels.
	 * @param height image height in rows.
	 * @param depth  image depth in slices.
	 * @param worker      optional MonitorWorker, to display progress and check if cancelled; may be null.
	 * @param verbose     if true, various information messages will be written to the standard output.
	 * @throws InternalError if the operator or the data type is unsupported, or the image is invalid.
	 * @see #filterInPlaceFloat
	 * @see #filterInPlaceDouble
	 */
	@Override
	public void filterInPlace(Object data,
														final PixelDataType dataType,
														final int width,
														final int height,
														final int depth,
														final MonitorWorker worker,
														final boolean verbose)
	{
		try
		{
			switch (this.operator)
			{
				case ERODE:
				case DILATE:
					this.filterPixels(data, dataType, width, height, depth, worker, verbose);
					break;
				case OPEN:
					// Opening is an erosion followed by a dilation. Each pass writes its result
					// back into data, so the dilation sees the eroded image; swapping the two
					// lines turns this into a closing.
					new MorphologicalOperator(this, Op.ERODE, this.bc).filterInPlace(data, dataType, width, height, depth, worker, verbose);
					new MorphologicalOperator(this, Op.DILATE, this.bc).filterInPlace(data, dataType, width, height, depth, worker, verbose);
					break;
				case CLOSE:
					// Closing is the reverse order: dilate first, then erode the dilated result.
					new MorphologicalOperator(this, Op.DILATE, this.bc).filterInPlace(data, dataType, width, height, depth, worker, verbose);
					new MorphologicalOperator(this, Op.ERODE, this.bc).filterInPlace(data, dataType, width, height, depth, worker, verbose);
					break;
				default:
					throw new InternalError("unimplemented morphological operator: " + this.operator);
			} // switch(this.operator)
		}
		catch (InvalidImageException ex)
		{
			// Checked image errors are rethrown unchecked, since this overriding method declares
			// no checked exceptions.
			throw new InternalError(ex.getMessage());
		}
	} // filterInPlace()

	/*
	 * Performs the filter operation on a 2-D or 3-D image.
	 * <p>
	 * Multi-channel data (RGB or complex) is split into its channels, each of which is filtered separately.
	 * @param data   2-D or 3-D image pixel data array.
	 * @param dataType the data type of the pixels.
	 * @param width  image row length in pixels.
	 * @param height image height in rows.
	 * @param depth  image depth in slices.
	 * @param worker optional monitorWorker, to check if cancelled; may be null.
	 * @param verbose     if true, various information messages will be written to the standard output.
	 */
	private void filterPixels(final Object data,
														final PixelDataType dataType,
														final int width,
														final int height,
														final int depth,
														final MonitorWorker worker,
														final boolean verbose) throws InvalidImageException
	{
		byte[] redPixels = null;
		byte[] greenPixels = null;
		byte[] bluePixels = null;
		float[] realPixels = null;
		float[] imagPixels = null;
		double[] realDoublePixels = null;
		double[] imagDoublePixels = null;

		// Multi-channel pixels are split into one array per channel, each channel is filtered as a
		// single-channel image, and the results are written back in the original layout.
		if (dataType.getArrayElementsPerPixel() > 1) // multi-channel data.
		{
			int pixelsPerComponent = width * height * depth;
			switch (dataType)
			{
				case RGB_BY_PLANE:
				case RGB_INTERLACED:
				case COLOURPACKED:
				{
					redPixels = new byte[pixelsPerComponent];
					greenPixels = new byte[pixelsPerComponent];
					bluePixels = new byte[pixelsPerComponent];
					byte[] rgbPixels = (byte[])data;
					switch (dataType)
					{
						case RGB_BY_PLANE:  // 3 planes (R, G, B)
							for (int count = 0; count < pixelsPerComponent; count++)
							{
								redPixels[count] = rgbPixels[count];
								greenPixels[count] = rgbPixels[count + pixelsPerComponent];
								bluePixels[count] = rgbPixels[count + 2 * pixelsPerComponent];
							}
							break;
						case RGB_INTERLACED:  // single plane, 3 bytes per pixel (interlaced)
						{
							int index = 0;
							for (int count = 0; count < pixelsPerComponent; count++)
							{
								redPixels[count] = rgbPixels[index++];
								greenPixels[count] = rgbPixels[index++];
								bluePixels[count] = rgbPixels[index++];
							}
							break;
						}
						case COLOURPACKED:  // single plane, 4 bytes per pixel
						{
							int index = 0;
							for (int count = 0; count < pixelsPerComponent; count++)
							{
								redPixels[count] = rgbPixels[index++];
								greenPixels[count] = rgbPixels[index++];
								bluePixels[count] = rgbPixels[index++];
								// The fourth byte of each packed pixel is not filtered; it is
								// skipped here and left unchanged on write-back.
								index++; // skip the fourth byte
							}
							break;
						}
						default:
							break;
					}
					if (worker != null)
						worker.checkCancelled("Filtering red channel ...");
					if (verbose)
						System.out.print("Filtering red channel");
					this.filterPixels(redPixels,
														PixelDataType.UBYTE,
														width,
														height,
														depth,
														worker,
														verbose);
					if (worker != null)
						worker.checkCancelled("Filtering green channel ...");
					if (verbose)
						System.out.println(" done.");
					if (verbose)
						System.out.print("Filtering green channel");
					this.filterPixels(greenPixels,
														PixelDataType.UBYTE,
														width,
														height,
														depth,
														worker,
														verbose);
					if (worker != null)
						worker.checkCancelled("Filtering blue channel ...");
					if (verbose)
					{
						System.out.println(" done.");
						System.out.print("Filtering blue channel");
					}
					this.filterPixels(bluePixels,
														PixelDataType.UBYTE,
														width,
														height,
														depth,
														worker,
														verbose);
					if (verbose)
						System.out.println(" done.");
					switch (dataType)
					{
						case RGB_BY_PLANE:  // 3 planes (R, G, B)
							for (int count = 0; count < pixelsPerComponent; count++)
							{
								rgbPixels[count] = redPixels[count];
								rgbPixels[count + pixelsPerComponent] = greenPixels[count];
								rgbPixels[count + 2 * pixelsPerComponent] = bluePixels[count];
							}
							break;
						case RGB_INTERLACED:  // single plane, 3 bytes per pixel (interlaced)
						{
							int index = 0;
							for (int count = 0; count < pixelsPerComponent; count++)
							{
								rgbPixels[index++] = redPixels[count];
								rgbPixels[index++] = greenPixels[count];
								rgbPixels[index++] = bluePixels[count];
							}
							break;
						}
						case COLOURPACKED:  // single plane, 4 bytes per pixel
						{
							int index = 0;
							for (int count = 0; count < pixelsPerComponent; count++)
							{
								rgbPixels[index++] = redPixels[count];
								rgbPixels[index++] = greenPixels[count];
								rgbPixels[index++] = bluePixels[count];
								index++;  // leave the fourth byte alone
							}
							break;
						}
						default:
							break;
					} // switch
					break;
				}
				case COMPLEX:
				{
					realPixels = new float[pixelsPerComponent];
					imagPixels = new float[pixelsPerComponent];
					int i = 0;
					int j = 0;
					// Complex values are stored as interleaved real, imaginary pairs, so j
					// advances two array elements per pixel.
					while (i < pixelsPerComponent)
					{
						realPixels[i] = ((float[])data)[j];
						imagPixels[i] = ((float[])data)[j + 1];
						i++;
						j += 2;
					}
					if (worker != null)
						worker.checkCancelled("Filtering real channel ...");
					if (verbose)
						System.out.print("filtering real channel");
					this.filterPixels(realPixels,
														PixelDataType.FLOAT,
														width,
														height,
														depth,
														worker,
														verbose);
					if (worker != null)
						worker.checkCancelled("Filtering imaginary channel ...");
					if (verbose)
					{
						System.out.println(" done.");
						System.out.print("filtering imaginary channel");
					}
					this.filterPixels(imagPixels,
														PixelDataType.FLOAT,
														width,
														height,
														depth,
														worker,
														verbose);
					if (verbose)
						System.out.println(" done.");
					i = 0;
					j = 0;
					while (i < pixelsPerComponent)
					{
						((float[])data)[j] = realPixels[i];
						((float[])data)[j + 1] = imagPixels[i];
						i++;
						j += 2;
					}
					break;
				}
				case DOUBLECOMPLEX:
				{
					realDoublePixels = new double[pixelsPerComponent];
					imagDoublePixels = new double[pixelsPerComponent];
					int i = 0;
					int j = 0;
					while (i < pixelsPerComponent)
					{
						realDoublePixels[i] = ((double[])data)[j];
						imagDoublePixels[i] = ((double[])data)[j + 1];
						i++;
						j += 2;
					}
					if (worker != null)
						worker.checkCancelled("Filtering real channel ...");
					if (verbose)
						System.out.print("Filtering real channel");
					// These calls go through filterInPlace, which for ERODE or DILATE leads back
					// to filterPixels on the single-channel DOUBLE data.
					this.filterInPlace(realDoublePixels,
														 PixelDataType.DOUBLE,
														 width,
														 height,
														 depth,
														 worker,
														 verbose);
					if (worker != null)
						worker.checkCancelled("Filtering imaginary channel ...");
					if (verbose)
					{
						System.out.println(" done.");
						System.out.print("filtering imaginary channel");
					}
					this.filterInPlace(imagDoublePixels,
														 PixelDataType.DOUBLE,
														 width,
														 height,
														 depth,
														 worker,
														 verbose);
					if (verbose)
						System.out.println(" done.");
					i = 0;
					j = 0;
					while (i < pixelsPerComponent)
					{
						((double[])data)[j] = realDoublePixels[i];
						((double[])data)[j + 1] = imagDoublePixels[i];
						i++;
						j += 2;
					}
					break;
				}
				default:
					throw new InternalError("morphological operation on " + dataType + " pixels is unimplemented");
			} // switch
		} // if (dataType.getArrayElementsPerPixel() > 1)
		else
		{
			// filter a single channel
			if (worker != null)
				worker.setAction("Performing " + this.operator.getAction(), 0, depth * height);
			if (verbose)
				System.out.print("filtering ");

			int nKernelCols = this.getNKernelCols();
			int nKernelRows = this.getNKernelRows();
			int nKernelSlices = this.getNKernelSlices();
			int colOffset = nKernelCols / 2;
			int rowOffset = nKernelRows / 2;
			// For a one-slice 2-D element the slice offset is 0, so only the current slice is
			// read.
			int dSliceOffset = nKernelSlices / 2; // i.e. structuring element (0,0,0) is at the centre

			int sliceDataLen = width * height;
			final int dataLen = sliceDataLen * depth;

			// allocate the output pixel array
			Object outputArray = dataType.getPixels(null, width * height * depth);

			// set up multi-threading
			int nThreads = Runtime.getRuntime().availableProcessors();
			// Pixels are split into nThreads contiguous chunks, rounding up. For 100 pixels and 8
			// threads each chunk is 13 pixels, and the last chunk, starting at 91, is trimmed to 9
			// by the clamp below.
			int nPixelsPerThread = (int)Math.ceil((double)dataLen / (double)nThreads);
			ExecutorService executorService = Executors.newFixedThreadPool(nThreads);
			// The threads write into outputArray while reading the unchanged input, so no pixel's
			// neighbourhood is overwritten before it is read.
			int progressQuantum = Math.max(1, dataLen / 30);	// only update the progress every so often
			for (int startPixel = 0; startPixel < dataLen; startPixel += nPixelsPerThread)
			{
				int endPixel = startPixel + nPixelsPerThread;

				if (endPixel > dataLen)
					endPixel = dataLen;

				MorphologicalOperatorThread filterThread =
					new MorphologicalOperatorThread(this,
													 startPixel,
													 endPixel,
													 width,
													 sliceDataLen,
													 worker,
													 verbose,
													 progressQuantum,
													 dSliceOffset,
													 depth,
													 rowOffset,
													 height,
													 colOffset,
													 dataType,
													 data,
													 outputArray);
				filterThread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
				executorService.submit(filterThread);

			}
			executorService.shutdown();
			try
			{
				// The wait is bounded at ten minutes; an interrupt while waiting is reported as a
				// cancellation.
				if (!executorService.awaitTermination(10L, TimeUnit.MINUTES))
				{
					executorService.shutdownNow();
					throw new CancelledException("filter timed out");
				}
			}
			catch (InterruptedException ex)
			{
				throw new CancelledException("interrupted");
			}

			// Cancellation is checked only after all threads have stopped, so the input data is
			// left unchanged when the filter is cancelled.
			if (worker != null)
				if (worker.isCancelled())
					throw new CancelledException("filter cancelled");

			// The result replaces the input only after every chunk has finished.
			dataType.copyPixels(outputArray, 0, data);

			if (verbose)
				System.out.println(" done.");
		}
	}	// filterPixels()

	@Override
	public String toString()
	{
		// Dimensions are printed as slices x rows x columns.
		return "MorphologicalOperator " + this.operator + " kernel " + this.structuringElement.length + "x" + this.structuringElement[0].length + "x" + this.structuringElement[0][0].length;
	}

	/**
	 * Returns the user-visible option name associated with this class.
	 *
	 * @return the name associated with this class, used to map to an instance of this class.
	 */
	public static String getOptionName()
	{
		return "morph";
	}

	/**
	 * Available morphological operations (constants).
	 */
	public enum Op
	{
		/**
		 * Erode operation.
		 */
		ERODE("erode"),
		/**
		 * Dilate operation.
		 */
		DILATE("dilate"),
		/**
		 * Open operation
		 */
		OPEN("open"),
		/**
		 * Close operation
		 */
		CLOSE("close");

		/**
		 * The default morphological operation.
		 */
		static final Op DEFAULT_OPERATION = OPEN;

		/**
		 * The value of the Op: the words 'erode', 'dilate', etc.
		 */
		final String action;

		/**
		 * Op constructor.
		 *
		 * @param action the action.
		 */
		Op(String action)
		{
			// The action word is shown in progress messages, for example "Performing erode".
			this.action = action;
		}

		/**
		 * Returns the action.
		 *
		 * @return the action corresponding to this object.
		 */
		public String getAction()
		{
			return this.action;
		}

	} // enum Op

	/**
	 * The command line options.
	 */
	public static final Options OPTIONS = new Options();

	private static final Option ERODE_OPTION;
	private static final Option DILATE_OPTION;
	private static final Option OPEN_OPTION;
	private static final Option CLOSE_OPTION;

	static
	{
		// erode filter option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify a morphological erosion filter.");
		OptionBuilder.withLongOpt("erode");
		ERODE_OPTION = OptionBuilder.create("E");

		// dilate filter option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify a morphological dilation filter.");
		OptionBuilder.withLongOpt("dilate");
		DILATE_OPTION = OptionBuilder.create("D");

		// opening filter option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify a morphological oPening filter.");
		OptionBuilder.withLongOpt("open");
		OPEN_OPTION = OptionBuilder.create("P");

		// closing filter option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify a morphological closing filter.");
		OptionBuilder.withLongOpt("close");
		CLOSE_OPTION = OptionBuilder.create("C");

		OPTIONS.addOption(FilterSelection.KERNEL_SIZE_OPTION);
		OPTIONS.addOption(FilterSelection.THREE_D_OPTION);
		OPTIONS.addOption(ERODE_OPTION);
		OPTIONS.addOption(DILATE_OPTION);
		OPTIONS.addOption(OPEN_OPTION);
		OPTIONS.addOption(CLOSE_OPTION);
		// Putting the four operator options in one group makes them mutually exclusive on the
		// command line.
		OptionGroup group = new OptionGroup();
		group.addOption(ERODE_OPTION);
		group.addOption(DILATE_OPTION);
		group.addOption(OPEN_OPTION);
		group.addOption(CLOSE_OPTION);
		OPTIONS.addOptionGroup(group);
	} // static{}


	public static Options getOptions()
	{
		return OPTIONS;
	}

	/**
	 * Constructs and returns a specifier panel for this filter.
	 *
	 * @param filterName name of the filter.
	 * @return SpecifierPanel instance for this filter.
	 */
	public static SpecifierPanel getSpecifierPanel(String filterName)
	{
		return new MorphologicalSpecifierPanel(filterName);
	}

	/**
	 * Returns the user-facing name of this class, suitable for use in a dialog title or a menu item.
	 *
	 * @return the name associated with this class, used for menu items and dialog box titles.
	 */
	public static String getName()
	{
		return "Morphological op.";
	}

	/**
	 * Determine equality between this filter and another Object.
	 * <p>
	 * Filters will be equal if they are of the same class, operator and structuring element.
	 *
	 * @param obj the object to test.
	 * @return true if the Objects are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Equality covers the operator and the structuring element, but not the boundary
		// condition.
		if (obj instanceof MorphologicalOperator)
		{
			MorphologicalOperator other = (MorphologicalOperator)obj;
			if (this.operator != other.operator)
				return false;

			if (this.structuringElement.length != other.structuringElement.length)
				return false;
			for (int dSlice = 0; dSlice < this.structuringElement.length; dSlice++)
			{
				if (this.structuringElement[dSlice].length != other.structuringElement[dSlice].length)
					return false;
				for (int dRow = 0; dRow < this.structuringElement[dSlice].length; dRow++)
				{
					if (this.structuringElement[dSlice][dRow].length != other.structuringElement[dSlice][dRow].length)
						return false;
					for (int dCol = 0; dCol < this.structuringElement[dSlice][dRow].length; dCol++)
					{
						if (this.structuringElement[dSlice][dRow][dCol] != other.structuringElement[dSlice][dRow][dCol])
							return false;
					}
				}
			}

			return true;
		}
		else
			return false;
	}


	/**
	 * Returns a hash code for this filter.
	 *
	 * @return a hash code, suitable for use in hash tables
	 */
	@Override
	public int hashCode()
	{
		// Equal filters share an operator and slice count, so this stays consistent with equals
		// even though many unequal filters share a hash.
		return this.operator.hashCode() + this.structuringElement.length;
	}


	/**
	 * Prints the four predefined filters and exits with the normal status.
	 */
	public static void main(String[] args)
	{
		System.out.println("Testing " + MorphologicalOperator.class.getName());

		System.out.println("2-D erode filter is " + ERODE_2D_3_X_3);
		System.out.println("2-D dilate filter is " + DILATE_2D_3_X_3);
		System.out.println("3-D erode filter is " + ERODE_3D_3_X_3_X_3);
		System.out.println("3-D dilate filter is " + DILATE_3D_3_X_3_X_3);

		System.out.println(MorphologicalOperator.class.getName() + " PASSED.");
		System.exit(ExitStatus.NORMAL.getStatus());
	} // main()

} // class MorphologicalOperator

package com.velsavia.apps.cest;

import com.velsavia.apps.qfat.Smoothness;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.segmentation.SurfaceSolver;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.IOException;
import java.util.Arrays;

/**
 * A class to estimate the B_0 magnetic field inhomogeneity in a CEST dataset.
 * <p>
 */
class B0Estimator
{
	/**
	 * Convergence tolerance passed to every Brent minimisation in the pixelwise path.
	 */
	private static final float TOLERANCE = 0.0001f; // tolerance in Brent iterations
	private static final int MAX_ITER = 1000; // Brent iterations maximum
	/**
	 * The count is odd so that one bin falls exactly on zero shift. With range 5 ppm the bin
	 * spacing is 2*5/512, about 0.0195 ppm, and bin 256 is 0 ppm.
	 */
	private static final int NUM_BINS = 513; // number of B_0 values in the range +/- range
	/**
	 * Above this voxel count the smoothed path resamples the data down before building cost
	 * curves.
	 */
	private static final int MAX_SAMPLES = 38986; // number of voxels to downsample to
	
	// fields
	final int nCols;
	final int nRows;
	final int nSlices;
	final float[] values;
	final double range;
	final Smoothness resolution;
	BitSet mask;
	final MonitorWorker worker;
	final boolean verbose;
	
	/**
	 * Constructor.
	 *
	 * @param nCols the number of image columns.
	 * @param nRows the number of image rows.
	 * @param nSlices the number of image slices.
	 * @param offsets the CEST frequency offset values.
	 * @param range inhomogeneity range; only values in the range +/- this are supported.
	 * @param resolution the smoothness required in the B_0 map, or null for pixelwise analysis.
	 * @param mask an optional mask of the voxels to be analyzed.
	 * @param worker A MonitorWorker to display progress and check for cancellation. This is optional and may be null.
	 * @param verbose       if true, a textual progress meter is shown as the processing progresses.
	 */
	B0Estimator(final int nCols,
				final int nRows,
				final int nSlices,
				final float[] offsets,
				final double range,
				final Smoothness resolution,
				final BitSet mask,
				final MonitorWorker worker,
				final boolean verbose)
	{
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		// A private copy, so later changes to the caller's offsets array do not alter this
		// estimator.
		this.values = Arrays.copyOf(offsets, offsets.length);
		this.range = range;
		this.resolution = resolution;
		this.mask = mask;
		this.worker = worker;
		this.verbose = verbose;
	} // constructor
	
	/**
	 * Estimate the B_0 field inhomogeneity from the CEST data.
	 * <p>
	 * Inhomogeneity values are returned in the range +/- <code>range</code> (in ppm).
	 * </p>
	 *
	 * @param offsets     the CEST image pixel values, indexed first by frequency offset and secondly by voxel.
	 * @param pixelX      the size of the pixels in the x direction, in mm.
	 * @param pixelY      the size of the pixels in the y direction, in mm.
	 * @param pixelZ      the size of the pixels in the z direction, in mm.
	 * @return a field value (one per voxel) in ppm in the range +/- <code>range</code>.
	 * @throws NotFittedException if B_0 inhomogeneity cannot be calculated.
	 * @throws CancelledException if the analysis was cancelled using the associated MonitorWorker.
	 */
	float[] estimateField(final float[][] offsets,
						  final float pixelX,
						  final float pixelY,
						  final float pixelZ)
			throws NotFittedException,
			CancelledException
	{
		// Voxel count on the original grid. The fields keep these dimensions even when the
		// smoothed path works on a downsampled grid.
		final int nVoxels = this.nCols * this.nRows * this.nSlices;
		// The spline in B0CostFunction needs double x values.
		final double[] x = new double[this.values.length]; // frequency offset values
		for (int offsetIdx = 0; offsetIdx < this.values.length; offsetIdx++)
			x[offsetIdx] = this.values[offsetIdx];
		
		float[] field; // result
		if (this.verbose && this.worker != null)
			System.out.print(this.worker.getProgName() + ": estimating B0 ");
		
		// Pixelwise path: each voxel is minimised independently, with no coupling between
		// neighbours.
		if (this.resolution == null) // we want pixelwise value
		{
			double[] y = new double[this.values.length]; // signal values
			float[] startPoint = new float[]{0f};
			// The first Brent step is range/NUM_BINS. For range 5 ppm that is about 0.0097 ppm,
			// half the bin spacing used by the smoothed path.
			float[] guessStep = new float[]{(float) (this.range / NUM_BINS)};
			int voxelProgressInterval = Math.max(1, nVoxels / 30);
			
			try
			{
				field = new float[nVoxels];
				for (int voxelIdx = 0; voxelIdx < nVoxels; voxelIdx++)
				{
					if (this.verbose && (voxelIdx % voxelProgressInterval) == 0)
						System.out.print(".");
					// Voxels outside the mask are never fitted and report zero shift.
					if (this.mask != null && !this.mask.get(voxelIdx))
						field[voxelIdx] = 0.0f;
					else
					{
						if (this.worker != null)
							worker.checkCancelled(); // throws CancelledException if cancelled
						// The start point is the offset with the lowest signal. Because the test
						// is strict, ties keep the first such offset.
						double minY = Double.MAX_VALUE;
						for (int offsetIdx = 0; offsetIdx < this.values.length; offsetIdx++)
						{
							y[offsetIdx] = offsets[offsetIdx][voxelIdx];
							if (y[offsetIdx] < minY)
							{
								minY = y[offsetIdx]; // Brent minimiser starts at lowest Y
								startPoint[0] = this.values[offsetIdx];
							}
						} // offsets
						
						// use minimisation from Brent package to find the optimal value of the magnetic field
						B0CostFunction costFunction = new B0CostFunction(x, y);
						BrentMinimiser brentMinimiser = new BrentMinimiser(costFunction,
								startPoint,
								guessStep,
								TOLERANCE,
								MAX_ITER,
								null,
								false
						);
						float[] result = brentMinimiser.minimise();
						field[voxelIdx] = result[0];
						
						// double check that the answer is in the range, just in case
						if (field[voxelIdx] > this.range)
							field[voxelIdx] = (float) this.range;
						else if (field[voxelIdx] < -this.range)
							field[voxelIdx] = (float) -this.range;
					}
				} // voxels
				if (this.verbose)
					System.out.println(" done.");
			} // try
			catch (InvalidArgumentException e)
			{
				// Spline or minimiser argument failures surface to the caller as a failed fit
				// rather than a different exception type.
				throw new NotFittedException(e.getMessage());
			}
		}
		else
		{
			// want smoothed map, so use SurfaceSolver
			// first try to downsample the images to MAX_SAMPLES to reduce time
			int nCols = this.nCols;
			// These local sizes start equal to the fields and are replaced if the data are
			// downsampled. The fields keep the original size for the final upsampling.
			int nRows = this.nRows;
			int nSlices = this.nSlices;
			float pixelXSize = pixelX;
			float pixelYSize = pixelY;
			float pixelZSize = pixelZ;
			int volume = nVoxels;
			
			try
			{
				// Downsampling happens only when the full volume exceeds MAX_SAMPLES voxels.
				if ((this.nCols * this.nRows * this.nSlices) > MAX_SAMPLES)
				{
					// downsample the images - we'll upsample later
					for (int offsetIdx = 0; offsetIdx < x.length; offsetIdx++)
					{
						// Dimensions are cast to short, so each must fit in a short.
						WritableImage image = new NIFTIImage((short) this.nCols,
								(short) this.nRows,
								(short) this.nSlices,
								(short) 1,
								ANZPixFormat.FLOAT
						);
						image.setPixelSpacing(new Float[]{pixelX, pixelY, pixelZ});
						image.putPix(offsets[offsetIdx], true);
						
						// Low-pass filtering before subsampling suits signal data. The mask below
						// uses nearest neighbour instead, so it stays binary.
						WritableImage downsampledImage = ImageUtils.autoResample(image,
								MAX_SAMPLES,
								SubSampleType.LPF,
								true,
								false
						);
						// This replaces entries of the caller's offsets array with the downsampled
						// data.
						offsets[offsetIdx] = (float[]) downsampledImage.getPix(true);
						// Every offset image has the same size, so the first resampled image fixes
						// the working grid and spacing.
						if (offsetIdx == 0) // set the new image size from the first image
						{
							nCols = downsampledImage.getNCols();
							nRows = downsampledImage.getNRows();
							nSlices = downsampledImage.getNSlices();
							volume = nCols * nRows * nSlices;
							// If the resampled image carries no spacing, the original spacing is
							// kept.
							try
							{
								pixelXSize = downsampledImage.getPixelXSize();
							}
							catch (ParameterNotSetException e)
							{
								; // do nothing
							}
							try
							{
								pixelYSize = downsampledImage.getPixelYSize();
							}
							catch (ParameterNotSetException e)
							{
								; // do nothing
							}
							try
							{
								pixelZSize = downsampledImage.getPixelZSize();
							}
							catch (ParameterNotSetException e)
							{
								; // do nothing
							}
						}
					}
					if (this.mask != null)
					{
						WritableImage image = new NIFTIImage((short) this.nCols,
								(short) this.nRows,
								(short) this.nSlices,
								(short) 1,
								ANZPixFormat.BINARY
						);
						image.setPixelSpacing(new Float[]{pixelX, pixelY, pixelZ});
						image.putPix(this.mask, true);
						
						WritableImage downsampledImage = ImageUtils.autoResample(image,
								MAX_SAMPLES,
								SubSampleType.NN,
								true,
								false
						);
						// From here on the mask field holds the downsampled mask, so it indexes
						// the working grid, not the constructor's grid.
						this.mask = (BitSet) downsampledImage.getPix(true);
					}
					if (this.verbose && this.worker != null)
						System.out.println(this.worker.getProgName() + ": downsampled to " +
										   nCols + "x" + nRows + "x" + nSlices + " pixels.");
				}
				
				// compute the cost curve for each pixel in the data
				float[][] costCurve = buildCostCurves(offsets, x, volume, this.mask, this.worker);
				Twiddler twiddler = null;
				if (this.verbose)
					twiddler = new Twiddler();
				SurfaceSolver solver = new SurfaceSolver(costCurve,
						nCols,
						nRows,
						nSlices,
						NUM_BINS,
						twiddler,
						this.worker
				);
				// add one level edge for final solve
				// determine the relationship with the data resolution
				int levels;
				// LOWEST maps to 51 levels and MEDIUM to 25. HIGHEST, and any other value, maps to
				// 12.
				switch (this.resolution)
				{
					case LOWEST:
						levels = 51;
						break;
					case MEDIUM:
						levels = 25;
						break;
					case HIGHEST:
					default:
						levels = 12;
						break;
				}
				
				// relationship of voxel size to image area
				float imageSliceArea = (pixelXSize * pixelYSize); // this is the 2D area of a voxel, in mm^2
				// Tvol is the geometric-mean voxel edge. It is 3D only when the original data have
				// several slices.
				float Tvol = (float) Math.pow(imageSliceArea, 0.5); // characteristic in-plane voxel size
				if (this.nSlices > 1)
					Tvol = (float) Math.pow(imageSliceArea * pixelZSize, 0.33333); // from the 3D volume of a voxel
				
				// now add the edge
				solver.addLevelEdge((int) ((float) levels * pixelXSize / Tvol),
						(int) ((float) levels * pixelYSize / Tvol),
						(int) ((float) levels * pixelZSize / Tvol)
				);
				
				// do the solve
				int[] labels = new int[volume];
				// Each label is a cost-curve bin index for that voxel.
				solver.solve(labels);
				
				// convert the field values to ppm
				double stepSize = 2.0 * this.range / (NUM_BINS - 1);
				field = new float[volume];
				
				for (int pixelIdx = 0; pixelIdx < volume; pixelIdx++)
				{
					if (this.mask != null && !this.mask.get(pixelIdx))
						field[pixelIdx] = 0.0f;
					else
						field[pixelIdx] = (float) (-this.range + ((double) labels[pixelIdx] * stepSize));
				} // pixels
				if (this.verbose)
					twiddler.done();
				
				// now re-sample up to the original dimension
				if (volume != (this.nCols * this.nRows * this.nSlices))
				{
					WritableImage fieldImage;
					// Resampling collapsed the slices to one while the original had several, so
					// that slice is copied into every original slice before upsampling.
					if ((nSlices == 1) && (this.nSlices > 1))
					{
						// 2D to 3D with a single slice
						float[] pix = new float[nCols * nRows * this.nSlices];
						for (int sliceIdx = 0; sliceIdx < this.nSlices; sliceIdx++)
						{
							if (this.worker != null)
								worker.checkCancelled();
							for (int pixelIdx = 0; pixelIdx < (nCols * nRows); pixelIdx++)
								pix[(sliceIdx * nCols * nRows) + pixelIdx] = field[pixelIdx];
						} // slices
						fieldImage = new NIFTIImage((short) nCols,
								(short) nRows,
								(short) this.nSlices,
								(short) 1,
								ANZPixFormat.FLOAT
						);
						fieldImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZ});
						fieldImage.putPix(pix, true);
					}
					else
					{
						fieldImage = new NIFTIImage((short) nCols,
								(short) nRows,
								(short) nSlices,
								(short) 1,
								ANZPixFormat.FLOAT
						);
						fieldImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize, pixelZSize});
						fieldImage.putPix(field, true);
					}
					// do the upsampling
					int[] resampleDim;
					// Target dimensions are listed slowest-varying first.
					if (this.nSlices == 1)
						resampleDim = new int[]{this.nRows, this.nCols};
					else
						resampleDim = new int[]{this.nSlices, this.nRows, this.nCols};
					field = (float[]) ImageUtils.reSample(fieldImage,
							resampleDim,
							InterpolationType.LINEAR,
							SubSampleType.LPF,
							null,
							false
					).getPix(true);
				} // need to resample image
			} // try
			catch (IOException | InvalidArgumentException | InvalidImageException e)
			{
				// The exception is reported, then rethrown unchecked, so the method still declares
				// only NotFittedException and CancelledException.
				ErrorConsole.report(e);
				throw new InternalError(e.getMessage(), e);
			}
		}
		return field;
	} // estimateField()
	
	/**
	 * Build a per-pixel cost curve so it can be smoothed.
	 * <p>
	 * The 2D float array of values of the cost functions, indexed first by voxel and secondly by field value.
	 * </p>
	 * <p>
	 * Uses NUM_BINS which defines the number of B_0 values in the range +/- range
	 * </p>
	 *
	 * @param offsets   the CEST image pixel values, indexed first by frequency offset and secondly by voxel.
	 * @param x         the offset frequencies for each image (in ppm).
	 * @param nVoxels   number of voxels in the image. This determines the size of the returned array.
	 * @param mask      an optional mask that specifies which pixels to analyze.
	 * @param worker    a MonitorWorker that may be used to cancel the thread.
	 * @return          the cost curves.
	 */
	float[][] buildCostCurves(final float[][] offsets,
							  final double[] x,
							  final int nVoxels,
							  final BitSet mask,
							  final MonitorWorker worker)
	{
		// Each row holds one voxel's cost at each field bin. Rows for voxels outside the mask are
		// set to null.
		float[][] costCurve = new float[nVoxels][NUM_BINS];
		double[] y = new double[x.length]; // holds the y values for each offset for a specific voxel
		double currentField;
		int fieldValIdx;
		// Bin i corresponds to roughly -range + i*fieldStep ppm.
		double fieldStep = 2.0 * this.range / (NUM_BINS - 1);
		float[] x0 = new float[1]; // for calculating the cost function
		
		{
			for (int voxelIdx = 0; voxelIdx < nVoxels; voxelIdx++)
			{
				if (mask != null && !mask.get(voxelIdx))
					costCurve[voxelIdx] = null;
				else
				{
					if (worker != null)
						worker.checkCancelled(); // get the offsets for this voxel
					for (int offsetIdx = 0; offsetIdx < this.values.length; offsetIdx++)
						y[offsetIdx] = offsets[offsetIdx][voxelIdx];
					// evaluate the cost function for this voxel at each field value
					B0CostFunction costFunction = new B0CostFunction(x, y);
					currentField = -this.range;
					fieldValIdx = 0;
					// The field value is computed from the bin index as -range + fieldValIdx*fieldStep,
					// for each of the NUM_BINS bins.
					while (fieldValIdx < NUM_BINS)
					{
						x0[0] = (float) currentField;
						float costFunctionValue = costFunction.eval(x0, false);
						
						// store the cost sum in the cost curve
						costCurve[voxelIdx][fieldValIdx] = costFunctionValue;
						fieldValIdx++;
						currentField = -this.range + fieldValIdx * fieldStep;
					}
				}
			} // pixel index
			return costCurve;
		}
	} // buildCostCurve()
} // class B0Estimator

package com.velsavia.apps.fuzzy;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.RunningStatistics;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Fuzzy connect using a seed at every position in the mask.
 */
@SuppressWarnings("ALL")
public class MaskSeededConnectWorker extends FuzzyConnectionWorker
{

	/**
	 * The mask that will seed the fuzzy connectedness image.
	 */
	private final MaskBitSet maskImage;

	/**
	 * The fuzzy connectedness of each element, scaled to the range 0 to 1.
	 */
	private float[] result = null;

	/**
	 * Creates a worker for fuzzy connectedness.
	 *
	 * @param maskImage         the image to seed the fuzzy connect from.
	 * @param imagesToAnalyse   the input images to carry out fuzzy connection from, one for each intensity
	 *                          relation.
	 * @param theta             the fuzzy connectedness threshold.
	 * @param intensityRelation the IntensityRelations between the images.
	 * @throws InvalidArgumentException if one of the other parameters is invalid.
	 * @throws InvalidImageException if the pixels of an input image cannot be read.
	 */
	public MaskSeededConnectWorker(MaskBitSet maskImage,
								   ReadableImage[] imagesToAnalyse,
								   float theta,
								   IntensityRelation[] intensityRelation)
		throws InvalidArgumentException, InvalidImageException
	{
		super(imagesToAnalyse,
			  theta,
			  intensityRelation
		);

		// The mask is read with the same linear voxel index as the fuzzy element array.
		this.maskImage = maskImage;

	} // constructor

	/**
	 * Carry out the fuzzy connect.
	 *
	 * @return an ExitStatus giving the outcome of the action.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// set the thread priority to below normal, so that the interface remains responsive.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		try // to seed from the mask image
		{
			// A null frame, as in main, means no progress monitor and no status messages.
			if (this.frame != null)
			{
				this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
																			 "Fuzzy Connection in progress ...",
																			 "Fuzzy Connector"
				);

				this.frame.showStatus("finding seed pixels ...");
			}

			// One short per voxel across all slices.
			int sliceSize = this.nCols * this.nRows;
			int arraySize = sliceSize * this.nSlices;
			short[] fuzzyElement = new short[arraySize]; // stores all values of the fuzzy element

			// The running statistics of the seed region, one entry
			// for each channel.
			RunningStatistics seedStatistics = new RunningStatistics(pixelData.length);

			// cycle through the z planes
			for (int z = 0; z < this.nSlices; z++)
				for (int row = 0; row < this.nRows; row++)
					for (int col = 0; col < this.nCols; col++)
					{
						// Column varies fastest, then row, then slice. With 256x256 slices, z=2,
						// row=3, col=4 gives 131844.
						int i = z * sliceSize + row * this.nCols + col;
						if (this.maskImage.get(i))
						{
							// Every set mask voxel becomes a seed, carrying its intensity in each
							// input channel.
							SeedPoint seed = new SeedPoint(this,
														   col,
														   row,
														   z,
														   this.pixelData,
														   this.pixelTypes,
														   this.nCols,
														   this.nRows
							);

							// Seeds start at full connectedness.
							this.setFuzzyValue(fuzzyElement, seed, Short.MAX_VALUE);
							// The statistics pool all mask voxels together, one entry per channel.
							seedStatistics.add(seed.intensities);
						}
					}

			if (this.frame != null)
				this.frame.showStatus("fuzzy connecting ...");

			this.fuzzyConnect(fuzzyElement, seedStatistics, this);

			this.result = new float[fuzzyElement.length];
			for (int i = 0; i < fuzzyElement.length; i++)
			{
				// Rescaled to 0..1; e.g. 16384 becomes 16384/32767, about 0.50002, and a seed
				// becomes 1.0.
				this.result[i] = (float)fuzzyElement[i] / (float)Short.MAX_VALUE;
			}

		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory gets its own exit status rather than INTERNAL_ERROR.
			this.errorMessage =
				"not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable e)
		{
			ErrorConsole.report(e);
			this.errorMessage = e.toString(); // for the GUI
			return ExitStatus.INTERNAL_ERROR;
		}
		finally
		{
			// Pixel data are dropped on every outcome, so a worker can run only once.
			this.pixelData = null; // forces GC
		}

		// all seemed to go well
		return ExitStatus.NORMAL;

	} // doInBackground()

	/**
	 * Gets the fuzzy connectedness result.
	 *
	 * @return the output image as a float array.
	 */
	public float[] validateParameters()
	{
		// Null until doInBackground has completed normally.
		return this.result;
	}

	/**
	 * Test harness for this class.
	 *
	 * @param args the command line arguments.
	 */
	public static void main(String[] args)
	{
		// Arguments: two input images, then a mask image; both relations are UNKNOWN.
		float theta = 0.001F;
		ReadableImage[] imagesToAnalyse = new ReadableImage[2];
		try
		{
			imagesToAnalyse[0] = ImageUtils.getReadableImage(args[0]);
			imagesToAnalyse[1] = ImageUtils.getReadableImage(args[1]);

			IntensityRelation[] intensityRelations = new IntensityRelation[]{
				IntensityRelation.UNKNOWN,
				IntensityRelation.UNKNOWN};

			MaskBitSet maskImage = new MaskBitSet(ImageUtils.getReadableImage(args[2]), Double.valueOf(0.99999));

			MaskSeededConnectWorker worker = new MaskSeededConnectWorker(maskImage,
																		 imagesToAnalyse,
																		 theta,
																		 intensityRelations
			);
			worker.execute();
			try
			{
				ExitStatus status = worker.get();
				if (worker.errorMessage != null)
					System.err.println(worker.getProgName() +
									   ": ERROR: " +
									   worker.errorMessage +
									   ".");
				// The process exit code is the worker's status.
				System.exit(status.getStatus());
			}
			catch (InterruptedException | CancellationException ex)
			{
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (ExecutionException ex)
			{
				System.err.println(worker.getProgName() +
								   ": ERROR: " +
								   ex.getMessage() + ".");
				ex.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
		}

	} // main()

} // class MaskSeededConnectWorker

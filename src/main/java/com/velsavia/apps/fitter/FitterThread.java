package com.velsavia.apps.fitter;

import com.velsavia.image.PixelDataType;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.NumericalPreferences;
import com.velsavia.util.CancelledException;
import com.velsavia.util.LocaleIndependentFormats;

/**
 * A thread that performs part of the fitting process.  It fits the data from the startIndex to the endIndex.
 *
 */

class FitterThread extends Thread
{
	/**
	 * Constructor.
	 *
	 * @param worker            the FitterWorker that created this Thread.
	 * @param startIndex        the start index in the pixel array (corrected for slice).
	 * @param endIndex          the end index in the pixel array (corrected for slice).
	 * @param width             the image width
	 * @param splitIndex        the pixel index at which progress reporting is turned off
	 * @param sliceIndex        the slice index being processed
	 * @param sliceStep         the step in sliceIndex used to calculate percentage progress
	 * @param pixelStep         the step in the pixel index used to calculate percentage progress
	 * @param totalPixels       the total number of pixels to fit in the whole image
	 * @param progressBuffer    a buffer to use for storing the progress.
	 * @param dataTypes         The data types for each input image.
	 * @param imageDataArrays   The image data for each input image.
	 * @param results           the fitted results for all the image data, to be filled in.
	 * @param numParams         the number of output parameters that are fitted for.
	 */
	FitterThread(final FitterWorker worker,
							 final int startIndex,
							 final int endIndex,
							 final int width,
							 final int splitIndex,
							 final int sliceIndex,
							 final int sliceStep,
							 final int pixelStep,
							 final int totalPixels,
							 final StringBuilder progressBuffer,
							 final PixelDataType[] dataTypes,
							 final Object[] imageDataArrays,
							 double[][] results,
							 final int numParams)
	{
		super();
		this.worker = worker;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.width = width;
		this.splitIndex = splitIndex;
		this.sliceIndex = sliceIndex;
		this.sliceStep = sliceStep;
		this.pixelStep = pixelStep;
		this.totalPixels = totalPixels;
		this.progressBuffer = progressBuffer;
		this.dataTypes = dataTypes;
		this.dataSources = imageDataArrays;
		this.results = results;
		this.numParams = numParams;
	}

	/**
	 * Routine that does the actual work of the Thread.
	 */
	@Override
	public void run()
	{
		try
		{
			int lastPercent = 0;   // used to calculate progress increments
			int pctComplete = 0;
			// One slot per independent value; dataTypes and dataSources are indexed the same way,
			// one input per value.
			float[] y = new float[this.worker.independentValues.length]; // buffer of input values for one pixel
			int rowIndex;
			int sliceIndex;
			int newSliceIndex; // corrected (retarded) sliceIndex for use in reporting

			for (int i = this.startIndex; i < this.endIndex; i++)
			{
				// The local sliceIndex shadows the field: it is i / width, and rowIndex the
				// remainder. With width 256 and i 600, sliceIndex is 2 and rowIndex 88.
				sliceIndex = i / this.width;
				rowIndex = i - (sliceIndex * this.width);
				// Pixels from splitIndex onwards skip progress reporting and cancellation checks.
				if (i < this.splitIndex)
				{
					// process the next pixel
					newSliceIndex = this.sliceStep * this.sliceIndex;
					// Float arithmetic avoids int overflow on large images. Example: sliceStep 1,
					// this.sliceIndex 2, width 100, i 50, pixelStep 1, totalPixels 1000 gives (200
					// + 50) * 100 / 1000 = 25%.
					pctComplete = Math.round(((float)newSliceIndex * this.width + i * this.pixelStep) *
												 100.0F / this.totalPixels);
					// Cancellation is checked only when the percentage changes, at most once per
					// 1% step.
					if (pctComplete != lastPercent)
					{  // only need to check every 1% increase
						this.worker.checkCancelled(
							LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(pctComplete / 100.0F) +
							" complete", pctComplete);
						if (this.worker.verbose)
						{
							// Backspaces erase the previously printed percentage so the new one
							// prints in its place.
							for (int j = 0; j < this.progressBuffer.length(); j++)
								System.out.print("\b");
							this.progressBuffer.delete(0, this.progressBuffer.length());
							this.progressBuffer.append(LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.format(pctComplete / 100.0F));
							System.out.print(this.progressBuffer);
						}
						lastPercent = pctComplete;
					}
				} // end if percent made

				// get the data value and fit
				boolean allZeroes = true;
				for (int j = 0; j < this.worker.independentValues.length; j++)
				{
					y[j] = (float)this.dataTypes[j].getDoubleValue(this.dataSources[j], i);
					if (y[j] != 0.0F)
						allZeroes = false; // at least one is non-zero
				}

				// All-zero inputs are not fitted; every output row, including any RMS row, gets 0.
				if (allZeroes)
				{
					for (int j = 0; j < this.results.length; j++)
						this.results[j][i] = 0.0;
				}
				else
				{
					FitResult result = null;
					try
					{
						result = this.worker.function.fit(this.worker.independentValues,
									y,
									rowIndex,
									sliceIndex,
									this.sliceIndex); // throws NotFittedException
						// assign the calculated parameters to the output data
						for (int j = 0; j < this.numParams; j++)
						{
							this.results[j][i] = result.getParameters()[j];
						}
						// copy across the RMS error, if required
						if (this.results.length > this.numParams) // we have an extra parameter to hold the RMS error
							this.results[this.results.length - 1][i] = result.getRmsError();
					}
					catch (NotFittedException e)
					{
						for (int j = 0; j < this.results.length; j++)
						{
							// A failed fit sets every output row, RMS included, to NaN or 0
							// according to the numerical preference.
							if (NumericalPreferences.isNanOnFitFailure())
								this.results[j][i] = Double.NaN;
							else
								this.results[j][i] = 0.0;
						}
					}
				}
			} // end for (int i = this.startIndex; i < this.endIndex; i++)
		} // end try
		catch (CancelledException e)
		{
			// do nothing
		}
		catch (Throwable t)
		{
			// Cancellation ends the thread quietly and any other error is printed; either way
			// pixels not yet reached keep their previous values in results.
			t.printStackTrace();
		}

	} // end run()

	// class variables
	final FitterWorker worker;

	final int startIndex;

	final int endIndex;

	final int width;

	final int splitIndex;

	final int sliceIndex;

	/**
	 * used to correct %age progress for when we are only processing one slice in an image.
	 */
	final int sliceStep;

	/**
	 * used to correct %age progress for when we are only processing one line or point in a line of an image.
	 */
	final int pixelStep;

	final int totalPixels;

	final StringBuilder progressBuffer;

	final Object[] dataSources;

	final PixelDataType[] dataTypes;

	final double[][] results;

	final int numParams;

} // end class FitterThread

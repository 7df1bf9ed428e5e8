/*
 * Runs the fine fat-water fit over one contiguous range of pixel indices on its own thread. Each
 * pixel starts from its entries in initialWater and initialFat. The fitted parameters go into
 * column pixelIndex of every row of the shared result array, and excluded pixels get 0 in every
 * row. Several instances share these arrays, and each writes only indices in [startIndex,
 * endIndex).
 */
package com.velsavia.apps.qfat;

import com.velsavia.image.DoubleComplex;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;

/**
 * A Thread for multi-echo fitting complex images to the fat multispectral model.
 */
class FineFitThread
extends Thread
{
	final int endIndex;
	final int startIndex;
	final boolean showProgress;
	final QFatWorker worker;
	final BitSet mask;
	final DoubleComplex[][] signals;
	final VarProFatWaterFitter model;
	final float[] initialWater;
	final float[] initialFat;
	final int paramCount;
	final float[][] fitOutput;
	final QFatEstimator owner;
	
	FineFitThread(QFatEstimator owner, int endIndex, int startIndex, boolean showProgress, QFatWorker worker, BitSet mask,
	              DoubleComplex[][] signals, VarProFatWaterFitter fatWater, float[] water, float[] fat, int resultCount, float[][] fitDataOut)
	{
		this.owner = owner;
		this.endIndex = endIndex;
		this.startIndex = startIndex;
		this.showProgress = showProgress;
		this.worker = worker;
		this.mask = mask;
		this.signals = signals;
		this.model = fatWater;
		this.initialWater = water;
		this.initialFat = fat;
		this.paramCount = resultCount;
		this.fitOutput = fitDataOut;
	}
	
	public void run()
	{
		// Pixels between progress dots, at least 1 so the modulo never divides by zero. For
		// example, a 20-pixel range gives 20/30 = 0, which is raised to 1.
		final int step = Math.max(1, (this.endIndex - this.startIndex)/QFatEstimator.PROGRESS_STEPS);
		
		try
		{
			DoubleComplex[] complexes = null;
			for (int pixelIndex = this.startIndex; pixelIndex < this.endIndex; pixelIndex++)
			{
				if (this.owner.verbose  &&  this.showProgress  &&  pixelIndex % step == 0)
					System.out.print(".");
				if (pixelIndex % 100 == 0)
				{
					if (this.showProgress)
						this.worker.checkCancelled("Fine fit " + (pixelIndex - this.startIndex)*100 /(this.endIndex - this.startIndex) + "% ...");
					else
						this.worker.checkCancelled();
				}
				
				complexes = new DoubleComplex[this.owner.nEchoes];
				// Starts true and can only be switched off, either by the mask here or by a
				// rejected echo in the loop below.
				boolean processPixel = true;
				if (this.mask != null  &&  !this.mask.get(pixelIndex))
					processPixel = false;
				// skip the pixel if any echo is missing (-6.0 in both parts) or zero
				for (int echo = 0; echo < this.owner.nEchoes; echo++)
				{
					complexes[echo] = this.signals[echo][pixelIndex];
					// Because && binds tighter than ||, this tests whether both parts are -6.0 or
					// both parts are 0.0. The loop still fills every echo after the pixel is
					// rejected.
					if (processPixel  &&
					    (complexes[echo].getReal() == -6.0  &&
						 complexes[echo].getImag() == -6.0  ||
						 complexes[echo].getReal() == 0.0  &&  complexes[echo].getImag() == 0.0))
						processPixel = false;
				}
				float[] vector = null;
				if (processPixel)
				{
					// The returned vector must hold at least paramCount values, in the same order
					// as the rows of fitOutput.
					vector = this.model.fitFatWater(complexes, this.initialWater[pixelIndex], this.initialFat[pixelIndex], this.owner.fitSmoothing);
					for (int resultIndex = 0; resultIndex < paramCount; resultIndex++)
					{
						this.fitOutput[resultIndex][pixelIndex] = vector[resultIndex];
					} // end loop over results
				}
				else
				{
					// Writing zeros explicitly leaves rejected pixels at 0 in every parameter map.
					for (int resultIndex = 0; resultIndex < this.paramCount; resultIndex++)
						this.fitOutput[resultIndex][pixelIndex] = 0f;
				}
			} // end loop over pixels
		}
		catch (CancelledException e)
		{
			/* absorb the expected error */
		}
		catch (Throwable e)
		{
			// Any failure other than cancellation prints the trace and ends the JVM with status
			// -1.
			e.printStackTrace();
			System.exit(-1);
		}
	}
}

/*
 * Fits one contiguous range of pixel indices on its own thread. For each pixel it gathers the
 * sample from every echo and stores the fitter's coarse grid scan result, or null, in a shared
 * output array. Several instances share the signal, mask and output arrays, and each writes only
 * the slots in [startIndex, endIndex).
 */
package com.velsavia.apps.qfat;

import com.velsavia.image.DoubleComplex;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;

/**
 * A Thread that scans the coarse field grid for a range of pixels.
 */
class CoarseFitThread
extends Thread
{
	final int endIndex;
	final int startIndex;
	final boolean showProgress;
	final QFatWorker worker;
	final DoubleComplex[][] signals;
	final BitSet mask;
	final float[][] coarseFits;
	final VarProFatWaterFitter model;
	final float[][] initialFields;
	final QFatEstimator owner;
	
	CoarseFitThread(QFatEstimator owner, int endIndex, int startIndex, boolean showProgress, QFatWorker worker, DoubleComplex[][] signals, BitSet mask, float[][] coarseFitsOut, VarProFatWaterFitter fatWater, float[][] costsOut)
	{
		this.owner = owner;
		this.endIndex = endIndex;
		this.startIndex = startIndex;
		this.showProgress = showProgress;
		this.worker = worker;
		this.signals = signals;
		this.mask = mask;
		this.coarseFits = coarseFitsOut;
		this.model = fatWater;
		this.initialFields = costsOut;
	}
	
	public void run()
	{
		// Pixels between progress dots, kept at 1 or more so the modulo below never divides by
		// zero. For example, 3000 pixels over 30 steps gives a dot every 100 indices, and a
		// 20-pixel range gives 20/30 = 0, which is raised to 1.
		final int step = Math.max(1, (this.endIndex - this.startIndex)/QFatEstimator.PROGRESS_STEPS);
		try
		{
			DoubleComplex[] csvector = null;
			for (int pixelIndex = this.startIndex; pixelIndex < this.endIndex; pixelIndex++)
			{
				if (this.owner.verbose  &&  this.showProgress  &&  pixelIndex % step == 0)
					System.out.print(".");
				// Cancellation is checked every 100 absolute pixel indices. The progress-showing
				// thread also reports the percentage of its own range that is done.
				if (pixelIndex % 100 == 0)
				{
					if (this.showProgress)
						this.worker.checkCancelled("Coarse B0 fit " + (pixelIndex - this.startIndex)*100 /(this.endIndex - this.startIndex) + "% ...");
					else
						this.worker.checkCancelled();
				}
				csvector = new DoubleComplex[this.owner.nEchoes];
				// the pixel is skipped only if every echo has a real or imaginary part of -6.0 (missing)
				boolean valid = false;
				for (int echo = 0; echo < this.owner.nEchoes; echo++)
				{
					csvector[echo] = this.signals[echo][pixelIndex];
					if (csvector[echo].getReal() != -6.0  &&
						csvector[echo].getImag() != -6.0)
					{
						valid = true;
					}
				}
				// A null mask means every valid pixel is scanned. An unscanned pixel gets null, so
				// callers must skip null rows.
				if (valid  &&  (this.mask == null  ||  this.mask.get(pixelIndex)))
					this.coarseFits[pixelIndex] = this.model.scanCoarseGrid(csvector, this.initialFields[pixelIndex]);
				else
					this.coarseFits[pixelIndex] = null;
			}
		}
		catch (CancelledException e)
		{
			/* absorb the expected error */
		}
		catch (Throwable e)
		{
			// Any other failure prints the trace and ends the whole JVM with status -1, which also
			// stops every other fitting thread.
			e.printStackTrace();
			System.exit(-1);
		}
	}
}

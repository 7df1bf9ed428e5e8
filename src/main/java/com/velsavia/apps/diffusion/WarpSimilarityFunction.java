package com.velsavia.apps.diffusion;

import com.velsavia.apps.register.RegisterWorker;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.math.ObjectiveFunction;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * A similarity calculator for calculating
 * the similarity of a set of images to a target image
 * given a set of non-rigid transforms.
 * Used by the {@link WarpCorrectionWorker}.
 */
class WarpSimilarityFunction implements ObjectiveFunction
{

	/**
	 * The reference image gradient vectors.
	 */
	private final float[][] referenceVectors;

	/**
	 * The order of the slice correction of the warps.
	 */
	private final SliceCorrectionOrder transformSet;

	/**
	 * The affine transforms that were used to 'overlay' the target image.
	 */
	private final AffineTransform3D[] transforms;

	/**
	 * The target image to match, normalised and flattened.
	 */
	private final float[] target;

	/**
	 * A mask specifying which voxels should be considered when calculating the similarity.
	 */
	private final BitSet mask;

	/**
	 * The ImageTransformer to use.
	 */
	private final ImageTransformer transformer;

	/**
	 * The similarity buffers to receive images.
	 */
	private final float[][] similarityBuffers;

	/**
	 * The weighting for the first channel.
	 */
	private final float weightFirst;

	/**
	 * The weighting for the second channel.
	 */
	private final float weightSecond;

	/**
	 * A status listener, for showing which iteration is taking place.
	 */
	private final DiffusionAnalysisFrame statusListener;

	/**
	 * Running total of the number of evaluations performed so far.
	 */
	int evalCount;

	/**
	 * Supplies the cancellation checks, the pixel sizes, the gradient vectors and the verbose flag
	 * used during each evaluation.
	 */
	final WarpCorrectionWorker worker;

	/**
	 * Construct an object that calculates the similarity between a set of images and a target image.
	 *
	 * @param worker           the worker object to communicate with for cancellation.
	 * @param referenceVectors the gradient vectors for the reference image.
	 * @param target           the target image to match, normalised and flattened.
	 * @param nCols            the number of columns in the image set.
	 * @param nRows            the number of rows in the image set.
	 * @param numSlices        the number of slices in the image set.
	 * @param numVectors       the number of diffusion-weighted vectors in the set.
	 * @param mask             an image mask specifying which voxels to include when comparing the images to the target.
	 * @param reference        the phase-encoding direction of the images.
	 * @param transformSet     the order of the slice correction of the warps.
	 * @param statusListener   a component to use to display the current iteration being performed.
	 * @param transforms       the array of transformations that were used for the initial deformation.
	 */
	WarpSimilarityFunction(final WarpCorrectionWorker worker, final float[][] referenceVectors, final float[] target,
						   final float weightFirst, final float weightSecond, final int nCols, final int nRows,
						   final int numSlices,
						   final int numVectors, final BitSet mask, final PhaseDirection reference, final SliceCorrectionOrder transformSet,
						   final DiffusionAnalysisFrame statusListener,
						   final AffineTransform3D[] transforms)
	{
		this.worker = worker;
		this.evalCount = 0;
		this.referenceVectors = referenceVectors;
		this.target = target;
		this.weightFirst = weightFirst;
		this.weightSecond = weightSecond;
		this.mask = mask;
		this.transformSet = transformSet;
		this.transforms = transforms;
		this.statusListener = statusListener;

		// allocate storage for the images after transformation
		this.similarityBuffers = new float[numVectors][nCols * nRows * numSlices];

		// Built once and reused by every call to eval, so the transforms and the transformSet
		// given here are shared with it rather than copied per evaluation.
		this.transformer = new ImageTransformer(nCols, nRows, numSlices,
			this.worker.pixelXSize, this.worker.pixelYSize, this.worker.pixelZSize,
			reference,
			transformSet, transforms);

		// The header is printed once, here, so that the rows later written by printStatus line up
		// under its columns.
		if (worker.verbose)
		{
			this.printHeader();
		}

	} // constructor


	/**
	 * Resamples every diffusion-weighted image under the parameters x, in parallel, and scores the
	 * result against the target by multi-channel mutual information.
	 */
	@Override
	public float eval(final float[] x, boolean computeDeriv) throws CancelledException
	{
		this.evalCount++;
		if (this.statusListener != null)
			this.statusListener.showStatus("finding warps; similarity evaluation " + Integer.toString(this.evalCount));

		final int nProcessors = Runtime.getRuntime().availableProcessors();
		ProcessingThread thread;
		List<ProcessingThread> threads = new LinkedList<>(); // we will construct our worker threads here
		// The counter v walks all gradient vectors, but vector counts only the diffusion-weighted
		// ones, so buffer k holds the k-th diffusion-weighted image. numVectors must be at least
		// that count.
		int vector = 0;
		for (int v = 0; v < this.worker.gradientVectors.length; v++) // for each gradient vector in turn
		{
			this.worker.checkCancelled();

			float[] gradientVector = this.worker.gradientVectors[v];

			// multi-thread the resampling of the diffusion-weighted images i.e. skip the reference image
			if (WarpCorrectionWorker.isDiffusionWeighted(gradientVector)) // we won't make any corrections to the reference image
			{
				// Keeps no more live threads than there are processors. The oldest thread is
				// always joined first, even if a later one finishes sooner.
				while (threads.size() >= nProcessors)
				{
					// we have max processor loading
					// pause until a thread finishes
					try
					{
						thread = threads.get(0);
						thread.join(); // sort out the thread
						// A thread that ends abnormally, or an interrupt, aborts the whole evaluation.
						if (thread.status != ExitStatus.NORMAL)
							throw new CancelledException("cancelled: " + thread.errorMessage);
					}
					catch (CancellationException | InterruptedException e)
					{
						System.err.println(WarpSimilarityFunction.this.worker.getProgName() + ": interrupted!");
						Thread.currentThread().interrupt();
						throw new CancelledException("cancelled: interrupted");
					}
					threads.remove(0);
				}

				// thread will now spawn until threads.size == nProcessors, then it joins
				thread = new ProcessingThread(this.transformer, this.referenceVectors[v],
					this.worker.nCols, this.worker.nRows,
					gradientVector, v,
					x, this.similarityBuffers[vector]);
				thread.start();
				threads.add(thread);
				vector++;

			} // if diffusion-weighted
		} // for each gradient vector

		// we get to here if we have finished looping through the gradient vectors
		while (threads.size() > 0)
		{
			// join with those remaining in the threads list
			try
			{
				((ProcessingThread) (threads.get(0))).join(); // sort out the thread
				if (((ProcessingThread) (threads.get(0))).status != ExitStatus.NORMAL)
					throw new CancelledException("cancelled: " + ((ProcessingThread) (threads.get(0))).errorMessage);
			}
			catch (CancellationException | InterruptedException e)
			{
				System.err.println(WarpSimilarityFunction.this.worker.getProgName() + ": interrupted!");
				Thread.currentThread().interrupt();
				throw new CancelledException("cancelled: interrupted");
			}
			threads.remove(0);
		} // for each thread

		// if we get to here, we have done this image

		this.worker.checkCancelled();
		// Every buffer must be filled before this call, which is why all remaining threads are
		// joined first.
		float similarity = RegisterWorker.mutualInformationMultiChannel(this.target, this.similarityBuffers, this.mask,
			0.0f, this.weightFirst,
			0.0f, this.weightSecond);
		if (this.worker.verbose)
		{
			// x has 9 entries per image, so with 2 images (18 parameters) a status row is printed
			// every 54 evaluations.
			if ((this.evalCount % (x.length * 3)) == 0) // so we get a status every (3 * number of parameters) evaluations
			{
				this.printStatus(x, similarity);
			}
		}

		// Negated so that a smaller return value means a better match.
		return -similarity;

	} // eval method


	@Override
	public int getNVars()
	{
		// Nine parameters per image: shift, shear and scale along each of Gx, Gy and Gz, in the
		// order printHeader labels them.
		return 9 * this.transformSet.getParamCount();
	} // getNVars method



	void printHeader()
	{
		for (int i = 0; i < (this.transformSet.getParamCount() * 9); i++)
		{
			StringBuilder str;
			switch (i % 9)
			{
				case 0:
					str = new StringBuilder("Shift/Gx");
					break;
				case 1:
					str = new StringBuilder("Shift/Gy");
					break;
				case 2:
					str = new StringBuilder("Shift/Gz");
					break;
				case 3:
					str = new StringBuilder("Shear/Gx");
					break;
				case 4:
					str = new StringBuilder("Shear/Gy");
					break;
				case 5:
					str = new StringBuilder("Shear/Gz");
					break;
				case 6:
					str = new StringBuilder("Scale/Gx");
					break;
				case 7:
					str = new StringBuilder("Scale/Gy");
					break;
				case 8:
					str = new StringBuilder("Scale/Gz");
					break;
				default:
					throw new InternalError("bad switch: arg idx=" + i);
			}
			// Only the first three groups of nine get a suffix. Columns for any later image are
			// printed without one.
			switch (i / 9)
			{
				case 0:
					str.append("(c)");
					break;
				case 1:
					str.append("(l)");
					break;
				case 2:
					str.append("(q)");
					break;
			}
			System.out.printf("%12s", str);
		}
		System.out.printf("%12s%n", " Similarity");
	}


	void printStatus(final float[] x, float similarity)
	{
		for (int i = 0; i < (this.transformSet.getParamCount() * 9); i++)
		{
			// x must hold at least 9 * transformSet.getSize() values.
			System.out.printf(" %+11.4f", x[i]);
		}
		System.out.printf(" %+10.6f%n", similarity);
	}

} // class WarpSimilarityFunction

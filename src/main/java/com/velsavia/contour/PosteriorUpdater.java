package com.velsavia.contour;

import com.velsavia.util.BitSet;

import java.util.stream.IntStream;

/**
 * Updates the per-class posterior probabilities from the priors, weighting each class by the
 * class probabilities of the neighbouring pixels.
 */
class PosteriorUpdater
{
	/**
	 * Masked 3D update. priors and posteriors are indexed [class][voxel], where voxel =
	 * z*width*height + y*width + x. A and B are indexed [neighbour class][class] and need at least
	 * priors.length rows and columns. Only interior voxels that are set in the mask are written.
	 * All other voxels keep what posteriors already held.
	 */
	static void updatePosteriorsMasked3D( final float[][] priors, final float[][] A, final float[][] B, final float[][] posteriors, final BitSet mask, int width, int height, int depth)
	{	
		final int planeSize = width * height;
		final int size = width * height * depth;
		final int numEmClasses = priors.length;
		// Slices run in parallel. Each task writes posteriors only at voxels of its own slice and
		// only reads priors. Its scratch arrays are created inside the lambda, so tasks share no
		// mutable state. Slices 0 and depth-1 are skipped, so a depth below 3 writes nothing.
		IntStream.range( 1, depth-1).parallel().forEach( z -> {
			float[] neighbourhoodProbabilities = new float[numEmClasses];
			float[] neighbourhoodProbabilities2 = new float[numEmClasses];
			double[] prob = new double[numEmClasses];

			// Starting at 1 and stopping one short of each edge keeps all six neighbour offsets
			// inside the volume without bounds checks.
			for( int y=1; y<height-1; y++ )
			{
				final int ycol = y * width;
				for( int x=1; x<width-1; x++ )
				{

					final int index = z * planeSize + ycol + x;
					double sum = 0.0D;
					if( mask.get( index))
					{

						// get the neighbours within this slice
						final int left = index - 1;
						final int right = index + 1;
						final int up = index - width;
						final int down = index + width;

						// get the neighbours in neighbouring slices
						final int prev = index - planeSize;
						final int next = index + planeSize;

						for( int i=0; i < numEmClasses; i++)
						{
							// initialise
							neighbourhoodProbabilities[ i] = 0.0F;
							neighbourhoodProbabilities2[i] = 0.0F;
							prob[i]=0.0;
							// add up the neighbourhood probabilities
							neighbourhoodProbabilities[ i] += mask.get( up) ? priors[ i][ up] : 0.0F;
							neighbourhoodProbabilities[ i] += mask.get( down) ? priors[ i][ down] : 0.0F;
							neighbourhoodProbabilities[ i] += mask.get( left) ? priors[ i][ left] : 0.0F;
							neighbourhoodProbabilities[ i] += mask.get( right) ? priors[ i][ right] : 0.0F;
							neighbourhoodProbabilities2[i] += mask.get( prev) ? priors[ i][ prev] : 0.0F;
							neighbourhoodProbabilities2[i] += mask.get( next) ? priors[ i][ next] : 0.0F;
						}

						// work out the prob co-ocurring classification for this class

						for (int i = 0; i < numEmClasses; i++)
						{
							// The energy of class i is minus the sum over j of A[j][i] times the
							// in-slice total plus B[j][i] times the through-slice total.
							for (int j = 0; j < numEmClasses; j++)
							{
								// subtract the in-slice (A) and through-slice (B) neighbourhood terms
								prob[i] -= (A[j][i]*neighbourhoodProbabilities[j] + B[j][i] * neighbourhoodProbabilities2[j]);
							}
							//transform prob into a probability
							prob[i]=StrictMath.exp(prob[i])*priors[i][index];
							sum+=prob[i];
						}
						
						// Normalising makes the posteriors at this voxel sum to 1. For example,
						// with two classes, zero energy and priors 0.2 and 0.6, prob is 0.2 and
						// 0.6, the sum is 0.8, and the posteriors are 0.25 and 0.75.
						for(int i=0;i<numEmClasses;i++)
						{
							// If every term is zero, because exp underflowed or all priors here
							// are zero, the priors are copied unchanged instead of dividing by
							// zero.
							if (sum > 0.0F)
							{
								posteriors[i][index] = (float)(prob[i]/(sum));
							}
							else
								posteriors[i][index] = priors[i][index];
						}

					} // next voxel within a slice


				} // next image column
			} // next image row

		});
	} // updatePosteriorsMasked3D()

    /**
     * Unmasked 3D update. Every voxel of slices 1 to depth-2 is written, and slices 0 and depth-1
     * are left as they were. The array layouts are the same as in the masked version.
     */
    static void updatePosteriors3D( final float[][] priors, final float[][] A, final float[][] B, final float[][] posteriors, int width, int height, int depth)
    {
        final int planeSize = width * height;
        final int size = width * height * depth;
        final int numEmClasses = priors.length;
	    // Slices run in parallel in the same way as in the masked version, with per-task scratch
	    // arrays.
	    IntStream.range( 1, depth-1).parallel().forEach( z -> {
			double[] prob = new double[numEmClasses];
			float[] neighbourhoodProbabilities = new float[numEmClasses];
			float[] neighbourhoodProbabilities2 = new float[numEmClasses];

			for( int y=0; y<height; y++ )
			{
				final int ycol = y * width;
				for( int x=0; x<width; x++ )
				{
					final int index = z * planeSize + ycol + x;
					// neighbours are only checked against the bounds of the whole volume
					final int left = (index - 1 >= 0) ? index - 1 : -1;
					final int right = (index + 1 < size) ? index + 1 : -1;
					final int up = (index - width >= 0) ? index - width : -1;
					final int down = (index + width < size) ? index + width : -1;

					final int prev = (index - planeSize >= 0) ? index - planeSize : -1;
					final int next = (index + planeSize < size) ? index + planeSize : -1;

					double sum = 0.0D;
					for (int i=0; i < numEmClasses; i++)
					{
						// initialise
						neighbourhoodProbabilities[i] = 0.0F;
						neighbourhoodProbabilities2[i] = 0.0F;
						prob[i] = 0.0;
						// add up the neighbourhood probabilities
						neighbourhoodProbabilities[i] += (up >= 0) ? priors[i][up] : 0.0F;
						neighbourhoodProbabilities[i] += (down >= 0) ? priors[i][down] : 0.0F;
						neighbourhoodProbabilities[i] += (left >= 0) ? priors[i][left] : 0.0F;
						neighbourhoodProbabilities[i] += (right >= 0) ? priors[i][right] : 0.0F;
						neighbourhoodProbabilities2[i] += (next >= 0) ? priors[i][next] : 0.0F;
						neighbourhoodProbabilities2[i] += (prev >= 0) ? priors[i][prev] : 0.0F;
					}

					// work out the prob co-ocurring classification for this class
					for (int i = 0; i < numEmClasses; i++)
					{
						for (int j = 0; j < numEmClasses; j++)
						{
							// subtract the in-slice (A) and through-slice (B) neighbourhood terms
							prob[i] -= (A[j][i]*neighbourhoodProbabilities[j] + B[j][i] * neighbourhoodProbabilities2[j]);
						}
						//transform prob into a probability
						prob[i]=StrictMath.exp(prob[i])*priors[i][index];
						sum+=prob[i];
					}

					for(int i=0;i<numEmClasses;i++)
					{
						if (sum > 0.0F)
						{
							posteriors[i][index] = (float)(prob[i]/(sum));
						}
						else
							posteriors[i][index] = priors[i][index];
					}

				} // next image column
			} // next image row
       }
	   );
    } // updatePosteriors3D()

	/**
	 * Masked 2D update. It runs on one thread, so the scratch arrays are allocated once and reset
	 * for each pixel. Only interior pixels that are set in the mask are written.
	 */
	static void updatePosteriorsMasked2D( final float[][] priors, final float[][] A, final float[][] B, final float[][] posteriors, final BitSet mask, int width, int height)
	{

		final int size = width * height;
		final int numEmClasses = priors.length;
		float[] neighbourhoodProbabilities = new float[numEmClasses];
		double[] prob = new double[numEmClasses];
		for( int y=1; y<height-1; y++ )
		{
			final int ycol = y * width;
			for( int x=1; x<width-1; x++ ) {

				final int index = ycol + x;
				double sum = 0.0D;
				if (mask.get(index)) {

					// get the neighbours
					final int left = index - 1;
					final int right = index + 1;
					final int up = index - width;
					final int down = index + width;

					for (int i = 0; i < numEmClasses; i++) {
						// initialise
						neighbourhoodProbabilities[i] = 0.0F;
						prob[i] = 0.0;
						// add up the neighbourhood probabilities
						neighbourhoodProbabilities[i] += mask.get(up) ? priors[i][up] : 0.0F;
						neighbourhoodProbabilities[i] += mask.get(down) ? priors[i][down] : 0.0F;
						neighbourhoodProbabilities[i] += mask.get(left) ? priors[i][left] : 0.0F;
						neighbourhoodProbabilities[i] += mask.get(right) ? priors[i][right] : 0.0F;
					}
					// work out the prob co-ocurring classification for this class

					for (int i = 0; i < numEmClasses; i++) {
						for (int j = 0; j < numEmClasses; j++) {
							// subtract the neighbourhood term
							prob[i] -= (A[j][i] * neighbourhoodProbabilities[j]);
						}
						//transform prob into a probability
						prob[i] = StrictMath.exp(prob[i]) * priors[i][index];
						sum += prob[i];
					}

					for (int i = 0; i < numEmClasses; i++) {
						if (sum > 0.0F) {
							posteriors[i][index] = (float) (prob[i] / (sum));
						} else
							posteriors[i][index] = priors[i][index];
					}
				}
			} // next image column
		} // next image row
	} // updatePosteriorsMasked2D()

    /**
     * Unmasked 2D update. Every pixel is written, and neighbours beyond the image ends are dropped
     * through the -1 index.
     */
    static void updatePosteriors2D( final float[][] priors, final float[][] A, final float[][] B, final float[][] posteriors, int width, int height)
	{
		final int size = width * height;
		final int numEmClasses = priors.length;
		float[] neighbourhoodProbabilities = new float[numEmClasses];
		double[] prob = new double[numEmClasses];
		for( int y=0; y<height; y++ )
		{
			final int ycol = y * width;
			for( int x=0; x<width; x++ )
			{
				final int index = ycol + x;
				// neighbours are only checked against the bounds of the whole image
				final int left = (index - 1 >= 0) ? index - 1 : -1;
				final int right = (index + 1 < size) ? index + 1 : -1;
				final int up = (index - width >= 0) ? index - width : -1;
				final int down = (index + width < size) ? index + width : -1;

				double sum=0.0D;

				for (int i=0; i < numEmClasses; i++)
				{
					// initialise
					neighbourhoodProbabilities[i] = 0.0F;
					prob[i] = 0.0;
					// add up the neighbourhood probabilities
					neighbourhoodProbabilities[i] += (up >= 0) ? priors[i][up] : 0.0F;
					neighbourhoodProbabilities[i] += (down >= 0) ? priors[i][down] : 0.0F;
					neighbourhoodProbabilities[i] += (left >= 0) ? priors[i][left] : 0.0F;
					neighbourhoodProbabilities[i] += (right >= 0) ? priors[i][right] : 0.0F;
				}

					// work out the prob co-ocurring classification for this class

				for (int i = 0; i < numEmClasses; i++)
				{
					for (int j = 0; j < numEmClasses; j++)
					{
						// subtract the neighbourhood term
						prob[i] -= (A[j][i]*neighbourhoodProbabilities[j]);
					}
					//transform prob into a probability
					prob[i]=StrictMath.exp(prob[i])*priors[i][index];
					sum+=prob[i];
				}

				for(int i=0;i<numEmClasses;i++)
				{
					if (sum > 0.0F)
					{
						posteriors[i][index] = (float)(prob[i]/(sum));
					}
					else
						posteriors[i][index] = priors[i][index];
				}
			} // next image column
		} // next image row
	} // updatePosteriors2D()
}

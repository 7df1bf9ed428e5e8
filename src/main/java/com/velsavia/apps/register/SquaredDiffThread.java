package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A Thread that calculates the sum squared difference over a range of pixels.
 */
class SquaredDiffThread extends Thread
{
   final int start;
   final int end;
   final BitSet mask;
   final float[] reference;
   final float[] source;
   final float[] weights;
   final DoubleAdder sumSquaredDiff;
   final DoubleAdder sumWeights;


   /**
    * Constructor.
    *
    * @param start          start index (inclusive) of the pixels over which to do the calculation.
    * @param end            end index (exclusive) of the pixels over which to do the calculation.
    * @param mask           optional mask indicating which pixels to include, or null.
    * @param reference      reference pixels against which to do the comparison.
    * @param source         source pixels which should contain the same anatomy as the reference pixels.
    * @param weights        optional weights for each pixel pair, or null. NULL ARE TOLERATED.
    * @param sumSquaredDiff the SumSquaredDiff.
    * @param sumWeights     the sums of the weights.
    */
   SquaredDiffThread( final int start, final int end,
                      final BitSet mask,
                      final float[] reference,
                      final float[] source,
                      final float[] weights,
                      DoubleAdder sumSquaredDiff,
                      DoubleAdder sumWeights )
   {
      super();
      this.start = start;
      this.end = end;
      this.mask = mask;
      this.reference = reference;
      this.source = source;
      this.weights = weights;
      this.sumSquaredDiff = sumSquaredDiff;
      this.sumWeights = sumWeights;
   }


   @Override
   public void run()
   {
      double sumSquaredDiffTotal = 0.0;
      double sumWeightsTotal = 0.0;
      double diff;
      // The loop covers the half-open range [start, end), so threads given adjacent ranges never
      // count a pixel twice. The mask, reference, source and any non-null weights must all reach
      // index end - 1.
      for ( int i = this.start; i < this.end; i++ )
      {
         // Pixels whose reference value equals Float.MIN_VALUE are skipped as outside the overlap.
         // Only the reference is checked.
         if ( this.mask == null || this.mask.get( i ) )
            if ( this.reference[i] != Float.MIN_VALUE ) // only include voxels in the overlap
            {
               diff = this.source[i] - this.reference[i];
               if ( this.weights == null )
               {
                  sumSquaredDiffTotal += diff * diff;
                  // Without weights each pixel counts as 1, so sumWeights becomes the number of
                  // pixels included.
                  sumWeightsTotal++;
               }
               else
               {
                  // For example, reference 10, source 13 and weight 0.5 add 4.5 to the
                  // squared-difference sum and 0.5 to the weight sum.
                  sumSquaredDiffTotal += diff * diff * this.weights[i];
                  sumWeightsTotal += this.weights[i];
               }
            }
      } // for

      // Totals are kept in locals and added to the shared adders once per thread, so the threads
      // touch shared state only at the end.
      this.sumSquaredDiff.add( sumSquaredDiffTotal );
      this.sumWeights.add( sumWeightsTotal );
   }
}

package com.velsavia.apps.register;

import com.velsavia.util.BitSet;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A Thread that calculates the correlation terms for pixels in a pair of images.
 */
class CorrelationThread extends Thread
{
   final int start;
   final int end;
   final BitSet mask;
   final float[] first;
   final float[] weights;
   final float[] second;
   final DoubleAdder sumSecondSquares;
   final DoubleAdder sumFirstSquares;
   final DoubleAdder sumCross;


   /**
    * Constructor.
    *
    * @param start           start index (inclusive) of the pixels over which to do the correlation.
    * @param end             end index (exclusive) of the pixels over which to do the correlation.
    * @param mask            mask indicating pixels of interest, or null.
    * @param first           first pixels against which to do the correlations.
    * @param weights         optional weights, or null.
    * @param second          second pixels which should contain the same anatomy as the first pixels.
    * @param sumSecondSquares SumR2 value.
    * @param sumFirstSquares  SumS2 value.
    * @param sumCross        SumRS value.
    */
   CorrelationThread( final int start, final int end,
                      final BitSet mask,
                      final float[] first,
                      final float[] weights,
                      final float[] second,
                      DoubleAdder sumSecondSquares,
                      DoubleAdder sumFirstSquares,
                      DoubleAdder sumCross )
   {
      super();
      this.start = start;
      this.end = end;
      this.mask = mask;
      this.first = first;
      this.weights = weights;
      this.second = second;
      this.sumSecondSquares = sumSecondSquares;
      this.sumFirstSquares = sumFirstSquares;
      this.sumCross = sumCross;
   }


   @Override
   public void run()
   {
      double sumSecondSquaresTotal = 0.0; // SumR2
      double sumFirstSquaresTotal = 0.0; // SumS2
      double sumCrossTotal = 0.0;
      // The loop covers the half-open range [start, end). Every array used must reach index end -
      // 1.
      for ( int i = start; i < this.end; i++ )
      {
         // Only first is tested against Float.MIN_VALUE to mark pixels outside the overlap. A
         // second value equal to Float.MIN_VALUE is still summed.
         if ( mask == null || mask.get( i ) )
            if ( this.first[i] != Float.MIN_VALUE ) // only include voxels in the overlap
               if ( this.weights == null )
               {
                  sumSecondSquaresTotal += this.second[i] * this.second[i];
                  sumFirstSquaresTotal += this.first[i] * this.first[i];
                  sumCrossTotal += this.second[i] * this.first[i];
               }
               else
               {
                  // Each term is scaled by the pixel's weight. For example, first 2, second 3 and
                  // weight 0.5 add 2 to the first-squares sum, 4.5 to the second-squares sum and 3
                  // to the cross sum.
                  sumSecondSquaresTotal += this.second[i] * this.second[i] * this.weights[i];
                  sumFirstSquaresTotal += this.first[i] * this.first[i] * this.weights[i];
                  sumCrossTotal += this.second[i] * this.first[i] * this.weights[i];
               }
      } // for

      // Each thread adds its partial totals exactly once. When every thread's run has completed,
      // the shared adders hold the sums over all ranges.
      this.sumSecondSquares.add( sumSecondSquaresTotal );
      this.sumFirstSquares.add( sumFirstSquaresTotal );
      this.sumCross.add( sumCrossTotal );
   }
}

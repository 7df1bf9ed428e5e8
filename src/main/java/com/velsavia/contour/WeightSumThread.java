/*
 * Accumulates, for one component and cluster, the weighted sum of one channel's values and the sum
 * of weights over masked voxels start, start+stride, and so on. Each weight is the tissue
 * probability times the tissue weight. Their ratio is the weighted mean: weights 0.2 and 0.8 on
 * values 10 and 20 give 18 and 1.0, so the mean is 18.
 */
package com.velsavia.contour;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A thread that helps compute weighted sums
 *
 */
class WeightSumThread extends Thread {

   final int start;
   final int stride;
   final int component;
   final int cluster;
   final float[][] values;
   /**
    * The first index into values selects the channel that gets weighted.
    */
   final int dimension;  // dimension (channel) to weight
   final DoubleAdder weightedSum;
   final DoubleAdder weightSum;
   final EMClassifyWorker worker;

   WeightSumThread(final EMClassifyWorker worker,
                          final int start,
                          final int stride,
                          final int component,
                          final int cluster,
                          final float[][] values,
                          final int dimension,
                          final DoubleAdder weightedSum,
                          final DoubleAdder weightSum) {
      this.worker = worker;
      this.start = start;
      this.stride = stride;
      this.component = component;
      this.cluster = cluster;
      this.values = values;
      this.dimension = dimension;
      this.weightedSum = weightedSum;
      this.weightSum = weightSum;
   }

   @Override
   public void run() {
      // Local totals keep the shared DoubleAdders out of the loop. Each is added once at the end,
      // so the shares from concurrent threads sum correctly.
      double weightedSum = 0.0;
      double weightSum = 0.0;
      for (int ii = this.start; ii < this.worker.totalPixelCount; ii += this.stride) {
         if (worker.voxelMask.get(ii)) {
            weightedSum += (double) (this.worker.tissueProbabilities[this.component][this.cluster][ii] *
                                 this.worker.tissueWeights[this.cluster][ii] * this.values[this.dimension][ii]);
            weightSum += (double) (this.worker.tissueProbabilities[this.component][this.cluster][ii] *
                                 this.worker.tissueWeights[this.cluster][ii]);
         }
      }
      this.weightedSum.add(weightedSum);
      this.weightSum.add(weightSum);
   }
}

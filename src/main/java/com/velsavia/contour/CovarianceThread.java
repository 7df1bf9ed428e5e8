/*
 * Accumulates, for one component and cluster, the weighted scatter of the channel values about the
 * cluster means, and the total weight, over every stride-th voxel from start that lies in the
 * voxel mask. Each voxel's weight is its tissue probability times its tissue weight. Sums build up
 * in thread-local doubles and are added once to shared DoubleAdders, so several threads can feed
 * the same accumulators. worker.means for the cluster must be set before the thread runs.
 */
package com.velsavia.contour;

import java.util.concurrent.atomic.DoubleAdder;

/**
 * A thread that helps compute covariances
 *
 */
class CovarianceThread extends Thread {

   /**
    * Visited indices are start, start+stride, and so on. For example, start 1 with stride 4 gives
    * 1, 5, 9; threads with starts 0 to stride-1 cover each voxel once.
    */
   final int start;
   final int stride;
   final int component;
   final int cluster;
   final float[][] values;
   final DoubleAdder[][] covarianceSums;
   final DoubleAdder weightSum;
   final EMClassifyWorker worker;

   CovarianceThread(final EMClassifyWorker worker,
                           final int start,
                           final int stride,
                           final int component,
                           final int cluster,
                           final float[][] values,
                           final DoubleAdder[][] covarianceSums,
                           final DoubleAdder weightSum) {
      this.worker = worker;
      this.start = start;
      this.stride = stride;
      this.component = component;
      this.cluster = cluster;
      this.values = values;
      this.covarianceSums = covarianceSums;
      this.weightSum = weightSum;
   }

   @Override
   public void run() {
      double weightSum = 0.0;
      double[][] covByThread = new double[worker.channelCount][worker.channelCount];
      for (int ii = this.start; ii < worker.totalPixelCount; ii += this.stride) {
         if (worker.voxelMask.get(ii)) {
            // For weight 0.5 and deviations 2 and -1 in channels 0 and 1, entry [0][1] gains -1.
            for (int channel = 0; channel < worker.channelCount; channel++)
               for (int channel2 = channel; channel2 < worker.channelCount; channel2++) {
                  // note upper triangular form, since we're computing a covariance matrix that is symmetric
                  covByThread[channel][channel2] += (double) (this.worker.tissueProbabilities[this.component][this.cluster][ii] *
                                                          this.worker.tissueWeights[this.cluster][ii] *
                                                          (this.values[channel][ii] - (float) this.worker.means[this.cluster][channel]) *
                                                          (this.values[channel2][ii] - (float) this.worker.means[this.cluster][channel2]));
               }
            weightSum += this.worker.tissueProbabilities[this.component][this.cluster][ii] *
                               this.worker.tissueWeights[this.cluster][ii];
         }
      }
      // Only upper-triangle adders receive sums; lower-triangle ones are never touched.
      for (int channel = 0; channel < worker.channelCount; channel++)
         for (int channel2 = channel; channel2 < worker.channelCount; channel2++) {  // upper triangular form only
            this.covarianceSums[channel][channel2].add(covByThread[channel][channel2]);
         }
      this.weightSum.add(weightSum);
   }
}

package com.velsavia.contour;

import com.velsavia.math.NotFittedException;
import com.velsavia.math.PolynomialSurface;

/**
 * Thread to help extrapolate log residuals.
 *
 */
class ResidualSolverThread extends Thread {

   /**
    * Here cluster selects the channel: it indexes logIntensities, the channel means and biasField.
    */
   final int component;
   final int cluster;
   final EMClassifyWorker worker;

   ResidualSolverThread(final EMClassifyWorker worker,
                            final int component,
                            final int cluster) {
      this.worker = worker;
      this.component = component;
      this.cluster = cluster;
   }

   @Override
   public void run() {
      // One target and one weight per voxel of the whole volume. The fit receives every voxel, and
      // voxels outside the sample mask are given a very large weight value.
      final float targets[] = new float[worker.totalPixelCount];
      final float weights[] = new float[worker.totalPixelCount];
      for (int ii = 0; ii < worker.totalPixelCount; ii++) {
         if (worker.sampleMask.get(ii)) {
            double sum = 0.0;
            double weightSum = 0.0;
            // Only tissues 0 to 2 contribute. Each tissue's weight is divided by that tissue's
            // variance in this channel, so tighter tissues count more.
            for (int tissue = 0; tissue < 3; tissue++) {
               // weight from tissue probabilities, normalised by the measured variance
               double weight = worker.tissueProbabilities[this.component][tissue][ii] * worker.tissueWeights[tissue][ii] /
                                     worker.covariances[tissue][this.cluster][this.cluster];
               sum += weight * worker.means[tissue][this.cluster];
               weightSum += weight;
            }
            if (weightSum > 0.0) {
               // The target is the log intensity minus the weighted mean of the tissue means. For
               // example, weights 1 and 3 with means 2 and 4 give 3.5, so a log intensity of 4
               // gives a target of 0.5.
               targets[ii] = worker.logIntensities[ii][this.cluster] - (float) (sum / weightSum);
               // A larger weightSum means more confidence, so it becomes a smaller value here,
               // consistent with the large values used for ignored voxels.
               weights[ii] = (float) (1.0 / weightSum);
            } else {
               targets[ii] = 0.0f;
               weights[ii] = 1E09F;  // a very large number, which will make this pixel get essentially no weight
            }
         } else { // not in the sample mask, so give this pixel essentially no weight in the fit
            targets[ii] = 1.0f;
            weights[ii] = 1E09F;  // a very large number, which will make this pixel get essentially no weight
         }
      }
      // fit a polynomial surface to the residuals
      try {
         // Each thread writes only its own channel's row of biasField, so threads for different
         // channels do not overwrite each other. If the fit fails, that row is left as it was and
         // only errorMessage is set.
         worker.biasField[this.cluster] =
               new PolynomialSurface(targets,
                     4,
                     worker.sampleMask,
                     104857,
                     worker.cols,
                     worker.rows,
                     worker.slices,
                     weights).evaluateGrid((Double) null);
      } catch (NotFittedException e) {
         worker.errorMessage = e.getMessage();
      }
   } // run()
}

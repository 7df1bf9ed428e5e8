/*
 * Writes, for each masked voxel among start, start+stride, and so on, a per-channel residual equal
 * to the log intensity minus that channel's bias field. Unmasked voxels keep whatever the
 * residuals array already held. worker.biasField must hold every channel before the thread runs.
 */
package com.velsavia.contour;

/**
 * A thread that helps compute residuals
 *
 */
class ResidualThread extends Thread {

   final int start;
   final int stride;
   final float[][] residuals;
   final EMClassifyWorker worker;

   ResidualThread(final EMClassifyWorker worker,
                         final int start,
                         final int stride,
                         final float[][] residuals) {
      this.worker = worker;
      this.start = start;
      this.stride = stride;
      this.residuals = residuals;
   }

   @Override
   public void run() {
      for (int ii = this.start; ii < worker.totalPixelCount; ii += this.stride) {
         if (worker.voxelMask.get(ii)) {
            for (int channel = 0; channel < worker.channelCount; channel++)
               residuals[channel][ii] = worker.logIntensities[ii][channel] -
                     worker.biasField[channel][ii];
         }
      }
   }
}

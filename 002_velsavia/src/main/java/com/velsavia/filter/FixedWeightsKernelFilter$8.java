/*
 * Computes, on its own thread, a weighted neighbourhood sum for each pixel in the flat range
 * [start, end) of a 3-D long image, with the owning filter's fixed weights and boundary rule. It
 * reads the shared input and filter and writes only its own range of filteredPixels. Sums
 * accumulate in a float, are rounded through a double and are bounded to long range before
 * storing.
 */
package com.velsavia.filter;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

  class FixedWeightsKernelFilter$8 extends Thread {
    final int start, end, nCols, pixelsPerSlice;
    final MonitorWorker worker;
    final boolean verbose;
    final int pixelsPerDot, nKernelSlices, kSliceOffset, nSlices, nKernelRows,
            kRowOffset, nRows, nKernelCols, kColOffset;
    final long[] pixels, filteredPixels;
    final FixedWeightsKernelFilter filter;

    FixedWeightsKernelFilter$8(FixedWeightsKernelFilter filter, int start, int end, int nCols,
                               int pixelsPerSlice, MonitorWorker worker, boolean verbose,
                               int pixelsPerDot, int nKernelSlices, int kSliceOffset, int nSlices,
                               int nKernelRows, int kRowOffset, int nRows, int nKernelCols, int kColOffset,
                               long[] pixels, long[] filteredPixels) {
      this.filter = filter;
      this.start = start;
      this.end = end;
      this.nCols = nCols;
      this.pixelsPerSlice = pixelsPerSlice;
      this.worker = worker;
      this.verbose = verbose;
      this.pixelsPerDot = pixelsPerDot;
      this.nKernelSlices = nKernelSlices;
      this.kSliceOffset = kSliceOffset;
      this.nSlices = nSlices;
      this.nKernelRows = nKernelRows;
      this.kRowOffset = kRowOffset;
      this.nRows = nRows;
      this.nKernelCols = nKernelCols;
      this.kColOffset = kColOffset;
      this.pixels = pixels;
      this.filteredPixels = filteredPixels;
    }

    @Override
    public void run() {
      int c, r, s;
      int sliceIndex, sliceOffset, rowIndex, rowOffset, colIndex;
      int count = 0;
      float r1;

      try {
        // Column varies fastest, then row, then slice: with nCols 4 and pixelsPerSlice 12, pixel
        // 17 is column 1, row 1, slice 1.
        for (int currPixel = this.start; currPixel < this.end; currPixel++) { // for each pixel
          c = currPixel % this.nCols;  // column index
          r = (currPixel % this.pixelsPerSlice) / this.nCols;  // row index
          s = currPixel / this.pixelsPerSlice; // slice index
          // Only the thread starting at 0 polls for cancellation, passing how many pixels it has
          // visited.
          if (this.start == 0 && this.worker != null && this.start == 0) {
            this.worker.checkCancelled(count);
            count++;
          }
          if (this.verbose && (currPixel % this.pixelsPerDot == 0))
            System.out.print(".");
          r1 = 0;
          for (int slice = 0; slice < this.nKernelSlices; slice++) {
            // A neighbour coordinate is current + tap - offset; if getIndex maps it outside
            // 0..nSlices-1, the whole kernel slice contributes nothing.
            sliceIndex = this.filter.bc.getIndex(s + slice - this.kSliceOffset, this.nSlices);
            if (sliceIndex < 0 || sliceIndex >= this.nSlices)
              continue; // no contribution from this slice
            sliceOffset = sliceIndex * this.pixelsPerSlice;
            for (int row = 0; row < this.nKernelRows; row++) {
              rowIndex = this.filter.bc.getIndex(r + row - this.kRowOffset, this.nRows);
              if (rowIndex < 0 || rowIndex >= this.nRows)
                continue; // no contribution from this row
              rowOffset = sliceOffset + (rowIndex * this.nCols);
              for (int col = 0; col < this.nKernelCols; col++) {
                colIndex = this.filter.bc.getIndex(c + col - this.kColOffset, this.nCols);
                if (colIndex < 0 || colIndex >= this.nCols)
                  continue;
                // Each product is added into the float accumulator, so the running sum keeps float
                // precision.
                r1 += this.pixels[rowOffset + colIndex] * (this.filter.weights[slice][row][col]);
              }
            }
          }
          // check for saturation
          r1 = Math.round((double) r1);
          // Math.round of a double gives a long, and these bounds keep the value in long range
          // before the cast.
          if (r1 > Long.MAX_VALUE)
            r1 = Long.MAX_VALUE;
          else if (r1 < Long.MIN_VALUE)
            r1 = Long.MIN_VALUE;
          this.filteredPixels[currPixel] = (long) r1;
        }
      } // try

      catch (CancelledException e) {
        // Cancellation leaves pixels not yet reached unchanged.
        return;
      } // Worker has been cancelled

      catch (Throwable t) {
        t.printStackTrace();
        // Other failures end the whole process with the internal-error exit status.
        System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
      }
    }
  }

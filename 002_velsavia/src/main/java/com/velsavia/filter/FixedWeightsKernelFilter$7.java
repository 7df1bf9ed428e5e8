/*
 * Performs the same per-pixel weighted neighbourhood sum over the flat range [start, end), but
 * reads and writes the int arrays as unsigned 32-bit values. Each input is widened to a long
 * without sign, and the sum is rounded and bounded below at 0. Math.min then caps it at 4294967295
 * and the result's low 32 bits are stored, so filteredPixels must be read as unsigned.
 */
package com.velsavia.filter;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

  class FixedWeightsKernelFilter$7 extends Thread {
    final int start, end, nCols, pixelsPerSlice;
    final MonitorWorker worker;
    final boolean verbose;
    final int pixelsPerDot, nKernelSlices, kSliceOffset, nSlices, nKernelRows,
            kRowOffset, nRows, nKernelCols, kColOffset;
    final int[] pixels, filteredPixels;
    final FixedWeightsKernelFilter filter;

    FixedWeightsKernelFilter$7(FixedWeightsKernelFilter filter, int start, int end, int nCols,
                               int pixelsPerSlice, MonitorWorker worker, boolean verbose,
                               int pixelsPerDot, int nKernelSlices, int kSliceOffset, int nSlices,
                               int nKernelRows, int kRowOffset, int nRows, int nKernelCols, int kColOffset,
                               int[] pixels, int[] filteredPixels) {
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
        // Column varies fastest, then row, then slice; with nCols 4 and pixelsPerSlice 12, pixel
        // 17 is column 1, row 1, slice 1.
        for (int currPixel = this.start; currPixel < this.end; currPixel++) { // for each pixel
          c = currPixel % this.nCols;  // column index
          r = (currPixel % this.pixelsPerSlice) / this.nCols;  // row index
          s = currPixel / this.pixelsPerSlice; // slice index
          // Only the thread starting at 0 polls for cancellation; a CancelledException ends the
          // thread with later pixels unwritten.
          if (this.start == 0 && this.worker != null && this.start == 0) {
            this.worker.checkCancelled(count);
            count++;
          }
          if (this.verbose && (currPixel % this.pixelsPerDot == 0))
            System.out.print(".");
          r1 = 0.0f;
          for (int slice = 0; slice < this.nKernelSlices; slice++) {
            // A neighbour index that getIndex maps outside 0..nSlices-1 drops the whole kernel
            // slice from the sum; rows and columns below are skipped the same way.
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
                // Masking drops the sign extension: an int of -1 becomes 4294967295 rather than
                // -1.
                long srcVal = ((long) this.pixels[rowOffset + colIndex]) & 0xffffffffL; // unsigned int to long
                r1 += srcVal * (this.filter.weights[slice][row][col]);
              }
            }
          }
          // check for saturation
          r1 = Math.round((double) r1);
          // The expression evaluates to 4294967296 (2147483648 plus 2147483648); larger sums are
          // cut to it and negative sums to 0.
          if (r1 > (float) (-(long) Integer.MIN_VALUE - (long) Integer.MIN_VALUE)) // > 4294967295 ?
            r1 = (float) (-(long) Integer.MIN_VALUE - (long) Integer.MIN_VALUE);
          else if (r1 < 0.0)
            r1 = 0.0f;
          // Math.min caps at 0xffffffff and the cast keeps the low 32 bits, so 3000000000 is
          // stored as the int -1294967296 with the same bit pattern.
          this.filteredPixels[currPixel] = (int) (Math.min((long) r1, 0xffffffffL) & 0xffffffffL); // long to unsigned int
        }
      } // try

      catch (CancelledException e) {
        return;
      } // Worker has been cancelled

      catch (Throwable t) {
        t.printStackTrace();
        // Other failures print a stack trace and end the whole process with the internal-error
        // status.
        System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
      }
    }
  }

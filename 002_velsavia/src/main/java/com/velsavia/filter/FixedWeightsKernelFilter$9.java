/*
 * Computes, on its own thread, a weighted neighbourhood sum in double precision for pixels of a
 * 3-D float image, using the owning filter's fixed weights and boundary rule. It visits every
 * nProcessors-th flat index from start rather than a contiguous block. Only pixels inside the
 * column, row and slice selection box are written, and the others keep their existing value in
 * filteredPixels. Progress dots and cancellation checks happen once per image row, not per pixel.
 */
package com.velsavia.filter;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

  class FixedWeightsKernelFilter$9 extends Thread {
    /**
     * Selection bounds are half-open: fromC is included and toC excluded, and likewise for rows
     * and slices.
     */
    final int nCols, start, end, nProcessors, pixelsPerSlice,
            fromC, toC, fromR, toR, fromS, toS;
    final MonitorWorker worker;
    final boolean verbose;
    final int nKernelSlices, kSliceOffset, nSlices, nKernelRows,
            kRowOffset, nRows, nKernelCols, kColOffset;
    final float[] pixels, filteredPixels;
    final FixedWeightsKernelFilter filter;

    FixedWeightsKernelFilter$9(FixedWeightsKernelFilter filter, int nCols, int start, int end, int nProcessors,
                               int pixelsPerSlice,
                               int fromC, int toC, int fromR, int toR, int fromS, int toS,
                               MonitorWorker worker, boolean verbose,
                               int nKernelSlices, int kSliceOffset, int nSlices, int nKernelRows,
                               int kRowOffset, int nRows, int nKernelCols, int kColOffset,
                               float[] pixels, float[] filteredPixels) {
      this.filter = filter;
      this.nCols = nCols;
      this.start = start;
      this.end = end;
      this.nProcessors = nProcessors;
      this.pixelsPerSlice = pixelsPerSlice;
      this.fromC = fromC;
      this.toC = toC;
      this.fromR = fromR;
      this.toR = toR;
      this.fromS = fromS;
      this.toS = toS;
      this.worker = worker;
      this.verbose = verbose;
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
      int lastRow = 0;
      int lastDotRow = 0;
      double r1;

      try {
        // With start 1 and nProcessors 4 this thread visits 1, 5, 9 and so on, so threads with
        // distinct starts below nProcessors cover each index once.
        for (int currPixel = this.start; currPixel < this.end; currPixel += this.nProcessors) { // for each pixel
          c = currPixel % this.nCols;  // column index
          r = (currPixel % this.pixelsPerSlice) / this.nCols;  // row index
          s = currPixel / this.pixelsPerSlice; // slice index
          if ((c >= this.fromC) && (c < this.toC) && // column selected
                  (r >= this.fromR) && (r < this.toR) && // row selected
                  (s >= this.fromS) && (s < this.toS)) {  // slice selected
            // currPixel / nCols counts rows across all slices, so the thread starting at 0 polls
            // for cancellation once each time it reaches a later row.
            if (this.start == 0 && this.worker != null && (currPixel / this.nCols) > lastRow) {
              this.worker.checkCancelled(count);
              lastRow = currPixel / this.nCols;
              count++;
            }
            // Every verbose thread prints its own dots, one per new row it reaches.
            if (this.verbose && ((currPixel / this.nCols) > lastDotRow)) {
              System.out.print(".");
              lastDotRow = currPixel / this.nCols;
            }
            r1 = 0;
            for (int slice = 0; slice < this.nKernelSlices; slice++) {
              // If getIndex maps the neighbour slice, row or column outside the image range, that
              // tap is skipped and adds nothing.
              sliceIndex = this.filter.bc.getIndex(s + slice - this.kSliceOffset, this.nSlices);
              if (sliceIndex < 0 || sliceIndex >= this.nSlices)
                continue; // no contribution from this slice
              sliceOffset = sliceIndex * this.pixelsPerSlice;
              for (int row = 0; row < this.nKernelRows; row++) {
                rowIndex = this.filter.bc.getIndex(r + row - this.kRowOffset, this.nRows);
                if (rowIndex >= 0 && rowIndex < this.nRows) { // a contribution from this row
                  rowOffset = sliceOffset + (rowIndex * this.nCols);
                  for (int col = 0; col < this.nKernelCols; col++) {
                    colIndex = this.filter.bc.getIndex(c + col - this.kColOffset, this.nCols);
                    if (colIndex < 0 || colIndex >= this.nCols) // no contribution
                      continue;
                    // Products are summed in a double and narrowed to float only when stored, with
                    // no rounding or clamping.
                    r1 += this.pixels[rowOffset + colIndex] * this.filter.weights[slice][row][col];
                  }  // for col
                }
              }  // for row
            } // for slice

            this.filteredPixels[currPixel] = (float) r1;
          } // if selected
        } // for currPixel
      } // try

      catch (CancelledException e) {
        return;
      } // Worker has been cancelled

      catch (Throwable t) {
        t.printStackTrace();
        // Other failures end the whole process with the internal-error exit status.
        System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
      }
    }
  }

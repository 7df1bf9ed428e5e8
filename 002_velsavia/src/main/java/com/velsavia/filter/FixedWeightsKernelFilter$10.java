/*
 * Applies a fixed-weight 3D kernel to one range of a volume of double pixels, running as a Thread.
 * The constructor stores the geometry, kernel extent and centre offsets, the input and output
 * arrays and the owning filter, whose bc and weights are read for each neighbour. run forms a
 * weighted sum of the in-range neighbours of each pixel in its range and stores that sum directly.
 */
package com.velsavia.filter;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

/*
 *
 * For DOUBLE datatype pixels.
 */
class FixedWeightsKernelFilter$10 extends Thread {
    /**
     * Inclusive start of the flat index range; end is exclusive, so equal values make run write
     * nothing.
     */
    final int start;

    final int end;

    final int nCols;

    final int pixelsPerSlice;

    final MonitorWorker worker;

    final boolean verbose;

    /**
     * A progress dot is printed at each index divisible by this; when verbose is on it must be
     * nonzero, since a zero divisor throws.
     */
    final int pixelsPerDot;

    final int nKernelSlices;

    /**
     * Kernel centre along slices: with 5 kernel slices and offset 2, slice 7 reads slices 5
     * through 9.
     */
    final int kSliceOffset;

    final int nSlices;

    final int nKernelRows;

    final int kRowOffset;

    final int nRows;

    final int nKernelCols;

    final int kColOffset;

    final double[] pixels;

    final double[] filteredPixels;

    final FixedWeightsKernelFilter filter;

    FixedWeightsKernelFilter$10(FixedWeightsKernelFilter filter, int start, int end, int nCols, int pixelsPerSlice, MonitorWorker worker, boolean verbose, int pixelsPerDot, int nKernelSlices, int kSliceOffset, int nSlices, int nKernelRows, int kRowOffset, int nRows, int nKernelCols, int kColOffset, double[] pixels, double[] filteredPixels) {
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
        int checkCount = 0;
        try { int pixel;
            for (pixel = this.start; pixel < this.end; pixel++) {
                // For nCols 10 and pixelsPerSlice 50, pixel 123 gives col 3, row 23 / 10 = 2 and
                // slice 2.
                int col = pixel % this.nCols;
                int row = pixel % this.pixelsPerSlice / this.nCols;
                int slice = pixel / this.pixelsPerSlice;
                // Only the thread whose range begins at 0 polls for cancellation; a
                // CancelledException stops it silently, leaving the rest of its range unfiltered.
                if (this.start == 0 && this.worker != null && this.start == 0) {
                    this.worker.checkCancelled(Integer.valueOf(checkCount));
                    checkCount++;
                }
                if (this.verbose && pixel % this.pixelsPerDot == 0)
                    System.out.print(".");
                double sum = 0.0D;
                for (int kSlice = 0; kSlice < this.nKernelSlices; kSlice++) {
                    int sliceIndex = this.filter.bc.getIndex(slice + kSlice - this.kSliceOffset, this.nSlices);
                    if (sliceIndex >= 0 && sliceIndex < this.nSlices) {
                        // Offset of the whole neighbour slice in the flat arrays; adding rowIndex
                        // * nCols and colIndex gives the neighbour's index.
                        int sliceOffset = sliceIndex * this.pixelsPerSlice;
                        for (int kRow = 0; kRow < this.nKernelRows; kRow++) {
                            int rowIndex = this.filter.bc.getIndex(row + kRow - this.kRowOffset, this.nRows);
                            if (rowIndex >= 0 && rowIndex < this.nRows) {
                                int rowOffset = sliceOffset + rowIndex * this.nCols;
                                for (int kCol = 0; kCol < this.nKernelCols; kCol++) {
                                    int colIndex = this.filter.bc.getIndex(col + kCol - this.kColOffset, this.nCols);
                                    if (colIndex >= 0 && colIndex < this.nCols)
                                        sum += this.pixels[rowOffset + colIndex] * this.filter.weights[kSlice][kRow][kCol];
                                }
                            }
                        }
                    }
                }
                // The sum is kept exactly as accumulated in double: there is no rounding or
                // clamping, so negative or very large results pass through.
                this.filteredPixels[pixel] = sum;
            }
        } catch (CancelledException cancelledException) {
        } catch (Throwable t) {
            t.printStackTrace();
            // Any unexpected Throwable prints its trace and ends the JVM with the internal error
            // status.
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
        }
    }
}

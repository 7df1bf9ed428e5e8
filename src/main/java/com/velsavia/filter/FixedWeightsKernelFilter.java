/*
 * Holds a fixed three-dimensional weight matrix, indexed [slice][row][column], and applies it to
 * volumes stored as flat arrays with x fastest, then rows, then slices. Each output pixel is the
 * weighted sum of its neighbourhood; for the binary type it is instead a test for any set
 * neighbour under a nonzero weight. Kernel arithmetic (scale, add, copyResize, convolve) builds or
 * changes weight matrices, and convolve runs one kernel through another by calling the float
 * filter path on a zero-padded copy. Every typed filter method follows the same sequence: check
 * the array length, fill a separate output buffer from a fixed thread pool, wait for the tasks,
 * check for cancellation, then copy the buffer back into the caller's array. Out-of-range
 * neighbour coordinates are mapped by the inherited boundary condition, and any that are still
 * outside the volume are skipped. The float path also removes NaNs first and can restrict work to
 * a sub-box plus a band half a kernel wide.
 */
package com.velsavia.filter;

import com.velsavia.dicom.DCMImage;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.awt.Component;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A filter that replaces each pixel with a weighted sum of its neighbours, using a fixed kernel
 * weighting matrix.
 */
public class FixedWeightsKernelFilter extends AbstractKernelFilter implements SpatialFilter
{
    /**
     * The weights array.
     */
    protected final float[][][] weights;

    /**
     * Create a filter with a single unit weight.
     */
    protected FixedWeightsKernelFilter()
    {
        // The default kernel is a 1x1x1 matrix holding a single weight of one, with the FIXED
        // boundary condition. Every half size is therefore zero, so each output sum is the pixel's
        // own value times one before it is cast back to the data type.
        super(BoundaryCondition.FIXED);
        this.weights = new float[][][] {
                {{1.0f}}
        };
    }

    /**
     * Wraps a 2D matrix as a single-slice 3D kernel and delegates, so the odd-size checks, the
     * deep copy and optional normalisation all happen in the 3D constructor. A 3x5 matrix becomes
     * a kernel with one slice, three rows and five columns.
     */
    public FixedWeightsKernelFilter(float[][] weights,
                                    boolean normalise,
                                    BoundaryCondition bc)
    {
        this(to3DArray(weights), normalise, bc);
    }

    /**
     * Copies a [row][column] matrix into slice 0 of a new [1][rows][cols] array. Every row is read
     * using the length of row 0, so each row must be at least that long. Entries past that length
     * are left out, and a shorter row throws ArrayIndexOutOfBoundsException. An empty outer array
     * throws when weights[0] is read.
     */
    private static float[][][] to3DArray(float[][] weights)
    {
        float[][][] kernel = new float[1][weights.length][weights[0].length];
        for (int y = 0; y < weights.length; y++)
            for (int x = 0; x < weights[0].length; x++)
                kernel[0][y][x] = weights[y][x];

        return kernel;
    }

    /**
     * Create a Filter with the given kernel weights.
     * <p>
     * If <code>normalise==true</code>, then the weights will be scaled to sum to one.
     * <p>
     * The sizes of the columns, rows and slices of the weights matrix must be odd.
     *
     * @param kernel    3D array of weights: organised as <code>float[z][y][x]</code>.
     * @param normalise if true, normalise the weights so that they sum to one.
     * @param bc        the boundary condition handling method.
     * @throws IllegalArgumentException
     *                   if the height, width or depth of the weights matrix is not odd.
     */
    public FixedWeightsKernelFilter(float[][][] kernel,
                                    boolean normalise,
                                    BoundaryCondition bc)
    {  // constructor
        // The boundary condition goes to the superclass first, as Java requires for a constructor
        // call. Filtering later reads it back through the inherited bc field.
        super(bc);

        // Only three lengths are checked: the slice count, the row count of slice 0 and the column
        // count of the first row. The size getters read the same three lengths, so every slice and
        // row is expected to share them. A 1x3x3 kernel passes; one with two slices or four
        // columns is rejected before anything is stored. A zero length is rejected too, since zero
        // is even.
        if (kernel.length % 2 == 0) // not odd
            throw new IllegalArgumentException("invalid non-odd weights matrix size");
        if (kernel[0].length % 2 == 0) // not odd
            throw new IllegalArgumentException("invalid non-odd weights matrix size");
        if (kernel[0][0].length % 2 == 0) // not odd
            throw new IllegalArgumentException("invalid non-odd weights matrix size");

        // Each row is copied with Arrays.copyOf. Later edits to the caller's array therefore do
        // not reach this filter, and scaling, adding or normalising here does not change the
        // caller's array. Rows keep their own lengths.
        this.weights = new float[kernel.length][][];
        for (int z = 0; z < kernel.length; z++)
        {
            this.weights[z] = new float[kernel[z].length][];
            for (int y = 0; y < kernel[z].length; y++)
                this.weights[z][y] = Arrays.copyOf(kernel[z][y], kernel[z][y].length);
        }

        // Normalisation runs on the copy only after every weight is in place, so the sum it
        // divides by covers the whole kernel.
        if (normalise)
            normaliseWeights();
    } // constructor


    @Override
    public int getNKernelCols()
    {
        // Read from the first row of the first slice; the filter loops use this as the column
        // count of every row.
        return this.weights[0][0].length;
    }

    @Override
    public int getNKernelRows()
    {
        // Read from the first slice and used as the row count of every slice.
        return this.weights[0].length;
    }

    @Override
    public int getNKernelSlices()
    {
        // The outer length of the matrix, which is the slice count.
        return this.weights.length;
    }

    /**
     * Return the weights matrix as a flattened 1D array.
     *
     * @return all the weights in a 1D array.
     */
    public float[] getFlatKernelWeights()
    {
        // Flattens with x fastest, then y, then z, the same order as the pixel layout the filters
        // use. Index = (z*rows + y)*cols + x, so in a 3x3x3 kernel weights[1][2][0] lands at
        // (1*3+2)*3+0 = 15. The returned array is new, so writing to it does not change the
        // kernel.
        float[] weights = new float[this.weights.length * this.weights[0].length * this.weights[0][0].length];
        int index = 0;
        for (int z = 0; z < this.weights.length; z++)
            for (int y = 0; y < this.weights[0].length; y++)
                for (int x = 0; x < this.weights[0][0].length; x++)
                    weights[index++] = this.weights[z][y][x];

        return weights;
    }

    /**
     * Scale the filter weights by some fixed scalar amount.
     *
     * @param scalarAmount the amount by which to scale the weights.
     */
    public void scale(float scalarAmount)
    {
        // Multiplies every weight in place, which changes the results of all later filtering with
        // this object. Zero or negative factors are accepted as they are; a factor of 2 turns
        // {0.25,0.5,0.25} into {0.5,1.0,0.5}.
        for (int z = 0; z < this.weights.length; z++)
            for (int y = 0; y < this.weights[0].length; y++)
                for (int x = 0; x < this.weights[0][0].length; x++)
                    this.weights[z][y][x] *= scalarAmount;
    }

    /**
     * Normalise the weights to sum to 1.
     */
    private void normaliseWeights()
    {
        // Divides each weight by the total. {1,2,1} sums to 4 and becomes {0.25,0.5,0.25}. A
        // negative total flips every sign so that the sum becomes one: {-1,-1,-1} becomes a third
        // each. A zero-sum kernel such as {-1,0,1} is left unchanged rather than divided by zero.
        float total = sumWeights();
        if (total != 0.0f)
            this.scale(1.0f/total);
    }

    /**
     * Sum all weights.
     *
     * @return the summation of all weights.
     */
    public float sumWeights()
    {
        // Accumulates in float over every weight in z, y, x order. After normalisation the result
        // is one, up to float rounding.
        float total = 0.0f;
        for (int z = 0; z < this.weights.length; z++)
            for (int y = 0; y < this.weights[0].length; y++)
                for (int x = 0; x < this.weights[0][0].length; x++)
                    total += this.weights[z][y][x];

        return total;
    }

    /**
     * Add the weights of another filter's weight matrix to this filter's weight matrix.
     * The weight matrix dimensions must match.
     *
     * @param otherFilter the other filter whose weights are to be added to this filter's weights.
     *                    Must be of the same size as the weight matrix of this filter.
     */
    public void add(FixedWeightsKernelFilter otherFilter)
    {
        // All three sizes are compared before any weight is touched, so a mismatch throws and
        // leaves this filter exactly as it was.
        if (this.weights.length != otherFilter.weights.length)
            throw new IllegalArgumentException("mismatched filter size");
        if (this.weights[0].length != otherFilter.weights[0].length)
            throw new IllegalArgumentException("mismatched filter size");
        if (this.weights[0][0].length != otherFilter.weights[0][0].length)
            throw new IllegalArgumentException("mismatched filter size");

        // Adds element by element in place. This filter keeps its own boundary condition whatever
        // the other filter uses, and the other filter is only read.
        for (int z = 0; z < this.weights.length; z++)
            for (int y = 0; y < this.weights[0].length; y++)
                for (int x = 0; x < this.weights[0][0].length; x++)
                    this.weights[z][y][x] += otherFilter.weights[z][y][x];
    }

    /**
     * Add one filter to another filter. The weight matrix dimensions must match.
     *
     * @param filter1 filter to be added to.
     * @param filter2 filter to add. Must be of the same size as <code>filter1</code>.
     * @return a new {@link FixedWeightsKernelFilter} object with the summed weight matrices.
     */
    public static FixedWeightsKernelFilter add(FixedWeightsKernelFilter filter1,
                                               FixedWeightsKernelFilter filter2)
    {
        // Starts from an all-zero matrix that has filter1's sizes; Java fills new float arrays
        // with zeros.
        float[][][] weights = new float[filter1.weights.length][filter1.weights[0].length][filter1.weights[0][0].length];
        // The zero matrix has filter1's odd sizes, so the constructor's checks pass. Normalise is
        // false, so nothing is rescaled, and the result takes filter1's boundary condition.
        FixedWeightsKernelFilter filter = new FixedWeightsKernelFilter(weights, false, filter1.bc);
        // Adding filter1 and then filter2 into the zero kernel leaves both arguments unchanged;
        // {1,2,1} plus {0,1,0} gives {1,3,1}. If filter2's sizes differ, the second add throws
        // IllegalArgumentException and nothing is returned.
        filter.add(filter1);
        filter.add(filter2);

        return filter;
    }

    /**
     * Resize this kernel filter.
     * <p>
     * This method creates a new filter object but does not modify this one.
     *
     * @param  size the required size of the kernel [numColumns, numRows, numSlices]: must be odd numbers.
     * @param  normalise if true, normalise the weights of the new filter so that they sum to one.
     * @return the resized filter.
     */
    public FixedWeightsKernelFilter copyResize(int[] size,
                                               boolean normalise)
    {
        // The size array is ordered [columns, rows, slices], which is the reverse of the [z][y][x]
        // nesting of the weights. Fewer than three entries is rejected here before any allocation.
        if (size.length < 3)
            throw new IllegalArgumentException("illegal kkernel size specifier length " +
                                               "" + size.length + " (must be 3 or more)");
        // check that the request for an odd kernel length
        for (int dim: size)
        {
            // Zero counts as even and is rejected. Every entry is checked, including any past the
            // third, although only the first three are used.
            if (dim % 2 == 0) // not odd
                throw new IllegalArgumentException("invalid non-odd kernel size " + dim);
        }

        // create a new kernel
        float[][][] newWeights = new float[size[2]][size[1]][size[0]];

        // The offsets map new coordinates to old ones so that the two centres line up. Growing 3
        // to 7 gives (3-7)/2 = -2, so new indices 2..4 take old 0..2 and the rest stay zero as
        // padding. Shrinking 7 to 3 gives +2, so new 0..2 take old 2..4, which crops the centre.
        // Both sizes are odd, so the difference is even and the division is exact.
        int zOffset = (this.weights.length - newWeights.length) / 2;
        int yOffset = (this.weights[0].length - newWeights[0].length) / 2;
        int xOffset = (this.weights[0][0].length - newWeights[0][0].length) / 2;

        for (int z = 0; z < newWeights.length; z++)
        {
            // Coordinates with no source entry are skipped, leaving the zero Java gave the new
            // array. The y and x tests below do the same on their axes; this is how padding
            // happens.
            int origZ = z + zOffset;
            if (origZ < 0 || origZ >= this.weights.length)
                continue;
            
            for (int y = 0; y < newWeights[0].length; y++)
            {
                int origY = y + yOffset;
                if (origY < 0 || origY >= this.weights[0].length)
                    continue;

                for (int x = 0; x < newWeights[0][0].length; x++)
                {
                    int origX = x + xOffset;
                    if (origX < 0 || origX >= this.weights[0][0].length)
                        continue;

                    // Weights are copied from the old matrix into the new one, so the two filters
                    // share no arrays afterwards.
                    newWeights[z][y][x] = this.weights[origZ][origY][origX];
                }
            }
        }
        // The new filter keeps this filter's boundary condition, and this filter is left
        // unchanged. With normalise true the resized weights are rescaled to sum to one, which
        // matters after cropping has dropped some weights.
        return new FixedWeightsKernelFilter(newWeights, normalise, this.bc);
    }

    /**
     * Convolve the weight matrix of this object with another. The boundary condition used is that
     * of this object.
     * <p>
     * This method creates a new filter object but does not modify this one.
     *
     * @param filter the filter to convolve this one with.
     * @return a new {@link FixedWeightsKernelFilter} object with the convolved weight matrix.
     */
    public FixedWeightsKernelFilter convolve(FixedWeightsKernelFilter filter)
    {
        // calculate size of convolved filter
        int[] size = {this.weights[0][0].length + filter.weights[0][0].length - 1,
                             this.weights[0].length + filter.weights[0].length - 1,
                             this.weights.length + filter.weights.length - 1};
        /* pad this filter's weights with zeros */
        FixedWeightsKernelFilter paddedFilter = this.copyResize(size, false);

        // create a flattened array of weights
        float[] weights = new float[paddedFilter.weights.length *
                                     paddedFilter.weights[0].length *
                                     paddedFilter.weights[0][0].length];
        // The size computed above is the full extent of the combined kernels, one less than the
        // sum of the two lengths on each axis: 3x3x1 with 5x5x1 gives 7x7x1. Odd plus odd minus
        // one is odd, so copyResize accepts it. Its [cols, rows, slices] order matches copyResize.
        // The padded copy is not normalised, so this filter's weight values are kept.
        int index = 0;
        // Flattening uses the x-fastest, then y, then z order, so the other filter sees the padded
        // weights as a volume of size[0] columns, size[1] rows and size[2] slices.
        for (int z = 0; z < paddedFilter.weights.length; z++)
            for (int y = 0; y < paddedFilter.weights[0].length; y++)
                for (int x = 0; x < paddedFilter.weights[0][0].length; x++)
                    weights[index++] = paddedFilter.weights[z][y][x];

        // filter the padded filter with the supplied filter
        filter.filterInPlace(weights, PixelDataType.FLOAT, size[0], size[1], size[2]);

        // put them back into the new filter
        index = 0;
        // The values are written back in the same z, y, x order after the other filter has run
        // over them. The padded filter's own matrix then holds the combined kernel.
        for (int z = 0; z < paddedFilter.weights.length; z++)
            for (int y = 0; y < paddedFilter.weights[0].length; y++)
                for (int x = 0; x < paddedFilter.weights[0][0].length; x++)
                    paddedFilter.weights[z][y][x] = weights[index++];

        // The result keeps this filter's boundary condition from copyResize and is not
        // renormalised. Neither this filter nor the argument is changed.
        return paddedFilter;
    }

    /**
     * Treats a set bit as foreground and sets an output bit when any neighbour under a nonzero
     * weight is set. This grows the set by the kernel's nonzero footprint, and the sign and size
     * of each weight make no difference.
     */
    @Override
    public void filterInPlaceBinary(final BitSet data,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    final MonitorWorker worker,
                                    final boolean verbose)
            throws CancelledException
    {
        // The half sizes give the reach on each side of the centre. A 5-column kernel has
        // halfKernelCols 2, so column offsets run from -2 to +2 and kernel index k pairs with
        // neighbour offset k - 2.
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        // Pixels are stored with x fastest, then rows, then slices, so pixel index =
        // z*pixelsPerSlice + y*nCols + x.
        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        // The length check comes before any allocation or thread start, so a mismatch leaves data
        // untouched.
        if (nPixels != data.size())
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // Results go to a separate set so that every neighbourhood is read from the unfiltered
        // input. Writing into data directly would let bits set earlier in the scan spread further
        // than the kernel reaches.
        final BitSet filteredData = new BitSet(nPixels);

        // One task per available processor is the most this method creates.
        final int nThreads = Runtime.getRuntime().availableProcessors();
        // Chunk size is rounded up so that the chunks cover every pixel. 1000 pixels on 8
        // processors gives chunks of 125; 1001 pixels gives 126, and the last chunk is then
        // shorter.
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        // A new pool is created for each call and shut down below once every chunk has been
        // submitted.
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / nThreads / 30;

        // Each task gets one contiguous run of pixel indices. There are never more than nThreads
        // tasks, and there are fewer when nPixels is small: 5 pixels on 8 processors gives chunks
        // of 1 and only 5 tasks.
        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            // The end is clamped to nPixels. With 1001 pixels in chunks of 126, the eighth chunk
            // covers indices 882 to 1000.
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            // The anonymous Thread is used only as a Runnable. It is handed to the pool, which
            // calls its run method on one of the pool's own threads.
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    // These counters are local to the task, so tasks share no progress state. Only
                    // the read-only input and the output set are shared.
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            // Pixel index to coordinates: with nCols 4 and nRows 3, pixelsPerSlice
                            // is 12, so pixel 17 gives x = 17 % 4 = 1, y = (17 % 12) / 4 = 1 and z
                            // = 17 / 12 = 1.
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            // In verbose mode every task prints a dot on each row it enters, so
                            // dots from different tasks can interleave. A task starting mid-volume
                            // prints one on its first pixel, because its lastReportedRow starts at
                            // 0.
                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            // Counts hits, but the loops stop at the first hit, so nTrue is only
                            // ever 0 or 1.
                            int nTrue = 0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                // The boundary condition maps an out-of-range coordinate to a
                                // replacement index. Any result still outside [0, nSlices) is
                                // skipped, so that neighbour adds nothing; the same holds for rows
                                // and columns below.
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                // Offset of the neighbour's slice in the flat array; the row
                                // offset is added below, and the column index last.
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // The weight is tested first, so data.get is only called
                                        // under nonzero weights. Zero weights give the kernel its
                                        // shape.
                                        if (weights[kernelZIndex][kernelYIndex][kernelXIndex] != 0.0f &&
                                            data.get(ptr + xIndex))
                                        {
                                            nTrue++;
                                            // Leaves the x loop at the first set neighbour; the
                                            // two nTrue checks below then leave the y and z loops,
                                            // so no further neighbours are read for this pixel.
                                            break;
                                        }
                                    } // kernelXIndex
                                    if (nTrue > 0)
                                        break;
                                } // kernelYIndex
                                if (nTrue > 0)
                                    break;
                            } // kernelZIndex
                            // The new set starts empty, so pixels with no hit stay clear and only
                            // hits need a write.
                            if (nTrue > 0)
                                filteredData.set(pixel);
                        } // pixel
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            // ErrorConsole.INSTANCE is registered as the uncaught-exception handler on the Thread
            // object before it is submitted.
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            // Submitting queues the task; the pool runs at most nThreads tasks at a time.
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        // awaitTermination returns once every task has finished or ten minutes have passed,
        // whichever comes first.
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            // If the calling thread is interrupted while waiting, this becomes a
            // CancelledException. The pool is already shut down, so no new tasks start, but tasks
            // that are running are not stopped here.
            throw new CancelledException("interrupted");
        }

        // Tasks swallow their own CancelledException, so cancellation is detected here. Throwing
        // before the copy-back leaves data exactly as it was passed in.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original bit set with the new image
        data.clear();
        // Clearing and then OR-ing with the result makes data hold exactly the filtered bits while
        // keeping the caller's object.
        data.or(filteredData); // mimic data=filteredData
    }

    @Override
    public void filterInPlaceByte(final byte[] data,
                                  final int nCols,
                                  final int nRows,
                                  final int nSlices,
                                  final MonitorWorker worker,
                                  final boolean verbose)
            throws CancelledException
    {
        // Uses the same layout, chunking, progress polling and cancellation handling as the binary
        // filter. Only the per-pixel weighted sum and its cast back to byte differ.
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        // A length mismatch throws before any allocation or thread start.
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // A separate buffer, as in the binary filter, so every sum reads unfiltered neighbours.
        final byte[] filteredData = new byte[nPixels];

        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        // Contiguous chunks of pixel indices, one task each, with the last chunk clamped at
        // nPixels.
        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            // The sum is kept in double across the whole neighbourhood, so a large
                            // kernel does not pile up rounding in a narrow type.
                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // Bytes are used as signed values from -128 to 127. A byte
                                        // times a float weight is computed in float and then added
                                        // to the double total.
                                        total += data[ptr + xIndex] * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // Java narrows double to byte through int: the fraction is dropped
                            // toward zero and only the low eight bits are kept. A total of -3.9
                            // becomes -3, and 200.7 becomes 200, stored as -56.
                            filteredData[pixel] = (byte)total;
                        }
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        // A cancelled run throws here, before the copy-back, so data keeps its input values.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original byte array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i];
    } // filterInPlaceByte

    /**
     * Same scheme as the signed byte filter, but each byte is read and written as an unsigned
     * value from 0 to 255.
     */
    @Override
    public void filterInPlaceUByte(final byte[] data,
                                   final int nCols,
                                   final int nRows,
                                   final int nSlices,
                                   final MonitorWorker worker,
                                   final boolean verbose)
            throws CancelledException
    {
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // A separate buffer, so each neighbourhood sum reads unfiltered input.
        final byte[] filteredData = new byte[nPixels];

        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // Masking with 0xFF turns the signed byte into its
                                        // unsigned value, so a stored -1 counts as 255 in the sum.
                                        total += (0xFF & data[ptr + xIndex]) * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // (long)total drops the fraction toward zero, and the mask keeps the
                            // low eight bits. 300.0 therefore becomes 300 & 0xFF = 44, and -1.0
                            // becomes 255. Results outside 0..255 wrap around rather than stopping
                            // at the limits.
                            filteredData[pixel] = (byte)(0xFF & (long)total);
                        }
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original byte array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i];
    } // filterInPlaceUByte

    /**
     * Same scheme as the byte filters for signed 16-bit data, with values from -32768 to 32767.
     */
    @Override
    public void filterInPlaceShort(final short[] data,
                                   final int nCols,
                                   final int nRows,
                                   final int nSlices,
                                   final MonitorWorker worker,
                                   final boolean verbose)
            throws CancelledException
    {
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // A separate buffer, so every sum reads unfiltered neighbours.
        final short[] filteredData = new short[nPixels];

        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // A short times a float weight is computed in float and
                                        // then added to the double total.
                                        total += data[ptr + xIndex] * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // Narrowing goes through int and keeps the low 16 bits: a total of
                            // 40000.0 becomes int 40000 and is stored as -25536.
                            filteredData[pixel] = (short)total;
                        }
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        // A cancelled run throws before the copy-back, so the caller's array is unchanged.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original short array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i];
    } // filterInPlaceShort

    /**
     * Same scheme for unsigned 16-bit data, where each short holds a value from 0 to 65535.
     */
    @Override
    public void filterInPlaceUShort(final short[] data,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    final MonitorWorker worker,
                                    final boolean verbose)
            throws CancelledException
    {
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // A separate buffer, so each sum reads unfiltered neighbours.
        final short[] filteredData = new short[nPixels];

        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // Masking with 0xFFFF gives the unsigned value, so a
                                        // stored -1 counts as 65535.
                                        total += (0xFFFF & data[ptr + xIndex]) * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // The fraction is dropped toward zero and then the low 16 bits are
                            // kept, so 70000.0 wraps to 70000 - 65536 = 4464 and -1.0 becomes
                            // 65535.
                            filteredData[pixel] = (short)(0xFFFF & (long)total);
                        }
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        // Cancellation is checked after the wait and before the copy-back, so a cancelled run
        // changes nothing.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i]; // mimic data=filteredData

    } // filterInPlaceUShort

    /**
     * Same scheme for signed 32-bit data.
     */
    @Override
    public void filterInPlaceInt(final int[] data,
                                 final int nCols,
                                 final int nRows,
                                 final int nSlices,
                                 final MonitorWorker worker,
                                 final boolean verbose)
            throws CancelledException
    {
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // A separate buffer, so every sum reads unfiltered neighbours.
        final int[] filteredData = new int[nPixels];

        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // An int times a float weight is computed in float, so
                                        // pixel values beyond about 16.7 million (2 to the 24th)
                                        // may be rounded before they are added to the double
                                        // total.
                                        total += data[ptr + xIndex] * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // Java's double-to-int cast drops the fraction and saturates: totals
                            // above Integer.MAX_VALUE give MAX_VALUE, totals below MIN_VALUE give
                            // MIN_VALUE, and NaN gives 0.
                            filteredData[pixel] = (int)total;
                        }
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        // A cancelled run throws here, leaving data as it was.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i]; // mimic data=filteredData

    } // filterInPlaceInt

    /**
     * Same scheme for unsigned 32-bit data, where each int holds a value from 0 to 4294967295.
     */
    @Override
    public void filterInPlaceUInt(final int[] data,
                                  final int nCols,
                                  final int nRows,
                                  final int nSlices,
                                  final MonitorWorker worker,
                                  final boolean verbose)
            throws CancelledException
    {
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // A separate buffer, so each sum reads unfiltered neighbours.
        final int[] filteredData = new int[nPixels];

        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // Widening to long and masking with 0xFFFFFFFFL gives the
                                        // unsigned value, so a stored -1 counts as 4294967295. The
                                        // product with the float weight is computed in float.
                                        total += (0xFFFFFFFFL & (long)data[ptr + xIndex]) * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // The int literal 0xFFFFFFFF widens to a long with all 64 bits set, so
                            // this mask leaves the value as it is. The (int) cast alone keeps the
                            // low 32 bits: 4294967295.0 becomes long 4294967295 and is stored as
                            // the bit pattern of -1.
                            filteredData[pixel] = (int)(0xFFFFFFFF & (long)total);
                        }
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        // A cancelled run throws before the copy-back, so data keeps its input values.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i]; // mimic data=filteredData

    } // filterInPlaceUInt

    /**
     * Same scheme for 64-bit signed data.
     */
    @Override
    public void filterInPlaceLong(final long[] data,
                                  final int nCols,
                                  final int nRows,
                                  final int nSlices,
                                  final MonitorWorker worker,
                                  final boolean verbose)
            throws CancelledException
    {
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // A separate buffer, so every sum reads unfiltered neighbours.
        final long[] filteredData = new long[nPixels];

        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // A long times a float weight is computed in float, so
                                        // large pixel values lose low-order digits before they
                                        // reach the double total.
                                        total += data[ptr + xIndex] * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // Java's double-to-long cast drops the fraction and saturates at
                            // Long.MIN_VALUE and Long.MAX_VALUE.
                            filteredData[pixel] = (long)total;
                        }
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        // Cancellation is checked after the wait and before the copy-back.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i]; // mimic data=filteredData

    } // filterInPlaceLong

    /**
     * Filters the whole volume by passing the full column, row and slice ranges to the private
     * worker.
     */
    @Override
    public void filterInPlaceFloat(final float[] data,
                                   final int nCols,
                                   final int nRows,
                                   final int nSlices,
                                   final MonitorWorker worker,
                                   final boolean verbose)
    {
        try
        {
            // With minimum 0 and maximum n, the band below reaches half a kernel past both ends
            // and is clamped back to 0 and n, so every pixel is filtered.
            this.filterInPlaceFloat(data, 0, nCols, 0, nRows, 0, nSlices, nCols, nRows, nSlices, worker, verbose);
        }
        catch (CancelledException e)
        {
            // pass the cancellation on without declaring it
            throw sneakyThrow(e);
        }
    }

    /**
     * Filters only columns minColToFilter to maxColToFilter - 1, and likewise rows and slices,
     * plus a band half a kernel wide around them, with no worker and no progress output. The
     * maximum bounds are exclusive because the worker skips any coordinate at or above them.
     */
    public void filterInPlaceFloat(final float[] data,
                                   final int minColToFilter,
                                   final int maxColToFilter,
                                   final int minRowToFilter,
                                   final int maxRowToFilter,
                                   final int minSliceToFilter,
                                   final int maxSliceToFilter,
                                   final int nCols,
                                   final int nRows,
                                   final int nSlices)
    {
        try
        {
            // Passing a null worker means no progress polling and no worker cancellation check,
            // and false means no verbose output.
            this.filterInPlaceFloat(data,
                                    minColToFilter, maxColToFilter,
                                    minRowToFilter, maxRowToFilter,
                                    minSliceToFilter, maxSliceToFilter,
                                    nCols, nRows, nSlices,
                                    (MonitorWorker)null, false);
        }
        catch (CancelledException e)
        {
            // With a null worker, cancellation is not expected. An interrupted wait still
            // surfaces here, so it is passed on without declaring it.
            throw sneakyThrow(e);
        }
    }

    /**
     * The float worker differs from the other typed filters in three ways. It filters only a box
     * plus a surrounding band, it removes NaNs from data before summing, and it deals pixels out
     * round-robin rather than in contiguous chunks.
     */
    private void filterInPlaceFloat(final float[] data,
                                    final int minColToFilter,
                                    final int maxColToFilter,
                                    final int minRowToFilter,
                                    final int maxRowToFilter,
                                    final int minSliceToFilter,
                                    final int maxSliceToFilter,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    final MonitorWorker worker,
                                    final boolean verbose)
            throws CancelledException
    {
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;

        // if filtering a selection, also filter a surrounding band of pixels
        final int minCol = minColToFilter - nKernelCols / 2;
        // With minColToFilter 10, maxColToFilter 20 and a 5-column kernel, the band runs from 8 up
        // to 22 exclusive, so columns 8 to 21 are computed.
        final int maxCol = maxColToFilter + nKernelCols / 2;
        final int minRow = minRowToFilter - nKernelRows / 2;
        final int maxRow = maxRowToFilter + nKernelRows / 2;
        final int minSlice = minSliceToFilter - nKernelSlices / 2;
        final int maxSlice = maxSliceToFilter + nKernelSlices / 2;
        // Clamping keeps the band inside the volume. A box starting at column 1 under a 5-column
        // kernel gives minCol -1, which becomes 0; maxC stops at nCols because the maximum is
        // exclusive.
        final int minC = minCol < 0 ? 0 : minCol;
        final int maxC = maxCol > nCols ? nCols : maxCol;
        final int minR = minRow < 0 ? 0 : minRow;
        final int maxR = maxRow > nRows ? nRows : maxRow;
        final int minS = minSlice < 0 ? 0 : minSlice;
        final int maxS = maxSlice > nSlices ? nSlices : maxSlice;

        // The length is checked before the output copy and the NaN removal, so a mismatch leaves
        // data untouched.
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // Pixels outside the band are never written here, so they keep their input values. The
        // copy-back covers every pixel, so they come back to data as they were.
        final float[] filteredData = Arrays.copyOf(data, nPixels);

        // remove NaNs from the input data, so that they don't create filtered NaNs.
        SpatialFilter.removeNaNs(data, nCols, nRows, nSlices,
                Math.max(Math.max(halfKernelCols, halfKernelRows), halfKernelSlices),
                this.bc,
                worker, verbose);

        // filteredData was copied before the NaN removal above. Pixels outside the band therefore
        // return to data with their values from before that removal, NaNs included, because the
        // copy-back overwrites every pixel.
        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        // One task per processor, each starting at its own index. nThreads is final here because
        // the task reads it as its stride.
        for (int thread = 0; thread < nThreads; thread++)
        {
            final int start = thread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        // Round-robin split: with 4 tasks, task 1 handles pixels 1, 5, 9 and so
                        // on. Pixels of a small box are then shared across all tasks, where
                        // contiguous chunks would leave most tasks with nothing inside the box.
                        for (int pixel = start; pixel < nPixels; pixel += nThreads)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // Pixels outside the band are skipped before any progress or verbose
                            // handling, so those steps only happen for pixels that are actually
                            // filtered.
                            if (x < minC || x >= maxC ||
                                y < minR || y >= maxR ||
                                z < minS || z >= maxS)
                                continue;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                // Only task 0 polls the worker. Its stride still crosses every row
                                // inside the band, so the poll runs about once per row.
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // A float times a float is computed in float; the running
                                        // total stays in double.
                                        total += data[ptr + xIndex] * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // The double sum is rounded to the nearest float. Every pixel inside
                            // the band is written, so none keeps its copied input value.
                            filteredData[pixel] = (float)total;
                        }
                    }
                    catch (CancelledException e)
                    {
                        // do nothing
                    }
                    catch (Throwable t)
                    {
                        // Any other error inside a task prints its stack trace and ends the whole
                        // JVM with the INTERNAL_ERROR exit status, so it never reaches the wait
                        // below.
                        t.printStackTrace();
                        System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
                    }
                }
            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        // A cancelled run throws before the copy-back, so data keeps its values apart from
        // whatever the NaN removal did.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i]; // mimic data=filteredData
    } // filterInPlaceFloat(float[],int,int,int,int,int,int,int,int,int,MonitorWorker,boolean)

    /**
     * Same contiguous-chunk scheme as the integer filters for double data, with NaN removal run
     * before summing.
     */
    @Override
    public void filterInPlaceDouble(final double[] data,
                                    final int nCols,
                                    final int nRows,
                                    final int nSlices,
                                    final MonitorWorker worker,
                                    final boolean verbose)
            throws CancelledException
    {
        final int nKernelCols = this.getNKernelCols();
        final int nKernelRows = this.getNKernelRows();
        final int nKernelSlices = this.getNKernelSlices();
        final int halfKernelCols = nKernelCols / 2;
        final int halfKernelRows = nKernelRows / 2;
        final int halfKernelSlices = nKernelSlices / 2;

        final int pixelsPerSlice = nRows * nCols;
        final int nPixels = pixelsPerSlice * nSlices;
        if (nPixels != data.length)
            throw new IllegalArgumentException("mismatched number of columns/rows/slices");

        // A new zeroed buffer is enough here because every pixel in [0, nPixels) falls in some
        // chunk and is written.
        final double[] filteredData = new double[nPixels];

        // remove NaNs from the input data, so that they don't create filtered NaNs.
        SpatialFilter.removeNaNs(data, nCols, nRows, nSlices,
                Math.max(Math.max(halfKernelCols, halfKernelRows), halfKernelSlices),
                this.bc,
                worker, verbose);

        final int nThreads = Runtime.getRuntime().availableProcessors();
        int nPixelsPerThread = (int)Math.ceil((double)nPixels / nThreads);
        ExecutorService threadExecutor = Executors.newFixedThreadPool(nThreads);
        final int cancellationInterval = nPixels / 30;

        for (int thread = 0; thread < nPixels; thread += nPixelsPerThread)
        {
            final int start = thread;
            final int end = start + nPixelsPerThread > nPixels ? nPixels : start + nPixelsPerThread;
            Thread singleExecution = new Thread()
            {
                public void run()
                {
                    int lastRow = 0;
                    int cancellationProgress = 0;
                    int lastReportedRow = 0;
                    try
                    {
                        for (int pixel = start; pixel < end; pixel++)
                        {
                            int x = pixel % nCols;
                            int y = (pixel % pixelsPerSlice) / nCols;
                            int z = pixel / pixelsPerSlice;

                            // report progress if this is the first thread and we're about a new row
                            if (start == 0 && worker != null && pixel / nCols > lastRow)
                            {
                                worker.checkCancelled(Integer.valueOf(cancellationProgress));
                                lastRow = pixel / nCols; // update last row identifier
                                cancellationProgress++;
                            }

                            if (verbose)
                                if (pixel / nCols > lastReportedRow)
                                {
                                    System.out.print(".");
                                    lastReportedRow = pixel / nCols;
                                }

                            double total = 0.0;
                            for (int kernelZIndex = 0; kernelZIndex < nKernelSlices; kernelZIndex++)
                            {
                                int zIndex = bc.getIndex(z + kernelZIndex - halfKernelSlices, nSlices);
                                if (zIndex < 0 || zIndex >= nSlices)
                                    continue;
                                int zPtr = zIndex * pixelsPerSlice;
                                for (int kernelYIndex = 0; kernelYIndex < nKernelRows; kernelYIndex++)
                                {
                                    int yIndex = bc.getIndex(y + kernelYIndex - halfKernelRows, nRows);
                                    if (yIndex < 0 || yIndex >= nRows)
                                        continue;
                                    int yPtr = yIndex * nCols;
                                    int ptr = zPtr + yPtr;
                                    for (int kernelXIndex = 0; kernelXIndex < nKernelCols; kernelXIndex++)
                                    {
                                        int xIndex = bc.getIndex(x + kernelXIndex - halfKernelCols, nCols);
                                        if (xIndex < 0 || xIndex >= nCols)
                                            continue;
                                        // Double data times a float weight is computed in double,
                                        // so no float rounding enters the products.
                                        total += data[ptr + xIndex] * weights[kernelZIndex][kernelYIndex][kernelXIndex];
                                    }
                                }
                            }
                            // Stored without a cast, as the result is already double.
                            filteredData[pixel] = total;
                        }
                    } // try for cancellation
                    catch (CancelledException c)
                    {
                        // do nothing
                    }
                } // run()

            }; // Thread
            singleExecution.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            threadExecutor.submit(singleExecution); // Send thread for execution

        } // thread

        // wait for them to terminate
        threadExecutor.shutdown(); // Disable new tasks from being submitted
        try
        {
            threadExecutor.awaitTermination(10, TimeUnit.MINUTES); // Wait for existing tasks to terminate. Time-out after 10 minutes.
        }
        catch (InterruptedException e)
        {
            throw new CancelledException("interrupted");
        }

        // Cancellation is checked after the wait and before the copy-back, so a cancelled run
        // returns data unchanged.
        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException("filter cancelled");

        // populate the original array with the new image
        for (int i = 0; i < nPixels; i++)
            data[i] = filteredData[i]; // mimic data=filteredData
    } // filterInPlaceDouble

    /**
     * Create a {@link WritableImage} containing the image represented by this kernel.
     *
     * @param imageClass the type of image to create.
     * @return an image of the given type holding the weights of this kernel.
     * @throws IOException           if the image cannot be created.
     * @throws UNCException          if a UNC image cannot be created.
     * @throws InternalError         if <code>imageClass</code> is not a supported image type.
     */
    public WritableImage toImage(Class<? extends WritableImage> imageClass)
            throws IOException, UNCException
    {
        // Each supported class is built with the kernel's sizes. UNCImage takes [slices, rows,
        // cols], while the others take columns, rows and slices in that order, followed by a
        // fourth extent of 1. Analyze and NIFTI-1 sizes are cast to short.
        WritableImage image;
        if (imageClass == UNCImage.class)
            image = new UNCImage(UNCPixFormat.REAL, 3, new int[]{this.weights.length, this.weights[0].length, this.weights[0][0].length});
        else if (imageClass == NIFTI2Image.class)
            image = new NIFTI2Image(this.weights[0][0].length,
                                    this.weights[0].length,
                                    this.weights.length,
                                    1L,
                                    ANZPixFormat.FLOAT);
        else if (imageClass == NIFTIImage.class)
            image = new NIFTIImage((short)this.weights[0][0].length,
                                   (short)this.weights[0].length,
                                   (short)this.weights.length,
                                   (short)1,
                                   ANZPixFormat.FLOAT);
        else if (imageClass == Analyze75Image.class)
            image = new Analyze75Image((short)this.weights[0][0].length,
                                       (short)this.weights[0].length,
                                       (short)this.weights.length,
                                       (short)1,
                                       ANZPixFormat.FLOAT);
        else if (imageClass == DCMImage.class)
            try
            {
                // The DICOM image is built without a source image. A CancelledException cannot
                // come from a worker here, so it is turned into InternalError.
                image = new DCMImage((ReadableImage)null,
                                     this.weights[0][0].length,
                                     this.weights[0].length,
                                     this.weights.length,
                                     1,
                                     PixelDataType.FLOAT);
            }
            catch (CancelledException e)
            {
                // Wraps the checked exception so that the method declares only IOException and
                // UNCException.
                throw new InternalError("unexpected cancellation: " + e.getMessage());
            }
        else
            throw new InternalError(imageClass.toString() + " is not implemented");

        // Unit spacing on all three axes, so one voxel of the image stands for one kernel entry.
        image.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
        // The flattened weights are x-fastest, then rows, then slices, the same pixel layout the
        // filter methods use.
        image.putPix(this.getFlatKernelWeights(), true);

        // Any class not listed above throws InternalError. A null class also fails, on the
        // toString call.
        return image;
    } // toImage

    @Override
    public String toString()
    {
        // Sizes are printed as slices x rows x columns, and getSimpleName gives a subclass's own
        // name when called on a subclass.
        StringBuilder builder = new StringBuilder(this.getClass().getSimpleName() + " " +
                                          this.weights.length + "x" +
                                          this.weights[0].length + "x" +
                                          this.weights[0][0].length +
                                          " weights ");

        // Only columns are separated by commas. Rows and slices are simply placed side by side, so
        // a 1x2x2 kernel prints as [[[1.0,2.0][3.0,4.0]]].
        builder.append("[");
        for (int z = 0; z < this.weights.length; z++)
        {
            builder.append("[");
            for (int y = 0; y < this.weights[z].length; y++)
            {
                builder.append("[");
                for (int x = 0; x < this.weights[z][y].length; x++)
                {
                    // Float.toString prints the exact stored float, so 0.1f appears as 0.1 and 1/3
                    // appears as 0.33333334.
                    builder.append(Float.toString(this.weights[z][y][x]));
                    if (x != this.weights[z][y].length - 1)
                        builder.append(",");
                }
                builder.append("]");
            }
            builder.append("]");
        }
        builder.append("]");

        return builder.toString();
    }

    /**
     * Throw a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at each call site, so the compiler treats the throw as
        // unchecked. The cast is erased at run time, so the original CancelledException propagates
        // unchanged. The method never returns; its RuntimeException return type lets callers write
        // throw sneakyThrow(e), which marks the point as unreachable.
        throw (T) thrown;
    }
}

package com.velsavia.geom3d;

import com.velsavia.util.CancellableThread;

import java.nio.FloatBuffer;
import java.util.concurrent.CancellationException;

/**
 * Thread that sorts line indices into back-to-front order.
 */
class IndexedLineArray$IndexSorterThread extends Thread
    {
    /**
     * Created in run. stopMe cancels it if it exists; otherwise the stop flag ends the thread at
     * its next check.
     */
    private volatile CancellableParallelSorter sorter;

    final IndexedLineArray lineArray;

    /**
     * Kept by reference and published as lastTransformFB when the sort completes.
     */
    private final FloatBuffer transformFB;

    /**
     * Set by stopMe and polled between the steps of run.
     */
    private final CancellableThread.Flag stopFlag = new CancellableThread.Flag();

    /**
     * Constructor.
     *
     * @param lineArray      the LineArray to sort.
     * @param transformFloatBuffer  the transformation to apply.
     */
    IndexedLineArray$IndexSorterThread(final IndexedLineArray lineArray,
                                      final FloatBuffer transformFloatBuffer)
        {
        super();
        this.lineArray = lineArray;
        this.transformFB = transformFloatBuffer;
        }

    void stopMe()
        {
        this.stopFlag.set();
        if (this.sorter != null)
            this.sorter.cancel(true);
        }

    /**
     * Runs the thread.
     */
    @Override
    public void run()
        {
        // get the viewing direction from the transform
        final float[] viewpoint = new float[3];
        // OpenGL matrices are column-major, so elements 2, 6 and 10 form the z row of the rotation
        // part. Dotted with a vertex, they give eye-space z without the translation, which is the
        // same for every vertex and so does not change the order.
        viewpoint[0] = this.transformFB.get(2);
        viewpoint[1] = this.transformFB.get(6);
        viewpoint[2] = this.transformFB.get(10);

        final int nPrimitives = this.lineArray.vertexIndices.length / 2;
        final int[] sorted = new int[this.lineArray.vertexIndices.length];

        final IndexedLineArray$IndexSorterThread$ComparableLine[] comparableSurfaces = new IndexedLineArray$IndexSorterThread$ComparableLine[nPrimitives];
        // construct an array of lines which we can compare
        synchronized (this.lineArray.vertexIndices)
            {
            // Built while holding the index array's lock. Returning on stop leaves sortedIndices
            // and lastTransformFB unchanged.
            for (int i = 0; i < nPrimitives; i++)
                {
                comparableSurfaces[i] = new IndexedLineArray$IndexSorterThread$ComparableLine(this,
                                                                                              this.lineArray.vertexIndices,
                                                                                              2 * i,
                                                                                              2 * i + 1,
                                                                                              viewpoint);
                if (this.stopFlag.isSet())
                    return;
                }
            }

        // Now use a parallel sorter to sort indices based on line z values.
        this.sorter = new CancellableParallelSorter<IndexedLineArray$IndexSorterThread$ComparableLine>(comparableSurfaces);
        if (this.stopFlag.isSet())
            return;
        try
            {
            // A cancel from stopMe ends the sort with CancellationException, and the thread
            // returns without publishing.
            this.sorter.invoke();
            }
        catch (CancellationException ignored)
            {
            return;
            }

        // convert to a set of indices
        int idx = 0;
        // Lines go in ascending depth order, and each line keeps its two endpoints in their
        // original order.
        for (IndexedLineArray$IndexSorterThread$ComparableLine surface : comparableSurfaces)
            {
            sorted[idx++] = surface.idx1;
            sorted[idx++] = surface.idx2;

            if (this.stopFlag.isSet())
                return;
            }
        // publish the sorted indices and the transform they were sorted for
        synchronized (this.lineArray.sortedIndicesLock)
            {
            // Indices and transform are set together under the lock, so lastTransformFB names the
            // transform these indices were sorted for.
            this.lineArray.sortedIndices = sorted;
            this.lineArray.lastTransformFB = this.transformFB;
            }
        }

    }

package com.velsavia.geom3d;

/**
 * A line segment defined by a pair of vertex indices.
 * <p>
 * The object contains the depth of the line's first vertex along the viewing direction,
 * and can be compared with another such object based on that depth.
 */
class IndexedLineArray$IndexSorterThread$ComparableLine
    implements Comparable<IndexedLineArray$IndexSorterThread$ComparableLine>
    {
    // the z component of the first vertex in the vertices array, multiplied by the viewpoint vector
    final float z;

    final int idx1, idx2; // vertex indices of the line's end points

    final IndexedLineArray$IndexSorterThread sorterThread;

    /**
     * Construct an object that contains the pair of vertex indices of a line,
     * and the depth of its first vertex.
     *
     * @param sorterThread  the thread doing the sort.
     * @param vertexIndices the vertex indices (so we can get the first vertex from the line)
     * @param idx1          the position of the first vertex index in vertexIndices
     * @param idx2          the position of the second vertex index in vertexIndices
     * @param viewpoint     the viewpoint.
     */
    IndexedLineArray$IndexSorterThread$ComparableLine(final IndexedLineArray$IndexSorterThread sorterThread,
                                                      final int[] vertexIndices,
                                                      final int idx1,
                                                      final int idx2,
                                                      final float[] viewpoint)
        {
        this.sorterThread = sorterThread;
        // Absolute gets leave the shared vertex buffer's position unchanged.
        final float vert1x = sorterThread.lineArray.vertexBuffer.get(3 * vertexIndices[idx1] + 0);
        final float vert1y = sorterThread.lineArray.vertexBuffer.get(3 * vertexIndices[idx1] + 1);
        final float vert1z = sorterThread.lineArray.vertexBuffer.get(3 * vertexIndices[idx1] + 2);

        // Depth is the dot product of the first endpoint with the view direction, so vertex (1, 2,
        // 3) with direction (0, 0, 1) gives 3. The second endpoint is not used.
        this.z = vert1x * viewpoint[0] + vert1y * viewpoint[1] + vert1z * viewpoint[2];
        // Stores vertex numbers rather than positions, ready to copy into the sorted index list.
        this.idx1 = vertexIndices[idx1];
        this.idx2 = vertexIndices[idx2];
        }

    /**
     * Compare with another of this class.
     *
     * @return +1 if the z-component of this line is larger, -1 if it is smaller, or zero if they are equal.
     */
    @Override
    public int compareTo(final IndexedLineArray$IndexSorterThread$ComparableLine o)
        {
        // Orders by ascending depth, so lines with smaller z come first.
        if (this.z > o.z)
            return 1;
        else if (this.z < o.z)
            return -1;
        else
            return 0;
        }
    }

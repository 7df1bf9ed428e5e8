/*
 * Computes one slice of a cost gradient on its own thread, over the half-open voxel index range
 * [start, end). For each voxel that the mask admits, it forms a factor from the determinant of
 * that voxel's matrix, the owner's residual, scale and the owner's weight, then multiplies the
 * voxel's vector by it. The products go into the x, y and, for three dimensions, z arrays. Input
 * and output arrays are shared with the caller, but a worker writes only indices in its own range.
 */
package com.velsavia.apps.diffeoregister;

import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;

import org.jogamp.vecmath.Vector3f;

/**
 * A worker thread that calculates the cost gradient components for a range of voxels.
 */
class DeformationWorker extends Thread {
    final int start, end;
    final float[] mask;
    final float[][][] deformationFields;
    final int scale;
    final float[] xComponents;
    final Vector3f[] vectors;
    final float[] yComponents, zComponents;
    final RmsCost owner;

    DeformationWorker(RmsCost owner, int start, int end, float[] mask, float[][][] deformationFields, int scale, float[] xComponents, Vector3f[] vectors, float[] yComponents, float[] zComponents) {
        this.owner = owner;
        this.start = start;
        this.end = end;
        this.mask = mask;
        this.deformationFields = deformationFields;
        this.scale = scale;
        this.xComponents = xComponents;
        this.vectors = vectors;
        this.yComponents = yComponents;
        this.zComponents = zComponents;
    }

    @Override
    public void run() {
        try {
            for (int i = this.start; i < end; i++) {
                // A null mask admits every voxel. Skipped voxels keep whatever values the output
                // arrays already held.
                if (mask == null || mask[i] > 0.5f) {
                    {
                        // Example: determinant 2, residual 0.5, scale 1, weight 4 gives 2 × 0.5 ×
                        // 1 / 4 = 0.25.
                        float dcost_dX = MatrixUtils.determinant(deformationFields[i]) * owner.residual[i] * scale / owner.weight;
                        xComponents[i] = dcost_dX * vectors[i].x;
                        yComponents[i] = dcost_dX * vectors[i].y;
                        if (owner.dimensions == 3)
                            zComponents[i] = dcost_dX * vectors[i].z;
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure is printed and ends this worker, and it is not rethrown, so voxels after
            // the failing one stay unwritten.
            e.printStackTrace();
        }
    }
}

package com.velsavia.distance;

import com.velsavia.util.BitSet;

import java.util.stream.IntStream;

/**
 * Distance transform, implemented in either 2D or 3D.
 * Distances are scaled with respect to the pixel spacing.
 */
public class DistanceTransform {

    /**
     * The value used if there is infinite distance between pixels.
     */
    private static final float INFINITY = 1E20F;

    /**
     * Transforms a mask to a distance map, in 3D.
     *
     * @param mask the mask volume.
     * @param w    width.
     * @param h    height.
     * @param d    depth (number of slices).
     * @param dx   voxel size in the x direction.
     * @param dy   voxel size in the y direction.
     * @param dz   voxel size in the z direction.
     * @return the distance map.
     */
    public static float[] distanceTransform3D(final BitSet mask,
                                              final int w,
                                              final int h,
                                              final int d,
                                              final float dx,
                                              final float dy,
                                              final float dz) {
        // Voxels are stored slice by slice, then row by row: index = slice*w*h + j*w + i. With w=4
        // and h=3, voxel (i=1, j=2, slice=1) is at 12+8+1 = 21. The product w*h*d must fit in an
        // int.
        final int stride = w * h;
        final float[] distanceMap = new float[w * h * d]; // the result

        // first stage - transform each slice in 2D
        for (int sliceIndex = 0; sliceIndex < d; sliceIndex++) {
            // Each slice takes the bits from sliceIndex*stride up to the next slice's start. The
            // 2D result holds squared distances, not distances.
            final float[] slice = transform2DFromMask(mask.get(sliceIndex * stride, (sliceIndex + 1) * stride),
                    w,
                    h,
                    dx,
                    dy);
            // copy the slice into the distance map
            int sliceStart = sliceIndex * stride;
            for (int j = 0; j < stride; j++)
                distanceMap[sliceStart + j] = slice[j];
        }

        // second stage - split over x
        IntStream.range(0, w)
                .parallel()
                .forEach(i -> {
                    // Each task owns one column i and writes only entries with that i, so no two
                    // tasks write the same element. The buffer is reused for every row j.
                    final float[] lineToTransform = new float[d];
                    for (int j = 0; j < h; j++) {
                        for (int sliceIndex = 0; sliceIndex < d; ++sliceIndex) {
                            lineToTransform[sliceIndex] = distanceMap[sliceIndex * stride + j * w + i];
                        }
                        // This runs on squared in-plane distances. Adding the z term before any
                        // square root is what combines the three axes correctly.
                        final float[] l1d = transform1D(lineToTransform, d, dz);
                        for (int sliceIndex = 0; sliceIndex < d; ++sliceIndex) {
                            distanceMap[sliceIndex * stride + j * w + i] = l1d[sliceIndex];
                        }
                    }
                });
        // third stage - split over all pixels
        IntStream.range(0, distanceMap.length)
                .parallel()
                .forEach(n -> {
                    // The square root is taken once, and only after all three axes have been
                    // combined.
                    distanceMap[n] = (float) Math.sqrt(distanceMap[n]);
                });
        return distanceMap;
    }

    /**
     * Transforms a mask in the x and y directions in 2D.
     *
     * @param mask   the pixels to transform.
     * @param w      pixel array width.
     * @param h      pixel array height.
     * @param dx     the pixel size in the x direction.
     * @param dy     the pixel size in the y direction.
     * @return the transformed pixels.
     */
    private static float[] transform2DFromMask(final BitSet mask,
                                               final int w,
                                               final int h,
                                               final float dx,
                                               final float dy) {
        // Pixels in the mask start at 0 and all others at INFINITY, both as squared values, so mask
        // pixels stay at 0.
        final float[] result = new float[w * h];
        // scan over x
        IntStream.range(0, w).parallel().forEach(i -> {
            float[] lines = new float[h];
            for (int j = 0; j < h; ++j) {
                lines[j] = mask.get(j * w + i) ? 0.0f : INFINITY;
            }
            final float[] l1d = transform1D(lines, h, dy);
            for (int j = 0; j < h; j++)
                result[j * w + i] = l1d[j];
        });
        // scan over y
        IntStream.range(0, h).parallel().forEach(j -> {
            // This pass reads the output of the column pass, so the two passes must stay in this
            // order.
            float[] lines = new float[w];
            for (int i = 0; i < w; ++i) {
                lines[i] = result[j * w + i];
            }
            final float[] l1d = transform1D(lines, w, dx);
            for (int i = 0; i < w; ++i)
                result[j * w + i] = l1d[i];
        });
        return result;
    }

    /**
     * Do the 1D transform in the x and y directions in 2D.
     *
     * @param pixels the pixels to transform.
     * @param w      pixel array width.
     * @param h      pixel array height.
     * @param dx     the pixel size in the x direction.
     * @param dy     the pixel size in the y direction.
     * @return the transformed pixels.
     */
    private static float[] transform2D(final float[] pixels,
                                       final int w,
                                       final int h,
                                       final float dx,
                                       final float dy) {
        final float[] result = new float[w * h];

        // scan over x
        IntStream.range(0, w).parallel().forEach(i -> {
            float[] lines = new float[h];
            for (int j = 0; j < h; ++j) {
                lines[j] = pixels[j * w + i];
            }
            final float[] l1d = transform1D(lines, h, dy);
            for (int j = 0; j < h; j++) {
                result[j * w + i] = l1d[j];
            }
        });

        // scan over y
        IntStream.range(0, h).parallel().forEach(j -> {
            final float[] lines = new float[w];
            for (int i = 0; i < w; ++i) {
                lines[i] = result[j * w + i];
            }
            final float[] l1d = transform1D(lines, w, dx);
            for (int i = 0; i < w; i++) {
                result[j * w + i] = l1d[i];
            }
        });
        return result;
    }

    /**
     * Do the 1D sequence transformation, from row.
     *
     * @param values  the pixel values to transform.
     * @param n       the number of pixels in the direction to transform.
     * @param spacing the voxel spacing.
     * @return transformed sequence, which is a distance transform.
     */
    private static float[] transform1D(final float[] values, final int n, final float spacing) {
        // Computes the lower envelope of parabolas centred on each sample, with height values[k].
        // The output is squared distance. n must be at least 1, because k[0] and z[1] are written
        // unconditionally. Example: values {0,255,255} with spacing 2 give {0,4,16}.
        final float[] transformedSequence = new float[n];

        // make a hypothetical paraboloid
        int[] k = new int[n];
        // There is one more boundary than parabolas, because z[counter + 1] is written with
        // counter up to n - 1.
        float[] z = new float[n + 1];
        int counter = 0;
        k[0] = 0;
        z[0] = -INFINITY;
        z[1] = INFINITY;   // we predict infinite distance away

        // find the location of the ridges on the grid.
        for (int i = 1; i <= n - 1; i++) {
            // This is where the parabola at i crosses the last kept one. Since k[counter] < i, the
            // divisor is always positive.
            float s = (values[i] + spacing * spacing * i * i - (values[k[counter]] + spacing * spacing * k[counter] * k[counter])) / (2 * spacing * spacing * (i - k[counter]));
            // Parabolas hidden by the new one are dropped until the crossing lies to the right of
            // the previous boundary. z[0] = -INFINITY stops this loop at index 0.
            while (s <= z[counter]) {
                counter--;
                s = (values[i] + spacing * spacing * i * i - (values[k[counter]] + spacing * spacing * k[counter] * k[counter])) / (2 * spacing * spacing * (i - k[counter]));
            }
            counter++;
            k[counter] = i;
            z[counter] = s;
            z[counter + 1] = INFINITY;
        }

        // fill the row with the distances
        int j = 0;
        // The spacing scales the offset (i - k)² here, as it scaled the crossing points found above.
        final float spacingSquared = spacing * spacing;
        for (int i = 0; i <= n - 1; i++) { // for each pixel in the line, find its distance
            while (z[j + 1] < i)
                j = j + 1;
            transformedSequence[i] = ((i - k[j]) * (i - k[j])) * spacingSquared + values[k[j]];
        }

        return transformedSequence;
    }
}

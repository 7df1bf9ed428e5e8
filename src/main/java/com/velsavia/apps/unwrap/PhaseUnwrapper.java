package com.velsavia.apps.unwrap;

import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.BitSet;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jogamp.vecmath.Point3i;

/**
 * Unwraps a phase map by splitting it into connected regions of equal quantised phase, then
 * shifting whole regions by multiples of 2π chosen from the phase differences along their shared
 * boundaries. The region with the greatest boundary weight is the reference and keeps its original
 * values.
 */
public class PhaseUnwrapper
{
    // number of face-adjacent neighbours of a voxel
    private static final int NEIGHBOUR_COUNT = 6;

    /*
     * Class variables.
     */
    private final int sliceSize;
    private final int volumeSize;
    private final int nCols;
    private final int nRows;
    private final float[] unwrapped;

    /**
     * Phase and mask are indexed column fastest, then row, then slice, and phase must hold at
     * least nCols*nRows*nSlices values. A null mask treats every voxel as valid. quantiseBySlice
     * unwraps each slice on its own, with no link between slices.
     */
    public PhaseUnwrapper(final float[] phase, final int nCols, final int nRows, final int nSlices, final BitSet mask,
                          final boolean labelPerSlice, final boolean quantiseBySlice, final boolean verbose)
    {
        this.nCols = nCols;
        this.nRows = nRows;
        this.sliceSize = this.nCols * this.nRows;
        this.volumeSize = this.sliceSize * nSlices;

        if (quantiseBySlice)
        {
            // create output array for all slices
            this.unwrapped = new float[this.volumeSize];

            // process each slice independently
            for (int slice = 0; slice < nSlices; ++slice)
            {
                if (verbose)
                    System.out.print("Unwrapping slice " + (slice + 1));

                // extract the phase and mask for this slice
                float[] slicePhase = Arrays.copyOfRange(phase, slice * this.sliceSize, (slice + 1) * this.sliceSize);
                BitSet sliceMask = null;
                if (mask != null)
                    sliceMask = mask.get(slice * this.sliceSize, (slice + 1) * this.sliceSize);
                // result not used
                quantisePhase(slicePhase, 1, 6, mask);

                // unwrap the regions for this slice
                float[] sliceUnwrapped = new PhaseUnwrapper(slicePhase, nCols, nRows, 1, sliceMask, false, false,
                                                            verbose).getUnwrapped();
                // Each slice result goes to its own offset, so slices never overlap in the output.
                PixelDataType.FLOAT.copyPixels(sliceUnwrapped, this.unwrapped, slice * this.sliceSize);
            }
        }
        else
        {
            if (verbose)
                System.out.print("Unwrapping ");

            int[] regions = null;

            // Per-slice labelling never grows a region across slices, but buildConstraints still
            // links slices through their shared faces.
            if (labelPerSlice)
            {
                // find unwrapping regions per slice
                regions = labelSlices(phase, nSlices, 6, mask);
            }
            else
            {
                // determine regions to unwrap across all slices
                regions = quantisePhase(phase, nSlices, 6, mask);
            }

            // do the unwrapping
            this.unwrapped = this.unwrapRegions(phase, regions, nSlices, verbose);
        }
    }

    /**
     * @return the unwrapped image pixel data, as floating-point array.
     */
    public float[] getUnwrapped()
    {
        return this.unwrapped;
    }

    /*
     * Quantise the signal in each slice independently and return integer-valued connected regions.
     */
    private int[] labelSlices(final float[] phase, final int nSlices, final int maxValue, final BitSet mask)
    {
        int[] result = new int[this.sliceSize * nSlices];
        int nRegions = 0;
        for (int slice = 0; slice < nSlices; ++slice)
        {
            float[] slicePhase = Arrays.copyOfRange(phase, slice * this.sliceSize, (slice + 1) * this.sliceSize);
            BitSet sliceMask = null;
            if (mask != null)
                sliceMask = mask.get(slice * this.sliceSize, (slice + 1) * this.sliceSize);
            int[] labels = quantisePhase(slicePhase, 1, maxValue, sliceMask);
            int nSliceRegions = 0;
            for (int i = 0; i < this.sliceSize; ++i)
                if (labels[i] > 0)
                {
                    if (labels[i] > nSliceRegions)
                        nSliceRegions = labels[i];
                    // The running offset keeps labels unique across slices. labelRegions numbers
                    // regions from 1 without gaps, so the slice maximum equals its region count.
                    // For example, slices with 3 and 2 regions get labels 1–3 and 4–5. Zero stays
                    // zero for masked voxels.
                    labels[i] += nRegions;
                }
            nRegions += nSliceRegions;
            for (int i = 0; i < this.sliceSize; ++i)
                result[slice * this.sliceSize + i] = labels[i];
        }

        return result;
    } // end of labelSlices()

    /*
     * Quantise the signal in phase, with a maximum value of maxValue, and return the connected regions.
     */
    int[] quantisePhase(final float[] phase, final int nSlices, final int maxValue, final BitSet mask)
    {
        // With maxValue 6, each step is π/3 ≈ 1.047 rad, and valid labels run from 1 to 6. Label 0
        // is left for masked voxels.
        float scaleFactor = (float) (Math.PI * 2.0D / ((double) maxValue)); // width in radians of one quantisation step

        int[] result = new int[phase.length]; // space for the regions
        int sliceSize = this.nCols * this.nRows;

        // Quantise the phase.
        for (int s = 0; s < nSlices; ++s)
        {
            int sliceStartIdx = s * sliceSize;

            for (int row = 0; row < this.nRows; ++row)
            {
                int rowStartIdx = sliceStartIdx + row * this.nCols;

                for (int col = 0; col < this.nCols; ++col)
                {
                    // value at current pixel, in range 1 to maxValue
                    int idx = rowStartIdx + col;
                    if (mask != null && !mask.get(idx))
                        result[idx] = 0; // not interested in masked out points
                    else
                    {
                        // For example, phase 0 gives π/(π/3) = 3, so label 4. Phase π gives 7,
                        // which is clamped to 6. Values below -π truncate toward zero and are
                        // clamped to 1, so out-of-range phases collapse onto the end labels.
                        int i = (int) ((phase[idx] + Math.PI) / scaleFactor) + 1;
                        if (i < 1)
                            i = 1; // cannot be less than 1
                        if (i > maxValue)
                            i = maxValue; // cannot be greater than maxValue
                        result[idx] = i;
                    }
                } // for col =...
            } // for row = ...
        } // for s =...

        // now do region growing
        result = labelRegions(result, nSlices);

        return result;

    } // end of quantisePhase()

    /*
     * Region growing to set up the regions. The labels array input should contain at each
     * position in the 3D volume the quantised phase (or zero if phase data is invalid).
     * Each connected region of constant phase label is set to include a different integer at every point.
     */
    int[] labelRegions(final int[] labels, final int nSlices)
    {
        int sliceSize = this.nCols * this.nRows;
        int[] result = new int[sliceSize * nSlices];

        int currRegion = 1; // region currently being grown - zero is reserved for invalid data

        // Loop over all the labels (phase values) in the image, and label each region
        // as a new index. NB we don't actually check against maxValue,
        // in case we have non-contiguous labels for some reason.
        for (int s = 0; s < nSlices; ++s)
            for (int row = 0; row < this.nRows; ++row)
                for (int col = 0; col < this.nCols; ++col)
                {
                    int idx = s * sliceSize + row * this.nCols + col;
                    // Only valid voxels not yet in a region seed a fill, so each region is grown
                    // exactly once.
                    if (labels[idx] != 0 && result[idx] == 0)
                    {
                        List<Point3i> points = new ArrayList<>(4);
                        points.add(new Point3i(col, row, s));
                        // Breadth-first fill: points is used as a FIFO queue until the region has
                        // no unvisited neighbours.
                        while (!points.isEmpty())
                        {
                            growRegion(points.remove(0), labels, result, currRegion, nSlices, points);
                        }

                        // Region numbers are consecutive from 1 in scan order, and labelSlices
                        // relies on the highest one being the count.
                        ++currRegion;
                    } // grow it
                }

        return result;

    } // end of labelRegions()

    /*
     * Grow the region from the given point and mark the pixels with currRegion.
     */
    private void growRegion(final Point3i point, final int[] labels, final int[] regions,
                            final int currRegion, final int nSlices, final List<Point3i> points)
    {
        // label starting pixel with region
        int sliceSize = this.nCols * this.nRows;
        int idx = (point.z * sliceSize) + (point.y * this.nCols) + point.x;
        regions[idx] = currRegion;

        int label = labels[idx];
        int sx = 0, sy = 0, sz = 0;

        // now test all the neighbours
        for (int k = 0; k < PhaseUnwrapper.NEIGHBOUR_COUNT; k++)
        {
            switch (k)
            {
                case 0:
                    sx = point.x;
                    sy = point.y;
                    sz = point.z - 1;
                    break;
                case 1:
                    sx = point.x;
                    sy = point.y;
                    sz = point.z + 1;
                    break;
                case 2:
                    sx = point.x;
                    sy = point.y - 1;
                    sz = point.z;
                    break;
                case 3:
                    sx = point.x;
                    sy = point.y + 1;
                    sz = point.z;
                    break;
                case 4:
                    sx = point.x - 1;
                    sy = point.y;
                    sz = point.z;
                    break;
                case 5:
                    sx = point.x + 1;
                    sy = point.y;
                    sz = point.z;
                    break;
            }

            if (sz < 0 || sz >= nSlices || sy < 0 || sy >= this.nRows || sx < 0 || sx >= this.nCols)
                continue; // don't go off the edge of the image

            idx = (sz * sliceSize) + (sy * this.nCols) + sx;

            // any of these neighbours that haven't been labeled and have the same value
            // as the current point are marked with the current region index and added to the list.
            if (labels[idx] == label && regions[idx] == 0)
            {
                // The voxel is marked when queued rather than when taken off the queue, so a voxel
                // reachable from two queued points is added only once. Only the six face
                // neighbours connect; diagonal contact does not.
                regions[idx] = currRegion;
                points.add(new Point3i(sx, sy, sz));
            }
        } // for k=...
    } // end of growRegion()

    private static int maxValue(final int[] data)
    {
        // Starting at 0 means an empty or all-zero array gives 0, that is, no valid region.
        int max = 0;
        for (int j : data)
            if (j > max)
                max = j;

        return max;
    }

    /*
     * Creates and returns the HashMap of region connections, indexed by RegionPair,
     * taking the region label and phase maps as inputs.
     */

    HashMap<RegionPair, EdgeConstraint> buildConstraints(final float[] phase, final int[] labels, final int nSlices)
    {
        float p1 = 0.0F;                     // phase at position zero in pairs of neighbouring points
        float p2 = 0.0F;                     // phase at position one in pairs of neighbouring points
        int r1 = 0;                        // region at position zero in pairs
        int r2 = 0;                        // region at position one in pairs
        EdgeConstraint edgeRT = null;      // Constraint between neighbouring regions

        // start with no constraints
        HashMap<RegionPair, EdgeConstraint> constraints = new HashMap<>();
        for (int sl = 0; sl < nSlices; sl++)
        {
            for (int row = 0; row < this.nRows; ++row)
                for (int col = 0; col < this.nCols; ++col)
                {
                    // loop through each point in slice
                    int idx = (sl * this.sliceSize) + (row * this.nCols) + col;
                    r1 = labels[idx];
                    p1 = phase[idx];                 // get region label and phase at this point

                    if (r1 != 0)
                    {             // not interested in invalid data
                        // now loop through the neighbouring directions, one point away
                        for (int k = 0; k < 3; k++)
                        {             // through each dimension
                            // Only the left, upper and previous-slice neighbours are checked, so
                            // each adjacent voxel pair is counted once, never twice.
                            r2 = 0;                  // will be set below if neighbour point exists

                            // get region label and phase at next-door neighbouring point in this direction
                            if (k == 0)
                            {
                                // look at point one pixel to the left
                                if (col > 0)
                                {            // make sure still inside region
                                    idx = (sl * this.sliceSize) + (row * this.nCols) + (col - 1);
                                    r2 = labels[idx];
                                    p2 = phase[idx];
                                }
                            }
                            else if (k == 1)
                            { // now look at point in row above
                                if (row > 0)
                                {
                                    idx = (sl * this.sliceSize) + ((row - 1) * this.nCols) + col;
                                    r2 = labels[idx];
                                    p2 = phase[idx];
                                }
                            }
                            else
                            { // now look at point in slice above
                                if (sl > 0)
                                {
                                    idx = ((sl - 1) * this.sliceSize) + (row * this.nCols) + col;
                                    r2 = labels[idx];
                                    p2 = phase[idx];
                                }
                            }

                            // Masked neighbours and pairs inside one region are skipped. When no
                            // neighbour exists, r2 stays 0 and p2 is not used.
                            if (r2 == 0 || r1 == r2)
                                continue;        // not at a region boundary - skip

                            // Constraints are per pair of regions not per pair of neighbouring points,
                            // so update the corresponding tally.
                            // first have to sort out the order of the region labels, lower label first
                            int lo = r1;
                            int hi = r2;
                            float pLo = p1;
                            float pHi = p2;
                            // Keys always hold the lower label first, and delta is oriented as the
                            // lower-label phase minus the higher-label phase. unwrapRegions relies
                            // on this when it flips signs.
                            if (hi < lo)
                            {
                                lo = r2;
                                hi = r1;
                                pLo = p2;
                                pHi = p1;
                            }
                            RegionPair regions = new RegionPair(this, lo, hi);
                            EdgeConstraint ec = constraints.get(regions);
                            if (ec != null)
                            {
                                // constraints exist between this pair of neighbouring regions.
                                edgeRT = ec;
                                // weight counts the voxel pairs on this boundary, and delta sums
                                // their phase differences. For example, three pairs differing by
                                // 0.5, 0.6 and 0.7 give weight 3 and delta 1.8.
                                edgeRT.weight += 1.0F;
                                edgeRT.delta += (pLo - pHi);
                                // find average delta later.
                            }
                            else
                            {
                                // first adjacent point between these two particular regions
                                EdgeConstraint newEdge = new EdgeConstraint(this, 0.0F, 1.0F, pLo - pHi, 0.0F);
                                // The first boundary pair between two regions starts the tally at
                                // weight one.
                                constraints.put(regions, newEdge);
                            }
                        } // for k = ...
                    } // if r1...
                } // for col ...
        } // for sl...

        // Calculate net EdgeConstraint values
        // because it is necessary to calculate the average delta
        // for neighbouring regions, the deltas need to be normalized.
        // Deltas were initially set to the sum of the differences of
        // neighbouring lines.
        Set<Map.Entry<RegionPair, EdgeConstraint>> entrySet = constraints.entrySet();
        for (Map.Entry<RegionPair, EdgeConstraint> entry : entrySet)
        {
            // This runs only after every boundary pair has been tallied. unwrapRegions then reads
            // shift and strength from these constraints.
            entry.getValue().normalise();
        }

        return constraints;
    } // end of buildConstraints()


    /*
     * This method can be called to unwrap the phase maps.  The labels array input should contain at each
     * position in the 3D volume the connected region label (or zero if phase data is invalid), as
     * returned by quantisePhase().
     */
    float[] unwrapRegions(final float[] phase, final int[] labels, final int nSlices, final boolean verbose)
    {
        RegionPair sc;                                     // Strongest Constraint
        int maxLabel = PhaseUnwrapper.maxValue(labels);    // maximum index of region labels in the map

        HashMap<RegionPair, EdgeConstraint> constraints = buildConstraints(phase, labels, nSlices);

        // Find the number of the largest region.
        // regionWeight array used to store cumulative weights for all shared boundaries
        // to find the largest region.
        float[] regionWeight = new float[maxLabel + 1];

        Set<Map.Entry<RegionPair, EdgeConstraint>> regionEntrySet = constraints.entrySet();
        for (Map.Entry<RegionPair, EdgeConstraint> stringEdgeConstraintEntry : regionEntrySet)
        {
            // loop through all the constraints on the shared boundaries.
            Map.Entry pairs = stringEdgeConstraintEntry;
            RegionPair key = (RegionPair) pairs.getKey();
            EdgeConstraint ec = (EdgeConstraint) pairs.getValue();    // constraints on one shared region boundary
            // Add on the positive weight
            regionWeight[key.regionA] += ec.weight;
            regionWeight[key.regionB] += ec.weight;
            // Weight is a good measure of size of shared boundary
        }
        // Now pick the largest region
        int largestIDX = 1;
        // The strict comparison keeps the lowest label on ties. With no constraints at all, region
        // 1 is the reference.
        for (int i = 1; i <= maxLabel; i++)
            if (regionWeight[i] > regionWeight[largestIDX])
                largestIDX = i;
        // NB It is possible for a region NOT to have a large boundary, e.g. if there are 3 separate regions and phase at
        // boundary of 1 and 2 unwrapping is impossible so they would not be assigned as adjacent regions.
        // IF phase at boundary of 1 and 3 is possible, THEN region 3 is unwrappable WRT region 1 but if 1 is the largest
        // region, can't be connected to it!

        // set up arrays to keep track of how regions rewire during unwrapping
        int[] regionParent = new int[maxLabel + 1];      // root region for each region
        // regionIncrement holds the number of 2π wraps applied to each region, before it is made
        // relative to the reference region.
        int[] regionIncrement = new int[maxLabel + 1];   // number of times each region is incremented

        for (int rg = 0; rg <= maxLabel; rg++)
        {
            regionParent[rg] = rg;                   // initially parent to self.
        }

        // Loop through the region pairs, finding the region pair with the strongest boundary constraints
        // and unwrap it.
        int loopcount = 0;                               // number of loops taken
        // Each pass removes the chosen pair and moves all of s's constraints onto r, so s drops
        // out of the map and the loop ends once every connected group has been merged.
        while (!constraints.isEmpty())
        {
            loopcount++;
            if (verbose && loopcount % 1000 == 1)
                System.out.print(".");
            // This is never null here, because the map is non-empty.
            sc = findStrongestConstraint(constraints);   // Pick the current strongest
            int r = sc.regionA;
            int s = sc.regionB;
            float delta_before, wt_before, delta_after, wt_after;

            // Now do the unwrapping

            // number of wraps to apply between the two regions
            int wrapChange = Math.round(constraints.get(sc).shift);

            // remove old constraint between the two regions that were linked
            constraints.remove(sc);
            // Need to update all pointers in which s points to r, and subtract the wrapChange in region r's regionIncrement
            for (int m = 1; m <= maxLabel; m++)
            {
                // Region s itself and every region already merged into s move under r and take the
                // same wrap change, so a merged group always shifts as one.
                if (regionParent[m] == s)
                {
                    regionParent[m] = r;
                    regionIncrement[m] -= wrapChange;
                }
            }

            // Next change all the other region pairs too!

            // Copy delta from ST to RT with sign change if s>t
            for (int t = 1; t <= maxLabel; t++)
            {

                // get ST edge constraint if it exists
                EdgeConstraint constraintST = constraints.get(new RegionPair(this, s, t));

                if (constraintST != null)
                {
                    EdgeConstraint constraintRT = constraints.get(new RegionPair(this, r, t));
                    // Stored deltas are lower label minus higher label. Flipping when s > t
                    // orients this one as s minus t, and delta_before below as r minus t, so the
                    // two can be added.
                    delta_after = constraintST.delta;

                    if (s > t)
                    {
                        delta_after = -delta_after;
                    }
                    wt_after = constraintST.weight;

                    delta_before = 0.0F;
                    wt_before = 0.0F;

                    if (constraintRT != null)
                    {
                        if (constraintRT == constraintST)
                        {
                            // this won't be the case as we're iterating
                            // through the constraints t which are different to s
                            System.err.println("ERROR!  constraintRT==constraintST");
                        }
                        delta_before = constraintRT.delta;
                        if (r > t)
                        {
                            // delta[r][t] has sign such that r>t, so multiply by -1
                            delta_before = -delta_before;
                        }
                        wt_before = constraintRT.weight;

                        // the old RT constraint is replaced below
                        constraints.remove(new RegionPair(this, r, t));
                    }
                    constraints.remove(new RegionPair(this, s, t));

                    // Moving s by wrapChange shifts each of the wt_after boundary differences by
                    // 2π·wrapChange. For example, wt_after 10 and wrapChange 1 subtract 20π ≈
                    // 62.83 from the summed delta, one full turn per boundary voxel pair.
                    float deltaRT = delta_before + delta_after - (float) (Math.PI * 2.0D * wt_after * wrapChange);
                    if (r > t)
                    {
                        // change back to desired sign
                        // so when delta is used again, it will have same sign.
                        deltaRT = -deltaRT;
                    }
                    // Weights add, so the merged r–t constraint counts the boundary voxel pairs of
                    // both former constraints and is re-normalised from the combined sums.
                    EdgeConstraint ec = new EdgeConstraint(this, 0.0F, wt_before + wt_after, deltaRT, 0.0F);
                    ec.normalise();
                    // Keys are always stored lower label first, matching buildConstraints, so
                    // later lookups and sign flips stay consistent.
                    if (r < t)  // constraintRT must be stored rt where r<t,
                    {           // so it can be got at again from the hashmap
                        constraints.put(new RegionPair(this, r, t), ec);
                    }
                    else
                    {
                        constraints.put(new RegionPair(this, t, r), ec);
                    }
                }
            } // for t = ...
        } // end of while constraints...

        // set increments relative to the largest region's
        int[] regionDelta = new int[maxLabel + 1];   // net change to edges array when unwrapping done
        // Offsets are taken relative to the reference region, so it keeps its original phase. For
        // example, increments of -1 for the reference and 1 for region n give n an offset of 2,
        // that is +4π.
        for (int n = 1; n <= maxLabel; n++)
            regionDelta[n] = regionIncrement[n] - regionIncrement[largestIDX];

        return applyOffsets(phase, labels, regionDelta, nSlices);
    } // end of unwrapRegions()

    /*
     * Takes the original phase map and the integer regions (from quantisePhase or just labelRegions)
     * and applies the offsets for each region (from unwrapRegions) to produce the unwrapped phase.
     */
    float[] applyOffsets(final float[] phase, final int[] labels, final int[] regionDelta, final int nSlices)
    {
        // copy to working arrays
        float[] result = Arrays.copyOf(phase, phase.length);
        int idx = 0;                                // index into phase arrays
        int sx = 0, sy = 0;
        // If the offset table is shorter than maxLabel, a plain copy is returned and masked voxels
        // are not zeroed.
        int maxLabel = PhaseUnwrapper.maxValue(labels);

        // check regionOffsets array is correct length
        if (regionDelta.length < maxLabel) return result;

        // do the offsetting
        for (int sl = 0; sl < nSlices; sl++)         // work over slices
        {
            for (sy = 0; sy < this.nRows; sy++)       // work over rows
                for (sx = 0; sx < this.nCols; sx++)    // and cols
                {
                    idx = (sl * this.sliceSize) + (sy * this.nCols) + sx;
                    int regionID = labels[idx];
                    if (regionID > 0)
                    {
                        // For example, an offset of -1 subtracts 2π ≈ 6.283 rad from every voxel
                        // of the region.
                        result[idx] = (float) (result[idx] + (Math.PI * 2.0D) * regionDelta[regionID]);
                    }
                    else
                    {
                        // out-of-mask points are set to zero
                        result[idx] = 0.0F;
                    }
                }
        }

        return result;

    } // end applyOffsets

    RegionPair findStrongestConstraint(final HashMap<RegionPair, EdgeConstraint> constraints)
    {
        // Callers in this class only call this with a non-empty map.
        if (constraints.isEmpty())
            return (RegionPair) null;

        Set<RegionPair> keys = constraints.keySet();
        // The lowest finite float, so any finite strength beats it.
        float max = -Float.MAX_VALUE;

        RegionPair topKey = null;
        // Ties go to the first key in HashMap iteration order, which is not defined.
        for (RegionPair key : keys)
        {
            EdgeConstraint c = constraints.get(key);
            if
            (c.strength > max)
            {
                max = c.strength;
                topKey = key;
            }
        }

        return topKey;
    } // end of findStrongestConstraint()


    /**
     * Arguments are a phase image, then a reference image with at least as many voxels. Voxels
     * whose reference value is at or above a tenth of the intensity returned for 0.98 are
     * unwrapped; the rest come out as zero. The result is written under the input name with prefix
     * "u".
     */
    public static void main(String[] argv)
    {
        final boolean verbose = true;

        try
        {
            ReadableImage fileImage = ImageUtils.getReadableImage(argv[0]);
            ReadableImage refImage = ImageUtils.getReadableImage(argv[1]);

            PixelDataType pdt = fileImage.getPresentationPixelDataType();

            // Non-float input stops with exit code -1 before any processing.
            if (pdt != PixelDataType.FLOAT)
            {
                System.err.println("ERROR: expected floating-point data type, got " + pdt);
                System.exit(-1);
            }

            int nCols = fileImage.getNCols();
            int nRows = fileImage.getNRows();
            int nSlices = fileImage.getNSlices();
            float[] phase = (float[]) fileImage.getPix(true);
            float[] snrPix = (float[]) refImage.getPix(true);
            float snrTopPerc = 0.98F;
            double snrThreshold = new Histogram(snrPix, PixelDataType.FLOAT).getCumulativeIntensity(snrTopPerc, true) / 10.0;
            System.out.println("Threshold=" + LocaleIndependentFormats.TWO_DP_FORMAT.format(snrThreshold));

            int volumeSize = nCols * nRows * nSlices;
            BitSet mask = null;

            mask = new BitSet(volumeSize);
            for (int i = 0; i < volumeSize; i++)
            {
                if (snrPix[i] >= snrThreshold)
                    mask.set(i);
            }

            Date start = new Date();
            // Regions are labelled per slice here and linked between slices through constraints.
            float[] unwrapped = new PhaseUnwrapper(phase, nCols, nRows, nSlices, mask, true, false, verbose).getUnwrapped();
            System.out.println("Unwrapping took " + (new Date().getTime() - start.getTime()) + " ms");

            refImage.close();
            // create output images - the same as the input images apart from the data
            WritableImage unwrappedImage = ImageUtils.getWritableImage(fileImage, PixelDataType.FLOAT);
            unwrappedImage.putPix(unwrapped, true);
            // write the images to disk
            unwrappedImage.write(ImageName.addPrefix(argv[0], "u"));
            fileImage.close();
            unwrappedImage.close();

        }
        catch (InvalidImageException | IOException e)
        {
            System.err.println("ERROR: " + e.getMessage());
            System.exit(-1);
        }
    }
} // end of class PhaseUnwrapper

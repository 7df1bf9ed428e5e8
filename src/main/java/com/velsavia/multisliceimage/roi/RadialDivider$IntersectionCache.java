package com.velsavia.multisliceimage.roi;

import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point2d;

/**
 * Caches, for one slice, the pieces of the dividing lines of a RadialDivider that lie within the annulus
 * that it divides.
 * <p>
 * The cache holds copies of the ROIs that it was worked out from, and is worked out again when the ROIs
 * differ. The RadialDivider drops its caches when its angle or number of segments changes.
 */
class RadialDivider$IntersectionCache
    {
        /**
         * The divider whose lines are cached.
         */
        private final RadialDivider divider;

        /**
         * The index of the slice, starting from 0.
         */
        private final int indexOfSlice;

        /**
         * Copies of the ROIs from which the intersections were worked out, or null if not yet worked out.
         */
        private List<ROI> cachedROIs = null;

        /**
         * For each segment, the pieces of its first dividing line that lie in the annulus.
         */
        private ROI[][] intersections = null;

        /**
         * Constructor.
         * @param divider the divider whose lines are cached.
         * @param indexOfSlice the index of the slice, starting from 0.
         */
        RadialDivider$IntersectionCache(final RadialDivider divider, final int indexOfSlice)
            {
            this.divider = divider;
            this.indexOfSlice = indexOfSlice;
            }

        /**
         * Gets the intersections of each dividing line of the divider with the annulus defined by a list of ROIs.
         * @param rois the ROIs that define the annulus.
         * @return for each segment, the ROIs (lines) where its dividing line crosses the annulus.
         */
        @SneakyThrows
        ROI[][] getIntersections(final List<ROI> rois)
            {
            if (this.intersections != null && rois.equals(this.cachedROIs))
                return this.intersections;

            // Getting the annulus stores the divider's centre for this slice in a new Position. The
            // Position already there is put back, since callers hold it to record where they drew.
            final RadialDivider$Position oldPosition =
                this.indexOfSlice < this.divider.positions.size() ? this.divider.positions.get(this.indexOfSlice) : null;
            final HollowROI h = this.divider.getHollowROI(rois.toArray(new ROI[0]), this.indexOfSlice);
            final Point2d centre = this.divider.positions.get(this.indexOfSlice).centre;
            if (oldPosition != null && oldPosition.centre.equals(centre))
                this.divider.positions.set(this.indexOfSlice, oldPosition);

            // Lines twice the maximum Feret diameter long reach out of the annulus wherever the centre lies within it.
            final double maxRadius = h.getFeret().getMax() * 2.0;
            final int nSegments = this.divider.getNSegments();
            final double tInc = (2.0 * Math.PI) / nSegments;
            final ROI[][] newIntersections = new ROI[nSegments][];
            for (int iSeg = 0; iSeg < nSegments; ++iSeg)
                {
                final double angle = this.divider.getTheta() + iSeg * tInc;
                final LineROI line = new LineROI(centre.getX(),
                                                 centre.getY(),
                                                 centre.getX() + maxRadius * StrictMath.cos(angle),
                                                 centre.getY() + maxRadius * StrictMath.sin(angle));
                final List<ROI> pieces = h.intersect(line);
                // A line that misses the annulus leaves a null entry, and the segment's line is not drawn.
                if (pieces != null && pieces.size() > 0)
                    newIntersections[iSeg] = pieces.toArray(new ROI[0]);
                }

            final List<ROI> copies = new ArrayList<>(rois.size());
            for (ROI roi : rois)
                copies.add(roi.getCopy());
            this.cachedROIs = copies;
            this.intersections = newIntersections;
            return this.intersections;
            }
    }

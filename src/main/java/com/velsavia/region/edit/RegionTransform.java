package com.velsavia.region.edit;

import java.awt.Rectangle;

/**
 * Maps one RegionValues to another for a region, optionally reading region data from the
 * given RegionSource.
 */
public interface RegionTransform {

    /**
     * Transforms a RegionValues, possibly using data from a RegionSource.
     * @param regionSource a source of region data.
     * @param replacementDims the dimensions of the region that the transform is being applied to.
     * @param input the RegionValues to transform.
     * @return the transformed RegionValues.
     */
    RegionValues apply(RegionSource regionSource, Rectangle replacementDims, RegionValues input);

}

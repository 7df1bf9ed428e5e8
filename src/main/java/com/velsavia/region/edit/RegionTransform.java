package com.velsavia.region.edit;

import java.awt.Rectangle;

/**
 * Maps one ThresholdExpression to another for a region, optionally reading region data from the
 * given RegionSource.
 */
public interface RegionTransform {

    /**
     * Transforms a ThresholdExpression, possibly using data from a RegionSource.
     * @param regionSource a source of region data.
     * @param replacementDims the dimensions of the region that the transform is being applied to.
     * @param input the ThresholdExpression to transform.
     * @return the transformed ThresholdExpression.
     */
    ThresholdExpression apply(RegionSource regionSource, Rectangle replacementDims, ThresholdExpression input);

}

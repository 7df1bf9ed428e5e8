package com.velsavia.apps.cest;

import com.velsavia.math.NotFittedException;

/**
 * Defines an interface for B0 offset/asymmetry analysis.
 */
public interface AsymmetryAnalysis {

    /**
     * Computes the asymmetry of a Z-spectrum.
     * @param spectrum the Z-spectrum.
     * @param s0 the S0 value.
     * @param b0Offset the B0 offset.
     * @return the asymmetry.
     * @throws NotFittedException if the spectrum cannot be fitted.
     */
    float[] computeAsymmetry(final float[] spectrum, float s0, float b0Offset) throws NotFittedException;

} // AsymmetryAnalysis interface

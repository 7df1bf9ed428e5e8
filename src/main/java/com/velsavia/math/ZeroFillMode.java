package com.velsavia.math;

/**
 * The mode to use for zero-filling Fourier-transformed images.
 */
public enum ZeroFillMode
{
    /** Fill at the start of the signal. */
    AT_START,

    /** Fill symmetrically at both ends of the signal. */
    SYMMETRICALLY,

    /** Fill at the end of the signal. */
    AT_END;
}

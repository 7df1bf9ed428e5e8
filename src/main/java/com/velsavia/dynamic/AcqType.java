package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

/**
 * The type of ASL acquisition used to acquire a DynamicImage.
 *
 */
enum AcqType {
    /**
     * pCASL acquisition (ASL only)
     */
    PCASL("Pseudo-continuous ASL (PCASL)", 0.85F),
    /**
     * PASL acquisition (ASL only)
     */
    PASL("QUIPSS II Pulsed ASL (PASL)", 0.98F);

    private final String descr;

    private final float defaultAlpha;

    /**
     * Constructor.
     *
     * @param descr a description that could be used for display purposes
     * @param defaultAlpha the default labelling efficiency for this acquisition
     */
    AcqType(String descr, float defaultAlpha) {
        this.descr = descr;
        this.defaultAlpha = defaultAlpha;
    }

    /**
     * Get instance of AcqType.
     *
     * @param s name or description of the requested AcqType (matched ignoring case).
     *
     * @return instance of AcqType
     *
     * @throws InvalidArgumentException if couldn't get instance of AcqType from input s
     */
    static AcqType getInstance(final String s) throws InvalidArgumentException {
        // Matches either the enum constant name or the display description, so the string produced
        // by toString() maps back to the same constant. A null input matches neither and ends in
        // the exception.
        for (AcqType type : AcqType.values()) {
            if (type.name().equalsIgnoreCase(s) || type.descr.equalsIgnoreCase(s)) {
                return type;
            }
        }
        throw new InvalidArgumentException("unrecognised AcqType: " + s);
    }

    /**
     * This is only a default labelling efficiency, for example 0.85 for PCASL and 0.98 for PASL.
     */
    float getDefaultAlpha() {
        return this.defaultAlpha;
    }

    @Override
    public String toString() {
        return this.descr;
    }
}

package com.velsavia.dicom;

/**
 * The colour handling to apply when compressed DICOM pixel data are decoded, following the
 * Photometric Interpretation (0028,0004) of the image.
 *
 */
public enum DecodeOptions
{
    /**
     * Decode the samples as they are stored.
     */
    NONE,
    /**
     * Full-range YCbCr samples, converted to RGB.
     */
    YBR_FULL,
    /**
     * Full-range YCbCr samples with horizontally subsampled chrominance, converted to RGB.
     */
    YBR_FULL_422,
    /**
     * Partial-range YCbCr samples with horizontally subsampled chrominance, converted to RGB.
     */
    YBR_PARTIAL_422,
    /**
     * Partial-range YCbCr samples with subsampled chrominance, converted to RGB.
     */
    YBR_PARTIAL_420;

    /**
     * Gets the decode options for a Photometric Interpretation.
     *
     * @param photometricInterpretation the Photometric Interpretation, e.g. "YBR_FULL_422"; may be null.
     * @return the decode options; NONE if the samples need no colour conversion.
     */
    public static DecodeOptions forPhotometricInterpretation(final String photometricInterpretation)
    {
        if (photometricInterpretation != null)
        {
            final String trimmed = photometricInterpretation.trim();
            for (DecodeOptions options : values())
                if (options.name().equalsIgnoreCase(trimmed))
                    return options;
        }
        return NONE;
    }
} // end of DecodeOptions enum

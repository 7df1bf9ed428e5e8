package com.velsavia.dicom;

/**
 * The variant of an MR pulse sequence, as held in the DICOM Sequence Variant attribute
 * (0018,0021). The constant names are the DICOM defined terms.
 *
 */
public enum SequenceVariant
{
    SK("Segmented k-space"),
    MTC("Magnetization transfer contrast"),
    SS("Steady state"),
    TRSS("Time reversed steady state"),
    SP("Spoiled"),
    MP("MAG prepared"),
    OSP("Oversampling phase"),
    NONE("No sequence variant");

    /**
     * The human-readable description.
     */
    private final String description;

    private SequenceVariant(final String description)
    {
        this.description = description;
    }

    /**
     * Gets the human-readable description.
     *
     * @return the description.
     */
    public String getDescription()
    {
        return this.description;
    }
} // end of SequenceVariant enum

package com.velsavia.dicom;

/**
 * The type of a record of a DICOM directory (DICOMDIR), as held in the Directory Record Type
 * attribute (0004,1430).
 *
 */
public enum DicomDirectoryRecordType
{
    PATIENT("PATIENT"),
    STUDY("STUDY"),
    SERIES("SERIES"),
    IMAGE("IMAGE"),
    RT_DOSE("RT DOSE"),
    RT_STRUCTURE_SET("RT STRUCTURE SET"),
    RT_PLAN("RT PLAN"),
    RT_TREAT_RECORD("RT TREAT RECORD"),
    PRESENTATION("PRESENTATION"),
    WAVEFORM("WAVEFORM"),
    SR_DOCUMENT("SR DOCUMENT"),
    KEY_OBJECT_DOC("KEY OBJECT DOC"),
    SPECTROSCOPY("SPECTROSCOPY"),
    RAW_DATA("RAW DATA"),
    REGISTRATION("REGISTRATION"),
    FIDUCIAL("FIDUCIAL"),
    ENCAP_DOC("ENCAP DOC"),
    PRIVATE("PRIVATE"),
    UNKNOWN("");

    /**
     * The defined term of the record type.
     */
    private final String term;

    private DicomDirectoryRecordType(final String term)
    {
        this.term = term;
    }

    /**
     * Gets the type of a directory record.
     *
     * @param record the directory record.
     * @return the type of the record; UNKNOWN if it has no known Directory Record Type.
     */
    public static DicomDirectoryRecordType typeOf(final DCMObject record)
    {
        final DicomElement element = record.lookupElement(DicomTag.TAG_0004_1430);
        if (element != null)
        {
            final String value = element.formatValue(record.getCharsets()).trim();
            for (DicomDirectoryRecordType type : values())
                if (type != UNKNOWN && type.term.equalsIgnoreCase(value))
                    return type;
        }
        return UNKNOWN;
    }

    @Override
    public String toString()
    {
        return this.term;
    }
} // end of DicomDirectoryRecordType enum

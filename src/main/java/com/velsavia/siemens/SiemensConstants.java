package com.velsavia.siemens;

/**
 * Constants used for reading Siemens frames.
 */
class SiemensConstants
{
    /**
     * Offsets and sizes are in bytes. SHADOW_RELATIONSHIP_DATA_OFFSET is used as an absolute seek
     * position from the start of the file.
     */
    public static final int EXAM_IDENTIFICATION_STRUCT_OFFSET = 0x0; // offset for exam identification struct

    public static final int IMAGE_HEADER_OFFSET = 0x0; // offset for image header
    /**
     * Three entries share the value 0x180. Changing one of them does not move the others.
     */
    public static final int EXAM_IDENTIFICATION_OFFSET = 0x180; // exam identification
    public static final int EXAM_INFORMATION_OFFSET = 0x180; // exam information
    public static final int PATIENT_INFO_OFFSET = 0x180; // patient info
    public static final int SCAN_INFO_OFFSET = 0x300; // scan info
    public static final int SCAN_PARAMETERS_SIZE = 0x100; // scan parameters
    public static final int TIME_STAMP_OFFSET = 0x400; // time stamp
    public static final int SLICE_GEOMETRY_SIZE = 0x80; // slice geometry and MR image descriptor block
    public static final int SEQUENCE_INFORMATION_OFFSET = 0x480; // sequence information
    public static final int IMAGE_IDENTIFIERS_SIZE = 0x180; // image identifiers and statistical values
    public static final int UIDS_OFFSET = 0x600; // UIDs
    public static final int RUNTIME_VALUES_SIZE = 0x180; // image header runtime values
    public static final int CARDIAC_TRIGGER_OFFSET = 0x780; // cardiac trigger information
    public static final int MIP_MPR_SIZE = 0x80; // MIP/MPR information
    public static final int SHADOW_PATIENT_DATA_OFFSET = 0x800; // shadow patient data
    public static final int SPECTROSCOPY_SIZE = 0x200; // spectroscopy information
    public static final int PHYSIOLOGY_OFFSET = 0xa00; // physiology information
    public static final int PHYSIOLOGICAL_RECORDING_SIZE = 0x180; // physiological device recording
    public static final int WIDTH_INFORMATION_OFFSET = 0xb80; // width information
    public static final int FREE_FORMAT_SIZE = 0x100; // free-format bytes
    public static final int SHADOW_RELATIONSHIP_INFORMATION_OFFSET = 0xc80; // shadow relationship information
    public static final int SHADOW_EXAMINATION_SIZE = 0x200; // shadow examination data
    /**
     * 0xe80 = 3712 bytes. ShadowRelationshipInfo seeks here before reading its fields.
     */
    public static final int SHADOW_RELATIONSHIP_DATA_OFFSET = 0xe80; // shadow relationship data 
    public static final int NOTES_SIZE = 0x100; // notes
    public static final int VERBAL_REPORT_SIZE = 0x100; // verbal report data

    public static final int PRESCAN_NORMALISE_OFFSET = 0x300; // prescan-normalise

    public static final int COD_INFORMATION_OFFSET = 0x1380; // COD information
    public static final int PRESCAN_PROCESSING_SIZE = 0x100; // prescan-processing information
    public static final int MOTION_PHASE_OFFSET = 0x1480; // motion phase information
    public static final int SWI_RAW_PRESCAN_NORMALISE_SIZE = 0x100; // SWI raw prescan-normalise
    public static final int SWI_PROCESSING_OFFSET = 0x1580; // SWI processing information
    public static final int SWI_FILTERED_PRESCAN_NORMALISE_SIZE = 0x280; // SWI filtered prescan-normalise
    public static final int EXPAND_INFO_START = 0x0; // expand info information
    /**
     * 0x1800 = 6144 bytes. SiemensImage requires at least this many bytes in front of the trailing
     * pixel block. If this value changes, that size check changes with it.
     */
    public static final int RESERVED_FIELD_OFFSET = 0x1800; // generic reserved field for different purposes

    /**
     * Maximum string length of 26 characters. The reader always consumes one extra byte, 27 in
     * all.
     */
    public static final int NAME_LENGTH = 0x1a; // name (string)
    public static final int FIRST_UNUSED_FIELD_LENGTH = 0x4; // unused field
    public static final int OTHER_NAME_LENGTH = 0x1a; // another name (string)
    public static final int SECOND_UNUSED_FIELD_LENGTH = 0x28; // unused field
    public static final int THIRD_UNUSED_FIELD_LENGTH = 0x4; // unused field
    public static final int FOURTH_UNUSED_FIELD_LENGTH = 0x40; // unused field
    public static final int FIFTH_UNUSED_FIELD_LENGTH = 0xc; // unused field
    public static final int SIXTH_UNUSED_FIELD_LENGTH = 0x8; // unused field
    public static final int SEVENTH_UNUSED_FIELD_LENGTH = 0x8;  // unused field
    public static final int EIGHTH_UNUSED_FIELD_LENGTH = 0x8; // unused field
    public static final int NINTH_UNUSED_FIELD_LENGTH = 0x3; // unused field
    public static final int TENTH_UNUSED_FIELD_LENGTH = 0xc; // unused field
    public static final int ELEVENTH_UNUSED_FIELD_LENGTH = 0x8; // unused field
    public static final int TWELFTH_UNUSED_FIELD_LENGTH = 0x8; // unused field

    public static final int IMAGE_PIXEL_INFORMATION_SIZE = 0x1000; // image pixel information
    public static final int DUMMY_BLOCK_SIZE = 0x2000; // dummy block
    public static final int TIMING_PARAMETERS_SIZE = 0x800; // timing and related parameters
    public static final int UNUSED_BLOCK_SIZE = 0x3c0; // unused block
    public static final int HARD_COPY_DIRECTORY_SIZE = 0x1000; // hard copy directory
    public static final int HARD_COPY_REFERENCE_SIZE = 0x1000; // hard copy reference block

    /**
     * Sentinel for a field that was not filled in. Range checks in CalendarDate and TimeValue let
     * it through. The StorageMode and StudyType enums map it to UNDEFINED instead of throwing.
     */
    public static final int UNSET_INT_CODE = -19222; // unset 4 byte integer
	public static final int UNSET_INT_CODE_ALT = -19222; // unset 2 byte integer (only should be present in unused or reserved fields)

    /**
     * Text and float forms of the same "not set" marker.
     */
    public static final String UNSET_STRING = "?";  // unset string
    public static final float UNSET_FLOAT = -19222; // unset float
}

/*
 * Reads one fixed-layout block of text from a random-access file and exposes it in two ways. The
 * constructor seeks to a fixed absolute offset. It then fills each String field in turn through
 * FixedStringReader, passing the width from the matching length constant, so the constants and the
 * read order together define the layout. After construction the object no longer touches the file.
 * toInfoList and toString only format the stored strings, in the same order the fields were read.
 * The String label constants hold fixed text values of this layout next to the widths.
 */
package com.velsavia.dicom.header;

import com.velsavia.siemens.FixedStringReader;

import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

import static com.velsavia.platform.Platform.LINE_SEPARATOR;

/**
 * Image Text Header class.
 * This class stores the Image Text Header for a file.
 */
class ImageTextHeader
{
	/////// data members

	static final int PATIENT_NUMBER_LENGTH = 12;
	/**
	 * The widths fall into a few groups. Most single-value slots are 11, free text such as
	 * comments, names and the data set ID is 26, and the label, measurement time and contrast are
	 * 5. The three MIP coordinates are 15. Patient number at 12, MIP head line at 3 and time of
	 * scanning at 8 stand apart. Changing any width moves every field read after it.
	 */
	static final int PATIENT_SEX_AGE_LENGTH = 11;
	static final int PATIENT_POSITION_LENGTH = 11;
	static final int IMAGE_NUMBER_LENGTH = 11;
	/**
	 * IMAGE_LABEL is five characters, the same as LABEL_LENGTH on the next line.
	 */
	static final String IMAGE_LABEL = "IMAGE";
	static final int LABEL_LENGTH = 5;
	static final int MEASUREMENT_DATE_LENGTH = 11;
	static final int MEASUREMENT_TIME_LENGTH = 5;
	static final int ACQUISITION_TIME_LENGTH = 11;
	static final String TIME_LABEL = "TI";
	/**
	 * The trailing space is part of the value, so this label is three characters long while
	 * TIME_LABEL and COMMENT_LABEL are two. Any comparison against it must keep that space.
	 */
	static final String ACQUISITIONS_LABEL = "TA ";
	static final int ACQUISITIONS_LENGTH = 11;
	static final String COMMENT_LABEL = "AC";
	static final int COMMENT_1_LENGTH = 26;
	static final int COMMENT_2_LENGTH = 26;
	static final int INSTALLATION_NAME_LENGTH = 26;
	static final int SOFTWARE_VERSION_LENGTH = 11;
	static final int MATRIX_LENGTH = 11;
	static final int MEASUREMENT_TYPE_LENGTH = 11;
	static final int SCAN_NUMBER_LENGTH = 11;
	static final String SCAN_LABEL = "SCAN";
	static final int REPETITION_TIME_LENGTH = 11;
	static final String REPETITION_TIME_LABEL = "TR";
	static final int ECHO_TIME_LENGTH = 11;
	static final String ECHO_TIME_LABEL = "TE";
	static final int GATING_LENGTH = 11;
	static final String TRIGGER_DELAY_LABEL = "TD";
	static final int TUBE_CURRENT_LENGTH = 11;
	static final String TUBE_CURRENT_UNIT = "mA";
	static final int TUBE_VOLTAGE_LENGTH = 11;
	static final String TUBE_VOLTAGE_UNIT = "kV";
	static final int SLICE_THICKNESS_LENGTH = 11;
	static final String SLICE_LABEL = "SL";
	static final int SLICE_POSITION_LENGTH = 11;
	static final String SLICE_POSITION_LABEL = "SP";
	static final int ORIENTATION_LENGTH = 11;
	static final int ORIENTATION_2_LENGTH = 11;
	/**
	 * All three orientation values are three characters long, well inside the 11-wide orientation
	 * slots.
	 */
	static final String CORONAL_ORIENTATION = "Cor";
	static final String SAGITTAL_ORIENTATION = "Sag";
	static final String TRANSVERSE_ORIENTATION = "Tra";
	static final int FIELD_OF_VIEW_LENGTH = 11;
	static final String FIELD_OF_VIEW_LABEL = "FoV";
	static final int ZOOM_CENTER_LENGTH = 11;
	static final String ZOOM_CENTER_LABEL = "CE";
	/**
	 * This alternate label holds "MF", the same text as MAGNIFICATION_FACTOR_LABEL further down,
	 * so the two constants are equal by value.
	 */
	static final String MAGNIFICATION_FACTOR_ALT_LABEL = "MF";
	static final int GANTRY_TILT_LENGTH = 11;
	static final String GATING_TRIGGER_LABEL = "GT";
	static final int TABLE_POSITION_LENGTH = 11;
	static final String TABLE_POSITION_LABEL = "TP";
	/**
	 * The width 3 equals the length of MIP_LABEL "VOI". The three-letter Lin, Col and Sli labels
	 * below go with much wider 15-character slots.
	 */
	static final int MIP_HEAD_LINE_LENGTH = 3;
	static final String MIP_LABEL = "VOI";
	static final int MIP_LINE_LENGTH = 15;
	static final String MIP_LINE_LABEL = "Lin";
	static final int MIP_COLUMN_LENGTH = 15;
	static final String MIP_COLUMN_LABEL = "Col";
	static final int MIP_SLICE_LENGTH = 15;
	static final String MIP_SLICE_LABEL = "Sli";
	static final int STUDY_NUMBER_LENGTH = 11;
	static final String STUDY_LABEL = "STUDY";
	/**
	 * Each of the three contrast labels is padded with spaces to exactly CONTRAST_LENGTH, 5
	 * characters. The no-contrast case is therefore five spaces, not an empty string.
	 */
	static final int CONTRAST_LENGTH = 5;
	static final String CONTRAST_IV_LABEL = "+C IV";
	static final String CONTRAST_PLUS_LABEL = "+C   ";
	static final String CONTRAST_NONE_LABEL = "     ";
	static final String SEQUENCE_OSTEO_LABEL = "Osteo";
	static final int BIRTHDATE_LENGTH = 11;
	static final int SEQUENCE_INFO_LENGTH = 11;
	static final int SATURATION_LENGTH = 11;
	/**
	 * SATURATION_LABEL is three characters, while the FS, MT and combined FS,MT values are each
	 * padded to five.
	 */
	static final String SATURATION_LABEL = "SAT";
	static final String SATURATION_FS_LABEL = "FS   ";
	static final String SATURATION_MT_LABEL = "MT   ";
	static final String SATURATION_FS_MT_LABEL = "FS,MT";
	static final int DATA_SET_ID_LENGTH = 26;
	static final String DATA_SET_STU_LABEL = "STU";
	static final String DATA_SET_IMA_LABEL = "IMA";
	static final String SLASH = "/";
	static final int MAGNIFICATION_FACTOR_LENGTH = 11;
	static final String MAGNIFICATION_FACTOR_LABEL = "MF";
	static final int MANUFACTURER_MODEL_LENGTH = 26;
	static final int PATIENT_NAME_LENGTH = 26;
	static final int TIME_OF_SCANNING_LENGTH = 8;

	/**
	 * Each field keeps the raw text of one slot as FixedStringReader returned it. Nothing in this
	 * class trims, parses or checks a value against the label constants, so numbers such as the
	 * echo time or table position stay as text.
	 */
	String textPatientNumber;
	String textPatientSexAndAge;
	String textPatientPosition;
	String textImageNumber;
	String textLabel;
	String textDateOfMeasurement;
	String textTimeOfMeasurement;
	String textTimeOfAcquisition;
	String textNumberOfAcquisitions;
	String textCommentNo1;
	String textCommentNo2;
	String textInstallationName;
	String textSoftwareVersion;
	String textMatrix;
	String textTypeOfMeasurement;
	String textScanNumber;
	String textRepetitionTime;
	String textEchoTime;
	String textGatingAndTrigger;
	String textTubeCurrent;
	String textTubeVoltage;
	String textSliceThickness;
	String textSlicePosition;
	String textSliceOrientationNo1;
	String textSliceOrientationNo2;
	String textFieldOfView;
	String textZoomCenter;
	String textGantryTilt;
	String textTablePosition;
	String textMipHeadLine;
	String textMipLine;
	String textMipColumn;
	String textMipSlice;
	String textStudyNumber;
	String textContrast;
	String textPatientBirthdate;
	String textSequenceInformation;
	String textSaturationRegions;
	String textDataSetId;
	String textMagnificationFactor;
	String textManufacturerModel;
	String textPatientName;
	String textTimeOfScanning;

	/////// constructor method

	/**
	 * Constructor for an Image Text Header.
	 *
	 * @param is the input RandomAccessFile
	 */
	public ImageTextHeader(RandomAccessFile is)
			throws IOException
	{
		// read all the fields from the contents of the file header
		is.seek(5504);

		// The constructor first seeks to the absolute offset 5504, so the previous pointer
		// position does not matter. The widths read below add up to 590 bytes, covering offsets
		// 5504 to 6093. The reads must stay in file order, because reordering, dropping or
		// resizing one shifts every field after it.
		this.textPatientNumber = FixedStringReader.readFixedString(is, PATIENT_NUMBER_LENGTH); // read 12 chars as the text patient number
		// Sex and age share a single 11-wide slot. The reader stores them as one string and does
		// not split them.
		this.textPatientSexAndAge = FixedStringReader.readFixedString(is, PATIENT_SEX_AGE_LENGTH); // read 11 chars as the text patient sex and age
		this.textPatientPosition = FixedStringReader.readFixedString(is, PATIENT_POSITION_LENGTH); // read 11 chars as the text patient position
		// From here on each read is named only by its width constant. The field it fills shows
		// which slot of the block it is.
		this.textImageNumber = FixedStringReader.readFixedString(is, IMAGE_NUMBER_LENGTH);
		this.textLabel = FixedStringReader.readFixedString(is, LABEL_LENGTH);
		// Date of measurement takes 11 characters and time of measurement only 5, so the two are
		// read as separate slots rather than one timestamp.
		this.textDateOfMeasurement = FixedStringReader.readFixedString(is, MEASUREMENT_DATE_LENGTH);
		this.textTimeOfMeasurement = FixedStringReader.readFixedString(is, MEASUREMENT_TIME_LENGTH);
		this.textTimeOfAcquisition = FixedStringReader.readFixedString(is, ACQUISITION_TIME_LENGTH);
		this.textNumberOfAcquisitions = FixedStringReader.readFixedString(is, ACQUISITIONS_LENGTH);
		// The two comment slots and the installation name are 27 bytes each. Only the data set ID,
		// manufacturer model and patient name are as wide.
		this.textCommentNo1 = FixedStringReader.readFixedString(is, COMMENT_1_LENGTH);
		this.textCommentNo2 = FixedStringReader.readFixedString(is, COMMENT_2_LENGTH);
		this.textInstallationName = FixedStringReader.readFixedString(is, INSTALLATION_NAME_LENGTH);
		// The following seventeen reads, from software version through table position, all use
		// width 11. By the constants that is 17 × 11 = 187 characters in one run.
		this.textSoftwareVersion = FixedStringReader.readFixedString(is, SOFTWARE_VERSION_LENGTH);
		this.textMatrix = FixedStringReader.readFixedString(is, MATRIX_LENGTH);
		this.textTypeOfMeasurement = FixedStringReader.readFixedString(is, MEASUREMENT_TYPE_LENGTH);
		this.textScanNumber = FixedStringReader.readFixedString(is, SCAN_NUMBER_LENGTH);
		// Repetition time and echo time are kept as text. Their TR and TE labels appear only as
		// constants and are not applied here.
		this.textRepetitionTime = FixedStringReader.readFixedString(is, REPETITION_TIME_LENGTH);
		this.textEchoTime = FixedStringReader.readFixedString(is, ECHO_TIME_LENGTH);
		this.textGatingAndTrigger = FixedStringReader.readFixedString(is, GATING_LENGTH);
		this.textTubeCurrent = FixedStringReader.readFixedString(is, TUBE_CURRENT_LENGTH);
		this.textTubeVoltage = FixedStringReader.readFixedString(is, TUBE_VOLTAGE_LENGTH);
		this.textSliceThickness = FixedStringReader.readFixedString(is, SLICE_THICKNESS_LENGTH);
		this.textSlicePosition = FixedStringReader.readFixedString(is, SLICE_POSITION_LENGTH);
		// Two separate 11-wide orientation slots are read one after the other. Swapping them would
		// exchange their values without any error.
		this.textSliceOrientationNo1 = FixedStringReader.readFixedString(is, ORIENTATION_LENGTH);
		this.textSliceOrientationNo2 = FixedStringReader.readFixedString(is, ORIENTATION_2_LENGTH);
		this.textFieldOfView = FixedStringReader.readFixedString(is, FIELD_OF_VIEW_LENGTH);
		this.textZoomCenter = FixedStringReader.readFixedString(is, ZOOM_CENTER_LENGTH);
		this.textGantryTilt = FixedStringReader.readFixedString(is, GANTRY_TILT_LENGTH);
		this.textTablePosition = FixedStringReader.readFixedString(is, TABLE_POSITION_LENGTH);
		// The MIP head line is only 4 bytes, while the line, column and slice fields after it are
		// 16 bytes each.
		this.textMipHeadLine = FixedStringReader.readFixedString(is, MIP_HEAD_LINE_LENGTH);
		// Line, column and slice each use the 15-wide constant, the widest of the short fields.
		this.textMipLine = FixedStringReader.readFixedString(is, MIP_LINE_LENGTH);
		this.textMipColumn = FixedStringReader.readFixedString(is, MIP_COLUMN_LENGTH);
		this.textMipSlice = FixedStringReader.readFixedString(is, MIP_SLICE_LENGTH);
		// The study number is read as 11 characters of text, unrelated to any numeric study number
		// elsewhere.
		this.textStudyNumber = FixedStringReader.readFixedString(is, STUDY_NUMBER_LENGTH);
		this.textContrast = FixedStringReader.readFixedString(is, CONTRAST_LENGTH);
		// The birthdate slot is stored as a plain string and is not converted into a date object,
		// so its format is whatever the block holds.
		this.textPatientBirthdate = FixedStringReader.readFixedString(is, BIRTHDATE_LENGTH);
		this.textSequenceInformation = FixedStringReader.readFixedString(is, SEQUENCE_INFO_LENGTH);
		this.textSaturationRegions = FixedStringReader.readFixedString(is, SATURATION_LENGTH);
		// The data set ID is one of the 26-wide free-text slots, the same width as the comments
		// and installation name read earlier.
		this.textDataSetId = FixedStringReader.readFixedString(is, DATA_SET_ID_LENGTH);
		this.textMagnificationFactor = FixedStringReader.readFixedString(is, MAGNIFICATION_FACTOR_LENGTH);
		this.textManufacturerModel = FixedStringReader.readFixedString(is, MANUFACTURER_MODEL_LENGTH);
		// The patient name is stored exactly as read. Neither toInfoList nor toString in this
		// class has an anonymize option, so both output it unchanged.
		this.textPatientName = FixedStringReader.readFixedString(is, PATIENT_NAME_LENGTH);
		// This last 9-byte field ends the block just before offset 6094.
		this.textTimeOfScanning = FixedStringReader.readFixedString(is, TIME_OF_SCANNING_LENGTH);
	}

	/**
	 * Get a presentable InfoList that can be rendered for the user.
	 *
	 * @return a presentable InfoList.
	 */
	public InfoList toInfoList()
	{
		// A new InfoList is built on every call, so callers each get their own list. Its keys are
		// the field names in lower snake case with a "text_" prefix, added in the same order as
		// the constructor reads.
		InfoList il = new InfoList();
		il.putInfo("text_patient_number", this.textPatientNumber);
		il.putInfo("text_patient_sex_and_age", this.textPatientSexAndAge);
		il.putInfo("text_patient_position", this.textPatientPosition);
		il.putInfo("text_image_number", this.textImageNumber);
		il.putInfo("text_label", this.textLabel);
		il.putInfo("text_date_of_measurement", this.textDateOfMeasurement);
		il.putInfo("text_time_of_measurement", this.textTimeOfMeasurement);
		il.putInfo("text_time_of_acquisition", this.textTimeOfAcquisition);
		il.putInfo("text_number_of_acquisitions", this.textNumberOfAcquisitions);
		il.putInfo("text_comment_no_1", this.textCommentNo1);
		il.putInfo("text_comment_no_2", this.textCommentNo2);
		il.putInfo("text_installation_name", this.textInstallationName);
		il.putInfo("text_software_version", this.textSoftwareVersion);
		il.putInfo("text_matrix", this.textMatrix);
		il.putInfo("text_type_of_measurement", this.textTypeOfMeasurement);
		il.putInfo("text_scan_number", this.textScanNumber);
		il.putInfo("text_repetition_time", this.textRepetitionTime);
		il.putInfo("text_echo_time", this.textEchoTime);
		il.putInfo("text_gating_and_trigger", this.textGatingAndTrigger);
		il.putInfo("text_tube_current", this.textTubeCurrent);
		il.putInfo("text_tube_voltage", this.textTubeVoltage);
		il.putInfo("text_slice_thickness", this.textSliceThickness);
		il.putInfo("text_slice_position", this.textSlicePosition);
		il.putInfo("text_slice_orientation_no_1", this.textSliceOrientationNo1);
		il.putInfo("text_slice_orientation_no_2", this.textSliceOrientationNo2);
		il.putInfo("text_field_of_view", this.textFieldOfView);
		il.putInfo("text_zoom_center", this.textZoomCenter);
		il.putInfo("text_gantry_tilt", this.textGantryTilt);
		il.putInfo("text_table_position", this.textTablePosition);
		// Lookups must use this key exactly as written, including the capital L in
		// "text_mip_head_Line", which differs from the lower-case style of the other keys.
		il.putInfo("text_mip_head_Line", this.textMipHeadLine);
		il.putInfo("text_mip_line", this.textMipLine);
		il.putInfo("text_mip_column", this.textMipColumn);
		il.putInfo("text_mip_slice", this.textMipSlice);
		il.putInfo("text_study_number", this.textStudyNumber);
		il.putInfo("text_contrast", this.textContrast);
		il.putInfo("text_patient_birthdate", this.textPatientBirthdate);
		il.putInfo("text_sequence_information", this.textSequenceInformation);
		il.putInfo("text_saturation_regions", this.textSaturationRegions);
		il.putInfo("text_data_set_id", this.textDataSetId);
		il.putInfo("text_magnification_factor", this.textMagnificationFactor);
		il.putInfo("text_manufacturer_model", this.textManufacturerModel);
		// The raw patient name from the block is placed here under "text_patient_name" with no
		// substitution.
		il.putInfo("text_patient_name", this.textPatientName);
		il.putInfo("text_time_of_scanning", this.textTimeOfScanning);

		// The returned list holds one entry for each of the 44 text fields, one putInfo call per
		// field in the lines above.
		return il;
	}

	/**
	 * Return a textual description of the contents of this Image Text header object.
	 */
	@Override
	public String toString()
	{
		// The heading names group 0x51. Every following line is two spaces, a label, "=" and the
		// raw field value, ended by LINE_SEPARATOR. Because the last line also ends with the
		// separator, strings from several headers can be joined and each heading still starts on a
		// fresh line.
		return "Image Text (Group 0x51):" + LINE_SEPARATOR +
				"  Text patient number=" + this.textPatientNumber + LINE_SEPARATOR +
				"  Text patient sex and age=" + this.textPatientSexAndAge + LINE_SEPARATOR +
				"  Text patient position=" + this.textPatientPosition + LINE_SEPARATOR +
				"  Text image number=" + this.textImageNumber + LINE_SEPARATOR +
				"  Text label=" + this.textLabel + LINE_SEPARATOR +
				"  Text date of measurement=" + this.textDateOfMeasurement + LINE_SEPARATOR +
				"  Text time of measurement=" + this.textTimeOfMeasurement + LINE_SEPARATOR +
				"  Text time of acquisition=" + this.textTimeOfAcquisition + LINE_SEPARATOR +
				"  Text number of acquisitions=" + this.textNumberOfAcquisitions + LINE_SEPARATOR +
				"  Text comment no 1=" + this.textCommentNo1 + LINE_SEPARATOR +
				"  Text comment no 2=" + this.textCommentNo2 + LINE_SEPARATOR +
				"  Text installation name=" + this.textInstallationName + LINE_SEPARATOR +
				"  Text software version=" + this.textSoftwareVersion + LINE_SEPARATOR +
				"  Text matrix=" + this.textMatrix + LINE_SEPARATOR +
				"  Text type of measurement=" + this.textTypeOfMeasurement + LINE_SEPARATOR +
				"  Text scan number=" + this.textScanNumber + LINE_SEPARATOR +
				"  Text repetition time=" + this.textRepetitionTime + LINE_SEPARATOR +
				"  Text echo time=" + this.textEchoTime + LINE_SEPARATOR +
				"  Text gating and trigger=" + this.textGatingAndTrigger + LINE_SEPARATOR +
				"  Text tube current=" + this.textTubeCurrent + LINE_SEPARATOR +
				"  Text tube voltage=" + this.textTubeVoltage + LINE_SEPARATOR +
				"  Text slice thickness=" + this.textSliceThickness + LINE_SEPARATOR +
				"  Text slice position=" + this.textSlicePosition + LINE_SEPARATOR +
				"  Text slice orientation no 1=" + this.textSliceOrientationNo1 + LINE_SEPARATOR +
				"  Text slice orientation no 2=" + this.textSliceOrientationNo2 + LINE_SEPARATOR +
				"  Text field of view=" + this.textFieldOfView + LINE_SEPARATOR +
				"  Text zoom center=" + this.textZoomCenter + LINE_SEPARATOR +
				"  Text gantry tilt=" + this.textGantryTilt + LINE_SEPARATOR +
				"  Text table position=" + this.textTablePosition + LINE_SEPARATOR +
				"  Text mip head line=" + this.textMipHeadLine + LINE_SEPARATOR +
				"  Text mip line=" + this.textMipLine + LINE_SEPARATOR +
				"  Text mip column=" + this.textMipColumn + LINE_SEPARATOR +
				"  Text mip slice=" + this.textMipSlice + LINE_SEPARATOR +
				"  Text study number=" + this.textStudyNumber + LINE_SEPARATOR +
				"  Text contrast=" + this.textContrast + LINE_SEPARATOR +
				"  Text patient birthdate=" + this.textPatientBirthdate + LINE_SEPARATOR +
				"  Text sequence information=" + this.textSequenceInformation + LINE_SEPARATOR +
				"  Text saturation regions=" + this.textSaturationRegions + LINE_SEPARATOR +
				"  Text data set ID=" + this.textDataSetId + LINE_SEPARATOR +
				"  Text magnification factor=" + this.textMagnificationFactor + LINE_SEPARATOR +
				"  Text manufacturer model=" + this.textManufacturerModel + LINE_SEPARATOR +
				"  Text patient name=" + this.textPatientName + LINE_SEPARATOR +
				"  Text time of scanning=" + this.textTimeOfScanning + LINE_SEPARATOR;
	}

} // end of ImageTextHeader class

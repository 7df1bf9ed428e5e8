package com.velsavia.dicom.header;

import com.velsavia.siemens.FixedStringReader;
import com.velsavia.siemens.DoublePair;
import com.velsavia.siemens.SiemensFormatException;
import com.velsavia.siemens.StudyType;

import com.velsavia.io.Input;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class to read and display the Relationship information from a Siemens image, in group 0x21 of the shadow header.
 *
 */
class ShadowRelationship
{
	/**
	 * Target.
	 */
	DoublePair target;

	/**
	 * ROI mask.
	 */
	short roiMask;

	/**
	 * Field of view.
	 */
	FieldOfView fov;

	/**
	 * View direction.
	 */
	ViewDirection viewDirection;

	/**
	 * Rest direction.
	 */
	RestDirection restDirection;

	/**
	 * Image position.
	 */
	OrientationVector imagePosition;

	/**
	 * Image normal.
	 */
	OrientationVector imageNormal;

	/**
	 * Image distance.
	 */
	double imageDistance;

	/**
	 * Image positioning history mask.
	 */
	short imagePositioningHistoryMask;

	/**
	 * Image row.
	 */
	OrientationVector imageRow;

	/**
	 * Image column.
	 */
	OrientationVector imageColumn;

	/**
	 * Patient orientation set 1.
	 */
	PatientOrientation patientOrientationSet1;

	/**
	 * Patient orientation set 2.
	 */
	PatientOrientation patientOrientationSet2;

	/**
	 * Study name.
	 */
	String studyName;

	/**
	 * Study type.
	 */
	StudyType studyType;

	/**
	 * Image magnification factor.
	 */
	double magnificationFactor;

	/**
	 * Scroll offset.
	 */
	ScrollOffset scrollOffset;

	/**
	 * Image pixel offset.
	 */
	int imagePixelOffset;

	/**
	 * Constructor to read the Relationship Information from a Siemens image file.
	 */
	public ShadowRelationship(RandomAccessFile inFile)
		throws SiemensFormatException, IOException
	{
		// Seeking to the fixed offset 0xe80 makes this group independent of where the previous
		// reader left the file pointer. After the seek every read is sequential, so the order of
		// reads and skips is the layout: adding, removing or resizing one read shifts every later
		// field.
		inFile.seek(0xe80L);
		Input.ByteArray(inFile, 8); 						// skip over 8 bytes
		target = new DoublePair(inFile);
		// RandomAccessFile reads are big-endian, so this takes two bytes, high byte first.
		roiMask = inFile.readShort();
		Input.ByteArray(inFile, 6); 						// skip over 6 bytes
		fov = new FieldOfView(inFile);
		viewDirection = ViewDirection.read(inFile);
		restDirection = RestDirection.read(inFile);
		imagePosition = new OrientationVector(inFile);
		imageNormal = new OrientationVector(inFile);
		// Eight bytes, read as a big-endian IEEE double.
		imageDistance = inFile.readDouble();
		imagePositioningHistoryMask = inFile.readShort();
		Input.ByteArray(inFile, 6); 						// skip over 6 bytes
		imageRow = new OrientationVector(inFile);
		imageColumn = new OrientationVector(inFile);
		patientOrientationSet1 = new PatientOrientation(inFile);
		patientOrientationSet2 = new PatientOrientation(inFile);
		// The string occupies a fixed 27 bytes whatever its content. With the 1-byte skip after
		// it, 28 bytes are consumed before the study type.
		studyName = FixedStringReader.readFixedString(inFile, 26);
		Input.ByteArray(inFile, 1); 						// skip over 1 byte
		studyType = StudyType.read(inFile);
		magnificationFactor = inFile.readDouble();
		scrollOffset = new ScrollOffset(inFile);
		// getSlice in SiemensImage finds the pixels from the end of the file and does not use this
		// value.
		imagePixelOffset = inFile.readInt();
	} // constructor

	/**
	 * Gets a list of the information in this entry.
	 * This is used to generate reports in a standardised way.
	 *
	 * @return an InfoList object containing information on the entries in this group.
	 */
	public InfoList toInfoList()
	{
		// These key names appear in generated reports, so renaming one changes the report output.
		// Each object field is turned into text with toString, so every field must have been set
		// by the constructor.
		InfoList infoList = new InfoList();
		infoList.putInfo("target", target.toString());
		infoList.putInfo("ROI_mask", roiMask);
		infoList.putInfo("FoV", fov.toString());
		infoList.putInfo("view_direction", viewDirection.toString());
		infoList.putInfo("rest_direction", restDirection.toString());
		infoList.putInfo("image_position", imagePosition.toString());
		infoList.putInfo("image_normal", imageNormal.toString());
		infoList.putInfo("image_distance", imageDistance);
		infoList.putInfo("image_positioning_history_mask", imagePositioningHistoryMask);
		infoList.putInfo("image_row", imageRow.toString());
		infoList.putInfo("image_column", imageColumn.toString());
		infoList.putInfo("patient_orientation_set_1", patientOrientationSet1.toString());
		infoList.putInfo("patient_orientation_set_2", patientOrientationSet2.toString());
		infoList.putInfo("study_name", studyName);
		infoList.putInfo("study_type", studyType.toString());
		infoList.putInfo("image_magnification_factor", magnificationFactor);
		infoList.putInfo("scroll_offset", scrollOffset.toString());
		infoList.putInfo("image_pixel_offset", imagePixelOffset);
		return infoList;
	}


	@Override
	public String toString()
	{
		// The text starts with a heading line, and every entry ends with the platform line
		// separator. SiemensImage.toString concatenates groups directly, so each group's text must
		// end with a separator.
		return "Shadow Relationship Information (Group 0x21):" + Platform.LINE_SEPARATOR +
			"  Target=" + target.toString() + Platform.LINE_SEPARATOR +
			"  ROI mask=" + roiMask + Platform.LINE_SEPARATOR +
			"  FoV=" + fov.toString() + Platform.LINE_SEPARATOR +
			"  View direction=" + viewDirection.toString() + Platform.LINE_SEPARATOR +
			"  Rest direction=" + restDirection.toString() + Platform.LINE_SEPARATOR +
			"  Image position=" + imagePosition.toString() + Platform.LINE_SEPARATOR +
			"  Image normal=" + imageNormal.toString() + Platform.LINE_SEPARATOR +
			"  Image distance=" + imageDistance + Platform.LINE_SEPARATOR +
			"  Image positioning history mask=" + imagePositioningHistoryMask + Platform.LINE_SEPARATOR +
			"  Image row=" + imageRow.toString() + Platform.LINE_SEPARATOR +
			"  Image column=" + imageColumn.toString() + Platform.LINE_SEPARATOR +
			"  Patient orientation set 1=" + patientOrientationSet1.toString() + Platform.LINE_SEPARATOR +
			"  Patient orientation set 2=" + patientOrientationSet2.toString() + Platform.LINE_SEPARATOR +
			"  Study name=" + studyName + Platform.LINE_SEPARATOR +
			"  Study type=" + studyType.toString() + Platform.LINE_SEPARATOR +
			"  Image magnification factor=" + magnificationFactor + Platform.LINE_SEPARATOR +
			"  Scroll offset=" + scrollOffset.toString() + Platform.LINE_SEPARATOR +
			"  Image pixel offset=" + imagePixelOffset + Platform.LINE_SEPARATOR;
	} // toString() method


} // ShadowRelationship class

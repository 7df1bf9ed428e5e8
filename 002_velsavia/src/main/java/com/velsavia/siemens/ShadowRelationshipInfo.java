package com.velsavia.siemens;

import com.velsavia.io.Input;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The shadow relationship information package type of the Siemens file format.
 */
class ShadowRelationshipInfo
{
	/**
	 * Co-ordinates of the target point.
	 */
	DoublePair target;

	/**
	 * 16 bit mask containing the state of the buttons of the Region Of Interest panel.
	 */
	short roiMask;

	/**
	 * The field-of-view of the part of the patient represented in the image.
	 */
	FieldOfView fieldOfView;

	/**
	 * The viewing direction.
	 */
	ViewDirection viewDirection;

	/**
	 * The so-called 'rest' direction of the image in the patient coordinate system.
	 */
	RestDirection restDirection;

	/**
	 * Position of the image centre in the patient coordinate system.
	 */
	ImageVector imagePosition;

	/**
	 * The normal to the image plane in the patient coordinate system.
	 */
	ImageVector imageNormal;

	/**
	 * The distance from the iso-center of the gradient system to the image center.
	 */
	double imageDistance;

	/**
	 * 16 bit mask giving the image positioning history.
	 */
	short imagePositioningHistoryMask;

	/**
	 * The row vector of the image in the patient coordinate system
	 */
	ImageVector imageRow;

	/**
	 * The column vector of the image in the patient coordinate system
	 */
	ImageVector imageColumn;

	/**
	 * Patient orientation.
	 */
	PatientOrientation patientOrientationSet1;

	/**
	 * Patient orientation.
	 */
	PatientOrientation patientOrientationSet2;

	/**
	 * Name of the study.
	 */
	String studyName;

	/**
	 * The study type.
	 */
	StudyType studyType;

	/**
	 * The image magnification factor.
	 */
	double imageMagnificationFactor;

	/**
	 * scroll offset
	 */
	ScrollOffset scrollOffset;

	/**
	 * image pixel offset (off-centering)
	 */
	int imagePixelOffset;

	/**
	 * Constructor.
	 *
	 * @param f the RandomAccessFile to be read.
	 * @throws SiemensFormatException if there was not enough information in the file to fill in this data structure.
	 * @throws IOException            if there was an IO error while reading the file.
	 */
	public ShadowRelationshipInfo(RandomAccessFile f)
			throws SiemensFormatException, IOException
	{
		// The block is read from its own fixed offset, so this constructor does not depend on
		// where earlier block readers left the file pointer. From here each read advances the
		// pointer, so the statement order below is the on-disk field order. Adding, removing or
		// resizing any read shifts every later field.
		f.seek(SiemensConstants.SHADOW_RELATIONSHIP_DATA_OFFSET);
		// Skipped bytes are still read so that the following fields stay aligned.
		Input.ByteArray(f, 8); // unused 8 bytes

		// Reads 16 bytes, two big-endian doubles.
		this.target = new DoublePair(f);

		// RandomAccessFile reads are big-endian, and a short is signed, so a mask with its top bit
		// set comes out negative.
		this.roiMask = f.readShort();
		Input.ByteArray(f, 6); // unused 6 bytes

		this.fieldOfView = new FieldOfView(f);

		this.viewDirection = ViewDirection.read(f);

		this.restDirection = RestDirection.read(f);

		this.imagePosition = new ImageVector(f);

		this.imageNormal = new ImageVector(f);

		this.imageDistance = f.readDouble();

		this.imagePositioningHistoryMask = f.readShort();

		// Another 6 padding bytes between the history mask and the row vector.
		Input.ByteArray(f, 6); // unused 6 bytes

		this.imageRow = new ImageVector(f);

		this.imageColumn = new ImageVector(f);

		this.patientOrientationSet1 = new PatientOrientation(f);

		this.patientOrientationSet2 = new PatientOrientation(f);

		// readFixedString consumes NAME_LENGTH + 1 bytes (26 + 1 = 27), not NAME_LENGTH.
		this.studyName = FixedStringReader.readFixedString(f, SiemensConstants.NAME_LENGTH);

		// One further byte is skipped after the 27 string bytes, before the study type int.
		Input.ByteArray(f, 1); // unused byte

		// An unknown code throws SiemensFormatException, which aborts reading the whole image. The
		// unset code maps to StudyType.UNDEFINED.
		this.studyType = StudyType.read(f);

		this.imageMagnificationFactor = f.readDouble();

		this.scrollOffset = new ScrollOffset(f);

		// This is the last field read from this block.
		this.imagePixelOffset = f.readInt();
	}

	/**
	 * Returns an InfoList filled with information about this Shadow Relationship Information block.
	 *
	 * @return the InfoList for this Shadow Relationship Information block.
	 */
	public InfoList toInfoList()
	{
		// Keys are added in the same order as the fields are read from the file.
		InfoList list = new InfoList();
		list.putInfo("target", this.target.toString());
		list.putInfo("ROI_mask", this.roiMask);
		list.putInfo("FoV", this.fieldOfView.toString());
		list.putInfo("view_direction", this.viewDirection.toString());
		list.putInfo("rest_direction", this.restDirection.toString());
		list.putInfo("image_position", this.imagePosition.toString());
		list.putInfo("image_normal", this.imageNormal.toString());
		list.putInfo("image_distance", this.imageDistance);
		list.putInfo("image_positioning_history_mask", this.imagePositioningHistoryMask);
		list.putInfo("image_row", this.imageRow.toString());
		list.putInfo("image_column", this.imageColumn.toString());
		list.putInfo("patient_orientation_set_1", this.patientOrientationSet1.toString());
		list.putInfo("patient_orientation_set_2", this.patientOrientationSet2.toString());
		list.putInfo("study_name", this.studyName);
		list.putInfo("study_type", this.studyType.toString());
		list.putInfo("image_magnification_factor", this.imageMagnificationFactor);
		list.putInfo("scroll_offset", this.scrollOffset.toString());
		list.putInfo("image_pixel_offset", this.imagePixelOffset);
		return list;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		// The heading names the group the block belongs to; the field lines below are indented by
		// two spaces.
		b.append("Shadow Relationship Information (Group 0x21):").append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Target=").append(this.target.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  ROI mask=").append(this.roiMask).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  FoV=").append(this.fieldOfView.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  View direction=").append(this.viewDirection.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Rest direction=").append(this.restDirection.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Image position=").append(this.imagePosition.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Image normal=").append(this.imageNormal.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Image distance=").append(this.imageDistance).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Image positioning history mask=").append(this.imagePositioningHistoryMask).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Image row=").append(this.imageRow.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Image column=").append(this.imageColumn.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Patient orientation set 1=").append(this.patientOrientationSet1.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Patient orientation set 2=").append(this.patientOrientationSet2.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Study name=").append(this.studyName).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Study type=").append(this.studyType.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Image magnification factor=").append(this.imageMagnificationFactor).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Scroll offset=").append(this.scrollOffset.toString()).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		b.append("  Image pixel offset=").append(this.imagePixelOffset).append(com.velsavia.platform.Platform.LINE_SEPARATOR);
		return b.toString();
	}

}

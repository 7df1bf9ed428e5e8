package com.velsavia.dicom.header;

import com.velsavia.siemens.FixedStringReader;
import com.velsavia.siemens.CalendarDate;
import com.velsavia.siemens.TimeValue;
import com.velsavia.siemens.SiemensFormatException;
import com.velsavia.siemens.StorageMode;

import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This class reads in the shadow identifying information (Group 0x9) - starting at location 384 in the DICOM header.
 * These fields are stored in the binary portion of the shadow identifying information
 */
class IdentifyingInfo
{
	DataObjectSubtype dataObjectSubtype;
	int numberOfMeasurements;
	StorageMode storageMode;
	int evaluationMask;
	CalendarDate lastMoveDate;
	TimeValue lastMoveTime;
	String generatorIdentificationLabel;
	String gantryIdentificationLabel;
	String xRayTubeIdentificationLabel;
	String detectorIdentificationLabel;
	String dasIdentificationLabel;
	String smiIdentificationLabel;
	String cpuIdentificationLabel;
	String headerVersion;

	/**
	 * Constructor: read the shadow identifying information from the file.
	 * @param inputStream  file to read from.
	 * @throws IOException          if a read error occurred.
	 * @throws SiemensFormatException if a coded field cannot be decoded.
	 */
	public IdentifyingInfo(RandomAccessFile inputStream)
		throws SiemensFormatException, IOException
	{
		// This is an absolute offset. The reads below advance the pointer in turn, so their order
		// and widths must match the file layout.
		inputStream.seek(384);
		// DataObjectSubtype consumes its own bytes; the int that follows starts where it stops.
		this.dataObjectSubtype = new DataObjectSubtype(inputStream);
		this.numberOfMeasurements = inputStream.readInt();
		// This coded read throws SiemensFormatException when the stored code cannot be decoded.
		this.storageMode = StorageMode.read(inputStream);
		this.evaluationMask = inputStream.readInt();
		// These 4 bytes between the evaluation mask and the move date are skipped and not stored.
		com.velsavia.io.Input.ByteArray(inputStream, 4);
		// The date comes first, then the time, each read by its own class; any change in their
		// byte counts shifts every label below.
		this.lastMoveDate = new CalendarDate(inputStream);
		this.lastMoveTime = new TimeValue(inputStream);
		// Seven 27-byte labels take 189 bytes, followed by a 9-byte version string. A wrong width
		// for any label moves the version string off its bytes.
		this.generatorIdentificationLabel = FixedStringReader.readFixedString(inputStream, 26);
		this.gantryIdentificationLabel = FixedStringReader.readFixedString(inputStream, 26);
		this.xRayTubeIdentificationLabel = FixedStringReader.readFixedString(inputStream, 26);
		this.detectorIdentificationLabel = FixedStringReader.readFixedString(inputStream, 26);
		this.dasIdentificationLabel = FixedStringReader.readFixedString(inputStream, 26);
		this.smiIdentificationLabel = FixedStringReader.readFixedString(inputStream, 26);
		this.cpuIdentificationLabel = FixedStringReader.readFixedString(inputStream, 26);
		this.headerVersion = FixedStringReader.readFixedString(inputStream, 8);
	} // constructor

	/**
	 * Returns the info contained in this shadow identifying information as an InfoList.
	 *
	 * @return a populated InfoList object.
	 */
	public InfoList toInfoList()
	{
		// Keys are the names under which each value appears in the list. A caller looking a value
		// up must use exactly this spelling.
		InfoList infoList = new InfoList();

		infoList.putInfo("data_object_subtype", this.dataObjectSubtype.toString());
		infoList.putInfo("number_of_measurements", this.numberOfMeasurements);
		infoList.putInfo("storage_mode", this.storageMode.toString());
		infoList.putInfo("evaluation_mask", this.evaluationMask);
		infoList.putInfo("last_move_date", this.lastMoveDate.toString());
		infoList.putInfo("last_move_time", this.lastMoveTime.toString());
		infoList.putInfo("generator_identification_label", this.generatorIdentificationLabel);
		infoList.putInfo("gantry_identification_label", this.gantryIdentificationLabel);
		infoList.putInfo("x-ray_tube_identification_label", this.xRayTubeIdentificationLabel);
		infoList.putInfo("detector_identification_label", this.detectorIdentificationLabel);
		infoList.putInfo("DAS_identification_label", this.dasIdentificationLabel);
		infoList.putInfo("SMI_identification_label", this.smiIdentificationLabel);
		infoList.putInfo("CPU_identification_label", this.cpuIdentificationLabel);
		infoList.putInfo("header_version", this.headerVersion);

		return infoList;
	} // toInfoList()

	/**
	 * Returns the info string contained in this shadow identifying information.
	 *
	 * @return a string.
	 */
	@Override
	public String toString()
	{
		// The coded and date/time fields are printed through their own toString via string
		// concatenation.
		return "Shadow Identifying Information (Group 0x9):" + Platform.LINE_SEPARATOR +
			"  Data object subtype=" + this.dataObjectSubtype + Platform.LINE_SEPARATOR +
			"  Number of measurements=" + this.numberOfMeasurements + Platform.LINE_SEPARATOR +
			"  Storage mode=" + this.storageMode + Platform.LINE_SEPARATOR +
			"  Evaluation mask=" + this.evaluationMask + Platform.LINE_SEPARATOR +
			"  Last move date=" + this.lastMoveDate + Platform.LINE_SEPARATOR +
			"  Last move time=" + this.lastMoveTime + Platform.LINE_SEPARATOR +
			"  Generator identification label=" + this.generatorIdentificationLabel + Platform.LINE_SEPARATOR +
			"  Gantry identification label=" + this.gantryIdentificationLabel + Platform.LINE_SEPARATOR +
			"  X-ray tube identification label=" + this.xRayTubeIdentificationLabel + Platform.LINE_SEPARATOR +
			"  Detector identification label=" + this.detectorIdentificationLabel + Platform.LINE_SEPARATOR +
			"  DAS identification label=" + this.dasIdentificationLabel + Platform.LINE_SEPARATOR +
			"  SMI identification label=" + this.smiIdentificationLabel + Platform.LINE_SEPARATOR +
			"  CPU identification label=" + this.cpuIdentificationLabel + Platform.LINE_SEPARATOR +
			"  Header version=" + this.headerVersion + Platform.LINE_SEPARATOR;
	} // toString()
} // class IdentifyingInfo

package com.velsavia.dicom.header;

import com.velsavia.siemens.FixedStringReader;
import com.velsavia.siemens.CalendarDate;
import com.velsavia.siemens.TimeValue;
import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A class to read and display the Identification information from a Siemens image, in group 0x8 of the shadow header.
 *
 */
class Identification
{
	/**
	 * Study date.
	 */
	CalendarDate studyDate;

	/**
	 * Acquisition date.
	 */
	CalendarDate acquisitionDate;

	/**
	 * Image date.
	 */
	CalendarDate imageDate;

	/**
	 * Study time.
	 */
	TimeValue studyTime;

	/**
	 * Acquisition time.
	 */
	TimeValue acquisitionTime;

	/**
	 * Image time.
	 */
	TimeValue imageTime;

	/**
	 * Data set sub type.
	 */
	DataSetSubType dataSetSubType;

	/**
	 * Modality.
	 */
	ModalityType modality;

	/**
	 * Manufacturer.
	 */
	String manufacturer;

	/**
	 * Institution ID.
	 */
	String institutionId;

	/**
	 * Referring physician.
	 */
	String referringPhysician;

	/**
	 * Station ID.
	 */
	String stationId;

	/**
	 * Procedure description 1.
	 */
	String procedureDescription1;

	/**
	 * Procedure description 2.
	 */
	String procedureDescription2;

	/**
	 * Admitting diagnosis.
	 */
	String admittingDiagnosis;

	/**
	 * Manufacturer model.
	 */
	String manufacturerModel;

	/**
	 * Constructor to read the Identification Information from a Siemens image file.
	 */
	public Identification(RandomAccessFile inFile) throws SiemensFormatException, IOException
	{
		// This group starts at the beginning of the file, so it parses correctly whatever the file
		// pointer was before.
		inFile.seek(0L);
		// The three dates come first and then the three times, in study, acquisition, image order.
		// Swapping two of these reads would silently swap the values.
		this.studyDate = new CalendarDate(inFile);
		this.acquisitionDate = new CalendarDate(inFile);
		this.imageDate = new CalendarDate(inFile);
		this.studyTime = new TimeValue(inFile);
		this.acquisitionTime = new TimeValue(inFile);
		this.imageTime = new TimeValue(inFile);
		this.dataSetSubType = new DataSetSubType(inFile);
		// SiemensImage uses this value to choose between the CT and MR readers for the later
		// groups.
		this.modality = ModalityType.read(inFile);
		// The strings are fixed-width: 9, five of 27, 41, then 27 bytes, 212 bytes in all.
		// Changing one width shifts every string after it.
		this.manufacturer = FixedStringReader.readFixedString(inFile, 8);
		this.institutionId = FixedStringReader.readFixedString(inFile, 26);
		this.referringPhysician = FixedStringReader.readFixedString(inFile, 26);
		this.stationId = FixedStringReader.readFixedString(inFile, 26);
		this.procedureDescription1 = FixedStringReader.readFixedString(inFile, 26);
		this.procedureDescription2 = FixedStringReader.readFixedString(inFile, 26);
		this.admittingDiagnosis = FixedStringReader.readFixedString(inFile, 40);
		this.manufacturerModel = FixedStringReader.readFixedString(inFile, 26);
	} // Identification constructor

	/**
	 * Gets a list of the information in this entry.
	 * This is used to generate reports in a standardised way.
	 *
	 * @return an InfoList object containing information on the entries in this group.
	 */
	public InfoList toInfoList()
	{
		// These key names appear in generated reports, so renaming one changes the report output.
		InfoList infoList = new InfoList();
		infoList.putInfo("study_date", this.studyDate.toString());
		infoList.putInfo("acquisition_date", this.acquisitionDate.toString());
		infoList.putInfo("image_date", this.imageDate.toString());
		infoList.putInfo("study_time", this.studyTime.toString());
		infoList.putInfo("acquisition_time", this.acquisitionTime.toString());
		infoList.putInfo("image_time", this.imageTime.toString());
		infoList.putInfo("data_set_sub_type", this.dataSetSubType.toString());
		infoList.putInfo("modality", this.modality.toString());
		infoList.putInfo("manufacturer", this.manufacturer);
		infoList.putInfo("institution_ID", this.institutionId);
		infoList.putInfo("referring_physician", this.referringPhysician);
		infoList.putInfo("station_ID", this.stationId);
		infoList.putInfo("procedure_description_1", this.procedureDescription1);
		infoList.putInfo("procedure_description_2", this.procedureDescription2);
		infoList.putInfo("admitting_diagnosis", this.admittingDiagnosis);
		infoList.putInfo("manufacturer_model", this.manufacturerModel);
		return infoList;
	}


	@Override
	public String toString()
	{
		return "Identifying Information (Group 0x8):" + Platform.LINE_SEPARATOR +
			"  Study date=" + studyDate.toString() + Platform.LINE_SEPARATOR +
			"  Acquisition date=" + acquisitionDate.toString() + Platform.LINE_SEPARATOR +
			"  Image date=" + imageDate.toString() + Platform.LINE_SEPARATOR +
			"  Study time=" + studyTime.toString() + Platform.LINE_SEPARATOR +
			"  Acquisition time=" + acquisitionTime.toString() + Platform.LINE_SEPARATOR +
			"  Image time=" + imageTime.toString() + Platform.LINE_SEPARATOR +
			"  Data set sub-type=" + dataSetSubType.toString() + Platform.LINE_SEPARATOR +
			"  Modality=" + modality.toString() + Platform.LINE_SEPARATOR +
			"  Manufacturer=" + manufacturer + Platform.LINE_SEPARATOR +
			"  Institution ID=" + institutionId + Platform.LINE_SEPARATOR +
			"  Referring physician=" + referringPhysician + Platform.LINE_SEPARATOR +
			"  Station ID=" + stationId + Platform.LINE_SEPARATOR +
			"  Procedure description 1=" + procedureDescription1 + Platform.LINE_SEPARATOR +
			"  Procedure description 2=" + procedureDescription2 + Platform.LINE_SEPARATOR +
			"  Admitting diagnosis=" + admittingDiagnosis + Platform.LINE_SEPARATOR +
			"  Manufacturer model=" + manufacturerModel + Platform.LINE_SEPARATOR;
	} // toString() method


} // Identification class

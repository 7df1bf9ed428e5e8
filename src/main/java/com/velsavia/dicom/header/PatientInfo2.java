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
 * This class reads in the shadow patient information (Group 0x11) - starting at location 1024 in the DICOM header.
 * These fields are stored in the binary portion of the shadow patient information.
 */
class PatientInfo2
{
	String organ;
	CalendarDate registrationDate;
	TimeValue registrationTime;
	int usedPatientWeight;
	int organCode;

	/**
	 * Constructor: read the shadow patient information from the file.
	 * @param inputStream  file to read from.
	 * @throws IOException          if a read error occurred.
	 * @throws SiemensFormatException if a coded field cannot be decoded.
	 */
	public PatientInfo2(RandomAccessFile inputStream)
		throws SiemensFormatException, IOException
	{
		// This is an absolute offset. The reads below must stay in file order, since each advances
		// the pointer.
		inputStream.seek(1024);
		// The 27-byte organ string plus one skipped byte take 28 bytes, so the date starts at 1024
		// + 28 = 1052.
		this.organ = FixedStringReader.readFixedString(inputStream, 26);
		com.velsavia.io.Input.ByteArray(inputStream, 1);
		// The date comes before the time; the two ints below start wherever the time read stops.
		this.registrationDate = new CalendarDate(inputStream);
		this.registrationTime = new TimeValue(inputStream);
		this.usedPatientWeight = inputStream.readInt();
		this.organCode = inputStream.readInt();
	} // constructor

	/**
	 * Returns the info contained in this shadow patient information as an InfoList.
	 *
	 * @return a populated InfoList object.
	 */
	public InfoList toInfoList()
	{
		InfoList infoList = new InfoList();

		infoList.putInfo("organ", this.organ);
		infoList.putInfo("registration_date", this.registrationDate.toString());
		infoList.putInfo("registration_time", this.registrationTime.toString());
		infoList.putInfo("used_patient_weight", this.usedPatientWeight);
		infoList.putInfo("organ_code", this.organCode);

		return infoList;
	} // toInfoList()

	/**
	 * Returns the info string contained in this shadow patient information.
	 *
	 * @return a string.
	 */
	@Override
	public String toString()
	{
		return "Shadow Patient Information (Group 0x11):" + Platform.LINE_SEPARATOR +
			"  Organ=" + this.organ + Platform.LINE_SEPARATOR +
			"  Registration date=" + this.registrationDate.toString() + Platform.LINE_SEPARATOR +
			"  Registration time=" + this.registrationTime.toString() + Platform.LINE_SEPARATOR +
			"  Used patient weight=" + this.usedPatientWeight + Platform.LINE_SEPARATOR +
			"  Organ code=" + this.organCode + Platform.LINE_SEPARATOR;
	} // toString()
} // class PatientInfo2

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
 * This class reads in the shadow patient modify information (Group 0x13) - starting at location 1152 in the DICOM header.
 * All of these fields are stored in the binary portion of the shadow patient modify information.
 */
class PatientModifyInfo
{
	/**
	 * These initial values are placeholders. The constructor assigns every field before it
	 * returns, and if any read throws, no object is created.
	 */
	String modifyingPhysician = "?";
	CalendarDate modificationDate;
	TimeValue modificationTime;
	String modifiedPatientName = "?";
	String modifiedPatientId = "?";
	CalendarDate modifiedPatientBirthdate;
	int modifiedPatientWeight;
	String modifiedPatientMaidenName = "?";
	String modifiedReferringPhysician = "?";
	String modifiedAdmittingDiagnosis = "?";
	Sex modifiedPatientSex = Sex.UNDEFINED;
	String modifiedProcedureDescription1 = "?";
	String modifiedProcedureDescription2 = "?";
	RestDirection modifiedRestDirection = RestDirection.UNDEFINED;
	PatientPosture modifiedPatientPosition = PatientPosture.UNDEFINED;
	ViewDirection modifiedViewDirection = ViewDirection.UNDEFINED;

	/**
	 * Constructor: read the shadow patient modify information from the file.
	 * @param inputStream  file to read from.
	 * @throws IOException          if a read error occurred.
	 * @throws SiemensFormatException if a coded field cannot be decoded.
	 */
	public PatientModifyInfo(RandomAccessFile inputStream)
		throws SiemensFormatException, IOException
	{
		// This is an absolute offset. The strings and skipped gaps below must keep their exact
		// widths and order, or every later field is misread.
		inputStream.seek(1152);
		// The 27 bytes of the string plus 1 skipped byte follow the same layout as PatientInfo2, so
		// the modification date starts at 1152 + 28 = 1180.
		this.modifyingPhysician = FixedStringReader.readFixedString(inputStream, 26);
		com.velsavia.io.Input.ByteArray(inputStream, 1);
		this.modificationDate = new CalendarDate(inputStream);
		this.modificationTime = new TimeValue(inputStream);
		this.modifiedPatientName = FixedStringReader.readFixedString(inputStream, 26);
		// The 38-byte gap after the name and the 54-byte gap after the ID are skipped; together
		// they fix where the birthdate starts.
		com.velsavia.io.Input.ByteArray(inputStream, 38);
		this.modifiedPatientId = FixedStringReader.readFixedString(inputStream, 12);
		com.velsavia.io.Input.ByteArray(inputStream, 54);
		this.modifiedPatientBirthdate = new CalendarDate(inputStream);
		this.modifiedPatientWeight = inputStream.readInt();
		// One int is read and discarded, then 12 more bytes are skipped, giving 16 bytes between
		// the weight and the maiden name.
		inputStream.readInt();
		com.velsavia.io.Input.ByteArray(inputStream, 12);
		this.modifiedPatientMaidenName = FixedStringReader.readFixedString(inputStream, 26);
		// These 13 skipped bytes follow the 27-byte maiden name.
		com.velsavia.io.Input.ByteArray(inputStream, 13);
		this.modifiedReferringPhysician = FixedStringReader.readFixedString(inputStream, 26);
		// The referring physician (27 bytes) and admitting diagnosis (41 bytes) are adjacent, with
		// no gap between them.
		this.modifiedAdmittingDiagnosis = FixedStringReader.readFixedString(inputStream, 40);
		com.velsavia.io.Input.ByteArray(inputStream, 28);
		// This and the three direction and position reads are coded and throw SiemensFormatException
		// for an undecodable code.
		this.modifiedPatientSex = Sex.read(inputStream);
		this.modifiedProcedureDescription1 = FixedStringReader.readFixedString(inputStream, 26);
		this.modifiedProcedureDescription2 = FixedStringReader.readFixedString(inputStream, 26);
		com.velsavia.io.Input.ByteArray(inputStream, 3);
		this.modifiedRestDirection = RestDirection.read(inputStream);
		this.modifiedPatientPosition = PatientPosture.read(inputStream);
		this.modifiedViewDirection = ViewDirection.read(inputStream);
	} // constructor

	/**
	 * Returns the info contained in this shadow patient modify information as an InfoList.
	 *
	 * @param anonymous if true, the patient name and maiden name are replaced by "Anonymous".
	 * @return a populated InfoList object.
	 */
	public InfoList toInfoList(boolean anonymous)
	{
		InfoList infoList = new InfoList();

		infoList.putInfo("modifying_physician", this.modifyingPhysician);
		infoList.putInfo("modification_date", this.modificationDate.toString());
		infoList.putInfo("modification_time", this.modificationTime.toString());

		// When anonymous is set, only the patient name and maiden name are replaced. Every other
		// field, including ID and birthdate, is emitted as read.
		if (anonymous)
			infoList.putInfo("modified_patient_name", "Anonymous");
		else
			infoList.putInfo("modified_patient_name", this.modifiedPatientName);

		infoList.putInfo("modified_patient_ID", this.modifiedPatientId);
		infoList.putInfo("modified_patient_birthdate", this.modifiedPatientBirthdate.toString());
		infoList.putInfo("modified_patient_weight", this.modifiedPatientWeight);

		if (anonymous)
			infoList.putInfo("modified_patient_maiden_name", "Anonymous");
		else
			infoList.putInfo("modified_patient_maiden_name", this.modifiedPatientMaidenName);

		infoList.putInfo("modified_referring_physician", this.modifiedReferringPhysician);
		infoList.putInfo("modified_admitting_diagnosis", this.modifiedAdmittingDiagnosis);
		infoList.putInfo("modified_patient_sex", this.modifiedPatientSex.toString());
		infoList.putInfo("modified_procedure_description_1", this.modifiedProcedureDescription1);
		infoList.putInfo("modified_procedure_description_2", this.modifiedProcedureDescription2);
		infoList.putInfo("modified_rest_direction", this.modifiedRestDirection.toString());
		infoList.putInfo("modified_patient_position", this.modifiedPatientPosition.toString());
		infoList.putInfo("modified_view_direction", this.modifiedViewDirection.toString());

		return infoList;
	} // toInfoList()

	/**
	 * Returns the info string contained in this shadow patient modify information.
	 *
	 * @return a string.
	 */
	@Override
	public String toString()
	{
		// There is no anonymous option here: the stored patient name and maiden name are always
		// printed.
		return "Shadow Patient Modify Information (Group 0x13):" + Platform.LINE_SEPARATOR +
			"  Modifying physician=" + this.modifyingPhysician + Platform.LINE_SEPARATOR +
			"  Modification date=" + this.modificationDate.toString() + Platform.LINE_SEPARATOR +
			"  Modification time=" + this.modificationTime.toString() + Platform.LINE_SEPARATOR +
			"  Modified patient name=" + this.modifiedPatientName + Platform.LINE_SEPARATOR +
			"  Modified patient ID=" + this.modifiedPatientId + Platform.LINE_SEPARATOR +
			"  Modified patient birthdate=" + this.modifiedPatientBirthdate.toString() + Platform.LINE_SEPARATOR +
			"  Modified patient weight=" + this.modifiedPatientWeight + Platform.LINE_SEPARATOR +
			"  Modified patient maiden name=" + this.modifiedPatientMaidenName + Platform.LINE_SEPARATOR +
			"  Modified referring physician=" + this.modifiedReferringPhysician + Platform.LINE_SEPARATOR +
			"  Modified admitting diagnosis=" + this.modifiedAdmittingDiagnosis + Platform.LINE_SEPARATOR +
			"  Modified patient sex=" + this.modifiedPatientSex.toString() + Platform.LINE_SEPARATOR +
			"  Modified procedure description 1=" + this.modifiedProcedureDescription1 + Platform.LINE_SEPARATOR +
			"  Modified procedure description 2=" + this.modifiedProcedureDescription2 + Platform.LINE_SEPARATOR +
			"  Modified rest direction=" + this.modifiedRestDirection.toString() + Platform.LINE_SEPARATOR +
			"  Modified patient position=" + this.modifiedPatientPosition.toString() + Platform.LINE_SEPARATOR +
			"  Modified view direction=" + this.modifiedViewDirection.toString() + Platform.LINE_SEPARATOR;
	} // toString()
} // class PatientModifyInfo

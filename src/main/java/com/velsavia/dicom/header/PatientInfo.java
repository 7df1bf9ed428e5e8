package com.velsavia.dicom.header;

import com.velsavia.siemens.FixedStringReader;
import com.velsavia.siemens.CalendarDate;
import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;

import static com.velsavia.platform.Platform.LINE_SEPARATOR;

/**
 * Patient Information class.
 */
class PatientInfo
{
	String patientName;
	String patientId;
	CalendarDate birthDate;
	Sex sex;
	String maidenName; /* patient name at birth */
	String age;
	double size;
	int weight;

	/////// constructor method

	/**
	 * Constructor for a Patient Information.
	 * The input RandomAccessFile reads the data fields from the contents of the file.
	 *
	 * @param is the input RandomAccessFile
	 */
	public PatientInfo(RandomAccessFile is)
			throws SiemensFormatException, IOException
	{
		// read all the fields from the contents of the file header
		is.seek(768);

		// The constructor first seeks to the absolute offset 768. The fields are then read back to
		// back, so their order must match the file: the birth date and sex are read from wherever
		// the previous field left the pointer.
		this.patientName = FixedStringReader.readFixedString(is, 26); // read 26 chars as the patient's name
		this.patientId = FixedStringReader.readFixedString(is, 12); // read 12 chars as the patient's ID
		this.birthDate = new CalendarDate(is); // read the patient's birth date
		this.sex = Sex.read(is);
		this.maidenName = FixedStringReader.readFixedString(is, 26); // read 26 chars as the patient's maiden name
		this.age = FixedStringReader.readFixedString(is, 4); // read 4 chars as the patient's age
		// An 8-byte double followed by a 4-byte int, both read big-endian.
		this.size = is.readDouble(); // read an double as the patient's size
		this.weight = is.readInt(); // read an int as the patient's weight
	}

	/**
	 * Get a presentable InfoList that can be rendered for the user.
	 *
	 * @param anonymized true if the patient's names should be replaced by "Anonymous".
	 * @return a presentable InfoList.
	 */
	public InfoList toInfoList(boolean anonymized)
	{
		InfoList il = new InfoList();
		// Anonymizing replaces both the name and the maiden name. The ID, birth date, age, size
		// and weight are emitted as read.
		if (anonymized)
			il.putInfo("patient_name", "Anonymous");
		else
			il.putInfo("patient_name", this.patientName);
		il.putInfo("patient_ID", this.patientId);
		il.putInfo("patient_birth_date", this.birthDate.toString());
		il.putInfo("patient_sex", this.sex.toString());
		if (anonymized)
			il.putInfo("patient_maiden_name", "Anonymous");
		else
			il.putInfo("patient_maiden_name", this.maidenName);
		il.putInfo("patient_age", this.age);
		il.putInfo("patient_size", this.size);
		il.putInfo("patient_weight", this.weight);

		return il;
	}

	/**
	 * Return a textual description of the contents of this Patient Information.
	 *
	 * @return the textual description.
	 */
	@Override
	public String toString()
	{
		// The title names group 0x10, and the fields follow in read order.
		return "Patient Information (Group 0x10):" + LINE_SEPARATOR +
				"  Patient name=" + this.patientName + LINE_SEPARATOR +
				"  Patient ID=" + this.patientId + LINE_SEPARATOR +
				"  Patient birth date=" + this.birthDate.toString() + LINE_SEPARATOR +
				"  Patient sex=" + this.sex.toString() + LINE_SEPARATOR +
				"  Patient maiden name=" + this.maidenName + LINE_SEPARATOR +
				"  Patient age=" + this.age + LINE_SEPARATOR +
				"  Patient size=" + this.size + LINE_SEPARATOR +
				"  Patient weight=" + this.weight + LINE_SEPARATOR;
	}

} // end of PatientInfo class

package com.velsavia.dicom.genesis;

import com.velsavia.dicom.PatientSex;
import com.velsavia.io.Input;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import static com.velsavia.platform.Platform.LINE_SEPARATOR;

/**
 * Genesis Study Header class.
 * This class stores the Study Header for a Genesis File.
 */
class StudyHeader
{
	/**
	 * Starts at 1024 bytes. For Genesis files the constructor adds 4, subtracts 4, adds 9 and adds
	 * 4, so Genesis headers report 1037 and other files report 1024.
	 */
	int headerLength = 1024;

	/////// data members

	public static final int HISTORY_FIELD_LENGTH = 61;
	public static final int NAME_FIELD_LENGTH = 13;
	public static final int STUDY_DESCRIPTION_LENGTH = 23;
	public static final int STUDY_TYPE_LENGTH = 3;
	public static final int CREATING_SUITE_LENGTH = 9;
	public static final int SCANNER_OPERATOR_ID_LENGTH = 4;

	String studySuiteId; // Study suite ID
	int studyNumber; // Study number
	String hospitalName; // Hospital name

	short deconvolutionKernelCount; // Number of deconvolution kernels in table.
	short deconvolutionKernelLength; // Number of kernel samples in table.
	short deconvolutionKernelDensity; // Density samples per kernel.
	short deconvolutionKernelStepSize; // Kernel center step in samples.
	short deconvolutionKernelShiftCount; // Number of kernel pointer shifts.

	int magneticFieldStrength; // Magnetic field strength of this scanner in gauss.

	String patientId; // Patient's PID.
	String patientName; // Patient's name.
	short patientAge; // Age of patient in units below.
	String patientAgeUnits; // Units for age:
		/*
		* Patient's age is measured in:0=years,1=months,2=days,3=weeks
	 */
	PatientSex patientSex; // Patient's sex.
	int patientWeight; // Weight of patient.
	String traumaFlag; // Flag denoting whether trauma exists for this patient.
	String patientHistory; // Brief text to describe the patient clinical history.
	String scanRequisitionNumber; // Scan Requisition Number.
	Date studyDate; // date of patient study
	String referringPhysician; // Person by whom this patient was referred.
	String diagnosingPhysician; // Person making the diagnosis.
	String scannerOperatorId; // Scanner Operator ID.
	String studyDescription; // Description of this study.
	String studyType; // Type of this study.
	String dataFormatDescription; // Description of the image data format for this study.
	double firstAxialTime; // First axial time.
	String creatingSuite; // Suite that created this image.
	Date lastStudyChangeDateTime; // Date/time of last change to this study.
	short protocolFlag; // Protocol flag.
	String studyAllocationKey; // Study allocation key for this study.
	String creatingVersionOfGenesis; // Version of Genesis when this study was created.
	String currentVersionOfGenesis; // Current version of Genesis - same format as the
		// creating_version_of_genesis
	String patientStatus; // Status of this patient with respect to admission.
	String creatingSystemUid; // UID for the system that first created this study.
	String servicerUid; // UID for the servicer of this system.
	String mobileLocationNumber; // Location number if this is a mobile unit.

	/**
	 * Reads a Study Header from a file.
	 *
	 * @param is        the input RandomAccessFile
	 * @param seekpos   position in the file to start reading the header
	 * @param isGenesis true if this is a Genesis data file.
	 */
	StudyHeader(RandomAccessFile is, long seekpos, boolean isGenesis) throws IOException
	{
		// The seek is absolute, so the previous file pointer position does not matter. Every read
		// after it is sequential, so the reads below must follow the on-disk field order exactly.
		// Inserting, removing or resizing one read shifts every later field.
		is.seek(seekpos);
		// read all the fields from the contents of the file header
		this.studySuiteId = ByteStrings.readString(is, 4); // read 4 char's for the Study suite ID
		// The suite ID sits in an 8-byte slot, and the trailing 4 bytes are consumed so the study
		// number is read from the right offset.
		Input.ByteArray(is, 4); // blank rest of four character field
		this.studyNumber = (int) is.readShort(); // read a short as the Study number
		// A negative stored short is shifted up by 65536, so -1 becomes 65535 and -32768 becomes
		// 32768.
		if (this.studyNumber < 0)
			this.studyNumber += 65536;
		this.hospitalName = ByteStrings.readString(is, 33); // read 33 char's for the Hospital name

		// Skip 27 bytes.
		Input.ByteArray(is, 27);
		this.deconvolutionKernelCount = is.readShort(); // read a short as the number of deconvolution
		// kernels
		this.deconvolutionKernelLength = is.readShort(); // read a short as the Number of kernel samples in
		// table
		this.deconvolutionKernelDensity = is.readShort(); // read a short as the Density samples per kernel
		this.deconvolutionKernelStepSize = is.readShort(); // read a short as the Kernel center step in
		// samples
		this.deconvolutionKernelShiftCount = is.readShort(); // read a short as the Number of kernel pointer
		// shifts
		this.magneticFieldStrength = is.readInt(); // read an int as the magnetic field strength of this scanner

		// Genesis files have 4 extra bytes here
		if (isGenesis)
		{
			// These bytes are present only in Genesis files, so they are also counted into
			// headerLength.
			Input.ByteArray(is, 4);
			this.headerLength += 4;
		}

		this.patientId = ByteStrings.readString(is, 13); // read 13 char's as the Patients PID
		this.patientName = ByteStrings.readString(is, 25); // read 25 char's as the Patients name
		this.patientAge = is.readShort(); // read a short as the age of the patient
		short units = is.readShort(); // read another short as the units in which the patient's age is
		// measured

		// Interpret the patient's age units:
		switch (units)
		{
			case 0:
				this.patientAgeUnits = "years";
				break; // years
			case 1:
				this.patientAgeUnits = "months";
				break; // months
			case 2:
				this.patientAgeUnits = "days";
				break; // days
			case 3:
				this.patientAgeUnits = "weeks";
				break; // weeks
			default:
				this.patientAgeUnits = "<unknown>";
				break;
		}

		short sex = is.readShort(); // read a short, interpreting this as patient's sex
		// Code 1 is male and 2 is female. Zero and every other value fall through to OTHER, so
		// patientSex is never null after construction.
		switch (sex)
		{
			case 1:
				this.patientSex = PatientSex.MALE;
				break;
			case 2:
				this.patientSex = PatientSex.FEMALE;
				break;
			default:
				this.patientSex = PatientSex.OTHER;
				break;
		}

		this.patientWeight = is.readInt(); // read an int as the Patient's weight

		int trauma = (int) is.readShort(); // read a short, interpreting this as trauma flag
		// Here 1 means "Off" and 2 means "On". Any other value, including 0, gives "<unknown>".
		switch (trauma)
		{
			case 1:
				this.traumaFlag = "Off";
				break;
			case 2:
				this.traumaFlag = "On";
				break;
			default:
				this.traumaFlag = "<unknown>";
				break;
		}

		this.patientHistory = ByteStrings.readString(is, HISTORY_FIELD_LENGTH); // read a certain number of chars as the
		// patient's clinical history
		this.scanRequisitionNumber = ByteStrings.readString(is, 13); // read 13 char's as the Scan Requisition Number
		// The study date is stored as a single int and converted by GenesisDateReader.
		this.studyDate = GenesisDateReader.toDate(is.readInt()); // read an int as the date and time

		this.referringPhysician = ByteStrings.readString(is, 33); // read 33 char's as the name of the referring
		// physician
		this.diagnosingPhysician = ByteStrings.readString(is, 33); // read 33 char's as the name of the diagnosing
		// physician
		this.scannerOperatorId = ByteStrings.readString(is, 4); // read 4 char's as the id of the scanner operator
		this.studyDescription = ByteStrings.readString(is, 23); // read 23 char's as a description of this study
		this.studyType = ByteStrings.readString(is, 3); // read 3 char's as the study type

		// Codes 0 to 14 map to named formats, and anything outside that range is shown as
		// "<unknown>".
		short dataFormat = is.readShort(); // read a short as the data format of the image data:
		// format names: NULL=Foreign,GENESIS=Genesis.
		switch (dataFormat)
		{
			case 0:
				this.dataFormatDescription = "Foreign";
				break;
			case 1:
				this.dataFormatDescription = "Genesis";
				break;
			case 2:
				this.dataFormatDescription = "Technicare HPS1440";
				break;
			case 3:
				this.dataFormatDescription = "Technicare Delta Scan 2010";
				break;
			case 4:
				this.dataFormatDescription = "Technicare Delta Scan 2020";
				break;
			case 5:
				this.dataFormatDescription = "Technicare Delta Scan 2060";
				break;
			case 6:
				this.dataFormatDescription = "Signa";
				break;
			case 7:
				this.dataFormatDescription = "CT9800";
				break;
			case 8:
				this.dataFormatDescription = "CT9800 Q";
				break;
			case 9:
				this.dataFormatDescription = "CT9800 QHL";
				break;
			case 10:
				this.dataFormatDescription = "EMI_9800";
				break;
			case 11:
				this.dataFormatDescription = "CT_8800_9800";
				break;
			case 12:
				this.dataFormatDescription = "CT9600";
				break;
			case 13:
				this.dataFormatDescription = "Jupiter";
				break;
			case 14:
				this.dataFormatDescription = "Zeus:CT HiSpeed Adv";
				break;
			default:
				this.dataFormatDescription = "<unknown>";
				break;
		}

		/*
		* read one of two forms of the first_axial_time
		* Genesis - FLOAT (4 bytes), then a blank byte
		* Otherwise - DOUBLE (8 bytes)
		*/
		if (isGenesis)
		{
			// Genesis files store this time as a 4-byte float plus one blank byte, 5 bytes in all,
			// where other files use an 8-byte double. The float is widened so both layouts share
			// one field.
			this.firstAxialTime = (double) is.readFloat(); // read a float as the time of the first axial image
			Input.ByteArray(is, 1); // skip the extra blank byte
			this.headerLength -= 4;

		} else
		{
			this.firstAxialTime = is.readDouble(); // read a double as the time of the first axial image
		}

		this.creatingSuite = ByteStrings.readString(is, CREATING_SUITE_LENGTH); // read CREATING_SUITE_LENGTH chars as the
		// creating suite

		if (isGenesis)
		{
			Input.ByteArray(is, 9);
			// Nine extra bytes follow the creating suite, and only in Genesis files.
			this.headerLength += 9;
		}

		// This byte is skipped in both layouts.
		Input.ByteArray(is, 1); // skip one byte
		this.lastStudyChangeDateTime = GenesisDateReader.toDate(is.readInt()); // read an int as the last change to
		// this study
		// data
		this.protocolFlag = is.readShort(); // read a short as the protocol flag
		this.studyAllocationKey = ByteStrings.readString(is, 13); // read 13 char's as the Study allocation key for this
		// study
		Input.ByteArray(is, 5); // skip 5 bytes
		this.creatingVersionOfGenesis = ByteStrings.readString(is, 2); // read 2 chars as the Version of Genesis when
		// this study was created
		this.currentVersionOfGenesis = ByteStrings.readString(is, 2); // read 2 chars as the current version of Genesis
		// These 80 bytes are not interpreted. They are skipped so the patient status short that
		// follows is read from the right offset.
		Input.ByteArray(is, 80); // skip 80 bytes

		short status = is.readShort(); // read an short as the Status of this patient WRT admission
		// Codes 0 to 3 give the admission status, and any other value gives "<unknown>".
		switch (status)
		{
			case 0:
				this.patientStatus = "in patient";
				break;
			case 1:
				this.patientStatus = "out patient";
				break;
			case 2:
				this.patientStatus = "emergency";
				break;
			case 3:
				this.patientStatus = "referral";
				break;
			default:
				this.patientStatus = "<unknown>";
				break;
		}

		this.creatingSystemUid = ByteStrings.readString(is, 16); // read 16 chars as the UID for the system that first
		// created this study
		this.servicerUid = ByteStrings.readString(is, 16); // read 16 chars as the UID for the servicer of this system
		this.mobileLocationNumber = ByteStrings.readString(is, 4); // read 4 chars as the Location number if this is a
		// mobile unit

		if (isGenesis)
		{
			// 4 extra blank bytes at the end of the header
			Input.ByteArray(is, 4);
			this.headerLength += 4; // size of the 4 blank bytes at end of header
		}
	}

	/**
	 * Get the length of the study header.
	 *
	 * @return the length.
	 */
	public int getLength()
	{
		// This value is fixed once the constructor returns: 1037 for Genesis files and 1024
		// otherwise. It is larger than the bytes the constructor reads, so after construction the
		// file pointer is not at the end of the header.
		return this.headerLength;
	}

	/////// data member fetching methods:

	/**
	 * Get a presentable InfoList that can be rendered for the user.
	 *
	 * @param anonymize true if the patient name should be replaced by "Anonymous".
	 * @return a presentable InfoList.
	 */
	public InfoList toInfoList(boolean anonymize)
	{
		InfoList il = new InfoList();
		// Keys are fixed snake-case names. Renaming one changes the key seen by anything that
		// reads this InfoList.
		il.putInfo("study_suite_ID", this.studySuiteId);
		il.putInfo("study_number", this.studyNumber);
		il.putInfo("hospital_name", this.hospitalName);
		il.putInfo("n_deconvolution_kernels", this.deconvolutionKernelCount);
		il.putInfo("deconvolution_kernel_length", this.deconvolutionKernelLength);
		il.putInfo("deconvolution_kernel_density", this.deconvolutionKernelDensity);
		il.putInfo("deconvolution_kernel_step_size", this.deconvolutionKernelStepSize);
		il.putInfo("deconvolution_kernel_shift_count", this.deconvolutionKernelShiftCount);
		il.putInfo("magnetic_field_strength", this.magneticFieldStrength);
		il.putInfo("patient_ID", this.patientId);
		// Only the patient name is replaced. The patient ID, history and physician names are
		// emitted as read.
		if (anonymize)
			il.putInfo("patient_name", "Anonymous");
		else
			il.putInfo("patient_name", this.patientName);
		il.putInfo("patient_age", this.patientAge);
		il.putInfo("patient_age_units", this.patientAgeUnits);
		// The constructor's switch always sets patientSex, so this call never meets null.
		il.putInfo("patient_sex", this.patientSex.toString());
		il.putInfo("patient_weight", this.patientWeight);
		il.putInfo("trauma_flag", this.traumaFlag);
		il.putInfo("patient_history", this.patientHistory);
		il.putInfo("scan_requisition_number", this.scanRequisitionNumber);
		il.putInfo("study_date", this.studyDate.toString());
		il.putInfo("referring_physician", this.referringPhysician);
		il.putInfo("diagnosing_physician", this.diagnosingPhysician);
		il.putInfo("scanner_operator_ID", this.scannerOperatorId);
		il.putInfo("study_description", this.studyDescription);
		il.putInfo("study_type", this.studyType);
		il.putInfo("data_format_description", this.dataFormatDescription);
		il.putInfo("first_axial_time", this.firstAxialTime);
		il.putInfo("creating_suite", this.creatingSuite);
		il.putInfo("last_study_change_date_time", this.lastStudyChangeDateTime.toString());
		il.putInfo("protocol_flag", this.protocolFlag);
		il.putInfo("study_allocation_key", this.studyAllocationKey);
		il.putInfo("creating_version_of_Genesis", this.creatingVersionOfGenesis);
		il.putInfo("current_version_of_Genesis", this.currentVersionOfGenesis);
		il.putInfo("patient_status", this.patientStatus);
		il.putInfo("creating_system_uid", this.creatingSystemUid);
		il.putInfo("servicer_uid", this.servicerUid);
		il.putInfo("mobile_location_number", this.mobileLocationNumber);

		return il;
	}

	/**
	 * Return a textual description of the contents of this Study Header object.
	 */
	@Override
	public String toString()
	{
		// Each field goes on its own indented line, separated by the platform line separator.
		return "Study Header:" + LINE_SEPARATOR +
				"  Study suite ID=" + this.studySuiteId + LINE_SEPARATOR +
				"  Study number=" + this.studyNumber + LINE_SEPARATOR +
				"  Hospital name=" + this.hospitalName + LINE_SEPARATOR +
				"  Number of deconvolution kernels=" + this.deconvolutionKernelCount + LINE_SEPARATOR +
				"  Deconvolution kernel length=" + this.deconvolutionKernelLength + LINE_SEPARATOR +
				"  Deconvolution kernel density=" + this.deconvolutionKernelDensity + LINE_SEPARATOR +
				"  Deconvolution kernel step size=" + this.deconvolutionKernelStepSize + LINE_SEPARATOR +
				"  Deconvolution kernel shift count=" + this.deconvolutionKernelShiftCount + LINE_SEPARATOR +
				"  Magnetic field strength in gauss=" + this.magneticFieldStrength + LINE_SEPARATOR +
				"  Patient's ID=" + this.patientId + LINE_SEPARATOR +
				"  Patient's name=" + this.patientName + LINE_SEPARATOR +
				"  Age of the patient=" + this.patientAge + LINE_SEPARATOR +
				"  Units for the patient's age=" + this.patientAgeUnits + LINE_SEPARATOR +
				"  Patient's sex=" + this.patientSex + LINE_SEPARATOR +
				"  Weight of the patient=" + this.patientWeight + LINE_SEPARATOR +
				"  Trauma flag=" + this.traumaFlag + LINE_SEPARATOR +
				"  Patient's history=" + this.patientHistory + LINE_SEPARATOR +
				"  Scan requisition number=" + this.scanRequisitionNumber + LINE_SEPARATOR +
				"  Date of this study=" + this.studyDate.toString() + LINE_SEPARATOR +
				"  Person by whom this patient was referred=" + this.referringPhysician + LINE_SEPARATOR +
				"  Person making the diagnosis=" + this.diagnosingPhysician + LINE_SEPARATOR +
				"  Scanner operator ID=" + this.scannerOperatorId + LINE_SEPARATOR +
				"  Description of this study=" + this.studyDescription + LINE_SEPARATOR +
				"  Type of this study=" + this.studyType + LINE_SEPARATOR +
				"  Description of the data format for this study=" + this.dataFormatDescription + LINE_SEPARATOR +
				"  First axial time=" + this.firstAxialTime + LINE_SEPARATOR +
				"  Suite that created this image=" + this.creatingSuite + LINE_SEPARATOR +
				"  Date/time of last change to this study=" + this.lastStudyChangeDateTime.toString() + LINE_SEPARATOR +
				"  Protocol flag=" + this.protocolFlag + LINE_SEPARATOR +
				"  Study allocation key=" + this.studyAllocationKey + LINE_SEPARATOR +
				"  Version of Genesis when this study was created=" + this.creatingVersionOfGenesis + LINE_SEPARATOR +
				"  Current version of Genesis=" + this.currentVersionOfGenesis + LINE_SEPARATOR +
				"  Status of this patient with respect to admission=" + this.patientStatus + LINE_SEPARATOR +
				"  UID for the system that created this study=" + this.creatingSystemUid + LINE_SEPARATOR +
				"  UID for the servicer of this system=" + this.servicerUid + LINE_SEPARATOR +
				"  Location number if this is mobile unit=" + this.mobileLocationNumber + LINE_SEPARATOR;
	}

} // end of StudyHeader class

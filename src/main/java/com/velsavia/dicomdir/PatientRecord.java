package com.velsavia.dicomdir;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.Uid;
import com.velsavia.image.InvalidImageException;

import java.text.DateFormat;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * A class to implement the DICOM "PATIENT" Directory records.
 * Also includes some of the fields that are found in the "STUDY" records.
 */
public class PatientRecord extends DicomRecord implements Comparable
{
	/**
	 * The "anonymous" name to use when the anonymized parameter is true.
	 */
	public static final String anonymousName = "Anonymous";

	/**
	 * The "anonymous" patient ID to use when the anonymized parameter is true.
	 */
	public static final String anonymousId = "Anonymous ID";

	/**
	 * The "anonymous" accession number to use when the anonymized parameter is true.
	 */
	public static final String anonymousAccessionNo = "Anonymous Acession No";

	/**
	 * The "anonymous" date to use when the anonymized parameter is true.
	 */
	public static final Date anonymousDate = new Date(0);
	
	/**
	 * The "anonymous" address to use when the anonymized parameter is true.
	 */
	public static final String anonymousAddress = "Anonymous address";
	
	/**
	 * The "anonymous" institution name to use when the anonymized parameter is true.
	 */
	public static final String anonymousInstitution = "Anonymous institution";
	
	/**
	 * The "anonymous" department name to use when the anonymized parameter is true.
	 */
	public static final String anonymousDepartment = "Anonymous department";
	
	/**
	 * The "anonymous" station name to use when the anonymized parameter is true.
	 */
	public static final String anonymousStation = "Anon Station";
	
	/**
	 * The "anonymous" phone number to use when the anonymized parameter is true.
	 */
	public static final String anonymousPhone = "000-000-000-000";

	private final String patientName;
	private final String patientId;
	private final Date birthDate;
	private final PatientSex sex;

	private final String accessionNumber;

	/**
	 * The study description, or null if not known.
	 */
	private String studyDescription = null;
	private final Date studyDateTime;
	private final String studyId;
	private final Uid studyInstanceUid;

	private final String institution;
	private final String department;
	private final String stationName;

	/**
	 * Creates a patient record from the supplied DICOM object.
	 * <p>
	 * Both the patient and the study attributes are taken from this object.
	 *
	 * @param patientObj the DICOM object to initialize from.
	 * @param anonymized optional anonymized flag.
	 */
	public PatientRecord(final DCMObject patientObj,
						 final boolean anonymized)
	{
		// The same object supplies both the patient and the study attributes, so the study fields
		// are decoded with this object's character sets.
		this(patientObj, patientObj, anonymized);
	}

	/**
	 * Creates a patient record from the supplied DICOM objects.
	 * <ul>
	 * <li>Patient module attributes are taken from <code>patientObj</code> and
	 * <li>Study module attributes are taken from <code>studyObj</code>.
	 * </ul>
	 * <p>
	 * However <code>patientObj</code>.equals(<code>studyObj</code>) is not required.
	 *
	 * @param patientObj the object containing the Patient module attributes.
	 * @param studyObj   the object containing the Study module attributes.
	 * @param anonymized optional anonymized flag.
	 */
	PatientRecord(final DCMObject patientObj, 
		          final DCMObject studyObj,
		          final boolean anonymized)
	{
		// Reused for every lookup; each step overwrites it before testing it for null.
		DicomElement element = null;

		try
		{
			// The patient object's character sets decode the patient-module strings read below;
			// they are replaced before the study attributes and restored for the equipment ones.
			DicomCharacterSet[] charSets = patientObj.getCharsets();

			element = patientObj.lookupElement(DicomTag.TAG_0010_0010); // PatientName
			if (element != null)
				this.patientName = element.formatValue(charSets);
			else
				this.patientName = null;

			element = patientObj.lookupElement(DicomTag.TAG_0010_0020); // PatientID
			if (element != null)
				this.patientId = element.formatValue(charSets);
			else
				this.patientId = null;

			// A missing birth date surfaces as NoSuchElementException and is swallowed, leaving
			// the field null rather than failing the whole record.
			Date birthDateTime = null;
			try
			{
				// No time tag is passed, so only the date part of the birth date is read.
				birthDateTime = DicomDateTime.getDateTime(patientObj, DicomTag.TAG_0010_0030, (DicomTag) null);
			}
			catch (NoSuchElementException e) {}
			this.birthDate = birthDateTime;

			element = patientObj.lookupElement(DicomTag.TAG_0010_0040); // PatientSex
			if (element != null && element.formatValue(charSets) != null && element.formatValue(charSets).trim().length() > 0)
				this.sex = PatientSex.parse(element.formatValue(charSets));
			else
				this.sex = null;

			// The study attributes are decoded with the study object's character sets.
			charSets = studyObj.getCharsets();

			element = studyObj.lookupElement(DicomTag.TAG_0008_0050); // AccessionNumber
			if (element != null)
				this.accessionNumber = element.formatValue(charSets);
			else
				this.accessionNumber = null;

			element = studyObj.lookupElement(DicomTag.TAG_0008_1030); // StudyDescription
			if (element != null)
				this.studyDescription = element.formatValue(charSets);

			Date studyDateTime = null;
			try
			{
				// Study date and study time are merged into one Date; a missing study date leaves
				// the field null.
				studyDateTime = DicomDateTime.getDateTime(studyObj, DicomTag.TAG_0008_0020, DicomTag.TAG_0008_0030);
			}
			catch (NoSuchElementException e) {}
			this.studyDateTime = studyDateTime;

			element = studyObj.lookupElement(DicomTag.TAG_0020_0010); // StudyID
			if (element != null)
				this.studyId = element.formatValue(charSets);
			else
				this.studyId = null;

			// The UID is taken as a Uid value rather than a formatted string, so compareRecord can
			// use compareToUid on it.
			element = studyObj.lookupElement(DicomTag.TAG_0020_000D); // StudyInstanceUID
			if (element != null)
				this.studyInstanceUid = element.getUid();
			else
				this.studyInstanceUid = null;

			// the equipment attributes are looked up in the patient object and decoded with its character sets
			charSets = patientObj.getCharsets();
			element = patientObj.lookupElement(DicomTag.TAG_0012_0020); // InstitutionName
			if (element != null)
				this.institution = element.formatValue(charSets);
			else
				this.institution = null;

			element = patientObj.lookupElement(DicomTag.TAG_0012_0030); // InstitutionalDepartmentName
			if (element != null)
				this.department = element.formatValue(charSets);
			else
				this.department = null;

			element = patientObj.lookupElement(DicomTag.TAG_0012_0050); // StationName
			if (element != null)
				this.stationName = element.formatValue(charSets);
			else
				this.stationName = null;
		}
		catch (DCMDecodeException e)
		{
			// Decode failures are rethrown as an unchecked error, so this constructor declares no
			// checked exception.
			throw new InternalError(e.getMessage());
		}

		// The flag is only recorded; the stored name, ID and dates keep their real values whatever
		// it is set to.
		this.anonymized = anonymized;
	}

	public boolean isAnonymized()
	{
		return this.anonymized;
	}

	/**
	 * Set the anonymized flag for this patient record.
	 *
	 * @param value set to true to anonymize this record, false otherwise.
	 */
	public void setAnonymized(boolean value)
	{
		this.anonymized = value;
	}

	/**
	 * Creates a patient record from the supplied {@link ImageInfo}.
	 * <p>
	 * Note that this constructor sets the <code>anonymized</code> flag to <code>false</code>.
	 *
	 * @param info the image information to initialize from.
	 */
	public PatientRecord(final ImageInfo info)
	{
		// ImageInfo carries no equipment attributes, so institution, department and station stay
		// null for records built here.
		this.patientName = info.getPatientName();
		this.patientId = info.getPatientID();
		this.birthDate = info.getPatientDoB();
		this.sex = info.getPatientSex();
		this.accessionNumber = info.getAccessionNumber();
		this.studyDateTime = info.getStudyDateTime();
		this.studyId = info.getStudyID();
		Uid uid;
		try
		{
			uid = info.getStudyInstanceUID();
		}
		catch (InvalidImageException e)
		{
			// A study UID that cannot be read is stored as null instead of aborting construction.
			uid = null;
		}
		this.studyInstanceUid = uid;
		this.institution = null;
		this.department = null;
		this.stationName = null;
		this.anonymized = false;
	}

	/**
	 * Copy constructor.
	 *
	 * @param other the other <code>PatientRecord</code> to copy from.
	 */
	PatientRecord(final PatientRecord other)
	{
		// Field references are shared with the other record, including the mutable Date objects,
		// so changing a Date through one record shows in the other.
		this.patientName = other.patientName;
		this.patientId = other.patientId;
		this.birthDate = other.birthDate;
		this.sex = other.sex;
		this.accessionNumber = other.accessionNumber;
		this.studyDescription = other.studyDescription;
		this.studyDateTime = other.studyDateTime;
		this.studyId = other.studyId;
		this.studyInstanceUid = other.studyInstanceUid;
		this.anonymized = other.anonymized;
		this.institution = other.institution;
		this.department = other.department;
		this.stationName = other.stationName;
	}

	/**
	 * Tests for equality with another <code>PatientRecord</code>.
	 * <p>
	 * Note that the {@link #compareRecord} method is used for this.
	 *
	 * @param obj the other object to compare with.
	 * @return true if they are equal, false otherwise.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Equality follows compareRecord, which never looks at the anonymized flag, so two records
		// differing only in that flag are equal.
		if (obj instanceof PatientRecord)
			return this.compareRecord((PatientRecord)obj) == 0;
		else
			return false;
	}

	/**
	 * Compares this patient record with another one.
	 * <p>
	 * Note that the order of evaluation is:
	 * <ul>
	 * <li>patient name
	 * <li>patient ID
	 * <li>birth date
	 * <li>sex
	 * <li>accession number
	 * <li>study instance UID (only when both study date times exist and differ)
	 * <li>study date time
	 * <li>study ID
	 * <li>institution
	 * <li>department
	 * <li>station name
	 * </ul>
	 */
	public int compareRecord(DicomRecord other)
	{
		if ((other instanceof PatientRecord))
		{
			// Each field step runs only while rc is still 0; the first step that leaves it
			// non-zero decides the result.
			int rc = 0; // return code to be incrementally filled
			PatientRecord otherPatientRecord = (PatientRecord)other;

			if (this.patientName != null)
			{
				if (otherPatientRecord.patientName != null)
					rc = this.patientName.compareTo(otherPatientRecord.patientName);
				else
					rc = -1; // null is considered "smaller"
			}
			if (rc != 0)
				return rc;

			if (this.patientId != null)
			{
				if (otherPatientRecord.patientId != null)
					rc = this.patientId.compareTo(otherPatientRecord.patientId);
				else
					rc = -1;
			}
			if (rc != 0)
				return rc;

			if (this.birthDate != null)
			{
				if (otherPatientRecord.birthDate != null)
					rc = this.birthDate.compareTo(otherPatientRecord.birthDate);
				else
					rc = -1;
			}
			if (rc != 0)
				return rc;

			if (this.sex != null)
			{
				if (otherPatientRecord.sex != null)
					rc = this.sex.compareTo(otherPatientRecord.sex);
				else
					rc = -1;
			}
			if (rc != 0)
				return rc;

			if (this.accessionNumber != null)
			{
				if (otherPatientRecord.accessionNumber != null)
					rc = this.accessionNumber.compareTo(otherPatientRecord.accessionNumber);
				else
					rc = -1;
			}
			if (rc != 0)
				return rc;

			// compare study instance UIDs
			if (this.studyInstanceUid != null)
			{
				// The UIDs decide only when both study date-times exist and differ. Two studies
				// with the same date-time but different UIDs fall through to the date-time step,
				// which gives 0, and then to the study ID.
				if (otherPatientRecord.studyInstanceUid != null)
				{
					if ((this.studyDateTime != null) && (otherPatientRecord.studyDateTime != null))
					{
						// only test if both study date times exist and are not the same
						if (this.studyDateTime.compareTo(otherPatientRecord.studyDateTime) != 0)
							rc = this.studyInstanceUid.compareToUid(otherPatientRecord.studyInstanceUid);
					}
				}
				else
					rc = -1; // null is considered "smaller"
			}
			if (rc != 0)
				return rc;

			// compare study date times
			if (this.studyDateTime != null)
			{
				if (otherPatientRecord.studyDateTime != null)
					rc = this.studyDateTime.compareTo(otherPatientRecord.studyDateTime);
				else
					rc = -1; // null is considered "smaller"
			}
			if (rc != 0)
				return rc;

			if (this.studyId != null)
			{
				if (otherPatientRecord.studyId != null)
					rc = this.studyId.compareTo(otherPatientRecord.studyId);
				else
					rc = -1; // null is considered "smaller"
			}
			if (rc != 0)
				return rc;

			if (this.institution != null)
			{
				if (otherPatientRecord.institution != null)
					rc = this.institution.compareTo(otherPatientRecord.institution);
				else
					rc = -1; // null is considered "smaller"
			}
			if (rc != 0)
				return rc;

			if (this.department != null)
			{
				if (otherPatientRecord.department != null)
					rc = this.department.compareTo(otherPatientRecord.department);
				else
					rc = -1; // null is considered "smaller"
			}
			if (rc != 0)
				return rc;

			if (this.stationName != null)
			{
				if ((otherPatientRecord.stationName != null))
					rc = this.stationName.compareTo(otherPatientRecord.stationName);
				else
					rc = -1; // null is considered "smaller"
			}
			if (rc != 0)
				return rc;

			return rc;
		}
		else // don't compare objects of different types
			return 1;
	}

	@Override
	public int hashCode()
	{
		// Fields are mixed in the same order as in compareRecord, up to the study ID. Study instance
		// UID, institution, department, station name and the anonymized flag are left out.
		int code = 0;   // not Object's hash code, which differs between equal records

		if (this.patientName != null)
			code = 31 * code + this.patientName.hashCode();
		if (this.patientId != null)
			code = 31 * code + this.patientId.hashCode();
		if (this.birthDate != null)
			code = 31 * code + this.birthDate.hashCode();
		if (this.sex != null)
			code = 31 * code + this.sex.hashCode();
		if (this.accessionNumber != null)
			code = 31 * code + this.accessionNumber.hashCode();
		if (this.studyDateTime != null)
			code = 31 * code + this.studyDateTime.hashCode();
		if (this.studyId != null)
			code = 31 * code + this.studyId.hashCode();

		return code;
	}

	/**
	 * Gets the patient name for this record.
	 *
	 * @return the name.
	 */
	public String getPatientName()
	{
		return this.patientName;
	}

	/**
	 * Gets the patient ID for this record.
	 *
	 * @return the patient ID.
	 */
	public String getPatientId()
	{
		return this.patientId;
	}

	/**
	 * Gets the birth date for this record.
	 *
	 * @return the birth date.
	 */
	public Date getBirthDate()
	{
		return this.birthDate;
	}

	/**
	 * Gets the sex for this record.
	 *
	 * @return the sex.
	 */
	public PatientSex getSex()
	{
		return this.sex;
	}

	/**
	 * Gets the accession number for this record.
	 *
	 * @return the accession number.
	 */
	public String getAccessionNumber()
	{
		return this.accessionNumber;
	}

	/**
	 * Gets the study description.
	 *
	 * @return the study description, or null if not known.
	 */
	public String getStudyDescription()
	{
		return this.studyDescription;
	}

	/**
	 * Gets the study date-time for this record.
	 *
	 * @return the study date-time.
	 */
	public Date getStudyDateTime()
	{
		return this.studyDateTime;
	}

	/**
	 * Renders the combined study date-time as a DICOM date string.
	 */
	public String getStudyDate()
	{
		return DicomDateTime.formatDate(this.studyDateTime);
	}

	/**
	 * Renders the combined study date-time as a DICOM time string.
	 */
	public String getStudyTime()
	{
		return DicomDateTime.formatTime(this.studyDateTime);
	}

	/**
	 * Gets the study ID for this record.
	 *
	 * @return the study ID.
	 */
	public String getStudyId()
	{
		return this.studyId;
	}

	/**
	 * Gets the study Instance UID for this record.
	 *
	 * @return the study Instance UID.
	 */
	public Uid getStudyInstanceUid()
	{
		return this.studyInstanceUid;
	}

	/**
	 * Gets the institution name associated with this record.
	 *
	 * @return the institution name.
	 */
	public String getInstitution()
	{
		return this.institution;
	}

	/**
	 * Gets the department name associated with this record.
	 *
	 * @return the department name.
	 */
	public String getDepartment()
	{
		return this.department;
	}

	/**
	 * Gets the station name associated with this record.
	 *
	 * @return the station name.
	 */
	public String getStationName()
	{
		return this.stationName;
	}

	/**
	 * Returns a string that can be used to form the (base part of the)
	 * filename when it is exported to disk.
	 *
	 * @param anonymize set to true if the name being formed is to be anonymized.
	 */
	@Override
	public String makeFileName(boolean anonymize)
	{
		StringBuilder sb = new StringBuilder();

		// Anonymizing replaces the name and the ID. For example, study "S2" gives
		// "Anonymous_Anonymous ID_S2". A record with no name or study ID gives
		// "UnknownName_P1_UnknownStudy".
		if (anonymize)
			sb.append(anonymousName);
		else if (this.patientName != null)
			sb.append(this.patientName);
		else
			sb.append("UnknownName");
		sb.append("_");
		if (anonymize)
			sb.append(anonymousId);
		else if (this.patientId != null)
			sb.append(this.patientId);
		else
			sb.append("UnknownID");

		sb.append("_");
		if (this.studyId != null)
			sb.append(this.studyId);
		else
			sb.append("UnknownStudy");

		return sb.toString();
	}

	/**
	 * Returns a string giving details of this record that can be displayed in a menu.
	 */
	@Override
	public String toString()
	{
		StringBuilder prssb = new StringBuilder();

		prssb.append("Patient: ");
		if (this.patientName != null)
			prssb.append(this.patientName);
		else
			prssb.append("Unknown");

		prssb.append(" ID: ");
		if (this.patientId != null)
			prssb.append(this.patientId);
		else
			prssb.append("Unknown");

		prssb.append(" DoB: ");
		if (this.birthDate != null)
			prssb.append(DCMObject.getBirthDateFormat().format(this.birthDate));
		else
			prssb.append("Unknown");

		prssb.append(" Sex: ");
		if (this.sex != null)
			prssb.append(this.sex);
		else
			prssb.append("?");

		prssb.append(" Study: ");
		if (this.studyId != null)
			prssb.append(this.studyId);
		else
			prssb.append("???");

		prssb.append(" Date: ");
		// With no study date-time the string simply ends after "Date: ".
		if (this.studyDateTime != null)
		{
			// Uses the default locale's date format, so the text varies between machines.
			DateFormat shortDate = DateFormat.getDateInstance();
			prssb.append(shortDate.format(this.studyDateTime));
		}
		return prssb.toString();
	}

	@Override
	public int compareTo(Object other)
	{
		// A non-DicomRecord argument fails on the cast with ClassCastException.
		return this.compareRecord((DicomRecord)other);
	}

	/**
	 * Not final, because setAnonymized changes it after construction.
	 */
	private boolean anonymized; 	// set to true if data is to be anonymized
}

package com.velsavia.dicomdir;

import com.velsavia.dicom.DCMObject;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.util.FileUtils;

import java.util.Date;

/**
 * A DICOMDIR record for an acquisition within a series.
 */
public class AcquisitionRecord extends SeriesInfo implements Comparable
{
	private static final int NAME_PAD_WIDTH = 5;    // width to pad acquisition numbers to when creating a unique filename

	private final Integer acquisitionNumber;        // the acquisition number
	private final Date acquisitionDate;             // the acquisition date
	private String cachedFileName = null;          // the filename for this record, once generated

	/**
	 * Constructor.
	 *
	 * @param dcmObject          a DICOM objected contining image information from which to Construct this DICOMDIR record.
	 */
	public AcquisitionRecord(final DCMObject dcmObject)
	{
		super(dcmObject, false);
		// get the rest of the information that we need
		Integer theAcqNo = null;
		try
		{
			theAcqNo = dcmObject.getAcquisitionNumber();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing
		}
		// Stays null when the DICOM object has no acquisition number.
		this.acquisitionNumber = theAcqNo;
		this.acquisitionDate = dcmObject.getAcquisitionDateTime();
	} // end of DicomDirRecord dicomObject constructor

	/**
	 * Constructor from an image info.
	 *
	 * @param sliceInfo the image.
	 */
	public AcquisitionRecord(final ImageInfo sliceInfo)
	{
		super(sliceInfo);
		Integer theAcqNo = null;
		try
		{
			theAcqNo = sliceInfo.getAcquisitionNumber();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing
		}
		this.acquisitionNumber = theAcqNo;
		this.acquisitionDate = sliceInfo.getAcquisitionDateTime();

	} // image constructor

	/**
	 * Constructor.
	 *
	 * @param seriesInfo     the top-level record for this acquisition.
	 * @param dcmObject      a DICOM object which contains image information.
	 */
	public AcquisitionRecord(final SeriesInfo seriesInfo, final DCMObject dcmObject)
	{
		super(seriesInfo);
		// get the rest of the information that we need
		Integer theAcqNo = null;
		try
		{
			theAcqNo = dcmObject.getAcquisitionNumber();
		}
		catch (ParameterNotSetException e)
		{
			// do nothing
		}
		this.acquisitionNumber = theAcqNo;
		this.acquisitionDate = dcmObject.getAcquisitionDateTime();

	} // end of DicomDirRecord dicomObject constructor

	/**
	 * Copy constructor.
	 *
	 * @param that the child to Copy.
	 */
	AcquisitionRecord(final AcquisitionRecord that)
	{
		super(that);
		this.acquisitionNumber = that.acquisitionNumber;
		this.acquisitionDate = that.acquisitionDate;
	} // end of copy constructor

	/**
	 * Constructor for dummy record with given seriesInfo parent.
	 *
	 * @param seriesInfo the top-level record for this acquisition.
	 */
	AcquisitionRecord(final SeriesInfo seriesInfo)
	{
		super(seriesInfo);
		// A dummy record takes acquisition number 1 and the series date.
		this.acquisitionNumber = Integer.valueOf(1);
		this.acquisitionDate = seriesInfo.getSeriesDateTime();
	} // dummy constructor


	/**
	 * Get the acquisition number, if set.
	 *
	 * @return the acquisition number, or null if not set.
	 */
	public Integer getAcquisitionNumber()
	{
		return this.acquisitionNumber;
	}

	/**
	 * Get the acquisition date, or null if not set.
	 *
	 * @return the acquisition date, or null if not set.
	 */
	public Date getAcquisitionDate()
	{
		Date result = null;
		if (this.acquisitionDate != null)
			result = (Date)this.acquisitionDate.clone();
		return result;
	}



	/**
	 * Return whether this object is in some way equal to another.
	 *
	 * @param compareObject The object which we want to test for equality.
	 * @return true if the objects are equal.
	 */
	@Override
	public boolean equals(final Object compareObject)
	{
		if (compareObject instanceof AcquisitionRecord)
		{
			final AcquisitionRecord compareAcquisitionRecord = (AcquisitionRecord)compareObject;
			// Equality follows compareRecord, so it uses the inherited fields, the acquisition
			// number and the one-hour date window.
			return this.compareRecord(compareAcquisitionRecord) == 0;
		}
		else
			return false;
	}

	/**
	 * Compare this record with another record.
	 *
	 * @param other the DicomDirRecord to compare with.
	 * @return a value less than, equal to, or greater tan 0 as this record is less than,
	 * equal to, or greater than the other specified record.
	 */
	@Override
	public int compareRecord(final DicomRecord other)
	{
		int result = super.compareRecord(other);
		if (result != 0)
			return result;

		// Once the inherited comparison ties, an AcquisitionRecord always sorts after any record
		// of another type.
		if (other instanceof AcquisitionRecord)
		{
			// we compare on acquisition numbers
			AcquisitionRecord acqOther = (AcquisitionRecord)other;
			// An unset acquisition number sorts before any set one. When both are unset, the
			// comparison falls through to the dates.
			if (this.acquisitionNumber != null)
			{
				if (acqOther.acquisitionNumber != null)
					result = this.acquisitionNumber.compareTo(acqOther.acquisitionNumber);
				else
					result = 1;   // acquisitionNumbers are set, others aren't
			} // if 'this' is set
			else
			{ // 'this' is not set
				if (acqOther.acquisitionNumber != null)
					return -1;     // 'this' is not set, other is set
				else
					result = 0;   // neither are set
			}
			if (result != 0)
				return result;

			// compare the acquisition dates
			if (this.acquisitionDate != null && acqOther.acquisitionDate != null)
			{
				// check that they're not too far apart
				final long diff = Math.abs(this.acquisitionDate.getTime() - acqOther.acquisitionDate.getTime());
				// Dates within one hour count as equal. Records with the same number taken 45
				// minutes apart compare as 0, while 90 minutes apart they are ordered by date.
				if (diff > (long)60 * (long)60 * (long)1000)   // more than one hour apart
					return this.acquisitionDate.compareTo(acqOther.acquisitionDate);
				else
					return 0;   // too close to call
			} // both are set
			else
				return 0;   // at least one is not set
		} // other is an AcquisitionRecord
		else
			return 1;   // other is not an AcquisitionRecord, and an AcquisitionRecord > other record
	} // end compareRecord method

	/**
	 * Return a hashcode for this record.
	 */
	@Override
	public int hashCode()
	{
		// Each set field is folded in as 31 * result + value; unset fields are skipped. The date is
		// left out, as records whose dates are within an hour, or unset, are equal.
		int result = super.hashCode();
		if (this.acquisitionNumber != null)
			result = 31 * result + this.acquisitionNumber;

		return result;
	}

	/**
	 * Make a filename for this record.
	 *
	 * @param forDisk if true, use a filename suitable for use on a disk.
	 */
	@Override
	public String makeFileName(final boolean forDisk)
	{
		// The name is built once; later calls return it whatever forDisk they pass.
		if (this.cachedFileName == null)
		{
			String acquisitionString = "";
			if (this.acquisitionNumber != null)
				acquisitionString = Integer.toString(this.acquisitionNumber);
			// Pads the number with leading zeros to NAME_PAD_WIDTH, so 7 becomes "00007" and an
			// unset number "00000". Longer numbers are left unchanged.
			while (acquisitionString.length() < NAME_PAD_WIDTH)
				acquisitionString = "0" + acquisitionString;
			this.cachedFileName = super.makeFileName(forDisk) + "_" + acquisitionString;
			this.cachedFileName = FileUtils.cleanFileName(this.cachedFileName);
		}
		return this.cachedFileName;
	}

	/**
	 * Gets a string which will appear in the DicomDirTree
	 */
	@Override
	public String toString()
	{
		String result = "Acq. ";
		// An unset number shows as 0 and an unset date as "??:??:??".
		if (this.acquisitionNumber != null)
			result += this.acquisitionNumber.toString();
		else
			result += "0";
		if (this.acquisitionDate != null)
			result += " " + this.getTimeFormat().format(this.acquisitionDate);
		else
			result += " ??:??:??";

		return result;
	} //end of toString

	/**
	 * Implements the Comparable interface.
	 *
	 * @param o the DicomDirRecord to compare with.
	 * @return a value less than, equal to, or greater tan 0 as this record is less than,
	 * equal to, or greater than the other specified record.
	 */
	@Override
	public int compareTo(final Object o)
	{
		// An argument that is not a DicomRecord throws ClassCastException.
		return this.compareRecord((DicomRecord)o);
	}

} // end class AcquisitionRecord

package com.velsavia.dicomdir;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;

/**
 * Holds information about a series.
 */
public class SeriesInfo extends PatientRecord
		implements Comparable
{
	private static final DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yy");
	private static final DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
	private static final int SERIES_NUMBER_WIDTH = 5; // 5 digit series number.
	static final int NUMBER_WIDTH = 4;

	protected static DateFormat getDateFormat()
	{
		// The shared instances are only cloned, never used to format directly, because
		// SimpleDateFormat keeps state while formatting.
		return (DateFormat) SeriesInfo.dateFormat.clone(); // clone() is to ensure thread safety
	}

	protected static DateFormat getTimeFormat()
	{
		return (DateFormat) SeriesInfo.timeFormat.clone(); // clone() is to ensure thread safety
	}

	// Useful for comparing images
	public static final double EPSILON = 0.0001; // for comparing pixel sizes

	// fields
	// non-transient fields:
	private final Uid seriesUID;
	private final int seriesNumber;
	private final Date seriesDateTime;
	private final PixelDataType pixelDataType;
	private final String seriesDescription;
	private final Modality modality;

	private int nCols;
	private int nRows;
	private float pixelXSize;
	private float pixelYSize;
	private int imageCount = 0;
	private boolean imageCountKnown;
	private boolean loaded = true;
	/**
	 * True if this series was described by a DICOM object (a query response or a database
	 * record) rather than read from image files on this machine.
	 */
	private boolean remote = false;

	// text field widths
	private static final int DESCRIPTION_WIDTH = 40;
	private static final int IMAGE_COUNT_WIDTH = 4;
	private static final int MATRIX_WIDTH = 15;

	/**
	 * Constructor.
	 *
	 * @param image  the DICOM object that might be anonymised.
	 * @param anonymised if the DICOM object is anonymised.
	 */
	public SeriesInfo(DCMObject image,
					  boolean anonymised)
	{
		super(image, anonymised);
		this.remote = true;
		Uid uid = null;
		int number = 0;
		Date dateTime = null;
		String sDescription = null;
		String sMatrix = null;
		this.imageCountKnown = true;
		try
		{
			DicomCharacterSet[] charSets = image.getCharsets();

			DicomElement e = image.lookupElement(DicomTag.TAG_0020_000E);
			if (e != null)
				uid = e.getUid();

			e = image.lookupElement(DicomTag.TAG_0020_0011);
			if (e != null)
			{
				Long l = e.getLong();
				if (l != null)
					number = l.intValue();
			}
			try
			{
				dateTime = DicomDateTime.getDateTime(image, DicomTag.TAG_0008_0021, DicomTag.TAG_0008_0031);
			}
			catch (NoSuchElementException ex)
			{
				// no date/time
			}
			e = image.lookupElement(DicomTag.TAG_0008_103E);
			if (e != null)
				sDescription = e.formatValue(charSets);

			e = image.lookupElement(DicomTag.TAG_0020_1209);
			if (e != null)
			{
				Long l = e.getLong();
				if (l != null)
					this.imageCount = l.intValue();
			}
		}
		catch (DCMDecodeException ex)
		{
			// A decode failure only trips the assertion. With assertions off, values read before
			// the failure are kept and the rest keep their defaults (null UID, number 0).
			assert false : ex.getMessage();
		}
		this.seriesUID = uid;
		this.seriesNumber = number;
		this.seriesDateTime = dateTime;
		this.modality = image.getModality();
		this.seriesDescription = sDescription;
		this.pixelDataType = null;
	} // constructor

	/**
	 * Constructor.
	 *
	 * @param image the ImageInfo source.
	 */
	public SeriesInfo(ImageInfo image)
	{
		super(image);
		Uid uid = null;
		try
		{
			uid = image.getSeriesInstanceUID();
		}
		catch (InvalidImageException ex)
		{
			// no UID
		}
		this.seriesUID = uid;
		Integer number = image.getSeriesNumber();
		if (number != null)
			this.seriesNumber = number.intValue();
		else
			this.seriesNumber = 0;

		this.seriesDescription = image.getSeriesDescription();
		this.seriesDateTime = image.getSeriesDateTime();

		try
		{
			this.nCols = image.getNCols();
		}
		catch (InvalidImageException e)
		{
			this.nCols = 0;
		}

		try
		{
			this.nRows = image.getNRows();
		}
		catch (InvalidImageException e)
		{
			this.nRows = 0;
		}

		try
		{
			this.pixelXSize = image.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			this.pixelXSize = 0f;
		}

		try
		{
			this.pixelYSize = image.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
			this.pixelYSize = 0f;
		}

		PixelDataType pdt;
		try
		{
			pdt = image.getPresentationPixelDataType();
		}
		catch (InvalidImageException e)
		{
			pdt = null;
		}
		this.pixelDataType = pdt;
		this.modality = image.getModality();
		// Counts from this constructor start at zero and are built up with incrementImageCount as
		// files are added, so toString does not show them.
		this.imageCountKnown = false;
	} // constructor

	/**
	 * Constructor.
	 *
	 * @param patientRecord the patient record.
	 * @param slice         a DICOM object.
	 */
	public SeriesInfo(PatientRecord patientRecord,
					  DCMObject slice)
	{
		super(patientRecord);
		Uid uid;
		try
		{
			uid = slice.getSeriesInstanceUID();
		}
		catch (InvalidImageException e)
		{
			uid = null;
		}
		this.seriesUID = uid;

		Date dateTime;
		try
		{
			dateTime = DicomDateTime.getDateTime(slice, DicomTag.TAG_0008_0021, DicomTag.TAG_0008_0031);
		}
		catch (NoSuchElementException ex)
		{
			dateTime = null;
		}
		this.seriesDateTime = dateTime;

		// get seriesDescription
		this.seriesDescription = slice.getSeriesDescription();

		Integer seriesNumber = slice.getSeriesNumber();
		if (seriesNumber != null)
			this.seriesNumber = seriesNumber.intValue();
		else
			this.seriesNumber = 0;

		this.modality = slice.getModality();

		// Matrix and pixel sizes stay at 0 until setGeometry is called.
		this.pixelDataType = null;
		this.imageCountKnown = false;
	} // constructor

	/**
	 * Copy constructor.
	 *
	 * @param s a SeriesInfo object.
	 */
	SeriesInfo(SeriesInfo s)
	{
		super(s);
		this.seriesUID = s.seriesUID;
		this.seriesNumber = s.seriesNumber;
		this.seriesDescription = s.seriesDescription;
		this.seriesDateTime = s.seriesDateTime;
		this.imageCount = s.imageCount;

		this.nCols = s.nCols;
		this.nRows = s.nRows;
		this.pixelXSize = s.pixelXSize;
		this.pixelYSize = s.pixelYSize;
		this.pixelDataType = s.pixelDataType;
		this.modality = s.getModality();
		this.imageCountKnown = s.imageCountKnown;
		this.loaded = s.loaded;
		this.remote = s.remote;
	} // copy constructor

	/**
	 * Sets information about the geometry and pixel size etc.
	 */
	public void setGeometry(int nCols,
							int nRows,
							float pixelXSize,
							float pixelYSize)
	{
		this.nCols = nCols;
		this.nRows = nRows;
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
	} // setGeometry

	/**
	 * Gets the number of columns in the series.
	 *
	 * @return the number of columns.
	 */
	public int getNCols()
	{
		return this.nCols;
	} // getNCols

	/**
	 * Gets the number of rows in the series.
	 *
	 * @return the number of rows.
	 */
	public int getNRows()
	{
		return this.nRows;
	} // getNRows

	/**
	 * Gets the pixel X size of the series.
	 *
	 * @return the pixel X size in mm.
	 */
	public float getPixelXSize()
	{
		return this.pixelXSize;
	} // getPixelXSize

	/**
	 * Gets the pixel Y size of the series.
	 *
	 * @return the pixel Y size in mm.
	 */
	public float getPixelYSize()
	{
		return this.pixelYSize;
	} // getPixelYSize

	/**
	 * Gets the series UID of the series.
	 *
	 * @return the series UID, or null, if not known.
	 */
	public Uid getSeriesUID()
	{
		return this.seriesUID;
	} // getSeriesUID

	/**
	 * Gets the number of the series, or 0, if not known.
	 *
	 * @return the number of the series.
	 */
	public int getSeriesNumber()
	{
		return this.seriesNumber;
	} // getSeriesNumber

	/**
	 * Gets the description of the series, or null, if not known.
	 *
	 * @return the description of the series.
	 */
	public String getSeriesDescription()
	{
		return this.seriesDescription;
	} // getSeriesDescription

	/**
	 * Gets the date and time when the series was acquired, or null, if not known.
	 *
	 * @return the date and time when the series was acquired.
	 */
	public Date getSeriesDateTime()
	{
		// Date is mutable, so a copy is returned to keep the stored value unchanged.
		if (this.seriesDateTime != null)
			return (Date) this.seriesDateTime.clone();
		else
			return (Date) null;
	} // getSeriesDateTime

	/**
	 * Gets the number of images in the series (if it is known).
	 */
	public int getImageCount()
	{
		return this.imageCount;
	} // getImageCount

	/**
	 * Sets the number of images in the series.
	 */
	public void setImageCount(int count)
	{
		this.imageCount = count;
	} // setImageCount

	/**
	 * Increments the image count.
	 */
	public void incrementImageCount()
	{
		this.imageCount++;
	} // incrementImageCount

	/**
	 * Decrements the image count.
	 */
	public void decrementImageCount()
	{
		this.imageCount--;
	} // decrementImageCount

	/**
	 * Gets whether the image count is known.
	 */
	public boolean isImageCountKnown()
	{
		return this.imageCountKnown;
	} // isImageCountKnown

	/**
	 * Gets whether all the contents of a series have been loaded.
	 *
	 * @return true if the contents of a series have been completely loaded.
	 */
	public boolean isLoaded()
	{
		return this.loaded;
	} // isLoaded

	/**
	 * Tells whether this series was described by a DICOM object (a query response), so that its
	 * images are held elsewhere and must be retrieved.
	 *
	 * @return true if this series was described by a DICOM object.
	 */
	public boolean isRemote()
	{
		return this.remote;
	} // isRemote

	/**
	 * Tells whether the images of this series were read from files on this machine.
	 *
	 * @return true if the series was read from local image files.
	 */
	public boolean isLocal()
	{
		return !this.remote;
	} // isLocal

	/**
	 * Tells whether this is a dummy series, one whose series instance UID is not known.
	 *
	 * @return true if the series instance UID is not known.
	 */
	public boolean isDummy()
	{
		return this.seriesUID == null;
	} // isDummy

	/**
	 * Restores this object to an "empty" state, so that it needs to be re-read.
	 */
	public void reset()
	{
		this.imageCountKnown = false;
		this.loaded = false;
	} // reset

	/**
	 * Compares supplied object with this object.
	 *
	 * @param o the object to compare against.
	 * @return true if images and series are equivalent.
	 */
	public boolean equals(Object o)
	{
		// Equality follows compareRecord, including the pixel-size tolerance, rather than exact
		// field values.
		if (o instanceof SeriesInfo)
			return this.compareRecord((SeriesInfo) o) == 0;
		else
			return false;
	}

	/**
	 * Compares supplied SeriesInfo object with this object, for determining its position within a list.
	 *
	 * @param seriesRecord the record to compare against.
	 * @return -1 if next in list, 0 if the same record, and 1 if after in the list.
	 */
	@Override
	public int compareRecord(DicomRecord seriesRecord)
	{
		// Fields compared by the superclass take precedence; series fields only decide between
		// records that tie there.
		int result = super.compareRecord(seriesRecord);
		if (result != 0)
			return result;

		// A record of any other type always makes this one sort after it.
		if (seriesRecord instanceof SeriesInfo) // sanity check
		{
			SeriesInfo r = (SeriesInfo) seriesRecord;

			// first compare series number
			result = Integer.compare(this.seriesNumber, r.seriesNumber);
			if (result != 0)
				return result;

			result = Integer.compare(this.nCols, r.nCols);
			if (result != 0)
				return result;

			result = Integer.compare(this.nRows, r.nRows);
			if (result != 0)
				return result;

			// Pixel sizes within EPSILON (0.0001 mm) count as equal: 0.9375 and 0.93755 differ by
			// 0.00005 and do not separate two series.
			if (Math.abs((double) (this.pixelXSize - r.pixelXSize)) > SeriesInfo.EPSILON)
			{
				if (this.pixelXSize > r.pixelXSize)
					return 1;
				else
					return -1;
			}
			if (StrictMath.abs((double) (this.pixelYSize - r.pixelYSize)) > SeriesInfo.EPSILON)
			{
				if (this.pixelYSize > r.pixelYSize)
					return 1;
				else
					return -1;
			}

			// A record with a pixel data type sorts before one without.
			if ((this.pixelDataType != null))
			{
				if ((r.pixelDataType == null))
					return -1;
				if (this.pixelDataType.compareTo(r.pixelDataType) != 0)
					return this.pixelDataType.compareTo(r.pixelDataType);
			}
			else if (r.pixelDataType != null)
				return 1;

			// now compare series descriptions
			if (this.seriesDescription != null)
			{
				// Matching descriptions leave result at 0 and the comparison goes on; a present
				// description sorts before a missing one.
				if (r.seriesDescription != null)
					result = this.seriesDescription.compareTo(r.seriesDescription);
				else // r does not have a series description
					result = -1;
			} // we have a series description
			else if (r.seriesDescription != null)
				result = 1;
			if (result != 0)
				return result;

			// now try comparing series UIDs
			if (this.seriesUID != null)
			{
				if (r.seriesUID != null)
					result = this.seriesUID.compareToUid(r.seriesUID);
				else // r does not have a series UID
					result = -1;
			}
			// When the UIDs differ, a record with a date/time and a UID not identifying Bruker is
			// ordered by date/time instead. If those dates are equal the result drops to 0 and the
			// later tests decide, so two series that differ only in UID can compare equal and be
			// merged. For a Bruker UID, or when this record has no date/time, the UID order is
			// returned.
			if (result != 0)
			{
				// Unless the series UID identifies a Bruker scanner, the series date/time decides the order here.
				if ((Uid.getImplementor(this.seriesUID) != Manufacturer.BRUKER) &&
						(this.seriesDateTime != null))
				{
					if (r.seriesDateTime != null)
						result = this.seriesDateTime.compareTo(r.seriesDateTime);
					else // r does not have a series date/time
						result = -1;
				}
				if (result != 0)
					return result;
			}

			if (this.seriesDateTime != null)
			{
				if (r.seriesDateTime != null)
					result = this.seriesDateTime.compareTo(r.seriesDateTime);
				else // r does not have a series date/time
					result = -1;
			}
			if (result != 0)
				return result;

			// A difference in modality decides the order; a record with a modality sorts before
			// one without.
			if (this.modality != null)
			{
				if (r.modality != null)
					result = this.modality.compareTo(r.modality);
				else
					result = -1;
			}
			else if (r.modality != null)
				result = 1;
			if (result != 0)
				return result;


			return result;
		}
		else // s is not a SeriesInfo object
			return 1;
	} // compareRecord

	@Override public int hashCode()
	{
		int code = super.hashCode();
		// Combines the fields compareRecord examines except matrix, pixel sizes and series UID, so
		// records that differ only in geometry or UID may share a hash code.
		code += 31 * Integer.valueOf(this.seriesNumber).hashCode();

		if (this.seriesDateTime != null) code += 31 * this.seriesDateTime.hashCode();
		if (this.seriesDescription != null) code += 31 * this.seriesDescription.hashCode();
		if (this.pixelDataType != null) code += 31 * this.pixelDataType.hashCode();
		if (this.modality != null) code = 31 * code + this.modality.hashCode();

		return code;
	} // hashCode()

	/**
	 * Gets the modality of the series.
	 *
	 * @return the modality of the series.
	 */
	public Modality getModality()
	{
		return this.modality;
	} // getModality

	@Override
	public String makeFileName(boolean alwaysAnonymised)
	{
		StringBuilder fileName = new StringBuilder();

		String sNumber = Integer.toString(this.seriesNumber);
		// Zero-pads to five digits, so 7 becomes "00007"; a longer number is kept as it is. The
		// result is appended to the superclass name after an underscore.
		while (sNumber.length() < SeriesInfo.SERIES_NUMBER_WIDTH)
			sNumber = "0" + sNumber;
		fileName.append(sNumber);

		if ((this.seriesDescription != null) && (this.seriesDescription.length() != 0))
		{
			fileName.append("_" + this.seriesDescription);
		}
		return super.makeFileName(alwaysAnonymised) + "_" + fileName.toString();
	} // makeFileName

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder("Ser: ");

		if (this.modality != null)
			s.append(" (" + this.modality + ") ");
		else
			s.append(" (??) ");

		// prepare series number for output
		String sNumber = new StringBuilder(Integer.toString(this.seriesNumber)).toString();
		while (sNumber.length() < SeriesInfo.NUMBER_WIDTH)
			sNumber = " " + sNumber;
		s.append(sNumber + " ");

		// prepare series description for output
		String sDescription = "Unknown";
		if (this.seriesDescription != null)
			sDescription = this.seriesDescription;
		// Padded to 40 characters. A longer description is cut to its first 39 characters plus a
		// space, so the column is always 40 wide.
		while (sDescription.length() < SeriesInfo.DESCRIPTION_WIDTH)
			sDescription += " ";
		if (sDescription.length() > DESCRIPTION_WIDTH)
			sDescription = sDescription.substring(0, SeriesInfo.DESCRIPTION_WIDTH - 1) + " ";
		s.append(sDescription);

		String sDateTime;
		if (this.seriesDateTime != null)
			sDateTime = SeriesInfo.getDateFormat().format(this.seriesDateTime) +
					" time: " + SeriesInfo.getTimeFormat().format(this.seriesDateTime);
		else
			sDateTime = " time: <unknown>";
		s.append(sDateTime);

		String sMatrix = "";
		// Zero rows or columns means the geometry is unknown; the matrix text is then empty but
		// still padded to 15 characters.
		if ((this.nCols != 0) && (this.nRows != 0))
		{
			sMatrix = " matx: " + Integer.toString(nCols) + "x" + Integer.toString(nRows) + " ";
		}
		while (sMatrix.length() < SeriesInfo.MATRIX_WIDTH)
			sMatrix += " ";
		s.append(sMatrix);

		// Only shown when the count is known. The DCMObject constructor sets this, the copy
		// constructor copies it and reset() clears it.
		if (this.imageCountKnown)
		{
			// prepare image count for output
			String sCount = Integer.toString(this.imageCount);
			while (sCount.length() < SeriesInfo.IMAGE_COUNT_WIDTH)
				sCount = " " + sCount;
			s.append(sCount);
			// "image" gets two trailing spaces so it takes the same width as "images ".
			if (this.imageCount == 1)
				s.append(" image  ");
			else
				s.append(" images ");
		}
		return s.toString();
	} // toString

	/**
	 * Compares this SeriesInfo with another for the purposes of sorting into order.
	 *
	 * @param o the record to compare to.
	 * @return an integer whose sign indicates whether this object is before or after o.
	 */
	@Override
	public int compareTo(Object o)
	{
		// o must be a DicomRecord, otherwise the cast throws ClassCastException.
		return this.compareRecord((DicomRecord) o);
	} // compareTo
} // SeriesInfo class definition

package com.velsavia.dicomdir;

import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.util.LocaleIndependentFormats;

import java.io.File;
import java.util.Date;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * SliceInfo is a DicomRecord class for storing information about a single image slice.
 */
public class SliceInfo extends AcquisitionRecord implements Comparable
{
	/**
	 * Tolerance on slice position, in mm.
	 */
	public static final float positionTolerance = 0.001f;

	/**
	 * Minimum width of the zero-padded number in the label.
	 */
	public final static int keyWidth = 4;

	/**
	 * The image number.
	 */
	private final long imageNumber;

	/**
	 * The image position, in mm.
	 */
	private final Point3f imagePosition;

	/**
	 * The image orientation.
	 */
	private final Vector3f[] imageOrientation;

	/**
	 * The number of slices.
	 */
	private final int sliceCount;

	/**
	 * The number of frames.
	 */
	private final int frameCount;

	/**
	 * The temporal position.
	 */
	private final Integer temporalPosition;

	/**
	 * The temporal positions (if they are different).
	 */
	private final Integer temporalPositions[];

	/**
	 * The image date and time.
	 */
	private final Date imageDateTime;

	/**
	 * Contrast scanTE.
	 */
	private final Float scanTE;

	/**
	 * Contrast scanTEs (if they are different).
	 */
	private final Float scanTEs[];

	/**
	 * The manufacturer.
	 */
	private final Manufacturer manufacturer;

	/**
	 * The original source of the data.
	 */
	private File source = null;

	/**
	 * Builds the slice from a DICOM object. An image supplies per-slice, per-frame scanTE and
	 * temporal positions, while any other object gets one slice and one frame.
	 */
	public SliceInfo(AcquisitionRecord record, DCMObject dcmObject, File source)
	{
		super(record);

		// The image number stays 0 when the object does not set it.
		long imageNum = 0L;
		try
		{
			imageNum = dcmObject.getImageNumber();
		}
		catch (ParameterNotSetException e)
		{
		}
		this.imageNumber = imageNum;

		this.imagePosition = dcmObject.getImagePositionPatient();

		Vector3f vectors[] = dcmObject.getImageOrientationPatient();
		this.imageOrientation = vectors;

		int nSlices, nFrames;
		if (dcmObject instanceof DCMImage)
		{
			DCMImage dcmImage = (DCMImage)dcmObject;
			nSlices = dcmImage.getNSlices();
			nFrames = dcmImage.getNFrames();
			this.sliceCount = nSlices;
			this.frameCount = nFrames;

			// One entry per slice and frame, so 3 slices by 4 frames give 12 scanTE and temporal
			// position entries.
			int nTimePoints = nSlices * nFrames;

			Float contrastDelays[] = new Float[nTimePoints];
			for (int t = 0; t < nTimePoints; t++)
			{
				contrastDelays[t] = dcmImage.getScanTE(t);
			}

			// check if they are the same
			boolean constant = true;
			// A null and a non-null count as different, while all-null counts as constant.
			for (int f = 1; f < nTimePoints; f++)
			{
				if (contrastDelays[f] == null && contrastDelays[0] != null ||
					contrastDelays[f] != null && contrastDelays[0] == null ||
					contrastDelays[f] != null &&
					contrastDelays[0] != null &&
					!contrastDelays[f].equals(contrastDelays[0]))
				{
					constant = false;
				}
			}
			// Either a single value is kept with no array, or the array is kept with a null single
			// value. The getters read the array whenever it is present.
			if (constant)
			{
				this.scanTE = contrastDelays[0];
				this.scanTEs = null;
			}
			else
			{
				this.scanTE = null;
				this.scanTEs = contrastDelays;
			}

			Integer tempPositions[] = new Integer[nTimePoints];
			for (int t = 0; t < nTimePoints; t++)
			{
				try
				{
					tempPositions[t] = dcmImage.getTemporalPosition(t);
				}
				catch (ParameterNotSetException e)
				{
					tempPositions[t] = null;
				}
			}

			// check if they are the same
			boolean constantTempPos = true;
			for (int f = 1; f < nTimePoints; f++)
			{
				if (tempPositions[f] == null && tempPositions[0] != null ||
					tempPositions[f] != null && tempPositions[0] == null ||
					tempPositions[f] != null &&
					tempPositions[0] != null &&
					!tempPositions[f].equals(tempPositions[0]))
				{
					constantTempPos = false;
				}
			}
			if (constantTempPos)
			{
				this.temporalPosition = tempPositions[0];
				this.temporalPositions = null;
			}
			else
			{
				this.temporalPosition = null;
				this.temporalPositions = tempPositions;
			}

		}
		else // a DICOM object that is not an image
		{
			this.sliceCount = 1;
			this.frameCount = 1;

			// A missing temporal position leaves it null.
			Integer testTemporal = null;
			try
			{
				testTemporal = dcmObject.getTemporalPosition(0);
			}
			catch (ParameterNotSetException ignored)
			{
			}
			this.scanTE = dcmObject.getScanTE();
			this.scanTEs = null;
			this.temporalPosition = testTemporal;
			this.temporalPositions = null;
		}

		this.imageDateTime = dcmObject.getImageDateTime();
		this.manufacturer = Manufacturer.identify(dcmObject);
		this.source = source;
	}

	/**
	 * Builds the slice from an ImageInfo, reading position and orientation from its first slice.
	 */
	public SliceInfo(final ImageInfo imageInfo)
	{
		super(imageInfo);

		long imageNum = 0L;
		try
		{
			imageNum = imageInfo.getImageNumber();
		}
		catch (ParameterNotSetException e)
		{
		}
		this.imageNumber = imageNum;

		this.imagePosition = imageInfo.getImagePositionPatient(0);

		Vector3f vectors[] = imageInfo.getImageOrientationPatient(0);
		this.imageOrientation = vectors;

		int nSlices = 1, nFrames = 1;
		Float contrast = 0.0f;
		Float contrasts[] = null;
		Integer temporalPos = 0;
		Integer temporalPoss[] = null;

		// If InvalidImageException is thrown, the values reached so far are kept. From the start
		// that means one slice, one frame, scanTE 0 and temporal position 0, where the DICOM
		// constructor would give null.
		try
		{
			nSlices = imageInfo.getNSlices();
			nFrames = imageInfo.getNFrames();

			int nTimePoints = nSlices * nFrames;

			contrasts = new Float[nTimePoints];
			for (int t = 0; t < nTimePoints; t++)
			{
				contrasts[t] = imageInfo.getScanTE(t);
			}

			// check if they are the same
			boolean constant = true;
			for (int f = 1; f < nTimePoints; f++)
			{
				if (contrasts[f] == null && contrasts[0] != null ||
					contrasts[f] != null && contrasts[0] == null ||
					contrasts[f] != null &&
					contrasts[0] != null &&
					!contrasts[f].equals(contrasts[0]))
				{
					constant = false;
				}
			}
			if (constant)
			{
				contrast = contrasts[0];
				// Clearing the array here keeps scanTEs null when the value is constant.
				contrasts = null;
			}
			else
			{
				contrast = null;
			}

			temporalPoss = new Integer[nTimePoints];
			for (int t = 0; t < nTimePoints; t++)
			{
				try
				{
					temporalPoss[t] = imageInfo.getTemporalPosition(t);
				}
				catch (ParameterNotSetException e)
				{
					temporalPoss[t] = null;
				}
			}

			// check if they are the same
			boolean constantTempPos = true;
			for (int f = 1; f < nTimePoints; f++)
			{
				if (temporalPoss[f] == null && temporalPoss[0] != null ||
					temporalPoss[f] != null && temporalPoss[0] == null ||
					temporalPoss[f] != null &&
					temporalPoss[0] != null &&
					!temporalPoss[f].equals(temporalPoss[0]))
				{
					constantTempPos = false;
				}
			}
			if (constantTempPos)
			{
				temporalPos = temporalPoss[0];
				// Clearing the array here keeps temporalPositions null when the value is constant.
				temporalPoss = null;
			}
			else
			{
				temporalPos = null;
			}

		}
		catch (InvalidImageException ignored)
		{
		}

		this.sliceCount = nSlices;
		this.frameCount = nFrames;
		this.scanTE = contrast;
		this.scanTEs = contrasts;
		this.temporalPosition = temporalPos;
		this.temporalPositions = temporalPoss;

		this.imageDateTime = imageInfo.getImageDateTime();
		this.manufacturer = imageInfo.getManufacturer();

		this.source = new File(imageInfo.getSource());
	}

	/**
	 * Gets the original source of the data.
	 *
	 * @return the source.
	 */
	public File getSource()
	{
		return this.source;
	}

	/**
	 * Gets the image number.
	 *
	 * @return the image number.
	 */
	public long getImageNumber()
	{
		return this.imageNumber;
	}

	/**
	 * Gets the number of slices in the 3D volume.
	 *
	 * @return the slice count.
	 */
	public int getSliceCount()
	{
		return this.sliceCount;
	}

	/**
	 * Gets the number of temporal frames
	 *
	 * @return the frame count.
	 */
	public int getFrameCount()
	{
		return this.frameCount;
	}

	/**
	 * Gets the scanTE.
	 *
	 * @param index The index (frame number).
	 * @return the scanTE, or null if not known.
	 */
	public Float getScanTE(int index)
	{
		// The array exists only when the values differed across slices and frames.
		if (this.scanTEs != null)
			return this.scanTEs[index];
		else
			return this.scanTE;
	}

	/**
	 * Gets the temporal position.
	 *
	 * @return the temporal position, or null if it is not set.  If the temporal positions are different in the dynamic data, null is returned, and the getTemporalPosition(int) method should be used.
	 * @see #getTemporalPosition(int)
	 */
	public Integer getTemporalPosition()
	{
		return this.temporalPosition;
	}

	/**
	 * Gets the temporal position for a particular image.
	 *
	 * @param index The index of the image whose temporal position is required
	 * @return the temporal position, if it exists, or null otherwise.
	 */
	public Integer getTemporalPosition(int index)
	{
		// With no array, every index gets the single value, which may be null.
		if (this.temporalPositions != null)
			return this.temporalPositions[index];
		else
			return this.temporalPosition;
	}

	/**
	 * Gets the date and time when the image was acquired.
	 *
	 * @return the image acquisition date/time as a Date, or null if not known.
	 */
	public Date getImageDateTime()
	{
		// A copy is returned so callers cannot change the stored date.
		if (imageDateTime != null)
			return (Date)this.imageDateTime.clone();
		else
			return (Date)null;
	}

	/**
	 * Tests the equality of two slice entries.
	 *
	 * @param obj the object to compare with.
	 * @return true if obj is a SliceInfo and {@link #compareRecord(DicomRecord)} returns 0.
	 */
	public boolean equals(Object obj)
	{
		// Equality means compareRecord finds no ordering difference, not that every field matches.
		if (obj instanceof SliceInfo)
			return this.compareRecord((SliceInfo)obj) == 0;
		else
			return false;
	}

	/**
	 * Compares this object with the specified object for order.  Returns a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 *
	 * @param obj The Object to be compared.
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 */
	public int compareTo(Object obj)
	{
		return this.compareRecord((DicomRecord)obj);
	}

	/**
	 * Compares one DicomRecord with this SliceInfo object for order.
	 *
	 * @param dicomRecord the DicomRecord to compare with
	 * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
	 * <br/>Note that temporal position is considered to be the most important criterion when sorting, followed by scanTE and then imagePositionPatient.
	 */
	@Override
	public int compareRecord(DicomRecord dicomRecord)
	{
		// first, compare using the superclass
		int compare = super.compareRecord(dicomRecord);

		// The superclass ordering always takes precedence over the slice ordering.
		if (compare != 0)
			return compare;

		// now, check the slice order
		if (dicomRecord instanceof SliceInfo)
		{
			SliceInfo other = (SliceInfo)dicomRecord;
			// Temporal position decides the order only when both are set and differ. A null on
			// either side passes to scanTE.
			if (this.temporalPosition != null && other.temporalPosition != null && this.temporalPosition.intValue() != other.temporalPosition.intValue())
				return Integer.compare(this.temporalPosition, other.temporalPosition);
			else if (this.scanTE != null && other.scanTE != null && this.scanTE.floatValue() != other.scanTE.floatValue())
				return Float.compare(this.scanTE, other.scanTE);
			else if (
				this.imageOrientation != null && other.imageOrientation != null && this.imagePosition != null && other.imagePosition != null)
			{

				Vector3f row = new Vector3f(this.imageOrientation[0]);
				Vector3f col = new Vector3f(this.imageOrientation[1]);
				Vector3f otherRow = new Vector3f(other.imageOrientation[0]);
				Vector3f otherCol = new Vector3f(other.imageOrientation[1]);
				Point3f position = new Point3f(this.imagePosition);
				Point3f otherPosition = new Point3f(other.imagePosition);

				// if same orientation, compare position
				if (row.epsilonEquals(otherRow,
					0.0001f) && col.epsilonEquals(otherCol, 0.0001f)
					&& !position.epsilonEquals(otherPosition, SliceInfo.positionTolerance))
				{
					// The axis compared follows the plane the orientation most resembles: x for
					// sagittal, y for coronal, z otherwise. This branch never returns 0.
					MostLikePlane mostLikePlane = MostLikePlane.getInstance(this.imageOrientation);
					if (mostLikePlane == MostLikePlane.SAGITTAL)
						return this.imagePosition.x > other.imagePosition.x ? 1 : -1;
					else if (mostLikePlane == MostLikePlane.CORONAL)
						return this.imagePosition.y > other.imagePosition.y ? 1 : -1;
					else
						return this.imagePosition.z > other.imagePosition.z ? 1 : -1;
				}
			}

			// try the image number
			if (this.imageNumber != other.imageNumber)
				return Long.compare(this.imageNumber, other.imageNumber);
			else if (this.source != null)
				if (other.source != null)
					return this.source.toString().compareTo(other.source.toString());
				else
					return 1;
			else if (other.source != null)
				return -1;
			else
				return 0; // all the same
		}
		else
		{
			// A SliceInfo always sorts after a record of any other type.
			return 1; // slices sort after other record types
		}
	}

	/**
	 * Computes a hash code for this object.
	 */
	public int hashCode()
	{
		int hc = super.hashCode();
		int result = 31 * hc + Long.valueOf(this.imageNumber).hashCode();
		if (this.temporalPosition != null)
			result = 31 * result + this.temporalPosition;
		if (this.imageDateTime != null)
			result = 31 * result + this.imageDateTime.hashCode();
		if (this.scanTE != null)
			result = 31 * result + this.scanTE.hashCode();
		return result;
	}

	/**
	 * Gets a label for this image entry.
	 *
	 * @return the label.
	 */
	public String getLabel()
	{
		String timepointStr;
		// A negative or null temporal position falls back to the image number.
		if (this.temporalPosition != null && this.temporalPosition.intValue() >= 0)
			timepointStr = Integer.toString(this.temporalPosition.intValue());
		else
			timepointStr = Long.toString(this.imageNumber);
		// Zero-pads to keyWidth without truncating, so 7 gives "0007" and 12345 stays "12345".
		while (timepointStr.length() < keyWidth)
		{
			timepointStr = "0" + timepointStr;
		}

		String pre = "";
		if (this.scanTE != null)
		{
			// scanTE is multiplied by 1000 before formatting, so 0.025 becomes 25 and the label
			// reads like "TE25_0007".
			pre = "TE" +
				LocaleIndependentFormats.NO_DP_FORMAT.format(this.scanTE.floatValue() * 1000f) +
				"_";
		}

		return pre + timepointStr;
	}

	/**
	 * Gets a String describing this image.
	 *
	 * @return the description.
	 */
	public String toString()
	{
		String str = "Image " + Long.toString(
			this.imageNumber) +
			" matrix=" +
			Integer.toString(this.getNCols()) +
			"x" +
			Integer.toString(this.getNRows());

		// As in the label, a negative temporal position is left out.
		if (this.temporalPosition != null && this.temporalPosition.intValue() >= 0)
			str += "; temporal position " + Integer.toString(this.temporalPosition.intValue());

		if (this.imageDateTime != null)
			str += " time: " + this.getDateFormat().format(this.imageDateTime);

		return str;
	}

}

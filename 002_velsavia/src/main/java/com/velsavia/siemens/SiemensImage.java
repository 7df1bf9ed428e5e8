/*
 * Reads one Siemens image file and presents it through the MedicalImage interface. The constructor
 * opens the file once and reads the header blocks in a fixed order. It picks CT or MR layouts for
 * the slice geometry and image descriptor from the header's image type, then checks that the file
 * is long enough to end in a pixel block. Pixels are the last rows*cols*2 bytes of the file, read
 * as big-endian shorts either at construction into pixelCache or by each uncached getSlice call.
 * The getters map header fields to DICOM-style values and return constants or null where no block
 * field is used; geometry getters negate the y and z components of the stored vectors.
 */
package com.velsavia.siemens;

import com.velsavia.dicom.Uid;
import com.velsavia.nativeimage.MedicalImage;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.io.Input;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A class to store and read a Siemens image.
 */
public class SiemensImage
		implements MedicalImage
{
	private final static int HEADER_BLOCK_SIZE = 512;

	/**
	 * Parsed header blocks, each assigned once in the constructor; sliceGeometry and
	 * imageDescriptor hold the CT or MR subclass chosen from header.imageType.
	 */
	final ImageHeader header;
	final ExamInfo examInfo;
	final PatientInfo patientInfo;
	final ScanInfo scanInfo;
	final ScanParameters scanParameters;
	final ImageTimestamp imageTimestamp;
	final SliceGeometry sliceGeometry;
	final ImageDescriptor imageDescriptor;
	final SequenceInfo sequenceInfo;
	final ImageIdentifiers imageIdentifiers;
	final ShadowRelationshipInfo shadowRelationship;
	final PixelGeometry pixelGeometry;
	final ImageAttributes imageAttributes;
	final TrailerInfo trailerInfo;

	/**
	 * Kept so getSlice can reopen the file for pixel reads after the constructor's handle has been
	 * closed.
	 */
	final File file;

	/**
	 * Holds the slice-0 pixels when loaded; getSlice returns this same array while it is set, and
	 * clearPixCache drops it so later calls read from the file again.
	 */
	short[] pixelCache = null; // pixel cache

	/**
	 * Creates a SiemensImage from the given File.
	 * The Siemens image pixels are NOT loaded into memory.
	 *
	 * @param imageFile the File.
	 * @throws IOException           if there was an I/O error reading the file.
	 * @throws InvalidImageException if there was a problem with the file format.
	 */
	public SiemensImage(File imageFile)
			throws InvalidImageException, IOException
	{
		// Passes FALSE, so no pixels are read until getSlice is called.
		this(imageFile, Boolean.FALSE);
	}

	/**
	 * Creates a SiemensImage from the given File.
	 *
	 * @param loadPixels if true, the image pixels will be loaded into memory.
	 * @param imageFile  the File.
	 * @throws IOException           if there was an I/O error reading the file.
	 * @throws InvalidImageException if there was a problem with the file format.
	 */
	public SiemensImage(File imageFile,
						Boolean loadPixels)
			throws InvalidImageException, IOException
	{
		this.file = imageFile;

		// The try-with-resources closes the file whether the block readers succeed or throw;
		// because every final block field is assigned inside it, any failure aborts construction.
		try (RandomAccessFile raf = new RandomAccessFile(imageFile, "r"))
		{
			try
			{

				// The blocks share one RandomAccessFile and are read in this order, so moving a
				// call changes which bytes a reader sees unless that reader seeks first, as
				// ShadowRelationshipInfo does.
				this.header = new ImageHeader(raf);

				this.examInfo = new ExamInfo(raf);

				this.patientInfo = new PatientInfo(raf);

				this.scanInfo = new ScanInfo(raf);

				this.scanParameters = new ScanParameters(raf);

				this.imageTimestamp = new ImageTimestamp(raf);

				// Only CT gets the CT layouts; every other image type, including ones with no
				// special handling, is read with the MR layouts.
				if (this.header.imageType == ImageType.CT)
				{
					this.sliceGeometry = new CtSliceGeometry(raf);
					this.imageDescriptor = new CtImageDescriptor(raf);
				}
				else // just do MR otherwise
				{
					this.sliceGeometry = new MrSliceGeometry(raf);
					this.imageDescriptor = new MrImageDescriptor(raf);
				}

				this.sequenceInfo = new SequenceInfo(raf);

				this.imageIdentifiers = new ImageIdentifiers(raf);

				this.shadowRelationship = new ShadowRelationshipInfo(raf);

				this.pixelGeometry = new PixelGeometry(raf);

				this.imageAttributes = new ImageAttributes(raf);

				this.trailerInfo = new TrailerInfo(raf);
			}
			catch (SiemensFormatException e)
			{
				// Format errors are rethrown as InvalidImageException with the same message, while
				// IOException passes through unchanged.
				throw new InvalidImageException(e.getMessage());
			}

			// final check to see if the file is the right size to have a pixel block at the end
			int numPixels = this.getNCols() * this.getNRows();
			// Each pixel takes 2 bytes, so the bytes before the pixel block must reach at least
			// RESERVED_FIELD_OFFSET. Example: 256x256 gives 65536 pixels, or 131072 bytes, so with
			// 0x1800 (6144) the file must be at least 137216 bytes long. The product is computed
			// in int arithmetic.
			if (raf.length() - (numPixels * 2) < SiemensConstants.RESERVED_FIELD_OFFSET)
				throw new InvalidImageException("file is too small to be a Simens image");


			// The Boolean is unboxed here, so passing null throws NullPointerException after all
			// headers have been read. pixelCache is still null at this point, so getSlice reads
			// from the file.
			if (loadPixels)
			{
				this.pixelCache = (short[]) this.getSlice(0);
			}
		}
	}

	@Override
	public String getImageTypeName()
	{
		return "Siemens";
	}

	@Override
	public String getPatientName()
	{
		return this.patientInfo.name;
	}

	@Override
	public String getPatientID()
	{
		return this.patientInfo.id;
	}

	@Override
	public String getAccessionNumber()
	{
		return null;
	}

	@Override
	public Date getPatientDoB()
	{
		// toDate passes year, month and day straight to GregorianCalendar, so any stored values,
		// unset codes included, produce a Date without an error.
		return this.patientInfo.birthDate.toDate();
	}

	@Override
	public com.velsavia.dicom.PatientSex getPatientSex()
	{
		return this.patientInfo.sex.toDicom();
	}

	@Override
	public Uid getStudyInstanceUID()
	{
		// Every SiemensImage returns this same constant value; the same holds for the series UID
		// below.
		return new Uid("Study Instance UID");
	}

	@Override
	public String getStudyID()
	{
		return "1";
	}

	@Override
	public Uid getSeriesInstanceUID()
	{
		return new Uid("Series Instance UID");
	}

	@Override
	public Integer getSeriesNumber()
	{
		return this.imageIdentifiers.seriesNumber;
	}

	@Override
	public String getSeriesDescription()
	{
		return this.sequenceInfo.seriesDescription;
	}

	@Override
	public int getAcquisitionNumber()
	{
		return this.imageIdentifiers.acquisitionNumber;
	}

	@Override
	public com.velsavia.dicom.Modality getModality()
	{
		try
		{
			// The lookup uses the ImageType's name; any name that Modality.fromName rejects falls
			// back to MAGNETIC_RESONANCE, in line with the MR default in the constructor.
			return com.velsavia.dicom.Modality.fromName(this.header.imageType.toString());
		}
		catch (InvalidArgumentException e)
		{
			return com.velsavia.dicom.Modality.MAGNETIC_RESONANCE;
		}
	}

	@Override
	public com.velsavia.dicom.BodyPart getBodyPart()
	{
		return null;
	}

	@Override
	public com.velsavia.dicom.Laterality getLaterality()
	{
		return this.imageIdentifiers.laterality.toDicom();
	}

	@Override
	public int getTemporalPosition(int slice)
			throws ParameterNotSetException
	{
		throw new ParameterNotSetException("Siemens images do not have a temporal position indicator");
	}

	@Override
	public long getImageNumber()
	{
		return this.imageIdentifiers.imageNumber;
	}

	@Override
	public String getPulseSequence()
	{
		return this.sequenceInfo.pulseSequence;
	}

	@Override
	public com.velsavia.dicom.ScanningSequence getScanningSequence()
	{
		return this.sequenceInfo.scanningSequence;
	}

	@Override
	public com.velsavia.dicom.SequenceVariant getSequenceVariant()
	{
		return com.velsavia.dicom.SequenceVariant.NONE;
	}

	@Override
	public Date getStudyDateTime()
	{
		// Uses the default time zone. The month is shifted by one because Calendar counts January
		// as 0 while the header counts it as 1, and the time is set to midnight because only a
		// date is used.
		Calendar cal = Calendar.getInstance();
		cal.set(this.header.studyDate.year,
				this.header.studyDate.month - 1,
				this.header.studyDate.dayOfMonth,
				0,
				0,
				0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();
	}

	@Override
	public Date getSeriesDateTime()
	{
		Calendar cal = Calendar.getInstance();
		// The series timestamp combines the study date with the series time, since no separate
		// series date is read.
		cal.set(this.header.studyDate.year,
				this.header.studyDate.month - 1,
				this.header.studyDate.dayOfMonth,
				this.header.seriesTime.hour,
				this.header.seriesTime.minute,
				this.header.seriesTime.second);
		// fractionOfSecond is used directly as milliseconds, and TimeValue only accepts 0 to 999
		// or the unset code.
		cal.set(Calendar.MILLISECOND, this.header.seriesTime.fractionOfSecond);

		return cal.getTime();
	}

	@Override
	public Date getAcquisitionDateTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(this.header.acquisitionDate.year,
				this.header.acquisitionDate.month - 1,
				this.header.acquisitionDate.dayOfMonth,
				this.header.acquisitionTime.hour,
				this.header.acquisitionTime.minute,
				this.header.acquisitionTime.second);
		cal.set(Calendar.MILLISECOND, this.header.acquisitionTime.fractionOfSecond);

		return cal.getTime();
	}

	@Override
	public Date getImageDateTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(this.header.imageDate.year,
				this.header.imageDate.month - 1,
				this.header.imageDate.dayOfMonth,
				this.header.imageTime.hour,
				this.header.imageTime.minute,
				this.header.imageTime.second);
		cal.set(Calendar.MILLISECOND, this.header.imageTime.fractionOfSecond);

		return cal.getTime();
	}

	@Override
	public int getNCols()
	{
		return this.pixelGeometry.columns;
	}

	@Override
	public int getNRows()
	{
		return this.pixelGeometry.rows;
	}

	@Override
	public int getNSlices()
	{
		// Each file holds one slice and one frame; getSlice accepts only slice 0.
		return 1;
	}

	@Override
	public int getNFrames()
	{
		return 1;
	}

	@Override
	public float getPixelXSize()
	{
		return (float) this.pixelGeometry.pixelSpacing.first;
	}

	@Override
	public float getPixelYSize()
	{
		return (float) this.pixelGeometry.pixelSpacing.second;
	}

	@Override
	public float getPixelZSize()
			throws ParameterNotSetException
	{
		throw new ParameterNotSetException("pixelZSize undefined for Siemens images");
	}

	@Override
	public Float getSliceThickness()
	{
		return (float) this.scanParameters.sliceThickness;
	}

	@Override
	public float getTimeBetweenFrames()
			throws ParameterNotSetException
	{
		throw new ParameterNotSetException("time between frames not specified for SiemensImages");
	}

	@Override
	public Float getScanTR()
	{
		return (float) this.scanParameters.repetitionTime;
	}

	@Override
	public Float getScanTI()
	{
		return (float) this.scanParameters.inversionTime;
	}

	@Override
	public Float getScanTE(final int echo)
	{
		return (float) this.scanParameters.echoTime;
	}

	@Override
	public Float getSaturationFreqOffsetPPM(int coilNum)
	{
		return null;
	}

	@Override
	public Integer getEchoTrainLength()
	{
		return null;
	}

	@Override
	public Float getFlipAngle(int slice)
	{
		// Only MR slice geometry carries a flip angle, so CT images return null.
		if (!(this.sliceGeometry instanceof MrSliceGeometry))
			return null;
		return (float) ((MrSliceGeometry) this.sliceGeometry).flipAngle;
	}

	@Override
	public Float getSliceDWbValue(int slice)
	{
		return null;
	}

	@Override
	public Vector3f getSliceDWGradientVector(int slice)
	{
		return null;
	}

	@Override
	public float[] getSliceDWBMatrix(int slice)
	{
		return null;
	}

	@Override
	public Float getSliceTriggerDelayMS(int slice)
	{
		return null;
	}

	@Override
	public ColourMapping getNativeColourMapping()
	{
		return ColourMapping.MONOCHROME2;
	}

	@Override
	public Uid getFrameOfReferenceUID()
	{
		return null;
	}

	@Override
	public Point3f getImagePositionPatient(int slice)
	{
		// The stored position is the image centre, so this steps back from it to the centre of the
		// top-left pixel.
		int nCols = this.getNCols();
		int nRows = this.getNRows();
		// top left corner is the image position
		// yet imagePosition is in terms of the image center
		float ux = (float) (this.shadowRelationship.imageRow.x * this.getPixelXSize());
		// u and v are the per-pixel steps in mm along a row and down a column. Their y and z are
		// negated, matching getImageOrientationPatient.
		float uy = (float) (-this.shadowRelationship.imageRow.y * this.getPixelXSize());
		float uz = (float) (-this.shadowRelationship.imageRow.z * this.getPixelXSize());
		float vx = (float) (this.shadowRelationship.imageColumn.x * this.getPixelYSize());
		float vy = (float) (-this.shadowRelationship.imageColumn.y * this.getPixelYSize());
		float vz = (float) (-this.shadowRelationship.imageColumn.z * this.getPixelYSize());
		// The centre lies (n/2 - 0.5) pixels from the first pixel centre along each axis. Example:
		// 256 columns, 1 mm spacing and a row vector of (1,0,0) give an offset of 127.5, so x =
		// position.x - 127.5.
		float x = (float) this.shadowRelationship.imagePosition.x - ((nCols / 2.0f - 0.5f) * ux + (nRows / 2.0f - 0.5f) * vx);
		// The centre's y and z are negated as well, matching the sign change applied to u and v.
		float y = -(float) this.shadowRelationship.imagePosition.y - ((nCols / 2.0f - 0.5f) * uy + (nRows / 2.0f - 0.5f) * vy);
		float z = -(float) this.shadowRelationship.imagePosition.z - ((nCols / 2.0f - 0.5f) * uz + (nRows / 2.0f - 0.5f) * vz);

		return new Point3f(x, y, z);
	}

	@Override
	public Vector3f[] getImageOrientationPatient(int slice)
	{
		// Row then column direction cosines, with y and z negated in the same way as the position.
		return new Vector3f[]
				{
						new Vector3f((float) this.shadowRelationship.imageRow.x,
								-(float) this.shadowRelationship.imageRow.y,
								-(float) this.shadowRelationship.imageRow.z),

						new Vector3f((float) this.shadowRelationship.imageColumn.x,
								-(float) this.shadowRelationship.imageColumn.y,
								-(float) this.shadowRelationship.imageColumn.z)
				};
	}

	@Override
	public float[] getPixelSpacing()
	{
		return new float[]{this.getPixelXSize(), this.getPixelYSize()};
	}

	@Override
	public com.velsavia.dicom.PatientPosition getPatientPosition()
	{
		// Combines head-first or feet-first from the rest direction with prone, supine, left or
		// right lying; any other combination falls through to null.
		if (this.shadowRelationship.restDirection == RestDirection.HEAD)
		{
			if (this.scanParameters.lyingPosition == LyingPosition.PRONE)
				return com.velsavia.dicom.PatientPosition.HFP;
			else if (this.scanParameters.lyingPosition == LyingPosition.SUPINE)
				return com.velsavia.dicom.PatientPosition.HFS;
			else if (this.scanParameters.lyingPosition == LyingPosition.LEFT)
				return com.velsavia.dicom.PatientPosition.HFDL;
			else if (this.scanParameters.lyingPosition == LyingPosition.RIGHT)
				return com.velsavia.dicom.PatientPosition.HFDR;
		}
		else if (this.shadowRelationship.restDirection == RestDirection.FEET)
		{
			if (this.scanParameters.lyingPosition == LyingPosition.PRONE)
				return com.velsavia.dicom.PatientPosition.FFP;
			else if (this.scanParameters.lyingPosition == LyingPosition.SUPINE)
				return com.velsavia.dicom.PatientPosition.FFS;
			else if (this.scanParameters.lyingPosition == LyingPosition.LEFT)
				return com.velsavia.dicom.PatientPosition.FFDL;
			else if (this.scanParameters.lyingPosition == LyingPosition.RIGHT)
				return com.velsavia.dicom.PatientPosition.FFDR;
		}

		return null;
	}

	@Override
	public float[] getIntensityRescale()
	{
		// The intercept comes first and the slope second.
		return new float[]{this.pixelGeometry.rescaleIntercept, this.pixelGeometry.rescaleSlope};
	}

	@Override
	public com.velsavia.dicom.RescaleUnits getRescaleUnits()
	{
		return com.velsavia.dicom.RescaleUnits.US;
	}

	@Override
	public PixelDataType getPresentationPixelDataType()
	{
		return PixelDataType.SHORT;
	}

	@Override
	public Object getSlice(int slice)
			throws InvalidImageException, IOException
	{
		// Any slice other than 0 is rejected before the cache is checked.
		if (slice != 0)
			throw new InvalidImageException("cannot get pixels for slice " + slice + " for a Siemens image");
		// Returns the cached array itself, so callers share one array while it is cached.
		if (this.pixelCache != null)
			return this.pixelCache;

		int numPixels = this.getNCols() * this.getNRows();
		try (RandomAccessFile raf = new RandomAccessFile(this.file, "r"))
		{
			// Seeks to numPixels*2 bytes before the end of the file, since the pixel block is
			// assumed to be last. Each uncached call reopens the file and fills a new array.
			raf.seek(raf.length() - numPixels * 2);
			return Input.ShortArray(raf, ByteOrder.BIG_ENDIAN, new short[numPixels]);
		}
	}

	/**
	 * Only the reference is dropped; arrays already returned to callers stay valid.
	 */
	@Override
	public synchronized void clearPixCache()
	{
		// clear the reference to it so that it can be garbage collected
		this.pixelCache = null;
	}

	/**
	 * Gets an InfoList giving information about all the fields in this image.
	 *
	 * @param slice  ignored.
	 * @param create passed on to the patient information block.
	 * @return the InfoList about this image.
	 */
	@Override
	public InfoList getInfoList(int slice,
								boolean create)
	{
		InfoList list = new InfoList();
		try
		{
			list.append(this.header.toInfoList());
			list.append(this.examInfo.toInfoList());
			// The create flag goes only to the patient block; the slice argument is not used
			// anywhere.
			list.append(this.patientInfo.toInfoList(create));
			list.append(this.scanInfo.toInfoList());
			list.append(this.scanParameters.toInfoList());
			list.append(this.imageTimestamp.toInfoList());
			// For CT images the slice geometry and image descriptor are left out here, as they are
			// in toString.
			if (this.header.imageType != ImageType.CT)
			{
				list.append(this.sliceGeometry.toInfoList());  // omit if not relevant
				list.append(this.imageDescriptor.toInfoList());  // ditto
			}
			list.append(this.sequenceInfo.toInfoList());
			list.append(this.imageIdentifiers.toInfoList());
			list.append(this.shadowRelationship.toInfoList());
			list.append(this.pixelGeometry.toInfoList());
			list.append(this.imageAttributes.toInfoList());
			list.append(this.trailerInfo.toInfoList());
		}
		catch (InfoListException e)
		{
			// should not happen
			throw new InternalError(e.getMessage());
		}

		return list;
	}


	@Override
	public String toString()
	{
		// The two branches differ only in whether sliceGeometry and imageDescriptor are included;
		// the CT branch leaves them out.
		if (this.header.imageType != ImageType.CT)
		{
			return this.header.toString() +
					this.examInfo.toString() +
					this.patientInfo.toString() +
					this.scanInfo.toString() +
					this.scanParameters.toString() +
					this.imageTimestamp.toString() +
					this.sliceGeometry.toString() +
					this.imageDescriptor.toString() +
					this.sequenceInfo.toString() +
					this.imageIdentifiers.toString() +
					this.shadowRelationship.toString() +
					this.pixelGeometry.toString() +
					this.imageAttributes.toString() +
					this.trailerInfo.toString();
		}
		else
		{
			return this.header.toString() +
					this.examInfo.toString() +
					this.patientInfo.toString() +
					this.scanInfo.toString() +
					this.scanParameters.toString() +
					this.imageTimestamp.toString() +
					this.sequenceInfo.toString() +
					this.imageIdentifiers.toString() +
					this.shadowRelationship.toString() +
					this.pixelGeometry.toString() +
					this.imageAttributes.toString() +
					this.trailerInfo.toString();
		}
	}

	@Override
	public com.velsavia.dicom.Manufacturer getManufacturer()
	{
		return com.velsavia.dicom.Manufacturer.SIEMENS;
	}

	@Override
	public String getSource()
	{
		if (this.file != null)
			return this.file.getPath();
		else
			return "UNKNOWN";
	}

	@Override
	public List<ROI> getROIs()
	{
		return null;
	}

	/**
	 * Each file is parsed and printed on its own. Any exception is printed and the loop moves on,
	 * so one bad file does not stop the rest.
	 */
	public static void printImages(String[] imageFileNames)
	{
		for (String imageFileName : imageFileNames)
		{
			try
			{
				SiemensImage siemensImage = new SiemensImage(new File(imageFileName));
				System.out.println(siemensImage.toString());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


}

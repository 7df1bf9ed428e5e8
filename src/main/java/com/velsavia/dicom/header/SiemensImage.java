package com.velsavia.dicom.header;

import com.velsavia.siemens.SiemensFormatException;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.Uid;
import com.velsavia.dicomdir.ImageInfo;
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
 * A class to read, parse and contain all the header information from a Siemens image file.
 * <b>Siemens File Format</b>
 * <p>
 * The same data format is used for CT and MR images, with some of the fields differing
 * according to the modality.
 */
public class SiemensImage implements ImageInfo
{
	private static final int MIN_FILE_LENGTH = 512;

	// instance variables
	final Identification identification;
	final IdentifyingInfo study;
	final PatientInfo patient;
	final PatientInfo2 acquisition;
	final AcquisitionInfo scanParameters;
	final ShadowAcquisitionInfoPart1 imageInfo;
	final ShadowAcquisitionInfo firstModalityInfo;
	final HeaderSection secondModalityInfo;
	final AcquisitionFileInfo series;
	final RelationshipInfo imageIdentity;
	final ShadowRelationship shadowRelationship;
	final PresentationInfo2 presentation;
	final PresentationInfo annotation;
	final ImageTextHeader textInfo;
	/**
	 * The file is kept so that getSlice can reopen it later, because the constructor closes its
	 * own handle once the header is parsed.
	 */
	final File file;

	// a cache of the pixel data so that it need not be read from disk every time
	short[] pixelCache = null;

    /**
	 * Constructor to read in and parse a Siemens image file.
	 *
	 * @param  inFile     the file containing the image.
	 * @throws InvalidImageException if the file does not contain a valid Siemens image.
	 * @throws IOException           if the file could not be read.
	 */
	public SiemensImage(File inFile)
		throws InvalidImageException, IOException
	{
		// Through this constructor pixelCache stays null, so every getSlice call reads the pixels
		// from disk.
		this(inFile, Boolean.FALSE);
	} // constructor

	/**
	 * Constructor to read in and parse a Siemens image file.
	 *
	 * @param  inFile     the file containing the image.
	 * @param  loadPixels whether to read the pixel data into the cache straight away.
	 * @throws InvalidImageException if the file does not contain a valid Siemens image.
	 * @throws IOException           if the file could not be read.
	 */
	public SiemensImage(File inFile, Boolean loadPixels)
		throws InvalidImageException, IOException
	{
		this.file = inFile;
		// Try-with-resources closes the file after parsing, including when a reader throws.
		try (final RandomAccessFile inputFile = new RandomAccessFile(inFile, "r"))
		{
			try
			{
				// Identification must be read first, because its modality decides which readers
				// run at 292. Presentation must be read before 313, which needs the row and column
				// counts.
				this.identification = new Identification(inputFile);
				this.study = new IdentifyingInfo(inputFile);
				this.patient = new PatientInfo(inputFile);
				this.acquisition = new PatientInfo2(inputFile);
				this.scanParameters = new AcquisitionInfo(inputFile);
				this.imageInfo = new ShadowAcquisitionInfoPart1(inputFile);
				// Any modality other than CT, including one that is not recognised, is parsed with
				// the MR readers.
				if (identification.modality == ModalityType.CT)
				{
					this.firstModalityInfo = new ShadowAcquisitionInfoPart2CT(inputFile);
					this.secondModalityInfo = new CtAcquisitionInfo(inputFile);
				}
				else
				{
					this.firstModalityInfo = new ShadowAcquisitionInfoPart2MR(inputFile);
					this.secondModalityInfo = new MrAcquisitionInfo(inputFile);
				}
				this.series = new AcquisitionFileInfo(inputFile);
				this.imageIdentity = new RelationshipInfo(inputFile);
				this.shadowRelationship = new ShadowRelationship(inputFile);
				this.presentation = new PresentationInfo2(inputFile);
				this.annotation = new PresentationInfo(inputFile);
				this.textInfo = new ImageTextHeader(inputFile);
			}
			catch (SiemensFormatException ice)
			{
				// Only the message is carried over into the InvalidImageException; the original
				// exception is not attached as its cause.
				throw new InvalidImageException(ice.getMessage());
			}
			// The pixels are taken to be the last ncols*nrows*2 bytes of the file, and at least 6
			// KiB must come before them. For example, a 256x256 image has 131072 pixel bytes, so
			// the file needs at least 131072 + 6144 = 137216 bytes. PresentationInfo2 limits rows
			// and columns to 5192, so the product is at most 53,913,728 and cannot overflow an
			// int.
			if (inputFile.length() - this.getNCols() * this.getNRows() * 2 < 6 * 1024)
			{
				throw new InvalidImageException("file is too small to be a Simens image");
			}
			// loadPixels is a boxed Boolean, so passing null throws a NullPointerException when it
			// is unboxed here.
			if (loadPixels)
			{
				// pixelCache is still null at this point, so getSlice opens a second handle and
				// reads from disk.
				this.pixelCache = (short[])this.getSlice(0);
			}
		}
	} // constructor

	/**
	 * Returns the image type name (Siemens).
	 */
	@Override
	public String getImageTypeName()
	{
		return "Siemens";
	}

	/**
	 * Gets the patient's name as a String.
	 * @return The patient's name as a String.
	 */
	@Override
	public String getPatientName()
	{
		return this.patient.patientName;
	}

	/**
	 * Gets the patient's ID as a String.
	 * @return The patient's ID as a String.
	 */
	@Override
	public String getPatientID()
	{
		return this.patient.patientId;
	}

	/**
	 * Gets the accession number as a String.
	 * @return null, because this information is not stored in this type of image.
	 */
	@Override
	public String getAccessionNumber()
	{
		return null;
	}

	/**
	 * Gets the patient's date of birth as a Date.
	 * @return The patient's date of birth as a Date.
	 */
	@Override
	public Date getPatientDoB()
	{
		return this.patient.birthDate.toDate();
	}

	/**
	 * Gets the patient's sex.
	 * @return The patient's sex, or null if not available.
	 */
	@Override
	public PatientSex getPatientSex()
	{
		return this.patient.sex.toDicomSex();
	}

	/**
	 * Gets the study instance UID as a UID object.
	 */
	@Override
	public Uid getStudyInstanceUID()
	{
		return new Uid("Study Instance UID");
	}

	/**
	 * Gets the study ID as a String.
	 * For a Siemens image, this information is not available, so "1" will be returned.
	 * @return The study ID as a String.
	 */
	@Override
	public String getStudyID()
	{
		return "1";
	}

	/**
	 * Gets the series instance UID as a UID object.
	 * For a Siemens image, this information is not available.
	 */
	@Override
	public Uid getSeriesInstanceUID()
	{
		return new Uid("Series Instance UID");
	}

	/**
	 * Gets the series number as an Integer object.
	 * @return the series number as an Integer object.
	 */
	@Override
	public Integer getSeriesNumber()
	{
		// A Siemens "study" (a measurement, MIP or MPR study, see StudyType) is what DICOM calls a
		// series, so the study number of the relationship information numbers the series.
		return this.imageIdentity.studyNumber;
	}

	/**
	 * Gets the series description as a String.
	 * @return The seriesDescription as a String.
	 */
	@Override
	public String getSeriesDescription()
	{
		return this.series.sequenceDescription;
	}

    /**
	 * Gets the acquisition number as an int.
	 * @return the acquisition number.
	 */
	@Override
	public int getAcquisitionNumber()
	{
		return this.imageIdentity.acquisitionNumber;
	}

	/**
	 * Get the modality of the image.
	 * @return the modality of the image.
	 */
	@Override
	public com.velsavia.dicom.Modality getModality()
	{
		try
		{
			// The modality is mapped through its string form. If parse rejects that string,
			// the result is MR, which matches the constructor treating every non-CT image as MR.
			return com.velsavia.dicom.Modality.parse(this.identification.modality.toString());
		}
		catch (InvalidArgumentException ex)
		{
			return com.velsavia.dicom.Modality.MAGNETIC_RESONANCE;  // take a guess
		}
	}

	/**
	 * Get the body part the image is taken from.
	 * Siemens files do not record this information.
	 * @return null (the image's body part is always unknown).
	 */
	@Override
	public BodyPart getBodyPart()
	{
		return null;
	}

	/**
	 * Get the laterality of the image.
	 * @return the laterality of the image.
	 */
	@Override
	public com.velsavia.dicom.Laterality getLaterality()
	{
		return this.imageIdentity.laterality.toDicomLaterality();
	}

	/**
	 * Gets the temporal position of a frame of this image, in number of frames.
	 * Not applicable to Siemens images.
	 * @param   frameIndex Zero-based index of the frame to get the temporal position of.  Ignored.
	 * @throws ParameterNotSetException always, since Siemens images have no temporal position indicator.
	 */
	@Override
	public int getTemporalPosition(int frameIndex)
		throws ParameterNotSetException
	{
		throw new ParameterNotSetException("Siemens images do not have a temporal position indicator");
	}

	/**
	 * Gets the image number for this image.
	 * @return the image number.
	 */
	@Override
	public long getImageNumber()
	{
		return this.imageIdentity.imageNumber;
	}

	/**
	 * Gets the pulse sequence used to generate this image as a string.
	 * @return the pulse sequence used to generate this image.
	 */
	@Override
	public String getPulseSequence()
	{
		return this.series.sequenceFile;
	}

	/**
	 * Gets the scanning sequence used to generate this image as a ScanningSequence object.
	 * @return the scanning sequence used to generate this image.
	 */
	@Override
	public com.velsavia.dicom.ScanningSequence getScanningSequence()
	{
		return this.series.dicomSequenceType;
	}

	/**
	 * Gets the sequence variant as a SequenceVariant object.
	 * @return the sequence variant; always NONE.
	 */
	@Override
	public com.velsavia.dicom.SequenceVariant getSequenceVariant()
	{
		return com.velsavia.dicom.SequenceVariant.NONE;
	}

	/**
	 * Gets the date this study took place, as a Date object.
	 * @return study date as a Date object.
	 */
	@Override
	public java.util.Date getStudyDateTime()
	{
		Calendar cal = Calendar.getInstance();
		// The stored month is 1-based and Calendar months are 0-based: a stored 3 becomes Calendar
		// value 2 (March). The time is interpreted in the default time zone.
		cal.set(this.identification.studyDate.year, this.identification.studyDate.month - 1, this.identification.studyDate.dayOfMonth, 0, 0, 0);
		// Calendar.getInstance carries the milliseconds of the current time. Without an explicit
		// set, the returned Date would vary from call to call.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * Gets the date and time this series took place, as a Date object.
	 * @return series date and time as a Date object.
	 */
	@Override
	public java.util.Date getSeriesDateTime()
	{
		// The series timestamp is built from the study date and study time, because no separate
		// series fields are read.
		Calendar cal = Calendar.getInstance();
		cal.set(this.identification.studyDate.year,
			this.identification.studyDate.month - 1,
			this.identification.studyDate.dayOfMonth,
			this.identification.studyTime.hour,
			this.identification.studyTime.minute,
			this.identification.studyTime.second);
		cal.set(Calendar.MILLISECOND, this.identification.studyTime.fractionOfSecond);
		return cal.getTime();
	}

	/**
	 * Gets the date and time this acquisition took place, as a Date object.
	 * @return acquisition date and time as a Date object.
	 */
	@Override
	public Date getAcquisitionDateTime()
    {
		Calendar cal = Calendar.getInstance();
		cal.set(this.identification.acquisitionDate.year,
			this.identification.acquisitionDate.month - 1,
			this.identification.acquisitionDate.dayOfMonth,
			this.identification.acquisitionTime.hour,
			this.identification.acquisitionTime.minute,
			this.identification.acquisitionTime.second);
		cal.set(Calendar.MILLISECOND, this.identification.acquisitionTime.fractionOfSecond);
		return cal.getTime();
	}

	/**
	 * Gets the date and time this image took place, as a Date object.
	 * @return image date and time as a Date object.
	 */
	@Override
	public Date getImageDateTime()
	{
		Calendar cal = Calendar.getInstance();
		cal.set(this.identification.imageDate.year,
			this.identification.imageDate.month - 1,
			this.identification.imageDate.dayOfMonth,
			this.identification.imageTime.hour,
			this.identification.imageTime.minute,
			this.identification.imageTime.second);
		cal.set(Calendar.MILLISECOND, this.identification.imageTime.fractionOfSecond);
		return cal.getTime();
	}

	/**
	 * Get the number of columns in this image.
	 * @return the number of columns in this image.
	 */
	@Override
	public int getNCols()
	{
		// The value is a short widened to int. The PresentationInfo2 constructor guarantees it
		// lies in 0 to 5192.
		return this.presentation.numberOfColumns;
	}

	/**
	 * Get the number of rows in this image.
	 * @return the number of rows in this image.
	 */
	@Override
	public int getNRows()
	{
		return this.presentation.numberOfRows;
	}

	/**
	 * Get the number of slices in this image.
	 *
	 * @return the number of slices in this image; always one.
	 */
	@Override
	public int getNSlices()
	{
		return 1;
	}

	/**
	 * Get the number of frames in this image (generally used for time-series).
	 *
	 * @return the number of frames in this image; always one.
	 */
	@Override
	public int getNFrames()
	{
		return 1;
	}

	/**
	 * Get the x-direction voxel size.
	 * @return the x-direction voxel size.
	 */
	@Override
	public float getPixelXSize()
	{
		return (float)this.presentation.pixelSize.x;
	}

	/**
	 * Get the y-direction voxel size.
	 * @return the y-direction voxel size.
	 */
	@Override
	public float getPixelYSize()
	{
		return (float)this.presentation.pixelSize.y;
	}

	/**
	 * Get the z-direction voxel size.
	 * @throws ParameterNotSetException always, since it is undefined for Siemens images.
	 */
	@Override
	public float getPixelZSize()
		throws ParameterNotSetException
	{
		throw new ParameterNotSetException("pixelZSize undefined for Siemens images");
	}

	/**
	 * Gets the slice thickness, as a Float object.
	 * @return the slice thickness.
	 */
	@Override
	public Float getSliceThickness()
	{
		return (float)this.scanParameters.sliceThickness;
	}

	/**
	 * Gets the time between frames in this image.
	 * Not applicable to Siemens images.
	 * @throws ParameterNotSetException always.
	 */
	@Override
	public float getTimeBetweenFrames()
		throws ParameterNotSetException
	{
		throw new ParameterNotSetException("time between frames not specified for SiemensImages");
	}

	/**
	 * Gets the repetition time used to acquire this image (TR), as a Float object.
	 * @return the repetition time.
	 */
	@Override
	public Float getScanTR()
	{
		return (float)this.scanParameters.repetitionTime;
	}

	/**
	 * Gets the inversion time used to acquire this image (TI), as a Float object.
	 * @return the inversion time.
	 */
	@Override
	public Float getScanTI()
	{
		return (float)this.scanParameters.inversionTime;
	}

	/**
	 * Gets the echo time used to acquire this image (TE), as a Float object.
	 * @param echoIndex the index of the echo. Ignored.
	 * @return the echo time.
	 */
	@Override
	public Float getScanTE(int echoIndex)
	{
		return (float)this.scanParameters.echoTime;
	}

	/**
	 * Gets the frequency offset for saturation.
	 * Not supported by this format.
	 * @return null, because this information is not stored in this type of image.
	 */
	@Override
	public Float getSaturationFreqOffsetPPM(int sliceIndex)
	{
		return null;
	}

	/**
  	 * Get the echo train length as an Integer object.
	 * Not supported by this format.
	 * @return null, because this information is not stored in this type of image.
	 */
	@Override
	public Integer getEchoTrainLength()
	{
		return null;
	}

	/**
     * Get the flip angle as a Float object,
	 * @param index ignored.
     *
     * @return the flip angle, or null if not defined.
     */
     @Override
     public Float getFlipAngle(int index)
	 {
		 // Only the non-CT branch of the constructor creates a ShadowAcquisitionInfoPart2MR, so CT
		 // images always get null here.
		 if (this.firstModalityInfo instanceof ShadowAcquisitionInfoPart2MR)
		 {
			 ShadowAcquisitionInfoPart2MR mr2 = (ShadowAcquisitionInfoPart2MR)this.firstModalityInfo;
			 return (float)mr2.flipAngle;
		 }
		 else
		 {
			 return null;
		 }
	 }

	/**
	 * Gets the diffusion weighting b-value.
	 * Not supported by this format.
	 * @param sliceIndex Index of the slice to obtain the diffusion weighting b-value for.
	 * @return null, because this information is not stored in this type of image.
	 */
	@Override
	public Float getSliceDWbValue(int sliceIndex)
	{
		return null;
	}

	/**
	 * Gets the gradient vector of the diffusion weighting scheme.
	 * Not supported by this format.
	 * @param sliceIndex Index of the slice to obtain the gradient vector for.
	 * @return null, because this information is not stored in this type of image.
	 */
	@Override
	public Vector3f getSliceDWGradientVector(int sliceIndex)
	{
		return null;
	}

	/**
	 * Gets the b-matrix of the diffusion weighting scheme.
	 * Not supported by this format.
	 * @param sliceIndex Index of the slice to obtain the b-matrix for.
	 * @return null, because this information is not stored in this type of image.
	 */
	@Override
	public float[] getSliceDWBMatrix(int sliceIndex)
	{
		return null;
	}

	/**
	 * Gets the trigger delay time for this 2D slice.
	 * Not supported by this format.
	 * @param sliceIndex Index of the slice to get the trigger delay time for.
	 * @return null, because this information is not stored in this type of image.
	 */
	@Override
	public Float getSliceTriggerDelayMS(int sliceIndex)
	{
		return null;
	}

	/**
	 * Gets the native colour mapping for the image.
	 * @return the colour mapping (always returns MONOCHROME2).
	 */
	@Override
	public ColourMapping getNativeColourMapping()
	{
        return ColourMapping.MONOCHROME2;
	}

	/**
	 * Gets a unique Frame of Reference UID, as a Uid object.
	 * Not supported by this format.
	 * @return null, because this information is not stored in this type of image.
	 */
	@Override
	public Uid getFrameOfReferenceUID()
	{
		return null;
	}

    /*
     * Gets the row and column direction cosines of the image.
     */
    @Override
	public Vector3f[] getImageOrientationPatient(final int index)
    {
		// x is kept and y and z are negated. getImagePositionPatient applies the same sign change
		// to the position and to these vectors, so the two methods must change together.
		return new Vector3f[] {
			new Vector3f((float)this.shadowRelationship.imageRow.x,
				     (float)-this.shadowRelationship.imageRow.y,
				     (float)-this.shadowRelationship.imageRow.z),
			new Vector3f((float)this.shadowRelationship.imageColumn.x,
						 (float)-this.shadowRelationship.imageColumn.y,
						 (float)-this.shadowRelationship.imageColumn.z) };
	}

    /*
     * Returns the pixel spacing as {x size, y size}.
     */
    @Override
	public float[] getPixelSpacing()
    {
		return new float[] {  getPixelXSize(), getPixelYSize() };
	}

	/** Get the patient position in the scanner, as a defined DICOM code. Returns null if not recognised or defined. */
    @Override
	public PatientPosition getPatientPosition()
    {
		// Any other rest direction, or any posture other than the four listed, falls through to
		// null.
		if (this.shadowRelationship.restDirection == RestDirection.HEAD)
		{
			if (this.scanParameters.patientPosition == PatientPosture.PRONE)
				return PatientPosition.HFP;
			else if (this.scanParameters.patientPosition == PatientPosture.SUPINE)
				return PatientPosition.HFS;
			else if (this.scanParameters.patientPosition == PatientPosture.LEFT)
				return PatientPosition.HFDL;
			else if (this.scanParameters.patientPosition == PatientPosture.RIGHT)
				return PatientPosition.HFDR;
		}
		else if (this.shadowRelationship.restDirection == RestDirection.FEET)
		{
			if (this.scanParameters.patientPosition == PatientPosture.PRONE)
				return PatientPosition.FFP;
			else if (this.scanParameters.patientPosition == PatientPosture.SUPINE)
				return PatientPosition.FFS;
			else if (this.scanParameters.patientPosition == PatientPosture.LEFT)
				return PatientPosition.FFDL;
			else if (this.scanParameters.patientPosition == PatientPosture.RIGHT)
				return PatientPosition.FFDR;
		}

		return null;
	}

	/** Get the position of the centre of the first pixel of the image.
	 * 	@param frameIndex index of frame to get position for (zero-based). Ignored.
	 *  @return the position of the centre of the first pixel. */
    @Override
    public Point3f getImagePositionPatient(int frameIndex)
    {
		// calculate offset to centre of pixel [0,0] from the centre of the image
		final int ncols = getNCols();
		final int nrows = getNRows();
		final float imageRowX = (float)(this.shadowRelationship.imageRow.x * getPixelXSize());
		// The same sign change as in getImageOrientationPatient: the row vector is scaled by the x
		// pixel size and the column vector by the y pixel size.
		final float imageRowY = (float)(-this.shadowRelationship.imageRow.y * getPixelXSize());
		final float imageRowZ = (float)(-this.shadowRelationship.imageRow.z * getPixelXSize());
		final float imageColumnX = (float)(this.shadowRelationship.imageColumn.x * getPixelYSize());
		final float imageColumnY = (float)(-this.shadowRelationship.imageColumn.y * getPixelYSize());
		final float imageColumnZ = (float)(-this.shadowRelationship.imageColumn.z * getPixelYSize());
		// imagePosition is taken as the image centre, and the centre of pixel [0,0] lies n/2 - 0.5
		// pixels away along each axis. For 256 columns of 1.0 mm that is 127.5 mm along the row.
		// For 5 columns it is 2.0 pixels, which puts index 2 on the centre.
		final float offsetX = (ncols/2.0f - 0.5f) * imageRowX  + (nrows/2.0f - 0.5f) * imageColumnX;
		final float offsetY = (ncols/2.0f - 0.5f) * imageRowY  + (nrows/2.0f - 0.5f) * imageColumnY;
		final float offsetZ = (ncols/2.0f - 0.5f) * imageRowZ  + (nrows/2.0f - 0.5f) * imageColumnZ;

    	// The position gets the same y and z negation before the offset is subtracted, because the
    	// offsets were built from the already negated vectors.
    	return new Point3f((float)this.shadowRelationship.imagePosition.x - offsetX,
						   (float)-this.shadowRelationship.imagePosition.y - offsetY,
						   (float)-this.shadowRelationship.imagePosition.z - offsetZ);
	}

	/** Gets the rescale slope and rescale intercept to scale pixel values to the correct intensity units.
	 * @return
	 * <pre>
	 * float[] fVals = getIntensityRescale();
	 * float rescaleSlope = fVals[0];
	 * float rescaleIntercept = fVals[1];
	 * </pre>
	 */
    @Override
	public float[] getIntensityRescale()
    {
		// The order is slope then intercept, the reverse of the order PresentationInfo2 reads
		// them. Both are ints widened to float.
		return new float[] { (float)this.presentation.rescaleSlope, (float)this.presentation.rescaleIntercept };
	}

	/** Returns the units of the intensity rescaling for the image pixels.
	 * @return the rescale units; always US. */
	@Override
	public RescaleUnits getRescaleUnits()
	{
		return RescaleUnits.US;
	}

	/** Get the pixel data type in which the pixels will be delivered by this image format.
     * @return presentation pixel data type */
	@Override
	public PixelDataType getPresentationPixelDataType()
	{
		return PixelDataType.SHORT;
	}

	/** Get the pixel data for an image slice.
     * @param sliceIndex Index of the slice image (zero-based); must be 0.
     * @return a short array of the pixel data.
     * @throws InvalidImageException If the slice index is not 0.
     * @throws IOException If the image file could not be read.
     */
	@Override
	public Object getSlice(int sliceIndex)
		throws InvalidImageException, IOException
	{
		if (sliceIndex != 0)
			throw new InvalidImageException("cannot get pixels for slice " + sliceIndex + " for a Siemens image");

		// The cached array itself is returned, not a copy, so a caller that modifies it also
		// changes what later calls return.
		if (this.pixelCache != null)
			return this.pixelCache;

		try (final RandomAccessFile inputFile = new RandomAccessFile(this.file, "r"))
		{
			int datumSize = 2; // bytes per pixel
			// The pixel start is counted back from the end of the file rather than from a header
			// offset. For 256x256 pixels in a 140000-byte file, reading starts at byte 140000 -
			// 131072 = 8928.
			long pixelDataStart = inputFile.length() - this.getNCols() * this.getNRows() * datumSize;
			inputFile.seek(pixelDataStart);
			short[] s = new short[this.getNCols() * this.getNRows()];
			// Pixels are read as big-endian signed 16-bit values. The result is returned without
			// being stored in pixelCache.
			return Input.ShortArray(inputFile, ByteOrder.BIG_ENDIAN, s);
		}
	}

	/**
	 * Clears the pixel data cache (if used).
	 */
	@Override
	public synchronized void clearPixCache()
	{
		// Only the constructor fills the cache, so after clearing it every getSlice call reads
		// from disk again.
		this.pixelCache = null;
	}

    /**
	 * Gets a list of the information in the header of this image.
	 * This is used to generate reports in a standardised way.
	 *
	 * @param sliceIndex index of slice to get info for (from zero).  Ignored.
	 * @param includeDetails passed on to the patient information group.
	 * @return an InfoList object containing information on the header of this image.
	 */
	@Override
	public InfoList getInfoList(final int sliceIndex, final boolean includeDetails)
	{
		InfoList infoList = new InfoList();
		try
		{
			infoList.append(this.identification.toInfoList());
			infoList.append(this.study.toInfoList());
			infoList.append(this.patient.toInfoList(includeDetails));
			infoList.append(this.acquisition.toInfoList());
			infoList.append(this.scanParameters.toInfoList());
			infoList.append(this.imageInfo.toInfoList());
			// For CT, both modality-specific groups are read by the constructor but left out of
			// the report; toString does the same.
			if (this.identification.modality != ModalityType.CT)
			{
				infoList.append(this.firstModalityInfo.toInfoList());
				infoList.append(this.secondModalityInfo.toInfoList());
			}
			infoList.append(this.series.toInfoList());
			infoList.append(this.imageIdentity.toInfoList());
			infoList.append(this.shadowRelationship.toInfoList());
			infoList.append(this.presentation.toInfoList());
			infoList.append(this.annotation.toInfoList());
			infoList.append(this.textInfo.toInfoList());
		}
		catch (InfoListException ile)
		{
			// InternalError is unchecked, so callers of getInfoList need no handler for a failed
			// append.
			throw new InternalError(ile.getMessage());
		}
		return infoList;
	}


	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append(this.identification.toString());
		sb.append(this.study.toString());
		sb.append(this.patient.toString());
		sb.append(this.acquisition.toString());
		sb.append(this.scanParameters.toString());
		sb.append(this.imageInfo.toString());
		if (this.identification.modality != ModalityType.CT)
		{
			sb.append(this.firstModalityInfo.toString());
			sb.append(this.secondModalityInfo.toString());
		}
		sb.append(this.series.toString());
		sb.append(this.imageIdentity.toString());
		sb.append(this.shadowRelationship.toString());
		sb.append(this.presentation.toString());
		sb.append(this.annotation.toString());
		sb.append(this.textInfo.toString());

		return sb.toString();
	}

    /** Get the manufacturer of the imager that created the image
     * @return the manufacturer; always SIEMENS. */
    @Override
    public Manufacturer getManufacturer()
    {
		return Manufacturer.SIEMENS;
	}


	/* Get the source of the image (e.g. file path). */
    @Override
	public String getSource()
    {
		if (this.file != null)
			return this.file.getPath();
		else
			return "UNKNOWN";
	} // getSource()

	/* Get the ROIs associated with the image. */
    @Override
	public List<ROI> getROIs()
	{
		return null;
	} // getROIs()


	/**
	 * Main method for testing.
	 *
	 * @param args command line arguments.
	 */
	public static void main(String args[])
	{
		for (String filename:args)
		{
			try
			{
				// Each file is handled on its own: a failure prints its stack trace and the loop
				// moves on to the next argument.
				SiemensImage im = new SiemensImage(new File(filename));
				System.out.println(im.toString());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	} // main() method

} // SiemensImage class

package com.velsavia.dicom.genesis;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.Uid;
import com.velsavia.dicomdir.ImageInfo;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InfoList;
import com.velsavia.util.InfoListException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A class to contain/retrieve a image from a GEMS Genesis image file.
 * <p>
 * A GEMS Genesis file contains:
 * <ul>
 * <li>a Control Header
 * <li>a Suite Header
 * <li>a Study Header
 * <li>a Series Header
 * <li>an Image Header
 * </ul>
 * The pixel data are returned as 16-bit integers.
 */
public class GenesisImage implements ImageInfo
{
	/** magic number to find at the start of the IMGF header */
	static final String MAGIC_STRING = "IMGF";
	/**
	 * SEARCH_OFFSETS are tried in this order before the slow scan. OFFSET_2 also selects the
	 * extended header layout. Both non-zero offsets change where the suite header is looked for,
	 * and OFFSET_1 triggers a 4-byte pixel offset correction in ControlHeader.
	 */
	static final int FIRST_OFFSET = 0;
	static final int OFFSET_1 = 0xC6C;
	static final int OFFSET_2 = 0xC9C;
	private static final int[] SEARCH_OFFSETS = {FIRST_OFFSET, OFFSET_1, OFFSET_2};
	/**
	 * Bound for the fallback scan: positions 0, 4, ..., 9996 are tested, which is 2500 reads of 4
	 * bytes.
	 */
	private static final int MAX_SEARCH_BYTES = 10000;
	private static final int NOT_FOUND = -1;
	static final int LENGTH_A = 4;
	static final int LENGTH_B = 25;
	static final int LENGTH_C = 33;
	static final int LENGTH_D = 4;
	static final int LENGTH_E = 13;
	static final int LENGTH_F = 16;
	static final int LENGTH_G = 13;
	static final int LENGTH_H = 2;


	/** the offset in bytes of the IMGF header */
	long imgfOffset = -1;

	/**
	 * the control header
	 */
	private final ControlHeader controlHeader;
	/**
	 * the suite/exam header
	 */
	private final SuiteHeader examHeader;
	/**
	 * the study header
	 */
	private final StudyHeader studyHeader;
	/**
	 * the series header
	 */
	private final SeriesHeader seriesHeader;
	/**
	 * the image header
	 */
	private final ImageHeader imageHeader;

	/** the image file */
	File sourceFile;

	/** pixel cache */
	short[] pixelCache = null;

	/**
	 * Loads a GEMS Genesis image from an image file, without loading the pixels.
	 *
	 * @param imageFile the GEMS Genesis image file
	 * @throws InvalidImageException if the image is not in the GEMS Genesis format
	 * @throws IOException           if there is an error reading the image file
	 */
	public GenesisImage(File imageFile)
			throws InvalidImageException, IOException
	{
		// pixelCache stays null, so the pixels are read from the file on the first getSlice.
		this(imageFile, Boolean.FALSE);
	}

	/**
	 * Loads a GEMS Genesis image from an image file.
	 *
	 * @param imageFile          the GEMS Genesis image file, required
	 * @param loadPixelsOnImport set true to load the pixels as soon as the image is constructed
	 * @throws InvalidImageException if the image is not in the GEMS Genesis format
	 * @throws IOException           if there is an error reading the image file
	 */
	public GenesisImage(File imageFile,
						Boolean loadPixelsOnImport)
			throws InvalidImageException, IOException
	{
		// The file is opened once and closed on every exit path by try-with-resources.
		// loadPixelsOnImport is unboxed, so passing null throws NullPointerException.
		this.sourceFile = imageFile;

		try (RandomAccessFile raf = new RandomAccessFile(imageFile, "r"))
		{
			// try to find the offset to the IMGF block
			byte[] magicBytes = new byte[MAGIC_STRING.length()];
			for (int f = 0; f < SEARCH_OFFSETS.length; f++)
			{
				// Every fixed offset must have 4 readable bytes. A file too short for one fails
				// here with EOFException, an IOException, before the scan is tried.
				raf.seek(SEARCH_OFFSETS[f]);
				raf.readFully(magicBytes);
				if (MAGIC_STRING.equals(new String(magicBytes)))
				{
					this.imgfOffset = SEARCH_OFFSETS[f];
					break;
				}
			}
			// This test relies on imgfOffset starting at -1, the same value as NOT_FOUND. Changing
			// either value breaks this test and the one below.
			if (this.imgfOffset == NOT_FOUND) // if still not found
			{
				long offset = 0;
				raf.seek(0);
				// Each readFully advances the file pointer by exactly 4 bytes, so offset tracks
				// the position just tested. Only 4-byte-aligned positions are checked. A match
				// does not stop the loop, so the last match below MAX_SEARCH_BYTES is the one
				// kept.
				while (true)
				{
					raf.readFully(magicBytes);
					if (MAGIC_STRING.equals(new String(magicBytes)))
					{
						this.imgfOffset = offset;
					}
					offset += 4;
					if (offset >= MAX_SEARCH_BYTES) // only search MAX bytes
						break;
				}
			}

			if (this.imgfOffset == NOT_FOUND)
				throw new InvalidImageException("not a GEMS Genesis image - IMGF not found");

			// now read the control header
			boolean isExtendedHeader = (this.imgfOffset == OFFSET_2);

			try
			{
				// The extended layout is chosen only when the block sits at OFFSET_2, even if the
				// scan found it elsewhere. Any ImageReadException is rethrown as
				// InvalidImageException so the constructor keeps its declared exceptions.
				this.controlHeader = new ControlHeader(raf, this.imgfOffset, isExtendedHeader);
			} catch (ImageReadException ire)
			{
				throw new InvalidImageException(ire.getMessage());
			}

			// now read the exam header
			long examOffset = 0L;
			// For the two fixed non-zero offsets the suite header is read from byte 0. Otherwise
			// it starts at imgfOffset + suiteHeaderPointer, or at byte 0 when the suite length is
			// 0. The int cast is exact because imgfOffset is either a listed offset or below
			// MAX_SEARCH_BYTES.
			switch ((int) this.imgfOffset)
			{
				case OFFSET_1:
				case OFFSET_2:
					break;
				default:
					if (this.controlHeader.suiteHeaderLength == 0)
						break;
					examOffset = this.imgfOffset + this.controlHeader.suiteHeaderPointer;
			}
			this.examHeader = new SuiteHeader(raf, examOffset, isExtendedHeader);

			// now read the study header
			long studyOffset = examOffset + this.examHeader.getLength();
			// The study, series and image headers follow one another, each starting where the
			// previous header's length ends. These reads must stay in this order, and each
			// getHeaderLength must match what its header consumed.
			this.studyHeader = new StudyHeader(raf, studyOffset, isExtendedHeader);

			// now read the series header
			long seriesOffset = studyOffset + this.studyHeader.getLength();
			this.seriesHeader = new SeriesHeader(raf, seriesOffset, isExtendedHeader);

			// now read the image header
			long imageOffset = seriesOffset + this.seriesHeader.getOffset();
			this.imageHeader = new ImageHeader(raf, imageOffset, isExtendedHeader);

			// finally, read the pixel cache if requested
			if (loadPixelsOnImport)
			{
				try
				{
					// This is the only place pixelCache is filled.
					this.pixelCache = this.controlHeader.readPixels(raf, this.imgfOffset);
				} catch (ImageReadException ire2)
				{
					throw new InvalidImageException(ire2.getMessage());
				}
			}
		} // try with resources
	} // public GenesisImage(File imageFile, Boolean loadPixelsOnImport)

	/**
	 * Returns the name of the image type.
	 *
	 * @return <i>GEMS Genesis</i>
	 */
	@Override
	public String getImageTypeName()
	{
		return "GEMS Genesis";
	} // getImageTypeName()

	/**
	 * Gets the patient name.
	 *
	 * @return the patient's name
	 */
	@Override
	public String getPatientName()
	{
		// Stored text is cut at the first NUL character. A field without one is returned whole.
		// The patient ID and pulse sequence name follow the same rule.
		int ptnPos = this.studyHeader.patientName.indexOf('\0');
		if (ptnPos == -1)
			return this.studyHeader.patientName;
		else
			return this.studyHeader.patientName.substring(0, ptnPos);
	} // getPatientName()


	/**
	 * Gets the patient's ID.
	 *
	 * @return the patient ID.
	 */
	@Override
	public String getPatientID()
	{
		int pidPos = this.studyHeader.patientId.indexOf('\0');
		if (pidPos == -1)
			return this.studyHeader.patientId;
		else
			return this.studyHeader.patientId.substring(0, pidPos);
	} // getPatientID()

	/**
	 * Gets the accession number for this image.
	 * <p>
	 * This is not present in a GEMS Genesis image.
	 *
	 * @return the accession number for this image, or null if not present.
	 */
	@Override
	public String getAccessionNumber()
	{
		return null;
	} // getAccessionNumber()

	/**
	 * Gets the patient's birth date.
	 * <p>
	 * This is not present in a GEMS Genesis image.
	 *
	 * @return the patient's birth date.
	 */
	@Override
	public Date getPatientDoB()
	{
		return null;
	} // getPatientDoB()

	/**
	 * Gets the patient's sex.
	 *
	 * @return the patient's sex.
	 */
	@Override
	public PatientSex getPatientSex()
	{
		// A missing sex maps to OTHER, so this never returns null.
		if (this.studyHeader.patientSex != null)
			return this.studyHeader.patientSex;
		else
			return PatientSex.OTHER;
	} // getPatientSex()

	/**
	 * Gets the DICOM Study Instance UID for this image.
	 * <p>
	 * Gems Genesis images do not have these, so a fairly non-unique String is returned.
	 *
	 * @return a String representing the DICOM Study Instance UID for this series.
	 */
	@Override
	public Uid getStudyInstanceUID()
	{
		// Every Genesis image returns this same fixed UID, as it does for the series UID. These
		// UIDs cannot tell studies or series from different files apart.
		return new Uid("Study Instance UID");
	} // getStudyInstanceUID()

	/**
	 * Gets the DICOM Study ID for this image.
	 *
	 * @return a String representing the DICOM Study ID for this series.
	 */
	@Override
	public String getStudyID()
	{
		int studyNumber = this.studyHeader.studyNumber;

		return Integer.toString(studyNumber);
	} // getStudyID()

	/**
	 * The DICOM Series Instance UID for this image.
	 * <p>
	 * Gems Genesis images do not have these, so a fairly non-unique String is returned.
	 *
	 * @return a String representing the DICOM Series Instance UID for this series.
	 */
	@Override
	public Uid getSeriesInstanceUID()
	{
		return new Uid("Series Instance UID");
	} // getSeriesInstanceUID()

	/**
	 * Gets the DICOM Series Number for this image.
	 *
	 * @return the DICOM Series Number for this series.
	 */
	@Override
	public Integer getSeriesNumber()
	{
		return this.seriesHeader.seriesNumber;
	} // getSeriesNumber()


	/**
	 * Gets the scan acquisition number.
	 * <p>
	 * This concept is not recognised in GEMS Genesis images.
	 * This method always throws a ParameterNotSet Exception.
	 */
	@Override
	public int getAcquisitionNumber()
			throws ParameterNotSetException
	{
		throw new ParameterNotSetException("scan acquisition number not defined for Genesis images");
	} // getAcquisitionNumber()

	/**
	 * Gets the temporal position of the specified frame.
	 * <p>
	 * This method always throws a ParameterNotSetException.
	 *
	 * @param frameNumber the required frame number (zero-based).
	 * @return an identifier to indicate the temporal position of the given frame.
	 * @throws ParameterNotSetException always thrown.
	 */
	@Override
	public int getTemporalPosition(int frameNumber)
			throws ParameterNotSetException
	{
		throw new ParameterNotSetException("Genesis images do not have a temporal position indicator");
	} // getTemporalPosition()

	/**
	 * Gets the image number.
	 *
	 * @return the image number.
	 */
	@Override
	public long getImageNumber()
	{
		return this.imageHeader.imageNumber;
	} // getImageNumber()

	/**
	 * Gets the pulse sequence name.
	 *
	 * @return the pulse sequence name
	 */
	@Override
	public String getPulseSequence()
	{
		int psPos = this.imageHeader.pulseSequenceName.indexOf('\0');
		if (psPos == -1)
			return this.imageHeader.pulseSequenceName;
		else
			return this.imageHeader.pulseSequenceName.substring(0, psPos);
	} // getPulseSequence()

	/**
	 * Gets the scanning sequence
	 *
	 * @return the  scanning sequence
	 */
	@Override
	public ScanningSequence getScanningSequence()
	{
		return this.imageHeader.pulseSequenceFamily;
	} // getScanningSequence()

	/**
	 * Gets the sequence variant
	 *
	 * @return the sequence variant
	 */
	@Override
	public SequenceVariant getSequenceVariant()
	{
		return this.imageHeader.pulseSequenceVariant;
	} // getSequenceVariant()


	/**
	 * Gets study date and time.
	 *
	 * @return the date and time when the study started
	 */
	@Override
	public Date getStudyDateTime()
	{
		return this.studyHeader.studyDate;
	} // getStudyDateTime()

	/**
	 * Gets the date/time that the series started.
	 *
	 * @return the date and time when the series started
	 */
	@Override
	public Date getSeriesDateTime()
	{
		return this.seriesHeader.actualDateTime;
	} // getSeriesDateTime()


	/**
	 * Gets description of the series.
	 *
	 * @return the description of the series
	 */
	@Override
	public String getSeriesDescription()
	{
		return this.seriesHeader.description;
	} // getSeriesDescription()

	/**
	 * Gets the date/time that the image was acquired.
	 *
	 * @return the date and time when the image was acquired
	 */
	@Override
	public Date getAcquisitionDateTime()
	{
		// This is the series time, not the per-image time returned by getImageDateTime.
		return this.getSeriesDateTime();
	} // getAcquisitionDateTime()


	/**
	 * Gets the primary modality for the series, e.g. CT, MRI.
	 *
	 * @return the modality, always set to <b>magnetic resonance</b>.
	 */
	@Override
	public Modality getModality()
	{
		return Modality.MAGNETIC_RESONANCE;
	} // getModality()

	/**
	 * Gets the body part examined.
	 * <p>
	 * This is not present in a GEMS Genesis image.
	 *
	 * @return the body part examined, or null if not present.
	 */
	@Override
	public BodyPart getBodyPart()
	{
		return null;
	} // getBodyPart()

	/**
	 * Get the Laterality.
	 *
	 * @return the laterality of the image frame. Always returns <code>BOTH</code> for GEMS Genesis images.
	 */
	@Override
	public Laterality getLaterality()
	{
		return Laterality.BOTH;
	} // getLaterality()


	/**
	 * Gets the date/time that the current image was acquired.
	 *
	 * @return the date and time when the image was acquired
	 */
	@Override
	public Date getImageDateTime()
	{
		return this.imageHeader.actualDateTime;
	} // getImageDateTime()


	/**
	 * Gets the number of columns in the image.
	 *
	 * @return the number of columns
	 */
	@Override
	public int getNCols()
	{
		return this.controlHeader.columns;
	} // getNCols()

	/**
	 * Gets the number of rows in the image.
	 *
	 * @return the number of rows
	 */
	@Override
	public int getNRows()
	{
		return this.controlHeader.rows;
	} // getNRows()


	/**
	 * Gets the number of slices in the data cube.
	 * <p>
	 * For GEMS Genesis images the number of slices is always 1.
	 */
	@Override
	public int getNSlices()
	{
		return 1;
	} // getNSlices()

	/**
	 * Gets the number of frames.
	 * <p>
	 * For GEMS Genesis images, this always 1.
	 *
	 * @return the number of frames
	 */
	@Override
	public int getNFrames()
	{
		return 1;
	} // getNFrames()

	/**
	 * Gets the native pixel data type for pixels.
	 *
	 * @return the PixelDataType, PixelDataType.SHORT.
	 */
	@Override
	public PixelDataType getPresentationPixelDataType()
	{
		return PixelDataType.SHORT;
	} // getPresentationPixelDataType()


	/**
	 * Get slice data.
	 * <p>
	 * For a GEMS Genesis image, the only slice in the data cube is slice 0.
	 *
	 * @param sliceNumber the index in the data cube of the slice to retrieve, must be 0.
	 * @return The slice as a short[].
	 * @throws InvalidImageException if the slice is not zero, or there was a problem reading the image file
	 * @throws IOException           if the source file could not be read
	 */
	@Override
	public Object getSlice(int sliceNumber)
			throws InvalidImageException, IOException
	{
		// Only slice 0 exists. Any other index throws instead of returning null.
		if (sliceNumber != 0)
			throw new InvalidImageException("cannot get pixels for slice " + sliceNumber + " of a GEMS image");

		return this.loadPixels();

	} // getSlice(int)

	/**
	 * Returns the cached samples, or reads them from the source file if there is no cache.
	 *
	 * @return the samples as an array of shorts.
	 * @throws InvalidImageException if there was a problem reading the image
	 * @throws IOException           if the source file could not be open for reading
	 */
	private synchronized Object loadPixels()
			throws InvalidImageException, IOException
	{
		// A cached array is returned itself, not a copy, so callers share it. Without a cache,
		// each call opens sourceFile and decodes the pixels again, and the result is not put in
		// pixelCache.
		if (this.pixelCache != null) // already got it
		{
			return this.pixelCache;
		}
		short[] pixels;
		try (RandomAccessFile stream = new RandomAccessFile(this.sourceFile, "r"))
		{
			try
			{
				pixels = this.controlHeader.readPixels(stream, this.imgfOffset);
			} catch (ImageReadException ire)
			{
				throw new InvalidImageException(ire.getMessage());
			}
		}

		return pixels;
	} // loadPixels()


	/**
	 * Clears the pixel cache.
	 */
	@Override
	public synchronized void clearPixCache()
	{
		// After clearing, getSlice reads the pixels from sourceFile again, so the file must still
		// be readable.
		this.pixelCache = null;
	} // clearPixCache()

	/**
	 * Gets the scan pixel X dimension.
	 *
	 * @return the pixel X size in mm.
	 */
	@Override
	public float getPixelXSize()
	{
		return this.imageHeader.pixelSizeX;
	} // getPixelXSize()


	/**
	 * Gets the scan pixel Y dimension.
	 *
	 * @return the pixel Y size in mm.
	 */
	@Override
	public float getPixelYSize()
	{
		return this.imageHeader.pixelSizeY;
	} // getPixelYSize()


	/**
	 * Gets the scan pixel Z dimension.
	 *
	 * @return the pixel Z size in mm.
	 */
	@Override
	public float getPixelZSize()
	{
		return this.imageHeader.scanSpacing;
	} // getPixelZSize()


	/**
	 * Gets the slice thickness.
	 *
	 * @return the slice thickness in mm.
	 */
	@Override
	public Float getSliceThickness()
	{
		return this.imageHeader.sliceThickness;
	} // getSliceThickness()


	/**
	 * Returns the time between successive frames.
	 *
	 * @throws ParameterNotSetException always thrown.
	 * @return this method always throws a ParameterNotSetException.
	 */
	@Override
	public float getTimeBetweenFrames()
			throws ParameterNotSetException
	{
		throw new ParameterNotSetException("time between frames not specified for GenesisImages");
	} // getTimeBetweenFrames()


	/**
	 * Gets an information list describing this image.
	 *
	 * @param slice    this is ignored.
	 * @param extended whether the study header gives an extended list.
	 * @return an InfoList.
	 */
	@Override
	public InfoList getInfoList(int slice, boolean extended)
	{
		// The control header is not part of this list, and slice has no effect.
		InfoList infoList = new InfoList();
		try
		{
			infoList.append(this.examHeader.toInfoList());
			infoList.append(this.studyHeader.toInfoList(extended));
			infoList.append(this.seriesHeader.toInfoList());
			infoList.append(this.imageHeader.toInfoList());
		} catch (InfoListException iae)
		{
			// this should not occur
			throw new InternalError(iae.getMessage());
		}

		return infoList;
	} // getInfoList(int, boolean)


	/**
	 * Gets the TR in seconds
	 *
	 * @return the TR in seconds.
	 */
	@Override
	public Float getScanTR()
	{
		// The stored value is taken as microseconds, so 500000 gives 0.5 s. TI and TE are scaled
		// the same way.
		return this.imageHeader.repetitionTime / 1000000.0f;
	} // getScanTR()

	/**
	 * Gets the inversion time in seconds
	 *
	 * @return the Ti in seconds.
	 */
	@Override
	public Float getScanTI()
	{
		return this.imageHeader.inversionTime / 1000000.0f;
	} // getScanTI()

	/**
	 * Gets the TE in seconds.
	 *
	 * @param echoNumber zero-based number of the echo
	 * @return the TE of the given echo, in seconds.
	 */
	@Override
	public Float getScanTE(int echoNumber)
	{
		// echoNumber is ignored, so every echo reports the single stored TE.
		return this.imageHeader.echoTime / 1000000.0f;
	} // getScanTE()

	/**
	 * Gets the saturation frequency offset, in ppm.
	 * <p>
	 * This is not present in a GEMS Genesis image.
	 *
	 * @param index zero-based index.
	 * @return the saturation frequency offset in ppm, or null if not present.
	 */
	@Override
	public Float getSaturationFreqOffsetPPM(int index)
	{
		return null;
	} // getSaturationFreqOffsetPPM()


	/**
	 * Gets the echo train length
	 *
	 * @return the echo train length
	 */
	@Override
	public Integer getEchoTrainLength()
	{
		return (int) this.imageHeader.echoTrainLength;
	} // getEchoTrainLength()


	/**
	 * Gets the flip angle, in degrees
	 *
	 * @param index zero-based index.
	 * @return the flip angle in degrees.
	 */
	@Override
	public Float getFlipAngle(int index)
	{
		return (float) this.imageHeader.flipAngle;
	} // getFlipAngle()


	/**
	 * Gets the slice's Diffusion Weighting b value, in s/mm^2, or null if not present.
	 * <p>
	 * <b>This is currently not extracted from GEMS images and is always null.</b>
	 *
	 * @param slice n/a.
	 * @return null.
	 */
	@Override
	public Float getSliceDWbValue(int slice)
	{
		return null;
	} // getSliceDWbValue()


	/**
	 * Gets the slice's Diffusion Weighting Gradient Vector, or null if not present.
	 * <p>
	 * <b>This is currently not extracted from GEMS images and is always null.</b>
	 *
	 * @param slice n/a.
	 * @return null.
	 */
	@Override
	public Vector3f getSliceDWGradientVector(int slice)
	{
		return null;
	} // getSliceDWGradientVector()


	/**
	 * Gets the slice's Diffusion Weighting matrix, or null if not present.
	 * <p>
	 * <b>This is currently not extracted from GEMS images and is always null.</b>
	 *
	 * @param slice n/a.
	 * @return null.
	 */
	@Override
	public float[] getSliceDWBMatrix(int slice)
	{
		return null;
	} // getSliceDWBMatrix()


	/**
	 * Gets the slice's trigger delay in milliseconds.
	 *
	 * @param slice 0-based index of the slice.
	 */
	@Override
	public Float getSliceTriggerDelayMS(int slice)
	{
		// The stored value is returned as is, with no unit scaling.
		return (float) this.imageHeader.triggerDelay;
	} // getSliceTriggerDelayMS()


	/**
	 * Gets the colour mapping for the pixels in this image as presented on disk.
	 * <p>
	 * GEMS Genesis images are MONOCHROME2 format on disk.
	 *
	 * @return the ColourMapping.MONOCHROME2.
	 */
	@Override
	public ColourMapping getNativeColourMapping()
	{
		return ColourMapping.MONOCHROME2;
	} // getNativeColourMapping()


	/**
	 * Get the Frame of Reference UID
	 * <p>
	 * This is not defined for GEMS Genesis images, so null is returned.
	 *
	 * @return null.
	 */
	@Override
	public Uid getFrameOfReferenceUID()
	{
		return null;
	} // getFrameOfReferenceUID()


	/**
	 * Gets the vector to the (x,y,z) coordinate of the T0 voxel in the 3D volume.
	 * The DICOM tag (0020,0032)
	 * <p>
	 * This equates to the position corresponding to the top left corner of the
	 * most inferior slice in the volume.
	 * <p>
	 * GEMS Genesis images do not have this information, so the top left corner of the first slice is used.
	 *
	 * @param slice ignored.
	 * @return a point (x,y,z) which corresponds to the origin of the volume in the Frame Of Reference coordinate system.
	 */
	@Override
	public Point3f getImagePositionPatient(int slice)
	{
		// Moves the stored top-left corner half a pixel along the row and column directions. With
		// 0.9375 mm pixels, each shift is 0.46875 mm. R and A are negated and S is kept, matching
		// the orientation vectors.
		Vector3f[] xyZVectors = this.getImageOrientationPatient(slice);
		float[] pixelSpacings = this.getPixelSpacing();

		Vector3f x0 = new Vector3f(xyZVectors[0]);
		x0.scale(0.5f * pixelSpacings[0]);
		Vector3f y0 = new Vector3f(xyZVectors[1]);
		y0.scale(0.5f * pixelSpacings[1]);

		return new Point3f(
				-this.imageHeader.topLeftCornerR + x0.x + y0.x,
				-this.imageHeader.topLeftCornerA + x0.y + y0.y,
				this.imageHeader.topLeftCornerS + x0.z + y0.z);
	} // getImagePositionPatient()


	/**
	 * Get the 3D vectors in the Frame Of Reference coordinate system for the
	 * (x, y) directions defined by the pixel rows and columns of the given slice.
	 * The first vector is the T0 direction; the second vector is the unit vector
	 * normal to these in the T1 direction.
	 * <p>
	 * The DICOM tag (0020,0037) is stored as these two vectors.
	 *
	 * @param slice ignored.
	 * @return an array of the two vectors, both with unit magnitude.
	 */
	@Override
	public Vector3f[] getImageOrientationPatient(int slice)
	{
		// this information is not stored in GEMS images, so we have to calculate it from
		// the positions of the top left, top right and bottom right corners of the first slice in the volume.
		int nCols = this.getNCols();
		int nRows = this.getNRows();

		// The row direction runs from the top-left to the top-right corner over nCols - 1 pixel
		// gaps. For example, corners 255 mm apart with 256 columns give 1 mm per column. The
		// column direction runs from the top-right to the bottom-right corner over nRows - 1 gaps.
		// The R and A differences are negated and S is kept, the same sign convention as
		// getImagePositionPatient.
		double dx0 = -(this.imageHeader.topRightCornerR - this.imageHeader.topLeftCornerR) / (nCols - 1);
		double dy0 = -(this.imageHeader.topRightCornerA - this.imageHeader.topLeftCornerA) / (nCols - 1);
		double dz0 = (this.imageHeader.topRightCornerS - this.imageHeader.topLeftCornerS) / (nCols - 1);

		double dx1 = -(this.imageHeader.bottomRightCornerR - this.imageHeader.topRightCornerR) / (nRows - 1);
		double dy1 = -(this.imageHeader.bottomRightCornerA - this.imageHeader.topRightCornerA) / (nRows - 1);
		double dz1 = (this.imageHeader.bottomRightCornerS - this.imageHeader.topRightCornerS) / (nRows - 1);

		double x0Mag = (float) java.lang.StrictMath.sqrt(dx0 * dx0 + dy0 * dy0 + dz0 * dz0);
		double x1Mag = (float) java.lang.StrictMath.sqrt(dx1 * dx1 + dy1 * dy1 + dz1 * dz1);

		// no orientation if the corner positions coincide
		if ((x0Mag == 0) || (x1Mag == 0))
			return null;

		// Each component is normalised and then rounded to 5 decimals, e.g. 0.70710678 becomes
		// 0.70711. The vectors are therefore only approximately unit length.
		return new Vector3f[]{
				new Vector3f(1E-5f * Math.round(dx0 / x0Mag * 1E5),
						1E-5f * Math.round(dy0 / x0Mag * 1E5),
						1E-5f * Math.round(dz0 / x0Mag * 1E5)),
				new Vector3f(1E-5f * Math.round(dx1 / x1Mag * 1E5),
						1E-5f * Math.round(dy1 / x1Mag * 1E5),
						1E-5f * Math.round(dz1 / x1Mag * 1E5))};
	} // getImageOrientationPatient()


	/**
	 * Gets the pixel spacings for a slice, as a two element array of floats.
	 * These correspond to the physical distances between pixel centres projected onto the
	 * patient coordinate system as defined by the
	 * vectors returned by getImageOrientationPatient().
	 *
	 * @return an array of the two pixel spacings (dx0, dx1).
	 */
	@Override
	public float[] getPixelSpacing()
	{
		return new float[]{this.imageHeader.pixelSizeX, this.imageHeader.pixelSizeY};
	} // getPixelSpacing


	/**
	 * Gets the patient's position.
	 *
	 * @return the patient's position.
	 */
	@Override
	public PatientPosition getPatientPosition()
	{
		return this.seriesHeader.patientPosition;
	} // getPatientPosition()


	/**
	 * Gets the rescale slope and intercept parameters for these images.
	 * <p>
	 * For GEMS Genesis images, these are always 1 and 0.
	 *
	 * @return array of (slope, intercept).
	 */
	@Override
	public float[] getIntensityRescale()
	{
		return new float[]{1.0f, 0.0f};
	} // getIntensityRescale()


	/**
	 * Gets the rescale units.
	 *
	 * @return the rescale units, always RescaleUnits.US for Genesis images.
	 */
	@Override
	public RescaleUnits getRescaleUnits()
	{
		return RescaleUnits.US;
	} // getRescaleUnits()


	/**
	 * Gets the manufacturer of the scanner on which the image was acquired
	 *
	 * @return the manufacturer of the scanner on which the image was acquired
	 */
	@Override
	public Manufacturer getManufacturer()
	{
		return Manufacturer.GEMS;
	} // getManufacturer()


	/**
	 * Gets a String describing the source of the image, e.g. the file path if it has been
	 * read directly from a file.
	 *
	 * @return the source of the image.
	 */
	@Override
	public String getSource()
	{
		if (this.sourceFile != null)
			return this.sourceFile.getPath();
		else
			return "<unknown>";
	} // getSource()

	/**
	 * Gets the Regions of Interest.
	 *
	 * @return null, as this field is not present for Genesis images.
	 */
	@Override
	public List<ROI> getROIs()
	{
		return null;
	} // getROIs()


	/**
	 * Gets a String describing the image and some of its attributes.
	 *
	 * @return the description as a String.
	 */
	@Override
	public String toString()
	{
		// there are different headers so put them all together
		return this.controlHeader.toString() +
				this.examHeader.toString() +
				this.studyHeader.toString() +
				this.seriesHeader.toString() +
				this.imageHeader.toString();
	}

	/**
	 * Run as method tests.
	 *
	 * @param args an array of the path of a GEMS Genesis image, required.
	 */
	public static void runTest(String[] args)
	{
		System.out.println("Testing " + GenesisImage.class.getSimpleName());
		try
		{
			for (String path : args)
			{
				// Pixels are loaded at construction so that readPixels is exercised too. The first
				// exception exits the JVM with UNIT_TEST_FAIL, and any remaining paths are not
				// tested.
				GenesisImage gems = new GenesisImage(new File(path), true);
				System.out.println(gems.toString());
			} // path
		} catch (Exception e)
		{
			e.printStackTrace();
			System.err.println(GenesisImage.class.getSimpleName() + " *** FAILED ***");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		System.out.println(GenesisImage.class.getSimpleName() + " *** PASSED ***");

	} // runTest()
} // class GenesisImage

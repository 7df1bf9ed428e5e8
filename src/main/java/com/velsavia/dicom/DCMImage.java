package com.velsavia.dicom;

import com.velsavia.dicomdir.ImageInfo;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PixelOp;
import com.velsavia.image.PreviewIcon;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.cli.Option;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A DICOM object that holds an image: the pixel data, its dimensions and the DICOM header that
 * describes it.
 * <p>
 * The pixels are kept in memory in a {@link PixArray}. Images read from a file keep their stored
 * pixel type, and the rescale slope and intercept of the file are applied when the pixels are
 * presented. Images with floating-point pixels are written as signed 16-bit pixels with a rescale
 * slope and intercept that cover their range.
 * </p>
 * <p>
 * Slices are counted across all frames: slice <i>s</i> of frame <i>f</i> is slice
 * <code>s + f * nSlices</code>, which is also the frame index of the DICOM per-frame functional
 * groups.
 * </p>
 *
 */
public class DCMImage extends DCMObject implements WritableImage, ImageInfo
{
	/**
	 * The transfer syntax in which DICOM images are written unless another one is asked for.
	 */
	public static final Uid DEFAULT_TRANSFER_SYNTAX = DCMObject.defaultSyntax;

	// command-line options to set the DICOM header of images made by the programs
	public static final Option MODALITY_OPTION =
			new Option("mod", "modality", true, "the modality of the output DICOM image, e.g. MR or CT.");
	public static final Option BODY_PART_OPTION =
			new Option("bp", "body-part", true, "the body part examined, e.g. BRAIN or HEART.");
	public static final Option LATERALITY_OPTION =
			new Option("lat", "laterality", true, "the laterality of the body part: Left, Right or Both.");
	public static final Option PAT_NAME_OPTION =
			new Option("pn", "patient-name", true, "the patient name.");
	public static final Option PAT_ID_OPTION =
			new Option("pid", "patient-id", true, "the patient ID.");
	public static final Option PAT_POSITION_OPTION =
			new Option("pp", "patient-position", true, "the patient position, e.g. HFS or FFS.");
	public static final Option PAT_DOB_OPTION =
			new Option("dob", "patient-dob", true, "the patient date of birth.");
	public static final Option STUDY_ID_OPTION =
			new Option("sid", "study-id", true, "the study ID.");
	public static final Option SERIES_NUMBER_OPTION =
			new Option("sn", "series-number", true, "the series number.");
	public static final Option SCAN_PLANE_OPTION =
			new Option("plane", "scan-plane", true, "the scan plane: AXIAL, CORONAL or SAGITTAL.");

	/**
	 * The name of this image type.
	 */
	private static final String IMAGE_TYPE_NAME = "DICOM";

	/**
	 * Number of columns, rows, slices per frame and frames.
	 */
	private int nCols = 0, nRows = 0, nSlices = 1, nFrames = 1;

	/**
	 * The pixels, in the in-memory pixel data type; null until they are decoded or made.
	 */
	private PixArray pixArray = null;

	/**
	 * The in-memory (stored) pixel data type.
	 */
	private PixelDataType storedPixelDataType = PixelDataType.UNDEFINED;

	/**
	 * The intensity rescale slope and intercept applied to the stored pixels when presented.
	 */
	private float rescaleSlope = 1.0f, rescaleIntercept = 0.0f;

	/**
	 * The name suggested for saving this image.
	 */
	private String suggestedFileName = null;

	/**
	 * The native colour mapping of this image, if one was set.
	 */
	private ColourMapping nativeColourMapping = null;

	/**
	 * Whether the image is open (its pixel data has not been disposed of).
	 */
	private boolean open = true;

	/////////////////////////////////////////////////////////////////////////////////
	// construction
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * Creates an empty DICOM image, with no pixels.
	 */
	public DCMImage()
	{
		super();
	}

	/**
	 * Creates a DICOM image from a DCMObject that holds an image.
	 *
	 * @param dcmObject the object; its elements are copied.
	 */
	protected DCMImage(final DCMObject dcmObject)
	{
		super(dcmObject);
		this.readDimensions();
		this.readRescale();
	}

	/**
	 * Creates a DICOM image from an InputStream.
	 *
	 * @param reader             the InputStream to read from.
	 * @param dataTransferSyntax the Transfer Syntax in which the object is encoded.
	 * @param addElements        if true, the pixel data element in the stream is read.
	 * @throws FileMetaException    if the data cannot be read.
	 * @throws InvalidImageException if the object does not hold an image.
	 */
	public DCMImage(final InputStream reader, final Uid dataTransferSyntax, final boolean addElements)
			throws FileMetaException, InvalidImageException
	{
		super(reader, dataTransferSyntax, Boolean.valueOf(addElements));
		if (this.lookupElement(DicomTag.TAG_0028_0010) == null || this.lookupElement(DicomTag.TAG_0028_0011) == null)
			throw new InvalidImageException("DICOM object does not contain an image");
		this.readDimensions();
		this.readRescale();
	}

	/**
	 * Creates a DICOM image from a file.
	 *
	 * @param file       the DICOM file.
	 * @param readPixels if true, the pixel data are read as well as the header.
	 * @throws FileMetaException if the file is not a DICOM image.
	 */
	public DCMImage(final File file, final Boolean readPixels)
			throws FileMetaException
	{
		this(DCMImage.readObject(file, readPixels == null || readPixels.booleanValue()));
		this.setSource(file.getPath());
	}

	/**
	 * Makes a new DICOM image of the given size, taking its header from another image.
	 *
	 * @param image     the image whose patient, study and scan information is copied; may be null.
	 * @param nCols     number of columns.
	 * @param nRows     number of rows.
	 * @param nSlices   number of slices in each frame.
	 * @param nFrames   number of frames.
	 * @param pixelDataType the pixel data type of the new image.
	 * @throws CancelledException if the user cancels a question about the scan information.
	 */
	public DCMImage(final ReadableImage image,
					final int nCols,
					final int nRows,
					final int nSlices,
					final int nFrames,
					final PixelDataType pixelDataType)
			throws CancelledException
	{
		this(image instanceof DCMObject ? (DCMObject)image : new DCMObject());
		// a new image: new instance identity, pixel data to be filled in
		this.removeElement(DicomTag.TAG_7FE0_0010);
		this.removeElement(DicomTag.TAG_5200_9230);
		this.frameIndices = null;
		this.transferSyntax = null;
		this.rescaleSlope = 1.0f;
		this.rescaleIntercept = 0.0f;
		this.setDimensions(nCols, nRows, nSlices, nFrames, pixelDataType);
		if (!(image instanceof DCMObject))
			this.copyHeader(image, (Modality)null, (Laterality)null, false, (Component)null);
		this.newInstanceIdentity(image instanceof DCMObject);
	}

	/**
	 * Makes a DICOM image from any image, copying its pixels and header information.
	 *
	 * @param image       the image to convert.
	 * @param interactive true if the user may be asked for header information that is missing.
	 * @param parent      the parent component for questions to the user; may be null.
	 * @param xmlHeader   the XML header of the source image; may be null.
	 * @throws InvalidArgumentException if the image cannot be made.
	 * @throws InvalidImageException if the pixels of the image cannot be read.
	 */
	public DCMImage(final ReadableImage image,
					final boolean interactive,
					final Component parent,
					final byte[] xmlHeader)
			throws InvalidArgumentException, InvalidImageException
	{
		this(DCMImage.checkImage(image), interactive, parent, (Modality)null, (Laterality)null);
	}

	/**
	 * Makes a DICOM image from any image, overriding some of its header information.
	 *
	 * @param image            the image to convert.
	 * @param interactive      true if the user may be asked for header information that is missing.
	 * @param parent           the parent component for questions to the user; may be null.
	 * @param modality         the modality, or null to keep that of the image.
	 * @param bodyPart         the body part, or null to keep that of the image.
	 * @param laterality       the laterality, or null to keep that of the image.
	 * @param patientName      the patient name, or null to keep that of the image.
	 * @param patientID        the patient ID, or null to keep that of the image.
	 * @param patientBirthDate the patient date of birth, or null to keep that of the image.
	 * @param patientSex       the patient sex, or null to keep that of the image.
	 * @param instanceNumber   the instance number, or null to keep that of the image.
	 * @param patientPosition  the patient position, or null to keep that of the image.
	 * @param sliceOrientation the most-like plane, or null to keep the orientation of the image.
	 * @param studyUid         the Study Instance UID, as ASCII bytes, or null to keep that of the image.
	 * @throws InvalidImageException if the image has no pixels.
	 * @throws IOException if the header information cannot be set.
	 */
	public DCMImage(final ReadableImage image,
					final boolean interactive,
					final Component parent,
					final Modality modality,
					final BodyPart bodyPart,
					final Laterality laterality,
					final String patientName,
					final String patientID,
					final Date patientBirthDate,
					final String patientSex,
					final Integer instanceNumber,
					final PatientPosition patientPosition,
					final MostLikePlane sliceOrientation,
					final byte[] studyUid)
			throws InvalidImageException, IOException
	{
		this(DCMImage.checkImage(image), interactive, parent, modality, laterality);
		if (modality != null)
			this.setModality(modality);
		if (bodyPart != null)
			this.setBodyPart(bodyPart);
		if (laterality != null)
			this.setLaterality(laterality);
		if (patientName != null)
			this.setPatientName(patientName);
		if (patientID != null)
			this.setPatientID(patientID);
		if (patientBirthDate != null)
			this.setPatientDoB(patientBirthDate);
		if (patientSex != null)
			this.setPatientSex(PatientSex.parse(patientSex));
		if (instanceNumber != null)
			this.setValue(DicomTag.TAG_0020_0013, instanceNumber.toString());
		if (patientPosition != null)
			this.setPatientPosition(patientPosition);
		if (sliceOrientation != null && sliceOrientation != MostLikePlane.UNKNOWN)
			this.setImageOrientationPositionPatient(sliceOrientation.getImageOrientationPatient(),
													this.getImagePositionPatient(0) != null ?
															this.getImagePositionPatient(0) : new Point3f(),
													false);
		if (studyUid != null)
			this.setStudyInstanceUID(Uid.getInstance(new String(studyUid).trim(), true));
	}

	/**
	 * Makes a DICOM image from any image: the dimensions, pixels and header information are
	 * copied; a modality or laterality that is given is used in place of the image's.
	 */
	private DCMImage(final ReadableImage image,
					 final boolean interactive,
					 final Component parent,
					 final Modality modality,
					 final Laterality laterality)
		throws InvalidImageException
	{
		this(image instanceof DCMObject ? (DCMObject)image : new DCMObject());
		final boolean fromDicom = image instanceof DCMObject;
		if (!fromDicom)
		{
			this.setDimensions(image.getNCols(), image.getNRows(), image.getNSlices(), image.getNFrames(),
							   image.getPresentationPixelDataType());
			this.copyHeader(image, modality, laterality, interactive, parent);
			this.newInstanceIdentity(false);
		}
		else
		{
			this.transferSyntax = null;
			this.setDimensions(image.getNCols(), image.getNRows(), image.getNSlices(), image.getNFrames(),
							   image.getStoredPixelDataType());
			final float[] rescale = image.getIntensityRescale();
			this.rescaleSlope = rescale[0];
			this.rescaleIntercept = rescale[1];
		}
		this.putStoredPix(fromDicom ? image.getStoredPix() : image.getPix());
	}

	/**
	 * Makes a new, empty DICOM image.
	 *
	 * @param nCols           number of columns.
	 * @param nRows           number of rows.
	 * @param nSlices         number of slices in each frame.
	 * @param nFrames         number of frames.
	 * @param pixelDataType   the pixel data type.
	 * @param modality        the modality; if null, the preferred modality is used.
	 * @param bodyPart        the body part, or null.
	 * @param laterality      the laterality, or null.
	 * @param patientName     the patient name, or null.
	 * @param patientID       the patient ID, or null.
	 * @param patientPosition the patient position, or null.
	 * @param patientDoB      the patient date of birth, or null.
	 * @param studyID         the study ID, or null.
	 * @param seriesNumber    the series number, or null.
	 * @param plane           the scan plane, or null.
	 * @param parent          the parent component for questions to the user; may be null.
	 * @return the new image.
	 * @throws IOException if the header information cannot be set.
	 */
	public static DCMImage newInstance(final int nCols,
									   final int nRows,
									   final int nSlices,
									   final int nFrames,
									   final PixelDataType pixelDataType,
									   final Modality modality,
									   final BodyPart bodyPart,
									   final Laterality laterality,
									   final String patientName,
									   final String patientID,
									   final PatientPosition patientPosition,
									   final Date patientDoB,
									   final String studyID,
									   final Integer seriesNumber,
									   final MostLikePlane plane,
									   final Component parent)
			throws IOException
	{
		final DCMImage image = new DCMImage();
		image.setDimensions(nCols, nRows, nSlices, nFrames, pixelDataType);
		image.copyHeader((ReadableImage)null, modality, laterality, parent != null, parent);
		image.newInstanceIdentity(false);
		if (modality != null)
			image.setModality(modality);
		if (bodyPart != null)
			image.setBodyPart(bodyPart);
		if (laterality != null)
			image.setLaterality(laterality);
		if (patientName != null)
			image.setPatientName(patientName);
		if (patientID != null)
			image.setPatientID(patientID);
		if (patientPosition != null)
			image.setPatientPosition(patientPosition);
		if (patientDoB != null)
			image.setPatientDoB(patientDoB);
		if (studyID != null)
			image.setStudyID(studyID);
		if (seriesNumber != null)
			image.setSeriesNumber(seriesNumber);
		if (plane != null && plane != MostLikePlane.UNKNOWN)
			image.setImageOrientationPositionPatient(plane.getImageOrientationPatient(), new Point3f(), false);
		return image;
	}

	/**
	 * Gets a DICOM image from a file.
	 *
	 * @param file the DICOM file.
	 * @return the image.
	 * @throws FileMetaException if the file is not a DICOM image.
	 */
	public static DCMImage getInstance(final File file)
			throws FileMetaException
	{
		final DCMImage image = new DCMImage(file, Boolean.TRUE);
		if (!image.containsImage())
			throw new FileMetaException(file + " does not contain a DICOM image");
		return image;
	}

	/**
	 * Gets a DICOM image from a file.
	 *
	 * @param fileName   the name of the DICOM file.
	 * @param readWrites "r" to open the image for reading; "rw" for reading and writing.
	 * @return the image.
	 * @throws IOException       if the file cannot be read.
	 * @throws FileMetaException if the file is not a DICOM image.
	 */
	public static DCMImage getInstance(final String fileName, final String readWrites)
			throws IOException, FileMetaException
	{
		final File file = new File(fileName);
		if (!file.canRead())
			throw new IOException("cannot read " + fileName);
		return DCMImage.getInstance(file);
	}

	/**
	 * Gets a DICOM image from a file, optionally without its pixel data.
	 *
	 * @param file       the DICOM file.
	 * @param readPixels if true, the pixel data are read as well as the header.
	 * @param readWrites "r" to open the image for reading; "rw" for reading and writing.
	 * @return the image.
	 * @throws IOException       if the file cannot be read.
	 * @throws FileMetaException if the file is not DICOM.
	 */
	public static DCMImage getInstance(final File file, final Boolean readPixels, final String readWrites)
			throws IOException, FileMetaException
	{
		if (!file.canRead())
			throw new IOException("cannot read " + file);
		return new DCMImage(file, readPixels);
	}

	/**
	 * Gets an icon that previews a DICOM image file.
	 *
	 * @param file      the file.
	 * @param loadImage true to show a thumbnail of the image; false to show its dimensions only.
	 * @return the icon, or null if the file is not a DICOM image.
	 */
	public static PreviewIcon getPreviewIcon(final File file, final boolean loadImage)
	{
		if (file != null)
		{
			try
			{
				final DCMImage image = new DCMImage(file, Boolean.valueOf(loadImage));
				if (loadImage)
					return new PreviewIcon(IMAGE_TYPE_NAME, image);
				else
					return new PreviewIcon(IMAGE_TYPE_NAME, image.getNCols(), image.getNRows(),
										   image.getNSlices(), image.getNFrames());
			}
			catch (FileMetaException | RuntimeException e)
			{
				// not a DICOM image
			}
		}
		return (PreviewIcon)null;
	}

	/**
	 * Reads a DICOM object from a file, with or without File Meta Information.
	 */
	private static DCMObject readObject(final File file, final boolean readPixels)
			throws FileMetaException
	{
		try (final PushbackInputStream reader = new PushbackInputStream(new FileInputStream(file), 4))
		{
			final DicomFileMeta fileMeta = new DicomFileMeta(reader);
			return new DCMObject(reader, fileMeta.getTransferSyntax(), Boolean.valueOf(readPixels));
		}
		catch (FileMetaException | IOException e)
		{
			// no File Meta Information; try the candidate transfer syntaxes
		}
		for (final Uid candidateSyntax : DCMObject.candidateSyntaxes)
		{
			try (final PushbackInputStream reader = new PushbackInputStream(new FileInputStream(file), 4))
			{
				return new DCMObject(reader, candidateSyntax, Boolean.valueOf(readPixels));
			}
			catch (FileMetaException | IOException e)
			{
				// keep trying the other transfer syntaxes
			}
		}
		throw new FileMetaException(file + " is not a DICOM object");
	}

	/**
	 * Checks that an image is given.
	 */
	private static ReadableImage checkImage(final ReadableImage image)
	{
		if (image == null)
			throw new IllegalArgumentException("no image to make a DICOM image from");
		return image;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// dimensions, pixel data type and the pixel data elements
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * Sets the dimensions and pixel data type of this image, and makes an empty pixel array.
	 */
	private void setDimensions(final int nCols, final int nRows, final int nSlices, final int nFrames,
							   final PixelDataType pixelDataType)
	{
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = Math.max(1, nSlices);
		this.nFrames = Math.max(1, nFrames);
		this.storedPixelDataType = DCMImage.memoryType(pixelDataType);
		this.pixArray = PixArray.getInstance(this.storedPixelDataType, this.getNDim(), this.getDims());
		this.open = true;
	}

	/**
	 * Gets the pixel data type in which pixels of the given type are held in memory.
	 */
	private static PixelDataType memoryType(final PixelDataType type)
	{
		switch (type)
		{
			case BINARY:
				return PixelDataType.UBYTE;
			case DOUBLE:
			case COMPLEX:
			case DOUBLECOMPLEX:
			case LONG:
			case ULONG:
			case DOUBLEDOUBLE:
			case DOUBLEDOUBLECOMPLEX:
				return PixelDataType.FLOAT;
			case COLOURPACKED:
				return PixelDataType.RGB_INTERLACED;
			case UNDEFINED:
				return PixelDataType.USHORT;
			default:
				return type;
		}
	}

	/**
	 * Reads the dimensions and the pixel data type from the DICOM header.
	 */
	private void readDimensions()
	{
		this.nRows = this.getInt(DicomTag.TAG_0028_0010, 0);
		this.nCols = this.getInt(DicomTag.TAG_0028_0011, 0);
		final int nTotal = Math.max(1, this.getInt(DicomTag.TAG_0028_0008, 1));
		final int bitsAllocated = this.getInt(DicomTag.TAG_0028_0100, 16);
		final int pixelRepresentation = this.getInt(DicomTag.TAG_0028_0103, 0);
		final int samplesPerPixel = this.getSamplesPerPixel();
		if (samplesPerPixel == 3)
			this.storedPixelDataType = this.getPlanarConfiguration() == 1 ? PixelDataType.RGB_BY_PLANE :
									   PixelDataType.RGB_INTERLACED;
		else if (bitsAllocated <= 8)
			this.storedPixelDataType = pixelRepresentation == 1 ? PixelDataType.BYTE : PixelDataType.UBYTE;
		else if (bitsAllocated <= 16)
			this.storedPixelDataType = pixelRepresentation == 1 ? PixelDataType.SHORT : PixelDataType.USHORT;
		else
			this.storedPixelDataType = pixelRepresentation == 1 ? PixelDataType.INT : PixelDataType.UINT;

		// split the frames into slices and temporal frames: the number of temporal positions
		// gives the number of frames, if it divides the total
		int nTemporal = 1;
		if (nTotal > 1)
		{
			final java.util.Set<Integer> positions = new java.util.TreeSet<>();
			for (int frame = 0; frame < nTotal; frame++)
			{
				try
				{
					positions.add(this.getTemporalPosition(frame));
				}
				catch (ParameterNotSetException e)
				{
					positions.clear();
					break;
				}
			}
			if (positions.size() > 1 && nTotal % positions.size() == 0)
				nTemporal = positions.size();
		}
		this.nFrames = nTemporal;
		this.nSlices = nTotal / nTemporal;
	}

	/**
	 * Reads the intensity rescale slope and intercept from the DICOM header.
	 */
	private void readRescale()
	{
		final Float slope = this.getFloat(DicomTag.TAG_0028_9145, DicomTag.TAG_0028_1053, 0);
		final Float intercept = this.getFloat(DicomTag.TAG_0028_9145, DicomTag.TAG_0028_1052, 0);
		this.rescaleSlope = slope != null && slope.floatValue() != 0.0f ? slope.floatValue() : 1.0f;
		this.rescaleIntercept = intercept != null ? intercept.floatValue() : 0.0f;
	}

	/**
	 * Gets the number of samples per pixel.
	 *
	 * @return the samples per pixel: 1 for monochrome images, 3 for colour.
	 */
	int getSamplesPerPixel()
	{
		return this.getInt(DicomTag.TAG_0028_0002, 1);
	}

	/**
	 * Gets the planar configuration of colour pixels.
	 *
	 * @return 0 if the colour samples are interlaced, 1 if they are stored by plane.
	 */
	int getPlanarConfiguration()
	{
		return this.getInt(DicomTag.TAG_0028_0006, 0);
	}

	/**
	 * Decodes the pixel data element into the pixel array, if that has not been done.
	 *
	 * @throws InvalidImageException if the pixel data cannot be read.
	 */
	private synchronized PixArray getPixArray()
		throws InvalidImageException
	{
		if (this.pixArray == null)
		{
			if (!this.open)
				throw new IllegalStateException("the image data have been disposed of");
			DicomElement pixelElement = this.lookupElement(DicomTag.TAG_7FE0_0010);
			// read without its pixels (readPixels false): the pixel data element is read from the file now
			if (pixelElement == null && new File(this.getSource()).isFile())
				try
				{
					pixelElement = DCMImage.readObject(new File(this.getSource()), true).lookupElement(DicomTag.TAG_7FE0_0010);
				}
				catch (FileMetaException e)
				{
					throw new InvalidImageException(e.getMessage(), e);
				}
			if (pixelElement == null || pixelElement.getValues() == null || pixelElement.getValues().length == 0)
				throw new InvalidImageException("pixel data not accessible");
			Object data = pixelElement.getValues()[0];
			if (data instanceof EncapsulatedData)
			{
				try
				{
					data = ((EncapsulatedData)data).decode(this.transferSyntax, this.nCols, this.nRows,
														   this.getTotalNSlices(),
														   this.getInt(DicomTag.TAG_0028_0101, 16),
														   this.getSamplesPerPixel(),
														   DecodeOptions.forPhotometricInterpretation(this.getString(DicomTag.TAG_0028_0004)));
				}
				catch (UnsupportedEncodingException e)
				{
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
			final PixArray array = PixArray.getInstance(this.storedPixelDataType, this.getNDim(), this.getDims());
			final Object pixels = this.toStoredArray(data, ImageUtils.getNPixels(this.getNDim(), this.getDims()));
			array.getPutPix(pixels, new int[this.getNDim()], this.getHighIndices(), PixelOp.PUT);
			this.pixArray = array;
		}
		return this.pixArray;
	}

	/**
	 * Converts the decoded pixel data into an array of the stored pixel data type.
	 */
	private Object toStoredArray(final Object data, final int nPixels)
	{
		final int nElements = nPixels * this.storedPixelDataType.getArrayElementsPerPixel();
		final boolean bigEndian = this.transferSyntax != null &&
				this.transferSyntax.getByteOrder() == java.nio.ByteOrder.BIG_ENDIAN;
		switch (this.storedPixelDataType)
		{
			case BYTE:
			case UBYTE:
			case RGB_INTERLACED:
			case RGB_BY_PLANE:
			{
				final byte[] result = new byte[nElements];
				if (data instanceof byte[])
					System.arraycopy(data, 0, result, 0, Math.min(nElements, ((byte[])data).length));
				else if (data instanceof short[])
				{
					// bytes packed two to a word, first byte in the low half
					final short[] words = (short[])data;
					for (int i = 0; i < nElements && i / 2 < words.length; i++)
						result[i] = (byte)((i % 2 == 0) ? words[i / 2] : words[i / 2] >> 8);
				}
				return result;
			}
			case SHORT:
			case USHORT:
			{
				final short[] result = new short[nElements];
				if (data instanceof short[])
					System.arraycopy(data, 0, result, 0, Math.min(nElements, ((short[])data).length));
				else if (data instanceof byte[])
				{
					final byte[] bytes = (byte[])data;
					for (int i = 0; i < nElements && 2 * i + 1 < bytes.length; i++)
						result[i] = bigEndian ?
								(short)(((bytes[2 * i] & 0xff) << 8) | (bytes[2 * i + 1] & 0xff)) :
								(short)(((bytes[2 * i + 1] & 0xff) << 8) | (bytes[2 * i] & 0xff));
				}
				return this.maskBits(result);
			}
			default: // 32-bit integers
			{
				final int[] result = new int[nElements];
				if (data instanceof int[])
					System.arraycopy(data, 0, result, 0, Math.min(nElements, ((int[])data).length));
				else if (data instanceof short[])
				{
					final short[] words = (short[])data;
					for (int i = 0; i < nElements && 2 * i + 1 < words.length; i++)
						result[i] = bigEndian ?
								((words[2 * i] & 0xffff) << 16) | (words[2 * i + 1] & 0xffff) :
								((words[2 * i + 1] & 0xffff) << 16) | (words[2 * i] & 0xffff);
				}
				else if (data instanceof byte[])
				{
					final byte[] bytes = (byte[])data;
					for (int i = 0; i < nElements && 4 * i + 3 < bytes.length; i++)
						result[i] = bigEndian ?
								((bytes[4 * i] & 0xff) << 24) | ((bytes[4 * i + 1] & 0xff) << 16) |
								((bytes[4 * i + 2] & 0xff) << 8) | (bytes[4 * i + 3] & 0xff) :
								((bytes[4 * i + 3] & 0xff) << 24) | ((bytes[4 * i + 2] & 0xff) << 16) |
								((bytes[4 * i + 1] & 0xff) << 8) | (bytes[4 * i] & 0xff);
				}
				return result;
			}
		}
	}

	/**
	 * Keeps only the stored bits of 16-bit pixels, sign-extending signed ones.
	 */
	private short[] maskBits(final short[] pixels)
	{
		final int bitsStored = this.getInt(DicomTag.TAG_0028_0101, 16);
		if (bitsStored > 0 && bitsStored < 16)
		{
			final int mask = (1 << bitsStored) - 1;
			final boolean signed = this.storedPixelDataType == PixelDataType.SHORT;
			for (int i = 0; i < pixels.length; i++)
			{
				int v = pixels[i] & mask;
				if (signed && (v & (1 << (bitsStored - 1))) != 0)
					v -= (1 << bitsStored);
				pixels[i] = (short)v;
			}
		}
		return pixels;
	}

	/**
	 * Puts the pixels in the pixel array, in the stored (in-memory) pixel data type.
	 */
	private void putStoredPix(final Object pix)
	{
		Object pixels = pix;
		final PixelDataType sourceType = DCMImage.typeOfArray(pix, this.storedPixelDataType);
		if (sourceType != this.storedPixelDataType)
			pixels = sourceType.coerce(pix, this.storedPixelDataType, true);
		this.getPixArrayForPut().getPutPix(pixels, new int[this.getNDim()], this.getHighIndices(), PixelOp.PUT);
	}

	/**
	 * Gets the pixel array for writing into; a new image that has no pixel data gets an empty one.
	 * The pixel data element is removed, as it no longer holds the pixels: the array is now their
	 * only copy, and is put back into the element when the image is written.
	 */
	private PixArray getPixArrayForPut()
	{
		if (this.pixArray == null && this.lookupElement(DicomTag.TAG_7FE0_0010) == null &&
				(this.getSource() == null || !new File(this.getSource()).isFile()))
			this.pixArray = PixArray.getInstance(this.storedPixelDataType, this.getNDim(), this.getDims());
		try
		{
			final PixArray array = this.getPixArray();
			this.removeElement(DicomTag.TAG_7FE0_0010);
			return array;
		}
		catch (InvalidImageException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Finds the pixel data type of a Java pixel array, preferring the given type when it matches.
	 */
	private static PixelDataType typeOfArray(final Object pix, final PixelDataType preferred)
	{
		if (pix == null || preferred.getPrimitiveClass() == pix.getClass())
			return preferred;
		if (pix instanceof float[])
			return PixelDataType.FLOAT;
		if (pix instanceof double[])
			return PixelDataType.DOUBLE;
		if (pix instanceof short[])
			return PixelDataType.SHORT;
		if (pix instanceof byte[])
			return PixelDataType.UBYTE;
		if (pix instanceof int[])
			return PixelDataType.INT;
		if (pix instanceof long[])
			return PixelDataType.LONG;
		if (pix instanceof com.velsavia.util.BitSet)
			return PixelDataType.BINARY;
		throw new IllegalArgumentException("illegal array primitive type: " + pix.getClass());
	}

	/**
	 * Gets the high index of each dimension.
	 */
	private int[] getHighIndices()
	{
		final int[] dims = this.getDims();
		final int[] high = new int[dims.length];
		for (int i = 0; i < dims.length; i++)
			high[i] = dims[i] - 1;
		return high;
	}

	/**
	 * Puts the pixels, and the elements that describe them, into the DICOM elements.
	 */
	private synchronized void encodePixelData()
	{
		if (this.pixArray == null)
			return; // the pixel data element is unchanged
		final int nTotal = this.getTotalNSlices();
		float slope = this.rescaleSlope;
		float intercept = this.rescaleIntercept;
		final Object pix = this.pixArray.__getPix();
		short[] words;
		int bits;
		int pixelRepresentation = 0;
		int samplesPerPixel = 1;
		String photometric = "MONOCHROME2";
		switch (this.storedPixelDataType)
		{
			case UBYTE:
			case BYTE:
				bits = 8;
				pixelRepresentation = this.storedPixelDataType == PixelDataType.BYTE ? 1 : 0;
				words = DCMImage.packBytes((byte[])pix);
				break;
			case RGB_INTERLACED:
			case RGB_BY_PLANE:
				bits = 8;
				samplesPerPixel = 3;
				photometric = "RGB";
				words = DCMImage.packBytes((byte[])pix);
				break;
			case SHORT:
			case USHORT:
				bits = 16;
				pixelRepresentation = this.storedPixelDataType == PixelDataType.SHORT ? 1 : 0;
				words = (short[])pix;
				break;
			case INT:
			case UINT:
			{
				bits = 32;
				pixelRepresentation = this.storedPixelDataType == PixelDataType.INT ? 1 : 0;
				final int[] ints = (int[])pix;
				words = new short[2 * ints.length];
				for (int i = 0; i < ints.length; i++)
				{
					words[2 * i] = (short)ints[i];
					words[2 * i + 1] = (short)(ints[i] >> 16);
				}
				break;
			}
			default: // floating point: signed 16 bits, with a rescale that covers the range
			{
				bits = 16;
				pixelRepresentation = 1;
				final float[] floats = (float[])pix;
				float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
				for (float f : floats)
					if (!Float.isNaN(f) && !Float.isInfinite(f))
					{
						min = Math.min(min, f);
						max = Math.max(max, f);
					}
				if (min > max)
					min = max = 0.0f;
				final float m = max > min ? (max - min) / 65535.0f : 1.0f;
				final float b = min + 32768.0f * m;
				words = new short[floats.length];
				for (int i = 0; i < floats.length; i++)
				{
					final float f = Float.isNaN(floats[i]) ? 0.0f : Math.max(min, Math.min(max, floats[i]));
					words[i] = (short)Math.max(-32768, Math.min(32767, Math.round((f - b) / m)));
				}
				intercept = slope * b + intercept;
				slope = slope * m;
				break;
			}
		}
		try
		{
			this.replaceElement(new DicomElement(DicomTag.TAG_7FE0_0010, words));
			this.replaceElement(new DicomElement(DicomTag.TAG_0028_0002, samplesPerPixel));
			this.setString(DicomTag.TAG_0028_0004, photometric);
			if (samplesPerPixel > 1)
				this.replaceElement(new DicomElement(DicomTag.TAG_0028_0006,
													 this.storedPixelDataType == PixelDataType.RGB_BY_PLANE ? 1 : 0));
			this.replaceElement(new DicomElement(DicomTag.TAG_0028_0010, this.nRows));
			this.replaceElement(new DicomElement(DicomTag.TAG_0028_0011, this.nCols));
			if (nTotal > 1 || this.lookupElement(DicomTag.TAG_0028_0008) != null)
				this.setString(DicomTag.TAG_0028_0008, Integer.toString(nTotal));
			// the temporal position of each frame tells the slices and frames apart when read
			if (this.nFrames > 1)
				for (int index = 0; index < nTotal; index++)
					this.setElementForFrame(DicomTag.TAG_0020_9111,
											new DicomElement(DicomTag.TAG_0020_9128, (long)(index / this.nSlices + 1)),
											index);
			this.replaceElement(new DicomElement(DicomTag.TAG_0028_0100, bits));
			this.replaceElement(new DicomElement(DicomTag.TAG_0028_0101, bits));
			this.replaceElement(new DicomElement(DicomTag.TAG_0028_0102, bits - 1));
			this.replaceElement(new DicomElement(DicomTag.TAG_0028_0103, pixelRepresentation));
			if (slope != 1.0f || intercept != 0.0f || this.lookupElement(DicomTag.TAG_0028_1053) != null)
			{
				this.setString(DicomTag.TAG_0028_1052, Float.toString(intercept));
				this.setString(DicomTag.TAG_0028_1053, Float.toString(slope));
				if (this.lookupElement(DicomTag.TAG_0028_1054) == null)
					this.setString(DicomTag.TAG_0028_1054, RescaleUnits.US.name());
			}
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Packs 8-bit samples two to a 16-bit word, the first sample in the low byte, as they are
	 * stored in little-endian OW pixel data.
	 */
	private static short[] packBytes(final byte[] bytes)
	{
		final short[] words = new short[(bytes.length + 1) / 2];
		for (int i = 0; i < bytes.length; i++)
			words[i / 2] |= (short)((bytes[i] & 0xff) << (8 * (i % 2)));
		return words;
	}

	/**
	 * Decompresses encapsulated pixel data, so that the image can be written in the given
	 * (uncompressed) transfer syntax.
	 *
	 * @param syntax the transfer syntax to write in.
	 */
	void decompressEncapsulated(final Uid syntax)
	{
		try
		{
			this.getPixArray(); // decode the encapsulated pixel data
		}
		catch (InvalidImageException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		this.encodePixelData();
		this.transferSyntax = syntax;
	}

	/**
	 * Writes the image to an OutputStream in the given Transfer Syntax, after putting the pixels
	 * into the pixel data element.
	 *
	 * @param out    the OutputStream to write to.
	 * @param syntax the Transfer Syntax to encode in.
	 * @return the number of bytes written.
	 * @throws IOException if the image could not be encoded properly.
	 */
	@Override
	public long write(final OutputStream out, final Uid syntax)
			throws IOException
	{
		if (out != null)
			this.encodePixelData();
		return super.write(out, syntax);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// header helpers
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * Gets an integer element value, or the default if it is absent or cannot be read.
	 */
	private int getInt(final DicomTag tag, final int defaultValue)
	{
		final DicomElement element = this.lookupElement(tag);
		if (element != null)
		{
			try
			{
				final Long value = element.getLong();
				if (value != null)
					return value.intValue();
			}
			catch (DCMDecodeException e)
			{
				// use the default
			}
		}
		return defaultValue;
	}

	/**
	 * Gets a float element value, possibly per frame, or null if it is absent or cannot be read.
	 */
	private Float getFloat(final DicomTag sequenceTag, final DicomTag tag, final int slice)
	{
		final DicomElement element = this.lookupPossiblyPerFrameElement(sequenceTag, tag, slice);
		if (element != null)
		{
			try
			{
				final float[] values = element.getFloatValues();
				if (values != null && values.length > 0)
					return values[0];
			}
			catch (DCMDecodeException e)
			{
				// not readable
			}
		}
		return null;
	}

	/**
	 * Gets the float values of an element, possibly per frame, or null if it is absent or cannot be
	 * read.
	 */
	private float[] getFloats(final DicomTag sequenceTag, final DicomTag tag, final int slice)
	{
		final DicomElement element = this.lookupPossiblyPerFrameElement(sequenceTag, tag, slice);
		if (element != null)
		{
			try
			{
				return element.getFloatValues();
			}
			catch (DCMDecodeException e)
			{
				// not readable
			}
		}
		return null;
	}

	/**
	 * Sets an element from its string value, or clears it if the value is null.
	 */
	private void setValue(final DicomTag tag, final String value)
			throws IOException
	{
		try
		{
			this.setString(tag, value);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Sets an element from its string value, or clears it if the value is null; a value that
	 * cannot be encoded is an internal error.
	 */
	private void setValueInternal(final DicomTag tag, final String value)
	{
		try
		{
			this.setString(tag, value);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Sets an element for one frame of the image. A single-frame image holds the element itself;
	 * a multi-frame image holds it in the given functional group sequence of the frame's item of the
	 * Per-frame Functional Groups Sequence.
	 *
	 * @param sequenceTag the tag of the functional group sequence.
	 * @param element     the element to set.
	 * @param frame       the frame (slice) index, from 0.
	 */
	void setElementForFrame(final DicomTag sequenceTag, final DicomElement element, final int frame)
	{
		if (this.getTotalNSlices() <= 1)
		{
			this.replaceElement(element);
			return;
		}
		this.removeElement(element.tag);
		try
		{
			final DicomSequence perFrame = this.getOrMakeSequence(this, DicomTag.TAG_5200_9230);
			while (perFrame.size() <= frame)
				perFrame.appendItem();
			final DCMObject frameItem = perFrame.getObject(frame);
			final DicomSequence group = this.getOrMakeSequence(frameItem, sequenceTag);
			if (group.size() == 0)
				group.appendItem();
			group.getObject(0).replaceElement(element);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Adds an element to a functional group of the Shared Functional Groups Sequence.
	 *
	 * @param sequenceTag the tag of the functional group sequence.
	 * @param element     the element to add.
	 */
	void addSharedElement(final DicomTag sequenceTag, final DicomElement element)
	{
		try
		{
			final DicomSequence shared = this.getOrMakeSequence(this, DicomTag.TAG_5200_9229);
			if (shared.size() == 0)
				shared.appendItem();
			final DicomSequence group = this.getOrMakeSequence(shared.getObject(0), sequenceTag);
			if (group.size() == 0)
				group.appendItem();
			group.getObject(0).replaceElement(element);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Gets the sequence held in an object's element, adding an empty sequence if there is none.
	 */
	private DicomSequence getOrMakeSequence(final DCMObject object, final DicomTag tag)
			throws DCMValueException, DCMDecodeException
	{
		final DicomElement element = object.lookupElement(tag);
		if (element != null && element.getValues() != null && element.getValues().length > 0 &&
				element.getValues()[0] instanceof DicomSequence)
			return (DicomSequence)element.getValues()[0];
		final DicomSequence sequence = new DicomSequence();
		object.setSequence(tag, sequence);
		return sequence;
	}

	/**
	 * Copies the per-frame functional groups of one slice of this image to a slice of another.
	 *
	 * @param destination the image to copy to.
	 * @param sourceSlice the slice of this image, from 0.
	 * @param destSlice   the slice of the destination image, from 0.
	 */
	public void copyPerFrameSequences(final DCMImage destination, final int sourceSlice, final int destSlice)
	{
		final DicomElement perFrameElement = this.lookupElement(DicomTag.TAG_5200_9230);
		if (perFrameElement == null || perFrameElement.getValues() == null ||
				perFrameElement.getValues().length == 0 || !(perFrameElement.getValues()[0] instanceof DicomSequence))
			return;
		final DCMObject sourceItem = ((DicomSequence)perFrameElement.getValues()[0]).getObject(sourceSlice);
		if (sourceItem == null)
			return;
		try
		{
			final DicomSequence destPerFrame = destination.getOrMakeSequence(destination, DicomTag.TAG_5200_9230);
			while (destPerFrame.size() <= destSlice)
				destPerFrame.appendItem();
			destPerFrame.getObject(destSlice).replaceElements(sourceItem.clone());
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Copies the patient, study and scan information of another image into this one; the user is
	 * asked only for a modality or laterality that is neither given nor known from the image.
	 */
	private void copyHeader(final ReadableImage image, final Modality givenModality, final Laterality givenLaterality,
							final boolean interactive, final Component parent)
	{
		try
		{
			if (image != null)
			{
				this.setPatientName(image.getPatientName() != null ? image.getPatientName() : "");
				this.setPatientID(image.getPatientID() != null ? image.getPatientID() : "");
				if (image.getPatientDoB() != null)
					this.setPatientDoB(image.getPatientDoB());
				if (image.getPatientSex() != null)
					this.setPatientSex(image.getPatientSex());
				if (image.getStudyID() != null)
					this.setStudyID(image.getStudyID());
				if (image.getScanDate() != null)
					this.setScanDate(image.getScanDate());
				if (image.getSeriesNumber() != null)
					this.setSeriesNumber(image.getSeriesNumber());
				if (image.getSeriesDescription() != null)
					this.setSeriesDescription(image.getSeriesDescription());
				else if (image.getTitle() != null)
					this.setSeriesDescription(image.getTitle());
				if (image.getPatientPosition() != null)
					this.setPatientPosition(image.getPatientPosition());
				if (image.getBodyPart() != null)
					this.setBodyPart(image.getBodyPart());
				if (image.getPulseSequence() != null)
					this.setPulseSequence(image.getPulseSequence());
				if (image.getRescaleUnits() != null)
					this.setRescaleUnits(image.getRescaleUnits());
				if (image.getFrameOfReferenceUID() != null)
					this.setFrameOfReferenceUID(image.getFrameOfReferenceUID());
				try
				{
					this.setPixelSpacing(new Float[]{image.getPixelXSize(), image.getPixelYSize(),
													 image.getPixelZSize()});
				}
				catch (ParameterNotSetException e)
				{
					// no pixel spacing
				}
				if (image.getSliceThickness() != null)
					this.setSliceThickness(image.getSliceThickness());
				final Vector3f[] orientation = image.getImageOrientationPatient();
				final Point3f position = image.getImagePositionPatient();
				if (orientation != null && position != null)
					this.setImageOrientationPositionPatient(orientation, position, false);
			}
			Modality modality = givenModality != null ? givenModality : image != null ? image.getModality() : null;
			if (modality == null)
				modality = interactive && Modality.isAlwaysAsk() ? Modality.ask(parent) : Modality.loadPreferred();
			this.setModality(modality);
			Laterality laterality = givenLaterality != null ? givenLaterality : image != null ? image.getLaterality() : null;
			if (laterality == null && interactive && Laterality.isAlwaysAsk())
				laterality = Laterality.ask(parent);
			if (laterality != null)
				this.setLaterality(laterality);
			ScanInfoCopier.copyScanParameters(image, this, this.charsets, interactive, parent);
		}
		catch (IOException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Sets an element to a UID.
	 */
	private void replaceUid(final DicomTag tag, final Uid uid)
	{
		try
		{
			this.replaceElement(new DicomElement(tag, uid));
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	/**
	 * Gives this image a new SOP Instance UID and, unless it keeps its series, a new series.
	 */
	private void newInstanceIdentity(final boolean keepSeries)
	{
		this.replaceUid(DicomTag.TAG_0008_0018, new Uid("SOP Instance UID"));
		if (!keepSeries || this.lookupElement(DicomTag.TAG_0020_000E) == null)
			this.setSeriesInstanceUID(new Uid("Series Instance UID"));
		if (this.lookupElement(DicomTag.TAG_0020_000D) == null)
			this.setStudyInstanceUID(new Uid("Study Instance UID"));
		if (this.lookupElement(DicomTag.TAG_0020_0052) == null)
			this.setFrameOfReferenceUID(new Uid("Frame of Reference UID"));
	}

	/////////////////////////////////////////////////////////////////////////////////
	// ReadableImage
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public Double getMin()
			throws InvalidImageException
	{
		return this.getMinMax()[0];
	}

	@Override
	public Double getMax()
			throws InvalidImageException
	{
		return this.getMinMax()[1];
	}

	/**
	 * Gets the minimum and maximum presented pixel values.
	 */
	private Double[] getMinMax()
			throws InvalidImageException
	{
		try
		{
			final double[] minMax = this.getPresentationPixelDataType().getMinMax(this.getPix());
			return new Double[]{minMax[0], minMax[1]};
		}
		catch (RuntimeException | InternalError e)
		{
			throw new InvalidImageException("cannot get pixel values: " + e.getMessage());
		}
	}

	@Override
	public Object getPix()
		throws InvalidImageException
	{
		return this.getPix(false);
	}

	@Override
	public Object getPix(final boolean radiological)
		throws InvalidImageException
	{
		final Object pix = this.getPix(null, new int[this.getNDim()], this.getHighIndices());
		if (radiological)
			ImageUtils.reorientRadiological(this, pix);
		return pix;
	}

	@Override
	public Object getStoredPix()
		throws InvalidImageException
	{
		return this.getPixArray().getPutPix(null, new int[this.getNDim()], this.getHighIndices(), PixelOp.GET);
	}

	@Override
	public Object getPix(final int[] low, final int[] high)
		throws InvalidImageException
	{
		return this.getPix(null, low, high);
	}

	@Override
	public Object getPix(final Object pix, final int[] low, final int[] high)
		throws InvalidImageException
	{
		ImageUtils.checkIndices(this, low);
		ImageUtils.checkIndices(this, high);
		for (int i = 0; i < low.length; i++)
			if (high[i] < low[i])
				throw new IllegalArgumentException("invalid high index (" + high[i] + ") for dimension " + i +
												   ": must be greater than or equal to low index (" + low[i] + ")");
		final boolean rescale = this.isRescaled();
		final Object stored = this.getPixArray().getPutPix(rescale ? null : pix, low, high, PixelOp.GET);
		return this.present(stored, pix);
	}

	@Override
	public Object getPix(final int[] index)
		throws InvalidImageException
	{
		ImageUtils.checkIndices(this, index);
		return this.present(this.getPixArray().getPutPix(null, index, PixelOp.GET), null);
	}

	@Override
	public Object getSlice(final int slice)
		throws InvalidImageException
	{
		return this.getSlice(null, slice);
	}

	@Override
	public Object getSlice(final Object pix, final int slice)
		throws InvalidImageException
	{
		if (slice < 0 || slice >= this.getTotalNSlices())
			throw new IndexOutOfBoundsException("cannot get slice " + slice + " from an image with " +
												this.getTotalNSlices() + " slices");
		final boolean rescale = this.isRescaled();
		final Object stored = this.getPixArray().getPutSlice(rescale ? null : pix, slice, PixelOp.GET);
		final Object presented = this.present(stored, pix);
		ImageUtils.reorientRadiological(this, presented);
		return presented;
	}

	/**
	 * Tells whether the stored pixels are rescaled when presented.
	 */
	private boolean isRescaled()
	{
		return this.rescaleSlope != 1.0f || this.rescaleIntercept != 0.0f;
	}

	/**
	 * Applies the intensity rescale to stored pixels, copying them into the caller's array if it
	 * is large enough.
	 */
	private Object present(Object stored, final Object pix)
	{
		if (this.isRescaled())
		{
			final PixelDataType presentation = this.getPresentationPixelDataType();
			if (presentation != this.storedPixelDataType)
				stored = this.storedPixelDataType.coerce(stored, presentation, true);
			if (this.rescaleSlope != 1.0f)
				presentation.scale(stored, this.rescaleSlope);
			if (this.rescaleIntercept != 0.0f)
				presentation.shift(stored, this.rescaleIntercept);
			if (pix != null && pix != stored && pix.getClass() == stored.getClass() &&
					presentation.getNPixels(pix) >= presentation.getNPixels(stored))
			{
				System.arraycopy(stored, 0, pix, 0,
								 presentation.getArrayElementsPerPixel() * presentation.getNPixels(stored));
				return pix;
			}
		}
		return stored;
	}

	@Override
	public PixelDataType getPresentationPixelDataType()
	{
		if (this.isRescaled() && !this.storedPixelDataType.isFloatingPointType() &&
				!this.storedPixelDataType.isColourType())
			return PixelDataType.FLOAT;
		return this.storedPixelDataType;
	}

	@Override
	public PixelDataType getStoredPixelDataType()
	{
		return this.storedPixelDataType;
	}

	@Override
	public int getNDim()
	{
		if (this.nFrames > 1)
			return 4;
		else if (this.nSlices > 1)
			return 3;
		else
			return 2;
	}

	@Override
	public int[] getDims()
	{
		switch (this.getNDim())
		{
			// the slowest-varying dimension comes first
			case 4:
				return new int[]{this.nFrames, this.nSlices, this.nRows, this.nCols};
			case 3:
				return new int[]{this.nSlices, this.nRows, this.nCols};
			default:
				return new int[]{this.nRows, this.nCols};
		}
	}

	@Override
	public int getNCols()
	{
		return this.nCols;
	}

	@Override
	public int getNRows()
	{
		return this.nRows;
	}

	@Override
	public int getNSlices()
	{
		return this.nSlices;
	}

	@Override
	public int getNFrames()
	{
		return this.nFrames;
	}

	@Override
	public int getTotalNSlices()
	{
		return this.nSlices * this.nFrames;
	}

	/**
	 * Gets the pixel spacing: the column (x) and row (y) spacing, in mm.
	 *
	 * @return the pixel spacing, x then y.
	 * @throws ParameterNotSetException if the image has no pixel spacing.
	 */
	public float[] getPixelSpacing()
			throws ParameterNotSetException
	{
		final float[] spacing = this.getFloats(DicomTag.TAG_0028_9110, DicomTag.TAG_0028_0030, 0);
		if (spacing == null || spacing.length < 2)
			throw new ParameterNotSetException("pixel spacing not present in image");
		// DICOM gives the spacing between rows (y) first
		return new float[]{spacing[1], spacing[0]};
	}

	@Override
	public float getPixelXSize()
			throws ParameterNotSetException
	{
		return this.getPixelSpacing()[0];
	}

	@Override
	public float getPixelYSize()
			throws ParameterNotSetException
	{
		return this.getPixelSpacing()[1];
	}

	@Override
	public float getPixelZSize()
			throws ParameterNotSetException
	{
		final Float spacing = this.getFloat(DicomTag.TAG_0028_9110, DicomTag.TAG_0018_0088, 0);
		if (spacing != null)
			return Math.abs(spacing);
		if (this.nSlices > 1)
		{
			final Point3f first = this.getImagePositionPatient(0);
			final Point3f second = this.getImagePositionPatient(1);
			if (first != null && second != null && first.distance(second) > 0.0f)
				return first.distance(second);
		}
		final Float thickness = this.getSliceThickness();
		if (thickness != null)
			return thickness;
		throw new ParameterNotSetException("slice spacing not present in image");
	}

	@Override
	public float getTimeBetweenFrames()
			throws ParameterNotSetException
	{
		if (this.nFrames > 1)
		{
			final Float first = this.getFrameTriggerDelayMS(0);
			final Float second = this.getFrameTriggerDelayMS(1);
			if (first != null && second != null && !second.equals(first))
				return (second - first) / 1000.0f;
			final Float frameTime = this.getFloat(DicomTag.TAG_0020_9111, DicomTag.TAG_0018_1063, 0);
			if (frameTime != null)
				return frameTime / 1000.0f;
		}
		throw new ParameterNotSetException("time between frames not present in image");
	}

	@Override
	public Float getSliceThickness()
	{
		return this.getFloat(DicomTag.TAG_0028_9110, DicomTag.TAG_0018_0050, 0);
	}

	@Override
	public String getTitle()
	{
		return this.getSeriesDescription();
	}

	@Override
	public Date getScanDate()
	{
		Date date = this.getAcquisitionDateTime();
		if (date == null)
			date = this.getSeriesDateTime();
		if (date == null)
			date = this.getStudyDateTime();
		return date;
	}

	@Override
	public MostLikePlane getMostLikePlane()
	{
		return MostLikePlane.getInstance(this.getImageOrientationPatient());
	}

	@Override
	public String getPulseSequence()
	{
		DicomElement element = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0018_9226, DicomTag.TAG_0018_9005, 0);
		if (element == null)
			element = this.lookupElement(DicomTag.TAG_0018_0024);
		if (element != null)
		{
			final String value = element.formatValue(this.charsets);
			if (value != null && value.trim().length() > 0)
				return value.trim();
		}
		return null;
	}

	@Override
	public ScanningSequence getScanningSequence()
	{
		final DicomElement element = this.lookupElement(DicomTag.TAG_0018_0020);
		if (element != null)
		{
			final String value = element.formatValue(this.charsets);
			if (value != null)
				for (String term : value.split("\\\\"))
				{
					final ScanningSequence sequence = ScanningSequence.fromString(term);
					if (sequence != null)
						return sequence;
				}
		}
		return null;
	}

	@Override
	public SequenceVariant getSequenceVariant()
	{
		final DicomElement element = this.lookupElement(DicomTag.TAG_0018_0021);
		if (element != null)
		{
			final String value = element.formatValue(this.charsets);
			if (value != null)
				for (String term : value.split("\\\\"))
					for (SequenceVariant variant : SequenceVariant.values())
						if (variant.name().equalsIgnoreCase(term.trim()))
							return variant;
		}
		return null;
	}

	@Override
	public Float getScanTR()
	{
		final Float tr = this.getFloat(DicomTag.TAG_0018_9112, DicomTag.TAG_0018_0080, 0);
		return tr != null ? tr / 1000.0f : null; // DICOM milliseconds to seconds
	}

	@Override
	public Float getScanTI()
	{
		final Float ti = this.getFloat(DicomTag.TAG_0018_9112, DicomTag.TAG_0018_0082, 0);
		return ti != null ? ti / 1000.0f : null; // DICOM milliseconds to seconds
	}

	@Override
	public Integer getEchoTrainLength()
	{
		final Float etl = this.getFloat(DicomTag.TAG_0018_9112, DicomTag.TAG_0018_0091, 0);
		return etl != null ? Integer.valueOf(Math.round(etl)) : null;
	}

	@Override
	public Float getFlipAngle()
	{
		return this.getFloat(DicomTag.TAG_0018_9112, DicomTag.TAG_0018_1314, 0);
	}

	@Override
	public Float getSliceDWbValue(final int slice)
	{
		return this.getFloat(DicomTag.TAG_0018_9117, DicomTag.TAG_0018_9087, slice);
	}

	@Override
	public Float getFrameDWbValue(final int frame)
	{
		return this.getSliceDWbValue(frame * this.nSlices);
	}

	@Override
	public Vector3f getSliceDWGradientVector(final int slice)
	{
		final float[] v = this.getFloats(DicomTag.TAG_0018_9117, DicomTag.TAG_0018_9089, slice);
		return v != null && v.length == 3 ? new Vector3f(v) : null;
	}

	@Override
	public Vector3f getFrameDWGradientVector(final int frame)
	{
		return this.getSliceDWGradientVector(frame * this.nSlices);
	}

	@Override
	public float[] getSliceDWBMatrix(final int slice)
	{
		final float[] matrix = new float[B_MATRIX_TAGS.length];
		for (int i = 0; i < B_MATRIX_TAGS.length; i++)
		{
			final Float value = this.getFloat(DicomTag.TAG_0018_9117, B_MATRIX_TAGS[i], slice);
			if (value == null)
				return null;
			matrix[i] = value;
		}
		return matrix;
	}

	/**
	 * The tags of the diffusion b-matrix elements XX, XY, XZ, YY, YZ and ZZ.
	 */
	private static final DicomTag[] B_MATRIX_TAGS = {DicomTag.TAG_0018_9602, DicomTag.TAG_0018_9603,
			DicomTag.TAG_0018_9604, DicomTag.TAG_0018_9605, DicomTag.TAG_0018_9606, DicomTag.TAG_0018_9607};

	@Override
	public float[] getFrameDWBMatrix(final int frame)
	{
		return this.getSliceDWBMatrix(frame * this.nSlices);
	}

	@Override
	public Float getSliceTriggerDelayMS(final int slice)
	{
		return this.getFloat(DicomTag.TAG_0018_9118, DicomTag.TAG_0018_1060, slice);
	}

	@Override
	public Float getFrameTriggerDelayMS(final int frame)
	{
		return this.getSliceTriggerDelayMS(frame * this.nSlices);
	}

	@Override
	public Float getFlipAngle(final int frame)
	{
		return this.getFloat(DicomTag.TAG_0018_9112, DicomTag.TAG_0018_1314, frame * this.nSlices);
	}

	@Override
	public Manufacturer getManufacturer()
	{
		return Manufacturer.identify(this);
	}

	@Override
	public void clearPixCache()
	{
		this.disposeImageData();
	}

	@Override
	public RescaleUnits getRescaleUnits()
	{
		final DicomElement element = this.lookupPossiblyPerFrameElement(DicomTag.TAG_0028_9145, DicomTag.TAG_0028_1054, 0);
		if (element != null)
			return RescaleUnits.parse(element.formatValue(this.charsets));
		return RescaleUnits.US;
	}

	@Override
	public float[] getIntensityRescale()
	{
		return new float[]{this.rescaleSlope, this.rescaleIntercept};
	}

	@Override
	public Uid getFrameOfReferenceUID()
	{
		final DicomElement element = this.lookupElement(DicomTag.TAG_0020_0052);
		if (element != null)
		{
			try
			{
				return element.getUid();
			}
			catch (DCMDecodeException e)
			{
				// not readable
			}
		}
		return null;
	}

	@Override
	public ColourMapping getNativeColourMapping()
	{
		return this.nativeColourMapping;
	}

	@Override
	public List<ROI> getROIs()
	{
		// DICOM images do not carry this program's ROIs
		return (List<ROI>)null;
	}

	@Override
	public String getSuggestedFileName()
	{
		return this.suggestedFileName;
	}

	@Override
	public String getDescription()
	{
		final StringBuilder description = new StringBuilder();
		description.append(IMAGE_TYPE_NAME + " image: " + this.nCols + " x " + this.nRows + " x " +
						   this.nSlices + (this.nFrames > 1 ? " x " + this.nFrames : "") + "\n");
		description.append("Pixel data type: " + this.getPresentationPixelDataType() + "\n");
		final Modality modality = this.getModality();
		if (modality != null)
			description.append("Modality: " + modality.getLabel() + "\n");
		if (this.getPatientName() != null)
			description.append("Patient name: " + this.getPatientName() + "\n");
		if (this.getPatientID() != null)
			description.append("Patient ID: " + this.getPatientID() + "\n");
		if (this.getScanDate() != null)
			description.append("Scan date: " + this.getScanDate() + "\n");
		if (this.getSeriesNumber() != null)
			description.append("Series number: " + this.getSeriesNumber() + "\n");
		if (this.getSeriesDescription() != null)
			description.append("Series description: " + this.getSeriesDescription() + "\n");
		try
		{
			description.append("Pixel size (mm): " + this.getPixelXSize() + " x " + this.getPixelYSize() + "\n");
		}
		catch (ParameterNotSetException e)
		{
			// no pixel size
		}
		return description.toString();
	}

	@Override
	public String getDescription(final int slice)
	{
		final StringBuilder description = new StringBuilder(this.getDescription());
		description.append("Slice: " + slice + "\n");
		final Point3f position = this.getImagePositionPatient(slice);
		if (position != null)
			description.append("Image position (patient): " + position + "\n");
		final Float te = this.getScanTE(slice);
		if (te != null)
			description.append("TE (s): " + te + "\n");
		return description.toString();
	}

	@Override
	public String getHTMLDescription()
	{
		return DCMImage.toHTML(this.getDescription());
	}

	@Override
	public String getHTMLDescription(final int slice)
	{
		return DCMImage.toHTML(this.getDescription(slice));
	}

	/**
	 * Turns a plain-text description into HTML.
	 */
	private static String toHTML(final String text)
	{
		return "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
							  .replace("\n", "<br>") + "</html>";
	}

	@Override
	public String getNativeHeader()
	{
		return this.toString();
	}

	@Override
	public void disposeImageData()
	{
		if (this.pixArray != null && this.lookupElement(DicomTag.TAG_7FE0_0010) != null)
			this.pixArray = null; // can be decoded again from the pixel data element
	}

	@Override
	public boolean isOpen()
	{
		return this.open;
	}

	@Override
	public DCMImage getCopy()
	{
		final DCMImage copy = new DCMImage((DCMObject)this);
		copy.nCols = this.nCols;
		copy.nRows = this.nRows;
		copy.nSlices = this.nSlices;
		copy.nFrames = this.nFrames;
		copy.storedPixelDataType = this.storedPixelDataType;
		copy.rescaleSlope = this.rescaleSlope;
		copy.rescaleIntercept = this.rescaleIntercept;
		copy.nativeColourMapping = this.nativeColourMapping;
		if (this.pixArray != null)
			copy.pixArray = this.pixArray.clone();
		return copy;
	}

	@Override
	public void close()
	{
		this.pixArray = null;
		this.open = false;
	}

	/////////////////////////////////////////////////////////////////////////////////
	// WritableImage
	/////////////////////////////////////////////////////////////////////////////////

	@Override
	public String getImageTypeName()
	{
		return IMAGE_TYPE_NAME;
	}

	/**
	 * Gets the common name of DICOM images, which the image utilities read by reflection.
	 *
	 * @return the string "DICOM".
	 */
	public static String getCommonName()
	{
		return IMAGE_TYPE_NAME;
	}

	@Override
	public void appendAuditInfo(final String date, final String info)
			throws IOException
	{
		final String comments = this.getString(DicomTag.TAG_0020_4000);
		final String line = date + ": " + info;
		this.setValue(DicomTag.TAG_0020_4000,
					  comments != null && comments.trim().length() > 0 ? comments.trim() + "\n" + line : line);
	}

	@Override
	public void setNativeColourMapping(final ColourMapping colourMapping)
	{
		this.nativeColourMapping = colourMapping;
	}

	@Override
	public void setTitle(final String title)
			throws IOException
	{
		this.setSeriesDescription(title);
	}

	@Override
	public void setBodyPart(final BodyPart bodyPart)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0018_0015, bodyPart != null ? bodyPart.toString() : null);
	}

	@Override
	public void setLaterality(final Laterality laterality)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0020_9072, laterality != null ? laterality.getCode() : null);
	}

	@Override
	public void setPulseSequence(final String pulseSequence)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0018_0024, pulseSequence);
	}

	@Override
	public void setScanningSequence(final ScanningSequence scanningSequence)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0018_0020, scanningSequence != null ? scanningSequence.name() : null);
	}

	@Override
	public void setSequenceVariant(final SequenceVariant sequenceVariant)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0018_0021, sequenceVariant != null ? sequenceVariant.name() : null);
	}

	@Override
	public void setFlipAngle(final Float flipAngle)
	{
		this.setValueInternal(DicomTag.TAG_0018_1314, flipAngle != null ? flipAngle.toString() : null);
	}

	@Override
	public void setScanTR(final Float tr)
	{
		this.setValueInternal(DicomTag.TAG_0018_0080, tr != null ? Float.toString(tr * 1000.0f) : null);
	}

	@Override
	public void setScanTI(final Float ti)
	{
		this.setValueInternal(DicomTag.TAG_0018_0082, ti != null ? Float.toString(ti * 1000.0f) : null);
	}

	@Override
	public void setScanTE(final Float te)
	{
		this.setValueInternal(DicomTag.TAG_0018_0081, te != null ? Float.toString(te * 1000.0f) : null);
	}

	@Override
	public void setScanTE(final Float te, final int echoNumb)
	{
		if (this.getTotalNSlices() <= 1)
		{
			this.setScanTE(te);
			return;
		}
		try
		{
			// A null echo time is stored as an element with no value, as setString stores it.
			this.setPerFrameElement(DicomTag.TAG_0018_9114,
									te != null ? new DicomElement(DicomTag.TAG_0018_0081, Float.toString(te * 1000.0f), this.charsets)
											   : new DicomElement(DicomTag.TAG_0018_0081),
									echoNumb);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	@Override
	public void setSaturationFreqOffsetPPM(final Float offsetPPM)
			throws IOException
	{
		for (int frame = 0; frame < Math.max(1, this.getTotalNSlices()); frame++)
			this.setFrameFloat(DicomTag.TAG_0020_9111, DicomTag.TAG_0020_9453, offsetPPM, frame);
	}

	@Override
	public void setSaturationFreqOffsetPPM(final Float offsetPPM, final int saturationBandNumb)
			throws IOException
	{
		if (this.nFrames > 1)
			for (int s = 0; s < this.nSlices; s++)
				this.setFrameFloat(DicomTag.TAG_0020_9111, DicomTag.TAG_0020_9453, offsetPPM,
								   saturationBandNumb * this.nSlices + s);
		else
			this.setFrameFloat(DicomTag.TAG_0020_9111, DicomTag.TAG_0020_9453, offsetPPM, saturationBandNumb);
	}

	/**
	 * Sets a decimal value for one frame of the image.
	 */
	private void setFrameFloat(final DicomTag sequenceTag, final DicomTag tag, final Float value, final int frame)
			throws IOException
	{
		try
		{
			final DicomElement element = value != null ?
					new DicomElement(tag, Float.toString(value), this.charsets) : new DicomElement(tag);
			this.setElementForFrame(sequenceTag, element, frame);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Sets a decimal value for one frame of the image; a value that cannot be encoded is an
	 * internal error.
	 */
	private void setFrameFloatValue(final DicomTag sequenceTag, final DicomTag tag, final float value, final int frame)
	{
		try
		{
			this.setFrameFloat(sequenceTag, tag, value, frame);
		}
		catch (IOException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	@Override
	public void setEchoTrainLength(final Integer echoTrainLength)
	{
		this.setValueInternal(DicomTag.TAG_0018_0091, echoTrainLength != null ? echoTrainLength.toString() : null);
	}

	@Override
	public void setSliceDWbValue(final float bValue, final int slice)
	{
		this.setFrameFloatValue(DicomTag.TAG_0018_9117, DicomTag.TAG_0018_9087, bValue, slice);
	}

	@Override
	public void setFrameDWbValue(final float bValue, final int frame)
	{
		for (int s = 0; s < this.nSlices; s++)
			this.setSliceDWbValue(bValue, frame * this.nSlices + s);
	}

	@Override
	public void setSliceDWGradientVector(final Vector3f vector, final int slice)
	{
		try
		{
			this.setElementForFrame(DicomTag.TAG_0018_9117,
									new DicomElement(DicomTag.TAG_0018_9089,
													 new String[]{Float.toString(vector.x), Float.toString(vector.y),
																  Float.toString(vector.z)},
													 this.charsets),
									slice);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	@Override
	public void setFrameDWGradientVector(final Vector3f vector, final int frame)
	{
		for (int s = 0; s < this.nSlices; s++)
			this.setSliceDWGradientVector(vector, frame * this.nSlices + s);
	}

	@Override
	public void setSliceDWBMatrix(final float[] matrix, final int slice)
	{
		for (int i = 0; i < B_MATRIX_TAGS.length && i < matrix.length; i++)
			this.setFrameFloatValue(DicomTag.TAG_0018_9117, B_MATRIX_TAGS[i], matrix[i], slice);
	}

	@Override
	public void setFrameDWBMatrix(final float[] matrix, final int frame)
	{
		for (int s = 0; s < this.nSlices; s++)
			this.setSliceDWBMatrix(matrix, frame * this.nSlices + s);
	}

	@Override
	public void setSliceTriggerDelayMS(final float delayMS, final int slice)
	{
		this.setFrameFloatValue(DicomTag.TAG_0018_9118, DicomTag.TAG_0018_1060, delayMS, slice);
	}

	@Override
	public void setFrameTriggerDelayMS(final float delayMS, final int frame)
	{
		for (int s = 0; s < this.nSlices; s++)
			this.setSliceTriggerDelayMS(delayMS, frame * this.nSlices + s);
	}

	@Override
	public void setPatientDoB(final Date date)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0010_0030, date != null ? new SimpleDateFormat("yyyyMMdd").format(date) : null);
	}

	@Override
	public void setPatientSex(final PatientSex sex)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0010_0040, sex != null ? sex.toString() : null);
	}

	@Override
	public void setScanDate(final Date date)
			throws IOException
	{
		final String day = date != null ? new SimpleDateFormat("yyyyMMdd").format(date) : null;
		final String time = date != null ? new SimpleDateFormat("HHmmss").format(date) : null;
		this.setValue(DicomTag.TAG_0008_0020, day);
		this.setValue(DicomTag.TAG_0008_0030, time);
		this.setValue(DicomTag.TAG_0008_0021, day);
		this.setValue(DicomTag.TAG_0008_0031, time);
	}

	@Override
	public void setPatientPosition(final PatientPosition patientPosition)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0018_5100, patientPosition != null ? patientPosition.name() : null);
	}

	@Override
	public void setStudyID(final String studyID)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0020_0010, studyID);
	}

	@Override
	public void setStudyInstanceUID(final Uid studyInstanceUID)
	{
		this.replaceUid(DicomTag.TAG_0020_000D, studyInstanceUID);
	}

	@Override
	public void setSeriesNumber(final Integer number)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0020_0011, number != null ? number.toString() : null);
	}

	@Override
	public void setSeriesInstanceUID(final Uid seriesInstanceUID)
	{
		this.replaceUid(DicomTag.TAG_0020_000E, seriesInstanceUID);
	}

	@Override
	public void setSeriesDescription(final String seriesDescription)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0008_103E, seriesDescription);
	}

	@Override
	public boolean supportsIntensityRescaling()
	{
		return true;
	}

	@Override
	public void setIntensityRescale(final float rescaleSlope, final float rescaleIntercept)
			throws InvalidImageException
	{
		if (rescaleSlope == 0.0f)
			throw new InvalidImageException("intensity rescale slope cannot be zero");
		this.rescaleSlope = rescaleSlope;
		this.rescaleIntercept = rescaleIntercept;
	}

	@Override
	public void setIntensityRescale(final float[] rescale)
			throws InvalidImageException
	{
		this.setIntensityRescale(rescale[0], rescale[1]);
	}

	@Override
	public void setRescaleUnits(final RescaleUnits rescaleUnits)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0028_1054, rescaleUnits != null ? rescaleUnits.name() : null);
	}

	@Override
	public void setFrameOfReferenceUID(final Uid frameOfReferenceUID)
	{
		this.replaceUid(DicomTag.TAG_0020_0052, frameOfReferenceUID);
	}

	@Override
	public void putSlice(Object slice, final int sliceNum)
	{
		slice = DCMImage.typeOfArray(slice, this.getPresentationPixelDataType()).copyPixels(slice);
		ImageUtils.reorientRadiological(this, slice);
		this.getPixArrayForPut().getPutSlice(this.unpresent(slice), sliceNum, PixelOp.PUT);
	}

	@Override
	public void putPix(Object pix, final boolean radiological)
	{
		if (radiological)
		{
			pix = DCMImage.typeOfArray(pix, this.getPresentationPixelDataType()).copyPixels(pix);
			ImageUtils.reorientRadiological(this, pix);
		}
		this.putPix(pix, new int[this.getNDim()], this.getHighIndices());
	}

	@Override
	public void putPix(final Object pix, final int[] coord)
			throws IOException
	{
		ImageUtils.checkIndices(this, coord);
		this.getPixArrayForPut().getPutPix(this.unpresent(pix), coord, PixelOp.PUT);
	}

	@Override
	public void putPix(final Object pix, final int[] low, final int[] high)
	{
		ImageUtils.checkIndices(this, low);
		ImageUtils.checkIndices(this, high);
		this.getPixArrayForPut().getPutPix(this.unpresent(pix), low, high, PixelOp.PUT);
	}

	/**
	 * Reverses the intensity rescale of presented pixels, and converts them to the stored type.
	 */
	private Object unpresent(Object pix)
	{
		final PixelDataType sourceType = DCMImage.typeOfArray(pix, this.getPresentationPixelDataType());
		if (this.isRescaled() && sourceType == this.getPresentationPixelDataType())
		{
			pix = sourceType.copyPixels(pix);
			if (this.rescaleIntercept != 0.0f)
				sourceType.shift(pix, -this.rescaleIntercept);
			if (this.rescaleSlope != 1.0f)
				sourceType.scale(pix, 1.0f / this.rescaleSlope);
		}
		if (sourceType != this.storedPixelDataType)
			pix = sourceType.coerce(pix, this.storedPixelDataType, true);
		return pix;
	}

	@Override
	public void setPixelSpacing(final Float[] pixelSpacing)
			throws IOException
	{
		if (pixelSpacing == null || pixelSpacing.length < 2 || pixelSpacing[0] == null || pixelSpacing[1] == null)
			return;
		try
		{
			// DICOM gives the spacing between rows (y) first
			this.setStrings(DicomTag.TAG_0028_0030, new String[]{pixelSpacing[1].toString(), pixelSpacing[0].toString()});
			if (pixelSpacing.length > 2 && pixelSpacing[2] != null)
				this.setString(DicomTag.TAG_0018_0088, pixelSpacing[2].toString());
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void setSliceThickness(final Float sliceThickness)
			throws IOException
	{
		this.setValue(DicomTag.TAG_0018_0050, sliceThickness != null ? sliceThickness.toString() : null);
	}

	@Override
	public void setImageOrientationPositionPatient(final Vector3f[] orientation,
												   final Point3f startSlicePosition,
												   final boolean orientByPosition)
			throws IOException
	{
		float spacing;
		try
		{
			spacing = this.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
			spacing = 1.0f;
		}
		final Vector3f normal = new Vector3f();
		if (orientation.length > 2 && orientation[2] != null)
			normal.set(orientation[2]);
		else
			normal.cross(orientation[0], orientation[1]);
		normal.normalize();
		for (int frame = 0; frame < this.nFrames; frame++)
			for (int slice = 0; slice < this.nSlices; slice++)
			{
				final int index = frame * this.nSlices + slice;
				final Point3f position = new Point3f(normal);
				position.scale(slice * spacing);
				position.add(startSlicePosition);
				this.setImageOrientationPatient(orientation, index);
				this.setImagePositionPatient(position, index);
			}
	}

	@Override
	public void setImageOrientationPatient(final Vector3f[] orientation, final int frame)
	{
		try
		{
			this.setElementForFrame(DicomTag.TAG_0020_9116,
									new DicomElement(DicomTag.TAG_0020_0037,
													 new String[]{Float.toString(orientation[0].x),
																  Float.toString(orientation[0].y),
																  Float.toString(orientation[0].z),
																  Float.toString(orientation[1].x),
																  Float.toString(orientation[1].y),
																  Float.toString(orientation[1].z)},
													 this.charsets),
									frame);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	@Override
	public void setImagePositionPatient(final Point3f startSlicePosition, final int frame)
	{
		try
		{
			this.setElementForFrame(DicomTag.TAG_0020_9113,
									new DicomElement(DicomTag.TAG_0020_0032,
													 new String[]{Float.toString(startSlicePosition.x),
																  Float.toString(startSlicePosition.y),
																  Float.toString(startSlicePosition.z)},
													 this.charsets),
									frame);
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InternalError(e.getMessage(), e);
		}
	}

	@Override
	public void setMinMax(final int min, final int max)
			throws InvalidImageException
	{
		if (max < min)
			throw new InvalidImageException("maximum intensity " + max + " is less than the minimum " + min);
		try
		{
			this.setString(DicomTag.TAG_0028_1050, Float.toString((min + max) / 2.0f)); // window centre
			this.setString(DicomTag.TAG_0028_1051, Float.toString(Math.max(1, max - min))); // window width
		}
		catch (DCMValueException | DCMDecodeException e)
		{
			throw new InvalidImageException(e.getMessage());
		}
	}

	@Override
	public void setSuggestedFileName(final String filename)
	{
		this.suggestedFileName = filename;
	}

	@Override
	public String write(final String path)
			throws InvalidImageException, IOException
	{
		return super.write(path);
	}

	@Override
	public void anonymise(final String name,
						  final String id,
						  final Date dateOfBirth,
						  final boolean keepYear,
						  final String patientAddress,
						  final String patientTelephone,
						  final String accessionNo,
						  final boolean keepAccessionNo,
						  final String reportingPhysician,
						  final String reportingPhysicianAddress,
						  final String institutionName,
						  final String institutionAddress,
						  final String departmentName,
						  final String stationName,
						  final String telephone,
						  final boolean removePrivate)
			throws IOException
	{
		this.anonymise(name,
					   id,
					   dateOfBirth,
					   keepYear,
					   patientAddress,
					   patientTelephone,
					   accessionNo,
					   keepAccessionNo,
					   reportingPhysician,
					   reportingPhysicianAddress,
					   institutionName,
					   institutionAddress,
					   departmentName,
					   stationName,
					   telephone,
					   removePrivate,
					   this.charsets);
	}
} // class DCMImage

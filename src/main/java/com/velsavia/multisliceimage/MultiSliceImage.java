package com.velsavia.multisliceimage;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DicomDictionary;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PixelOp;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Base for images whose pixels are held either in memory (pixArray) or in a file
 * (randomAccessFile). Every pixel method uses pixArray when it is set, falls back to the file
 * otherwise, and throws InternalError when neither is set. Reads return presentation values, which
 * are the stored value × slope + intercept, widened to float for integer stored types when the
 * rescale is not identity. Writes undo that mapping. Metadata methods only take effect when the
 * subclass is also an InfoStorer.
 */
public abstract class MultiSliceImage
	implements WritableImage, AutoCloseable, Cloneable
{
	/** Default preferences node name. */
	final static String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage";

	/**
	 * Patient's name.
	 */
	public final static String PATIENT_NAME_NAME = "Patient_Name";
	/**
	 * Patient's ID.
	 */
	public final static String PATIENT_ID_NAME = "Patient_ID";
	/**
	 * Patient Birth Date.
	 */
	public static final String BIRTH_DATE_NAME = "Patient_Birth_Date";
	/**
	 * Patient's Sex.
	 */
	public final static String PATIENT_SEX_NAME = "Patient_Sex";
	/**
	 * ID of the study.
	 */
	public final static String STUDY_ID_NAME = "Study_ID";
	/**
	 * Acquisition date.
	 */
	public final static String SCAN_DATE_NAME = "Scan_Date";
	/**
	 * The US locale fixes month names and layout, so dates are written and parsed the same way
	 * whatever the default locale is.
	 */
	private static final DateFormat SCAN_DATE_FORMAT =
		DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT, Locale.US );
	private static final DateFormat DATE_FORMAT =
		DateFormat.getDateInstance( DateFormat.LONG, Locale.US );
	/**
	 * Image storage class.
	 */
	public final static String STORAGE_CLASS_UID_NAME = "StorageClassUID";
	/**
	 * Image modality.
	 */
	public final static String MODALITY_NAME = "Modality";
	/**
	 * Body part in image.
	 */
	public final static String BODY_PART_NAME = "Body_Part";
	/**
	 * Laterality of body part in image.
	 */
	public final static String LATERALITY_NAME = "Laterality";
	/**
	 * MR pulse sequence.
	 */
	public final static String PULSE_SEQUENCE_NAME = "Pulse_Sequence";
	/**
	 * MR scanning sequence.
	 */
	public final static String SCANNING_SEQUENCE_NAME = "Scanning_Sequence";
	/**
	 * MR sequence variant.
	 */
	public final static String SEQUENCE_VARIANT_NAME = "Sequence_Variant";
	/**
	 * Series number.
	 */
	public final static String SERIES_NUMBER_NAME = "Series_Number";
	/**
	 * Series description.
	 */
	public final static String SERIES_DESCRIPTION_NAME = "Series_Description";
	/**
	 * MR repetition time.
	 */
	public final static String REPETITION_TIME_NAME = "Repetition_Time";
	/**
	 * MR inversion time.
	 */
	public final static String INVERSION_TIME_NAME = "Inversion_Time";
	/**
	 * MR echo time.
	 */
	public final static String ECHO_TIME_NAME = "Echo_Time";
	/**
	 * MR saturation pulse frequency offset in ppm.
	 */
	public final static String SAT_PULSE_FREQ_OFFSET_PPM_NAME = "Sat_Pulse_Freq_Offset_PPM";
	/**
	 * Number of echoes refocused in echo train.
	 */
	public final static String ECHO_TRAIN_LENGTH_NAME = "Echo_Train_Length";
	/**
	 * MR flip angle.
	 */
	public final static String FLIP_ANGLE_NAME = "Flip_Angle";
	/**
	 * B-value used to calculate diffusion weighting.
	 */
	public final static String DW_B_VALUE_NAME = "DW_B_Value";
	/**
	 * Measurement direction vector for diffusion weighted image.
	 */
	public final static String DW_GRADIENT_VECTOR_NAME = "DW_Gradient_Vector";
	/**
	 * Measurement b matrix for diffusion weighted image.
	 */
	public final static String DW_B_MATRIX_NAME = "DW_B_MATRIX";
	/**
	 * MR trigger delay.
	 */
	public final static String TRIGGER_DELAY_NAME = "Trigger_Delay";
	/**
	 * Colour mapping.
	 */
	public final static String COLOUR_MAPPING_NAME = "Colour_Mapping";
	/**
	 * Pixel dimension in x.
	 */
	public final static String PIXEL_X_SIZE_NAME = "pixel_x_size";
	/**
	 * Pixel dimension in y.
	 */
	public final static String PIXEL_Y_SIZE_NAME = "pixel_y_size";
	/**
	 * Pixel dimension in z.
	 */
	public final static String PIXEL_Z_SIZE_NAME = "pixel_z_size";
	/**
	 * Time between frames.
	 */
	public final static String TIME_BETWEEN_FRAMES_NAME = "Time_Between_Frames";
	/**
	 * DICOM study instance UID.
	 */
	public final static String STUDY_INSTANCE_UID_NAME = "Study_Instance_UID";
	/**
	 * DICOM series instance UID.
	 */
	public final static String SERIES_INSTANCE_UID_NAME = "Series_Instance_UID";
	/**
	 * DICOM frame of reference UID.
	 */
	public final static String FRAME_OF_REFERENCE_UID_NAME = "Frame_Of_Reference_UID";
	/**
	 * DICOM image position patient coordinates.
	 */
	public final static String IMAGE_POSITION_PATIENT_NAME = "Image_Position_Patient_Coordinates";
	/**
	 * DICOM orientation coordinates.
	 */
	public final static String IMAGE_ORIENTATION_PATIENT_NAME = "Image_Orientation_Patient_Coordinates";
	/**
	 * DICOM pixel spacing info. in mm.
	 */
	public final static String PIXEL_SPACING_NAME = "Pixel_Spacing_mm";
	/**
	 * DICOM patient position.
	 */
	public final static String PATIENT_POSITION_NAME = "Patient_Position";
	/**
	 * DICOM slice thickness in mm.
	 */
	public final static String SLICE_THICKNESS_NAME = "Slice_Thickness_mm";
	/**
	 * DICOM Rescale Slope.
	 */
	public final static String INTENSITY_RESCALE_SLOPE_NAME = "Intensity_Rescale_Slope";
	/**
	 * DICOM Rescale Intercept.
	 */
	public final static String INTENSITY_RESCALE_INTERCEPT_NAME = "Intensity_Rescale_Intercept";
	/**
	 * DICOM Rescale Units.
	 */
	public final static String INTENSITY_RESCALE_UNITS_NAME = "Intensity_Rescale_Units";
	/**
	 * Text to add as an action when audit information is added.
	 */
	public final static String AUDIT_TRAIL_ACTION_TEXT = "Audit info added";

	/**
	 * Buffer size in bytes.
	 */
	final static int BUFFER_SIZE = 5120; // bytes

	/**
	 * Flag to indicate that this image has been modified. Set by
	 * {@link #setModified()}.
	 */
	private boolean modified = false;

	/** Array to hold pixels, if the pixels are in memory. */
	protected PixArray pixArray = null;

	/** RAF to hold pixels, if the pixels are in a file. */
	protected RandomAccessFile randomAccessFile = null;

	/** The image opening mode: "r" means read-only, "rw" means read-write. */
	protected String mode = "rw";

	/**
	 * Returns whether this image has been modified.
	 * @return true if this image has been modified.
	 */
	public boolean isModified()
	{
		return this.modified;
	}

	/**
	 * Marks this image as modified.
	 */
	public void setModified()
	{
		this.modified = true;
	}

	/**
	 * The suggested file name for this image.
	 */
	private String suggestedFileName = null;

	/**
	 * Base constructor, only to be used by inheriting classes.
	 */
	protected MultiSliceImage()
	{
	}

	/**
	 * Gets the 0-indexed dimension of this MultiSliceImage that represents the image slice.
	 * This is the number of dimensions minus 3, or 0 for 2-D MultiSliceImages.
	 * 
	 * @return  the 0-indexed dimension at which slices occur
	 * @throws IndexOutOfBoundsException if this image has fewer than 2 dimensions.
	 */
	protected int getSliceDim()
	{
		// Slice dimension = nDim - 3, clamped to 0. A 2-D or 3-D image gives 0, 4-D gives 1 and
		// 5-D gives 2. A 1-D image gives -2 and throws.
		int sliceDim = (this.getNDim() - 3) ;
		if ( sliceDim < -1 )
			throw new IndexOutOfBoundsException( "not a planar image" ) ;
		if ( sliceDim == -1 )
			sliceDim = 0 ;
		return sliceDim ;
	}

	/**
	 * Gets the 0-indexed dimension of this MultiSliceImage that represents the frame within a volume.
	 * This is the number of dimensions minus 4, or 0 for 2-D and 3-D MultiSliceImages.
	 *
	 * @return  the 0-indexed dimension of frames within a 3-D volume
	 * @throws IndexOutOfBoundsException if this image has fewer than 2 dimensions.
	 */
	protected int getFrameDim()
	{
		// Frame dimension = nDim - 4, clamped to 0. 2-D, 3-D and 4-D images give 0, and 5-D gives
		// 1. A 1-D image gives -3 and throws.
		int frameDim = (this.getNDim() - 4) ;
		if ( frameDim < -2 )
			throw new IndexOutOfBoundsException( "not a planar image" ) ;
		if ( frameDim < 0 )
			frameDim = 0 ;
		return frameDim ;
	}

	/** Sets the suggested file name for this image.
	 * @param name  a <code>String</code> representing the suggested file name.
	 */
	@Override
	public void setSuggestedFileName( String name )
	{
		this.suggestedFileName = name;
	}

	/** Gets the suggested file name for this image.
	 * @return the suggested file name or <code>null</code> if none was set.
	 */
	@Override
	public String getSuggestedFileName()
	{
		return this.suggestedFileName;
	}


	/**
	 * Gets the byte order for this image as a {@link ByteOrder} enumerated type.
	 */
	protected abstract ByteOrder getByteOrder();

	/**
	 * Gets the offset from the start of the file to the data.
	 */
	protected abstract int getFileDataOffset();

	/** Sets the pixel x dimension.
	 *@param size the pixel x size.
	 *@throws IOException if an I/O error occurs.
	 */
	public abstract void setPixelXSize( float size )
	throws IOException;

	/** Sets the pixel y dimension.
	 *@param size the pixel y size.
	 *@throws IOException if an I/O error occurs.
	 */
	public abstract void setPixelYSize( float size )
	throws IOException;

	/** Sets the pixel z dimension.
	 *@param size the pixel z size.
	 *@throws IOException if an I/O error occurs.
	 */
	public abstract void setPixelZSize( float size )
	throws IOException;

	/**
	 * Sets the time between frames in a multi-frame image.
	 * @param time the time between frames.
	 * @throws IOException if an I/O error occurs.
	 */
	public abstract void setTimeBetweenFrames( float time )
	throws IOException;

	/**
	 * Sets the Image Orientation and patient Position, using vectors in the Patient Based Coordinate System (PBCS).
	 * @param ppbcsVectors  the patient PBCS vectors for the image directions.
	 * @param patientPosition  patient position w.r.t. the image.
	 * @param radiological true if the image data orientation is in radiological convention (otherwise neurological).
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public abstract void setImageOrientationPositionPatient( Vector3f[] ppbcsVectors,
															 Point3f patientPosition,
															 boolean radiological )
		throws IOException ;

	/** {@inheritDoc} */
	@Override
	public MostLikePlane getMostLikePlane() {
		return MostLikePlane.getInstance(this.getImageOrientationPatient());
		}

	/**
	 * Sets the Image Orientation Patient (IOP) attribute for the given frame.
	 * @param ppbcsVectors the unit vectors in the Patient Based Coordinate System, starting
	 *                     with those in the R direction, then the C direction.
	 * @param index        the index of the plane (i.e. the frame).
	 */
	@Override
	public abstract void setImageOrientationPatient( Vector3f[] ppbcsVectors,
													 int index )
	throws IOException;

	/** Set intensity rescale information to a given float array.
	 * @param rescale a <code>float[]</code> containing the slope and the intercept.
	 * @throws InvalidImageException if the rescale cannot be set.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public void setIntensityRescale( final float[] rescale )
	throws InvalidImageException, IOException
	{
		// Element 0 is the slope and element 1 the intercept. An array shorter than two throws
		// ArrayIndexOutOfBoundsException before anything is set.
		this.setIntensityRescale( rescale[0], rescale[1] );
	} 

	/**
	 * Gets the Modality of this image.
	 * @return a {@link com.velsavia.dicom.Modality}.
	 * @see Modality
	 */
	@Override
	public Modality getModality()
	{
		// Both info entries are optional; a missing entry passes null to Modality.forUidAndName. Images that
		// are not InfoStorers, and images whose stored values are rejected with
		// InvalidArgumentException, report OTHER.
		if ( this instanceof InfoStorer )
			try
			{
				InfoStorer storer = (InfoStorer)this;
				
				Uid storageClassUid = null;
				try
				{
					String storageClassUidStr = storer.getInfo( STORAGE_CLASS_UID_NAME );
					storageClassUid = Uid.getInstance( storageClassUidStr, false );
				}
				catch ( InfoNotFoundException e ) {}
				
				String modalityText = null;
				try
				{
					modalityText =
						storer.getInfo( MODALITY_NAME );
				}
				catch ( InfoNotFoundException e ) {}
					
				return Modality.forUidAndName( storageClassUid, modalityText );
			}
			catch ( InvalidArgumentException e )
			{
				// use the default modality to be returned
			}
		// if we get here, return the undefined modality
		return Modality.OTHER ;
	} // getModality()

	/**
	 * Sets the modality for this image.
	 * @param modality the new modality.
	 */
	@Override
	public void setModality( Modality modality )
	throws IOException
	{
		// Writes both the storage class UID and the modality text, the two entries getModality
		// reads back. Images that are not InfoStorers ignore the call.
		if ( this instanceof InfoStorer )
		{
			InfoStorer storer = (InfoStorer)this;
			storer.putInfo( STORAGE_CLASS_UID_NAME, modality.getPrimaryStorageUid().toString() );
			storer.putInfo( MODALITY_NAME, modality.toString() );
		}
	} // setModality()

	/**
	 * Gets the Frame of Reference UID of this image.
	 * @return the Frame of Reference UID of this image, or null if none was found.
	 */
	@Override
	public Uid getFrameOfReferenceUID()
	{
		if ( this instanceof InfoStorer )
		{
			InfoStorer storer = (InfoStorer)this;
			try
			{
				String frameOfReferenceUIDStr =
					storer.getInfo( FRAME_OF_REFERENCE_UID_NAME );
				return Uid.getInstance( frameOfReferenceUIDStr, "Frame of Reference UID", true );
			}
			catch ( InfoNotFoundException infoEx )
			{
				// Fallback key: the DICOM dictionary name of tag (0020,0052), the Frame of
				// Reference UID, for info stored under that name instead of
				// FRAME_OF_REFERENCE_UID_NAME. If neither key is present, null is returned.
				try // try the DICOM dictionary name of the attribute
				{
					DicomDictionary dic = DicomDictionary.forManufacturer( Manufacturer.DICOM );
					String UIDStr = dic.lookup( DicomTag.TAG_0020_0052 ).toString();
					return Uid.getInstance( storer.getInfo( UIDStr ), "Frame of Reference UID", true ); 
				}
				catch ( InfoNotFoundException e ) { }
				catch ( NoSuchElementException e )
				{
					// The standard dictionary is expected to know this tag. With assertions
					// disabled, a failed lookup falls through to the null return.
					assert false: e.getMessage();
				}
			}
		}
		// if we get here, fail
		return null;
	} // getFrameOfReferenceUID()

	/**
	 * Sets the DICOM Study Instance UID for this image.
	 * <p>
	 * The Study Instance UID is removed when the given UID is null.
	 * <p>
	 * @param studyInstanceUniqueIdentifier a {@link Uid}, the Study Instance UID to set.
	 */
	@Override
	public void setStudyInstanceUID( Uid studyInstanceUniqueIdentifier )
	{
		if ( this instanceof InfoStorer )
		{
			InfoStorer storer = (InfoStorer)this;
			try
			{
				// A null UID removes the entry. I/O failures are swallowed, so the stored value
				// can remain as before without the caller being told.
				if ( studyInstanceUniqueIdentifier == null )
					storer.removeInfo( STUDY_INSTANCE_UID_NAME );
				else
					storer.putInfo( STUDY_INSTANCE_UID_NAME, studyInstanceUniqueIdentifier.toString() );
			}
			catch ( IOException e ) { }
		}
	} // setStudyInstanceUID()

	/**
	 * Sets the DICOM Series Instance UID for this image.
	 * <p>
	 * The Series Instance UID is removed when the given UID is null.
	 * <p>
	 * @param seriesInstanceUniqueIdentifier a {@link Uid}, the Series Instance UID to set.
	 */
	@Override
	public void setSeriesInstanceUID( Uid seriesInstanceUniqueIdentifier )
	{
		if ( this instanceof InfoStorer )
		{
			InfoStorer storer = (InfoStorer)this;
			try
			{
				// A null UID removes the entry; I/O failures are swallowed here as well.
				if ( seriesInstanceUniqueIdentifier == null )
					storer.removeInfo( SERIES_INSTANCE_UID_NAME );
				else
					storer.putInfo( SERIES_INSTANCE_UID_NAME, seriesInstanceUniqueIdentifier.toString() );
			}
			catch ( IOException e ) { }
		}
	} // setSeriesInstanceUID()

	/**
	 * Sets the Frame of Reference UID for this image.
	 * <p>
	 * The Frame of Reference UID is removed when the given UID is null.
	 * <p>
	 * @param frameOfReferenceInstanceUniqueIdentifier a {@link Uid}, the Frame of Reference UID to set.
	 */
	@Override
	public void setFrameOfReferenceUID( Uid frameOfReferenceInstanceUniqueIdentifier )
	{
		if ( this instanceof InfoStorer )
		{
			InfoStorer storer = (InfoStorer)this;
			try
			{
				// A null UID removes the entry; I/O failures are swallowed here as well.
				if ( frameOfReferenceInstanceUniqueIdentifier == null )
					storer.removeInfo( FRAME_OF_REFERENCE_UID_NAME );
				else
					storer.putInfo( FRAME_OF_REFERENCE_UID_NAME,
						frameOfReferenceInstanceUniqueIdentifier.toString() );
			}
			catch ( IOException e ) { }
		}
	} // setFrameOfReferenceUID()

	/**
	 * Gets a <code>DateFormat</code> object which may be used to parse and print dates in
	 * images.
	 * 
	 * @return a <code>DateFormat</code>.
	 */
	public static DateFormat getDateFormat()
	{
		// use the clone of the format because not threadsafe otherwise
		return (DateFormat)DATE_FORMAT.clone();
	} // getDateFormat()

	/**
	 * Gets a <code>DateFormat</code> object which may be used to parse and print the scan date/time in
	 * images.
	 * 
	 * @return a <code>DateFormat</code>.
	 */
	public static DateFormat getScanDateFormat()
	{
		// use the clone of the format because not threadsafe otherwise
		return (DateFormat)SCAN_DATE_FORMAT.clone();
	} // getScanDateFormat()

	/**
	 * Gets the body part of this image.
	 *
	 * @return null, as no body part is held by this base class.
	 */
	@Override
	public BodyPart getBodyPart()
	{
		return null;

	} // getBodyPart()

	/**
	 * Sets the body part for this image.
	 * @param bodyPart a {@link BodyPart}.
	 */
	@Override
	public void setBodyPart( BodyPart bodyPart )
	throws IOException
	{
		// do nothing
	} // setBodyPart()

	/**
	 * Gets the laterality of this image.
	 *
	 * @return {@link Laterality#BOTH}.
	 */
	@Override
	public Laterality getLaterality()
	{
		return Laterality.BOTH;

	} // getLaterality()

	/**
	 * Sets the Laterality for this image.
	 *
	 * @param laterality a {@link Laterality}.
	 */
	@Override
	public void setLaterality( Laterality laterality )
	throws IOException
	{
		// do nothing
	} // setLaterality()

	/** Gets all the pixels for this image, in native orientation,
	 * with intensity rescaling applied.
	 *
	 * @return a single-dimensional Java array of pixels.
	 */
	@Override
	public Object getPix()
	{
		return this.getPix(false);

	} // getPix().

	/**
	 * Gets all the pixels for this image.
	 * @param radiological true to reorient the pixels with {@link ImageUtils#reorientRadiological}.
	 * @return a single-dimensional Java array of pixels.
	 */
	@Override
	public Object getPix(final boolean radiological)
	{
		// create 0-based indices to the pixel that we want to get
		final int nDim = this.getNDim();
		// Whole-image range: low is all 0 and high is dims - 1. For example, dims {256, 256, 20}
		// give high {255, 255, 19}.
		final int[] dims = this.getDims();
		int[] low = new int[nDim];
		int[] high = new int[nDim];
		for (int i=0; i<nDim; i++) {
			low[i] = 0;
			high[i] = dims[i]-1; }

		// get the pixels from the image
		Object pix = this.getPix(null, low, high);

		// reorientate if necessary
		if (radiological)
			ImageUtils.reorientRadiological(this,pix);

		return pix;

	} // getPix().

	/**
	 * Gets a range of pixels from this image, with intensity rescaling applied.
	 *
	 * @param low the minimum value of each of the index dimensions.
	 * @param high the maximum value of each of the index dimensions.
	 * @return a single-dimensional Java array of pixels.
	 * @throws IllegalArgumentException if a high index is less than the corresponding low index.
	 * @throws IllegalStateException if an I/O error occurs when accessing the pixel data.
	 * @throws InternalError if the pixel data are not accessible.
	 */
	@Override
	public Object getPix( final int[] low, final int[] high )
	{
		return this.getPix( null, low, high) ;
	}

	/** Gets a range of pixels from this image, with intensity rescaling applied.
	 *
	 * <p>The pixels are copied into <code>pix</code> if it is not null and holds more
	 * pixels than were read; otherwise the array holding the pixels read is returned.</p>
	 *
	 * @param pix the pixel array to populate with pixels, or null
	 * @param low the minimum value of each of the index dimensions.
	 * @param high the maximum value of each of the index dimensions.
	 * @return single-dimensional Java array of pixels.
	 * @throws IllegalArgumentException if a high index is less than the corresponding low index,
	 *                                  or <code>pix</code> is of an illegal array type.
	 * @throws IllegalStateException if an I/O error occurs when accessing the pixel data.
	 * @throws InternalError if the pixel data are not accessible.
	 */
	@Override
	public Object getPix( final Object pix,
		                  final int[] low, final int[] high )
	{
		return this.getPix( pix, low, high, true );
	} // getPix()

	/**
	 * Gets this image's pixel data in its stored format, with no intensity rescaling or reorientation.
	 * @return single-dimensional Java array of pixels, of the stored pixel data type.
	 * @throws IllegalStateException if an I/O error occurs when accessing the pixel data.
	 * @throws InternalError if the pixel data are not accessible.
	 */
	@Override
	public Object getStoredPix()
	{
		// create low and high indices representing the whole image
		final int nDim = this.getNDim();
		// Same full range as getPix, but with presentation false, so no rescale or type coercion
		// is applied.
		final int[] dims = this.getDims();
		int[] low = new int[nDim];
		int[] high = new int[nDim];
		for (int i=0; i<nDim; i++) {
			low[i] = 0;
			high[i] = dims[i]-1; }

		// get the pixels from the image
		return this.getPix(null, low, high, false);

	} // getStoredPix().

	/**
	 * Gets a range of pixels; intensity rescaling is applied only if <code>presentation</code> is true.
	 */
	private Object getPix( Object pix,
		                   final int[] low, final int[] high, final boolean presentation )
	{
		ImageUtils.checkIndices(this,low);
		ImageUtils.checkIndices(this,high);
		final int nDim = this.getNDim();
		final int[] dims = this.getDims();

		// compute range checks
		for (int i=0; i<nDim; i++)
			if (high[i] < low[i])
				throw new IllegalArgumentException("invalid high index ("+high[i]+") for dimension "+i+
				                                   ": must be greater than or equal to low index ("+low[i]+")");

		// check that we've got the right primitive data type for the pixel data
		final Object origPix = pix;
		final PixelDataType storedPixelDataType = this.getStoredPixelDataType();
		// A float[] of the wrong stored type is still accepted, because the presentation type is
		// float whenever rescaling applies. It is dropped so that a fresh array of the stored type
		// is read, and origPix keeps it for the copy-back below. Any other mismatched array type
		// is rejected.
		if ( pix != null && storedPixelDataType.getPrimitiveClass() != pix.getClass() )
		{
			if ( pix instanceof float[] )
			{
				// use float presentation required for autoscale handling
				pix = null;
			}
			else
			{
				throw new IllegalArgumentException("illegal array primitive type: "+pix.getClass());
			}
		}

		// get the data
		Object putPix;
		if ( this.pixArray != null )
		{
			if ( MultiSliceImageDebug.isOn() )
				System.err.println( "MSIDebug: getting pixels from in-memory MultiSliceImage datatype " +
					pixArray.dataType + "." );

			putPix = pixArray.getPutPix(pix, low, high, PixelOp.GET);
		}
		else if ( this.randomAccessFile != null )
		{
			if ( MultiSliceImageDebug.isOn() )
			{
				System.err.println( "MSIDebug: getting pixels from random-access file. Original MultiSliceImage has " +
					"dimensions:" );
				for ( int dim = 0; dim < nDim; dim++ )
					System.err.println( "MSIDebug: 0.." + (dims[dim]-1) );
			}

			try
			{
				putPix = PixArray.getPutPix( pix, this.randomAccessFile,
											 this.getByteOrder(),
											 this.getFileDataOffset(),
											 this.getStoredPixelDataType(),
											 nDim, dims,
											 low, high,
											 PixelOp.GET);
			}
			catch ( IOException e )
			{
				throw new IllegalStateException( "illegal image state: "+e.getMessage(), e );
			}
		} // file access is available
		else
		{
			throw new InternalError( "pixel data not accessible" );
		}

		// auto-rescale data if required
		PixelDataType presentationPixelDataType = this.getPresentationPixelDataType();
		float[] rescale;
		// Presentation value = stored × slope + intercept, applied as a scale and then a shift.
		// With slope 2 and intercept -10, a stored 100 is returned as 190. An identity rescale (1,
		// 0) skips this block, so the stored array comes back with no rescale and no coercion.
		if ( presentation &&
				((rescale =	this.getIntensityRescale())[0] != 1.0f || rescale[1] != 0.0f) )
		{
			// Integer stored data are widened to the float presentation type first, because a
			// fractional slope or intercept could not be held in the stored type.
			if ( presentationPixelDataType != storedPixelDataType )
				// coerce to presentation type
				putPix = storedPixelDataType.coerce( putPix, presentationPixelDataType, true );
			if ( rescale[0] != 1.0f )
				presentationPixelDataType.scale( putPix, rescale[0] );
			if ( rescale[1] != 0.0f )
				presentationPixelDataType.shift( putPix, rescale[1] );
		} // need to rescale the data
		
		// set return value
		Object nonBlockPix;
		// The caller's array is filled when it holds at least as many pixels as were read.
		// Otherwise the freshly read array is returned, so callers must use the return value. The
		// copy length is elements per pixel × pixels; for example, 100 pixels of a
		// two-element-per-pixel type copy 200 elements.
		if ( origPix != null && presentationPixelDataType.getNPixels( origPix ) >= presentationPixelDataType.getNPixels( putPix ) )
		{
			System.arraycopy( putPix, 0, origPix, 0, presentationPixelDataType.getArrayElementsPerPixel() *
				presentationPixelDataType.getNPixels( putPix ) );
			nonBlockPix = origPix;
		}
		else
			nonBlockPix = putPix;
		
		return nonBlockPix;
	} // getPix()

	/** Puts all the pixels of this image, in native orientation.
	 * Calling this method sets the {@link #isModified} flag.
	 *
	 * @param pix a primitive Java array of the pixels.
	 * @throws IllegalStateException if the image is opened read-only.
	 */
	public void putPix( Object pix )
	{
		// write pixels in native orientation
		this.putPix( pix, false );

	} // putPix()

	/** Puts all the pixels of this image.
	 * Calling this method sets the {@link #isModified} flag.
	 *
	 * @param pix a primitive Java array of the pixels.
	 * @param radiological true to copy the pixels and reorient them with
	 *                     {@link ImageUtils#reorientRadiological} before storing them.
	 * @throws IllegalStateException if the image is opened read-only.
	 */
	@Override
	public void putPix( Object pix, final boolean radiological )
	{
		final int nDim = this.getNDim();
		final int[] dims = this.getDims();

		// indices for the whole image
		int[] low = new int[nDim];
		int[] high = new int[nDim];
		for ( int i=0; i<nDim; i++ )
		{
			low[i] = 0;
			high[i] = dims[i]-1;
		}

		// reorientate if necessary
		if (radiological) {
			// Copied first because reorientRadiological works on the array it is given and would
			// otherwise alter the caller's pixels.
			pix = this.getPresentationPixelDataType().copyPixels(pix);
			ImageUtils.reorientRadiological(this,pix); }

		this.putPix(pix,low,high);

	} // putPix().

	/** Puts a range of pixels into this image, reversing any intensity rescaling.
	 * Calling this method sets the {@link #isModified} flag.
	 *
	 * @param pix the array to copy into the actual pixels. If the presentation pixel data type
	 *            differs from the stored type, this must be a <code>float[]</code>.
	 * @param low a <code>int []</code> of the minimum value of each of the index dimensions.
	 * @param high a <code>int []</code> of the maximum value of each of the index dimensions.
	 * @throws IllegalArgumentException if a high index is less than the corresponding low index,
	 *                                  or <code>pix</code> is of an illegal array type.
	 * @throws IllegalStateException if this image was opened read-only, or an I/O error occurs.
	 * @throws InternalError if the pixel data are not accessible.
	 */
	@Override
	public void putPix(Object pix,
		final int[] low, final int[] high)
	{
		// Only the mode "r" (compared ignoring case) blocks writing; any other mode value counts
		// as writable.
		if ( mode.equalsIgnoreCase( "r" ) )
			throw new IllegalStateException( "cannot write pixel data: image was opened read-only" );
		// The flag is set before the index checks, so a call that then throws still leaves the
		// image marked modified.
		this.setModified();
		ImageUtils.checkIndices(this,low);
		ImageUtils.checkIndices(this,high);
		final int nDim = this.getNDim();
		final int[] dims = this.getDims();

		// compute range checks
		for ( int i = 0; i < nDim; i++ )
		{
			if ( high[i] < low[i] )
			{
				throw new IllegalArgumentException( "invalid high index (" + high[i] +
					") for dimension " + i +
					": must be greater than or equal to low index ("+low[i]+")" );
			}
		}

		// may have to reverse the auto-scale adjustment that was done on retrieval
		PixelDataType presentationPixelDataType = this.getPresentationPixelDataType();
		final PixelDataType storedPixelDataType = this.getStoredPixelDataType();
		// The rescale is reversed whenever it is not identity. Integer stored types are presented
		// as float, so they must be given a float[], which is coerced back to the stored type.
		float[] rescale = this.getIntensityRescale();
		if ( presentationPixelDataType != storedPixelDataType )
		{
			if (pix instanceof float[])
			{
				// Undoes the read mapping in reverse order: subtract the intercept, then divide by
				// the slope. With slope 2 and intercept -10, a presented 190 becomes (190 + 10) /
				// 2 = 100. Swapping these two steps would not invert the read, and the slope must
				// be non-zero. The result is then coerced to the stored type before it is written.
				pix = PixelDataType.FLOAT.copyPixels( pix );
				PixelDataType.FLOAT.shift( pix, -rescale[1] );
				PixelDataType.FLOAT.scale( pix, 1.0f/rescale[0] );
				pix = PixelDataType.FLOAT.coerce( pix, storedPixelDataType, true ); // anticipate stored type
			}
			else
			{
				throw new IllegalArgumentException("illegal array primitive type: "+pix.getClass());
			}
		}
		else if ( rescale[0] != 1.0f || rescale[1] != 0.0f )
		{
			pix = presentationPixelDataType.copyPixels( pix );
			presentationPixelDataType.shift( pix, -rescale[1] );
			presentationPixelDataType.scale( pix, 1.0f/rescale[0] );
		}

		// put the data
		if ( this.pixArray != null )
		{
			if ( MultiSliceImageDebug.isOn() )
			{
			    System.err.println("MSIDebug: putting pixels to in-memory MultiSliceImage  "+
			                       this.pixArray.getClass().toString()+".");
			}

			this.pixArray.getPutPix(pix, low, high, PixelOp.PUT);
		}
		else if ( this.randomAccessFile != null )
		{
			if ( MultiSliceImageDebug.isOn() )
			{
				System.err.println("MSIDebug: putting pixels to random-access file."+
					" Original MultiSliceImage has dimensions:");
				for ( int i=0; i<nDim; i++ )
				{
					System.err.println("MSIDebug: 0.."+(dims[i]-1));
				}
			}

			try
			{
				PixArray.getPutPix( pix, this.randomAccessFile,
									this.getByteOrder(),
									this.getFileDataOffset(),
									storedPixelDataType,
									nDim, dims,
									low, high,
									PixelOp.PUT );
			}
			catch ( IOException e )
			{
				throw new IllegalStateException( "illegal image state: " + e.getMessage(), e );
			}
		}
		else
		{
			throw new InternalError( "pixel data not accessible" );
		}
	} // putPix()

	/**
	 * Gets the value of the pixel with the given co-ordinates, with intensity rescaling applied.
	 * @param index an array of indices into each dimension of this MultiSliceImage. The order of this
	 *			    array corresponds to the dimension numbers of this MultiSliceImage.
	 * @return the value of the pixel at those co-ordinates.
	 * @throws IllegalStateException if an I/O error occurs when accessing the pixel data.
	 * @throws InternalError if the pixel data are not accessible.
	 */
	@Override
	public Object getPix( final int[] index )
	{
		final int nDim = this.getNDim();
		final int[] dims = this.getDims();
		ImageUtils.checkIndices(this,index);

		// get the data
		final Object pix;
		final PixelDataType pixelDataType = this.getStoredPixelDataType();
		if ( this.pixArray != null )
		{
			if ( MultiSliceImageDebug.isOn() )
			{
				StringBuilder indexStr = new StringBuilder();
				for ( int i=0; i<nDim; i++ )
				{
					indexStr.append("["+index[i]+"]");
				}
				System.err.println("MSIDebug: getting pixel "+indexStr.toString()+" from in-memory MultiSliceImage " +
					"datatype " + this.pixArray.dataType+".");
			}

			pix = this.pixArray.getPutPix(null, index, PixelOp.GET);
		}
		else if ( this.randomAccessFile != null )
		{
			if ( MultiSliceImageDebug.isOn() )
			{
				String indexStr = "";
				for (int i=0; i<nDim; i++)
					indexStr = indexStr+"["+index[i]+"]";
				System.err.println("MSIDebug: getting pixel "+indexStr+" from random access file.");
			}

			try
			{
				pix = PixArray.getPutPix( null, index, this.randomAccessFile,
										   this.getByteOrder(),
										   this.getFileDataOffset(),
										   pixelDataType,
										   nDim, dims,
										   PixelOp.GET );
			}
			catch ( IOException e )
			{
				throw new IllegalStateException( "illegal image state: " + e.getMessage(), e );
			}

		}
		else
		{
			throw new InternalError( "pixel data not accessible" );
		}

		// auto-rescale data if required
		float[] rescale;
		Object returnPix = pix;
		// Complex parts are each scaled and shifted: (3, 4) with slope 2 and intercept 1 gives (7,
		// 9). Other types are converted to Float before rescaling, so an integer pixel comes back
		// as a Float whenever the rescale is not identity. With an identity rescale, the value
		// keeps the stored type.
		if ( (rescale = this.getIntensityRescale())[0] != 1.0f || rescale[1] != 0.0f )
		{
			if ( pixelDataType == PixelDataType.COMPLEX )
			{
				FloatComplex pixValue = (FloatComplex)pix;
				returnPix = new FloatComplex( (float)(pixValue.getReal()*rescale[0] + rescale[1]),
											  (float)(pixValue.getImag()*rescale[0] + rescale[1]) );
			}
			else if ( pixelDataType == PixelDataType.DOUBLECOMPLEX )
			{
				DoubleComplex pixValue = (DoubleComplex)pix;
				returnPix = new DoubleComplex( pixValue.getReal()*rescale[0] + rescale[1],
											   pixValue.getImag()*rescale[0] + rescale[1]);
			}
			else
			{
				Float pixValue = (Float)pixelDataType.coerceOneValue( pix, PixelDataType.FLOAT );
				returnPix = pixValue*rescale[0] + rescale[1];
			}
		}

		return returnPix;
	} // getPix()

	/**
	 * Puts the value of the pixel with the given co-ordinates, reversing any intensity rescaling.
	 * Calling this method sets the {@link #isModified} flag.
	 * @param pix the value of the pixel.
	 * @param index an array of indices into each dimension of this MultiSliceImage. The order of this
	 *			    array corresponds to the dimension numbers of this MultiSliceImage.
     * @throws IOException if <code>this</code> was opened read-only, or an I/O error occurs
	 *         trying to write the pixel.
	 * @throws InternalError if the pixel data are not accessible.
	 */
	@Override
	public void putPix( Object pix,
						final int[] index ) throws IOException
	{
		// Unlike the array and slice writers, this method reports read-only mode as an
		// IOException.
		if ( mode.equalsIgnoreCase( "r" ) )
			throw new IOException( "cannot write pixel data: image was opened read-only" );

		final int nDim = this.getNDim();
		final int[] dims = this.getDims();
		ImageUtils.checkIndices(this,index);

		// auto-rescale data if required
		final PixelDataType pixelDataType = this.getStoredPixelDataType();
		float[] rescale;
		// Inverse of the single-pixel read: (value - intercept) / slope, applied to each part for
		// complex values. A non-complex value must be a Float here. With slope 2 and intercept 1,
		// a value of 7 gives 3, which is then coerced to the stored type.
		if ( (rescale = this.getIntensityRescale())[0] != 1.0f || rescale[1] != 0.0f )
		{
			PixelDataType presentationPixelDataType = this.getPresentationPixelDataType();
			if ( presentationPixelDataType == PixelDataType.COMPLEX )
			{
				FloatComplex pixValue = (FloatComplex)pix;
				pix = new FloatComplex( (float)((pixValue.getReal() - rescale[1]) / rescale[0]),
										(float)((pixValue.getImag() - rescale[1]) / rescale[0]) );
			}
			else if ( presentationPixelDataType == PixelDataType.DOUBLECOMPLEX )
			{
				DoubleComplex pixValue = (DoubleComplex)pix;
				pix = new DoubleComplex( (pixValue.getReal() - rescale[1]) / rescale[0],
										(pixValue.getImag() - rescale[1]) / rescale[0]);
			}
			else
			{
				pix = presentationPixelDataType.coerceOneValue((((Float)pix) - rescale[1]) / rescale[0], pixelDataType);
			}
		}

		// store the pixel
		if ( this.pixArray != null )
		{
			if ( MultiSliceImageDebug.isOn() )
			{
				StringBuilder indexStr = new StringBuilder();
				for ( int i=0; i<nDim; i++ )
				{
					indexStr.append("["+index[i]+"]");
				}
				System.err.println("MSIDebug: putting pixel "+indexStr.toString()+
				                   " to in-memory MultiSliceImage.");
			}

			this.pixArray.getPutPix( pix, index, PixelOp.PUT );
		}
		else if ( this.randomAccessFile != null )
		{
			if ( MultiSliceImageDebug.isOn() )
			{
				String indexStr = "";
				for ( int i=0; i<nDim; i++ )
					indexStr = indexStr+"["+index[i]+"]";
				System.err.println("MSIDebug: putting pixel "+indexStr+" to random access file.");
			}
			PixArray.getPutPix( pix, index, this.randomAccessFile,
								this.getByteOrder(),
								this.getFileDataOffset(),
								pixelDataType,
								nDim, dims,
								PixelOp.PUT );
		}
		else
		{
			throw new InternalError( "pixel data not accessible" );
		}

		// The flag is set only after the pixel has been written, so a failed write leaves it
		// unchanged.
		this.setModified(); // we made changes to the data
	} // putPix().

	/**
	 * Gets a slice of this image, with intensity rescaling applied and reoriented with
	 * {@link ImageUtils#reorientRadiological}.
	 *
	 * @param slice the index of the slice.
	 * @return the selected slice.
	 * @see MultiSliceImage#getSlice(Object,int)
	 */
	@Override
	public Object getSlice( int slice )
	{
		return this.getSlice( (Object)null, slice );
	}

	/**
	 * Gets a slice of this image, with intensity rescaling applied and reoriented with
	 * {@link ImageUtils#reorientRadiological}.
	 * If this MultiSliceImage has two dimensions, then the only slice allowed is 0.
	 *
	 * @param pix an array to receive the pixels, or null.
	 * @param slice the index of the slice from which the pixels are to be taken.
	 * @return the selected slice.
	 *
	 * @throws IndexOutOfBoundsException if this image has fewer than two dimensions, or
	 *         <tt>slice</tt> is not 0 for a 2-dimensional image.
	 * @throws IllegalArgumentException if <code>pix</code> is of an illegal array type.
	 * @throws IllegalStateException if an I/O error occurs when accessing the pixel data.
	 * @throws InternalError if the pixel data are not accessible.
	 */
	@Override
	public Object getSlice( final Object pix, final int slice )
	{
		final int nDim = this.getNDim();

		// sanity check the slice
		if ( nDim < 2 )
			throw new IndexOutOfBoundsException("can't getSlice() from a "+nDim+"-dimensional image");

		// A 2-D image holds exactly one slice, index 0. Other slice indices are not range-checked
		// here.
		if ( nDim == 2 && slice != 0 )
			throw new IndexOutOfBoundsException("cannot get slice "+slice+" from a 2-dimensional image");

		// check that we've got the right primitive data type for the pixel data
		final PixelDataType presentationPixelDataType = this.getPresentationPixelDataType();
		final PixelDataType storedPixelDataType = this.getStoredPixelDataType();
		Object origPix = pix;
		Object intensityPix = pix;
		// A caller array of a different type is accepted only as a float[], and only when the
		// presentation type differs from the stored type. It is then replaced by a freshly read
		// array of the stored type.
		if ( pix != null && presentationPixelDataType != storedPixelDataType )
		{
			if (pix instanceof float[])
				// use float presentation required for autoscale handling
				intensityPix = null;
			else
				throw new IllegalArgumentException("illegal array primitive type: "+pix.getClass()+
		                                                  "; must be [F");
		}

		// get the data
		final Object putPix;
		if ( this.pixArray != null )
		{
			putPix = this.pixArray.getPutSlice(intensityPix, slice, PixelOp.GET);
		}
		else if ( this.randomAccessFile != null )
		{
			try
			{
				putPix = PixArray.getPutSlice( intensityPix, slice, this.randomAccessFile,
											  this.getByteOrder(),
											  this.getFileDataOffset(),
											  storedPixelDataType,
											  nDim, this.getDims(),
											  PixelOp.GET );
			}
			catch ( IOException e )
			{
				throw new IllegalStateException( "illegal image state: " + e.getMessage(), e );
			}
		} // file access is available
		else
		{
			throw new InternalError( "pixel data not accessible" );
		}

		// get rescaling parameters and reformat data into presentation type
		float[] rescale = this.getIntensityRescale();
		if ( rescale[0] != 1.0f || rescale[1] != 0.0f )
		{
			if ( presentationPixelDataType != storedPixelDataType )
				// coerce to presentation type
				intensityPix = storedPixelDataType.coerce( putPix, presentationPixelDataType, true );
			else
				// just put back without coercion
				intensityPix = putPix;
			if ( rescale[0] != 1.0f )
				presentationPixelDataType.scale( intensityPix, rescale[0] );
			if ( rescale[1] != 0.0f )
				presentationPixelDataType.shift( intensityPix, rescale[1] );
		} // need to rescale the data
		else
		{
			intensityPix = putPix;
		}
		
		// do we need to copy back to original pix array?
		if ( origPix != null && presentationPixelDataType.getNPixels( origPix ) >= presentationPixelDataType.getNPixels( intensityPix ) )
		{
			System.arraycopy( intensityPix, 0, origPix, 0, presentationPixelDataType.getArrayElementsPerPixel() *
				presentationPixelDataType.getNPixels( intensityPix ) );
			intensityPix = origPix;
		}

		// reorientate if necessary
		ImageUtils.reorientRadiological(this,intensityPix);
		return intensityPix;
	} // getSlice().

	/**
	 * Puts a slice into this image, reoriented with {@link ImageUtils#reorientRadiological}.
	 * Calling this method sets the {@link #isModified} flag.
	 *
	 * @param pix the pixel slice (see {@link #getSlice}).
	 * @param slice the slice index.
	 * @throws IllegalArgumentException if <code>pix</code> is of an illegal array type, or
	 *         <tt>slice</tt> lies outside the appropriate range.
	 * @throws IllegalStateException if an I/O error occurs, or this image was opened read-only.
	 * @see WritableImage#putSlice
	 */
	@Override
	public void putSlice( Object pix, final int slice )
	{
		this.putSlice( pix, slice, true );
	} // putSlice().

	/**
	 * Puts a 2D slice into this MultiSliceImage, reversing any intensity rescaling.
	 * Calling this method sets the {@link #isModified} flag.
	 *
	 * @param pix The pixels to be stored.
	 * @param slice the slice index.
	 * @param radiological true to copy the pixels and reorient them with
	 *                     {@link ImageUtils#reorientRadiological} before storing them.
	 * @throws IllegalArgumentException if <code>pix</code> is of an illegal array type, or
	 *         <tt>slice</tt> lies outside the appropriate range.
	 * @throws IllegalStateException if an I/O error occurs, or this image was opened read-only.
	 * @throws InternalError if the pixel data are not accessible.
	 * @see ImageUtils#reorientRadiological
	 * @see WritableImage#putSlice
	 */
	void putSlice( Object pix, final int slice, final boolean radiological )
	{
		if ( mode.equalsIgnoreCase( "r" ) )
			throw new IllegalStateException( "cannot write pixel data: image was opened read-only" );

		this.setModified();
		final int nDim = this.getNDim();

		// sanity check the slice
		if ( nDim < 2 )
			throw new IllegalArgumentException("can't putSlice() to a "+nDim+"-dimensional image");

		if ( nDim == 2 && slice != 0 )
			throw new IllegalArgumentException("cannot put slice "+slice+" to a 2-dimensional image");

		// may have to reverse the auto-scale adjustment that was done on retrieval
		final PixelDataType  presentationPixelDataType = this.getPresentationPixelDataType();
		if (radiological) {
			// reorientRadiological changes the array it is given (its result is not used), so a
			// copy is reoriented to leave the caller's array untouched.
			pix = presentationPixelDataType.copyPixels(pix);
			ImageUtils.reorientRadiological(this,pix); }

		final PixelDataType storedPixelDataType = this.getStoredPixelDataType();
		float[] rescale = this.getIntensityRescale();
		if ( presentationPixelDataType != storedPixelDataType )
		{
			if (pix instanceof float[])
			{
				// Same inverse as the range writer: subtract the intercept, then divide by the
				// slope, then coerce to the stored type.
				pix = PixelDataType.FLOAT.copyPixels( pix );
				PixelDataType.FLOAT.shift( pix, -rescale[1] );
				PixelDataType.FLOAT.scale( pix, 1.0f/rescale[0] );
				pix = PixelDataType.FLOAT.coerce( pix, storedPixelDataType, true ); // anticipate stored data type
			}
			else
			{
				throw new IllegalArgumentException("illegal array primitive type: "+pix.getClass()+"; must be [F");
			}
		}
		else if ( rescale[0] != 1.0f || rescale[1] != 0.0f )
		{
			pix = presentationPixelDataType.copyPixels( pix );
			presentationPixelDataType.shift( pix, -rescale[1] );
			presentationPixelDataType.scale( pix, 1.0f/rescale[0] );
		}

		// put the data
		if ( this.pixArray != null )
		{
			this.pixArray.getPutSlice( pix, slice, PixelOp.PUT );
		}
		else if ( this.randomAccessFile != null )
		{
			try
			{
				PixArray.getPutSlice( pix, slice, this.randomAccessFile,
									  this.getByteOrder(),
									  this.getFileDataOffset(),
									  storedPixelDataType,
									  nDim, this.getDims(),
									  PixelOp.PUT );
			}
			catch ( IOException e )
			{
				throw new IllegalStateException( "illegal image state: " + e.getMessage(), e );
			}
		}
		else
		{
			throw new InternalError( "pixel data not accessible" );
		}

	} // putSlice().

	/**
	 * Gets a <code>PixelDataType</code> for the presentation pixel data.
	 * <p>This is {@link PixelDataType#FLOAT} if the stored type is neither a colour, complex
	 * nor floating point type and intensity rescaling applies; otherwise it is the stored type.
	 * @return a <code>PixelDataType</code> for the presentation pixel data
	 */
	@Override
	public PixelDataType getPresentationPixelDataType()
	{
		// FLOAT presentation applies only to integer stored types under a non-identity rescale.
		// Colour, complex and floating-point types are presented in their stored type, and any
		// rescale is applied within that type.
		PixelDataType storedPixelDataType = this.getStoredPixelDataType();
		if ( !storedPixelDataType.isColourType() && !storedPixelDataType.isComplex() &&
			 !storedPixelDataType.isFloatingPointType() )
		{
			float[] rescale = this.getIntensityRescale();
			if ( rescale[0] != 1.0f || rescale[1] != 0.0f )
				return PixelDataType.FLOAT;
		}
		return storedPixelDataType;
	} // getPresentationPixelDataType()

	/** Set minimum and maximum data values for this image.
	 *
	 * @param minMax an <code>int</code> array containing [min,max] for the pixels of the image.
	 * @throws InvalidImageException if this image was opened read-only, the array is null or
	 *         has fewer than two elements, or the values cannot be set.
	 */
	public void setMinMax(final int[] minMax) throws InvalidImageException
	{
		if ( mode.equalsIgnoreCase( "r" ) )
			throw new InvalidImageException( "cannot set min/max: image was opened read-only" );

		// The flag is set before the null and length checks, so a rejected array still marks the
		// image modified.
		this.setModified();
		if ( minMax == null )
			throw new InvalidImageException( "Min/Max array is null" );
		if ( minMax.length < 2 )
			throw new InvalidImageException( "Min/Max array has only " + minMax.length + " element" );

		this.setMinMax( minMax[0], minMax[1] );
	} // setMinMax()

	/** Set minimum and maximum data values for this image.
	 *
	 * @param min the data minimum of the pixels of the image.
	 * @param max the data maximum of the pixels of the image.
	 * @throws InvalidImageException if the minimum and maximum cannot be set.
	 */
	@Override
	public abstract void setMinMax(int min, int max) throws InvalidImageException;


	/**
	 * Method to get ROIs from this image, if they exist.
	 * 
	 * @return null, as this base class holds no ROIs.
	 */
	@Override
	public List<ROI> getROIs()
	{
		// a base class method cannot possibly have any ROIs, so just return null
		return null;
	} // getROIs()


	/** Clone this MultiSliceImage. If the original image's pixels are in a file,
	 * the clone's pixels are copied into memory. The clone is marked as modified,
	 * has no suggested file name and is opened read-write.
	 *@return a clone.
	 */
	@Override
	public MultiSliceImage clone()
	{	
		try
		{
			// super.clone is shallow, so pixArray is replaced below and the two images do not
			// share in-memory pixel storage.
			MultiSliceImage newClone = (MultiSliceImage)super.clone();
			newClone.suggestedFileName = null;

			newClone.setModified();

			if ( this.pixArray != null )
			{
				newClone.pixArray = this.pixArray.clone();
			}
			else if ( this.randomAccessFile != null )
			{
				// copy data into a newly created in-memory image
				synchronized ( this.randomAccessFile ) {
					// The clone never keeps the file handle. Its pixels are read fully into
					// memory, so it is independent of the file. Reading the file moves the single
					// file pointer of the RandomAccessFile, so the read is done while holding its
					// lock. Other code that seeks in the same file must lock the same object so
					// that the seeks do not interleave.
					newClone.randomAccessFile = null;
					newClone.pixArray =
						PixArray.getInstance( this.getStoredPixelDataType(),
											  this.randomAccessFile,
											  this.getByteOrder(),
											  this.getFileDataOffset(),
											  this.getNDim(),
											  this.getDims() );
				}
			}

			// An in-memory clone is always writable, even when the source image was opened
			// read-only.
			newClone.mode = "rw";
			return newClone;
		}
		catch ( IOException e )
		{
			throw new InternalError( e.getMessage(), e );
		}
		catch ( CloneNotSupportedException e ) {
			throw new AssertionError( e );
		}

	} // clone()


	/** Utility method to parse the value multi-valued header elements.
	 * It uses the DICOM standard of separating the values by backslashes.
	 * @param value the input string containing the multiple values (separated by backslashes).
	 * @param nValues the number of expected values (used for error checking).
	 * @return a <code>double </code>[] containing the values.
	 * @throws ParseException if one of the values cannot be parsed.
	 */
	protected static double[] parseMultiValuedString(String value, final int nValues) throws ParseException
	{
		// Values are separated by single backslashes; for example "1.5\2\3" with nValues 3 gives
		// {1.5, 2.0, 3.0}. ParseException is thrown for too few separators, an empty last value,
		// or extra trailing values (whose remainder fails to parse as the last number). A null
		// value throws NullPointerException.
		double[] parsedValues = new double[nValues];

		int i = 0; // where we've got to in parsing out the String
		int n = 0; // which value we've got to
		try
		{
			for ( n=0; n<nValues-1; n++ )
			{
				// i stays 0 because the parsed prefix is cut off after each value, so j always
				// indexes into the remaining text.
				int j = value.indexOf("\\");
				if ( j < 0 )
					throw new ParseException("couldn't parse value "+(n+1)+"/"+nValues+
											 " from String \""+value+"\"", 0);
				parsedValues[n] = Double.parseDouble(value.substring(i, j));
				value = value.substring(j+1, value.length());
			}
			n = nValues-1;
			if ( value.length() > 0 )
				parsedValues[n] = Double.parseDouble(value);
			else
				throw new ParseException("couldn't parse value "+nValues+"/"+nValues+
					"(null String)", 0);
		}
		catch ( NumberFormatException e )
		{
			// n + 1 is the 1-based position of the value that failed to parse.
			throw new ParseException("couldn't parse value "+(n+1)+"/"+nValues+
									 " from String \""+value+"\" "+e.getMessage(), 0);
		}

		return parsedValues;

	} // parseMultiValuedString()

	/**
	 * Test method for the MultiSliceImage class.
	 * The first command line argument is the path to an image file, which is exported as a GIF image.
	 * @param args the command-line arguments.
	 */
	public static void main( String args[] )
	{
		System.out.println( "Testing MultiSliceImage:" );

		System.out.println( "Known classes are: " );
		for ( Class imageClass: ImageUtils.getWritableImageClasses() )
			System.out.println( "  " + imageClass.getSimpleName() );
		System.out.println( "Preferred image class is " + ImageUtils.getPreferredImageClass().getSimpleName() );

		// Needs the image path as the first argument. Without one, args[0] throws an unchecked
		// exception that neither catch clause handles.
		try
		{
			if (false) throw (InvalidImageException)null;
			// check that the image is read from a file
			ReadableImage readImage = ImageUtils.getReadableImage( args[0] );
			ImageUtils.export( readImage, "GIF", args[0] + ".gif", ColourMapping.RBOW2, 0.0, 750.0, (ComplexMode)null, 5 );
		}
		catch (IOException e)
		{  e.printStackTrace();
		   System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}
		catch ( InvalidImageException e )
		{  e.printStackTrace();
		   System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
		}

		System.out.println( "MultiSliceImage: *** PASSED ***" );
	} // main()

}

package com.velsavia.dicomdir;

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
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.InfoList;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Defines read access to data in an image, contained in an {@link com.velsavia.image.ImageSource} or {@link com.velsavia.dicom.DicomImage}.
 */
public interface ImageInfo
{
	/**
	 * Returns a string describing the type of image. For example "DICOM".
	 */
	public String getImageTypeName();

	/**
	 * Gets the patient name, if known.
	 *
	 * @return the patient name, or {@code null} if not set.
	 */
	public String getPatientName();

	/**
	 * Gets the patient ID, if known.
	 * <p>
	 * This is really a unique identifying string that unique to a patient within an implementor, so may not be unique outside that implementor.
	 *
	 * @return the patient ID, or {@code null} if not known.
	 */
	public String getPatientID();

	/**
	 * Returns the date of birth of the patient, or null if not known.
	 */
	public Date getPatientDoB();

	/**
	 * Gets the patient's sex, or {@code null} if not set.
	 */
	public PatientSex getPatientSex();

	/**
	 * Returns the Accession Number, or null, if not known.
	 */
	public String getAccessionNumber();

	/**
	 * Gets the Study Instance UID within a DICOM object, or in other words,
	 * a unique identifier of a study for any DICOM-like image format (e.g. PAR/REC).
	 */
	public Uid getStudyInstanceUID()
			throws InvalidImageException;

	/**
	 * Returns the study ID, or null if unknown.
	 */
	public String getStudyID();

	/**
	 * Returns the date/time of the study, or null if not known.
	 */
	public Date getStudyDateTime();

	/**
	 * Returns the series number, or null if unknown.
	 */
	public Integer getSeriesNumber();

	/**
	 * Gets the Series Instance UID within a DICOM object, or in other words,
	 * a unique identifier of a series for any DICOM-like image format (e.g. PAR/REC).
	 */
	public Uid getSeriesInstanceUID()
			throws InvalidImageException;

	/**
	 * Returns the date and time when the series was acquired.
	 */
	public Date getSeriesDateTime();

	/**
	 * Returns the series description, or null, if not known.
	 */
	public String getSeriesDescription();

	/**
	 * Gets the acquisition number from a DICOM image.
	 *
	 * @return the acquisition number
	 * @throws com.velsavia.image.ParameterNotSetException if the acquisition number is not stored in the image.
	 */
	public int getAcquisitionNumber()
			throws ParameterNotSetException;

	/**
	 * Returns the date and time when the acquisition was acquired.
	 */
	public Date getAcquisitionDateTime();

	/**
	 * Returns the modality of the image, if known.
	 */
	public Modality getModality();

	/**
	 * Returns the body part recorded in the image.
	 * @return the body part, or {@code null} if not set.
	 */
	public BodyPart getBodyPart();

	/**
	 * Returns the laterality, or null if not known.
	 */
	public Laterality getLaterality();

	/**
	 * Gets the temporal position of the given frame
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the temportal position (zero-relative). This is used to specify the order of frames in a time series.
	 * @throws ParameterNotSetException if the temporal position has not been set (e.g. there is only one frame).
	 */
	public int getTemporalPosition(int frame)
			throws ParameterNotSetException;

	/**
	 * Gets the image number in a DICOM.
	 */
	public long getImageNumber()
			throws ParameterNotSetException;

	/**
	 * Returns the date and time when the image was acquired.
	 */
	public Date getImageDateTime();

	/**
	 * Gets the number of columns.
	 */
	public int getNCols()
			throws InvalidImageException;

	/**
	 * Gets the number of rows.
	 */
	public int getNRows()
			throws InvalidImageException;

	/**
	 * Gets the number of slices.
	 */
	public int getNSlices()
			throws InvalidImageException;

	/**
	 * Gets the number of frames.
	 */
	public int getNFrames()
			throws InvalidImageException;

	/**
	 * Gets a presentation slice from a given source.
	 */
	public Object getSlice(int frame)
			throws InvalidImageException, IOException;

	/**
	 * Clears the pixel cache.
	 */
	public void clearPixCache();

	/**
	 * Gets the pixel X dimension in mm.
	 */
	public float getPixelXSize()
			throws ParameterNotSetException;

	/**
	 * Gets the pixel Y dimension in mm.
	 */
	public float getPixelYSize()
			throws ParameterNotSetException;

	/**
	 * Gets the pixel Z dimension in mm.
	 */
	public float getPixelZSize()
			throws ParameterNotSetException;

	/**
	 * Returns the slice thickness, or null if not known.
	 */
	public Float getSliceThickness();

	/**
	 * Gets the time between frames in frame 0 and frame 1 of a multiple frame image, in seconds.
	 * If it is not set, ParameterNotSetException is thrown.
	 *
	 * @return the time, in seconds, between frames in frame 0 and frame 1.
	 * @throws com.velsavia.image.ParameterNotSetException if the inter-frame time is not explicitly encoded in the image.
	 */
	public float getTimeBetweenFrames()
			throws ParameterNotSetException;

	/**
	 * Returns the pulse sequence name for this series, or {@code null} if not set.
	 */
	public String getPulseSequence();

	/**
	 * Returns the scanning sequence for this series.
	 */
	public ScanningSequence getScanningSequence();

	/**
	 * Gets the sequence variant(s) for this series.
	 */
	public SequenceVariant getSequenceVariant();

	/**
	 * Gets the Frame of Reference UID for the series.
	 * This is used to label images associated with the same reference frame, so that related
	 * images can be co-registered spatially.
	 *
	 * @return the Frame of Reference UID for the series.
	 */
	public Uid getFrameOfReferenceUID();

	/**
	 * Gets the image position (corner of the slice) in patient coordinates.
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the image position of the slice in DICOM patient coordinates, or {@code null} if unknown.
	 */
	public Point3f getImagePositionPatient(int frame);

	/**
	 * Gets the image orientation in patient coordinates. The result is an array of 2 mutually perpendicular 3-component vectors,
	 * each of which points along the row (columns) and columns (rows) of slices in a series.
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the image orientation of the slice in DICOM patient coordinates, or {@code null} not set in the image.
	 */
	public Vector3f[] getImageOrientationPatient(int frame);

	/**
	 * Gets the pixel spacing in patient coordinates.
	 *
	 * @return a 2-element array, giving the pixel spacing, in mm, in the DICOM patient coordinate system.
	 * @throws com.velsavia.image.ParameterNotSetException if the pixel spacing is not set.
	 */
	public float[] getPixelSpacing()
			throws ParameterNotSetException;

	/**
	 * Gets the position of the patient.
	 *
	 * @return the position of the patient (e.g. HFS, FFS, HFP, FFP, etc.), or {@code null} if not set.
	 */
	public PatientPosition getPatientPosition();

	/**
	 * Gets any rescaling that is applied to the pixel intensities.
	 *
	 * @return an array of two floats, the first being the intercept and the second the slope. If no rescaling is specified, {@code null} is returned.
	 */
	public float[] getIntensityRescale();

	/**
	 * Returns the units of intensity rescaling that is applied to the pixel intensities.
	 * <p>
	 * If {@code null} is returned, it means that no rescaling should be applied.
	 */
	public RescaleUnits getRescaleUnits();

	/**
	 * Gets information associated with this image source.
	 *
	 * @param frame       the frame number (zero-relative).
	 * @param getGeometry if set, get geometric information (which might not be needed for a quick summary, for example)
	 * @return an InfoList object, containing metadata associated with the image.
	 */
	public InfoList getInfoList(int frame,
								boolean getGeometry);

	/**
	 * Returns the pixel data type of the image source.
	 *
	 * @return the pixel data type of the image source.
	 * @throws com.velsavia.image.InvalidImageException if the pixel data type could not be returned.
	 */
	public PixelDataType getPresentationPixelDataType()
			throws InvalidImageException;

	/**
	 * Gets the repetition time TR for this series.
	 *
	 * @return the repetition time, in ms, or {@code null} if not set.
	 */
	public Float getScanTR();

	/**
	 * Gets the inversion time TI for this series.
	 *
	 * @return the inversion time, in ms, or {@code null} if not set.
	 */
	public Float getScanTI();

	/**
	 * Gets the echo time TE for this series.
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the echo time, in ms, for the relevant frame, or {@code null} if not set.
	 */
	public Float getScanTE(int frame);

	/**
	 * Gets the saturation frequency offset in ppm for this frame.
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the saturation frequency offset, in ppm, for the relevant slice, or {@code null} if not set.
	 */
	public Float getSaturationFreqOffsetPPM(int frame);

	/**
	 * Gets the echo train length for this series.
	 *
	 * @return the echo train length, or {@code null} if not set.
	 */
	public Integer getEchoTrainLength();

	/**
	 * Gets the flip angle for this frame.
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the flip angle, in degrees, for the relevant slice, or {@code null} if not set.
	 */
	public Float getFlipAngle(int frame);

	/**
	 * Gets the b-value.
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the b-value, in seconds per square millimetre, or {@code null} if it cannot be found.
	 */
	public Float getSliceDWbValue(int frame);

	/**
	 * Gets the diffusion gradient vector (in PCS).
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the diffusion gradient vector (in PCS).
	 */
	public Vector3f getSliceDWGradientVector(int frame);

	/**
	 * Gets the full diffusion B matrix.
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the diffusion B matrix (in PCS), or {@code null} if it cannot be found.
	 */
	public float[] getSliceDWBMatrix(int frame);

	/**
	 * Gets the trigger delay in ms for this series.
	 *
	 * @param frame the frame number (zero-relative).
	 * @return the trigger delay, or {@code null} if not set.
	 */
	public Float getSliceTriggerDelayMS(int frame);

	/**
	 * Returns the colour mapping associated with this image source.
	 * <p>
	 * The colour mapping is defined by the type of colour mapping ({@link com.velsavia.image.ColourMap}), the LUT
	 * values and the range of values that is mapped into the dynamic range of that LUT.
	 *
	 * @return the colour mapping associated with this image source, for the first slice frame, or null, if not known.
	 */
	public ColourMapping getNativeColourMapping();

	/**
	 * Gets the source of the image.
	 *
	 * @return the source of the image, or {@code null} if not known.
	 */
	public String getSource();

	/**
	 * Returns the manufacturer of the scanner that made the image, or {@code null} if not recognised.
	 *
	 * @return the manufacturer of the scanner that made the image, or {@code null} if not recognised.
	 */
	public Manufacturer getManufacturer();

	/**
	 * Gets any ROIs associated with this ImageInfo.
	 *
	 * @return the ROIs associated with this ImageInfo (may be an empty List), or {@code null} if none can be found (maybe because an exception was thrown).
	 * @throws IOException if there was a problem reading the ROIs.
	 */
	public List<ROI> getROIs()
			throws IOException;
}

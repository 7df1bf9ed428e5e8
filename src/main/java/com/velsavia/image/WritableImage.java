package com.velsavia.image;

import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.BodyPart;

import java.io.IOException;
import java.util.Date;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An interface for writeable images.
 *
 * @see PixArray
 * @see ReadableImage
 */
public interface WritableImage extends ReadableImage
{
	/**
	 * Gets the image type name.
	 * <p>
	 * A description of the image type for error messages, etc. For example, DICOM or ANALYZE.
	 */
	public String getImageTypeName();

	/**
	 * Appends audit information to this image.
	 *
	 * @param date the date.
	 * @param info the information to append.
	 * @throws IOException if the image information cannot be changed
	 */
	public void appendAuditInfo(String date,
								String info)
		throws IOException;

	/**
	 * Sets a native colour mapping to be stored for this image.
	 * <p>
	 * Some image formats save the colour information as part of the image (e.g. INTERFILE).
	 *
	 * @param colourMapping the colour mapping (e.g. colour lookup table).
	 * @throws IOException if the image information cannot be changed
	 */
	public void setNativeColourMapping(ColourMapping colourMapping)
		throws IOException;

	/**
	 * Sets the title of the image.
	 *
	 * @param title the title
	 * @throws IOException if the image information cannot be changed
	 */
	public void setTitle(String title)
		throws IOException;

	/**
	 * Appends to the title of the image.
	 *
	 * @param stringToAppend the string to append to the title.
	 * @throws IOException if the image information cannot be changed
	 */
	public default void appendToTitle(String stringToAppend) throws IOException
	{
		// A null title means the appended text becomes the whole title. Otherwise a single space
		// separates them, so "T1" and "masked" give "T1 masked". An image whose information cannot
		// be changed throws IOException from setTitle.
		String title = this.getTitle();
		if (title != null)
			this.setTitle(title + " " + stringToAppend);
		else
			this.setTitle(stringToAppend);
	}

	/**
	 * Sets the image modality.
	 *
	 * @param modality the modality.
	 * @see com.velsavia.dicom.Modality
	 * @throws IOException if the image information cannot be changed
	 */
	public void setModality(Modality modality)
		throws IOException;

	/**
	 * Sets the anatomical area imaged (e.g. "CHEST", "HEAD", "BOWEL", etc).
	 *
	 * @param bodyPart the area imaged.
	 * @see com.velsavia.dicom.BodyPart
	 * @throws IOException if the image information cannot be changed
	 */
	public void setBodyPart(BodyPart bodyPart)
		throws IOException;

	/**
	 * Sets the laterality.
	 *
	 * @param laterality the laterality.
	 * @see com.velsavia.dicom.Laterality
	 * @throws IOException if the image information cannot be changed
	 */
	public void setLaterality(Laterality laterality)
		throws IOException;

	/**
	 * Sets the pulse sequence that was used to obtain the image.
	 *
	 * @param pulseSequence the pulse sequence description (e.g. GRE)
	 * @throws IOException if the image information cannot be changed
	 */
	public void setPulseSequence(final String pulseSequence)
		throws IOException;

	/**
	 * Sets the Scanning Sequence for this image series.
	 *
	 * @param scanningSequence the scanning sequence.
	 * @see ScanningSequence
	 * @throws IOException if the image information cannot be changed
	 */
	public void setScanningSequence(final ScanningSequence scanningSequence)
		throws IOException;

	/**
	 * Sets the Sequence Variant for this image series.
	 *
	 * @param sequenceVariant the sequence variant.
	 * @see SequenceVariant
	 * @throws IOException if the image information cannot be changed
	 */
	public void setSequenceVariant(final SequenceVariant sequenceVariant)
		throws IOException;

	/**
	 * Sets the flip angle for the application of the RF pulse (degrees).
	 *
	 * @param flipAngle the flip angle for the application of the RF pulse.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setFlipAngle(final Float flipAngle)
		throws IOException;

	/**
	 * Sets the image repetition time in milliseconds.
	 *
	 * @param tr the image repetition time (ms).
	 * @throws IOException if the image information cannot be changed
	 */
	public void setScanTR(Float tr)
		throws IOException;

	/**
	 * Sets the inversion time in milliseconds.
	 *
	 * @param ti the inversion time (ms).
	 * @throws IOException if the image information cannot be changed
	 */
	public void setScanTI(Float ti)
		throws IOException;

	/**
	 * Sets the echo time in milliseconds.
	 *
	 * @param te the echo time (ms).
	 * @throws IOException if the image information cannot be changed
	 */
	public void setScanTE(Float te)
		throws IOException;

	/**
	 * Sets the echo time in milliseconds for a given echo number.
	 *
	 * @param te       the echo time (ms).
	 * @param echoNumb the echo number, starting at 0.
	 * @throws IOException              if the image information cannot be changed
	 */
	public void setScanTE(Float te,
						  int echoNumb)
		throws IOException;

	/**
	 * Set the saturation frequency offset in parts per million.
	 *
	 * @param offsetPPM the saturation frequency offset in PPM, or <code>null</code> if no saturation is applied.
	 * @throws IOException              if the image information cannot be changed
	 */
	public void setSaturationFreqOffsetPPM(Float offsetPPM)
		throws IOException;

	/**
	 * Set the saturation frequency offset in parts per million for given saturation band
	 * (applies when multiple saturation bands are used).
	 *
	 * @param offsetPPM          the saturation frequency offset in PPM, or <code>null</code> if no saturation is applied.
	 * @param saturationBandNumb the saturation band number, from 0.
	 * @throws IOException              if the image information cannot be changed
	 */
	public void setSaturationFreqOffsetPPM(Float offsetPPM, int saturationBandNumb)
		throws IOException;

	/**
	 * Sets the Echo Train Length for this image.
	 *
	 * @param echoTrainLength echo train length.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setEchoTrainLength(final Integer echoTrainLength)
		throws IOException;

	/**
	 * Sets the b value for a slice.
	 *
	 * @param bValue the B diffusion value (s/mm<sup>2</sup>)
	 * @param slice  the slice number.
	 */
	public void setSliceDWbValue(float bValue,
								 int slice)
		throws IOException;

	/**
	 * Sets the b value for a frame.
	 *
	 * @param bValue the B diffusion value (s/mm<sup>2</sup>)
	 * @param frame  the frame number.
	 */
	public void setFrameDWbValue(float bValue,
								 int frame)
		throws IOException;

	/**
	 * Sets the diffusion gradient vector for a slice.
	 *
	 * @param vector the gradient vector.
	 * @param slice  the slice number.
	 */
	public void setSliceDWGradientVector(Vector3f vector,
										 int slice)
		throws IOException;

	/**
	 * Sets the diffusion gradient vector for a frame.
	 *
	 * @param vector the gradient vector.
	 * @param frame  the frame number.
	 */
	public void setFrameDWGradientVector(Vector3f vector,
										 int frame)
		throws IOException;

	/**
	 * Sets the b matrix for a slice.
	 *
	 * @param matrix the b matrix values (s/mm<sup>2</sup>).
	 * @param slice  the slice number.
	 */
	public void setSliceDWBMatrix(float[] matrix,
								  int slice)
		throws IOException;

	/**
	 * Sets the b matrix for a frame.
	 *
	 * @param matrix the b matrix values (s/mm<sup>2</sup>).
	 * @param frame  the frame number.
	 */
	public void setFrameDWBMatrix(float[] matrix,
								  int frame)
		throws IOException;

	/**
	 * Sets the trigger delay time for a slice.
	 *
	 * @param delayMS the trigger delay, in milliseconds.
	 * @param slice   the slice number.
	 */
	public void setSliceTriggerDelayMS(float delayMS,
									   int slice)
		throws IOException;

	/**
	 * Sets the trigger delay time for a frame.
	 *
	 * @param delayMS the trigger delay, in milliseconds.
	 * @param frame   the frame number.
	 */
	public void setFrameTriggerDelayMS(float delayMS,
									   int frame)
		throws IOException;

	/**
	 * Sets the patient name.
	 *
	 * @param name the patient's name.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setPatientName(String name)
		throws IOException;

	/**
	 * Sets the patient ID.
	 *
	 * @param patientID the patient ID.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setPatientID(String patientID)
		throws IOException;

	/**
	 * Sets the patient's date of birth.
	 *
	 * @param date the date of birth.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setPatientDoB(Date date)
		throws IOException;

	/**
	 * Sets the patient's sex.
	 *
	 * @param sex the sex of the patient.
	 * @throws IOException if the image information cannot be changed
	 * @see PatientSex
	 */
	public void setPatientSex(PatientSex sex)
		throws IOException;

	/**
	 * Sets the date of the scan.
	 *
	 * @param date the date of the scan.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setScanDate(Date date)
		throws IOException;

	/**
	 * Sets the patient position during the scan.
	 *
	 * @param patientPosition the patient position.
	 * @see PatientPosition
	 * @throws IOException if the image information cannot be changed
	 */
	public void setPatientPosition(final PatientPosition patientPosition)
		throws IOException;

	/**
	 * Sets the study ID.
	 *
	 * @param studyID the ID of the study from which this image derives.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setStudyID(final String studyID)
		throws IOException;

	/**
	 * Sets the Study Instance UID.
	 *
	 * @param studyInstanceUID the Study Instance UID from which this image derives.
	 */
	public void setStudyInstanceUID(final Uid studyInstanceUID);

	/**
	 * Sets the series number for this image.
	 *
	 * @param number the series number.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setSeriesNumber(Integer number)
		throws IOException;

	/**
	 * Sets the Series Instance UID.
	 *
	 * @param seriesInstanceUID the Series Instance UID of this series.
	 */
	public void setSeriesInstanceUID(final Uid seriesInstanceUID);

	/**
	 * Sets the series description.
	 *
	 * @param seriesDescription the text description of the series.
	 * @throws IOException if the image information cannot be changed
	 */
	public void setSeriesDescription(final String seriesDescription)
		throws IOException;

	/**
	 * Finds out whether this image supports intensity rescaling.
	 *
	 * @return <code>true</code> if intensity rescaling is supported; <code>false</code> if not.
	 */
	public boolean supportsIntensityRescaling();

	/**
	 * Sets the intensity rescale parameters.
	 *
	 * @param rescaleSlope     the rescale slope.
	 * @param rescaleIntercept the rescale intercept.
	 * @throws InvalidImageException    if the rescale parameters cannot be used with this image.
	 * @throws IOException              if the rescale parameters cannot be used with this image.
	 */
	public void setIntensityRescale(float rescaleSlope,
									float rescaleIntercept)
		throws InvalidImageException, IOException;

	/**
	 * Sets the intensity rescale parameters.
	 *
	 * @param rescale an array containing the rescale parameters.
	 * @throws InvalidImageException    if the rescale parameters cannot be used with this image.
	 * @throws IOException              if the rescale parameters cannot be used with this image.
	 */
	public void setIntensityRescale(float[] rescale)
		throws InvalidImageException, IOException;

	/**
	 * Sets the rescale units for this image.
	 *
	 * @param rescaleUnits the rescale units.
	 * @throws IOException if the rescale units cannot be used with this image.
	 * @see com.velsavia.dicom.RescaleUnits
	 */
	public void setRescaleUnits(final RescaleUnits rescaleUnits)
		throws IOException;

	/**
	 * Sets the Frame Of Reference UID.
	 *
	 * @param frameOfReferenceUID the Frame Of Reference UID of this series.
	 */
	public void setFrameOfReferenceUID(final Uid frameOfReferenceUID);

	/**
	 * Puts a slice to this image.
	 *
	 * @param slice    the slice to add.
	 * @param sliceNum the slice to add to, starting at 0.
	 */
	public void putSlice(Object slice,
						 int sliceNum);

	/**
	 * Puts pixels to this image.
	 *
	 * @param pix       the pixels to add.
	 * @param overwrite overwrite flag.
	 */
	public void putPix(Object pix,
					   boolean overwrite);

	/**
	 * Puts a pixel in this image.
	 *
	 * @param pix   the pixel to add.
	 * @param coord the coordinates of the pixel.
	 * @throws IOException                    if a pixel is being written after the header and there is a
	 *                                        problem writing in random access mode.
	 */
	public void putPix(Object pix,
					   int[] coord)
		throws IOException;

	/**
	 * Puts pixels to this image.
	 *
	 * @param pix       the pixels to add.
	 * @param coord     the coordinates of the pixels.
	 * @param overwrite the extent of the pixels.
	 */
	public void putPix(Object pix,
					   int[] coord,
					   int[] overwrite);

	/**
	 * Set the pixel spacing.
	 *
	 * @param pixelSpacing an array containing the pixel sizes (in millimetres).
	 * @throws IOException if there is a problem accessing the image data
	 */
	public void setPixelSpacing(Float[] pixelSpacing)
		throws IOException;

	/**
	 * Set the slice thickness.
	 *
	 * @param sliceThickness the desired slice thickness (in millimetres).
	 * @throws IOException if the slice thickness is unable to be set.
	 */
	public void setSliceThickness(final Float sliceThickness)
		throws IOException;

	/**
	 * Sets the slice orientation and position parameters of this image.
	 *
	 * @param orientation        the vectors defining the orientation of the slice rows and columns.
	 * @param startSlicePosition the position of the first voxel in the first slice in millimetres.
	 * @param orientByPosition   the flag indicating whether the image slices were ordered by their position.
	 * @throws IOException if the image orientation parameters cannot be written
	 */
	public void setImageOrientationPositionPatient(final Vector3f[] orientation,
												   final Point3f startSlicePosition,
												   final boolean orientByPosition)
		throws IOException;

	/**
	 * Sets the Image Orientation (Patient) for a particular frame.
	 *
	 * @param orientation the vectors defining the orientation of the slice rows and columns.
	 * @param frame       the specified frame number, starting at zero.
	 */
	public void setImageOrientationPatient(final Vector3f[] orientation,
										   final int frame)
		throws IOException;

	/**
	 * Sets the Image Position (Patient) for a particular frame.
	 *
	 * @param startSlicePosition the position of the first voxel in millimetres.
	 * @param frame              the specified frame number, starting at zero.
	 */
	public void setImagePositionPatient(final Point3f startSlicePosition,
										final int frame)
		throws IOException;

	/**
	 * Sets minimum and maximum pixel intensities in the image.
	 *
	 * @param min the minimum intensity.
	 * @param max the maximum intensity.
	 * @throws InvalidImageException if the min or max intensity are not valid.
	 */
	public void setMinMax(int min,
						  int max)
		throws InvalidImageException;

	/**
	 * Set a suggested filename for when the image is written.
	 *
	 * @param filename the filename to use.
	 */
	public void setSuggestedFileName(String filename);

	/**
	 * Writes this image to a file or files.
	 *
	 * @param path   the pathname of the file to write.
	 * @return the result of the write as a String.
	 * @throws InvalidImageException         if there are problems with the attributes of the image.
	 * @throws IOException                   if there is a problem writing to the file.
	 */
	public String write(String path)
		throws InvalidImageException, IOException;

	/**
	 * Gets a copy of this image.
	 */
	@Override
	public WritableImage getCopy();

	/**
	 * Anonymise the attributes of this image by replacing them with the supplied values.
	 *
	 * @param anonymousPatientName the patient name to replace the real patient name with.
	 * @param anonymousPatientID   the patient ID to replace the real patient ID with.
	 * @param anonymousPatientDoB  the patient Date of Birth to replace the real patient Date of Birth with.
	 * @param replacePatientDoB    if <code>true</code>, replace the patient Date of Birth attribute.
	 * @param anonInstitution      the name of the anonymised institution to replace the real one with.
	 * @param studyDescription     the description to use for the study.
	 * @param seriesDescription    the description to use for the series.
	 * @param removeStudyDates     if <tt>true</tt>, remove the study dates.
	 * @param anonInstanceCreator  the anonymised instance creator.
	 * @param anonManufacturer     the manufacturer's name to replace the real one with.
	 * @param comments             the image comments to replace with.
	 * @param deviceSerialNumber   the device serial number to use in place of the real one.
	 * @param refPhysician         the anonymised name of the referring physician.
	 * @param accessionNo          the anonymised accession number to use.
	 * @param otherReplacement     a further replacement value.
	 * @param removePrivate        if <code>true</code> remove private attributes.
	 * @throws IOException if there is a problem replacing the image attributes.
	 */
	public void anonymise(final String anonymousPatientName,
						  final String anonymousPatientID,
						  final Date anonymousPatientDoB,
						  final boolean replacePatientDoB,
						  final String anonInstitution,
						  final String studyDescription,
						  final String seriesDescription,
						  final boolean removeStudyDates,
						  final String anonInstanceCreator,
						  final String anonManufacturer,
						  final String comments,
						  final String deviceSerialNumber,
						  final String refPhysician,
						  final String accessionNo,
						  final String otherReplacement,
						  final boolean removePrivate)
		throws IOException;

} // interface WritableImage

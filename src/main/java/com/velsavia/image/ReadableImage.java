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
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.multisliceimage.roi.ROI;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * An interface for readable images: the pixels of the image, its dimensions and pixel sizes, and
 * the information (patient, scan, geometry) that goes with it.
 * <p>
 * Pixel indices are given with the most significant dimension first, so for a 4-D image the
 * indices are [frame, slice, row, column].
 *
 * @see PixArray
 * @see WritableImage
 */
public interface ReadableImage extends AutoCloseable
{
	/**
	 * Gets the minimum presentation pixel value of this image.
	 *
	 * @return the minimum pixel value, or null if it cannot be found.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Double getMin()
		throws InvalidImageException;

	/**
	 * Gets the maximum presentation pixel value of this image.
	 *
	 * @return the maximum pixel value, or null if it cannot be found.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Double getMax()
		throws InvalidImageException;

	/**
	 * Gets all the pixels of this image, with intensity rescaling applied.
	 *
	 * @return the pixels, as a 1-D array of the presentation pixel data type.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Object getPix()
		throws InvalidImageException;

	/**
	 * Gets all the pixels of this image, with intensity rescaling applied.
	 *
	 * @param radiological if true, the pixels are returned in radiological convention.
	 * @return the pixels, as a 1-D array of the presentation pixel data type.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Object getPix(boolean radiological)
		throws InvalidImageException;

	/**
	 * Gets all the pixels of this image as they are stored, without intensity rescaling.
	 *
	 * @return the pixels, as a 1-D array of the stored pixel data type.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Object getStoredPix()
		throws InvalidImageException;

	/**
	 * Gets a range of pixels from this image, with intensity rescaling applied.
	 *
	 * @param low  the indices of the first pixel of the range.
	 * @param high the indices of the last pixel of the range.
	 * @return the pixels, as a 1-D array of the presentation pixel data type.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Object getPix(int[] low,
						 int[] high)
		throws InvalidImageException;

	/**
	 * Gets a range of pixels from this image, with intensity rescaling applied.
	 *
	 * @param pix  an array to put the pixels in, or null to allocate a new one.
	 * @param low  the indices of the first pixel of the range.
	 * @param high the indices of the last pixel of the range.
	 * @return the pixels, as a 1-D array of the presentation pixel data type.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Object getPix(Object pix,
						 int[] low,
						 int[] high)
		throws InvalidImageException;

	/**
	 * Gets one pixel from this image, with intensity rescaling applied.
	 *
	 * @param index the indices of the pixel.
	 * @return the pixel value, as an array of length 1 (or the number of components of the
	 *         pixel) of the presentation pixel data type.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Object getPix(int[] index)
		throws InvalidImageException;

	/**
	 * Gets a slice of pixels from this image, with intensity rescaling applied.
	 *
	 * @param slice the slice number, counted over all frames (0 = first).
	 * @return the pixels of the slice, as a 1-D array of the presentation pixel data type.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Object getSlice(int slice)
		throws InvalidImageException;

	/**
	 * Gets a slice of pixels from this image, with intensity rescaling applied.
	 *
	 * @param pix   an array to put the pixels in, or null to allocate a new one.
	 * @param slice the slice number, counted over all frames (0 = first).
	 * @return the pixels of the slice, as a 1-D array of the presentation pixel data type.
	 * @throws InvalidImageException if the pixels cannot be read.
	 */
	public Object getSlice(Object pix,
						   int slice)
		throws InvalidImageException;

	/**
	 * Gets the pixel data type of the pixels returned by the getPix methods: the stored type, or
	 * FLOAT where the intensity rescale turns integer stored values into non-integer values.
	 */
	public PixelDataType getPresentationPixelDataType();

	/**
	 * Gets the pixel data type in which the pixels are stored.
	 */
	public PixelDataType getStoredPixelDataType();

	/**
	 * Gets the number of dimensions of this image.
	 */
	public int getNDim();

	/**
	 * Gets the dimensions of this image, most significant first.
	 */
	public int[] getDims();

	/**
	 * Gets the number of columns of this image.
	 */
	public int getNCols();

	/**
	 * Gets the number of rows of this image.
	 */
	public int getNRows();

	/**
	 * Gets the number of slices in each frame of this image.
	 */
	public int getNSlices();

	/**
	 * Gets the number of frames of this image.
	 */
	public int getNFrames();

	/**
	 * Gets the total number of slices of this image, over all frames.
	 */
	public int getTotalNSlices();

	/**
	 * Gets the pixel X dimension in mm.
	 *
	 * @throws ParameterNotSetException if the pixel size is not known.
	 */
	public float getPixelXSize()
		throws ParameterNotSetException;

	/**
	 * Gets the pixel Y dimension in mm.
	 *
	 * @throws ParameterNotSetException if the pixel size is not known.
	 */
	public float getPixelYSize()
		throws ParameterNotSetException;

	/**
	 * Gets the pixel Z dimension (the slice spacing) in mm.
	 *
	 * @throws ParameterNotSetException if the pixel size is not known.
	 */
	public float getPixelZSize()
		throws ParameterNotSetException;

	/**
	 * Gets the time between frames, in seconds.
	 *
	 * @throws ParameterNotSetException if the time between frames is not known.
	 */
	public float getTimeBetweenFrames()
		throws ParameterNotSetException;

	/**
	 * Gets the slice thickness in mm, or null if not known.
	 */
	public Float getSliceThickness();

	/**
	 * Gets the title of this image.
	 */
	public String getTitle();

	/**
	 * Gets the patient name, or null if not known.
	 */
	public String getPatientName();

	/**
	 * Gets the patient ID, or null if not known.
	 */
	public String getPatientID();

	/**
	 * Gets the patient's date of birth, or null if not known.
	 */
	public Date getPatientDoB();

	/**
	 * Gets the patient's sex, or null if not known.
	 */
	public PatientSex getPatientSex();

	/**
	 * Gets the study ID, or null if not known.
	 */
	public String getStudyID();

	/**
	 * Gets the date of the scan, or null if not known.
	 */
	public Date getScanDate();

	/**
	 * Gets the anatomical plane that the slices of this image lie most nearly in.
	 */
	public MostLikePlane getMostLikePlane();

	/**
	 * Gets the Image Position (Patient) of the first slice: the position of the centre of the
	 * first pixel, in the patient coordinate system (mm).
	 */
	public Point3f getImagePositionPatient();

	/**
	 * Gets the Image Position (Patient) of a slice.
	 *
	 * @param slice the slice number (0 = first).
	 */
	public Point3f getImagePositionPatient(int slice);

	/**
	 * Gets the Image Orientation (Patient) of the first slice: the direction cosines of the
	 * rows and the columns.
	 */
	public Vector3f[] getImageOrientationPatient();

	/**
	 * Gets the Image Orientation (Patient) of a slice.
	 *
	 * @param slice the slice number (0 = first).
	 */
	public Vector3f[] getImageOrientationPatient(int slice);

	/**
	 * Gets the affine transform from the pixel coordinates of the image volume to patient
	 * coordinates (mm).
	 * <p>
	 * Pixel coordinates are (column, row, slice), with the first pixel spanning 0 to 1 in each
	 * direction, so that its centre is at (0.5, 0.5, 0.5).
	 *
	 * @return the affine transform.
	 * @throws InvalidImageException if the position or orientation of the image is not known.
	 */
	public default AffineTransform3D getAffineTransform()
		throws InvalidImageException
	{
		return this.getAffineTransform((Integer)null);
	}

	/**
	 * Gets the affine transform from pixel coordinates to patient coordinates (mm), either of
	 * one slice or of the image volume.
	 * <p>
	 * Pixel coordinates are (column, row, slice), with the first pixel spanning 0 to 1 in each
	 * direction, so that its centre is at (0.5, 0.5, 0.5). For one slice, slice coordinates
	 * 0 to 1 span the slice, centred on its Image Position (Patient); for the volume, the slice
	 * direction is from the position of the first slice to that of the second (or along the
	 * slice normal by the pixel Z size if there is only one slice).
	 *
	 * @param slice the slice number (0 = first), or null for the transform of the image volume.
	 * @return the affine transform.
	 * @throws InvalidImageException if the position or orientation of the image is not known.
	 */
	public default AffineTransform3D getAffineTransform(final Integer slice)
		throws InvalidImageException
	{
		final int firstSlice = (slice == null) ? 0 : slice;
		final Point3f position = this.getImagePositionPatient(firstSlice);
		final Vector3f[] orientation = this.getImageOrientationPatient(firstSlice);
		if (position == null)
			throw new InvalidImageException("image position (patient) is not known");
		if (orientation == null || orientation.length < 2 || orientation[0] == null || orientation[1] == null)
			throw new InvalidImageException("image orientation (patient) is not known");

		float dx = 1.0f;
		float dy = 1.0f;
		float dz = 1.0f;
		try
		{
			dx = this.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{
			// unknown pixel sizes are taken as 1 mm
		}
		try
		{
			dy = this.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{
		}
		try
		{
			dz = this.getPixelZSize();
		}
		catch (ParameterNotSetException e)
		{
		}

		final Vector3f columnStep = new Vector3f(orientation[0]); // along a row: increasing column
		columnStep.normalize();
		columnStep.scale(dx);
		final Vector3f rowStep = new Vector3f(orientation[1]);    // along a column: increasing row
		rowStep.normalize();
		rowStep.scale(dy);
		Vector3f sliceStep = null;
		if (slice == null && this.getNSlices() > 1)
		{
			final Point3f nextPosition = this.getImagePositionPatient(1);
			if (nextPosition != null && !nextPosition.equals(position))
			{
				sliceStep = new Vector3f(nextPosition);
				sliceStep.sub(position);
			}
		}
		if (sliceStep == null) // along the slice normal
		{
			sliceStep = new Vector3f();
			sliceStep.cross(orientation[0], orientation[1]);
			sliceStep.normalize();
			sliceStep.scale(dz);
		}

		// the Image Position (Patient) is the centre of the first pixel, at pixel coordinates
		// (0.5, 0.5, 0.5)
		final float[] matrix = new float[12];
		matrix[0] = columnStep.x;
		matrix[1] = rowStep.x;
		matrix[2] = sliceStep.x;
		matrix[3] = position.x - 0.5f * (columnStep.x + rowStep.x + sliceStep.x);
		matrix[4] = columnStep.y;
		matrix[5] = rowStep.y;
		matrix[6] = sliceStep.y;
		matrix[7] = position.y - 0.5f * (columnStep.y + rowStep.y + sliceStep.y);
		matrix[8] = columnStep.z;
		matrix[9] = rowStep.z;
		matrix[10] = sliceStep.z;
		matrix[11] = position.z - 0.5f * (columnStep.z + rowStep.z + sliceStep.z);
		return new AffineTransform3D(matrix);
	}

	/**
	 * Gets the patient position, or null if not known.
	 */
	public PatientPosition getPatientPosition();

	/**
	 * Gets the image modality.
	 */
	public Modality getModality();

	/**
	 * Gets the anatomical area imaged, or null if not known.
	 */
	public BodyPart getBodyPart();

	/**
	 * Gets the laterality of the body part imaged.
	 */
	public Laterality getLaterality();

	/**
	 * Gets the pulse sequence that was used to obtain the image, or null if not known.
	 */
	public String getPulseSequence();

	/**
	 * Gets the scanning sequence, or null if not known.
	 */
	public ScanningSequence getScanningSequence();

	/**
	 * Gets the sequence variant, or null if not known.
	 */
	public SequenceVariant getSequenceVariant();

	/**
	 * Gets the series number, or null if not known.
	 */
	public Integer getSeriesNumber();

	/**
	 * Gets the series description, or null if not known.
	 */
	public String getSeriesDescription();

	/**
	 * Gets the repetition time (ms), or null if not known.
	 */
	public Float getScanTR();

	/**
	 * Gets the echo time (ms), or null if not known.
	 */
	public Float getScanTE();

	/**
	 * Gets the echo time (ms) of a slice, or null if not known.
	 *
	 * @param slice the slice number (0 = first).
	 */
	public Float getScanTE(int slice);

	/**
	 * Gets the saturation pulse frequency offset (ppm), or null if not known.
	 */
	public Float getSaturationFreqOffsetPPM();

	/**
	 * Gets the saturation pulse frequency offset (ppm) of a slice, or null if not known.
	 *
	 * @param slice the slice number (0 = first).
	 */
	public Float getSaturationFreqOffsetPPM(int slice);

	/**
	 * Gets the inversion time (ms), or null if not known.
	 */
	public Float getScanTI();

	/**
	 * Gets the echo train length, or null if not known.
	 */
	public Integer getEchoTrainLength();

	/**
	 * Gets the flip angle (degrees), or null if not known.
	 */
	public Float getFlipAngle();

	/**
	 * Gets the diffusion-weighting b-value of a slice, or null if not known.
	 *
	 * @param slice the slice number (0 = first).
	 */
	public Float getSliceDWbValue(int slice);

	/**
	 * Gets the diffusion-weighting b-value of a frame, or null if not known.
	 *
	 * @param frame the frame number (0 = first).
	 */
	public Float getFrameDWbValue(int frame);

	/**
	 * Gets the diffusion-weighting gradient direction of a slice, or null if not known.
	 *
	 * @param slice the slice number (0 = first).
	 */
	public Vector3f getSliceDWGradientVector(int slice);

	/**
	 * Gets the diffusion-weighting gradient direction of a frame, or null if not known.
	 *
	 * @param frame the frame number (0 = first).
	 */
	public Vector3f getFrameDWGradientVector(int frame);

	/**
	 * Gets the diffusion-weighting b-matrix of a slice, or null if not known.
	 *
	 * @param slice the slice number (0 = first).
	 */
	public float[] getSliceDWBMatrix(int slice);

	/**
	 * Gets the diffusion-weighting b-matrix of a frame, or null if not known.
	 *
	 * @param frame the frame number (0 = first).
	 */
	public float[] getFrameDWBMatrix(int frame);

	/**
	 * Gets the trigger delay (ms) of a slice, or null if not known.
	 *
	 * @param slice the slice number (0 = first).
	 */
	public Float getSliceTriggerDelayMS(int slice);

	/**
	 * Gets the trigger delay (ms) of a frame, or null if not known.
	 *
	 * @param frame the frame number (0 = first).
	 */
	public Float getFrameTriggerDelayMS(int frame);

	/**
	 * Gets the units of the rescaled (presentation) intensities.
	 */
	public RescaleUnits getRescaleUnits();

	/**
	 * Gets the intensity rescale as {slope, intercept}: presentation value = stored value ×
	 * slope + intercept.
	 */
	public float[] getIntensityRescale();

	/**
	 * Gets the Frame of Reference UID, or null if not known.
	 */
	public Uid getFrameOfReferenceUID();

	/**
	 * Gets the native colour mapping stored with this image, or null if there is none.
	 *
	 * @throws InvalidColourMappingException if the stored colour mapping is not valid.
	 */
	public ColourMapping getNativeColourMapping()
		throws InvalidColourMappingException;

	/**
	 * Gets the ROIs stored with this image, or null if there are none.
	 *
	 * @throws IOException if the ROIs cannot be read.
	 */
	public List<ROI> getROIs()
		throws IOException;

	/**
	 * Gets the file name suggested for saving this image, or null if none.
	 */
	public String getSuggestedFileName();

	/**
	 * Gets a short textual description of this image.
	 */
	public String getDescription();

	/**
	 * Gets a short textual description of a slice of this image.
	 *
	 * @param slice the slice to describe.
	 */
	public String getDescription(int slice);

	/**
	 * Gets a short textual description of this image, formatted in HTML.
	 */
	public String getHTMLDescription();

	/**
	 * Gets a short textual description of a slice of this image, formatted in HTML.
	 *
	 * @param slice the slice to describe.
	 */
	public String getHTMLDescription(int slice);

	/**
	 * Gets the native header of this image as text.
	 */
	public String getNativeHeader();

	/**
	 * Releases the pixel data of this image. After this, isOpen returns false.
	 */
	public void disposeImageData();

	/**
	 * Returns true if the pixel data of this image are available.
	 */
	public boolean isOpen();

	/**
	 * Gets a copy of this image.
	 *
	 * @throws IOException if the copy cannot be made.
	 */
	public ReadableImage getCopy()
		throws IOException;

	/**
	 * Closes this image, releasing any file that it holds open.
	 *
	 * @throws InvalidImageException if the image could not be finished off (e.g. its header written).
	 * @throws IOException           if the files of the image could not be closed.
	 */
	@Override
	public void close()
		throws InvalidImageException, IOException;

}

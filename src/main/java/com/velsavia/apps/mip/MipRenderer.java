package com.velsavia.apps.mip;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.MatrixUtils;
import com.velsavia.util.BitSet;

import java.awt.image.BufferedImage;

import org.jogamp.vecmath.Vector3f;

/**
 * Class to render a maximum-intensity projection (MIP) view of a 3D image
 * stack.
 */
class MipRenderer
{
	/**
	 * Number of columns.
	 */
	private final int nCols;

	/**
	 * Number of rows.
	 */
	final int nRows;

	/**
	 * Number of slices.
	 */
	final int nSlices;

	/**
	 * Size of a pixel in the X direction (physical units).
	 */
	final float pixelXSize;

	/**
	 * Size of a pixel in the Y direction (physical units).
	 */
	final float pixelYSize;

	/**
	 * Size of a pixel in the Z direction (physical units).
	 */
	final float pixelZSize;
	
	/**
	* Minimum intensity value in the image
	*/
	private final float minValue;
	
	/**
	 * Maximum intensity value in the image
	 */
	private final float maxValue;
	
	/**
	 * The physical width (in physical units).
	 */
	final float physicalWidth;
	
	/**
	 * The physical height (in physical units).
	 */
	final float physicalHeight;
	
	/**
	 * The physical depth (in physical units).
	 */
	final float physicalDepth;

	/**
	 * Orientation vectors.
	 */
	private final Vector3f[] orientation;

	/**
	 * The maximum-intensity projection (MIP) renderer thread. Used to limit the rendering
	 * to one thread at a time.
	 */
	private ProjectionThread renderThread = null;

	/**
	 * Maximum number of pixels in a MIP image.
	 */
	final static int maxPixelCount = 64 * 1024; // 256x256 pixels

	/**
	 * Maximum number of samples through the ray.
	 */
	final static int maxDepth = 128;

	/**
	 * Interpolator for the data volume.
	 */
	private VolumeInterpolator interpolator;

	/**
	 * Nearest-neighbour interpolator for the front shutter
	 */
	private VolumeInterpolator frontShutterInterpolator;

	/**
	 * Nearest-neighbour interpolator for the top shutter
	 */
	private VolumeInterpolator topShutterInterpolator;

	/**
	 * Create a renderer.
	 *
	 * @param volume the image volume to render.
	 * @param type type of interpolation to perform.
	 * @throws InvalidImageException if the image has colour or complex pixels.
	 */
	MipRenderer(ReadableImage volume, InterpolationType type) throws InvalidImageException, InstantiationException
	{
		// Only scalar intensities can be projected, so colour and complex images are rejected
		// before any pixel data is read.
		PixelDataType presentationDataType = volume.getPresentationPixelDataType();
		if (presentationDataType.isColourType()
			|| presentationDataType.isComplex())
			throw new InvalidImageException("MIP cannot handle " +
													presentationDataType +
													" images");
		nCols = volume.getNCols();
		nRows = volume.getNRows();
		nSlices = volume.getTotalNSlices();
		// A pixel size the image does not record defaults to 1, so physical sizes then equal voxel
		// counts.
		float tmpPixXSize = (float) 1.0;
		try
		{
			tmpPixXSize = volume.getPixelXSize();
		}
		catch (ParameterNotSetException ex) { /* do nothing */ }
		pixelXSize = tmpPixXSize;
		float tmpPixYSize = (float) 1.0;
		try
		{
			tmpPixYSize = volume.getPixelYSize();
		}
		catch (ParameterNotSetException ex) { /* do nothing */ }
		pixelYSize = tmpPixYSize;
		float tmpPixZSize = (float) 1.0;
		try
		{
			tmpPixZSize = volume.getPixelZSize();
		}
		catch (ParameterNotSetException ex) { /* do nothing */ }
		pixelZSize = tmpPixZSize;

		// image min & max
		Object pixelArray = volume.getPix(true);
		// The minimum and maximum over the whole volume fix the two ends of the colour scale that
		// sampleRay maps onto.
		double[] minMax = presentationDataType.getMinMax(pixelArray);
		this.minValue = (float)minMax[0];
		this.maxValue = (float)minMax[1];
		
		// The fixed boundary makes samples outside the volume read as 0.
		this.interpolator = VolumeInterpolator.getInstance(pixelArray,
														   presentationDataType,
														   this.nCols,
														   this.nRows,
														   this.nSlices,
														   this.pixelXSize,
														   this.pixelYSize,
														   this.pixelZSize,
														   BoundaryCondition.FIXED,
														   (float) 0.0,
														   type);
		// Physical extents decide the rendered image size. For example, 256 columns of 0.5 units
		// give a width of 128.
		this.physicalWidth = nCols * pixelXSize;
		this.physicalHeight = nRows * pixelYSize;
		this.physicalDepth = nSlices * pixelZSize;

		this.orientation = volume.getImageOrientationPatient();
		
		// flip each orientation vector so that it points along the expected axis for the plane
		if (this.orientation != null)
		{
			// Each vector's sign is flipped where needed so it points along the axis expected for
			// its most-like plane. For coronal and sagittal, the row vector points along negative
			// Z. Only signs change here, and unit length is set afterwards. Other planes keep
			// their signs.
			MostLikePlane plane = MostLikePlane.getInstance(this.orientation);
			switch (plane)
			{
				case AXIAL:
					if (this.orientation[0].dot(new Vector3f(1.0F, 0.0F, 0.0F)) < 0.0F)
						this.orientation[0].scale(-1.0F);
					if (this.orientation[1].dot(new Vector3f(0.0F, 1.0F, 0.0F)) < 0.0F)
						this.orientation[1].scale(-1.0F);
					if (this.orientation[2].dot(new Vector3f(0.0F, 0.0F, 1.0F)) < 0.0F)
						this.orientation[2].scale(-1.0F);
					break;

				case CORONAL:
					if (this.orientation[0].dot(new Vector3f(1.0F, 0.0F, 0.0F)) < 0.0F)
						this.orientation[0].scale(-1.0F);
					if (this.orientation[1].dot(new Vector3f(0.0F, 0.0F, -1.0F)) < 0.0F)
						this.orientation[1].scale(-1.0F);
					if (this.orientation[2].dot(new Vector3f(0.0F, 1.0F, 0.0F)) < 0.0F)
						this.orientation[2].scale(-1.0F);
					break;

				case SAGITTAL:
					if (this.orientation[0].dot(new Vector3f(0.0F, 1.0F, 0.0F)) < 0.0F)
						this.orientation[0].scale(-1.0F);
					if (this.orientation[1].dot(new Vector3f(0.0F, 0.0F, -1.0F)) < 0.0F)
						this.orientation[1].scale(-1.0F);
					if (this.orientation[2].dot(new Vector3f(1.0F, 0.0F, 0.0F)) < 0.0F)
						this.orientation[2].scale(-1.0F);
					break;

				default:
			}
			// normalise orientation vectors to 1 so that they are a true unit vector
			for (int dimension = 0; dimension < 3; dimension++)
				this.orientation[dimension].normalize();

		}
	} // end of MipRenderer constructor

	/**
	 * Render an image, first cancelling and waiting for any rendering thread that is still running.
	 *
	 * @param callback     the ImagePanel for which the image is to be rendered.
	 * @param projection   the projection view to render.
	 * @param angle        angular rotation of render (in radians) about the vertical axis.
	 * @param clipSlices   true if slices beyond the point of maximum intensity are to have their intensity scaled down.
	 * @param flipTop      true if front/posterior directions of the top projection are to be flipped.
	 * @param noInterpolation true if the shutters are not to be applied
	 * @param limitResolution true if resolution to be limited to avoid using too much memory
	 * @param colourMapping the colour mapping for the projection.
	 * @param invertIntensity true if voxel intensity is to be inverted
	 * @param image        image to use for storing the rendering.
	 */
	void startRender(final ImagePanel callback,
						   final Projection projection,
						   final float angle,
						   final boolean clipSlices,
						   final boolean flipTop,
						   final boolean noInterpolation,
						   boolean limitResolution,
						   final ColourMapping colourMapping,
						   boolean invertIntensity,
						   final BufferedImage image)
	{
		// Only one rendering runs at a time. A previous thread that is still alive is told to
		// cancel if it renders for the same panel, and is joined before the new one is made.
		if (this.renderThread != null && this.renderThread.isAlive()) // cancel the current rendering thread
		{
			if (this.renderThread.callback == callback)
				this.renderThread.cancel();
			try
			{
				this.renderThread.join(); // wait for the thread to finish
			}
			catch (InterruptedException e)
			{
			}
		}
		this.renderThread = new ProjectionThread(this,
											  callback,
											  projection,
											  angle,
											  clipSlices,
											  flipTop,
											  noInterpolation,
											  limitResolution,
											  colourMapping,
											  invertIntensity,
											  image);
		// The rendering runs on its own thread, so this returns at once and the image is handed
		// to the callback when it is done, unless cancelled.
		renderThread.start();
	} // end of startRender() method

	/**
	 * Render an image.
	 *
	 * @param projection   the projection view to render.
	 * @param angle        angular rotation of render (in radians) about the vertical axis.
	 * @param clipSlices   true if slices beyond the point of maximum intensity are to have their intensity scaled down.
	 * @param flipTop      true if front/posterior directions of the top projection are to be flipped.
	 * @param noInterpolation true if the shutters are not to be applied
	 * @param limitResolution true if resolution to be limited to avoid using too much memory
	 * @param colourMapping the colour mapping for the projection.
	 * @param invertIntensity true if voxel intensity is to be inverted
	 * @param image        image to use for storing the rendering.
	 */
	BufferedImage renderImage(final Projection projection,
								final float angle,
						   final boolean clipSlices,
						   final boolean flipTop,
						   final boolean noInterpolation,
						   boolean limitResolution,
						   final ColourMapping colourMapping,
						   boolean invertIntensity,
						   final BufferedImage image)
	{
		// No callback is given, so the result comes back through the thread's image field rather
		// than being pushed to a panel.
		ProjectionThread thread = new ProjectionThread(this,
				(ImagePanel)null,
				projection,
				angle,
				clipSlices,
				flipTop,
				noInterpolation,
				limitResolution,
				colourMapping,
				invertIntensity,
				image);
		thread.run();
		try
		{
			thread.join();
			return thread.image;
		}
		catch (InterruptedException e)
		{
			return null;
		}
	}


	/**
	 * Method to sample the image volume along a ray.
	 *
	 * @param start                  the starting vector (in physical space co-ordinates) to trace.
	 * @param offset                 initial offset (added to starting vector).
	 * @param step                   vector indicating step direction for each sample along the ray.
	 * @param depth                  number of samples along the ray.
	 * @param noInterpolation        true if the shutters are not to be applied.
	 * @param clipSlices             true if slices just after maximum intensity are to have their
	 *                               intensity scaled down.
	 * @param nSlots				 the number of colour slots in the LUT
	 * @param invertIntensity        true if the intensity is to be inverted.
	 * @return the colour slot for the maximum value along the ray trace.
	 */
	final short sampleRay(final Vector3f start,
						  final Vector3f offset,
						  final Vector3f step,
						  final int depth,
						  final boolean noInterpolation,
						  final boolean clipSlices,
						  final int nSlots,
						  final boolean invertIntensity)
	{
		// Ray positions are packed as x,y,z triples, one per sample, so a single interpolate call
		// covers the whole ray.
		float[] crossSections = new float[3 * depth]; // cross-sections line up along the depth
		float[] intensity = new float[depth];
		Vector3f sample = new Vector3f(start);
		sample.add(offset);
		for (int z = 0; z < depth; z++)
		{
			crossSections[3 * z + 0] = sample.x;
			crossSections[3 * z + 1] = sample.y;
			crossSections[3 * z + 2] = sample.z;
			sample.add(step);
		}
				
		// get interpolated intensities
		this.interpolator.interpolate(crossSections, intensity);
		// The shutter masks are sampled at the same positions. A sample counts only where every
		// active mask is non-zero.
		float[] frontShutterIntensity = null;
		if (!noInterpolation && this.frontShutterInterpolator != null)
		{
			frontShutterIntensity = new float[depth];
			this.frontShutterInterpolator.interpolate(crossSections, frontShutterIntensity);
		}
		float[] topShutterIntensity = null;
		if (!noInterpolation && this.topShutterInterpolator != null)
		{
			topShutterIntensity = new float[depth];
			this.topShutterInterpolator.interpolate(crossSections, topShutterIntensity);
		}
		// find maximum value
		float maxIntensity = -Float.MAX_VALUE;
		// If no sample passes the shutters, or depth is 0, the maximum stays at -Float.MAX_VALUE
		// and maps to the lowest-intensity slot.
		int iMax = 0;
		for (int z = 0; z < depth; z++)
		{
			if (intensity[z] > maxIntensity                   // we have a new max
				&& (frontShutterIntensity == null ||
				frontShutterIntensity[z] > 0.0f)            // don't overlap the front shutter (if one exists)
				&& (topShutterIntensity == null ||
				topShutterIntensity[z] > 0.0f))             // don't overlap the top shutter (if one exists)
			{
				maxIntensity = intensity[z];
				iMax = z;
			}
		}
		// A maximum found deeper along the ray is dimmed. For example, iMax 64 of depth 128 gives
		// exp(-0.25), about 0.78. The factor is 1 at the first sample and stays above exp(-0.5).
		if (clipSlices)
			maxIntensity *= (float) Math.exp(-0.5 * iMax / depth); // scale down with depth of the maximum

		/* Determine which slot we're in for the colour table.
		   Clip to range.
		 */
		if (invertIntensity)
		{
			// When inverted, the image minimum maps to the last slot and the maximum to slot 0.
			if (maxIntensity <= this.minValue)
				return (short) (nSlots - 1);
			if (maxIntensity >= this.maxValue)
				return (short) 0;
			return (short) (((this.maxValue - maxIntensity) / (this.maxValue - this.minValue)) * (float) nSlots);
		}
		else
		{
			if (maxIntensity <= this.minValue)
				return (short) 0;
			if (maxIntensity >= this.maxValue)
				return (short) (nSlots - 1);
			// Values at or beyond the range ends are handled above, which keeps the result in
			// 0..nSlots-1; a value equal to the maximum would otherwise give nSlots. For example,
			// min 0, max 100, value 25 and 256 slots give slot 64.
			return (short) (((maxIntensity - this.minValue) / (this.maxValue - this.minValue)) * (float) nSlots);
		}
	} // end of sampleRay() method

	/**
	 * Sets the front shutter (AKA the front mask).
	 * The front shutter is set along XY planes.
	 *
	 * @param shutter the shutter we wish to use.
	 */
	void setFrontShutter(Shutter shutter) throws InstantiationException
	{
		// A null shutter removes the front mask.
		if (shutter != null)
		{
			BitSet volMask;
			int nCols = this.nCols;
			int nRows = this.nRows;
			int nSlices = this.nSlices;
			int index;
			volMask = new BitSet(nCols * nRows * nSlices);
			for (int slice = 0; slice < nSlices; slice++) // each slice
			{
				// The shutter's vertical axis runs along the slices, with its top at the last
				// slice. For example, with 40 slices, slice 39 is tested at y 0.
				int y = nSlices - slice - 1; // shutter vertical position, measured from top
				for (int x = 0; x < nCols; x++) // each column
				{
					if (shutter.isInside(x, y, nCols, nSlices)) // the front shutter vertical alignment is controlled by the slice direction
					{
						for (int row = 0; row < nRows; row++) // each row
						{
							// Voxels are indexed slice first, then row, then column. A shutter
							// column that is inside marks every row of that slice.
							index = slice * nCols * nRows + row * nCols + x;
							volMask.set(index);
						} // end of each row
					} // end of checking in shutter
				} // end of each column
			} // end of each slice
			// set up interpolator
			this.frontShutterInterpolator = VolumeInterpolator.getInstance(volMask,
																		   PixelDataType.BINARY,
																		   this.nCols,
																		   this.nRows,
																		   this.nSlices,
																		   this.pixelXSize,
																		   this.pixelYSize,
																		   this.pixelZSize,
																		   BoundaryCondition.FIXED,
																		   (float) 0.0,
																		   InterpolationType.NEAREST_NEIGHBOUR);
		}
		else
		{
			this.frontShutterInterpolator = null;
		}
	} // end of setFrontShutter() method

	/**
	 * Sets the top shutter (AKA the side mask).
	 * The top shutter is set along XZ planes.
	 *
	 * @param shutter the shutter we wish to use.
	 */
	void setSideShutter(Shutter shutter) throws InstantiationException
	{
		// A null shutter removes the top mask.
		if (shutter != null)
		{
			BitSet volMask;
			int nCols = this.nCols;
			int nRows = this.nRows;
			int nSlices = this.nSlices;
			int index;
			volMask = new BitSet(nCols * nRows * nSlices);
			
			for (int y = 0; y < nRows; y++) // each row
			{
				for (int x = 0; x < nCols; x++) // each column
				{
					// The top shutter is tested over columns and rows, and a point inside marks
					// that voxel in every slice.
					if (shutter.isInside(x, y, nCols, nRows))
					{
						for (int slice = 0; slice < nSlices; slice++) // each slice
						{
							index = slice * nCols * nRows + y * nCols + x;
							volMask.set(index);
						} // end of each slice
					} // end of checking in shutter
				} // end of each column
			} // end of each row
			// set up interpolator
			this.topShutterInterpolator = VolumeInterpolator.getInstance(volMask,
																		   PixelDataType.BINARY,
																		   this.nCols,
																		   this.nRows,
																		   this.nSlices,
																		   this.pixelXSize,
																		   this.pixelYSize,
																		   this.pixelZSize,
																		   BoundaryCondition.FIXED,
																		   (float) 0.0,
																		   InterpolationType.NEAREST_NEIGHBOUR);
		}
		else
		{
			this.topShutterInterpolator = null;
		}
	} // end of setSideShutter() method

	/**
	 * Rotate the orientation vectors about the vertical axis and return them. This is the vertical
	 * axis in a normal view of the front projection - but that is rotated to be the front-to-top axis if
	 * the top projection is viewed.
	 *
	 * @param projection the projection view to render.
	 * @param angle      angular rotation of render (in radians), from the usual orientation, about the vertical axis.
	 * @param topIsFlipped true if the top is to be flipped front to back
	 * @return vector holding the rotated orientation vectors, or null if the image has no orientation.
	 */
	Vector3f[] rotatedOrientation( final Projection projection,
												  final float angle,
												  final boolean topIsFlipped)
	{
		Vector3f[] rotated = null;
		if (this.orientation != null)
		{
			// The stored orientation is copied so that the swap and rotation below leave it
			// unchanged.
			Vector3f[] tmpOrientation = new Vector3f[3];
			for (int i = 0; i < 3; i++)
				tmpOrientation[i] = new Vector3f(this.orientation[i]);

			// For the top view, the vertical axis becomes the slice vector and the new Y is its
			// negation.
			if (projection == Projection.TOP)
			{
				// swap Y and Z vectors
				Vector3f tmp = new Vector3f(tmpOrientation[1]);
				tmpOrientation[1] = tmpOrientation[2];
				tmpOrientation[1].scale(-1.0F); // negate the new Y vector
				tmpOrientation[2] = tmp;
			}

			// Compute the axis-angle rotation matrix about the vertical axis
			double cosAngle = StrictMath.cos((double)angle);
			double sinAngle = StrictMath.sin((double)angle);
			double oneMinusCosAngle = 1.0 - cosAngle;
			double x = (double)tmpOrientation[1].x; // [1] is vertical
			double y = (double)tmpOrientation[1].y;
			double z = (double)tmpOrientation[1].z;

			double[][] R = new double[][] { { cosAngle + x * x * oneMinusCosAngle,
												   x * y * oneMinusCosAngle - z * sinAngle,
												   x * z * oneMinusCosAngle + y * sinAngle },
											{ x * y * oneMinusCosAngle + z * sinAngle,
											   cosAngle + y * y * oneMinusCosAngle,
											   y * z * oneMinusCosAngle - x * sinAngle },
											{ x * z * oneMinusCosAngle - y * sinAngle,
											   y * z * oneMinusCosAngle + x * sinAngle,
											   cosAngle + z * z * oneMinusCosAngle } };
			rotated = new Vector3f[3];
			for (int i = 0; i < 3; i++)
			{
				double[] result = MatrixUtils.multiply(R, new double[] { tmpOrientation[i].x,
																		 tmpOrientation[i].y,
				                                                         tmpOrientation[i].z });
				rotated[i] = new Vector3f((float)result[0], (float)result[1], (float)result[2]);
			}
		}
		return rotated;
	} // end of rotatedOrientation() method

} // end of MipRenderer class

package com.velsavia.apps.diffusion;

import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.filter.SpatialFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.util.InvalidArgumentException;

import java.io.IOException;
import java.util.TreeSet;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;

/**
 * Diffusion tensor tractography.
 * <p>
 * Streamlines are traced with an adaptive step size Runge-Kutta integration.
 */

class Tractographer
{
	/**
	 * Preference key for the filter width.
	 */
	static final String FILTER_WIDTH_KEY = "filterWidth";

	/**
	 * Preference key for the FA threshold.
	 */
	static final String FA_THRESHOLD_KEY = "fractionalAnisotropyThreshold";

	/**
	 * Preference key for the minimum radius of curvature.
	 */
	static final String MIN_RADIUS_KEY = "minRadiusOfCurvature";


	/**
	 * Constant used for zero values.
	 */
	static final float ZERO_FLOAT = 0.0f;

	/**
	 * Null float.
	 */
	static final Float NULL_FLOAT = null;

	/**
	 * Zero filter width.
	 */
	static final float ZERO_FLOAT_2 = 0.0f;

	/**
	 * Default step size.
	 */
	private final static float DEFAULT_STEP = 0.25f;

	/**
	 * Minimum error.
	 */
	private final static float MIN_ERROR = 0.001f;

	/**
	 * Maximum step factor.
	 */
	final static float MAX_STEP_FACTOR = 5.0f;

	/**
	 * FA seed threshold.
	 */
	final static float FA_SEED_THRESHOLD = 0.15f;

	/**
	 * Minimum step.
	 */
	final static float MIN_STEP = 0.001f;

	/**
	 * Maximum FA.
	 */
	final static float MAX_FA = 0.999f;

	/**
	 * Default scale factor for radius of curvature.
	 */
	private static final float DEFAULT_SCALE = 2.0f;

	/**
	 * Debug flag.
	 */
	private final static boolean DEBUG_FLAG = false;

	/**
	 * Verbose flag.
	 */
	private final static boolean VERBOSE_FLAG = false;

	/**
	 * FWHM of the Gaussian filter applied to the tensor components.
	 */
	private final float filterWidth;

	/**
	 * Pixel type of images.
	 */
	private final PixelDataType pixelType;

	/**
	 * Image pixel buffers for filtering the diffusion tensor (they are nulled after use).
	 */
	private final Object[] pixelBuffers = new Object[6];

	/**
	 * Volume interpolators.
	 */
	private final VolumeInterpolator[] interpolators = new VolumeInterpolator[6];
	/**
	 * Pixel x-size.
	 */
	private final float pixelXSize;

	/**
	 * Pixel y-size.
	 */
	private final float pixelYSize;

	/**
	 * Pixel z-size.
	 */
	private final float pixelZSize;

	/**
	 * Number of columns in the images.
	 */
	private final int nCols;

	/**
	 * Number of rows in the images.
	 */
	private final int nRows;

	/**
	 * Number of slices in the images.
	 */
	private final int nSlices;

	/**
	 * Smallest pixel size.
	 */
	final float minVoxelSize;

	/**
	 * Constructor.
	 * <p>
	 * The six diffusion tensor components are copied from the image; the volume interpolators
	 * are created on first use.
	 *
	 * @param dtImage a 4-D diffusion tensor image holding the six tensor components.
	 * @param filterWidth FWHM of a Gaussian blurring filter to be applied to the tensor elements before
	 * interpolation. Set to 0 if no filtering is required.
	 * @throws InvalidArgumentException if the filter width is negative or dtImage is not a 4-D image.
	 */
	Tractographer(final ReadableImage dtImage,
				  final float filterWidth)
			throws InvalidArgumentException
	{
		// A width of zero means no filtering. Only negative widths are rejected.
		if (filterWidth < 0.0f)
			throw new InvalidArgumentException("invalid filter width (must be non-negative)");
		this.filterWidth = filterWidth;

		try
		{
			if (dtImage.getNDim() != 4)
				throw new InvalidArgumentException("tractography only works with a 4-D diffusion tensor image");
			this.nCols = dtImage.getNCols();
			this.nRows = dtImage.getNRows();
			this.nSlices = dtImage.getNSlices();

			// store the voxel dimensions
			float tmpPixelXSize = 1.0f;
			float tmpPixelYSize = 1.0f;
			float tmpPixelZSize = 1.0f;
			// A pixel size that is not set stays at 1, so distances along that axis are then in
			// voxel units.
			try
			{
				tmpPixelXSize = dtImage.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				// no action
			}
			try
			{
				tmpPixelYSize = dtImage.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				// no action
			}
			try
			{
				tmpPixelZSize = dtImage.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				// no action
			}

			// the following are final variables
			this.pixelXSize = tmpPixelXSize;
			this.pixelYSize = tmpPixelYSize;
			this.pixelZSize = tmpPixelZSize;

			// store the smallest of these voxel dimensions
			float tmpMinVoxelSize = this.pixelXSize;
			// minVoxelSize sets the default minimum radius of curvature. For example, with pixels
			// of 2 x 2 x 3 the minimum is 2, so the default radius is 4.
			if (this.pixelYSize < tmpMinVoxelSize)
				tmpMinVoxelSize = this.pixelYSize;
			if (this.pixelZSize < tmpMinVoxelSize)
				tmpMinVoxelSize = this.pixelZSize;
			this.minVoxelSize = tmpMinVoxelSize;

			// split the pixels into the six tensor components
			Object pixels = dtImage.getPix(true // ensures the result is always from the presentationBuffer, not the rawBuffers
			);
			// The pixel type comes from the presentation buffer to match the pixels returned by
			// getPix(true).
			this.pixelType = dtImage.getPresentationPixelDataType();
			// The six components lie one after another as whole volumes. At 128 x 128 x 60 each
			// volume holds 983040 pixels, so component k starts at k * 983040.
			int nPixelsPerImage = this.nCols * this.nRows * this.nSlices;
			int startIndex = 0;
			for (int iInterp = 0; iInterp < 6; iInterp++)
			{
				// copy the pixels
				this.pixelBuffers[iInterp] = this.pixelType.getPixels(null, nPixelsPerImage);
				this.pixelType.copyPixels(pixels, startIndex, this.pixelBuffers[iInterp]);
				startIndex += nPixelsPerImage;
			}
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException(dtImage.getSuggestedFileName() + ": " + e.getMessage());
		}
		finally
		{
			// The image is closed whatever the outcome, so callers must not use dtImage after
			// construction. From here on the data lives only in the copied buffers.
			if (dtImage != null)
				try
				{
					dtImage.close();
				}
				catch (InvalidImageException e)
				{
					// no action
				}
				catch (IOException e)
				{
					// no action
				}
		}
	} // constructor


	/**
	 * Get the number of columns in the image.
	 */
	int getNCols()
	{
		return this.nCols;
	} // getNCols()


	/**
	 * Get the number of rows in the image.
	 */
	int getNRows()
	{
		return this.nRows;
	} // getNRows()


	/**
	 * Get the number of slices
	 */
	int getNSlices()
	{
		return this.nSlices;
	} // getNSlices()


	/**
	 * Get the pixel x-size of the images.
	 */
	float getPixelXSize()
	{
		return this.pixelXSize;
	} // getPixelXSize()


	/**
	 * Get the pixel y-size of the images.
	 */
	float getPixelYSize()
	{
		return this.pixelYSize;
	} // getPixelYSize()


	/**
	 * Get the pixel z-size of the images.
	 */
	float getPixelZSize()
	{
		return this.pixelZSize;
	} // getPixelZSize()


	/**
	 * Trace a tract from a particular seed point, using an adaptive step size Runge-Kutta integration method.
	 * <p>
	 * Both halves of the tract are traced from the seed point until a stopping criterion is met.
	 *
	 * @param tractSeed the seed point.
	 * @param boundary the voxels the tract must be checked against, or null for no check.
	 * @param faThreshold the FA threshold to stop tracts below a certain level of diffusion
	 * anisotropy.
	 * @param minCurvatureRadius the minimum radius of curvature allowed in a tract.
	 * If null, twice the smallest voxel size is used.
	 * @param accuracy the set accuracy in adaptive step size control.
	 * @param flipX tracking option passed to each tract point.
	 * @param flipY tracking option passed to each tract point.
	 * @param flipZ tracking option passed to each tract point.
	 * @param tracker used to check for cancellation; may be null.
	 *
	 * @return the tract, or null if it fails the boundary check.
	 */
	Tract traceTract(final Point3f tractSeed,
					 final TreeSet<Point3i> boundary,
					 final float faThreshold,
					 final Float minCurvatureRadius,
					 final float accuracy,
					 final boolean flipX,
					 final boolean flipY,
					 final boolean flipZ,
					 final FibreTracker tracker)
			throws TractException, InstantiationException
	{
		// set up the volume interpolators, if not already done
		synchronized (this)
		{
			// check the volume interpolators are set up - set up if not.
			if (this.interpolators[5] == null)
			{
				// set up the filter
				SpatialFilter filter = null;
				// The filter is built from the physical pixel sizes, so the FWHM is in the same
				// units as those sizes.
				if (this.filterWidth > ZERO_FLOAT_2)
				{
					float[] filterFWHMs = {this.filterWidth, this.filterWidth, this.filterWidth};
					try
					{
						filter = GaussianBlurFilter.newInstance(new float[]{this.pixelXSize, this.pixelYSize, this.pixelZSize},
																filterFWHMs);
					}
					catch (InvalidArgumentException e)
					{
						throw new InternalError(e.getMessage()); // can't happen
					}
				}

				// set up the interpolators
				for (int iInterp = 0; iInterp < 6; iInterp++)
				{
					if (this.interpolators[iInterp] != null)
						continue;
					if (filter != null)
					{
            			// The progress text gains one dot per component: two dots for the first,
            			// seven for the sixth.
            			StringBuilder sb = new StringBuilder(".");
            			for (int i = 0; i <= iInterp; i++) sb.append(".");
						if (tracker != null)
							tracker.checkCancelled("Filtering DT image " + sb.toString());
						// Filtering happens before the interpolator is made because both use the
						// same buffer, which is changed in place.
						filter.filterInPlace(this.pixelBuffers[iInterp],
											 this.pixelType,
											 this.nCols,
											 this.nRows,
											 this.nSlices);
					}

					// now set up the interpolator
					this.interpolators[iInterp] = VolumeInterpolator.getInstance(this.pixelBuffers[iInterp],
																				 this.pixelType,
																				 this.nCols,
																				 this.nRows,
																				 this.nSlices,
																				 this.pixelXSize,
																				 this.pixelYSize,
																				 this.pixelZSize,
																				 BoundaryCondition.FIXED, // don't interpolate beyond edge
																				 ZERO_FLOAT, // background value is zero
																				 InterpolationType.SINC);
					// Once the buffer is dropped, the interpolator holds the data. A non-null
					// interpolators[5] is what later calls test, so this setup runs once per
					// instance, under the instance lock.
					this.pixelBuffers[iInterp] = null; // don't need this anymore
				}
			}
		}

		// start the tract at the seed point
		TractPoint tractStart = new TractPoint(tractSeed, this.interpolators, flipX, flipY, flipZ);
		// A zero tensor has no principal direction, so no tract can start here.
		if (tractStart.isZero())
			throw new TractException("zero-valued tensor at tract seed point");
		Tract tract = new Tract();
		tract.addPoint(tractStart);

		// set the bounds for the tract curvature radius
		float minRadius = 0.0f;
		// For example, a smallest voxel size of 2 gives a default minimum radius of 4.
		if (minCurvatureRadius == null)
			minRadius = Tractographer.DEFAULT_SCALE * this.minVoxelSize;
		else
			minRadius = minCurvatureRadius.floatValue();

		float[] pos = new float[3];
		float[] lastEigenVector = new float[3];
		// Half 0 runs against the seed eigenvector and prepends its points; half 1 runs along it
		// and appends. The finished tract therefore runs from the negative end, through the seed,
		// to the positive end.
		for (int half = 0; // half of tract being traced
			 half < 2;
			 half++)
		{
			String halfName = "+ve half of tract";

			// Any TractException ends only the current half, and its message becomes that half's
			// termination reason.
			try
			{
				// get the largest eigenvector of the starting point ...
				float[] eigenVector = tractStart.getEigenvector(0);

				// ... and reverse it for the other half of the tract
				if (half == 0)
				{
					eigenVector[0] = -eigenVector[0];
					eigenVector[1] = -eigenVector[1];
					eigenVector[2] = -eigenVector[2];
					halfName = "-ve half of tract";
				}

				// set the last eigenvector to be parallel to this one, to ensure
				// direction continuity
				lastEigenVector[0] = eigenVector[0];
				lastEigenVector[1] = eigenVector[1];
				lastEigenVector[2] = eigenVector[2];

				// initialise the local direction cosine
				float cosAlpha = 1.0f;

				// and initialise the step size.
				float step = DEFAULT_STEP;

				// now propagate this to get the next TractPoint
				TractPoint tractPoint = tractStart;
				float radiusOfCurvature = 0.0f;
				// This loop has no normal exit. It ends only by a TractException: low FA, tight
				// curvature, excess length, leaving the FoV, a tiny step, or cancellation.
				for (; ; )
				{
					// see if we have been cancelled
					if (tracker != null)
						tracker.checkCancelled();

					// see if the FA is above threshold
					if (tractPoint.getFractionalAnisotropy() < faThreshold)
						throw new TractException("FA below threshold of " + faThreshold);

					// compute the radius of curvature
					float theta = (float) Math.acos(cosAlpha);
					// theta lies in 0 to pi/2 because cosAlpha is kept non-negative. For example,
					// step 0.25 with cosAlpha 0.9 gives theta of about 0.451 and a radius of about
					// 0.554. A zero angle means a straight path, so the radius is treated as
					// unbounded.
					if (theta != ZERO_FLOAT)
						radiusOfCurvature = step / theta;
					else
						radiusOfCurvature = Float.MAX_VALUE;
					if (radiusOfCurvature < minRadius)
						throw new TractException("radius of curvature (" + radiusOfCurvature + ") is below threshold of " +
													 minRadius);

					// see if the tract length is more than the Tract can handle or deemed to be excessive
					float tractLength = tract.getLength();
					// The tract stops only when its length exceeds all three extents. For example,
					// 128 x 2, 128 x 2 and 60 x 3 give 256, 256 and 180, so tracing stops past
					// 256.
					if (tractLength > this.nCols * this.pixelXSize &&
							tractLength > this.nRows * this.pixelYSize &&
							tractLength > this.nSlices * this.pixelZSize)
						throw new TractException("tract too long");

					// see if we've gone outside the image FoV
					if (Math.abs(tractPoint.getX()) > this.nCols * this.pixelXSize / 2.0f ||
							Math.abs(tractPoint.getY()) > this.nRows * this.pixelYSize / 2.0f ||
							Math.abs(tractPoint.getZ()) > this.nSlices * this.pixelZSize / 2.0f)
						throw new TractException("tract outside image FoV");

					// pos is a scratch copy because adaptiveStep overwrites it with the new
					// position.
					pos[0] = tractPoint.getX(); // new position starts at current position
					pos[1] = tractPoint.getY();
					pos[2] = tractPoint.getZ();

					// do Runge-Kutta with adaptive stepping
					step = adaptiveStep(pos,
										eigenVector,
										lastEigenVector,
										step,
										accuracy,
										flipX,
										flipY,
										flipZ);

					// check this is not a runaway step
					if (Math.abs(step) <= MIN_STEP)
					{
						// The returned step is the size proposed for the next move. A magnitude of
						// MIN_STEP or less ends this half.
						throw new TractException("step size too small");
					}

					// make a new TractPoint at the new position
					tractPoint = new TractPoint(pos,
												this.interpolators,
												flipX,
												flipY,
												flipZ);
					// add the new tract point to the tract
					if (half == 0)
						tract.addPoint(0, tractPoint);
					else
						tract.addPoint(tractPoint);

					// update the last eigenvector
					for (int i = 0; i < 3; i++)
						lastEigenVector[i] = eigenVector[i];

					// make sure the new eigenvector is aligned with the largest eigen
					// vector found in this tensor.
					eigenVector = tractPoint.getEigenvector(0);
					// This dot product of successive principal eigenvectors measures how far the
					// path turned. It feeds the curvature test on the next pass.
					cosAlpha = ZERO_FLOAT;
					for (int i = 0; i < 3; i++)
						cosAlpha += lastEigenVector[i] * eigenVector[i];
					// flip direction if the eigenvector rotates by more than 90 degrees
					if (cosAlpha < 0.0f)
					{
						// An eigenvector's sign is arbitrary. Flipping keeps the direction of
						// travel continuous and cosAlpha non-negative.
						for (int i = 0; i < 3; i++)
							eigenVector[i] = -eigenVector[i];
						cosAlpha = -cosAlpha;
					}
				} // get all the tract points for this half
			} // try
			catch (TractException e)
			{
				tract.setTermination(half, e.getMessage());
			}
		} // for both halves of the tract

		// see if tract is in region enclosed by boundaries
		if (boundary == null || tract.checkBounds(boundary,
												  this.nCols,
												  this.nRows,
												  this.nSlices,
												  this.pixelXSize,
												  this.pixelYSize,
												  this.pixelZSize))
			return tract;
		else
			return null;
	} // traceTract()


	/**
	 * Get oriented direction cosines of the major eigenvector.
	 * <p>
	 * Orients the direction along the direction pointed to by the reference direction.
	 *
	 * @param pos position in 3-space
	 * @param volumeInterpolators an array of six volume interpolators for the six tensor components.
	 * @param eigenVector output vector.
	 * @param referenceDirection reference direction
	 * @param flipX tracking option passed to the tensor.
	 * @param flipY tracking option passed to the tensor.
	 * @param flipZ tracking option passed to the tensor.
	 *
	 * @return oriented direction cosines of the major eigenvector.
	 */
	static float[] getOrientedDirection(final float[] pos,
										final VolumeInterpolator[] volumeInterpolators,
										final float[] eigenVector,
										final float[] referenceDirection,
										final boolean flipX,
										final boolean flipY,
										final boolean flipZ)
	{
		// The tensor at pos gives an eigenvector of arbitrary sign, so it is turned to point along
		// referenceDirection.
		DiffusionTensor2 tensor = new DiffusionTensor2(pos,
													   volumeInterpolators,
													   flipX,
													   flipY,
													   flipZ);
		float[] eigenVec = tensor.getEigenvector(0);

		// orient eigenVec along referenceDirection
		float dotProduct = ZERO_FLOAT;
		for (int i = 0; i < 3; i++)
			dotProduct += referenceDirection[i] * eigenVec[i];

		if (dotProduct < ZERO_FLOAT)
		{
			for (int i = 0; i < 3; i++)
				eigenVec[i] = -eigenVec[i];
		}

		// fill the output vector
		for (int i = 0; i < 3; i++)
			eigenVector[i] = eigenVec[i];

		// The returned array holds the same values just copied into eigenVector.
		return eigenVec;
	} // getOrientedDirection()


	/**
	 * Does one embedded fifth-order Runge-Kutta step and returns an estimate of the truncation error.
	 *
	 * @param pos current position in 3-space.
	 * @param volumeInterpolators array of six volume interpolators for the six tensor components.
	 * @param eigenVector current eigenvector at starting position.
	 * @param referenceDirection direction of previous step.
	 * @param stepSize the step size.
	 * @param yOut output position vector.
	 * @param yErr an estimate of the truncation error.
	 * @param flipX tracking option passed to the tensor.
	 * @param flipY tracking option passed to the tensor.
	 * @param flipZ tracking option passed to the tensor.
	 */
	private static void rungeKuttaStep(final float[] pos,
									   final VolumeInterpolator[] volumeInterpolators,
									   final float[] eigenVector,
									   final float[] referenceDirection,
									   final float stepSize,
									   final float[] yOut,
									   final float[] yErr,
									   final boolean flipX,
									   final boolean flipY,
									   final boolean flipZ)
	{
		// Every stage direction is oriented against referenceDirection, so no intermediate sample
		// can send the step backwards.
		float[] ak2 = new float[3];
		float[] ak3 = new float[3];
		float[] ak4 = new float[3];
		float[] ak5 = new float[3];
		float[] ak6 = new float[3];
		float[] y = new float[3];

		// first step.
		for (int i = 0; i < 3; i++) // first step
			y[i] = pos[i] + RK_B1 * stepSize * eigenVector[i];

		getOrientedDirection(y, volumeInterpolators, ak2, referenceDirection, flipX, flipY, flipZ);

		for (int i = 0; i < 3; i++) // second step.
			y[i] = pos[i] + stepSize * (RK_B2 * eigenVector[i] + RK_B3 * ak2[i]);

		getOrientedDirection(y, volumeInterpolators, ak3, referenceDirection, flipX, flipY, flipZ);
		for (int i = 0; i < 3; i++) // third step.
			y[i] = pos[i] +
				stepSize * (RK_B4 * eigenVector[i] + RK_A41 * ak2[i] + RK_A42 * ak3[i]);

		getOrientedDirection(y, volumeInterpolators, ak4, referenceDirection, flipX, flipY, flipZ);
		for (int i = 0; i < 3; i++) // fourth step.
			y[i] = pos[i] +
				stepSize * (RK_A51 * eigenVector[i] + RK_A52 * ak2[i] + RK_A53 * ak3[i] + RK_A54 * ak4[i]);

		getOrientedDirection(y, volumeInterpolators, ak5, referenceDirection, flipX, flipY, flipZ);
		for (int i = 0; i < 3; i++) // fifth step.
			y[i] = pos[i] +
				stepSize * (RK_A61 * eigenVector[i] + RK_A62 * ak2[i] + RK_A63 * ak3[i] + RK_A64 * ak4[i] +
					RK_A65 * ak5[i]);

		getOrientedDirection(y, volumeInterpolators, ak6, referenceDirection, flipX, flipY, flipZ);

		// calculate next outputs.
		for (int i = 0; i < 3; i++)
		{
			// The output uses stages 1, 3, 4 and 6. ak2 and ak5 only feed later stages.
			yOut[i] = pos[i] + stepSize * (RK_C1 * eigenVector[i] + RK_C3 * ak3[i] + RK_C4 * ak4[i] +
				RK_C5 * ak6[i]);
		}
		for (int i = 0; i < 3; i++)
		{
			// yErr compares two embedded estimates. adaptiveStep scales its largest component by
			// the accuracy.
			yErr[i] =
				stepSize * (RK_D1 * eigenVector[i] + RK_D3 * ak3[i] + RK_D4 * ak4[i] + RK_D5 * ak5[i] +
					RK_D6 * ak6[i]);
		}
	} // rungeKuttaStep()


	/**
	 * Adapt the step size for the next step, and do it.
	 *
	 * @param pos current position in 3-space; replaced with the new position
	 * @param eigenVector current eigenvector at starting position
	 * @param referenceDirection direction of previous step
	 * @param stepSize current step size.
	 * @param accuracy the set accuracy in adaptive step size control.
	 * @param flipX tracking option passed to the tensor.
	 * @param flipY tracking option passed to the tensor.
	 * @param flipZ tracking option passed to the tensor.
	 *
	 * @return the new step size.
	 */
	private float adaptiveStep(final float[] pos,
							   final float[] eigenVector,
							   final float[] referenceDirection,
							   float stepSize,
							   final float accuracy,
							   final boolean flipX,
							   final boolean flipY,
							   final boolean flipZ)
			throws TractException
	{
		// errMax starts above 1 so that at least one step is always attempted.
		float errMax = Float.MAX_VALUE;
		float yErr[] = new float[3];
		float yNew[] = new float[3];

		float nextStepSize = stepSize;
		while (errMax > 1.0f)
		{
			rungeKuttaStep(pos, this.interpolators, eigenVector, referenceDirection, nextStepSize, yNew, yErr, flipX, flipY, flipZ);

			// compute some error estimates relative to scaling
			errMax = 0.0f;
			for (int i = 0; i < 3; i++)
			{
				float absErr = yErr[i];
				if (absErr < 0.0f)
					absErr = -absErr;
				if (absErr > errMax)
					errMax = absErr;
			}
			// After scaling, errMax of 1 or less means the step is within accuracy. For example,
			// accuracy 0.01 and a largest error of 0.16 give 16.
			errMax /= accuracy; // scale the absolute error
			// The shrink factor is 0.9 * errMax^-0.25: errMax 16 gives 0.45 * step. The new step
			// is never smaller than a tenth of the old one, a limit that only applies above about
			// 6561.
			if (errMax > 1.0f)
			{
				// truncation error too large; reduce stepsize
				float temp = RK_SAFETY_MAJOR * nextStepSize * (float) Math.pow(errMax,
																			   RK_POWER_SHRINK);
				// For a negative step the comparisons are reversed, so the one-tenth limit applies
				// to the magnitude.
				if (nextStepSize >= 0.0f)
					nextStepSize = (temp > 0.1 * nextStepSize) ? temp : 0.1f * nextStepSize;
				else
					nextStepSize = (temp < 0.1 * nextStepSize) ? temp : 0.1f * nextStepSize;

				// Repeated shrinking can underflow a float to zero, which would otherwise loop
				// forever.
				if (nextStepSize == 0.0f)
				{
					throw new TractException("step size underflow in adaptiveStepRungeKutta");
				}
			}
		}

		float newStepSize = 0.0f;
		// An accepted step can still shrink slightly, since at errMax = 1 the factor 0.9 *
		// errMax^-0.2 is 0.9.
		if (errMax > ERROR_TOLERANCE)
			newStepSize = nextStepSize * (RK_SAFETY_MAJOR * (float) Math.pow(errMax,
																			 RK_POWER_GROW));
		else // error is tiny, so grow the step by the maximum factor
			newStepSize = MAX_STEP_FACTOR * nextStepSize;

		// success, so update the position
		for (int i = 0; i < 3; i++)
			pos[i] = yNew[i];

		// pos already holds the new position. The returned value is only the proposed size for the
		// next call.
		return newStepSize;
	} // adaptiveStep()


	/**
	 A safety value used in calculating a new stepsize; calculated stepsize is safety factor times
	 	estimated stepsize.
	 */
	//@formatter:off
	private final static float RK_SAFETY_MAJOR = 0.9f;
	/**
	 * At this error the growth factor 0.9 * 0.000189^-0.2 is about 0.9 * 5.56, or 5.0. This
	 * matches MAX_STEP_FACTOR, so growth is capped at five times.
	 */
	private final static float ERROR_TOLERANCE = 0.000189f;		// below this error the step grows by the maximum factor

	private final static float RK_POWER_SHRINK = -0.25f; 				// step size shrinkage power
	private final static float RK_POWER_GROW = -0.2f; 					// step size growth power

	/**
	 * The B and A constants weight the intermediate stages, the C constants weight the output
	 * position, and the D constants weight the error. RK_C5 multiplies ak6.
	 */
	private final static float RK_A41 = -0.9f;
	private final static float RK_A42 = 1.2f;
	private final static float RK_A51 = -0.2037037f;
	private final static float RK_A52 = 2.5f;
	private final static float RK_A53 = -2.5925925f;
	private final static float RK_A54 = 1.2962962f;
	private final static float RK_A61 = 0.029495804f;
	private final static float RK_A62 = 0.34179688f;
	private final static float RK_A63 = 0.04159433f;
	private final static float RK_A64 = 0.4003454f;
	private final static float RK_A65 = 0.061767578f;

	private final static float RK_B1 = 0.2f;
	private final static float RK_B2 = 0.075f;
	private final static float RK_B3 = 0.225f;
	private final static float RK_B4 = 0.3f;

	private final static float RK_C1 = 0.0978836f;
	private final static float RK_C3 = 0.40257648f;
	private final static float RK_C4 = 0.21043772f;
	private final static float RK_C5 = 0.2891022f;

	private final static float RK_D1 = -0.004293777f;
	private final static float RK_D3 = 0.018668562f;
	private final static float RK_D4 = -0.034155026f;
	private final static float RK_D5 = -0.019321987f;
	private final static float RK_D6 = 0.039102197f;
	//@formatter:on

} // class Tractographer

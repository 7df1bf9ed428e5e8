package com.velsavia.apps.register;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.IndexedTriangleArray;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.ObjectiveFunction;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.List;

import lombok.SneakyThrows;

import org.jogamp.vecmath.SingularMatrixException;

/**
 * A class that can compute a cost metric for a registration.
 * <p>
 * It can be supplied to one of the minimisation routines.
 */
class RegistrationEvaluator
		implements ObjectiveFunction
{
	/**
	 * This holds the whole fixed volume as floats. With ROIs it is replaced by only the non-zero
	 * voxels, in the same order as roiPoints.
	 */
	private float fixedValues[];
	final int nCols; // number of columns in the fixed image
	final int nRows; // number of rows in the fixed image
	final int nSlices; // number of slices in the fixed image
	final float pixelXSize; // x pixel size (mm)
	final float pixelYSize; // y pixel size (mm)
	final float pixelZSize; // z pixel size (mm)
	final TransformParams transform; // the parameterised transform
	final ParameterCostModel penalty; // the cost model for the parameter set, or null
	final CostFunction costFunction; // which cost function to use to evaluate the registration
	final EdgeMatchCost roiSampler; // an edge match cost sampler for the rois.
	final BitSet mask; // the mask to use, or null if none
	final float weight; // a global weight for the imageSampler
	final int nVars; // the number of variables to optimise
	final VolumeInterpolator interpolator; // an object that can be used to interpolate the moving images
	final VolumeInterpolator maskInterpolator; // an object that can be used to interpolate the mask, if defined
	final float roiPoints[]; // if the full volume is not being sampled, then roiPoints is the list of sample points
	/**
	 * These buffers are allocated once and overwritten on every eval call, so one instance must
	 * not evaluate two parameter sets at once.
	 */
	final float transformedPoints[]; // the transformed co-ordinates of the sample points, to get round non-thread-safe issues with computing in place
	final float interpolatedValues[]; // the values interpolated according to transformedPoints
	final float maskValues[]; // the values of the mask interpolated according to transformedPoints
	float fixedMin, fixedMax; // the min and max values in the template image
	float movingMin, movingMax; // the min and max values in the moving image
	private final MonitorWorker worker; // object for monitoring and cancelling an ongoing registration
	private final boolean verbose; // if true, display debugging information
	/**
	 * lastCost includes the penalty term.
	 */
	float lastCost; // the last computed cost. Not valid initially, but the user doesn't need to know that

	/**
	 * Constructs a RegistrationEvaluator.
	 *
	 * @param fixedIm      the template image
	 * @param movingIm     the image to transform
	 * @param transform    the transform parameterised ready to evaluate
	 * @param costFunction which cost function to use
	 * @param rois         a list of ROIs with which to match the target image, or null if none to be used.
	 * @param templateImageStyle
	 *                     the triangle array used with the ROIs
	 * @param interpolationType
	 *                     the type of interpolation to use
	 * @param mask         the mask to use, or null if none
	 * @param penalty      the cost model for the parameter set, or null
	 * @param weight       a global weight to apply to the contribution.
	 * @param worker       object for monitoring and potentially cancelling an ongoing registration
	 * @param verbose      if true, then show lots of messages when making the evaluation.
	 */
	RegistrationEvaluator(final ReadableImage fixedIm,
						  final ReadableImage movingIm,
						  final TransformParams transform,
						  final CostFunction costFunction,
						  final java.util.List<ROI> rois,
						  final IndexedTriangleArray templateImageStyle,
						  final InterpolationType interpolationType,
						  final MaskBitSet mask,
						  final ParameterCostModel penalty,
						  final float weight,
						  final MonitorWorker worker,
						  final boolean verbose)
			throws InvalidImageException, ParameterNotSetException, InvalidArgumentException
	{
		this.nVars = transform.countParams();
		this.fixedValues = fixedIm.getPresentationPixelDataType().getPixelsAsFloat(fixedIm.getPix(true));
		this.nCols = fixedIm.getNCols();
		this.nRows = fixedIm.getNRows();
		this.nSlices = fixedIm.getNSlices();
		this.pixelXSize = fixedIm.getPixelXSize();
		this.pixelYSize = fixedIm.getPixelYSize();
		this.pixelZSize = fixedIm.getPixelZSize();
		this.transform = transform;
		this.costFunction = costFunction;
		this.mask = mask;

		if (rois != null) {
			this.roiSampler = new EdgeMatchCost(movingIm,
												rois,
												templateImageStyle,
												movingIm.getNCols(),
												movingIm.getNRows(),
												movingIm.getNSlices(),
												movingIm.getPixelXSize(),
												movingIm.getPixelYSize(),
												movingIm.getPixelZSize(),
												this.transform,
												worker,
												verbose);

			// The non-zero voxel count sizes every sample buffer in ROI mode. An all-zero fixed
			// image gives empty buffers.
			int nNonZeroVoxels = 0;

			for (float v : this.fixedValues) {
				if (v != 0.0f)
					nNonZeroVoxels++;
			}

			// set up arrays to hold the sampled values
			this.interpolatedValues = new float[nNonZeroVoxels];
			this.roiPoints = new float[nNonZeroVoxels * 3];
			this.transformedPoints = new float[nNonZeroVoxels * 3];
			int srcNo = 0, destNo = 0;
			float[] voxels = new float[nNonZeroVoxels]; // array containing sample points, to save on garbage collection

			// set up the locations of the points to be included in the samples - only consider points where the
			//  image is non-zero

			float z = (float)ROI.pixPosToMm(0.0, this.nSlices, this.pixelZSize);
			for (int k = 0; k < this.nSlices; k++) {
				float y = (float)ROI.pixPosToMm(0.0, this.nRows, this.pixelYSize);
				for (int j = 0; j < this.nRows; j++) {
					float x = (float)ROI.pixPosToMm(0.0, this.nCols, this.pixelXSize);
					for (int i = 0; i < this.nCols; i++) {
						if (this.fixedValues[srcNo] != 0.0f) {
							this.roiPoints[destNo * 3 + 0] = x;
							this.roiPoints[destNo * 3 + 1] = y;
							this.roiPoints[destNo * 3 + 2] = z;
							// voxels and roiPoints stay aligned index for index.
							voxels[destNo++] = this.fixedValues[srcNo];
						}
						srcNo++;
						x += this.pixelXSize;
					}
					y += this.pixelYSize;
				}
				z += this.pixelZSize;
			}

			// replace the list of template image samples with the list representing the non-zero values
			this.fixedValues = voxels;
			// ROI mode has no mask interpolator, so the cost functions receive null mask values.
			this.maskValues = null;
		}
		else {
			this.roiSampler = null;
			// Without ROIs, one sample is taken for every fixed voxel.
			this.transformedPoints = new float[this.nCols * this.nRows * this.nSlices * 3];
			this.interpolatedValues = new float[this.nCols * this.nRows * this.nSlices];
			this.maskValues = new float[this.nCols * this.nRows * this.nSlices];
			this.roiPoints = null;
		}

		this.penalty = penalty;
		this.worker = worker;
		this.verbose = verbose;

		// compute the min and max template values
		Object movingPix = movingIm.getPix(true);
		// The ranges are only needed by the histogram-based costs. In ROI mode the fixed range
		// covers only the non-zero voxels.
		if ((costFunction == CostFunction.CORRELATION_RATIO) ||
			(costFunction == CostFunction.MUTUAL_INFO)) {
			double[] minMax = Histogram.getMinMax(this.fixedValues, PixelDataType.FLOAT, (ComplexMode)null);
			this.fixedMin = (float)minMax[0];
			this.fixedMax = (float)minMax[1];
			minMax = Histogram.getMinMax(movingPix, movingIm.getPresentationPixelDataType(), (ComplexMode)null);
			this.movingMin = (float)minMax[0];
			this.movingMax = (float)minMax[1];
		}

		final int nCols = movingIm.getNCols();
		final int nRows = movingIm.getNRows();
		final int nSlices = movingIm.getNSlices();

		// create the interpolator
		try {
			this.interpolator = VolumeInterpolator.getInstance(movingPix,
															   movingIm.getPresentationPixelDataType(),
															   nCols, nRows, nSlices,
															   movingIm.getPixelXSize(),
															   movingIm.getPixelYSize(),
															   movingIm.getPixelZSize(),
															   BoundaryCondition.FIXED,
															   (rois == null) ? Float.MIN_VALUE : 0.0f,
															   interpolationType);
		}
		catch (InstantiationException e) {
			// The cause is kept when the exception is re-thrown as an argument error.
			throw new InvalidArgumentException(e.getMessage(), e);
		}

		if (rois == null) { // we're comparing using the edges of the image
			// create an apodization mask of the size of the image
			final byte[] apodizationMask = RegisterWorker.createApodizationMask(nCols, nRows, nSlices);

			// create the apodization mask interpolator
			try {
				this.maskInterpolator = VolumeInterpolator.getInstance(apodizationMask,
																	   PixelDataType.UBYTE,
																	   nCols,
																	   nRows,
																	   nSlices,
																	   movingIm.getPixelXSize(),
																	   movingIm.getPixelYSize(),
																	   movingIm.getPixelZSize(),
																	   BoundaryCondition.FIXED,
																	   0.0f,
																	   InterpolationType.LINEAR);
			}
			catch (InstantiationException e) {
				throw new InvalidArgumentException(e.getMessage(), e);
			}
		}
		else
			this.maskInterpolator = null; // no apodization mask to use

		this.weight = weight;
	} // constructor


	/**
	 * Returns the number of variables required by this objective function.
	 */
	public int getNVars()
	{
		return this.nVars;
	}


	/**
	 * Evaluate the _cost for a given set of parameters.
	 *
	 * @param params the parameter array to evaluate.
	 * @param verbose
	 *               if true, then print the cost
	 * @return the cost. The smaller this value is the better.
	 */
	@SneakyThrows
	public float eval(final float[] params, final boolean verbose)
	{
		Thread.yield();  // give other threads a go

		// The parameter count must equal the count taken from the transform at construction.
		if (params.length != this.nVars)
			throw new IllegalArgumentException("number of supplied arguments (" +
											   params.length +
											   ") does not match number expected (" +
											   this.nVars +
											   ") in RegistrationEvaluator.eval()");

		// Checked exceptions not caught below leave eval undeclared through @SneakyThrows.
		try {
			// set the current values of the parameters
			this.transform.setValues(params);

			AffineTransform3D T = new AffineTransform3D();
			// The inverse of the current transform maps fixed positions into the moving image. A
			// singular transform is re-thrown as IllegalArgumentException.
			T.invert(this.transform.toAffineTransform());

			// transform the input points the output points, using the inverse transformation
			if (this.roiPoints != null)
				// we are using the rois to compare the target image to the moving image
				T.transform(this.roiPoints, this.transformedPoints);
			else
				// we are using all the pixels in the moving image and comparing it to the target
				T.transform(this.nCols,
							this.nRows,
							this.nSlices,
							this.pixelXSize,
							this.pixelYSize,
							this.pixelZSize,
							this.transformedPoints);

			// now get the moving values at the transformed points
			InterpolationThread intensityThread = new InterpolationThread(this.interpolator,
																		  this.transformedPoints,
																		  this.interpolatedValues);
			// The intensity and mask interpolations run at the same time. Both only read
			// transformedPoints, which is not rewritten until the next call.
			intensityThread.start();
			InterpolationThread maskThread = null;
			if (this.maskInterpolator != null) {
				maskThread = new InterpolationThread(this.maskInterpolator,
													 this.transformedPoints,
													 this.maskValues);
				maskThread.start();
			}
			try {
				intensityThread.join();
				this.worker.checkCancelled();
				if (maskThread != null)
					maskThread.join();
			}
			catch (InterruptedException e) { // recast any InterruptedException exception we got
				// An interrupt is reported as a cancellation.
				throw new CancelledException("interrupted!");
			}
			this.worker.checkCancelled();

			// apply the weight, if required
			if (this.weight != 1.0f)
				for (int i = 0; i < this.interpolatedValues.length; i++)
					this.interpolatedValues[i] *= this.weight;

			this.worker.checkCancelled();

			// now we have the fixed values, transformed points and interpolated points: calculate the _cost
			float cost;
			switch (this.costFunction)
			{
			case RMS_DIFF:
				cost = RegisterWorker.rmsDifference(this.fixedValues, this.interpolatedValues, this.maskValues, this.mask);
				break;
			case NORMALISED_CORRELATION: // return a negative value to imply that high correlation means better registration
				cost = -RegisterWorker.correlationCoefficient(this.fixedValues, this.interpolatedValues, this.maskValues, this.mask);
				break;
			case CORRELATION_RATIO:  // return a negative value to imply that high correlation means better registration
				cost = -RegisterWorker.correlationRatio(this.fixedValues, this.interpolatedValues, this.maskValues,
														this.fixedMin, this.fixedMax, this.movingMin, this.movingMax, this.mask);
				break;
			case MUTUAL_INFO:  // return a negative value to imply that high correlation means better registration
				cost = -RegisterWorker.mutualInformation(this.fixedValues, this.interpolatedValues, this.maskValues,
														 this.fixedMin, this.fixedMax, this.movingMin, this.movingMax, this.mask);
				break;
			default: // should never happen - in case it does ...
				throw new IllegalArgumentException("cost function " + this.costFunction + " is not implemented");
			}

			// The ROI factor multiplies the image cost, using the same inverse transform.
			if (this.roiSampler != null)
				// multiply the cost by a factor according to how far the registered ROIs are from the target
				cost *= this.roiSampler.cost(T);

			// The cost is printed only when both the constructor and this call ask for verbose
			// output. The printed value excludes the penalty.
			if (this.verbose && verbose)
				System.out.println(this.transform.getFormattedValues() + ((cost < 0.0) ? " " : "  ") + cost);

			if (this.penalty != null)
				// add a term that penalises unusual transform parameter sets
				cost += this.penalty.computeCost(this.transform);

			return this.lastCost = cost;
		}
		catch (org.jogamp.vecmath.SingularMatrixException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		catch (InvalidArgumentException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}


} // class RegistrationEvaluator

package com.velsavia.apps.cord;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.CardinalSplineFunction;
import com.velsavia.math.ObjectiveFunction;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.util.Arrays;

/**
 * The cost function representing the negative sum of the image values along a pair of cardinal spline functions
 * representing the x and y positions of the spinal cord.
 */
class CordCostFunction implements ObjectiveFunction
{
	/**
	 * Weights of the integral terms added in computeSlice; the x term counts twice as much as the
	 * y term.
	 */
	private final static float mWeight = 0.02f, nWeight = 0.01f;
	private final String name;
	private final float[][] slices;
	private final int nCols, nRows, nSlices;
	private final float xSpacing, ySpacing, normalizer;
	private final int firstSlice, lastSlice;
	private final CardinalSplineFunction xModel, yModel;
	private final VolumeInterpolator[] interpolators;
	private final MonitorWorker worker;
	private final Twiddler progress;
	/**
	 * Cost of each slice, indexed by absolute slice number and null until first computed, so
	 * nSlices must exceed lastSlice.
	 */
	private final Float[] cache;

	CordCostFunction(String name, float[][] slices, final int nCols, final int nRows, final int nSlices, float xSpacing, float ySpacing, float normalizer, int firstSlice, int lastSlice, CardinalSplineFunction xModel, CardinalSplineFunction yModel, MonitorWorker worker, Twiddler progress)
	{
		this.name = name;
		this.slices = slices;
		this.nCols = nCols;
		this.nRows = nRows;
		this.xSpacing = xSpacing;
		this.ySpacing = ySpacing;
		this.normalizer = normalizer;
		this.nSlices = nSlices;
		this.firstSlice = firstSlice;
		this.lastSlice = lastSlice;
		this.cache = new Float[nSlices];

		int sliceSize = nCols * nRows;
		this.interpolators = new VolumeInterpolator[nSlices];
		try
		{
			// Interpolators exist only for firstSlice to lastSlice; points outside a slice sample
			// the fixed boundary value 0.
			for (int s = firstSlice; s <= lastSlice; s++)
				this.interpolators[s] = VolumeInterpolator.getInstance(slices[s], PixelDataType.FLOAT, nCols, nRows, 1, xSpacing, ySpacing, 1.0f, BoundaryCondition.FIXED, 0.0f, InterpolationType.LINEAR);
		}
		catch (InstantiationException ex)
		{
			throw new InternalError(ex.getMessage(), ex);
		}
		this.xModel = xModel;
		this.yModel = yModel;
		this.worker = worker;
		this.progress = progress;
	}

	@Override
	public int getNVars()
	{
		// The parameter vector holds the x coefficients followed by the y coefficients.
		return this.xModel.getBasisCount() + this.yModel.getBasisCount();
	}

	/**
	 * Evaluate the cost at a point specified by a set of parameters.
	 *
	 * @param params
	 *            array of parameters to be tested.
	 * @param verbose
	 *            not used by this cost function.
	 * @return the cost at the given parameters.
	 */
	@Override
	public float eval(final float[] params, final boolean verbose)
	{
		if (this.progress != null)
			this.progress.twiddle();

		// set up the models from the parameters
		int start = 0;
		// Stays null while no coefficient has changed; a call whose coefficients all match the
		// current ones then recomputes every slice.
		float[] costSupport = null;
		float[] trial = java.util.Arrays.copyOfRange(params, start, xModel.getBasisCount());

		float[] existing = xModel.getCoefficients();
		for (int i = 0; i < existing.length; i++)
		{
			// Each coefficient found changed widens costSupport to the slices it affects.
			if (existing[i] != trial[i])
				costSupport = RegisterCostFunction.mergeSupport(costSupport, xModel.getSupport(i));
		}
		// The comparison must come before this call, because afterwards getCoefficients returns
		// the trial values.
		xModel.setCoefficients(trial);

		start += xModel.getBasisCount();

		trial = Arrays.copyOfRange(params, start, start + yModel.getBasisCount());
		existing = yModel.getCoefficients();
		for (int i = 0; i < existing.length; i++)
		{
			if (existing[i] != trial[i])
				costSupport = RegisterCostFunction.mergeSupport(costSupport, yModel.getSupport(i));
		}
		yModel.setCoefficients(trial);
		if (costSupport == null)
			costSupport = new float[]{-Float.MAX_VALUE, Float.MAX_VALUE};

		start += yModel.getBasisCount();

		float cost = 0.0f;

		for (int s = firstSlice; s <= lastSlice; s++)
		{
			// Slices outside costSupport reuse their cached cost, which stays valid only while
			// their spline positions are unchanged.
			if ((s >= costSupport[0] && s <= costSupport[1]) || this.cache[s] == null)
				this.cache[s] = this.computeSlice(this.interpolators[s], s);
			cost += this.cache[s];
		}

		return cost;
	}

	private float computeSlice(final VolumeInterpolator interp, final int slice)
	{
		float[] trans = new float[1];
		trans[0] = slice;
		final float x = this.xModel.eval(trans, false);
		final float y = this.yModel.eval(trans, false);
		float[] coord = {x, y, 0.0f};

		float[] vals = new float[1];
		interp.interpolate(coord, vals);

		// Negated so that minimising the cost maximises the image value along the cord.
		float cost = -vals[0];
		if (xModel.getOrder() > 1)
		{
			// The slope penalties apply only when the order exceeds 1; normalizer must be
			// nonzero.
			cost += (float)(Math.abs(xModel.derivative(slice)) * mWeight / this.normalizer);
			cost += (float)(Math.abs(yModel.derivative(slice)) * nWeight / this.normalizer);
		}
		return cost;
	}

}

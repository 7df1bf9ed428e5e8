package com.velsavia.apps.cardiac;

import com.velsavia.apps.perfusion.AbstractDynamicContrastResult;
import com.velsavia.apps.perfusion.ArterialInputFunction;
import com.velsavia.apps.perfusion.DCEMRIModel;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.lang.reflect.InvocationTargetException;

/**
 * A thread that fits a DCE-MRI perfusion model to the signal curve of one cardiac segment or ROI.
 */
class DCEFitThread extends Thread
{
	/**
	 * The name of the curve (the row label of the slice data).
	 */
	final String analysisName;

	/**
	 * The Delta R1 (or Delta S) values that are fitted.
	 */
	private final float[] deltaR1;

	/**
	 * The model that is fitted.
	 */
	private final DCEMRIModel model;

	/**
	 * The worker that monitors the fit, or null.
	 */
	private final MonitorWorker worker;

	/**
	 * The result of the fit; null until the fit succeeds.
	 */
	private volatile AbstractDynamicContrastResult result = null;

	/**
	 * Set when the fit is cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Sets up a fit of a perfusion model to one signal curve.
	 *
	 * @param perfusion           the perfusion analysis that converts the signals.
	 * @param analysisName        the name of the curve.
	 * @param perfusionModelClass the perfusion pharmacokinetic model.
	 * @param aif                 the arterial input function.
	 * @param dt                  the time between frames, in seconds.
	 * @param data                the signal intensities of the curve.
	 * @param frameAtAIFMin       the last frame used in the fit.
	 * @param lag                 the number of frames of lag between the AIF and the tissue.
	 * @param correctSaturation   if true, the signals are corrected for saturation.
	 * @param flipAngleRadians    the flip angle, in radians.
	 * @param nLines              the number of lines to the centre of k-space.
	 * @param worker              the worker that monitors the fit, or null.
	 * @throws NotFittedException if the fit could not be set up.
	 */
	DCEFitThread(final CardiacPerfusion perfusion,
				 final String analysisName,
				 final Class<? extends DCEMRIModel> perfusionModelClass,
				 final ArterialInputFunction aif,
				 final float dt,
				 final double[] data,
				 final int frameAtAIFMin,
				 final int lag,
				 final boolean correctSaturation,
				 final double flipAngleRadians,
				 final int nLines,
				 final MonitorWorker worker)
		throws NotFittedException
	{
		super("fit " + analysisName);
		this.analysisName = analysisName;
		this.worker = worker;
		try
		{
			this.deltaR1 = perfusion.getDeltaR1(data,
												perfusion.getSPre(data),
												frameAtAIFMin,
												lag,
												correctSaturation,
												flipAngleRadians,
												nLines);
			this.model = perfusionModelClass.getDeclaredConstructor().newInstance();
		}
		catch (InvalidArgumentException e)
		{
			throw new NotFittedException(e.getMessage());
		}
		catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e)
		{
			throw new NotFittedException("could not create perfusion model " + perfusionModelClass.getSimpleName() +
										 ": " + e.getMessage());
		}
		this.model.setInputFunction(aif, dt);
	}

	@Override
	public void run()
	{
		try
		{
			if (!this.cancelled)
				this.result = this.model.fit(this.deltaR1, 0, 0, 0, null, this.worker);
		}
		catch (NotFittedException | CancelledException e)
		{
			this.result = null;
		}
	}

	/**
	 * Cancels the fit: a result that is not yet found is not set.
	 */
	void cancel()
	{
		this.cancelled = true;
		this.interrupt();
	}

	/**
	 * Gets the result of the fit.
	 *
	 * @return the result, or null if the fit failed or was cancelled.
	 */
	AbstractDynamicContrastResult getResult()
	{
		return this.cancelled ? null : this.result;
	}

	/**
	 * Gets the Delta R1 (or Delta S) values that were fitted.
	 *
	 * @return the values.
	 */
	float[] getDeltaR1()
	{
		return this.deltaR1;
	}
}

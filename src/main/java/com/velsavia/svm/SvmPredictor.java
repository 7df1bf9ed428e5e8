package com.velsavia.svm;

import libsvm.svm;

/**
 * Predicts class probabilities with a trained support vector machine.
 */
public final class SvmPredictor
{
	private SvmPredictor()
	{
	}

	/**
	 * Tells whether a model was trained for probability estimates.
	 *
	 * @param model the model.
	 * @return 1 if it was, 0 if not.
	 */
	public static int checkProbabilityModel(final SvmModel model)
	{
		return svm.svm_check_probability_model(model.model);
	}

	/**
	 * Estimates the probability of each class for an input vector.
	 *
	 * @param model       the model, which must have been trained for probability estimates.
	 * @param input       the input vector.
	 * @param probability where the probabilities are written, one for each class, in descending order of class
	 *                    label (so, for a model of the labels +1 and -1, the +1 class first).
	 * @return the predicted label.
	 */
	public static double predictProbability(final SvmModel model, final float[] input, final float[] probability)
	{
		final int nClasses = model.classOrder.length;
		final double[] estimates = new double[nClasses];
		final double predicted = svm.svm_predict_probability(model.model, SvmModel.toNodes(input), estimates);
		for (int k = 0; k < nClasses && k < probability.length; k++)
			probability[k] = (float) estimates[model.classOrder[k]];
		return predicted;
	}
}

package com.velsavia.svm;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Trains, saves, loads and runs support vector machines (using libsvm).
 */
public final class Svm
{
	private Svm()
	{
	}

	/**
	 * Trains a support vector machine.
	 *
	 * @param problem    the training examples.
	 * @param parameters the training settings.
	 * @return the trained model.
	 * @throws IllegalArgumentException if the settings are not valid for the examples.
	 */
	public static SvmModel train(final SvmProblem problem, final SvmParameters parameters)
	{
		final svm_problem prob = new svm_problem();
		prob.l = problem.count;
		prob.y = new double[problem.count];
		prob.x = new libsvm.svm_node[problem.count][];
		for (int i = 0; i < problem.count; i++)
		{
			prob.y[i] = problem.outputs[i];
			prob.x[i] = SvmModel.toNodes(problem.inputs[i]);
		}
		final svm_parameter param = new svm_parameter();
		param.svm_type = parameters.svmType.code;
		param.kernel_type = parameters.kernelType.code;
		param.degree = parameters.degree;
		param.gamma = parameters.gamma;
		param.coef0 = parameters.coef0;
		param.cache_size = parameters.cacheSize;
		param.eps = parameters.eps;
		param.C = parameters.cost;
		param.nr_weight = parameters.weights == null ? 0 : parameters.weights.length;
		param.weight_label = parameters.weightLabels == null ? new int[0] : parameters.weightLabels;
		param.weight = parameters.weights == null ? new double[0] : parameters.weights;
		param.nu = parameters.nu;
		param.p = parameters.svrEpsilon;
		param.shrinking = parameters.shrinking ? 1 : 0;
		param.probability = parameters.probability ? 1 : 0;
		final String error = svm.svm_check_parameter(prob, param);
		if (error != null)
			throw new IllegalArgumentException("invalid support vector machine settings: " + error);
		return new SvmModel(svm.svm_train(prob, param));
	}

	/**
	 * Saves a model to a file, in libsvm's text format.
	 *
	 * @param fileName the name of the file.
	 * @param model    the model.
	 * @throws IOException if the file cannot be written.
	 */
	public static void saveModel(final String fileName, final SvmModel model)
		throws IOException
	{
		svm.svm_save_model(fileName, model.model);
	}

	/**
	 * Loads a model saved in libsvm's text format.
	 *
	 * @param reader the reader to read the model from.
	 * @return the model.
	 * @throws IOException    if the model cannot be read.
	 * @throws ParseException if the text is not a model.
	 */
	public static SvmModel loadModel(final BufferedReader reader)
		throws IOException, ParseException
	{
		final svm_model model = svm.svm_load_model(reader);
		if (model == null)
			throw new ParseException("invalid support vector machine model", 0);
		return new SvmModel(model);
	}

	/**
	 * Works out the score of each class for an input vector: the number of pairwise (one-against-one) decisions
	 * that the class wins.
	 *
	 * @param model  the model.
	 * @param input  the input vector.
	 * @param values where the scores are written, one for each class, in descending order of class label (so, for
	 *               a model of the labels +1 and -1, the +1 class first).
	 * @return the predicted label.
	 */
	public static double predictValues(final SvmModel model, final float[] input, final float[] values)
	{
		final int nClasses = model.classOrder.length;
		final double[] decisions = new double[Math.max(1, nClasses * (nClasses - 1) / 2)];
		final double predicted = svm.svm_predict_values(model.model, SvmModel.toNodes(input), decisions);
		final int[] votes = new int[nClasses];
		int p = 0;
		for (int i = 0; i < nClasses; i++)
			for (int j = i + 1; j < nClasses; j++)
			{
				if (decisions[p++] > 0)
					votes[i]++;
				else
					votes[j]++;
			}
		for (int k = 0; k < nClasses && k < values.length; k++)
			values[k] = votes[model.classOrder[k]];
		return predicted;
	}
}

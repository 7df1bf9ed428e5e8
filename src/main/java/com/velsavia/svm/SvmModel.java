package com.velsavia.svm;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

/**
 * A trained support vector machine.
 */
public class SvmModel
{
	/**
	 * The libsvm model.
	 */
	final svm_model model;

	/**
	 * The model's classes, in descending order of label.
	 */
	final int[] classOrder;

	/**
	 * Wraps a libsvm model.
	 */
	SvmModel(final svm_model model)
	{
		this.model = model;
		final int nClasses = svm.svm_get_nr_class(model);
		final int[] labels = new int[nClasses];
		if (nClasses > 0)
			svm.svm_get_labels(model, labels);
		// the classes in descending order of label, so that the positive (+1) class of a two-class model comes first
		final Integer[] order = new Integer[nClasses];
		for (int i = 0; i < nClasses; i++)
			order[i] = i;
		java.util.Arrays.sort(order, (a, b) -> Integer.compare(labels[b], labels[a]));
		this.classOrder = new int[nClasses];
		for (int i = 0; i < nClasses; i++)
			this.classOrder[i] = order[i];
	}

	/**
	 * Gets the number of classes.
	 */
	public int getNClasses()
	{
		return svm.svm_get_nr_class(this.model);
	}

	/**
	 * Gets the number of features (the length of the input vectors) of the model: the highest feature index of its
	 * support vectors.
	 */
	public int getNFeatures()
	{
		int max = 0;
		if (this.model.SV != null)
			for (final svm_node[] vector : this.model.SV)
				for (final svm_node node : vector)
					if (node.index > max)
						max = node.index;
		return max;
	}

	/**
	 * Converts an input vector to libsvm's form (indices from 1).
	 */
	static svm_node[] toNodes(final float[] input)
	{
		final svm_node[] nodes = new svm_node[input.length];
		for (int i = 0; i < input.length; i++)
		{
			nodes[i] = new svm_node();
			nodes[i].index = i + 1;
			nodes[i].value = input[i];
		}
		return nodes;
	}
}

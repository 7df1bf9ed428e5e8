package com.velsavia.svm;

import libsvm.svm_parameter;

/**
 * The kernel function of a support vector machine.
 */
public enum KernelType
{
	LINEAR(svm_parameter.LINEAR),
	POLY(svm_parameter.POLY),
	RBF(svm_parameter.RBF),
	SIGMOID(svm_parameter.SIGMOID);

	/**
	 * The libsvm code of the kernel.
	 */
	final int code;

	private KernelType(final int code)
	{
		this.code = code;
	}
}

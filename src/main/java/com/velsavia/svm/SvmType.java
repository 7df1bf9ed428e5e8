package com.velsavia.svm;

import libsvm.svm_parameter;

/**
 * The type of support vector machine.
 */
public enum SvmType
{
	C_SVC(svm_parameter.C_SVC),
	NU_SVC(svm_parameter.NU_SVC),
	ONE_CLASS(svm_parameter.ONE_CLASS),
	EPSILON_SVR(svm_parameter.EPSILON_SVR),
	NU_SVR(svm_parameter.NU_SVR);

	/**
	 * The libsvm code of the type.
	 */
	final int code;

	private SvmType(final int code)
	{
		this.code = code;
	}
}

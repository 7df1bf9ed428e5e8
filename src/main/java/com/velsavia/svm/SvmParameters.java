package com.velsavia.svm;

import java.util.Arrays;

/**
 * The settings with which a support vector machine is trained.
 */
public class SvmParameters
{
	public SvmType svmType = SvmType.C_SVC;
	public KernelType kernelType = KernelType.RBF;
	/** The degree of a polynomial kernel. */
	public int degree = 3;
	/** The gamma of polynomial, RBF and sigmoid kernels. */
	public double gamma = 0.0;
	/** The constant term of polynomial and sigmoid kernels. */
	public double coef0 = 0.0;
	/** The kernel cache size, in MB. */
	public double cacheSize = 100.0;
	/** The tolerance of the termination criterion. */
	public double eps = 0.001;
	/** The cost (C) of C-SVC, epsilon-SVR and nu-SVR. */
	public double cost = 1.0;
	/** The labels whose costs are weighted, or null. */
	public int[] weightLabels = null;
	/** The weights of the costs of those labels, or null. */
	public double[] weights = null;
	/** The nu of nu-SVC, one-class SVM and nu-SVR. */
	public double nu = 0.5;
	/** The epsilon of the loss function of epsilon-SVR. */
	public double svrEpsilon = 0.1;
	/** Whether to use the shrinking heuristics. */
	public boolean shrinking = true;
	/** Whether to train for probability estimates. */
	public boolean probability = false;

	@Override
	public String toString()
	{
		return "svmType=" + this.svmType + " kernelType=" + this.kernelType + " degree=" + this.degree +
		       " gamma=" + this.gamma + " coef0=" + this.coef0 + " cacheSize=" + this.cacheSize + " eps=" + this.eps +
		       " C=" + this.cost + " weightLabels=" + Arrays.toString(this.weightLabels) +
		       " weights=" + Arrays.toString(this.weights) + " nu=" + this.nu + " svrEpsilon=" + this.svrEpsilon +
		       " shrinking=" + this.shrinking + " probability=" + this.probability;
	}
}

package com.velsavia.apps.diffusion;

/**
 * The diffusion tensor model of the signal: S = A.exp(-b:D), with the seven parameters A, Dxx, Dxy,
 * Dxz, Dyy, Dyz and Dzz.
 */
class FittingModel extends DiffusionModel
{
	/**
	 * The number of model parameters.
	 */
	private static final int N_PARAMS = 7;

	/**
	 * Constructs the model.
	 *
	 * @param bMatrices the b-matrix of each diffusion weighting, as {bxx, bxy, bxz, byy, byz, bzz}.
	 */
	FittingModel(final float[][] bMatrices)
	{
		super(bMatrices);
	}

	/**
	 * Gets the number of values of a point: the seven parameters and the weighting index.
	 */
	@Override
	public int getNVars()
	{
		return N_PARAMS + 1;
	}

	@Override
	public float eval(final float[] p, final boolean updateProgress)
	{
		final float[] b = this.getBMatrix(p);
		return (float) (p[0] * Math.exp(-contract(b, p[1], p[2], p[3], p[4], p[5], p[6])));
	}

	/**
	 * Sets the derivatives of the signal with respect to the seven parameters. The Hessian diagonal
	 * is not set; the last argument is not needed, as the derivatives are exact.
	 */
	@Override
	public void evalGradient(final float[] p, final float[] derivatives, final float[] hessianDiagonal,
							 final float infinitesimal)
	{
		final float[] b = this.getBMatrix(p);
		final double e = Math.exp(-contract(b, p[1], p[2], p[3], p[4], p[5], p[6]));
		final double ae = p[0] * e;
		derivatives[0] = (float) e;
		derivatives[1] = (float) (-ae * b[0]);
		derivatives[2] = (float) (-ae * 2.0 * b[1]);
		derivatives[3] = (float) (-ae * 2.0 * b[2]);
		derivatives[4] = (float) (-ae * b[3]);
		derivatives[5] = (float) (-ae * 2.0 * b[4]);
		derivatives[6] = (float) (-ae * b[5]);
	}

} // class FittingModel

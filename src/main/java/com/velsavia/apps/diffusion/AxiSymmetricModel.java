package com.velsavia.apps.diffusion;

/**
 * The axi-symmetric diffusion model of the signal, with the five parameters S0, Dx, Dy, Dz and D2:
 * the vector (Dx, Dy, Dz) points along the axis of symmetry and its length is the diffusivity along
 * the axis; D2 is the diffusivity across it. The tensor is D = D2.I + (|v| - D2).u.u', with u the
 * unit vector along the axis, and S = S0.exp(-b:D).
 */
class AxiSymmetricModel extends DiffusionModel
{
	/**
	 * The number of model parameters.
	 */
	private static final int N_PARAMS = 5;

	/**
	 * The relative step used to compute the derivatives numerically.
	 */
	private static final double RELATIVE_STEP = 1.0e-4;

	/**
	 * The smallest step used to compute the derivatives numerically.
	 */
	private static final double MIN_STEP = 1.0e-9;

	/**
	 * Constructs the model.
	 *
	 * @param bMatrices the b-matrix of each diffusion weighting, as {bxx, bxy, bxz, byy, byz, bzz}.
	 */
	AxiSymmetricModel(final float[][] bMatrices)
	{
		super(bMatrices);
	}

	/**
	 * Gets the number of values of a point: the five parameters and the weighting index.
	 */
	@Override
	public int getNVars()
	{
		return N_PARAMS + 1;
	}

	@Override
	public float eval(final float[] p, final boolean updateProgress)
	{
		return (float) this.signal(this.getBMatrix(p), p[0], p[1], p[2], p[3], p[4]);
	}

	/**
	 * Sets the derivatives of the signal with respect to the five parameters, by central
	 * differences. The Hessian diagonal is not set.
	 */
	@Override
	public void evalGradient(final float[] p, final float[] derivatives, final float[] hessianDiagonal,
							 final float infinitesimal)
	{
		final float[] b = this.getBMatrix(p);
		final double[] q = {p[0], p[1], p[2], p[3], p[4]};
		for (int k = 0; k < N_PARAMS; k++)
		{
			final double h = Math.max(Math.abs(q[k]) * RELATIVE_STEP, MIN_STEP);
			final double saved = q[k];
			q[k] = saved + h;
			final double plus = this.signal(b, q[0], q[1], q[2], q[3], q[4]);
			q[k] = saved - h;
			final double minus = this.signal(b, q[0], q[1], q[2], q[3], q[4]);
			q[k] = saved;
			derivatives[k] = (float) ((plus - minus) / (2.0 * h));
		}
	}

	/**
	 * Gets the signal of the model for one b-matrix.
	 */
	private double signal(final float[] b, final double s0, final double dx, final double dy,
						  final double dz, final double d2)
	{
		final double magnitude2 = dx * dx + dy * dy + dz * dz;
		// b:D = D2.trace(b) + (|v| - D2).(v'bv)/|v|^2
		double bD = d2 * (b[0] + b[3] + b[5]);
		if (magnitude2 > 0.0)
		{
			final double vbv = contract(b, dx * dx, dx * dy, dx * dz, dy * dy, dy * dz, dz * dz);
			bD += (Math.sqrt(magnitude2) - d2) * vbv / magnitude2;
		}
		return s0 * Math.exp(-bD);
	}

} // class AxiSymmetricModel

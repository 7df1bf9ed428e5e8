package com.velsavia.apps.perfusion;

/**
 * A class encapsulating the results of a non-linear least-squares fit to Tofts model with Vp term.
 */
class ToftsVpModelResult extends ToftsModelResult
{
	/**
	 * Held here because the super-class constructor takes only ktrans and kep.
	 */
	private final float plasmaVolume;

	/**
	 * Constructor.
	 *
	 * @param ktrans      the fitted ktrans value.
	 * @param kep         the fitted kep value.
	 * @param plasmaVolume the fitted plasma volume value.
	 * @param chiSquared  the fitted chi-square function value.
	 * @param tissueCurve the tissue Gd concentration curve.
	 */
	ToftsVpModelResult(final float ktrans,
					   final float kep,
					   final float plasmaVolume,
					   final float chiSquared,
					   final float[] tissueCurve)
	{
		super(ToftsWithVpModel.newInstance(), ktrans, kep, chiSquared, tissueCurve);
		this.plasmaVolume = plasmaVolume;
	} // constructor


	@Override
	public float[] getFittedVarValues()
	{
		float[] superValues = super.getFittedVarValues();
		// Index order ktrans, kep, plasma volume. The first two come from the super-class array
		// built in the ToftsModelResult constructor.
		return new float[]{superValues[0], superValues[1], this.plasmaVolume};
	} // getFittedVarValues()


	@Override
	public String getResultTitle()
	{
		return "DCE-MRI analysis using the Tofts model with a plasma volume term";
	} // getResultTitle()

} // class ToftsVpModelResult

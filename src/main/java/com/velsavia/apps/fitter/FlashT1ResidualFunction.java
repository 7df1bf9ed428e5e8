package com.velsavia.apps.fitter;

import com.velsavia.math.ObjectiveFunction;

/**
 * Cost function for use with FLASH T<sub>1</sub> fitting.
 */
class FlashT1ResidualFunction implements ObjectiveFunction
{
	final float[] flipAngles; // flip angles
    final float[] signals; // signal values
		
    /** The FLASH T<sub>1</sub> function. */
    final FLASHT1 flashT1;
	
    /**
     * Constructor: creates an object of type FlashT1ResidualFunction.
     * @param flashT1 the FLASH T<sub>1</sub> function.
     * @param flipAngles the flip angles of the signals.
     * @param signals the signal values at the above flip angles.
     */
    FlashT1ResidualFunction(final FLASHT1 flashT1,
                            final float[] flipAngles,
    							final float[] signals)
    {
    	this.flashT1 = flashT1;
		this.flipAngles = flipAngles;
		this.signals = signals;
    }

	@Override
	public int getNVars()
	{
		return 2;
	}

    @Override
	public float eval(float[] variables, boolean calculate_gradient)
	{
	    // variables[0] is S0 and variables[1] is the rate r1. The flip angles go straight into
	    // Math.sin and Math.cos, so they must be in radians.
	    float S0 = variables[0];
	    float r1 = variables[1];
        int nPts = this.flipAngles.length;
        double sumsq = 0.0;
        for (int i=0; i < nPts; i++)
        {
            double S = this.signals[i];
            // For example, at a flip angle of pi/2 (sin 1, cos 0) with TR*r1 = 1 and S0 = 100, Sb
            // = 100*(1-exp(-1)), about 63.2.
            double Sb = S0*Math.sin(this.flipAngles[i])*(1.0 - Math.exp(-this.flashT1.TR*r1))/(1.0 - Math.cos(this.flipAngles[i])*Math.exp(-this.flashT1.TR*r1));
            double diff = S - Sb;
            sumsq += diff*diff;
        }
        
        // calculate_gradient is ignored; only the sum of squared residuals is returned.
        return (float)sumsq;
	}

} // class FlashT1ResidualFunction

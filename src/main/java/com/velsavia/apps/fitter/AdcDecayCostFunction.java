package com.velsavia.apps.fitter;

import com.velsavia.math.ObjectiveFunction;

/**
 * Cost function for use with ADC mono-exponential decay fitting.
 */
class AdcDecayCostFunction implements ObjectiveFunction
{
	final float[] times; // independent variable values
    final float[] signals; // signal values
		
    /** The function to calculate ADCs. */
    final ADC adc;
	
    /**
     * Constructor: creates an object of type AdcDecayCostFunction.
     * @param adc the ADC calculating function.
     * @param times the independent variable values at which the decay curve was acquired.
     * @param signals the signal values at the above values.
     */
    AdcDecayCostFunction(final ADC adc, 
    							final float[] times, 
    							final float[] signals)
    {
    	this.adc = adc;
		this.times = times;
		this.signals = signals;
    }

    // implementation of ObjectiveFunction interface
	@Override
	public int getNVars()
	{
		return 2;
	}

	// implementation of ObjectiveFunction interface
	@Override
	public float eval(float[] variables, boolean calculate_gradient)
	{
	    // Callers must pass at least getNVars() = 2 values: the unattenuated signal S0, then the
	    // decay rate.
	    float S0 = variables[0];
	    float ADC = variables[1];
        // Only times.length points are used, so signals must be at least as long as times.
        int nPts = this.times.length;
        double sumsq = 0.0;
        for (int i=0; i < nPts; i++)
        {
            double S = this.signals[i];
            // For example, S0=100, t=1000 and ADC=0.001 give 100*exp(-1), about 36.8.
            double Sb = S0*Math.exp(-this.times[i]*ADC);
            double diff = S - Sb;
            sumsq += diff*diff;
        }
        
        // calculate_gradient is ignored; only the sum of squared residuals is returned.
        return (float)sumsq;
	}

} // class AdcDecayCostFunction

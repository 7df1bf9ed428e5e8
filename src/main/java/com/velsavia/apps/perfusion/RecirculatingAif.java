package com.velsavia.apps.perfusion;

import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;
import com.velsavia.expression.Variable;

/**
 * An Expression for the recirculating arterial input function.
 */
class RecirculatingAif implements Expression
{
    /**
     * This is the same variable the caller sets before evaluate(), so the model reads its time
     * input from outside.
     */
    private final NamedVariable timeParameter;

    /** Whether t0 is a fitted parameter. */
    final boolean recirculating;

    /** The contrast arrival time t0. */
    final NamedVariable t0Param;

    /** parameters of the fitted model */
    private final NamedVariable recircPeriod = new NamedVariable("tRecirc", 15);
    private final NamedVariable alpha0 = new NamedVariable("alpha0", 4.0);
    private final NamedVariable beta = new NamedVariable("beta", 2.0);
    private final NamedVariable alpha = new NamedVariable("alpha", 2.0);
    private final NamedVariable amplitude = new NamedVariable("A0", 27.200000000000003);
    private final NamedVariable scaleFactor = new NamedVariable("scale", 1.0);
    private final NamedVariable decayRate = new NamedVariable("M0", 0.10);

    // weights and rates of the fixed exponential terms
    private static final double WEIGHT_1 = 3.99;
    private static final double WEIGHT_2 = 4.78;
    private static final double RATE_1 = 0.0024;
    private static final double RATE_2 = 0.000185;
    private static final double DEFAULT_THRESHOLD = 0.10;


    /**
     * Constructor.
     * @param t independent variable parameter
     * @param t0Fitted set if t0 is fitted, not determined deterministically
     * @param t0 guess for initial value of t0
     * @param alphaM0Initial initial value of the scale factor
     */
    RecirculatingAif(final NamedVariable t,
                     final boolean t0Fitted,
                     final Double t0,
                     final double alphaM0Initial)
    {
        this.timeParameter = t;
        // Despite its name, this flag only records whether t0 is fitted; it chooses which
        // parameter list getParameters returns.
        this.recirculating = t0Fitted;
        this.t0Param = new NamedVariable("t0", t0);
        this.scaleFactor.setValue(alphaM0Initial);
    }

    /**
     * Returns an array of parameters.
     * @return an array of the fitting parameters.
     */
    NamedVariable[] getParameters()
    {
        final NamedVariable[] fittingParams;
        // t0 is in the list only when it is fitted; otherwise it keeps its constructor value
        // throughout the fit.
        if (this.recirculating)
            fittingParams = new NamedVariable[]
                {
                    t0Param, scaleFactor,
                    alpha0, beta, alpha, recircPeriod,
                    amplitude, decayRate
                };
        else
            fittingParams = new NamedVariable[]
                {
                    scaleFactor,
                    alpha0, beta, alpha, recircPeriod,
                    amplitude, decayRate
                };

        return fittingParams;
    }

    /**
     * Returns the current value of t0.
     * @return value of t0.
     */
    double getT0()
    {
        return this.t0Param.evaluate();
    }

    /**
     * Required by the Expression interface.
     * @return the evaluated {@link Expression expression}.
     * Returns zero for times before t0, and Double.MAX_VALUE for invalid
     * parameter values (negative t0, non-positive A0, M0 or tRecirc, negative alpha0 or alpha).
     */
    @Override
    public double evaluate()
    {
        final double t = this.timeParameter.evaluate(); // input time
        // Invalid parameters return Double.MAX_VALUE instead of throwing, which gives a fitter a
        // very large residual for that choice.
        if (this.t0Param.evaluate() < 0)
            return Double.MAX_VALUE;
        final double ts = t - this.t0Param.evaluate(); // scaled time
        // The model is zero before contrast arrival.
        if (ts < 0)
            return 0.0;

        if (amplitude.evaluate() <= 0)
            return Double.MAX_VALUE;
        if (decayRate.evaluate() <= 0)
            return Double.MAX_VALUE;
        if (alpha0.evaluate() < 0)
            return Double.MAX_VALUE;
        if (alpha.evaluate() < 0)
            return Double.MAX_VALUE;
        if (recircPeriod.evaluate() <= 0)
            return Double.MAX_VALUE;
        // first pass, then one term per recirculation period
        double gammaSum = gammaDensity(this.alpha0.evaluate(), this.beta.evaluate(), ts);
        // After the first pass, each recirculation period adds a gamma term whose shape grows by
        // alpha per pass. With ts 35 and period 15, extra terms are evaluated at offsets 20 and 5,
        // and the loop stops at -10.
        double timeOffset = ts - this.recircPeriod.evaluate();
        int recircCount = 1;
        while(timeOffset > 0.0)
        {
            gammaSum += gammaDensity(
                this.alpha0.evaluate() + (recircCount * this.alpha.evaluate()),
                this.beta.evaluate(), timeOffset);
            timeOffset -= this.recircPeriod.evaluate();
            recircCount++;
        }
        // The summed gamma terms are multiplied by the fitted decaying exponential plus two fixed
        // slow exponentials, then by the overall scale.
        return gammaSum *
                (
                    (this.amplitude.evaluate() * (Math.exp(-this.decayRate.evaluate()*ts)))
                    + (WEIGHT_1 * (Math.exp(-RATE_1*ts)))
                    + ((WEIGHT_2) * (Math.exp(-RATE_2*ts)))
                )
                * this.scaleFactor.evaluate();
    }

    /**
     * Calculates y^a e^(-y/b) / (b^(a+1) gamma(a+1)),
     * a Gamma distribution density with shape a+1 and scale b.
     * @param a shape minus one
     * @param b scale
     * @param y variable
     * @return the density, or Double.MAX_VALUE if a &lt; 1 or b &lt;= 0
     */
    private static double gammaDensity(final double a,
                                       final double b,
                                       final double y)
    {
        // alpha0 between 0 and 1 passes the check in evaluate() but still yields MAX_VALUE here.
        if ((a < 1.0) || (b <= 0.0))
            return Double.MAX_VALUE;
        // Computed in log space so that y^a and the gamma function do not overflow. For a = 1, b =
        // 2, y = 2 this gives exp(ln2 - 1 - 2 ln2 - 0) = 0.5/e, about 0.184. At y = 0 the log is
        // minus infinity and the result is 0.
        return Math.exp((a * Math.log(y)) - (y/b) - ((a+1.0) * Math.log(b)) - logGamma(a+1.0));
    }

    /*
    Lanczos approximation, for values of x > 0.
    */

    private static final double[] LANCZOS_COEFFS = new double[]
    {
            76.18009172947146,
            -86.50532032941678,
            24.01409824083091,
            -1.231739572450155,
            0.001208650973866179,
            -5.395239384953e-6
    };

    /**
     * Only valid for x > 0. Callers pass a + 1, which is at least 2.
     */
    private static double logGamma(final double x)
    {
        double xx = x;
        double tmp = x + 5.5;
        double series = tmp - ((xx+0.5) * Math.log(tmp));
        double sumSeries = 1.000000000190015;
        for (int i=0; i < LANCZOS_COEFFS.length; i++)
            sumSeries += LANCZOS_COEFFS[i] / ++xx;
        return (-series) + Math.log(2.5066282746310007 * sumSeries / x);
    }


    /**
     * Required by the Expression interface.
     * @return <code>false</code>, as this is a function
     */
    @Override
    public boolean isConstant()
    {
        return false;
    }

    /**
     * Derivative with respect to the given Variable.
     * @param v the Variable with respect to which this Expression is
     * to be differentiated.
     * @return <code>null</code>, as no derivative is provided.
     */
    @Override
    public Expression differentiate(Variable v)
    {
        // derivative not provided
        return null;
    }

    /**
     * Required by the Expression interface.
     * @return a simplified Expression if possible.
     */
    @Override
    public Expression simplify()
    {
        // we are already simplified
        return this;
    }

    /**
     * Conversion to Java source code is not supported for this expression.
     * @throws InternalError always.
     */
    @Override
    public String toJava()
    {
        // Always throws, because this expression has no Java source form.
        throw new InternalError("cannot convert RecirculatingAif.toJava()");
    }
}

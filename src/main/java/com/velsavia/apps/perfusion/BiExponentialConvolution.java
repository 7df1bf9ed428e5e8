/*
 * Computes fpPrime times the sum of two single-exponential convolutions of one arterial input
 * function, with the two amplitudes tied so that the second equals 1 minus the first. The second
 * term owns its own amplitude variable. `evaluate` and `differentiate` copy 1 minus the first
 * amplitude into it whenever the first has changed since the last sync, so callers set only the
 * first amplitude. `differentiate` hands back a derivative object that keeps a reference to this
 * instance and reads its terms live. `runTest` checks values against a closed form for a
 * single-impulse input and checks derivatives against forward differences.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;
import com.velsavia.expression.Variable;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

/**
 * An Expression that keeps 2 SingleExponentialConvolution objects together, in order to be able to impose the relationship
 * A + B = 1.
 */

class BiExponentialConvolution implements Expression
{
	private final NamedVariable time;
	final NamedVariable fpPrime;
	final SingleExponentialConvolutionExpression termOne;
	final SingleExponentialConvolutionExpression termTwo;

	/**
	 * Starting at `Double.MAX_VALUE` makes the first `evaluate` or `differentiate` see a mismatch
	 * with any amplitude other than `Double.MAX_VALUE`, so the second term is synced before first
	 * use.
	 */
	private double cachedA = Double.MAX_VALUE; // cached value of first amplitude

	/**
	 * Creates a new BiExponentialConvolution.
	 */
	BiExponentialConvolution(
		NamedVariable time,
		ArterialInputFunction aif,
		float dt,
		NamedVariable fpPrime,
		NamedVariable amplitude,
		NamedVariable alphaPrime,
		NamedVariable betaPrime
	)
	{
		this.time = time;
		this.fpPrime = fpPrime;
		// Seeded from the amplitude's value at construction. Later changes to the amplitude reach
		// it only through the resync in `evaluate` or `differentiate`.
		NamedVariable oneMinusAmplitude = new NamedVariable(
			"oneMinusA",
			1.0-amplitude.evaluate());

		// 1st exponential term
		this.termOne = new SingleExponentialConvolutionExpression(
					time,
					aif,
					dt,
					amplitude,
					alphaPrime);

		// 2nd exponential term
		this.termTwo = new SingleExponentialConvolutionExpression(
			time,
			aif,
			dt,
			oneMinusAmplitude,
			betaPrime);
	} // constructor

	public double evaluate()
	{
		// Exact double comparison, so any change to the amplitude, however small, triggers the
		// resync.
		if (this.cachedA != this.termOne.amplitude.evaluate())
		{
			// update the second term
			this.termTwo.amplitude.setValue(1.0-this.termOne.amplitude.evaluate());

			// cache it
			this.cachedA = this.termOne.amplitude.evaluate();
		}
		return this.fpPrime.evaluate() * (this.termOne.evaluate() + this.termTwo.evaluate());

	} // evaluate()

	public boolean isConstant()
	{
		return true;
	} // isConstant()

	public Expression differentiate(Variable wrt)
	{
		// update the second term
		if (this.cachedA != this.termOne.amplitude.evaluate())
		{
			this.termTwo.amplitude.setValue(1.0-this.termOne.amplitude.evaluate());
			// cache it
			this.cachedA = this.termOne.amplitude.evaluate();

		}

		// Tests run in this order and the first match wins; any other variable, including time or
		// the second term's amplitude, ends in `InternalError`. The amplitude case is special:
		// `DerivativeWrtKtransPrime` subtracts the second term's amplitude derivative, because
		// that amplitude is 1 minus the first.
		if (wrt.equals(this.fpPrime))
			return new DerivativeWrtFpPrime(this, this);
		else if (wrt.equals(this.termOne.amplitude))
			return new DerivativeWrtKtransPrime(this, this);
		else if (wrt.equals(this.termOne.rate))
			return new DerivativeWrtAlphaPrime(this, this);
		else if (wrt.equals(this.termTwo.rate))
			return new DerivativeWrtBetaPrime(this, this);
		else
		    throw new InternalError("cannot differentiate " + this + " w.r.t. " + wrt);

	} // differentiate()

	public Expression simplify()
	{
		return this;
	} // simplify()

	public boolean equals(final Object o)
	{
		if (o instanceof BiExponentialConvolution)
		{
			BiExponentialConvolution other = (BiExponentialConvolution) o;
			// Equality compares only the variables; the input function and dt are not compared.
			return this.time.equals(other.time) &&
						this.fpPrime.equals(other.fpPrime) &&
						this.termOne.amplitude.equals(other.termOne.amplitude) &&
						this.termTwo.amplitude.equals(other.termTwo.amplitude) &&
						this.termOne.rate.equals(other.termOne.rate) &&
						this.termTwo.rate.equals(other.termTwo.rate);
		}
		else
			return false;
	} // equals()

	public int hashCode()
	{
		assert (false) : "hashCode() not designed";
		return 42; // any arbitrary constant will do
	}

	public String toJava()
	{
		throw new InternalError("cannot convert BiExponentialConvolutionExpression.toJava()");

	} // toJava()


	/**
	 * Runs a test of the BiExponentialConvolution class.
	 */
	public static void runTest(String[] argv)
	{
		NamedVariable timeIndex = new NamedVariable("i", 0.0);
		NamedVariable fpPrimeVar = new NamedVariable("FpPrime", 1.0);
		NamedVariable amplitudeVar = new NamedVariable("A", 0.8); // amplitude
		NamedVariable alphaPrimeVar = new NamedVariable("alphaPrime", 1.0); // first rate
		NamedVariable betaPrimeVar = new NamedVariable("betaPrime", 1.0); // second rate

		float[] samples = new float[50];
		// The input function is a single impulse of 10 at sample 1. The convolution then reduces
		// to the scaled exponentials in the expected value at 177, which is why time points 0 and
		// 1 are skipped at 181.
		samples[1] = 10.0F;
		float dt = 3.4687F;
		try
		{
			ArterialInputFunction aif = ArterialInputFunction.fromSamples(dt, samples);
			Expression expression = new BiExponentialConvolution(
				timeIndex,
				aif,
				dt,
				fpPrimeVar,
				amplitudeVar,
				alphaPrimeVar,
				betaPrimeVar);

			// test to validate the computed function values
			fpPrimeVar.setValue(10.0);
			alphaPrimeVar.setValue(0.1);
			betaPrimeVar.setValue(0.01);
			double calculatedValue, trueValue;
			System.out.print("Calculating function values ");
			// Adding 0.1 ten times gives 0.9999999999999999, which is still <= 1.0. So 11
			// amplitudes run, the last one just under 1.
			for (double a = 0.0; a <= 1.0; a += 0.1)
			{
				amplitudeVar.setValue(a);
				System.out.print(".");
				for (int i = 0; i < samples.length; i++)
				{
					timeIndex.setValue(i);
					calculatedValue = expression.evaluate();
					// Example at a=0.8, i=2, Fp'=10, alpha'=0.1, beta'=0.01: 10*10*(0.8*e^-0.1 +
					// 0.2*e^-0.01) = 100*(0.72387+0.19801) ≈ 92.19.
					trueValue = fpPrimeVar.evaluate() *
											samples[1] *
											(amplitudeVar.evaluate() * StrictMath.exp(-alphaPrimeVar.evaluate() * (i - 1)) +
												(1.0 - amplitudeVar.evaluate()) * StrictMath.exp(-betaPrimeVar.evaluate() * (i - 1)));
					if (i > 1 && StrictMath.abs((calculatedValue-trueValue)/trueValue) > 0.001)
					{
						System.err.println("BiExponentialConvolutionExpression: FAILED: " +
							"evaluated expression=" + calculatedValue +
							"; true value=" + trueValue +
							" (time point " + i + ")" +
							" diff=" + StrictMath.abs((calculatedValue-trueValue)/trueValue)*100.0 + "%");
						System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
					} // if
				} // for
			} // for
			System.out.println(""); // end the line of dots

			// test to validate the computed derivatives
			NamedVariable argument;
			double eps = 1E-4;
			double functionValue;
			double plusValue;
			double numericDerivative;
			double derivativeValue;
			Expression derivative;
			NamedVariable[] variables = {fpPrimeVar, amplitudeVar, alphaPrimeVar, betaPrimeVar};
			for (NamedVariable variable : variables)
			{
				argument = variable;
				System.out.println("Calculating derivative W.R.T. " + argument.getName());
				// Built once per variable and reused across time points. This works only because
				// the derivative reads the live variables on each `evaluate`.
				derivative = expression.differentiate(argument);

				double argIndex = argument.evaluate();
				for (int i = 0; i < samples.length; i++)
				{
					timeIndex.setValue(i);
					functionValue = expression.evaluate();
					argument.setValue(argIndex + eps);
					plusValue = expression.evaluate();
					// Forward difference with eps=1e-4: (f(x+eps) - f(x)) / eps, compared with the
					// analytic value within 25% relative error.
					numericDerivative = (plusValue - functionValue)/eps;
					derivativeValue = derivative.evaluate();
					if (i > 1 && StrictMath.abs((derivativeValue-numericDerivative)/numericDerivative) > 0.25)
					{
						// Mismatches are ignored where the numeric derivative's magnitude is at
						// most 0.01.
						if (StrictMath.abs(numericDerivative) > 0.01) // don't bother if too small
						{
							System.err.println("At t=" + i + ", analytical derivative=" +
							   derivativeValue + " numerical derivative=" + numericDerivative);
							System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
						}
					} // if
					// Restoring before the next time point keeps `functionValue` at 213 evaluated
					// at the original argument.
					argument.setValue(argIndex); // restore
				} // for
			} // for arguments
			System.out.println("BiExponentialConvolutionExpression: *** PASSED ***");
		}
		catch (InvalidArgumentException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	} // runTest()

} // class BiExponentialConvolution

package com.velsavia.apps.perfusion;

import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;
import com.velsavia.expression.Variable;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

/**
 * An expression that represents a single point of the convolution of a Fermi function with an AIF.
 * <p>
 * The Fermi function is sampled more finely than the arrival function, and the convolution is computed directly for
 * all time points whenever one of the parameters changes. The results are cached, so evaluating at another time point
 * with unchanged parameters just returns a stored value.
 */
class FermiConvolutionExpression implements Expression {

  /** the variable used to index the convolved values. */
  protected final NamedVariable timePoint;

  /** the arrival function kernel. */
  protected final double[] kernel;

  /** the plasma flow variable. */
  final NamedVariable plasmaFlow;

  /** the Fermi exponential decay rate variable. */
  final NamedVariable decayRate;

  /** the Fermi shape parameter variable. */
  final NamedVariable shapeParameter;

  /** we sub-sample the arrival function by this factor to do the convolution. */
  private static final int SUBSAMPLE_FACTOR = 25;

  /** the convolved values. */
  private final double[] convolvedValues;

  /** the last value of the plasma flow parameter set. */
  private double lastPlasmaFlow = Double.MAX_VALUE;

  /** the last value of the decay rate parameter set. */
  private double lastDecayRate = Double.MAX_VALUE;

  /** the last value of the shape parameter set. */
  private double lastShapeParameter = Double.MAX_VALUE;

  /**
   * Creates a new expression that represents a point in the convolution of a Fermi function with an arrival function.
   * <p>
   * The arrival function must be supplied as an {@link ArterialInputFunction}, which is then re-sampled at
   * <code>(sampleTime / SUBSAMPLE_FACTOR)</code> to give finer time sampling.
   *
   * @param timePoint        the NamedVariable that supplies the point in time of the output of the convolution (in units of
   *                         <i>sampleTime</i>).
   * @param arrivalFunction  the arrival function (in units of <i>sampleTime</i>).
   * @param sampleTime       the time between samples of the arrival function.
   * @param plasmaFlow       the plasmaFlow parameter variable.
   * @param decayRate        the decayRate parameter variable.
   * @param shapeParameter   the shapeParameter variable.
   */
  FermiConvolutionExpression(final NamedVariable timePoint,
                             final ArterialInputFunction arrivalFunction,
                             final float sampleTime,
                             final NamedVariable plasmaFlow,
                             final NamedVariable decayRate,
                             final NamedVariable shapeParameter) {
    this.timePoint = timePoint;
    // The kernel is sampled at sampleTime/25, so a sample time of 1.0 gives a step of 0.04.
    this.kernel = arrivalFunction.sample(sampleTime / SUBSAMPLE_FACTOR);
    this.plasmaFlow = plasmaFlow;
    this.decayRate = decayRate;
    this.shapeParameter = shapeParameter;
    // The output has one slot per coarse sample, so a time point outside 0..length-1 goes past the
    // array.
    this.convolvedValues = new double[arrivalFunction.sample(sampleTime).length];
  }

  @Override
  public boolean isConstant() {
    return false; // not constant because variables can change
  }

  /**
   * Calculates the value of the convolution at the current time point.
   * <p>
   * If any of the parameters have changed since the last call to this method, the convolution is calculated for the
   * whole time range.  Otherwise, the pre-calculated value for the required point is returned.
   */
  @Override
  public double evaluate() {
    // The cast truncates toward zero, so a time point of 2.7 reads index 2.
    final int i = (int) this.timePoint.evaluate();
    // The last values start at Double.MAX_VALUE, so the first call always computes. After that,
    // any change in one parameter recomputes every output point. This costs about 25*n*n/2
    // multiply-adds, roughly 31,000 for n = 50. A NaN parameter never compares equal, so it
    // recomputes on every call.
    if (this.lastPlasmaFlow != this.plasmaFlow.evaluate() ||
            this.lastDecayRate != this.decayRate.evaluate() ||
            this.lastShapeParameter != this.shapeParameter.evaluate()) {
      // one of the parameters has changed since the last calculation: calculate new values
      this.updateValues();
    }
    return this.convolvedValues[i];
  }

  /**
   * calculates the new output values using a direct computation of the convolution.
   */
  private void updateValues() {
    final double flow = this.plasmaFlow.evaluate();
    final double rate = this.decayRate.evaluate();
    final double shape = this.shapeParameter.evaluate();

    try {
      // Zero flow is accepted. The decay rate and the shape parameter must be strictly positive.
      if (flow < 0.0 || rate <= 0.0 || shape <= 0.0) {
        for (int i = 0; i < this.convolvedValues.length; i++) {
          // A finite but very large value is used, rather than an exception or NaN, for every time
          // point when the parameters are out of range.
          this.convolvedValues[i] = Float.MAX_VALUE;
        }
      } else {
        // the fine-sampled Fermi function values
        final int nElements = this.convolvedValues.length * SUBSAMPLE_FACTOR;
        // The value 0.04 is 1/SUBSAMPLE_FACTOR, so fine index i stands for time i/25 in units of
        // sampleTime, the same step the kernel was sampled at. If SUBSAMPLE_FACTOR changes, this
        // value must change with it or the Fermi curve and the kernel fall out of step.
        final double delta = 0.04;
        final double[] fermiValues = new double[nElements];
        for (int i = 0; i < fermiValues.length; i++) {
          // F(t) = (1+shape)/(1+shape*exp(rate*t)), so F(0) is always 1. With shape 1 and rate 2
          // at i = 25 (t = 1), F = 2/(1+e^2), which is about 0.238.
          fermiValues[i] = (1 + shape) / (1 + shape * StrictMath.exp(rate * i * delta));
        }

        for (int i = 0; i < this.convolvedValues.length; i++) {
          final int imax = i * SUBSAMPLE_FACTOR;
          this.convolvedValues[i] = 0.0;
          for (int j = 0; j <= imax; j++) {
            // The Fermi index i*25-j runs from i*25 down to 0, so kernel entries later in time
            // pair with earlier Fermi values. The kernel must hold at least
            // (convolvedValues.length-1)*25+1 fine samples.
            this.convolvedValues[i] += this.kernel[j] * fermiValues[i * SUBSAMPLE_FACTOR - j];
          }
          // Dividing by SUBSAMPLE_FACTOR turns the sum into a rectangle-rule integral with a step
          // of 1/25 of a sample. For example, a constant kernel of 1 convolved with a constant
          // curve of 1 gives about flow * i at output i.
          this.convolvedValues[i] *= flow / SUBSAMPLE_FACTOR;
        }
      }
    } finally {
      // These are recorded even if the computation throws. A later call with the same parameters
      // then returns whatever convolvedValues holds and does not recompute.
      this.lastPlasmaFlow = flow;
      this.lastDecayRate = rate;
      this.lastShapeParameter = shape;
    }
  }

  @Override
  public Expression differentiate(final Variable x) {
    throw new InternalError("not differentiable");
  }


  @Override
  public Expression simplify() {
    return this;
  }

  /**
   * Tests for equality of the expression.
   */
  @Override
  public boolean equals(final Object obj) {
    // The kernel is compared by reference, so two expressions are equal only if they share the
    // same sampled array, not merely equal contents.
    if (obj instanceof FermiConvolutionExpression) { // same type
      final FermiConvolutionExpression other = (FermiConvolutionExpression) obj;
      return this.timePoint.equals(other.timePoint) &&
              this.plasmaFlow.equals(other.plasmaFlow) &&
              this.decayRate.equals(other.decayRate) &&
              this.shapeParameter.equals(other.shapeParameter) &&
              this.kernel == other.kernel;
    }
    return false; // not the same type
  }


  /**
   * hashCode method, just returns an arbitrary integer.
   * <p>
   * WARNING: hashCode not designed
   * <p>
   * The above assertion will be triggered if this method is called and assertions are enabled.
   *
   * @return the arbitrary integer.
   */
  @Override
  public int hashCode() {
    assert false : "hashCode not designed";
    return 42; // any arbitrary constant will do
  }

  /**
   * Returns an String representation of the Expression.
   *
   * @return a String representation of the expression.
   */
  @Override
  public String toString() {
    return this.plasmaFlow.toString() + "*Cp[t]**(1+" + this.shapeParameter.toString() +
            ")/(1+" + this.shapeParameter.toString() + "*exp(t*" + this.decayRate.toString() + "))";
  }


  /**
   * Returns a String representation of the Expression to be used in creating executable Java code.
   *
   * @return a String representation of the expression for use in creating executable Java code.
   */
  @Override
  public String toJava() {
    throw new InternalError("cannot convert FermiConvolutionExpression.toJava()");
  }

   /**
   * main method, used for testing only.
   *
   * @param args command-line arguments, ignored.
   */
  public static void main(String[] args) {
    // create some variables
    final NamedVariable timePoint = new NamedVariable("i", 0.0);
    final NamedVariable plasmaFlow = new NamedVariable("Fp", 2.5);
    final NamedVariable decayRate = new NamedVariable("a", 2.0);
    final NamedVariable shapeParameter = new NamedVariable("a", 1.0);
    final float[] samples = new float[50];
    // a unit impulse at the second sample
    samples[1] = 1.0f;

    final float sampleTime = 0.9654678f;

    try {
      final ArterialInputFunction arr = ArterialInputFunction.fromSamples(sampleTime, samples);
      // create the convolution expression
      final Expression conv = new FermiConvolutionExpression(timePoint,
                                                             arr,
                                                             sampleTime,
                                                             plasmaFlow,
                                                             decayRate,
                                                             shapeParameter);
      // step through the time points
      for (int i = 0; i < samples.length; i++) {
        // set the time point
        timePoint.setValue(i);
        // the actual value
        final double actual = plasmaFlow.evaluate() * (1 + shapeParameter.evaluate()) /
                (1 + shapeParameter.evaluate() * StrictMath.exp((i - 1) * decayRate.evaluate()));
        // The expected curve is the Fermi function scaled by the flow and delayed by one sample,
        // to match the unit impulse at sample 1. Time points 0 and 1 are printed but not checked,
        // and the relative tolerance is 1e-8.
        if (i > 1) {
          if (StrictMath.abs(((conv.evaluate() - actual) / actual)) > 1e-8) {
            System.err.println(
                    "FermiConvolutionExpression: FAILED: evaluated expression=" + conv.evaluate() +
                            "; true value=" + actual + " (time point " + i + ").");
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
          }
        }
        System.out.println("Actual=" + actual + " FermiConvolutionExpression=" + conv.evaluate());
      }
      System.out.println("FermiConvolutionExpression: *** PASSED ***");
    } catch (InvalidArgumentException e) {
      System.err.println("ERROR: " + e.getMessage());
      System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
    }
  }

}

package com.velsavia.math;

import java.util.Arrays;

/**
 * A Chebyshev polynomial. This is an implementation of a GradientFunction, which allows polynomial
 * functions to be fitted to data.
 */
public class ChebyshevPolynomial implements GradientFunction, ObjectiveFunction
{
	// class constants

	/**
	 * The basis polynomials from order 0 to order 11.
	 */
	private static final Polynomial[] BASIS_POLYNOMIALS =
		{
			/** order 0 Chebyshev Polynomial. */
			new Polynomial(new float[]{1.0f}),

			/** order 1 Chebyshev Polynomial. */
			new Polynomial(new float[]{0.0f, 1.0f}),

			/** order 2 Chebyshev Polynomial. */
			new Polynomial(new float[]{-1.0f, 0.0f, 2.0f}),

			/** order 3 Chebyshev Polynomial. */
			new Polynomial(new float[]{0.0f, -3.0f, 0.0f, 4.0f}),

			/** order 4 Chebyshev Polynomial. */
			new Polynomial(new float[]{1.0f, 0.0f, -8.0f, 0.0f, 8.0f}),

			/** order 5 Chebyshev Polynomial. */
			new Polynomial(new float[]{0.0f, 5.0f, 0.0f, -20.0f, 0.0f, 16.0f}),

			/** order 6 Chebyshev Polynomial. */
			new Polynomial(new float[]{-1.0f, 0.0f, 18.0f, 0.0f, -48.0f, 0.0f, 32.0f}),

			/** order 7 Chebyshev Polynomial. */
			new Polynomial(new float[]{0.0f, -7.0f, 0.0f, 56.0f, 0.0f, -112.0f, 0.0f, 64.0f}),

			/** order 8 Chebyshev Polynomial. */
			new Polynomial(new float[]{1.0f, 0.0f, -32.0f, 0.0f, 160.0f, 0.0f, -256.0f, 0.0f, 128.0f}),

			/** order 9 Chebyshev Polynomial. */
			new Polynomial(new float[]{0.0f, 9.0f, 0.0f, -120.0f, 0.0f, 432.0f, 0.0f, -576.0f, 0.0f, 256.0f}),

			/** order 10 Chebyshev Polynomial. */
			new Polynomial(new float[]{-1.0f, 0.0f, 50.0f, 0.0f, -400.0f, 0.0f, 1120.0f, 0.0f, -1280.0f, 0.0f, 512.0f}),

			/** order 11 Chebyshev Polynomial. */
			new Polynomial(new float[]{0.0f, -11.0f, 0.0f, 220.0f, 0.0f, -1232.0f, 0.0f, 2816.0f, 0.0f, -2816.0f, 0.0f, 1024.0f})
		};

	// instance fields
	/** The coefficients. */
	private final float[] coeffs;

	/**
	 * Constructor, specifying order.
	 * @param order The order of the Chebyshev polynomial: must be < BASIS_POLYNOMIALS.length.
	 * @throws IllegalArgumentException if order >= BASIS_POLYNOMIALS.length.
	 */
	public ChebyshevPolynomial(final int order)
	{
		// Order n needs n + 1 zero coefficients. Order 12 or more is rejected by the other
		// constructor, and an order below -1 throws NegativeArraySizeException.
		this(new float[order + 1]);
	} // constructor

	/**
	 * Constructor, specifying coefficients.
	 * @param coeffs The coeffs, starting with the zero-order term.
	 * @note these are copied and will not track any external changes, if any.
	 */
	public ChebyshevPolynomial(final float[] coeffs)
	{
		// At most twelve coefficients (order 11) are allowed, because eval indexes
		// BASIS_POLYNOMIALS by coefficient position.
		if (coeffs.length > BASIS_POLYNOMIALS.length)
			throw new IllegalArgumentException("maximum order of Chebyshev polynomial is " + Integer.toString(BASIS_POLYNOMIALS.length - 1));
		this.coeffs = Arrays.copyOf(coeffs, coeffs.length);
	} // constructor

	/**
	 * Set new coefficients from the given array,
	 * @param coeffs array of new coefficients. If this is shorter than the number of coefficients,
	 *               then the rest will be left unchanged.
	 */
	public void setCoefficients(final float[] coeffs)
	{
		// An array longer than the current coefficients copies the leading entries and then throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < coeffs.length; i++)
			this.coeffs[i] = coeffs[i];
	} // setCoefficients

	/**
	 * Get the order of the polynomial.
	 * @return The order of the polynomial.
	 */
	public int getOrder()
	{
		// An order-n polynomial holds n + 1 coefficients, so this gives -1 for an empty array.
		return this.coeffs.length - 1;
	} // getOrder

	/**
	 * Interface method required by ObjectiveFunction,
	 * obtain the number of parameters required to evaluate the function.
	 * @return the number of variables used by this function: always 1.
	 */
	@Override
	public int getNVars()
	{
		return 1;
	} // getNVars

	/**
	 * Interface method required by ObjectiveFunction.
	 * @param x The location in x<sub>1</sub> to evaluate.
	 * @param isValid unused.
	 * @return The value of the function evaluated at that point.
	 */
	@Override
	public float eval(final float[] x, final boolean isValid)
	{
		double v = 0.0d;
		// This is the weighted sum of the basis polynomials. Coefficients {0, 0, 1} at x = 0.5
		// give 2 * 0.25 - 1 = -0.5, and an empty coefficient array gives 0.
		for (int i = 0; i < this.coeffs.length; i++)
			v = v + (BASIS_POLYNOMIALS[i].eval(x, false) * this.coeffs[i]);

		return (float) v;
	} // eval()

	/**
	 * Interface method required by GradientFunction,
	 * note that the gradient has specific values for each component of x, unlike an Objective function.
	 * @param x The location (in x<sub>1</sub>) to evaluate.
	 * @param gradient Where to place the gradient. gradient must contain at least DOF elements.
	 * @param secondDerivatives Where to place the second derivatives (Hesse matrix diagonal). If non-null, then it must
	 * contain at least DOF elements. This can be null.
	 * @param v The value of the objective function at this location.
	 */
	@Override
	public void evalGradient(final float[] x,
	                         final float[] gradient,
	                         final float[] secondDerivatives,
	                         final float v)
	{
		// take the first derivative of these polynomials, and multiply
		// by our coefficients, to get the gradient.

		double g = 0.0d;
		// gradient[0] serves as scratch: each basis call writes its own derivative there, and it
		// is read before the next call. The weighted sum replaces it at the end.
		for (int i = 0; i < this.coeffs.length; i++)
		{
			BASIS_POLYNOMIALS[i].evalGradient(x, gradient, secondDerivatives,v);
			g = g + (gradient[0] * this.coeffs[i]);
		} // for

		gradient[0] = (float) g;
	} // evalGradient()

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder("Chebyshev coeffs=");
		for (int i = 0; i < this.coeffs.length; i++)
		{
			s.append(Float.toString(this.coeffs[i]));
			if (i != this.coeffs.length - 1)
				s.append(",");
		} // for

		return s.toString();
	} // toString()


	/**
	 * Main program, for testing.
	 */
	public static void main(String[] args)
	{
		// plot out the Chebyshev basis functions
		for (int i = 0; i < BASIS_POLYNOMIALS.length; i++)
		{
			// A single 1 in the last place isolates basis polynomial i, so each curve over [-1, 1]
			// is one basis function alone.
			float[] coeffs = new float[i + 1];
			coeffs[i] = 1.0f;

			ChebyshevPolynomial v = new ChebyshevPolynomial(coeffs);
			for (float x = -1.0f; x <= 1.0f; x += 0.01f)
				System.out.println(Float.toString(x) + " " + v.eval(new float[]{x}, false));

			System.out.println("&");

		} // for
	} // main


} // ChebyshevPolynomial

package com.velsavia.math;

import java.text.ParseException;
import java.util.Arrays;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.velsavia.platform.Platform;

/**
 * An objective function which is made by adding cardinal spline basis functions together with weights.
 */
public abstract class CardinalSplineFunction implements ObjectiveFunction
{
	/** The order of the spline. */
	protected final int order;
	
	/**
	 * The minimum x value covered by the spline.
	 */
	protected final float xMin;
	
	/** the spacing between basis functions. */
	protected final float spacing;
	
	/** the basis functions. */
	protected final BasisFunction[] basis;

	/**
	 * Factory method to create a CardinalSplineFunction to approximate a 1D objective function over
	 * a range of x values.
	 *
	 * @param order the order of the spline. Note that if order = 0 then a zero-order spline is created ("boxes"), etc.
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param nBasisFunctions number of basis functions to use.
	 *
	 * @throws IllegalArgumentException if nBasisFunctions is less or equal to the order (must be greater).
	 * @throws IllegalArgumentException if xMax < xMin
	 * @throws InternalError if order is not in the range 0 to 3 (not implemented)
	 */
	public static CardinalSplineFunction create(final int order,
	                                            final float xMin,
	                                            final float xMax,
	                                            final int nBasisFunctions)
		throws IllegalArgumentException
	{
		// All coefficients start at zero, so the spline evaluates to 0 until they are set or
		// fitted. A negative count throws NegativeArraySizeException before any range check.
		return create(order, xMin, xMax, new float[nBasisFunctions]);
	} // create()

	/**
	 * Factory method to create a CardinalSplineFunction to approximate a 1D objective function over
	 * a range of x values.
	 *
	 * @param order the order of the spline. Note that if order = 0 then a zero-order spline is created ("boxes"), etc.
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param coeffs the coefficients, one for each basis function.
	 *
	 * @throws IllegalArgumentException if coeffs.length is less or equal to the order (must be greater).
	 * @throws IllegalArgumentException if xMax < xMin
	 * @throws InternalError if order is not in the range 0 to 3 (not implemented)
	 */
	public static CardinalSplineFunction create(final int order,
	                                            final float xMin,
	                                            final float xMax,
	                                            final float[] coeffs)
		throws IllegalArgumentException
	{
		switch (order)
		{
			case 0:
				return new CardinalSplineOrder0(xMin, xMax, coeffs);

			case 1:
				return new CardinalSplineOrder1(xMin, xMax, coeffs);

			case 2:
				return new CardinalSplineOrder2(xMin, xMax, coeffs);

			case 3:
				return new CardinalSplineOrder3(xMin, xMax, coeffs);

			default:
				throw new InternalError("CardinalSplineFunction of order " + order + "is not implemented");
		} // switch
	} // create()

	/**
	 * Get a CardinalSplineFunction which is a copy of this one.
	 */
	public CardinalSplineFunction copy()
	{
		// Only xMin, spacing and the count are stored, so xMax is rebuilt from them. For example,
		// xMin -3, spacing 1 and seven bases give xMax 3. The copy gets its own coefficient array.
		final float xMax = this.xMin + this.spacing * (this.basis.length - 1);
		final float[] newCoeffs = new float[this.basis.length];
		for (int i = 0; i < this.basis.length; i++)
			newCoeffs[i] = this.basis[i].getValue();
		return CardinalSplineFunction.create(this.order, this.xMin, xMax, newCoeffs);
	} // copy()

	/**
	 * Creates a scaled version of this CardinalSplineFunction. Every coefficient is multiplied by the
	 * given scale factor.
	 * @param scaleFactor the scaling of the coefficients.
	 * @return a scaled copy of the CardinalSplineFunction.
	 */
	public CardinalSplineFunction scale(final float scaleFactor)
	{
		// Scaling every weight scales the whole function, since eval is a weighted sum of the
		// bases. This spline is left unchanged.
		float[] newCoeffs = new float[this.basis.length];
		for (int i = 0; i < this.basis.length; i++)
			newCoeffs[i] = this.basis[i].getValue() * scaleFactor;
		final float xMax = this.xMin + this.spacing * (this.basis.length - 1);
		return CardinalSplineFunction.create(this.order, this.xMin, xMax, newCoeffs);
	} // scale()

	/**
	 * Constructor. This need not be called directly; use the factory method
	 * {@link #create(int, float, float, float[])} or {@link #create(int, float, float, int)} instead.
	 *
	 * @param order the order of the spline. Note that if order = 0 then a zero-order spline is created ("boxes"), etc.
	 * @param xMin the minimum x value to cover.
	 * @param xMax the maximum x value to cover.
	 * @param coeffs the coefficients, one for each basis function.
	 *
	 * @throws IllegalArgumentException if nBasisFunctions is less or equal to the order (must be greater).
	 * @throws IllegalArgumentException if xMax < xMin
	 */
	protected CardinalSplineFunction(final int order,
	                                 final float xMin,
	                                 final float xMax,
	                                 final float[] coeffs)
		throws IllegalArgumentException
	{
		this.order = order;
		// This is checked before anything is built. xMax equal to xMin is accepted and gives zero
		// spacing.
		if (xMax < xMin)
			throw new IllegalArgumentException("xMax (" + xMax + ") < xMin (" + xMin + ")");

		// coeffs must be non-null. Its length fixes the number of basis functions for the life of
		// the object, and setCoefficients requires that same length.
		final int nBasisFunctions = coeffs.length;
		this.basis = new BasisFunction[nBasisFunctions];

		this.xMin = xMin;
		// An order-k spline needs at least k + 1 basis functions, for example four for a cubic.
		if (nBasisFunctions <= order)
			throw new IllegalArgumentException("not enough basis splines (" + nBasisFunctions + ") for order " + order + " spline function (minimum " + (order + 1) + ")");
		// Bases are one spacing apart, with the end ones at xMin and xMax: xMin -3, xMax 3 and
		// seven bases give spacing 1. A single basis gets twice the range width instead.
		if (nBasisFunctions > 1)
			this.spacing = (xMax - xMin) / (nBasisFunctions - 1);
		else
			this.spacing = 2 * (xMax - xMin);

		// location of the first basis spline, so that the splines are centred on the range
		float nextSplineLoc = (xMax + xMin - (this.spacing * (nBasisFunctions - 1))) / 2.0f;
		// With n > 1, spacing * (n - 1) equals xMax - xMin, so the first location is xMin. With
		// one basis function it is the midpoint of the range.
		for (int i = 0; i < nBasisFunctions; i++)
		{
			switch (order)
			{
				case 0:
					this.basis[i] = new ConstantBSpline(coeffs[i], nextSplineLoc, this.spacing);
					break;

				case 1:
					this.basis[i] = new LinearBSpline(coeffs[i], nextSplineLoc, this.spacing);
					break;

				case 2:
					this.basis[i] = new QuadraticBSpline(coeffs[i], nextSplineLoc, this.spacing);
					break;

				case 3:
					this.basis[i] = new CubicBSpline(coeffs[i], nextSplineLoc, this.spacing);
					break;

				default:
					throw new InternalError("unimplemented spline order: " + order);
			}
			nextSplineLoc += this.spacing;
		} // for
	} // constructor

	/**
	 * Get the order of this spline function.
	 */
	public int getOrder()
	{
		return this.order;
	} // getOrder()

	/**
	 * Get the number of basis functions.
	 */
	public int getBasisCount()
	{
		return this.basis.length;
	} // getBasisCount()

	/**
	 * Set all of the basis function weights to those given in the array.
	 * @param newCoeffs the array of coefficients, one for every basis function.
	 */
	public void setCoefficients(final float[] newCoeffs)
	{
		// The length is checked before any weight changes, so a mismatched array leaves the spline
		// untouched.
		if (newCoeffs.length != this.basis.length)
			throw new IllegalArgumentException("invalid number of coefficients (expected " + this.basis.length + " got " + newCoeffs.length + ")");

		for (int i = 0; i < newCoeffs.length; i++)
			this.basis[i].setValue(newCoeffs[i]);
	} // setCoefficients()

	/**
	 * Get all of the basis function coefficients.
	 */
	public float[] getCoefficients()
	{
		// A fresh array is returned on each call, and writing to it does not change the spline.
		float[] coeffs = new float[this.basis.length];

		for (int i = 0; i < this.basis.length; i++)
			coeffs[i] = this.basis[i].getValue();

		return coeffs;
	} // getCoefficients()


	/**
	 * Get the number of variables used by this function.
 	 * @return the number of variables used by this function.
	 */
	@Override
	public int getNVars()
	{
		return 1;
	} // getNVars()

	/**
	 * Evaluates the function at the specified location.
	 *
	 * @param x the point at which the function is evaluated. x must contain at least getNVars() (i.e. 1) elements.
	 * @param isValid unused
	 *
	 * @return the function evaluated at that location.
	 */
	@Override
	public float eval(float[] x, boolean isValid)
	{
		// Only x[0] is read and isValid is ignored. The sum is kept in double to limit rounding
		// when many basis values are added.
		final float xi = x[0];
		double v = 0.0;
		for (int i = 0; i < this.basis.length; i++)
			 v = v + this.basis[i].evaluateScaled(xi);

		return (float) v;
	} // eval()

	/**
	 * Gets the derivative (slope) of the function, the sum of the basis derivatives.
	 *
	 * @param x the point at which the derivative is taken.
	 *
	 * @return the derivative at x.
	 */
	public double derivative(final float x)
	{
		double v = 0.0;
		for (int i = 0; i < this.basis.length; i++)
			v = v + this.basis[i].derivativeScaled(x);

		return v;
	} // derivative()

	/**
	 * Get the support of the specified basis spline. This is defined as the range of x values where
	 * the spline is non-zero.
	 *
	 * @param index the index of the spline.
	 *
	 * @return a float array of length 2, containing the lower and upper limits.
	 * <br>If the index does not refer to a basis spline (index < 0 or index >= number of basis functions),
	 * the returned array contains two -Float.MAX_VALUE values.
	 */
	public float[] getSupport(int index)
	{
		// Each basis spans order + 1 spacings from its offset, so a cubic with spacing 1 and
		// offset 2 covers [2, 6]. Bad indices return a pair of -Float.MAX_VALUE rather than
		// throwing.
		final float orderPlusOne = (float) (this.order + 1);

		if (index >= 0 && index < this.basis.length)
		{
			BasisFunction bs = this.basis[index];
			return new float[]{
				bs.getOffset(),
				bs.getOffset() + (orderPlusOne * this.spacing)
			};
		}
		else
			return new float[]{-Float.MAX_VALUE, -Float.MAX_VALUE};
	} // getSupport()

	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder("CardinalSplineFunction order=" + this.order + " coeffs=");
		for (int i = 0; i < this.basis.length; i++)
		{
			s.append(Float.toString(this.basis[i].getValue()));
			if (i != this.basis.length - 1)
				s.append(",");
		} // for
		return s.toString();
	} // toString()

	/**
	 * Fit this spline to the given data.
	 *
	 * @param x locations in x
	 * @param y locations in y (data to fit to)
	 *
	 * <br>x and y must be of the same length, and nPoints must be >= number of basis functions.
	 * If nPoints == number of basis functions, then an exact fit is possible. Otherwise, this is
	 * a least squares problem and the parameters are adjusted to minimize the residual error.
	 *
	 * @throws NotFittedException if the fit failed.
	 */
	public void fit(final float[] x, final float[] y)
		throws NotFittedException
	{
		// Unit weights make this an ordinary, unweighted least-squares fit.
		float[] weights = new float[x.length];
		Arrays.fill(weights, 1.0f);
		this.fit(x, y, weights);
	} // fit()

	/**
	 * Fit this spline to the given data.
	 *
	 * @param x locations in x.
	 * @param y locations in y (data to fit to).
	 * @param w weight for each data point.
	 *
	 * <br>x, y and w must all be of the same length, and nPoints must be >= number of basis functions.
	 * If nPoints == number of basis functions, then an exact fit is possible. Otherwise, this is
	 * a weighted least squares problem and the parameters are adjusted to minimize the residual error.
	 *
	 * @throws NotFittedException if the fit failed.
	 */
	public void fit(final float[] x, final float[] y, final float[] w)
		throws NotFittedException
	{
		final int nPoints = x.length;
		final int nBasis = this.basis.length;

		// Fewer points than basis functions is rejected here, before the current coefficients are
		// overwritten.
		if (nBasis > nPoints)
			throw new NotFittedException("number of basis splines=" + nBasis + "; number of data points=" + nPoints + ": under-determined spline fit");

		// set all weights to 1 so that the unit basis splines can be evaluated
		float[] tempCoeffs = new float[nBasis];
		// From here on the previous coefficients are lost. If the solve below throws, every
		// coefficient is left at 1.
		Arrays.fill(tempCoeffs, 1.0f);
		this.setCoefficients(tempCoeffs);

		// evaluate every basis spline at every x location to make the design matrix
		float[][] XY = new float[nPoints][nBasis];
		// Row i holds every unit basis function evaluated at x[i], giving an nPoints by nBasis
		// matrix.
		for (int i = 0; i < nPoints; i++)
		{
			for (int j = 0; j < nBasis; j++)
				XY[i][j] = this.basis[j].evaluateScaled(x[i]);
		} // for

		float[] covar = MatrixUtils.covarianceTimesVector(XY, y, w);

		// setCoefficients throws unless the solution has exactly one entry per basis function.
		this.setCoefficients(covar);
	} // fit()

	/**
	 * Main program, for testing.
	 */
	public static void main(String[] args)
	{
		// Seven alternating coefficients over [-3, 3] give spacing 1, and the same data is run
		// through every order so the curves can be compared.
		final float[] cc = new float[]{1.0f, -1.0f, 1.0f, -1.0f, 1.0f, -1.0f, 1.0f};
		final int[] orders = new int[]{0, 1, 2, 3};
		for (final int order : orders)
		{
			CardinalSplineFunction v = CardinalSplineFunction.create(order, -3.0f, 3.0f, cc);

			// Sampling runs past both ends of the range. A line holding & separates each curve in
			// the output.
			for (float x = -8.0f; x <= 8.0f; x += 0.01f)
				System.out.println(Float.toString(x) + " " + v.eval(new float[]{x}, false));

			System.out.println("&");

			v = v.scale(0.5f);
			for (float x = -8.0f; x <= 8.0f; x += 0.01f)
				System.out.println(Float.toString(x) + " " + v.eval(new float[]{x}, false));

			System.out.println("&");
		} // for
	} // main

	// --------- code to read/write from XML -----

	// constants
	private static final String ORDER_ATTRIBUTE = "Order";
	private static final String X_MIN_ATTRIBUTE = "xMin";
	private static final String DX_ATTRIBUTE = "dx";
	private static final String COEFFS_TAG = "Coeffs";
	private static final String COEFF_TAG = "Coeff";

	/**
	 * Produces a valid Cardinal Spline Function DTD.
	 *
	 * @param rootElementName the name of the root element.
	 *
	 * @return a String representation of a valid Cardinal Spline Function DTD.
	 */
	public static String buildDtd(final String rootElementName)
	{
		return "<!ELEMENT " + rootElementName + " (" + rootElementName + COEFF_TAG + "+)>" + Platform.LINE_SEPARATOR + "" +
						  "  <!ATTLIST " + rootElementName + Platform.LINE_SEPARATOR + "" +
						  "            " + ORDER_ATTRIBUTE + " CDATA #REQUIRED " + Platform.LINE_SEPARATOR + "" +
						  "            " + X_MIN_ATTRIBUTE + " CDATA #REQUIRED " + Platform.LINE_SEPARATOR + "" +
						  "            " + DX_ATTRIBUTE + " CDATA #REQUIRED>" + Platform.LINE_SEPARATOR + "" +
						  "<!ELEMENT " + rootElementName + COEFF_TAG + " (#PCDATA)>" + Platform.LINE_SEPARATOR;
	} // buildDtd

	/**
	 * Writes this object to an XML element, for later inclusion in an XML document.
	 * This other element must conform to a DTD which allows the output of the
	 * <code>buildDtd</code> method of this class.
	 *
	 * @param doc The document to which the Element will be added.
	 * @param rootElementName The name of the root element.
	 *
	 * @return An Element whose type is <code>rootElementName</code>.
	 */
	public Element toElement(final Document doc, final String rootElementName)
	{
		// create the compound element
		Element rootElement = doc.createElement(rootElementName);

		// set the attributes
		rootElement.setAttribute(ORDER_ATTRIBUTE, Integer.toString(this.order));
		// The spacing is stored rather than xMax, so fromElement rebuilds xMax from xMin, dx and
		// the number of Coeff children.
		rootElement.setAttribute(X_MIN_ATTRIBUTE, Float.toString(this.xMin));
		rootElement.setAttribute(DX_ATTRIBUTE, Float.toString(this.spacing));

		for (final BasisFunction func : this.basis)
		{
			// There is one Coeff child per basis function, in basis order, which is the order
			// fromElement reads back.
			Element coeffElement = doc.createElement(COEFF_TAG);
			coeffElement.setTextContent(Float.toString(func.getValue()));
			rootElement.appendChild(coeffElement);
		} // for

		return rootElement;
	} // toElement()

	/**
	 * Reads a CardinalSplineFunction from an XML DOM element.
	 *
	 * <br>The given element must conform to the DTD built by
	 * {@link #buildDtd(String)}.
	 *
	 * @param el the element to be read from.
	 *
	 * @return a CardinalSplineFunction based on the given XML description.
	 *
	 * @throws ParseException if the spline could not be parsed from the XML element.
	 */
	public static CardinalSplineFunction fromElement(Element el)
		throws ParseException
	{
		try
		{
			// A missing attribute comes back as an empty string, which the parse turns into a
			// NumberFormatException and so a ParseException.
			final int order = Integer.parseInt(el.getAttribute(ORDER_ATTRIBUTE));
			final float xMin = Float.parseFloat(el.getAttribute(X_MIN_ATTRIBUTE));
			final float spacing = Float.parseFloat(el.getAttribute(DX_ATTRIBUTE));

			// Coeff elements are gathered from all descendants in document order. For example,
			// xMin -3, dx 1 and seven of them give xMax 3.
			NodeList coeffList = el.getElementsByTagName(COEFF_TAG);
			int nCoeffs = coeffList.getLength();
			float xMax = xMin + (spacing * (nCoeffs - 1));

			float[] coeffs = new float[nCoeffs];
			for (int i = 0; i < nCoeffs; i++)
				coeffs[i] = Float.parseFloat(coeffList.item(i).getTextContent());

			// A coefficient count not above the order, or a negative dx with more than one
			// coefficient, makes create throw IllegalArgumentException, which is not converted to
			// ParseException.
			return CardinalSplineFunction.create(order, xMin, xMax, coeffs);
		}
		catch (NumberFormatException | NullPointerException | DOMException ex)
		{
			throw new ParseException("could not parse spline: " + ex.getMessage(), 0);
		}

	} // fromElement()

} // CardinalSplineFunction

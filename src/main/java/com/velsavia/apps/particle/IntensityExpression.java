package com.velsavia.apps.particle;

import com.velsavia.platform.ExitStatus;

import java.text.ParseException;

/**
 * A class to represent an intensity expression, either simple or compound.
 *
 */
public abstract class IntensityExpression
{

	/**
	 * Parses a String representation of an intensity expression, such as:
	 * <ul>
	 * <li>"GE 10" (greater than or equal to 10)</li>
	 * <li>"LT -10.764832" (less than -10.764832)</li>
	 * <li>"(LE 10.3e7) && (GT 20)" (less than or equal to 10.3e7 AND greater than 20)</li>
	 * <li>"(LT 0) || (GT 20)" (less than 0 OR greater than 20)</li>
	 * </ul>
	 * @param input the String to parse.
	 * 
	 * @return a new IntensityExpression with the given parameters.
	 * 
	 * @throws ParseException if the input could not be parsed.
	 */
	public static IntensityExpression parse(String input)
		throws ParseException
	{
		// The simple form is tried first. On failure the compound parser runs and calls back here
		// for each part, so recursion depth follows bracket depth. Both failure causes are
		// replaced by one generic message.
		try
		{
			// try to make a parsed expression
			return new ParsedExpression(input);
		}
		catch (ParseException e)
		{
			// must be more complicated
			try
			{
				return new CompoundIntensityExpression(input);
			}
			catch (ParseException e2)
			{
				throw new ParseException("\"" + input + "\" is not a valid Intensity Expression", 0);
			}
		}

	} // parse
	
	/**
	 * Does this intensity expression match the given value?
	 * @param x the value to test against.
	 * 
	 * @return true if this matches the value, false otherwise.
	 */
	public abstract boolean matches(double x);
	
	/**
	 * Run a very simple test of the class.
	 * 
	 * @param args ignored.
	 */
	public static void runSelfTest(String args[])
	{
		// Only parse failures count. The printed match results are not checked against expected
		// values.
		String[] testStrings = {
				"GE 10",
				"GT 10.1",
				"LT -10.764832",
				"(LE 10.3e7)",
				"(LE 10.3e-7)",
				"(LE 10) && (GT 20)",
				"GE 7.00270584611971E14",
				"(GE40&&LT41)||(GE90&&LT91)"
			};
		
		int count = 100;
		double[] x = new double[count];
		for (int v = 0; v < count; v++)
			x[v] = v;
		
		System.out.println("Testing " + IntensityExpression.class.getSimpleName() + ":");
		try
		{
			for (String testString: testStrings)
			{
				IntensityExpression expression = IntensityExpression.parse(testString);
				System.out.println(testString + " is a valid IntensityExpression"); 
				for (double v: x)
					System.out.println(" " + v + "->" + expression.matches(v));
			}
		}
		catch (Exception e)
		{
			System.err.println(" *** FAILED ***");
			System.err.println(e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		
		System.out.println(IntensityExpression.class.getSimpleName() + ": *** PASSED ***");
		// System.exit runs on both paths, so this ends the JVM and is unsuitable to call from
		// within a running application.
		System.exit(ExitStatus.NORMAL.getStatus());
		
	} // runSelfTest

} // IntensityExpression class

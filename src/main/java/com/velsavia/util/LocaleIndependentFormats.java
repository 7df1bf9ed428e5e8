package com.velsavia.util;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.PixelDataType;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Formats of numbers for conversion to and from strings, forced to be independent of the locale.
 * The formats guarantee that a period (.) is used as the decimal point.
 */
public class LocaleIndependentFormats
{
	/** Format for no decimal places. */
	public static final DecimalFormat NO_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Format for one decimal place. */
	public static final DecimalFormat ONE_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Format for two decimal places. */
	public static final DecimalFormat TWO_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Format for three decimal places. */
	public static final DecimalFormat THREE_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for four decimal places. */
	public static final DecimalFormat FOUR_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Format for five decimal places. */
	public static final DecimalFormat FIVE_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Format for six decimal places. */
	public static final DecimalFormat SIX_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for seven decimal places. */
	public static final DecimalFormat SEVEN_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for eight decimal places. */
	public static final DecimalFormat EIGHT_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Format for exponentials, with two-decimal mantissa. */
	public static final DecimalFormat TWO_DP_EXP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for exponentials, with four-decimal mantissa. */
	public static final DecimalFormat FOUR_DP_EXP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for exponentials, with six-decimal mantissa. */
	public static final DecimalFormat SIX_DP_EXP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for percentages with no decimal places. */
	public static final DecimalFormat NO_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for percentages with one decimal place. */
	public static final DecimalFormat ONE_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for percentages with two decimal places. */
	public static final DecimalFormat TWO_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for percentages with four decimal places. */
	public static final DecimalFormat FOUR_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Format for percentages with six decimal places. */
	public static final DecimalFormat SIX_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/**
	 * DecimalFormat is not synchronized, so these shared instances must not be used from several
	 * threads at once, and callers must not change their patterns. Each one was created with
	 * Locale.US so that '.' is the decimal point; the patterns are applied here, after
	 * construction.
	 */
	static
	{
		// Rounds to a whole number using DecimalFormat's default HALF_EVEN rounding, so 2.5 gives
		// "2" and 3.5 gives "4".
		LocaleIndependentFormats.NO_DP_FORMAT.applyPattern("#");
		// '#' digits drop trailing zeros, so 1.0 gives "1" and 1.25 gives "1.2" under HALF_EVEN.
		LocaleIndependentFormats.ONE_DP_FORMAT.applyPattern("#.#");
		LocaleIndependentFormats.TWO_DP_FORMAT.applyPattern("#.##");
		LocaleIndependentFormats.THREE_DP_FORMAT.applyPattern("#.###");
		LocaleIndependentFormats.FOUR_DP_FORMAT.applyPattern("#.####");
		LocaleIndependentFormats.FIVE_DP_FORMAT.applyPattern("#.#####");
		LocaleIndependentFormats.SIX_DP_FORMAT.applyPattern("#.######");
		LocaleIndependentFormats.SEVEN_DP_FORMAT.applyPattern("#.#######");
		LocaleIndependentFormats.EIGHT_DP_FORMAT.applyPattern("#.########");

		LocaleIndependentFormats.TWO_DP_EXP_FORMAT.applyPattern("#.##E0");
		LocaleIndependentFormats.FOUR_DP_EXP_FORMAT.applyPattern("#.####E0");
		LocaleIndependentFormats.SIX_DP_EXP_FORMAT.applyPattern("#.######E0");

		// The '%' suffix multiplies by 100, so 0.123 gives "12%".
		LocaleIndependentFormats.NO_DP_PERCENTAGE_FORMAT.applyPattern("#%");
		// The '0' digits force a leading zero and a fixed decimal place, so 0.1234 gives "12.3%"
		// and 0.001 gives "0.1%".
		LocaleIndependentFormats.ONE_DP_PERCENTAGE_FORMAT.applyPattern("#0.0%");
		LocaleIndependentFormats.TWO_DP_PERCENTAGE_FORMAT.applyPattern("#0.00%");
		LocaleIndependentFormats.FOUR_DP_PERCENTAGE_FORMAT.applyPattern("#0.0000%");
		LocaleIndependentFormats.SIX_DP_PERCENTAGE_FORMAT.applyPattern("#0.000000%");
	}
	
	/**
	 * Gets a String containing the c value, formatted for presentation to a user.
	 * Leading and trailing white space may be present.
	 * @param c the value to be formatted.
	 * @param type the data type of the pixel.
	 * @return String representation of the c value, for presentation in a Swing component. Leading and trailing white space may be present.
	 */
	public static String getValueString(final double c, final PixelDataType type)
	{
		// Defaults to the magnitude mapping, which only changes the result for complex types.
		return LocaleIndependentFormats.getValueString(c, type, ComplexMode.MAGNITUDE);
	}
	
	/**
	 * Gets a String containing the c value, formatted for presentation to a user.
	 * Leading and trailing white space may be present.
	 * @param c the value to be formatted.
	 * @param type the data type of the pixel.
	 * @param pixelDisplayMode the complex to real mapping method.
	 * @return String representation of the c value, for presentation in a Swing component. Leading and trailing white space may be present.
	 */
	public static String getValueString(final double c,
										final PixelDataType type,
										final ComplexMode pixelDisplayMode)
	{
		// special cases
		if (Double.isNaN(c) || Double.isInfinite(c))
			return Double.toString(c);

		// FLOAT and DOUBLE are tested before isComplex(), so real floating types never reach the
		// phase branch.
		if (type == PixelDataType.FLOAT || type == PixelDataType.DOUBLE)
			return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(c); 

		if (type.isComplex())
		{
			// Phase is shown in fixed six-decimal form, while other complex mappings use the
			// exponential form.
			if (pixelDisplayMode == ComplexMode.PHASE)
				return LocaleIndependentFormats.SIX_DP_FORMAT.format(c); 
			else
				return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(c); 
		}

		// all other types: up to six decimal places, without exponent
		return LocaleIndependentFormats.SIX_DP_FORMAT.format(c); 
	}
	
	/**
	 * Gets a String containing the value of the given pixel, formatted for presentation to a user.
	 * @param c the value to be formatted.
	 * @param type the data type of the pixel.
	 * @param pixelDisplayMode the complex to real mapping method.
	 * @return String representation of the pixel, for presentation in a Swing component. Leading and trailing white space may be present.
	 */
	public static String getPixelValueString(final double c,
									   		 final PixelDataType type,
									   		 final ComplexMode pixelDisplayMode)
	{
		// special cases
		if (Double.isNaN(c) || Double.isInfinite(c))
			return Double.toString(c);

		if (type == PixelDataType.FLOAT || type == PixelDataType.DOUBLE)
			return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(c); 

		if (type.isComplex())
		{
			if (pixelDisplayMode == ComplexMode.PHASE)
				return LocaleIndependentFormats.SIX_DP_FORMAT.format(c); 
			else
				return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(c); 
		}

		// all other types: up to six decimal places, without exponent
		return LocaleIndependentFormats.SIX_DP_FORMAT.format(c); 
	}

	/**
	 * Gets a String containing the value of the pixel specified by the Object, formatted for presentation to a user.
	 * @param c the pixel value to be formatted.
	 * @param type the data type of the pixel.
	 * @param mode the complex to real mapping method.
	 * @return String representation of the pixel, for presentation in a Swing component.
	 * Leading and trailing white space may be present.
	 */
	public static String getPixelValueString(final Object c,
			 								 final PixelDataType type,
			 								 final ComplexMode mode)
	{
		// A null pixel is shown as the zero value of its type, so a missing value never shows up
		// as an error string.
		if (c == null)
			switch (type)
			{
			case BINARY:
			case BYTE:
			case UBYTE:
			case SHORT:
			case USHORT:
			case INT:
			case UINT:
	    	case LONG:

	    		return Integer.valueOf(0).toString();

			case RGB_INTERLACED:
			case RGB_BY_PLANE:
			case COLOURPACKED:

				Color color = (Color)c;
				// Null colour pixels are shown as all-zero components, in the same layout as the
				// non-null case.
				return "r=" + 0 + " g=" + 0 + " b=" + 0;

			case FLOAT:
			case DOUBLE:
			case COMPLEX:
			case DOUBLECOMPLEX:

				// Delegates with 0.0 so null floating and complex pixels get the same format as a
				// real zero, for example SIX_DP_EXP_FORMAT for FLOAT.
				return LocaleIndependentFormats.getPixelValueString(0.0, type, mode);

			default:

				return "???";
			}
		else
			switch (type)
			{
			// BINARY pixels must be passed as Boolean and are shown as "1" or "0".
			case BINARY:

				boolean b = ((Boolean)c).booleanValue();
				if (b)
					return "1";
				else
					return "0";

			case BYTE:

	    		return((Byte)c).toString();
	    		
	    	// UBYTE values must come boxed as Short, USHORT as Integer and UINT as Long, because
	    	// each signed box is wide enough for the unsigned range. Any other box type throws
	    	// ClassCastException.
	    	case UBYTE:
	    		
	    		return((Short)c).toString();

	    	case SHORT:

				return ((Short)c).toString();

			case USHORT:
				
				return((Integer) c).toString();

	    	case INT:

				return((Integer) c).toString();
	    		
	    	case UINT:
	    		
	    		return((Long)c).toString();

	    	case LONG:

	    		return((Long)c).toString();

			case RGB_INTERLACED:
			case RGB_BY_PLANE:
			case COLOURPACKED:

				Color color = (Color)c;
				return "r=" + color.getRed() + " g=" + color.getGreen() + " b=" + color.getBlue();

			case FLOAT:

				// NaN and infinities bypass the format so they print as Float.toString gives them.
				float fl = ((Float)c).floatValue();

				// special cases
				if (Float.isNaN(fl) || Float.isInfinite(fl))
					return Float.toString(fl);

				return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(fl); 
	    		
			case DOUBLE:

				double d = ((Double)c).doubleValue();

				// special cases
				if (Double.isNaN(d) || Double.isInfinite(d))
					return Double.toString(d);

				return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(d); 

			case COMPLEX:

				FloatComplex fc = (FloatComplex)c;
				switch (mode)
				{
				case REAL:

					return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(fc.getReal()); 

				case IMAGINARY:

					return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(fc.getImag()); 

				case MAGNITUDE:

					return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(fc.getMod()); 

				case PHASE:

					// Phase uses the fixed format, matching the double-valued overloads.
					return LocaleIndependentFormats.SIX_DP_FORMAT.format(fc.getArg()); 
				}

			case DOUBLECOMPLEX:

				DoubleComplex dc = (DoubleComplex)c;
				switch (mode)
				{
				case REAL:

					return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(dc.getReal()); 

				case IMAGINARY:

					return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(dc.getImag()); 

				case MAGNITUDE:

					return LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(dc.getMod()); 

				case PHASE:

					return LocaleIndependentFormats.SIX_DP_FORMAT.format(dc.getArg()); 
				}

			// Unlisted pixel types are shown as "???" rather than throwing.
			default:

				return "???";
			}
	}

	/**
	 * Gets a String containing the c value, formatted in a small space for presentation to a user.
	 * Exponential notation is used for floating point types, and for complex types other than phase,
	 * but only when isFloatingPoint is true.
	 * @param c the value to be formatted.
	 * @param type the data type of the pixel.
	 * @param mode the complex to real mapping method.
	 * @param isFloatingPoint whether exponential notation may be used.
	 * @return String representation of the c value, for presentation in a Swing component.
	 */
	public static String getCompactPixelValueString(final double c,
											 		final PixelDataType type,
											 		final ComplexMode mode,
                                                    final boolean isFloatingPoint)
	{
		// special cases
		if (Double.isNaN(c) || Double.isInfinite(c))
			return Double.toString(c);

		// Exponential notation is used only when isFloatingPoint is true. Otherwise the value
		// falls through to two fixed decimals.
		if ((type == PixelDataType.FLOAT || type == PixelDataType.DOUBLE) && isFloatingPoint)
			return LocaleIndependentFormats.TWO_DP_EXP_FORMAT.format(c); 
		else if (type.isComplex() && mode != ComplexMode.PHASE)
		{
            // Complex values other than phase use the same exponential-or-fixed choice as the real
            // floating types.
            if (isFloatingPoint)
                return LocaleIndependentFormats.TWO_DP_EXP_FORMAT.format(c);
            else
                return LocaleIndependentFormats.TWO_DP_FORMAT.format(c); 
        }

		// all other cases: up to two decimal places, without exponent
		return LocaleIndependentFormats.TWO_DP_FORMAT.format(c); 
	}

	/**
	 * Gets a String containing the d value, formatted in a small space for presentation to a user.
	 * @param d the value to be formatted.
     * @param isFloatingPoint whether or not the pixel type is floating point or complex
	 * @return String representation of the d value, for presentation in a Swing component.
	 */
	public static String getCompactValueString(final double d, final boolean isFloatingPoint)
	{
		// special cases
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
        // With isFloatingPoint false, 3.14159 is shown as "3.14".
        if (isFloatingPoint)
			return LocaleIndependentFormats.TWO_DP_EXP_FORMAT.format(d); 
        else
            return LocaleIndependentFormats.TWO_DP_FORMAT.format(d);
	}
	
}

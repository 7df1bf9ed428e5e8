package com.velsavia.util;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.PixelDataType;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * A set of locale-independent number formats.
 * <p>
 * The locale is specifically set to Locale.US, so that 1/3 will be written as <code>0.33</code> rather than
 * <code>0,33</code>, which could cause problems when writing out data and reloading it in a different locale.
 */

public class LocaleIndependentFormats
{
	/** No decimal places. */
	public static final DecimalFormat NO_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** One decimal place. */
	public static final DecimalFormat ONE_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Two decimal places. */
	public static final DecimalFormat TWO_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Three decimal places. */
	public static final DecimalFormat THREE_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Four decimal places. */
	public static final DecimalFormat FOUR_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Five decimal places. */
	public static final DecimalFormat FIVE_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Six decimal places. */
	public static final DecimalFormat SIX_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Seven decimal places. */
	public static final DecimalFormat SEVEN_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
	
	/** Eight decimal places. */
	public static final DecimalFormat EIGHT_DP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Two decimal places, using exponential format. */
	public static final DecimalFormat TWO_DP_EXP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Four decimal places, using exponential format. */
	public static final DecimalFormat FOUR_DP_EXP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Six decimal places, using exponential format. */
	public static final DecimalFormat SIX_DP_EXP_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** No decimal places, using percentage format. */
	public static final DecimalFormat NO_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** One decimal place, using percentage format. */
	public static final DecimalFormat ONE_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Two decimal places, using percentage format. */
	public static final DecimalFormat TWO_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Four decimal places, using percentage format. */
	public static final DecimalFormat FOUR_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

	/** Six decimal places, using percentage format. */
	public static final DecimalFormat SIX_DP_PERCENTAGE_FORMAT = (DecimalFormat)DecimalFormat.getInstance(Locale.US);

		// set up formats
	static
	{
		// These instances are shared by every caller, and DecimalFormat is not synchronized, so
		// any change to a pattern here affects all output. The patterns have no comma, so no
		// grouping separators appear: 12345.6 formats as "12345.6" under ONE_DP_FORMAT. Trailing
		// zeros are dropped: 1.5 gives "1.5" under TWO_DP_FORMAT.
		NO_DP_FORMAT.applyPattern("#");
		ONE_DP_FORMAT.applyPattern("#.#");
		TWO_DP_FORMAT.applyPattern("#.##");
		THREE_DP_FORMAT.applyPattern("#.###");
		FOUR_DP_FORMAT.applyPattern("#.####");
		FIVE_DP_FORMAT.applyPattern("#.#####");
		SIX_DP_FORMAT.applyPattern("#.######");
		SEVEN_DP_FORMAT.applyPattern("#.#######");
		EIGHT_DP_FORMAT.applyPattern("#.########");
		TWO_DP_EXP_FORMAT.applyPattern("#.##E0");
		FOUR_DP_EXP_FORMAT.applyPattern("#.####E0");
		SIX_DP_EXP_FORMAT.applyPattern("#.######E0");
		NO_DP_PERCENTAGE_FORMAT.applyPattern("#%");
		// The "#0" integer part forces at least one integer digit, and the value is multiplied by
		// 100. For example, 0.1234 gives "12.3%", and 0.004 gives "0.4%".
		ONE_DP_PERCENTAGE_FORMAT.applyPattern("#0.0%");
		TWO_DP_PERCENTAGE_FORMAT.applyPattern("#0.00%");
		FOUR_DP_PERCENTAGE_FORMAT.applyPattern("#0.0000%");
		SIX_DP_PERCENTAGE_FORMAT.applyPattern("#0.000000%");
	}

	/**
	 * Converts a double to a human-friendly string, using a default {@link ComplexMode}, ie. magnitude, if the
	 * pixel data type is complex.
	 * @param doubleVal The double to convert.
	 * @param imageType The type of the image.
	 * @return A, viewer-friendly, string version of the supplied double, appropriate for the image type.
	 */
	public static String getValueString(final double doubleVal, final PixelDataType imageType)
	{
		return getValueString(doubleVal, imageType, ComplexMode.MAGNITUDE);
	} // getValueString()

	/**
	 * Converts a double to a human-friendly string, using a supplied {@link ComplexMode}.
	 * @param doubleVal The double to convert.
	 * @param imageType The type of the image.
	 * @param complexMode The complex mode.
	 * @return A, viewer-friendly, string version of the supplied double, appropriate for the image type.
	 */
	public static String getValueString(final double doubleVal, final PixelDataType imageType, final ComplexMode complexMode)
	{
		// NaN and infinities take the Double.toString form, such as "NaN" or "-Infinity", which
		// Double.parseDouble reads back, rather than whatever symbols the DecimalFormat would
		// print for them.
		if (Double.isNaN(doubleVal) || Double.isInfinite(doubleVal))
			return Double.toString(doubleVal);

		// Floating-point pixels can span a wide range, so they use exponential form; integer-typed
		// pixels use plain notation with up to six decimals. imageType must not be null, or
		// isComplex() below throws.
		if (imageType == PixelDataType.FLOAT || imageType == PixelDataType.DOUBLE)
		{
			return SIX_DP_EXP_FORMAT.format(doubleVal);
		}
		else if (imageType.isComplex())
		{
			// Phase is an angle with a small, bounded range, so it stays in plain notation; the
			// other complex modes can be large and use exponential form.
			if (complexMode == ComplexMode.PHASE)
				return SIX_DP_FORMAT.format(doubleVal);
			else
				return SIX_DP_EXP_FORMAT.format(doubleVal);
		}
		else
		{
			return SIX_DP_FORMAT.format(doubleVal);
		}
	} // getValueString()

	/**
	 * Converts a double to a human-friendly pixel value string.
	 * @param doubleVal The double to convert.
	 * @param imageType The type of the image.
	 * @param complexMode The complex mode.
	 * @return A, viewer-friendly, string version of the supplied double, appropriate for the image type.
	 */
	public static String getPixelValueString(final double doubleVal, final PixelDataType imageType, final ComplexMode complexMode)
	{
		if (Double.isNaN(doubleVal) || Double.isInfinite(doubleVal))
			return Double.toString(doubleVal);

		// Follows the same rules as getValueString(double, PixelDataType, ComplexMode); the two
		// must be kept in step by hand.
		if (imageType == PixelDataType.FLOAT || imageType == PixelDataType.DOUBLE)
		{
			return SIX_DP_EXP_FORMAT.format(doubleVal);
		}
		else if (imageType.isComplex())
		{
			if (complexMode == ComplexMode.PHASE)
				return SIX_DP_FORMAT.format(doubleVal);
			else
				return SIX_DP_EXP_FORMAT.format(doubleVal);
		}
		else
		{
			return SIX_DP_FORMAT.format(doubleVal);
		}
	} // getPixelValueString()

	/**
	 * Gets the pixel string appropriate for actual value of the pixel.
	 * @param pixelValueObject the value of the pixel.
	 * @param imageType the type of the image.
	 * @param complexMode the complex mode (only used if image is complex type).
	 * @return String specifying pixel value.
	 */
	public static String getPixelValueString(final Object pixelValueObject,
											 final PixelDataType imageType,
											 final ComplexMode complexMode)
	{
		// A null pixel value is shown as zero in the form its type would use. Floating and complex
		// types go through the double overload, so a null prints just as a stored 0.0 would.
		if (pixelValueObject == null)
		{
			switch (imageType)
			{
				case BINARY:
					return "0";
				case BYTE:  // falls through
				case UBYTE: // falls through
				case SHORT: // falls through
				case USHORT: // falls through
				case INT: // falls through
				case UINT: // falls through
				case LONG:
					return "0";
				case RGB_INTERLACED:
				case RGB_BY_PLANE:
				case COLOURPACKED:
					final Color color = (Color)pixelValueObject;
					return "r=0 g=0 b=0";
				case FLOAT:
				case DOUBLE:
				case COMPLEX:
				case DOUBLECOMPLEX:
					return LocaleIndependentFormats.getPixelValueString(0.0, imageType, complexMode);
				default:
					return "???";
			}
		}
		// Each case casts to a specific box type, and any other type throws ClassCastException.
		// Unsigned types arrive in the next wider box: UBYTE as Short, USHORT as Integer, UINT as
		// Long.
		switch (imageType)
		{
			case BINARY:
				return ((Boolean)pixelValueObject).booleanValue() ? "1" : "0";
			case BYTE:
				return (((Byte)pixelValueObject)).toString();
			case UBYTE:
				return (((Short)pixelValueObject)).toString();
			case SHORT:
				return (((Short)pixelValueObject)).toString();
			case USHORT:
				return (((Integer)pixelValueObject)).toString();
			case INT:
				return (((Integer)pixelValueObject)).toString();
			case UINT:
				return (((Long)pixelValueObject)).toString();
			case LONG:
				return (((Long)pixelValueObject)).toString();
			case RGB_INTERLACED:
			case RGB_BY_PLANE:
			case COLOURPACKED:
				final Color color = (Color)pixelValueObject;
				return "r=" + color.getRed() + " g=" + color.getGreen() + " b=" + color.getBlue();
			case FLOAT:
				final float floatVal = ((Float)pixelValueObject).floatValue();
				if (Float.isNaN(floatVal) || Float.isInfinite(floatVal))
					return Float.toString(floatVal);
				else
					return SIX_DP_EXP_FORMAT.format(floatVal);
			case DOUBLE:
				final double doubleVal = ((Double)pixelValueObject).doubleValue();
				if (Double.isNaN(doubleVal) || Double.isInfinite(doubleVal))
					return Double.toString(doubleVal);
				else
					return SIX_DP_EXP_FORMAT.format(doubleVal);
			case COMPLEX:
				final FloatComplex fComplex = (FloatComplex)pixelValueObject;
				switch (complexMode)
				{
					case REAL:
						// Real, imaginary and modulus parts use exponential form; the argument
						// (phase) uses six fixed decimals.
						return SIX_DP_EXP_FORMAT.format(fComplex.getReal());
					case IMAGINARY:
						return SIX_DP_EXP_FORMAT.format(fComplex.getImag());
					case MAGNITUDE:
						return SIX_DP_EXP_FORMAT.format(fComplex.getMod());
					case PHASE:
						return SIX_DP_FORMAT.format(fComplex.getArg());
				}
				// shouldn't get here!
				break;
			case DOUBLECOMPLEX:
				final DoubleComplex dComplex = (DoubleComplex)pixelValueObject;
				switch (complexMode)
				{
					case REAL:
						return SIX_DP_EXP_FORMAT.format(dComplex.getReal());
					case IMAGINARY:
						return SIX_DP_EXP_FORMAT.format(dComplex.getImag());
					case MAGNITUDE:
						return SIX_DP_EXP_FORMAT.format(dComplex.getMod());
					case PHASE:
						return SIX_DP_FORMAT.format(dComplex.getArg());
				}
				// shouldn't get here!
				break;
				default:
					return "???";
		}
		// Reached only when the inner complexMode switch matches no case and breaks out.
		return "???";
	} // getPixelValueString()

	/**
	 * Gets a compact pixel value string suitable for embedding into an image display.
	 *
	 * @param doubleVal 	The value to convert.
	 * @param imageType		The type of the image.
	 * @param complexMode	The complex mode (only used if image is complex type).
	 * @param reducedRange  true for big values which need a reduced range of display, otherwise false.
	 * @return A viewer-friendly short version of the supplied double, suitable for embedding into an image display.
	 */
	public static String getCompactPixelValueString(final double doubleVal,
													final PixelDataType imageType,
													final ComplexMode complexMode,
													boolean reducedRange)
	{
		if (Double.isNaN(doubleVal) || Double.isInfinite(doubleVal))
			return Double.toString(doubleVal);

		// The exponential form is used only when reducedRange is set, and never for phase;
		// otherwise the value gets at most two plain decimals.
		if ((imageType == PixelDataType.FLOAT || imageType == PixelDataType.DOUBLE)
				&& reducedRange)
		{
			return TWO_DP_EXP_FORMAT.format(doubleVal);
		}
		else if (imageType.isComplex() &&
				complexMode != ComplexMode.PHASE &&
				reducedRange)
		{
			return TWO_DP_EXP_FORMAT.format(doubleVal);
		}
		else
		{
			return TWO_DP_FORMAT.format(doubleVal);
		}
	} // getCompactPixelValueString()

	/**
	 * Returns a String which describes the value using 2 decimal places.
	 * @param doubleVal The value to convert to a String.
	 * @param reducedRange true for big values which need exponential format, otherwise false.
	 * @return A String which describes the value using 2 decimal places.
	 */
	public static String getCompactValueString(final double doubleVal,
													boolean reducedRange)
	{
		if (Double.isNaN(doubleVal) || Double.isInfinite(doubleVal))
			return Double.toString(doubleVal);

		if (reducedRange)
			return TWO_DP_EXP_FORMAT.format(doubleVal);
		else
			return TWO_DP_FORMAT.format(doubleVal);
	} // getCompactValueString()
} // class LocaleIndependentFormats

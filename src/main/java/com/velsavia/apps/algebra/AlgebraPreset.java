package com.velsavia.apps.algebra;

import com.velsavia.platform.ExitStatus;
import com.velsavia.preset.Preset;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Component;
import java.text.ParseException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * Algebra stores Preset data in an instance of this class.
 * <p>
 * Besides the formula, a Preset holds the variable names and an optional minimum and maximum.
 */
public class AlgebraPreset extends Preset
{
	private static final String imagesKey = "#images";
	private static final String varNamesKey = "varNames";
	private static final String minKey = "min";
	private static final String maxKey = "max";

	/**
	 * A null entry in the presets list marks a break between sections, so anything walking the
	 * built-in list must expect null elements.
	 */
	private static final AlgebraPreset separator; // a separator between preset sections
	private static final AlgebraPreset addition;
	private static final AlgebraPreset subtraction;
	private static final AlgebraPreset mtrPercent;
	private static final AlgebraPreset mtrTenths;
	private static final AlgebraPreset t2TwoEcho;
	private static final AlgebraPreset r2TwoEcho;
	private static final AlgebraPreset m0TwoEcho;
	private static final AlgebraPreset adcTwoPoint; // 2 point ADC
	private static final AlgebraPreset diffusivityFourPoint; // 4 point diffusivity
	private static final List<AlgebraPreset> presets;

	/**
	 * Checked exceptions cannot leave a static initializer. The InvalidArgumentException from the
	 * constructor is therefore rethrown as InternalError, so a bad built-in entry stops class
	 * loading.
	 */
	static
	{
		separator = null;
		try
		{
			addition = new AlgebraPreset("I1+I2",
				new String[]{"I1", "I2"},
				null,
				null,
				null,
				null);
			addition.setTitle("Addition");
			addition.setDescription("set up for image addition");

			subtraction = new AlgebraPreset("I1-I2",
				new String[]{"I1", "I2"},
				null,
				null,
				null,
				null);
			subtraction.setTitle("Subtraction");
			subtraction.setDescription("set up for image subtraction");

			// Example: M0=200, Ms=150 gives (50*100)/200 = 25, inside the 0..100 range. The output
			// is not float.
			mtrPercent = new AlgebraPreset("(M0-Ms)*100/M0",
				new String[]{"M0", "Ms"},
				null,
				0.0,
				100.0,
				false);
			mtrPercent.setTitle("Magnetization Transfer Ratio (MTR) (1% bins)");
			mtrPercent.setDescription("set up MTR calculation (1% bins)");

			// The same inputs give 250, that is 25.0% in 0.1% steps, inside 0..1000.
			mtrTenths = new AlgebraPreset("(M0-Ms)*1000/M0",
				new String[]{"M0", "Ms"},
				null,
				0.0,
				1000.0,
				false);
			mtrTenths.setTitle("Magnetization Transfer Ratio (MTR) (0.1% bins)");
			mtrTenths.setDescription("set up MTR calculation (0.1% bins)");

			// TE1 and TE2 are not declared variables and must be replaced by numbers. Example:
			// TE1=20, TE2=80, I1=1000, I2=500 gives 60/ln(2), about 86.6 ms.
			t2TwoEcho = new AlgebraPreset("-(TE1-TE2)/ln(I1/I2)",
				new String[]{"I1", "I2"},
				null,
				0.0,
				3000.0,
				null);
			t2TwoEcho.setTitle("2-point (Two Echo) T2 Estimate");
			t2TwoEcho.setDescription("substitute TE1 and TE2 in milliseconds");

			// With the T2 example inputs this gives -0.693/-60, about 0.0116 per ms. Values this
			// small need float output.
			r2TwoEcho = new AlgebraPreset("-ln(I1/I2)/(TE1-TE2)",
				new String[]{"I1", "I2"},
				null,
				0.0,
				null,
				true);
			r2TwoEcho.setTitle("2-point (Two Echo) R2 Estimate");
			r2TwoEcho.setDescription("substitute TE1 and TE2 in milliseconds");

			// With the T2 example inputs, exp(20*0.693/-60) is about 0.794, so 1000/0.794 is about
			// 1260.
			m0TwoEcho = new AlgebraPreset("I1/exp(TE1*ln(I1/I2)/(TE1-TE2))",
				new String[]{"I1", "I2"},
				null,
				0.0,
				null,
				null);
			m0TwoEcho.setTitle("2-point (Two Echo) M0 Estimate");
			m0TwoEcho.setDescription("substitute TE1 and TE2 in milliseconds");

			// Example: T2=1000, DW=368, b=1000 gives -ln(0.368)/1000, about 0.001, inside
			// 0..0.004.
			adcTwoPoint = new AlgebraPreset("-ln(DW/T2)/b",
				new String[]{"T2", "DW"},
				null,
				0.0,
				0.004,
				true);
			adcTwoPoint.setTitle("2-point ADC Estimate");
			adcTwoPoint.setDescription("substitute the b-factor in s mm^-2");

			// The log of the product is the sum of the three log ratios, so dividing by 3 averages
			// them. Three ratios of 0.368 give -(-3)/3/1000 = 0.001.
			diffusivityFourPoint = new AlgebraPreset("-ln(DW1*DW2*DW3/pow(T2,3))/3/b",
				new String[]{"T2", "DW1", "DW2", "DW3"},
				null,
				0.0,
				0.004,
				true);
			diffusivityFourPoint.setTitle("4-point Diffisivity Estimate");
			diffusivityFourPoint.setDescription("substitute the b-factor in s mm^-2");
		}
		catch (InvalidArgumentException e)
		{
			throw new InternalError(e.getMessage());
		}
		presets = new LinkedList<AlgebraPreset>();
		presets.add(addition);
		presets.add(subtraction);
		presets.add(separator);
		presets.add(mtrPercent);
		presets.add(mtrTenths);
		presets.add(separator);
		presets.add(t2TwoEcho);
		presets.add(r2TwoEcho);
		presets.add(m0TwoEcho);
		presets.add(separator);
		presets.add(adcTwoPoint);
		presets.add(diffusivityFourPoint);
	}

	/**
	 * Data private to this class.
	 */
	private final String[] variableNames;
	private final Double minimum;
	private final Double maximum;

	/**
	 * Creates an empty AlgebraPreset with no variables, minimum or maximum.
	 */
	private AlgebraPreset()
	{
		super();
		this.variableNames = null;
		this.minimum = null;
		this.maximum = null;
	}

	/**
	 * Create an AlgebraPreset object.
	 *
	 * @param formula       The formula string.
	 * @param variableNames the variable names.
	 * @param threshold     the threshold.
	 * @param minimum       the minimum.
	 * @param maximum       the maximum.
	 * @param outputFloat   if the output is float.
	 * @throws InvalidArgumentException if there is a problem with this Preset such as unspecified required values.
	 */
	AlgebraPreset(final String formula,
				  final String[] variableNames,
				  Double threshold,
				  Double minimum,
				  Double maximum,
				  Boolean outputFloat)
		throws InvalidArgumentException
	{
		super(formula, threshold, outputFloat);
		// A null array fails here with NullPointerException. An empty array is rejected, so every
		// preset has at least one variable.
		if (variableNames.length < 1)
			throw new InvalidArgumentException("no variable names suplied to Preset");
		// The names are copied into a new array, so later changes to the caller's array do not
		// reach this preset.
		this.variableNames = new String[variableNames.length];
		// Null and empty names are rejected with the same message. The reported position counts
		// from 1.
		for (int i = 0; i < variableNames.length; i++)
			if (variableNames[i] == null)
				throw new InvalidArgumentException("invalid null variable name "
					+ (i + 1)
					+ " in Preset");
			else if (variableNames[i].length() == 0)
				throw new InvalidArgumentException("invalid null variable name "
					+ (i + 1)
					+ " in Preset");
			else if (Character.isDigit(variableNames[i].toCharArray()[0]))
				throw new InvalidArgumentException("invalid var name: must not start with a digit");
			else
				this.variableNames[i] = variableNames[i];
		this.minimum = minimum;
		this.maximum = maximum;
		// The check applies only when both bounds are given. Equal bounds are accepted.
		if (minimum != null && maximum != null && minimum > maximum)
			throw new InvalidArgumentException("minimum is greater than maximum in Preset");
	}

	/**
	 * Create an AlgebraPreset object from a presetString.
	 *
	 * @param presetString the preset string from which to create the object.
	 * @throws ParseException if the string does not contain valid Preset information.
	 */
	public AlgebraPreset(String presetString)
		throws ParseException
	{
		super(presetString, true);
		// #images and varNames are read with the flag true, min and max with false. This matches
		// toString, which leaves out min and max when they are null.
		int nImages = Preset.extractInteger(presetString, imagesKey, true);
		this.variableNames = Preset.extractArray(presetString, varNamesKey, true);
		this.minimum = Preset.extractDouble(presetString, minKey, false);
		this.maximum = Preset.extractDouble(presetString, maxKey, false);
		// The count is checked only after every field has been read, so a parse failure of any
		// field is reported first.
		if (nImages != this.variableNames.length)
			throw new ParseException("number of images does not match number of variables in algebra preset "
				+ "\""
				+ presetString
				+ "\"", 0);
	}

	/**
	 * Gets the number of variables for the formula in this Preset.
	 *
	 * @return the number of variables.
	 */
	int getVariableCount()
	{
		return this.variableNames.length;
	}

	/**
	 * Gets the name of a variable.
	 *
	 * @param i the variable number (zero-offset).
	 * @return the name.
	 */
	String getVariableName(int i)
	{
		return this.variableNames[i];
	}

	/**
	 * Get the minimum of this preset.
	 *
	 * @return the minimum, or null if none.
	 */
	Double getMinimum()
	{
		return this.minimum;
	}

	/**
	 * Get the maximum of this preset.
	 *
	 * @return the maximum, or null if none.
	 */
	Double getMaximum()
	{
		return this.maximum;
	}

	@Override
	public String getNodeName()
	{
		// This must match the preferences node read in loadUserPresets.
		return "/com/velsavia/apps/algebra";
	}

	/**
	 * Get the built-in Presets supported by Algebra.
	 *
	 * @return a list of built-in Presets supported by Algebra.
	 */
	static List<AlgebraPreset> getBuiltInPresets()
	{
		LinkedList<AlgebraPreset> presets = new LinkedList<AlgebraPreset>();
		presets.addAll(AlgebraPreset.presets);
		return presets;
	}

	/**
	 * Loads a list of Presets.
	 * <p>
	 * We load the Presets in the following order:
	 * <ol>
	 * <li> If there's at least one Preset in the preferences, return all presets from the preferences.
	 * <li> Otherwise, load the presets through Preset.loadPresets.
	 * </ol>
	 *
	 * @param parent a parent GUI component, passed on when loading the presets.
	 * @return a list of Presets, or null if they could not be parsed.
	 */
	static List<AlgebraPreset> loadPresets(Component parent)
	{
		List<AlgebraPreset> presets = loadUserPresets();
		// User presets replace the other source completely. If every stored entry fails to parse,
		// the list is empty and this falls through.
		if (presets.size() > 0)
		{
			return presets;
		}
		else try
		{
			return Preset.loadPresets(new AlgebraPreset(), parent);
		}
		catch (ParseException e)
		{
			// Callers get null rather than an empty list when parsing fails.
			return null;
		}
	}

	/**
	 * Loads the user-defined Preset list.
	 *
	 * @return the list.
	 */
	private static List<AlgebraPreset> loadUserPresets()
	{
		// An absent key yields "", which gives an empty list.
		String presetsString = Preferences.userRoot()
			.node("/com/velsavia/apps/algebra")
			.get("presets", "");
		if (presetsString != null)
		{
			presetsString = presetsString.trim();
			if (!presetsString.isEmpty())
			{
				// Entries are separated by ';'. String.split drops trailing empty strings, so
				// "a;b;" gives two entries. An entry that fails to parse is printed and skipped,
				// and the rest still load.
				String[] splitList = presetsString.split(";");
				if (splitList != null && splitList.length > 0)
				{
					List<AlgebraPreset> algebraPresets = new LinkedList<AlgebraPreset>();
					for (String str : splitList)
					{
						try
						{
							algebraPresets.add(new AlgebraPreset(str));
						}
						catch (ParseException e)
						{
							e.printStackTrace();
						}
					}
					return algebraPresets;
				}
			}
		}
		return new LinkedList<AlgebraPreset>();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other != null && other instanceof AlgebraPreset)
		{
			AlgebraPreset otherPreset = (AlgebraPreset)other;
			// Base-class fields are compared first. The fields below are compared with null
			// treated as its own value.
			if (!super.equals(other))
				return false;
			if (this.variableNames != null)
			{
				if (otherPreset.variableNames == null)
					return false;
				if (!Arrays.equals(this.variableNames, otherPreset.variableNames))
					return false;
			}
			else if (otherPreset.variableNames != null)
				return false;
			if (this.minimum != null)
			{
				if (otherPreset.minimum == null)
					return false;
				// Double.equals treats 0.0 and -0.0 as different and NaN as equal to NaN.
				if (!this.minimum.equals(otherPreset.minimum))
					return false;
			}
			else if (otherPreset.minimum != null)
				return false;
			if (this.maximum != null)
			{
				if (otherPreset.maximum == null)
					return false;
				if (!this.maximum.equals(otherPreset.maximum))
					return false;
			}
			else if (otherPreset.maximum != null)
				return false;
			return true;
		}
		else
			return false;
	}

	@Override
	public int hashCode()
	{
		assert false : "hashCode not designed";
		return 42;
	}

	@Override
	public String toString()
	{
		StringBuilder presetString = new StringBuilder(super.toString());
		int nVars = this.getVariableCount();
		// The keys here are the ones the String constructor reads back, so this output can rebuild
		// an equal preset. main checks that round trip.
		presetString.append("," + imagesKey + "=" + nVars + "," + varNamesKey + "=[");
		for (int i = 0; i < nVars; i++)
		{
			presetString.append(this.getVariableName(i));
			if (i < nVars - 1)
				presetString.append(",");
		}
		presetString.append("]");
		if (this.minimum != null)
			presetString.append(","
				+ minKey
				+ "="
				+ LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(this.minimum.doubleValue()));
		if (this.maximum != null)
			presetString.append(","
				+ maxKey
				+ "="
				+ LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(this.maximum.doubleValue()));
		return presetString.toString();
	}

	/**
	 * main method for unit test of this class.
	 *
	 * @param args command line arguments (none).
	 */
	public static void main(String[] args)
	{
		// an Preset for testing
		String title = "Linear";
		String formula = "m*x+pow(c, 2.567e-12)";
		String[] variableNames = new String[]{"m", "c"};
		Double threshold = null;
		Double minimum = 1.104355;
		Double maximum = 100.0101;

		AlgebraPreset aPreset = null;
		try
		{
			aPreset = new AlgebraPreset(formula,
				variableNames,
				threshold,
				minimum,
				maximum,
				null);
			aPreset.setTitle(title);
			System.out.println("AlgebraPreset: created Preset "
				+ aPreset.toString());
		}
		catch (InvalidArgumentException e)
		{
			System.err.println("AlgebraPreset: ERROR: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		// test restoring Preset from string
		String preset1 = aPreset.toString();
		AlgebraPreset aPreset2 = null;
		try
		{
			aPreset2 = new AlgebraPreset(preset1);
			System.out.println("AlgebraPreset: restored Preset "
				+ aPreset2.toString());
		}
		catch (ParseException e)
		{
			System.err.println("AlgebraPreset: ERROR: "
				+ e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		if (!aPreset.equals(aPreset2))
		{
			System.err.println("AlgebraPreset: ERROR: "
				+ "recreated preset differs from original.");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		// create a list of Presets
		java.util.List<AlgebraPreset> presets = new LinkedList<AlgebraPreset>();
		presets.add(aPreset);

		// another Preset for testing
		title = "Exponential";
		formula = "3.0*exp(-I1/I2)";
		threshold = 10.0;
		// Negative bounds are accepted as long as the minimum does not exceed the maximum.
		minimum = -100.1;
		maximum = -99.9;
		variableNames = new String[]{"I1", "I2"};
		try
		{
			aPreset = new AlgebraPreset(formula,
				variableNames,
				threshold,
				minimum,
				maximum,
				false);
			aPreset.setTitle(title);
			System.out.println("AlgebraPreset: created Preset "
				+ aPreset.toString());
		}
		catch (InvalidArgumentException e)
		{
			System.err.println("AlgebraPreset: ERROR: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		// test restoring Preset from string
		preset1 = aPreset.toString();
		aPreset2 = null;
		try
		{
			aPreset2 = new AlgebraPreset(preset1);
			System.out.println("AlgebraPreset: restored Preset "
				+ aPreset2.toString());
		}
		catch (ParseException e)
		{
			System.err.println("AlgebraPreset: ERROR: "
				+ e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		if (!aPreset.equals(aPreset2))
		{
			System.err.println("AlgebraPreset: ERROR: "
				+ "recreated preset differs from original.");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		presets.add(aPreset);

		System.out.println("AlgebraPreset: built-in presets: ");
		for (AlgebraPreset preset : AlgebraPreset.getBuiltInPresets())
			System.out.println("  " + preset);

		// restore the Presets list from the preferences
		System.out.println("AlgebraPreset: user presets: ");
		// This reads the real user preferences, so its output depends on what is stored there.
		List<AlgebraPreset> outPresetList = loadPresets((Component) null);
		for (AlgebraPreset outPreset : outPresetList)
			System.out.println("  " + outPreset);

		System.out.println("AlgebraPreset: PASSED.");
	}

}

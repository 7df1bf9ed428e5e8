package com.velsavia.preset;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Abstract class to model a Preset. Designed to be subclassed.
 */
public abstract class Preset
{
	/**
	 * Preferences keys for saved presets are this prefix plus a 1-based index, e.g. "preset1",
	 * "preset2". savePresets deletes every key with this prefix before rewriting.
	 */
	private final static String PRESET_KEY_PREFIX = "preset";
	
	/**
	 * Keys written by toString and read back by the String constructor. Each appears as key=value,
	 * with pairs separated by ','.
	 */
	protected final static String TITLE_KEY = "title";
	private final static String FORMULA_KEY = "formula";
	private final static String THRESHOLD_KEY = "threshold";
	private final static String OUTPUT_FLOAT_KEY = "outputFloat";
	
	/**
	 * The name of the preferences node to hold the presets.
	 */
	protected final static String PRESETS_NODE = "presets";
	
	/**
	 * The title of this preset.
	 */
	private String title;

	/**
	 * The formula for this preset.
	 */
	private final String formula;
	
	/**
	 * The threshold for this preset.
	 */
	private final Double threshold;
	
	/**
	 * The output float flag for this preset.
	 */
	private final Boolean outputFloat;
	
	/**
	 * An optional description.
	 */
	private String description;

	/**
	 * Constructor, sets an empty title, but no formula, threshold or output float flag.
	 *
	 */
	protected Preset()
	{
		// Only this constructor starts the title as an empty string. The others leave it null
		// until setTitle is called.
		this.description = null;
		this.title = "";
		this.formula = null;
		this.threshold = null;
		this.outputFloat = null;
	}

	/**
	 * Constructor, sets threshold, but not title or formula.
	 *
	 */
	protected Preset(final Double threshold)
	{
		this.description = null;
		this.threshold = threshold;
		this.title = null;
		this.formula = null;
		this.outputFloat = null;
	}
	
	/**
	 * Constructor, sets output float flag, but not title or formula.
	 *
	 */
	protected Preset(final Boolean outputFloat)
	{
		this.description = null;
		this.title = null;
		this.formula = null;
		this.threshold = null;
		this.outputFloat = outputFloat;
	}
	
	/**
	 * Constructor.
	 *
	 */
	protected Preset(final String formula, final Double threshold, final Boolean outputFloat)
		throws InvalidArgumentException
	{
		this.description = null;
		this.title = null;
		// A formula must be non-empty and must not contain ';'.
		if (formula == null || formula.length() == 0)
			throw new InvalidArgumentException("invalid empty formula in Preset");
		if (formula.indexOf(";") >= 0)
			throw new InvalidArgumentException("illegal character ';' in formula");
		this.formula = formula;
		this.threshold = threshold;
		this.outputFloat = outputFloat;
	} // constructor

	/**
	 * Sets the title for this preset.
	 * @param title this preset's title. Mustn't be empty.
	 * @throws InvalidArgumentException if title is empty or includes a ',',';' or ':' character.
     */
	public void setTitle(final String title)
		throws InvalidArgumentException
	{
		// Null, empty, ',', ';' and ':' are all rejected. On rejection the previous title is kept.
		if (title == null || title.length() == 0)
			throw new InvalidArgumentException("invalid empty title in Preset");
		if (title.indexOf(",") >= 0)
			throw new InvalidArgumentException("illegal character ',' in title");
		if (title.indexOf(";") >= 0)
			throw new InvalidArgumentException("illegal character ';' in title");
		if (title.indexOf(":") >= 0)
			throw new InvalidArgumentException("illegal character ':' in title");
		this.title = title;
	} // setTitle()

	/**
	 * Sets a description for this Preset.
	 * @param description the new description.
     */
	public void setDescription(final String description)
	{
		this.description = description;
	}

	/**
	 * Gets the description for this Preset.
	 * @return the description or null if no description has been set.
     */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Constructor from a string.
	 * @param s the string, as returned by the toString() method.
	 * @param formulaMandatory if true, then the formula key-value pair must be included.
	 * @throws ParseException if there was a problem parsing the string, for example if a mandatory
	 * key-value pair was not included (title is mandatory).
	 */
	protected Preset(final String s, final boolean formulaMandatory)
		throws ParseException
	{
		this.description = null;
		
		// Title is mandatory: a string without "title=" throws ParseException.
		title = extractValue(s, TITLE_KEY, true);
		
		this.formula = extractValue(s, FORMULA_KEY, formulaMandatory);
		
		// An absent, empty or "null" (any case) threshold gives a null threshold. That is the same
		// result as toString writing no threshold at all.
		final String thresholdString = extractValue(s, THRESHOLD_KEY, false);
		if (thresholdString != null && thresholdString.length() != 0 && !thresholdString.equalsIgnoreCase("null"))
		{
			try
			{
				this.threshold = Double.valueOf(thresholdString);	
			}
			catch (final NumberFormatException e)
			{
				// The message names the title, which has already been parsed at this point.
				throw new ParseException("couldn't parse threshold in Preset " + title, 0);
			}
		}
		else
			this.threshold = null;
		
		// An unrecognised or absent value gives null rather than an exception.
		this.outputFloat = extractBoolean(s, OUTPUT_FLOAT_KEY);
		
	} // constructor from a String

	/**
	 * Extracts a String value from a String.
	 * The String must be of the form keyword0=value0,keyword1=value1 ....
	 * Copes with value containing '=' sign, provided another keyword-value pair follows.
	 * @param s the String.
	 * @param keyword the keyword.
	 * @param throwException set to true to throw a ParseException if the keyword can't be found.
	 * @return the String value in s associated with the given keyword.
	 * @throws ParseException if a badly-formed String is encountered.
     */
	public static String extractValue(final String s, final String keyword,
									  final boolean throwException)
			throws ParseException
	{
		// Example: s = "title=A,formula=B+C,threshold=2", keyword "formula". The match follows
		// "title=A,", so candidate = "B+C,threshold=2". Cutting at its first '=' that follows a ',' and a key gives
		// "B+C,threshold", and cutting at the last ',' gives "B+C". For "threshold" the candidate
		// "2" has no '=' and is returned whole.
		final String kString = keyword + "=";
		int index = s.indexOf(kString);

		// A missing keyword returns null when not mandatory and throws ParseException otherwise.
		if (index < 0)
		{
			if (!throwException)
				return null;
			else
				throw new ParseException ("missing keyword " + keyword, 0);
		}

		// A match counts only at the start or after a ',' (whitespace allowed). So "title=" inside
		// "subtitle=" is skipped and the search resumes after it.
		if (index == 0 || s.substring(0, index).trim().endsWith(","))
		{
			// we have a keyword = value, which is what we want
			final String candidateValue = s.substring(index + keyword.length() + 1);

			int eq = candidateValue.indexOf("=");
			while (eq > 0)
			{
				// another key-value pair follows if a ',' and a key come just before this '='
				final String valueAndOtherKeyValuePairs = candidateValue.substring(0, eq);
				index = valueAndOtherKeyValuePairs.lastIndexOf(",");

				if (index >= 0 && isKey(valueAndOtherKeyValuePairs.substring(index + 1)))
					return valueAndOtherKeyValuePairs.substring(0, index);
				eq = candidateValue.indexOf("=", eq + 1);
			}
			// no more key-value pairs to worry about
			return candidateValue;
		}
		else
			// recursive search for keyword
			return extractValue(s.substring(index + keyword.length() + 1), keyword, throwException);
	} // extractValue()

	private static boolean isKey(final String k)
	{
		final String t = k.trim();
		if (t.length() == 0)
			return false;
		for (int i = 0; i < t.length(); i++)
			if (!Character.isLetterOrDigit(t.charAt(i)) && t.charAt(i) != '#')
				return false;
		return true;
	}

	 /**
	  * Extracts a Boolean value from a String.
	  * The String must be of the form keyword0=value0,keyword1=value1 ....
	  * Copes with value containing '=' sign, provided another keyword-value pair follows.
	  * @param s the String.
	  * @param keyword the keyword.
	  * @return the Boolean value in s associated with the given keyword, or null if the keyword cannot be found.
	  * @throws ParseException if a badly-formed String is encountered.
	  */
	public static Boolean extractBoolean(final String s, final String keyword)
			throws ParseException
	{
		// Matching is case-insensitive and by prefix: "True", " TRUE" and "trueX" all give TRUE.
		// Anything else, including a missing keyword, gives null and never an exception.
		final String valueString = extractValue(s, keyword, false);

		if (valueString != null)
		{
			final String valStr = valueString.trim().toLowerCase();
			if (valStr.startsWith(Boolean.TRUE.toString().toLowerCase()))
				return Boolean.TRUE;
			else if (valStr.startsWith(Boolean.FALSE.toString().toLowerCase()))
				return Boolean.FALSE;
		}

		return null;
	} // extractBoolean()

	 /**
	  * Extracts an Integer value from a String.
	  * The String must be of the form keyword0=value0,keyword1=value1 ....
	  * Copes with value containing '=' sign, provided another keyword-value pair follows.
	  * @param s the String.
	  * @param keyword the keyword.
	  * @param isMandatory set to true to throw a ParseException if the keyword can't be found.
	  * @return the Integer value in s associated with the given keyword.
	  * @throws ParseException if a badly-formed String is encountered.
	  */
	public static Integer extractInteger(final String s, final String keyword, final boolean isMandatory)
			throws ParseException
	{
		// Whitespace is trimmed, and "null" in any case is read as absent and gives null. A bad
		// number gives ParseException.
		final String valueString = extractValue(s, keyword, isMandatory);
		if (valueString != null)
		{
			// remove anything that might make the parsing barf
			final String candidateString = valueString.trim();

			if (candidateString.equalsIgnoreCase("null"))
				return null;

			try
			{
				return Integer.valueOf(candidateString);
			}
			catch (final NumberFormatException e)
			{
				throw new ParseException("couldn't parse " + keyword + " from \"" +
					candidateString + "\" in Preset", 0);
			}

		}
		else
			return null;
	} // extractInteger()

	 /**
	  * Extracts a Float value from a String.
	  * The String must be of the form keyword0=value0,keyword1=value1 ....
	  * Copes with value containing '=' sign, provided another keyword-value pair follows.
	  * @param s the String.
	  * @param keyword the keyword.
	  * @param isMandatory set to true to throw a ParseException if the keyword can't be found.
	  * @return the Float value in s associated with the given keyword.
	  * @throws ParseException if a badly-formed String is encountered.
	  */
	public Float extractFloat(final String s, final String keyword, final boolean isMandatory)
			throws ParseException
	{
		// An instance method, unlike its siblings, because the error message includes this
		// preset's title.
		final String valueString = extractValue(s, keyword, isMandatory);
		if (valueString != null)
		{
			// remove anything that might make the parsing barf
			final String candidateString = valueString.trim();

			if (candidateString.equalsIgnoreCase("null"))
				return null;

			try
			{
				return Float.valueOf(candidateString);
			}
			catch (final NumberFormatException e)
			{
				throw new ParseException("couldn't parse " + keyword + " from \"" +
					candidateString + "\" in Preset " + title, 0);
			}

		}
		else
			return null;
	} // extractFloat()

	 /**
	  * Extracts a Double value from a String.
	  * The String must be of the form keyword0=value0,keyword1=value1 ....
	  * Copes with value containing '=' sign, provided another keyword-value pair follows.
	  * @param s the String.
	  * @param keyword the keyword.
	  * @param isMandatory set to true to throw a ParseException if the keyword can't be found.
	  * @return the Double value in s associated with the given keyword.
	  * @throws ParseException if a badly-formed String is encountered.
	  */
	public static Double extractDouble(final String s, final String keyword, final boolean isMandatory)
			throws ParseException
	{
		// Same rules as extractInteger: input is trimmed, "null" gives null, and bad numbers give
		// ParseException.
		final String valueString = extractValue(s, keyword, isMandatory);
		if (valueString != null)
		{
			// remove anything that might make the parsing barf
			final String candidateString = valueString.trim();

			if (candidateString.equalsIgnoreCase("null"))
				return null;

			try
			{
				return Double.valueOf(candidateString);
			}
			catch (final NumberFormatException e)
			{
				throw new ParseException("couldn't parse " + keyword + " from \"" +
					candidateString + "\" in Preset", 0);
			}

		}
		else
			return null;
	} // extractDouble()

	/**
	 * Extracts an Array value from a String.
	 * The String must be of the form keyword0=[value0,value1,...,valueN],keyword1=value1 ....
	 * or keyword0=[(value0a,value0b),...,(valueNa,valueNb)],keyword1=value1 ....
	 * Copes with values containing '=' sign.
	 * Copes with arrays containing multi-field values.
	 * @param s the String.
	 * @param keyword the keyword.
	 * @param isMandatory set to true to throw a ParseException if the keyword can't be found.
	 * @return the String array from s associated with the given keyword.
	 * @throws ParseException if a badly-formed String is encountered.
	 */
	public static String[] extractArray(final String s, final String keyword, final boolean isMandatory)
			throws ParseException
	{
		// Examples: "a=[1,2,3],b=4" gives {"1","2","3"}, and "a=[(1,2),(3,4)]" gives
		// {"1,2","3,4"}. The array ends at the first ']', so elements can't contain ']'.
		String arrayString;
		final String kString = keyword + "=[";
		int index = s.indexOf(kString);

		if (index < 0)
		{
			if (!isMandatory)
				return (String[])null;
			else
				throw new ParseException ("missing keyword " + keyword, 0);
		}

		// Same match rule as extractValue: only at the start or after a ','. The recursion skips
		// past "keyword=[".
		if (index == 0 || s.substring(0, index).trim().endsWith(","))
		{
			// we have a keyword = [ value, which is what we want
			final String candidateArrayString = s.substring(index + keyword.length() + 2);

			index = candidateArrayString.indexOf("]");
			if (index < 0)
				throw new ParseException("badly-formed preset (missing array closure ']') after " +
					keyword + " in \"" + candidateArrayString + "\"", 0);
			else
				arrayString = candidateArrayString.substring(0, index).trim();
		}
		else
			// recursive search for keyword
			return extractArray(s.substring(index + keyword.length() + 2), keyword, isMandatory);

		final String split;
		// The multi-field form is detected only when "),(" appears, i.e. two or more entries. A
		// single "(1,2)" is split on ',' into "(1" and "2)".
		if (arrayString.indexOf("),(") > 0)
		{
			// string value contains multi-field values
			arrayString = arrayString.substring(1, arrayString.length() - 1); // remove leading ( trailing )
			split = "\\),\\(";
		}
		else
			split = ",";

		// An empty body "[]" splits into one empty element, not an empty array.
		return arrayString.split(split);	
	} // extractArray()

	public final String getTitle()
	{
		return this.title;
	}
	
	public final String getFormula()
	{
		return this.formula;
	}
	
	public final Double getThreshold()
	{
		return this.threshold;
	}
	
	public final Boolean getOutputFloat()
	{
		return this.outputFloat;
	}
	
	/**
	 * Gets the name of the preferences node, relative to the user root node, in which Presets of this type
	 * are stored.
	 * @return the String name.
	 */
	public abstract String getNodeName();

	/**
	 * Saves a List of presets to the user preferences.
	 * @param name the node name (relative to the user node) to use.
	 * @param presets the List of presets to save.
	 * @throws BackingStoreException if a problem occurs.
	 */
	public static void savePresets(final List<? extends Preset> presets, final String name)
		throws BackingStoreException
	{
		// The list's monitor is held for the whole write, so code synchronizing on the same list
		// can't change it mid-save.
		final Preferences p = Preferences.userRoot().node(name);
		synchronized (presets)
		{
			// Old entries go first so a shorter list leaves none behind: saving 3 presets over 5
			// deletes "preset4" and "preset5". An empty list removes them all.
			for (final String s : p.keys())
			{
				// clear out any present keys starting with "preset", so that we don't leave any rubbish lying around
				if (s.startsWith(PRESET_KEY_PREFIX))
					p.remove(s);
			}
			final int nPresets = presets.size();
			for (int i = 0; i < nPresets; i++)
			{
				final Preset preset = presets.get(i);
				// The stored value is toString(), which the subclass's String constructor must
				// parse.
				p.put(PRESET_KEY_PREFIX + Integer.toString(i + 1), preset.toString());
			}
		}
	} // savePresets()

	/**
	 * Loads a List of presets from the user preferences.
	 * @param <PresetClass> the generic class of the Preset to create.
	 * @param protoPreset a Preset whose class and node name are used to create and find the Presets.
	 * @param parent the parent component.
	 * @return the List of Presets (or an empty list) if any exist.
	 * @throws ParseException if the presets could not be loaded.
	 */
	public static <PresetClass extends Preset> List<PresetClass> loadPresets(final PresetClass protoPreset,
																			final Component parent)
		throws ParseException
	{
		final String name = protoPreset.getNodeName();

		final Preferences p = Preferences.userRoot().node(name);
		final List<PresetClass> presets = new LinkedList<PresetClass>();
		try
		{
			final String[] keys = p.keys();
			Arrays.sort(keys, Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
			for (final String s : keys)
			{
				if (s.startsWith(PRESET_KEY_PREFIX))
				{
					final String presetString = p.get(s, "").trim();
					if (!presetString.isEmpty())
					{
						try
						{
							// Each subclass needs a public constructor taking a single String,
							// since getConstructor finds only public ones.
							final PresetClass newPreset =
								(PresetClass)protoPreset.getClass().getConstructor(String.class).
									newInstance(presetString);
							presets.add(newPreset);
						}
						catch (final InstantiationException e)
						{
							// An uninstantiable class skips this entry with a warning (on stderr
							// when headless), and loading continues.
							if (GraphicsEnvironment.isHeadless())
								System.err.println("WARNING: invalid Preset: " + e.getMessage() + ".");
							else
								JOptionPane.showMessageDialog(parent,
									"invalid Preset: " + e.getMessage(),
									"Invalid Preset",
									JOptionPane.WARNING_MESSAGE);
						}
						catch (final NoSuchMethodException e)
						{
							throw new InternalError("no such method: " + e.getMessage());
						}
						catch (final IllegalAccessException e)
						{
							throw new InternalError("illegal access: " + e.getMessage());
						}
						catch (final InvocationTargetException e)
						{
							// A constructor that throws, e.g. on an unparseable entry, aborts the
							// whole load as a ParseException.
							throw new ParseException(e.getMessage(), 0);
						}
					}
				}
			}
		}
		catch (final BackingStoreException e)
		{
			// If the keys can't be read, the list returned is empty.
			;
		}
		return presets;
	} // loadPresets()

	@Override
	public boolean equals(final Object o)
	{
		// Only formula, threshold and output float flag are compared. Title and description are
		// ignored, so differently titled presets with the same settings are equal.
		if (o == null || !(o instanceof Preset))
			return false;
		Preset s = (Preset)o;
		if (this.formula != null)
		{
			if (s.formula == null)
				return false;
			if (!this.formula.equals(s.formula))
				return false;
		}
		else if (s.formula != null)
			return false;
		if (this.threshold != null)
		{
			if (s.threshold == null)
				return false;
			if (!this.threshold.equals(s.threshold))
				return false;
		}
		else if (s.threshold != null)
			return false;
		if (this.outputFloat != null)
		{
			if (s.outputFloat == null)
				return false;
			if (!this.outputFloat.equals(s.outputFloat))
				return false;
		}
		else if (s.outputFloat != null)
			return false;
		return true;
	} // equals()
	
	@Override
	public int hashCode()
	{
		// Fails when assertions are enabled. Otherwise every Preset hashes to the same constant,
		// which is consistent with equals.
		assert(false): "hashCode not designed";
		return 42;
	}
	
	@Override
	public String toString()
	{
		// The title is always written, as "null" if unset. A null formula, threshold or flag is
		// left out, which the parser reads back as null. The threshold uses a locale-independent
		// format so Double.valueOf can read it back.
		return TITLE_KEY + "=" + title +
				(formula == null ? "" : "," + FORMULA_KEY + "=" + formula) +
				(threshold == null ? "" : "," + THRESHOLD_KEY + "=" +
				LocaleIndependentFormats.SIX_DP_EXP_FORMAT.format(this.threshold.doubleValue())) +
				(outputFloat == null ? "" : "," + OUTPUT_FLOAT_KEY + "=" + this.outputFloat.toString());
	} // toString()

} // class Preset

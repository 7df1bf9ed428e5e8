package com.velsavia.apps.fitter;

import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.NamedVariable;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.preset.Preset;
import com.velsavia.util.InvalidComponentStateException;

import java.awt.Component;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Fitter preset parameters.
 */
public class FitterPreset extends Preset
{
	/** preset string that represents this function */
	final String presetString;
	/**
	 * The text from this key to the end of a preset string is taken as the function description,
	 * so toString must write the function part last and no other key may follow it.
	 */
	static final String FUNC_KEY = "func"; // key in preset map for function
	private static final String SINGLE_INPUT_KEY = "singleInput"; // key in preset map
	private static final String INDEP_VARS_FROM_IMAGE_KEY = "getIndepVarsFromImage";
	private static final String CONTIG_INDEP_VARS_KEY = "contigIndepVars";
	private static final String INDEP_VAR_VALUES_KEY = "indepVarValues";
	private static final String RMS_ERROR_IMAGE_KEY = "createRMSErrorImage";

	/**
	 * Constructor.
	 */
	private FitterPreset()
	{
		// Used only as a prototype for loadPresets: every flag false, no values and no function
		// description.
		super();
		indepVarsFromImage = false;
		singleInput = false;
		contigIndepVars = false;
		this.indepVarValues = null;
		rmsErrorImage = false;
		this.presetString = null;
	}

	/**
	 * Constructor from a frame.
	 *
	 * @param frame the frame to load settings from.
	 * @throws InvalidComponentStateException if one or more of the settings are invalid.
	 */
	FitterPreset(final ImageFitterFrame frame)
		throws InvalidComponentStateException
	{
		super(frame.isFloatingPointOutput());
		this.indepVarsFromImage = frame.imageVariablesCheckBox.isGetFromImage();
		this.singleInput = frame.singleImageButton.isSelected();
		this.contigIndepVars = frame.isNonContiguousSingleImage();
		try
		{
			// Expression and unset-parameter failures are rethrown as
			// InvalidComponentStateException, so callers handle one exception type for bad
			// settings.
			this.indepVarValues = frame.parseVariableValues();
		}
		catch (ExpressionException | ParameterNotSetException e)
		{
			throw new InvalidComponentStateException(e.getMessage());
		}
		this.rmsErrorImage = frame.isRmsErrorOutput();
		// Format is "func=<function name>," followed by the selected panel's own preset string.
		this.presetString = FUNC_KEY + "=" + frame.functionSelector.getSelectedPanel().getFunctionName() +
			"," + frame.functionSelector.getSelectedPanel().toPresetString();
	}

	/**
	 * Constructor with parameters.
	 *
	 * @throws ParseException if the parameters are invalid.
	 */
	public FitterPreset(final String text) throws ParseException
	{
		super(text, false);

		// try and extract the indepVarsFromImage value
		Boolean indepVarsCheckBoxBoolean = null;
		// Each optional key falls back to false when it is absent or cannot be parsed, so a preset
		// lacking it still loads.
		try
		{
			indepVarsCheckBoxBoolean = extractBoolean(text, INDEP_VARS_FROM_IMAGE_KEY);
		}
		catch (ParseException e)
		{
			// do nothing
		}

		if (indepVarsCheckBoxBoolean != null)
		  this.indepVarsFromImage = indepVarsCheckBoxBoolean;
		else
			this.indepVarsFromImage = false;

		// try and extract the single input value
		Boolean singleInputBoolean = null;
		try
		{
			singleInputBoolean = extractBoolean(text, SINGLE_INPUT_KEY);
		}
		catch (ParseException e)
		{
			// do nothing
		}

		if (singleInputBoolean != null)
		  this.singleInput = singleInputBoolean;
		else
			this.singleInput = false;

		// try and extract the contiguous indep var source flag
		Boolean contigIndepVarsBoolean = null;
		try
		{
			contigIndepVarsBoolean = extractBoolean(text, CONTIG_INDEP_VARS_KEY);
		}
		catch (ParseException e)
		{
			// do nothing
		}

		if (contigIndepVarsBoolean != null)
			this.contigIndepVars = contigIndepVarsBoolean;
		else
			this.contigIndepVars = false;

		// try and extract the indepvar values - could be null
		String[] valueStrings = null;
		// A missing or unparsable value list leaves indepVarValues null, which toString then
		// omits.
		try
		{
			valueStrings = extractArray(text, INDEP_VAR_VALUES_KEY, false);
		}
		catch (ParseException e)
		{
			// do nothing
		}
		if (valueStrings != null)
		{
		  this.indepVarValues = new float[valueStrings.length];
		  for (int i = 0; i < this.indepVarValues.length; i++)
		  {
			  this.indepVarValues[i] = Float.parseFloat(valueStrings[i]);
		  }
	  }
		else
			this.indepVarValues = null;


		// try and extract the createRMSErrorImage value
		Boolean rmsErrorImageBoolean = null;
		try
		{
			rmsErrorImageBoolean = extractBoolean(text, RMS_ERROR_IMAGE_KEY);
		}
		catch (ParseException e)
		{
			// do nothing
		}

		if (rmsErrorImageBoolean != null)
		  this.rmsErrorImage = rmsErrorImageBoolean;
		else
			this.rmsErrorImage = false;

		// extract the fittable function description
		int index = text.indexOf(FUNC_KEY + "=");
		if (index > 0)
			this.presetString = text.substring(index, text.length());
		else
			throw new ParseException("fittable function not found in preset", 0);
	} // end parameters constructor

	/**
	 * Gets the node name of the Preset.
	 *
	 * @return the node name as a string.
	 */
	@Override
	public String getNodeName()
	{
		return "/com/velsavia/apps/fitter";
	}

	/**
	 * Load the stored Fitter presets.
	 *
	 * @param component Component that will be parent of any error dialog, or null.
	 * @return a list of defined Fitter Presets, or an empty list if none is defined.
	 */
	static List<FitterPreset> loadPresets(final Component component)
	{
		try
		{
			// The empty instance is passed as a prototype; a ParseException yields an empty list,
			// not an error.
			return Preset.loadPresets(new FitterPreset(), component);
		}
		catch (ParseException e)
		{
			return new LinkedList<FitterPreset>(); // we should never get here!
		}
	}

	/**
	 * Check if this object is equal to another.
	 *
	 * @return true if this FitterPreset is the same as the other fitter preset object values;
	 * otherwise returns false.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == null || !(obj instanceof FitterPreset))
			return false;

		if (!super.equals(obj))
			return false;

		FitterPreset other = (FitterPreset)obj;

		// equal if both objects have null indepVarValues, both have non-null indepVarValues and the all the values are equal
		if (!(this.indepVarValues == null && other.indepVarValues == null) &&
			  !(this.indepVarValues != null && other.indepVarValues != null))
			return false;

		if (this.indepVarValues != null)
		{
			// we have non-null independent variable values in both objects
			if (this.indepVarValues.length != other.indepVarValues.length)
				return false;
			for (int i = 0; i < this.indepVarValues.length; i++)
			{
				// Exact float comparison, so a value list containing NaN never equals another.
				if (this.indepVarValues[i] != other.indepVarValues[i])
					return false;
			}
		}

		// check the rest
		return this.indepVarsFromImage == other.indepVarsFromImage &&
			this.singleInput == other.singleInput &&
			this.contigIndepVars == other.contigIndepVars &&
			this.rmsErrorImage == other.rmsErrorImage &&
			this.presetString.equalsIgnoreCase(other.presetString);
	} // end equals()

	@Override
	public int hashCode()
	{
		// A constant hash keeps equal presets consistent with equals; with assertions enabled any
		// call fails.
		assert false : "hashCode not designed";
		return 42;
	}

	/**
	 * Gets the independent variables from the input image(s) flag.
	 *
	 * @return true if the independent variables should be obtained from the input image(s).
	 */
	boolean getIndepVarsFromImage()
	{
		return this.indepVarsFromImage;
	}

	/**
	 * Gets the single input flag.
	 *
	 * @return true if a single multi-frame image is selected as input.
	 */
	boolean isSingleInput()
	{
		return this.singleInput;
	}

	/**
	 * Gets the contiguous indep var source flag.
	 *
	 * @return the contiguous indep var source flag.
	 */
	Boolean getContigIndepVars()
	{
		return this.contigIndepVars;
	}

	/**
	 * Gets the indep var values.
	 *
	 * @return the indep var values (null if not set).
	 */
	float[] getIndepVarValues()
	{
		return this.indepVarValues;
	}

	/**
	 * Gets the createRMSErrorImage flag.
	 *
	 * @return true if a rootMeanSquareImage is to be output.
	 */
	Boolean getRmsErrorImage()
	{
		return this.rmsErrorImage;
	}

	/**
	 * Gets the name of the fittable function represented in this preset.
	 */
	String getFunctionName()
	{
		// When the description has no readable func key, GeneralNLLSQ's function name is used.
		String funcName = null;
		try
	  {
		  funcName = extractValue(this.presetString, FUNC_KEY, true);
	  }
	  catch (ParseException e)
	  {
	  }
	  if (funcName == null)
		{
			funcName = new GeneralNLLSQ().getFunctionName();
		}

		return funcName;
	}

	/**
	 * Parses "name=value": "k = 0.5" gives name "k" and value 0.5. Fewer than two parts throws
	 * ParseException; parts after a second "=" are ignored.
	 */
	static NamedVariable parseConstant(String element)
		throws ParseException
	{
		try
		{
			String[] constElements = element.split("=");
			if (constElements.length < 2)
				throw new ParseException("couldn't parse Preset: could not get constant from \"" + element + "\"", 0);
			return new NamedVariable(constElements[0].trim(), Double.parseDouble(constElements[1]));
		}
		catch (ParseException | NumberFormatException e)
		{
			throw new ParseException("couldn't parse Preset constant value: " + e.getMessage(), 0);
		}
	}

	/**
	 * Gets a textual description of this fitter preset.
	 *
	 * @return a textual description of this fitter preset.
	 */
	@Override
	public String toString()
	{
		// Order matters: base settings, three flags, optional value list, RMS flag, then the
		// function description last, since the parsing constructor takes everything after "func="
		// as the description.
		StringBuilder toString = new StringBuilder(super.toString());
		toString.append("," + SINGLE_INPUT_KEY + "=" +
						 Boolean.toString(this.singleInput) +
						 ("," + INDEP_VARS_FROM_IMAGE_KEY + "=" +
						  Boolean.toString(this.indepVarsFromImage)) +
						 ("," + CONTIG_INDEP_VARS_KEY + "=" +
							Boolean.toString(this.contigIndepVars)));
		// Written as "indepVarValues=[1.0,2.5]"; left out when there are no values, which reads
		// back as null.
		if (this.indepVarValues != null)
		{
			toString.append("," + INDEP_VAR_VALUES_KEY + "=[");
			for (int i = 0; i < this.indepVarValues.length; i++)
			{
				toString.append(Float.toString(this.indepVarValues[i]));
				if (i < this.indepVarValues.length - 1)
				  toString.append(",");
			}
			toString.append("]");
		}
		toString.append("," + RMS_ERROR_IMAGE_KEY + "=" + this.rmsErrorImage);
		toString.append("," + this.presetString);

		return toString.toString();
	}

	/**
	 * Tests this class by printing out the presets for this app.
	 *
	 * @param argv Command line arguments - none used.
	 */
	public static void main(String[] argv)
	{
		System.out.println("FitterPreset: user-defined presets are:");
		for (FitterPreset preset : loadPresets(null))
			System.out.println("  " + preset.toString());

		System.out.println("FitterPreset: PASSED.");
	}

	/** 
	 * Input parameters from image variables.
	 */
	private final boolean indepVarsFromImage;

	/** 
	 * Single input selected, as opposed to one input from each indep var.
	 */
	private final boolean singleInput;

	/**
	 * Contiguous/non non-contiguous (e.g. DWI) indep var source.
	 */
	private final boolean contigIndepVars;
	
	/**
	 * Independent variable values, if followed from non-contiguous data.
	 */
	private final float[] indepVarValues;

	/** 
	 * Create RMS error image if there is only one output image.
	 */
	private final boolean rmsErrorImage;
}

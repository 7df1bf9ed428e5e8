package com.velsavia.apps.fitter;

import com.velsavia.preset.Preset;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel holding the GUI components to control the fitting of ADC data.
 */
class AdcPanel extends FunctionPanel
{
	/** max ADC label. */
	private final JLabel maxLabel = new JLabel();

	/** max ADC field. */
	private final JTextField maxField = new JTextField(3);

	/** units label. */
	private final JLabel unitsLabel = new JLabel();

	/** The node in the java Preferences where fitting options are read/written. */
	private final String prefsNode;

	/**
	 * Constructor: creates a new AdcPanel.
	 * @param parent parent frame for the panel
	 * @param prefsNode the node in the java Preferences where fitting options are read/written.
	 */
	AdcPanel(ImageFitterFrame parent,
			 String prefsNode)
	{
		super(parent);
		
		this.prefsNode = prefsNode;

		// get preferences previously used
		Preferences prefs = Preferences.userRoot().node(prefsNode);

		// set up max ADC
		this.maxLabel.setText("Max. ADC:");
		this.unitsLabel.setText("micron sq./s");
		maxLabel.setToolTipText("<html>Enter the maximum allowed ADC value,<br>in microns<sup>2</sup>/s");
		this.maxField.setToolTipText("<html>Enter the maximum allowed ADC value,<br>in microns<sup>2</sup>/s");
		// An empty default means no stored maximum. A stored value that doesn't parse as a number
		// is ignored, and the field stays empty.
		String maxADCValue = prefs.get("maxADC", "");
		if (maxADCValue != null && maxADCValue.length() > 0)
		{
			try
			{
				this.maxField.setText(LocaleIndependentFormats.NO_DP_FORMAT.format(Double.valueOf(maxADCValue)));
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// layout the panel
		setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
							this.maxLabel,
							GridBagConstraints.RELATIVE, 0,
							1, 1,
							GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
							0.0D, 0.0D,
							0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
							this.maxField,
							GridBagConstraints.RELATIVE, 0,
							1, 1,
							GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
							1.0D, 0.0D,
							0, 5, 0, 0);
		GridBagConstrainer.constrain(this,
							this.unitsLabel,
							GridBagConstraints.RELATIVE, 0,
							1, 1,
							GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
							0.0D, 0.0D,
							0, 2, 0, 0);
		// This filler takes all spare width and height (weights 1,1), which keeps the components
		// in the top-left corner.
		GridBagConstrainer.constrain(this,
				new JPanel(),
				GridBagConstraints.RELATIVE, 0,
				1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
				1.0D, 1.0D,
				0, 0, 0, 0); // filler
	} // constructor


	@Override
	public String getFunctionName()
	{
		return new ADC().getFunctionName();
	}

	@Override
	public String toPresetString() throws InvalidComponentStateException
	{
		try
		{
			StringBuilder Settings = new StringBuilder();
			// A blank field adds nothing, so the settings string is empty. An invalid entry is
			// rethrown below as a component-state error.
			Double maxValue = getMaxValue();
			if (maxValue != null)
			{
				Settings.append("maxADC=" + maxValue);
			}

			return Settings.toString();
		}
		catch (InvalidArgumentException iae)
		{
			throw new InvalidComponentStateException(iae.getMessage());
		}

	}

	@Override
	public void applyPreset(String settings)
	{
		try
		{
			// If maxADC is absent, the field is cleared. If it can't be parsed, the field is left
			// as it was.
			Double maxADC = Preset.extractDouble(settings, "maxADC", false);
			if (maxADC != null)
			{
				this.maxField.setText(LocaleIndependentFormats.NO_DP_FORMAT.format(maxADC));
			}
			else
			{
				this.maxField.setText("");
			}
		}
		catch (ParseException pe)
		{
			// don't set it
		}
	}

	/**
	 * Creates an {@link ADC} object to do the fitting with the current settings.
	 * @return the ADC object.
	 * @throws InvalidArgumentException if there was a problem with the fitting parameters that the user specified.
	 */
	public ADC createAdc() throws InvalidArgumentException
	{
		// The field is validated before any preference is written, so an invalid entry leaves the
		// stored maximum untouched.
		Double maxADC = this.getMaxValue();

		Preferences prefs =
				Preferences.userRoot().node(this.prefsNode); 			// find our preferences

		// set max. ADC
		if (maxADC != null)
		{
			prefs.put("maxADC", maxADC.toString());
		}
		else
		{
			// Clearing the field also removes the stored maximum, so the next panel built from
			// these preferences starts empty.
			prefs.remove("maxADC");
		}

		return new ADC(maxADC);
	} // createAdc()


	/**
	 * Returns null when the field is blank, meaning no maximum. Throws when the text is not a
	 * number or is zero or negative.
	 */
	private Double getMaxValue() throws InvalidArgumentException
	{
		// get the maximum ADC value
		Double maxADC = null;
		String maxADCString = this.maxField.getText().trim();
		if (maxADCString.length() > 0)
		{
			try
			{
				maxADC = Double.parseDouble(maxADCString);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid maximum value: " + maxADCString);
			}
			if (maxADC <= 0.0)
			{
				throw new InvalidArgumentException("invalid non-positive maximum value");
			}
		}
		return maxADC;
	}

	@Override
	public String getParameterName()
	{
		return "b-value";
	}

	@Override
	public String getUnits()
	{
		return "s/mm sq.";
	}

	@Override
	public FittableFunction getFunction() throws InvalidArgumentException
	{
		return this.createAdc();
	}
	
} // class AdcPanel

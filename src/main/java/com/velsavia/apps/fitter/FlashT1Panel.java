package com.velsavia.apps.fitter;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.io.UnsetImageException;
import com.velsavia.preset.Preset;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.InvalidComponentStateException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * For getting parameters to do T1 fitting of FLASH data.
 */
class FlashT1Panel extends R1T1FitPanel
{	
	/** Repetition time of scans. */
	private final JTextField trField = new JTextField(4);

	/** The flip angle calibration checkbox. */
	final JCheckBox flipAngleCheckBox = new JCheckBox("Use flip angle calibration");
	
	/** Calibration image panel. */
	final InputImageSelectionPanel flipAngleImagePanel;

	/**
	 * Constructor.
	 * @param parent parent frame for the panel
	 * @param prefsNode the node in the java Preferences where fitting options are read/written.
	 */
	FlashT1Panel(final ImageFitterFrame parent,
					  final String prefsNode)
	{
		// Fields used below, such as fillPanel, maxField, estimateR1Box, unitsSecondsBox and
		// prefsNodeName, are inherited and only exist once this call has run.
		super(parent, prefsNode);
			
		Preferences prefs =
				Preferences.userRoot().node(prefsNode); // our node in prefs tree
						
		JPanel trPanel = new JPanel();
		trPanel.setLayout(new GridBagLayout());
		
		// tr field
		this.trField.setToolTipText("Enter the scan repetition time (TR), in milliseconds");
		// The stored TR is restored as stored text, and only if it parses as a number. Otherwise
		// the field stays empty.
		String trMSecondsValue = prefs.get("TR", "");
		if (trMSecondsValue != null && ! trMSecondsValue.isEmpty())
		{
			try
			{
				// The parsed value is discarded; parsing only checks that the text is numeric.
				Double.valueOf(Double.parseDouble(trMSecondsValue));
				this.trField.setText(trMSecondsValue);
			}
			catch (NumberFormatException e)
			{
				// do nothing
			}
		}

		// flip angle calibration checkbox
		this.flipAngleCheckBox.setToolTipText("Select if you want to use a flip angle calibration image");
		
		// panel to select a flip angle calibration image
		this.flipAngleImagePanel = new InputImageSelectionPanel(parent);
        this.flipAngleImagePanel.setBorder(new TitledBorder("Flip Angle Calibration Image"));
		
		// flip angle calibration checkbox
		boolean calibrationEnabled = prefs.getBoolean("flipAngleCalibration", false);
		this.flipAngleCheckBox.setSelected(calibrationEnabled);
		// The calibration image selector starts visible only when the stored preference ticks the
		// box.
		this.flipAngleImagePanel.setVisible(this.flipAngleCheckBox.isSelected());			
		this.flipAngleCheckBox.addActionListener(new FlipAngleCalibrationListener(this));
		
    	// put the flip angle checkbox and image selector together in a panel
		JPanel flipAnglePanel = new JPanel();
		flipAnglePanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(flipAnglePanel, 
                						this.flipAngleCheckBox,
                						0, 0, 
                						1, 1, 
                						GridBagConstraints.HORIZONTAL, 
                						GridBagConstraints.NORTHWEST, 
                						1.0, 0.0D, 
                						0, 0, 0, 5);
        GridBagConstrainer.constrain(flipAnglePanel, 
        						this.flipAngleImagePanel,
        						0, 1, 
        						1, 1, 
        						GridBagConstraints.HORIZONTAL, 
        						GridBagConstraints.NORTHWEST, 
        						1.0, 0.0D, 
        						0, 0, 0, 5);

		// layout the panel
		GridBagConstrainer.constrain(trPanel, 
								new JLabel("TR="),
								0, 0, 
								1, 1, 
								GridBagConstraints.NONE, 
								GridBagConstraints.NORTHWEST, 
								0.0, 0.0D, 
								0, 0, 0, 5);
		GridBagConstrainer.constrain(trPanel, 
								this.trField,
								1, 0, 
								1, 1, 
								GridBagConstraints.HORIZONTAL, 
								GridBagConstraints.NORTHWEST, 
								0.5, 0.0D, 
								0, 0, 0, 5);
		
		GridBagConstrainer.constrain(trPanel, 
								new JLabel("ms"),
								2, 0, 
								1, 1, 
								GridBagConstraints.NONE, 
								GridBagConstraints.NORTHWEST, 
								0.0, 0.0D, 
								0, 5, 0, 0);
		
		GridBagConstrainer.constrain(trPanel,
				new JPanel(),
				3, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
				1.0D, 0.0D,
				0, 0, 0, 0); // filler

		// The TR row takes row 0 of the options panel. The flip angle panel and the filler follow
		// in the next relative rows.
		GridBagConstrainer.constrain(this.fillPanel, 
				trPanel,
				0, 0, 
				1, 1, 
				GridBagConstraints.HORIZONTAL, 
				GridBagConstraints.NORTHWEST, 
				1.0D, 0.0D, 
				0, 5, 0, 5);

		GridBagConstrainer.constrain(this.fillPanel, 
								flipAnglePanel,
								0, GridBagConstraints.RELATIVE,
								1, 1,
								GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
								1.0D, 0.0D,
								0, 0, 0, 0);
		GridBagConstrainer.constrain(this.fillPanel, 
									new JPanel(),
									0, GridBagConstraints.RELATIVE,
									1, 1,
									GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
									1.0D, 1.0D,
									0, 0, 0, 5); // filler
	} // constructor

	@Override
	public String toPresetString()
			throws InvalidComponentStateException
	{
		// TR and flipAngleCalibration are appended to the superclass settings with leading commas.
		// A blank or invalid TR makes the whole call throw.
		String options = super.toPresetString();

		Double trMSecondsValue;
		try
		{
			StringBuilder It = new StringBuilder(options);
			trMSecondsValue = this.getTrValue();
			It.append(",TR=" + trMSecondsValue);
			It.append(",flipAngleCalibration=" + this.flipAngleCheckBox.isSelected());
			return It.toString();
		}
		catch (InvalidArgumentException iae)
		{
			throw new InvalidComponentStateException(iae.getMessage());
		}
	}

	@Override
	public void applyPreset(final String options)
	{
		super.applyPreset(options);
		
		// set the TR field
		Double tr = null;
		try
		{
			// A TR that is absent or unparseable leaves tr null, which clears the field.
			tr = Preset.extractDouble(options, "TR", false);
		}
		catch (ParseException ignored)
		{
		}
		if (tr != null)
			this.trField.setText(tr.toString());
		else
			this.trField.setText("");

		// set the flip angle calibration checkbox
		Boolean isSelected = false;
		try
		{
			isSelected = Preset.extractBoolean(options, "flipAngleCalibration");
		}
		catch (ParseException ignored)
		{
		}
		if (isSelected != null)
			this.flipAngleCheckBox.setSelected(isSelected);
		else
			this.flipAngleCheckBox.setSelected(false);
		this.flipAngleImagePanel.setVisible(this.flipAngleCheckBox.isSelected());
	}

	@Override
	public String getParameterName()
	{
		return "alpha";
	}

	@Override
	public String getUnits()
	{
		return "deg.";
	}

	@Override
	public String getFunctionName()
	{
		return new FLASHT1().getFunctionName();
	}

	/**
	 * Creates a FLASHT1 object to do the fitting with the current settings.
	 * @return the FLASHT1 object
	 * @throws InvalidArgumentException if there was a problem with the fitting parameters that the user specified.
	 * @see FLASHT1
	 */
	public FLASHT1 createFlashT1()
			throws InvalidArgumentException
	{
		// The maximum follows the same rules as elsewhere. Blank means no maximum. Non-numeric,
		// zero or negative text throws before any preference is written.
		boolean fitR1 = this.estimateR1Box.isSelected();
		boolean unitsSeconds = this.unitsSecondsBox.isSelected();

		// get the maximum value
		Double maxVal = null;
		String maxValString = this.maxField.getText().trim();
		if (maxValString.length() > 0)
		{
			try
			{
				maxVal = Double.parseDouble(maxValString);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid maximum value: " + maxValString);
			}
			if (maxVal <= 0.0)
			{
				throw new InvalidArgumentException("invalid non-positive maximum value");
			}
		}

		// get the TR value
		Double trMSecondsValue = getTrValue();

		Preferences prefs =
				Preferences.userRoot().node(
						this.prefsNodeName); 			// find our preferences
		// fitR1, units and the maximum are stored before the calibration image is checked, so they
		// persist even if that check throws.
		prefs.putBoolean("fitR1", fitR1);
		prefs.putBoolean("unitsSeconds", unitsSeconds);
		
		// set max. R1 or T1
		if (fitR1)
		{
			if (maxVal != null)
			{
				prefs.put("maxR1", maxVal.toString());
			}
			else
			{
				prefs.remove("maxR1");
			}
		}
		else
		{
			if (maxVal != null)
			{
				prefs.put("maxT1", maxVal.toString());
			}
			else
			{
				prefs.remove("maxT1");
			}
		}
		
		// get the flip angle calibration checkbox and image
		String flipAngleImage = null;
		if (this.flipAngleCheckBox.isSelected())
		{
			try
			{
				flipAngleImage = this.flipAngleImagePanel.getImageName();
			}
			catch (UnsetImageException u)
			{
				throw new InvalidArgumentException("the flip angle calibration image is not set");
			}
		}

		// TR and the calibration flag are stored only after every check has passed.
		prefs.put("TR", trMSecondsValue.toString());
		prefs.putBoolean("flipAngleCalibration",
						 this.flipAngleCheckBox.isSelected());

		// flipAngleImage is null when calibration is not selected.
		return new FLASHT1(fitR1, this.unitsSecondsBox.isSelected(), maxVal, trMSecondsValue.doubleValue(), flipAngleImage);
	} // createFlashT1() method


	/**
	 * Unlike the optional maximum, a blank TR is an error here, as are non-numeric, zero or
	 * negative values.
	 */
	private Double getTrValue() throws InvalidArgumentException
	{
		Double trMSecondsValue = null;
		String trMSecondsValueString = this.trField.getText().trim();
		if (trMSecondsValueString.length() > 0)
		{
			try
			{
				trMSecondsValue = Double.parseDouble(trMSecondsValueString);
			}
			catch (NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid TR: " + trMSecondsValueString);
			}
			if (trMSecondsValue <= 0.0)
			{
				throw new InvalidArgumentException("invalid non-positive TR");
			}
		} // if TR value was entered

		if (trMSecondsValue == null)
		{
			throw new InvalidArgumentException("TR value is unset");
		}
		return trMSecondsValue;
	}

	@Override
	public SRT1 createFunction() throws InvalidArgumentException
	{
		return this.createFlashT1();
	}

	@Override
	public FittableFunction getFunction() throws InvalidArgumentException
	{
		return this.createFlashT1();
	}

} // class FlashT1Panel

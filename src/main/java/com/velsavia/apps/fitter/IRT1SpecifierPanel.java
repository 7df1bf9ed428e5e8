package com.velsavia.apps.fitter;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** 
 * A class for displaying an IRT1 specifier panel.
 */
class IRT1SpecifierPanel extends R1T1FitPanel
{	
	/**
	 * Checkbox for indicating whether image is absolute value, or phase-sensitive.
	 */
	private final JCheckBox absValueCheckBox = new JCheckBox("Input images are absolute value");

	/**
	 * Constructor.
	 *
	 * @param parent the containing frame.
	 * @param prefsNodeName the name of the node in the preferences tree that the panel should use to persist its state.
	 */
	IRT1SpecifierPanel(final ImageFitterFrame parent,
			           final String prefsNodeName)
	{
		// The superclass must run first, because it creates fillPanel and the fields read in
		// updateLabels().
		super(parent, prefsNodeName);
        
        // absolute value check box
        this.absValueCheckBox.setToolTipText("<html>Select if the input images are absolute value,<br>rather than phase-sensitive.");
        // The "absValue" key must match the one written in createIRT1(); it defaults to false
        // when absent.
        Preferences prefs = Preferences.userRoot().node(prefsNodeName);
		this.absValueCheckBox.setSelected(prefs.getBoolean("absValue", false));
		GridBagConstrainer.constrain(this.fillPanel,
				                     this.absValueCheckBox,
				                     0, 0,
				                     1, 1,
				                     GridBagConstraints.HORIZONTAL,
				                     GridBagConstraints.NORTHWEST,
				                     1.0, 0.0,
				                     0, 0, 0, 5);
		// The empty pad in row 1 has vertical weight 1, so it takes the spare height and keeps the
		// checkbox at the top.
		JPanel pad = new JPanel();
		GridBagConstrainer.constrain(this.fillPanel,
									 pad,
									 0, 1,
									 1, 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.NORTHWEST,
									 1.0, 1.0,
									 0, 0, 0, 5);		

	} // constructor
	
	
	@Override
	/**
	 * Get the parameter name (TI or TE).
	 */
	public String getParameterName()
	{
		return "TI";
	}

	
	@Override
	public String getUnits()
	{
		return "ms";
	}

	
	@Override
	public String getFunctionName()
	{
		return (new IRT1()).getFunctionName();
	}

	
	/**
	 * Creates an IRT1 function from the settings in this panel, and saves the settings to the preferences.
	 *
	 * @return the created IRT1 instance.
	 *
	 * @throws InvalidArgumentException if the maximum value field does not parse as a Double, or it has non-positive value.
	 */
	public IRT1 createIRT1() throws InvalidArgumentException
	{
		boolean fitR1 = this.estimateR1Box.isSelected();
		boolean unitsSeconds = this.unitsSecondsBox.isSelected();
		Double maxValue = null;
		// A blank field yields a null maximum; only non-blank text is parsed.
		String maxString = this.maxField.getText().trim(); // maximum value is optional
	    if (maxString.length() > 0)
	    {
	    	try
	    	{
	    	    maxValue = Double.parseDouble(maxString);
	    	}
	    	catch (NumberFormatException e)
	    	{
	    		throw new InvalidArgumentException("invalid maximum value: " + maxString);
	    	}
	    	// Zero is rejected along with negative values.
	    	if (maxValue <= 0.0)
	    		throw new InvalidArgumentException("invalid non-positive maximum value");
	    }
	    boolean absoluteValue = this.absValueCheckBox.isSelected();
	    // Preferences are written only after validation passes, so invalid input leaves the stored
	    // settings unchanged.
	    Preferences prefs = Preferences.userRoot().node(this.prefsNodeName);
	    prefs.putBoolean("fitR1", fitR1);
	    prefs.putBoolean("unitsSeconds", unitsSeconds);
	    // The maximum is stored under "maxR1" or "maxT1" according to the mode. Clearing the field
	    // removes only the current mode's key.
	    if (fitR1)
		    if (maxValue != null)
			   prefs.put("maxR1", maxValue.toString());
		    else
				prefs.remove("maxR1");
	    else
		    if (maxValue != null)
			   prefs.put("maxT1", maxValue.toString());
		    else
				prefs.remove("maxT1");
	    prefs.putBoolean("absValue", absoluteValue);
	    
    	return new IRT1(fitR1, unitsSeconds, maxValue, absoluteValue);
	}
	

	/**
	 * Gets the SRT1 function specified by this panel.
	 *
	 * @return the SRT1 function specified by this panel.
	 *
	 * @throws InvalidArgumentException if the maximum value field does not parse as a Double, or it has non-positive value.
	 */
	@Override
	public SRT1 createFunction() throws InvalidArgumentException
	{
		// The IRT1 returned is also an SRT1. Like getFunction(), this saves the panel settings as
		// a side effect.
		return this.createIRT1();
	}
	
	
	/**
	 * Get the FittableFunction with the specifications set by the user. 
	 *
	 * @return a fully-specified FittableFunction.
	 *
	 * @throws InvalidArgumentException if the user-supplied specifications are incomplete.
	 */
	@Override
	public FittableFunction getFunction() throws InvalidArgumentException
	{	
		return createIRT1();
	}

} // class IRT1SpecifierPanel

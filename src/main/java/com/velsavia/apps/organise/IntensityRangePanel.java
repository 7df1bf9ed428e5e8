package com.velsavia.apps.organise;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel that can be invoked to get a range of intensities to map to an RGB channel.
 */
class IntensityRangePanel extends JPanel
{

	final JCheckBox autoRangeBox = new JCheckBox("Automatic intensity range");

	final JTextField minField = new JTextField(6); // min intensity text area
	final JTextField maxField = new JTextField(6); // max intensity text area
	final JLabel intensityLabel = new JLabel("Intensity");
	/**
	 * The arrows show the mapping: the min field value maps to channel intensity 0, and the max
	 * field value maps to 255.
	 */
	final JLabel minArrowLabel = new JLabel("<html><bigger>&rArr;0"); // label after min field
	final JLabel maxArrowLabel = new JLabel("<html><bigger>&rArr;255"); // label after max field

	private final int channelIndex;
	final ToRGBFrame owner;

	/**
	 * The constructor.
	 *
	 * @param owner        the parent frame that owns this panel.
	 * @param prefs        the Java preferences to read the settings from.
	 * @param channelIndex the index of the RGB channel.
	 */
	IntensityRangePanel(ToRGBFrame owner, Preferences prefs, int channelIndex)
	{
		this.owner = owner;
		this.channelIndex = channelIndex;
		// The channel name is used both in the tooltips and as the suffix of each preference key,
		// so every channel keeps separate settings.
		final String channelName = ToRGBWorker.channelName(channelIndex);
		this.autoRangeBox.setToolTipText("<html>Select to automatically set the range of intensities that will<br>" +
			"map to the " + channelName + " channel intensities 0&rArr;255");
		this.minField.setToolTipText("Enter the image intensity that will map to a " + channelName + " intensity of 0");
		this.maxField.setToolTipText("Enter the image intensity that will map to a " + channelName + " intensity of 255");

		// Auto range defaults to off. The stored or default bounds (0 and 100) are loaded only
		// when auto range is off.
		this.autoRangeBox.setSelected(prefs.getBoolean("AutoRange" + channelName, false));
		if (!this.autoRangeBox.isSelected())
		{
			this.minField.setText(Double.toString(prefs.getDouble("Min" + channelName, 0.0D)));
			this.maxField.setText(Double.toString(prefs.getDouble("Max" + channelName, 100.0D)));
		}

		// Row 0 holds the check box across the full width. Row 1 holds the label, min field,
		// arrow, max field and arrow, with only the label and fields taking extra width.
		this.setLayout(new GridBagLayout()); // set the layout for this panel
		GridBagConstrainer.constrain(this,
			this.autoRangeBox,
			0, 0, 			// gridx, gridy
			GridBagConstraints.REMAINDER, 1,// gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, 		// fill
			GridBagConstraints.NORTHWEST, 	// anchor
			1.0D, 0.0D, 						// weightx, weighty
			0, 0, 0, 0); 					// insets
		GridBagConstrainer.constrain(this,
			this.intensityLabel,
			0, 1, 						// gridx, gridy
			1, 1, 						// gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, 	// fill
			GridBagConstraints.WEST, 	// anchor
			1.0D, 0.0D, 						// weightx, weighty
			0, 0, 0, 2); 					// insets (top, left, bottom, right)
		GridBagConstrainer.constrain(this,
			this.minField,
			1, 1, 						// gridx, gridy
			1, 1, 						// gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, 	// fill
			GridBagConstraints.WEST, 	// anchor
			1.0D, 0.0D, 						// weightx, weighty
			0, 0, 0, 0); 					// insets
		GridBagConstrainer.constrain(this,
			this.minArrowLabel,
			2, 1, 						// gridx, gridy
			1, 1, 						// gridwidth, gridheight
			GridBagConstraints.NONE, 	// fill
			GridBagConstraints.WEST, 	// anchor
			0.0D, 0.0D, 						// weightx, weighty
			0, 0, 0, 5); 					// insets
		GridBagConstrainer.constrain(this,
			this.maxField,
			3, 1, 						// gridx, gridy
			1, 1, 						// gridwidth, gridheight
			GridBagConstraints.HORIZONTAL, 	// fill
			GridBagConstraints.WEST, 	// anchor
			1.0D, 0.0D, 						// weightx, weighty
			0, 0, 0, 0); 						// insets
		GridBagConstrainer.constrain(this,
			this.maxArrowLabel,
			4, 1, 						// gridx, gridy
			1, 1, 						// gridwidth, gridheight
			GridBagConstraints.NONE, 	// fill
			GridBagConstraints.WEST, 	// anchor
			0.0D, 0.0D, 						// weightx, weighty
			0, 0, 0, 0); 						// insets

		// The listener handles later toggles of the box. The lines below set the initial enabled
		// state to match.
		this.autoRangeBox.addActionListener(new EnableToggleListener(this, this.owner));

		// The intensity controls are usable only when auto range is off.
		boolean enable = !autoRangeBox.isSelected();
		this.intensityLabel.setEnabled(enable);
		this.minField.setEnabled(enable);
		this.minArrowLabel.setEnabled(enable);
		this.maxField.setEnabled(enable);
		this.maxArrowLabel.setEnabled(enable);
	}

	/**
	 * Get the requested range of intensities to map to this RGB channel.
	 * <p>
	 * If "auto-range" is selected, this returns <code>null</code>.
	 *
	 * @return a 2-element double array, containing the intensity in the image that will map to channel intensity 0 as
	 *         array element 0; and the intensity in the image that will map to channel intensity 255 as array element 1.
	 *         Returns <code>null</code> if intensity auto-range for this channel is selected.
	 * @throws ParseException if the intensities are not valid.
	 */
	double[] getRange()
		throws ParseException
	{
		// Null is the signal for auto range, so callers must check for it before indexing.
		if (this.autoRangeBox.isSelected())
			return null;

		double[] range = new double[2]; // array to contain intensities

		String minText = minField.getText();
		// A blank field gets its own message, separate from text that does not parse as a number.
		if (minText.trim().isEmpty())
			throw new ParseException("enter the minimum intensity value for the " + ToRGBWorker.channelName(this.channelIndex) + " channel", 0);
		try
		{
			// Min and max are not compared, so a minimum above the maximum is returned as entered.
			range[0] = Double.parseDouble(minField.getText());
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("could not get minimum intensity value for " + ToRGBWorker.channelName(this.channelIndex) + " channel from " + this.minField.getText(), 0);
		}

		String maxText = maxField.getText();
		if (maxText.trim().isEmpty())
			throw new ParseException("enter the maximum intensity value for the " + ToRGBWorker.channelName(this.channelIndex) + " channel", 0);
		try
		{
			range[1] = Double.parseDouble(maxField.getText());
		}
		catch (NumberFormatException e)
		{
			throw new ParseException("could not get maximum intensity value for " + ToRGBWorker.channelName(this.channelIndex) + " channel from " + this.maxField.getText(), 0);
		}

		return range;
	}

	/**
	 * Save all the GUI settings using the Preferences utility.
	 *
	 * @param prefs The Java preferences to write out to.
	 * @see java.util.prefs.Preferences
	 */
	void saveSettings(Preferences prefs)
	{
		final String channelName = ToRGBWorker.channelName(this.channelIndex);
		// The auto flag is always stored. The bounds are stored only when both fields parse,
		// otherwise the previously saved values remain.
		prefs.putBoolean("AutoRange" + channelName, this.autoRangeBox.isSelected());
		if (!this.autoRangeBox.isSelected())
		{
			try
			{
				double[] range = this.getRange();
				prefs.putDouble("Min" + channelName, range[0]);
				prefs.putDouble("Max" + channelName, range[1]);
			}
			catch (ParseException ignored)
			{
			}
		}
	} // saveSettings() method
}

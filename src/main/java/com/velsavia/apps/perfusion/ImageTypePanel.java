package com.velsavia.apps.perfusion;

import com.velsavia.image.ReadableImage;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * A panel for reading in the types of reference image and any sequence parameters
 */
class ImageTypePanel extends JPanel implements PreferencesSettable
{

	// GUI components
	final JRadioButton saturationRecoveryButton = new JRadioButton(SequenceType.SR.getDescription());
	final JRadioButton inversionRecoveryButton = new JRadioButton(SequenceType.IR.getDescription());
	final JRadioButton flashButton = new JRadioButton(SequenceType.FLASH.getDescription());
	private final JRadioButton concentrationButton = new JRadioButton(SequenceType.SQ.getDescription());
	final JLabel trLabel = new JLabel("<html>TR: ");
	final JLabel tiLabel = new JLabel("<html>TI: ");
	final JLabel alphaLabel = new JLabel("<html><bigger>\u03B1</bigger>: ");
	final JTextField trField = new JTextField();
	final JTextField tiField = new JTextField();
	final JTextField alphaField = new JTextField();
	final JLabel trUnitsLabel = new JLabel("milliseconds");
	final JLabel tiUnitsLabel = new JLabel("milliseconds");
	final JLabel alphaUnitsLabel = new JLabel("degrees");
	final ReferenceImagePanel parametersPanel; // the panel to select a reference image
	/**
	 * Listeners added after construction do not see the initial doClick. The list is empty while
	 * the constructor runs.
	 */
	final List<ActionListener> imageTypeListeners = new LinkedList<ActionListener>();

	/**
	 * Create the panel.
	 *
	 * @param parent   a parent for any (modal) dialogs that this panel needs to create.
	 * @param nodeName the node name in the preferences, save/retrieve preferences from the given node.
	 */
	ImageTypePanel(final MessageShower parent,
				   final String nodeName)
	{
		// get preferences node
		final Preferences prefs = Preferences.userRoot().node(nodeName);

		// set the layout in this panel
		this.setLayout(new GridBagLayout());

		// configure the radio buttons
		final ImageTypeActionListener listener = new ImageTypeActionListener(this);
		// One listener serves all four buttons. It reads the selection state, not the event
		// source, so the order in which buttons are added does not matter.
		this.saturationRecoveryButton.addActionListener(listener);
		this.inversionRecoveryButton.addActionListener(listener);
		this.flashButton.addActionListener(listener);
		this.concentrationButton.addActionListener(listener);
		this.saturationRecoveryButton.setToolTipText("<html>Select if you used a <b>Saturation-Recovery</b> sequence");
		this.inversionRecoveryButton.setToolTipText("<html>Select if you used an <b>Inversion-Recovery</b> sequence");
		this.flashButton.setToolTipText("<html>Select if you used a <b>Fast Low-Angle SHot (FLASH)</b> (or <b>SPGR</b>) sequence");
		this.concentrationButton.setToolTipText("<html>Select if the signal change is (approximately) proportional to the<br>concentration of contrast agent");
		this.saturationRecoveryButton.setMargin(ComponentUtils.NULL_INSETS);
		this.inversionRecoveryButton.setMargin(ComponentUtils.NULL_INSETS);
		this.flashButton.setMargin(ComponentUtils.NULL_INSETS);
		this.concentrationButton.setMargin(ComponentUtils.NULL_INSETS);
		// The group keeps at most one button selected. getImageType depends on exactly one being
		// selected, which holds only after one of the doClick calls below has run.
		final ButtonGroup sequenceButtonGroup = new ButtonGroup();
		sequenceButtonGroup.add(this.saturationRecoveryButton);
		sequenceButtonGroup.add(this.inversionRecoveryButton);
		sequenceButtonGroup.add(this.flashButton);
		sequenceButtonGroup.add(this.concentrationButton);

		this.trField.setToolTipText("Enter the scan recovery time");
		this.tiField.setToolTipText("Enter the scan inversion time");
		this.alphaField.setToolTipText("Enter the excitation pulse flip angle in degrees");
		// The defaults of 300 ms TR, 600 ms TI and 30 degrees are used only when nothing is
		// stored. All three fields are filled whatever type is selected, so a hidden field keeps a
		// value for when its type is chosen.
		final float scanTR = prefs.getFloat("scanTR", 300f);
		final float scanTI = prefs.getFloat("scanTI", 600f);
		final float alpha = prefs.getFloat("alpha", 30f);
		this.trField.setText(Float.toString(scanTR));
		this.tiField.setText(Float.toString(scanTI));
		this.alphaField.setText(Float.toString(alpha));

		// This must exist before the doClick below, because the button listener toggles its
		// visibility.
		this.parametersPanel = new ReferenceImagePanel(parent, nodeName);

		GridBagConstrainer.constrain(this,
				this.saturationRecoveryButton,
				0, 0,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.inversionRecoveryButton,
				0, 1,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.flashButton,
				0, 2,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.concentrationButton,
				0, 3,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.trLabel,
				1, 0,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.trField,
				2, 0,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL, // fill
				GridBagConstraints.WEST,          // anchor
				1.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.trUnitsLabel,
				3, 0,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		// The empty panels in column 4 share spare width with the text fields, so the units labels
		// stay next to their fields.
		GridBagConstrainer.constrain(this,
				new JPanel(),
				4, 0,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL, // fill
				GridBagConstraints.WEST,          // anchor
				1.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.tiLabel,
				1, 1,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.tiField,
				2, 1,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL, // fill
				GridBagConstraints.WEST,          // anchor
				1.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.tiUnitsLabel,
				3, 1,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				new JPanel(),
				4, 1,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL, // fill
				GridBagConstraints.WEST,          // anchor
				1.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.alphaLabel,
				1, 2,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.alphaField,
				2, 2,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL, // fill
				GridBagConstraints.WEST,        // anchor
				1.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				this.alphaUnitsLabel,
				3, 2,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.NONE, // fill
				GridBagConstraints.WEST,        // anchor
				0.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		GridBagConstrainer.constrain(this,
				new JPanel(),
				4, 2,                    // gridx, gridy
				1, 1,                    // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL, // fill
				GridBagConstraints.WEST,          // anchor
				1.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right
		// A gridwidth of 0 is the value of GridBagConstraints.REMAINDER, so this panel fills the
		// rest of row 4.
		GridBagConstrainer.constrain(this,
				this.parametersPanel,
				0, 4,                    // gridx, gridy
				0, 1,                    // gridwidth, gridheight
				GridBagConstraints.HORIZONTAL, // fill
				GridBagConstraints.WEST,          // anchor
				1.0, 0.0,                // weightx, weighty
				0, 0, 0, 0);              // insets top, left, bottom, right

		// An unrecognised stored type string falls back silently to DEFAULT_TYPE.
		SequenceType defaultImageType = SequenceType.DEFAULT_TYPE;
		String savedTypeStr = prefs.get("imageType", SequenceType.DEFAULT_TYPE.toString());
		try
		{
			defaultImageType = SequenceType.getInstance(savedTypeStr);
		}
		catch(InvalidArgumentException e)
		{
			// ignore
		}

		// doClick is used instead of setSelected so that the listener runs and shows the fields
		// for the restored type. A type not listed here leaves no button selected.
		switch(defaultImageType)
		{
			case SR:
				this.saturationRecoveryButton.doClick();
				break;
			case IR:
				this.inversionRecoveryButton.doClick();
				break;
			case FLASH:
				this.flashButton.doClick();
				break;
			case SQ:
				this.concentrationButton.doClick();
				break;
			default:
				break;
		}
	}


	/**
	 * Save any preferences.
	 *
	 * @param p the Preferences node where preferences should be saved.
	 * @throws InvalidArgumentException if any preferences are invalid.
	 */
	@Override
	public void savePreferences(Preferences p) throws InvalidArgumentException
	{
		// save the panel preferences
		this.parametersPanel.savePreferences(p);

		// The reference image panel is saved first, so its settings persist even if a check below
		// throws. TR is checked only for SR or FLASH. An empty field leaves the value null and
		// keeps the stored TR.
		Float trFloat = null;
		if(this.saturationRecoveryButton.isSelected() || this.flashButton.isSelected())
		{
			String trStr = this.trField.getText().trim();
			if(!trStr.equals(""))                    // TR set
			{
				try
				{
					trFloat = Float.valueOf(trStr);
					if(trFloat.floatValue() <= 0)
						throw new InvalidArgumentException("invalid non-positive recovery time");
				}
				catch(NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid scan TR: " + trStr);
				}
			}
		}

		Float tiFloat = null;
		if(this.inversionRecoveryButton.isSelected())
		{
			String tiStr = this.tiField.getText().trim();
			if(!tiStr.equals(""))                    // TI set
			{
				try
				{
					tiFloat = Float.valueOf(tiStr);
					if(tiFloat.floatValue() <= 0)
						throw new InvalidArgumentException("invalid non-positive inversion time");
				}
				catch(NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid  scan TI: " + tiStr);
				}
			}
		}

		Float alphaFloat = null;
		if(this.flashButton.isSelected())
		{
			String alphaStr = this.alphaField.getText().trim();
			if(!alphaStr.equals(""))                    // flip angle set
			{
				try
				{
					alphaFloat = Float.valueOf(alphaStr);
					// The flip angle must lie strictly between 0 and 180 degrees.
					if(alphaFloat.floatValue() <= 0 ||
							alphaFloat.floatValue() >= 180)
						throw new InvalidArgumentException("invalid flip angle");
				}
				catch(NumberFormatException e)
				{
					throw new InvalidArgumentException("invalid scan angle: " + alphaStr);
				}
			}
		}

		// save the options
		if(this.saturationRecoveryButton.isSelected())
		{
			// Only the values that the selected type uses are written. The others keep their
			// previously stored values.
			p.put("imageType", SequenceType.SR.toString());
			if(trFloat != null)
				p.putFloat("scanTR", trFloat); // save the TR
		}
		else if(this.inversionRecoveryButton.isSelected())
		{
			p.put("imageType", SequenceType.IR.toString());
			if(tiFloat != null)
				p.putFloat("scanTI", tiFloat); // save the TI
		}
		else if(this.flashButton.isSelected())
		{
			p.put("imageType", SequenceType.FLASH.toString());
			if(trFloat != null)
				p.putFloat("scanTR", trFloat); // save the TR
			if(alphaFloat != null)
				p.putFloat("alpha", alphaFloat); // save the Alpha
		}
		else if(this.concentrationButton.isSelected())
		{
			p.put("imageType", SequenceType.SQ.toString());
		}
	}

	/**
	 * Sets any preferences to their default values.
	 */
	@Override
	public void setDefaults()
	{
		// set all defaults
		this.applyImageType(SequenceType.DEFAULT_TYPE);
		// The TR, TI and flip angle fields are not reset here.
		this.parametersPanel.setDefaults();
	}


	/**
	 * Applies the specified sequence type.
	 *
	 * @param defaultImageType the default sequence type to apply.
	 */
	private void applyImageType(SequenceType defaultImageType)
	{
		// Unlike setImageType, a type not listed here is ignored and does not throw.
		switch(defaultImageType)
		{
			case SR:
				this.saturationRecoveryButton.doClick();
				break;
			case IR:
				this.inversionRecoveryButton.doClick();
				break;
			case FLASH:
				this.flashButton.doClick();
				break;
			case SQ:
				this.concentrationButton.doClick();
				break;
			default:
				break;
		}
	}


	/**
	 * Gets the selected sequence type.
	 *
	 * @return The selected sequence type.
	 */
	SequenceType getImageType()
	{
		// Each button is checked in turn, and the first one selected is returned.
		if(this.saturationRecoveryButton.isSelected())
			return SequenceType.SR;
		else if(this.inversionRecoveryButton.isSelected())
			return SequenceType.IR;
		else if(this.flashButton.isSelected())
			return SequenceType.FLASH;
		else if(this.concentrationButton.isSelected())
			return SequenceType.SQ;
		else             // should never happen
			throw new InternalError("unknown image type selected");
	}

	/**
	 * Sets the selected sequence type.
	 *
	 * @param imageType the image type to set.
	 */
	void setImageType(final SequenceType imageType)
	{
		switch(imageType)
		{
			case SR:
				this.saturationRecoveryButton.doClick();
				break;
			case IR:
				this.inversionRecoveryButton.doClick();
				break;
			case FLASH:
				this.flashButton.doClick();
				break;
			case SQ:
				this.concentrationButton.doClick();
				break;
			default:
				// This throws for any type that has no button.
				throw new InternalError(imageType + " is unimplemented");
		}
	}

	/**
	 * Gets the selected sequence parameters.
	 *
	 * @return the selected sequence parameters.
	 */
	ConversionParams getSequenceParameters()
	{
		return this.parametersPanel.getSelectedType();
	}

	/**
	 * Sets the selected sequence parameters.
	 *
	 * @param params the sequence parameters to set.
	 */
	void setSequenceParameters(final ConversionParams params)
	{
		this.parametersPanel.setSelectedType(params);
	}

	/**
	 * Gets the reference image entered in a text box.
	 * <p>
	 * If the concentration radio button is selected, null is returned.
	 *
	 * @return the reference image, or null if the concentration radio button is selected.
	 * @throws InvalidArgumentException if the reference image is invalid.
	 */
	ReadableImage getReferenceImage() throws InvalidArgumentException
	{
		// A concentration-proportional signal needs no reference image.
		if(this.concentrationButton.isSelected())
			return null;
		else
			return this.parametersPanel.getReferenceImage();
	}

	/**
	 * Gets the TR entered in a text box. This could be the TR (for SPGR
	 * or SR data), or the TI (for IR data).
	 * <p>
	 * If the concentration radio button is selected, 0 is returned.
	 *
	 * @return the TR, or zero if the concentration radio button is selected.
	 * @throws InvalidArgumentException if the TR field was not filled in properly.
	 */
	float getTR() throws InvalidArgumentException
	{
		// For IR this returns the TI from the TI field. For SQ it returns 0. Unlike
		// savePreferences, an empty field is an error here.
		float val = 0;
		if(this.saturationRecoveryButton.isSelected() ||
				this.flashButton.isSelected())
		{
			String trStr = this.trField.getText().trim();
			if(trStr.equals(""))
				throw new InvalidArgumentException("TR not entered");
			try
			{
				val = Float.parseFloat(trStr);
				// The exception thrown for a non-positive value is not caught by the
				// NumberFormatException handler. It propagates with its own message.
				if(val <= 0)
					throw new InvalidArgumentException("invalid TR: " + trStr + " (must be greater than zero)");
			}
			catch(NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid TR: " + trStr);
			}
		}
		else if(this.inversionRecoveryButton.isSelected())
		{
			String tiStr = this.tiField.getText().trim();
			if(tiStr.equals(""))
				throw new InvalidArgumentException("TI not entered");
			try
			{
				val = Float.parseFloat(tiStr);
				if(val <= 0)
					throw new InvalidArgumentException("invalid TI: " + tiStr + " (must be greater than zero)");
			}
			catch(NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid TI: " + tiStr);
			}
		}

		return val;
	}

	/**
	 * Sets the TR in the supplied text box.
	 * <p>
	 * If the supplied parameter is null, the box is left unchanged.
	 *
	 * @param dd the TR to set, in milliseconds.  If null, nothing is changed.
	 */
	void setTR(Float dd)
	{
		// The value is shown through TWO_DP_FORMAT and is not range-checked here.
		if(dd != null)
			this.trField.setText(LocaleIndependentFormats.TWO_DP_FORMAT.format(dd));
	}

	/**
	 * Gets the flip angle entered in a text field.
	 * <p>
	 * If the concentration, SR or IR radio button is selected, 0 is returned.
	 *
	 * @return the flip angle in degrees, or zero if the FLASH radio button is not selected.
	 * @throws InvalidArgumentException if the flip angle field was not filled in properly.
	 */
	float getFlipAngle() throws InvalidArgumentException
	{
		// This returns 0 unless FLASH is selected. The range check matches the one in
		// savePreferences.
		float angle = 0;
		if(this.flashButton.isSelected())
		{
			final String flipStr = this.alphaField.getText().trim();
			if(flipStr.equals(""))
				throw new InvalidArgumentException("flip angle not entered");
			try
			{
				angle = Float.parseFloat(flipStr);
				if(angle <= 0 || angle >= 180)
					throw new InvalidArgumentException("invalid flip angle: " + flipStr +
							" (must be greater than zero and less than 180)");
			}
			catch(NumberFormatException e)
			{
				throw new InvalidArgumentException("invalid flip angle: " + flipStr);
			}
		}

		return angle;
	}

	/**
	 * Sets the flip angle in this panel.
	 * <p>
	 * If the supplied parameter is null, the box is left unchanged.
	 *
	 * @param degreesVal the flip angle to set, in degrees.  If null, nothing is changed.
	 */
	void setFlipAngle(Float degreesVal)
	{
		if(degreesVal != null)
			this.alphaField.setText(LocaleIndependentFormats.TWO_DP_FORMAT.format(degreesVal));
	}

	/**
	 * Adds a listener that is told when a sequence type button is clicked.
	 *
	 * @param listener the listener.
	 */
	void addActionListener(final ActionListener listener)
	{
		this.saturationRecoveryButton.addActionListener(listener);
		this.inversionRecoveryButton.addActionListener(listener);
		this.flashButton.addActionListener(listener);
		this.concentrationButton.addActionListener(listener);
	}

	/**
	 * Loads any parameters from the given xml file.
	 *
	 * @param f the XML file to try to load from.
	 */
	public void loadFromFile(File f)
	{
		this.parametersPanel.setFile(f);
	}

	/**
	 * Shows an error dialog with a given error message.
	 *
	 * @param msg the error message.
	 */
	@Override
	public void showError(String msg)
	{
		Beep.boop();
		JOptionPane.showMessageDialog(this,
				"Error: " + msg + ".",
				"Error!", JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * To add an action listener that receives notification of any change in this panel.
	 *
	 * @param l the action listener to add.
	 */
	public void addImageTypeListener(ActionListener l)
	{
		// Duplicates are kept, so a listener added twice is notified twice. remove drops one
		// occurrence per call.
		this.imageTypeListeners.add(l);
	}

	/**
	 * To remove a previously-added action listener that receives notification of any change in this panel.
	 *
	 * @param l the action listener to remove.
	 */
	public void removeImageTypeListener(ActionListener l)
	{
		this.imageTypeListeners.remove(l);
	}


} // end of ImageTypePanel class

package com.velsavia.apps.perfusion;

import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;
import com.velsavia.util.Beep;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;
import com.velsavia.util.PreferencesSettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A panel for selecting the reference image type and the reference image file.
 */
class ReferenceImagePanel extends JPanel implements PreferencesSettable
{
	/**
	 * The buttons are package-visible so ReferenceImageListener can find which one fired by
	 * comparing the event source by identity.
	 */
	final JRadioButton m0Button = new JRadioButton(ConversionParams.M0.label);

	final JRadioButton t1Button = new JRadioButton(ConversionParams.T1.label);

	final JRadioButton r1Button = new JRadioButton(ConversionParams.R1.label);

	final InputImageSelectionPanel imageSelectionPanel;

	/**
	 * Instantiates a new reference image panel.
	 *
	 * @param messageShower   used to show errors to the user.
	 * @param preferencesNode the name of the node of the Preferences for this application.
	 */
	ReferenceImagePanel(final MessageShower messageShower,
						final String preferencesNode)
	{
		this.imageSelectionPanel = new InputImageSelectionPanel(messageShower);

		// The ButtonGroup keeps the three buttons mutually exclusive, so the order of the checks
		// in getSelectedType and savePreferences does not change the result.
		ButtonGroup group = new ButtonGroup();
		group.add(this.m0Button);
		group.add(this.t1Button);
		group.add(this.r1Button);
		// This node is read only for the stored reference type. Saving goes through whatever
		// Preferences object is passed to savePreferences.
		Preferences pref = Preferences.userRoot().node(preferencesNode);

		this.setLayout(new GridBagLayout());
		this.setBorder(new TitledBorder("Reference image"));
		Insets insets = ComponentUtils.NULL_INSETS; // margins for the buttons
		this.m0Button.setMargin(insets);
		this.t1Button.setMargin(insets);
		this.r1Button.setMargin(insets);

		this.m0Button.setToolTipText("<html>Select if the reference image is an <b>M<sub>0</sub></b> map");
		this.t1Button.setToolTipText("<html>Select if the reference image is a <b>T<sub>1</sub></b> map acquired pre-contrast<br><b>Note:</b> the T<sub>1</sub> values must be in units of seconds");
		this.r1Button.setToolTipText("<html>Select if the reference image is an <b>R<sub>1</sub></b> map acquired pre-contrast<br><b>Note:</b> the R<sub>1</sub> values must be in units of seconds<sup>-1</sup>");

		GridBagConstrainer.constrain(this,
									 this.m0Button,
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.t1Button,
									 0, 1,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.r1Button,
									 0, 2,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);
		GridBagConstrainer.constrain(this,
									 this.imageSelectionPanel,
									 0, 3,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// The listener is attached before setSelectedType runs below. The click it makes then sets
		// the selection panel's title to match the restored type.
		ReferenceImageListener listener = new ReferenceImageListener(this);
		this.m0Button.addActionListener(listener);
		this.t1Button.addActionListener(listener);
		this.r1Button.addActionListener(listener);

		ConversionParams rit = ConversionParams.DEFAULT_TYPE;
		try
		{
			// A stored string that fromString rejects falls back to DEFAULT_TYPE, and so does a
			// missing key.
			rit = ConversionParams.fromString(pref.get("referenceImageType",
														 ConversionParams.DEFAULT_TYPE.toString()));
		}
		catch (InvalidArgumentException e)
		{
			// use the default
		}
		this.setSelectedType(rit);
	} // constructor

	/**
	 * Get the selected type of reference image.
	 *
	 * @return the selected type
	 */
	ConversionParams getSelectedType()
	{
		if (this.m0Button.isSelected())
			return ConversionParams.M0;
		if (this.t1Button.isSelected())
			return ConversionParams.T1;
		if (this.r1Button.isSelected())
			return ConversionParams.R1;
		// This is reached only if no button is selected. The constructor always selects one, and
		// clicks inside a ButtonGroup cannot clear the selection.
		throw new InternalError("unknown reference image type selected");
	} // getSelectedType()

	/**
	 * Set the selected type of reference image.
	 *
	 * @param type the selected type of reference image.
	 */
	void setSelectedType(final ConversionParams type)
	{
		switch (type)
		{
			// doClick is used rather than setSelected because it fires the action listener, which
			// updates the image panel's border title.
			case M0: m0Button.doClick(); break;
			case T1: t1Button.doClick(); break;
			case R1: r1Button.doClick(); break;
			default: throw new InternalError(type + " is unimplemented");
		} // switch
	} // setSelectedType()


	/**
	 * Returns the reference image.
	 *
	 * @return the reference image
	 * @throws InvalidArgumentException if the image is not set or could not be read
	 */
	ReadableImage getReferenceImage()
		throws InvalidArgumentException
	{
		// The type is read first so that both error messages name the reference type the user
		// chose.
		String referenceImageString = this.getSelectedType().toString();
		ReadableImage referenceImage = null;
		try
		{
			referenceImage = this.imageSelectionPanel.getReadableImage();
		}
		catch (UnsetImageException e)
		{
			throw new InvalidArgumentException("set a valid file for " + referenceImageString + " reference image");
		}
		catch (InvalidImageException e)
		{
			throw new InvalidArgumentException("could not open " + referenceImageString + " reference image: " + e.getMessage());
		}
		return referenceImage;
	} // getReferenceImage

	/**
	 * Set the file that will be shown in the image selection panel.
	 *
	 * @param selectedFile the file name to set.
	 */
	public void setFile(File selectedFile)
	{
		this.imageSelectionPanel.setFile(selectedFile);
	} // setFile()

	/**
	 * Save relevant preferences that the user can change in the parent frame.
	 *
	 * @param prefs the relevant Preferences object.
	 */
	@Override
	public void savePreferences(Preferences prefs)
	{
		// If no button were selected, nothing is written and any earlier stored value stays.
		if (this.m0Button.isSelected())
			prefs.put("referenceImageType", ConversionParams.M0.toString());
		else
		if (this.t1Button.isSelected())
			prefs.put("referenceImageType", ConversionParams.T1.toString());
		else
		if (this.r1Button.isSelected())
			prefs.put("referenceImageType", ConversionParams.R1.toString());
	} // savePreferences()

	/**
	 * Set the selected reference image type to the default.
	 */
	@Override
	public void setDefaults()
	{
		setSelectedType(ConversionParams.DEFAULT_TYPE);
	} // setDefaults()

	/**
	 * Show an error message.
	 *
	 * @param message the error message to be shown to the user.
	 */
	@Override
	public void showError(String message)
	{
		// The message gets an "Error: " prefix and a trailing period, so callers pass a bare
		// phrase.
		Beep.boop();
		JOptionPane.showMessageDialog(this,
									  "Error: " + message + ".",
									  "Error!",
									  JOptionPane.ERROR_MESSAGE);
	} // showError()

}

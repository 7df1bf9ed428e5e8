package com.velsavia.dicomdir;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel for choosing the options for reading DICOM images.
 * For use with the image preferences dialog.
 */
public class DicomOptionsPanel extends JPanel
{
	/**
	 * Whether the intensity rescale slope and intercept of the slices are checked.
	 */
	private final JCheckBox validateCheckBox = new JCheckBox("Check intensity rescaling of the slices");

	/**
	 * Makes the panel, showing the option saved in the preferences.
	 */
	public DicomOptionsPanel()
	{
		super();
		this.validateCheckBox.setSelected(DicomDirUtils.getDefaults());
		this.validateCheckBox.setToolTipText("<html>If selected, the slices of a DICOM image must all have<br>" +
											 "the same intensity rescale slope and intercept");

		this.setBorder(new TitledBorder("Reading DICOM images"));
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
									 this.validateCheckBox,
									 0, GridBagConstraints.RELATIVE,
									 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	} // constructor

	/**
	 * Selects the default option.
	 */
	public void setDefaults()
	{
		this.validateCheckBox.setSelected(DicomDirUtils.VALIDATE_SLOPE_DEFAULT);
	}

	/**
	 * Saves the option chosen in this panel.
	 *
	 * @param preferences the preferences node of the image import settings.
	 */
	public void savePreferences(final Preferences preferences)
	{
		preferences.putBoolean(DicomDirUtils.VALIDATE_SLOPE_KEY, this.validateCheckBox.isSelected());
	}
} // class DicomOptionsPanel

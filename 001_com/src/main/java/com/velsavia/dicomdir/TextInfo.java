package com.velsavia.dicomdir;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A panel for choosing how DICOM images with several time points are imported.
 * For use with the image preferences dialog.
 */
public class TextInfo extends JPanel
{
	/**
	 * The choice of the way of splitting images with several time points.
	 */
	private final JComboBox<TimePointSplit> splitChooser = new JComboBox<>(TimePointSplit.values());

	/**
	 * Makes the panel, showing the split saved in the preferences.
	 *
	 * @param preferences the preferences node of the image import settings.
	 */
	public TextInfo(final Preferences preferences)
	{
		super();
		this.splitChooser.setSelectedItem(TimePointSplit.fromPreferences(preferences));
		this.splitChooser.setToolTipText("<html>How images with several time points are imported:<br>" +
										 "as separate images, as one 3-D image or as one 4-D image");

		this.setBorder(new TitledBorder("Importing images"));
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
									 new JLabel("Time points"),
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(this,
									 this.splitChooser,
									 1, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	} // constructor

	/**
	 * Selects the default split.
	 */
	public void setDefaults()
	{
		this.splitChooser.setSelectedItem(TimePointSplit.DEFAULT);
	}

	/**
	 * Saves the split chosen in this panel.
	 *
	 * @param preferences the preferences node of the image import settings.
	 */
	public void savePreferences(final Preferences preferences)
	{
		preferences.put(TimePointSplit.PREFERENCES_KEY, ((TimePointSplit)this.splitChooser.getSelectedItem()).name());
	}
} // class TextInfo

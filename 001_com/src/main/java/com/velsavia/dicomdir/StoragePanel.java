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
 * A panel for choosing what is done when a converted image would be written over an existing one.
 * For use with the image preferences dialog.
 */
public class StoragePanel extends JPanel
{
	/**
	 * The choice of what to do with an existing image.
	 */
	private final JComboBox<ImageOverwriteBehaviour> overwriteChooser = new JComboBox<>(ImageOverwriteBehaviour.values());

	/**
	 * Makes the panel, showing the behaviour saved in the preferences.
	 *
	 * @param preferences the preferences node of the image import settings.
	 */
	public StoragePanel(final Preferences preferences)
	{
		super();
		this.overwriteChooser.setSelectedItem(ImageOverwriteBehaviour.fromPreferences(preferences));
		this.overwriteChooser.setToolTipText("<html>What to do when a converted image already exists on disk:<br>" +
										 "write over it, keep it, or write the new image under a new name");

		this.setBorder(new TitledBorder("Storing converted images"));
		this.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this,
									 new JLabel("Existing images"),
									 0, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
									 0.0, 0.0,
									 0, 0, 0, 5);
		GridBagConstrainer.constrain(this,
									 this.overwriteChooser,
									 1, 0,
									 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
									 1.0, 0.0,
									 0, 0, 0, 0);
	} // constructor

	/**
	 * Selects the default behaviour.
	 */
	public void setDefaults()
	{
		this.overwriteChooser.setSelectedItem(ImageOverwriteBehaviour.DEFAULT);
	}

	/**
	 * Saves the behaviour chosen in this panel.
	 *
	 * @param preferences the preferences node of the image import settings.
	 */
	public void savePreferences(final Preferences preferences)
	{
		preferences.put(ImageOverwriteBehaviour.PREFERENCES_KEY, ((ImageOverwriteBehaviour)this.overwriteChooser.getSelectedItem()).name());
	}
} // class StoragePanel

package com.velsavia.dicomdir;

import java.util.prefs.Preferences;

/**
 * A panel for choosing what is done when a converted image would be written over an existing one.
 * For use with the image preferences dialog.
 */
public class StoragePanel extends ChoicePanel<ImageOverwriteBehaviour>
{
	/**
	 * Makes the panel, showing the behaviour saved in the preferences.
	 *
	 * @param preferences the preferences node of the image import settings.
	 */
	public StoragePanel(final Preferences preferences)
	{
		super(ImageOverwriteBehaviour.values(), ImageOverwriteBehaviour.fromPreferences(preferences),
			  ImageOverwriteBehaviour.DEFAULT, ImageOverwriteBehaviour.PREFERENCES_KEY,
			  "<html>What to do when a converted image already exists on disk:<br>" +
			  "write over it, keep it, or write the new image under a new name",
			  "Storing converted images", "Existing images");
	} // constructor
} // class StoragePanel

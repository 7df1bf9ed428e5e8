package com.velsavia.dicomdir;

import java.util.prefs.Preferences;

/**
 * What to do when a converted image would be written over an image that already exists: write
 * over it, leave it and give an error, or write the new image under a new file name.
 *
 */
public enum ImageOverwriteBehaviour
{
	OVERWRITE("overwrite"),
	DO_NOT_OVERWRITE("keep"),
	CREATE_COPY_FILENAME("copy");

	/**
	 * The behaviour used unless another one is chosen.
	 */
	public static final ImageOverwriteBehaviour DEFAULT = CREATE_COPY_FILENAME;

	/**
	 * The preferences key for the behaviour.
	 */
	static final String PREFERENCES_KEY = "imageOverwriteBehaviour";

	/**
	 * The name of the behaviour, as given on command lines.
	 */
	private final String label;

	private ImageOverwriteBehaviour(final String label)
	{
		this.label = label;
	}

	/**
	 * Gets the behaviour saved in the preferences.
	 *
	 * @param preferences the preferences node of the image import settings.
	 * @return the saved behaviour, or DEFAULT if none is saved.
	 */
	public static ImageOverwriteBehaviour fromPreferences(final Preferences preferences)
	{
		final String saved = preferences.get(PREFERENCES_KEY, DEFAULT.name());
		for (ImageOverwriteBehaviour behaviour : values())
			if (behaviour.name().equals(saved) || behaviour.label.equalsIgnoreCase(saved))
				return behaviour;
		return DEFAULT;
	}

	@Override
	public String toString()
	{
		return this.label;
	}
} // enum ImageOverwriteBehaviour

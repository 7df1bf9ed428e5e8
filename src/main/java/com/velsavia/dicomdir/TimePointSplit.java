package com.velsavia.dicomdir;

import java.util.prefs.Preferences;

/**
 * How DICOM images with several time points are converted: into separate images for each time
 * point, into one 3-D image holding the time points one after another, or into one 4-D image.
 *
 */
public enum TimePointSplit
{
	SEPARATE("separate"),
	THREE_D("3D"),
	FOUR_D("4D");

	/**
	 * The split used unless another one is chosen.
	 */
	public static final TimePointSplit DEFAULT = FOUR_D;

	/**
	 * The preferences key for the split.
	 */
	static final String PREFERENCES_KEY = "timePointSplit";

	/**
	 * The name of the split, as given on command lines.
	 */
	private final String label;

	private TimePointSplit(final String label)
	{
		this.label = label;
	}

	/**
	 * Gets the split saved in the preferences.
	 *
	 * @param preferences the preferences node of the image import settings.
	 * @return the saved split, or DEFAULT if none is saved.
	 */
	public static TimePointSplit fromPreferences(final Preferences preferences)
	{
		final String saved = preferences.get(PREFERENCES_KEY, DEFAULT.name());
		for (TimePointSplit split : values())
			if (split.name().equals(saved) || split.label.equalsIgnoreCase(saved))
				return split;
		return DEFAULT;
	}

	@Override
	public String toString()
	{
		return this.label;
	}
} // enum TimePointSplit

package com.velsavia.util;

import java.util.prefs.Preferences;

/**
 * How the images of a multi-contrast analysis are given: one input image per contrast, one per
 * slice location, or a single image holding all the contrasts and slices.
 */
public enum MultiContrastInputConfigurationType
{
	/** Several input images, one per contrast. */
	MULTIPLE_INPUT_ONE_PER_CONTRAST("Multiple input images (one per %s)"),

	/** Several input images, one per slice location. */
	MULTIPLE_INPUT_ONE_PER_SLICE("Multiple input images (one per slice location)"),

	/** A single input image with all the contrasts and slices. */
	SINGLE_INPUT_IMAGE("Single input image");

	/**
	 * The name of the preference holding the configuration type.
	 */
	private static final String PREFERENCE_NAME = "inputConfigurationType";

	/**
	 * The label format; "%s" stands for the description of a contrast.
	 */
	private final String labelFormat;

	MultiContrastInputConfigurationType(final String labelFormat)
	{
		this.labelFormat = labelFormat;
	}

	/**
	 * Gets the label for this configuration type.
	 *
	 * @param contrastDescription the description of a contrast, e.g. "echo time".
	 * @return the label, e.g. "Multiple input images (one per echo time)".
	 */
	public String getLabel(final String contrastDescription)
	{
		return String.format(this.labelFormat, contrastDescription);
	}

	/**
	 * Gets the preferred configuration type from a Preferences node.
	 *
	 * @param preferences the node.
	 * @return the saved type, or null if none is saved (or it is not a known type).
	 */
	public static MultiContrastInputConfigurationType getPreferredInputConfigurationType(final Preferences preferences)
	{
		final String name = preferences.get(PREFERENCE_NAME, null);
		if (name != null)
		{
			for (MultiContrastInputConfigurationType type : MultiContrastInputConfigurationType.values())
			{
				if (type.name().equals(name))
					return type;
			}
		}
		return null;
	}

	/**
	 * Saves a configuration type in a Preferences node.
	 *
	 * @param type        the type.
	 * @param preferences the node.
	 */
	public static void savePreferences(final MultiContrastInputConfigurationType type, final Preferences preferences)
	{
		preferences.put(PREFERENCE_NAME, type.name());
	}
}

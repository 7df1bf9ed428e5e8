package com.velsavia.dicomdir;

import java.util.prefs.Preferences;

/**
 * Settings for converting DICOM images, kept in the preferences of the image import settings.
 *
 */
public abstract class DicomDirUtils
{
	/**
	 * The preferences node of the image import settings.
	 */
	static final String PREFERENCES_NODE = "/com/velsavia/importimage";

	/**
	 * The preferences key for checking the intensity rescale slope and intercept of the slices.
	 */
	static final String VALIDATE_SLOPE_KEY = "validateSlopeIntercept";

	/**
	 * Whether the intensity rescale slope and intercept of the slices are checked unless the
	 * user chooses otherwise.
	 */
	static final boolean VALIDATE_SLOPE_DEFAULT = true;

	/**
	 * Gets whether the intensity rescale slope and intercept of the slices of an image are to be
	 * checked when DICOM images are converted.
	 *
	 * @return true if they are to be checked.
	 */
	public static boolean getDefaults()
	{
		final Preferences preferences = Preferences.userRoot().node(PREFERENCES_NODE);
		return preferences.getBoolean(VALIDATE_SLOPE_KEY, VALIDATE_SLOPE_DEFAULT);
	}
} // class DicomDirUtils

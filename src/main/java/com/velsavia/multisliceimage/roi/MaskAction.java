package com.velsavia.multisliceimage.roi;

import java.util.prefs.Preferences;

/**
 * What a mask made from ROIs does to the pixels of an image.
 * <p>
 * Hard masking sets the pixels inside (or outside) the ROIs to the mask value; soft masking blends
 * each pixel towards the mask value by the fraction of the pixel that is inside (or outside) the ROIs.
 */
public enum MaskAction
{
	NONE("No masking"),
	MASK_INSIDE("Mask inside"),
	MASK_OUTSIDE("Mask outside"),
	MASK_INSIDE_SOFT("Soft mask inside"),
	MASK_OUTSIDE_SOFT("Soft mask outside");

	/**
	 * The preferences node path, shared with the other ROI preferences.
	 */
	private final static String PREFERENCES_NODE = "/com/velsavia/multisliceimage/roi";

	/**
	 * The name of the preference that holds the preferred mask action.
	 */
	private final static String MASK_ACTION_PREFERENCE_NAME = "maskAction";

	/**
	 * The mask action used when none has been saved.
	 */
	private final static MaskAction DEFAULT_MASK_ACTION = MaskAction.MASK_OUTSIDE;

	private final String label;

	private MaskAction(final String label)
	{
		this.label = label;
	}

	/**
	 * Gets the user's preferred mask action from the preferences.
	 *
	 * @return the preferred mask action, or MASK_OUTSIDE if none (or an unknown one) has been saved.
	 */
	public static MaskAction getPreferredMaskAction()
	{
		final String name = Preferences.userRoot().node(PREFERENCES_NODE).get(MASK_ACTION_PREFERENCE_NAME,
		                                                                      DEFAULT_MASK_ACTION.name());
		for (MaskAction action : MaskAction.values())
		{
			if (action.name().equals(name))
				return action;
		}
		return DEFAULT_MASK_ACTION;
	}

	/**
	 * Saves the user's preferred mask action in the preferences.
	 *
	 * @param maskAction the preferred mask action.
	 */
	public static void savePreferredMaskAction(final MaskAction maskAction)
	{
		Preferences.userRoot().node(PREFERENCES_NODE).put(MASK_ACTION_PREFERENCE_NAME, maskAction.name());
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}

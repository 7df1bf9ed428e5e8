package com.velsavia.apps.jim;

import com.velsavia.util.SVG;

import java.util.prefs.Preferences;

import javax.swing.Icon;

/**
 * The way in which the location of the reference image is to be drawn on the main image.
 */
enum ReferenceView$DisplayMode
{
	/** Display the location as a box. */
	BOX,
	/** Display the location as a line. */
	LINE,
	/** Display the location as the outline of the slice plane. */
	PLANE;

	private static final String PREFS_KEY = "referenceDisplayMode";
	private static final ReferenceView$DisplayMode DEFAULT_MODE = LINE;

	static ReferenceView$DisplayMode loadFromPreferences(final String preferencesPath)
	{
		final Preferences prefsNode = Preferences.userRoot().node(preferencesPath);

		final String defaultName = DEFAULT_MODE.name();

		// A missing key yields LINE.
		final String modeName = prefsNode.get(PREFS_KEY, defaultName);

		// The stored name is compared ignoring case. A name that matches no constant also falls
		// back to LINE.
		for (final ReferenceView$DisplayMode mode : ReferenceView$DisplayMode.values())
			if (mode.name().equalsIgnoreCase(modeName))
				return mode;

		// we get here when the stored name matches no mode
		return DEFAULT_MODE;
	} // loadFromPreferences()

	static void saveToPreferences(final ReferenceView$DisplayMode mode,
								  final String preferencesPath)
	{
		final Preferences prefsNode = Preferences.userRoot().node(preferencesPath);

		// Stored by constant name, so renaming a constant makes saved values fall back to LINE.
		prefsNode.put(PREFS_KEY, mode.name());
	} // saveToPreferences()

	private final static int ICON_SIZE = 32;

	/**
	 * Loaded when the enum class is initialised, at 32 by 32 pixels.
	 */
	static final Icon BOX_ICON = SVG.getIcon(ReferenceView.class, "svg/BoxDisplay.svg", ICON_SIZE, ICON_SIZE);

	static final Icon LINE_ICON = SVG.getIcon(ReferenceView.class, "svg/LineDisplay.svg", ICON_SIZE, ICON_SIZE);

} // DisplayMode enum

package com.velsavia.dicomdir;

import java.util.prefs.Preferences;

/**
 * A panel for choosing how DICOM images with several time points are imported.
 * For use with the image preferences dialog.
 */
public class TimePointSplitPanel extends ChoicePanel<TimePointSplit>
{
	/**
	 * Makes the panel, showing the split saved in the preferences.
	 *
	 * @param preferences the preferences node of the image import settings.
	 */
	public TimePointSplitPanel(final Preferences preferences)
	{
		super(TimePointSplit.values(), TimePointSplit.fromPreferences(preferences),
			  TimePointSplit.DEFAULT, TimePointSplit.PREFERENCES_KEY,
			  "<html>How images with several time points are imported:<br>" +
			  "as separate images, as one 3-D image or as one 4-D image",
			  "Importing images", "Time points");
	} // constructor
} // class TimePointSplitPanel

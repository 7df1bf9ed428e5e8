package com.velsavia.cinerecorder;

import javax.swing.JLabel;

/**
 * A JLabel which displays a blinking icon if recording is active, and an non-blinking one if not.
 */
class RecordLabel
	extends JLabel
	implements CineIcons
{
	/**
	 * Constructor.
	 */
	RecordLabel()
	{
		// Starts on the idle red icon; only the blink thread switches it to green.
		super( RED_LED_ICON, JLabel.CENTER );
	} // Constructor


	/**
	 * Displays the active recording icon.
	 */
	void showActiveIcon()
	{
		this.setIcon( GREEN_LED_ICON );
	} // showActiveIcon()


	/**
	 * Displays the inactive, non-recording icon.
	 */
	void showIdleIcon()
	{
		this.setIcon( RED_LED_ICON );
	} // showIdleIcon()


} // RecordLabel class

package com.velsavia.multisliceimage.roi;

/**
 * The way that the user interacts with the display with the mouse (and keyboard) to create or edit a ROI.
 */
public enum InteractionType
{
	/**
	 * No mouse interaction: the ROI is created some other way (e.g. from a dialog).
	 */
	NONE,

	/**
	 * A single click.
	 */
	CLICK,

	/**
	 * Click, hold and drag.
	 */
	CLICK_DRAG,

	/**
	 * Click and drag around an outline.
	 */
	CLICK_OUTLINE,

	/**
	 * Click a sequence of points.
	 */
	CLICK_POINTS,

	/**
	 * Click, then type text.
	 */
	CLICK_TYPE,

	/**
	 * Click and drag to erase.
	 */
	ERASE
}

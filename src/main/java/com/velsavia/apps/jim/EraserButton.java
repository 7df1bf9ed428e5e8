package com.velsavia.apps.jim;

import com.velsavia.util.SVG$Button;

/**
 * An SVG Button for erasing points on a ROI.
 */
class EraserButton extends SVG$Button {
	private static final String ICON_PATH = "svg/Eraser.svg";
	public static final String ERASE_COMMAND = "Erase";
	
	/**
	 * Creates a new EraserButton.
	 * @param frame	the MainDisplayFrame whose ROIs are edited by this button
	 */
	public EraserButton(final MainDisplayFrame frame) {
		super(EraserButton.class, ICON_PATH, 
					20, 20, "Erase points");
    // Listeners can tell this button's events apart by comparing the action command with
    // ERASE_COMMAND.
    this.setActionCommand(ERASE_COMMAND);
		this.addActionListener(new ROIEditActionListener(frame));
	} // constructor
	
} // EraserButton class

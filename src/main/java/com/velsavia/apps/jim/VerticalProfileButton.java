package com.velsavia.apps.jim;

import com.velsavia.util.SVG;

import javax.swing.JRadioButton;

/**
 * The Show Vertical Profile button, used for toggling whether a vertical profile should be shown.
 */
class VerticalProfileButton extends JRadioButton
{
	private static final String VERTICAL_PROFILE_LABEL = "Show Vertical Profile";
	private static final String VERTICAL_PROFILE_ICON_PATH = "svg/VerticalProfile.svg";

	/**
	 * Constructor.
	 */
	VerticalProfileButton()
	{
		super();
		this.setIcon(SVG.getIcon(VerticalProfileButton.class,
								 VERTICAL_PROFILE_ICON_PATH,
								 16, 16));
		// The selected icon uses the same SVG with the extra flag set, at the same 16 x 16 size.
		this.setSelectedIcon(SVG.getIcon(VerticalProfileButton.class,
										 VERTICAL_PROFILE_ICON_PATH,
										 16, 16, true));
		this.setToolTipText("Show vertical profiles");
		// The action command is the label text, so listeners can identify this button by it.
		this.setActionCommand(VERTICAL_PROFILE_LABEL);
	}
} // end of class VerticalProfileButton

package com.velsavia.apps.jim;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.SVG;

import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

/**
 * Defines how and whether this frame links with any spawned ROI display frame.
 */
class ROILockButton extends JToggleButton {

	// the preference name
	private static final String ROI_LOCKED_KEY = "roiLocked";

	// default is unlocked
	private static final boolean DEFAULT_LOCKED = false;


	private static final String UNLINK_TEXT = "unlink";
	private static final String LINK_TEXT = "link";

	private static final int ICON_SIZE = 16;

	// icons shared by all buttons
	private static final String UNLOCKED_ICON_PATH = "svg/ROIUnlocked.svg";
	private static final String LOCKED_ICON_PATH = "svg/ROILocked.svg";
	private static final Icon unlockedIcon = SVG.getIcon(LinkState.class,
			UNLOCKED_ICON_PATH,
			ICON_SIZE,
			ICON_SIZE);
	private static final Icon lockedIcon = SVG.getIcon(LinkState.class,
			LOCKED_ICON_PATH,
			ICON_SIZE,
			ICON_SIZE);

	/**
	 * This state is shared by every button. Each constructor re-reads it from preferences,
	 * replacing the current value with the stored one.
	 */
	static boolean roiLocked;


	/**
	 * Instantiate a new button attached to a given frame, using the current preference settings.
	 *
	 * @param frame the JFrame that this is attached to.
	 */
	ROILockButton(JFrame frame) {
		super(unlockedIcon, false);

		// get the current preference values stored in Java's preferences software
		roiLocked = Preferences.userRoot()
				.node("/com/velsavia/apps/jim")
				.getBoolean(ROI_LOCKED_KEY, DEFAULT_LOCKED);

		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setSelectedIcon(lockedIcon);
		this.setSelected(roiLocked);
		// The listener's constructor adds this button to the shared static list. The frame's
		// closing listener removes it again.
		this.addActionListener(new ROILockButton$LockListener(this));
		frame.addWindowListener(new ROILockButton$FrameClosingListener(ROILockButton$LockListener.buttons, this));
		// The selection was just set from roiLocked, so this branch mainly picks the tooltip: a
		// locked button offers "unlink".
		if (this.isSelected()) {
			roiLocked = true;
			this.setToolTipText("Click to unlink ROI display in spawned display frames");
		} else {
			roiLocked = false;
			this.setToolTipText("Click to link ROI display in spawned display frames");
		}

		// The button can be used only while the main frame's link state is linked.
		this.setEnabled(LinkState$LinkStateButton$Main.getLinkState().isLinked());
	}

	/**
	 * Return the link text for a state.
	 *
	 * @param newState the new state.
	 * @return the link text for a state.
	 */
	private static String linkText(boolean newState) {
		if (newState)
			return LINK_TEXT;
		else
			return UNLINK_TEXT;
	}

	static boolean getRoiLocked() {
		return roiLocked;
	}

	/**
	 * Return true if the ROIs are not locked.
	 *
	 * @return the state of the button.
	 */
	static boolean isRoiUnlocked() {
		return !roiLocked;
	}

	/**
	 * Set all the buttons enabled or disabled.
	 *
	 * @param newState <code>true</code> to enable them, <code>false</code> to disable them.
	 */
	static void setAllEnabled(boolean newState) {
		// Only buttons whose frames have not yet closed are still in the list.
		if (ROILockButton$LockListener.buttons != null
				&& ROILockButton$LockListener.buttons.size() > 0) {
			for (ROILockButton button : ROILockButton$LockListener.buttons)
				button.setEnabled(newState);
		}
	}

}

package com.velsavia.apps.jim;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.SVG;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/*
 * The states of linking between Master and Slave views. The current state is held in a static
 * variable and is saved in the user preferences, so that it persists across JIM instances.
 */
public enum LinkState implements Icon
{
	/*
	 * the different link states
	 */
    UNLINKED("unlinked"),
	/**
	 * Declaration order is the order of values() handed to the link buttons. Reordering constants
	 * changes what the buttons receive.
	 */
	LINKED("linked from Master to Slaves"),
	LINKED_BIDIRECTIONAL("linked bi-directionally");

	/**
	 * the height and width of the icons in pixels
	 */
	private static final int iconSize = 16;

	/**
	 * the resource paths of the state icons
	 */
	private static final String unlockedIconPath = "svg/Unlocked.svg";
	private static final String lockedIconPath = "svg/Locked.svg";
	private static final String lockedBidirectionalIconPath = "svg/LockedBidirectional.svg";

	/**
	 * the icon images to use
	 */
	private static final Icon unlockedIcon = SVG.getIcon(LinkState.class, unlockedIconPath, iconSize, iconSize);
	private static final Icon   lockedIcon = SVG.getIcon(LinkState.class,   lockedIconPath, iconSize, iconSize);
	private static final Icon lockedBidirectionalIcon = SVG.getIcon(LinkState.class, lockedBidirectionalIconPath, iconSize, iconSize);

	/**
	 * default link state
	 */
	public static final LinkState defaultState = UNLINKED;

	/**
	 * the preferences key
	 */
	private static final String PREFERENCE_KEY = "linkState";

	/**
	 * the current state
	 */
	private static LinkState currentState = defaultState;

	static {
		// restore the saved current state
		String savedState = Preferences.userRoot().node("/com/velsavia/apps/jim").get(PREFERENCE_KEY, defaultState.toString());
		// The preference holds the state's toString(), which is its description, so the match is
		// against descriptions, ignoring case. An unknown or stale value matches nothing and
		// leaves the default in place.
		for (LinkState state : LinkState.values()) {
			if (savedState.equalsIgnoreCase(state.toString()))
				currentState = state;
		}
	}

	/**
	 * the description of the state.
	 */
	private final String description;

	/**
	 * Constructor.
	 *
	 * @param description the description of the state
	 */
	LinkState(String description)
	{
		this.description = description;
	}

	/**
	 * Returns the description of this state.
	 *
	 * @return the description of the state.
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * Gets the current link state.
	 *
	 * @return the current link state.
	 */
	public static LinkState getCurrentState()
	{
		return currentState;
	}

	/**
	 * Sets the current link state and saves it in the user preferences.
	 *
	 * @param state the state to set to; null is ignored.
	 */
	public static void setCurrentState(final LinkState state)
	{
		if (state != null) {
			currentState = state;
			// This stores the description, not name(). Rewording a description makes earlier saved
			// values fall back to UNLINKED on the next start.
			Preferences.userRoot().node("/com/velsavia/apps/jim").put(PREFERENCE_KEY, currentState.toString());
		}
	}

	/**
	 * Returns a textual representation of this object.
	 *
	 * @return the textual description of the state.
	 */
	public String toString()
	{
		return this.description;
	}

	/**
	 * This method is part of the implementation of the Icon interface.
	 *
	 * @return the height, in pixels, of the state icons.
	 */
	public int getIconHeight()
	{
		// All three icons are built at iconSize x iconSize, so the unlocked icon's height stands
		// for every state.
		return unlockedIcon.getIconHeight();
	} // getIconHeight()


	/**
	 * This method is part of the implementation of the Icon interface.
	 *
	 * @return the width, in pixels, of the state icons.
	 */
	public int getIconWidth()
	{
		// As with the height, the unlocked icon's width is used for every state.
		return unlockedIcon.getIconWidth();
	} // getIconWidth()


	/**
	 * This method is part of the implementation of the Icon interface.
	 * It paints the visual appearance of the state.
	 *
	 * @param c the component to which this icon is painted.
	 * @param g the graphics context with which to paint the icon.
	 * @param x the x position at which to draw the icon.
	 * @param y the y position at which to draw the icon.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		this.getIcon().paintIcon(c, g, x, y);
	} // paintIcon()


	/**
	 * Gets the icon for this state.
	 */
	private Icon getIcon()
	{
		switch (this)
		{
			case UNLINKED:
				return unlockedIcon;
			case LINKED:
				return lockedIcon;
			// This covers LINKED_BIDIRECTIONAL and also any constant added later without its own
			// case.
			default:
				return lockedBidirectionalIcon;
		}
	} // getIcon()


	/**
	 * Whether the views are linked in this state.
	 */
	boolean isLinked() {
		// Both linked states count as linked; only UNLINKED does not.
		return this == LINKED || this == LINKED_BIDIRECTIONAL;
	}

	/**
	 * A panel for choosing the link state that new views start with: one button per state,
	 * starting with the current state. The choice is saved by {@link #savePreferences()}.
	 */
	public static class LinkStatePanel extends JPanel
	{
		/** The buttons, one per state, in the order of the states. */
		private final JRadioButton[] buttons = new JRadioButton[LinkState.values().length];

		/**
		 * Creates the panel.
		 */
		public LinkStatePanel()
		{
			this.setLayout(new GridBagLayout());
			this.setBorder(new TitledBorder("Master/Slave link"));
			final ButtonGroup group = new ButtonGroup();
			for (LinkState state : LinkState.values())
			{
				final JRadioButton button = new JRadioButton(state.getDescription(), state, state == currentState);
				group.add(button);
				this.buttons[state.ordinal()] = button;
				GridBagConstrainer.constrain(this, button, 0, GridBagConstraints.RELATIVE, 1, 1,
				                             GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
			}
		}

		/**
		 * Selects the default state (not saved until {@link #savePreferences()}).
		 */
		public void setDefaults()
		{
			this.buttons[defaultState.ordinal()].setSelected(true);
		}

		/**
		 * Selects the current (saved) state.
		 */
		public void revert()
		{
			this.buttons[currentState.ordinal()].setSelected(true);
		}

		/**
		 * Sets the selected state as the current state, and saves it in the user preferences.
		 */
		public void savePreferences()
		{
			for (LinkState state : LinkState.values())
			{
				if (this.buttons[state.ordinal()].isSelected())
					setCurrentState(state);
			}
		}
	}
}
// end of class LinkState

package com.velsavia.multisliceimage.roi;

import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * A handle on one vertex of a ROI whose outline is being edited.
 * <p>
 * Vertex handles that would crowd each other on the screen are hidden; only visible handles are drawn.
 */
public class VertexHandle extends Handle
{
	/**
	 * The name of the preference that holds the preferred handle spacing.
	 */
	private final static String SPACING_PREFERENCE_NAME = "vertexHandleSpacing";

	/**
	 * Whether this handle is shown.
	 */
	private boolean visible = true;

	/**
	 * Constructs a vertex handle.
	 *
	 * @param x the initial X coordinate of this handle.
	 * @param y the initial Y coordinate of this handle.
	 */
	public VertexHandle(final int x, final int y)
	{
		super(x, y, Handle.SIZE_SMALL);
	}

	/**
	 * Sets whether this handle is shown.
	 *
	 * @param visible true if this handle is to be drawn.
	 */
	public void setVisible(final boolean visible)
	{
		this.visible = visible;
	}

	/**
	 * Gets whether this handle is shown.
	 *
	 * @return true if this handle is drawn.
	 */
	public boolean isVisible()
	{
		return this.visible;
	}

	/**
	 * Draws this handle, if it is visible.
	 *
	 * @param g the Graphics object to draw to.
	 */
	@Override
	public synchronized void draw(final Graphics g)
	{
		if (this.visible)
			super.draw(g);
	}

	public String toString()
	{
		return "Vertex handle at (" + this.getX() + "," + this.getY() + ")" + (this.visible ? "" : " (hidden)");
	}

	/**
	 * How far apart, on the screen, the visible vertex handles must be.
	 */
	public enum Spacing
	{
		CLOSE("Close", 1),
		MEDIUM("Medium", 4),
		WIDE("Wide", 16);

		/**
		 * The spacing used when none has been saved.
		 */
		private final static Spacing DEFAULT = Spacing.MEDIUM;

		private final String label;
		private final int spacingFactor;

		private Spacing(final String label, final int spacingFactor)
		{
			this.label = label;
			this.spacingFactor = spacingFactor;
		}

		/**
		 * Gets the spacing factor: the square of the least distance between the visible handles, in
		 * handle sizes.
		 *
		 * @return the spacing factor.
		 */
		public int getSpacingFactor()
		{
			return this.spacingFactor;
		}

		/**
		 * Gets the user's preferred handle spacing from the preferences.
		 *
		 * @return the preferred spacing, or the default if none (or an unknown one) has been saved.
		 */
		public static Spacing getPreferredSpacing()
		{
			final String name = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").get(
				SPACING_PREFERENCE_NAME, DEFAULT.name());
			for (Spacing spacing : Spacing.values())
			{
				if (spacing.name().equals(name))
					return spacing;
			}
			return DEFAULT;
		}

		@Override
		public String toString()
		{
			return this.label;
		}
	}

	/**
	 * A panel for choosing the preferred vertex handle spacing.
	 */
	@SuppressWarnings("serial")
	public static class SpacingPanel extends JPanel
	{
		private final JRadioButton[] buttons = new JRadioButton[Spacing.values().length];

		/**
		 * Constructs a new panel, with the preferred spacing selected.
		 */
		public SpacingPanel()
		{
			super(new GridLayout(1, 0));
			this.setBorder(new TitledBorder("Outline-edit handle spacing"));
			final ButtonGroup group = new ButtonGroup();
			final Spacing preferred = Spacing.getPreferredSpacing();
			for (Spacing spacing : Spacing.values())
			{
				final JRadioButton button = new JRadioButton(spacing.toString());
				button.setToolTipText("Set the spacing between vertex handles to " + spacing.toString().toLowerCase());
				button.setSelected(spacing == preferred);
				group.add(button);
				this.add(button);
				this.buttons[spacing.ordinal()] = button;
			}
		}

		/**
		 * Sets the choice back to the default spacing.
		 */
		public void setDefaults()
		{
			this.buttons[Spacing.DEFAULT.ordinal()].setSelected(true);
		}

		/**
		 * Saves the chosen spacing as the preferred spacing.
		 */
		public void savePreferences()
		{
			for (Spacing spacing : Spacing.values())
			{
				if (this.buttons[spacing.ordinal()].isSelected())
					Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").put(SPACING_PREFERENCE_NAME,
					                                                                    spacing.name());
			}
		}
	}
}

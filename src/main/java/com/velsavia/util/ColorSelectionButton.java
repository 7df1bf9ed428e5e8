package com.velsavia.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;

/**
 * A button that when pressed allows a colour to be selected.
 *
 */
public class ColorSelectionButton
		extends JButton
{
	/**
	 * The button icon design button width in pixels on designed screen resolution.
	 */
	private static final int DESIGN_BUTTON_WIDTH = 24;
	/**
	 * The button icon design button height in pixels.
	 */
	private static final int DESIGN_BUTTON_HEIGHT = 16;

	/**
	 * The icon that displays the colour.
	 */
	private ColorIcon colourIcon = null;

	/**
	 * Creates a new colour selection button.
	 *
	 * @param colour the colour to display.
	 */
	public ColorSelectionButton(Color colour)
	{
		super();
		// The icon keeps a reference back to this button so that painting can follow the button's
		// enabled state.
		this.colourIcon = new ColorIcon(this, colour);
		// Zero margin makes the button hug the colour swatch.
		this.setMargin(ComponentUtils.NULL_INSETS);
		this.setIcon(this.colourIcon);
		this.addActionListener(new ColorSelectActionListener(this));
		this.setToolTipText("Click to select a new colour");
	}

	/**
	 * Returns the selected colour.
	 * <p>
	 * The actual {@link Color} object can be retrieved from this method in order to discover what colour was selected.
	 *
	 * @return the selected colour, as a {@link Color} object.
	 */
	public Color getColor()
	{
		return this.colourIcon.getColor();
	}

	/**
	 * Sets the colour of this button.
	 *
	 * @param colour the chosen colour.
	 */
	public void setColor(Color colour)
	{
		// Listeners are not notified here; only a colour chosen through the dialog fires
		// colorChanged.
		this.colourIcon.setColor(colour);
		// The icon has no change notification of its own, so the button must be repainted to show
		// the new colour.
		this.repaint();
	}

	/**
	 * The registered ColourChangeListeners.
	 */
	final java.util.List<ColorChangeListener> colourChangeListeners = new LinkedList<ColorChangeListener>();

	/**
	 * Adds a ColourChangeListener.
	 * <p>
	 * The colorChanged() method will be called only when a new colour is selected - this only happens when the OK button is pressed in the colour selection
	 * dialog, i.e. if the Cancel button is pressed no ChangeEvent is created, so the previous colour remains valid.
	 *
	 * @param listener a ColourChangeListener to be added.
	 */
	public void addColorChangeListener(ColorChangeListener listener)
	{
		// Duplicates are kept, so a listener added twice is called twice. remove() takes out only
		// one occurrence.
		this.colourChangeListeners.add(listener);
	}

	/**
	 * Removes a ColourChangeListener.
	 *
	 * @param listener a ColourChangeListener to be removed.
	 */
	public void removeColorChangeListener(ColorChangeListener listener)
	{
		this.colourChangeListeners.remove(listener);
	}

	/**
	 * An interface to be implemented by classes that can respond to a colour change in a ColourSelectionButton.
	 *
	 */
	public interface ColorChangeListener
	{
		public void colorChanged(ChangeEvent e);
	}

	/**
	 * An Icon that is drawn on the button to show the colour.
	 *
	 */
	static class ColorIcon
			implements Serializable, Icon
	{
		/**
		 * The button with which this icon is associated.
		 */
		private final ColorSelectionButton button;
		/**
		 * The Colour.
		 */
		private Color colour;
		/**
		 * The width of the icon.
		 */
		private final int width;
		/**
		 * The height of the icon.
		 */
		private final int height;

		/**
		 * Constructor.
		 *
		 * @param colourSelectionButton the button with which this icon is associated.
		 * @param colour                the colour to display.
		 */
		ColorIcon(ColorSelectionButton colourSelectionButton,
							Color colour)
		{
			super();
			this.button = colourSelectionButton;
			this.colour = colour;
			// Scaled once from the 24x16 design size; the icon does not follow later changes to
			// the scaling.
			this.width = UIScaling.scaleInt(DESIGN_BUTTON_WIDTH);
			this.height = UIScaling.scaleInt(DESIGN_BUTTON_HEIGHT);
		}

		/**
		 * Get the Colour.
		 *
		 * @return the Colour.
		 */
		Color getColor()
		{
			return this.colour;
		}

		/**
		 * Set the colour.
		 *
		 * @param colour the colour.
		 */
		void setColor(Color colour)
		{
			this.colour = colour;
		}

		/**
		 * Gets the icon height.
		 *
		 * @return the icon height.
		 */
		public int getIconHeight()
		{
			return this.height;
		}

		/**
		 * Gets the icon width.
		 *
		 * @return the icon width.
		 */
		public int getIconWidth()
		{
			return this.width;
		}

		/**
		 * Paints the icon.
		 *
		 * @param c the component to be painted upon.
		 * @param g the graphics context to paint upon.
		 * @param x the x position relative to the component.
		 * @param y the y position relative to the component.
		 */
		public void paintIcon(Component c,
													Graphics g,
													int x,
													int y)
		{
			// Uses the owning button's enabled state, not that of c. The colour must be non-null,
			// since darker() is called on it when disabled.
			if (this.button.isEnabled())
				g.setColor(this.colour);
			else
				g.setColor(this.colour.darker()); // if disabled, darken it
			g.fillRect(x, y, this.width, this.height);
		}
	}

	/**
	 * An ActionListener that listens for a click on a ColourSelectionButton.
	 *
	 */
	static class ColorSelectActionListener
			implements ActionListener
	{
		/**
		 * The Button.
		 */
		final ColorSelectionButton button;

		/**
		 * Constructor.
		 *
		 * @param button the ColourSelectionButton in which this listener is to be placed.
		 */
		ColorSelectActionListener(ColorSelectionButton button)
		{
			this.button = button;
		}

		/**
		 * Called when an action is performed.
		 *
		 * @param e an ActionEvent.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// first show the colour selection dialog
			final Color c = JColorChooser.showDialog(this.button,
																							 "Choose a new Colour",
																							 this.button.getColor());    // displays dialog with initial colour equal to current
			// A null result means the dialog was cancelled or closed. The colour then stays as it
			// was and no listener is called.
			if (c != null)
			{
				// The colour is set before listeners run, so getColor() inside colorChanged
				// returns the new colour.
				this.button.setColor(c);

				// notify the listeners of the new colour:
				ChangeEvent colourChangeEvent = new ChangeEvent(this.button);
				// Iterates the live list, so a listener that adds or removes listeners during this
				// loop causes a ConcurrentModificationException.
				for (ColorChangeListener listener : this.button.colourChangeListeners)
					listener.colorChanged(colourChangeEvent);
			}
		}
	}
}

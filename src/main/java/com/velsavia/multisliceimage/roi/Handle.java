package com.velsavia.multisliceimage.roi;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.prefs.Preferences;

/**
 * The abstract class that hold general data about a handle.
 */
public abstract class Handle extends Point {

	/**
	 * Preference name for the fill color of a handle.
	 */
	private final static String COLOR_PREFERENCE_NAME = "handleColour";

	/**
	 * Preference name for the border color of a handle.
	 */
	private final static String BORDER_COLOR_PREFERENCE_NAME = "handleBorderColour";

	/**
	 * Default color of the handle fill.
	 */
	static final Color DEFAULT_COLOR = Color.green;


	/**
	 * Default colour of the handle border.
	 */
	static final Color DEFAULT_BORDER_COLOR = Color.black;

	/**
	 * The color of the handle fill.
	 */
	static Color color = Handle.DEFAULT_COLOR;

	/**
	 * The color of the handle border.
	 */
	static Color borderColor = Handle.DEFAULT_BORDER_COLOR;

	/**
	 * The design size of a small handle in pixels. Note that this is an ODD NUMBER where the mid-pixel is used: (size-1)/2.
	 */
	public static final int DESIGN_SIZE_SMALL = 5;

	/**
	 * The design size of a large handle in pixels. Note that this is an ODD NUMBER where the mid-pixel is used: (size-1)/2.
	 */
	public static final int DESIGN_SIZE_LARGE = 7;

	/**
	 * The actual size of a small handle in pixels, scaled for the screen.
	 */
	public static final int SIZE_SMALL = UIScaling.scaleOddInt(Handle.DESIGN_SIZE_SMALL);

	/**
	 * The actual size of a large handle in pixels, scaled for the screen.
	 */
	public static final int SIZE_LARGE = UIScaling.scaleOddInt(Handle.DESIGN_SIZE_LARGE);

	/**
	 * Size of the handle in pixels.
	 */
	int size;

	static {
		// Colours are read once when the class loads, using the same node that savePreferences
		// writes. Unset keys fall back to the defaults. Color(int) ignores alpha, so handles are
		// opaque.
		final Preferences preferences = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
		Handle.color = new Color(preferences.getInt(Handle.COLOR_PREFERENCE_NAME, Handle.DEFAULT_COLOR.getRGB()));
		Handle.borderColor = new Color(preferences.getInt(Handle.BORDER_COLOR_PREFERENCE_NAME, Handle.DEFAULT_BORDER_COLOR.getRGB()));
	}

	/**
	 * Create a handle.
	 *
	 * @param x    x coordinate in pixels.
	 * @param y    y coordinate in pixels.
	 * @param size size in pixels.
	 */
	public Handle(int x, int y, int size) {
		super(x, y);
		this.size = size;
	}

	/**
	 * Set the size of the handle.
	 *
	 * @param size the size of the handle in pixels.
	 */
	public final void setSize(int size) {
		this.size = size;
	}

	/**
	 * Get the size of the handle.
	 *
	 * @return the size of the handle in pixels.
	 */
	public final int getSize() {
		return this.size;
	}

	/**
	 * Determine whether a screen point is covered by this handle, within about 1 pixel.
	 *
	 * @param p the point.
	 * @return true if the point is over this handle.
	 */
	public boolean pointOver(Point p) {
		int delta = (int) (p.getX() - this.getX());
		if (delta < 0)
			delta *= -1;
		// The tolerance box is square. Size 7 accepts points up to 5 pixels off in each axis, and
		// size 5 up to 4.
		if (delta <= (this.size + 3) / 2) {
			delta = (int) (p.getY() - this.getY());
			if (delta < 0)
				delta *= -1;
			if (delta <= (this.size + 3) / 2)
				return true;
		}
		return false;
	}

	/**
	 * Draw the handle as a square.
	 *
	 * @param g the Graphics object to draw to.
	 */
	public synchronized void draw(Graphics g) {
		int x = (int) this.getX();
		int y = (int) this.getY();
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Handle.borderColor);
		// A width of size-1 covers size pixels, so size 7 spans x-3..x+3. The fill sits one pixel
		// inside the border.
		g2.drawRect(x - this.size / 2, y - this.size / 2, this.size - 1, this.size - 1);
		g2.setColor(Handle.color);
		g2.fillRect(x - this.size / 2 + 1, y - this.size / 2 + 1, this.size - 2, this.size - 2);
	}

	/**
	 * Get the preferred handle size for a given image width and height.
	 *
	 * @param width  image width in pixels
	 * @param height image height in pixels
	 * @return the preferred handle size in pixels.
	 */
	public static int getSize(int width, int height) {
		// Large handles need both dimensions to exceed three large handles. If SIZE_LARGE is 7,
		// both must be at least 22.
		if (width > 3 * Handle.SIZE_LARGE && height > 3 * Handle.SIZE_LARGE)
			return Handle.SIZE_LARGE;
		else
			return Handle.SIZE_SMALL;
	}

	/**
	 * Get the preferred handle size for a given image slice width.
	 *
	 * @param width image width in pixels
	 * @return the preferred handle size in pixels.
	 */
	public static int getSize(int width) {
		if (width > 3 * Handle.SIZE_LARGE)
			return Handle.SIZE_LARGE;
		else
			return Handle.SIZE_SMALL;
	}

	/**
	 * Get the colour of the handle.
	 *
	 * @return the current Handle fill colour.
	 */
	public static Color getColor() {
		return Handle.color;
	}

	/**
	 * Get the colour of the handle border.
	 *
	 * @return the current Handle border colour.
	 */
	public static Color getBorderColor() {
		return Handle.borderColor;
	}

	/**
	 * Set the RGB colour of the handle.
	 *
	 * @param color the colour to be used to draw handles.
	 */
	public static void setColor(Color color) {
		// Static, so every handle changes at once. It is not persisted until savePreferences runs.
		Handle.color = color;
	}

	/**
	 * Set the RGB colour of the handle border.
	 *
	 * @param color the colour to be used to draw handle borders.
	 */
	public static void setBorderColor(Color color) {
		Handle.borderColor = color;
	}

	/**
	 * Clone the handle.
	 *
	 * @return a clone of the handle.
	 */
	public Handle clone() {
		// Point is Cloneable, so this copies location and size without catching.
		return (Handle) super.clone();
	}

	/**
	 * Return a summary of the handle as a text String.
	 *
	 * @return a summary of the handle as a text String.
	 */
	public abstract String toString();

	/**
	 * Save the current values of Handle fields to preferences.
	 */
	static void savePreferences() {
		final Preferences preferences = Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
		preferences.putInt(Handle.COLOR_PREFERENCE_NAME, Handle.color.getRGB());
		preferences.putInt(Handle.BORDER_COLOR_PREFERENCE_NAME, Handle.borderColor.getRGB());
	}

}

package com.velsavia.multisliceimage.roi;

import java.awt.FlowLayout;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A panel for choosing the size, in pixels, of the pen (and eraser) used to draw and edit ROIs.
 * <p>
 * The size starts at the user's preferred size, which this panel can also save.
 */
@SuppressWarnings("serial")
public class PenSizePanel extends JPanel
{
	/**
	 * The name of the preference that holds the preferred pen size.
	 */
	private final static String PEN_SIZE_PREFERENCE_NAME = "penSize";

	/**
	 * The pen size used when none has been saved.
	 */
	private final static int DEFAULT_PEN_SIZE = 5;

	/**
	 * The smallest pen size.
	 */
	private final static int MIN_PEN_SIZE = 1;

	/**
	 * The largest pen size.
	 */
	private final static int MAX_PEN_SIZE = 100;

	private final JLabel label;
	private final JSpinner spinner;

	/**
	 * Constructs a new panel.
	 *
	 * @param labelText the text of the label in front of the size.
	 * @param gap       the horizontal gap, in pixels, between the label and the size.
	 */
	public PenSizePanel(final String labelText, final int gap)
	{
		super(new FlowLayout(FlowLayout.LEFT, gap, 0));
		int preferredSize = getPreferences().getInt(PEN_SIZE_PREFERENCE_NAME, DEFAULT_PEN_SIZE);
		if (preferredSize < MIN_PEN_SIZE || preferredSize > MAX_PEN_SIZE)
			preferredSize = DEFAULT_PEN_SIZE;
		this.label = new JLabel(labelText);
		this.spinner = new JSpinner(new SpinnerNumberModel(preferredSize, MIN_PEN_SIZE, MAX_PEN_SIZE, 1));
		this.spinner.setToolTipText("The width, in pixels, of the pen and eraser");
		this.add(this.label);
		this.add(this.spinner);
	}

	/**
	 * Gets the chosen pen size.
	 *
	 * @return the pen size in pixels.
	 */
	public int getPenSize()
	{
		return ((SpinnerNumberModel) this.spinner.getModel()).getNumber().intValue();
	}

	/**
	 * Enables or disables the choice of pen size.
	 *
	 * @param enabled true to enable the choice.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.label.setEnabled(enabled);
		this.spinner.setEnabled(enabled);
	}

	/**
	 * Sets the pen size back to the default.
	 */
	public void setDefaults()
	{
		this.spinner.setValue(DEFAULT_PEN_SIZE);
	}

	/**
	 * Saves the chosen pen size as the preferred pen size.
	 */
	public void savePreferences()
	{
		getPreferences().putInt(PEN_SIZE_PREFERENCE_NAME, this.getPenSize());
	}

	private static Preferences getPreferences()
	{
		return Preferences.userRoot().node("/com/velsavia/multisliceimage/roi");
	}
}

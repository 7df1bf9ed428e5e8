package com.velsavia.multisliceimage.roi;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * How much of a pixel must lie inside the ROIs for the pixel to count as inside a hard mask.
 */
public enum MaskMode
{
	ANY("Any", "partly or wholly inside", Double.MIN_VALUE),
	HALF("Half", "at least half inside", 0.5);

	private final String label;
	private final String toolTip;
	private final double threshold;

	private MaskMode(final String label, final String toolTip, final double threshold)
	{
		this.label = label;
		this.toolTip = toolTip;
		this.threshold = threshold;
	}

	/**
	 * Gets the fraction of a pixel's area that must be inside the ROIs for the pixel to be inside the mask.
	 *
	 * @return the threshold fraction.
	 */
	public double threshold()
	{
		return this.threshold;
	}

	/**
	 * Gets a short description of the pixels that are inside the mask in this mode.
	 *
	 * @return the description, for use in tool-tips and help text.
	 */
	public String getToolTipString()
	{
		return this.toolTip;
	}

	/**
	 * Attempts to get an instance of this class from a text description.
	 * <p>
	 * The description string must be the name of the mask mode (and is not case-sensitive).
	 *
	 * @param descriptor the text description.
	 * @return the mask mode.
	 * @throws InvalidArgumentException if the mask mode could not be determined from the descriptor.
	 */
	public static MaskMode getInstance(final String descriptor) throws InvalidArgumentException
	{
		final MaskMode[] maskModes = MaskMode.values();
		for (MaskMode maskMode : maskModes)
		{
			if (maskMode.name().equalsIgnoreCase(descriptor))
				return maskMode;
		}
		StringBuilder builder = new StringBuilder("invalid mask mode descriptor \"" + descriptor + "\"; must be one of ");
		for (MaskMode maskMode : maskModes)
			builder.append("\"" + maskMode.name().toLowerCase() + "\" ");
		throw new InvalidArgumentException(builder.toString());
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	/**
	 * A panel for choosing the mask mode.
	 */
	@SuppressWarnings("serial")
	public static class Panel extends JPanel
	{
		private final static String MASK_MODE_PREFERENCE_NAME = "maskMode";

		private final MaskMode defaultMaskMode;

		/**
		 * Constructs a new panel, selecting the mode saved in the preferences.
		 *
		 * @param prefs the preferences node from which to read the saved mode.
		 * @param defaultMaskMode the mode selected when none is saved, and by {@link #setDefaults()}.
		 */
		public Panel(final Preferences prefs, final MaskMode defaultMaskMode)
		{
			super();
			this.defaultMaskMode = defaultMaskMode;
			this.setLayout(new GridBagLayout());
			this.setBorder(new TitledBorder("Mask mode"));

			MaskMode savedMode = defaultMaskMode;
			final String savedName = prefs.get(MASK_MODE_PREFERENCE_NAME, defaultMaskMode.name());
			for (MaskMode maskMode : MaskMode.values())
			{
				if (maskMode.name().equals(savedName))
					savedMode = maskMode;
			}

			final ButtonGroup buttonGroup = new ButtonGroup();
			for (MaskMode maskMode : MaskMode.values())
			{
				final JRadioButton radioButton = new JRadioButton(maskMode.toString());
				radioButton.setToolTipText("<html>Pixels that are " + maskMode.getToolTipString() +
				                           "<br>ROIs are inside the mask");
				radioButton.putClientProperty("MaskMode", maskMode);
				GridBagConstrainer.constrain(this, radioButton,
				                             GridBagConstraints.RELATIVE, 0,
				                             1, 1,
				                             GridBagConstraints.NONE,
				                             GridBagConstraints.WEST,
				                             0.0, 0.0,
				                             0, 0, 0, 5);
				buttonGroup.add(radioButton);
				if (maskMode == savedMode)
					radioButton.setSelected(true);
			}

			// glue
			GridBagConstrainer.constrain(this, new JPanel(),
			                             GridBagConstraints.RELATIVE, 0,
			                             1, 1,
			                             GridBagConstraints.HORIZONTAL,
			                             GridBagConstraints.CENTER,
			                             1.0, 0.0,
			                             0, 0, 0, 0);
		}

		/**
		 * Gets the currently chosen mask mode.
		 *
		 * @return the mask mode.
		 */
		public MaskMode getMaskMode()
		{
			for (Component component : this.getComponents())
			{
				if (component instanceof JRadioButton && ((JRadioButton) component).isSelected())
					return (MaskMode) ((JRadioButton) component).getClientProperty("MaskMode");
			}
			return this.defaultMaskMode;
		}

		/**
		 * Sets the currently chosen mask mode.
		 *
		 * @param maskMode the mask mode.
		 */
		private void setMaskMode(final MaskMode maskMode)
		{
			for (Component component : this.getComponents())
			{
				if (component instanceof JRadioButton &&
				    ((JRadioButton) component).getClientProperty("MaskMode") == maskMode)
					((JRadioButton) component).setSelected(true);
			}
		}

		/**
		 * Sets the user-choosable mode back to the default.
		 */
		public void setDefaults()
		{
			this.setMaskMode(this.defaultMaskMode);
		}

		/**
		 * Saves the currently chosen mode in the preferences.
		 *
		 * @param prefs the preferences node in which to save the mode.
		 */
		public void savePreferences(final Preferences prefs)
		{
			prefs.put(MASK_MODE_PREFERENCE_NAME, this.getMaskMode().name());
		}
	}
}

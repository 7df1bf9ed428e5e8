package com.velsavia.multisliceimage.roi;

import com.velsavia.util.GridBagConstrainer;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * How the shapes of several ROIs in a slice are combined into one region, for masking and statistics.
 */
public enum CombineMode
{
	XOR("XOR", "the parts covered by an odd number of ROIs"),
	UNION("Union", "the parts covered by any ROI"),
	INTERSECTION("Intersection", "the parts covered by every ROI");

	private final String label;
	private final String description;

	private CombineMode(final String label, final String description)
	{
		this.label = label;
		this.description = description;
	}

	@Override
	public String toString()
	{
		return this.label;
	}

	/**
	 * A panel for choosing the ROI combination mode.
	 */
	@SuppressWarnings("serial")
	public static class Panel extends JPanel
	{
		private final static String COMBINE_MODE_PREFERENCE_NAME = "combineMode";

		private final CombineMode defaultCombineMode;

		/**
		 * Constructs a new panel, selecting the mode saved in the preferences.
		 *
		 * @param prefs the preferences node from which to read the saved mode.
		 * @param defaultCombineMode the mode selected when none is saved, and by {@link #setDefaults()}.
		 */
		public Panel(final Preferences prefs, final CombineMode defaultCombineMode)
		{
			super();
			this.defaultCombineMode = defaultCombineMode;
			this.setLayout(new GridBagLayout());
			this.setBorder(new TitledBorder("ROI combination"));

			CombineMode savedMode = defaultCombineMode;
			final String savedName = prefs.get(COMBINE_MODE_PREFERENCE_NAME, defaultCombineMode.name());
			for (CombineMode combineMode : CombineMode.values())
			{
				if (combineMode.name().equals(savedName))
					savedMode = combineMode;
			}

			final ButtonGroup buttonGroup = new ButtonGroup();
			for (CombineMode combineMode : CombineMode.values())
			{
				final JRadioButton radioButton = new JRadioButton(combineMode.toString());
				radioButton.setToolTipText("Combine the ROIs into " + combineMode.description);
				radioButton.putClientProperty("CombineMode", combineMode);
				GridBagConstrainer.constrain(this, radioButton,
				                             GridBagConstraints.RELATIVE, 0,
				                             1, 1,
				                             GridBagConstraints.NONE,
				                             GridBagConstraints.WEST,
				                             0.0, 0.0,
				                             0, 0, 0, 5);
				buttonGroup.add(radioButton);
				if (combineMode == savedMode)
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
		 * Gets the currently chosen combination mode.
		 *
		 * @return the combination mode.
		 */
		public CombineMode getCombineMode()
		{
			for (Component component : this.getComponents())
			{
				if (component instanceof JRadioButton && ((JRadioButton) component).isSelected())
					return (CombineMode) ((JRadioButton) component).getClientProperty("CombineMode");
			}
			return this.defaultCombineMode;
		}

		/**
		 * Sets the currently chosen combination mode.
		 *
		 * @param combineMode the combination mode.
		 */
		public void setCombineMode(final CombineMode combineMode)
		{
			for (Component component : this.getComponents())
			{
				if (component instanceof JRadioButton &&
				    ((JRadioButton) component).getClientProperty("CombineMode") == combineMode)
					((JRadioButton) component).setSelected(true);
			}
		}

		/**
		 * Sets the user-choosable mode back to the default.
		 */
		public void setDefaults()
		{
			this.setCombineMode(this.defaultCombineMode);
		}

		/**
		 * Saves the currently chosen mode in the preferences.
		 *
		 * @param prefs the preferences node in which to save the mode.
		 */
		public void savePreferences(final Preferences prefs)
		{
			prefs.put(COMBINE_MODE_PREFERENCE_NAME, this.getCombineMode().name());
		}
	}
}

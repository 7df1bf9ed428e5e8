package com.velsavia.image;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.SVG;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Enumeration of the angles by which an image can be rotated in-plane.
 * Positive angles are clockwise.
 */
public enum RotationAngle
{
	/**
	 * Rotation by 90 degrees clockwise.
	 */
	PLUS_90("+90"),

	/**
	 * Rotation by 180 degrees.
	 */
	PLUS_180("180"),

	/**
	 * Rotation by 90 degrees counter-clockwise.
	 */
	MINUS_90("-90");

	/**
	 * The rotation angle used when the user has not chosen one.
	 */
	public static final RotationAngle DEFAULT_ROTATION_ANGLE = PLUS_90;

	/**
	 * The preference name for saving the preferred rotation angle.
	 */
	private static final String PREFERENCE_NAME = "rotationAngle";

	/**
	 * A String representation of an instance.
	 */
	private final String rotationAngleString;

	/**
	 * Private constructor for this enum class.
	 * @param rotationAngleString          a String representation of this enum value.
	 */
	private RotationAngle(final String rotationAngleString)
	{
		this.rotationAngleString = rotationAngleString;
	}

	/**
	 * Gets the preferred rotation angle from the user preferences.
	 * @param prefs        the preferences to use.
	 * @return             the preferred rotation angle, or the default if none was saved or the saved value is not valid.
	 */
	public static RotationAngle getPreferredRotationAngle(final Preferences prefs)
	{
		try
		{
			return RotationAngle.getInstance(prefs.get(RotationAngle.PREFERENCE_NAME, DEFAULT_ROTATION_ANGLE.toString()));
		}
		catch (InvalidArgumentException ex)
		{
			return DEFAULT_ROTATION_ANGLE;
		}
	} // end getPreferredRotationAngle()

	/**
	 * Saves the preferred rotation angle to the user preferences.
	 * @param prefs        the preferences to use.
	 * @param angle        the preferred rotation angle.
	 */
	public static void savePreferredRotationAngle(final Preferences prefs, final RotationAngle angle)
	{
		prefs.put(RotationAngle.PREFERENCE_NAME, angle.toString());
	} // end savePreferredRotationAngle()

	/**
	 * Gets a String representation of this rotation angle, in degrees.
	 * @return a String representation of this rotation angle.
	 */
	@Override
	public String toString()
	{
		return this.rotationAngleString;
	}

	/**
	 * Gets a rotation angle from its String representation.
	 * @param s                    the String representation, as given by toString().
	 * @return                     the rotation angle.
	 * @throws InvalidArgumentException if the String does not correspond to any rotation angle.
	 * @see #toString()
	 */
	public static RotationAngle getInstance(final String s)
		throws InvalidArgumentException
	{
		for (RotationAngle a : RotationAngle.values())
			if (s.trim().equals(a.rotationAngleString))
				return a;

		throw new InvalidArgumentException("cannot get rotation angle from string \"" + s + "\"");
	}

	/**
	 * A panel for selecting the angle by which to rotate an image.
	 */
	public static class RotationPanel extends JPanel
	{
		/**
		 * Width and height in pixels of each rotation icon.
		 */
		private static final int ICON_SIZE = 32;

		/**
		 * The Java preferences node containing user preferences.
		 */
		private final String preferencesNodeName;

		private final JLabel minus90Label;
		private final JLabel plus90Label;
		private final JLabel plus180Label;
		private final JRadioButton minus90Button;
		private final JRadioButton plus90Button;
		private final JRadioButton plus180Button;

		/**
		 * Creates a set of buttons to choose the amount of rotation to
		 * apply to the image.
		 *
		 * @param preferencesNodeName0 The name of a node in the Java preferences
		 *                             to retrieve any saved user preferences from.
		 */
		public RotationPanel(final String preferencesNodeName0)
		{
			super();

			this.preferencesNodeName = preferencesNodeName0;

			this.minus90Label = new JLabel(SVG.getIcon(RotationAngle.class,
				"svg/RotateMinus90.svg",
				RotationPanel.ICON_SIZE,
				RotationPanel.ICON_SIZE));
			this.plus90Label = new JLabel(SVG.getIcon(RotationAngle.class,
				"svg/Rotate90.svg",
				RotationPanel.ICON_SIZE,
				RotationPanel.ICON_SIZE));
			this.plus180Label = new JLabel(SVG.getIcon(RotationAngle.class,
				"svg/Rotate180.svg",
				RotationPanel.ICON_SIZE,
				RotationPanel.ICON_SIZE));

			this.minus90Button = new JRadioButton("<html>-90&deg;");
			this.plus90Button = new JRadioButton("<html>+90&deg;");
			this.plus180Button = new JRadioButton("<html>180&deg;");

			this.minus90Button.setToolTipText("Rotate the image by 90 degrees counter-clockwise");
			this.plus90Button.setToolTipText("Rotate the image by 90 degrees clockwise");
			this.plus180Button.setToolTipText("Rotate the image by 180 degrees");

			// The group keeps at most one button selected. The switch below always selects one, so
			// getRotation's default applies only if selection is later cleared.
			final ButtonGroup group = new ButtonGroup();
			group.add(this.minus90Button);
			group.add(this.plus90Button);
			group.add(this.plus180Button);

			this.setLayout(new GridBagLayout());

			final Preferences node = Preferences.userRoot().node(this.preferencesNodeName);
			// Reads the angle last saved under this node. Any value other than the three handled cases
			// starts on +90.
			RotationAngle whichPlane = RotationAngle.getPreferredRotationAngle(node);

			switch (whichPlane)
			{
				case PLUS_90:
					this.plus90Button.setSelected(true);
					break;
				case MINUS_90:
					this.minus90Button.setSelected(true);
					break;
				case PLUS_180:
					this.plus180Button.setSelected(true);
					break;
				default: // default to +90
					this.plus90Button.setSelected(true);
			}

			// A single row at y = 0, where RELATIVE places each item right after the previous one. The
			// pattern repeats three times: button, icon, filler.
			GridBagConstrainer.constrain(this,
				this.minus90Button,
				0, 0,               // x, y
				1, 1,               // gridwidth, gridheight
				GridBagConstraints.NONE,
				GridBagConstraints.CENTER,
				0.0, 0.0,           // weightx, weighty
				0,
				2,
				0,
				2);     // top, left, bottom, right
			GridBagConstrainer.constrain(this,
				this.minus90Label,
				GridBagConstraints.RELATIVE, 0,         // x, y
				1, 1,                                  // gridwidth, gridheight
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,                               // weightx, weighty
				1,
				1,
				1,
				1);                   // top, left, bottom, right
			// This filler has weight 1.0 and fills BOTH ways. The three fillers share any extra width
			// equally, while buttons and icons keep their natural size.
			GridBagConstrainer.constrain(this,
				new JPanel(),
				GridBagConstraints.RELATIVE, 0,         // x, y
				1, 1,                                  // gridwidth, gridheight
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0,                               // weightx, weighty
				1,
				1,
				1,
				1);                   // top, left, bottom, right
			GridBagConstrainer.constrain(this,
				this.plus90Button,
				GridBagConstraints.RELATIVE, 0,         // x, y
				1, 1,                                  // gridwidth, gridheight
				GridBagConstraints.NONE,
				GridBagConstraints.CENTER,
				0.0, 0.0,                               // weightx, weighty
				0,
				2,
				0,
				2);                   // top, left, bottom, right
			GridBagConstrainer.constrain(this,
				this.plus90Label,
				GridBagConstraints.RELATIVE, 0,         // x, y
				1, 1,                                  // gridwidth, gridheight
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,                               // weightx, weighty
				1,
				1,
				1,
				1);                   // top, left, bottom, right
			GridBagConstrainer.constrain(this,
				new JPanel(),
				GridBagConstraints.RELATIVE, 0,         // x, y
				1, 1,                                  // gridwidth, gridheight
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0,                               // weightx, weighty
				1,
				1,
				1,
				1);                   // top, left, bottom, right
			GridBagConstrainer.constrain(this,
				this.plus180Button,
				GridBagConstraints.RELATIVE, 0,         // x, y
				1, 1,                                  // gridwidth, gridheight
				GridBagConstraints.NONE,
				GridBagConstraints.CENTER,
				0.0, 0.0,                               // weightx, weighty
				0,
				2,
				0,
				2);                   // top, left, bottom, right
			GridBagConstrainer.constrain(this,
				this.plus180Label,
				GridBagConstraints.RELATIVE, 0,         // x, y
				1, 1,                                  // gridwidth, gridheight
				GridBagConstraints.NONE,
				GridBagConstraints.WEST,
				0.0, 0.0,                               // weightx, weighty
				1,
				1,
				1,
				1);                   // top, left, bottom, right
			GridBagConstrainer.constrain(this,
				new JPanel(),
				GridBagConstraints.RELATIVE, 0,         // x, y
				1, 1,                                  // gridwidth, gridheight
				GridBagConstraints.BOTH,
				GridBagConstraints.CENTER,
				1.0, 1.0,                               // weightx, weighty
				1,
				1,
				1,
				1);                   // top, left, bottom, right

		} // constructor


		/**
		 * Sets whether this component is enabled.
		 */
		@Override
		public void setEnabled(final boolean enabled)
		{
			// super.setEnabled is not called, so only the buttons and icons change state and the
			// panel's own isEnabled() keeps its previous value.
			this.minus90Button.setEnabled(enabled);
			this.plus90Button.setEnabled(enabled);
			this.plus180Button.setEnabled(enabled);

			this.minus90Label.setEnabled(enabled);
			this.plus90Label.setEnabled(enabled);
			this.plus180Label.setEnabled(enabled);
		} // setEnabled()


		/**
		 * Return the RotationAngle selected by the user.
		 *
		 * @return The rotation angle.
		 */
		public RotationAngle getRotation()
		{
			// Every call saves the current choice under the node. A panel later built with the same
			// node name then starts on this angle.
			final Preferences node = Preferences.userRoot().node(this.preferencesNodeName);
			// Returned only if no button is selected.
			RotationAngle whichAngle = RotationAngle.DEFAULT_ROTATION_ANGLE;

			if (this.minus90Button.isSelected())
				whichAngle = RotationAngle.MINUS_90;
			else if (this.plus90Button.isSelected())
				whichAngle = RotationAngle.PLUS_90;
			else if (this.plus180Button.isSelected())
				whichAngle = RotationAngle.PLUS_180;

			RotationAngle.savePreferredRotationAngle(node, whichAngle);
			return whichAngle;
		} // getRotation()

	} // class RotationPanel

} // enum RotationAngle

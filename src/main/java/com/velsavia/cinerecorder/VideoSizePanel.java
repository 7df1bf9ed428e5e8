/*
 * Builds a Swing panel where the user picks a 3D display size for recording: four preset radio
 * buttons, a Custom radio button with width and height spinners, and a Set Size button, all laid
 * out in one grid row. The constructor reads the last chosen size and custom dimensions from user
 * preferences and selects the matching radio button. RadioSizeListener shows the spinners only
 * while Custom is selected and repacks the dialog. ApplySizeListener calls getSelectedSize and
 * resizes the display canvas, and getSelectedSize writes the choice back to the same preferences
 * node.
 */
package com.velsavia.cinerecorder;

import com.velsavia.geom3d.ImageDisplayFrame3D;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

/**
 * A GUI panel to choose the 3D image display size, for video recording.
 */
class VideoSizePanel extends JPanel
{
	private final VideoRecorderDialog window;
	private final ImageDisplayFrame3D display;

	/**
	 * Each preset button's text is a VideoSize label, and the constructor passes that text back to
	 * VideoSize.findByLabel to build its tooltip, so the text must keep matching the label.
	 */
	private final JRadioButton
		preset1Radio = new JRadioButton(VideoSize.SIZE_240P.label),
		preset2Radio = new JRadioButton(VideoSize.SIZE_360P.label),
		preset3Radio = new JRadioButton(VideoSize.SIZE_480P.label),
		preset4Radio = new JRadioButton(VideoSize.SIZE_720P.label);
	/**
	 * Package-visible so that RadioSizeListener can check whether Custom is selected.
	 */
	final JRadioButton customRadio = new JRadioButton("Custom");
	/**
	 * Used only by the tooltip and listener loop in the constructor, so every button, Custom
	 * included, gets the shared RadioSizeListener.
	 */
	private final JRadioButton[] radios = new JRadioButton[]
	{
		this.preset1Radio,
		this.preset2Radio,
		this.preset3Radio,
		this.preset4Radio,
		this.customRadio,
	};

	/**
	 * Package-visible so that RadioSizeListener can show or hide the spinners.
	 */
	final JSpinner widthSpinner;
	final JSpinner heightSpinner;

	final JLabel widthLabel = new JLabel("w=");
	final JLabel heightLabel = new JLabel("h=");

	private final JButton setSizeButton = new JButton("Set Size");

	/**
	 * The constructor retrieves the display size from Java preferences.
	 *
	 * @param window  the VideoRecorderDialog which contains us.
	 * @param display the 3D display to be resized.
	 */
	VideoSizePanel(final VideoRecorderDialog window, final ImageDisplayFrame3D display)
	{
		super();

		// add the radio button group for the preset sizes
		final ButtonGroup sizeButtonGroup = new ButtonGroup();
		// The group allows only one selected button at a time, which lets getSelectedSize test the
		// buttons one after another.
		sizeButtonGroup.add(this.preset1Radio);
		sizeButtonGroup.add(this.preset2Radio);
		sizeButtonGroup.add(this.preset3Radio);
		sizeButtonGroup.add(this.preset4Radio);
		sizeButtonGroup.add(this.customRadio);

		this.window = window;
		this.display = display;

		this.setBorder(new TitledBorder("Set video size"));

		this.setSizeButton.setMargin(ComponentUtils.NULL_INSETS);

		// getSelectedSize writes to this same node path, so a size applied in one session comes
		// back here in the next.
		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/recorder");
		// When nothing has been saved yet, the custom fields start at 854 by 480.
		int width = prefs.getInt("videoWidth", 854);
		int height = prefs.getInt("videoHeight", 480);
		// A SpinnerNumberModel needs its initial value inside its range, here 426 to 2560 for
		// width and 240 to 1440 for height, or its constructor throws.
		this.widthSpinner = new JSpinner(new SpinnerNumberModel(width,
			426, 2560, 1));
		this.heightSpinner = new JSpinner(new SpinnerNumberModel(height,
			240, 1440, 1));
		final VideoSize prefVideoSize = VideoSize.findByLabel(
			prefs.get("videoSize", VideoSize.DEFAULT_SIZE.label));

		// make w & h by default invisible - only shown for custom dimensions
		this.widthSpinner.setVisible(false);
		this.heightSpinner.setVisible(false);
		this.widthLabel.setVisible(false);
		this.heightLabel.setVisible(false);

		// turn on the correct buttons
		if (prefVideoSize.label.equalsIgnoreCase(VideoSize.SIZE_240P.label))
		{
			this.preset1Radio.setSelected(true);
		}
		else if (prefVideoSize.label.equalsIgnoreCase(VideoSize.SIZE_360P.label))
		{
			this.preset2Radio.setSelected(true);
		}
		else if (prefVideoSize.label.equalsIgnoreCase(VideoSize.SIZE_480P.label))
		{
			this.preset3Radio.setSelected(true);
		}
		else if (prefVideoSize.label.equalsIgnoreCase(VideoSize.SIZE_720P.label))
		{
			this.preset4Radio.setSelected(true);
		}
		else
		{
			// Labels are compared case-insensitively, and any stored label that matches no preset
			// falls through to Custom, which also shows the width and height fields.
			this.customRadio.setSelected(true);
			// make width & height visible
			this.widthSpinner.setVisible(true);
			this.heightSpinner.setVisible(true);
			this.widthLabel.setVisible(true);
			this.heightLabel.setVisible(true);
		}

		// add the listeners to the radio buttons
		RadioSizeListener radioListener = new RadioSizeListener(this, window);
		for (JRadioButton radio : this.radios)
		{
			VideoSize videoSize = VideoSize.findByLabel(radio.getText());
			// The leading html tag makes the entity render as a multiplication sign, and the
			// Custom button gets the text "(Custom size)" instead of dimensions.
			radio.setToolTipText("<html>Set the display size to " + videoSize.label +
				(videoSize.label.equalsIgnoreCase("Custom") ? " (Custom size)" :
					" (" + videoSize.width + "&times;" + videoSize.height + ")"));
			radio.addActionListener(radioListener);
		}

		this.widthSpinner.setToolTipText("<html>The display width for custom display size<br>(minimum: 426; maximum: 2560)");
		this.heightSpinner.setToolTipText("<html>The display height for custom display size<br>(minimum: 240; maximum: 1440)");
		this.setSizeButton.setToolTipText("Set the display size for video recording");

		// layout the various components
		this.setLayout(new GridBagLayout());
		// All components share row 0, and RELATIVE for x places each one after the one before,
		// left-aligned with a small left inset.
		GridBagConstrainer.constrain(this, this.preset1Radio,
			0, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(this, this.preset2Radio,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(this, this.preset3Radio,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(this, this.preset4Radio,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(this, this.customRadio,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(this, this.widthLabel,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 0);
		GridBagConstrainer.constrain(this, this.widthSpinner,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 0);
		GridBagConstrainer.constrain(this, this.heightLabel,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 5, 0, 0);
		GridBagConstrainer.constrain(this, this.heightSpinner,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 2, 0, 0);
		// The filler is the only component with horizontal weight, so it takes all extra width and
		// pushes the Set Size button to the right end.
		GridBagConstrainer.constrain(this, new JPanel(),           // filler
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(this, this.setSizeButton,
			GridBagConstraints.RELATIVE, 0, 1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.WEST,
			0.0, 0.0,
			0, 0, 0, 0);

		this.setSizeButton.addActionListener(new ApplySizeListener(this, display));
	}

	/**
	 * Get the VideoSize that is selected.
	 *
	 * @return the selected VideoSize.
	 */
	final VideoSize getSelectedSize()
	{
		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/recorder");
		VideoSize retVal = VideoSize.DEFAULT_SIZE;
		if (this.preset1Radio.isSelected())
			retVal = VideoSize.SIZE_240P;
		if (this.preset2Radio.isSelected())
			retVal = VideoSize.SIZE_360P;
		if (this.preset3Radio.isSelected())
			retVal = VideoSize.SIZE_480P;
		if (this.preset4Radio.isSelected())
			retVal = VideoSize.SIZE_720P;
		// Only the Custom case saves width and height, so picking a preset leaves the stored
		// custom dimensions unchanged; the spinner values are cast to Integer because the models
		// were built from int values.
		if (this.customRadio.isSelected())
		{
			retVal = new VideoSize((Integer) this.widthSpinner.getValue(),
				(Integer) this.heightSpinner.getValue());
			prefs.putInt("videoWidth", retVal.width);
			prefs.putInt("videoHeight", retVal.height);
		}

		// save the size in preferences
		prefs.put("videoSize", retVal.label);

		// The label saved just before this line is what the constructor matches on to select the
		// same button next time.
		return retVal;
	}
}

package com.velsavia.cinerecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the display size radio buttons.
 */
class RadioSizeListener implements ActionListener
{
	final VideoRecorderDialog window;
	final VideoSizePanel panel;

	/**
	 * Constructor.
	 *
	 * @param panel  the VideoSizePanel to which we listen.
	 * @param window the VideoRecorderDialog which contains the VideoSizePanel.
	 */
	RadioSizeListener(final VideoSizePanel panel, final VideoRecorderDialog window)
	{
		this.panel = panel;
		this.window = window;
	}

	/**
	 * Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// width and height boxes only show up for custom sizes
		this.panel.widthSpinner.setVisible(this.panel.customRadio.isSelected());
		this.panel.heightSpinner.setVisible(this.panel.customRadio.isSelected());
		this.panel.widthLabel.setVisible(this.panel.customRadio.isSelected());
		this.panel.heightLabel.setVisible(this.panel.customRadio.isSelected());
		// Re-packs the dialog so it grows or shrinks as the spinners appear or vanish.
		this.window.pack();
	}
}

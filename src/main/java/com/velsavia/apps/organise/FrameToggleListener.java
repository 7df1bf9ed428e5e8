package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A listener class for toggle buttons that toggles the visibility of a subpanel.
 */
final class FrameToggleListener
	implements ActionListener
{
	private final JPanel panel;
	final ImageResamplerFrame resampleFrame;

	/**
	 * Creates the listener for a checkbox that toggles the visibility of
	 * a subpanel.
	 *
	 * @param resampleFrame the frame for which to toggle a panel.
	 * @param panel    the subpanel to toggle.
	 */
	public FrameToggleListener(ImageResamplerFrame resampleFrame, JPanel panel)
	{
		this.resampleFrame = resampleFrame;
		this.panel = panel;
	}

	/**
	 * Toggle the visibility of the subpanel and pack the resampling frame.
	 *
	 * @param event the ActionEvent that caused us to call this listener.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Visibility follows the checkbox's selected state, so the event source must be a
		// JCheckBox.
		panel.setVisible(((JCheckBox) event.getSource()).isSelected());
		// The frame is repacked so its size follows the panel being shown or hidden.
		resampleFrame.pack();
	}
}

package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * A listener class for toggle buttons that toggles the visibility of a subpanel.
 */
final class PanelToggleListener implements ActionListener
{
	private final JPanel panel;
	private final JFrame frame;

	/**
	 * Creates the listener for a checkbox that toggles the visibility of
	 * a subpanel.
	 *
	 * @param panel the subpanel to toggle.
	 * @param frame the parent JFrame, used to call pack() after resizing.
	 */
	public PanelToggleListener(JPanel panel, JFrame frame)
	{
		this.panel = panel;
		this.frame = frame;
	}

	/**
	 * Toggle the visibility of the subpanel and pack the frame.
	 *
	 * @param event the ActionEvent that caused us to call this listener.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Visibility follows the checkbox state rather than flipping the panel's current state, so
		// the event source must be a JCheckBox.
		panel.setVisible(((JCheckBox) event.getSource()).isSelected());
		// A null frame is allowed; in that case the panel changes without the frame being resized.
		if (this.frame != null)
			frame.pack();
	}

}

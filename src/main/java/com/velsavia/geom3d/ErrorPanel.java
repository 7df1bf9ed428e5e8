package com.velsavia.geom3d;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A panel that shows an error message in place of the 3-D display, when 3-D graphics cannot be used.
 */
@SuppressWarnings("serial")
class ErrorPanel extends JPanel
{
	/**
	 * Constructs a panel showing a message.
	 *
	 * @param message the error message.
	 */
	ErrorPanel(final String message)
	{
		super(new BorderLayout());
		this.setBackground(Color.BLACK);
		final JLabel label = new JLabel("<html><center>" + (message == null ? "3-D display is not available" : message)
		                                + "</center></html>", SwingConstants.CENTER);
		label.setForeground(Color.WHITE);
		this.add(label, BorderLayout.CENTER);
	}
}

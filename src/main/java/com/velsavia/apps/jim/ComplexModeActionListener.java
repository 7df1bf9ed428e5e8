package com.velsavia.apps.jim;

import com.velsavia.image.ComplexMode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the choice of a complex mode in the View menu of an image display frame, and sets
 * the frame's complex mode to it.
 */
final class ComplexModeActionListener implements ActionListener
{
	/**
	 * The frame whose complex mode is set.
	 */
	private final ImageDisplayFrame frame;

	/**
	 * The complex mode of the menu item.
	 */
	private final ComplexMode mode;

	/**
	 * Constructor.
	 *
	 * @param frame the frame whose complex mode is set.
	 * @param mode  the complex mode of the menu item.
	 */
	ComplexModeActionListener(final ImageDisplayFrame frame, final ComplexMode mode)
	{
		this.frame = frame;
		this.mode = mode;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.frame.setComplexMode(this.mode);
	}
} // class ComplexModeActionListener

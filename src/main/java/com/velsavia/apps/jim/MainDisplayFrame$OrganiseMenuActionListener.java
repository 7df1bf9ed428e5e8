/*
 * Sends each action from the organise menu to the frame method that opens the matching tool. The
 * choice is made by an exact, case-sensitive match on the action command string.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for actions in the organise menu.
 */
final class OrganiseMenuActionListener implements ActionListener
{
	final MainDisplayFrame frame;

	OrganiseMenuActionListener(MainDisplayFrame frame)
	{
		this.frame = frame;
	}

	public void actionPerformed(ActionEvent ev)
	{
		String cmd = ev.getActionCommand();
		// A command that matches none of these labels falls through every branch and does nothing.
		if (cmd.equals("Slice Extractor"))
			frame.showSliceExtractor();
		else if (cmd.equals("Image Concatenator"))
			frame.showConcatenator();
		else if (cmd.equals("Image Interleaver"))
			frame.showInterleaver();
		else if (cmd.equals("Image Dimensionality Changer"))
			frame.showDimensionalityChanger();
		else if (cmd.equals("De-Mosaic"))
			frame.showDeMosaic();
		else if (cmd.equals("To RGB"))
			frame.showRgbConverter();
		else if (cmd.equals("To Complex"))
			frame.showComplexConverter();
		else if (cmd.equals("Image Resampler"))
			frame.showResampler();
		else if (cmd.equals("Multi-Planar Reconstruction"))
			frame.showMpr();
	}
}

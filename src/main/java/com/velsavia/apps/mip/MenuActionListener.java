/*
 * Dispatches File menu choices to the frame by matching each event's action command text against
 * the menu item labels.
 */
package com.velsavia.apps.mip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for menu actions for the MIP frame.
 */
final class MenuActionListener implements ActionListener
{
	final MipFrame frame;

	MenuActionListener(MipFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		// The items set no action command, so Swing supplies their label text; renaming a label
		// without updating these strings leaves that item doing nothing.
		if (command.equals("Load ..."))
		{
			this.frame.chooseImageFile();
		}
		else if (command.equals("Unload"))
		{
			this.frame.unloadImage();
		}
		else if (command.equals("Save As ..."))
		{
			this.frame.saveImage();
		}
		else if (command.equals("Export Movie ..."))
		{
			this.frame.showOptionsDialog();
		}
	} // actionPerformed()
} // class MenuActionListener

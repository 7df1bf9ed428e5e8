package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Move Up button of the time point editor: moves the selected time point up the list.
 */
class MoveUpListener implements ActionListener
{
	private final TimePointEditor owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner the time point editor.
	 */
	MoveUpListener(final TimePointEditor owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		this.owner.moveUp();
	}
}

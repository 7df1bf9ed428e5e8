package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Add button of the time point editor: adds the time point entered.
 */
class AddListener implements ActionListener
{
	private final TimePointEditor owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner the time point editor.
	 */
	AddListener(final TimePointEditor owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		this.owner.addTimePoint();
	}
}

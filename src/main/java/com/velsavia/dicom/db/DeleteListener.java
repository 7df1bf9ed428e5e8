package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Delete button of the time point editor: deletes the selected time point.
 */
class DeleteListener implements ActionListener
{
	private final TimePointEditor owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner the time point editor.
	 */
	DeleteListener(final TimePointEditor owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		this.owner.deleteSelected();
	}
}

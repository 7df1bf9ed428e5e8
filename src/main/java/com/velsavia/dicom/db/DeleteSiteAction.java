package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Delete button of the trial site dialog: deletes the selected sites.
 */
class DeleteSiteAction implements ActionListener
{
	private final TrialSiteEditDialog owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner the trial site dialog.
	 */
	DeleteSiteAction(final TrialSiteEditDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		this.owner.deleteSelected();
	}
}

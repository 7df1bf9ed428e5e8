package com.velsavia.dicom.db;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Enables the Delete button of the trial site dialog when a site is selected.
 */
class SiteSelectionListener implements ListSelectionListener
{
	private final TrialSiteEditDialog owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner the trial site dialog.
	 */
	SiteSelectionListener(final TrialSiteEditDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void valueChanged(final ListSelectionEvent ev)
	{
		this.owner.deleteButton.setEnabled(!this.owner.siteList.isSelectionEmpty());
	}
}

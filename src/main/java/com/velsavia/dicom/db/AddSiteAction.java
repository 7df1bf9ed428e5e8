package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Add button of the trial site dialog: adds the site entered.
 */
class AddSiteAction implements ActionListener
{
	private final TrialSiteEditDialog owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner the trial site dialog.
	 */
	AddSiteAction(final TrialSiteEditDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		this.owner.addSite();
	}
}

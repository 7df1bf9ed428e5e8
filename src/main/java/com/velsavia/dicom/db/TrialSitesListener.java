package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

/**
 * Listens to the Manage trial sites menu item.
 */
class TrialSitesListener implements ActionListener
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 */
	TrialSitesListener(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		try
		{
			ClinicalTrialTable.manageTrialSites(this.frame);
		}
		catch (InstantiationException e)
		{
			this.frame.showError(e.getMessage());
		}
		catch (SQLException e)
		{
			this.frame.showError(e.getMessage());
		}
	}
}

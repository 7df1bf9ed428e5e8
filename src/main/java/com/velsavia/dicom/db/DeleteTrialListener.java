package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

/**
 * Listens to the Delete trial menu item: shows the clinical trials dialog for deleting.
 */
class DeleteTrialListener implements ActionListener
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 */
	DeleteTrialListener(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		try
		{
			ClinicalTrialTable.deleteTrials(this.frame);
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

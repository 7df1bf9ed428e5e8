package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

/**
 * Listens to the Delete sponsor menu item: shows the dialog for deleting trial Sponsors.
 */
class DeleteSponsorListener implements ActionListener
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 */
	DeleteSponsorListener(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		try
		{
			SponsorTable.showDeleteDialog(this.frame);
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

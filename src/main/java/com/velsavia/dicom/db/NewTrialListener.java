package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

/**
 * Listens to the New trial menu item: shows the frame for entering a new clinical trial.
 */
class NewTrialListener implements ActionListener
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 */
	NewTrialListener(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		try
		{
			ClinicalTrialTable.showTrialFrame(this.frame);
		}
		catch (SQLException e)
		{
			this.frame.showError(e.getMessage());
		}
	}
}

package com.velsavia.dicom.db;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * A worker thread to undelete all the deleted items in the database.
 */
class UndeleteAllWorker
	extends MonitorWorker
{
	DatabaseManagerFrame panel;

	/**
	 * Construct an UndeleteAllWorker.
	 */
	UndeleteAllWorker(final DatabaseManagerFrame panel)
		throws InvalidArgumentException, InstantiationException
	{
		super(panel, "Database Undelete");
		this.panel = panel;
		// Checked before the panel is disabled, so a failed construction leaves the panel enabled.
		if (this.panel.getDatabase() == null)
		  throw new InvalidArgumentException("database has not been set");

		// disable the database panel while the undeletion is in progress
		this.panel.setEnabled(false);
		this.panel.busyCursors();
	} // constructor

	/**
	 * Do an undelete-all action in the background.
	 */
	public ExitStatus doInBackground()
	{
		// Priority 4 is below Thread.NORM_PRIORITY (5), which keeps the event thread ahead of the
		// undeletion.
		Thread.currentThread().setPriority(4);

		try
		{
			this.indeterminateMonitor =
				new IndeterminateProgressMonitor(
					this.panel, "Undeletion in progress ...",
					"Database Undelete");
			DbManager theDatabase = this.panel.getDatabase();
			if (theDatabase == null)
			{
				this.errorMessage = "database is not running";
				return ExitStatus.DATABASE_ERROR;
			}
			
			// Verbose output is off in the GUI.
			theDatabase.undeleteAll(this.panel, false);
		}
		catch (InstantiationException ie)
		{
			this.errorMessage = ie.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}

		return ExitStatus.NORMAL;

	} // public ExitStatus doInBackground()

	/**
	 * Re-enable the panel when the worker has finished.
	 */
	public void done()
	{
		// Undoes the constructor's disabling whatever the outcome, before any error is shown.
		this.panel.setEnabled(true);
		this.panel.readyCursors();
		super.done();
		if (this.errorMessage != null)
		{
			panel.showError(this.errorMessage);
			panel.showStatus(this.errorMessage);
		}
		else
			panel.showStatus("undeletion complete");
	} // public void done()

} // UndeleteAllWorker class

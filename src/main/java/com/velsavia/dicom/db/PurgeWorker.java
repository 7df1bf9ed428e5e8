package com.velsavia.dicom.db;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

/**
 * A worker thread to do a purge.
 */
class PurgeWorker
	extends MonitorWorker
{
	DatabaseManagerFrame panel;
	private final  boolean deleteImages;

	/**
	 * Construct a PurgeWorker.
	 */
	PurgeWorker(final DatabaseManagerFrame panel,
			    final boolean deleteImages)
		throws InvalidArgumentException, InstantiationException
	{
		super(panel, "Database Purge");
		this.panel = panel;
		this.deleteImages = deleteImages;
		// Checked before the panel is disabled, so a failed construction leaves the panel enabled.
		if (this.panel.getDatabase() == null)
		  throw new InvalidArgumentException("database has not been set");

		// disable the database panel while the purge is in progress
		this.panel.setEnabled(false);
		this.panel.busyCursors();
	} // constructor

	/**
	 * Do a Purge action in the background.
	 */
	public ExitStatus doInBackground()
	{
		// Priority 4 is below Thread.NORM_PRIORITY (5), which keeps the event thread ahead of the
		// purge.
		Thread.currentThread().setPriority(4);

		try
		{
			this.indeterminateMonitor =
				new IndeterminateProgressMonitor(
					this.panel, "Purge in progress ...",
					"Database Purge");
			DbManager theDatabase = this.panel.getDatabase();
			if (theDatabase == null)
			{
				this.errorMessage = "database is not running";
				return ExitStatus.DATABASE_ERROR;
			}
			
			// Passes this worker as the monitor, through which a cancel arrives as
			// CancelledException. Verbose output is off in the GUI.
			theDatabase.purge(this.panel, this.deleteImages, this, false);
		}
		catch (InstantiationException ie)
		{
			this.errorMessage = ie.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (CancelledException e)
		{
			this.errorMessage = "cancelled - database may be inconsistent";
			return ExitStatus.CANCELLED_BY_USER;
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
			panel.showStatus("purge complete");
	} // public void done()

} // PurgeWorker class

package com.velsavia.dicom.db;

import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;

/**
 * The MonitorWorker class which carries out importing of objects into a database.
 */
class DatabaseImportWorker extends MonitorWorker
{
    /**
     * The database browser.
     */
    DatabaseManagerFrame browser;
    /**
     * The whole array is handed to importFiles in a single call.
     */
    private final File files[];

    /**
     * Constructor.
     *
     * @param browser   the frame that we will report exceptions to.
     * @param files     the files to import into the database.
     * @throws InvalidArgumentException If the database has not been set.
     */
    DatabaseImportWorker(final DatabaseManagerFrame browser, final File files[])
            throws InvalidArgumentException, InstantiationException
    {
        super(browser, "Database Import");
        this.browser = browser;
        this.files = files;
        // Tested before the frame is disabled, so a thrown exception leaves the frame usable.
        if (this.browser.getDatabase() == null)
            throw new InvalidArgumentException("database has not been set");
        // The frame stays disabled with busy cursors until done() runs.
        this.browser.setEnabled(false);
        this.browser.busyCursors();
    }


    public ExitStatus doInBackground()
    {
        // One step below normal priority for the import thread.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        try
        {
            // get a progress monitor so that the user knows what's going on:
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.browser,
                                                                         "Import in progress ...", "Database Import");
            // Re-read because the database may have stopped since construction. Without a
            // database, no files are imported.
            DbManager database = this.browser.getDatabase();
            if (database == null)
            {
                this.errorMessage = "database is not running";
                return ExitStatus.DATABASE_ERROR;
            }
            // the database is running, carry on . . .
            database.importFiles(this.browser, this.files, this, false); // do the import
        }
        catch (InstantiationException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (IOException e)
        {
            this.errorMessage = e.getMessage();
            // I/O failures during import are reported with IO_ERROR and the exception's message.
            return ExitStatus.IO_ERROR;
        }
        catch (CancelledException e)
        {
            // A cancel sets no error message, so done() shows no dialog.
            return ExitStatus.CANCELLED_BY_USER;
        }

        return ExitStatus.NORMAL;
    }


    public void done()
    {
        this.browser.setEnabled(true);
        this.browser.readyCursors();

        super.done();

        if (this.errorMessage != null)
        {
            this.browser.showError(this.errorMessage);
            this.browser.showStatus(this.errorMessage);
        }
        else if (!this.isCancelled())
        {
            this.browser.showStatus("import complete");
        }
    }


}

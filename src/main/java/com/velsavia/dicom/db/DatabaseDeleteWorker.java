package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.platform.ExitStatus;
import com.velsavia.dicomdir.DicomRecord;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.List;

/**
 * The MonitorWorker class which carries out the deletion or undeletion of a DICOM object in a database.
 */
class DatabaseDeleteWorker extends MonitorWorker
{
    /**
     * The database browser.
     */
    DatabaseManagerFrame browser;
    /**
     * The list may mix SeriesInfo and PatientRecord items. Any other record type stops the whole
     * batch.
     */
    private final List<? extends DicomRecord> items;
    /**
     * true deletes and false undeletes. The flag also picks the progress text and the final status
     * message.
     */
    private final boolean delete;

    /**
     * Constructor, which sets everything up.
     *
     * @param browser   the frame that we will report any errors to.
     * @param items     the list of items to delete or undelete.
     * @param delete    true for delete, false for undelete.
     * @throws InvalidArgumentException If the database has not been set.
     */
    DatabaseDeleteWorker(final DatabaseManagerFrame browser,
                         final List<? extends DicomRecord> items,
                         final boolean delete)
            throws InvalidArgumentException, InstantiationException
    {
        super(browser, "Database Delete");
        this.browser = browser;
        this.items = items;
        this.delete = delete;
        // The check is made before the frame is disabled, so a failed construction leaves it
        // enabled.
        if (this.browser.getDatabase() == null)
            throw new InvalidArgumentException("database has not been set");
        // The frame remains disabled until done() re-enables it.
        this.browser.setEnabled(false);
        this.browser.busyCursors();
    }


    public ExitStatus doInBackground()
    {
        // Lowered one step below normal priority for this background job.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        try
        {
            // get a progress monitor so that the user knows what's going on:
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.browser,
                                                                         (this.delete ? "Deletion" : "Undeletion") + " in progress ...", "Database Delete");
            DbManager database = this.browser.getDatabase();
            // The database is fetched again, since it may have stopped after construction.
            if (database == null)
            {
                this.errorMessage = "database is not running";
                return ExitStatus.DATABASE_ERROR;
            }
            // the database is running, carry on . . .

            // create a metadata object to convert the items into:
            List<DCMObject> itemsToDelete = new LinkedList<DCMObject>();

            // convert the items to delete into metadata objects:
            for (DicomRecord item : this.items)
            {
                DCMObject metadataObject = new DCMObject();
                DicomElement studyIEnt;
                // SeriesInfo is tested first, so a record that is both types is keyed by Series
                // Instance UID (0020,000E), not by study UID.
                if (item instanceof SeriesInfo)
                {
                    studyIEnt = new DicomElement(DicomTag.TAG_0020_000E, ((SeriesInfo) item).getSeriesUID());
                }
                else if (item instanceof PatientRecord)
                {
                    studyIEnt = new DicomElement(DicomTag.TAG_0020_000D, ((PatientRecord) item).getStudyInstanceUid());
                }
                else
                {
                    // This returns before deleteOrUndelete is called, so items earlier in the list
                    // are not changed either.
                    this.errorMessage = "cannot modify " + item;
                    return ExitStatus.DATABASE_ERROR;
                }
                metadataObject.replaceElement(studyIEnt);

                // add the metadata object to the list to process:
                itemsToDelete.add(metadataObject);
            }


            // do the delete:
            if (itemsToDelete.size() > 0)
                database.deleteOrUndelete(itemsToDelete, this.browser, this, this.delete);
        }
        catch (InstantiationException e)
        {
            // Only these three exceptions are mapped to exit statuses. Any other exception leaves
            // doInBackground.
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (CancelledException e)
        {
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (com.velsavia.dicom.AbstractDicomException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.DICOM_FORMAT_ERROR;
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
            // The success text follows the delete flag given at construction.
            if (this.delete)
                this.browser.showStatus("deletion complete");
            else
                this.browser.showStatus("undeletion complete");
        }
    }


}

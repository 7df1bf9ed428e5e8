package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.platform.ExitStatus;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.List;

/**
 * The MonitorWorker class which carries out the assignment of a clinical trial site.
 */
class TrialSiteAssignWorker extends MonitorWorker
{
    /**
     * The database browser.
     */
    DatabaseManagerFrame browser;
    /**
     * The site is applied to every patient in the list and passed unchanged to the database call.
     */
    private final TrialSite site;
    private final List<PatientRecord> patients;


    /**
     * Constructor, which sets everything up.
     *
     * @param browser   the frame that we will report any errors to.
     * @param patients  the list of patients to assign.
     * @param site      the clinical trial site to assign.
     * @throws InvalidArgumentException If the database has not been set.
     */
    TrialSiteAssignWorker(final DatabaseManagerFrame browser,
                          final List<PatientRecord> patients,
                          final TrialSite site)
            throws InvalidArgumentException, InstantiationException
    {
        super(browser, "Trial Site Assignment");
        this.browser = browser;
        this.patients = patients;
        this.site = site;
        // This check comes before the frame is disabled, so a worker that fails to construct
        // leaves the frame usable.
        if (this.browser.getDatabase() == null)
            throw new InvalidArgumentException("database has not been set");
        // The frame stays disabled, with busy cursors, until done() restores it.
        this.browser.setEnabled(false);
        this.browser.busyCursors();
    }


    public ExitStatus doInBackground()
    {

        // Runs one step below normal priority, so this batch job gives way to threads at normal
        // priority.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        try
        {
            // get a progress monitor so that the user knows what's going on:
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.browser,
                                                                         "Trial site assignment in progress ...",
                                                                         "Trial site Assignment");
            DbManager database = this.browser.getDatabase();
            // The database is fetched again because it may have gone away since construction.
            // done() still re-enables the frame on this path.
            if (database == null)
            {
                this.errorMessage = "database is not running";
                return ExitStatus.DATABASE_ERROR;
            }
            // the database is running, carry on . . .

            // create a metadata object to convert the patients into:
            List<DCMObject> patientObjectsToAssign = new LinkedList<DCMObject>();

            // convert the patients to assign into metadata objects:
            for (PatientRecord patient : this.patients)
            {
                // Each patient becomes an object holding only its Study Instance UID (0020,000D),
                // so the site is assigned by study. An empty patient list makes no database call
                // and ends NORMAL.
                DCMObject metadataObject = new DCMObject();
                DicomElement studyIEnt = new DicomElement(DicomTag.TAG_0020_000D, patient.getStudyInstanceUid());
                metadataObject.replaceElement(studyIEnt);

                // add the metadata object to the list to process:
                patientObjectsToAssign.add(metadataObject);
            }

            // do the assignment:
            if (patientObjectsToAssign.size() > 0)
                database.assignTrialSite(patientObjectsToAssign, this.browser, this, this.site);
        }
        catch (CancelledException e)
        {
            // No error message is set on cancel, so done() shows no error dialog.
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (InstantiationException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (com.velsavia.dicom.DicomException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.DICOM_FORMAT_ERROR;
        }
        catch (Exception e)
        {
            // Every other exception, including runtime ones, becomes INTERNAL_ERROR with its
            // message.
            this.errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }

        return ExitStatus.NORMAL;
    }


    public void done()
    {
        this.browser.setEnabled(true);
        this.browser.readyCursors();

        super.done();

        // A message set in doInBackground is shown both as a dialog and in the status line.
        if (this.errorMessage != null)
        {
            this.browser.showError(this.errorMessage);
            this.browser.showStatus(this.errorMessage);
        }
        else if (!this.isCancelled())
        {
            this.browser.showStatus("clinical trial site assigned");
        }
    }


}

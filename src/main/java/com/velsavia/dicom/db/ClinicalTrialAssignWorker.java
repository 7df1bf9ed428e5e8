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
 * The MonitorWorker class which carries out clinical trial assignment.
 */
class ClinicalTrialAssignWorker extends MonitorWorker
{
    /**
     * The database browser.
     */
    DatabaseManagerFrame browser;
    
    /**
     * The trial is applied to every patient in the list and passed unchanged to
     * assignClinicalTrial.
     */
    private final ClinicalTrial trial;
    private final List<PatientRecord> patients;

    /**
     * Constructor, which sets everything up.
     *
     * @param browser   the frame that we will report any errors to.
     * @param patients  the list of patients to assign.
     * @param trial     the clinical trial to assign.
     * @throws InvalidArgumentException If the database has not been set.
     */
    ClinicalTrialAssignWorker(final DatabaseManagerFrame browser,
                              final List<PatientRecord> patients,
                              final ClinicalTrial trial)
            throws InvalidArgumentException, InstantiationException
    {
        super(browser, "Clinical Trial Assignment");
        this.browser = browser;
        this.patients = patients;
        this.trial = trial;
        // The database is tested before the frame is disabled, so a thrown exception leaves the
        // frame enabled.
        if (this.browser.getDatabase() == null)
            throw new InvalidArgumentException("database has not been set");
        // The frame stays disabled and busy until done() runs.
        this.browser.setEnabled(false);
        this.browser.busyCursors();
    }


    public ExitStatus doInBackground()
    {

        // One step below normal priority, so interactive threads at normal priority are preferred.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

        try
        {
            // get a progress monitor so that the user knows what's going on:
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.browser,
                                                                         "Clinical trial assignment in progress ...",
                                                                         "Clinical Trial Assignment");
            DbManager database = this.browser.getDatabase();
            // The database is re-read because it can disappear between construction and this
            // background run.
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
                // Only the Study Instance UID (0020,000D) is copied, so the trial is assigned per
                // study. With no patients, no database call is made and the result is NORMAL.
                DCMObject metadataObject = new DCMObject();
                DicomElement studyIEnt = new DicomElement(DicomTag.TAG_0020_000D, patient.getStudyInstanceUid());
                metadataObject.replaceElement(studyIEnt);

                // add the metadata object to the list to process:
                patientObjectsToAssign.add(metadataObject);
            }

            // do the assignment:
            if (patientObjectsToAssign.size() > 0)
                database.assignClinicalTrial(patientObjectsToAssign, this.browser, this, this.trial);
        }
        catch (CancelledException e)
        {
            // errorMessage stays null on cancel, so no error dialog follows.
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
            // This catch-all turns any remaining exception into INTERNAL_ERROR.
            this.errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }

        return ExitStatus.NORMAL;
    }


    /**
     * Restores the frame first, then reports either the stored error or success.
     */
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
            this.browser.showStatus("clinical trial assigned");
        }
    }


}

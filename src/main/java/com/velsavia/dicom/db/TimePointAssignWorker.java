package com.velsavia.dicom.db;

import com.velsavia.dicom.DicomException;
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
 * A class to perform time point assignment to Studies in a MonitorWorker.
 *
 * @see com.velsavia.util.MonitorWorker
 */
class TimePointAssignWorker extends MonitorWorker
{
    DatabaseManagerFrame window;
    private final List<PatientRecord> timePoints; // Patient records to which the time point will be applied
    private final TimePoint callback;             // the time point to assign
    private final Integer trialKey;               // trial to which the time point belongs

    /**
     * Constructor for performing time point assignment to a list of Patients.
     *
     * @param window        window invoking this Worker.
     * @param timePoints    time points to be updated.
     * @param callback      the time point to assign.
     * @param trialKey      key of the clinical trial to which the time point belongs.
     *
     * @throws InvalidArgumentException if there is a problem with the arguments.
     */
    TimePointAssignWorker(final DatabaseManagerFrame window,
                          final List<PatientRecord> timePoints,
                          final TimePoint callback,
                          final Integer trialKey)
        throws InvalidArgumentException, InstantiationException
    {
        super(window, "Time Point Assignment");

        this.window = window;
        this.timePoints = timePoints;
        this.callback = callback;
        this.trialKey = trialKey;

        // This check runs before the window is disabled, so a failed construction leaves the
        // window usable.
        if (this.window.getDatabase() == null)
            throw new InvalidArgumentException("database has not been set");
        // The window stays disabled with busy cursors until done() restores it.
        this.window.setEnabled(false);
        this.window.busyCursors();
    }

    @Override
    public ExitStatus doInBackground()
    {
        // The worker runs just below normal priority so the event thread is favoured.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
        try
        {
            // keep the CancelledException and InstantiationException handlers below legal
            if (false)
                throw (CancelledException) null;
            if (false)
                throw (InstantiationException) null;

            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.window,
                                                                         "Time point assignment in progress ...",
                                                                         "Time Point Assignment");

            final DbManager dbManager = this.window.getDatabase();
            // The database is checked again when the worker runs. If it is missing, the worker
            // ends with DATABASE_ERROR and a message.
            if (dbManager == null)
            {
                this.errorMessage = "database is not running";
                return ExitStatus.DATABASE_ERROR;
            }
            
            // create a list of DCMObject which just contains the study instance UIDs of the records to be updated
            final List<DCMObject> updates = new LinkedList<DCMObject>();
            // Each record contributes only its study instance UID, and duplicates are not removed.
            for (PatientRecord timePoint : this.timePoints)
            {
                DCMObject dcmObj = new DCMObject();
                dcmObj.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, timePoint.getStudyInstanceUid()));
                updates.add(dcmObj);
            }
            
            // An empty list skips the database call, and the worker still reports NORMAL.
            if (updates.size() > 0)
                dbManager.assignTimePoint(updates, this.window, this, this.callback, this.trialKey);

            return ExitStatus.NORMAL;

        }
        catch (CancelledException e)
        {
            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (InstantiationException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.INTERNAL_ERROR;
        }
        catch (DicomException e)
        {
            this.errorMessage = e.getMessage();
            return ExitStatus.DICOM_FORMAT_ERROR;
        }
        catch (Exception e)
        {
            this.errorMessage = (e.getMessage() != null) ? e.getMessage() : e.toString();
            return ExitStatus.INTERNAL_ERROR;
        }
    }

    @Override
    public void done()
    {
        // The window is re-enabled before super.done(), so it is restored whatever the exit
        // status.
        this.window.setEnabled(true);
        this.window.readyCursors();

        super.done();

        // A non-null message means doInBackground failed. The message is shown both in a pop-up
        // and on the status line.
        if (this.errorMessage != null)
        {
            this.window.showError(this.errorMessage);
            this.window.showStatus(this.errorMessage);
        }
        else if (!this.isCancelled())
            this.window.showStatus("clinical trial time point assigned");
    }
}

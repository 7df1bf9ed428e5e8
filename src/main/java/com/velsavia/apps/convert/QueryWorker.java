package com.velsavia.apps.convert;

import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomValueException;
import com.velsavia.dicom.DicomException2;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DicomValueException;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.DicomSocket;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;

/**
 * A SwingWorker that sends a C-FIND query to a remote DICOM node.
 * <p>
 * If used with a PatientRecord, this worker sends a series-level query for the study described by the record.
 * <p>
 * If used without a PatientRecord, it sends a study-level query built from the values set in the frame.
 * <p>
 * An exception is thrown if the remote node has not been set or the query is invalid.
 */
class QueryWorker extends MonitorWorker
{
    /**
     * The frame from which the query originates.
     */
    QueryRetrieveFrame frame;

    /**
     * The DICOM elements which make up the query.
     */
    DCMObject query = new DCMObject();

    /**
     * Creates a study-level query from the values set in the frame.
     *
     * @param frame the frame from which the query originates.
     */
    QueryWorker(QueryRetrieveFrame frame)
            throws
            DicomException2,
            InvalidArgumentException,
            UnknownHostException
    {
        // The owner is passed to the superclass before any query building, so the worker is tied
        // to this frame even when the constructor goes on to throw.
        super(frame, "QueryRetrieve");
        try
        {
            this.frame = frame;
            String patientName = this.frame.searchPanel.getPatientName();
            String patientID = this.frame.searchPanel.getPatientId();
            String birthdate = this.frame.searchPanel.getBirthDate();
            PatientSex sex = null;
            String accession = this.frame.searchPanel.getAccessionNumber();
            String studyDate = this.frame.searchPanel.getStudyDate();
            String studyId = null;
            Uid studyInstanceUID = null;
            String institutionName = this.frame.searchPanel.getInstitutionName();
            String institutionalDepartmentName = this.frame.searchPanel.getInstitutionalDepartmentName();
            String stationName = this.frame.searchPanel.getStationName();
            // Only the search fields entered in the frame restrict the match. Sex, study ID and
            // study instance UID are passed as null, so in a C-FIND request they act as return
            // keys and are not used as filters.
            addQueryElements(this.query,
                             patientName,
                             patientID,
                             birthdate,
                             sex,
                             accession,
                             studyDate,
                             studyId,
                             studyInstanceUID,
                             institutionName,
                             institutionalDepartmentName,
                             stationName);
            // The remote node is checked only after the query has been built, so an invalid query
            // is reported ahead of a missing node.
            if (this.frame.getRemoteNode() == null)
                throw new InvalidArgumentException("remote node has not been set");
        }
        catch (DicomValueException doe)
        {
            // Both failure types are rewrapped as InvalidArgumentException with the cause kept, so
            // the caller handles one exception type for any bad query.
            throw new InvalidArgumentException("invalid query: " + doe.getMessage(), doe);
        }
        catch (ParseException pe)
        {
            throw new InvalidArgumentException("invalid query: " + pe.getMessage(), pe);
        }

        // give busy cursors to components of QRFrame
        this.frame.busyCursors();

    } // constructor

    /**
     * Creates a series-level query for the study described by a PatientRecord.
     *
     * @param frame         the frame from which the query originates.
     * @param patientRecord the PatientRecord to query on.
     *
     * @throws InvalidArgumentException if the remote node has not been set or the query is invalid.
     */
    QueryWorker(QueryRetrieveFrame frame,
                PatientRecord patientRecord)
            throws InvalidArgumentException, UnknownHostException
    {
        // This constructor catches only AbstractDicomException. Dates from the record are turned
        // into DICOM date strings by DicomDateTime.formatDate before use.
        super(frame, "QueryRetrieve");
        this.frame = frame;
        String patientName = patientRecord.getPatientName();
        String patientID = patientRecord.getPatientId();
        Date birthdate = patientRecord.getBirthDate();
        PatientSex sex = patientRecord.getSex();
        String accession = patientRecord.getAccessionNumber();
        Date studyDate = patientRecord.getStudyDateTime();
        String studyId = patientRecord.getStudyId();
        Uid studyInstanceUID = patientRecord.getStudyInstanceUid();
        String institutionName = patientRecord.getInstitution();
        String institutionalDepartmentName = patientRecord.getDepartment();
        String stationName = patientRecord.getStationName();
        // for moving, we also need to specify the AE title of the destination
        String dest = this.frame.searchPanel.getDestinationAE();

        try
        {
            // The common study-level elements are added first. The replaceElement calls below then
            // override the level and StudyInstanceUID that this call wrote. Reordering them would
            // leave a study-level query.
            addQueryElements(query,
                             patientName,
                             patientID,
                             DicomDateTime.formatDate(birthdate),
                             sex,
                             accession,
                             DicomDateTime.formatDate(studyDate),
                             studyId,
                             studyInstanceUID,
                             institutionName,
                             institutionalDepartmentName,
                             stationName);

            // set the query level to series
            this.query.replaceElement(new DicomElement(DicomTag.TAG_0008_0052,
                                                       "SERIES",
                                                       (DicomCharacterSet[]) null));

            // add the study instance UID
            this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, patientRecord.getStudyInstanceUid()));

            // add the series instance UID (set to null)
            this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_000E, (Uid) null));

            // add the series number (set to null)
            this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_0011,
                                                       (String) null,
                                                       (DicomCharacterSet[]) null));

            // add the RetrieveAETitle (set to null)
            this.query.replaceElement(new DicomElement(DicomTag.TAG_0008_0054,
                                                       (String) null,
                                                       (DicomCharacterSet[]) null));

            // add the modalities in study (set to null)
            this.query.replaceElement(new DicomElement(DicomTag.TAG_0008_0061,
                                                       (String) null,
                                                       (DicomCharacterSet[]) null));

            // add the SOP classes in study (set to null)
            this.query.replaceElement(new DicomElement(DicomTag.TAG_0008_0062,
                                                       (String) null,
                                                       (DicomCharacterSet[]) null));

            // add the SOP class UID (no value)
            this.query.addElement(new DicomElement(DicomTag.TAG_0008_0016, (String) null, (DicomCharacterSet[]) null));

            // Modify the number of Study Related Instances to be null
            this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_1208,
                                                       (String) null,
                                                       (DicomCharacterSet[]) null));

            // Add the destination
            this.query.addElement(new DicomElement(DicomTag.TAG_2100_0140,
                                                   dest,
                                                   (DicomCharacterSet[]) null));
        }
        catch (AbstractDicomException doe)
        {
            throw new InvalidArgumentException("invalid query: " + doe.getMessage(), doe);
        }
        // The cursors are set busy only after both the query and the remote node have been
        // accepted. If either check throws, the frame's cursors are left as they were.
        if (this.frame.getRemoteNode() == null)
            throw new InvalidArgumentException("remote node has not been set");

        // give busy cursors to components of QRFrame
        this.frame.busyCursors();

    } // constructor

    /**
     * Adds the elements to the query.  Note that some elements may be null.
     *
     * @param query                       the DCMObject to which the elements will be added.
     * @param patientName                 try to restrict the query by this patient's name (may be null).
     * @param patientID                   try to restrict the query by this patient ID (may be null).
     * @param birthdate                   try to restrict the query by this birthdate (may be null).
     * @param sex                         try to restrict the query by this patient's sex (may be null).
     * @param accession                   try to restrict the query by this Accession Number (may be null).
     * @param studyDate                   try to restrict the query by this study date (may be null).
     * @param studyId                     try to restrict the query by this study ID (may be null).
     * @param studyInstanceUID            try to restrict the query by this study instance UID (may be null).
     * @param institutionName             try to restrict the query by this Institution Name (may be null).
     * @param institutionalDepartmentName try to restrict the query by this Institutional Department Name (may be null).
     * @param stationName                 try to restrict the query by this Station Name (may be null).
     */
    private static void addQueryElements(final DCMObject query,
                                         final String patientName,
                                         final String patientID,
                                         final String birthdate,
                                         final PatientSex sex,
                                         final String accession,
                                         final String studyDate,
                                         final String studyId,
                                         final Uid studyInstanceUID,
                                         final String institutionName,
                                         final String institutionalDepartmentName,
                                         final String stationName)
            throws DicomValueException
    {
        // Each element is built from an in-memory value rather than decoded, so a
        // DicomException here is treated as an internal error, not as invalid user input.
        try
        {
            // The level is replaced rather than added, so calling this on a query that already
            // holds a level still leaves exactly one.
            query.replaceElement(new DicomElement(DicomTag.TAG_0008_0052,
                                                  "STUDY",
                                                  (DicomCharacterSet[]) null));

            // we can now request some matching
            query.addElement(new DicomElement(DicomTag.TAG_0010_0010,
                                              patientName,
                                              (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0010_0020, patientID, (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0010_0030, birthdate, (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0008_0050, accession, (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0008_0020, studyDate, (DicomCharacterSet[]) null));
            // ReferringPhysicianName never has a value, so it is always requested back from the
            // remote node.
            query.addElement(new DicomElement(DicomTag.TAG_0008_0090, (String) null, (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0020_0010, studyId, (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0020_000D, studyInstanceUID));
            // PatientSex is always present. With no sex given, an empty value makes it a return
            // key instead of a filter.
            if (sex != null)
                query.addElement(new DicomElement(DicomTag.TAG_0010_0040, sex.toString(), (DicomCharacterSet[]) null));
            else
                query.addElement(new DicomElement(DicomTag.TAG_0010_0040, "", (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0008_0080, institutionName, (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0008_1040,
                                              institutionalDepartmentName,
                                              (DicomCharacterSet[]) null));
            query.addElement(new DicomElement(DicomTag.TAG_0008_1010, stationName, (DicomCharacterSet[]) null));
        }
        catch (DicomException dde)
        {
            dde.printStackTrace();
            throw new InternalError(dde.getMessage());
        }

    } // addQueryElements(DCMObject)

    /**
     * Do the work of QueryWorker.
     */
    @Override
    public ExitStatus doInBackground()
    {
        // MIN_PRIORITY + 3 is 4, one below the normal priority of 5, so the Swing event thread
        // keeps precedence while the query runs.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 3);

        try
        {
            // The monitor is created before the socket, so it is already showing while the
            // association is opened and the C-FIND is carried out inside the DicomSocket
            // constructor.
            this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                                                                         "Query in progress ...",
                                                                         "DICOM Query");

            // Open a DicomSocket to the remote node, associate, and
            // send the DICOM C-FIND-RQ:
            final DicomSocket dicomSocket = new DicomSocket(this.frame.getRemoteNode(),
                                                            30000,
                                                            this.frame.getAeTitle(),
                                                            (String) null,
                                                            (Integer) null,
                                                            (File) null,
                                                            this.frame,
                                                            Uid.studyRootQrFind,
                                                            this.query,
                                                            (DicomNode) null,
                                                            this,
                                                            (PrintStream) null);

        }
        catch (AbstractDicomException doe)
        {
            // Any non-null errorMessage is what done() uses to tell failure from success, so every
            // failure path must set it.
            this.errorMessage = doe.getMessage();
            return ExitStatus.NON_SPECIFIC_ERROR;
        }
        catch (IOException ioe)
        {
            this.errorMessage = ioe.getMessage();
            return ExitStatus.IO_ERROR;
        }
        catch (OutOfMemoryError ome)
        {
            // This must stay ahead of the Throwable handler, which would otherwise catch the
            // OutOfMemoryError and report it as an internal error.
            this.errorMessage = "not enough memory - contact support for " +
                    "information about how to increase " +
                    "the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        }
        catch (Throwable t)
        {
            // Only unexpected throwables go to the error console. The handled failure types above
            // just set a message.
            ErrorConsole.report(t);

            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }

        // errorMessage stays null on this path, which is how done() recognises a successful query.
        return ExitStatus.NORMAL;

    } // doInBackground()

    /**
     * Do anything which is needed when the query is complete.
     */
    @Override
    public void done()
    {
        // "query complete" is shown even after a failure. On that path the error message replaces
        // it in the status line below.
        this.frame.showStatus("query complete");
        // This undoes the busyCursors call made by the constructor. It runs whatever the outcome.
        this.frame.readyCursors();
        super.done();

        // A cancelled query shows the dialog just as a successful one does. Only an uncancelled
        // run that set errorMessage is reported as an error.
        if (this.isCancelled() || this.errorMessage == null)
            this.frame.showDialog();
        else // something has gone wrong
        {
            this.frame.showStatus(this.errorMessage);
            this.frame.showError(this.errorMessage);
        }

    } // done()

} // QueryWorker

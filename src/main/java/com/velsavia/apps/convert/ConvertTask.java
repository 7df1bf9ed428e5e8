package com.velsavia.apps.convert;

import com.velsavia.dicom.Uid;

/**
 * A task for the ConvertThread to run during the transfer process.
 * Each socket that accepts an association with another DICOM process has one such task associated with it.
 */
class ConvertTask
        extends Thread {

    final com.velsavia.dicom.association.DicomSocket receiver;
    final ConvertThread owner;

    /**
     * Initialise this task.
     *
     * @param owner    the ConvertThread to which this belongs.
     * @param receiver the socket receiving DICOM objects.
     */
    ConvertTask(final ConvertThread owner,
                final com.velsavia.dicom.association.DicomSocket receiver) {
        super();

        this.owner = owner;
        this.receiver = receiver;
    } // constructor


    /**
     * Runs one association on the calling thread and returns when it ends.
     */
    @Override
    public void run() {
        try {
            // Both UID arguments are passed as null.
            this.receiver.runAssociation((Uid) null, (Uid) null);
        } catch (com.velsavia.dicom.AbstractDicomException dicomError) {
            // ignore
        } // catch

    } // run() method

} // ConvertTask

package com.velsavia.apps.convert;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.JTextAreaOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JTextArea;

/**
 * A thread to handle incoming image transfer.
 */
class ConvertThread
        extends Thread {

    /**
     * Replaced with null in the finally block of run(), so a thread whose run() has ended cannot
     * accept again.
     */
    com.velsavia.dicom.association.DicomServerSocket session;
    /**
     * Read only between accepts, so a stop takes effect once the current acceptAssociation call
     * returns or throws.
     */
    volatile boolean stopRequested = false;
    private final com.velsavia.dicom.db.DbManager databaseManager;
    private final com.velsavia.dicom.services.RetrieveImageHandler services;

    /**
     * Initialise this transfer thread.
     *
     * @param aeTitle     the Application Entity title for this program.
     * @param port        the port to use.
     * @param timeout     the timeout to use when waiting for associations.
     * @param dataDir     the data directory. If this is null then the default data directory setting is used.
     * @param useDatabase true to use the database.
     * @param dbName      the database name. If this is null then the default database name is used.
     * @param dbDir       the directory where the database is. If this is null then the default database directory is used.
     * @param dbPort      the port where the database engine is running. If this is null then the default port is used.
     * @param services    the services to supply for this server session.
     * @param logArea     if not null, this is used to log events.
     * @param verbose     true for verbose output.
     * @throws InvalidArgumentException if a parameter is invalid.
     * @throws com.velsavia.dicom.DicomDataException        if the server session could not be set up.
     * @throws com.velsavia.dicom.DicomValueException       if the Database Manager could not be created.
     */
    ConvertThread(final String aeTitle,
                  final int port,
                  final int timeout,
                  final File dataDir,
                  final boolean useDatabase,
                  final String dbName,
                  final File dbDir,
                  final Integer dbPort,
                  final com.velsavia.dicom.services.RetrieveImageHandler services,
                  final JTextArea logArea,
                  final boolean verbose)
            throws com.velsavia.dicom.DicomDataException,
            com.velsavia.dicom.DicomValueException,
            InvalidArgumentException {
        super();
        // Thread name is the simple class name, "ConvertThread".
        this.setName(this.getClass().getSimpleName());

        // set up the database manager

        if (dbName != null)
            com.velsavia.dicom.db.DbManager.setDbName(dbName);
        // These static database settings are all set before getInstanceWithStore is called below.
        if (dbDir != null)
            com.velsavia.dicom.db.DbManager.setDbDirectory(dbDir);
        if (dbPort != null)
            com.velsavia.dicom.db.DbManager.setPort(dbPort.intValue());

        if (dataDir != null)
            StorageServer.setDataDirectory(dataDir);

        PrintStream logStream = null;
        // The log area takes precedence over verbose; with neither, logStream stays null and
        // nothing is logged.
        if (logArea != null)
            logStream = new PrintStream(new JTextAreaOutputStream(logArea));
        else if (verbose)
            logStream = System.out;

        if (useDatabase) {
            try {
                this.databaseManager = com.velsavia.dicom.db.DbManager.getInstanceWithStore(logStream);
            } catch (InstantiationException instantiationException) {
                // Wraps the InstantiationException so the constructor declares only DICOM and
                // argument exceptions.
                throw new com.velsavia.dicom.DicomValueException("error creating Database Manager: " + instantiationException.getMessage());
            }

        } else {
            this.databaseManager = null; // no database
        }

        this.session = com.velsavia.dicom.association.DicomServerSocket.create(aeTitle, port, timeout, dataDir, this.databaseManager, services, logStream);

        this.services = services;
    } // constructor

    @Override
    public void run() {
        try {
            // MIN_PRIORITY + 1 gives priority 2 on the 1..10 scale.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);

            while (!this.stopRequested) {
                try {
                    // The monitor on this thread object is held while an association is accepted
                    // and fully handled.
                    synchronized (this) {
                        com.velsavia.dicom.association.DicomSocket assoc = this.session.acceptAssociation();
                        Thread convertTask = new ConvertTask(this, assoc);
                        convertTask.setUncaughtExceptionHandler(com.velsavia.platform.ErrorConsole.INSTANCE);
                        // run() is called directly, so the association is handled on this thread
                        // and the next accept waits until it ends.
                        convertTask.run();
                    } // synchronized
                } catch (IOException ioEx) {
                    // ignore and try again
                } // catch
            } // while

            try {
                this.session.close();
            } catch (IOException ioEx) {
                // don't care
            } // catch

        } finally {
            // Also runs if close fails or an unchecked exception escapes the loop.
            this.session = null;
        }
    } // run() method

    @Override
    public void interrupt() {
        // Only sets the flag; the thread's interrupt status is left unchanged.
        this.stopRequested = true;
    }

} // ConvertThread

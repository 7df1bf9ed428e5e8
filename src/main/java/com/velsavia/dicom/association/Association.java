package com.velsavia.dicom.association;

import com.velsavia.dicom.AssociationMode;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.FileMetaException;
import com.velsavia.dicom.CommandField;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.dicom.services.CancelRequest;
import com.velsavia.dicom.services.DCMStatus;
import com.velsavia.dicom.services.EchoResponse;
import com.velsavia.dicom.services.FindResponse;
import com.velsavia.dicom.services.GetResponse;
import com.velsavia.dicom.services.MoveResponse;
import com.velsavia.dicom.services.ObjectHandler;
import com.velsavia.dicom.services.ResponseMessage;
import com.velsavia.dicom.services.RequestMessage;
import com.velsavia.dicom.services.StoreResponse;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * A DICOM association.
 * <p>
 * An Association object has a set of presentation contexts associated with it.
 */
public class Association {
    /**
     * The associationstate right now.
     */
    AssociationState state = AssociationState.STATE1;

    /**
     * A timestamp for this association.
     */
    long timestamp;

    /**
     * The Maximum Pdu Length allowable during this session.
     */
    long maxPduLength = 32768L;

    /**
     * The local AE title.
     */
    String localTitle;

    /**
     * The remote AE title.
     */
    String remoteTitle;

    /**
     * A local buffer.
     */
    byte[] buffer = new byte[32];

    ApplicationContext lastEvent = ApplicationContext.DEFAULT_CONTEXT;

    private final Uid localUid;

    /**
     * An input stream on which to receive data.
     */
    final DataInputStream input;

    /**
     * An output stream over which to send data.
     */
    final DataOutputStream output;

    /**
     * A log of network activity.
     */
    final PrintStream log;

    /**
     * The presentation contexts, if any.
     */
    public List<PresentationContext> presentationContexts = null;

    /**
     * The transfer syntaxes, if any.
     */
    public List<PresentationContextResponse> transferSyntaxes = null;

    /**
     * The SCU/SCP role items, if any.
     */
    public ScuScpRole[] userInfoItems =
            null;

    /**
     * The mode of this association. Null if mode not set.
     */
    public AssociationMode mode =
            null;

    /**
     * The command of the current message, if any.
     */
    CommandField command = null;

    /**
     * The current message, if any.
     */
    public RequestMessage commandMessage;


    /**
     * A buffer used to hold pending data, if any.
     */
    byte[] pendingData = null;

    /**
     * The database on which this association works, if any.
     */
    DbManager database = null;

    /**
     * An object handler for this association, if any.
     */
    private ObjectHandler objectHandler = null;

    /**
     * The number of sub-operations that failed.
     */
    private int failedSubOperations = 0;

    /**
     * An optional monitor thread, for indicating how the operation is progressing and for checking whether
     * it should be cancelled.
     */
    final MonitorWorker monitor;

    /**
     * true if the action has been cancelled.
     */
    boolean cancelled = false;

    /**
     * true if a release has been requested.
     */
    boolean releaseRequested = false;

    /**
     * true if the association has been aborted.
     */
    boolean aborted = false;

    /**
     * A stream for holding the data of the current message, or null if none is expected.
     */
    ByteArrayOutputStream dataBuffer = null;

    /**
     * The currently active service thread, or null for none.
     */
    private QueryRetrieveThread activeService = null;

    /**
     * Constructor of an Association object.
     *
     * @param localTitle         the local AE title.
     * @param input              An input stream on which to receive data.
     * @param output             An output stream over which to send data.
     * @param mode               the mode of this association.
     * @param abstractSyntax     A single Abstract Syntax encoded as a Uid object.
     * @param transferSyntax     A single transfer syntax encoded as a Uid object.
     * @param log                A PrintStream to use for logging network activity.
     * @param monitor            An optional monitor thread, for indicating how the operation is progressing and for checking whether
     *                           it should be cancelled. May be null.
     */
    Association(final String localTitle,
                DataInputStream input,
                DataOutputStream output,
                AssociationMode mode,
                final Uid abstractSyntax,
                final Uid transferSyntax,
                final PrintStream log,
                final MonitorWorker monitor) {
        this.input = input;
        this.output = output;
        this.localTitle = localTitle;
        this.log = log;

        this.mode = mode;
        // Only a requestor proposes presentation contexts, built from the single abstract and
        // transfer syntax given. An acceptor leaves the list null.
        if (mode == AssociationMode.REQUESTOR)
            this.presentationContexts = PresentationContext.contextsFor(abstractSyntax, transferSyntax);
        this.localUid = transferSyntax;
        this.monitor = monitor;
    }

    /**
     * Gets the abstract syntax associated with the specified presentation context ID.
     *
     * @param contextId the presentation context ID to search for
     * @throws DicomDataException if the specified context ID is not present in this Association
     */
    public Uid getAbstractSyntax(final short contextId) throws DicomDataException {
        // Requires presentationContexts to be non-null. The constructor fills it only in requestor
        // mode.
        for (PresentationContext pc : this.presentationContexts) {
            if (pc.version == contextId)
                return pc.getAbstractSyntax().getUid();
        }
        if (DicomDebug.servicesDebug)
            DicomDebug.printDebug("DUL", "abstract syntax for ctx ID " + contextId + " not found in Association");
        // An unknown context ID is an error, never a null result.
        throw new DicomDataException("abstract syntax for ctx ID " + contextId + " not found in Association");
    }

    /**
     * Gets the transfer syntax associated with the specified presentation context ID.
     *
     * @throws DicomDataException if the specified context ID is not present in this Association
     */
    public Uid getTransferSyntax(final short contextId) throws DicomDataException {
        // Requires transferSyntaxes to be non-null. The constructor never sets it, so it must be
        // assigned before this is called.
        for (PresentationContextResponse pc : this.transferSyntaxes) {
            if (pc.version == contextId)
                return pc.getTransferSyntaxUid();
        }
        if (DicomDebug.servicesDebug)
            DicomDebug.printDebug("DUL", "transfer syntax for ctx ID " + contextId + " not found in Association");
        throw new DicomDataException("transfer syntax for ctx ID " + contextId + " not found in Association");
    }

    /**
     * State is read and written under this object's lock, because query/retrieve threads started
     * by this association run alongside the caller.
     */
    synchronized AssociationState getState() {
        return this.state;
    }

    synchronized void setState(AssociationState newState) {
        // Setting the current state again is a no-op and is not logged.
        if (this.state != newState) {
            if (DicomDebug.servicesDebug) {
                DicomDebug.printDebug("DUL", "Changing Assoc State: old state=" + this.state.toString() + "; new state=" + newState.toString());
            }
            this.state = newState;
        }
    }

    /**
     * Sets the ObjectHandler for this Association.
     *
     * @param objectHandler the ObjectHandler for this association.
     */
    synchronized void setObjectHandler(final ObjectHandler objectHandler) {
        this.objectHandler = objectHandler;
    }

    /**
     * Sets the database on which this association works.
     *
     * @param database the database on which this Association works.
     */
    synchronized void setDatabase(final DbManager database) {
        this.database = database;
    }

    synchronized boolean hasDatabase() {
        return this.database != null;
    }

    /**
     * Returns true if this Association is in requestor mode.
     */
    public boolean isRequestor() {
        return this.mode == AssociationMode.REQUESTOR;
    }

    /**
     * Gets the AE title of the host running this program.
     */
    public String getLocalTitle() {
        return this.localTitle;
    }

    /**
     * Gets the AE title of the remote host.
     */
    public String getRemoteTitle() {
        return this.remoteTitle;
    }

    /**
     * Gets the type of the message currently passing through the service user.
     */
    public CommandField getCommand() {
        return command;
    }

    /**
     * Checks if the specified abstract syntax is accepted.
     *
     * @param abstractSyntaxUid an abstract (object) syntax to check.
     * @return in requestor mode, the SCU role of the matching presentation context, or false if there is none.
     * In acceptor mode, true.
     */
    boolean isAbstractSyntaxAccepted(final Uid abstractSyntaxUid) {
        // A requestor accepts an abstract syntax only if one of its own contexts lists it,
        // answering with that syntax's SCU role. The first matching context wins. An acceptor
        // accepts every abstract syntax.
        if (this.isRequestor()) {
            for (PresentationContext pc : this.presentationContexts) {
                final AbstractSyntax abstractSyntax = pc.getAbstractSyntax();
                if (abstractSyntax.uid.equals(abstractSyntaxUid))
                    return abstractSyntax.getScuRole();
            }

            // if we get to here then the abstract syntax is not present in the presentationContexts
            return false;
        } else
            // we're an acceptor
            return true;
    }

    /**
     * Checks if the specified syntax Uid is accepted in the SCP role.
     *
     * @param transferSyntaxUid  the syntax Uid to check.
     * @return the SCP role of the matching presentation context, or false if there is none.
     */
    boolean isTransferSyntaxAccepted(final Uid transferSyntaxUid) {
        if (this.isRequestor()) {
            // search this Association's presentation contexts to find the abstract syntax
            for (PresentationContext pc : this.presentationContexts) {
                final AbstractSyntax abstractSyntax = pc.getAbstractSyntax();
                if (abstractSyntax.uid.equals(transferSyntaxUid))
                    return abstractSyntax.getScpRole();
            }

            // if we get to here then the transfer syntax is not present in the presentationContexts
            return false;
        } else {
            // we're an acceptor - check the presentation contexts built for this syntax
            for (PresentationContext pc : PresentationContext.contextsFor(transferSyntaxUid, null)) {
                final AbstractSyntax abstractSyntax = pc.getAbstractSyntax();
                if (abstractSyntax.getUid().equals(transferSyntaxUid))
                    return abstractSyntax.getScpRole();
            }
            return false;
        }
    }

    /**
     * Handles a received command message.
     *
     * @param bytes     the byte array
     * @param contextId the context ID which produced the byte array
     * @throws DicomDataException if an error is reported by the Association object.
     */
    void receiveMessage(final byte[] bytes, short contextId) throws DCMValueException, DCMDecodeException, DicomDataException {
        // The array must hold one complete command set; its full length is passed as the amount to
        // decode.
        this.parseCommand(new ByteArrayInputStream(bytes), bytes.length, contextId);
    }

    /**
     * Gets the message in the command field and resolves into an instance of a specific MessageField.
     *
     * @throws DCMDecodeException if the command cannot be decoded.
     * @throws DicomDataException if invalid input is read from the DCMObject.
     */
    private void parseCommand(InputStream dataIn, int pendingDataLength, short contextId) throws DCMValueException, DCMDecodeException, DicomDataException {
        DCMObject commandObj;
        RequestMessage message;
        try {
            // get a DICOM object from the unread incoming data
            commandObj = new DCMObject(dataIn, Uid.implicitVrLittleEndian, Manufacturer.DICOM, null, pendingDataLength, true);
            message = RequestMessage.create(commandObj);
            if (DicomDebug.upperLayerDebug) DicomDebug.printDebug("SRV", "message is" + Platform.LINE_SEPARATOR + message.toString());
            this.handleCommand(message, contextId);
        } catch (FileMetaException err) {
            if (DicomDebug.upperLayerDebug)
                DicomDebug.printDebug("SRV", "invalid input in Command Field: " + err.getMessage());
            throw new DicomDataException("invalid input in Command Field: " + err.getMessage());
        }
    }

    /**
     * Called once a command message has been received. Data for the command, if any, follows.
     *
     * @throws DCMDecodeException if an error is reported by the Association object.
     * @throws DicomDataException if an error is reported by the Association object.
     */
    private void handleCommand(final RequestMessage message, final short contextId) throws DCMValueException, DCMDecodeException, DicomDataException {
        commandMessage = message;
        // Reset for every command, so getFailedSubOperations reflects only the latest response. A
        // final C-GET-RSP or C-MOVE-RSP that lacks the count leaves 0.
        this.failedSubOperations = 0;
        command = CommandField.fromDataset(message);
        if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", "*** " + command.getName() + " ***.");

        // check the status, if present, in the message
        DCMStatus status = null;
        String errorComment = null;
        // The error comment is read only after the status decodes. If the status has no integer
        // value, both stay null, and every response case below takes its "status not present"
        // path.
        try {
            status = DCMStatus.fromDataset(commandMessage);
            errorComment = DCMStatus.getErrorComment(commandMessage);
            if (status != null) {
                // Warnings and failures in any message are logged here before the command is
                // dispatched. A failed C-FIND/C-GET final response is logged again below.
                if (status.isWarning()) {
                    if (this.log != null) {
                        this.log.println(command.getName() + " WARNING: " + status.description + ".");
                        if (errorComment != null && errorComment.length() > 0)
                            this.log.println("Remote node commented: " + errorComment);
                    }
                    if (DicomDebug.servicesDebug) {
                        DicomDebug.printDebug("DUL", command.getName() + " WARNING: " + status.description + ".");
                        if (errorComment != null && errorComment.length() > 0)
                            DicomDebug.printDebug("DUL", "remote node commented: " + errorComment);
                    }
                } else if (status.isFailure()) {
                    if (this.log != null) {
                        this.log.println(command.getName() + " ERROR: " + status.description + ".");
                        if (errorComment != null && errorComment.length() > 0)
                            this.log.println("Remote node commented: " + errorComment);
                    }
                    if (DicomDebug.servicesDebug) {
                        DicomDebug.printDebug("DUL", command.getName() + " ERROR: " + status.description + ".");
                        if (errorComment != null && errorComment.length() > 0)
                            DicomDebug.printDebug("DUL", "remote node commented: " + errorComment);
                    }
                }
            }
        } catch (DCMDecodeException ignored) {
            if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", "status does not have integer value");
        }

        // get the message ID
        final Integer messageId = message.getMessageId();

        // Dispatch on the command type. Commands that carry a dataset (C-STORE-RQ, a
        // C-FIND/C-GET/C-MOVE-RQ when a database is set, and a pending C-FIND/C-GET-RSP) only
        // create dataBuffer here. The dataset itself is processed later by handleData once its
        // last segment arrives. Any other command gets no buffer, so data sent after it is
        // rejected by handleData.
        switch (command) {
            case C_ECHO_RQ:
                (new EchoResponse(this, contextId, messageId.intValue())).writeTo(this);
                break;
            // An echo response completes the exchange, so the requestor asks to release at once.
            case C_ECHO_RSP:
                (new ReleaseRqPdu()).write(this);
                break;
            case C_STORE_RQ:
                this.dataBuffer = new ByteArrayOutputStream(32768);
                if (DicomDebug.servicesDebug)
                    DicomDebug.printDebug("DUL", "created byte[] output stream to handle data from C-STORE request.");
                break;
            // The release request is sent whatever the store status was. A failure status has
            // already been logged above.
            case C_STORE_RSP:
                if (status != null) {
                    if (status.isSuccess()) {
                        if (this.log != null) this.log.println("Send successful.");
                        if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", "store successful.");
                    }
                } else {
                    if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", "status not present in store response.");
                }
                (new ReleaseRqPdu()).write(this);
                break;
            case C_FIND_RQ:
            case C_GET_RQ:
            case C_MOVE_RQ:
                // Without a database, query/retrieve requests are refused at once with
                // SOP_CLASS_NOT_SUPPORTED. No buffer is created, so the identifier dataset that
                // follows is rejected in handleData.
                if (this.database == null) {
                    ResponseMessage queryRetrieveResponse = null;
                    if (command == CommandField.C_FIND_RQ) {
                        queryRetrieveResponse = new FindResponse(this, contextId, messageId.intValue(),
                                null, DCMStatus.SOP_CLASS_NOT_SUPPORTED,
                                "database is not set up on remote node, and so searching is not enabled");
                    } else if (command == CommandField.C_GET_RQ) {
                        queryRetrieveResponse = new GetResponse(this, contextId, messageId.intValue(),
                                null, DCMStatus.SOP_CLASS_NOT_SUPPORTED,
                                "database is not set up on remote node, and so searching is not enabled");
                    } else if (command == CommandField.C_MOVE_RQ) {
                        queryRetrieveResponse = new MoveResponse(this, contextId, messageId.intValue(),
                                null, null, DCMStatus.SOP_CLASS_NOT_SUPPORTED,
                                "database is not set up on remote node, and so searching is not enabled");
                    } else {
                        queryRetrieveResponse = new MoveResponse(this, contextId, messageId.intValue(),
                                null, null, DCMStatus.SOP_CLASS_NOT_SUPPORTED,
                                "unimplemented action command " + command);
                    }

                    if (DicomDebug.servicesDebug)
                        DicomDebug.printDebug("DUL", "database is not set up.");
                    queryRetrieveResponse.writeTo(this);
                } else {
                    this.dataBuffer = new ByteArrayOutputStream(32768);
                    if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", "created byte[] output stream for request data.");
                }
                break;
            case C_FIND_RSP:
            case C_GET_RSP:
                if (status != null) {
                    // Pending statuses (CONTINUING, CONTINUING_WITH_WARNINGS) each carry one match
                    // dataset, so a fresh buffer is opened for it. Any other status is the final
                    // response of the operation and leads to a release request.
                    if (status.equals(DCMStatus.CONTINUING) || status.equals(DCMStatus.CONTINUING_WITH_WARNINGS)) {
                        if (DicomDebug.servicesDebug)
                            DicomDebug.printDebug("DUL", command.getName() + ": match " + status.description);
                        this.dataBuffer = new ByteArrayOutputStream(32768);
                        if (DicomDebug.servicesDebug)
                            DicomDebug.printDebug("DUL", "created byte[] output stream to handle data.");
                        // Cancellation is checked once per pending response. If it was cancelled,
                        // a C-CANCEL is sent for this message ID and context, and the cancelled
                        // flag is set. No release is sent here; later responses are still handled
                        // through this switch.
                        if (this.monitor != null) {
                            try {
                                // check whether the monitor thread has been cancelled - if so, a CancelledException will be thrown
                                this.monitor.checkCancelled();
                            } catch (CancelledException e) {
                                (new CancelRequest(this, messageId, contextId)).writeTo(this);
                                this.cancelled = true;
                            }
                        }
                    } else {
                        if (status.isSuccess() || status.isWarning()) {
                            if (DicomDebug.servicesDebug)
                                DicomDebug.printDebug("DUL", command.getName() + " complete");
                            // For C-GET the failed count is read only from a successful or warning
                            // final response. A failure status is logged instead and the count stays 0.
                            if (command == CommandField.C_GET_RSP) {
                                try {
                                    final DicomElement failedSubOperationsElement = message.lookupElement(DicomTag.TAG_0000_1022);
                                    if (failedSubOperationsElement != null) {
                                        this.failedSubOperations = failedSubOperationsElement.getLong().intValue();
                                    } else {
                                        if (DicomDebug.servicesDebug)
                                            DicomDebug.printDebug("DUL", "number of failed sub-operations not present in Message.");
                                    }
                                } catch (DCMDecodeException ignored) {
                                    if (DicomDebug.servicesDebug)
                                        DicomDebug.printDebug("DUL", "number of failed sub-operations does not have integer value");
                                }
                            }
                        } else {
                            if (this.log != null) {
                                this.log.println(command.getName() + " ERROR: " + status.description + ".");
                                if (errorComment != null && errorComment.length() > 0)
                                    this.log.println("Remote node commented: " + errorComment);
                            }
                            if (DicomDebug.servicesDebug) {
                                DicomDebug.printDebug("DUL", command.getName() + " ERROR: " + status.description + ".");
                                if (errorComment != null && errorComment.length() > 0)
                                    DicomDebug.printDebug("DUL", "remote node commented: " + errorComment);
                            }
                        }
                        (new ReleaseRqPdu()).write(this);
                    }

                } else {
                    // Without a status, nothing is sent and no buffer is opened, so the
                    // association stays open and any data that follows is rejected.
                    if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", "status not present in response.");
                }
                break;
            case C_MOVE_RSP:
                if (status != null) {
                    if (status.equals(DCMStatus.CONTINUING) || status.equals(DCMStatus.CONTINUING_WITH_WARNINGS)) {
                        if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", command.getName() + ": " + status.description);
                        // The remaining-count is only logged, never stored, so it cannot be used
                        // to show progress.
                        final DicomElement remainingIElem = message.lookupElement(DicomTag.TAG_0000_1020);
                        if (remainingIElem != null) {
                            if (DicomDebug.servicesDebug)
                                DicomDebug.printDebug("DUL", "number of remaining sub-operations=" + remainingIElem.getLong() + ".");
                        } else {
                            if (DicomDebug.servicesDebug)
                                DicomDebug.printDebug("DUL", "number of remaining sub-operations not present in Message.");
                        }
                        if (this.monitor != null) {
                            try {
                                // check whether the monitor thread has been cancelled - if so, a CancelledException will be thrown
                                this.monitor.checkCancelled();
                            } catch (CancelledException e) {
                                (new CancelRequest(this, messageId, contextId)).writeTo(this);
                                this.cancelled = true;
                            }
                        }
                    } else {
                        // For C-MOVE the failed count is read from any final response, success or
                        // failure alike. The release request follows either way.
                        final DicomElement failedSO = message.lookupElement(DicomTag.TAG_0000_1022);
                        if (failedSO != null) {
                            this.failedSubOperations = failedSO.getLong().intValue();
                            if (DicomDebug.servicesDebug) {
                                if (this.failedSubOperations == 0) {
                                    DicomDebug.printDebug("DUL", "C-MOVE complete");
                                } else {
                                    DicomDebug.printDebug("DUL", "C-MOVE complete with failures");
                                    DicomDebug.printDebug("DUL", "number of failed sub-operations=" + this.failedSubOperations + ".");
                                }
                            }
                        } else {
                            if (DicomDebug.servicesDebug)
                                DicomDebug.printDebug("DUL", "number of failed sub-operations not present in Message.");
                        }
                        (new ReleaseRqPdu()).write(this);
                    }
                } else {
                    // Without a status, nothing is sent and the association stays open.
                    if (DicomDebug.servicesDebug) DicomDebug.printDebug("DUL", "status not present in response.");
                }
                break;
            // Only the query/retrieve thread started by the latest request is cancelled. With none
            // running the cancel is ignored, and nothing is sent back from here.
            case C_CANCEL_RQ:
                if (this.activeService != null)
                    this.activeService.cancel();
                break;
            // Any other command ends handling with an exception. Nothing is sent back to the
            // remote node from here.
            default:
                if (DicomDebug.servicesDebug)
                    DicomDebug.printDebug("DUL", command.getName() + " is not implemented in Association.");
                throw new DicomDataException("Action command " + command.getName() + " is not implemented in Association");
        }
    }

    /**
     * Handles input data.
     *
     * @param data               the input data
     * @param presentationContext the presentation context for <code>data</code>
     * @param transferSyntaxUid  the transfer syntax with which the data was encoded.
     * @param lastSegment        true if <code>data</code> is the last segment in a message, false if more data is yet to be received.
     * @throws DCMValueException  if an error occurs.
     * @throws DicomDataException if an error occurs.
     */
    void handleData(final byte[] data, final short presentationContext, final Uid transferSyntaxUid, final boolean lastSegment) throws DCMValueException, DCMDecodeException, DicomDataException {
        // Precondition: handleCommand must have set up a buffer for the current command. Data with
        // no preceding command, after a command that expects none, or after a C-FIND/C-GET
        // response dataset has been consumed ends up here and is rejected.
        if (this.dataBuffer == null) {
            if (DicomDebug.servicesDebug)
                DicomDebug.printDebug("DUL", "data output stream has not been established in Association.handleInputData()");
            throw new DicomDataException("data output stream has not been established in Association.handleInputData()");
        }
        if (DicomDebug.servicesDebug) {
            if (data != null) {
                DicomDebug.printDebug("DUL", "data segment contains " + data.length + " bytes of data");
            } else {
                DicomDebug.printDebug("DUL", "data segment contains 0 bytes of data");
            }
        }
        if (data != null) {
            try {
                this.dataBuffer.write(data);
            } catch (IOException err) {
                if (DicomDebug.servicesDebug)
                    DicomDebug.printDebug("DUL", err.getMessage() + " in Association.handleInputData()");
                throw new DicomDataException(err.getMessage() + " in Association.handleInputData()");
            } catch (OutOfMemoryError err) {
                if (DicomDebug.servicesDebug)
                    DicomDebug.printDebug("DUL", err.getMessage() + " in Association.handleInputData()");
                throw new DicomDataException(err.getMessage() + " in Association.handleInputData()");
            }
        }

        // Segments before the last one are only appended to dataBuffer. The message is acted on
        // once, when its final segment has been buffered.
        if (lastSegment) {
            // The message ID comes from the command that opened the buffer, so the response is
            // matched to that request.
            final Integer messageId = this.commandMessage.getMessageId();
            switch (this.command) {
                // A C-STORE-RQ is always answered with a store response, whatever the outcome. A
                // null object handler answers CANCELLED. Storage failures (DicomDataException,
                // IOException, OutOfMemoryError) answer OUT_OF_RESOURCES, with the exception
                // message as the comment. The buffer is not cleared here; the next C-STORE-RQ
                // replaces it in handleCommand.
                case C_STORE_RQ:
                    try {
                        if (this.objectHandler != null) {
                            this.objectHandler.handleDataObject(this.commandMessage, this.dataBuffer, transferSyntaxUid);
                            (new StoreResponse(this,
                                    presentationContext,
                                    messageId.intValue(),
                                    DCMStatus.SUCCESS,
                                    null)).writeTo(this);
                        } else
                            (new StoreResponse(this,
                                    presentationContext,
                                    messageId.intValue(),
                                    DCMStatus.CANCELLED,
                                    "cancelled")).writeTo(this);
                    } catch (DicomDataException dfe) {
                        // A DicomDataException is only logged; unlike the other two failures it
                        // gets no debug print.
                        if (this.log != null)
                            this.log.println("Image storage failed: " + dfe.getMessage() + ".");
                        (new StoreResponse(this,
                                presentationContext,
                                messageId.intValue(),
                                DCMStatus.OUT_OF_RESOURCES,
                                dfe.getMessage())).writeTo(this);
                    } catch (IOException err) {
                        if (this.log != null)
                            this.log.println("Image storage failed: " + err.getMessage() + ". ");
                        if (DicomDebug.servicesDebug)
                            DicomDebug.printDebug("DUL", err.getMessage() + " in Association.handleInputData()");
                        (new StoreResponse(this,
                                presentationContext,
                                messageId.intValue(),
                                DCMStatus.OUT_OF_RESOURCES,
                                err.getMessage())).writeTo(this);
                    } catch (OutOfMemoryError err) {
                        if (this.log != null)
                            this.log.println("Image storage failed: " + err.getMessage() + ". ");
                        if (DicomDebug.servicesDebug)
                            DicomDebug.printDebug("DUL", err.getMessage() + " in Association.handleInputData()");
                        (new StoreResponse(this,
                                presentationContext,
                                messageId.intValue(),
                                DCMStatus.OUT_OF_RESOURCES,
                                err.getMessage())).writeTo(this);
                    }
                    break;
                // The request is served on its own thread so this method can return and keep
                // reading. The thread is kept in activeService so a later C-CANCEL-RQ can reach
                // it. A new request replaces the reference to any earlier thread.
                case C_FIND_RQ:
                    // launch a new service thread to handle the request
                    this.activeService = new QueryRetrieveThread(this,
                            this.command,
                            this,
                            presentationContext,
                            messageId);
                    this.activeService.start();
                    break;
                case C_GET_RQ:
                    // launch a new service thread to handle the request
                    this.activeService = new QueryRetrieveThread(this,
                            this.command,
                            this,
                            presentationContext,
                            messageId);
                    this.activeService.start();
                    break;
                case C_MOVE_RQ:
                    // launch a new service thread to handle the request
                    this.activeService = new QueryRetrieveThread(this,
                            this.command,
                            this,
                            presentationContext,
                            messageId);
                    this.activeService.start();
                    break;
                case C_FIND_RSP:
                case C_GET_RSP:
                    try {
                        if (this.objectHandler != null) {
                            this.objectHandler.handleDataObject(this.commandMessage, this.dataBuffer, transferSyntaxUid);
                            // The buffer is cleared on every path of this case. The next dataset
                            // is then accepted only after another pending response opens a new
                            // buffer.
                            this.dataBuffer = null;
                        } else {
                            if (DicomDebug.servicesDebug)
                                DicomDebug.printDebug("DUL", "Unset objectHandler; throwing DCMErrorException");
                            this.dataBuffer = null;
                            // A null object handler is treated as a cancelled action. The buffered
                            // dataset is dropped and the error is raised to the caller instead of
                            // being answered.
                            throw new DicomDataException("action cancelled");
                        }
                    } catch (IOException err) {
                        if (this.log != null)
                            this.log.println("Image creation failed: " + err.getMessage() + ".");
                        if (DicomDebug.servicesDebug)
                            DicomDebug.printDebug("DUL", err.getMessage() + " in Association.handleInputData()");
                        this.dataBuffer = null;
                        throw new DicomDataException(err.getMessage() + " in Association.handleInputData()");
                    } catch (OutOfMemoryError err) {
                        if (this.log != null)
                            this.log.println("Image creation failed: " + err.getMessage() + ".");
                        if (DicomDebug.servicesDebug)
                            DicomDebug.printDebug("DUL", err.getMessage() + " in Association.handleInputData()");
                        this.dataBuffer = null;
                        throw new DicomDataException(err.getMessage() + " in Association.handleInputData()");
                    }
                    break;
                // Only store and query/retrieve commands carry datasets handled here. Data
                // completing under any other command is logged and rejected.
                default:
                    if (this.log != null)
                        this.log.println("Association: Action command " + command.getName() + " is not implemented in Association.handleInputData().");
                    if (DicomDebug.servicesDebug)
                        DicomDebug.printDebug("DUL", "Action command " + command.getName() + " is not implemented in Association.handleInputData()");
                    throw new DicomDataException("Action command " + command.getName() + " is not implemented in Association.handleInputData()");
            }
        }
    }

    /**
     * Gets the number of sub-operations that failed. This is only meaningful when the most recently received command was a C-GET-RSP or C-MOVE-RSP.
     */
    int getFailedSubOperations() {
        return this.failedSubOperations;
    }

    @Override
    public String toString() {
        return "remote AE=" + this.remoteTitle + " ,  mode=" + this.mode;
    }

}

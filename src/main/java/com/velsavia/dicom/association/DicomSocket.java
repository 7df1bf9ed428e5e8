package com.velsavia.dicom.association;

import com.velsavia.dicom.AssociationAbortException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomStringElement;
import com.velsavia.dicom.AssociationMode;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.dicom.services.EchoRequest;
import com.velsavia.dicom.services.FindRequest;
import com.velsavia.dicom.services.FindResponseHandler;
import com.velsavia.dicom.services.GetRequest;
import com.velsavia.dicom.services.GetResponseHandler;
import com.velsavia.dicom.services.ImageWriterHandler;
import com.velsavia.dicom.services.MoveRequest;
import com.velsavia.dicom.services.MoveResponseHandler;
import com.velsavia.dicom.services.ObjectHandler;
import com.velsavia.dicom.services.RequestMessage2;
import com.velsavia.dicom.services.StoreRequest;
import com.velsavia.util.MonitorWorker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;

/**
 * A Socket to provide an Association level with a DICOM connection.
 */
public class DicomSocket extends java.net.Socket
{
	private AssociationMode role = null;
	private String localTitle = null;
	/**
	 * Defaults to the working directory, so an accepted socket writes received objects there
	 * unless setStorage sets another directory. Setting it to null makes runAssociation use the
	 * request handler instead.
	 */
	private File dataDir = new File(System.getProperty("user.dir"));
	private DbManager database = null;
	private com.velsavia.dicom.services.RetrieveImageHandler requestHandler = null;
	PrintStream log = null;

	private final MonitorWorker monitor; // the worker that set up this socket

	/**
	 * Constructor used only by {@link DicomServerSocket} to create a new socket for an {@link Association}.
	 * Note that the socket will <b>not</b> be ready to use until it has been configured.
	 */
	protected DicomSocket()
	{
		// Accepted sockets have no monitor, so their Association gets a null worker.
		this.monitor = null;
	}

	/**
	 * Constructor to send a request to a remote node.
	 *
	 * @param remoteNode node to which connection to be made.
	 * @param connTmOut  connection time out for the socket.  If 0 then no time out will occur.
	 * @param aeTitle    the local AE title to use for the AE title of the calling entity.
	 * @param request    string passed on to the request message, e.g. the move destination.
	 * @param dataDir    the root of the directory within which the records should be stored.
	 * @param requestOwner the owner of the request, passed on to the response handler.
	 * @param reqUid     a Uid identifying the request, e.g. Verification, Find.
	 * @param body       the body of the request, e.g. a DCMObject containing the search parameters.
	 * @param moveNode	   the node to send the results of the request if it involves a C-MOVE.
	 *                   Note that this may be null if the request does <b>not</b> involve a C-MOVE.
	 * @param monitor    provides means of cancelling the worker
	 * @param log        used for writing log information.  May be null, in which case no log.
	 * @throws DicomDataException   erroneous argument value.
	 * @throws DicomStringElement   erroneous argument value.
	 * @throws java.io.IOException internal error, e.g. internal communications error.
	 */
	public DicomSocket(final DicomNode remoteNode,
					   final int connTmOut,
					   final String aeTitle,
					   final String request,
					   final Integer priority,
					   final File dataDir,
					   final com.velsavia.dicom.services.RequestOwner requestOwner,
					   final Uid reqUid,
					   final DCMObject body,
					   final DicomNode moveNode,
					   final MonitorWorker monitor,
					   final PrintStream log)
		throws DicomDataException, DicomStringElement, IOException
	{
		super();
		// connTmOut serves as both the connect timeout and the read timeout; 0 disables both.
		this.setSoTimeout(connTmOut); // set the socket's timeout
		super.connect(new InetSocketAddress(remoteNode.getAddress(), remoteNode.getPort()), connTmOut); // establish the TCP connection
		this.localTitle = aeTitle;
		this.role = AssociationMode.REQUESTOR;
		this.dataDir = dataDir;
		this.log = log;

		if (com.velsavia.dicom.DicomDebug.servicesDebug)
			com.velsavia.dicom.DicomDebug.printDebug("DUL", "created new DicomSocket " + this.toString());

		// setUpAssociation runs the whole exchange and closes this socket before returning, so a
		// constructed requestor socket is already closed. The monitor field is assigned only
		// afterwards, so the worker is passed explicitly. request is passed on as the move
		// destination.
		this.setUpAssociation(remoteNode.getAeTitle(), reqUid, request, priority, body, moveNode, requestOwner, monitor); // set up an association for this socket, send the request
		this.monitor = monitor;
	}

	/**
	 * Runs an association to completion over this socket.
	 * This method sets up an association at the DICOM UL level, then loops until the
	 * association has reached the state STATE13 (i.e. has completed execution).
	 *
	 * @param requestUid the UID of the presentation context requested.
	 * @param transferUid the UID of the transfer syntax requested.
	 * @throws DicomDataException   the association has gone wrong for some reason.
	 * @throws DicomStringElement   the association has gone wrong for some reason.
	 */
	public void runAssociation(final Uid requestUid,
							   final Uid transferUid)
		throws DicomDataException, DicomStringElement
	{
		DataInputStream disStr;
		DataOutputStream dosStr;

		try
		{
			disStr = new DataInputStream(this.getInputStream());
			dosStr = new DataOutputStream(this.getOutputStream());
		}
		catch (IOException e)
		{
				throw new DicomDataException(e.getMessage());
		}

		Association assoc = null;
		try
		{
			assoc = new Association(this.localTitle,
				disStr,
				dosStr,
				this.role,
				requestUid,
				transferUid,
				this.log,
				this.monitor);
			if (this.log != null)
				this.log.println("DICOM connection opened from node: " + this.getRemoteSocketAddress() + ".");

			// Storage and retrieval are exclusive: a non-null dataDir writes incoming objects;
			// otherwise the request handler, which may be null, handles them.
			if (this.dataDir != null)
			{
				assoc.setObjectHandler(new ImageWriterHandler(this.dataDir, this.database, this.log));
				assoc.setDatabase(this.database);
			}
			else
				assoc.setObjectHandler(this.requestHandler);

			// loop executing association states, until we reach STATE13
			assoc.setState(AssociationState.STATE2);
			// readPdu may return null; nothing is handled in that case and the loop reads again
			// until STATE13.
			while (assoc.getState() != AssociationState.STATE13)
			{
				Pdu p = Pdu.readPdu(assoc);
				if (p != null)
					p.handle(assoc);
			}
		}
		catch (DicomDataException e1)
		{
			if (com.velsavia.dicom.DicomDebug.servicesDebug)
				com.velsavia.dicom.DicomDebug.printDebug("DUL", "DicomSocket: " + e1.getMessage());

			// unrecoverable I/O problem - give up
			return;
		}
		catch (OutOfMemoryError oome)
		{
			if (com.velsavia.dicom.DicomDebug.servicesDebug)
				com.velsavia.dicom.DicomDebug.printDebug("DUL", "DicomSocket: out of memory");

			// this indicates an out of memory error
			return;
		}
		catch (AssociationAbortException e)
		{
			// the association has been aborted - give up
			return;
		}
		catch (com.velsavia.util.CancelledException ce)
		{
			// the worker has been cancelled - give up
			return;
		}
		catch (AbstractDicomException e)
		{
			if (com.velsavia.dicom.DicomDebug.servicesDebug)
			{
				com.velsavia.dicom.DicomDebug.printDebug("DUL", "DicomSocket: " + e.getMessage());
				com.velsavia.dicom.DicomDebug.printDebug("DUL", "DicomSocket: State=" + assoc.getState());
			}

			// An A-ABORT is written only while an association is in progress, that is, not in idle
			// STATE1 and not already in STATE13.
			if ((assoc.getState() != AssociationState.STATE1) && (assoc.getState() != AssociationState.STATE13))
			{
				Pdu abPdu = new AbortPdu(UlSource.SERVICE_PROVIDER_PRS, AbortReason.NOT_SPECIFIED);
				abPdu.write(assoc);
			}
		}
		finally
		{
			// The socket is closed on every exit, including the early returns above. A close
			// failure is thrown as DicomStringElement and replaces any exception already in
			// flight.
			try
			{
				this.close(); // close the socket
			}
			catch (IOException e)
			{
				throw new DicomStringElement(e.getMessage());
			}
			if (assoc != null)
				assoc.setState(AssociationState.STATE1); // make sure we are back in state STATE1
		}
	} // end of runAssociation

	/**
	 * Sets up the Association at the DUL level.
	 *
	 * @param remoteTitle	 the application entity title of the remote node.
	 * @param dicomRq    the request UID, e.g. verification or patient root find.
	 * @param moveDestination	 the node to send the results of the request if it involves a C-MOVE.
	 *                   Note that this should be null if the request does <b>not</b> involve a C-MOVE.
	 * @param dcmBody    the body of the request, e.g. a DCMObject for a C-FIND.  This argument
	 *                   may be null for requests which do not require a body, e.g. a Verification
	 *                   request.
	 * @param requestOwner the owner of the request, passed on to the response handler.
	 */
	private void setUpAssociation(final String remoteTitle,
								  final Uid dicomRq,
								  final String moveDestination,
								  final Integer priority,
								  final DCMObject dcmBody,
								  final DicomNode moveNode,
								  final com.velsavia.dicom.services.RequestOwner requestOwner,
								  final MonitorWorker worker)
		throws DicomDataException, DicomStringElement
	{
		DataInputStream disStr;
		DataOutputStream dosStr;

		try
		{
			disStr = new DataInputStream(this.getInputStream());
			dosStr = new DataOutputStream(this.getOutputStream());
		}
		catch (IOException e)
		{
			throw new DicomDataException(e.getMessage());
		}

		Association assoc = null;

		Uid bodyTransferUid = null;
		// The body's transfer syntax is requested; it is null for requests without a body, e.g.
		// Echo.
		if (dcmBody != null) bodyTransferUid = dcmBody.getTransferSyntax();
		try
		{
			// step 1: create the association (go to STATE4)
			assoc = new Association(this.localTitle,
				disStr,
				dosStr,
				this.role,
				dicomRq,
				bodyTransferUid,
				this.log,
				worker);
			if (this.log != null)
				this.log.println("DICOM connection opened to node: " + this.getRemoteSocketAddress() + ".");
			assoc.setState(AssociationState.STATE4); // waiting for user request

			// step 2 - prepare to write received objects by setting up the writer
			// and prepare action request
			RequestMessage2 request = RequestMessage2.createRequest(assoc,
				dicomRq,
				moveDestination,
				priority,
				moveNode,
				dcmBody);
			// Find, Get and Move responses each get a matching handler. Store and Echo leave the
			// handler null. Any other request type is rejected before anything is sent.
			ObjectHandler objHandler = null;
			if (request instanceof FindRequest)
				objHandler = new FindResponseHandler(requestOwner, this.log);
			else if (request instanceof GetRequest)
				objHandler = new GetResponseHandler(requestOwner, this.log);
			else if (request instanceof MoveRequest)
				objHandler = new MoveResponseHandler(requestOwner, this.log);
			else if (request instanceof StoreRequest)
				;
			else if (request instanceof EchoRequest)
				;
			else
				throw new DicomDataException("request " + dicomRq + " (" + dicomRq.getDescription() + ") is not implemented in " + DicomSocket.class
					.getSimpleName());

			// store the remote title in the association
			assoc.remoteTitle = remoteTitle;
			assoc.setObjectHandler(objHandler);
			assoc.commandMessage = request;
			assoc.commandMessage.setDataSet(dcmBody);

			// create and send the A-ASSOCIATE-RQ Pdu
			Pdu assocPdu = new AssociateRqPdu(assoc);
			assocPdu.write(assoc);

			// read and handle PDUs until the association completes
			while (assoc.getState() != AssociationState.STATE13)
			{
				try
				{
					// we are still waiting ...
					Pdu p = Pdu.readPdu(assoc);
					if (p != null)
						p.handle(assoc);
				}
				catch (DicomDataException e1)
				{
					// An I/O error while waiting becomes a DicomDataException and ends the loop.
					throw new DicomDataException("aborting association due to I/O error");
				}
			}
		}
		catch (com.velsavia.util.CancelledException ce)
		{
			// worker cancelled - give up
			return;
		}
		catch (AssociationAbortException e)
		{
			// the association has been aborted
			assoc = null;
			throw new DicomStringElement(e.getMessage());
		}
		catch (AbstractDicomException e)
		{
			if (com.velsavia.dicom.DicomDebug.servicesDebug)
			{
				com.velsavia.dicom.DicomDebug.printDebug("DUL", "DicomSocket: " + e.getMessage());
				com.velsavia.dicom.DicomDebug.printDebug("DUL", "DicomSocket: State = " + assoc.getState());
			}
			if ((assoc != null) && (assoc.getState() != AssociationState.STATE1) && (assoc.getState() != AssociationState.STATE13))
			{
				Pdu abPdu = new AbortPdu(UlSource.SERVICE_PROVIDER_PRS, AbortReason.NOT_SPECIFIED);
				abPdu.write(assoc);
			}
			// Cleared for the same reason as on abort: the finally block then neither resets the
			// state nor reports sub-operation failures.
			assoc = null;
			throw new DicomStringElement(e.getMessage());
		}
		finally
		{
			if (assoc != null)
			{
				// Failed sub-operations are reported even after the association completes, e.g. 3
				// failures give "3 sub-operations failed". This throw follows the close below.
				assoc.setState(AssociationState.STATE1);
			}
			try
			{
				this.close(); // close the socket
			}
			catch (IOException e)
			{
				throw new DicomStringElement(e.getMessage());
			}
			if ((assoc != null) && (assoc.getFailedSubOperations() != 0))
				throw new DicomDataException(Integer.toString(assoc.getFailedSubOperations()) + " sub-operations failed");
		}
	} // end of setUpAssociation method



	/**
	 * Sets the role of this node, which may be Requestor or Acceptor.
	 *
	 * @param role the role of this node.
	 */
	void setRole(final AssociationMode role)
	{
		this.role = role;
	}

	/**
	 * Sets the title of this node (as applied to it by this node).
	 *
	 * @param title the (possibly local) application entity title of this node.
	 */
	public void setLocalTitle(final String title)
	{
		this.localTitle = title;
	}

	/**
	 * Sets the data directory for storage and database handler.
	 *
	 * @param dataDir  the root of the directory within which the records should be stored.
	 * @param database the database manager, for storing information about images to handle.
	 */
	public void setStorage(final File dataDir, final DbManager database)
	{
		this.dataDir = dataDir;
		this.database = database;
	}

	/**
	 * Sets the {@link com.velsavia.dicom.services.RetrieveImageHandler} to retrieve images.
	 * If this is set to null (the default) then images will <b>not</b> be retrieved.
	 *
	 * @param requestHandler the handler to retrieve images.
	 */
	public void setRequestHandler(final com.velsavia.dicom.services.RetrieveImageHandler requestHandler)
	{
		this.requestHandler = requestHandler;
	}

	/**
	 * Sets the log stream for writing log information.
	 *
	 * @param log the log stream.  Can be null, in which case no log information will be written.
	 */
	public void setLog(final PrintStream log)
	{
		this.log = log;
	}

	@Override
	public String toString()
	{
		// The role is appended, so this expects a role to have been set by the constructor or by
		// setRole.
		return super.toString() + ", " + this.role.toString();
	}
}

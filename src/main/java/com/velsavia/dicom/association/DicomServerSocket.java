package com.velsavia.dicom.association;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomValueException;
import com.velsavia.dicom.AssociationMode;
import com.velsavia.dicom.VR;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * A ServerSocket for DICOM communications.
 */
public class DicomServerSocket extends ServerSocket
{
	/**
	 * The default port for the DICOM server.
	 */
	public static final int DEFAULT_PORT = 60000;
	/**
	 * The standard DICOM byte order for communications is Big Endian.
	 */
	public static final java.nio.ByteOrder BYTE_ORDER = java.nio.ByteOrder.BIG_ENDIAN;
	/**
	 * The node name used for a remote node.
	 */
	public static final String REMOTE_NODE_NAME = "REMOTE_NODE";
	/**
	 * The standard DICOM port for DICOM storage communications.
	 */
	public final static int DICOM_PORT = 104;

	private final String aeTitle; // the AE title for this server
	private final java.io.File dataDir; // where the server writes images too (if handler is null)
	private final com.velsavia.dicom.db.DbManager database; // the database to update with image information
	private final com.velsavia.dicom.services.RetrieveImageHandler requestHandler; // the handler to use
	private final java.io.PrintStream log; // used for logging

	/**
	 * Creates a new server socket.  The static create method is used in preference to the
	 * constructor.
	 *
	 * @param title          AE title for this server.
	 * @param port           port number to run server on.
	 * @param timeout        time in ms a socket will wait for activity before returning a timeout exception.
	 *                       If this is zero then no timeout will occur.
	 * @param outputDir      the directory to save images in if handler is null.
	 * @param database       the database to update with DICOM image information as we store them, if handler is null.
	 * @param requestHandler the {@link com.velsavia.dicom.services.RetrieveImageHandler} to retrieve images,
	 *                       if outputDir is null.
	 * @param log            used for writing log information.  May be null, in which case no log.
	 * @throws DicomDataException internal error in creation of server socket.
	 */
	public static DicomServerSocket create(final String title,
										   final int port,
										   final int timeout,
										   final java.io.File outputDir,
										   final com.velsavia.dicom.db.DbManager database,
										   final com.velsavia.dicom.services.RetrieveImageHandler requestHandler,
										   final java.io.PrintStream log)
		throws DicomDataException, DicomValueException
	{
		try
		{
			return new DicomServerSocket(title, port, timeout, outputDir, database, requestHandler, log);
		}
		catch (java.io.IOException e)
		{
			// Ports below 1024 are privileged on Unix-like systems and usually need root to bind;
			// this includes the standard DICOM_PORT of 104.
			if (port < 1024)
				throw new DicomValueException(e.getMessage() + ". To use port " + port + ", you may need to run as root");
			else
				throw new DicomValueException(e.getMessage());
		}
	}

	/**
	 * Hidden constructor for a new server socket.
	 *
	 * @param title          AE title for this server.
	 * @param port           port number to run server on.
	 * @param timeout        time in ms a socket will wait for activity before returning a timeout exception.
	 *                       If this is zero then no timeout will occur.
	 * @param outputDir      the directory to save images in if handler is null.
	 * @param database       the database to update with DICOM image information as we store them.
	 * @param requestHandler the {@link com.velsavia.dicom.services.RetrieveImageHandler} to retrieve images, if dataDir is null.
	 * @param log            used for writing log information.  May be null, in which case no log.
	 * @throws DicomDataException internal error in creation of server socket.
	 */
	private DicomServerSocket(final String title,
							  final int port,
							  final int timeout,
							  final java.io.File outputDir,
							  final com.velsavia.dicom.db.DbManager database,
							  final com.velsavia.dicom.services.RetrieveImageHandler requestHandler,
							  final java.io.PrintStream log)
		throws DicomDataException, java.io.IOException
	{
		// The port is bound here, before the AE title and directory are checked. A bind failure
		// surfaces as an IOException, which create() turns into a DicomValueException.
		super(port);
		// On a server socket this timeout bounds each blocking accept; when it expires a
		// SocketTimeoutException, which is an IOException, is thrown. Zero waits forever.
		this.setSoTimeout(timeout);
		String localTitle = title;

		// The AE title is padded with trailing spaces to exactly 16 characters, e.g. "STORESCP" (8
		// characters) gets 8 spaces. Longer titles are rejected.
		if (localTitle.length() > VR.MAX_AE_TITLE_LENGTH)
			throw new DicomDataException("AE title is too long (max. 16 characters)");
		int l = VR.MAX_AE_TITLE_LENGTH - localTitle.length();
		while (l > 0)
		{
			localTitle += " ";
			l--;
		}
		this.aeTitle = localTitle;

		// Exactly one of dataDir and requestHandler is non-null. A supplied handler makes
		// outputDir ignored. Otherwise outputDir must be an existing, writable directory.
		if (requestHandler == null)
		{
			if (!(outputDir.exists()))
				throw new DicomDataException("data directory " + outputDir + " does not exist");
			if (!(outputDir.isDirectory()))
				throw new DicomDataException("data directory " + outputDir + " is not a directory");
			if (!(outputDir.canWrite()))
				throw new DicomDataException("data directory " + outputDir + " is not writable");
			this.dataDir = outputDir;
			this.requestHandler = null;
		}
		else
		{
			this.requestHandler = requestHandler;
			this.dataDir = null;
		}

		this.database = database;

		if (com.velsavia.dicom.DicomDebug.servicesDebug)
			com.velsavia.dicom.DicomDebug.printDebug("DUL", "established server socket with port " + this.getLocalPort());

		this.log = log;
		if (log != null)
		{
			// The logged title is the space-padded form.
			log.println("Started DICOM Server with AE title " + localTitle + " on port " + port + ".");
			if (this.dataDir != null)
				log.println("Images will be written to directory " + outputDir.getAbsolutePath());
		}
	} // end of constructor method

	/**
	 * Accepts a network connection for the server socket.
	 *
	 * @return a socket configured as a server (DICOM acceptor).
	 */
	public DicomSocket acceptAssociation()
		throws java.io.IOException
	{
		// implAccept attaches the incoming connection to this unconnected DicomSocket. Each
		// accepted socket then takes the server's padded title, storage, handler and log, and is
		// given the ACCEPTOR role.
		DicomSocket so = new DicomSocket();
		implAccept(so);

		so.setLocalTitle(this.aeTitle);
		so.setRole(AssociationMode.ACCEPTOR);
		so.setStorage(this.dataDir, this.database);
		so.setRequestHandler(this.requestHandler);
		so.setLog(this.log);
		if (com.velsavia.dicom.DicomDebug.servicesDebug)
			com.velsavia.dicom.DicomDebug.printDebug("DUL", "accepted connection " + so.toString());
		return so;
	}

	/**
	 * Overridden so that plain ServerSocket callers also receive a fully configured DicomSocket.
	 */
	@Override
	public Socket accept()
		throws java.io.IOException
	{
		return this.acceptAssociation();
	}

}

package com.velsavia.apps.convert;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomSettings;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.DicomSocket;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;

import javax.swing.JTextArea;

/**
 * The worker that moves a DICOM image.
 */
public class CMoveWorker
				extends MonitorWorker
{
	private static final int MAX_RETRIES = 2;

	/** The frame that launched this worker. */
	protected QueryRetrieveFrame frame;

	/** Set true if this worker must choose the storage directory when the frame has no store service. */
	private final boolean ownsStorageServer;

	/** Description of what is being moved, used in the progress message. */
	private String description = "scan";

	/** Query to send. */
	private DCMObject query = null;

	/** The internal storage server that receives the images. */
	private static ConvertThread storageServer = null;

	/** The node the storage server is running on. */
	private static DicomNode storageNode;

	/** Destination node the remote server should send to. */
	private final DicomNode destinationNode;

	/**
	 * Set up the storage server and destination node (bulk retrieve - no query/series).
	 */
	protected CMoveWorker(final QueryRetrieveFrame frame)
		throws DicomDataException
	{
		// This constructor sets no query, so query stays null and the description stays "scan".
		super(frame, "Move");
		this.frame = frame;
		this.ownsStorageServer = false;
		// ensureStorageServer sets the static storageNode that resolveStorageNode reads, so the
		// two calls must stay in this order.
		ensureStorageServer(frame);
		this.destinationNode = resolveStorageNode();
	}

	/**
	 * Set up the storage server and destination node, the DICOM query and the link to the GUI.
	 *
	 * @param parent        The frame that launched this worker.
	 * @param series        The series to perform the C-MOVE on.
	 * @param ownsStorage   Set true if this worker must choose the storage directory.
	 * @throws DCMValueException
	 * @throws DicomDataException
	 * @throws InvalidArgumentException if the GUI parent has no remote node set.
	 */
	public CMoveWorker(final QueryRetrieveFrame parent,
					final SeriesInfo series,
					final boolean ownsStorage)
		throws DCMValueException, DicomDataException, InvalidArgumentException, UnknownHostException
	{
		super(parent, "Move");
		this.frame = parent;
		this.ownsStorageServer = ownsStorage;

		// The query is at SERIES level and is keyed by the study and series instance UIDs.
		this.query = new DCMObject();
		try
		{
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0008_0052, "SERIES", (DicomCharacterSet[]) null));
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, series.getStudyInstanceUid()));
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_000E, series.getSeriesUID()));

			this.description = "Series " + series.getSeriesNumber(); // used for the progress bar message
		}
		catch (DCMDecodeException e) // shouldn't happen
		{
			throw new InvalidArgumentException("invalid query: " + e.getMessage(), e);
		}
		// A missing remote node is rejected before any storage server is started.
		if (this.frame.getRemoteNode() == null)
			throw new InvalidArgumentException("remote node has not been set");

		ensureStorageServer(parent);
		this.destinationNode = resolveStorageNode();

		this.frame.busyCursors();
		this.frame.showStatus("move in progress ...");
	} // constructor

	/**
	 * Works out which node to send the retrieved data to.
	 *
	 * @throws DicomDataException if no storage server has been set up, or the remote node is the destination node.
	 */
	private DicomNode resolveStorageNode() throws DicomDataException
	{
		DicomNode dest;
		// A non-null storageNode means ensureStorageServer chose the internal server. A null
		// storageNode means the external server is used.
		if (storageNode != null)
		{
			dest = storageNode;
			if (dest == null)
				throw new DicomDataException("cannot retrieve images using C-MOVE: internal storage server has not been set up; see the 'DICOM Settings' tab in the main Preferences");
		}
		else
		{
			dest = DicomSettings.getExternalStorageServerNode();
			if (dest == null)
				throw new DicomDataException("cannot retrieve images using C-MOVE: external storage server has not been set up; see the 'DICOM Settings' tab in the main Preferences");
		}

		// check that the destination node is not the remote server
		final DicomNode remote = this.frame.getRemoteNode();
		// Both address and port must match for the nodes to count as the same. Such a move would
		// ask the remote server to send to itself.
		if (remote.getAddress().equals(dest.getAddress()) && remote.getPort() == dest.getPort())
			throw new DicomDataException("remote node cannot be the same as the destination node: see the 'DICOM Settings' tab in the main Preferences");

		return dest;
	}

	/**
	 * Set up the worker to move a DICOM study.
	 *
	 * @param frame   The frame that launched or corresponds to this worker.
	 * @param study   The study to move.
	 * @throws DCMValueException
	 * @throws DicomDataException
	 * @throws InvalidArgumentException if the frame does not have a remote node set.
	 */
	CMoveWorker(final QueryRetrieveFrame frame,
					final PatientRecord study)
		throws DCMValueException, DicomDataException, InvalidArgumentException, UnknownHostException
	{
		super(frame, "Move");
		this.frame = frame;
		this.ownsStorageServer = false;

		this.query = new DCMObject();
		try
		{
			// Study-level query: only the study instance UID is given, so every series of the
			// study is moved.
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0008_0052, "STUDY", (DicomCharacterSet[]) null));
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, study.getStudyInstanceUid()));

			// used for the progress bar message
			this.description = "Patient " + study.getPatientName() + ", Study " + study.getStudyId();
		}
		catch (DCMDecodeException e) // shouldn't happen
		{
			throw new InvalidArgumentException("invalid query: " + e.getMessage(), e);
		}
		if (this.frame.getRemoteNode() == null)
			throw new InvalidArgumentException("remote node has not been set");

		ensureStorageServer(frame);
		this.destinationNode = resolveStorageNode();

		this.frame.busyCursors();
		this.frame.showStatus("move in progress ...");
	} // constructor

	/**
	 * Ensures that the storage server is brought up in the correct mode and on the correct node.
	 *
	 * @throws DicomDataException
	 * 		if the internal storage server is required but has not been set up.
	 */
	private static synchronized void ensureStorageServer(final QueryRetrieveFrame frame)
		throws DicomDataException
	{
		// The external server is used only when the settings ask for it and the frame has no store
		// service. With a store service, the internal server is always used.
		boolean useExternal = DicomSettings.isUseExternalStorageServer() && frame.storeService == null;
		if (useExternal)
		{
			// kill any previously launched internal server
			stopStorageServer();
			storageNode = null;
		}
		else // start the internal server if it's not been started, or the settings have changed
		{
			// The internal server is restarted when it has never run or when its configured node
			// has changed.
			if (storageNode == null || !storageNode.equals(DicomSettings.getInternalStorageServerNode()))
			{
				stopStorageServer();
				storageNode = DicomSettings.getInternalStorageServerNode();
				if (storageNode == null)
					throw new DicomDataException("cannot retrieve images using C-MOVE: internal storage server has not been set up; see the 'DICOM Settings' tab in the main Preferences");
			}
			// A server thread that has died is replaced by a new one.
			if (storageServer == null || !storageServer.isAlive())
			{
				frame.showStatus("starting storage server ...");

				try
				{
					// The pause before starting lasts 2001 ms. An interrupt only shortens it.
					Thread.sleep(2001L);
				}
				catch (InterruptedException ex)
				{
				}
				try
				{
					storageServer = new ConvertThread(
									storageNode.getAeTitle(),
									storageNode.getPort(),
									2000,
									frame.storageDirectory,
									false,
									(String) null,
									(File) null,
									(Integer) null,
									frame.storeService,
									(JTextArea) null, // no text area for log output
									false
					);
					storageServer.start();
				}
				catch (AbstractDicomException | InvalidArgumentException e)
				{
					throw new DicomDataException("couldn't start internal storage server to receive images: " + e.getMessage());
				}
				frame.showStatus("started storage server.");
			}
		}
	} // ensureStorageServer()

	/**
	 * Stop the internal storage server.
	 */
	static synchronized void stopStorageServer()
	{
		// The thread is interrupted and its reference dropped, without waiting for it to end.
		if (storageServer != null && storageServer.isAlive())
		{
			storageServer.interrupt();
			storageServer = null;
		}
	} // stopStorageServer()

	@Override
	public ExitStatus doInBackground()
	{
		Thread.currentThread().

						setPriority(Thread.NORM_PRIORITY - 1);

		// A storage directory is chosen only when this worker owns the storage and the frame has
		// no store service.
		if (this.ownsStorageServer && frame.storeService == null)
			// choose where the received images are stored
			frame.chooseStorageDirectory();

		if (frame.storeService != null)
		{
			// (re-)initialise the C-STORE services
			frame.storeService.reset();
			frame.storeService.setMonitorWorker(this);
		}

		try
		{
			// create the monitor dialog
			this.indeterminateMonitor = new IndeterminateProgressMonitor(frame,
							"Move of " + this.description + " in progress ...",
							"DICOM Retrieve");
			frame.showStatus("moving ...");

			// The study-root C-MOVE request is made through this constructor with query and
			// destinationNode. The socket object itself is not kept.
			new DicomSocket(frame.getRemoteNode(),
							600000,
							frame.getAeTitle(),
							(String) null,
							(Integer) null,
							(File) null, // no output directory
							frame, // the frame that launched this worker
							Uid.studyRootQrMove,
							this.query,
							this.destinationNode,
							this, // worker
							(PrintStream) null // don't dump to stdout
			);
			if (frame.storeService != null)
			{
				// On cancel, the storage server thread is interrupted but the static reference is
				// kept. stopStorageServer or ensureStorageServer deals with it later.
				if (isCancelled())
				{
					// kill the storage server
					if (storageServer != null && storageServer.isAlive())
						storageServer.interrupt();
					frame.showStatus("move cancelled");
				}
				else // show the images that the storage service received
					frame.storeService.displayImages();
			}
		}
		catch (AbstractDicomException ex)
		{
			this.errorMessage = ex.getMessage();
			return ExitStatus.NON_SPECIFIC_ERROR;
		}
		catch (IOException ex)
		{
			this.errorMessage = ex.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (OutOfMemoryError ex)
		{
			this.errorMessage = "not enough memory - contact support" +
							" for information about how to increase the amount of memory available to " +
							"Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			ErrorConsole.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
		}
		return ExitStatus.NORMAL;

	} // doInBackground()

	/**
	 * To be invoked when the Worker has finished.
	 */
	@Override
	public void done()
	{
		// This status is overwritten below when an error message is set. Errors are not shown
		// after a cancel.
		this.frame.showStatus("image moved");
		super.done();
		this.frame.readyCursors();
		if (!this.isCancelled() && this.errorMessage != null)
		{
			this.frame.showStatus(this.errorMessage);
			this.frame.showError(this.errorMessage);
		}

	} // done()

} // class CMoveWorker

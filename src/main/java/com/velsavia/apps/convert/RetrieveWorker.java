/*
 * Runs a DICOM retrieve in the background for either a series or a whole study. A constructor
 * builds a query holding the retrieve level and identifying UIDs, checks that the owner has a
 * remote node, and switches the owner's cursors to busy. doInBackground() prepares the owner's
 * store service, then opens an association using the study-root GET SOP class, with an
 * indeterminate progress monitor shown. It records any failure as an error message plus an
 * ExitStatus. done() restores the cursors and shows the error unless the retrieve was cancelled.
 */
package com.velsavia.apps.convert;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.association.DicomNode;
import com.velsavia.dicom.association.DicomSocket;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;

/**
 * Background task which retrieves images from the remote host.
 */
public class RetrieveWorker extends MonitorWorker
{
    /** The owner of this object */
    protected QueryRetrieveFrame owner;

	/** The query description. */
	private String queryDescription = "scan";
	
	/** The DICOM msg to query. */
	private DCMObject query = null;

	/** Whether to choose a storage directory first if no store service is ready. */
	private final boolean connectFirst;
	
	/** 
	 * Constructor.
	 */
	protected RetrieveWorker(final QueryRetrieveFrame owner)
	{
		super(owner, "Get");
		this.owner = owner;
		this.connectFirst = false;
	}
	
	/** 
	 * Constructor.
	 * @param	seriesInfo			the SeriesInfo to retrieve
	 * @param	connectFirst		whether to choose a storage directory first if no store service is ready.
	 */
	public RetrieveWorker(final QueryRetrieveFrame owner, final SeriesInfo seriesInfo, final boolean connectFirst)
		throws InvalidArgumentException, UnknownHostException
	{
		super(owner, "Get");
		this.owner = owner;
		this.connectFirst = connectFirst;

		// replaceElement keeps each tag to a single element in the query.
		this.query = new DCMObject();
		try
		{
			// construct the query DICOM msg from the SeriesInfo
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0008_0052,
										   						"SERIES",
										   						(DicomCharacterSet[])null));
			// At SERIES level in the study-root model, the study UID and series UID together
			// identify the series to fetch.
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, seriesInfo.getStudyInstanceUid()));
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_000E, seriesInfo.getSeriesUID()));
			// This description appears in the progress monitor's title during the retrieve.
			this.queryDescription="Series " + seriesInfo.getSeriesDescription();
		}
		catch (DCMDecodeException ex)
		{
			throw new InvalidArgumentException("invalid query: " + ex.getMessage(), ex);
		}
		catch (DCMValueException ex)
		{
			throw new InvalidArgumentException("invalid query: " + ex.getMessage(), ex);
		}
		
		if (this.owner.getRemoteNode() == null)
			throw new InvalidArgumentException("remote node has not been set");
		
		// Busy cursors are set only after every check has passed; readyCursors() in done()
		// restores them.
		this.owner.busyCursors();
	} // constructor

	/** 
	 * Constructor.
	 * @param	patientRecord	the PatientRecord to retrieve.
	 */
	RetrieveWorker(final QueryRetrieveFrame owner,
					   final PatientRecord patientRecord)
		throws InvalidArgumentException, UnknownHostException
	{
		super(owner, "Get");
		this.owner = owner;
		this.connectFirst = false;

		this.query = new DCMObject();
		try
		{
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0008_0052,
														"STUDY",
														(DicomCharacterSet[])null));
			// At STUDY level the Study Instance UID alone identifies what to fetch, so every
			// series of the study is retrieved.
			this.query.replaceElement(new DicomElement(DicomTag.TAG_0020_000D, patientRecord.getStudyInstanceUid()));
			this.queryDescription="Patient " + patientRecord.getPatientName() + ", Study " + patientRecord.getStudyDescription();
		}
		catch (DCMDecodeException ex)
		{
			throw new InvalidArgumentException("invalid query: " + ex.getMessage(), ex);
		}
		catch (DCMValueException ex)
		{
			throw new InvalidArgumentException("invalid query: " + ex.getMessage(), ex);
		}
		
		if (this.owner.getRemoteNode() == null)
			throw new InvalidArgumentException("remote node has not been set");
		
		this.owner.busyCursors();
		this.owner.showStatus("retrieve in progress ...");
	} // constructor

	@Override
	public ExitStatus doInBackground()
	{
		// Runs just below normal priority so the retrieve competes less with other threads.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);

		// make sure we have a StoreService ready
		if (this.connectFirst)
		{
			// If chooseStorageDirectory() leaves storeService null, the retrieve still runs, but
			// the cancel message and the image display below are both skipped.
			if (this.owner.storeService == null)
				this.owner.chooseStorageDirectory();
		}
		if (this.owner.storeService != null)
		{
			// The store service is reset before each retrieve and given this worker as its
			// monitor.
			this.owner.storeService.reset();
			this.owner.storeService.setMonitorWorker(this);
		}

		try 
		{
			indeterminateMonitor = new IndeterminateProgressMonitor(this.owner,
																		   "Retrieve of " + queryDescription + " in progress ...",
																		   "DICOM Retrieve");
			// The exchange happens inside the DicomSocket constructor. Its result is discarded,
			// and the monitor is closed as soon as it returns.
			this.owner.showStatus("retrieving ...");
			// create the DICOM socket
			new DicomSocket(this.owner.getRemoteNode(), 
							30000, // timeout 
							this.owner.getAeTitle(),
							(String)null, // moveDestination
							(Integer)null, // moveDestinationPort
							this.owner.storageDirectory,
							this.owner,
							Uid.studyRootQrGet,
							this.query,
							(DicomNode)null,
							this,
							(PrintStream)null);
			indeterminateMonitor.close();
			// The else belongs to the isCancelled() test: images are displayed only when a store
			// service exists and the retrieve was not cancelled.
			if (this.owner.storeService != null)
				if (isCancelled())
				{
					this.owner.showStatus("retrieve cancelled");
					if (this.owner.imageDisplayer != null)
						this.owner.imageDisplayer.showStatus("retrieve cancelled");
				}
				else
					this.owner.storeService.displayImages();
		} 
		catch (AbstractDicomException dicomException)
		{
			// Each catch stores a message for done() and returns a distinct status, so callers can
			// tell DICOM, I/O, memory and unexpected failures apart.
			errorMessage = dicomException.getMessage();
			return ExitStatus.NON_SPECIFIC_ERROR;
		} 
		catch (IOException e)
		{
			errorMessage = e.getMessage();
			return ExitStatus.IO_ERROR;
		}
		catch (java.lang.OutOfMemoryError e)
		{
			errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
		}
		catch (Throwable t)
		{
			// This catch-all reports anything not caught above to the error console before
			// returning INTERNAL_ERROR.
			ErrorConsole.report(t);
			errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;			
		}
		
		return ExitStatus.NORMAL;
	} // doInBackground()

	@Override
	public void done()
	{
		// This status is set unconditionally and is replaced by the error message below when a
		// failure was recorded.
		this.owner.showStatus("image retrieved");
		super.done();
		this.owner.readyCursors();
		// A cancelled retrieve shows no error, even if one was recorded during cancellation.
		if (!this.isCancelled() && errorMessage != null)
		{
			this.owner.showStatus(errorMessage);
			this.owner.showError(errorMessage);
		}
	} // done()
	
} // RetrieveWorker class

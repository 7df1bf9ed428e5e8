package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomDataException;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.util.InvalidArgumentException;

import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * The worker thread that performs a C-MOVE on a bunch of DICOM series.
 */
class BatchCMoveWorker
				extends CMoveWorker
{

	/** List of queries to retrieve. */
	private final List<PatientRecord> queries;

	/**
	 * Instantiate a new BatchCMoveWorker.
	 *
	 * @param frame   The frame that launched this Worker.
	 * @param queries is a list of queries for the patients to move.
	 */
	BatchCMoveWorker(final QueryRetrieveFrame frame,
					final List<PatientRecord> queries)
		throws DicomDataException, InvalidArgumentException
	{
		// The bulk constructor sets up the storage server and destination node. The batch itself
		// has no query.
		super(frame);
		this.queries = queries;
		if (frame.getRemoteNode() == null)
			throw new InvalidArgumentException("remote node has not been set");
		frame.busyCursors();
	}

	@Override
	public ExitStatus doInBackground()
	{
		Thread.currentThread().

						setPriority(Thread.NORM_PRIORITY - 1);

		if (this.queries == null || this.queries.size() <= 0)
		{
			this.errorMessage = "no images to retrieve";
			return ExitStatus.NON_SPECIFIC_ERROR;
		}

		try
		{
			for (int i = 0; i < this.queries.size(); i++)
			{
				final CMoveWorker cMoveWorker;
				final PatientRecord retrieveQuery = this.queries.get(i);
				// Each child builds its own query. It also calls ensureStorageServer again, which
				// restarts the server only if the settings changed. false means no child chooses a
				// storage directory.
				if (retrieveQuery instanceof SeriesInfo) // for series-level queries
					cMoveWorker = new CMoveWorker(this.frame, (SeriesInfo) retrieveQuery, false);
				else // for patient- / study-level queries
					cMoveWorker = new CMoveWorker(this.frame, retrieveQuery);

				// Each child is awaited with get() before the next one starts.
				cMoveWorker.execute();
				try
				{
					cMoveWorker.get();
				}
				catch (InterruptedException e)
				{ // CMoveWorker interrupted
					this.frame.showStatus("interrupted");
				}
				catch (CancellationException e)
				{ // CMoveWorker has been cancelled
					this.frame.showStatus("cancelled");
				}
				catch (ExecutionException e)
				{ // shouldn't happen
				}
			}
			// This status is shown even when some moves were cancelled.
			this.frame.showStatus("retrieve complete");
		}
		catch (UnknownHostException e)
		{
			this.errorMessage = "unknown host \"" + e.getMessage() + "\"";
			return ExitStatus.UNKNOWN_HOST;
		}
		catch (InvalidArgumentException e)
		{
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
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

		// indicate successful completion
		return ExitStatus.NORMAL;


	} // doInBackground()

} // class BatchCMoveWorker

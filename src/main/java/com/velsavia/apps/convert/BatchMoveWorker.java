package com.velsavia.apps.convert;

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
 * The worker thread that retrieves a bunch of DICOM series
 */
class BatchMoveWorker
				extends RetrieveWorker
{

	/** List of queries to retrieve. */
	private final List<PatientRecord> queries;

	/**
	 * Instantiate a new BatchMoveWorker.
	 *
	 * @param frame   The dicomRetrieveFrame that launched or corresponds to this Worker.
	 * @param queries is a list of queries for the patients to move.
	 * @throws InvalidArgumentException if the remote node is set to null.
	 */
	BatchMoveWorker(final QueryRetrieveFrame frame,
					final List<PatientRecord> queries) throws InvalidArgumentException
	{
		super(frame);
		this.queries = queries;
		// The remote node is checked here because each child worker needs it.
		if (this.owner.getRemoteNode() == null)
			throw new InvalidArgumentException("remote node has not been set");
		this.owner.busyCursors();
	}

	@Override
	public ExitStatus doInBackground()
	{
		Thread.currentThread().

						setPriority(Thread.NORM_PRIORITY - 1);

		// A null or empty list fails at once, without contacting the server.
		if (this.queries == null || this.queries.size() <= 0)
		{
			this.errorMessage = "no images to retrieve";
			return ExitStatus.NON_SPECIFIC_ERROR;
		}

		try
		{
			for (int i = 0; i < this.queries.size(); i++)
			{
				final RetrieveWorker retrieveWorker;
				final PatientRecord retrieveQuery = this.queries.get(i);
				// Series records use the series constructor with false as the third argument. All
				// other records use the patient- or study-level constructor.
				if (retrieveQuery instanceof SeriesInfo) // for series-level queries
					retrieveWorker = new RetrieveWorker(this.owner, (SeriesInfo) retrieveQuery, false);
				else // for patient- or study-level queries
					retrieveWorker = new RetrieveWorker(this.owner, retrieveQuery);
				// Each child is started and then awaited with get(), so retrievals run one after
				// another.
				retrieveWorker.execute();
				try
				{
					retrieveWorker.get();
				}
				catch (InterruptedException e)
				{ // retrieveWorker interrupted
					this.owner.showStatus("interrupted");
				}
				catch (CancellationException e)
				{ // retrieveWorker has been cancelled
					this.owner.showStatus("cancelled");
				}
				catch (ExecutionException e)
				{ // shouldn't happen
				}
			}
			// This status is shown even if some children were cancelled.
			this.owner.showStatus("retrieve complete");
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

} // class BatchMoveWorker

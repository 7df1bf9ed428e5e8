/*
 * Runs a database search in the background from the search fields of a DatabaseManagerFrame. The
 * constructor reads each field from the frame's options panel, builds a DICOM query object and,
 * only if nothing failed, disables the frame and shows busy cursors. doInBackground passes that
 * query, the frame and this worker to the database's traverseObjects under an indeterminate
 * progress monitor, turning failures into an error message and an ExitStatus. done re-enables the
 * frame, then either reports the error or refreshes the table.
 */
package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomException2;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.Uid;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.text.ParseException;

/**
 * A worker thread to do a database search.
 */
class SearchWorker
	extends MonitorWorker
{
	DatabaseManagerFrame panel;
	/**
	 * Filled in once by the constructor and then passed unchanged to traverseObjects in
	 * doInBackground.
	 */
	private final DCMObject query = new DCMObject();

	/**
	 * Construct a SearchWorker.
	 */
	SearchWorker(final DatabaseManagerFrame panel)
		throws DicomException2
		     , InvalidArgumentException, InstantiationException
	{
		super(panel, "Database Search");

		try
		{
			this.panel = panel;
			
			// get the query search strings from the panel
			String patientNameQuery = this.panel.optionsPanel.getPatientName();
			String patientIDQuery = this.panel.optionsPanel.getPatientId();
			// A birth date, accession number or study date that fails its check throws here,
			// before any element is added to the query.
			String patientBirthDateQuery = this.panel.optionsPanel.getBirthDate();
			// The getter throws ParseException when the trimmed text is over 16 characters, for
			// example 17 characters; the catch below rethrows it as InvalidArgumentException.
			String accessionNumberQuery = this.panel.optionsPanel.getAccessionNumber();
			String studyDateQuery = this.panel.optionsPanel.getStudyDate();
			// The four trial getters return an empty string whenever the trial panel is hidden, so
			// hidden fields add empty values to the query.
			String protocolQuery = this.panel.optionsPanel.getProtocol();
			String siteQuery = this.panel.optionsPanel.getSite();
			String timePointQuery = this.panel.optionsPanel.getTimePoint();
			String seriesQuery = this.panel.optionsPanel.getSeries();

			// Neither value is ever assigned, so the Study ID and Study Instance UID elements are
			// added with null values.
			String studyIDQuery = null;
			Uid studyInstanceUIDQuery = null;

			// create the DicomElements in the query, using null character sets
			try
			{
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0010_0010,
						patientNameQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0010_0020,
						patientIDQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0010_0030,
						patientBirthDateQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0008_0050,
						accessionNumberQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0008_0020,
						studyDateQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(
						DicomTag.TAG_0012_0020,
						protocolQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(
						DicomTag.TAG_0012_0030,
						siteQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(
						DicomTag.TAG_0012_0050,
						timePointQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(
						DicomTag.TAG_0012_0071,
						seriesQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0008_0030,
						(String)null, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0020_0010,
						studyIDQuery, (DicomCharacterSet[])null));
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0020_000D,
						studyInstanceUIDQuery));
				this.query.addElement(
					new DicomElement(DicomTag.TAG_0020_4000,
						"", (DicomCharacterSet[])null));
			}
			catch (DCMDecodeException dcmde)
			{
				dcmde.printStackTrace();
				// A decode failure becomes an InternalError, which is not an Exception, so none of
				// the catch clauses below handle it.
				throw new InternalError(dcmde.getMessage());
			}

			// Checked only after the query is built, so a badly formed field is reported before a
			// missing database.
			if (this.panel.getDatabase() == null)
			  throw new InvalidArgumentException("database has not been set");
		}
		catch (AbstractDicomException de3)
		{
			throw new InvalidArgumentException("invalid search: " + de3.getMessage(), de3);
		}
		catch (ParseException pe)
		{
			throw new InvalidArgumentException("invalid search: " + pe.getMessage(), pe);
		}

		// disable the database panel while the search is in progress
		this.panel.setEnabled(false);
		// Reached only when nothing above threw; after a constructor exception the frame is left
		// enabled.
		this.panel.busyCursors();
	} // constructor

	/**
	 * Do a database search in the background.
	 */
	public ExitStatus doInBackground()
	{
		// Priority 4 is one step below the thread default of 5.
		Thread.currentThread().setPriority(4);

		try
		{
			this.indeterminateMonitor =
				new IndeterminateProgressMonitor(
					this.panel, "Search in progress ...",
					"Database Search");
			DbManager theDatabase = this.panel.getDatabase();
			if (theDatabase == null)
			{
				this.errorMessage = "database is not running";
				return ExitStatus.DATABASE_ERROR;
			}
					
			// This worker is passed along so the traversal can report progress and raise
			// CancelledException.
			theDatabase.traverseObjects(this.query, this.panel, this);
			this.panel.showStatus("search complete");
		}
		catch (InstantiationException ie)
		{
			this.errorMessage = ie.getMessage();
			return ExitStatus.INTERNAL_ERROR;
		}
		catch (AbstractDicomException de3)
		{
			this.errorMessage = de3.getMessage();
			return ExitStatus.DICOM_FORMAT_ERROR;
		}
		catch (CancelledException e)
		{
			// No error message is recorded, so done refreshes the table just as after a normal
			// finish.
			return ExitStatus.CANCELLED_BY_USER;
		}

		return ExitStatus.NORMAL;

	} // public ExitStatus doInBackground()

	/**
	 * Re-enable the table when the search worker has finished.
	 */
	public void done()
	{
		// reenable the database panel manager
		this.panel.setEnabled(true);
		this.panel.readyCursors();
		super.done();
		// Only the failure paths of doInBackground set errorMessage.
		if (this.errorMessage != null)
		{
			panel.showError(this.errorMessage);
			panel.showStatus(this.errorMessage);
		}
		else
			panel.refresh(); // updated the table view
	} // public void done()

} // class SearchWorker

package com.velsavia.dicom.db;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomQueryBuilder;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.Uid;
import com.velsavia.image.InvalidImageException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Utilities used to manipulate the dicom Series table of the DBManager database.
 */
class SeriesTable
{
	/** The name of the series table. */
	private static final String seriesTableName = "Series";

	// column names in the series table
	/** The SeriesKey column. */
	static final String seriesKeyColumn = "SeriesKey";

	/** The SeriesUID column. */
	private static final String seriesUidColumn = "SeriesUID";

	/** The SeriesNumber column. */
	private static final String seriesNumberColumn = "SeriesNumber";

	/** The SeriesDate column. */
	private static final String seriesDateColumn = "SeriesDate";

	/** The SeriesTime column. */
	private static final String seriesTimeColumn = "SeriesTime";

	/** The Modality column. */
	private static final String modalityColumn = "Modality";

	/** The BodyPart column. */
	private static final String bodyPartColumn = "BodyPart";

	/** The Description column. */
	private static final String descriptionColumn = "Description";

	/**
	 * Private constructor to prevent instantiation of this utility class.
	 */
	private SeriesTable()
	{

	} // private constructor

	/**
	 * Binds a list of String values to consecutive parameters of a PreparedStatement.
	 *
	 * @param stmt       the PreparedStatement.
	 * @param firstIndex the index of the first parameter to set.
	 * @param values     the values to bind, in parameter order.
	 * @throws java.sql.SQLException if a parameter could not be set.
	 */
	private static void setStringParameters(final PreparedStatement stmt,
	                                        final int firstIndex,
	                                        final List<String> values)
		throws SQLException
	{
		// Parameters are set consecutively, starting at firstIndex. An empty list sets nothing.
		int index = firstIndex;
		for (String value : values)
			stmt.setString(index++, value);
	}

	/**
	 * Creates an empty Series table.
	 *
	 * @param conn        an open Connection.
	 * @param errorStream stream for error output from the database.
	 * @throws java.sql.SQLException if the Series table could not be created.
	 */
	static void createSeriesTable(final Connection conn,
	                              final PrintStream errorStream)
		throws SQLException
	{
		// The log line is written only when an error stream is given. The same applies to every
		// errorStream use in this class.
		if (errorStream != null)
			errorStream.println("DBManager: creating " + seriesTableName + " table");
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement();
			// The identity key starts at 1, so valid SeriesKeys are 1 or more. DeletedFlag
			// defaults to 0, meaning not deleted, and both timestamps default to the time of
			// insertion.
			stmt.executeUpdate("CREATE TABLE " + seriesTableName + "(" +
				seriesKeyColumn + " INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)," +
				"StudyKey INTEGER not null," +
				"TrialSeriesKey INTEGER,"+
				seriesUidColumn + " VARCHAR(64)," +
				seriesNumberColumn + " INTEGER," +
				seriesDateColumn + " DATE," +
				seriesTimeColumn + " TIME," +
				modalityColumn + " VARCHAR(16)," +
				bodyPartColumn + " VARCHAR(16)," +
				descriptionColumn + " VARCHAR(64)," +
				"DeletedFlag SMALLINT not null DEFAULT 0," +
				"EnteredDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP," +
				"ModifiedDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP)");
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				// A failure to close is ignored, so it cannot hide an exception already thrown by
				// the try block.
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // createSeriesTable method

	/**
	 * Find or insert some metadata about an image series into the Series table.
	 *
	 * @param conn        an open Connection.
	 * @param obj         the DICOM object containing series metadata.
	 * @param studyKey    the DBManager key of the study containing this series, from the Study table.
	 * @param errorStream stream for error output.
	 * @return the value of the SeriesKey for the entry in the Series table found or inserted.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	public static int findOrInsertSeries(final Connection conn,
	                                     final DCMObject obj,
	                                     final int studyKey,
	                                     final PrintStream errorStream)
		throws SQLException
	{
		// get the metadata from the object:
		Uid seriesUID = null;
		try
		{
			seriesUID = obj.getSeriesInstanceUID();
		}
		catch (InvalidImageException ignored)
		{
		}
		Integer seriesNumber = obj.getSeriesNumber();
		Date seriesDateTime = obj.getSeriesDateTime();
		Modality modality = obj.getModality();
		BodyPart bodyPart = obj.getBodyPart();
		String seriesDescription = obj.getSeriesDescription();

		PreparedStatement stmt = null;
		PreparedStatement insertStmt = null;
		ResultSet result = null;
		try
		{
			// query series table:
			List<String> queryValues = new ArrayList<String>();
			// Every series column is constrained, either to a value or to IS NULL. A series whose
			// fields are absent only matches rows whose fields are also absent, because "= NULL"
			// never matches in SQL. StudyKey and SeriesNumber are written into the text as
			// integers, not bound.
			StringBuilder query = new StringBuilder("SELECT SeriesKey FROM " + seriesTableName +
				" WHERE StudyKey = " + studyKey +
				" AND DeletedFlag = 0" + " AND ");
			// The UID is absent both when the object has none and when getSeriesInstanceUID threw
			// InvalidImageException. Either way it is matched with IS NULL.
			if (seriesUID != null)
			{
				query.append(seriesUidColumn + " = ?");
				queryValues.add(seriesUID.toString());
			}
			else
				query.append(seriesUidColumn + " IS NULL");
			query.append(" AND ");
			if (seriesNumber != null)
				query.append(seriesNumberColumn + " = " + seriesNumber.toString());
			else
				query.append(seriesNumberColumn + " IS NULL");
			query.append(" AND ");
			// Date and time come from one value, so they are matched together, or both required to
			// be NULL.
			if (seriesDateTime != null)
			{
				query.append(seriesDateColumn + " = ?");
				queryValues.add(DicomDateTime.formatDate(seriesDateTime));
				query.append(" AND ");
				query.append(seriesTimeColumn + " = ?");
				queryValues.add(DicomDateTime.formatTime(seriesDateTime));
			}
			else
			{
				query.append(seriesDateColumn + " IS NULL");
				query.append(" AND ");
				query.append(seriesTimeColumn + " IS NULL");
			}
			query.append(" AND ");
			if (modality != null)
			{
				String modalityStr = modality.name();
				// Cut to 16 characters to fit the VARCHAR(16) Modality column. The insert below
				// cuts the same way, so the stored value matches this query.
				if (modalityStr.length() > 16)
					modalityStr = modalityStr.substring(0, 16);
				query.append(modalityColumn + " = ?");
				queryValues.add(modalityStr);
			}
			else
				query.append(modalityColumn + " IS NULL");
			query.append(" AND ");
			// A body part or description that is blank after trimming is treated as absent and
			// matched with IS NULL. The insert leaves those columns out, so they are stored as
			// NULL.
			if (bodyPart != null && bodyPart.toString().trim().length() > 0)
			{
				query.append(bodyPartColumn + " = ?");
				queryValues.add(bodyPart.toString().trim());
			}
			else
				query.append(bodyPartColumn + " IS NULL");
			query.append(" AND ");
			if (seriesDescription != null && seriesDescription.trim().length() > 0)
			{
				query.append(descriptionColumn + " = ?");
				queryValues.add(seriesDescription.trim());
			}
			else
				query.append(descriptionColumn + " IS NULL");

			// A scrollable result set is needed for result.first(). This statement is also
			// executed a second time after the insert.
			stmt = conn.prepareStatement(query.toString(),
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
			// Each entry in queryValues is appended in the same order as its "?" placeholder, so
			// binding from index 1 lines them up.
			setStringParameters(stmt, 1, queryValues);

			if (errorStream != null)
				errorStream.println("DBManager: executing " + query.toString());
			result = stmt.executeQuery();

			// Returns the first match only. Duplicate matching rows are not detected.
			if (result.first()) // series already exists
				return result.getInt(1);

			// if we get here, series doesn't yet exist
			StringBuilder columnString = new StringBuilder("INSERT INTO " + seriesTableName + " (");
			StringBuilder valuesString = new StringBuilder(" VALUES (");
			List<String> insertValues = new ArrayList<String>();

			// StudyKey is always the first column. Every later column is prefixed with a comma, so
			// the optional ones can be added in any combination.
			columnString.append("StudyKey");
			valuesString.append(Integer.toString(studyKey));

			if (seriesUID != null)
			{
				columnString.append("," + seriesUidColumn);
				valuesString.append(",?");
				insertValues.add(seriesUID.toString());
			}

			// Date and time are both inserted or both omitted, mirroring the query's pairing.
			if (seriesDateTime != null)
			{
				columnString.append("," + seriesDateColumn);
				valuesString.append(",?");
				insertValues.add(DicomDateTime.formatDate(seriesDateTime));
				columnString.append("," + seriesTimeColumn);
				valuesString.append(",?");
				insertValues.add(DicomDateTime.formatTime(seriesDateTime));
			}

			if (seriesNumber != null)
			{
				columnString.append("," + seriesNumberColumn);
				valuesString.append("," + seriesNumber.toString());
			}

			if (modality != null)
			{
				columnString.append("," + modalityColumn);
				String modalityStr = modality.name();
				if (modalityStr.length() > 16)
					modalityStr = modalityStr.substring(0, 16);
				valuesString.append(",?");
				insertValues.add(modalityStr);
			}

			if (bodyPart != null && bodyPart.toString().trim().length() > 0)
			{
				columnString.append("," + bodyPartColumn);
				valuesString.append(",?");
				insertValues.add(bodyPart.toString().trim());
			}

			if (seriesDescription != null && seriesDescription.trim().length() > 0)
			{
				columnString.append("," + descriptionColumn);
				valuesString.append(",?");
				insertValues.add(seriesDescription.trim());
			}

			columnString.append(")");
			valuesString.append(")");
			// The "?" placeholders appear in the same order as insertValues, so binding starts at
			// index 1.
			insertStmt = conn.prepareStatement(columnString.toString() + valuesString.toString());
			setStringParameters(insertStmt, 1, insertValues);
			insertStmt.executeUpdate();
			// Closed before the statement is executed again, which replaces this result.
			result.close();
			// Re-running the original SELECT finds the row just inserted. This only works because
			// the insert writes exactly the values the query matched on, with the same trimming
			// and 16-character cut, and leaves out exactly the columns the query required to be
			// NULL. If either side changes its normalisation, the re-query finds nothing and the
			// SQLException below is thrown.
			result = stmt.executeQuery();

			if (result.first())
				return result.getInt(1);
			else
				throw new SQLException("could not insert into " + seriesTableName +
					" table with SQL \"" + columnString.toString() + valuesString.toString() + "\"");
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (insertStmt != null)
			{
				try
				{
					insertStmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // findOrInsertSeries() method

	/**
	 * Finds entries in the Series table, and/or the TrialSeries table, that match all the non-null values in the Series part of the given object.
	 *
	 * @param conn           an open Connection.
	 * @param queryObj       metadata to query for, in the form of a DICOM object.
	 * @param includeDeleted if true, series marked as deleted will also be searched for, otherwise only non-deleted series will be searched for.
	 * @param worker         a MonitorWorker, to allow a user to cancel the database search. May be null if the process cannot be cancelled.
	 * @param errorStream    stream for error output.
	 * @return a List of the value of the SeriesKeys from the entries in the Series table found.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	public static List<Integer> findSeriesKeys(final Connection conn,
	                                           final DCMObject queryObj,
	                                           final boolean includeDeleted,
	                                           final MonitorWorker worker,
	                                           final PrintStream errorStream)
		throws SQLException
	{
		// first, find the studyKeys from the Study table, and the TrialStudy table:
		List<Integer> studyKeys = StudyTable.findStudyKeys(conn,
			queryObj,
			includeDeleted,
			worker,
			errorStream);

		// get the series-level metadata from the object:
		Uid seriesUID = null;
		try
		{
			seriesUID = queryObj.getSeriesInstanceUID();
		}
		catch (InvalidImageException ignored)
		{
		}
		Integer seriesNumber = queryObj.getSeriesNumber();
		Modality modality = queryObj.getModality();
		BodyPart bodyPart = queryObj.getBodyPart();
		String seriesDescription = queryObj.getSeriesDescription();
		String trialSeriesID = queryObj.getClinicalTrialSeriesID();

		// Parameter 1 is reserved for StudyKey, which is rebound for every study in the loop
		// below. The string values are therefore bound from index 2.
		StringBuilder query = new StringBuilder(" WHERE StudyKey = ? ");
		List<String> queryValues = new ArrayList<String>();
		// When includeDeleted is true, rows are not filtered on DeletedFlag, so deleted and
		// non-deleted series both match.
		if (!includeDeleted)
			query.append("AND DeletedFlag = 0 ");
		if (seriesUID != null)
		{
			query.append(" AND " + seriesUidColumn + " = ?");
			queryValues.add(seriesUID.toString());
		}
		if (seriesNumber != null)
			query.append(" AND " + seriesNumberColumn + " = " + seriesNumber.toString());
		// When the condition helper throws NoSuchElementException, no date condition is added, so
		// series of any date match. The time condition below behaves the same way.
		try
		{
			query.append(" AND " + DicomQueryBuilder.dateRangeClause(seriesDateColumn, queryObj, DicomTag.TAG_0008_0021));
		}
		catch (NoSuchElementException ignored)
		{
		}
		try
		{
			query.append(" AND " + DicomQueryBuilder.timeRangeClause(seriesTimeColumn, queryObj, DicomTag.TAG_0008_0031));
		}
		catch (NoSuchElementException ignored)
		{
		}
		if (modality != null)
		{
			String modalityStr = modality.name();
			if (modalityStr.length() > 16)
				modalityStr = modalityStr.substring(0, 16);
			query.append(" AND " + modalityColumn + " = ?");
			queryValues.add(modalityStr);
		}
		// Unlike findOrInsertSeries, the body part and description are not trimmed here.
		if (bodyPart != null && bodyPart.toString().length() > 0)
		{
			query.append(" AND " + bodyPartColumn + " = ?");
			queryValues.add(bodyPart.toString());
		}
		if (seriesDescription != null && seriesDescription.length() > 0)
		{
			// LIKE is used for the description, so any pattern characters in the query object's
			// description act as wildcards.
			query.append(" AND " + descriptionColumn + " LIKE ?");
			queryValues.add(seriesDescription);
		}

		PreparedStatement stmt = null;
		ResultSet result = null;
		ResultSet trialSeriesResult = null;
		try
		{
			stmt = conn.prepareStatement("SELECT " + seriesKeyColumn + " FROM " + seriesTableName + query.toString(),
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
			// With three values, firstIndex 2 sets parameters 2, 3 and 4.
			setStringParameters(stmt, 2, queryValues);

			if (errorStream != null)
				errorStream.print("DBManager: executing PreparedStatement SELECT " +
					seriesKeyColumn + " FROM " + seriesTableName + query.toString());

			List<Integer> seriesKeys = new ArrayList<Integer>();
			int count = 0;
			// One query is run per study key from StudyTable. The results for all studies are
			// gathered into a single list, in study order.
			for (int studyKey : studyKeys)
			{
				// count is used only for the progress message. It counts the series accepted so
				// far, not the rows read.
				if (worker != null)
					worker.checkCancelled("Selecting " + count + " image series ...");
				stmt.setInt(1, studyKey);
				result = stmt.executeQuery();
				while (result.next())
				{
					Integer seriesKey = result.getInt(1);
					// find the matching Series object in the TrialSeries table, if there is one:
					if (seriesKey != null)
					{
						// The trial-series check only runs when a trial series ID is given that is
						// non-blank and not all wildcards. Otherwise every series that passed the
						// SQL conditions is kept.
						if (trialSeriesID != null && trialSeriesID.trim().length() > 0 && !DbManager.isAllWildcards(trialSeriesID)) // then we have to check there's a match in the Trial Series table as well
						{
							Statement thisStmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
							trialSeriesResult = thisStmt.executeQuery("SELECT TrialSeriesKey FROM " + seriesTableName +
								" WHERE " + seriesKeyColumn + " = " + seriesKey);
							if (trialSeriesResult.next())
							{
								// retrieve the trial series:
								Integer trialSeriesKey = trialSeriesResult.getInt(1);
								// getInt returns 0 for SQL NULL. A key of 0 or below therefore
								// means the series has no trial series, and it is excluded.
								if (trialSeriesKey != null && trialSeriesKey > 0)
								{
									// findSeriesObject returning null means the linked trial
									// series does not match trialSeriesID, so the series is
									// dropped.
									if (TrialSeriesTable.findSeriesObject(conn, trialSeriesKey, trialSeriesID, errorStream) == null) // null if can't find the matching series
										seriesKey = null; // so exclude this series
								}
								else // no trial series for this series
									seriesKey = null; // so exclude this series
							}
							else // no matching trial series row
								seriesKey = null; // so exclude this series
						} // trial series check

						// seriesKey becomes null only when the trial check rejected it.
						if (seriesKey != null) // if it hasn't been set to null yet
						{
							seriesKeys.add(seriesKey);
							count++;
						}
					}
				} // loop over series
			} // loop over studies

			if (errorStream != null)
				errorStream.println("-> " + seriesKeys.size() + " seriesKeys");
			return seriesKeys;
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (trialSeriesResult != null)
			{
				try
				{
					trialSeriesResult.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // findSeriesKeys() method

	/**
	 * Finds all entries in the Series table, and/or the TrialSeries table, that match all the non-null values in the Series part of the given object.
	 *
	 * @param conn           an open Connection.
	 * @param queryObj       metadata to query for, in the form of a DICOM object.
	 * @param includeDeleted if true, series marked as deleted will also be searched for, otherwise only non-deleted series will be searched for.
	 * @param worker         a MonitorWorker, to allow a user to cancel the database search. May be null if the process cannot be cancelled.
	 * @param errorStream    stream for error output.
	 * @return a List of DCMObjects, one for each series found.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	public static List<DCMObject> getSeriesObjects(final Connection conn,
	                                               final DCMObject queryObj,
	                                               final boolean includeDeleted,
	                                               final MonitorWorker worker,
	                                               final PrintStream errorStream)
		throws SQLException
	{
		// find the Series in the Series Table that match:
		List<Integer> seriesKeys = findSeriesKeys(conn, queryObj, includeDeleted, worker, errorStream);
		List<DCMObject> seriesObjects = new LinkedList<DCMObject>();
		// Each key gets its own loadSeries call, with the query object as the prototype. The
		// returned list follows the order of findSeriesKeys.
		for (Integer seriesKey : seriesKeys)
		{
			seriesObjects.add(loadSeries(conn, seriesKey, queryObj, worker, errorStream));
		}

		return seriesObjects;

	} // getSeriesObjects() method

	/**
	 * Loads a DCMObject from the database, containing series metadata plus the number of images in the series.
	 *
	 * @param conn         an open Connection.
	 * @param seriesKey    the value of the SeriesKey for the entry in the Series table to load.
	 * @param patientProto prototype object containing patient-level metadata to be inserted into the series.
	 * @param worker       a MonitorWorker, to allow a user to cancel the database search. May be null if the process cannot be cancelled.
	 * @param errorStream  stream for error output.
	 * @return a DCMObject containing the series-level metadata found.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	public static DCMObject loadSeries(final Connection conn,
	                                   final int seriesKey,
	                                   final DCMObject patientProto,
	                                   final MonitorWorker worker,
	                                   final PrintStream errorStream)
		throws SQLException
	{
		Statement stmt = null;
		ResultSet result = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			result = stmt.executeQuery("SELECT *  FROM " + seriesTableName +
				" WHERE " + seriesKeyColumn + " = " + seriesKey);
			// Assumes a row exists for seriesKey. The key comes from the table, for example from
			// findSeriesKeys.
			result.first();

			// identify the study from the StudyKey:
			int studyKey = result.getInt("StudyKey");
			// The study-level object is loaded first. The series fields are then written over it,
			// so any series element read from the row replaces what the study carried.
			DCMObject obj = StudyTable.loadStudy(conn, studyKey, patientProto, worker, errorStream);
			String seriesUID = result.getString(seriesUidColumn);
			if (seriesUID != null)
				obj.replaceElement(new DicomElement(DicomTag.TAG_0020_000E, seriesUID, (DicomCharacterSet[]) null));
			// getInt returns 0 for SQL NULL, and the result is boxed, so this value is never null.
			// A series stored without a number is given SERIES_NUMBER 0.
			Integer seriesNumber = result.getInt(seriesNumberColumn);
			if (seriesNumber != null)
				obj.replaceElement(new DicomElement(DicomTag.TAG_0020_0011, seriesNumber.intValue()));
			java.sql.Date seriesDate = result.getDate(seriesDateColumn);
			java.sql.Time seriesTime = result.getTime(seriesTimeColumn);
			// The stored time is only used when a date is present. The time's millisecond value is
			// added to the date's millisecond value. With no stored time, the date alone is used.
			if (seriesDate != null)
			{
				long longDate = seriesDate.getTime();
				long longTime = 0;
				if (seriesTime != null)
					longTime = seriesTime.getTime();
				DicomDateTime.setDateTime(obj, new Date(longDate + longTime), DicomTag.TAG_0008_0021, DicomTag.TAG_0008_0031);
			}
			Modality modality = null;
			try
			{
				// An unrecognised modality string throws InvalidArgumentException. The modality is
				// then simply not set.
				modality = Modality.parse(result.getString(modalityColumn));
			}
			catch (InvalidArgumentException ignored)
			{
			}
			if (modality != null)
				obj.setModality(modality);

			String bodyPart = result.getString(bodyPartColumn);
			if (bodyPart != null)
				obj.replaceElement(new DicomElement(DicomTag.TAG_0018_0015, bodyPart, (DicomCharacterSet[]) null));
			String description = result.getString(descriptionColumn);
			if (description != null)
				obj.replaceElement(new DicomElement(DicomTag.TAG_0008_103E, description, (DicomCharacterSet[]) null));

			// Any nonzero DeletedFlag marks the returned object as deleted.
			if (result.getInt("DeletedFlag") != 0)
				obj.setDeleted(true);
			result.close();

			// find the metadata from the TrialSeries table, if there is one:
			result = stmt.executeQuery(
				"SELECT TrialSeriesKey FROM " + seriesTableName +
					" WHERE " + seriesKeyColumn + " = " + seriesKey);
			if (result.next())
			{
				// retrieve the trial series object:
				Integer trialSeriesKey = result.getInt(1);
				// A TrialSeriesKey of 0 or NULL (getInt gives 0) means no trial series, so no
				// trial elements are merged.
				if (trialSeriesKey != null && trialSeriesKey > 0)
				{
					// Passing null as the ID means no ID filter is applied by this call. The trial
					// series elements then replace matching elements in obj.
					DCMObject trialSeriesObj = TrialSeriesTable.findSeriesObject(conn, trialSeriesKey, null, errorStream);
					obj.replaceElements(trialSeriesObj);
				}
			}
			result.close();

			// now work out how many images there are in this series:
			result = stmt.executeQuery(
				"SELECT ImageKey" +
					",DeletedFlag" +
					" FROM Image" +
					" WHERE " + seriesKeyColumn + " = " + seriesKey);
			// Counts every Image row for the series, deleted ones included, because DeletedFlag is
			// fetched but not tested.
			int nimages = 0;
			while (result.next())
				nimages++;
			obj.replaceElement(new DicomElement(DicomTag.TAG_0020_1209, nimages));

			return obj;
		}
		catch (DCMException ee)
		{
			// DICOM element and value errors are rethrown as SQLException, so callers see one
			// exception type. Only the message is carried over.
			throw new SQLException(ee.getMessage());
		}
		catch (DCMValueException ve)
		{
			throw new SQLException(ve.getMessage());
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // loadSeries() method

	/**
	 * Loads a List of all the image DCMObjects from the database, in the series which match the given metadata.
	 *
	 * @param conn           an open Connection.
	 * @param patientProto   prototype object containing patient-level metadata.
	 * @param includeDeleted if true, series marked as deleted will also be searched for.
	 * @param worker         a MonitorWorker, to allow a user to cancel the database search. May be null if the process cannot be cancelled.
	 * @param errorStream    stream for error output.
	 * @return a List of DCMObject, one for each image.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	public static List<DCMObject> loadSeriesImages(final Connection conn,
	                                               final DCMObject patientProto,
	                                               final boolean includeDeleted,
	                                               final MonitorWorker worker,
	                                               final PrintStream errorStream)
		throws SQLException
	{
		// get the matching Series:
		List<Integer> seriesKeys = findSeriesKeys(conn, patientProto, includeDeleted, worker, errorStream);
		List<DCMObject> images = new LinkedList<DCMObject>();
		// Cancellation is checked once per series, before its images are loaded.
		for (Integer seriesKey : seriesKeys)
		{
			if (worker != null)
				worker.checkCancelled();
			images.addAll(ImageTable.getImagesInSeries(conn, seriesKey, patientProto, worker, errorStream));
		}

		return images;

	} // loadSeriesImages() method

	/**
	 * Counts the number of Series in the Series table with a given studyKey.
	 *
	 * @param conn     an open Connection.
	 * @param studyKey the value of the StudyKey for the study of interest.
	 * @return the number of Series with the given StudyKey.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	public static int countSeriesForStudy(final Connection conn,
	                                      final Integer studyKey)
		throws SQLException
	{
		Statement stmt = null;
		ResultSet result = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			// There is no DeletedFlag filter, so series marked as deleted are counted too.
			result = stmt.executeQuery("SELECT " + seriesKeyColumn + " FROM " +
				seriesTableName +
				" WHERE StudyKey = " + studyKey);

			int nSeries = 0;
			while (result.next())
				nSeries++;

			return nSeries;
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
	} // countSeriesForStudy()

	/**
	 * Loads DCMObjects from the database for the images in all series of a study.
	 *
	 * @param conn         an open Connection.
	 * @param studyKey     Load all series with this study key.
	 * @param patientProto prototype object containing patient-level metadata.
	 * @param worker       a MonitorWorker, to allow a user to cancel the database search. May be null if the process cannot be cancelled.
	 * @param errorStream  stream for error output.
	 * @return a List of DCMObjects, one for each image
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	public static List<DCMObject> loadSeriesForStudy(final Connection conn,
	                                                 final Integer studyKey,
	                                                 final DCMObject patientProto,
	                                                 final MonitorWorker worker,
	                                                 final PrintStream errorStream)
		throws SQLException
	{
		Statement stmt = null;
		ResultSet result = null;

		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			// All series of the study are included, deleted ones as well.
			result = stmt.executeQuery("SELECT " + seriesKeyColumn + " FROM " +
				seriesTableName +
				" WHERE StudyKey = " + studyKey);

			// now unwind the images
			List<DCMObject> images = new LinkedList<DCMObject>();
			while (result.next())
			{
				images.addAll(ImageTable.getImagesInSeries(conn,
					result.getInt(seriesKeyColumn),
					patientProto,
					worker,
					errorStream)
				);
			}
			return images;
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}
	} // loadSeriesForStudy()

	/**
	 * Marks as deleted, or undeletes, any series and image series in the database, that are specified by the given query object.
	 * <p>
	 * If a series is marked as deleted, then all DICOM images in that series are marked as deleted.
	 * <p>
	 * Note that series from any trial are searched, not just those matching those in the TrialSeries table.
	 *
	 * @param conn         an open Connection.
	 * @param queryObj     metadata, in the form of DICOM data objects, to find the required series to delete/undelete.
	 * @param deletedState true if series are to be marked as deleted, false if series are to be undeleted.
	 * @param worker       a MonitorWorker, to allow a user to cancel the database search. May be null if the process cannot be cancelled.
	 * @param errorStream  stream for error output.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	static void setSeriesDeleted(final Connection conn,
	                             final DCMObject queryObj,
	                             final boolean deletedState,
	                             final MonitorWorker worker,
	                             final PrintStream errorStream)
		throws SQLException
	{
		// includeDeleted is passed as the inverse of deletedState. Deleting searches only
		// non-deleted series. Undeleting must also search deleted series, or it would find none.
		List<Integer> seriesKeys = findSeriesKeys(conn, queryObj, !deletedState, worker, errorStream);

		Statement stmt = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			for (Integer seriesKey : seriesKeys)
			{
				if (worker != null)
					worker.checkCancelled();
				// The series row is flagged first and its images after. If the worker cancels, the
				// series processed so far stay changed.
				stmt.executeUpdate("UPDATE " + seriesTableName +
					" SET DeletedFlag = " + (deletedState ? "1" : "0") +
					", ModifiedDate = CURRENT TIMESTAMP" +
					" WHERE " + seriesKeyColumn + " = " + seriesKey);

				// delete or undelete the series' images:
				ImageTable.setDeletedFlag(conn, seriesKey, deletedState, errorStream);
			}
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // setSeriesDeleted() method

	/**
	 * Marks as deleted, or undeletes, the series and images in the study with the given StudyKey.
	 *
	 * @param conn        an open Connection.
	 * @param studyKey    identifies the study whose series and images are to be marked.
	 * @param deleted     if set to true, the series and images will be marked as deleted. If set to false, they will be undeleted.
	 * @param worker      a MonitorWorker, to allow a user to cancel the database operation. May be null if the process cannot be cancelled.
	 * @param errorStream stream for error output.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	static void setStudySeriesDeleted(final Connection conn,
	                                  final Integer studyKey,
	                                  final boolean deleted,
	                                  final MonitorWorker worker,
	                                  final PrintStream errorStream)
		throws SQLException
	{
		Statement stmt = null;
		ResultSet result = null;

		try
		{
			// Every series of the study is updated in one statement, whatever its current flag.
			// Images are then flagged per series below.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			// delete/undelete series:
			stmt.executeUpdate("UPDATE " + seriesTableName +
				" SET DeletedFlag = " + (deleted ? "1" : "0") +
				", ModifiedDate = CURRENT TIMESTAMP" +
				" WHERE StudyKey = " + studyKey);

			// delete/undelete images:
			result = stmt.executeQuery("SELECT " + seriesKeyColumn + " FROM " + seriesTableName +
				" WHERE StudyKey = " + studyKey);
			// The SELECT has no DeletedFlag filter, so the images of every series in the study are
			// set to the same state.
			while (result.next())
			{
				if (worker != null)
					worker.checkCancelled();
				ImageTable.setDeletedFlag(conn, result.getInt(
					seriesKeyColumn), deleted, errorStream);
			}
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // setStudySeriesDeleted() method

	/**
	 * Undeletes all series in the database.
	 *
	 * @param conn an open Connection.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	public static void undeleteAllSeries(final Connection conn)
		throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			// Only the Series table is changed here. The flags of the images are left as they are.
			stmt.executeUpdate("UPDATE " + seriesTableName +
				" SET DeletedFlag = 0" +
				", ModifiedDate = CURRENT TIMESTAMP");
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // undeleteAllSeries() method

	/**
	 * Returns the value of the Trial Series Key stored for a series possessing the given Series UID, if there is one.
	 *
	 * @param conn        an open Connection.
	 * @param seriesUID   the Series UID to search for.
	 * @param errorStream stream for error output.
	 * @return the value of the Trial SeriesKey column for the matching entry in the series table, null if none exists.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	static Integer getTrialSeriesKey(final Connection conn,
	                                 final Uid seriesUID,
	                                 final PrintStream errorStream)
		throws SQLException
	{
		PreparedStatement stmt = null;
		ResultSet result = null;
		try
		{
			stmt = conn.prepareStatement(
				"SELECT TrialSeriesKey" +
					" FROM " + seriesTableName +
					" WHERE " + seriesUidColumn + " = ?",
				ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);
			stmt.setString(1, seriesUID.toString());

			result = stmt.executeQuery();
			// Only the first row with this UID is consulted. A key below 1, including SQL NULL
			// read as 0, is reported as null.
			if (result.next()) // found something
			{
				Integer trialSeriesKey = result.getInt(1);
				if (trialSeriesKey < 1)
					return null;
				else
					return trialSeriesKey;
			}
			else // nothing found
				return null;
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // getTrialSeriesKey() method

	/**
	 * Sets the Trial Series Key for series in Series table matching the given series metadata.
	 * If the trial series is null, then the Trial Series Key is set in the matching series entries to null.
	 *
	 * @param conn        an open Connection.
	 * @param obj         the series metadata.
	 * @param trialSeries trial series whose SeriesKey is to be entered into the series table entries matching the given object, or null if the keys are to be cleared.
	 * @param worker      a MonitorWorker, to allow a user to cancel the database operation. May be null if the process cannot be cancelled.
	 * @param errorStream stream for error output.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	static void setTrialSeriesForObject(final Connection conn,
	                                    final DCMObject obj,
	                                    final TrialSeries trialSeries,
	                                    final MonitorWorker worker,
	                                    final PrintStream errorStream)
		throws SQLException
	{
		// includeDeleted is true, so series marked as deleted also receive the new trial series
		// key.
		List<Integer> seriesKeys = findSeriesKeys(conn, obj, true, worker, errorStream);
		for (Integer seriesKey : seriesKeys)
		{
			if (worker != null)
				worker.checkCancelled();
			updateTrialSeriesKey(conn, seriesKey, trialSeries, worker, errorStream);
		}

	} // setTrialSeriesForObject() method

	/**
	 * Updates the trial series key column of a series table entry.
	 *
	 * @param conn        an open Connection to the database.
	 * @param seriesKey   the series key for a series table entry.
	 * @param trialSeries trial series whose SeriesKey is to be entered into the series table entry, or null if the key is to be cleared.
	 * @param worker      a MonitorWorker, to allow a user to cancel the database operation. May be null if the process cannot be cancelled.
	 * @param errorStream stream for error output.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	private static void updateTrialSeriesKey(final Connection conn,
	                                         final Integer seriesKey,
	                                         final TrialSeries trialSeries,
	                                         final MonitorWorker worker,
	                                         final PrintStream errorStream)
		throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			// A null trialSeries writes SQL NULL, which unlinks the series from any trial series.
			stmt.executeUpdate("UPDATE " + seriesTableName +
				" SET TrialSeriesKey = " + (trialSeries == null ? "NULL" : Integer.toString(trialSeries.primaryKey)) +
				", ModifiedDate = CURRENT TIMESTAMP" +
				" WHERE " + seriesKeyColumn + " = " + seriesKey);
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // updateTrialSeriesKey() method

	/**
	 * Clears the TrialSeriesKey columns to null, in the Series table of the database.
	 *
	 * @param conn           an open Connection to the database.
	 * @param trialSeriesKey the Series Key corresponding to the trial series for which the TrialSeriesKey columns in the Series table need to be cleared.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	static void clearTrialSeriesKey(final Connection conn,
	                                final Integer trialSeriesKey)
		throws SQLException
	{
		Statement stmt = null;
		try
		{
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			// Clears the link in every series that references this trial series, deleted ones
			// included.
			stmt.executeUpdate("UPDATE " + seriesTableName +
				" SET TrialSeriesKey = NULL" +
				", ModifiedDate = CURRENT TIMESTAMP" +
				" WHERE TrialSeriesKey = " + trialSeriesKey);
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // clearTrialSeriesKey() method

	/**
	 * Deletes all the series marked as deleted and images marked as deleted from the database.
	 * <p>
	 * Also deletes any series that no longer contain any images.
	 *
	 * @param conn        an open Connection to the database.
	 * @param purgeImages passed on when purging the images marked as deleted.
	 * @param worker      a MonitorWorker, to allow a user to cancel the database operation. May be null if the process cannot be cancelled.
	 * @throws java.sql.SQLException if an error occurred communicating with the database.
	 */
	static void deleteMarkedSeries(final Connection conn,
	                               final boolean purgeImages,
	                               final MonitorWorker worker)
		throws SQLException
	{
		Statement stmt = null;
		ResultSet result = null;
		try
		{
			// Order matters. Flagged series rows are removed first, then flagged images are
			// purged, and only then are series left with no images removed.
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);

			// delete any Series marked as deleted in the table:
			stmt.executeUpdate("DELETE FROM " + seriesTableName + " WHERE DeletedFlag = 1");

			// delete any Image marked as deleted in the table:
			ImageTable.purgeDeletedImages(conn, purgeImages, worker);

			// Walks every remaining series, deleted or not. Any series whose image count is zero
			// is deleted.
			result = stmt.executeQuery("SELECT " + seriesKeyColumn + " FROM " + seriesTableName);
			while (result.next())
			{
				if (worker != null)
					worker.checkCancelled();
				Integer seriesKey = result.getInt(seriesKeyColumn);
				// now count the images in the series:
				int nImagesFound = ImageTable.countImagesInSeries(conn, seriesKey);
				if (nImagesFound == 0)
					stmt.executeUpdate("DELETE FROM " + seriesTableName +
						" WHERE " + seriesKeyColumn + " = " + seriesKey);
			}
		}
		finally
		{
			// have a good sweep up to try to avoid memory leaks ...
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (Exception ignored)
				{
				}
			}
			if (result != null)
			{
				try
				{
					result.close();
				}
				catch (Exception ignored)
				{
				}
			}
		}

	} // deleteMarkedSeries() method

} // class SeriesTable

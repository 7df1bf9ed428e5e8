package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DCMException;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomQueryBuilder;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Uid;
import com.velsavia.image.InvalidImageException;
import com.velsavia.util.MonitorWorker;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Handles access to the Study table.
 */
class StudyTable
{
    /** The table name for this table. */
    private static final String table = "Study";

    /** The key column name for this table. */
    static final String studyKey = "StudyKey";

    /** The Study UID column name for this table. */
    private static final String studyUid = "StudyUID";

    /** The Study date column name for this table. */
    private static final String studyDate = "StudyDate";

    /** The Study time column name for this table. */
    private static final String studyTime = "StudyTime";

    /** The Study ID column name for this table. */
    private static final String studyId = "StudyID";

    /** The Accession Number column name for this table. */
    private static final String accessionNumber = "AccessionNumber";

    /** The upper case Accession Number column name for this table.
     *  This column is generated from the Accession Number column. */
    private static final String uAccessionNumber = "UAccessionNumber";

    /** The Study Description column name for this table. */
    private static final String description = "Description";

    /** The referring physician column name for this table. */
    private static final String referringPhysician = "ReferringPhysician";

    /**
     * The boolean exported column name for this table.
     * Indicates if the data for this study have ever been exported.
     */
    private static final String exported = "Exported";

    /**
     * Private constructor to prevent instantiation.
     */
    private StudyTable()
    {
    }

    /**
     * Doubles any single quotes in a value, so that it can be used inside an SQL string literal.
     */
    private static String escape(final String value)
    {
        // Doubling is how a quote is written inside an SQL string literal, so "it's" becomes it''s
        // and the value cannot end the literal early. The caller adds the enclosing quotes. A null
        // value throws NullPointerException, so callers check for null first.
        return value.replace("'", "''");
    }

    /**
     * Creates the Study table.
     *
     * @param con             the database connection.
     * @param monitor         output print stream for logging, or null for no output.
     * @throws SQLException if there are database errors.
     */
    static void createTable(final Connection con, final PrintStream monitor) throws SQLException
    {
    	if (monitor != null)
    		monitor.println("DBManager: creating " + table + " table");

        Statement statement = null;

        try
        {
            statement = con.createStatement();
            // StudyKey is filled by the database from 1 upward, so inserts never name it and it
            // has to be read back by query. UAccessionNumber is computed by the database from
            // AccessionNumber and must never be written; case-insensitive accession searches
            // compare against it. The upper-cased name in the expression refers to the same
            // column, since unquoted identifiers are folded to upper case. New rows start with
            // DeletedFlag 0 and both timestamps set by default.
            statement.executeUpdate(
                "CREATE TABLE " + table + "(" +
                    studyKey       + " INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)," +
                    "PatientKey"  + " INTEGER not null," +
                    studyUid       + " VARCHAR(64)," +
                    studyDate      + " DATE," +
                    studyTime      + " TIME," +
                    studyId        + " VARCHAR(16)," +
                    accessionNumber + " VARCHAR(16)," +
                    uAccessionNumber + " GENERATED ALWAYS AS (UPPER(" + accessionNumber.toUpperCase() + "))," +
                    description    + " VARCHAR(64)," +
                    "Comments" + " LONG VARCHAR," +
                    referringPhysician + " VARCHAR(64)," +
                    "ClinicalTrialKey" + " INTEGER," +
                    "TimePointKey" + " INTEGER," +
                    "TrialSiteKey" + " INTEGER," +
                    exported + " SMALLINT DEFAULT 0," +
                    "DeletedFlag" + " SMALLINT not null DEFAULT 0," +
                    "EnteredDate" + " TIMESTAMP not null DEFAULT CURRENT TIMESTAMP," +
                    "ModifiedDate" + " TIMESTAMP not null DEFAULT CURRENT TIMESTAMP" +
                    ")");
        }
        finally
        {
            // Close failures are swallowed so they cannot replace an exception already thrown from
            // the try block.
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Finds the key for a unique Study from a DICOM Study object, or creates a new entry if one isn't found.
     *
     * @param con the database connection.
     * @param object a DICOM object for the study.
     * @param parentKey the key for the parent object.
     * @param log print stream (e.g. System.out), for log output, or null for no output.
     * @return the key for the new or existing study entry.
     * @throws SQLException if there are database errors.
     */
    public static int findOrCreateStudyKey(final Connection con, final DCMObject object,
    		                          final int parentKey, final PrintStream log)
    throws SQLException
    {
        // A missing Study Instance UID leaves studyUid null, which the lookup turns into an IS
        // NULL condition rather than an error.
        Uid studyUid = null;
        try
        {
            studyUid = object.getStudyInstanceUID();
        }
        catch (InvalidImageException ex)
        {
            // do nothing - no study uid
        }
        // One Date supplies both the DATE and TIME columns, so they are always set or left null
        // together.
        final Date studyDate = object.getStudyDateTime();
        final String studyId = object.getStudyID();
        final String accessionNumber = object.getAccessionNumber();
        final String description = object.getStudyDescription();
        final String referringPhysician = object.getReferringPhysician();

        Statement statement = null;
        ResultSet rs = null;
        try
        {
            // The result set is scrollable because rs.first() is used on it; a forward-only result
            // set rejects that call.
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // A row matches only if the parent patient and every identifying field agree. Two
            // studies for one patient that differ only in description therefore get separate rows.
            // Absent or blank values are matched with IS NULL, because an SQL comparison with NULL
            // is never true. Deleted rows are never matched, so adding a deleted study again
            // creates a new row rather than reviving the old one.
            StringBuilder whereClause = new StringBuilder(
                    "SELECT " +
                    studyKey +
                    " FROM " + table +
                    " WHERE " +
                    "PatientKey"  + " = "+ parentKey + " " +
                    "AND " + "DeletedFlag" + " = 0 AND ");

            // add the conditions to the where clause
            if (studyUid != null && studyUid.toString().trim().length() > 0)
                whereClause.append(
                        StudyTable.studyUid + " = " +
                        "'" + escape(studyUid.toString().trim()) + "'");
            else
                whereClause.append(StudyTable.studyUid + " IS NULL");
            whereClause.append(" AND ");
            if (studyDate != null)
            {
                whereClause.append(
                        StudyTable.studyDate + " = " +
                         "'" + DicomDateTime.formatDate(studyDate) + "'");
                whereClause.append(" AND ");
                whereClause.append(
                        StudyTable.studyTime + " = " +
                         "'" + DicomDateTime.formatTime(studyDate) + "'");
            }
            else
            {
                whereClause.append(StudyTable.studyDate + " IS NULL");
                whereClause.append(" AND ");
                whereClause.append(StudyTable.studyTime + " IS NULL");
            }
            whereClause.append(" AND ");
            if (studyId != null && studyId.trim().length() > 0)
                whereClause.append(
                        StudyTable.studyId + " = " +
                        "'" + escape(studyId.trim()) + "'");
            else
                whereClause.append(StudyTable.studyId + " IS NULL");
            whereClause.append(" AND ");
            if (accessionNumber != null && accessionNumber.trim().length() > 0)
                whereClause.append(
                        StudyTable.accessionNumber + " = " +
                        "'" + escape(accessionNumber.trim()) + "'");
            else
                whereClause.append(StudyTable.accessionNumber + " IS NULL");
            whereClause.append(" AND ");
            if (description != null && description.trim().length() > 0)
                whereClause.append(
                        StudyTable.description + " = " +
                        "'" + escape(description.trim()) + "'");
            else
                whereClause.append(StudyTable.description + " IS NULL");
            whereClause.append(" AND ");
            if (referringPhysician != null && referringPhysician.trim().length() > 0)
                whereClause.append(
                        StudyTable.referringPhysician + " = " +
                        "'" + escape(referringPhysician.trim()) + "'");
            else
                whereClause.append(StudyTable.referringPhysician + " IS NULL");

            // Study ID, accession number, description and referring physician are trimmed both
            // here and in the insert below, so "ABC " finds a row stored as ABC.
            String sqlQuery = whereClause.toString();
            if (log != null)
            	log.println("DBManager: executing " + sqlQuery);
            rs = statement.executeQuery(sqlQuery);
            // if we had a hit then continue
            if (rs.first())
            {
                // return the key
                return rs.getInt(1);
            }
            else // do the insert statement
            {
                // Columns are added only for fields that have a value, so the others stay NULL.
                // This mirrors the IS NULL branches of the lookup, which is what lets the re-query
                // below find the new row. If a field is added or its blank rule changes, the
                // lookup and the insert need the same change.
                StringBuilder insertStatement = new StringBuilder("INSERT INTO " + table + " (");
                StringBuilder valuesString = new StringBuilder(" VALUES" + " (");
                insertStatement.append("PatientKey");
                valuesString.append(Integer.toString(parentKey));
        		// add the unique field to the insert statement
                insertStatement.append((","+StudyTable.studyUid));
                if (studyUid != null && studyUid.toString().length() > 0)
                    valuesString.append(",'" + escape(studyUid.toString()) + "'");
                else
                    valuesString.append(",NULL");
                // add the other fields too, if they are defined
                if (studyDate != null)
                {
                    // Date and time are both taken from studyDate, matching the paired conditions
                    // in the lookup.
                    insertStatement.append(",").append(StudyTable.studyDate);
                    valuesString.append(",'" + DicomDateTime.formatDate(studyDate) + "'");
                    insertStatement.append(",").append(StudyTable.studyTime);
                    valuesString.append(",'" + DicomDateTime.formatTime(studyDate) + "'");
                }
                if (studyId != null && studyId.trim().length() > 0)
                {
                    insertStatement.append(",").append(StudyTable.studyId);
                    valuesString.append(",'" + escape(studyId.trim()) + "'");
                }
                if (accessionNumber != null && accessionNumber.trim().length() > 0)
                {
                    insertStatement.append(",").append(StudyTable.accessionNumber);
                    valuesString.append(",'" + escape(accessionNumber.trim()) + "'");
                }
                if (description != null && description.trim().length() > 0)
                {
                    insertStatement.append(",").append(StudyTable.description);
                    valuesString.append(",'" + escape(description.trim()) + "'");
                }
                if (referringPhysician != null && referringPhysician.trim().length() > 0)
                {
                    insertStatement.append(",").append(StudyTable.referringPhysician);
                    valuesString.append(",'" + escape(referringPhysician.trim()) + "'");
                }
                insertStatement.append(")");
                valuesString.append(")");
                // The insert is logged only after it succeeds.
                statement.executeUpdate(insertStatement.toString() + valuesString.toString());
                if (log != null)
                	log.println("DBManager: " + insertStatement.toString() + valuesString.toString());

                // check the result
                rs.close();
                // The lookup is run again with the same clause to read the key of the row just
                // inserted, because the database generates StudyKey and the insert does not return
                // it. The new row gets DeletedFlag 0 by default, so it meets that condition too.
                // If nothing is found, the row could not be located by its own values, and this is
                // reported as an SQLException.
                rs = statement.executeQuery(whereClause.toString());
                if (rs.first())
                {
                    return rs.getInt(1);
                }
                else
                    throw new SQLException("could not get generated Key for " + table + " table");
            }
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Finds keys for Study objects in the database that match a template Study.
     *
     * @param con             the database connection.
     * @param object          the template DICOM Study object.
     * @param includeDeleted  true if marked-as-deleted DICOM objects are to be included in the search.
     * @param worker          allows the search to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @return a List of keys for Study matching the template object.
     *
     * @throws SQLException if there are database errors.
     */
    public static List<Integer> findStudyKeys(final Connection con,
                                              final DCMObject object,
                                              final boolean includeDeleted,
                                              final MonitorWorker worker,
                                              final PrintStream monitor) throws SQLException
    {
        // start by finding all the patient keys that match the template object
        List<Integer> patientKeys = PatientTable.findKeys(con,
            										      object, 
            										      includeDeleted,
            										      worker,
            										      monitor);

		// create where clause for query on attributes of this table
        Uid studyUid = null;
        try
        {
            studyUid = object.getStudyInstanceUID();
        }
        catch (InvalidImageException ex)
        {
            // do nothing - no study uid
        }
        final String studyId = object.getStudyID();
        final String accessionNumber = object.getAccessionNumber();
        final String description = object.getStudyDescription();
        final String referringPhysician = object.getReferringPhysician();
        final String clinicalTrialProtocolID = object.getClinicalTrialProtocolID();
        final String clinicalTrialSiteID = object.getClinicalTrialSiteID();
        final String clinicalTrialTimePointID = object.getClinicalTrialTimePointID();
        // PatientKey is the only bound parameter (index 1). The statement is prepared once and run
        // for each patient key, while every other condition is written into the SQL text.
        StringBuilder whereClause = new StringBuilder(" WHERE " +
                "PatientKey"  + " = ? ");

        // With includeDeleted set, rows are returned whatever their DeletedFlag.
        if (!includeDeleted)
            whereClause.append("AND " + "DeletedFlag" + " = 0 ");
        // The UID is compared exactly, with no trimming and no wildcards.
        if (studyUid != null)
            whereClause.append(" AND " + StudyTable.studyUid + " = " + "'" + escape(studyUid.toString()) + "'");

        try
        {
            // When the template lacks the element, NoSuchElementException leaves that column
            // unconstrained, so any date matches. The time condition below works the same way.
            whereClause.append(" AND " + DicomQueryBuilder.dateRangeClause(StudyTable.studyDate, object, DicomTag.TAG_0008_0020));
        }
        catch (NoSuchElementException ex)
        {
            // do nothing - couldn't find Study date in template
        }

        try
        {
            whereClause.append(" AND " + DicomQueryBuilder.timeRangeClause(StudyTable.studyTime, object, DicomTag.TAG_0008_0030));
        }
        catch (NoSuchElementException ex)
        {
            // do nothing - couldn't find Study time in template
        }

        // An empty study ID adds no condition; otherwise the untrimmed value must match exactly.
        if (studyId != null && studyId.length() > 0)
            whereClause.append(" AND " + StudyTable.studyId + " = " + "'" + escape(studyId) + "'");
        // An accession number that DbManager.isAllWildcards accepts adds no condition. Otherwise the
        // value is trimmed, * becomes % and ? becomes _, and the result is upper-cased and
        // compared with UAccessionNumber, so matching ignores case. For example, "ab*1?" becomes
        // AB%1_ and matches ABC12. Quotes are doubled after the wildcard mapping, so they stay
        // literal.
        String usePattern = accessionNumber;
        if (DbManager.isAllWildcards(accessionNumber))
            usePattern = null;
        if (usePattern != null && usePattern.trim().length() > 0)
            whereClause.append(" AND " + StudyTable.uAccessionNumber + " LIKE " + "'" +
                escape(usePattern.trim().replace("*", "%").replace("?", "_").toUpperCase()) + "'");
        // Description and referring physician use LIKE without wildcard mapping, so only SQL's own
        // % and _ act as wildcards, and a value without them must match in full. Unlike the
        // accession number, these are not trimmed or upper-cased.
        if (description != null && description.length() > 0)
            whereClause.append(
                " AND " + StudyTable.description + " LIKE " + "'" + escape(description) + "'");
        if (referringPhysician != null && referringPhysician.length() > 0)
            whereClause.append(" AND " + StudyTable.referringPhysician + " LIKE " + "'" + escape(referringPhysician) + "'");


        // now run a prepared statement on the Study table to find the studies
        PreparedStatement queryStatement = null;
        Statement statement = null;
        ResultSet rs = null;                // the results for the prepared statement (Study match)
        ResultSet keyRS = null;             // the results for the Clinical Trial, Trial Site and Time Point key queries
        ResultSet siteRS = null;
        ResultSet timeRS = null;

        try
        {
            if (monitor != null)
           		monitor.print("DBManager: executing PreparedStatement SELECT " + studyKey
           				      + " FROM " + table + whereClause.toString());
            queryStatement = con.prepareStatement("SELECT " + studyKey
                    + " FROM " + table + whereClause.toString(),
                ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

            // Keys are collected in patient-key order and, within each patient, in the order the
            // database returns them.
            List<Integer> studyKeys = new ArrayList<Integer>();

            // for each patient key, check for a match
            for (int parentKey : patientKeys)
            {
                // Cancellation is checked once per patient key, not per study row.
                if (worker != null)
                    worker.checkCancelled();
                queryStatement.setInt(1, parentKey);
                rs = queryStatement.executeQuery();
                while (rs.next())
                {
                    Integer key = rs.getInt(1);
                    // The three trial filters run in turn, and each runs only while key is still
                    // non-null, so the first filter that fails drops the study without further
                    // queries. A filter applies only when its ID is non-blank and not a match-all
                    // value.
                    if (key != null && clinicalTrialProtocolID != null
                            && clinicalTrialProtocolID.trim().length() > 0 && !DbManager.isAllWildcards(clinicalTrialProtocolID))
                    {
                        statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        keyRS = statement.executeQuery("SELECT " + "ClinicalTrialKey" +
                                " FROM " + StudyTable.table +
                                " WHERE " + studyKey + " = " + key);
                        if (keyRS.next())
                        {
                            // getInt returns 0 for SQL NULL, so a study with no trial fails the >
                            // 0 test and is excluded whenever a trial filter is given.
                            Integer ctpKey = keyRS.getInt(1);
                            if (ctpKey != null && ctpKey > 0) // trial key is valid
                            {
                                // The study is kept only if findTrialObject returns non-null for
                                // the stored trial key and the template protocol ID.
                                if (ClinicalTrialTable.findTrialObject(con, ctpKey, clinicalTrialProtocolID, monitor) == null)
                                    key = null; // trial key doesn't match
                            }
                            else
                                key = null; // no trial associated with this study
                        } // results of trial query
                        else
                            key = null; // no trial key found
                    } // trial filter is defined

                    // now check for site match
                    if (key != null && clinicalTrialSiteID != null
                            && clinicalTrialSiteID.trim().length() > 0 && !DbManager.isAllWildcards(clinicalTrialSiteID))
                    {
                        statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        keyRS = statement.executeQuery("SELECT " + "TrialSiteKey" +
                                " FROM " + StudyTable.table +
                                " WHERE " + studyKey + " = " + key);
                        if (keyRS.next())
                        {
                            Integer siteKey = keyRS.getInt(1);
                            if (siteKey != null && siteKey > 0) // site key is valid
                            {
                                if (TrialSiteTable.findSiteObject(con, siteKey, clinicalTrialSiteID, monitor) == null)
                                    key = null; // site key doesn't match
                            }
                            else
                                key = null; // no site associated with this study
                        } // results of site query
                        else
                            key = null; // no site key found
                    } // site filter is defined

                    // now check for time point match
                    if (key != null && clinicalTrialTimePointID != null
                            && clinicalTrialTimePointID.trim().length() > 0 && !DbManager.isAllWildcards(clinicalTrialTimePointID))
                    {
                        statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                        keyRS = statement.executeQuery("SELECT " + "TimePointKey" +
                                " FROM " + StudyTable.table +
                                " WHERE " + studyKey + " = " + key);
                        if (keyRS.next())
                        {
                            Integer timeKey = keyRS.getInt(1);
                            if (timeKey != null && timeKey > 0) // time key is valid
                            {
                                if (TimePointTable.getTimePointObject(con, timeKey, clinicalTrialTimePointID, monitor) == null)
                                    key = null; // time point key doesn't match
                            }
                            else
                                key = null; // no time point associated with this study
                        } // results of time point query
                        else
                            key = null; // no time point key found
                    } // time point filter is defined

                    // Reaching here with a key means every filter that was defined has passed.
                    if (key != null) // we have a match for this set of filters
                        studyKeys.add(key);

                } // while rs.next()
            } // for patientKeys
            // This finishes the log line started with print above, adding the count.
            if (monitor != null)
                monitor.println("-> " + studyKeys.size() + " studyKeys");
            return studyKeys;
        }
        finally
        {
            if (queryStatement != null)
            {
                try
                {
                    queryStatement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
            if (keyRS != null)
            {
                try
                {
                    keyRS.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
            if (siteRS != null)
            {
                try
                {
                    siteRS.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
            if (timeRS != null)
            {
                try
                {
                    timeRS.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    } // findStudyKeys()

    /**
     * Gets DCM objects for each Study in the database matching a template DICOM Study object.
     *
     * @param con             the database connection.
     * @param object          the template DICOM object.
     * @param includeDeleted  true if marked-as-deleted DICOM objects are to be included in the search.
     * @param worker          allows the load to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @return a List of DCMObjects, one for each matching Study.
     *
     * @throws SQLException if there are database errors.
     * @see MonitorWorker
     */
    public static List<DCMObject> loadStudies(final Connection con,
    										  final DCMObject object,
    										  final boolean includeDeleted,
    										  final MonitorWorker worker,
										      final PrintStream monitor)
    throws SQLException
    {
    	// start by finding all the study keys that match the template object.
        List<Integer> studyKeys = findStudyKeys(con, object, includeDeleted, worker, monitor);

        // now load each study in turn and add them to a list
        List<DCMObject> result = new LinkedList<DCMObject>();
        for (int studyKey : studyKeys)
		{
		    // Cancellation is checked before each study load as well as at the end of loadStudy.
		    if (worker != null)
		        worker.checkCancelled();
            result.add(StudyTable.loadStudy(con, studyKey, object, worker, monitor));
		}
        return result;
    } // loadStudies()

    /**
     * Get a DCMObject from the database for a given study key.
     * @param con             the database connection.
     * @param key             the database key to the Study object.
     * @param template        the template DICOM object, may be <code>null</code>.
     * @param worker          allows the load to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @return a DCMObject for the Study in the database.
     * @throws SQLException if there are database errors.
     * @see MonitorWorker
     */
    public static DCMObject loadStudy(final Connection con, final int key, final DCMObject template,
                                      final MonitorWorker worker, final PrintStream monitor)
    throws SQLException
    {
        Statement statement = null;
        ResultSet rs = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // get the relevant study details
            rs = statement.executeQuery("SELECT *  FROM " + table + " WHERE " + studyKey + " = " + key);
            rs.first();
            final int patientKey = rs.getInt("PatientKey");          // get the parent key
            // The study attributes are written onto the parent patient object, so the result
            // carries both patient and study elements.
            DCMObject studyObject = PatientTable.loadObject(con, patientKey, template, monitor); // get the parent object
            String uid = rs.getString(studyUid);
            // A null UID leaves whatever the patient object already holds for that tag.
            if (uid != null)
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0020_000D,
                                        uid, (DicomCharacterSet[]) null));
            java.sql.Date sqlDate = rs.getDate(studyDate);
            Time sqlTime = rs.getTime(studyTime);
            // Date and time are set only when a date is stored; a time on its own is not loaded.
            if (sqlDate != null)
            {
                long dateTime = sqlDate.getTime();
                long time = 0; // ms since midnight
                if (sqlTime != null)
                    sqlTime.getTime();
                DicomDateTime.setDateTime(studyObject, new Date(dateTime+time), DicomTag.TAG_0008_0020, DicomTag.TAG_0008_0030);
            }
            String id = rs.getString(StudyTable.studyId);
            // Null text columns become empty elements, so these four tags are always present in
            // the result, unlike the UID.
            if (id != null)
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0020_0010, id, (DicomCharacterSet[]) null));
            else
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0020_0010, "", (DicomCharacterSet[]) null));
            id = rs.getString(StudyTable.accessionNumber);
            if (id != null)
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0008_0050, id, (DicomCharacterSet[]) null));
            else
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0008_0050, "", (DicomCharacterSet[]) null));
            id = rs.getString(StudyTable.description);
            if (id != null)
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0008_1030, id, (DicomCharacterSet[]) null));
            else
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0008_1030, "", (DicomCharacterSet[]) null));
            id = rs.getString(StudyTable.referringPhysician);
            if (id != null)
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0008_0090, id, (DicomCharacterSet[]) null));
            else
                studyObject.replaceElement(new DicomElement(DicomTag.TAG_0008_0090, "", (DicomCharacterSet[]) null));
            // Any nonzero DeletedFlag marks the object as deleted; zero leaves it untouched.
            if (rs.getInt("DeletedFlag") != 0)
            	studyObject.setDeleted(true);
            // The same statement is reused for the trial queries, so this result is closed first.
            rs.close();
            // load clinical trial details, if clinical trial is defined
            rs = statement.executeQuery("SELECT " + "ClinicalTrialKey" +
                " FROM " + StudyTable.table +
                " WHERE " + studyKey + " = " + key);
            if (rs.next())
            {
                Integer ctpKey = rs.getInt(1);
                // getInt returns 0 for SQL NULL, so any key below 1 means there is no trial. Time
                // point and site are loaded only inside this branch, so a study with a time point
                // or site but no trial gets neither.
                if (ctpKey != null && ctpKey > 0) // trial key is valid
                {
                	// Null is passed as the ID here, whereas findStudyKeys passes the template ID
                	// when filtering.
                	studyObject.replaceElements(ClinicalTrialTable.findTrialObject(con, ctpKey, (String) null, monitor));
                    rs.close();
                    rs = statement.executeQuery(
                        "SELECT " + "TimePointKey" +
                        " FROM " + StudyTable.table +
                        " WHERE " + studyKey + " = " + key);
                    if (rs.next())
                    {
                        Integer timePointKey = rs.getInt(1);
                        if (timePointKey != null && timePointKey > 0) // time point key is valid
                        {
                        	studyObject.replaceElements(TimePointTable.getTimePointObject(con, timePointKey, (String) null, monitor));
                        }
                    }
                    rs.close();
                    rs = statement.executeQuery("SELECT " + "TrialSiteKey" +
                        " FROM " + StudyTable.table +
                        " WHERE " + studyKey + " = " + key);
                    if (rs.next())
                    {
                        Integer siteKey = rs.getInt(1);
                        if (siteKey != null && siteKey > 0) // site key is valid
                        {
                        	studyObject.replaceElements(TrialSiteTable.findSiteObject(con, siteKey, (String) null, monitor));
                        }
                    }
                }
            }

            // all OK
            if (worker != null)
                worker.checkCancelled();
            return studyObject;
        } // try
        catch (DCMException de)
        {
            // DICOM element and format errors are rethrown as SQLException carrying only the
            // message, so callers handle a single exception type. The original exception is not
            // attached as the cause.
            throw new SQLException(de.getMessage());
        }
        catch (DCMValueException de)
        {
            throw new SQLException(de.getMessage());
        }
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            if (rs != null)
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
        }
    } // loadStudy

    /**
     * Get a List of DCMObjects for the Series of each Study matching a given Patient.
     * @param con             the database connection.
     * @param patientKey      the database key to the Patient object for which to retrieve the Study objects.
     * @param template        the template DICOM object, may be null.
     * @param worker          allows the load to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @return a List of DCMObjects loaded for the Series of each Study matching the patientKey.
     * @throws SQLException if there are database errors.
     * @see MonitorWorker
     */
    public static List<DCMObject> loadStudiesForPatient(final Connection con,
                                                      final Integer patientKey,
                                                      final DCMObject template,
                                                      final MonitorWorker worker,
                                                      final PrintStream monitor)
    throws SQLException
    {
        Statement statement = null;
        ResultSet rs = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // get the study keys
            rs = statement.executeQuery("SELECT "+ StudyTable.studyKey + " FROM " + table +
                                        " WHERE " + "PatientKey" + " = " + patientKey);
            // No DeletedFlag condition is applied, so series of deleted studies are loaded too.
            // The result is one flat list of series objects, not one object per study.
            List<DCMObject> objects = new LinkedList<DCMObject>();
            while (rs.next())
            {
            	if (worker != null)
            		worker.checkCancelled();
            	objects.addAll(SeriesTable.loadSeriesForStudy(con, rs.getInt(StudyTable.studyKey), template, worker, monitor));
            }
            return objects;
        } // try
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            if (rs != null)
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
        }
    } // loadStudiesForPatient


    /**
     * Counts the number of Study entries for this patient.
     * @param con             the database connection.
     * @param patientKey      the database key identifying the parent patient.
     *
     * @throws SQLException                 if there are database errors.
     */
    public static int countStudiesForPatient(final Connection con, final Integer patientKey)
    throws SQLException
    {
        Statement statement = null;
        ResultSet rs = null;
        int count = 0;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // count the study keys
            rs = statement.executeQuery("SELECT "+ StudyTable.studyKey + " FROM " + table +
                                        " WHERE " + "PatientKey" + " = " + patientKey);
            // Deleted studies are counted too, since no DeletedFlag condition is applied. An
            // unknown patient key gives 0.
            while (rs.next())
				count++;
        } // try
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            if (rs != null)
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
        }
        return count;
    } // countStudiesForPatient


    /**
     * Sets the deleted flag for any Study entries that match the template.
     *
     * @param con             the database connection.
     * @param object          the template DICOM object.
     * @param deleteFlag      if true the deleted flag is set; if false, the deleted flag is cleared.
     * @param worker          allows the search to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @throws SQLException if there are database errors.
     */
    static void setDeletedForStudies(final Connection con,
    		                         final DCMObject object,
    		                         final boolean deleteFlag,
    		                         final MonitorWorker worker,
    		                         final PrintStream monitor)
	throws SQLException
	{
	    // find all the study objects that match the template study object
        List<Integer> keys = StudyTable.findStudyKeys(con, object, !deleteFlag, worker, monitor);
        // findStudyKeys includes deleted rows only when the flag is being cleared, because those
        // are the rows a restore must reach. When the flag is being set, only undeleted rows are
        // touched.
        for (int key : keys)
        	StudyTable.setStudyDeleted(con, key, deleteFlag, worker, monitor);
	}

    /**
     * Sets the deleted flag for a Study entry, all its constituent components and all parent entries.
     *
     * @param con             the database connection.
     * @param key             the key identifying the Study entry.
     * @param deleteFlag      if true the deleted flag is set; if false, the deleted flag is cleared.
     * @param worker          allows the search to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @throws SQLException if there are database errors.
     */
    private static void setStudyDeleted(final Connection con,
                                        final Integer key,
                                        final boolean deleteFlag,
			                            final MonitorWorker worker,
			                            final PrintStream monitor)
	throws SQLException
	{
        Statement statement = null;
        ResultSet rs = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The flag goes to the parent patient first, then this study, then its series. If the
            // study row is missing, the patient step is skipped, and the update affects no rows.
            rs = statement.executeQuery("SELECT " + "PatientKey" +
                " FROM " + table +
                " WHERE " + studyKey + " = " + key);
            // set the parent deleted flag as well
            if (rs.first())
                PatientTable.setDeleted(con, rs.getInt(1), deleteFlag, worker, monitor);
            statement.executeUpdate("UPDATE " + table + " SET " + "DeletedFlag" +
                " = " + (deleteFlag ? "1" : "0") + ", " +
                "ModifiedDate" + " = CURRENT TIMESTAMP WHERE " +
                studyKey + " = " + key);
            // The series of this study receive the same flag value.
            SeriesTable.setStudySeriesDeleted(con, key, deleteFlag, worker, monitor);
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
	}

    /**
     * Restores all the deleted <code>Study</code>s in the database.
     * @param con the database connection.
     * @throws SQLException if there are database errors.
     */
    public static void restoreAllStudies(final Connection con)
    throws SQLException
    {
        Statement statement = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // There is no WHERE clause, so every row is cleared and gets a new ModifiedDate,
            // including rows that were never deleted.
            statement.executeUpdate("UPDATE " + StudyTable.table +
                                    " SET " + "DeletedFlag" + " = 0, " +
                                    "ModifiedDate" + " = CURRENT TIMESTAMP");
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    } // restoreAllStudies()

    /**
     * Physically removes all entries marked-as-deleted from the Study table, and any orphaned children.
     * If there are no series objects remaining for a study, then the study is deleted too.
     *
     * @param con             the database connection.
     * @param monitor         flag passed on when purging the Series table.
     * @param worker          an optional {@link MonitorWorker} so that the operation can be cancelled,
     *                        or <code>null</code>.
     *
     * @throws SQLException                      if there are database errors - possibly serious.
     */
    static void purgeDeletedStudies(final Connection con,
    		                        final boolean monitor,
    		                        final MonitorWorker worker)
    throws SQLException
    {
        // now delete all marked entries
        Statement statement = null;
        ResultSet rs = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // The order matters. Flagged studies are removed first, then flagged series are
            // purged, and only then is each remaining study checked for series. This way a study
            // whose last series was just purged is removed in the same call. Only rows with
            // DeletedFlag = 1, the value setStudyDeleted writes, are deleted here.
            statement.executeUpdate("DELETE FROM " + table + " WHERE " +
                "DeletedFlag" + " = 1");
            // now purge the Series table
            SeriesTable.deleteMarkedSeries(con, monitor, worker);
            // now remove any empty studies
            rs = statement.executeQuery("SELECT " + StudyTable.studyKey + " FROM " + StudyTable.table);
            while (rs.next())
            {
                // Cancellation is checked once per remaining study.
                if (worker != null)
                    worker.checkCancelled();

                Integer key = rs.getInt(StudyTable.studyKey);
                // Any study with no series left is deleted here, whether or not it was flagged.
                if (SeriesTable.countSeriesForStudy(con, key) == 0)
                    statement.executeUpdate("DELETE FROM " + StudyTable.table + " WHERE " +
                        StudyTable.studyKey + " = " + key);
            }
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    } // purgeDeletedStudies

    /**
     * Sets the clinical trial field for the Study that matches a template DICOM Study object.
     *
     * @param con             the database connection.
     * @param object          the template DICOM Study object.
     * @param trial           the clinical trial, or null to clear the trial, site and time point fields.
     * @param worker          allows the search to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @throws SQLException if there are database errors.
     */
    static void setClinicalTrialForStudies(final Connection con,
                                           final DCMObject object,
                                           final ClinicalTrial trial,
                                           final MonitorWorker worker,
                                           final PrintStream monitor)
	throws SQLException
	{
	    // find all the study objects that match the template study object
        List<Integer> keys = StudyTable.findStudyKeys(con, object,
            true, worker, monitor);
        // findStudyKeys is called with includeDeleted true, so deleted studies are updated too.
        for (int key : keys)
        {
            if (worker != null)
                worker.checkCancelled();
            StudyTable.setClinicalTrialKey(con, key, trial, worker, monitor);
        }
	}

    /**
     * Sets or clears the trial key of one study. A non-null trial sets only ClinicalTrialKey and
     * leaves the site and time point keys as they are. A null trial clears all three, since site
     * and time point are not loaded without a trial.
     */
    private static void setClinicalTrialKey(final Connection con,
                                            final Integer key,
                                            final ClinicalTrial trial,
                                            final MonitorWorker worker,
                                            final PrintStream monitor)
        throws SQLException
    {
        Statement statement = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (trial != null)
                statement.executeUpdate("UPDATE " + StudyTable.table +
                    " SET " + "ClinicalTrialKey" + " = " + Integer.toString(trial.key) +
                    ", " + "ModifiedDate" + " = CURRENT TIMESTAMP" +
                    " WHERE " + StudyTable.studyKey + " = " + key);
            else
                statement.executeUpdate("UPDATE " + StudyTable.table +
                    " SET " + "ClinicalTrialKey" + " = NULL, " +
                    "TrialSiteKey" + " = NULL, " +
                    "TimePointKey" + " = NULL" +
                    ", " + "ModifiedDate" + " = CURRENT TIMESTAMP" +
                    " WHERE " + StudyTable.studyKey + " = " + key);
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Clears the ClinicalTrialKey field from all studies matching a given clinical trial key.
     * This method would be called if the ClinicalTrial object is deleted from the database.
     *
     * @param con             the database connection.
     * @param trialKey        the database key for this clinical trial.
     * @throws SQLException if there are database errors.
     */
    static void clearClinicalTrialKey(final Connection con, final Integer trialKey)
        throws SQLException
    {
        Statement statement = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Only the trial key is cleared; the site and time point keys stay. loadStudy ignores
            // them while no trial is set.
            statement.executeUpdate("UPDATE " + StudyTable.table +
                " SET " + "ClinicalTrialKey" + " = NULL" +
                ", " + "ModifiedDate" + " = CURRENT TIMESTAMP" +
                " WHERE " + "ClinicalTrialKey" + " = " + trialKey);
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Looks up the ClinicalTrialKey for the given Study UID.
     *
     * @param con               the database connection.
     * @param studyInstanceUid  the UID for the study.
     * @param monitor           PrintStream for debugging output.
     *
     * @return the clinical trial key for the study, or null if not found.
     * @throws SQLException if there are database errors.
     */
    static Integer getClinicalTrialKey(final Connection con,
                         							     final Uid studyInstanceUid,
                                           final PrintStream monitor)
    throws SQLException
   	{
   	    Statement statement = null;
   	    ResultSet trialRS = null;
   	    try
   	    {
   	      statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
   	      // The UID must match exactly, deleted rows included. If several rows share the UID, only
   	      // the first one returned is used.
   	      trialRS = statement.executeQuery("SELECT " + "ClinicalTrialKey" +
                " FROM " + StudyTable.table +
                " WHERE " + StudyTable.studyUid + " = '" +
            	escape(studyInstanceUid.toString()) + "'");

   	      if (trialRS.next())
   	      {
   	    	  Integer trialKey = trialRS.getInt(1);
   	    	  // getInt returns 0 for SQL NULL, so both NULL and any key below 1 give null.
   	    	  if (trialKey < 1 )
   	    		  return null;
   	    	  return trialKey;
   	      }
   	    	  return null;
   	    }
   	    finally
   	    {
   	      if (statement != null)
   	      {
   	        try
   	        {
   	          statement.close();

   	        } catch (Exception ex)
   	        {
   	          // do nothing
   	        }
   	      }
   	      if (trialRS != null)
   	      {
   	        try
   	        {
   	          trialRS.close();
   	        } catch (Exception ex)
   	        {
   	          // do nothing
   	        }
   	      }
   	    }
   	}

    /**
     * Sets the clinical trial time point fields for the Study that matches a template DICOM Study object.
     *
     * @param con             the database connection.
     * @param object          the template DICOM Study object.
     * @param timePoint           the trial time point, or null if not to be set.
     * @param key             the time point key.
     * @param worker          allows the search to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @throws SQLException if there are database errors.
     */
    static void setTimePointForStudies(final Connection con,
                                       final DCMObject object,
                                       final TimePoint timePoint,
                                       final Integer key,
                                       final MonitorWorker worker,
                                       final PrintStream monitor)
	throws SQLException
	{
	    // find all the study objects that match the template study object
        List<Integer> keys = StudyTable.findStudyKeys(con, object,
            true, worker, monitor);
        // Deleted studies are included, and every matching study gets the same timePoint and key.
        for (int studyKey : keys)
        {
            if (worker != null)
                worker.checkCancelled();
            StudyTable.setTimePointKey(con, studyKey, timePoint, key, worker, monitor);
        }
	}

    /**
     * The stored value comes from timePointKey, not from timePoint. timePoint only chooses between
     * NULL and that key, so timePointKey must be non-null whenever timePoint is, or unboxing it
     * throws NullPointerException.
     */
    private static void setTimePointKey(final Connection con,
                                        final Integer key,
                                        final TimePoint timePoint,
                                        final Integer timePointKey,
                                        final MonitorWorker worker,
                                        final PrintStream monitor)
        throws SQLException
    {
        Statement statement = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            statement.executeUpdate("UPDATE " + StudyTable.table +
                " SET " + "TimePointKey" + " = " +
            		(timePoint == null ? "NULL" : Integer.toString(timePointKey)) +
                ", " + "ModifiedDate" + " = CURRENT TIMESTAMP" +
                " WHERE " + StudyTable.studyKey + " = " + key);
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Clears the TimePointKey from all studies matching a given clinical trial time point key.
     * This method would be called if the TimePoint object is deleted from the database.
     *
     * @param con             the database connection.
     * @param timePointKey        the database key for this clinical trial time point.
     * @throws SQLException if there are database errors.
     */
    static void clearTimePointKey(final Connection con, final Integer timePointKey)
        throws SQLException
    {
        Statement statement = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Every study holding this key is updated, whether deleted or not.
            statement.executeUpdate("UPDATE " + StudyTable.table +
                " SET " + "TimePointKey" + " = NULL" +
                ", " + "ModifiedDate" + " = CURRENT TIMESTAMP" +
                " WHERE " + "TimePointKey" + " = " + timePointKey);
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Looks up the TimePointKey for the given Study UID.
     *
     * @param con             the database connection.
     * @param studyInstanceUid       the UID for the study.
     * @param monitor         PrintStream for debugging output.
     *
     * @return the TimePointKey for the study, or null if not found.
     * @throws SQLException if there are database errors.
     */
    static Integer getTimePointKey(final Connection con,
                                       final Uid studyInstanceUid,
                                       final PrintStream monitor)
    throws SQLException
   	{
   	    Statement statement = null;
   	    ResultSet timeRS = null;
   	    try
   	    {
   	      statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
   	      timeRS = statement.executeQuery("SELECT " + "TimePointKey" +
                " FROM " + StudyTable.table +
                " WHERE " + StudyTable.studyUid + " = '" +
            	escape(studyInstanceUid.toString()) + "'");

   	      if (timeRS.next())
   	      {
   	    	  Integer timePointKey = timeRS.getInt(1);
   	    	  // getInt returns 0 for SQL NULL, so both NULL and any key below 1 give null.
   	    	  if (timePointKey < 1 )
   	    		  return null;
   	    	  return timePointKey;
   	      }
   	      else
   	    	  return null;
   	    }
   	    finally
   	    {
   	      if (statement != null)
   	      {
   	        try
   	        {
   	          statement.close();

   	        } catch (Exception ex)
   	        {
   	          // do nothing
   	        }
   	      }
   	      if (timeRS != null)
   	      {
   	        try
   	        {
   	          timeRS.close();
   	        } catch (Exception ex)
   	        {
   	          // do nothing
   	        }
   	      }
   	    }
   	}

    /**
     * Looks up the TrialSiteKey for the given Study UID.
     *
     * @param con             the database connection.
     * @param studyInstanceUid       the UID for the study.
     * @param monitor         PrintStream for debugging output.
     *
     * @return the TrialSiteKey for the study, or null if not found.
     * @throws SQLException if there are database errors.
     */
    static Integer getTrialSiteKey(final Connection con,
                                   final Uid studyInstanceUid,
                                   final PrintStream monitor)
    throws SQLException
   	{
   	    Statement statement = null;
   	    ResultSet siteRS = null;
   	    try
   	    {
   	      statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
   	      siteRS = statement.executeQuery("SELECT " + "TrialSiteKey" +
                " FROM " + StudyTable.table +
                " WHERE " + StudyTable.studyUid + " = '" +
            	escape(studyInstanceUid.toString()) + "'");

   	      if (siteRS.next())
   	      {
   	    	  Integer trialSiteKey = siteRS.getInt(1);
   	    	  // getInt returns 0 for SQL NULL, so both NULL and any key below 1 give null.
   	    	  if (trialSiteKey < 1 )
   	    		  return null;
   	    	  return trialSiteKey;
   	      }
   	      else
   	    	  return null;
   	    }
   	    finally
   	    {
   	      if (statement != null)
   	      {
   	        try
   	        {
   	          statement.close();

   	        } catch (Exception ex)
   	        {
   	          // do nothing
   	        }
   	      }
   	      if (siteRS != null)
   	      {
   	        try
   	        {
   	          siteRS.close();
   	        } catch (Exception ex)
   	        {
   	          // do nothing
   	        }
   	      }
   	    }
   	}

    /**
     * Sets the trial site fields for the Study that matches a template DICOM Study object.
     *
     * @param con             the database connection.
     * @param object          the template DICOM Study object.
     * @param trialSite           the trial site, or null to clear the site field.
     * @param worker          allows the search to be cancelled.
     * @param monitor         PrintStream for debugging output.
     *
     * @throws SQLException if there are database errors.
     */
    static void setTrialSiteForStudies(final Connection con,
                                       final DCMObject object,
                                       final TrialSite trialSite,
                                       final MonitorWorker worker,
                                       final PrintStream monitor)
	throws SQLException
	{
	    // find all the study objects that match the template study object
        List<Integer> keys = StudyTable.findStudyKeys(con, object,
            true, worker, monitor);
        for (int key : keys)
        {
            if (worker != null)
                worker.checkCancelled();
            StudyTable.setTrialSiteKey(con, key, trialSite, worker, monitor);
        }
	}

    /**
     * A null trialSite stores NULL; otherwise trialSite.key is stored. The trial and time point
     * keys are not touched.
     */
    private static void setTrialSiteKey(final Connection con,
                                        final Integer key,
                                        final TrialSite trialSite,
                                        final MonitorWorker worker,
                                        final PrintStream monitor)
        throws SQLException
    {
        Statement statement = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            statement.executeUpdate("UPDATE " + StudyTable.table +
                " SET " + "TrialSiteKey" + " = " +
            		(trialSite == null ? "NULL" : Integer.toString(trialSite.key)) +
                ", " + "ModifiedDate" + " = CURRENT TIMESTAMP" +
                " WHERE " + StudyTable.studyKey + " = " + key);
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }

    /**
     * Clears the TrialSiteKey from all studies matching a given clinical trial site key.
     * This method would be called if the TrialSite object is deleted from the database.
     *
     * @param con             the database connection.
     * @param trialSiteKey        the database key for this clinical trial site.
     * @throws SQLException if there are database errors.
     */
    static void clearTrialSiteKey(final Connection con, final Integer trialSiteKey)
        throws SQLException
    {
        Statement statement = null;
        try
        {
            statement = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            // Every study holding this key is updated, whether deleted or not.
            statement.executeUpdate(
                "UPDATE " + StudyTable.table +
                " SET " + "TrialSiteKey" + " = NULL" +
            	", " + "ModifiedDate" + " = CURRENT TIMESTAMP" +
            	" WHERE " + "TrialSiteKey" + " = " + trialSiteKey);
        }
        finally
        {
            if (statement != null)
            {
                try
                {
                    statement.close();
                }
                catch (Exception ex)
                {
                    // do nothing
                }
            }
        }
    }
} // StudyTable class

package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.util.InvalidArgumentException;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.tree.TreePath;

/**
 * Implements access to the Clinical Trial table for DBManager.
 *
 * The ClinicalTrial table has columns:
 * <ul>
 *     <li>ClinicalTrialKey - an Integer which is a unique key for the database (auto-generated)</li>
 *     <li>SponsorKey - a reference to the sponsor table</li>
 *     <li>ProtocolID - the protocol ID</li>
 *     <li>UProtocolID - the protocol ID but upper case, for searching purposes</li>
 *     <li>ProtocolName - the protocol Name</li>
 *     <li>UProtocolName - the protocol Name but upper case, for searching purposes</li>
 *     <li>EnteredDate - the date this clinical trial was entered</li>
 * </ul>
 */
class ClinicalTrialTable
{
    /**
     * The name of the table.
     */
    static final String tableName = "ClinicalTrial";

    /**
     * The name of the ClinicalTrialKey column.
     */
    static final String keyColumn = "ClinicalTrialKey";

    /**
     * The name of the ProtocolID column.
     */
    static final String protocolIdColumn = "ProtocolID";

    /**
     * The name of the upper case ProtocolID column.
     */
    private static final String uProtocolIdColumn = "UProtocolID";

    /**
     * The name of the ProtocolName column.
     */
    private static final String protocolNameColumn = "ProtocolName";

    /**
     * The name of the upper case ProtocolName column.
     */
    private static final String uProtocolNameColumn = "UProtocolName";

    /**
     * Private empty constructor to prevent instantiation of this class.
     */
    private ClinicalTrialTable()
    {
    }

    /**
     * Creates the ClinicalTrial table in the subject DB.
     *
     * @param connection the database connection.
     * @param logStream  where to send log messages to.
     * @throws SQLException for all SQL errors.
     */
    static void createTable(Connection connection, PrintStream logStream)
            throws SQLException
    {
        // A null logStream turns logging off. This holds in every method here.
        if (logStream != null)
            logStream.println("DBManager: creating " + tableName + " table");
        Statement statement = null;
        try
        {
            statement = connection.createStatement();
            // The UPPER expressions name the source columns in upper case because unquoted SQL
            // identifiers are stored upper case. The generated UProtocolID and UProtocolName
            // columns give searches a case-insensitive copy without applying UPPER in every query.
            // Key values start at 1 and rise by 1.
            String statementPart1 = "CREATE TABLE " + ClinicalTrialTable.tableName + "(" +
                    ClinicalTrialTable.keyColumn + " INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)," +
                    "SponsorKey" + " INTEGER not null," +
                    ClinicalTrialTable.protocolIdColumn + " VARCHAR(64)," +
                    ClinicalTrialTable.uProtocolIdColumn + " GENERATED ALWAYS AS (UPPER(" + ClinicalTrialTable.protocolIdColumn.toUpperCase() + "))," +
                    ClinicalTrialTable.protocolNameColumn + " VARCHAR(64)," +
                    ClinicalTrialTable.uProtocolNameColumn + " GENERATED ALWAYS AS (UPPER(" + ClinicalTrialTable.protocolNameColumn.toUpperCase() + "))," +
                    "EnteredDate" + " TIMESTAMP not null DEFAULT CURRENT TIMESTAMP" +
                    ")";
            // Creating a table that already exists makes the database throw an SQLException, which
            // is passed to the caller.
            statement.executeUpdate(statementPart1);
        }
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ignored)
                {
                }
        }
    }

    /**
     * Stores a new trial in the ClinicalTrial table, or updates an existing trial.
     * The trial is identified by its protocol ID.
     * If the protocol ID appears for the first time, then a new trial record is added.
     * If the protocol ID appears already, then the existing record is updated
     * with the new information (sponsor and protocol name).
     *
     * @param connection A database connection
     * @param sponsor    The name of the sponsor of the trial.
     * @param trialName  The name of the trial to save.
     * @param protocolId The protocol ID to save.
     * @param logStream  where to send log messages to.
     * @return The key of the trial.
     * @throws InvalidArgumentException If the protocol ID is empty.
     * @throws SQLException             for all SQL errors.
     */
    public static int saveTrial(Connection connection,
                                String sponsor,
                                String trialName,
                                String protocolId,
                                PrintStream logStream)
            throws InvalidArgumentException, SQLException
    {
        // protocolId must not be null. Leading and trailing blanks are removed before the empty
        // check and before storing, so "  " is rejected.
        protocolId = protocolId.trim();
        if (protocolId.length() == 0)
            throw new InvalidArgumentException("Protocol ID must be supplied");
        // The sponsor is found or added before the trial lookup, so its key is ready for both the
        // update and the insert branch.
        Integer sponsorKey = SponsorTable.findOrAddKey(connection, sponsor, logStream);

        // A missing name is saved as an empty string rather than NULL.
        if (trialName == null)
            trialName = "";

        Statement statement = null;
        ResultSet resultSet = null;
        try
        {
            // first() needs a scrollable result set. A forward-only statement would make first()
            // throw.
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            // try to find the clinical trial
            String statement1 = "SELECT " + keyColumn + " FROM " + tableName +
                    " WHERE " + uProtocolIdColumn + " = '" +
                    protocolId.toUpperCase().replace("'", "''") + "'";
            if (logStream != null)
                logStream.println("DBManager: executing " + statement1);
            // The match is against the generated upper-case column, so "abc-1" finds a row saved
            // as "ABC-1". Single quotes are doubled to stay inside the SQL literal, e.g. O'Neil
            // becomes 'O''NEIL'.
            resultSet = statement.executeQuery(statement1);

            // An existing trial keeps its stored protocol ID and its original case. Only the
            // sponsor and protocol name are replaced, so saving "abc-1" over "ABC-1" leaves
            // "ABC-1" in the row.
            if (resultSet.first())
            {   // the clinical trial has been found, so update it
                int key = resultSet.getInt(1);

                // update the entry
                statement.executeUpdate("UPDATE " + tableName +
                        " SET " + "SponsorKey" + " = " + Integer.toString(sponsorKey) + "," +
                        protocolNameColumn + " = '" + trialName.trim().replace("'", "''") + "'" +
                        " WHERE " + keyColumn + " = " + key);
                return key;
            }

            // not found, so add it
            StringBuilder statement2 = new StringBuilder("INSERT INTO " + tableName + " (");
            StringBuilder statement3 = new StringBuilder(" VALUES (");

            // include the sponsor key
            statement2.append("SponsorKey");
            statement3.append(Integer.toString(sponsorKey));

            // include the protocol ID
            statement2.append("," + protocolIdColumn);
            // The protocol ID is stored trimmed but with its original case. The database derives
            // UProtocolID from it.
            statement3.append(",'" + protocolId.replace("'", "''") + "'");

            // include the protocol Name
            statement2.append("," + protocolNameColumn);
            // A null trial name was turned into "" above, so ProtocolName is stored as a possibly
            // empty string.
            statement3.append(",'" + trialName.trim().replace("'", "''") + "'");

            statement2.append(")");
            statement3.append(")");

            if (logStream != null)
                logStream.println("DBManager: executing " + statement2.toString() + statement3.toString());
            statement.executeUpdate(statement2.toString() + statement3.toString());
            // The old result set is closed before the statement is reused for the second lookup.
            resultSet.close();

            // now recover the new Key
            resultSet = statement.executeQuery(statement1);
            if (!resultSet.first())
                throw new SQLException("could not get generated Key for Clinical Trial table");
            return resultSet.getInt(1);
        }
        finally
        {
            // Closing the statement also closes its current result set under JDBC. Close failures
            // are swallowed so they cannot replace an exception already thrown in the try block.
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ignored)
                {
                }
            if (resultSet != null)
                try
                {
                    resultSet.close();
                }
                catch (Exception ignored)
                {
                }
        }

    }

    /**
     * Deletes a clinical trial and all its sites.
     *
     * @param database The database object.
     * @param key      The key for the trial to delete.
     * @throws SQLException for all SQL errors.
     */
    static void deleteTrial(DbManager database, Integer key)
            throws SQLException
    {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try
        {
            // This method owns the connection it takes from the database.
            connection = database.getConnection();

            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            // The trial row is deleted first. The study keys, sites, time points and series that
            // refer to this key are then removed, each step on the same connection.
            statement.executeUpdate("DELETE FROM " + tableName +
                    " WHERE " + keyColumn + " = " + key);

            // clear the clinical trial key from the studies table
            StudyTable.clearClinicalTrialKey(connection, key);

            // now delete all the trial sites referring to this clinical trial
            String statement2 = "SELECT " + "TrialSiteKey" + " FROM " +
                    "TrialSite" + " WHERE " +
                    keyColumn + " = " + key;
            // Running a new query on the statement closes the result set it replaced. Each site
            // row is deleted while the site key list is still open on this connection.
            resultSet = statement.executeQuery(statement2);
            while (resultSet.next())
                TrialSiteTable.deleteSite(connection, resultSet.getInt(1));
            resultSet.close();

            // delete the time points associated with this clinical trial
            TimePointTable.deleteAllTimePoints(connection, key);

            // now delete all the trial series referring to this clinical trial
            String statement3 = "SELECT " + "TrialSeriesKey" + " FROM " +
                    "TrialSeries" + " WHERE " +
                    keyColumn + " = " + key;
            // Series are found by the same trial key and removed one by one through
            // TrialSeriesTable.
            resultSet = statement.executeQuery(statement3);
            while (resultSet.next())
                TrialSeriesTable.deleteSeries(connection, resultSet.getInt(1));
        }
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ignored)
                {
                }
            if (resultSet != null)
                try
                {
                    resultSet.close();
                }
                catch (Exception ignored)
                {
                }
            // The connection is obtained here, so it is closed here. Unlike the statement and
            // result set closes, a failure to close it is thrown to the caller.
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Get a clinical trial from the database.
     *
     * @param connection       A connection to the database, which must remain active.
     * @param clinicalTrialKey The key of the trial to retrieve.
     * @return The ClinicalTrial object, or null if the key was not found.
     * @throws SQLException For all SQL errors.
     */
    public static ClinicalTrial loadTrial(Connection connection, int clinicalTrialKey)
            throws SQLException
    {
        Statement statement = null;
        ResultSet resultSet = null;
        try
        {
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            resultSet = statement.executeQuery("SELECT * " +
                    " FROM " + ClinicalTrialTable.tableName +
                    " WHERE " + ClinicalTrialTable.keyColumn + " = " + clinicalTrialKey);
            // Keys are unique, so at most one row can match. No row means null is returned.
            if (resultSet.next())
            {
                // SponsorKey is declared not null, so every stored trial row carries a sponsor
                // key.
                Integer sponsorKey = resultSet.getInt("SponsorKey");
                if (sponsorKey != null)
                {   // the sponsor was set up

                    /**
                     * sponsor found: set up the clinical trial
                     */
                    Sponsor sponsor = SponsorTable.getSponsor(connection, sponsorKey);
                    String protocolID = resultSet.getString(ClinicalTrialTable.protocolIdColumn);
                    String protocolName = resultSet.getString(ClinicalTrialTable.protocolNameColumn);

                    return new ClinicalTrial(clinicalTrialKey, protocolID, protocolName, sponsor);
                }
            }

            // didn't find a trial with that key
            return (ClinicalTrial) null;
        }
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ignored)
                {
                }
            if (resultSet != null)
                try
                {
                    resultSet.close();
                }
                catch (Exception ignored)
                {
                }
        }
    }

    /**
     * Finds a clinical trial object in the database.
     * The protocol ID mask may be null, in which case
     * it is ignored in the search, i.e. it matches everything.
     *
     * @param connection                   A connection to the database, which must remain active.
     * @param trialKey The clinical trial key to use to match the trial details.
     * @param trialIDMask     A mask for the protocol ID; ? or * may be used as wildcards.
     * @param logStream    where to write status messages to as it performs the query.
     * @return The trial object, or null if not found.
     * @throws SQLException For all SQL errors.
     */
    public static DCMObject findTrialObject(Connection connection,
                                            int trialKey,
                                            String trialIDMask,
                                            PrintStream logStream)
            throws SQLException
    {
        Statement statement = null;
        ResultSet resultSet = null;
        try
        {
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            // A mask made only of wildcards is treated as no mask, so no LIKE clause is added and
            // only the key selects the row.
            if (DbManager.isAllWildcards(trialIDMask))
                trialIDMask = null;
            String trialIDMaskString = "";
            // * maps to % and ? to _, then the mask is upper-cased to match UProtocolID. For
            // example, "ab*?" becomes LIKE 'AB%_'. A % or _ typed in the mask also acts as a
            // wildcard.
            if (trialIDMask != null && trialIDMask.trim().length() > 0)
                trialIDMaskString = " AND " + ClinicalTrialTable.uProtocolIdColumn + " LIKE '" +
                        trialIDMask.trim().replace("*", "%").replace("?", "_").toUpperCase().replace("'", "''") + "'";

            // The key always fixes the row, and the mask can only narrow it, so the result is that
            // row or nothing.
            String statement1 = "SELECT * FROM " + ClinicalTrialTable.tableName +
                    " WHERE " + ClinicalTrialTable.keyColumn + " = " + trialKey + trialIDMaskString;
            if (logStream != null)
                logStream.println("DBManager: executing " + statement1);
            resultSet = statement.executeQuery(statement1);
            if (resultSet.next())
            {
                // create a clinical trial object
                DCMObject trialObject = new DCMObject();

                /**
                 * sponsor
                 */
                Integer sponsorKey = resultSet.getInt("SponsorKey");
                if (sponsorKey != null)
                {   // the sponsor was found
                    Sponsor sponsor = SponsorTable.getSponsor(connection, sponsorKey);
                    // A key with no matching sponsor still gives a Sponsor element, with an empty
                    // value.
                    if (sponsor != null)
                        trialObject.replaceElement(new DicomElement(DicomTag.TAG_0012_0010, sponsor.name, null));
                    else
                        trialObject.replaceElement(new DicomElement(DicomTag.TAG_0012_0010, "", null));
                }

                /**
                 * protocol ID
                 */
                String protocolID = resultSet.getString(ClinicalTrialTable.protocolIdColumn);
                // ProtocolID and ProtocolName are always present in the returned object, with an
                // empty value when the column is NULL.
                if (protocolID != null)
                    trialObject.replaceElement(new DicomElement(DicomTag.TAG_0012_0020, protocolID, null));
                else
                    trialObject.replaceElement(new DicomElement(DicomTag.TAG_0012_0020, "", null));

                /**
                 * protocol name
                 */
                String protocolName = resultSet.getString(ClinicalTrialTable.protocolNameColumn);
                if (protocolName != null)
                    trialObject.replaceElement(new DicomElement(DicomTag.TAG_0012_0021, protocolName, null));
                else
                    trialObject.replaceElement(new DicomElement(DicomTag.TAG_0012_0021, "", null));

                return trialObject;
            }
            else
                return (DCMObject) null;
        }
        catch (DCMDecodeException e)
        {
            // The DICOM decode and value exceptions are not passed on as checked exceptions.
            // Callers see only SQLException or an InternalError.
            throw new InternalError(e.getMessage());
        }
        catch (DCMValueException e)
        {
            throw new InternalError(e.getMessage());
        }
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ignored)
                {
                }
            if (resultSet != null)
                try
                {
                    resultSet.close();
                }
                catch (Exception ignored)
                {
                }
        }
    }

    /**
     * Gets a Vector of Clinical Trials.
     *
     * @param database The database object.
     * @return The Vector of Clinical Trials.
     * @throws SQLException for all SQL errors.
     */
    static Vector<ClinicalTrial> listTrials(DbManager database)
            throws SQLException
    {
        Connection connection = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try
        {
            connection = database.getConnection();

            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // Columns are selected in a fixed order because the loop below reads them by position:
            // 1 key, 2 protocol ID, 3 protocol name, 4 sponsor key.
            resultSet = statement.executeQuery("SELECT " +
                    keyColumn + "," +
                    protocolIdColumn + "," +
                    protocolNameColumn + "," +
                    "SponsorKey" +
                    " FROM " + tableName);
            // An empty table gives an empty Vector, never null.
            Vector<ClinicalTrial> trials = new Vector<ClinicalTrial>();
            while (resultSet.next())
            {
                // One sponsor lookup runs per trial on the same connection while this result set
                // is still open.
                Sponsor sponsor = SponsorTable.getSponsor(connection, resultSet.getInt(4));
                trials.add(new ClinicalTrial(resultSet.getInt(1), resultSet.getString(2), resultSet.getString(3), sponsor));
            }
            return trials;
        }
        finally
        {
            if (statement != null)
                try
                {
                    statement.close();
                }
                catch (Exception ignored)
                {
                }
            if (resultSet != null)
                try
                {
                    resultSet.close();
                }
                catch (Exception ignored)
                {
                }
            // The connection comes from database.getConnection() here and is closed here. Callers
            // receive only the detached list.
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Shows the clinical trial frame for a given DatabaseManagerFrame.
     *
     * @param databaseFrame The DatabaseManagerFrame
     * @throws SQLException for all SQL errors.
     */
    static void showTrialFrame(DatabaseManagerFrame databaseFrame)
            throws SQLException
    {
        new ClinicalTrialFrame(databaseFrame).setVisible(true);
    }

    /**
     * Pops up the clinical trials dialog for editing.
     *
     * @param databaseFrame The DatabaseManagerFrame.
     * @throws InstantiationException if the dialog cannot be created.
     * @throws SQLException           for all SQL errors.
     */
    static void editTrials(DatabaseManagerFrame databaseFrame)
            throws InstantiationException, SQLException
    {
        // pop up the dialog showing all of the trials
        Vector<ClinicalTrial> trials = ClinicalTrialTable.listTrials(databaseFrame.getDatabase());
        // The list is used here only to test for emptiness. With no trials, an error is shown and
        // no dialog opens.
        if (trials.size() == 0)
            databaseFrame.showError("no clinical trials are defined");
        else
            new ClinicalTrialsDialog(databaseFrame, (TreePath[]) null, TrialEditMode.EDIT).setVisible(true);
    }

    /**
     * Pops up the clinical trials dialog for managing time points.
     *
     * @param databaseFrame The DatabaseManagerFrame.
     * @throws InstantiationException if the dialog cannot be created.
     * @throws SQLException           for all SQL errors.
     */
    static void manageTimePoints(DatabaseManagerFrame databaseFrame)
            throws InstantiationException, SQLException
    {
        // pop up the dialog showing all of the trials
        Vector<ClinicalTrial> trials = ClinicalTrialTable.listTrials(databaseFrame.getDatabase());
        // With no trials, an error is shown and the time point dialog is not opened.
        if (trials.size() == 0)
            databaseFrame.showError("no clinical trials are defined");
        else
            new ClinicalTrialsDialog(databaseFrame, (TreePath[]) null, TrialEditMode.MANAGE_TIME_POINTS).setVisible(true);
    }

    /**
     * Pops up the clinical trials dialog for managing trial sites.
     *
     * @param databaseFrame The DatabaseManagerFrame.
     * @throws InstantiationException if the dialog cannot be created.
     * @throws SQLException           for all SQL errors.
     */
    static void manageTrialSites(DatabaseManagerFrame databaseFrame)
            throws InstantiationException, SQLException
    {
        // pop up the dialog showing all of the trials
        Vector<ClinicalTrial> trials = ClinicalTrialTable.listTrials(databaseFrame.getDatabase());
        // With no trials, an error is shown and the trial site dialog is not opened.
        if (trials.size() == 0)
            databaseFrame.showError("no clinical trials are defined");
        else
            new ClinicalTrialsDialog(databaseFrame, (TreePath[]) null, TrialEditMode.MANAGE_TRIAL_SITES).setVisible(true);
    }

    /**
     * Pops up the clinical trials dialog for managing trial series.
     *
     * @param databaseFrame The DatabaseManagerFrame.
     * @throws InstantiationException if the dialog cannot be created.
     * @throws SQLException           for all SQL errors.
     */
    static void manageTrialSeries(DatabaseManagerFrame databaseFrame)
            throws InstantiationException, SQLException
    {
        // pop up the dialog showing all of the trials
        Vector<ClinicalTrial> trials = ClinicalTrialTable.listTrials(databaseFrame.getDatabase());
        // With no trials, an error is shown and the trial series dialog is not opened.
        if (trials.size() == 0)
            databaseFrame.showError("no clinical trials are defined");
        else
            new ClinicalTrialsDialog(databaseFrame, (TreePath[]) null, TrialEditMode.MANAGE_TRIAL_SERIES).setVisible(true);
    }

    /**
     * Pops up the clinical trials dialog for deleting.
     *
     * @param databaseFrame The DatabaseManagerFrame.
     * @throws InstantiationException if the dialog cannot be created.
     * @throws SQLException           for all SQL errors.
     */
    static void deleteTrials(DatabaseManagerFrame databaseFrame)
            throws InstantiationException, SQLException
    {
        // pop up the dialog showing all of the trials
        Vector<ClinicalTrial> trials = ClinicalTrialTable.listTrials(databaseFrame.getDatabase());
        // With no trials, an error is shown and the delete dialog is not opened.
        if (trials.size() == 0)
            databaseFrame.showError("no clinical trials are defined");
        else
            new ClinicalTrialsDialog(databaseFrame, (TreePath[]) null, TrialEditMode.DELETE).setVisible(true);
    }
}

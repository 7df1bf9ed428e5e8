package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.util.InvalidArgumentException;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.ListModel;

/**
 * The class that handles the Clinical Trial Series table into the DICOM database.
 */
class TrialSeriesTable {
    /**
     * Name of the Trial Series table in the database.
     */
    static final String tableName = "TrialSeries";

    /**
     * The primary index of the Trial Series table in the database.
     */
    static final String primaryKey = "TrialSeriesKey";

    /**
     * The name of the "TrialSeriesID" column in the trial series table; the unique identifier for a trial series.
     */
    private static final String idColumn = "TrialSeriesID";

    /**
     * The name of the "UTrialSeriesID" column in the trial series table; the upper case version of the unique identifier for a trial series.
     */
    private static final String uniqueIdColumn = "U" + idColumn;

    /**
     * The name of the "TrialSeriesDescription" column in the trial series table.
     */
    private static final String descriptionColumn = "TrialSeriesDescription";

    /**
     * The name of the "UTrialSeriesDescription" column in the trial series table.
     */
    private static final String uniqueDescriptionColumn = "U" + descriptionColumn;

    /**
     * This class cannot be instantiated.
     */
    private TrialSeriesTable() {
    }

    /**
     * Creates the Trial Series table in the database.
     *
     * @param c  the connection to the database.
     * @param ps the print stream for logging all SQL commands.
     * @throws SQLException if the query fails.
     */
    static void createTable(Connection c, PrintStream ps) throws SQLException {
        // Logging is optional; a null stream skips it.
        if (ps != null)
            ps.println("DBManager: creating TrialSeries table");
        // Each U column is generated as UPPER() of its base column. Lookups compare upper-cased
        // input against it, so IDs match regardless of case. Both text columns hold up to 64
        // characters, and keys are identities starting at 1.
        String query = "CREATE TABLE "
                + tableName + "(" +
                primaryKey + " INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)," +
                "ClinicalTrialKey" + " INTEGER not null," +
                idColumn + " VARCHAR(" + 64 + ")," +
                uniqueIdColumn + " GENERATED ALWAYS AS (UPPER(" + idColumn.toUpperCase() + "))," +
                descriptionColumn + " VARCHAR(" + 64 +  ")," +
                uniqueDescriptionColumn + " GENERATED ALWAYS AS (UPPER(" + descriptionColumn.toUpperCase() + "))," +
                "EnteredDate" + " TIMESTAMP not null DEFAULT CURRENT TIMESTAMP" +
                ")";
        Statement st = null;
        try {
            st = c.createStatement();
            st.executeUpdate(query);
        } finally {
            if (st != null) try {
                st.close();
            } catch (Exception ex) {
            } // ignore
        } // finally
    } // createTable()

    /**
     * Adds a series to a clinical trial in the database, or updates a series that already exists for the trial.
     *
     * @param c          the connection to the database.
     * @param seriesId   the ID of the series. The ID must be specified.
     * @param seriesDesc the description of the series. May be null.
     * @param ctKey      the primary key of the clinical trial that the series is to be added to.
     * @param ps         the print stream for logging all SQL commands.
     * @return the primary key of the trial series added to the database.
     * @throws InvalidArgumentException If the the series ID is not specified.
     * @throws SQLException             If the query fails to connect to the database.
     */
    public static int addSeries(Connection c, String seriesId, String seriesDesc, Integer ctKey, PrintStream ps)
            throws InvalidArgumentException, SQLException {
        int result;
        // The ID is trimmed before use, and an empty ID is rejected before any SQL runs.
        seriesId = seriesId.trim();
        if (seriesId.length() == 0)
            throw new InvalidArgumentException("Series ID must be supplied");

        Statement st = null;
        ResultSet rs = null;
        String query;
        try {
            // A scrollable result set is needed because the code below calls rs.first().
            st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);

            // The input is upper-cased to match the generated column, and single quotes are
            // doubled; for example a'b becomes 'A''B'. The match is limited to this trial, so the
            // same ID in another trial is a separate row.
            query = "SELECT " + primaryKey +
                    " FROM " + tableName +
                    " WHERE " +
                    uniqueIdColumn + " = '" + seriesId.toUpperCase().replace("'", "''") + "'" +
                    " AND " + "ClinicalTrialKey" + " = " + ctKey;
            if (ps != null)
                ps.println("DBManager: executing " + query);
            rs = st.executeQuery(query);
            // An existing row keeps its key and only its description is rewritten; no new row is
            // inserted.
            if ((rs.first())) { // there are some rows in the result set, so there is already a series of this ID for this clinical trial
                result = rs.getInt(1);

                // modify the description in this case, as it may have been changed
                query = "UPDATE " + tableName +
                        " SET " + descriptionColumn + " = '" + (seriesDesc == null ? null : seriesDesc.replace("'", "''")) + "'" +
                        " WHERE " + primaryKey + " = " + result;
                st.executeUpdate(query);

                return result;
            } // if series ID exists

            // now do an insert
            StringBuilder nameComp = new StringBuilder("INSERT INTO " + tableName + " (");
            StringBuilder valueComp = new StringBuilder(" VALUES (");

            nameComp.append("ClinicalTrialKey");
            valueComp.append(Integer.toString(ctKey));

            nameComp.append("," + idColumn);
            valueComp.append(",'" + seriesId.replace("'", "''") + "'");

            // A null or blank description is left out of the INSERT, so the column stays NULL.
            if (seriesDesc != null) {
                if (seriesDesc.trim().length() > 0) {
                    nameComp.append("," + descriptionColumn);
                    valueComp.append(",'" + seriesDesc.trim().replace("'", "''") + "'");
                }
            }
            nameComp.append(")");
            valueComp.append(")");
            st.executeUpdate(nameComp.toString() + valueComp.toString());
            // query still holds the SELECT here, because the UPDATE branch has already returned.
            // Re-running it finds the new row and its generated key.
            rs.close();

            // re-run the select to return the generated primary key of this item
            rs = st.executeQuery(query);
            if (!(rs.first()))
                throw new SQLException("could not get generated Key for Trial Series table");
            return rs.getInt(1); // index starts at 1 not zero
        } // main try block
        finally {
            // free up all connection resources
            if (st != null) try {
                st.close();
            } catch (Exception ex) {
            }
            if (rs != null) try {
                rs.close();
            } catch (Exception ex) {
            }
        } // finally
    } // finish addSeries()

    /**
     * Deletes a trial series from the database and removes the relevant link to the series table.
     *
     * @param c  the database connection.
     * @param ct the primary key of the trial series to be deleted.
     * @throws SQLException if a database error occurred.
     */
    static void deleteSeries(Connection c, Integer ct) throws SQLException {
        String query;
        Statement st = null;
        try {
            st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // The row is deleted first, then SeriesTable references to this key are cleared.
            query = "DELETE FROM " + tableName +
                    " WHERE " + primaryKey + " = " + ct;
            st.executeUpdate(query);

            // now remove the relevant series from the TrialSeries field of the SeriesTable
            SeriesTable.clearTrialSeriesKey(c, ct);
        } finally {
            if (st != null) try {
                st.close();
            } catch (Exception ex) {
            } // ignore
        } // finally
    } // deleteSeries()

    /**
     * Lists all the Trial Series for a given clinical trial.
     *
     * @param c              the database connection.
     * @param clinicalTrialKey the primary key of the clinical trial to query.
     * @return a vector of {@link TrialSeries} objects.
     * @throws SQLException if the query fails to connect to the database.
     */
    static Vector<TrialSeries> listSeries(Connection c, int clinicalTrialKey) throws SQLException {
        Vector<TrialSeries> results = new Vector<TrialSeries>();
        Statement st = null;
        ResultSet rs = null;
        String query;

        try {
            st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // No ORDER BY is given, so rows come back in whatever order the database returns them.
            query = "SELECT " + idColumn + "," + descriptionColumn + "," + primaryKey +
                    " FROM " + tableName +
                    " WHERE " + "ClinicalTrialKey" + " = " + Integer.toString(clinicalTrialKey);

            rs = st.executeQuery(query);
            while (rs.next()) {
                String seriesID = rs.getString(idColumn);
                String seriesDescription = rs.getString(descriptionColumn);
                int key = rs.getInt(primaryKey);
                results.add(new TrialSeries(seriesID, seriesDescription, key));
            } //while there are more rows

            return results;

        } finally {
            if (st != null) try {
                st.close();
            } catch (Exception e) {
            } // ignore
            if (rs != null) try {
                rs.close();
            } catch (Exception e) {
            } // ignore
        }
    } // listSeries()

    /**
     * Syncs a list of TrialSeries for a clinical trial with a database. If there is no match for a series in memory with a database entry,
     * the entry is deleted from the database. The series in the list are then added to or updated in the database
     * in the order given in the list.
     *
     * @param w      the DbManager giving access to the database.
     * @param series the list of TrialSeries to be used to sync the database.
     * @param ctKey  the primary key of the clinical trial that is to be synced.
     * @throws InvalidArgumentException If any series in the list does not have a series ID.
     * @throws SQLException             If there is a problem with the database.
     */
    static void saveSeries(DbManager w, ListModel<TrialSeries> series, int ctKey)
            throws InvalidArgumentException, SQLException {
        Connection connection = null;
        try {
            connection = w.getConnection();
            PrintStream ps = w.getLogStream();

            // IDs are compared with exact case here, but addSeries matches them ignoring case. If
            // the database has "abc" and memory has "ABC", the "abc" row and its SeriesTable links
            // are deleted and a new row with a new key is inserted.
            int nInMemory = series.getSize(); // number series in memory
            boolean deleteMe;

            // loop over vector of TrialSeries in database for this clinical trial. If any are not in memory, delete them
            Vector<TrialSeries> inDatabase = listSeries(connection, ctKey);
            for (TrialSeries trialSeries : inDatabase) {
                deleteMe = true;
                for (int k = 0; k < nInMemory; k++) {
                    if (trialSeries.seriesId.equals(series.getElementAt(k).seriesId))
                        deleteMe = false;
                } // for each trial series in memory

                // need to delete this series
                if (deleteMe)
                    deleteSeries(connection, trialSeries.primaryKey);
            } // for each database series

            // for each series in memory, add it to the database for this clinical trial
            for (int i = 0; i < nInMemory; i++) {
                TrialSeries memorySeries = series.getElementAt(i);
                addSeries(connection, memorySeries.seriesId, memorySeries.description, ctKey, ps);
            } // for each series in memory
        } finally {
            // This method owns the connection and closes it whether or not the sync succeeds.
            if (connection != null)
                try {
                    connection.close();
                } catch (SQLException ex) {
                } // ignore
        } // finally
    } // saveSeries()

    /**
     * Returns a DCMObject populated with information about a series found in the TrialSeries table.
     *
     * @param c         the database connection.
     * @param seriesKey the primary key of the series to retrieve information for.
     * @param seriesID  the series ID. If this is null, the TrialSeriesID will not be queried.
     * @param ps        the PrintStream to log SQL statements to (may be null).
     * @return the populated DCMObject, or null if no matching series is found.
     * @throws SQLException           if the query fails.
     */
    public static DCMObject findSeriesObject(Connection c,
                                             int seriesKey,
                                             String seriesID,
                                             PrintStream ps)
            throws SQLException {

        Statement st = null;
        ResultSet rs = null;
        String query;

        try {
            st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            // An ID made only of wildcards applies no ID filter at all.
            if (DbManager.isAllWildcards(seriesID))
                seriesID = null;
            String idQuery = "";
            if (seriesID != null) {
                if (seriesID.trim().length() > 0) {
                    // only include if non-zero
                    String sqlWildcardID = seriesID.trim().replace("*", "%").replace("?", "_");
                    idQuery = " AND " + uniqueIdColumn + " LIKE '" + sqlWildcardID.toUpperCase().replace("'", "''") + "'";
                }
            }
            // The primary key always limits the result to at most one row; the ID filter can only
            // drop that row.
            query = "SELECT * FROM " + tableName +
                    " WHERE " + primaryKey + " = " + seriesKey +
                    idQuery;

            rs = st.executeQuery(query);
            if (ps != null)
                ps.println("DBManager: executing " + query);

            if (rs.next()) { // have a result
                // Only non-null columns become elements, so a series without a description yields
                // an object with no description element.
                DCMObject result = new DCMObject();
                String value = rs.getString(idColumn);
                if (value != null)
                    result.replaceElement(new DicomElement(DicomTag.TAG_0012_0071, value, (DicomCharacterSet[]) null));
                value = rs.getString(descriptionColumn);
                if (value != null)
                    result.replaceElement(new DicomElement(DicomTag.TAG_0012_0072, value, (DicomCharacterSet[]) null));

                return result;
            }
            return null;
        } catch (DCMDecodeException e) {
            // Element construction errors are rethrown as InternalError, so callers only have to
            // declare SQLException.
            throw new InternalError(e.getMessage());
        } catch (DCMValueException e) {
            throw new InternalError(e.getMessage());
        } finally {
            if (st != null) try {
                st.close();
            } catch (Exception ex) {
            } // ignore
            if (rs != null) try {
                rs.close();
            } catch (Exception ex) {
            } // ignore
        }
    } // findSeriesObject()

    /**
     * Returns a TrialSeries object populated with the information in the TrialSeriesTable.
     *
     * @param c  the database connection.
     * @param ct the primary key of the TrialSeries to retrieve information for.
     * @return the TrialSeries, or null if there is none with this key.
     * @throws SQLException if the query fails to get data from the database.
     */
    public static TrialSeries getSeries(Connection c, int ct) throws SQLException {
        Statement st = null;
        ResultSet rs = null;
        String query;

        try {
            st = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                    ResultSet.CONCUR_READ_ONLY);
            query = "SELECT * " +
                    " FROM " + tableName +
                    " WHERE " + primaryKey + " = " + ct;

            rs = st.executeQuery(query);

            if (rs.next()) { // have a result
                String seriesID = rs.getString(idColumn);
                String seriesDescription = rs.getString(descriptionColumn);
                // The returned object carries the key that was passed in.
                return new TrialSeries(seriesID, seriesDescription, ct); // return result set
            } else { // no result
                return null;
            }
        } finally {
            if (st != null) try {
                st.close();
            } catch (Exception ex) {
            } // don't worry about errors
            if (rs != null) try {
                rs.close();
            } catch (Exception ex) {
            } // don't worry about errors

        } // finally
    } // getSeries()

    /**
     * Invokes a dialog to allow selection of a trial series from a list of series for a given clinical trial.
     *
     * @param theFrame      the owning frame.
     * @param c             the database connection.
     * @param clinicalTrial the primary key of the clinical trial to query.
     * @return the selected trial series, or null if none was chosen.
     * @throws InvalidArgumentException if the clinical trial has no series defined.
     * @throws SQLException             if the query fails to connect to the database.
     */
    static TrialSeries chooseSeries(DatabaseManagerFrame theFrame, Connection c, int clinicalTrial)
            throws InvalidArgumentException, SQLException {

        Vector<TrialSeries> trialSeries = listSeries(c, clinicalTrial);
        // An empty list throws instead of showing a dialog, because items[0] below needs at least
        // one entry.
        if ((trialSeries == null) || (trialSeries.size() == 0)) {
            throw new InvalidArgumentException("clinical trial has no trial series defined");
        } else { // put up frame to allow selection
            Object[] items = trialSeries.toArray();
            Object chosen = JOptionPane.showInputDialog(theFrame,
                    "Choose a trial series:",
                    "Trial series selection",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    items,
                    items[0]);
            // showInputDialog returns null when the user cancels, and that null is passed back to
            // the caller.
            if (chosen != null)
                return ((TrialSeries) chosen);
            else
                return null;
        }
    } // chooseSeries()

}

package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomQueryBuilder;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.PatientSex;
import com.velsavia.util.MonitorWorker;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Encapsulates the Patient table.
 * <p>The table has the following format:
 * <pre>
 * PatientKey INTEGER PRIMARY KEY, (generated on insert)
 * PatientName VARCHAR(320),
 * UPatientName, (generated uppercased search field)
 * PatientID VARCHAR(64),
 * UPatientID, (generated uppercased search field)
 * PatientSex CHAR(1),
 * BirthDate DATE,
 * SpeciesDescription VARCHAR(64),
 * ClinicalTrialSubjectID VARCHAR(64),
 * ClinicalTrialSubjectReadingID VARCHAR(64),
 * Comments LONG VARCHAR,
 * DeletedFlag SMALLINT not null DEFAULT 0,
 * EnteredDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP,
 * ModifiedDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP
 * </pre>
 */
class PatientTable
{
   /**
    * Name of the Patient table.
    */
   private final static String tableName = "Patient";

   /**
    * Name of the PatientKey column.
    */
   final static String patientKeyColumn = "PatientKey";

   /**
    * Name of the PatientName column.
    */
   private final static String patientNameColumn = "PatientName";

   /**
    * Name of the UPatientName column.
    */
   private final static String upperPatientNameColumn = "UPatientName";

   /**
    * Name of the PatientID column.
    */
   private final static String patientIDColumn = "PatientID";

   /**
    * Name of the UPatientID column.
    */
   private final static String upperPatientIDColumn = "UPatientID";

   /**
    * Name of the PatientSex column.
    */
   private final static String patientSexColumn = "PatientSex";

   /**
    * Name of the BirthDate column.
    */
   private final static String birthDateColumn = "BirthDate";

   /**
    * Name of the SpeciesDescription column.
    */
   private final static String speciesDescriptionColumn = "SpeciesDescription";

   /**
    * Name of the ClinicalTrialSubjectID column.
    */
   private final static String clinicalTrialSubjectIDColumn = "ClinicalTrialSubjectID";

   /**
    * Name of the ClinicalTrialSubjectReadingID column.
    */
   private final static String clinicalTrialSubjectReadingIDColumn = "ClinicalTrialSubjectReadingID";

   /**
    * Private constructor, to stop this class being instantiated.
    */
   private PatientTable()
   {
   } // private constructor


   /**
    * Doubles any single quotes so that a value can be embedded in an SQL string literal.
    *
    * @param value the value, or null.
    * @return the escaped value, or null if the value was null.
    */
   private static String escapeQuotes(final String value)
   {
      return (value == null) ? null : value.replace("'", "''");
   }


   /**
    * Create the Patient table.
    * No check is made that the table does not already exist.
    *
    * @param connection the connection to the database.
    * @param verbose    stream for verbose messages, or null.
    * @throws SQLException if an error occurs executing the SQL.
    */
   static void createTable(final Connection connection, final java.io.PrintStream verbose)
      throws SQLException
   {
      if (verbose != null)
         verbose.println("DBManager: creating " + tableName + " table");

      java.sql.Statement statement = null;
      try
      {
         statement = connection.createStatement();

         statement.executeUpdate("CREATE TABLE " + tableName + "(" +
                                    patientKeyColumn + " INTEGER PRIMARY KEY GENERATED ALWAYS AS IDENTITY" +
                                       " (START WITH 1, INCREMENT BY 1)," +
                                    patientNameColumn + " VARCHAR(320)," +
                                    upperPatientNameColumn + " GENERATED ALWAYS AS " +
                                       "(UPPER(" + patientNameColumn.toUpperCase() + "))," +
                                    patientIDColumn + " VARCHAR(64)," +
                                    upperPatientIDColumn + " GENERATED ALWAYS AS " +
                                       "(UPPER(" + patientIDColumn.toUpperCase() + "))," +
                                    patientSexColumn + " CHAR(1)," +
                                    birthDateColumn + " DATE," +
                                    speciesDescriptionColumn + " VARCHAR(64)," +
                                    clinicalTrialSubjectIDColumn + " VARCHAR(64)," +
                                    clinicalTrialSubjectReadingIDColumn + " VARCHAR(64)," +
                                    "Comments LONG VARCHAR," +
                                    "DeletedFlag SMALLINT not null DEFAULT 0," +
                                    "EnteredDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP," +
                                    "ModifiedDate TIMESTAMP not null DEFAULT CURRENT TIMESTAMP" +
                                    ")");
      }
      finally
      {
         if (statement != null)
         {
            try
            {
               statement.close();
            }
            catch (Exception ignored)
            {
            }
         }
      }
   }


   /**
    * Given a Patient record, get the patientKey of that record, or insert the record and create a new patientKey.
    *
    * @param connection the connection to the database.
    * @param record     a DICOM object holding the patient attributes.
    * @param verbose    stream for verbose messages, or null.
    * @return the patientKey of the record in the table (either pre-existing or newly created).
    * @throws SQLException if an error occurs executing the SQL.
    */
   public static int getOrInsertKey(final Connection connection,
                                    final DCMObject record,
                                    final java.io.PrintStream verbose)
      throws SQLException
   {
      // get the values of the record fields
      String patientName = escapeQuotes(record.getPatientName());
      String patientID = escapeQuotes(record.getPatientID());
      PatientSex patientSex = record.getPatientSex();
      java.util.Date patientDoB = record.getPatientDoB();
      String speciesDescription = escapeQuotes(record.getSpeciesDescription());
      String clinicalTrialSubjectID = escapeQuotes(record.getClinicalTrialSubjectID());
      String clinicalTrialSubjectReadingID = escapeQuotes(record.getClinicalTrialSubjectReadingID());

      java.sql.Statement statement = null;
      java.sql.ResultSet resultSet = null;

      try
      {
         statement = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                java.sql.ResultSet.CONCUR_READ_ONLY);

         StringBuilder selectClause = new StringBuilder(
            "SELECT " + PatientTable.patientKeyColumn + " FROM " + PatientTable.tableName +
               " WHERE DeletedFlag = 0 AND ");
         // add the requested values one by one in the search clause
         if (patientName == null || patientName.trim().length() == 0)
         {
            patientName = "UNKNOWN";
            if (verbose != null)
               verbose.println("DBManagerWARNING: could not find patient name, Using name \"" +
                                  patientName + "\".");
         }
         selectClause.append(PatientTable.patientNameColumn + " = '" + patientName + "'");

         selectClause.append(" AND ");
         if (patientID != null && patientID.trim().length() > 0)
            selectClause.append(PatientTable.patientIDColumn + " = '" + patientID + "'");
         else
            selectClause.append(PatientTable.patientIDColumn + " IS NULL");

         selectClause.append(" AND ");
         if (patientSex != null)
            selectClause.append(PatientTable.patientSexColumn + " = '" + patientSex.toString() + "'");
         else
            selectClause.append(PatientTable.patientSexColumn + " IS NULL");

         selectClause.append(" AND ");
         if (patientDoB != null)
            selectClause.append(PatientTable.birthDateColumn + " = '" +
                                   new java.sql.Date(patientDoB.getTime()).toString() + "'");
         else
            selectClause.append(PatientTable.birthDateColumn + " IS NULL");

         selectClause.append(" AND ");
         if (speciesDescription != null && speciesDescription.trim().length() > 0)
            selectClause.append(PatientTable.speciesDescriptionColumn + " = '" + speciesDescription + "'");
         else
            selectClause.append(PatientTable.speciesDescriptionColumn + " IS NULL");

         selectClause.append(" AND ");
         if (clinicalTrialSubjectID != null && clinicalTrialSubjectID.trim().length() > 0)
            selectClause.append(PatientTable.clinicalTrialSubjectIDColumn + " = '" + clinicalTrialSubjectID + "'");
         else
            selectClause.append(PatientTable.clinicalTrialSubjectIDColumn + " IS NULL");

         selectClause.append(" AND ");
         if (clinicalTrialSubjectReadingID != null && clinicalTrialSubjectReadingID.trim().length() > 0)
            selectClause.append(PatientTable.clinicalTrialSubjectReadingIDColumn + " = '" + clinicalTrialSubjectReadingID + "'");
         else
            selectClause.append(PatientTable.clinicalTrialSubjectReadingIDColumn + " IS NULL");

         if (verbose != null)
            verbose.println("DBManager: executing " + selectClause.toString());

         resultSet = statement.executeQuery(selectClause.toString());

         // first see if the value can be found in the database
         if (resultSet.first())
         {
            // if found, return that pre-existing patientKey
            return resultSet.getInt(1);
         }

         // create the insertion query for the record
         StringBuilder insertClause1 = new StringBuilder("INSERT INTO " + PatientTable.tableName + " (");
         StringBuilder insertClause2 = new StringBuilder(" VALUES (");

         insertClause1.append(PatientTable.patientNameColumn);
         insertClause2.append("'" + patientName.trim() + "'");

         if (patientID != null && patientID.trim().length() > 0)
         {
            insertClause1.append("," + PatientTable.patientIDColumn);
            insertClause2.append(",'" + patientID.trim() + "'");
         }

         if (patientSex != null)
         {
            insertClause1.append("," + PatientTable.patientSexColumn);
            insertClause2.append(",'" + patientSex.toString() + "'");
         }

         if (patientDoB != null)
         {
            insertClause1.append("," + PatientTable.birthDateColumn);
            insertClause2.append(",'" + (new java.sql.Date(patientDoB.getTime())).toString() + "'");
         }

         if (speciesDescription != null && speciesDescription.trim().length() > 0)
         {
            insertClause1.append("," + PatientTable.speciesDescriptionColumn);
            insertClause2.append(",'" + speciesDescription.trim() + "'");
         }

         if (clinicalTrialSubjectID != null && clinicalTrialSubjectID.trim().length() > 0)
         {
            insertClause1.append("," + PatientTable.clinicalTrialSubjectIDColumn);
            insertClause2.append(",'" + clinicalTrialSubjectID.trim() + "'");
         }

         if (clinicalTrialSubjectReadingID != null && clinicalTrialSubjectReadingID.trim().length() > 0)
         {
            insertClause1.append("," + PatientTable.clinicalTrialSubjectReadingIDColumn);
            insertClause2.append(",'" + clinicalTrialSubjectReadingID.trim() + "'");
         }

         insertClause1.append(")");
         insertClause2.append(")");

         // value wasn't found, so add the insertion query
         statement.executeUpdate(insertClause1.toString() + insertClause2.toString());

         // search again to get the generated key
         resultSet.close();

         resultSet = statement.executeQuery(selectClause.toString());

         if (resultSet.first())
         {
            // if found, return that new patientKey:
            return resultSet.getInt(1);
         }
         throw new SQLException("could not get generated Key for " +
                                   PatientTable.tableName + " table");
      }
      finally
      {
         if (statement != null)
         {
            try
            {
               statement.close();
            }
            catch (Exception ignored)
            {
            }
         }
         if (resultSet != null)
         {
            try
            {
               resultSet.close();
            }
            catch (Exception ignored)
            {
            }
         }
      }
   }


   /**
    * Find the patient keys of all the patient records that match a patient model.
    *
    * @param connection     the connection to the database.
    * @param model          a DICOM object containing a patient model.
    * @param inclDeleted      whether to include deleted objects in the search.
    * @param monitorWorker  a worker to allow cancellation, or null.
    * @param verbose        stream for verbose messages, or null.
    * @return a list of patient keys (List<Integer> type) that match.
    * @throws SQLException     if an error occurs executing the SQL.
    */
   public static List<Integer> findKeys(final Connection connection,
                                        final DCMObject model,
                                        final boolean inclDeleted,
                                        final MonitorWorker monitorWorker,
                                        final java.io.PrintStream verbose)
      throws SQLException
   {
      // get the values of the model fields
      String patientName = escapeQuotes(model.getPatientName());
      String patientID = escapeQuotes(model.getPatientID());
      PatientSex patientSex = model.getPatientSex();
      String speciesDescription = escapeQuotes(model.getSpeciesDescription());
      String clinicalTrialSubjectID = escapeQuotes(model.getClinicalTrialSubjectID());
      String clinicalTrialSubjectReadingID = escapeQuotes(model.getClinicalTrialSubjectReadingID());

      java.sql.Statement statement = null;
      java.sql.ResultSet resultSet = null;

      try
      {
         statement = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                java.sql.ResultSet.CONCUR_READ_ONLY);

         String selectClause = "SELECT " + PatientTable.patientKeyColumn;

         StringBuilder whereClause = new StringBuilder(" WHERE ");
         if (!inclDeleted)
            whereClause.append("DeletedFlag = 0 AND ");

         // add the requested values one by one in the search clause
         if (DbManager.isAllWildcards(patientName))
            patientName = null; // all matches will be OK
         if (patientName == null || patientName.trim().length() == 0)
            whereClause.append(PatientTable.upperPatientNameColumn + " LIKE '%'"); // match everything
         else
            whereClause.append(PatientTable.upperPatientNameColumn + " LIKE '" +
                                  patientName.trim().replace("*", "%").replace("?", "_").toUpperCase() +
                                  "'");
         // deal with ID
         if (DbManager.isAllWildcards(patientID))
            patientID = null; // all matches will be OK
         if (patientID != null && patientID.trim().length() > 0)
            whereClause.append(" AND " + PatientTable.upperPatientIDColumn + " LIKE '" +
                                  patientID.trim().replace("*", "%").replace("?", "_").toUpperCase() +
                                  "'");
         if (patientSex != null)
            whereClause.append(" AND " + PatientTable.patientSexColumn + " = '" + patientSex.toString() + "'");

         try
         {
            String dateRangeClause = DicomQueryBuilder.dateRangeClause(PatientTable.birthDateColumn, model,
                                                               DicomTag.TAG_0010_0030);
            whereClause.append(" AND " + dateRangeClause);
         }
         catch (java.util.NoSuchElementException nsee)
         {/* OK - no birth date specified */}

         if (speciesDescription != null && speciesDescription.trim().length() > 0)
            whereClause.append(" AND " + PatientTable.speciesDescriptionColumn + " = '" + speciesDescription + "'");

         if (clinicalTrialSubjectID != null && clinicalTrialSubjectID.trim().length() > 0)
            whereClause.append(" AND " + PatientTable.clinicalTrialSubjectIDColumn + " = '" + clinicalTrialSubjectID + "'");

         if (clinicalTrialSubjectReadingID != null && clinicalTrialSubjectReadingID.trim().length() > 0)
            whereClause.append(" AND " + PatientTable.clinicalTrialSubjectReadingIDColumn + " = '" + clinicalTrialSubjectReadingID + "'");

         String query = selectClause + " FROM " + PatientTable.tableName +
                           whereClause.toString();
         if (verbose != null)
            verbose.print("DBManager: executing " + query);

         // execute the query
         resultSet = statement.executeQuery(query);

         java.util.List<Integer> patientKeys = new ArrayList<Integer>();
         while (resultSet.next())
         {
            patientKeys.add(resultSet.getInt(PatientTable.patientKeyColumn));
         }
         if (verbose != null)
            verbose.println("-> " + patientKeys.size() + " patientKeys");

         return patientKeys;
      }
      finally
      {
         if (statement != null)
         {
            try
            {
               statement.close();
            }
            catch (Exception ignored)
            {
            }
         }

         if (resultSet != null)
         {
            try
            {
               resultSet.close();
            }
            catch (Exception ignored)
            {
            }
         }
      }
   }


   /**
    * Find all the patient records that match a patient model.
    * This only searches the Patient table.
    *
    * @param connection    the connection to the database.
    * @param model         a DICOM object containing a patient model.
    * @param inclDeleted     whether to include deleted objects in the search.
    * @param monitorWorker a worker to allow cancellation, or null.
    * @param verbose       stream for verbose messages, or null.
    * @return a list of patient records (List<DCMObject> type) that match.
    * @throws SQLException if an error occurs executing the SQL.
    */
   public static List<DCMObject> findObjects(final Connection connection,
                                             final DCMObject model,
                                             final boolean inclDeleted,
                                             final MonitorWorker monitorWorker,
                                             final java.io.PrintStream verbose)
      throws SQLException
   {
      List<Integer> keys = findKeys(connection, model, inclDeleted, monitorWorker, verbose);
      List<DCMObject> objects = new LinkedList<DCMObject>();

      // read in the records from the keys:
      for (Integer key : keys)
      {
         objects.add(PatientTable.loadObject(connection, key, model, verbose));
      }
      return objects;
   }


   /**
    * Load a Patient entry from the table for a given patientKey.
    * The object is a clone of the supplied model, with the data added from the patient table.
    *
    * @param connection     the connection to the database.
    * @param key            the patientKey of the object to be loaded.
    * @param model          a DICOM object, which is cloned so is unaffected.
    * @param verbose        stream for verbose messages, or null.
    * @return the loaded object.
    * @throws SQLException if an error occurs executing the SQL or building the object.
    */
   public static DCMObject loadObject(final Connection connection,
                                      final int key,
                                      final DCMObject model,
                                      final java.io.PrintStream verbose)
      throws SQLException
   {
      java.sql.Statement statement = null;
      java.sql.ResultSet resultSet = null;

      try
      {
         statement = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                java.sql.ResultSet.CONCUR_READ_ONLY);

         // note model is never modified:
         DCMObject result = model.clone();

         resultSet = statement.executeQuery("SELECT *  FROM " + PatientTable.tableName +
                                               " WHERE " + PatientTable.patientKeyColumn + " = " + key);
         resultSet.first();      // should only be one

         // add the values from the database record:
         String temp = resultSet.getString(PatientTable.patientNameColumn);
         if (temp != null)
            result.replaceElement(new DicomElement(DicomTag.TAG_0010_0010,
                                           temp,
                                           (DicomCharacterSet[]) null));
         else   // in case the model had a name
            result.replaceElement(new DicomElement(DicomTag.TAG_0010_0010,
                                           "",
                                           (DicomCharacterSet[]) null));
         temp = resultSet.getString(PatientTable.patientIDColumn);
         if (temp != null)
            result.replaceElement(new DicomElement(DicomTag.TAG_0010_0020,
                                           temp,
                                           (DicomCharacterSet[]) null));
         else
            result.replaceElement(new DicomElement(DicomTag.TAG_0010_0020,
                                           "",
                                           (DicomCharacterSet[]) null));

         temp = resultSet.getString(PatientTable.patientSexColumn);
         if (temp != null)
            result.replaceElement(new DicomElement(DicomTag.TAG_0010_0040,
                                           temp,
                                           (DicomCharacterSet[]) null));

         java.sql.Date tempDate = resultSet.getDate(PatientTable.birthDateColumn);
         if (tempDate != null)
            result.replaceElement(new DicomElement(DicomTag.TAG_0010_0030,
                                           DicomDateTime.formatDate(tempDate),
                                           (DicomCharacterSet[]) null));

         temp = resultSet.getString(PatientTable.speciesDescriptionColumn);
         if (temp != null)
            result.replaceElement(new DicomElement(DicomTag.TAG_0010_2201,
                                           temp,
                                           (DicomCharacterSet[]) null));

         temp = resultSet.getString(PatientTable.clinicalTrialSubjectIDColumn);
         if (temp != null)
            result.replaceElement(new DicomElement(DicomTag.TAG_0012_0040,
                                           temp,
                                           (DicomCharacterSet[]) null));

         temp = resultSet.getString(PatientTable.clinicalTrialSubjectReadingIDColumn);
         if (temp != null)
            result.replaceElement(new DicomElement(DicomTag.TAG_0012_0042,
                                           temp,
                                           (DicomCharacterSet[]) null));

         return result;
      }
      catch (DCMException dcme)
      {
         throw new SQLException(dcme.getMessage());
      }
      catch (DCMValueException mve)
      {
         throw new SQLException(mve.getMessage());
      }
      finally
      {
         if (resultSet != null)
         {
            try
            {
               resultSet.close();
            }
            catch (Exception ignored)
            {
            }
         }
         if (statement != null)
         {
            try
            {
               statement.close();
            }
            catch (Exception ignored)
            {
            }
         }
      }
   }


   /**
    * Find all the study-level objects belonging to the patients that match a model.
    *
    * @param connection    the connection to the database.
    * @param model         a DICOM object containing a model.
    * @param inclDeleted     whether to include deleted objects in the search.
    * @param monitorWorker a worker to allow cancellation, or null.
    * @param verbose       stream for verbose messages, or null.
    * @return a list of all the records loaded for the matching patients.
    * @throws SQLException if an SQL error occurs.
    */
   public static List<DCMObject> findAllObjects(final Connection connection,
                                                final DCMObject model,
                                                final boolean inclDeleted,
                                                final MonitorWorker monitorWorker,
                                                final java.io.PrintStream verbose)
      throws SQLException
   {
      List<Integer> patientKeys = findKeys(connection, model, inclDeleted, monitorWorker, verbose);
      java.util.List<DCMObject> allObjects = new LinkedList<DCMObject>();
      java.util.List<DCMObject> studyObjects;

      // for each patient record in the Patient table, see if it has any associated studies
      for (Integer patientKey : patientKeys)
      {
         // load all the studies into memory
         studyObjects = StudyTable.loadStudiesForPatient(connection,
                                                         patientKey,
                                                         model,
                                                         monitorWorker,
                                                         verbose);
         allObjects.addAll(studyObjects);
      }
      return allObjects;
   }
   

   /**
    * Mark a patient record as deleted or not deleted.
    * @param connection the connection to the Patient table.
    * @param patientKey key for a patient.
    * @param deleted set to true to mark as deleted, false to mark as not deleted.
    * @param monitorWorker optional worker to allow cancellation.
    * @param verbose stream for verbose messages, or null.
    * @throws SQLException if a SQL error occurs.
    */
   static void setDeleted(final Connection connection, final Integer patientKey,
                          final boolean deleted, final MonitorWorker monitorWorker,
                          final java.io.PrintStream verbose)
      throws SQLException
   {
      java.sql.Statement statement = null;

      try
      {
         statement = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                java.sql.ResultSet.CONCUR_READ_ONLY);

         statement.executeUpdate(
            "UPDATE " + PatientTable.tableName + " SET DeletedFlag = " +
               (deleted ? "1" : "0") + ", " +
               "ModifiedDate = CURRENT TIMESTAMP WHERE " +
               PatientTable.patientKeyColumn + " = " + patientKey);
      }
      finally
      {
         if (statement != null)
         {
            try
            {
               statement.close();
            }
            catch (Exception ignored)
            {
            }
         }
      }
   }
   
   
   /**
    * Remove (undelete) all the "Deleted" flags in the table.
    * @param connection the connection to the database.
    * @throws SQLException if a SQL error occurs.
    */
   static void clearDeletedFlags(final Connection connection)
      throws SQLException
   {
      java.sql.Statement statement = null;

      try
      {
         statement = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                                java.sql.ResultSet.CONCUR_READ_ONLY);
         // mark all records as not deleted
         statement.executeUpdate("UPDATE " + PatientTable.tableName + " SET " +
                                    "DeletedFlag = 0, " +
                                    "ModifiedDate = CURRENT TIMESTAMP");

      }
      finally
      {
         if (statement != null)
         {
            try
            {
               statement.close();
            }
            catch (Exception ignored)
            {
            }
         }
      }
   }


   /**
    * Permanently remove all deleted patients, and all patients without studies, from the database.
    *
    * @param connection    the connection to the database.
    * @param inclDeleted     flag passed on when purging the studies.
    * @param monitorWorker a worker to allow cancellation, or null.
    * @throws SQLException         if a SQL error occurs.
    */
   static void purgeDeleted(final Connection connection,
                            final boolean inclDeleted,
                            final MonitorWorker monitorWorker)
      throws SQLException
   {
      java.sql.Statement query = null;
      java.sql.ResultSet resultSet = null;
      java.sql.Statement insert = null;

      try
      {
         query = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                            java.sql.ResultSet.CONCUR_READ_ONLY);
         // a separate statement for the deletions, so that the open result set is not closed
         insert = connection.createStatement(java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE,
                                             java.sql.ResultSet.CONCUR_READ_ONLY);
         // first remove all deleted Patients

         insert.executeUpdate("DELETE FROM " + tableName + " WHERE DeletedFlag = 1");

         // then purge the studies
         StudyTable.purgeDeletedStudies(connection, inclDeleted, monitorWorker);

         // now remove all patients with no studies:
         resultSet = query.executeQuery("SELECT " + patientKeyColumn + " FROM " + tableName);

         while (resultSet.next())
         {
            if (monitorWorker != null)
               monitorWorker.checkCancelled();

            java.lang.Integer patientKey = resultSet.getInt(patientKeyColumn);
            if (StudyTable.countStudiesForPatient(connection, patientKey) == 0)
            {  // no studies left for this patient, so delete the patient
               insert.executeUpdate("DELETE FROM " + tableName + " WHERE " + patientKeyColumn +
                                       " = " + patientKey);
            }
         }
      }
      finally
      {
         if (query != null)
         {
            try
            {
               query.close();
            }
            catch (Exception ignored)
            {
            }
         }

         if (insert != null)
         {
            try
            {
               insert.close();
            }
            catch (Exception ignored)
            {
            }
         }

         if (resultSet != null)
         {
            try
            {
               resultSet.close();
            }
            catch (Exception ignored)
            {
            }
         }
      }
   }
}

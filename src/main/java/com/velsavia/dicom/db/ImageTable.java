package com.velsavia.dicom.db;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DCMValueException;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDateTime;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.DicomQueryBuilder;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Uid;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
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
import java.util.TimeZone;

/**
 * Executes SQL operations for the DICOM Image database table.
 * <p>
 * The Image Table is defined as follows:
 * <pre>
 *        Column Name                       Type                   Primary Key?
 * ImageKey                     INTEGER (generated key)                YES
 * SeriesKey                    INTEGER                                 NO
 * ImageInstanceUID             VARCHAR(64)                             NO
 * ClassUID                     VARCHAR(64)                             NO
 * ImageNumber                  BIGINT                                 NO
 * ImageDate                    DATE                                   NO
 * ImageTime                    TIME                                   NO
 * Path                         VARCHAR(1024)                          NO
 * DeletedFlag                  SMALLINT not null DEFAULT 0            NO
 * EnteredDate                  TIMESTAMP not null DEFAULT CURRENT TIMESTAMP           NO
 * ModifiedDate                 TIMESTAMP not null DEFAULT CURRENT TIMESTAMP           NO
 *</pre>
 */
class ImageTable
{
   /**
    * The name of the Image Table.
    */
   static final String TABLE_NAME = "Image";

   /**
    * The name of the Image Key column in the Image Table.
    */
   static final String KEY_COLUMN = "ImageKey";

   /**
    * The name of the Image Instance UID column in the Image Table.
    */
   private static final String INSTANCE_UID_COLUMN = "ImageInstanceUID";

   /**
    * The name of the Class UID column in the Image Table.
    */
   private static final String CLASS_UID_COLUMN = "ClassUID";

   /**
    * The name of the Image Number column in the Image Table.
    */
   private static final String IMAGE_NUMBER_COLUMN = "ImageNumber";

   /**
    * The name of the Image Date column in the Image Table.
    */
   private static final String IMAGE_DATE_COLUMN = "ImageDate";

   /**
    * The name of the Image Time column in the Image Table.
    */
   private static final String IMAGE_TIME_COLUMN = "ImageTime";


   /**
    * The name of the column containing the pathname of the file containing the image in the Image Table.
    */
   private static final String PATH_COLUMN = "Path";

   /**
    * Private empty constructor, so this class is not instantiated.
    */
   private ImageTable()
   {
   }

   /**
    * Creates the Image table.
    *
    * @param connection the DB connection.
    * @param stream     an optional stream to write messages to, or null if no messages are to be shown to the user.
    * @throws SQLException if there was an error creating the Image table.
    */
   static void createTable(Connection connection, PrintStream stream)
           throws SQLException
   {
      // stream may be null, in which case nothing is printed.
      if (stream != null)
         stream.println("DBManager: creating Image table");
      Statement statement = null;
      try
      {
         statement = connection.createStatement();
         // ImageKey is GENERATED ALWAYS, so an insert must never list it. DeletedFlag defaults to
         // 0, so a new row is seen by lookups that require DeletedFlag = 0.
         statement.executeUpdate(
                 "CREATE TABLE "
                         + ImageTable.TABLE_NAME
                         + '('
                         + ImageTable.KEY_COLUMN
                         + " INTEGER PRIMARY KEY "
                         + "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1)"
                         + ','
                         + "SeriesKey"
                         + " INTEGER not null"
                         + ','
                         + ImageTable.INSTANCE_UID_COLUMN
                         + " VARCHAR(64)"
                         + ','
                         + ImageTable.CLASS_UID_COLUMN
                         + " VARCHAR(64)"
                         + ','
                         + ImageTable.IMAGE_NUMBER_COLUMN
                         + " BIGINT"
                         + ','
                         + ImageTable.IMAGE_DATE_COLUMN
                         + " DATE"
                         + ','
                         + ImageTable.IMAGE_TIME_COLUMN
                         + " TIME"
                         + ','
                         + ImageTable.PATH_COLUMN
                         + " VARCHAR(1024)"
                         + ','
                         + "DeletedFlag"
                         + " SMALLINT not null DEFAULT 0"
                         + ','
                         + "EnteredDate"
                         + " TIMESTAMP not null DEFAULT CURRENT TIMESTAMP"
                         + ','
                         + "ModifiedDate"
                         + " TIMESTAMP not null DEFAULT CURRENT TIMESTAMP"
                         + ')'
         );
      } finally
      {
         // Failures on close are swallowed so they cannot replace an exception thrown from the try
         // block.
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
      }
   } // createTable()

   /**
    * Gets the imageKey in the Image table with the specified attributes, or creates an entry.
    *
    * @param connection   the database connection.
    * @param imageObject  an object containing only one DICOM image.
    * @param seriesKey    the seriesKey of the series containing the image.
    * @param absolutePath the absolute path of the file
    * @param stream       an optional stream to write messages to, or null if no messages are to be shown to the user.
    * @return the imageKey, which uniquely identifies the image.
    * @throws SQLException if there was an error querying the database.
    */
   public static int getOrCreateImageKey(Connection connection,
                                         DCMObject imageObject,
                                         int seriesKey,
                                         File absolutePath,
                                         PrintStream stream)
           throws SQLException
   {
      // A UID, class UID or image number that can't be read counts as missing. It gives an IS NULL
      // test in the lookup and no column in the insert.
      Uid animalUid = null;
      try
      {
         animalUid = imageObject.getInstanceUID();
      } catch (InvalidImageException e)
      {
      }
      Uid classUid = null;
      try
      {
         classUid = imageObject.getSOPClassUID();
      } catch (InvalidImageException e)
      {
      }
      Long imageNumber = null;
      try
      {
         imageNumber = imageObject.getImageNumber();
      } catch (ParameterNotSetException e)
      {
      }
      // A null date-time makes both date and time IS NULL in the lookup and leaves both out of the
      // insert.
      Date imageDateTime = imageObject.getImageDateTime();
      PreparedStatement statement = null;
      PreparedStatement insertStatement = null;
      ResultSet resultSet = null;
      try
      {
         // Values go into this list in the same order as their "?" placeholders appear in the
         // query. Date, time and image number are written as literals, so they take no parameter
         // slot.
         List<String> queryValues = new ArrayList<String>();
         StringBuilder query = new StringBuilder("SELECT "
                 + ImageTable.KEY_COLUMN
                 + " FROM "
                 + ImageTable.TABLE_NAME
                 + " WHERE "
                 + "SeriesKey"
                 + " = "
                 + seriesKey
                 + " AND "
                 + "DeletedFlag" + " = 0 AND ");
         // A missing attribute is matched with IS NULL because "= NULL" never matches in SQL. An
         // image with no UID therefore finds only rows whose UID was also left NULL by the insert
         // below.
         if (animalUid != null)
         {
            query.append(ImageTable.INSTANCE_UID_COLUMN + " = ?");
            queryValues.add(animalUid.toString());
         }
         else
            query.append(ImageTable.INSTANCE_UID_COLUMN + " IS NULL");
         query.append(" AND ");
         if (classUid != null)
         {
            query.append(ImageTable.CLASS_UID_COLUMN + " = ?");
            queryValues.add(classUid.toString());
         }
         else
            query.append(ImageTable.CLASS_UID_COLUMN + " IS NULL");
         query.append(" AND ");
         if (imageDateTime != null)
         {
            // The insert below uses the same two formatters, so a stored date and time compare
            // equal in a later lookup.
            query.append(ImageTable.IMAGE_DATE_COLUMN + " = '" + DicomDateTime.formatDashedDate(imageDateTime) + '\'');
            query.append(" AND ");
            query.append(ImageTable.IMAGE_TIME_COLUMN + " = '" + DicomDateTime.formatColonTime(imageDateTime) + '\'');
         } else
         {
            query.append(ImageTable.IMAGE_DATE_COLUMN + " IS NULL");
            query.append(" AND ");
            query.append(ImageTable.IMAGE_TIME_COLUMN + " IS NULL");
         }
         query.append(" AND ");
         if (imageNumber != null)
            query.append(ImageTable.IMAGE_NUMBER_COLUMN + " = " + imageNumber);
         else
            query.append(ImageTable.IMAGE_NUMBER_COLUMN + " IS NULL");
         statement = connection.prepareStatement(query.toString(),
                 ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
         setStringParameters(statement, queryValues);
         resultSet = statement.executeQuery();
         // first() needs the scrollable result set requested above, because a forward-only one
         // would reject it. If several rows match, the key of the first row returned is used.
         if (resultSet.first())
        // yes this image already exists in the database.  return its pkey
            return resultSet.getInt(1);
      // if we get here, then the required image was not found within the Image table.

      // build an insert statement
         StringBuilder imageColumns = new StringBuilder("INSERT INTO "
                 + ImageTable.TABLE_NAME
                 + " (");
         StringBuilder imageValues = new StringBuilder(" VALUES (");
         List<String> insertValues = new ArrayList<String>();
         imageColumns.append("SeriesKey");
         imageValues.append(Integer.toString(seriesKey));
         // Columns for missing values are left out of the insert so they stay NULL, which is what
         // the IS NULL tests in the lookup expect.
         if (animalUid != null)
         {
            imageColumns.append(',' + ImageTable.INSTANCE_UID_COLUMN);
            imageValues.append(",?");
            insertValues.add(animalUid.toString());
         }
         if (classUid != null)
         {
            imageColumns.append(',' + ImageTable.CLASS_UID_COLUMN);
            imageValues.append(",?");
            insertValues.add(classUid.toString());
         }
         if (imageDateTime != null)
         {
            imageColumns.append(',' + ImageTable.IMAGE_DATE_COLUMN);
            imageValues.append(",'" + DicomDateTime.formatDashedDate(imageDateTime) + '\'');
            imageColumns.append(',' + ImageTable.IMAGE_TIME_COLUMN);
            imageValues.append(",'" + DicomDateTime.formatColonTime(imageDateTime) + '\'');
         }
         if (imageNumber != null)
         {
            imageColumns.append(',' + ImageTable.IMAGE_NUMBER_COLUMN);
            imageValues.append("," + imageNumber);
         }
         // The path is stored but is not part of the lookup. The same image met again at another
         // path returns the existing key, and the stored path is kept.
         imageColumns.append(',' + ImageTable.PATH_COLUMN);
         imageValues.append(",?");
         // absolutePath must not be null.
         insertValues.add(absolutePath.toString());

      // add the appropriate closing brackets
         imageColumns.append(')');
         imageValues.append(')');

         // execute the insert
         insertStatement = connection.prepareStatement(imageColumns.toString() + imageValues.toString());
         setStringParameters(insertStatement, insertValues);
         insertStatement.executeUpdate();

      // now try to get the key from the Image table.
         resultSet.close();
         // Re-running the lookup instead of reading a generated key finds the new row only because
         // the insert wrote the same SeriesKey, UIDs, date, time and image number that the WHERE
         // clause tests, and DeletedFlag defaulted to 0. A change to either the lookup or the
         // insert must be made to the other as well.
         resultSet = statement.executeQuery();
         if (resultSet.first())
            return resultSet.getInt(1);
         else
            throw new SQLException("could not get generated Key for "
                    + ImageTable.TABLE_NAME
                    + " table");
      } finally
      {
         if (insertStatement != null)
            try
            {
               insertStatement.close();
            } catch (Exception e)
            {
            }
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
         if (resultSet != null)
            try
            {
               resultSet.close();
            } catch (Exception e)
            {
            }
      }
   } // getOrCreateImageKey()

   /**
    * Binds string values to consecutive parameters of a statement, starting at the first parameter.
    */
   private static void setStringParameters(PreparedStatement statement, List<String> values)
           throws SQLException
   {
      // JDBC parameter indices start at 1. An empty list binds nothing.
      for (int i = 0; i < values.size(); i++)
         statement.setString(i + 1, values.get(i));
   }

   /**
    * Gets a list of image keys corresponding to the images with the specified UIDs.
    *
    * @param connection  the DB connection.
    * @param uidObject   a DCMObject holding UIDs at the study, series, and image levels, to search for.
    * @param monitor     a monitoring worker which can be used to cancel the operation, or null.
    * @param errorStream an optional PrintStream to write error messages to.
    * @return a list, each of whose entries corresponds to an image key.
    * @throws SQLException if there was an error querying the database.
    */
   public static List<Integer> getImageKeys(Connection connection,
                                            final DCMObject uidObject,
                                            final MonitorWorker monitor,
                                            final PrintStream errorStream)
           throws SQLException
   {
      // If no series matches, the loop below never runs and an empty list is returned.
      List<Integer> seriesKeys = SeriesTable.findSeriesKeys(connection,
              uidObject,
              false,
              monitor,
              errorStream);

      // for each series which matches, search in the image table
      Uid imageInstanceUID;
      try
      {
         imageInstanceUID = uidObject.getInstanceUID();
      } catch (InvalidImageException e)
      {
         imageInstanceUID = null;
      }
      Uid classUID;
      try
      {
         classUID = uidObject.getSOPClassUID();
      } catch (InvalidImageException e)
      {
         classUID = null;
      }
      Long imageNumber;
      try
      {
         imageNumber = uidObject.getImageNumber();
      } catch (ParameterNotSetException e)
      {
         imageNumber = null;
      }
      StringBuilder where = new StringBuilder(" WHERE " + "SeriesKey" + " = ? " +
              "AND " + "DeletedFlag" + " = 0 ");
      List<String> whereValues = new ArrayList<String>();
      // Unlike getOrCreateImageKey, a missing attribute adds no condition here, so it matches any
      // stored value, including NULL.
      if (imageInstanceUID != null)
      {
         where.append(" AND " + ImageTable.INSTANCE_UID_COLUMN + " = ?");
         whereValues.add(imageInstanceUID.toString());
      }
      if (classUID != null)
      {
         where.append(" AND " + ImageTable.CLASS_UID_COLUMN + " = ?");
         whereValues.add(classUID.toString());
      }
      if (imageNumber != null)
         where.append(" AND " + ImageTable.IMAGE_NUMBER_COLUMN + " = " + imageNumber.toString());

      // A date or time range is added only when the builder finds one to use.
      // NoSuchElementException means that no condition of that kind is added.
      try
      {
         where.append(" AND " + DicomQueryBuilder.dateRangeClause(ImageTable.IMAGE_DATE_COLUMN,
                 uidObject,
                 DicomTag.TAG_0008_0023));
      } catch (NoSuchElementException e)
      {
      }
      try
      {
         where.append(" AND " + DicomQueryBuilder.timeRangeClause(ImageTable.IMAGE_TIME_COLUMN,
                 uidObject,
                 DicomTag.TAG_0008_0033));
      } catch (NoSuchElementException e)
      {
      }

      // now search within the image table
      PreparedStatement statement = null;
      ResultSet resultSet = null;
      try
      {
         statement = connection.prepareStatement("SELECT "
                 + ImageTable.KEY_COLUMN
                 + " FROM "
                 + ImageTable.TABLE_NAME
                 + where.toString(),
                 ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
         // This message has no line end. The count printed after the loop finishes the line.
         if (errorStream != null)
            errorStream.print("DBManager: executing PreparedStatement SELECT "
                    + ImageTable.KEY_COLUMN
                    + " FROM "
                    + ImageTable.TABLE_NAME
                    + where.toString());

         // Parameter 1 is kept for SeriesKey, which is set for each series in the loop below. The
         // string values are therefore bound from index 2, in the order their placeholders were
         // appended.
         for (int i = 0; i < whereValues.size(); i++)
            statement.setString(i + 2, whereValues.get(i));

         // build the full list of images that match the spec.
         List<Integer> imageKeys = new ArrayList<Integer>();
         // Cancellation is checked once per series, not once per image.
         for (int seriesKey : seriesKeys)
         {
            // check if cancelled
            if (monitor != null)
               monitor.checkCancelled();
            statement.setInt(1, seriesKey);
            // Re-executing the statement closes the result set of the previous series, so only the
            // last one is left for the finally block.
            resultSet = statement.executeQuery();
            while (resultSet.next())
            {
               imageKeys.add(resultSet.getInt(1));
            }
         }
         if (errorStream != null)
            errorStream.println("-> " + imageKeys.size() + " imageKeys");
         return imageKeys;
      } finally
      {
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
         if (resultSet != null)
            try
            {
               resultSet.close();
            } catch (Exception e)
            {
            }
      }
   } // getImageKeys()

   /**
    * Gets a list of images corresponding to the specified STUDY, SERIES and IMAGE attributes in the given DICOM dataset.
    *
    * @param connection  the DB connection.
    * @param uidObject   a DCMObject holding UIDs at the study, series, and image levels, to search for.
    * @param monitor     a monitoring worker which can be used to cancel the operation, or null.
    * @param errorStream an optional PrintStream to write error messages to.
    * @return a list whose entries are DCM objects, each of which is an image.
    * @throws SQLException if there was an error querying the database.
    */
   static public List<DCMObject> getImages(Connection connection,
                                           DCMObject uidObject,
                                           final MonitorWorker monitor,
                                           PrintStream errorStream)
           throws SQLException
   {
      List<Integer> imageKeys = getImageKeys(connection, uidObject, monitor, errorStream);

      List<DCMObject> images = new LinkedList<DCMObject>(); // have a list of images

      for (int imageKey : imageKeys)
      {
         // check if cancelled
         if (monitor != null)
            monitor.checkCancelled();
         // An image whose getImage call throws AbstractDicomException is left out, and the remaining
         // images are still returned.
         try
         {
            images.add(getImage(connection,
                    imageKey,
                    uidObject,
                    monitor,
                    errorStream));
         } catch (AbstractDicomException e3)
         {
            // just don't add this image
         }
      }
      return images;
   } // getImages()

   /**
    * Gets a single image with the specified image key.
    *
    * @param connection  the DB connection.
    * @param imageKey    the key of the Image record to get the image for.
    * @param uidObject   a DCMObject defining the required image UIDs.
    * @param monitor     a monitoring worker which can be used to cancel the operation, or null.
    * @param errorStream a PrintStream to write error messages to.
    * @return a DCMObject for the required image.
    * @throws SQLException if there was an error querying the database.
    */
   public static DCMObject getImage(Connection connection,
                                    int imageKey,
                                    DCMObject uidObject,
                                    MonitorWorker monitor,
                                    PrintStream errorStream)
           throws SQLException, AbstractDicomException
   {

      Statement statement = null;
      ResultSet resultSet = null;
      try
      {
         statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
         resultSet = statement.executeQuery("SELECT * "
                 + " FROM " + ImageTable.TABLE_NAME
                 + " WHERE " + ImageTable.KEY_COLUMN + " = " + imageKey);
         // The return value is not checked. If no row has this imageKey, reading the columns below
         // throws SQLException.
         resultSet.first();

         // we've got the Image record.
         // load the corresponding series from the Series table.
         DCMObject seriesObject = SeriesTable.loadSeries(connection,
                 resultSet.getInt("SeriesKey"),
                 uidObject,
                 monitor,
                 errorStream);

         // look up the UIDs etc from the Image table
         String instanceUID = resultSet.getString(ImageTable.INSTANCE_UID_COLUMN);
         if (instanceUID != null)
            seriesObject.replaceElement(new DicomElement(DicomTag.TAG_0008_0018, instanceUID, (DicomCharacterSet[]) null));
         String classUID = resultSet.getString(ImageTable.CLASS_UID_COLUMN);
         if (classUID != null)
            seriesObject.replaceElement(new DicomElement(DicomTag.TAG_0008_0016, classUID, (DicomCharacterSet[]) null));
         String imageNumber_s = resultSet.getString(ImageTable.IMAGE_NUMBER_COLUMN);
         // A NULL or non-numeric image number leaves this at 1, because Long.parseLong throws
         // NumberFormatException in both cases.
         Long imageNumber = Long.valueOf("1");
         try
         {
            imageNumber = Long.parseLong(imageNumber_s);
         } catch (NumberFormatException e)
         {
         }
         seriesObject.replaceElement(new DicomElement(DicomTag.TAG_0020_0013, imageNumber.longValue()));

         // retrieve the date and time
         java.sql.Date date = resultSet.getDate(ImageTable.IMAGE_DATE_COLUMN);
         Time time = resultSet.getTime(ImageTable.IMAGE_TIME_COLUMN);
         // Without a stored date, no date or time element is set, even if a time is stored. A NULL
         // time adds nothing, so only the date is used.
         if (date != null)
         {
            long dateLong = date.getTime();
            long timeLong = 0;
            if (time != null)
               timeLong = time.getTime() + TimeZone.getDefault().getOffset(time.getTime());
            DicomDateTime.setDateTime(seriesObject,
                    new Date(dateLong + timeLong),
                    DicomTag.TAG_0008_0023,
                    DicomTag.TAG_0008_0033);
         }

         // retrieve the path of the image
         seriesObject.setSource(resultSet.getString(ImageTable.PATH_COLUMN));

         return seriesObject;
      } catch (DCMDecodeException e)
      {
         // Decoding and value errors are rethrown as SQLException with the cause kept, so callers
         // deal with a single exception type.
         throw new SQLException(e.getMessage(), e);
      } catch (DCMValueException e)
      {
         throw new SQLException(e.getMessage(), e);
      } finally
      {
         // Closing the statement also closes its result set, so the second close then has no
         // effect.
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
         if (resultSet != null)
            try
            {
               resultSet.close();
            } catch (Exception e)
            {
            }
      }
   } // getImage()

   /**
    * Gets a list of images corresponding to the specified STUDY, SERIES and IMAGE attributes in the given DICOM dataset.
    *
    * @param connection  the DB connection.
    * @param uidObject   a DCMObject holding UIDs at the study, series, and image levels, to search for.
    * @param monitor     a monitoring worker which can be used to cancel the operation, or null.
    * @param errorStream an optional PrintStream to write error messages to.
    * @return a list whose entries are DCM objects, each of which is an image.
    * @throws SQLException if there was an error querying the database.
    */
   static public List<DCMObject> loadImages(Connection connection,
                                            DCMObject uidObject,
                                            final MonitorWorker monitor,
                                            PrintStream errorStream)
           throws SQLException
   {
      List<Integer> imageKeys = getImageKeys(connection, uidObject, monitor, errorStream);

      List<DCMObject> images = new LinkedList<DCMObject>(); // have a list of images

      for (int imageKey : imageKeys)
      {
         // check if cancelled
         if (monitor != null)
            monitor.checkCancelled();
         // An image whose getImage call throws AbstractDicomException is left out, and the remaining
         // images are still returned.
         try
         {
            images.add(getImage(connection,
                    imageKey,
                    uidObject,
                    monitor,
                    errorStream));
         } catch (AbstractDicomException e3)
         {
            // just don't add this image
         }
      }
      return images;
   } // loadImages()

   /**
    * Gets all images in a particular series.
    *
    * @param connection  the DB connection.
    * @param seriesKey   the seriesKey uniquely identifying the series.
    * @param uidObject   a DCMObject containing UIDs at the series level and above, to uniquely identify the series.
    * @param monitor     a monitoring worker which can be used to cancel the operation, or null.
    * @param errorStream a PrintStream to write error messages to.
    * @return a List of DCMObjects, one for each image.
    * @throws SQLException if an error occurred executing the query.
    */
   static public List<DCMObject> getImagesInSeries(Connection connection,
                                                   Integer seriesKey,
                                                   DCMObject uidObject,
                                                   MonitorWorker monitor,
                                                   PrintStream errorStream)
           throws SQLException
   {
      Statement statement = null;
      ResultSet resultSet = null;
      try
      {
         statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
         // This query does not test DeletedFlag, so images marked deleted are returned too.
         resultSet = statement.executeQuery("SELECT "
                 + ImageTable.KEY_COLUMN
                 + " FROM "
                 + ImageTable.TABLE_NAME
                 + " WHERE "
                 + "SeriesKey"
                 + " = "
                 + seriesKey);

         List<DCMObject> images = new LinkedList<DCMObject>();

         // extract imageKeys from the resulting query
         while (resultSet.next())
         {
            // check if cancelled
            if (monitor != null)
               monitor.checkCancelled();
            Integer imageKey = resultSet.getInt(ImageTable.KEY_COLUMN);
            // Each getImage call runs its own queries on the same connection while this result set
            // is still open and being read.
            try
            {
               images.add(getImage(connection,
                       imageKey,
                       uidObject,
                       monitor,
                       errorStream));
            } catch (AbstractDicomException e3)
            {
               // just don't add this image to the list
            }
         }
         return images;
      } finally
      {
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
         if (resultSet != null)
            try
            {
               resultSet.close();
            } catch (Exception e)
            {
            }
      }
   } // getImagesInSeries()

   /**
    * Counts number of images in a particular series.
    *
    * @param connection the DB connection.
    * @param seriesKey  the seriesKey uniquely identifying the series.
    * @return the number of images in the series.
    * @throws SQLException if an error occurred executing the query.
    */
   static public int countImagesInSeries(Connection connection,
                                         Integer seriesKey)
           throws SQLException
   {
      Statement statement = null;
      ResultSet resultSet = null;
      try
      {
         statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
         // DeletedFlag is not tested, so rows marked deleted are counted. Every matching row is
         // fetched only to be counted.
         resultSet = statement.executeQuery("SELECT "
                 + ImageTable.KEY_COLUMN
                 + " FROM "
                 + ImageTable.TABLE_NAME
                 + " WHERE "
                 + "SeriesKey"
                 + " = "
                 + seriesKey);

         int nImages = 0;

         // count images from the resulting query
         while (resultSet.next())
         {
            nImages++;
         }
         return nImages;
      } finally
      {
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
         if (resultSet != null)
            try
            {
               resultSet.close();
            } catch (Exception e)
            {
            }
      }
   } // countImagesInSeries()

   /**
    * Sets the deleted flag for all images in a series.
    *
    * @param connection  the JDBC connection.
    * @param seriesKey   the series key identifying the series.
    * @param deletedFlag the value to set the deleted flags to.
    * @param errorStream a stream to write messages to, or null.
    * @throws SQLException if there was a problem updating the Image table.
    */
   static void setDeletedFlag(Connection connection,
                              Integer seriesKey,
                              boolean deletedFlag,
                              PrintStream errorStream)
           throws SQLException
   {
      Statement statement = null;
      try
      {
         // update the image table
         statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
         // ModifiedDate is refreshed together with the flag. true writes 1 and false writes 0, the
         // same values the other queries test.
         statement.executeUpdate("UPDATE "
                 + ImageTable.TABLE_NAME
                 + " SET "
                 + "DeletedFlag" + " = " + (deletedFlag ? "1" : "0") + ", "
                 + "ModifiedDate" + " = CURRENT TIMESTAMP"
                 + " WHERE "
                 + "SeriesKey"
                 + " = "
                 + seriesKey);
      } finally
      {
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
      }
   }

   /**
    * Clears the deleted flags for all Images in the database.
    *
    * @param connection the JDBC connection.
    * @throws SQLException if there was a problem updating the Image table.
    */
   public static void clearDeletedFlags(Connection connection)
           throws SQLException
   {
      Statement statement = null;
      try
      {
         // update the table
         statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
         // There is no WHERE clause, so every row is reset, whatever its series.
         statement.executeUpdate("UPDATE "
                 + ImageTable.TABLE_NAME
                 + " SET "
                 + "DeletedFlag" + " = 0, "
                 + "ModifiedDate" + " = CURRENT TIMESTAMP");
      } finally
      {
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
      }
   }

   /**
    * Purges images marked as deleted from the database.
    *
    * @param connection   the JDBC connection.
    * @param deleteImages delete the images from disk if true.
    * @param monitor      a monitoring worker which can be used to cancel the operation, or null.
    * @throws SQLException if there was a problem accessing the database.
    */
   static void purgeDeletedImages(Connection connection,
                                  boolean deleteImages,
                                  MonitorWorker monitor)
           throws SQLException
   {
      Statement statement = null;
      ResultSet resultSet = null;
      try
      {
         statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
                 ResultSet.CONCUR_READ_ONLY);
         // The paths must be read before the DELETE below. That DELETE removes the rows, and
         // because it runs on the same statement, it also closes this result set.
         if (deleteImages)
         {
            // read list of images to be deleted from file system
            resultSet = statement.executeQuery("SELECT "
                    + ImageTable.PATH_COLUMN
                    + " FROM " + ImageTable.TABLE_NAME
                    + " WHERE "
                    + "DeletedFlag" + " = 1");
            while (resultSet.next())
            {
               // If checkCancelled throws, the DELETE is never run. The flagged rows then stay in
               // place and the purge can be run again.
               if (monitor != null)
                  monitor.checkCancelled();
               // The result of File.delete is ignored, so a file that can't be deleted still has
               // its row removed below.
               String path = resultSet.getString(ImageTable.PATH_COLUMN);

               // delete the image
               (new File(path)).delete();
            }
         }
         statement.executeUpdate("DELETE FROM "
                 + ImageTable.TABLE_NAME
                 + " WHERE "
                 + "DeletedFlag" + " = 1");
      } finally
      {
         if (statement != null)
            try
            {
               statement.close();
            } catch (Exception e)
            {
            }
         if (resultSet != null)
            try
            {
               resultSet.close();
            } catch (Exception e)
            {
            }
      }
   }

}

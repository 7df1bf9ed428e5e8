package com.velsavia.dicom.services;

import com.velsavia.dicom.DCMDecodeException;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.DicomCharacterSet;
import com.velsavia.dicom.DicomDataException;
import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.DicomElement;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.Uid;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.image.InvalidImageException;
import com.velsavia.platform.Platform;
import com.velsavia.util.FileUtils;
import com.velsavia.util.InvalidArgumentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

/**
 * The ImageWriterHandler class handles incoming Data Set Objects by writing images to modality-specific
 * directories, which contain patient-specific directories,
 * which contain study-specific directories, which contain series-specific directories,
 * which contain image files.
 * <p>
 * The modality-specific directories are named with the modality name.
 * The patient-specific directories are named with the patient name, followed by the patient ID.
 * The study-specific directories are named with the study ID.
 * The series-specific directories are names with the series number.
 * The image files are named with the image number, followed by the SOP Instance UID.
 * </p><p>
 *  If a database manager object is passed to the {@link #ImageWriterHandler(File, DbManager, PrintStream) constructor},
 *  information about the image receieved will also be saved to the database.
 * </p>
 */
public class ImageWriterHandler extends ObjectHandler
{
   /**
    * Default root directory for storing images.
    */
   File rootDirectory = new File(System.getProperty("user.dir"));

   /**
    * Width of the study number.
    *
    * The study number is prepended with zeros until it is this string width.
    */
   private static final int STUDY_NUMBER_WIDTH = 6;

   /**
    * Width of the series number.
    *
    * The series number is prepended with zeros until it is this string width.
    */
   private static final int SERIES_NUMBER_WIDTH = 6;

   /**
    * Width of the image number.
    *
    * The image number is prepended with zeros until it is this string width.
    */
   private static final int IMAGE_NUMBER_WIDTH = 6;

   /**
    * Handle to the database, if available.
    */
   final DbManager database;

   /**
    * Passes a null owner to the base class, so this handler is not bound to the owner of one request.
    * The given root directory replaces the working-directory default. A null database skips the
    * database step, and a null log stream skips the log lines.
    */
   public ImageWriterHandler(final File rootDirectory,
                             final DbManager database,
                             final PrintStream logStream)
   {
      super((RequestOwner)null, logStream);
      this.rootDirectory = rootDirectory;
      this.database = database;
   }

   /**
    * Handles incoming DICOM data set.
    * <p>
    * This class creates modality-specific directories, which contain patient-specific directories,
    * which contain study-specific directories, which contain series-specific directories which contain the acquired images.
    * The modality-specific directory is named with the image modality.
    * The patient-specific directories are named with the patient name, followed by the patient ID.
    * The study-specific directories are named with the study ID.
    * The series-specific directories are names with the series number.
    * The acquired images are saved as the zero-padded image number, followed by the SOP Instance UID.
    *
    * </p>
    *
    * @param command        the command for this request.
    * @param objectBytes    the data set for this request.
    * @param transferSyntax the transfer syntax of the presentation context of the exchange.
    * @throws DicomDataException if there was a problem creating the DCMObject from the incoming bytes, or
    *                            a problem storing it.
    * @throws IOException        if there was a problem writing the data to disk.
    */
   @Override
   public synchronized void handleDataObject(final DCMObject command,
                                             final ByteArrayOutputStream objectBytes,
                                             final Uid transferSyntax)
           throws DicomDataException, IOException
   {
      // The method is synchronized, so two data sets handled by the same instance cannot
      // interleave in the exists-then-create steps for a shared directory.
      if (DicomDebug.upperLayerDebug)
         DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject()" +
                 ": handling " + objectBytes.size() + " bytes of image data" +
                 " with transfer syntax " + transferSyntax.getDescription() + ".");

      // The data set is parsed before the command is checked. Bytes that cannot be parsed
      // therefore fail first, even when the command would also be rejected.
      DCMObject dataSet = ObjectHandler.createDataObject(command, objectBytes, transferSyntax);

      DicomElement dataSetTypeElement;

      // check what sort of data set we have; also check the presence of the affected SOP Class UID field
      try
      {
         // A missing Data Set Type element is an error. An element with no value passes. Of the
         // values, only 257 is rejected.
         dataSetTypeElement = command.lookupElement(DicomTag.TAG_0000_0800);
         if (dataSetTypeElement == null) // data set type element not present
         {
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "data set type not present in Command.");
            throw new DicomDataException("data set type not present in Command");
         }
         Long dataSetType = dataSetTypeElement.getLong();
         if (dataSetType != null) // there is a value
         {
            // 257 marks an absent data set
            if (dataSetType.intValue() == 257)
               throw new DicomDataException("image data set not present in GET response");
         }
      }
      catch (DCMDecodeException e)
      {
         // A value that cannot be decoded as an integer is reported as DicomDataException, like
         // the other command faults here.
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "data set type does not have an integer value");
         throw new DicomDataException("data set type not have expected integer value");
      }
      Uid affectedSopClassUid = null;
      try
      {
         // The Affected SOP Class UID must be present and decodable, because it chooses the
         // modality directory below.
         DicomElement affectedSopClassElement = command.lookupElement(DicomTag.TAG_0000_0002);
         if (affectedSopClassElement == null) // Affected SOP Class UID element not present
         {
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "Affected SOP Class UID not present in Command.");
            throw new DicomDataException("Affected SOP Class UID field not present in Command");
         }
         affectedSopClassUid = affectedSopClassElement.getUid();
         if (affectedSopClassUid == null)
         {
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "null Affected SOP Class UID.");
            throw new DicomDataException("null Affected SOP Class UID");
         }
      }
      catch (DCMDecodeException e)
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "Affected SOP Class UID does not have Uid value");
         throw new DicomDataException("Affected SOP Class UID does not have Uid value");
      }

      // get the modality from the abtract syntax

      Modality modality = Modality.OTHER; // default
      // Only a UID for which isPrivateStorage() is true is looked up for a modality. Any other UID,
      // and any UID that Modality.forUid does not know, keeps Modality.OTHER, so the image is still
      // written.
      if (affectedSopClassUid.isPrivateStorage())
      {
         try
         {
            modality = Modality.forUid(affectedSopClassUid);
         }
         catch (InvalidArgumentException e)
         {
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "WARNING: could not get modality from " +
                       affectedSopClassUid + ".");
         }
      }
      else
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "WARNING: abstract syntax " + affectedSopClassUid +
                    " is not a Storage SOP Class UID.");
      }

      // create modality-specific directory, if necessary:
      File modalityDir = new File(this.rootDirectory, modality.toString());
      // Creation is tried only when the path is missing. A path that already exists as a file is
      // caught by the checks that follow.
      if (!modalityDir.exists())
      {
         try
         {
            Platform.createDirectory(modalityDir.toPath());
            if (this.logStream != null)
            {
               synchronized (this.logStream)
               {
                  this.logStream.println("Created modality-specific directory " +
                          modalityDir.toString() + ".");
               }
            }
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "created modality-specific directory " + modalityDir.toString());
         }
         catch (Exception e)
         {
            if (this.logStream != null)
            {
               synchronized (this.logStream)
               {
                  this.logStream.println("Could not create modality-specific directory " +
                          modalityDir.toString() + ".");
               }
            }
            // Any failure to create the directory, of whatever type, is reported as
            // DicomDataException.
            throw new DicomDataException(this.getClass().getSimpleName()
                    + ": could not create directory " +
                    modalityDir.toString());
         }
      }

      // These checks run whether or not the directory was just created. A pre-existing file, or a
      // read-only directory with the modality name, is rejected here instead of at write time.
      if (!modalityDir.exists())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", this.getClass().getSimpleName()
                    + ": could not create directory " + modalityDir.toString());
         throw new DicomDataException(this.getClass().getSimpleName()
                 + ": could not create directory " + modalityDir.toString());
      }
      else if (!modalityDir.isDirectory())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", this.getClass().getSimpleName() + ": modality directory " +
                    modalityDir.toString() +
                    " exists but is not a directory");
         throw new DicomDataException(this.getClass().getSimpleName() + ": modality directory " +
                 modalityDir.toString() +
                 " exists but is not a directory");
      }
      else if (!modalityDir.canWrite())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", this.getClass().getSimpleName()
                    + ": cannot write to modality-specific directory " + modalityDir.toString());
         throw new DicomDataException(this.getClass().getSimpleName()
                 + ": cannot write to modality-specific directory" + modalityDir.toString());
      }

      // get the patient name and ID:
      final DicomCharacterSet[] charSets = dataSet.getCharsets();
      DicomElement patientNameElement = dataSet.lookupElement(DicomTag.TAG_0010_0010);
      DicomElement patientIDElement = dataSet.lookupElement(DicomTag.TAG_0010_0020);
      // A missing or blank name or ID falls back to a fixed placeholder. Images lacking both all
      // land in one UNKNOWN_PATIENT_NAME_UNKNOWN_PATIENT_ID directory.
      String patientName = "UNKNOWN_PATIENT_NAME";
      if (patientNameElement != null)
      {
         if (patientNameElement.formatValue(charSets).trim().length() > 0)
            patientName = patientNameElement.formatValue(charSets).trim();
      }
      String patientID = "UNKNOWN_PATIENT_ID";
      if (patientIDElement != null)
      {
         if (patientIDElement.formatValue(charSets).trim().length() > 0)
            patientID = patientIDElement.formatValue(charSets).trim();
      }

      // create directory name for the patient if necessary:
      File patientDir = new File(modalityDir, FileUtils.cleanFileName(patientName +
              "_" + patientID));
      // Name and ID are joined with an underscore before FileUtils.cleanFileName is applied. For
      // example, name SMITH and ID 123 give SMITH_123. Two data sets with the same name and ID
      // share one directory.
      if (!patientDir.exists())
      {
         try
         {
            Platform.createDirectory(patientDir.toPath());
            if (this.logStream != null)
            {
               synchronized (this.logStream)
               {
                  this.logStream.println("Created patient directory " +
                          patientDir.toString() + ".");
               }
            }
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV",
                       "created  patient-specific directory " + patientDir.toString());
         }
         catch (Exception e)
         {
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): could not create directory " +
                       patientDir.toString());
            throw new DicomDataException("ImageWriterHandler.handleDataObject(): could not create directory " +
                    patientDir.toString());
         }
      }
      // Each check throws, so their order only decides which message is reported.
      if (!patientDir.isDirectory())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject() patient directory " +
                    patientDir.toString() +
                    " exists and is not a directory");
         throw new DicomDataException("ImageWriterHandler.handleDataObject(): patient directory " +
                 patientDir.toString() +
                 " exists and is not a directory");
      }
      if (!patientDir.canWrite())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): cannot write to patient-specific directory" +
                    patientDir.toString());
         throw new DicomDataException("ImageWriterHandler.handleDataObject(): cannot write to patient-specific directory" +
                 patientDir.toString());
      }

      // get the study number:
      DicomElement studyNumberElement = dataSet.lookupElement(DicomTag.TAG_0020_0010);
      // A Study ID of 42 gives Study_000042. An ID already six or more characters long is kept
      // whole, so 1234567 gives Study_1234567. A missing or blank ID gives UNKNOWN_STUDY with no
      // prefix.
      String studyName = "UNKNOWN_STUDY";
      if (studyNumberElement != null)
      {
         if (studyNumberElement.formatValue(charSets).trim().length() != 0)
         {
            String studyNumber = studyNumberElement.formatValue(charSets).trim();

            //  add leading zeros to make string at least STUDY_NUMBER_WIDTH characters:
            while (studyNumber.length() < STUDY_NUMBER_WIDTH)
            {
               studyNumber = "0" + studyNumber;
            }
            studyName = "Study_" + studyNumber;
         }
      }

      // create directory name for the study if necessary:
      File studyDir = new File(patientDir, FileUtils.cleanFileName(studyName));
      // Same create-then-verify sequence as for the patient directory, one level further down.
      if (!studyDir.exists())
      {
         try
         {
            Platform.createDirectory(studyDir.toPath());
            if (this.logStream != null)
            {
               synchronized (this.logStream)
               {
                  this.logStream.println("Created study directory " +
                          studyDir.toString() + ".");
               }
            }
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "created study directory " + studyDir.toString());
         }
         catch (Exception e)
         {
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): could not create directory " +
                       studyDir.toString());
            throw new DicomDataException("ImageWriterHandler.handleDataObject(): could not create directory " +
                    studyDir.toString());
         }
      }
      if (!studyDir.isDirectory())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): study directory " +
                    studyDir.toString() +
                    " exists and is not a directory");
         throw new DicomDataException("ImageWriterHandler.handleDataObject(): study directory " + studyDir.toString() +
                 " exists and is not a directory");
      }
      if (!studyDir.canWrite())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): cannot write to study directory" +
                    studyDir.toString());
         throw new DicomDataException("ImageWriterHandler.handleDataObject(): cannot write to study directory " +
                 studyDir.toString());
      }

      // get the series number:
      DicomElement seriesNumberElement = dataSet.lookupElement(DicomTag.TAG_0020_0011);
      // A Series Number of 7 gives Series_000007. A missing or blank value gives UNKNOWN_SERIES.
      String seriesName = "UNKNOWN_SERIES";
      if (seriesNumberElement != null)
         if (seriesNumberElement.formatValue(charSets).trim().length() != 0)
         {
            String seriesNumber = seriesNumberElement.formatValue(charSets).trim();

            // pad with leading zeros to at least SERIES_NUMBER_WIDTH characters:
            while (seriesNumber.length() < SERIES_NUMBER_WIDTH)
            {
               seriesNumber = "0" + seriesNumber;
            }
            seriesName = "Series_" + seriesNumber;
         }

      // create series directory if necessary:
      File seriesDir = new File(studyDir, FileUtils.cleanFileName(seriesName));
      if (!seriesDir.exists())
      {
         try
         {
            Platform.createDirectory(seriesDir.toPath());
            if (this.logStream != null)
            {
               synchronized (this.logStream)
               {
                  this.logStream.println("Created series directory " +
                          seriesDir.toString() + ".");
               }
            }
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "created series directory " + seriesDir.toString());
         }
         catch (Exception e)
         {
            if (DicomDebug.upperLayerDebug)
               DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): could not create directory " +
                       seriesDir.toString());
            throw new DicomDataException("ImageWriterHandler.handleDataObject(): could not create directory " +
                    seriesDir.toString());
         }
      }
      if (!seriesDir.isDirectory())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): series directory " +
                    seriesDir.toString() +
                    " exists and is not a directory");
         throw new DicomDataException("ImageWriterHandler.handleDataObject(): series directory " + seriesDir.toString() +
                 " exists and is not a directory");
      }
      if (!seriesDir.canWrite())
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): cannot write to series directory" +
                    seriesDir.toString());
         throw new DicomDataException("ImageWriterHandler.handleDataObject(): cannot write to series directory " + seriesDir.toString());
      }

      // get the image number:
      DicomElement imageNumberElement = dataSet.lookupElement(DicomTag.TAG_0020_0013);
      // An image number of 12 becomes 000012. A missing or blank value keeps UNKNOWN_IMAGE_NUMBER.
      // No prefix is added, because this forms the start of the file name.
      String imageNumber = "UNKNOWN_IMAGE_NUMBER";
      if (imageNumberElement != null)
      {
         String imageNumberText = imageNumberElement.formatValue(charSets).trim();
         if (imageNumberText != null)
            if (imageNumberText.length() != 0) // there is a non-zero length value
            {
               imageNumber = imageNumberText;

               // add leading zeros to get to IMAGE_NUMBER_WIDTH digits:
               while (imageNumber.length() < IMAGE_NUMBER_WIDTH)
               {
                  imageNumber = "0" + imageNumber;
               }
            }
      }

      // get the affected Instance UID (to serve as the filename):
      final DicomElement affectedInstanceElement = command.lookupElement(DicomTag.TAG_0000_1000);
      // The SOP Instance UID comes from the command, not the data set, and it must be present.
      // Without it no file name can be built, and the method throws with the directories above
      // already created.
      Uid affectedInstanceUid = null;
      if (affectedInstanceElement != null)
      {
         try
         {
            affectedInstanceUid = affectedInstanceElement.getUid();
            if (affectedInstanceUid == null)
            {
               if (DicomDebug.upperLayerDebug)
                  DicomDebug.printDebug("SRV", "null Affected Instance UID");
               throw new DicomDataException("null Affected Instance UID");
            }
         }
         catch (DCMDecodeException e)
         {
            throw new DicomDataException("in ImageWriterHandler.handleDataObject(): " + e.getMessage());
         }
      }
      else
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "couldn't find affected Affected Instance UID");
         throw new DicomDataException("in ImageWriterHandler.handleDataObject(): couldn't find Affected Instance UID in Store Request");
      }

      // finally create filename and write the dataSet to the file:
      File fullPath = new File(seriesDir, FileUtils.cleanFileName(imageNumber) + "_" + affectedInstanceUid.toString());
      // pathName starts as the canonical path but is replaced by the path that write returns. That
      // returned path is the one logged and handed to the database. An IOException from
      // getCanonicalPath is outside the try below and reaches the caller unchanged.
      String pathName = fullPath.getCanonicalPath();

      try
      {
         pathName = dataSet.write(fullPath.toString(), transferSyntax);
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "created image file " + pathName);
         if (this.logStream != null)
         {
            synchronized (this.logStream)
            {
               this.logStream.println("Created image file " + pathName + ".");
            }
         }

         // Reached only after a successful write. Closing a ByteArrayOutputStream does not discard
         // its contents.
         objectBytes.close();

         // The database entry is made only after the file exists. A database failure leaves the
         // written file on disk and is reported as DicomDataException.
         if (this.database != null)
         {
            try
            {
               this.database.storeFile(dataSet, new File(pathName), logStream);
            }
            catch (SQLException e)
            {
               if (DicomDebug.upperLayerDebug)
                  DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): " +
                          "saving to database gave error: " + e.getMessage());
               throw new DicomDataException("could not save to database: " + e.getMessage());
            }
         }
      }
      catch (InvalidImageException e)
      {
         // Write failures of either kind reach the caller as DicomDataException, not as
         // IOException.
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): " +
                    "saving image gave error: " + e.getMessage());
         throw new DicomDataException("could not save image: " + e.getMessage());
      }
      catch (IOException e)
      {
         if (DicomDebug.upperLayerDebug)
            DicomDebug.printDebug("SRV", "ImageWriterHandler.handleDataObject(): " +
                    "saving image gave error: " + e.getMessage());
         throw new DicomDataException("could not save image: " + e.getMessage());
      }
   }

}

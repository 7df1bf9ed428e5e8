package com.velsavia.dicomdir;

import com.velsavia.apps.diffusion.GradientSpec;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DCMObject;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.Uid;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.PixelOp;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A multi-slice image compiled from a set of imported images.
 */
public class ImportedImage
    implements ReadableImage, InfoStorer, Cloneable
{
   /**
    * Tolerance in mm applied per component when comparing slice positions and spacing vectors.
    */
   private static final float POSITION_TOLERANCE = 0.2F;

   /**
    * Used in place of the line separator when a description is built as HTML.
    */
   private static final String HTMLbreak = "<BR>";

   /**
    * The contained images, sorted into increasing slice location order.
    */
   private ImageInfo[] importableImages;

   /**
    * The stored pixel data type.
    */
   private final PixelDataType storedDataType;

   /**
    * The pixel array (if we hold it in memory).
    */
   private PixArray pixelArray;

   /**
    * The 'presentation' dimensions of this image.
    */
   private final int[] dims;

   /**
    * The number of dimensions.
    */
   private int numDimensions;

   /**
    * The title of the image, built from the patient name, patient ID, series number and pulse sequence.
    */
   private String title;

   /**
    * The image width pixel size in mm, or null if not known.
    */
   private Float pixelXSize = null;

   /**
    * The image height pixel size in mm, or null if not known.
    */
   private Float pixelYSize = null;

   /**
    * The image depth pixel size in mm, or null if not known.
    */
   private Float pixelZSize = null;

   /**
    * Time between successive frames in seconds, or null if not known.
    */
   private Float timeBetweenFrames = null;

   /**
    * The slice thickness in mm, or null if not known.
    */
   private Float sliceThickness = null;

   /**
    * The frame of reference UID, or null if not known.
    */
   private Uid frameOfReferenceUID;

   /**
    * The ImagePositionPatient of the first slice, if the slices are parallel and evenly spaced,
    * or if there is a single slice only in this image; otherwise null.
    */
   protected Point3f imagePosition;

   /**
    * The ImageOrientationPatient of this image, if all the contained slices have this same value.
    */
   protected Vector3f[] imageOrientation;

   /**
    * The ImagePositionPatient of each slice in this image; entries are null where the position is unknown.
    */
   protected Point3f[] slicePositions;

   /**
    * The ImageOrientationPatient of each slice in this image,
    * or null once all the slices have been found to have the same orientation.
    */
   protected Vector3f[][] sliceOrientations;

   /**
    * The patient name, or null if not known.
    */
   private String patientName;

   /**
    * The patient ID, or null if not known.
    */
   private String patientID;

   /**
    * The patient date of birth, or null if not known.
    */
   private Date patientDoB;

   /**
    * The patient sex, or null if not known.
    */
   private PatientSex patientSex;

   /**
    * The study ID, or null if not known.
    */
   private String studyID;

   /**
    * The scan date.
    */
   private Date scanDate;

   /**
    * The Patient Position, or null if not known.
    */
   private PatientPosition patientPosition;

   /**
    * The most-like-plane-scanned enum.
    */
   private MostLikePlane mostLikePlane;

   /**
    * Flip angle in degrees, or null if not known.
    */
   private Float flipAngle = null;

   /**
    * The scan TR value which is a constant for all slices or null if there is no such unique value available.
    */
   private Float scanTR;

   /**
    * The scan TI value which is a constant for all slices or null if there is no such unique value available.
    */
   private Float scanTI;

   /**
    * The echo train length which is a constant for all slices,
    * or null if there is no such unique value available.
    */
   private Integer echoTrainLength;

   /**
    * The rescale units.
    */
   private RescaleUnits rescaleUnits;

   /**
    * The modality.
    */
   private Modality modality;

   /**
    * The body part.
    */
   private BodyPart bodyPart;

   /**
    * The laterality.
    */
   private Laterality laterality;

   /**
    * The scan TE value which is a constant for all slices or null if there is no such unique value available.
    */
   private Float scanTE = null;

   /**
    * If <code>scanTE</code> is null, this will be an array of TE values, one per slice.
    * For any slices that a TE value could not be determined for, the entry will be null.
    */
   private Float[] sliceScanTEs = null;

   /**
    * The saturation pulse frequency offset in PPM which is a constant for all slices,
    * or null if there is no such unique value available.
    */
   private Float saturationFreqOffsetPPM = null;

   /**
    * If <code>saturationFreqOffsetPPM</code> is null, this will be an array of saturation pulse frequency offset
    * values, one per slice.
    * For any slices that an offset value could not be determined for, the entry will be null.
    */
   private Float[] sliceSaturationFreqOffsetsPPM = null;

   /**
    * The temporal positions for each slice.
    */
   private Integer[] sliceTemporalPositions;

   /**
    * The diffusion b-values for each slice.
    */
   private Float[] sliceDWbValues = null;

   /**
    * The diffusion gradient vectors for each slice.
    */
   private Vector3f[] sliceDWGradientVectors = null;

   /**
    * The diffusion B-matrices for each slice.
    */
   private float[][] sliceDWBMatrices = null;

   /**
    * The trigger delays in ms for each slice.
    */
   private Float[] sliceTriggerDelaysMS = null;

   /**
    * The pulse sequence, or null if not known.
    */
   private String pulseSequence;

   /**
    * The scanning sequence.
    */
   private ScanningSequence scanningSequence;

   /**
    * The sequence variant.
    */
   private SequenceVariant sequenceVariant;

   /**
    * The series number.
    */
   private Integer seriesNumber;

   /**
    * The series description, or null if not known.
    */
   private String seriesDescription;

   /**
    * The native colour mapping, or null.
    */
   private ColourMapping nativeColourMapping = null;

   /**
    * A list of the information common to all the ImportableImages contained in this image.
    */
   private InfoList infoList;

   /**
    * The position, orientation, and other per-slice information for each slice in this image.
    */
   private final InfoList[] sliceInfoLists;

   /**
    * The position, orientation, and other per-frame information for each frame in this image.
    */
   private final InfoList[] frameInfoLists;

   /**
    * If the images contained are DICOM images, it holds the DICOM attributes common to them,
    * else it is null.
    */
   public DCMObject dicomObject;

   /**
    * Whether the image has been closed by the {@link #close()} method.
    */
   private boolean closed = false;

   /**
    * The regions of interest from the first contained image, or null if they could not be read.
    */
   private final List<ROI> regionsOfInterest;

   /**
    * A suggested filename, if we can derive one.
    */
   private String suggestedFileName = null;

   /**
    * Load a list of filenames into one or more ImportedImages.
    * Will not perform image pixel reads so will not load all image data.
    *
    * @param filenames  a list of filenames representing images.
    * @param splitMethod split method for multiple time point DICOM images.
    * @param anonymise  true if we are to hide all patient identifying information in this image.
    * @param worker     the worker for this asynchronous call, or null if not running asynchronously.
    * @return a list of images, maybe an empty list.
    * @throws FileNotFoundException    if there is no file to read.
    * @throws ImageConversionException if we cannot load any of the files.
    */
   public static List<ImportedImage> loadFromPaths(final String[] filenames,
                                                   final TimePointSplit splitMethod,
                                                   final boolean anonymise,
                                                   final MonitorWorker worker)
           throws ImageConversionException, FileNotFoundException
   {
      final int nFiles = filenames.length;
      final File[] files = new File[nFiles];
      for (int i = 0; i < nFiles; i++)
         files[i] = new File(filenames[i]);
      // Each path becomes a File unchanged, with no check that it exists. An empty array gives an
      // empty list.
      return loadFromFiles(files, 
                           splitMethod,
                           anonymise, 
                           worker); // load the images
   }

   /**
    * Load a list of files into one or more ImportedImages.
    * Will not perform image pixel reads so will not load all image data.
    *
    * @param files   an array of files representing images.
    * @param splitMethod split method for multiple time point DICOM images.
    * @param anonymise true if we are to hide all patient identifying information in this image.
    * @param worker    the worker for this asynchronous call, or null if not running asynchronously.
    * @return a list of images, maybe an empty list.
    * @throws FileNotFoundException    if no file names are available.
    * @throws ImageConversionException if we cannot load any of the files.
    */
   public static List<ImportedImage> loadFromFiles(final File[] files,
                                                   final TimePointSplit splitMethod,
                                                   final boolean anonymise,
                                                   final MonitorWorker worker)
           throws ImageConversionException, FileNotFoundException
   {
      final int nFiles = files.length;

      final ImageInfo[] importedImages = new ImageInfo[nFiles];
      try
      {
         for (int f = 0; f < nFiles; f++)
         {
            // Only headers are read here (pixel loading is off). One unreadable file aborts the
            // whole load, and no partial list is returned.
            importedImages[f] = ImageImporter.readImage(files[f],
                                                        worker,
                                                        false); // don't load the pixel data yet
            // Cancellation is checked between files, so a long import can stop after the current
            // file.
            if (worker != null)
               worker.checkCancelled();
         } // for ...
      }
      catch (InvalidImageException ex)
      {
         throw new ImageConversionException(ex.getMessage(), ex);
      }

      List<ImageInfo> importedImageList = new LinkedList<>();
      // Copied into a mutable list because groupIntoImages removes entries from its input.
      for (int f = 0; f < nFiles; f++)
         importedImageList.add(importedImages[f]);
      return ImportedImage.groupIntoImages(importedImageList,
                                           splitMethod,
                                           anonymise,
                                           worker);  // make into a list of images
   }

   /**
    * Group a list of ImageInfos into a list of one or more ImportedImages.
    *
    * @param importedImages the Importable Images obtained from an import.
    * @param splitMethod    split method for multiple time point DICOM images.
    * @param anonymise      true if we are to hide all patient identifying information in this image.
    * @param worker         a worker to handle progress etc., may be null
    * @return a list of ImportedImages, maybe empty.
    * @throws ImageConversionException if we cannot load any of the files, or if any of them are corrupt.
    */
   public static List<ImportedImage> groupIntoImages(final List<ImageInfo> importedImages,
                                                     final TimePointSplit splitMethod,
                                                     final boolean anonymise,
                                                     final MonitorWorker worker)
           throws ImageConversionException
   {
      List<ImportedImage> importedImageList = new LinkedList<>();
      // A null or empty list gives an empty result, and no exception is thrown.
      if ((importedImages != null) && (importedImages.size() > 0))
      {
         // we are going to compile a list of images which have matching data type and dimensions
         List<ImageInfo> compatibleImportedImageList = new LinkedList<>();

         try
         {

            // the first image sets the characteristics to match
            PixelDataType storedDataType =
                    importedImages.get(0).getPresentationPixelDataType();
            int nCols = importedImages.get(0).getNCols();
            int nRows = importedImages.get(0).getNRows();
            float pixelXSize = 1f;
            try
            {
               pixelXSize = importedImages.get(0).getPixelXSize();
            }
            catch (ParameterNotSetException ex)
            {
               // leave pixelXSize at default 1;
            }
            float pixelYSize = 1f;
            try
            {
               pixelYSize = importedImages.get(0).getPixelYSize();
            }
            catch (ParameterNotSetException ex)
            {
               // leave pixelYSize at default 1;
            }
            String patientName = importedImages.get(0).getPatientName();
            String patientID = importedImages.get(0).getPatientID();
            Date patientDoB = importedImages.get(0).getPatientDoB();
            PatientSex patientSex = importedImages.get(0).getPatientSex();
            String studyID = importedImages.get(0).getStudyID();

            // take the first image into the list
            compatibleImportedImageList.add(importedImages.get(0));
            // This consumes the caller's list: matched images are removed from it, and whatever is
            // left is passed to the recursive call. Every call removes at least this first
            // element, so the recursion always ends, with one level per group formed.
            importedImages.remove(0);

            // find compatible images from the rest of the list and remove them
            final int nImagesToComplete = importedImages.size();
            // Walk the remaining list backwards so that remove(i) only shifts entries that have
            // already been visited. Going forwards would skip the element after each removal.
            for (int i = nImagesToComplete - 1; i >= 0; i--)
            {
               // get this dimensions etc. for this image
               float thisPixelXSize = 1f;
               try
               {
                  thisPixelXSize = importedImages.get(i).getPixelXSize();
               }
               catch (ParameterNotSetException ex)
               {
                  // leave thisPixelXSize at default 1;
               }
               float thisPixelYSize = 1f;
               try
               {
                  thisPixelYSize = importedImages.get(i).getPixelYSize();
               }
               catch (ParameterNotSetException ex)
               {
                  // leave thisPixelYSize at default 1;
               }
               String thisPatientName = importedImages.get(i).getPatientName();
               String thisPatientID = importedImages.get(i).getPatientID();
               Date thisPatientDoB = importedImages.get(i).getPatientDoB();
               PatientSex thisPatientSex = importedImages.get(i).getPatientSex();
               String thisStudyID = importedImages.get(i).getStudyID();

               // An image joins the group only if it matches the first image on data type,
               // columns, rows, pixel width and height (within 0.0001 mm), and on patient name,
               // ID, date of birth, sex and study ID. For these fields two nulls count as equal,
               // but a null never equals a value. A pixel size that is not set is compared as 1
               // mm, so it matches an image whose size really is 1 mm.
               if ((importedImages.get(i).getPresentationPixelDataType() == storedDataType) &&
                   (importedImages.get(i).getNCols() == nCols) &&
                   (importedImages.get(i).getNRows() == nRows) &&
                   (Math.abs(thisPixelXSize - pixelXSize) < 0.0001) &&
                   (Math.abs(thisPixelYSize - pixelYSize) < 0.0001) &&
                   ((thisPatientName == null && patientName == null) ||
                    (thisPatientName != null && patientName != null && thisPatientName.equals(patientName))) &&
                   ((thisPatientID == null && patientID == null) ||
                    (thisPatientID != null && patientID != null && thisPatientID.equals(patientID))) &&
                   ((thisPatientDoB == null && patientDoB == null) ||
                    (thisPatientDoB != null && patientDoB != null && thisPatientDoB.equals(patientDoB))) &&
                   ((thisPatientSex == null && patientSex == null) ||
                    (thisPatientSex != null && patientSex != null && thisPatientSex.equals(patientSex))) &&
                   ((thisStudyID == null && studyID == null) ||
                    (thisStudyID != null && studyID != null && thisStudyID.equals(studyID))))
               {
                  compatibleImportedImageList.add(importedImages.get(i));
                  importedImages.remove(i);
                  if (worker != null)
                     worker.checkCancelled();
               }
            } // for all the remaining images to do ...
         }
         catch (InvalidImageException ex)
         {
            throw new ImageConversionException("could not create image: " + ex.getMessage());
         }
         importedImageList.add(new ImportedImage(compatibleImportedImageList, splitMethod, anonymise, worker));
         // Images that did not match this group become the input for the next group. Each
         // resulting ImportedImage therefore holds one patient, study, data type, matrix size and
         // pixel size.
         importedImageList.addAll(groupIntoImages(importedImages, splitMethod, anonymise, worker));
      }
      return importedImageList;


   }

   /**
    * Create an ImportedImage object out of a list of ImportableImages.
    *
    * @param importableImages the ImportableImages to be compiled.
    * @param splitMethod      split method for multiple time point DICOM images.
    * @param anonymise        true if we are to hide all patient identifying information in this image.
    * @param worker           a worker to handle progress etc., may be null
    * @throws ImageConversionException if we cannot compile the images.
    */
   protected ImportedImage(final List<ImageInfo> importableImages,
                           final TimePointSplit splitMethod,
                           final boolean anonymise,
                           final MonitorWorker worker)
           throws ImageConversionException
   {
      int nTotalImagedSlices;
      int nCols;
      int nRows;

      // initialise the list of importable images
      this.importableImages = new ImageInfo[importableImages.size()];

      for (int img = 0; img < this.importableImages.length; img++)
         this.importableImages[img] = importableImages.get(img);

      // sort the list into increasing slice location order
      // we will use the infos from the first slice of the sorted list for useful information.
      Arrays.sort(this.importableImages, new SliceOrderComparator());

      // set the data type
      try
      {
         this.storedDataType = this.importableImages[0].getPresentationPixelDataType();
      }
      catch (InvalidImageException ex)
      {
         throw new ImageConversionException("unknown data type: " + ex.getMessage());
      }

      // set the image dimensions
      try
      {
         nCols = this.importableImages[0].getNCols();
      }
      catch (InvalidImageException ex)
      {
         throw new ImageConversionException("unknown number or columns");
      }
      try
      {
         nRows = this.importableImages[0].getNRows();
      }
      catch (InvalidImageException ex)
      {
         throw new ImageConversionException("unknown number or rows");
      }

      // get the other parameters
      try
      {
         this.pixelXSize = this.importableImages[0].getPixelXSize();
      }
      catch (ParameterNotSetException e)
      {
         // leave as default
      }
      try
      {
         this.pixelYSize = this.importableImages[0].getPixelYSize();
      }
      catch (ParameterNotSetException e)
      {
         // leave as default
      }
      try
      {
         this.pixelZSize = this.importableImages[0].getPixelZSize();
      }
      catch (ParameterNotSetException e)
      {
         // leave as default
      }
      this.sliceThickness = this.importableImages[0].getSliceThickness();
      // The patient name is replaced and the patient ID, birth date and sex are withheld, and the
      // consistency checks below are skipped for values that have been replaced or withheld.
      if (anonymise)
         this.patientName = "Anonymous";
      else
         this.patientName = this.importableImages[0].getPatientName();
      this.patientID = anonymise ? null : this.importableImages[0].getPatientID();
      this.patientDoB = anonymise ? null : this.importableImages[0].getPatientDoB();
      this.patientSex = anonymise ? null : this.importableImages[0].getPatientSex();
      this.studyID = this.importableImages[0].getStudyID();
      this.scanDate = this.importableImages[0].getSeriesDateTime();
      this.patientPosition = this.importableImages[0].getPatientPosition();
      // Modality is never null after this, and rescale units default to US.
      this.modality = this.importableImages[0].getModality() == null ? Modality.OTHER : this.importableImages[0].getModality();
      this.bodyPart = this.importableImages[0].getBodyPart();
      this.laterality = this.importableImages[0].getLaterality();
      this.pulseSequence = this.importableImages[0].getPulseSequence();
      this.scanningSequence = this.importableImages[0].getScanningSequence();
      this.sequenceVariant = this.importableImages[0].getSequenceVariant();
      this.seriesNumber = this.importableImages[0].getSeriesNumber();
      this.seriesDescription = this.importableImages[0].getSeriesDescription();
      // Per-slice values from the first slice act as seeds. The loops below clear them when any
      // other slice differs.
      this.flipAngle = this.importableImages[0].getFlipAngle(0);
      this.scanTR = this.importableImages[0].getScanTR();
      this.scanTI = this.importableImages[0].getScanTI();
      this.scanTE = this.importableImages[0].getScanTE(0);
      this.saturationFreqOffsetPPM = this.importableImages[0].getSaturationFreqOffsetPPM(0);
      this.echoTrainLength = this.importableImages[0].getEchoTrainLength();
      this.rescaleUnits = this.importableImages[0].getRescaleUnits() == null ? RescaleUnits.US : this.importableImages[0].getRescaleUnits();
      this.nativeColourMapping = this.importableImages[0].getNativeColourMapping();

      try
      {
         nTotalImagedSlices = this.importableImages[0].getNSlices() * this.importableImages[0].getNFrames();
      }
      catch (InvalidImageException ex)
      {
         throw new ImageConversionException("unknown number of slices");
      }
      // check each extra Importable Image to make sure they match on all the characteristics
      int numImportedImages = this.importableImages.length;
      for (int j = 1; j < numImportedImages; j++)
      {
         if (worker != null)
            worker.checkCancelled();
         try
         {
            // The constructor checks these itself and does not rely on groupIntoImages having
            // matched them. A mismatch here aborts construction instead of starting a new group.
            if (this.storedDataType !=
                this.importableImages[j].getPresentationPixelDataType())
               throw new ImageConversionException("mixed data types in Importable Images");
         }
         catch (InvalidImageException ex)
         {
            throw new ImageConversionException("unknown data type: " + ex.getMessage());
         }
         try
         {
            if (nCols !=
                this.importableImages[j].getNCols())
               throw new ImageConversionException("mixed numbers of columns in Importable Images");
         }
         catch (InvalidImageException ex)
         {
            throw new ImageConversionException("unknown number of columns in Importable Images");
         }
         try
         {
            if (nRows !=
                this.importableImages[j].getNRows())
               throw new ImageConversionException("mixed numbers of rows in Importable Images");
         }
         catch (InvalidImageException ex)
         {
            throw new ImageConversionException("unknown number of rows in Importable Images");
         }
         // Once the first image has a pixel size, any later image with an unset size is rejected
         // as mixed. If the first has none, no check is made.
         if (this.pixelXSize != null)
            try
            {
               if (Math.abs(this.pixelXSize - this.importableImages[j].getPixelXSize()) > 0.0001)
                  throw new ImageConversionException("mixed pixel widths (" + this.pixelXSize + " mm and " +
                                                     this.importableImages[j].getPixelXSize() + " mm) in Importable Images");
            }
            catch (ParameterNotSetException ex)
            {
               throw new ImageConversionException("mixed pixel widths in Importable Images");
            }
         if (this.pixelYSize != null)
            try
            {
               if (Math.abs(this.pixelYSize - this.importableImages[j].getPixelYSize()) > 0.0001)
                  throw new ImageConversionException("mixed pixel heights (" + this.pixelYSize + " mm and " +
                                                     this.importableImages[j].getPixelYSize() + " mm) in Importable Images");
            }
            catch (ParameterNotSetException ex)
            {
               throw new ImageConversionException("mixed pixel heights in Importable Images");
            }
         if (this.sliceThickness != null)
         {
            Float thickness = this.importableImages[j].getSliceThickness();
            // A thickness that differs or is missing clears it to null rather than failing.
            // Comparison is exact, with no tolerance.
            if (thickness == null || thickness.floatValue() != this.sliceThickness.floatValue())
              this.sliceThickness = null;
         }

         if (this.patientName != null && this.patientName != "Anonymous")
         {
            String thatPatientName = this.importableImages[j].getPatientName();
            if (thatPatientName == null || !this.patientName.equals(thatPatientName))
               throw new ImageConversionException("mixed patient names in Importable Images");
         }
         if (this.patientID != null)
         {
            String thatPatientID = this.importableImages[j].getPatientID();
            if (thatPatientID == null || !this.patientID.equals(thatPatientID))
               throw new ImageConversionException("mixed patient ID's in Importable Images");
         }
         if (this.patientDoB != null)
         {
            Date thatDoB = this.importableImages[j].getPatientDoB();
            if (thatDoB == null || !this.patientDoB.equals(thatDoB))
               throw new ImageConversionException("mixed patient DoB's in Importable Images");
         }
         if (this.patientSex != null)
         {
            PatientSex thatPatientSex = this.importableImages[j].getPatientSex();
            if (thatPatientSex == null || !this.patientSex.equals(thatPatientSex))
               throw new ImageConversionException("mixed patient sexes in Importable Images");
         }

         if (this.studyID != null)
         {
            String thatStudyID = this.importableImages[j].getStudyID();
            if (thatStudyID == null || !this.studyID.equals(thatStudyID))
               throw new ImageConversionException("mixed study IDs in Importable Images");
         }

         // equals with a null argument is false, so a missing value in any image also clears TR,
         // TI or echo train length.
         if (this.scanTR != null)
            if (!this.scanTR.equals(this.importableImages[j].getScanTR()))
               this.scanTR = null;
         if (this.scanTI != null)
            if (!this.scanTI.equals(this.importableImages[j].getScanTI()))
               this.scanTI = null;
         if (this.echoTrainLength != null)
            if (!this.echoTrainLength.equals(this.importableImages[j].getEchoTrainLength()))
               this.echoTrainLength = null;
         try
         {
            nTotalImagedSlices += this.importableImages[j].getNSlices() *
                                  this.importableImages[j].getNFrames();
         }
         catch (InvalidImageException ex)
         {
            throw new ImageConversionException("unknown number of slices for ImportableImage " +
                                               (j + 1));
         }
      } // for ...

      // Rejected before the per-slice arrays are sized, so later code can assume at least one
      // slice.
      if (nTotalImagedSlices == 0)
        throw new ImageConversionException("zero image slice count");

      try
      {
         // This fills the per-slice arrays (positions, orientations, TEs, offsets, temporal
         // positions, diffusion values). The TE and offset loop below and the frame split read
         // them, so it must run first.
         this.gatherSliceGeometry();
      }
      catch (InvalidImageException ex)
      {
         throw new ImageConversionException(ex.getMessage(), ex);
      }

      // scan through list and get TEs and saturation pulse frequency offsets
      int nOffsets = 0;
      int nTEs = 0;
      InfoList[] infoLists;
      try
      {
         int sliceIndex = 0;
         for (int j = 0; j < numImportedImages; j++)
         {
            for (int i = 0; i < this.importableImages[j].getNSlices() * this.importableImages[j].getNFrames(); i++)
            {
               if (worker != null)
                  worker.checkCancelled();

               // The per-slice arrays use the same order as this loop: ImageInfos in sorted order,
               // and within each, slices times frames. So sliceIndex here matches the index used
               // when the arrays were filled.
               if (this.sliceScanTEs[sliceIndex] != null)
               {
                  nTEs++;
                  if (this.scanTE != null)
                     if (!this.sliceScanTEs[sliceIndex].equals(this.scanTE))
                        this.scanTE = null;
               }
               if (this.sliceSaturationFreqOffsetsPPM[sliceIndex] != null)
               {
                  nOffsets++;
                  if (this.saturationFreqOffsetPPM != null)
                     if (!this.sliceSaturationFreqOffsetsPPM[sliceIndex].equals(this.saturationFreqOffsetPPM))
                        this.saturationFreqOffsetPPM = null;
               }
               // check flip angles
               Float thisFlipAngle = this.importableImages[j].getFlipAngle(i);
               // Once the flip angle has become null it stays null. A single slice with a missing
               // or different angle clears it for the whole image.
               if (this.flipAngle == null)
                 ; // do nothing
               else if (thisFlipAngle == null)
                 this.flipAngle = null;
               else
                  if (!thisFlipAngle.equals(this.flipAngle))
                    this.flipAngle = null;

               sliceIndex++;
            } // for all slices ...
         } // for all ImageInfos ...
         // If no slice had a TE, or every TE equalled the seed value, the per-slice array is
         // dropped. After this, a non-null sliceScanTEs means TE varies across slices. Slices with
         // no TE are still null entries.
         if (nTEs == 0)
           this.sliceScanTEs = null;
         else // it's not null
         {
           if (this.scanTE != null) // it was constant
             this.sliceScanTEs = null;
         }
         // Same collapse rule as for TE. A per-slice offset array remains only when the offsets
         // vary.
         if (nOffsets == 0)
           this.sliceSaturationFreqOffsetsPPM = null;
         else if (this.saturationFreqOffsetPPM != null) // it was constant
           this.sliceSaturationFreqOffsetsPPM = null;

         // now create an InfoList for every slice in the compiled image
         int imageIndex = 0;
         infoLists = new InfoList[nTotalImagedSlices];

         for (int j = 0; j < numImportedImages; j++)
         {
            for (int i = 0; i < this.importableImages[j].getNSlices() * this.importableImages[j].getNFrames(); i++)
            {
               if (worker != null)
                  worker.checkCancelled();

               // The first slice's list becomes the image-wide list, and slice 0 is given a new
               // empty list. Each later slice's list is then passed to sortInfo together with the
               // main list and the slices filled so far, so sortInfo needs all earlier entries in
               // place.
               if (imageIndex == 0) // first slice
               {
                  infoList = this.importableImages[j].getInfoList(i, anonymise); // get a copy
                  // add in some extra information about where this image is from
                  infoList.putInfo("Image_Source", this.importableImages[j].getSource());
                  infoLists[imageIndex] = new InfoList();
                  if (this.importableImages[j] instanceof DCMImage)
                  {
                     // Only a header copy is kept: the clone's pixel data is disposed so that the
                     // shared DICOM attributes do not hold image pixels. Each later DICOM slice
                     // narrows this object by intersection.
                     this.dicomObject = ((DCMImage)this.importableImages[j]).clone();

                     ((DCMImage)this.dicomObject).disposeImageData();
                  }
               } // if first slice ...
               else // not first slice
               {
                  infoLists[imageIndex] = this.importableImages[j].getInfoList(i, anonymise); // get a copy
                  // add in some extra information about where this image is from
                  infoLists[imageIndex].putInfo("Image_Source", this.importableImages[j].getSource());
                  // common items go into the main one
                  InfoList.sortInfo(infoList, infoLists, imageIndex);

                  if (this.importableImages[j] instanceof DCMImage)
                    this.dicomObject = DCMObject.intersect(this.dicomObject,
                                                          (DCMObject)this.importableImages[j]);

               } // if not first slice
               imageIndex++;
            } // for all slices ...
         } // for all ImageInfos ...
      }
      catch (InvalidImageException ex)
      {
         throw new ImageConversionException("unknown number of slices for ImportableImage");
      }

      if (this.imageOrientation != null)
        this.mostLikePlane = MostLikePlane.getInstance(this.imageOrientation);
      else
         this.mostLikePlane = MostLikePlane.UNKNOWN;

      // copy the slice InfoLists to the array that is kept for this image
      InfoList[] sliceInfoListCopy = new InfoList[nTotalImagedSlices];
      for (int i = 0; i < nTotalImagedSlices; i++)
        sliceInfoListCopy[i] = infoLists[i];

      // work out if we're going to be 3D or 4D, and what the dimensions are
      int nSlicesPerFrame = nTotalImagedSlices;  // default for 3D
      int nFrames = 1; // default for 3D
      this.numDimensions = 3;

      // The split method only decides how the slices are shaped into 3-D or 4-D. SEPARATE must be
      // resolved by the caller before construction, because it is rejected here.
      switch(splitMethod)
      {
        case SEPARATE:
          throw new ImageConversionException("cannot split time points into separate ImportedImages");

        case THREE_D:
          // default for 3D
          break;

        case FOUR_D:
          this.numDimensions = 4;

          // try to decide how many frames and slices per frame we have, by looking at number of echoes,
          // and then temporal position.
          Set<Float> echoTimes = null;
          Set<Integer> temporalPositions = null;

          // Echo times are tried first. If the slices carry more than one distinct TE and the
          // distinct count divides the total slice count, each echo becomes a frame. For example,
          // 60 slices with TEs {10, 20, 30} give 3 frames of 20 slices.
          if (this.scanTE == null) // we didn't get a single TE for the whole image
          {
            if (this.sliceScanTEs != null) // but we did get some echo times
            {
              echoTimes = new TreeSet<Float>();

              for (Float echoTime : this.sliceScanTEs)
              {
                // Collection stops at the first slice with no TE, so only the TEs seen before it
                // are counted.
                if (echoTime == null)
                  break;
                echoTimes.add(echoTime);
              }

              int nEcho = echoTimes.size();

              if (nEcho > 1 &&
                  nTotalImagedSlices % nEcho == 0)
                nFrames = nEcho;
            } // if the slice TEs were not null ...
          } // if multiple echo times

          // Temporal positions are used only when echo times did not give a split. Every slice
          // must have a position; a single missing one abandons this route. For example, 48 slices
          // with positions {1..4} give 4 frames of 12 slices.
          if (nFrames == 1) // we haven't got anywhere yet
          {
            temporalPositions = new TreeSet<Integer>();

            for (Integer temporalPosition : this.sliceTemporalPositions)
              if (temporalPosition == null)
              {
                temporalPositions = null;
                break;
              }
              else
                temporalPositions.add(temporalPosition);

            if (temporalPositions != null)
            {
              int nTemporalPosition = temporalPositions.size();
              if (nTemporalPosition > 1 &&
                  nTotalImagedSlices % nTemporalPosition == 0)
                nFrames = nTemporalPosition;
            }
          }

          // If no split into two or more frames was found, a FOUR_D request falls back to a 3-D
          // image with one frame.
          if (nFrames < 2)
            this.numDimensions = 3;

          if (this.numDimensions == 4)
          {
              // work out the number of slices
             nSlicesPerFrame = nTotalImagedSlices / nFrames;
             if (temporalPositions != null) // frames were found from temporal positions
             {
               // get the time between frames by using the date the first images were encoded
               if (this.importableImages.length > 1)
               {
                  Date firstImageDate = this.importableImages[0].getImageDateTime();
                  Date secondImageDate = this.importableImages[1].getImageDateTime();

                  if (firstImageDate != null && secondImageDate != null)
                    this.timeBetweenFrames = (float) (secondImageDate.getTime() - firstImageDate.getTime()) / 1000f;
                }
                if (this.timeBetweenFrames == null)
                  try
                  {
                    this.timeBetweenFrames = this.importableImages[0].getTimeBetweenFrames();
                 }
                 catch (ParameterNotSetException ex)
                 {
                    // don't worry if we cannot work it out
                 }
             } // frames from temporal positions
          } // if 4-D
          // Keeps the rule that columns x rows x slices-per-frame x frames covers exactly every
          // imaged slice.
          if ((nFrames * nSlicesPerFrame) != nTotalImagedSlices)
            throw new ImageConversionException("cannot create a 4-D image from this set of images");
        break;

        default:
          throw new ImageConversionException("unknown time-point split method: " + splitMethod);
      }

      // work out the geometry from the slice positions and orientations
      this.deriveGeometry(nSlicesPerFrame, nFrames);

      // Assigned before the frame lists are built, because the loop below reads this field.
      this.sliceInfoLists = sliceInfoListCopy;

      // now build up the multi-slice InfoLists
      if (this.numDimensions == 3)
      {
        this.dims = new int[]{nCols, nRows, nSlicesPerFrame};
        this.frameInfoLists = null;
      }
      else
      {
        this.dims = new int[]{nCols, nRows, nSlicesPerFrame, nFrames};
        this.frameInfoLists = new InfoList[nFrames];
        for (int f = 0; f < nFrames; f++)
        {
           // get all the info for all the slices in this frame
           InfoList[] frameInfoLists = new InfoList[nSlicesPerFrame];
           for (int s = 0; s < nSlicesPerFrame; s++)
             frameInfoLists[s] = sliceInfoLists[f * nSlicesPerFrame + s];

           // Each frame list keeps only what that frame's slice lists have in common.
           this.frameInfoLists[f] = InfoList.getCommonInfo(frameInfoLists);
        }
      }

      // set the title
      String buf = "";
      if (this.patientName != null)
        buf += "Name: " + this.patientName;
      else
        buf += "Unknown Patient Name";

      if (this.patientID != null)
        buf += "; ID: " + this.patientID;
      else
        buf += "; Unknown Patient ID";

      // The title has the form "Name: …; ID: …; Series: 5; Sequence: …", with "<unknown>" or
      // "Unknown …" for missing parts. It uses the anonymised name when anonymise was set.
      Integer seriesNumber = this.importableImages[0].getSeriesNumber();
      if (seriesNumber == null)
        buf += "; Series: <unknown>";
      else
        buf += "; Series: " + Integer.toString(seriesNumber);

      buf += "; Sequence: ";
      String pulseSequence = this.importableImages[0].getPulseSequence();
      if (pulseSequence != null)
        buf += pulseSequence;
      else
        buf += "<unknown>";

      this.title = buf;

      this.frameOfReferenceUID = this.importableImages[0].getFrameOfReferenceUID();

      // get any ROIs from the first image
      List<ROI> rois = null;
      try
      {
        // ROIs come from the first sorted image only. A read failure leaves the list null instead
        // of failing construction.
        rois = this.importableImages[0].getROIs();
      }
      catch (IOException ex)
      {
        // no ROIs
      }

      this.regionsOfInterest = rois;
   }

   /**
    * Get the presentation pixel data type.
    *
    * @return the data type.
    */
   public PixelDataType getPresentationPixelDataType()
   {
      return this.getStoredPixelDataType();
   }

   /**
    * Get the stored pixel data type.
    *
    * @return the data type.
    */
   public PixelDataType getStoredPixelDataType()
   {
      return this.storedDataType;
   }

   /**
    * Get the number of dimensions.
    *
    * @return the number of dimensions.
    */
   public int getNDim()
   {
      return this.numDimensions;
   }

   /**
    * Get the dimensions of the image, in the reverse of the stored order.
    *
    * @return the dimensions.
    */
   public int[] getDims()
   {
      // Stored dims are (cols, rows, slices[, frames]), and callers receive them reversed. For
      // example, {256, 256, 20, 3} is returned as {3, 20, 256, 256}.
      int[] reorderDims = new int[this.dims.length];
      for (int i = 0; i < this.dims.length; i++)
         reorderDims[i] = this.dims[this.dims.length - i - 1];
      return reorderDims;
   }

   /**
    * Get the number of columns (X dimension).
    *
    * @return the number of columns.
    */
   public int getNCols()
   {
      return this.dims[0];
   }

   /**
    * Get the number of rows (Y dimension).
    *
    * @return the number of rows, or 1 if there is only one row (X-only image).
    */
   public int getNRows()
   {
      return (this.numDimensions > 1 ? this.dims[1] : 1);
   }

   /**
    * Get the number of slices (Z dimension).
    *
    * @return the number of slices, or 1 if there is only one slice (X,Y-only image).
    */
   public int getNSlices()
   {
      return (this.numDimensions > 2 ? this.dims[2] : 1);
   }

   /**
    * Get the number of frames (T dimension).
    *
    * @return the number of frames, or 1 if there is only one frame (non-4-D image).
    */
   public int getNFrames()
   {
      return (this.numDimensions > 3 ? this.dims[3] : 1);
   }

   /**
    * Get the total number of slices.
    */
   public int getTotalNSlices()
   {
      int nSlices = 1;
      // Product of every dimension after rows. For example, 20 slices x 3 frames gives 60. A 3-D
      // image gives just its slice count.
      for (int dimIndex = 2; dimIndex < this.numDimensions; dimIndex++)
         nSlices *= this.dims[dimIndex];
      return nSlices;
   }

   /**
    * Read a slice from the ImportableImages.
    *
    * @param pixels      if not null, will be re-used if possible, else <code>null</code>.
    * @param sliceIndex  the index of the slice to be read.
    * @return the slice pixel values.
    * @throws InvalidImageException if the slice pixel data cannot be read.
    */
   private Object readSlice(Object pixels,
                            int sliceIndex)
           throws InvalidImageException
   {
      try
      {
         int numberOfImportedImages = this.importableImages.length;

         // get the slice from the correct image
         int importIndex = 0;
         try
         {
            int importSlices = this.importableImages[importIndex].getNSlices() *
                               this.importableImages[importIndex].getNFrames();
            int slicesBefore = 0;
            // Map the overall slice index to an ImageInfo by running totals of slices times
            // frames. For example, with counts 10, 10 and 5, slice 23 is local slice 3 of the
            // third ImageInfo. An index at or beyond the total throws IndexOutOfBoundsException.
            while ((slicesBefore + importSlices) <= sliceIndex)
            {
               slicesBefore += importSlices;
               importIndex++;
               if (importIndex >= numberOfImportedImages)
                 throw new IndexOutOfBoundsException("could not get pixel values for slice " + sliceIndex);
               importSlices = this.importableImages[importIndex].getNSlices() *
                          this.importableImages[importIndex].getNFrames();
            }
            // check memory level
            for (int imageIndex = 0; imageIndex < this.importableImages.length; imageIndex++)
              if (imageIndex != importIndex &&
                  ((float)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (float)Runtime.getRuntime().maxMemory()) > 0.95)
                this.importableImages[imageIndex].clearPixCache(); // clear cached data
            try
            {
               Object slicePixels = this.importableImages[importIndex].getSlice(sliceIndex - slicesBefore);
               // Each slice is passed to reorientRadiological as it is read, before it is returned
               // or copied, unless it comes from a ReadableImage (a DICOM image), whose slices are
               // reoriented already.
               if (!(this.importableImages[importIndex] instanceof ReadableImage))
                  ImageUtils.reorientRadiological(this,
                                                  slicePixels);
               // With no buffer, the ImageInfo's own slice array is returned. With a buffer, the
               // pixels are copied into it, so the buffer must suit the stored data type and slice
               // size.
               if (pixels == null)
                 return slicePixels;
               else
               {
                 this.storedDataType.copyPixels(slicePixels, pixels);
                 return pixels;
               }
            }
            catch (FileNotFoundException ex)
            {
              throw new InvalidImageException("corrupt image pixel data in imported image");
            }
         }
         catch (IOException ex)
         {
           throw new InvalidImageException(ex.getMessage(), ex);
         }
      }
      catch (Throwable ex)
      {
         // IOException has been turned into InvalidImageException above, so only that and
         // unchecked exceptions are passed on here.
         throw ImportedImage.<RuntimeException>sneakyThrow(ex);
      }
   }

   /**
    * Get an image as a one-dimensional array.
    * Images with multiple frames or slices will be flattened into a single array containing the pixel
    * data for all frames and slices.
    *
    * @return the stored image pixel data as a one-dimensional array.
    * @throws InvalidImageException if the pixel data cannot be read.
    */
   public Object getStoredPix()
           throws InvalidImageException
   {
      return this.getPix();
   }

   /**
    * Get an image as a one-dimensional array.
    * Images with multiple frames or slices will be flattened into a single array containing the pixel
    * data for all frames and slices.
    *
    * @return the pixel data as a one-dimensional array.
    * @throws InvalidImageException if the pixel data cannot be read.
    */
   public Object getPix()
           throws InvalidImageException
   {
      return this.getPix(false);
   }

   /**
    * Get an image as a one-dimensional array.
    * Images with multiple frames or slices will be flattened into a single array containing the pixel
    * data for all frames and slices.
    *
    * @param reorient if <code>true</code>, the image will be re-oriented to a standard display orientation
    *                 <br>
    *                 if <code>false</code>, the image will be returned in its stored pixel orientation.
    * @return the pixel data as a one-dimensional array.
    * @throws InvalidImageException if the pixel data cannot be read.
    */
   public Object getPix(boolean reorient)
           throws InvalidImageException
   {
      int nDim = this.getNDim();
      int[] nVoxels = this.getDims();
      Object pix;
      // The lock makes sure the full pixel array is built only once. The other getPix variants
      // check for null outside the lock and then call this method, so they wait here while a build
      // is in progress.
      synchronized (this)
      {

         if (this.pixelArray == null)
         {
            int sliceSize = this.getNCols() * this.getNRows();
            int totalSlices = this.getTotalNSlices();
            this.pixelArray = PixArray.getInstance(this.storedDataType, nDim, nVoxels);
            // Every slice across all frames is read into the array in index order. Once the array
            // holds everything, the per-ImageInfo caches are cleared so that the pixels are not
            // held twice.
            for (int sliceIndex = 0; sliceIndex < totalSlices; sliceIndex++)
               this.pixelArray.getPutSlice(this.readSlice(null, sliceIndex), sliceIndex, PixelOp.PUT);
            // clear cache of pixel data in ImportableImage's:
            for (ImageInfo info : this.importableImages)
              info.clearPixCache();
         }

         int[] lowerLeftBackCoords = new int[nDim];
         int[] upperRightFrontCoords = new int[nDim];
         // The coordinates run over the same reversed dimension order that getDims returns, from 0
         // to size-1 on each axis.
         for (int i = 0; i < this.numDimensions; i++)
         {
            lowerLeftBackCoords[i] = 0;
            upperRightFrontCoords[i] = nVoxels[i] - 1;
         }
         pix = this.pixelArray.getPutPix(null,
                                         lowerLeftBackCoords,
                                         upperRightFrontCoords,
                                         PixelOp.GET);
         // When reorient is true, reorientRadiological is applied to the whole extracted array.
         // The slices inside the cached array were already passed through it when they were read.
         if (reorient) // reorient the image into the most-likely orientation
            ImageUtils.reorientRadiological(this, pix);
      }
      return pix;
   }

   /**
    * Get a sub-set of the image data as a one-dimensional of values.
    * The coordinates of the first voxel are given first, then those of the last.
    *
    * @param lowerLeftBackCoords  the lower-left-back coordinates (starting from 0) of the first
    *                             voxel required.
    * @param upperRightFrontCoords the upper-right-front coordinates (starting from 0) of the last
    *                             voxel required.
    * @return the pixel data as a one-dimensional array.
    * @throws InvalidImageException if the pixel data cannot be read.
    */
   public Object getPix(final int[] lowerLeftBackCoords,
                        final int[] upperRightFrontCoords)
           throws InvalidImageException
   {
      return this.getPix(null, lowerLeftBackCoords, upperRightFrontCoords);
   }

   /**
    * Get a sub-set of the image data as a one-dimensional of values.
    * The coordinates of the first voxel are given first, then those of the last.
    * The pixel data will be put into <code>pix</code>, if it can be re-used,
    * otherwise a new array will be allocated.
    *
    * @param pix                  a one-dimensional array of pixel data, which may be re-used.
    * @param lowerLeftBackCoords  the lower-left-back coordinates (starting from 0) of the first
    *                             voxel required.
    * @param upperRightFrontCoords the upper-right-front coordinates (starting from 0) of the last
    *                             voxel required.
    * @return the pixel data as a one-dimensional array.
    * @throws InvalidImageException if the pixel data cannot be read.
    */
   public Object getPix(final Object pix,
                        final int[] lowerLeftBackCoords,
                        final int[] upperRightFrontCoords)
           throws InvalidImageException
   {
      if (this.pixelArray == null)
         this.getPix(false);

      return this.pixelArray.getPutPix(pix,
                                       lowerLeftBackCoords,
                                       upperRightFrontCoords,
                                       PixelOp.GET);
   }

   /**
    * Get a single voxel.
    *
    * @param coords the coordinates (starting from 0) of the voxel required.
    * @return an object holding the pixel data as a one-element array.
    * @throws InvalidImageException if the pixel data cannot be read.
    */
   public Object getPix(final int[] coords)
           throws InvalidImageException
   {
      if (this.pixelArray == null)
         this.getPix(false);

      return this.pixelArray.getPutPix(null, coords, PixelOp.GET);
   }   

   /**
    * Get an image slice as a one-dimensional array with its dimensions.
    *
    * @param sliceIndex the image slice index, starting from zero.
    *
    * @return the image slice pixel data.
    * @throws InvalidImageException if the pixel data cannot be read.
    */
   public Object getSlice(int sliceIndex)
           throws InvalidImageException
   {
     return this.getSlice(null, sliceIndex);
   }

   /**
    * Get an image slice as a one-dimensional array, which may be re-used if supplied.
    *
    * @param sliceIndex the image slice index, starting from zero.
    * @param buffer if not <code>null</code>, and of the correct size, this array will be re-filled with
    *               the requested pixel data slice.
    * @return the image slice pixel data.
    * @throws InvalidImageException if the pixel data cannot be read.
    */
  public Object getSlice(Object buffer,
                           int sliceIndex)
           throws InvalidImageException
  {
     return this.readSlice(buffer, sliceIndex);
  }

   /**
    * Get the minimum value of the image. Not available for an imported image.
    *
    * @return null.
    */
   public Double getMin()
   {
     // An imported image never reports a minimum or maximum, so callers must work one out from the
     // pixels.
     return null;
   }

   /**
    * Get the maximum value of the image. Not available for an imported image.
    *
    * @return null.
    */
   public Double getMax()
   {
      return null;
   }

   /**
    * Get the native colour mapping (for colour images).
    *
    * @return the colour mapping if not greyscale, otherwise <code>null</code>.
    */
   public ColourMapping getNativeColourMapping()
   {
      return this.nativeColourMapping;
   }

   /**
    * Basic disposal of image data.
    * Does not close an ImportedImage.
    */
   public void disposeImageData()
   {
      this.pixelArray = null;

      // remove the pixel data for each ImportableImage as well
      for (ImageInfo info : this.importableImages)
        info.clearPixCache();
   }

   /**
    * Dispose of the image data and mark this image as closed.
    */
   public void close()
   {
      // Clears the pixel data and info lists. isOpen reports false afterwards.
      this.disposeImageData();
      this.infoList = null;
      if (this.sliceInfoLists != null)
        Arrays.fill(this.sliceInfoLists, null);
      if (this.frameInfoLists != null)
        Arrays.fill(this.frameInfoLists, null);
      this.closed = true;
   }

   /**
    * Return true if the image is open, false if it has been closed.
    *
    * @return true if the image is open.
    */
   public boolean isOpen()
   {
      return !this.closed;
   }

   /**
    * Get the image title.
    *
    * @return the title.
    */
   public String getTitle()
   {
      return this.title;
   }

   /**
    * Get a suggested file name to save this image with.
    *
    * @return a file name.
    */
   public String getSuggestedFileName()
   {
      if (this.suggestedFileName == null)
      {
         // Built from the first sorted ImageInfo on first use and cached for later calls.
         AcquisitionRecord acquisitionRecord = new AcquisitionRecord(this.importableImages[0]);
         this.suggestedFileName = acquisitionRecord.makeFileName(false);
      }
      return this.suggestedFileName;
   }

   /**
    * Get the image width in mm.
    *
    * @return the width in mm.
    * @throws ParameterNotSetException if the width is not set.
    */
   public float getPixelXSize() throws ParameterNotSetException
   {
      if (this.pixelXSize == null)
         throw new ParameterNotSetException("unknown pixel width");
      return this.pixelXSize;
   }

   /**
    * Get the image height in mm.
    *
    * @return the height in mm.
    * @throws ParameterNotSetException if the height is not set.
    */
   public float getPixelYSize() throws ParameterNotSetException
   {
      if (this.pixelYSize == null)
         throw new ParameterNotSetException("unknown pixel height");
      return this.pixelYSize;
   }

   /**
    * Get the pixel Z size in mm.
    *
    * @return the size in mm.
    * @throws ParameterNotSetException if the size is not set.
    */
   public float getPixelZSize() throws ParameterNotSetException
   {
      if (this.pixelZSize == null)
         throw new ParameterNotSetException("unknown pixel thickness");
      return this.pixelZSize;
   }

   /**
    * Get the time between frames in seconds, if this is a multi-frame image.
    *
    * @return the time between frames in seconds.
    * @throws ParameterNotSetException if the time interval between frames was not available for this image.
    */
   public float getTimeBetweenFrames() throws ParameterNotSetException
   {
      if (this.timeBetweenFrames == null)
         throw new ParameterNotSetException("unknown time between frames");
      return this.timeBetweenFrames;
   }

   /**
    * Get the slice thickness in mm.
    *
    * @return the slice thickness in mm.
    */
   public Float getSliceThickness()
   {
      return this.sliceThickness;
   }

   /**
    * Get the flip angle.
    *
    * @return the flip angle in degrees.
    */
   public Float getFlipAngle()
   {
      return this.flipAngle;
   }

   /**
    * Get the diffusion b-value of the image.
    *
    * @param sliceNumber the slice number of interest starting from 0.
    *
    * @return the b-value, or null if it cannot be determined from this image.
    */
   public Float getSliceDWbValue(int sliceNumber)
   {
      if (this.sliceDWbValues != null)
      {
        // Indices past the end throw. A negative index fails on the array access instead.
        if (sliceNumber < this.sliceDWbValues.length)
          return this.sliceDWbValues[sliceNumber];
        else
          throw new IndexOutOfBoundsException("bad slice number for b-value");
      }
      else
        return null;
   }

   /**
    * Get the diffusion b-value of a frame.
    *
    * @param frameNumber the frame number of interest starting from 0.
    *
    * @return the b-value, or null if it cannot be determined from this image.
    */
   public Float getFrameDWbValue(int frameNumber)
   {
     // A frame's value is the value of its first slice: frame n maps to slice n x
     // slices-per-frame. For example, frame 2 with 20 slices maps to slice 40.
     return getSliceDWbValue(frameNumber * this.getNSlices());
   }

   /**
    * Get the diffusion gradient vector for a slice.
    *
    * @param sliceNumber the slice number of interest starting from 0.
    *
    * @return the gradient vector, or null if it cannot be determined.
    */
   public Vector3f getSliceDWGradientVector(int sliceNumber)
   {
      if (this.sliceDWGradientVectors != null)
      {
        if (sliceNumber < this.sliceDWGradientVectors.length)
          return this.sliceDWGradientVectors[sliceNumber];
        else
          throw new IndexOutOfBoundsException("bad slice number for gradient vector");
      }
      else
        return null;
   }

   /**
    * Get the diffusion gradient vector for a frame.
    *
    * @param frameNumber the frame number of interest starting from 0.
    *
    * @return the gradient vector, or null if it cannot be determined.
    */
   public Vector3f getFrameDWGradientVector(int frameNumber)
   {
     return getSliceDWGradientVector(frameNumber * this.getNSlices());
   }

   /**
    * Get the matrix of B factors for each slice.
    *
    * @param sliceNumber the slice number of interest starting from 0.
    *
    * @return an array of B values, or null if is cannot be determined from the image information.
    */
   public float[] getSliceDWBMatrix(int sliceNumber)
   {
      if (this.sliceDWBMatrices != null)
      {
        if (sliceNumber < this.sliceDWBMatrices.length)
          return this.sliceDWBMatrices[sliceNumber];
        else
          throw new IndexOutOfBoundsException("bad slice number for B-matrix");
      }
      else
        return null;
   }

   /**
    * Get the matrix of B factors for a frame.
    *
    * @param frameNumber the frame number of interest starting from 0.
    *
    * @return an array of B values, or null if is cannot be determined from the image information.
    */
   public float[] getFrameDWBMatrix(int frameNumber)
   {
      return this.getSliceDWBMatrix(frameNumber * this.getNSlices());
   }

   /**
    * Get the trigger delay for a slice in milliseconds.
    *
    * @param sliceNumber the slice number of interest starting from 0.
    *
    * @return the trigger delay in milliseconds - may be null if not defined.
    */
   public Float getSliceTriggerDelayMS(int sliceNumber)
   {
      if (this.sliceTriggerDelaysMS != null)
      {
        if (sliceNumber < this.sliceTriggerDelaysMS.length)
          return this.sliceTriggerDelaysMS[sliceNumber];
        else
          throw new IndexOutOfBoundsException("bad slice number for trigger delay");
      }
      else
        return null;
   }

   /**
    * Get the trigger delay for a frame in milliseconds.
    *
    * @param frameNumber the frame number of interest starting from 0.
    *
    * @return the trigger delay in milliseconds - may be null if not defined.
    */
   public Float getFrameTriggerDelayMS(int frameNumber)
   {
     return getSliceTriggerDelayMS(frameNumber * this.getNSlices());
   }

   /**
    * Get the modality.
    *
    * @return the modality, never null.
    */
   public Modality getModality()
   {
      if (this.modality == null)
         return Modality.OTHER;
      else
         return this.modality;
   }

   /**
    * Get the body part.
    *
    * @return the body part, or null if it could not be determined.
    */
   public BodyPart getBodyPart()
   {
      return this.bodyPart;
   }

   /**
    * Get the laterality.
    *
    * @return the laterality, or null if it could not be determined.
    */
   public Laterality getLaterality()
   {
      return this.laterality;
   }

   /**
    * Get the pulse sequence, if any.
    *
    * @return the pulse sequence string, or null if none is available.
    */
   public String getPulseSequence()
   {
      return this.pulseSequence;
   }

   /**
    * Get the scanning sequence if any.
    *
    * @return the scanning sequence, or null if none is available.
    */
   public ScanningSequence getScanningSequence()
   {
      return this.scanningSequence;
   }

    /**
    * Get the sequence variant if any.
    *
    * @return the sequence variant, or null if none is available.
    */
   public SequenceVariant getSequenceVariant()
   {
      return this.sequenceVariant;
   }

   /**
    * Get the series description, if any.
    *
    * @return the series description, or null if none is available.
    */
   public String getSeriesDescription()
   {
      return this.seriesDescription;
   }

   /**
    * Get the series number if known.
    *
    * @return the series number or null if none is available.
    */
   public Integer getSeriesNumber()
   {
      return this.seriesNumber;
   }

   /**
    * Get the scan TR value in ms if available.
    *
    * @return the scan TR, or null if it could not be determined.
    */
   public Float getScanTR()
   {
      return this.scanTR;
   }

   /**
    * Get the scan TI value in ms if available.
    *
    * @return the scan TI, or null if it could not be determined.
    */
   public Float getScanTI()
   {
      return this.scanTI;
   }

   /**
    * Get the scan TE if available.
    *
    * @return the scan TE in ms, or <code>null</code> if it could not be determined.
    */
   public Float getScanTE()
   {
      return this.scanTE;
   }

   /**
    * Get the scan TE for a particular slice if available.
    *
    * @param sliceNumber the slice number of interest starting from 0.
    *
    * @return the scan TE in ms, or <code>null</code> if it could not be determined.
    */
   public Float getScanTE(int sliceNumber)
   {
      // A constant image-wide TE overrides any per-slice lookup, so every index is accepted when
      // it is set.
      if (this.scanTE != null)
        return this.scanTE;
      else if (this.sliceScanTEs != null)
        if (sliceNumber < this.sliceScanTEs.length)
          return this.sliceScanTEs[sliceNumber];
        else
          throw new IndexOutOfBoundsException("bad slice number for TE");
      else
        return null;
   }

   /**
    * Get the saturation pulse frequency offset in PPM, if available.
    *
    * @return the saturation pulse frequency offset, or <code>null</code> if it could not be determined.
    */
   public Float getSaturationFreqOffsetPPM()
   {
      return this.saturationFreqOffsetPPM;
   }

   /**
    * Get the saturation pulse frequency offset in PPM, if available for a particular slice.
    *
    * @param sliceNumber the slice number of interest starting from 0.
    *
    * @return the saturation pulse frequency offset in PPM, or <code>null</code> if it could not be determined.
    */
   public Float getSaturationFreqOffsetPPM(int sliceNumber)
   {
      if (this.saturationFreqOffsetPPM != null)
        return this.saturationFreqOffsetPPM;
      else if (this.sliceSaturationFreqOffsetsPPM != null)
        if (sliceNumber < this.sliceSaturationFreqOffsetsPPM.length)
          return this.sliceSaturationFreqOffsetsPPM[sliceNumber];
      else
        throw new IndexOutOfBoundsException("bad slice number for saturation pulse frequency offset");
      return null;
   }

   /**
    * Get the echo train length if available.
    *
    * @return the echo train length, or null if it could not be determined.
    */
   public Integer getEchoTrainLength()
   {
      return this.echoTrainLength;
   }

   /**
    * Get the patient name.
    *
    * @return the patient name.
    */
   public String getPatientName()
   {
      return this.patientName;
   }

   /**
    * Get the patient ID.
    *
    * @return the patient ID, or null if not known.
    */
   public String getPatientID()
   {
      return this.patientID;
   }

   /**
    * Get the patient date of birth.
    *
    * @return the patient date of birth, or null if not known.
    */
   public Date getPatientDoB()
   {
      return this.patientDoB;
   }

   /**
    * Get the patient sex.
    *
    * @return the patient sex, or null if not known.
    */
   public PatientSex getPatientSex()
   {
      return this.patientSex;
   }

   /**
    * Get the study ID.
    *
    * @return the study ID, or null if not known.
    */
   public String getStudyID()
   {
      return this.studyID;
   }

   /**
    * Get the scan date.
    *
    * @return the scan date, or null if not known.
    */
   public Date getScanDate()
   {
      return this.scanDate;
   }

   /**
    * Get the patient position.
    *
    * @return the patient position, or null if not known.
    */
   public PatientPosition getPatientPosition()
   {
      return this.patientPosition;
   }

   /**
    * Get the most likely scan plane.
    *
    * @return the most likely plane.
    */
   public MostLikePlane getMostLikePlane()
   {
      return MostLikePlane.getInstance(getImageOrientationPatient());
   }

   /**
    * Get a description of this image.
    *
    * @return the image description as a String.
    */
   public String getDescription()
   {
      return this.buildDescription(false);
   }

   /**
    * Get a description of a slice in this image.
    *
    * @param sliceNumber the slice number of interest (starting from 0).
    *
    * @return the image description as a String.
    */
   public String getDescription(final int sliceNumber)
   {
      return this.buildSliceDescription(sliceNumber, false);
   }

   /**
    * Get an HTML description of this image.
    *
    * @return the image description with HTML tags as a String.
    */
   public String getHTMLDescription()
   {
      return this.buildDescription(true);
   }

   /**
    * Get an HTML description of a slice in an imported image.
    *
    * @param sliceNumber the slice number of interest (starting from 0).
    *
    * @return the image description with HTML tags as a String.
    */
   public String getHTMLDescription(final int sliceNumber)
   {
      return this.buildSliceDescription(sliceNumber, true);
   }

   /**
    * Build either a text or HTML description of this ImportedImage.
    *
    * @param html true for an HTML description, false for plain text.
    *
    * @return the image description as a String.
    */
   private String buildDescription(final boolean html)
   {
      String newline = Platform.LINE_SEPARATOR;
      if (html)
         newline = ImportedImage.HTMLbreak;
      StringBuffer text = new StringBuffer();
      text.append("Title: \"" + this.title + "\"" + newline);
      text.append("Data type is " + this.storedDataType + newline);
      text.append("Image is " + this.numDimensions + "-dimensional" + newline);
      text.append("Dimensions are ");
      for (int i = 0; i < this.numDimensions; i++)
      {
         text.append(Integer.toString(this.dims[i]));
         if (i != (this.numDimensions - 1))
            text.append("x");
      }
      text.append(newline);
      text.append("Pixel size is ");
      if (this.numDimensions > 0)
         text.append(this.pixelXSize == null ? "<unknown>" : this.pixelXSize.toString());
      if (this.numDimensions > 1)
      {
         text.append("x" + (this.pixelYSize == null ? "<unknown>" : this.pixelYSize.toString()));
      }
      if (this.numDimensions > 2)
      {
         text.append("x" + (this.pixelZSize == null ? "<unknown>" : this.pixelZSize.toString()));
      }
      if (this.numDimensions > 3)
      {
         text.append("x" + (this.timeBetweenFrames == null ? "<unknown>" : this.timeBetweenFrames.toString()));
      }
      text.append(newline);

      if (this.sliceThickness != null)
         text.append("Slice thickness = " + this.sliceThickness + newline);

      text.append("Patient name: " +
                  (this.patientName == null ? "<unknown>" : this.patientName) + newline);
      text.append("Patient ID: " +
                  (this.patientID == null ? "<unknown>" : this.patientID) + newline);
      text.append("Patient Date of Birth: " +
                  (this.patientDoB == null ? "<unknown>" : DateFormat.getDateInstance(DateFormat.MEDIUM).format(this.patientDoB)) + newline);
      text.append("Patient Sex: " +
                  (this.patientSex == null ? "<unknown>" : this.patientSex.toString()) + newline);
      text.append("Study ID: " +
                  (this.studyID == null ? "<unknown>" : this.studyID) + newline);
      text.append("Scan date: " +
                  (this.scanDate == null ? "<unknown>" :
                   DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(this.scanDate)) + newline);

      text.append("Patient position: " +
                  (this.patientPosition == null ? "<unknown>" : this.patientPosition.toString()) + newline);
      text.append("Most-like scan plane: " +
                  (this.mostLikePlane == null ? "<unknown>" : this.mostLikePlane.toString()) + newline);
      text.append("Image position (patient): " +
                  ((this.imagePosition == null) ? "not evenly-spaced parallel slices" : "[" + this.imagePosition.x + "," + this.imagePosition.y + "," + this.imagePosition.z + "]") + newline);
      text.append("Image orientation (patient): " + ((this.imageOrientation == null) ? "non-parallel slices" : "[["
                                                                                                              + this.imageOrientation[0].x + "," + this.imageOrientation[0].y + "," + this.imageOrientation[0].z + "]["
                                                                                                              + this.imageOrientation[1].x + "," + this.imageOrientation[1].y + "," + this.imageOrientation[1].z + "]["
                                                                                                              + this.imageOrientation[2].x + "," + this.imageOrientation[2].y + "," + this.imageOrientation[2].z + "]]") + newline);
      if (this.modality != null)
         text.append("Modality: " + this.modality.toString() + newline);
      else
         text.append("Modality: " + Modality.OTHER.toString() + newline);
      if (this.scanningSequence != null)
         text.append("Sequence type: " + this.scanningSequence.toString() + newline);
      if (this.sequenceVariant != null)
         text.append("Sequence variant: " + this.sequenceVariant.toString() + newline);
      if (this.seriesDescription != null)
         text.append("Series description: " + this.seriesDescription + newline);
      if (this.scanTR != null)
         text.append("Scan TR: " + this.scanTR + newline);
      if (this.scanTI != null)
         text.append("Scan TI: " + this.scanTI + newline);
      if (this.scanTE != null)
         text.append("Scan TE: " + this.scanTE + newline);
      if (this.saturationFreqOffsetPPM != null)
         text.append("Saturation pulse frequency offset: " + this.saturationFreqOffsetPPM + newline);
      if (this.echoTrainLength != null)
         text.append("Echo train length: " + this.echoTrainLength + newline);
      if (this.flipAngle != null)
         text.append("Flip angle: " + this.flipAngle + newline);
      if (this.rescaleUnits != null)
        text.append("Rescale units: " + this.rescaleUnits.name() + newline);
      // add the imported image info list:
      text.append("Imported image information: " + newline);
      if (this.infoList != null)
         if (html)
            text.append(this.infoList.toHTML() + newline);
         else
            text.append(this.infoList.toString() + newline);

      return text.toString();
   }

   /**
    * Build either a text or HTML description of a slice in an ImportedImage.
    *
    * @param sliceNumber  the slice number of interest (starting from 0).
    * @param html         if <code>true</code> format as HTML, otherwise plaintext.
    *
    * @return the description as a String.
    */
   private String buildSliceDescription(final int sliceNumber,
                                        final boolean html)
   {
      // The index is checked against all slices in all frames. Orientation lines appear only while
      // per-slice orientations are kept, and show just the column and row vectors.
      int nSlices = this.getTotalNSlices();

      if (sliceNumber >= nSlices)
        throw new IndexOutOfBoundsException("bad slice number: " + sliceNumber);

      String newline = Platform.LINE_SEPARATOR;
      if (html)
         newline = ImportedImage.HTMLbreak;

      StringBuffer text = new StringBuffer();
      // get slice information
      if (this.slicePositions != null && this.slicePositions[sliceNumber] != null)
        text.append("Image position (patient): [" + this.slicePositions[sliceNumber].x + "," +
                    this.slicePositions[sliceNumber].y + "," + this.slicePositions[sliceNumber].z + "]" + newline);

      if (this.sliceOrientations != null && this.sliceOrientations[sliceNumber] != null)
        text.append("Image orientation (patient): [[" +
                    this.sliceOrientations[sliceNumber][0].x + "," +
                    this.sliceOrientations[sliceNumber][0].y + "," +
                    this.sliceOrientations[sliceNumber][0].z + "][" +
                    this.sliceOrientations[sliceNumber][1].x + "," +
                    this.sliceOrientations[sliceNumber][1].y + "," +
                    this.sliceOrientations[sliceNumber][1].z + "]]" +
                    newline);

      if (this.sliceScanTEs != null && this.sliceScanTEs[sliceNumber] != null)
        text.append("Scan TE: " + this.sliceScanTEs[sliceNumber] + newline);

      if (this.sliceSaturationFreqOffsetsPPM != null && this.sliceSaturationFreqOffsetsPPM[sliceNumber] != null)
        text.append("Saturation pulse frequency offset: " + this.sliceSaturationFreqOffsetsPPM[sliceNumber] + newline);

        // add the slice info list:
      text.append("Imported image information: " + newline);
      if (html)
         text.append(this.sliceInfoLists[sliceNumber].toHTML() + newline);
      else
        text.append(this.sliceInfoLists[sliceNumber].toString() + newline);

      return text.toString();
   }

   /**
    * Get the rescale units, if any.
    *
    * @return the units, or null if they could not be determined.
    */
   public RescaleUnits getRescaleUnits()
   {
      return this.rescaleUnits;
   }

   /**
    * Get the slope and intercept with which to rescale the image.
    * These are applied to the image data as follows:
    * <i>Y</i> = <i>slope</i> * <i>X</i> + <i>intercept</i>
    *
    * @return the slope and intercept in the form <i>slope</i>,<i>intercept</i>
    */
   public float[] getIntensityRescale()
   {
      // A new array is built on each call, so callers may change it. Pixels are always treated as
      // already rescaled (slope 1, intercept 0).
      float[] result = {1f, 0f};

      return result;
   }

   /**
    * Get the frame of reference UID.
    *
    * @return the frame of reference UID, or null if it could not be determined.
    */
   public Uid getFrameOfReferenceUID()
   {
      return this.frameOfReferenceUID;
   }

   /**
    * Get the Image Orientation (Patient) of this image.
    *
    * @return copies of the orientation vectors, or null if the image has no single orientation.
    */
   public Vector3f[] getImageOrientationPatient()
   {
      Vector3f[] returnedVectors = null;
      if (this.imageOrientation != null)
      {
         returnedVectors = new Vector3f[this.imageOrientation.length];
         for (int i = 0; i < this.imageOrientation.length; i++)
            returnedVectors[i] = new Vector3f(this.imageOrientation[i]);
      }
      return returnedVectors;
   }

   /**
    * Get the Image Orientation of an image slice, if available.
    *
    * @param sliceIndex index of the slice of interest, starting from 0.
    *
    * @return copies of the orientation vectors.
    *         Will be null if the slice does not have an Image Orientation Patient attribute.
    */
   public Vector3f[] getImageOrientationPatient(final int sliceIndex)
   {
      // A common orientation is returned for any index, without a bounds check. Per-slice copies
      // keep null entries as null.
      if (this.imageOrientation != null)
         return this.getImageOrientationPatient();
      else if (this.sliceOrientations != null)
      {
         if (sliceIndex >= this.sliceOrientations.length)
            throw new IndexOutOfBoundsException("invalid slice index");
         if (this.sliceOrientations[sliceIndex] != null)
         {
            Vector3f[] returnedVectors = new Vector3f[this.sliceOrientations[sliceIndex].length];
            for (int i = 0; i < this.sliceOrientations[sliceIndex].length; i++)
               if (this.sliceOrientations[sliceIndex][i] != null)
                  returnedVectors[i] = new Vector3f(this.sliceOrientations[sliceIndex][i]);
            return returnedVectors;
         }
      }

      return null;
   }

   /**
    * Get the Image Position (Patient) of this image.
    *
    * @return the patient co-ordinate of the upper left corner of the first slice.
    *         Will be null if this position is not known.
    */
   public Point3f getImagePositionPatient()
   {
      if (this.imagePosition != null)
         return new Point3f(this.imagePosition);
      else
        return null;
   }

   /**
    * Get the Image Position (Patient) of an image slice.
    *
    * @param sliceIndex index of the slice of interest, starting from 0.
    *
    * @return the patient co-ordinate of the upper left corner of the slice.
    *         Will be <code>null</code> if this position is not known.
    */
   public Point3f getImagePositionPatient(final int sliceIndex)
   {
     // A stored position array takes priority. An index past its end, or a slice with no position,
     // gives null rather than an exception.
     if (this.slicePositions != null) // positions of each slice have been stored
       if (sliceIndex >= this.slicePositions.length || this.slicePositions[sliceIndex] == null)
         return null;
       else
         return new Point3f(this.slicePositions[sliceIndex]);
     else // use the pixel Z size to get the position from the image position and orientation
     {
       Point3f centrePosition = this.getImagePositionPatient();
       if (centrePosition != null)
       {
         try
         {
           Vector3f[] orientationVectors = this.getImageOrientationPatient();
           if (orientationVectors != null && orientationVectors.length > 2)
           {
             float pixelZSize = this.getPixelZSize();

             // The vector and point are copies returned by the getters, so scaling and adding here
             // leaves the stored geometry unchanged. The position moves pixelZSize * sliceIndex
             // along the normal: with 2.5 mm and index 4, that is 10 mm from the first slice.
             orientationVectors[2].scale(pixelZSize * sliceIndex);
             centrePosition.add(orientationVectors[2]);
           }
         }
         catch (ParameterNotSetException ex)
         {
         }
       }
       return centrePosition;
     }
   }

   /**
    * Gather slice geometry information and fill in the member variables.
    */
   private final void gatherSliceGeometry()
           throws InvalidImageException
   {
      int numberOfImportedImages = this.importableImages.length;
      int totalImagedSlices = 0;
      int nFrames = this.importableImages[0].getNFrames();

      // get all the main slice geometry info first
      for (final ImageInfo importedImage : this.importableImages)
      {
         totalImagedSlices += importedImage.getNSlices();
         // Every ImageInfo must have the same frame count, and the total is the summed slices
         // times that count. For example, 3 ImageInfos of 10 slices with 2 frames give 60.
         if (importedImage.getNFrames() != nFrames)
            throw new InvalidImageException("mixed numbers of image frames in imported images");
      }
      int nTotalImagedSlices = totalImagedSlices * nFrames;
      if (nTotalImagedSlices == 0)
         throw new InvalidImageException("no image slices in input image(s)");

      this.sliceOrientations = new Vector3f[nTotalImagedSlices][];
      this.slicePositions = new Point3f[nTotalImagedSlices];
      this.sliceTemporalPositions = new Integer[nTotalImagedSlices];
      this.sliceScanTEs = new Float[nTotalImagedSlices];
      this.sliceSaturationFreqOffsetsPPM = new Float[nTotalImagedSlices];
      this.sliceDWbValues = new Float[nTotalImagedSlices];
      this.sliceDWGradientVectors = new Vector3f[nTotalImagedSlices];
      this.sliceDWBMatrices = new float[nTotalImagedSlices][];
      this.sliceTriggerDelaysMS = new Float[nTotalImagedSlices];

      int sliceIndex = 0;
      for (int j = 0; j < numberOfImportedImages; j++)
      {
         int nSlices = this.importableImages[j].getNSlices() * nFrames;
         for (int i = 0; i < nSlices; i++)
         {
            this.sliceOrientations[sliceIndex] = this.importableImages[j].getImageOrientationPatient(i);
            this.slicePositions[sliceIndex] = this.importableImages[j].getImagePositionPatient(i);
            try
            {
               this.sliceTemporalPositions[sliceIndex] = this.importableImages[j].getTemporalPosition(i);
            }
            catch (ParameterNotSetException ex)
            {
               // don't worry if we cannot get it
            }
            this.sliceScanTEs[sliceIndex] = this.importableImages[j].getScanTE(i);
            this.sliceSaturationFreqOffsetsPPM[sliceIndex] = this.importableImages[j].getSaturationFreqOffsetPPM(i);
            this.sliceDWbValues[sliceIndex] = this.importableImages[j].getSliceDWbValue(i);
            this.sliceDWGradientVectors[sliceIndex] = this.importableImages[j].getSliceDWGradientVector(i);
            this.sliceDWBMatrices[sliceIndex] = this.importableImages[j].getSliceDWBMatrix(i);
            this.sliceTriggerDelaysMS[sliceIndex] = this.importableImages[j].getSliceTriggerDelayMS(i);

            sliceIndex++;
         } // for all slices in this set ...
      } // for all imported images ...

      if (nTotalImagedSlices == 1) // so we know geometry straight away
      {
         this.imagePosition = this.slicePositions[0];
         // For a single slice, pixel depth falls back to the slice thickness when no Z size was
         // set.
         if (this.pixelZSize == null)
           this.pixelZSize = this.importableImages[0].getSliceThickness();
      }
   }

   /**
    * Derive geometry information from the slice orientation and position info.
    * This should be called after {@link #gatherSliceGeometry()}.
    *
    * @param nSlicesPerFrame the number of slices per frame.
    * @param nFrames         the number of frames.
    */
   private void deriveGeometry(int nSlicesPerFrame,
                               int nFrames)
   {
      int totalSlices = nSlicesPerFrame * nFrames;

      // A single slice keeps the position set in gatherSliceGeometry. Its normal is the supplied
      // third vector if there is one, otherwise the cross product of columns and rows, which is
      // not normalised here.
      if (totalSlices == 1 && this.sliceOrientations[0] != null)
      {
        Vector3f[] orientations = this.sliceOrientations[0];
        Vector3f sliceColumns = new Vector3f(orientations[0]);
        Vector3f sliceRows = new Vector3f(orientations[1]);
        Vector3f sliceNormal;
        if (orientations.length >= 3)
          sliceNormal = orientations[2];
        else
        {
          sliceNormal = new Vector3f();
          sliceNormal.cross(sliceColumns, sliceRows);
        }
        this.imageOrientation = new Vector3f[3];
        this.imageOrientation[0] = sliceColumns;
        this.imageOrientation[1] = sliceRows;
        this.imageOrientation[2] = sliceNormal;
      }

      else if (totalSlices > 1 && this.sliceOrientations[0] != null)
      {
         // Reset first, so a stack that fails either test ends with no image-wide position or
         // orientation.
         this.imagePosition = null;
         this.imageOrientation = null;

         // compare orientations and positions of the slices to see whether they are parallel and evenly spaced
         Point3f prevPosition = this.slicePositions[0];

         // Without the first slice's position, nothing is derived, and the per-slice positions and
         // orientations stay as they are.
         if (prevPosition != null) // if we have the first slice position ...
         {
            Point3f position;
            Vector3f sliceZSpacingVector = null;  // spacing between the first pair of positioned slices

            Vector3f[] orientations = this.sliceOrientations[0]; // first slice orientation
            Vector3f sliceColumns = new Vector3f(orientations[0]);
            Vector3f sliceRows = new Vector3f(orientations[1]);
            Vector3f thisZSpacingVector = new Vector3f();  // spacing between this slice and the previous one

            Vector3f[] prevOrientations;
            Vector3f prevSliceColumns;
            Vector3f prevSliceRows;

            boolean evenlySpaced = true; // the slices have even spacing
            boolean samePlane = true;    // the slices all have the same orientation

            // check orientation and positions compared to the rest of the first set of slices
            for (int i = 1; i < nSlicesPerFrame; i++)
            {
               // get slice position
               position = this.slicePositions[i];
               // The spacing vector of the first pair of positioned slices is the reference. Every
               // later consecutive pair must match it within 0.2 mm on each component. A missing
               // position on either side counts as uneven spacing.
               if (position != null && prevPosition != null)
               {
                  if (sliceZSpacingVector == null)
                  {
                     sliceZSpacingVector = new Vector3f();
                     sliceZSpacingVector.sub(position, prevPosition);
                  }

                  // find Z spacing vector of this slice and compare it with the first one
                  thisZSpacingVector.sub(position, prevPosition);
                  if (!thisZSpacingVector.epsilonEquals(sliceZSpacingVector,
                                                        ImportedImage.POSITION_TOLERANCE))
                     evenlySpaced = false;
               } // if position present
               else
                  evenlySpaced = false;
               // prevPosition follows the raw entry, including null, so a missing position also
               // fails the check for the next pair.
               prevPosition = position;

               if (this.sliceOrientations[i] != null) // orientation present
               {
                  // find whether orientations match
                  prevOrientations = this.sliceOrientations[i];
                  prevSliceColumns = new Vector3f(prevOrientations[0]);
                  prevSliceRows = new Vector3f(prevOrientations[1]);
                  // Column and row directions must match the previous slice within 0.001 per
                  // component. A slice with no orientation counts as a change of plane.
                  if (!sliceColumns.epsilonEquals(prevSliceColumns,
                                                  0.001f) ||
                      !sliceRows.epsilonEquals(prevSliceRows,
                                               0.001f))
                  {
                     samePlane = false;
                  }
                  sliceColumns = prevSliceColumns;
                  sliceRows = prevSliceRows;
               }
               else
                  samePlane = false;
            }

            // Frames after the first must repeat the first frame's slice positions within the same
            // tolerance. Only the inner loop is left on a mismatch, but the flag stays false.
            if (evenlySpaced)
               for (int i = 1; i < nFrames; i++)
                  for (int j = 0; j < nSlicesPerFrame; j++)
                     if (!this.slicePositions[j].epsilonEquals(this.slicePositions[i * nSlicesPerFrame +
                                                                                   j],
                                                               POSITION_TOLERANCE))
                     {
                        evenlySpaced = false;
                        break;
                     }

            // Frames after the first must also repeat the first frame's row and column directions
            // within 0.001.
            if (samePlane)
               for (int i = 1; i < nFrames; i++)
                  for (int j = 0; j < nSlicesPerFrame; j++)
                  {
                     if (!this.sliceOrientations[j][0].epsilonEquals(this.sliceOrientations[i * nSlicesPerFrame +
                                                                                            j][0],
                                                                     0.001f))
                     {
                        samePlane = false;
                        break;
                     }
                     if (!this.sliceOrientations[j][1].epsilonEquals(this.sliceOrientations[i * nSlicesPerFrame +
                                                                                            j][1],
                                                                     0.001f))
                     {
                        samePlane = false;
                        break;
                     }
                  }

            if (samePlane)
            {
               if (evenlySpaced) // slices at equal interval and one anchor position available to us
               {
                  this.imagePosition = this.slicePositions[0]; // note anchor position at first slice
                  // Unless the slices coincide, pixelZSize is the length of the last consecutive
                  // spacing measured in the first frame. For example, positions at z = 0, 3 and 6 give 3 mm.
                  if (thisZSpacingVector.length() > POSITION_TOLERANCE)
                     this.pixelZSize = thisZSpacingVector.length();
                  else if (this.pixelZSize == null)
                     this.pixelZSize = this.importableImages[0].getSliceThickness();
                  this.sliceThickness = this.importableImages[0].getSliceThickness();
               } // if evenly spaced

               // set the image orientation from the first slice orientation
               orientations = new Vector3f[3];
               orientations[0] = this.sliceOrientations[0][0];
               orientations[1] = this.sliceOrientations[0][1];
               orientations[2] = new Vector3f();
               orientations[2].cross(orientations[0], orientations[1]);
               // The slice normal is the normalised cross product of the column and row directions
               // from the first slice.
               orientations[2].normalize();

               // check not inverted
               if (evenlySpaced && thisZSpacingVector.length() > 0f)
                  if (thisZSpacingVector.dot(orientations[2]) < 0f)
                     orientations[2].scale(-1f);
               this.imageOrientation = orientations;
               // Once a common plane is found, per-slice orientations are dropped. After that,
               // getImageOrientationPatient(int) returns the image orientation for every slice. If
               // the slices are not coplanar, imagePosition and imageOrientation stay null and the
               // per-slice values are kept.
               this.sliceOrientations = null;
            }
         }
         // else keep slice orientations and slice positions as they are
      } // more than one slice
   }

   /**
    * Get a specific information string from the Image Information List.
    *
    * @param key the keyword of interest.
    *
    * @return the information string for this key.
    *
    * @throws InfoNotFoundException if the information string cannot be found.
    */
   public String getInfo(String key)
           throws InfoNotFoundException
   {
      return this.infoList.getInfo(key);
   }

   /**
    * Get an information string for a slice.
    *
    * @param key the keyword of interest.
    * @param dimension the dimension of interest (must be the number of dimensions of this image).
    * @param sliceNumber the slice number of interest.
    *
    * @return the information string for this key.
    *
    * @throws InfoNotFoundException if the information string cannot be found.
    */
   public String getInfo(String key, final int dimension, final int sliceNumber)
           throws InfoNotFoundException
   {
      // Only the image's own dimension count is accepted as the dimension argument.
      if (dimension != this.getNDim())
         throw new IndexOutOfBoundsException("can only get InfoList from dimension " + this.getNDim() +
                                             " of an " + this.getClass().getSimpleName());
      return getSliceInfoList(sliceNumber).getInfo(key);
   }

   /**
    * Get an information string for a slice.
    *
    * @param key             the information string keyword of interest.
    * @param sliceNumber     the slice number of interest.
    *
    */
   public String getSliceInfo(String key,
                              int sliceNumber)
           throws InfoNotFoundException
   {
      final int nSlices = this.getNSlices();
      // Valid numbers run from 0 to getNSlices()-1, the slice count of one frame, not the total.
      if (sliceNumber < 0 || sliceNumber >= nSlices)
         throw new IndexOutOfBoundsException("invalid slice number (" + sliceNumber + ")");
      if (this.sliceInfoLists == null || this.sliceInfoLists[sliceNumber] == null)
         throw new InfoNotFoundException("info " + key + " not found");
      return this.sliceInfoLists[sliceNumber].getInfo(key);
   }

   /**
    * Get an information string for a frame.
    *
    * @param key             the information string keyword of interest.
    * @param frameNumber      the frame number of interest.
    *
    */
   public String getFrameInfo(String key,
                              int frameNumber)
           throws InfoNotFoundException
   {
      final int nFrames = this.getNFrames();
      if (frameNumber < 0 || frameNumber >= nFrames)
         throw new IndexOutOfBoundsException("invalid frame number (" + frameNumber + ")");
      // A 3-D image has no frame lists, so frame 0 passes the range check but then reports the key
      // as not found.
      if (this.frameInfoLists == null || this.frameInfoLists[frameNumber] == null)
         throw new InfoNotFoundException("info " + key + " not found");
      return this.frameInfoLists[frameNumber].getInfo(key);
   }

   /**
    * Add or change a specific information string in an InfoStorer. Not supported.
    *
    * @param key the keyword of interest.
    * @param info the information string.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putInfo(String key, String info)
           throws IOException
   {
      // An imported image is read-only: every put, set, remove and append method throws.
      throw new IOException("cannot put info to an " + getClass().getSimpleName());
   }

   /**
    * Add or change a specific integer in an InfoStorer. Not supported.
    *
    * @param key the keyword of interest.
    * @param info the information integer.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putInfo(String key, int info)
           throws IOException
   {
      throw new IOException("cannot put info to an " + getClass().getSimpleName());
   }

   /**
    * Add or change a specific float in an InfoStorer. Not supported.
    *
    * @param key the keyword of interest.
    * @param info the information float.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putInfo(String key, float info)
           throws IOException
   {
      throw new IOException("cannot put info to an " + getClass().getSimpleName());
   }

   /**
    * Add or change a specific information string in a dimension of an InfoStorer. Not supported.
    *
    * @param key    the keyword of interest.
    * @param info   information to insert for this keyword.
    * @param dimension the dimension of interest.
    * @param sliceNumber the slice number of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putInfo(String key, String info, int dimension, int sliceNumber)
           throws IOException
   {
      throw new IOException("cannot put info to an " + getClass().getSimpleName());
   }

   /**
    * Add or change a specific information string in a dimension of an InfoStorer. Not supported.
    *
    * @param key    the keyword of interest.
    * @param info   information to insert for this keyword.
    * @param dimension the dimension of interest.
    * @param sliceNumber the slice number of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putInfo(String key, int info, int dimension, int sliceNumber)
           throws IOException
   {
      throw new IOException("cannot put info to an " + getClass().getSimpleName());
   }

   /**
    * Add or change a specific information item in a dimension of an InfoStorer. Not supported.
    *
    * @param key    the keyword of interest.
    * @param info   information to insert for this keyword.
    * @param dimension the dimension of interest.
    * @param sliceNumber the slice number of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putInfo(String key, float info, int dimension, int sliceNumber)
           throws IOException
   {
      throw new IOException("cannot put info to an " + getClass().getSimpleName());
   }

   /**
    * Put slice info in an InfoStorer (Not supported).
    *
    * @param key       keyword for this information item.
    * @param info      information to insert for this keyword.
    * @param sliceNumber index of the slice of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putSliceInfo(String key,
                            String info,
                            int sliceNumber)
           throws IOException
   {
      throw new IOException("cannot put info to an " + getClass().getSimpleName());
   }

   /**
    * Put frame info in an InfoStorer (Not supported).
    *
    * @param key            keyword for this information item.
    * @param info           information to insert for this keyword.
    * @param frameNumber index of the frame of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putFrameInfo(String key,
                            String info,
                            int frameNumber)
           throws IOException
   {
      throw new IOException("cannot put frame info to an " + getClass().getSimpleName());
   }

   /**
    * Put slice information in an InfoStorer (Not supported).
    *
    * @param sliceInfo      the slice information to insert.
    * @param sliceNumber index of the slice of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putSliceInfo(InfoList sliceInfo, int sliceNumber) throws IOException
   {
      throw new IOException("cannot put slice info list to an " + getClass().getSimpleName());
   }

   /**
    * Put frame information in an InfoStorer (Not supported).
    *
    * @param frameInfo         the information to insert.
    * @param frameNumber index of the frame of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void putFrameInfo(InfoList frameInfo, int frameNumber) throws IOException
   {
      throw new IOException("cannot put frame info to an " + getClass().getSimpleName());
   }

   /**
    * Get a list of all information in the Image Information List.
    *
    * @return the information list.
    */
   public InfoList getInfoList()
   {
      return this.infoList;
   }

   /**
    * Get the information list for a slice.
    *
    * @param dimension the image dimension (must be the number of dimensions of this image).
    * @param sliceNumber the slice number to get information from.
    *
    * @return the information list for the slice.
    */
   public InfoList getInfoList(int dimension, int sliceNumber)
   {
      if (dimension != this.getNDim())
         throw new IndexOutOfBoundsException("can only get InfoList from dimension " + this.getNDim() +
                                             " of an " + this.getClass().getSimpleName());
      return getSliceInfoList(sliceNumber);
   }

   /**
    * Get an information list containing all the information for a slice.
    *
    * @param sliceNumber the index of the slice of interest, starting from 0.
    *
    * @return the InfoList for this slice (will point to the actual list).
    *
    * @throws IndexOutOfBoundsException if the slice number is invalid.
    */
   public InfoList getSliceInfoList(final int sliceNumber)
   {
      final int nSlices = this.getNSlices();
      if (sliceNumber < 0 || sliceNumber >= nSlices)
         throw new IndexOutOfBoundsException("invalid slice number (" + sliceNumber + ")");
      else if (this.sliceInfoLists != null)
         return this.sliceInfoLists[sliceNumber];
      else
         return null;
   }

   /**
    * Get an information list containing all the information for a frame.
    *
    * @param frameNumber the index of the frame of interest, starting from 0.
    *
    * @return the InfoList for this frame (will point to the actual list).
    *
    * @throws IndexOutOfBoundsException if the frame number is invalid.
    */
   public InfoList getFrameInfoList(final int frameNumber)
   {
      final int nFrames = this.getNFrames();
      if (frameNumber < 0 || frameNumber >= nFrames)
         throw new IndexOutOfBoundsException("invalid frame number (" + frameNumber + ")");
      else if (this.frameInfoLists != null)
         return this.frameInfoLists[frameNumber];
      else
         return null;
   }

   /**
    * Remove a specific information string from the Image Information List (Not supported).
    *
    * @param key the keyword of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void removeInfo(String key) throws IOException
   {
      throw new IOException("cannot remove info from an " + getClass().getSimpleName());
   }

   /**
    * Remove a specific information string from a dimension of an InfoStorer (Not supported).
    *
    * @param key    the keyword of interest.
    * @param dimension the dimension of interest.
    * @param sliceNumber any associated slice number of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void removeInfo(String key, int dimension, int sliceNumber) throws IOException
   {
      throw new IOException("cannot remove info from an " + getClass().getSimpleName());
   }

   /**
    * Append a list of information strings to the Image Information List (Not supported).
    *
    * @param infoList the information to append.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void appendInfoList(InfoList infoList) throws IOException
   {
      throw new IOException("cannot append info list to an " + getClass().getSimpleName());
   }

   /**
    * Set the main Image Information List (Not supported).
    *
    * @param infoList the information to set.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void setInfoList(InfoList infoList) throws IOException
   {
      throw new IOException("cannot set info list for an " + getClass().getSimpleName());
   }

   /**
    * Set the Image Information List for a dimension (Not supported).
    *
    * @param infoList        the information to set.
    * @param dimension number specifying which dimension (number of slices)
    *                     to replace information for.
    * @param sliceNumber any associated slice number of interest.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void setInfoList(InfoList infoList,
                           int dimension,
                           int sliceNumber) throws IOException
   {
      throw new IOException("cannot set info list for an " + getClass().getSimpleName());
   }

   /**
    * Set the slice Information List for a slice (Not supported).
    *
    * @param infoList        the information list to set.
    * @param sliceNumber           the number of the slice for which information is being replaced.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void setSliceInfoList(InfoList infoList,
                                int sliceNumber) throws IOException
   {
      throw new IOException("cannot set slice info list for an " + getClass().getSimpleName());
   }

   /**
    * Set the frame Information List for a frame (Not supported).
    *
    * @param infoList        the information list to set.
    * @param frameNumber           the number of the frame for which information is being replaced.
    *
    * @throws IOException if this method is called - it is not supported for an imported image.
    */
   public void setFrameInfoList(InfoList infoList,
                                int frameNumber) throws IOException
   {
      throw new IOException("cannot set frame info list for an " + getClass().getSimpleName());
   }

   /**
    * Append a list of information strings to a dimension the Image Information List (Not supported).
    *
    * @param infoList the information to append.
    * @param dimension            the supplemental info list's dimension.
    * @param sliceNumber            index of the slice for which information is being appended.
    *
    * @throws InvalidImageException if this method is called - it is not supported for an imported image.
    */
   public void appendInfoList(InfoList infoList,
                              int dimension,
                              int sliceNumber) throws InvalidImageException
   {
      // This variant throws InvalidImageException instead of IOException.
      throw new InvalidImageException("cannot append info list to an " + getClass().getSimpleName());
   }

 /**
  * Get a list of the regions of interest in this image.
  *
  * @return the list of ROI, or null if none could be read.
  */
  public List<ROI> getROIs()
  {
    return this.regionsOfInterest;
  }

  /**
   * Gets the number of different slice locations in this image: the number of slices of one
   * volume when the time points are stored one after another.
   *
   * @return the number of slice locations.
   */
  private int getNSliceLocations()
  {
    if (this.slicePositions == null || this.slicePositions.length == 0)
      return this.getNSlices();
    final java.util.List<Point3f> locations = new java.util.ArrayList<>();
    for (Point3f position : this.slicePositions)
    {
      boolean found = false;
      for (Point3f location : locations)
        if (position != null && position.epsilonEquals(location, POSITION_TOLERANCE))
          found = true;
      if (!found && position != null)
        locations.add(position);
    }
    return Math.max(1, locations.size());
  }

  /**
   * Write bval, bvec and bmat diffusion files for an ImportedImage.
   *
   * @param baseName baseName of the diffusion files, without the extension.
   * @param verbose PrintStream on which to issue verbose messages
   */
  void writeDiffusionFiles(final String baseName, final PrintStream verbose)
  {
    final int nFrames = this.getTotalNSlices();

    // the total number of slices must be a whole number of volumes
    int nVolumes = nFrames / this.getNSliceLocations();

    // The slice total must be a whole number of volumes, or no files are written and nothing is
    // reported. For example, 60 slices at 20 locations give 3 volumes, but 61 give none.
    if (nVolumes * this.getNSliceLocations() != nFrames)
      return;  // don't complain and don't write files

    // read in the gradient specification from the image header
    GradientSpec gradientSpec = null;
    try
    {
      gradientSpec = new GradientSpec(new ReadableImage[]{this}, nVolumes, false);
    }
    catch (InvalidArgumentException ex)
    {
      return;
    }

    // in the case of DICOM, rotate from the patient frame-of-reference to image space
    if (this.importableImages[0] instanceof DCMImage)
    {
      try
      {
        gradientSpec = gradientSpec.rotateFromPatient(this);
      }
      catch (Exception ex)
      {
        // an invalid specification arrives as an undeclared InvalidArgumentException
        if (!(ex instanceof InvalidArgumentException))
          throw ex;
        if (verbose != null)
          verbose.println("WARNING: " + ex.getMessage() + ".");
        return;
      }
    }
    final Float bVal = gradientSpec.getBValue(); // the b-value
    final float[][] gradVecs = gradientSpec.getGradVectors(); // the gradient vectors

    // write bval file
    final float[] bVals = new float[nVolumes];
    for (int v = 0; v < nVolumes; v++)
    {
      if (gradVecs[v] == null) // a weighted volume with no gradient direction, as rotateFromPatient gives it
        gradVecs[v] = new float[3];
      final Vector3f gradVec = new Vector3f(gradVecs[v]);
      if (bVal != null)
        bVals[v] = bVal;
      else // we don't know the b-value, so assume it is 1
        bVals[v] = 1f;
      // scale the b-value by the gradient vector length, then normalise the vector
      bVals[v] *= gradVec.length();

      if (gradVec.length() != 0f)
      {
        gradVec.normalize();
      }
      gradVecs[v][0] = gradVec.getX();
      gradVecs[v][1] = gradVec.getY();
      gradVecs[v][2] = gradVec.getZ();
    }
    File bvalFile = new File(ImageName.addExtension(baseName, "bval"));
    try
    {
      // Any existing file is deleted before it is rewritten. If the file cannot be created, only a
      // warning is printed, and the other files are still attempted.
      if (bvalFile.exists())
        bvalFile.delete();
      // now write out the new file:
      try (final PrintStream out = new PrintStream(bvalFile))
      {
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.TWO_DP_FORMAT.format(bVals[v]));
          out.print(" ");
        }
        out.println();
      }
    }
    catch (FileNotFoundException ex)
    {
      if (verbose != null)
        verbose.println("WARNING: could not create bval file " + bvalFile);
    }

    // write the gradient vectors to the bvec file
    File bvecFile = new File(ImageName.addExtension(baseName, "bvec"));
    try
    {
      if (bvecFile.exists())
        bvecFile.delete();

      // now write out the new file:
      try (final PrintStream out = new PrintStream(bvecFile))
      {
        // One line per component (x, y, then z), each holding one value per volume, space
        // separated with six decimals.
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(gradVecs[v][0]));
          out.print(" "); // space separated
        }
        out.println();
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(gradVecs[v][1]));
          out.print(" "); // space separated
        }
        out.println();
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(gradVecs[v][2]));
          out.print(" "); // space separated
        }
        out.println();
      }
    }
    catch (FileNotFoundException ex)
    {
      if (verbose != null)
        verbose.println("WARNING: could not create bvec file " + bvecFile);
    }

    // write the B matrices to the bmat file
    File bmatFile = new File(ImageName.addExtension(baseName, "bmat"));
    try
    {
      final float[][] bMatrices = gradientSpec.getBMatrices();
      if (bmatFile.exists())
        bmatFile.delete();

      // now write out the new file:
      try (final PrintStream out = new PrintStream(bmatFile))
      {
        // Six lines, one per B-matrix element index 0..5, each holding one value per volume.
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(bMatrices[v][0]));
          out.print(" "); // space separated
        }
        out.println();
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(bMatrices[v][1]));
          out.print(" "); // space separated
        }
        out.println();
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(bMatrices[v][2]));
          out.print(" "); // space separated
        }
        out.println();
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(bMatrices[v][3]));
          out.print(" "); // space separated
        }
        out.println();
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(bMatrices[v][4]));
          out.print(" "); // space separated
        }
        out.println();
        for (int v = 0; v < nVolumes; v++)
        {
          out.print(LocaleIndependentFormats.SIX_DP_FORMAT.format(bMatrices[v][5]));
          out.print(" "); // space separated
        }
        out.println();
      }
    }
    catch (FileNotFoundException ex)
    {
      if (verbose != null)
        verbose.println("WARNING: could not create bmat file " + bmatFile);
    }
    catch (IOException ex)
    {
      if (verbose != null)
        verbose.println("WARNING: could not determine b-matrices: " + ex.getMessage() + ".");
    }
  } // writeDiffusionFiles()


   /**
    * Method to clone an ImportedImage.
    * The pixel data is loaded before the (shallow) copy is made.
    *
    * @return the cloned image
    */
   public ImportedImage cloneImage()
   {
      try
      {
         // Pixel data is loaded first because the copy is shallow: the clone shares this pixel
         // array, the ImageInfo array and the info lists. disposeImageData on either one clears
         // the shared ImageInfo caches but nulls only its own pixel array.
         this.getPix(false);                 // make sure the pixel data is loaded
         return (ImportedImage)this.clone();
      }
      catch (CloneNotSupportedException ex)
      {
         throw new InternalError("clone of " + ex.getMessage() + " not supported");
      }
      catch (InvalidImageException ex)
      {
         throw new InternalError(ex.getMessage());
      }
   }

   @Override
   public String getNativeHeader()
   {
     return "<none>";
   }

   public ReadableImage getCopy() {
      return this.cloneImage();
   }

   /**
    * Throw any exception without declaring it.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The unchecked cast lets a checked Throwable leave a method that does not declare it. The
      // returned RuntimeException type lets callers write "throw sneakyThrow(ex)", and nothing is
      // ever actually returned.
      throw (T) thrown;
   }
}

package com.velsavia.apps.fuzzy;

import com.lowagie.text.DocumentException;
import com.velsavia.geom3d.IsoSurfaceGenerator;
import com.velsavia.geom3d.IsoSurfaceSelectionDialog;
import com.velsavia.geom3d.ThreeDModelType;
import com.velsavia.geom3d.ThreeDModelWriter;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.RunningStatistics;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.multisliceimage.roi.CanAddROIToFrame;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.ContourROI;
import com.velsavia.multisliceimage.roi.CurvedLineROI;
import com.velsavia.multisliceimage.roi.LineROI;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.ROIStats;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancellableThread.Flag;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.PixelComparator;
import com.velsavia.util.ReportGenerator;
import com.velsavia.util.ReportGenerator.ReportType;
import com.velsavia.util.Twiddler;

import java.awt.Component;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import org.jogamp.vecmath.Point3i;

/**
 * A worker thread class that performs the fuzzy connection.
 */
public class FuzzyConnectionWorker extends MonitorWorker
{
  /**
   * Constant used to save and restore preferences to the {@link java.util.prefs.Preferences} class.
   */
  static final String prefsNodePath = "com/velsavia/apps/fuzzy";

  /**
   * A Preferences object for the fuzzy connector program.
   */
  static final Preferences preferences = Preferences.userRoot().node(FuzzyConnectionWorker.prefsNodePath);

  /**
   * Text describing the type of features that this program finds.
   */
  static final String featureLabel = "feature";

  /**
   * Default number of input images.
   */
  static final int defaultInputCount = 1;

  /**
   * Empty String.
   */
  static final String emptyString = "";
  /**
   * The base fuzziness.
   */
  private final static float baseFuzziness = 2.0f;
  /**
   * The fuzziness increment when there are non-zero intensity relations.
   * Depending on the number of such relations, the built-in fuzziness
   * is incremented by this amount.
   */
  private final static float fuzzinessIncrement = 2.0f;
  /**
   * Default value for thetaX.
   */
  static final float defaultThetaX = 0.5f;
  /**
   * Default value for connect3D.
   */
  static final boolean defaultConnect3D = false;
  /**
   * Default value for fillHoles.
   */
  final static boolean defaultFillHoles = true;
  /**
   * Default value for combineROIs.
   */
  final static boolean defaultCombineROIs = false;
  /**
   * Default value for "Write VRML file".
   */
  final static boolean defaultWriteVRML = false;
  /**
   * Constant for the number of input images (Preferences key).
   */
  public final static String nInputImagesKey = "nInputImages";
  /**
   * Constant for the intensity relations (Preferences key).
   * */
  static final String intensityRelationsKey = "intensityRelations";

  /**
   * Constant for the thetaX value (Preferences key).
   */
  static final String thetaXKey = "thetaX";

  /**
   * Constant for the connect 3D (Preferences key).
   */
  static final String connect3DKey = "connect3D";

  /**
   * Constant for the fill holes value (Preferences key).
   */
  private final static String fillHolesKey = "fillHoles";
  /**
   * Constant for the combined ROI mode value (Preferences key).
   */
  static final String combineROIsKey = "combineROIs";

  /**
   * Constant for whether to write a VRML file (Preferences key).
   */
  public final static String writeVrmlKey = "writeVRML";

  /**
   * The FuzzyConnector that created this FuzzyConnectionWorker.
   */
  protected final FuzzyConnector connector;

  /**
   * The list of seed ROIs.
   */
  protected List<ROI> seedROIs;

  /**
   * Names of the images from which the pixel values have been extracted.
   */
  protected final String[] imageNames;

  /**
   * The pixel values from which to extract the relevant information.
   */
  protected Object[] pixelData;

  /**
   * The pixel data types.
   */
  protected final PixelDataType[] pixelTypes;

  /**
   * The number of columns in the pixel image.
   */
  protected int nCols;

  /**
   * The number of rows in the pixel image.
   */
  protected int nRows;

  /**
   * The number of slices in the pixel image.
   */
  protected int nSlices = 0;

  /**
   * Width of each pixel in mm.
   */
  protected float pixelWidth;

  /**
   * Height of each pixel in mm.
   */
  protected float pixelHeight;

  /**
   * Depth of each pixel in mm.
   */
  protected float pixelDepth;

  /**
   * The level of the connectedness threshold for the fuzzy connection, scaled to the range 0 to Short.MAX_VALUE.
   */
  protected short threshold;

  /**
   * The intensity relations between the seed and other pixels.
   */
  protected final IntensityRelation[] relations;

  /**
   * Whether to fill holes in the ROIs, or not.
   */
  protected final boolean fillHolesEnabled;

  /**
   * Whether to combine initial ROIs into a single seed region, or not.
   */
  protected final boolean combineSeeds;

  /**
   * Whether to write a VRML file, or not.
   */
  protected final boolean writeVrmlEnabled;

  /**
   * The report type.
   */
  protected final ReportType reportType;

  /**
   * Whether to include connectivity in the 3D dimension, or to just consider 2D connectivity.
   */
  protected final boolean connect3D;

  /**
   * A flag to say whether to be talkative or not.
   */
  protected final boolean verbose;

  /**
   * The ROI writer.
   */
  private Writer roiWriter;

  /**
   * The pointer to the frame that created this worker.
   */
  protected final ImageOrganiserFrame frame;

  /**
   * The ROI frame to be used for writing ROIs.
   */
  protected final CanAddROIToFrame roiFrame;

  /**
   * The worker to monitor when checking whether the user has cancelled the worker.
   */
  private final MonitorWorker cancelWorker;

  /**
   * The number of inputs that the user has set - we read the saved number of input images from preferences.
   */
  private static int inputImageCount = FuzzyConnectionWorker.preferences.getInt(FuzzyConnectionWorker.nInputImagesKey,
          FuzzyConnectionWorker.defaultInputCount);

  /**
   * Get the number of input images for the next fuzzy connection from preferences.
   *
   * @return the number of input images.
   */
  static int getInputImageCount()
  {
    return inputImageCount;
  }

  /**
   * Set the number of input images for the next fuzzy connection.
   *
   * @param inputCount the number of input images.
   */
  static void setInputImageCount(final int inputCount)
  {
    // This is the same node path as the static preferences field, so both write to one store.
    final Preferences preferences = Preferences.userRoot().node(FuzzyConnectionWorker.prefsNodePath);
    // Non-positive counts are ignored, and both the field and the stored preference keep their
    // earlier value.
    if (inputCount > 0)
    {
      FuzzyConnectionWorker.inputImageCount = inputCount;
      preferences.put(FuzzyConnectionWorker.nInputImagesKey, Integer.toString(inputCount));
    }
  }

  /**
   * The saved intensity relationships, as specified in the last fuzzy connection.
   */
  private static IntensityRelation[] savedRelations;

  /**
   * Get the saved intensity relationships from preferences.
   *
   * @return the intensity relationships, one per input image.
   */
  static IntensityRelation[] getSavedRelations()
  {
    return FuzzyConnectionWorker.savedRelations;
  }

  /**
   * Set the intensity relationships from the last fuzzy connection into preferences.
   *
   * @param relations the intensity relationships, one per input image.
   */
  static void setSavedRelations(final IntensityRelation[] relations)
  {
    final Preferences preferences = Preferences.userRoot().node(FuzzyConnectionWorker.prefsNodePath);
    FuzzyConnectionWorker.savedRelations = relations;
    preferences.put(FuzzyConnectionWorker.intensityRelationsKey, IntensityRelation.toPreferencesString(relations));
  }

  /**
   * The saved thetaX value.
   */
  private static float savedThetaX;

  /**
   * Get the saved thetaX value.
   *
   * @return the thetaX value that the user previously entered.
   */
  static float getSavedThetaX()
  {
    return FuzzyConnectionWorker.savedThetaX;
  }

  /**
   * Set the saved thetaX value.
   *
   * @param thetaX the thetaX value to be saved as a preference.
   */
  static void setSavedThetaX(final float thetaX)
  {
    final Preferences preferences = Preferences.userRoot().node(FuzzyConnectionWorker.prefsNodePath);
    // Only values strictly between 0 and 1 are kept; anything else is ignored without notice.
    if (thetaX > 0.0f && thetaX < 1.0f)
    {
      FuzzyConnectionWorker.savedThetaX = thetaX;
      preferences.put(FuzzyConnectionWorker.thetaXKey, Float.toString(thetaX));
    }
  }

  /**
   * The saved connect3D flag.
   */
  private static boolean savedConnect3D;

  /**
   * Get the saved connect3D flag from preferences.
   *
   * @return the connect3D flag that the user previously set.
   */
  static boolean getSavedConnect3D()
  {
    return FuzzyConnectionWorker.savedConnect3D;
  }

  /**
   * Set the connect3D flag as a preference.
   *
   * @param connect3D set the connect3D preference.
   */
  static void setSavedConnect3D(final boolean connect3D)
  {
    final Preferences preferences = Preferences.userRoot().node(FuzzyConnectionWorker.prefsNodePath);
    FuzzyConnectionWorker.savedConnect3D = connect3D;
    preferences.putBoolean(FuzzyConnectionWorker.connect3DKey, FuzzyConnectionWorker.savedConnect3D);
  }

  /**
   * The saved fillHoles flag.
   */
  private static boolean savedFillHoles;

  /**
   * Get the saved fillHoles flag from preferences.
   *
   * @return the fillHoles flag that the user previously set.
   */
  static boolean getSavedFillHoles()
  {
    return FuzzyConnectionWorker.savedFillHoles;
  }

  /**
   * Set the fillHoles flag as a preference.
   *
   * @param fillHoles set the fillHoles preference.
   */
  static void setSavedFillHoles(final boolean fillHoles)
  {
    final Preferences preferences = Preferences.userRoot().node(FuzzyConnectionWorker.prefsNodePath);
    FuzzyConnectionWorker.savedFillHoles = fillHoles;
    preferences.putBoolean(FuzzyConnectionWorker.fillHolesKey, FuzzyConnectionWorker.savedFillHoles);
  }

  /**
   * The saved combined ROI mode.
   */
  private static boolean savedCombineROIs;

  /**
   * Get the saved combined ROIs mode from preferences.
   *
   * @return the combine ROI mode that the user previously set.
   */
  static boolean getSavedCombineROIs()
  {
    return FuzzyConnectionWorker.savedCombineROIs;
  }

  /**
   * Set the combine ROI mode as a preference.
   *
   * @param combineROIs set the combine ROI mode preference.
   */
  static void setSavedCombineROIs(final boolean combineROIs)
  {
    final Preferences preferences = Preferences.userRoot().node(FuzzyConnectionWorker.prefsNodePath);
    FuzzyConnectionWorker.savedCombineROIs = combineROIs;
    preferences.putBoolean(FuzzyConnectionWorker.combineROIsKey, FuzzyConnectionWorker.savedCombineROIs);
  }

  /**
   * The saved writeVRML flag.
   */
  private static boolean savedWriteVRML;

  /**
   * Get the saved writeVRML flag from preferences.
   *
   * @return the writeVRML flag that the user previously set.
   */
  static boolean getSavedWriteVRML()
  {
    return FuzzyConnectionWorker.savedWriteVRML;
  }

  /**
   * Set the writeVRML flag as a preference.
   *
   * @param writeVrml set the writeVRML preference.
   */
  static void setSavedWriteVRML(final boolean writeVrml)
  {
    final Preferences preferences = Preferences.userRoot().node(FuzzyConnectionWorker.prefsNodePath);
    FuzzyConnectionWorker.savedWriteVRML = writeVrml;
    preferences.putBoolean(FuzzyConnectionWorker.writeVrmlKey, FuzzyConnectionWorker.savedWriteVRML);
  }

  /**
   * This runs once when the class loads. When the stored relations cannot be parsed,
   * savedRelations stays null. Missing keys fall back to the default constants.
   */
  static
  {
    try
    {
      FuzzyConnectionWorker.savedRelations = IntensityRelation.parseRelations(
              FuzzyConnectionWorker.preferences.get(FuzzyConnectionWorker.intensityRelationsKey,
                                                    FuzzyConnectionWorker.emptyString));
    }
    catch (final ParseException impossible)
    {
    }
    FuzzyConnectionWorker.savedThetaX = FuzzyConnectionWorker.preferences.getFloat(FuzzyConnectionWorker.thetaXKey,
                                                                                   FuzzyConnectionWorker.defaultThetaX);
    FuzzyConnectionWorker.savedConnect3D = FuzzyConnectionWorker.preferences.getBoolean(
            FuzzyConnectionWorker.connect3DKey, FuzzyConnectionWorker.defaultConnect3D);
    FuzzyConnectionWorker.savedFillHoles = FuzzyConnectionWorker.preferences.getBoolean(
            FuzzyConnectionWorker.fillHolesKey, FuzzyConnectionWorker.defaultFillHoles);
    FuzzyConnectionWorker.savedCombineROIs = FuzzyConnectionWorker.preferences.getBoolean(
            FuzzyConnectionWorker.combineROIsKey, FuzzyConnectionWorker.defaultCombineROIs);
    FuzzyConnectionWorker.savedWriteVRML = FuzzyConnectionWorker.preferences.getBoolean(
            FuzzyConnectionWorker.writeVrmlKey, FuzzyConnectionWorker.defaultWriteVRML);
  }

  /**
   * Constructor for main fuzzy connection worker.
   *
   * @param connector          the FuzzyConnector that created this FuzzyConnectionWorker.
   * @param seedROIs           list of the ROIs that are the seeds for the regions.
   * @param images             the input images (containing the pixel data).
   * @param thresholdLevel     the level of the connectedness threshold for the fuzzy connection (0.0 to 1.0).
   * @param connect3D          whether to include connectivity in the slice dimension.
   * @param relations          the intensity relations between the seed and other pixels (one per input image).
   * @param fillHoles          whether to fill in holes in the regions, or not.
   * @param combineSeeds       whether to combine any initial ROIs into a single single seed region, or not.
   * @param writeVrmlEnabled   whether to write a VRML file, or not.
   * @param roiFileName        the name of the ROI file to write, or null to open ROIs in the ROI frame.
   * @param frame              the pointer to the frame that created this worker, or null if one is not available
   *                           (in which case results will be output to System.out).
   * @param roiFrame           the ROI frame to use for writing the results.
   * @param closeImages        true if the input images are to be closed after reading.
   * @param verbose            talk a lot, or not.
   * @param thisReportType     the type of report to create.
   * @throws ROIException              if there are no seed ROIs.
   * @throws InvalidArgumentException  if a supplied parameter is invalid, such as non-matching images.
   */
  public FuzzyConnectionWorker(final FuzzyConnector connector,
                               final List<ROI> seedROIs,
                               final ReadableImage[] images,
                               final float thresholdLevel,
                               final boolean connect3D,
                               final IntensityRelation[] relations,
                               final boolean fillHoles,
                               final boolean combineSeeds,
                               final boolean writeVrmlEnabled,
                               final String roiFileName,
                               final ImageOrganiserFrame frame,
                               final CanAddROIToFrame roiFrame,
                               final boolean closeImages,
                               final boolean verbose,
                               final ReportType thisReportType) throws ROIException, InvalidArgumentException
  {
    this(connector, seedROIs, images, thresholdLevel, connect3D, relations, fillHoles, combineSeeds,
         writeVrmlEnabled, roiFileName, frame, roiFrame, closeImages, verbose, thisReportType, (MonitorWorker) null);
  }

  /**
   * Constructor for main fuzzy connection worker, with a worker to check for cancellation.
   *
   * @param connector          the FuzzyConnector that created this FuzzyConnectionWorker.
   * @param seedROIs           list of the ROIs that are the seeds for the regions.
   * @param images             the input images (containing the pixel data).
   * @param thresholdLevel     the level of the connectedness threshold for the fuzzy connection (0.0 to 1.0).
   * @param connect3D          whether to include connectivity in the slice dimension.
   * @param relations          the intensity relations between the seed and other pixels (one per input image).
   * @param fillHoles          whether to fill in holes in the regions, or not.
   * @param combineSeeds       whether to combine any initial ROIs into a single single seed region, or not.
   * @param writeVrmlEnabled   whether to write a VRML file, or not.
   * @param roiFileName        the name of the ROI file to write, or null to open ROIs in the ROI frame.
   * @param frame              the pointer to the frame that created this worker, or null if one is not available
   *                           (in which case results will be output to System.out).
   * @param roiFrame           the ROI frame to use for writing the results.
   * @param closeImages        true if the input images are to be closed after reading.
   * @param verbose            talk a lot, or not.
   * @param thisReportType     the type of report to create.
   * @param monitorWorker      the worker to check for cancellation, or null to check this worker.
   * @throws ROIException              if there are no seed ROIs.
   * @throws InvalidArgumentException  if a supplied parameter is invalid, such as non-matching images.
   */
  public FuzzyConnectionWorker(final FuzzyConnector connector,
                               final List<ROI> seedROIs,
                               final ReadableImage[] images,
                               final float thresholdLevel,
                               final boolean connect3D,
                               final IntensityRelation[] relations,
                               final boolean fillHoles,
                               final boolean combineSeeds,
                               final boolean writeVrmlEnabled,
                               final String roiFileName,
                               final ImageOrganiserFrame frame,
                               final CanAddROIToFrame roiFrame,
                               final boolean closeImages,
                               final boolean verbose,
                               final ReportType thisReportType,
                               final MonitorWorker monitorWorker) throws ROIException, InvalidArgumentException
  {
    super(frame, connector.getProgramName());
    this.connector = connector;

    // check we've got some ROIs -
    if (seedROIs == null || seedROIs.size() < 1)
    {
      // A null or empty seed list is refused before any file is opened or any image is read.
      throw new ROIException("no seed ROIs supplied");
    }
    this.seedROIs = seedROIs;

    // check the input images -
    int nImages = 0;
    // A null image array is allowed. The data arrays are then empty, and parameter validation
    // below is skipped.
    if (images != null)
    {
      nImages = images.length;
      if (nImages < 1)
      {
        // that's not allowed:
        throw new ROIException("no input images");
      }

      // The relation array must have one entry per image; null means no relations are applied.
      if (relations != null && relations.length != nImages)
      {
        throw new InvalidArgumentException("number of intensity relationships specified (" +
                                           relations.length + ") does not match the number of input images (" +
                                           nImages + ")");
      }
    }

    this.pixelData = new Object[nImages];
    this.pixelTypes = new PixelDataType[nImages];

    if (roiFileName != null)
    {
      // after a successful fuzzy connect, write the results as an ROI file
      try
      {
        // check that we'll be able to write the file
        File roiFile = new File(roiFileName);
        // Resolving the canonical path makes a malformed name fail here, before the worker starts.
        // Both kinds of open failure become an ROIException.
        roiFile.getCanonicalPath(); // throws IOException if roiFileName is invalid
        try
        {
          // UTF-8 is preferred, and the platform default encoding is used only as a fallback.
          this.roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
          this.roiWriter = new OutputStreamWriter(new FileOutputStream(roiFile));
        }
        try
        {
          // Permission failures are ignored. On file systems without POSIX attributes this call
          // throws UnsupportedOperationException.
          Files.setPosixFilePermissions(roiFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
        }
        catch (final Exception ignored)
        {
        }
      }
      catch (FileNotFoundException e)
      {
        throw new ROIException("couldn't create ROI file: " + e.getMessage());
      }
      catch (IOException e)
      {
        throw new ROIException("couldn't create ROI file: " + e.getMessage());
      }
    }

    try
    {
    this.imageNames = new String[nImages];

    for (int i = 0; i < nImages; i++)
    {
      try
      {
        this.imageNames[i] = images[i].getSuggestedFileName();
        this.pixelData[i] = images[i].getPix(true);
        this.pixelTypes[i] = images[i].getPresentationPixelDataType();

        // get the dimensions of the first image
        if (i == 0)
        {
          // The first image sets the dimensions and pixel sizes, and later images are checked
          // against them.
          this.nCols = images[0].getNCols();
          this.nRows = images[0].getNRows();
          this.nSlices = images[0].getTotalNSlices();

          try
          {
            // Pixel width and height are required, and a missing one becomes an
            // InvalidArgumentException.
            this.pixelWidth = images[0].getPixelXSize();
            this.pixelHeight = images[0].getPixelYSize();
          }
          catch (ParameterNotSetException e)
          {
            throw new InvalidArgumentException("input image " + (i + 1) + ": " + e.getMessage(), e);
          }
          try
          {
            // Pixel depth is optional. It stays 0 and is rejected by validation only when
            // connect3D is set.
            this.pixelDepth = images[0].getPixelZSize();
          }
          catch (ParameterNotSetException ignored)
          {
            // carry on oblivious
          }
        }
        // check subsequent images are the same size
        else
        {
          if (images[i].getNCols() != this.nCols)
          {
            throw new InvalidArgumentException("input image " + (i + 1) +
                                               " does not have same number of columns as first input image");
          }
          if (images[i].getNRows() != this.nRows)
          {
            throw new InvalidArgumentException("input image " + (i + 1) +
                                               " does not have same number of rows as first input image");
          }
          if (images[i].getTotalNSlices() != this.nSlices)
          {
            throw new InvalidArgumentException("input image " + (i + 1) + " does not have same number of slices" +
                                               " as first input image");
          }
        }
        // Images are closed only after their pixel data is held, so a failed close loses nothing.
        if (closeImages)
        {
          try
          {
            images[i].close();
          }
          catch (InvalidImageException | IOException ignored)
          {
            // doesn't matter if closing an image fails - we've got the pixel data
          }
        }
      }
      catch (InvalidImageException e)
      {
        throw new InvalidArgumentException("input image " + (i + 1) + ": " + e.getMessage(), e);
      }
    }

    // A level of 0.5 gives 16383.5, which truncates to 16383. The result must lie strictly between
    // 0 and Short.MAX_VALUE: a level of 1.0 maps to 32767 and is rejected, as is any level below
    // 1/32767, which maps to 0.
    this.threshold = (short) (thresholdLevel * Short.MAX_VALUE);
    this.connect3D = connect3D;
    this.relations = relations;
    this.fillHolesEnabled = fillHoles;
    this.combineSeeds = combineSeeds;
    this.writeVrmlEnabled = writeVrmlEnabled;
    this.frame = frame;
    this.roiFrame = roiFrame;
    this.verbose = verbose;
    this.reportType = thisReportType;

    // Validation runs only when there is image data to work on.
    if (this.pixelData != null && this.pixelData.length != 0)
    {
      validateParameters();
    }
    }
    catch (final Throwable t)
    {
      closeRoiWriter();
      throw t;
    }

    // A null monitor means this worker checks its own cancellation.
    this.cancelWorker = monitorWorker == null ? this : monitorWorker;
  }

  /**
   * Constructor for fuzzy connection worker, given raw data, not images.
   *
   * @param seedROIs         List of the ROIs that are the seeds for the regions.
   * @param pixelData        the pixel data.
   * @param pixelType        the pixel data type.
   * @param nCols            the number of columns in the image.
   * @param nRows            the number of rows in the image.
   * @param nSlices          the number of slices in the image.
   * @param pixelWidth       the width of each pixel (mm).
   * @param pixelHeight      the height of each pixel (mm).
   * @param pixelDepth       the depth of each pixel (mm).
   * @param threshold        the level of the connectedness threshold for the fuzzy connection (0.0 to 1.0).
   * @param connect3D        whether to include connectivity in the 3D dimension, or to just consider 2D connectivity.
   * @param relations        the intensity relations between the seed and other pixels (one per input image).
   * @param fillHoles        whether to fill holes or not.
   * @param combineSeeds     whether to combine any initial ROIs into a single single seed region, or not.
   * @param writeVrmlEnabled whether to write a VRML file, or not.
   * @param frame            the pointer to the frame that created this worker, or null if not available
   *                         (in which case results will be output to System.out).
   * @param roiFrame         the ROI frame to use for writing the results.
   * @throws ROIException             if there are no seed ROIs.
   * @throws InvalidArgumentException if a supplied parameter is invalid in some other way.
   */
  public FuzzyConnectionWorker(final List<ROI> seedROIs,
                               final Object pixelData,
                               final PixelDataType pixelType,
                               final int nCols,
                               final int nRows,
                               final int nSlices,
                               final float pixelWidth,
                               final float pixelHeight,
                               final float pixelDepth,
                               final float threshold,
                               final boolean connect3D,
                               final IntensityRelation[] relations,
                               final boolean fillHoles,
                               final boolean combineSeeds,
                               final boolean writeVrmlEnabled,
                               final ImageOrganiserFrame frame,
                               final CanAddROIToFrame roiFrame) throws ROIException, InvalidArgumentException
  {
    // A single data array and type are wrapped as one-element arrays, and a default connector is
    // supplied.
    this(new FuzzyConnector(), seedROIs, new Object[]{pixelData}, new PixelDataType[]{pixelType}, nCols, nRows,
         nSlices, pixelWidth, pixelHeight, pixelDepth, threshold, connect3D, relations, fillHoles, combineSeeds,
         writeVrmlEnabled, frame, roiFrame);
  }

  /**
   * Constructor without a frame, in which the input images are always closed.
   *
   * @param seedROIs         List of the ROIs that are the seeds for the regions.
   * @param images           the input images (containing the pixel data).
   * @param thresholdLevel   the level of the connectedness threshold for the fuzzy connection (0.0 to 1.0).
   * @param connect3D        whether to include connectivity in the slice dimension.
   * @param relations        the intensity relations between the seed and other pixels (one per input image).
   * @param fillHoles        whether to fill in holes in the regions, or not.
   * @param combineSeeds     whether to combine any initial ROIs into a single single seed region, or not.
   * @param roiFileName      the name of the ROI file to write, or null to open ROIs in the ROI frame.
   * @param monitorWorker    the worker to check for cancellation, or null to check this worker.
   * @throws ROIException             if something goes wrong with creating the ROIs.
   * @throws InvalidArgumentException if a parameter is invalid.
   */
  public FuzzyConnectionWorker(final List<ROI> seedROIs,
                               final ReadableImage[] images,
                               final float thresholdLevel,
                               final boolean connect3D,
                               final IntensityRelation[] relations,
                               final boolean fillHoles,
                               final boolean combineSeeds,
                               final String roiFileName,
                               final MonitorWorker monitorWorker) throws ROIException, InvalidArgumentException
  {
    // This form writes no VRML, uses no frames, always closes the images, stays quiet and produces
    // no report.
    this(new FuzzyConnector(), seedROIs, images, thresholdLevel, connect3D, relations, fillHoles, combineSeeds,
         false, // no VRML
         roiFileName, null, null, true, false, null, monitorWorker);
  }

  /**
   * Constructor for fuzzy connection worker, given pixel data, list of seed ROIs.
   *
   * @param connector        the FuzzyConnector that created this FuzzyConnectionWorker.
   * @param seedROIs         list of the ROIs that are the seeds for the regions.
   * @param pixelData        the pixel data.
   * @param pixelTypes       the pixel data types.
   * @param nCols            the number of columns in the image.
   * @param nRows            the number of rows in the image.
   * @param nSlices          the number of slices in the image.
   * @param pixelWidth       the width of each pixel (mm).
   * @param pixelHeight      the height of each pixel (mm).
   * @param pixelDepth       the depth of each pixel (mm).
   * @param threshold        the level of the connectedness threshold for the fuzzy connection (0.0 to 1.0).
   * @param connect3D        whether to include connectivity in the slice dimension, or to just consider connectivity in 2D.
   * @param relations        the intensity relations between the seed and other pixels (one per input image).
   * @param fillHoles        whether to fill holes, or not.
   * @param combineSeeds     whether to combine any initial ROIs into a single single seed region, or not.
   * @param writeVrmlEnabled whether to write a VRML file, or not.
   * @param frame            the pointer to the frame that created this worker, or null if not available
   *                         (in which case results will be output to System.out).
   * @param roiFrame         the ROI frame to use for writing the results.
   * @throws ROIException if something goes wrong with the creation of the ROIs.
   * @throws InvalidArgumentException if the number of intensity relations does not match the number of inputs.
   */
  FuzzyConnectionWorker(final FuzzyConnector connector,
                        final List<ROI> seedROIs,
                        final Object[] pixelData,
                        final PixelDataType[] pixelTypes,
                        final int nCols,
                        final int nRows,
                        final int nSlices,
                        final float pixelWidth,
                        final float pixelHeight,
                        final float pixelDepth,
                        final float threshold,
                        final boolean connect3D,
                        final IntensityRelation[] relations,
                        final boolean fillHoles,
                        final boolean combineSeeds,
                        final boolean writeVrmlEnabled,
                        final ImageOrganiserFrame frame,
                        final CanAddROIToFrame roiFrame) throws ROIException, InvalidArgumentException
  {
    super(frame, connector.getProgramName());
    this.connector = connector;

    // check we've got some ROIs -
    if (seedROIs == null || seedROIs.size() < 1)
    {
      throw new ROIException("no seed ROIs supplied");
    }
    this.seedROIs = seedROIs;

    this.pixelData = pixelData;
    this.pixelTypes = pixelTypes;
    this.nCols = nCols;
    this.nRows = nRows;
    this.nSlices = nSlices;
    this.pixelWidth = pixelWidth;
    this.pixelHeight = pixelHeight;
    this.pixelDepth = pixelDepth;
    // Same scaling as in the image constructor: the level is multiplied by Short.MAX_VALUE and
    // truncated.
    this.threshold = (short) (threshold * Short.MAX_VALUE);
    this.connect3D = connect3D;

    // check the intensity relations, if supplied:
    if (relations != null && relations.length != pixelData.length)
    {
      throw new InvalidArgumentException("number of intensity relationships specified (" +
                                         relations.length + ") does not match the number of input images (" +
                                         pixelData.length + ")");
    }
    this.relations = relations;
    this.fillHolesEnabled = fillHoles;
    this.combineSeeds = combineSeeds;
    this.writeVrmlEnabled = writeVrmlEnabled;

    this.roiWriter = null;
    this.frame = frame;
    this.roiFrame = roiFrame;
    this.verbose = false;
    this.reportType = null;
    this.imageNames = null;

    // Here validation always runs, so a threshold, width or height out of range stops
    // construction.
    this.validateParameters();

    this.cancelWorker = this; // we monitor ourselves
  } // constructor:

  /**
   * Convert images to pixel data for fuzzy connection.
   *
   * @param images        the source images, one per input.
   * @param thresholdLevel the level of the connectedness threshold for the fuzzy connection (0.0 to 1.0).
   * @param relations the intensity relations between the seed and other pixels (one per input image).
   * @throws InvalidArgumentException if there are some problems with the input (inconsistent images, etc.)
   * @throws InvalidImageException if the pixels of an input image cannot be read.
   */
  FuzzyConnectionWorker(final ReadableImage[] images,
                        final float thresholdLevel,
                        final IntensityRelation[] relations) throws InvalidArgumentException, InvalidImageException
  {
    super((Component) null, "FuzzyConnector");
    this.connector = new FuzzyConnector(); // use defaults

    this.seedROIs = null;

    this.pixelData = new Object[images.length];
    this.pixelTypes = new PixelDataType[images.length];
    this.imageNames = new String[images.length];
    for (int i = 0; i < images.length; i++)
    {
      this.pixelData[i] = images[i].getPix(true);
      this.pixelTypes[i] = images[i].getPresentationPixelDataType();
      this.imageNames[i] = images[i].getSuggestedFileName();
    }

    this.nCols = images[0].getNCols();
    this.nRows = images[0].getNRows();
    this.nSlices = images[0].getNSlices();
    try
    {
      this.pixelWidth = images[0].getPixelXSize();
      this.pixelHeight = images[0].getPixelYSize();
    }
    catch (ParameterNotSetException e)
    {
      throw new InvalidArgumentException("input image 1: " + e.getMessage(), e);
    }
    try
    {
      this.pixelDepth = images[0].getPixelZSize();
    }
    catch (ParameterNotSetException ignored)
    {
      // we don't care about the pixel depth
    }
    this.threshold = (short) (thresholdLevel * Short.MAX_VALUE);
    // This form always connects in 3D, so validateParameters demands a positive pixel depth from
    // the first image.
    this.connect3D = true;

    // check the intensity relations, if supplied:
    if (relations != null && relations.length != pixelData.length)
    {
      throw new InvalidArgumentException("number of intensity relationships specified (" +
                                         relations.length + ") does not match the number of input images (" +
                                         pixelData.length + ")");
    }
    this.relations = relations;

    this.fillHolesEnabled = false;
    // The seeds are always combined in this form.
    this.combineSeeds = true;
    this.writeVrmlEnabled = false;

    this.roiWriter = null;
    this.frame = null;
    this.roiFrame = null;
    this.verbose = false;
    this.reportType = null;

    // The ROIException is converted so that this constructor throws only InvalidArgumentException.
    try
    {
      this.validateParameters();
    }
    catch (ROIException e)
    {
      throw new InvalidArgumentException(e.getMessage(), e);
    }

    this.cancelWorker = this; // we monitor ourselves
  } // constructor:

  /**
   * Validate parameters.
   *
   * @throws ROIException if there's something wrong with the parameters.
   */
  private void validateParameters() throws ROIException
  {
    // check the fuzzy threshold:
    if (this.threshold <= 0 || this.threshold >= Short.MAX_VALUE)
    {
      throw new ROIException("illegal fuzzy threshold level: " + this.threshold);
    }

    // check pixel dimensions:
    if (this.pixelWidth <= 0)
    {
      throw new ROIException("illegal pixel width: " + this.pixelWidth);
    }
    if (this.pixelHeight <= 0)
    {
      throw new ROIException("illegal pixel height: " + this.pixelHeight);
    }
    // Pixel depth matters only for 3D connection; in 2D a zero depth passes.
    if (this.connect3D && this.pixelDepth <= 0)
    {
      throw new ROIException("illegal pixel depth: " + this.pixelDepth);
    }
  } // validateParameters

  /**
   * Close the ROI writer, if there is one, ignoring any failure.
   */
  private void closeRoiWriter()
  {
    if (this.roiWriter != null)
    {
      try
      {
        this.roiWriter.close();
      }
      catch (IOException ignored)
      {
      }
    }
  } // closeRoiWriter

  @Override
  public ExitStatus doInBackground()
  {
    // Priority is lowered so that a long fuzzy connection runs behind the user interface thread.
    Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1); // reduce priority

    // find seed values -
    try
    {
      if (this.frame != null)
      {
        // A progress monitor exists only when there is a frame; the finally block closes it
        // whatever the outcome.
        this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame,
                                                                     "Fuzzy Connection in progress ...",
                                                                     "Fuzzy Connector");
        this.frame.showStatus("finding seed pixels ...");
      }
      int nROIs = this.seedROIs.size();
      int nPixels = this.nCols * this.nRows * this.nSlices;
      short[] totalFuzzyValues = new short[nPixels];
      int nFeatures = 0; // no features
      // With a single ROI or when combining, all seeds share one fuzzy array and one statistics
      // set, so a single mean and covariance describe every seed region. Otherwise each ROI gets
      // fresh statistics and its own array.
      if (nROIs == 1 || this.combineSeeds)
      {
        // combine seeds into one region
        RunningStatistics seedStats = new RunningStatistics(this.pixelData.length);
        for (int r = 0; r < nROIs; r++)
        {
          ROI roi = this.seedROIs.get(r);
          if (!roi.isDeleted())
          {
            markSeedPixels(roi, totalFuzzyValues, seedStats);
            try
            {
              // Cancellation is checked once per ROI while the seeds are being marked.
              this.cancelWorker.checkCancelled();
            }
            catch (CancelledException e)
            {
              return ExitStatus.CANCELLED_BY_USER;
            }
          }
        } // loop over ROIs

        if (this.frame != null)
        {
          this.frame.showStatus("fuzzy connecting ...");
        }
        // fuzzyConnect is given cancelWorker, so cancellation during growing is checked against
        // the monitoring worker.
        nFeatures += fuzzyConnect(totalFuzzyValues, seedStats, this.cancelWorker);
      }
      // not combining ROIs: independently grow each one
      else
      {
        for (int r = 0; r < nROIs; r++)
        {
          RunningStatistics seedStats = new RunningStatistics(this.pixelData.length);
          ROI roi = this.seedROIs.get(r);
          if (!roi.isDeleted())
          {
            short[] fuzzyValues = new short[nPixels];
            markSeedPixels(roi, fuzzyValues, seedStats);
            if (this.frame != null)
            {
              this.frame.showStatus("fuzzy connecting ROI " + (r + 1) + " ...");
            }
            nFeatures += fuzzyConnect(fuzzyValues, seedStats, this.cancelWorker);
            // combine the fuzzy values into the total
            for (int i = 0; i < nPixels; i++)
            {
              if (fuzzyValues[i] > totalFuzzyValues[i])
              {
                totalFuzzyValues[i] = fuzzyValues[i];
              }
            }
            try
            {
              this.cancelWorker.checkCancelled();
            }
            catch (CancelledException e)
            {
              return ExitStatus.CANCELLED_BY_USER;
            }
          }
        } // loop over ROIs
      } // don't combine ROIs

      // write out a VRML file, if requested:
      if (this.writeVrmlEnabled)
      {
        try
        {
          writeVrmlFile(totalFuzzyValues);
        }
        catch (IOException e)
        {
          if (this.frame != null)
          {
            this.frame.showStatus("write of VRML file failed: " + e.getMessage());
            this.frame.showError("write of VRML file failed: " + e.getMessage());
          }
          else
          {
            System.err.println(this.connector.getProgramName() +
                               ": ERROR: write of VRML file failed: " + e.getMessage() + ".");
          }
        }
        catch (CancelledException e)
        {
          if (this.frame != null)
          {
            this.frame.showStatus("write of VRML file cancelled");
          }
        }
      }

      // create ROIs from the fuzzy image -
      if (this.frame != null)
      {
        this.frame.showStatus("creating ROIs ...");
      }
      if (this.verbose)
      {
        System.out.print(this.connector.getProgramName() + ": creating ROIs ");
      }
      List<ROI> newROIs = new LinkedList<ROI>();
      double totalArea = 0.0;
      for (int s = 0; s < this.nSlices; s++)
      {
        if (this.verbose)
        {
          System.out.print(".");
        }
        // Each slice is contoured separately from the merged array. The same stored threshold that
        // decides region membership is passed as the contour level, with higher values taken as
        // inside.
        List<ContourROI> rois = ContourROI.getInstances(totalFuzzyValues, PixelDataType.SHORT, (ComplexMode) null,
                                                        (BitSet) null, s, this.nCols, this.nRows, this.pixelWidth,
                                                        this.pixelHeight, (byte) 0, this.threshold,
                                                        IntensityRelation.HYPERINTENSE, false, false);
        if (rois != null && rois.size() > 0)
        {
          // remove all ROIs with area less than one pixel -
          for (int i = 0; i < rois.size(); /* don't increment */ )
          {
            ROI oneROI = rois.get(i);
            ROIStats roiStats = oneROI.getStats((BitSet) null, (PixelDataType) null, this.nCols, this.nRows, 0,
                                                this.pixelWidth, this.pixelHeight, (ComplexMode) null);
            // ROIs smaller than one pixel are dropped; with 0.9 mm x 0.9 mm pixels, anything under
            // 0.81 sq mm goes. An ROI whose stats come back null is dropped too.
            if (roiStats == null || roiStats.area < this.pixelWidth * this.pixelHeight)
            {
              rois.remove(oneROI);
            }
            else
            {
              i++; // move on to next ROI
            }
          } // loop over ROIs looking for small ones

          // remove holes
          if (this.fillHolesEnabled)
          {
            for (int i = 0; i < rois.size(); i++)
            {
              ROI roi = rois.get(i);
              for (int j = 0; j < rois.size(); j++)
              {
                if (i != j)
                {
                  ROI testROI = rois.get(j);
                  // An ROI that lies wholly inside another is treated as a hole and removed from
                  // the list.
                  if (roi.contains(testROI))
                  {
                    // this is a hole! delete it
                    rois.remove(j);
                    // Stepping j back makes the ROI that slid into slot j get tested next.
                    j--;
                    if (j < i)
                    {
                      // Removing an entry before i shifts the current ROI down one place, so i
                      // follows it.
                      i--; // keep i on the same
                    }
                  }
                }
              } // loop over ROIs looking for holes
            } // loop over ROIs
          } // fill holes

          // get this slice's total area for reporting:
          ROIStats totalStats = ROI.getStats(rois, (BitSet) null, (PixelDataType) null, this.nCols,
                                             this.nRows, 0, this.pixelWidth, this.pixelHeight,
                                             CombineMode.XOR, MaskAction.NONE, MaskMode.HALF, 0.0, (ComplexMode) null);
          // The slice ROIs are combined with XOR, so an ROI nested inside another subtracts its
          // area. When holes are not filled, the slice area excludes them.
          if (totalStats != null)
          {
            // add in the slice area
            totalArea += totalStats.area;
          }
          // add the ROIs from this slice to the list of new ROIs
          newROIs.addAll(rois);
        }
        // Cancellation is checked once per slice. A CancelledException from here is caught below
        // and returns CANCELLED_BY_USER.
        this.cancelWorker.checkCancelled();
      } // loop over slices

      if (this.verbose)
      {
        System.out.println(" done.");
      }

      if (newROIs == null)
      {
        this.errorMessage = "no ROIs found";
        return ExitStatus.NON_SPECIFIC_ERROR;
      }
      // There are three outcomes. With a frame and no file, the ROIs go to the ROI frame. With a
      // file, they are written, and a summary and report follow. With neither, the assertion below
      // fires.
      if (this.frame != null && this.roiWriter == null)
      {
        this.frame.showStatus("adding ROIs ...");
        Integer showSlice = this.roiFrame.getSelectedSlice();
        for (int i = 0; i < newROIs.size(); i++)
        {
          ROI nextROI = newROIs.get(i);
          // select ROIs in the current slice
          if (showSlice != null && nextROI.getSlice() == showSlice)
          {
            nextROI.setState(ROIState.SELECTED);
          }
        }
        this.roiFrame.addROIs(newROIs);
      }
      else if (this.roiWriter != null)
      {
        if (this.frame != null)
        {
          this.frame.showStatus("writing ROIs ...");
        }
        if (this.verbose)
        {
          System.out.print(connector.getProgramName() + ": writing ROIs ... ");
        }
        // The threshold is written back as a fraction; the stored value 16383 appears as 0.500.
        ROI.write(newROIs, this.roiWriter, "Created by FuzzyConnector thr=" +
                                           LocaleIndependentFormats.THREE_DP_FORMAT.format(1.0f * this.threshold / Short.MAX_VALUE) +
                                           " 3D=" + (this.connect3D ? "yes" : "no"),
                  null,
                  this.nCols, this.nRows, this.pixelWidth, this.pixelHeight, this.pixelTypes[0], (ComplexMode) null);
        // The file writer is closed on this path only, before the summary and report are made.
        this.roiWriter.close();
        if (this.verbose)
        {
          System.out.println("done. ");
        }
        // make the summary lines:
        List<String> lines = new LinkedList<String>();
        if (this.imageNames != null)
        {
          if (this.imageNames.length == 1)
          {
            lines.add("For input image: " + this.imageNames[0]);
          }
          else
          {
            lines.add("For input images:");
            for (int i = 0; i < this.imageNames.length; i++)
            {
              lines.add(this.imageNames[i]);
            }
          }
        }
        lines.add("Total number of " + FuzzyConnectionWorker.featureLabel + "s found=" + nFeatures);
        lines.add("Total area of " + FuzzyConnectionWorker.featureLabel + "s=" +
                  LocaleIndependentFormats.TWO_DP_FORMAT.format(totalArea) + " sq. mm.");
        // calculate the volume in ml:
        double totalVolume = totalArea * this.pixelDepth / 1000.0;
        // Square mm times mm gives cubic mm, and 1000 cubic mm make one ml. For example, 2500 sq
        // mm with 2 mm slices gives 5000 cubic mm, printed as 5.0000 ml. If the pixel depth was
        // never set it stays 0, and so does the volume.
        lines.add("Total volume of " + FuzzyConnectionWorker.featureLabel + "s=" +
                  LocaleIndependentFormats.FOUR_DP_FORMAT.format(totalVolume) + " ml.");
        if (this.indeterminateMonitor != null)
        {
          this.indeterminateMonitor.close();
        }
        ReportGenerator reportGenerator = null;
        try
        {
          if (this.frame != null)
          {
            reportGenerator = ReportGenerator.getInstance(this.frame, lines,
                                                          "Fuzzy Connector",
                                                          this.imageNames[0]);
          }
          else
          {
            // The summary goes to standard output only when this worker is its own cancellation
            // monitor, that is, when it is not running for another worker.
            if (this.cancelWorker == this)
            {
              // write summary to standard output
              for (String s : lines)
              {
                System.out.println(this.connector.getProgramName() + ": " + s);
              }
            }
            if (this.reportType != null)
            {
              // The PDF is named after the first input image, with a .pdf suffix.
              reportGenerator = ReportGenerator.getInstance(this.reportType,
                                                            "Fuzzy Connector",
                                                            new File(ImageName.addSuffix(this.imageNames[0], ".pdf")));
            }
          }
          if (reportGenerator == null)
          {
            // null report generator means cancelled
            if (this.frame != null)
            {
              this.frame.showStatus("report generation cancelled");
            }
          }
          else
          {
            if (this.frame != null)
            {
              this.frame.showStatus("writing report ...");
            }
            writeReport(reportGenerator, this.imageNames, nFeatures, totalArea);
            if (this.frame != null)
            {
              this.frame.showStatus("report created");
            }
          }
        }
        catch (IOException e)
        {
          if (this.frame != null)
          {
            this.frame.showError("could not create report: " + e.getMessage());
            this.frame.showStatus("could not create report");
          }
          else
          {
            System.err.println(this.connector.getProgramName() +
                               ": ERROR: couldn't create PDF report: " + e.getMessage() + ".");
          }
        }
        catch (DocumentException e)
        {
          if (this.frame != null)
          {
            this.frame.showError("could not create report: " + e.getMessage());
            this.frame.showStatus("could not create report");
          }
          else
          {
            System.err.println(this.connector.getProgramName() +
                               ": ERROR: couldn't create PDF report: " + e.getMessage() + ".");
          }
        }

      } // roi writer is not null
      else
      {
        assert false : "frame is null and roiWriter is null";
      }
    }
    catch (CancelledException e)
    {
      // This catches cancellation from the per-slice check and from inside fuzzyConnect; the
      // per-ROI checks return directly.
      return ExitStatus.CANCELLED_BY_USER;
    }
    catch (IOException e)
    {
      this.errorMessage = "write of ROIs failed: " + e.getMessage();
      return ExitStatus.IO_ERROR;
    }
    catch (ROIException e)
    {
      this.errorMessage = e.getMessage();
      return ExitStatus.ROI_ERROR;
    }
    catch (OutOfMemoryError e)
    {
      // The worker reports running out of memory as its own exit status rather than failing
      // outright.
      this.errorMessage = "not enough memory - contact support for information about how to increase the amount of" +
                          " memory available to Jim";
      return ExitStatus.OUT_OF_MEMORY;
    }
    catch (Throwable t)
    {
      ErrorConsole.report(t);
      this.errorMessage = t.toString();
      return ExitStatus.INTERNAL_ERROR;
    }
    finally
    {
      // This runs on every exit path, including cancellation and errors, so the progress monitor
      // is always closed.
      if (this.indeterminateMonitor != null)
      {
        this.indeterminateMonitor.close();
      }
      closeRoiWriter();
      // we no longer need the pixel data - permit it to be garbage collected:
      this.pixelData = null;
      // With the seeds and pixel data cleared here, this worker cannot be run a second time.
      this.seedROIs = null;
    }
    return ExitStatus.NORMAL;
  } // doInBackground

  @Override
  public void done()
  {
    if (this.frame != null)
    {
      // The worker is detached from the frame before super.done() runs.
      this.frame.removeActionWorker(this);
      this.frame.showStatus("fuzzy connection done");
    }

    super.done();

    // report errors
    if (!isCancelled() && this.errorMessage != null)
    {
      if (this.frame != null)
      {
        this.frame.showStatus(this.errorMessage);
        this.frame.showError(this.errorMessage);
      }
    }
  } // done

  /**
   * Marks seed pixels in the fuzzy value array.
   *
   * @param roi        an ROI.
   * @param seedPixels pixels that are part of the region will be marked with value Short.MAX_VALUE.
   * @param seedStats  input statistics for which the seed pixel statistics will be accumulated.
   */
  private void markSeedPixels(final ROI roi,
                              final short[] seedPixels,
                              final RunningStatistics seedStats)
  {
    int z = roi.getSlice();
    // For a marker, only the marker pixel becomes a seed. Its four (2D) or six (3D) in-image
    // neighbours still add to the statistics, so a single point can supply enough samples for the
    // covariance.
    if (roi instanceof Marker)
    {
      Marker marker = (Marker) roi;
      // convert marker position from mm to pixels:
      float xPos = (float) marker.getX(); // position in mm
      float yPos = (float) marker.getY(); // position in mm
      // Positions in mm are turned into pixel indices, and the int cast truncates them.
      int x = (int) ROI.mmPosToPix(xPos, this.pixelWidth, this.nCols);
      int y = (int) ROI.mmPosToPix(yPos, this.pixelHeight, this.nRows);

      SeedPoint point = new SeedPoint(this, x, y, z, this.pixelData,
                                      this.pixelTypes, this.nCols, this.nRows);
      setFuzzyValue(seedPixels, point, Short.MAX_VALUE); // make this pixel part of the region
      // collect the statistics for the seed pixels once they're counted in
      seedStats.add(point.intensities);

      // add in the neighbouring pixels
      int nNeighbours = this.connect3D ? 6 : 4;
      int xOffset = 0, yOffset = 0, zOffset = 0;
      for (int n = 0; n < nNeighbours; n++)
      {
        // Same direction sequence as in growRegionStep: each case relies on the offsets left by
        // the case before it, so the order of the cases must not change.
        switch (n)
        {
          case 0:
            // nearest to the right
            xOffset = 1;
            break;
          case 1:
            // nearest up
            xOffset = 0;
            yOffset = 1;
            break;
          case 2:
            // nearest down
            yOffset = -1;
            break;
          case 3:
            // nearest to the left
            xOffset = -1;
            yOffset = 0;
            break;
          case 4:
            // nearest slice position - before
            xOffset = 0;
            zOffset = -1;
            break;
          case 5:
            // nearest slice position - after
            zOffset = 1;
            break;
          default:
            throw new InternalError("illegal switch");
        } // switch
        int testX = point.x + xOffset;
        int testY = point.y + yOffset;
        int testZ = point.z + zOffset;
        // make sure that the test pixel is within the image
        if (testX >= 0 && testX < this.nCols && testY >= 0 && testY < this.nRows &&
            testZ >= 0 && testZ < this.nSlices)
        {
          SeedPoint testPoint = new SeedPoint(this, testX, testY, testZ, this.pixelData,
                                              this.pixelTypes, this.nCols, this.nRows);
          // add the statistics of the neighbouring pixels
          seedStats.add(testPoint.intensities);
        }
      } // for each neighbour
    }
    else if (roi instanceof LineROI)
    {
      LineROI line = (LineROI) roi;
      // get the line start and end coordinates in mm:
      double startX = line.getX1();
      double startY = line.getY1();
      double endX = line.getX2();
      double endY = line.getY2();

      // convert these into pixels:
      int minX = (int) ROI.mmPosToPix(startX, this.pixelWidth, this.nCols);
      int minY = (int) ROI.mmPosToPix(startY, this.pixelHeight, this.nRows);
      int maxX = (int) ROI.mmPosToPix(endX, this.pixelWidth, this.nCols);
      int maxY = (int) ROI.mmPosToPix(endY, this.pixelHeight, this.nRows);
      // The endpoints are sorted on each axis so the loops run from low to high. The box then
      // covers the line whichever end was drawn first.
      if (maxX < minX)
      {
        int tmp = minX;
        minX = maxX;
        maxX = tmp;
      }
      if (maxY < minY)
      {
        int tmp = minY;
        minY = maxY;
        maxY = tmp;
      }

      // loop over the line ROI bounding box
      for (int y = minY; y <= maxY; y++)
      {
        for (int x = minX; x <= maxX; x++)
        {
          // work out how much intersection the line has with this pixel:
          Rectangle2D pixel2D = new Rectangle2D.Double(x, y, 1.0d, 1.0d); // area=1 sq pixel
          double intersectionLength = line.getIntersectionLength(pixel2D, this.nCols, this.nRows,
                                                                 this.pixelWidth, this.pixelHeight);
          // Only pixels the line actually crosses become seeds; pixels in the box but off the line
          // are skipped.
          if (intersectionLength > 0.0d)
          {
            SeedPoint point = new SeedPoint(this, x, y, z, this.pixelData,
                                            this.pixelTypes, this.nCols, this.nRows);
            setFuzzyValue(seedPixels, point, Short.MAX_VALUE); // make this pixel part of the region
            // collect the statistics for the seed pixels once they're counted in
            seedStats.add(point.intensities);
          }
        }
      }
    }
    else if (roi instanceof CurvedLineROI)
    {
      CurvedLineROI curve = (CurvedLineROI) roi;
      // draw each line segment separately:
      Point2D[] vertices = curve.getVertices();
      // A curve with n vertices gives n - 1 segments; one vertex or none adds nothing. A pixel
      // crossed by two adjacent segments is marked again and added to the statistics once for each
      // segment.
      for (int i = 0; i < vertices.length - 1; i++)
      {
        LineROI segmentROI = new LineROI(vertices[i].getX(),
                                         vertices[i].getY(),
                                         vertices[i + 1].getX(),
                                         vertices[i + 1].getY(),
                                         ROIState.NORMAL);
        // The temporary segment must carry the curve's slice, because the recursive call reads the
        // slice from the ROI it is given.
        segmentROI.setSlice(z);
        markSeedPixels(segmentROI, seedPixels, seedStats);
      }
    }
    else
    {
      // Any other shape is drawn into a one-slice mask indexed y * nCols + x. Every set bit then
      // becomes a seed on the ROI's own slice.
      BitSet b = new BitSet(this.nCols * this.nRows);
      // draw a bitmap of the ROI for this slice
      roi.getStats(b, PixelDataType.BINARY, this.nCols, this.nRows, 0,
                   this.pixelWidth, this.pixelHeight, MaskAction.MASK_INSIDE, MaskMode.HALF, 1.0,
                   (PrintStream) null, false, (ComplexMode) null);
      // draw the BitSet into the seedPixels array
      for (int y = 0; y < this.nRows; y++)
      {
        int index = y * this.nCols;
        for (int x = 0; x < this.nCols; x++)
        {
          if (b.get(index + x))
          {
            SeedPoint point = new SeedPoint(this, x, y, z, this.pixelData,
                                            this.pixelTypes, this.nCols, this.nRows);
            setFuzzyValue(seedPixels, point, Short.MAX_VALUE); // make this pixel part of the region
            // collect the statistics for the seed pixels once they're counted in
            seedStats.add(point.intensities);
          }
        }
      }
    }
  } // markSeedPixels

  /**
   * Carry out the fuzzy connection. The neighbours of the seed pixels are queued, and queued pixels are
   * taken in turn: each one is assigned the maximum of its neighbours' membership values, each limited by
   * the pair affinity with that neighbour.
   *
   * @param seedValues        the seed values.
   * @param seedStats         a RunningStatistics object that has accumulated the pixel data over the seed regions.
   * @param monitorWorker     a ProgressMonitor worker for checking if the user has cancelled the fuzzy connection.
   * @return the number of features found.
   * @throws ROIException if the fuzzy connection failed for some reason - probably too few seed pixels.
   */
  protected int fuzzyConnect(final short[] seedValues,
                             final RunningStatistics seedStats,
                             final MonitorWorker monitorWorker) throws ROIException
  {
    // A TreeSet holds only one of any elements that PixelComparator reports as equal.
    // growRegionStep always takes its first element.
    TreeSet<SeedPoint> pendingPixels = new TreeSet<SeedPoint>(
            new PixelComparator(this.nCols, this.nRows));
    // scan the image filling the pending pixels tree with the neighbours of the seed pixels:
    int yzOffset = 0;
    // Seeds are recognised by their value reaching the threshold rather than by a separate flag.
    // In the combined case, every marked pixel from all the ROIs therefore starts the growth at
    // once.
    for (int z = 0; z < this.nSlices; z++, yzOffset += this.nCols * this.nRows)
    {
      int pOffset = yzOffset;
      for (int y = 0; y < this.nRows; y++, pOffset += this.nCols)
      {
        int p = pOffset; // index of this pixel
        for (int x = 0; x < this.nCols; x++, p++)
        {
          if (seedValues[p] >= this.threshold)
          {
            // Only the neighbours are queued. The seed pixels themselves are never processed, and
            // growRegionStep would skip them anyway.
            addNeighbourPixels(pendingPixels, x, y, z);
          }
        }
      }
    }

    // Having no seed pixels at all is not an error. Nothing is grown, the queued neighbours are
    // discarded, and zero features are reported for this seed set.
    if (seedStats.getCount() < 1)
    {
      // no seed pixels found, so we'll take an early return
      return 0;
    }

    // The covariance of n inputs needs more than n seed samples. With one image at least two
    // samples are required, and with three images at least four. A single 2D marker away from the
    // image edge supplies five samples (itself plus four neighbours), which is enough for up to
    // four images.
    if (seedStats.getCount() <= this.pixelData.length)
    {
      if (this.combineSeeds)
      {
        throw new ROIException("not enough seed pixels for this many input images; specify more");
      }
      else
      {
        throw new ROIException("cannot use ROIs as separate seeds with this many input images;" +
                               " either combine or use bigger ROIs");
      }
    }
    // work out inverse covariance matrix
    float[] mean = seedStats.getMean();
    float[][] covariance = seedStats.getCovariance();
    // When every covariance entry is zero, as when all seed samples are equal, the growing step is
    // skipped entirely. Only pixels already at or above the threshold then count towards the
    // features.
    if (!MatrixUtils.isZero(covariance))
    {
      int n = mean.length;
      float[] b = new float[n];
      for (int i = 0; i < n; i++)
      {
        b[i] = 1.0f;
      }
      try
      {
        // The same covariance array is what growRegionStep later receives as inverseCV, so this
        // call must come before the growing loop. A NotFittedException here is reported as an ROI
        // error. Passing the same image twice makes the covariance singular.
        MatrixUtils.solve(covariance, b);
      }
      catch (NotFittedException e)
      {
        throw new ROIException("bad covariance: have you accidentally used the same input image more than once?");
      }
      // now, keep removing pixels from the pendingPixels list, until its empty
      Twiddler twiddler = null;
      if (this.verbose)
      {
        System.out.print(this.connector.getProgramName() + ": iterating: ");
        twiddler = new Twiddler();
      }
      int nIter = 0;
      // growRegionStep returns false only once the pending set is empty. Cancellation is checked
      // after every single step, not only at the ticks below.
      while (growRegionStep(pendingPixels, seedValues, mean, covariance))
      {
        // Because of the post-increment, the twiddler ticks on steps 0, 10000, 20000 and so on.
        if (nIter++ % 10000 == 0)
        {
          if (this.verbose)
          {
            twiddler.twiddle();
          }
        }
        monitorWorker.checkCancelled();
      }
      if (this.verbose)
      {
        twiddler.done();
      }
    }
    // count the almost certain pixels to count the number of features
    return countRegions(seedValues);
  } // fuzzyConnect

  /**
   * Write the results of the fuzzy connection as a VRML file.
   *
   * @param fuzzyValues fuzzy connection values for each pixel.
   * @throws CancelledException if the user chooses to cancel this operation.
   * @throws IOException        if the VRML file could not be written for any reason.
   */
  private void writeVrmlFile(final short[] fuzzyValues) throws CancelledException, IOException
  {
    if (this.writeVrmlEnabled)
    {
      try
      {
        // The VRML file is named after the first input image, with the VRML extension.
        if (this.imageNames == null)
        {
          throw new IOException("no input image name from which to name the VRML file");
        }
        String vrmlName = ImageName.addExtension(this.imageNames[0], ThreeDModelType.VRML.fileExtension);
        if (this.frame != null)
        {
          this.frame.showStatus("writing VRML to " + vrmlName + " ...");
        }
        if (this.verbose)
        {
          System.out.print(this.connector.getProgramName() + ": writing VRML file " + vrmlName + " ... ");
        }
        // generate the isosurface
        try (UNCImage image = new UNCImage(UNCPixFormat.GREY, 3, new int[]{this.nSlices, this.nRows, this.nCols}))
        {
          // The dimensions are given as slices, rows, columns, and the spacing as width, height,
          // depth; both orders must stay as they are.
          image.setPixelSpacing(new Float[]{this.pixelWidth, this.pixelHeight, this.pixelDepth});
          image.putPix(fuzzyValues, true);
          IsoSurfaceGenerator isoSurfaceGenerator = new IsoSurfaceGenerator(image, (IsoSurfaceSelectionDialog) null);
          // The isosurface uses the stored threshold, the same level that defines the ROIs.
          isoSurfaceGenerator.setLevel(this.threshold, 0, (Flag) null);
          // write out the vrml file
          try (ThreeDModelWriter writer = new ThreeDModelWriter(ThreeDModelType.VRML, vrmlName))
          {
            writer.writeModel(isoSurfaceGenerator.getIsoSurface());
          }
        }
        if (this.verbose)
        {
          System.out.println("done. ");
        }
      }
      catch (InvalidImageException | InstantiationException e)
      {
        // These are wrapped so the caller needs only one handler for write failures.
        throw new IOException(e);
      }
    }
  } // writeVrmlFile

  /**
   * Removes the first pending pixel and, if it is not yet part of the region, assigns it the best membership
   * value from its neighbours.
   *
   * @param pixels    a TreeSet containing all the pixels that are candidates for region membership.
   * @param fuzziness an array containing pixels' current assessed membership of the region.
   * @param avgInputs array of the mean pixel values for each image.
   * @param inverseCV the inverse of the covariance matrix.
   * @return true if a pixel was taken from the set, false if the set was empty.
   */
  private boolean growRegionStep(final TreeSet<SeedPoint> pixels,
                                 final short[] fuzziness,
                                 final float[] avgInputs,
                                 final float[][] inverseCV)
  {
    int neighbourIndex;
    int nNeighbours;

    if (pixels.size() > 0)
    {
      // first() followed by remove() takes the lowest element under PixelComparator. A removed
      // pixel can be queued again later by another neighbour.
      SeedPoint bestPixel = pixels.first(); // the best pixel will be the first one
      int x, y, z;
      pixels.remove(bestPixel); // remove from the tree
      x = bestPixel.x;
      y = bestPixel.y;
      z = bestPixel.z;

      // check if we need to do anything with this pixel
      // we don't do anything for pixels which are already part of the region
      int index = x + this.nCols * (y + this.nRows * z);
      // Pixels already at or above the threshold are left alone. This includes every seed pixel,
      // which holds Short.MAX_VALUE, so seeds are never overwritten by growing.
      if (fuzziness[index] < this.threshold)
      {
        // want to find the fuzziness to be assigned to this pixel - this is the
        // maximum fuzziness of all neighbours' pair affinities, limited by their fuzziness
        int xOffset = 0, yOffset = 0, zOffset = 0;
        short nextVal, maxVal = 0;
        nNeighbours = this.connect3D ? 6 : 4;
        for (neighbourIndex = 0; neighbourIndex < nNeighbours; neighbourIndex++)
        {
          // The offsets are not reset in every case. Each case changes only the components that
          // differ from the case before it, so the directions come out as (+1,0,0), (0,+1,0),
          // (0,-1,0), (-1,0,0), (0,0,-1) and (0,0,+1) only when the cases run in this order
          // starting from zero. Reordering, skipping or adding a case gives the wrong neighbours.
          // In 2D only cases 0 to 3 run, so zOffset stays zero throughout.
          switch (neighbourIndex)
          {
            case 0:
              // nearest to the right
              xOffset = 1;
              break;
            case 1:
              // nearest up
              xOffset = 0;
              yOffset = 1;
              break;
            case 2:
              // nearest down
              yOffset = -1;
              break;
            case 3:
              // nearest to the left
              xOffset = -1;
              yOffset = 0;
              break;
            case 4:
              // nearest slice position - before
              xOffset = 0;
              zOffset = -1;
              break;
            case 5:
              // nearest slice position - after
              zOffset = 1;
              break;
            default:
              throw new InternalError("illegal case in switch: " + neighbourIndex);
          }
          int testX = x + xOffset;
          int testY = y + yOffset;
          int testZ = z + zOffset;
          // make sure that the test pixel is within the image
          if (testX >= 0 && testX < this.nCols && testY >= 0 && testY < this.nRows &&
              testZ >= 0 && testZ < this.nSlices)
          {
            SeedPoint oneNeighbour = new SeedPoint(this, testX, testY, testZ,
                                                   this.pixelData,
                                                   this.pixelTypes,
                                                   this.nCols,
                                                   this.nRows);
            short pairAffinity = pairAffinity(bestPixel, oneNeighbour, avgInputs,
                                              inverseCV, this.nCols * this.nRows);
            int neighbourValueIndex = testX + this.nCols * (testY + this.nRows * testZ);
            short neighbourValue = fuzziness[neighbourValueIndex];
            // limit the neighbour's membership value by the affinity between pixels
            if (neighbourValue < pairAffinity)
            {
              nextVal = neighbourValue;
            }
            else
            {
              nextVal = pairAffinity;
            }
            // we want the maximum found so far over all neighbours
            if (nextVal > maxVal)
            {
              maxVal = nextVal;
            }
          } // inside the image
        } // for each neighbour
        // A pixel is updated only when the new value is strictly higher than its current one, so
        // values only ever rise. A pixel that is queued again stops changing once no neighbour
        // offers more, and that is what lets the loop in fuzzyConnect end. Values below a quarter
        // of the threshold are discarded and not spread further. With a threshold level of 0.5 the
        // stored threshold is 16383, and the integer cutoff is 16383 / 4 = 4095.
        if (maxVal > fuzziness[this.nCols * (y + this.nRows * z) + x] && maxVal >= this.threshold / 4)
        {
          // maxVal is the best assessment we have of whether this pixel is in the region or not
          setFuzzyValue(fuzziness, bestPixel, maxVal);
          // and add its potential neighbours
          addNeighbourPixels(pixels, x, y, z);
        }
      } // pixel has not yet been allocated
      return true;
    }
    return false;
  } // growRegionStep

  /**
   * Returns the pair affinity for a given pair of pixels.
   *
   * @param pixelOne an individual SeedPoint, containing information on one pixel.
   * @param pixelTwo another individual SeedPoint, containing information on another pixel.
   * @param avgInputs the mean input values over the seed pixels.
   * @param inverseCV the inverse of the covariance matrix.
   * @param areaSize  size of slice containing the two pixels.
   * @return the correlation between the two pixels, from zero (low correlation i.e. they are
   * unlikely to be related) to Short.MAX_VALUE meaning high correlation between the pixels.
   */
  private short pairAffinity(final SeedPoint pixelOne,
                             final SeedPoint pixelTwo,
                             final float[] avgInputs,
                             final float[][] inverseCV,
                             final int areaSize)
  {
    // A pixel paired with itself gets full affinity without any statistics being consulted.
    if (pixelOne.equals(pixelTwo))
    {
      return Short.MAX_VALUE; // we are one with ourselves
    }

    int maxAffinity = Short.MAX_VALUE;
    int h = avgInputs.length;
    float[] mahan = new float[h];
    float stdDev = FuzzyConnectionWorker.baseFuzziness;
    // calculate the differences from the means (in mahan), and increase stdDev where needed
    int i;
    for (i = 0; i < h; i++)
    {
      // The pair is judged by the mean of its two intensities. The affinity therefore measures how
      // far the pair's midpoint lies from the seed mean, not how different the two pixels are from
      // each other.
      mahan[i] = (float) ((pixelOne.intensities[i] + pixelTwo.intensities[i]) / 2.0) - avgInputs[i];
      // if intensity relations are specified, and the behaviour is as specified, we broaden the
      // distribution beyond strict statistical terms
      if (this.relations != null)
      {
        if (this.relations[i] == IntensityRelation.HYPERINTENSE)
        {
          // Both pixels must lie strictly above the seed mean. If one is above and the other is at
          // or below it, the pair gains no extra tolerance.
          if (pixelOne.intensities[i] > avgInputs[i] && pixelTwo.intensities[i] > avgInputs[i])
          {
            stdDev += FuzzyConnectionWorker.fuzzinessIncrement;
          }
        }
        else if (this.relations[i] == IntensityRelation.HYPOINTENSE)
        {
          if (pixelOne.intensities[i] < avgInputs[i] && pixelTwo.intensities[i] < avgInputs[i])
          {
            stdDev += FuzzyConnectionWorker.fuzzinessIncrement;
          }
        }
      }
    }
    // return the pair affinity scaled to maxAffinity
    return (short) (maxAffinity * StrictMath.exp(-1.0f / stdDev / stdDev *
                                                 MatrixUtils.dotProduct(mahan, MatrixUtils.multiply(inverseCV, mahan))));
  } // pairAffinity

  /**
   * Set a value in the fuzziness array.
   *
   * @param fuzziness the fuzziness array.
   * @param point     the SeedPoint to set (includes pixel coordinates).
   * @param value     the value to set it to.
   */
  protected void setFuzzyValue(final short[] fuzziness,
                               final SeedPoint point,
                               final short value
  )
  {
    // This uses the same flat layout as the rest of the class, z * nCols * nRows + y * nCols + x.
    int zOffset = point.z * this.nCols * this.nRows;
    int yOffset = point.y * this.nCols;
    fuzziness[zOffset + yOffset + point.x] = value;
  } // setFuzzyValue

  /**
   * For a given pixel, place its immediate neighbours in a TreeSet of SeedPoint objects.
   *
   * @param pixels the TreeSet of pending pixels.
   * @param x      the x-coordinate of this pixel.
   * @param y      the y-coordinate of this pixel.
   * @param z      the z-coordinate (slice position) of this pixel.
   */
  private void addNeighbourPixels(final TreeSet<SeedPoint> pixels,
                                  final int x,
                                  final int y,
                                  final int z
  )
  {
    int xOffset = 0, yOffset = 0, zOffset = 0;
    SeedPoint newPixel;
    int nNeighbours = this.connect3D ? 6 : 4;
    for (int n = 0; n < nNeighbours; n++)
    {
      // Same cumulative offset scheme as in growRegionStep: the six cases must run in order from
      // zero for each to yield a single unit step.
      switch (n)
      {
        case 0:
          // nearest to the right
          xOffset = 1;
          break;
        case 1:
          // nearest up
          xOffset = 0;
          yOffset = 1;
          break;
        case 2:
          // nearest down
          yOffset = -1;
          break;
        case 3:
          // nearest to the left
          xOffset = -1;
          yOffset = 0;
          break;
        case 4:
          // nearest slice before
          xOffset = 0;
          zOffset = -1;
          break;
        case 5:
          // nearest slice after
          zOffset = 1;
          break;
        default:
          throw new InternalError("illegal switch");
      } // switch
      int nextX = x + xOffset;
      int nextY = y + yOffset;
      int nextZ = z + zOffset;
      // Neighbours outside the image are skipped, and a neighbour already in the set is not added
      // twice.
      if (nextX >= 0 && nextX < this.nCols && nextY >= 0 && nextY < this.nRows
          && nextZ >= 0 && nextZ < this.nSlices)
      {
        newPixel = new SeedPoint(this, nextX, nextY, nextZ,
                                 this.pixelData, this.pixelTypes, this.nCols, this.nRows);
        // add the new pixel into the tree
        pixels.add(newPixel);
      }
    } // for each neighbour
  } // addNeighbourPixels

  /**
   * Count the separate connected regions in a fuzziness map whose values reach the fuzzy threshold.
   *
   * @param fuzziness the fuzziness map of the image.
   * @return the number of distinct regions present, or zero if no regions were identified.
   */
  private int countRegions(final short[] fuzziness)
  {
    // This counts connected groups of member pixels. Connectivity follows connect3D, so two
    // regions touching only across slices count as one in 3D and as two in 2D.
    int result = 0;
    // we search for connected regions which satisfy the fuzzy criterion:
    BitSet mask = new BitSet(fuzziness.length);
    int yzOffset = 0;
    for (int z = 0; z < this.nSlices; z++, yzOffset += this.nCols * this.nRows)
    {
      int pOffset = yzOffset;
      for (int y = 0; y < this.nRows; y++, pOffset += this.nCols)
      {
        int p = pOffset; // index of this pixel
        for (int x = 0; x < this.nCols; x++, p++)
        {
          // The mask stops a pixel already reached from an earlier start from opening a new
          // region.
          if (fuzziness[p] >= this.threshold && !mask.get(p))
          {
            // begin a new region:
            result++;
            Point3i seedPixel = new Point3i(x, y, z);
            TreeSet<Point3i> pendingPixels = new TreeSet<Point3i>(
                    new PixelComparator(this.nCols, this.nRows));
            addRegionNeighbours(pendingPixels, seedPixel, fuzziness, mask);
            // now, keep removing pixels from the pendingPixels list, until its empty
            while (pendingPixels.size() > 0)
            {
              Point3i bestPixel = pendingPixels.first();
              pendingPixels.remove(bestPixel);
              addRegionNeighbours(pendingPixels, bestPixel, fuzziness, mask);
            } // remove pixels from the TreeSet
          } // seed pixel is part of the region
        } // loop along x
      } // loop along y
    } // loop along z
    return result;
  } // countRegions

  /**
   * For a given point, mark it as visited and place its unvisited neighbours above the threshold in the
   * pendingPixels TreeSet.
   *
   * @param pendingPixels TreeSet of pending pixels.
   * @param point         the Point3i to add the neighbours of.
   * @param fuzziness     the fuzzy connection value array.
   * @param visited       mask of pixels that have already been tested.
   */
  private void addRegionNeighbours(final TreeSet<Point3i> pendingPixels,
                                   final Point3i point,
                                   final short[] fuzziness,
                                   final BitSet visited
  )
  {
    // make sure we've visited this one -
    int x = point.x, y = point.y, z = point.z;
    // A pixel is marked when it is taken from the set, not when it is queued.
    visited.set(x + this.nCols * (y + this.nRows * z));

    int xOffset = 0, yOffset = 0, zOffset = 0;
    int nNeighbours = this.connect3D ? 6 : 4;
    int nPixelsInSlice = this.nCols * this.nRows;
    for (int n = 0; n < nNeighbours; n++)
    {
      // Same cumulative offset scheme as the other neighbour loops; the case order produces right,
      // up, down, left, slice before, slice after.
      switch (n)
      {
        case 0:
          // nearest to the right
          xOffset = 1;
          break;
        case 1:
          // nearest up
          xOffset = 0;
          yOffset = 1;
          break;
        case 2:
          // nearest down
          yOffset = -1;
          break;
        case 3:
          // nearest to the left
          xOffset = -1;
          yOffset = 0;
          break;
        case 4:
          // nearest slice before
          xOffset = 0;
          zOffset = -1;
          break;
        case 5:
          // nearest slice after
          zOffset = 1;
          break;
        default:
          throw new InternalError("illegal case in switch: " + n);
      } // switch
      int nextX = x + xOffset;
      int nextY = y + yOffset;
      int nextZ = z + zOffset;
      int nextIndex = nextZ * nPixelsInSlice + nextY * this.nCols + nextX;
      // The bounds tests come first in this condition, so an out-of-range nextIndex, which can be
      // negative, never reaches the array.
      if (nextX >= 0 && nextX < this.nCols && nextY >= 0 && nextY < this.nRows &&
          nextZ >= 0 && nextZ < this.nSlices && fuzziness[nextIndex] >= this.threshold &&
          !visited.get(nextIndex))
      {
        Point3i neighbour = new Point3i(nextX, nextY, nextZ);
        // add the new pixel into the tree:
        pendingPixels.add(neighbour);
      }
    } // for each neighbour
  } // addRegionNeighbours

  /**
   * Write the report to the ReportGenerator.
   *
   * @param reportGenerator the report generator.
   * @param imageNames      the input image names.
   * @param nFeatures       the number of features found.
   * @param totalArea       the total area, in mm<sup>2</sup>.
   */
  void writeReport(ReportGenerator reportGenerator,
                   String[] imageNames,
                   int nFeatures,
                   double totalArea
  ) throws IOException
  {
    if (imageNames != null)
    {
      if (imageNames.length == 1)
      {
        reportGenerator.addParagraph("Input image: " + imageNames[0]);
      }
      else
      {
        reportGenerator.addParagraph("  Input images:");
        for (int i = 0; i < imageNames.length; i++)
        {
          reportGenerator.addParagraph("    " + imageNames[i]);
        }
      }
    }
    reportGenerator.addParagraph("Pixel width=" +
                                 LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelWidth) + " mm");
    reportGenerator.addParagraph("Pixel height=" +
                                 LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelHeight) + " mm");
    // The pixel depth is reported even when it was never set, in which case it shows as 0.
    reportGenerator.addParagraph("Pixel depth=" +
                                 LocaleIndependentFormats.SIX_DP_FORMAT.format(this.pixelDepth) + " mm");
    reportGenerator.addParagraph("Fuzzy threshold=" +
                                 LocaleIndependentFormats.THREE_DP_FORMAT.format(1.0f * this.threshold / Short.MAX_VALUE));
    reportGenerator.addParagraph("Combine ROIs=" + this.combineSeeds);
    reportGenerator.addParagraph("Connect in 3D=" + this.connect3D);
    reportGenerator.addParagraph("Fill holes=" + this.fillHolesEnabled);
    reportGenerator.addParagraph("Total number of " + FuzzyConnectionWorker.featureLabel + "s found=" + nFeatures);
    reportGenerator.addParagraph("Total area of " + FuzzyConnectionWorker.featureLabel + "s=" +
                                 LocaleIndependentFormats.TWO_DP_FORMAT.format(totalArea) + " sq. mm.");
    // calculate the volume in ml:
    double totalVolume = totalArea * this.pixelDepth / 1000.0;
    reportGenerator.addParagraph("Total volume of " + FuzzyConnectionWorker.featureLabel + "s=" +
                                 LocaleIndependentFormats.FOUR_DP_FORMAT.format(totalVolume) + " ml");
    reportGenerator.generateReport();
  } // writeReport

} // class FuzzyConnectionWorker

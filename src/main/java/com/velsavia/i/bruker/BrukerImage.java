package com.velsavia.i.bruker;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Manufacturer;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.dicom.Uid;
import com.velsavia.dicomdir.ImageInfo;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.RotationAngle;
import com.velsavia.io.Input;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A representation of an image from a Bruker MR scanner, using ParaVision files.
 * <p>
 * The image file is a 2dseq file. The folder holding it also holds the reco, visu_pars, id and IntraGate.info
 * parameter files; the folder two levels above holds the method, AdjStatePerScan, acqp and uxnmr.par files;
 * and the folder above that holds the subject and AdjStatePerStudy files.
 */
public class BrukerImage implements ImageInfo
{
  /** Prefix of a parameter name. */
  final static String PARAM_PREFIX = "##$";

  /** Prefix of a parameter set command. */
  private final static String SET_PAR_PREFIX = "set par::";

  /** Parameter indicating the scan sequence and method. */
  private static final String METHOD_KEY = "Method";
  /** Parameter indicating the total duration in milliseconds of the movie frames. */
  private static final String TIME_FOR_MOVIE_FRAMES_KEY = "TimeForMovieFrames";
  /** Parameter indicating the TR time in milliseconds. */
  private static final String PVM_REPETITION_TIME_KEY = "PVM_RepetitionTime";
  /** Parameter indicating the number of slices in a slice pack. */
  private static final String PVM_SPACK_ARR_N_SLICES_KEY = "PVM_SPackArrNSlices";
  /** Parameter indicating the number of repetitions. */
  private static final String PVM_N_REPETITIONS_KEY = "PVM_NRepetitions";
  /** Parameter indicating the TE time in milliseconds. */
  private static final String PVM_ECHO_TIME_KEY = "PVM_EchoTime";
  /** Parameter indicating the pixel spatial resolution in millimetres. */
  private static final String PVM_SPATIAL_RESOLUTION_KEY = "PVM_SpatResol";
  /** Parameter indicating the slice thickness in millimetres. */
  private static final String PVM_SLICE_THICK_KEY = "PVM_SliceThick";
  /** Parameter indicating the number of slice packs. */
  private static final String PVM_N_SPACKS_KEY = "PVM_NSPacks";
  /** Parameter indicating the numbers of slices in each slice pack. */
  private static final String PVM_SPACK_SLICE_COUNTS_KEY = "PVM_SPackArrNSlices";
  /** Parameter indicating the orientation of each slice pack. */
  private static final String PVM_SPACK_ARR_SLICE_ORIENT_KEY = "PVM_SPackArrSliceOrient";
  /** Parameter indicating the default gradient orientation for each slice pack. */
  private static final String PVM_SPACK_ARR_GRAD_ORIENT_KEY = "PVM_SpackArrGradOrient".equals("") ? "" : "PVM_SPackArrGradOrient";
  /** Parameter indicating the number of diffusion images. */
  private static final String PVM_DW_N_DIFF_EXP_KEY = "PVM_DwNDiffExp";
  /** Parameter indicating diffusion b-values for each diffusion image. */
  private static final String PVM_DW_BVAL_EACH_KEY = "PVM_DwBvalEach";
  /** Parameter indicating the gradient vectors for each diffusion image. */
  private static final String PVM_DW_GRAD_VEC_KEY = "PVM_DwGradVec";
  /** Parameter indicating the b-matrix for each diffusion image. */
  private static final String PVM_DW_B_MAT_KEY = "PVM_DwBMat";
  /** Parameter indicating the trigger delay in milliseconds. */
  private static final String PVM_TRIGGER_DELAY_KEY = "PVM_TriggerDelay";
  /** Parameter indicating the size of the reconstructed image. */
  private static final String RECO_SIZE_KEY = "RECO_size";
  /** Parameter indicating the orientation of the reconstructed image. */
  private static final String RECO_TRANSPOSITION_KEY = "RECO_transposition";
  /** Parameter indicating the field of view of the reconstructed image. */
  private static final String RECO_FOV_KEY = "RECO_fov";
  /** Parameter indicating the time of the reconstruction. */
  private static final String RECO_TIME_KEY = "RECO_time";
  /** Parameter indicating the byte order to use to read the reconstructed image. */
  private static final String RECO_BYTE_ORDER_KEY = "RECO_byte_order";
  /** Parameter indicating the word type used to store pixel values. */
  private static final String RECO_WORD_TYPE_KEY = "RECO_wordtype";
  /** Parameter indicating the offsets to use to scale the pixel values. */
  private static final String RECO_MAP_OFFSET_KEY = "RECO_map_offset";
  /** Parameter indicating the slopes to use to scale the pixel values. */
  private static final String RECO_MAP_SLOPE_KEY = "RECO_map_slope";
  /** Parameter indicating the minimum values for each dataset. */
  private static final String RECO_MAP_MIN_KEY = "RECO_map_min";
  /** Parameter indicating the maximum values for each dataset. */
  private static final String RECO_MAP_MAX_KEY = "RECO_map_max";
  /** Parameter indicating the data type (magnitude, real, etc.). */
  private static final String RECO_IMAGE_TYPE_KEY = "RECO_image_type";
  /** Parameter indicating the subject identity. */
  private static final String SUBJECT_ID_KEY = "SUBJECT_id";
  /** Parameter indicating the subject patient instance UID. */
  private static final String SUBJECT_PATIENT_INSTANCE_UID_KEY = "SUBJECT_patient_instance_uid";
  /** Parameter indicating the subject name. */
  private static final String SUBJECT_NAME_KEY = "SUBJECT_name_string";
  /** Parameter indicating the subject birth date. */
  private static final String SUBJECT_BIRTH_DATE_KEY = "SUBJECT_dbirth";
  /** Parameter indicating the subject sex. */
  private static final String SUBJECT_SEX_KEY = "SUBJECT_sex";
  /** Parameter indicating the subject study name. */
  private static final String SUBJECT_STUDY_NAME_KEY = "SUBJECT_study_name";
  /** Parameter indicating the subject study number. */
  private static final String SUBJECT_STUDY_NR_KEY = "SUBJECT_study_nr";
  /** Parameter indicating the subject study instance UID. */
  private static final String SUBJECT_STUDY_INSTANCE_UID_KEY = "SUBJECT_study_instance_uid";
  /** Parameter indicating the subject weight. */
  private static final String SUBJECT_WEIGHT_KEY = "SUBJECT_weight";
  /** Parameter indicating the subject position validity. */
  private static final String SUBJECT_POS_VALID_KEY = "SUBJECT_pos_valid";
  /** Parameter indicating the subject entry orientation. */
  private static final String SUBJECT_ENTRY_KEY = "SUBJECT_entry";
  /** Parameter indicating the subject position in the scanner. */
  private static final String SUBJECT_POSITION_KEY = "SUBJECT_position";
  /** Parameter indicating the study date and time. */
  private static final String SUBJECT_DATE_KEY = "SUBJECT_date";
  /** Parameter indicating the subject identity. */
  private static final String VISU_SUBJECT_ID_KEY = "VisuSubjectId";
  /** Parameter indicating the UID of the image. */
  private static final String VISU_UID_KEY = "VisuUid";
  /** Parameter indicating the subject name. */
  private static final String VISU_SUBJECT_NAME_KEY = "VisuSubjectName";
  /** Parameter indicating the subject birth date. */
  private static final String VISU_SUBJECT_BIRTH_DATE_KEY = "VisuSubjectBirthDate";
  /** Parameter indicating the subject sex. */
  private static final String VISU_SUBJECT_SEX_KEY = "VisuSubjectSex";
  /** Parameter indicating the subject position in the scanner. */
  private static final String VISU_SUBJECT_POSITION_KEY = "VisuSubjectPosition";
  /** Parameter indicating the study name. */
  private static final String VISU_STUDY_DESCRIPTION_KEY = "VisuStudyDescription";
  /** Parameter indicating the study number. */
  private static final String VISU_STUDY_NUMBER_KEY = "VisuStudyNumber";
  /** Parameter indicating the study instance UID. */
  private static final String VISU_STUDY_UID_KEY = "VisuStudyUid";
  /** Parameter indicating the series number. */
  private static final String VISU_SERIES_NUMBER_KEY = "VisuSeriesNumber";
  /** Parameter indicating the subject weight. */
  private static final String VISU_SUBJECT_WEIGHT_KEY = "VisuSubjectWeight";
  /** Parameter indicating the subject position in the scanner. */
  private static final String VISU_SUBJECT_POSITION_ALT_KEY = "VisuSubjectPosition";
  /** Parameter indicating the study date and time. */
  private static final String VISU_STUDY_DATE_KEY = "VisuStudyDate";
  /** Parameter indicating the size of the reconstructed image. */
  private static final String VISU_CORE_SIZE_KEY = "VisuCoreSize";
  /** Parameter indicating the byte order to use to read the reconstructed image. */
  private static final String VISU_CORE_BYTE_ORDER_KEY = "VisuCoreByteOrder";
  /** Parameter indicating the word type used to store pixel values. */
  private static final String VISU_CORE_WORD_TYPE_KEY = "VisuCoreWordType";
  /** Parameter indicating the number of image and/or frame groups. */
  private static final String VISU_CORE_FRAME_COUNT_KEY = "VisuCoreFrameCount";
  /** Parameter indicating the slice thicknesses. */
  private static final String VISU_CORE_FRAME_THICKNESS_KEY = "VisuCoreFrameThickness";
  /** Parameter indicating the image field of view. */
  private static final String VISU_CORE_EXTENT_KEY = "VisuCoreExtent";
  /** Parameter indicating the offsets to use to scale the pixel values. */
  private static final String VISU_CORE_DATA_OFFSET_KEY = "VisuCoreDataOffs";
  /** Parameter indicating the slopes to use to scale the pixel values. */
  private static final String VISU_CORE_DATA_SLOPE_KEY = "VisuCoreDataSlope";
  /** Parameter indicating the minimum values for each dataset. */
  private static final String VISU_CORE_DATA_MIN_KEY = "VisuCoreDataMin";
  /** Parameter indicating the maximum values for each dataset. */
  private static final String VISU_CORE_DATA_MAX_KEY = "VisuCoreDataMax";
  /** Parameter indicating image orientations. */
  private static final String VISU_CORE_ORIENTATION_KEY = "VisuCoreOrientation";
  /** Parameter indicating image offsets. */
  private static final String VISU_CORE_POSITION_KEY = "VisuCorePosition";
  /** Parameter indicating the echo train length. */
  private static final String VISU_ACQ_ECHO_TRAIN_LENGTH_KEY = "VisuAcqEchoTrainLength";
  /** Parameter indicating the protocol name. */
  private static final String ACQ_PROTOCOL_NAME_KEY = "ACQ_protocol_name";
  /** Parameter indicating the inversion time TI, in milliseconds. */
  private static final String ACQ_INVERSION_TIME_KEY = "ACQ_inversion_time";
  /** Parameter indicating the acquisition date and time. */
  private static final String ACQ_TIME_KEY = "ACQ_time";
  /** Parameter indicating the number of echoes. */
  private static final String NECHOES_KEY = "NECHOES";
  /** Parameter indicating the flip angles, in degrees. */
  private static final String ACQ_FLIP_ANGLE_KEY = "ACQ_flip_angle";
  /** Parameter indicating the slice thickness, in millimetres. */
  private static final String ACQ_SLICE_THICK_KEY = "ACQ_slice_thick";
  /** Parameter indicating the slice angles, one value per slice. */
  private static final String ACQ_SLICE_ANGLE_KEY = "ACQ_slice_angle";
  /** Parameter indicating the scanning sequence. */
  private static final String ACQ_METHOD_KEY = "ACQ_method";
  /** Parameter indicating the patient position. */
  private static final String ACQ_PATIENT_POS_KEY = "ACQ_patient_pos";
  /** Parameter indicating the base frequency, in MHz. */
  private static final String BF1_KEY = "BF1";
  /** Parameter indicating the list of saturation frequency offsets, in Hz. */
  private static final String ACQ_O2_LIST_KEY = "ACQ_O2_list";
  /** Parameter indicating the series instance UID in the ID file. */
  private static final String DATASET_KEY_PARAM = "DATASET_KEY";
  /** Parameter indicating the heart rate, in beats per minute. */
  private static final String HEART_RATE_KEY = "heartRate";
  /** Parameter indicating the number of inter-heart beat frames. */
  private static final String HEART_FRAMES_KEY = "heartFrames";
  /** The name of the image file. */
  private static final String IMAGE_FILE_NAME = "2dseq";
  /** The name of the reconstruction text file. */
  private static final String RECO_FILE_NAME = "reco";
  /** The name of the visualisation parameters text file. */
  private static final String VISU_PARS_FILE_NAME = "visu_pars";
  /** The name of the ID text file. */
  private static final String ID_FILE_NAME = "id";
  /** The name of the method text file. */
  private static final String METHOD_FILE_NAME = "method";
  /** The name of the subject text file. */
  private static final String SUBJECT_FILE_NAME = "subject";
  /** The name of the ADJ_STATE_PER_STUDY text file. */
  private static final String ADJ_STATE_PER_STUDY_FILE_NAME = "AdjStatePerStudy";
  /** The name of the ADJ_STATE_PER_SCAN text file. */
  private static final String ADJ_STATE_PER_SCAN_FILE_NAME = "AdjStatePerScan";
  /** The name of the acqp text file. */
  private static final String ACQP_FILE_NAME = "acqp";
  /** The name of the uxnmr.par text file. */
  private static final String UXNMR_PAR_FILE_NAME = "uxnmr.par";
  /** The name of the IntraGate info file. */
  private static final String INTRAGATE_INFO_FILE_NAME = "IntraGate.info";
  /** The ParaVision date format. */
  private static final String PARAVISION_DATE_FORMAT = "HH:mm:ss dd MMM yyyy";
  /** ISO date format. */
  private static final String ISO_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  /** The {@link #RECO_IMAGE_TYPE_KEY} value for a Magnitude image. */
  private static final String MAGNITUDE_IMAGE_TYPE = "MAGNITUDE_IMAGE";
  /** The {@link #RECO_IMAGE_TYPE_KEY} value for a Real (signed) image. */
  private static final String REAL_IMAGE_TYPE = "REAL_IMAGE";
  /** The {@link #RECO_IMAGE_TYPE_KEY} value for an Imaginary (signed) image. */
  private static final String IMAGINARY_IMAGE_TYPE = "IMAGINARY_IMAGE";
  /** The {@link #RECO_IMAGE_TYPE_KEY} value for a Complex image. */
  private static final String COMPLEX_IMAGE_TYPE = "COMPLEX_IMAGE";
  /** Legal {@link #ACQ_PATIENT_POS_KEY} value indicating prone head position. */
  private static final String HEAD_PRONE = "Head_Prone";
  /** Legal {@link #ACQ_PATIENT_POS_KEY} value indicating supine head position. */
  private static final String HEAD_SUPINE = "Head_Supine";

  /** The reconstructed image file. */
  private File imageFile = null;
  /** The reconstruction parameters. */
  private final String recoText;
  /** Text parameters from the visu_pars file. */
  private final String visuParsText;
  /** Text parameters from the id file. */
  private final String idText;
  /** Text parameters for the method. */
  private String methodText = null;
  /** Text parameters for the subject. */
  private String subjectText = null;
  /** Text parameters for the ADJ_STATE_PER_STUDY. */
  private String adjStatePerStudyText = null;
  /** Text parameters for the ADJ_STATE_PER_SCAN. */
  private String adjStatePerScanText = null;
  /** Text parameters for the acqp. */
  private String acqpText = null;
  /** Text parameters in the uxnmr.par file. */
  private String uxnmrParText = null;
  /** The IntraGate parameters. */
  private final String intraGateInfoText;
  /** The presentation pixel data type. */
  private PixelDataType presentationType = null;
  /** The number of image columns. */
  private Integer columns = null;
  /** The number of image rows. */
  private Integer rows = null;
  /** The number of image slices. */
  private Integer slices = null;
  /** The number of frames. */
  private Integer frames = null;
  /** The pixel dimensions, in mm. */
  private float[] pixelSpacing = null;
  /** The pixel data. */
  private Object pixelData = null;

  /** The maximum number of characters that might appear on a single text line when reading the parameter files. */
  private static final int MARK_LIMIT = 2048;

  /**
   * Constructs a Bruker Image.
   *
   * @param file the Bruker image file to read.
   * @throws InvalidImageException if the file is not for a image recognised by this class.
   * @throws IOException           if the file cannot be read due an I/O error.
   */
  public BrukerImage(final File file)
      throws InvalidImageException, IOException
  {
    this(file, false);
  }

  /**
   * Constructs a Bruker Image.
   *
   * @param file          the Bruker image file to read.
   * @param loadPixelData whether to read the image pixel data.
   * @throws InvalidImageException if the file is not for a image recognised by this class.
   * @throws IOException           if the file cannot be read due an I/O error.
   */
  public BrukerImage(final File file,
                     final Boolean loadPixelData)
      throws InvalidImageException, IOException
  {
    // the file provided should be that of the image
    String filename = file.getCanonicalPath();
    final int lastSlashIdx = filename.lastIndexOf(File.separatorChar);
    if (lastSlashIdx >= 0)
      filename = filename.substring(lastSlashIdx + 1);
    if (!filename.equalsIgnoreCase(IMAGE_FILE_NAME))
    {
      throw new InvalidImageException("not a Bruker " + IMAGE_FILE_NAME + " file");
    }
    this.imageFile = file;

    // read reconstruction text fields:
    // first we move up the directory parents to read files from parent directories
    File parent = file.getParentFile();
    if (parent == null)
    {
      throw new InvalidImageException("not a Bruker image: incorrect folder structure");
    }
    this.idText = readFileText(parent, ID_FILE_NAME);
    this.recoText = readFileText(parent, RECO_FILE_NAME);
    this.visuParsText = readFileText(parent, VISU_PARS_FILE_NAME);
    this.intraGateInfoText = readFileText(parent, INTRAGATE_INFO_FILE_NAME);
    if (this.recoText == null && this.visuParsText == null)
    {
      throw new InvalidImageException("not a Bruker image: neither " + RECO_FILE_NAME + " nor " + VISU_PARS_FILE_NAME + " file exists");
    }

    parent = parent.getParentFile();  // pdata
    if (parent == null)
    {
      throw new InvalidImageException("not a Bruker image: folder for file " + METHOD_FILE_NAME + " does not exist");
    }

    parent = parent.getParentFile();  // number
    if (parent == null)
    {
      throw new InvalidImageException("not a Bruker image: folder for file " + METHOD_FILE_NAME + " does not exist");
    }
    this.methodText = readFileText(parent, METHOD_FILE_NAME);
    this.adjStatePerScanText = readFileText(parent, ADJ_STATE_PER_SCAN_FILE_NAME);
    this.acqpText = readFileText(parent, ACQP_FILE_NAME);
    this.uxnmrParText = readFileText(parent, UXNMR_PAR_FILE_NAME);

    parent = parent.getParentFile();
    if (parent == null)
    {
      throw new InvalidImageException("not a Bruker image: folder for file " + SUBJECT_FILE_NAME + " does not exist");
    }
    this.subjectText = readFileText(parent, SUBJECT_FILE_NAME);
    this.adjStatePerStudyText = readFileText(parent, ADJ_STATE_PER_STUDY_FILE_NAME);

    // get the pixel data, if required
    if (loadPixelData)
    {
      this.pixelData = this.loadPixelData();
    }
  }

  /**
   * Reads the text in a given file.
   *
   * @param parent   the directory in which the file lives.
   * @param fileName the name of the file to read.
   * @return the text in the file, or null if the file could not be read.
   */
  private static String readFileText(final File parent,
                                     final String fileName)
  {
    if (parent != null)
    {
      String[] children = parent.list();
      if (children != null)
        for (String child : children)
        {
          if (child.equalsIgnoreCase(fileName))
          {
            final File versionFile = new File(parent, child);
            if (versionFile.exists() && versionFile.canRead())
            {
              final long fileSize = versionFile.length();
              try (final RandomAccessFile raf = new RandomAccessFile(versionFile, "r"))
              {
                byte[] bytes = new byte[(int) fileSize];
                raf.readFully(bytes, 0, (int) fileSize);
                return new String(bytes, "UTF-8");
              }
              catch (IOException eIgnore)
              {
                // should never happen since we've already checked read accessibility
              }
            }
          }
        }
    }

    // either there was no parent, or none of the children matched the file we were looking for, or we can't read it
    return null;
  }

  /**
   * Parses a long int value from a text string.
   *
   * @param text the parameter text to parse.
   * @param key  the parameter key to find.
   * @return the long int value of the parameter.
   * @throws ParseException if the text cannot be parsed.
   */
  private static long parseLongValue(final String text,
                                     final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = PARAM_PREFIX + key + "=";
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("key " + finalKey + " not found", 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    int endIdx = 0;
    while (!Character.isWhitespace(valueText.charAt(endIdx)))
    {
      endIdx++;
      if (endIdx >= valueText.length())
      {
        throw new ParseException("could not parse int value", 0);
      }
    }

    return Long.parseLong(valueText.substring(0, endIdx));
  }

  /**
   * Parses an int value from a text string.
   *
   * @param text the parameter text to parse.
   * @param key  the parameter key to find.
   * @return the int value of the parameter.
   * @throws ParseException if the text cannot be parsed.
   */
  static int parseIntValue(final String text,
                           final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = PARAM_PREFIX + key + "=";
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("key " + finalKey + " not found", 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    int endIdx = 0;
    while (!Character.isWhitespace(valueText.charAt(endIdx)))
    {
      endIdx++;
      if (endIdx >= valueText.length())
      {
        throw new ParseException("could not parse int value", 0);
      }
    }

    return Integer.parseInt(valueText.substring(0, endIdx));
  }

  /**
   * Parses a float value from a text string.
   *
   * @param text the parameter text to parse.
   * @param key  the parameter key to find.
   * @return the float value of the parameter.
   * @throws ParseException if the text cannot be parsed.
   */
  private static float parseFloatValue(final String text,
                                       final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = PARAM_PREFIX + key + "=";
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("key " + finalKey + " not found", 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    int endIdx = 0;
    while (!Character.isWhitespace(valueText.charAt(endIdx)))
    {
      endIdx++;
      if (endIdx >= valueText.length())
      {
        throw new ParseException("could not parse float value", 0);
      }
    }

    return Float.parseFloat(valueText.substring(0, endIdx).trim());
  }

  /**
   * Parses a int array from a text string.
   *
   * @param text the parameter text to parse.
   * @param key  the parameter key to find.
   * @return the int array.
   * @throws ParseException if the text cannot be parsed.
   */
  private static int[] parseIntArray(final String text,
                                     final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = PARAM_PREFIX + key;
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("couldn't determine number of values for " + finalKey, 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    int startOfValuesIdx = valueText.indexOf("(");
    int endOfValuesIdx = valueText.indexOf(")");
    if (startOfValuesIdx < 0 || endOfValuesIdx <= startOfValuesIdx)
    {
      throw new ParseException("couldn't determine values for " + finalKey, 0);
    }

    // parse the strings that define the array size
    String[] countStrings = valueText.substring(startOfValuesIdx + 1, endOfValuesIdx).trim().split(",");
    int valueCount = 1;
    for (String countString : countStrings)
    {
      try
      {
        valueCount = multiplyValueCount(valueCount, Integer.parseInt(countString.trim()), finalKey);
      }
      catch (NumberFormatException e)
      {
        throw new ParseException("couldn't determine number of values for "
            + finalKey + " from " + countString, 0);
      }
    }

    // parse the array values
    int[] result = new int[valueCount];
    valueText = valueText.substring(endOfValuesIdx + 1).trim();
    // check for end-of-string markers
    int strEndIndex = valueText.indexOf("##");
    if (strEndIndex > 0)
      valueText = valueText.substring(0, strEndIndex).trim();
    strEndIndex = valueText.indexOf("$$");
    if (strEndIndex > 0)
      valueText = valueText.substring(0, strEndIndex).trim();
    String[] stringValues = valueText.split("\\s+");
    int valueIdx = 0;
    for (String val : stringValues)
    {
      if (val.startsWith("@"))
      {
        // run-length encoding to parse
        final int[] rleValues = parseRunLengthInts(val);
        if (rleValues.length > result.length - valueIdx)
          throw new ParseException("too many values for " + finalKey, 0);
        for (int i : rleValues)
          result[valueIdx++] = i;
      }
      else
      {
        if (valueIdx >= result.length)
          throw new ParseException("too many values for " + finalKey, 0);
        result[valueIdx++] = Integer.parseInt(val.trim());
      }
    }

    return result;
  }

  /**
   * Parses int values from a run-length encoded string of form:<br>
   * <code>
   * @NREPEATS*(VALUE)
   * </code>
   *
   * @param text the parameter text to parse.
   * @return the int values from the run-length encoded string.
   * @throws ParseException if the text cannot be parsed.
   */
  private static int[] parseRunLengthInts(final String text)
      throws ParseException
  {
    int nValues = 0;
    final int atIdx = text.indexOf("@");
    final int starIdx = text.indexOf("*");
    if (atIdx >= 0 && starIdx > atIdx)
    {
      try
      {
        // get the number of repeats
        nValues = Integer.parseInt(text.substring(atIdx + 1, starIdx).trim());
        if (nValues < 0)
          throw new ParseException("invalid run length in run-length encoded int values from " + text, 0);
        int[] result = new int[nValues];

        // populate the values
        int value = Integer.parseInt(text.substring(text.indexOf("(") + 1, text.indexOf(")")).trim());
        Arrays.fill(result, value);

        return result;
      }
      catch (NumberFormatException e)
      {
        throw new ParseException("could not parse run-length encoded int values: " + e.getMessage(), 0);
      }
    }
    else
      throw new ParseException("could not parse run-length encoded int values from " + text, 0);
  }

  /**
   * Multiplies a running count of array values by the size of a further array dimension.
   *
   * @param valueCount the count so far.
   * @param count      the size of the further dimension.
   * @param finalKey   the parameter key, for error messages.
   * @return the product of the two.
   * @throws ParseException if the dimension is negative or the product is too large.
   */
  private static int multiplyValueCount(final int valueCount,
                                        final int count,
                                        final String finalKey)
      throws ParseException
  {
    if (count < 0)
      throw new ParseException("invalid number of values for " + finalKey + ": " + count, 0);
    try
    {
      return Math.multiplyExact(valueCount, count);
    }
    catch (ArithmeticException e)
    {
      throw new ParseException("too many values for " + finalKey, 0);
    }
  }


  /**
   * Parses a float array from a text string.
   *
   * @param text the parameter text to parse.
   * @param key  the parameter key to find.
   * @return the float array.
   * @throws ParseException if the text cannot be parsed.
   */
  private static float[] parseFloatArray(final String text,
                                         final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = PARAM_PREFIX + key;
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("couldn't determine number of values for " + finalKey, 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    int startOfValuesIdx = valueText.indexOf("(");
    int endOfValuesIdx = valueText.indexOf(")");
    if (startOfValuesIdx < 0 || endOfValuesIdx <= startOfValuesIdx)
    {
      throw new ParseException("couldn't determine values for " + finalKey, 0);
    }

    // parse the strings that define the array size
    String[] countStrings = valueText.substring(startOfValuesIdx + 1, endOfValuesIdx).trim().split(",");
    int valueCount = 1;
    for (String countString : countStrings)
    {
      try
      {
        valueCount = multiplyValueCount(valueCount, Integer.parseInt(countString.trim()), finalKey);
      }
      catch (NumberFormatException e)
      {
        throw new ParseException("couldn't determine number of values for "
            + finalKey + " from \"" + countString + "\"", 0);
      }
    }

    // parse the array values
    float[] result = new float[valueCount];
    valueText = valueText.substring(endOfValuesIdx + 1).trim();
    // check for end-of-string markers
    int strEndIndex = valueText.indexOf("##");
    if (strEndIndex > 0)
      valueText = valueText.substring(0, strEndIndex).trim();
    strEndIndex = valueText.indexOf("$$");
    if (strEndIndex > 0)
      valueText = valueText.substring(0, strEndIndex).trim();
    String[] stringValues = valueText.split("\\s+");
    int valueIdx = 0;
    for (String val : stringValues)
    {
      if (val.startsWith("@"))
      {
        // run-length encoding to parse
        final float[] rleValues = parseRunLengthFloats(val);
        if (rleValues.length > result.length - valueIdx)
          throw new ParseException("too many values for " + finalKey, 0);
        for (float f : rleValues)
          result[valueIdx++] = f;
      }
      else
      {
        if (valueIdx >= result.length)
          throw new ParseException("too many values for " + finalKey, 0);
        result[valueIdx++] = Float.parseFloat(val.trim());
      }
    }

    if (valueIdx != result.length)
      throw new InternalError("expected " + valueCount + " values; got " + valueIdx);

    return result;
  }

  /**
   * Parses a float values from a run-length encoded string of form:<br>
   * <code>
   * @NREPEATS*(VALUE)
   * </code>
   *
   * @param text the parameter text to parse.
   * @return the float values from the run-length encoded string.
   * @throws ParseException if the text cannot be parsed.
   */
  private static float[] parseRunLengthFloats(final String text)
      throws ParseException
  {
    int nValues = 0;
    final int atIdx = text.indexOf("@");
    final int starIdx = text.indexOf("*");
    if (atIdx >= 0 && starIdx > atIdx)
    {
      try
      {
        // get the number of repeats
        nValues = Integer.parseInt(text.substring(atIdx + 1, starIdx).trim());
        if (nValues < 0)
          throw new ParseException("invalid run length in run-length encoded float values from " + text, 0);
        float[] result = new float[nValues];

        // populate the values
        float value = Float.parseFloat(text.substring(text.indexOf("(") + 1, text.indexOf(")")).trim());
        Arrays.fill(result, value);

        return result;
      }
      catch (NumberFormatException e)
      {
        throw new ParseException("could not parse run-length encoded float values: " + e.getMessage(), 0);
      }
    }
    else
      throw new ParseException("could not parse run-length encoded float values from " + text, 0);
  }

  /**
   * Parses a simple string value from a text string.
   *
   * @param text the parameter text to parse.
   * @param key  the parameter key to find.
   * @return the string value of the parameter.
   * @throws ParseException if the text cannot be parsed.
   */
  private static String parseStringValue(final String text,
                                         final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = PARAM_PREFIX + key + "=";
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("key " + finalKey + " not found", 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    if (valueText.charAt(0) != '(')
    {
      final int endIdx = valueText.indexOf("\n");
      if (endIdx > 0)
      {
        final String result = valueText.substring(0, endIdx);
        return cleanString(result);
      }
      throw new ParseException("value for key " + finalKey + " not found", 0);
    }
    else
    {
      // parse as a string array with 1 value
      int startIdx = valueText.indexOf("<");
      if (startIdx >= 0)
      {
        valueText = valueText.substring(startIdx + 1);
        final int endIdx = valueText.indexOf(">");
        if (endIdx > 0)
        {
          final String result = valueText.substring(0, endIdx);
          return cleanString(result);
        }
      }
    }

    throw new ParseException("key " + finalKey + " not found", 0);
  }

  /**
   * Parses an array of simple string values from a text string.
   * <br>The strings must be separated by whitespace.
   *
   * @param text the parameter text to parse.
   * @param key  the parameter key to find.
   * @return the string array.
   * @throws ParseException if the text cannot be parsed.
   */
  private static String[] parseStringArray(final String text,
                                           final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = PARAM_PREFIX + key;
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("key " + finalKey + " not found", 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    int startOfValuesIdx = valueText.indexOf("(");
    int endOfValuesIdx = valueText.indexOf(")");
    if (startOfValuesIdx < 0 || endOfValuesIdx <= startOfValuesIdx)
    {
      throw new ParseException("couldn't determine values for " + finalKey, 0);
    }
    String countText = valueText.substring(startOfValuesIdx + 1, endOfValuesIdx).trim();
    // parse the strings that define the array size
    String[] countStrings = countText.split(",");
    int valueCount = 1;
    for (String countString : countStrings)
    {
      try
      {
        valueCount = multiplyValueCount(valueCount, Integer.parseInt(countString.trim()), finalKey);
      }
      catch (NumberFormatException e)
      {
        throw new ParseException("could not parse number of values from " + countText + "(" + e.getMessage() + ")", 0);
      }
    }

    // parse the array values
    String[] result = new String[valueCount];
    valueText = valueText.substring(endOfValuesIdx + 1).trim();
    for (int i = 0; i < valueCount; i++)
    {
      int toIndex = 0;
      if (valueText.isEmpty())
      {
        throw new ParseException("could not parse " + valueCount + " values", 0);
      }
      while (!Character.isWhitespace(valueText.charAt(toIndex)))
      {
        toIndex++;
        if (toIndex >= valueText.length())
        {
          throw new ParseException("could not parse " + valueCount + " values", 0);
        }
      }

      result[i] = valueText.substring(0, toIndex); // space or comma character
      if (toIndex >= 0)
        valueText = valueText.substring(toIndex).trim();
    }

    return result;
  }

  /**
   * Finds the single word value associated with a parameter name.
   *
   * @param text the parameter text to parse.
   * @param key  the parameter key to find.
   * @return the corresponding word value.
   * @throws ParseException if the parameter could not be found.
   */
  private static String parseWordValue(final String text,
                                       final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = PARAM_PREFIX + key + "=";
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("key " + finalKey + " not found", 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    int endIdx = 0;
    while (endIdx < valueText.length() && !Character.isWhitespace(valueText.charAt(endIdx)))
      endIdx++;

    return cleanString(valueText.substring(0, endIdx));
  }

  /**
   * Finds the string value associated with a start and end delimiter in a text.
   *
   * @param text        the text to search.
   * @param startMarker the starting marker.
   * @param endMarker   the ending marker.
   * @return the text after the last occurrence of startMarker, up to and including the first following occurrence
   * of endMarker.
   * @throws ParseException if the text could not be found.
   */
  private static String extractTextBetween(final String text,
                                           final String startMarker,
                                           final String endMarker)
      throws ParseException
  {
    final int startIdx = text.indexOf(startMarker) + startMarker.length();
    if (startIdx >= startMarker.length())
    {
      String remainder = text.substring(startIdx);
      final int endIdx = remainder.indexOf(endMarker);
      if (endIdx >= 0)
      {
        remainder = remainder.substring(0, endIdx + endMarker.length());
        // skip to the last occurrence of startMarker
        while (remainder.indexOf(startMarker) >= 0)
        {
          final int searchIdx = remainder.indexOf(startMarker);
          remainder = remainder.substring(searchIdx + startMarker.length());
        }
        return cleanString(remainder);
      }
    }
    throw new ParseException("text from \"" + startMarker + "\" to \"" + endMarker + "\" not found", 0);
  }

  /**
   * Finds an integer value from a {@value #SET_PAR_PREFIX} line in a text string.
   * <br>The parameter name and value must be:
   * <pre>
   * set par::NAME "VALUE"
   * </pre>
   *
   * @param text the text to parse.
   * @param key  the parameter NAME to find.
   * @return the corresponding integer VALUE.
   * @throws ParseException if the parameter could not be found.
   */
  private static int parseSetParInt(final String text,
                                    final String key)
      throws ParseException
  {
    if (text == null)
      throw new ParseException("key " + key + " not found", 0);

    if (key == null)
      throw new ParseException("key " + key + " not found", 0);

    final String finalKey = SET_PAR_PREFIX + key + " \"";
    int keyIdx = text.indexOf(finalKey);
    if (keyIdx < 0)
    {
      throw new ParseException("key " + finalKey + " not found", 0);
    }

    String valueText = text.substring(keyIdx + finalKey.length());

    int endIdx = valueText.indexOf("\"");

    if (endIdx > 0)
      return Integer.parseInt(valueText.substring(0, endIdx).trim());

    throw new ParseException("key " + finalKey + " not found", 0);
  }

  /**
   * Cleans string values from Bruker image data.
   *
   * @param text the text to clean.
   * @return the cleaned text.
   */
  private static String cleanString(final String text)
  {
    String cleaned = text;
    if (text.charAt(0) == '<')
      cleaned = cleaned.substring(1, cleaned.length());
    if (cleaned.charAt(cleaned.length() - 1) == '>')
      cleaned = cleaned.substring(0, cleaned.length() - 1);
    cleaned = cleaned.replace('\r', ' ');
    cleaned = cleaned.replace('\n', ' ');
    cleaned = cleaned.replace("^", "");
    cleaned = cleaned.replace("\\", "");
    return cleaned;
  }

  @Override
  public String getImageTypeName()
  {
    return "Bruker ParaVision";
  }

  @Override
  public String getPatientName()
  {
    if (this.subjectText != null)
      try
      {
        // try parsing it from the "subject" file
        return BrukerImage.parseStringValue(this.subjectText, SUBJECT_NAME_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    else if (this.visuParsText != null)
      try
      {
        // try parsing it from the "visu_pars" file
        return BrukerImage.parseStringValue(this.visuParsText, VISU_SUBJECT_NAME_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }

    // try to complete the parent directory path of the image file
    String parentDir = null;
    if (this.recoText != null)
      try
      {
        parentDir = extractTextBetween(this.recoText, "$$ ", RECO_FILE_NAME);
      }
      catch (ParseException ignored)
      {
      }
    else if (this.visuParsText != null)
      try
      {
        parentDir = extractTextBetween(this.visuParsText, "$$ ", VISU_PARS_FILE_NAME);
      }
      catch (ParseException ignored)
      {
      }
    if (parentDir != null)
    {
      File file = new File(parentDir);
      if (file != null)
      {
        file = file.getParentFile();
        if (file != null)
        {
          file = file.getParentFile();
          if (file != null)
          {
            file = file.getParentFile();
            if (file != null)
            {
              file = file.getParentFile();
              if (file != null)
              {
                final String name = file.getName();
                final int periodPos = name.lastIndexOf(".");
                if (periodPos >= 0)
                  return name.substring(0, periodPos);
                else
                  return name;
              }
            }
          }
        }
      }
    }

    return null; // if we get here, we couldn't read it
  }

  @Override
  public String getPatientID()
  {
    if (this.subjectText != null)
      try
      {
        // try parsing it from the "subject" file
        return BrukerImage.parseStringValue(this.subjectText, SUBJECT_ID_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    else if (this.visuParsText != null)
      try
      {
        // try parsing it from the "visu_pars" file
        return BrukerImage.parseStringValue(this.visuParsText, VISU_SUBJECT_ID_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }

    // try to complete the parent directory path of the image file
    String parentDir = null;
    if (this.recoText != null)
      try
      {
        parentDir = extractTextBetween(this.recoText, "$$ ", RECO_FILE_NAME);
      }
      catch (ParseException ignored)
      {
      }
    else if (this.visuParsText != null)
      try
      {
        parentDir = extractTextBetween(this.visuParsText, "$$ ", VISU_PARS_FILE_NAME);
      }
      catch (ParseException ignored)
      {
      }
    if (parentDir != null)
    {
      File file = new File(parentDir);
      if (file != null)
      {
        file = file.getParentFile();
        if (file != null)
        {
          file = file.getParentFile();
          if (file != null)
          {
            file = file.getParentFile();
            if (file != null)
            {
              file = file.getParentFile();
              if (file != null)
              {
                final String name = file.getName();
                final int idStart = name.lastIndexOf(".") + 1;
                if (idStart >= 0)
                  return name.substring(idStart);
                else
                  return null;
              }
            }
          }
        }
      }
    }

    return null; // if we get here, we couldn't read it
  }

  @Override
  public String getAccessionNumber()
  {
    return null;
  }

  @Override
  public Date getPatientDoB()
  {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
    if (this.subjectText != null)
    {
      try
      {
        // try parsing it from the "subject" file
        // date is in the form: "dd MMM yyyy"
        return dateFormat.parse(BrukerImage.parseStringValue(this.subjectText, SUBJECT_BIRTH_DATE_KEY), new ParsePosition(0));
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }
    else if (this.visuParsText != null)
    {
      try
      {
        // try parsing it from the "visu_pars" file
        return dateFormat.parse(BrukerImage.parseStringValue(this.visuParsText, VISU_SUBJECT_BIRTH_DATE_KEY), new ParsePosition(0));
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public PatientSex getPatientSex()
  {
    String sex = null;
    if (this.subjectText != null)
      try
      {
        // try parsing it from the "subject" file
        sex = BrukerImage.parseWordValue(this.subjectText, SUBJECT_SEX_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    else if (this.visuParsText != null)
      try
      {
        // try parsing it from the "visu_pars" file
        sex = BrukerImage.parseWordValue(this.visuParsText, VISU_SUBJECT_SEX_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }

    if (sex != null)
    {
      sex = sex.trim();
      if (sex.equalsIgnoreCase("male"))
        return PatientSex.MALE;
      else if (sex.equalsIgnoreCase("female"))
        return PatientSex.FEMALE;
    }

    // if we get here, we couldn't parse it
    return PatientSex.OTHER;
  }

  @Override
  public Uid getStudyInstanceUID()
  {
    String studyInstanceUID = null;
    if (this.subjectText != null)
      try
      {
        // try parsing it from the "subject" file
        studyInstanceUID = BrukerImage.parseStringValue(this.subjectText, SUBJECT_STUDY_INSTANCE_UID_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    else if (this.visuParsText != null)
      try
      {
        // try parsing it from the "visu_pars" file
        studyInstanceUID = BrukerImage.parseStringValue(this.visuParsText, VISU_STUDY_UID_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }

    if (studyInstanceUID != null)
      return Uid.getInstance(studyInstanceUID, "Study Instance UID", true);
    else
      return new Uid("Study Instance UID");
  }

  @Override
  public String getStudyID()
  {
    final StringBuilder studyIDBuilder = new StringBuilder();
    if (this.subjectText != null)
      try
      {
        // try parsing StudyID from the "subject" file
        studyIDBuilder.append(Long.toString(BrukerImage.parseLongValue(this.subjectText, SUBJECT_STUDY_NR_KEY)));
      }
      catch (ParseException e)
      {
        // didn't parse, carry on
      }
    else if (this.visuParsText != null)
      try
      {
        // try parsing it from the "visu_pars" file
        studyIDBuilder.append(Long.toString(BrukerImage.parseLongValue(this.visuParsText, VISU_STUDY_NUMBER_KEY)));
      }
      catch (ParseException e)
      {
        // didn't parse, carry on
      }
    else
    {
      // try the patientID, which probably contains the StudyID
      studyIDBuilder.append(this.getPatientID());
    }

    // now append the name
    if (this.subjectText != null)
      try
      {
        // try parsing StudyID from the "subject" file
        studyIDBuilder.append("_" + BrukerImage.parseStringValue(this.subjectText, SUBJECT_STUDY_NAME_KEY));
      }
      catch (ParseException e)
      {
        // didn't parse, carry on
      }
    else if (this.visuParsText != null)
      try
      {
        // try parsing it from the "visu_pars" file
        studyIDBuilder.append("_" + BrukerImage.parseStringValue(this.visuParsText, VISU_STUDY_DESCRIPTION_KEY));
      }
      catch (ParseException e)
      {
        // didn't parse, carry on
      }

    if (studyIDBuilder.length() == 0)
      studyIDBuilder.append("1");

    return studyIDBuilder.toString();
  }

  @Override
  public Uid getSeriesInstanceUID()
  {
    Uid seriesUID = null;
    try
    {
      // try parsing from the "id" file
      return Uid.getInstance(BrukerImage.parseStringValue(this.idText, DATASET_KEY_PARAM), "Series Instance UID", true);
    }
    catch (ParseException ignored)
    {
      // didn't parse, carry on
    }

    return new Uid("Series Instance UID"); // if we get here we couldn't parse it
  }

  @Override
  public Integer getSeriesNumber()
  {
    // try to complete the parent directory path of the image file
    String parentDir = null;
    if (this.recoText != null)
      try
      {
        parentDir = extractTextBetween(this.recoText, "$$ ", RECO_FILE_NAME);
      }
      catch (ParseException ignored)
      {
      }
    else if (this.visuParsText != null)
      try
      {
        parentDir = extractTextBetween(this.visuParsText, "$$ ", VISU_PARS_FILE_NAME);
      }
      catch (ParseException ignored)
      {
      }
    if (parentDir != null)
    {
      File file = new File(parentDir);
      if (file != null)
      {
        file = file.getParentFile();
        if (file != null)
        {
          file = file.getParentFile();
          if (file != null)
          {
            file = file.getParentFile();
            if (file != null)
            {
              try
              {
                return Integer.parseInt(file.getName().trim());
              }
              catch (NumberFormatException ignored)
              {
                // didn't parse, carry on
              }
            }
          }
        }
      }
    }
    else
    {
      if (this.visuParsText != null)
        try
        {
          return Integer.parseInt(BrukerImage.parseWordValue(this.visuParsText, VISU_SERIES_NUMBER_KEY));
        }
        catch (ParseException ignored)
        {
        }
    }
    return 1; // if we get here, we couldn't parse it
  }

  @Override
  public String getSeriesDescription()
  {
    String seriesDescription = this.getPulseSequence();

    // append the acquisition protocol
    if (this.acqpText != null)
      try
      {
        final String protocol = BrukerImage.parseStringValue(this.acqpText, ACQ_PROTOCOL_NAME_KEY);
        if (protocol != null && protocol.length() > 0)
          seriesDescription = seriesDescription + '_' + protocol;
      }
      catch (ParseException ignored)
      {
      }

    return seriesDescription;
  }

  @Override
  public int getAcquisitionNumber()
  {
    // try to complete the parent directory path of the image file
    String parentDir = null;
    if (this.recoText != null)
      try
      {
        parentDir = extractTextBetween(this.recoText, "$$ ", RECO_FILE_NAME);
      }
      catch (ParseException ignored)
      {
      }
    else if (this.visuParsText != null)
      try
      {
        parentDir = extractTextBetween(this.visuParsText, "$$ ", VISU_PARS_FILE_NAME);
      }
      catch (ParseException ignored)
      {
      }
    if (parentDir != null)
    {
      File file = new File(parentDir);
      if (file != null)
      {
        file = file.getParentFile();
        if (file != null)
        {
          try
          {
            return Integer.parseInt(file.getName().trim());
          }
          catch (NumberFormatException ignored)
          {
            // didn't parse, carry on
          }
        }
      }
    }

    return 1; // if we get here, we couldn't parse it
  }

  @Override
  public Modality getModality()
  {
    return Modality.MAGNETIC_RESONANCE;
  }

  @Override
  public BodyPart getBodyPart()
  {
    return null;
  }

  @Override
  public Laterality getLaterality()
  {
    return Laterality.BOTH; // no information
  }

  @Override
  public int getTemporalPosition(final int frameNumber)
  {
    return frameNumber / this.getNSlices();
  }

  @Override
  public long getImageNumber()
  {
    return this.getAcquisitionNumber();
  }

  @Override
  public String getPulseSequence()
  {
    if (this.methodText != null)
    {
      try
      {
        // try parsing it from the method file
        return BrukerImage.parseWordValue(this.methodText, METHOD_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }

    if (this.acqpText != null)
    {
      try
      {
        // try parsing it from the acqp file
        final String value = BrukerImage.parseStringValue(this.acqpText, ACQ_METHOD_KEY);
        if (value != null && value.trim().length() > 0)
          return value.trim();
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }

    return "<unknown>"; // if we get here we couldn't parse it
  }

  @Override
  public ScanningSequence getScanningSequence()
  {
    // try and find a match in the ScanningSequence enum values
    if (this.methodText != null)
    {
      try
      {
        // try parsing it from the method file
        // try to find a pulse sequence pf the type "DtiEpi" for example
        final String rawValue = BrukerImage.parseWordValue(this.methodText, METHOD_KEY);
        final String upperCaseValue = rawValue.toUpperCase();
        for (ScanningSequence sequenceType : ScanningSequence.values())
          if (upperCaseValue.indexOf(sequenceType.name()) >= 0)
            return sequenceType;
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }

    return ScanningSequence.SE; // if we get here, we're not sure
  }

  @Override
  public SequenceVariant getSequenceVariant()
  {
    return SequenceVariant.NONE;
  }

  @Override
  public Date getStudyDateTime()
  {
    Date acqDateTime = null;
    if (this.subjectText != null)
    {
      try
      {
        // try parsing from the "subject" file
        // date and time is in the form: "HH:mm:ss dd MMM yyyy"
        acqDateTime = parseDateTime(BrukerImage.parseStringValue(this.subjectText, SUBJECT_DATE_KEY));
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }
    else if (this.visuParsText != null)
    {
      try
      {
        // try parsing from the "visu_pars" file
        acqDateTime = parseDateTime(BrukerImage.parseStringValue(this.visuParsText, VISU_STUDY_DATE_KEY));
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }
    else if (this.recoText != null)
    {
      try
      {
        // try parsing from the "reco" file
        acqDateTime = parseDateTime(BrukerImage.parseStringValue(this.recoText, RECO_TIME_KEY));
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }

    if (acqDateTime != null)
    {
      // we need to get rid of the time portion
      Calendar cal = Calendar.getInstance();
      cal.setTime(acqDateTime);
      cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
      return cal.getTime();
    }
    else
      return acqDateTime; // will be null anyway
  }

  /**
   * Parses the following Bruker date/time formats:
   * <pre>
   * - HH:mm:ss dd MMM yyyy
   * - yyyy-MM-ddTHH:mm:ss, optionally followed by a comma and further text
   * - yyyy-MM-dd HH:mm:ss, optionally followed by a comma and further text
   * </pre>
   *
   * @param text the text to parse.
   * @return the corresponding {@link Date} object.
   * @throws ParseException if the text cannot be parsed.
   */
  Date parseDateTime(final String text)
      throws ParseException
  {
    // first try first format
    final SimpleDateFormat pvFormat = new SimpleDateFormat(PARAVISION_DATE_FORMAT);
    ParsePosition pvPosition = new ParsePosition(0);
    Date result = pvFormat.parse(text, pvPosition);
    String isoText = text;
    if (result == null)
    {
      // try the second ISO format - clean by ending at the first comma
      int commaIdx = text.indexOf(',');
      if (commaIdx > 0)
        isoText = text.substring(0, commaIdx);
      // by replacing the 'T' marker, we end up with a standard Java format
      isoText = isoText.replace('T', ' ');
      final SimpleDateFormat isoFormat = new SimpleDateFormat(ISO_DATE_FORMAT);
      pvPosition = new ParsePosition(0);
      result = isoFormat.parse(isoText, pvPosition);
    }
    if (result != null)
      return result;
    else
      throw new ParseException("date/time format not recognised: " + isoText, pvPosition.getErrorIndex());
  }

  @Override
  public Date getSeriesDateTime()
  {
    Date result = null;
    if (this.acqpText != null)
    {
      try
      {
        // try parsing from the acqp file
        result = parseDateTime(BrukerImage.parseStringValue(this.acqpText, ACQ_TIME_KEY));
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
      if (result != null)
        return result;
    }
    else if (this.visuParsText != null)
    {
      try
      {
        // try parsing from the visu_pars file
        result = parseDateTime(BrukerImage.parseStringValue(this.visuParsText, VISU_STUDY_DATE_KEY));
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
      if (result != null)
        return result;
    }

    result = this.getStudyDateTime();

    return result;
  }

  @Override
  public Date getAcquisitionDateTime()
  {
    return this.getSeriesDateTime();
  }

  @Override
  public Date getImageDateTime()
  {
    return this.getSeriesDateTime();
  }

  @Override
  public int getNCols()
      throws InvalidImageException
  {
    if (this.columns == null) // not set yet
    {
      try
      {
        if (this.recoText != null)
        {
          final int[] dims = BrukerImage.parseIntArray(this.recoText, RECO_SIZE_KEY);
          if (dims.length < 2)
          {
            throw new InvalidImageException("not image data");
          }
          final int[] transpositions = BrukerImage.parseIntArray(this.recoText, RECO_TRANSPOSITION_KEY);
          if (dims[0] != dims[1])
          {
            for (int i = 1; i < transpositions.length; i++)
              if (transpositions[i] != transpositions[0])
                throw new InvalidImageException("mixed image matrix sizes in Bruker image");
          }

          // take care of transpositions
          if (transpositions[0] == 1)
          {
            if (dims.length > 1)
              this.columns = dims[1];
            else
              this.columns = 1;
          }
          else
            this.columns = dims[0];
        } // from reco file
        else if (this.visuParsText != null)
        {
          final int[] dims2 = BrukerImage.parseIntArray(this.visuParsText, VISU_CORE_SIZE_KEY);
          if (dims2.length < 2)
          {
            throw new InvalidImageException("not image data");
          }
          this.columns = dims2[0];
        }
        else
        {
          throw new InvalidImageException("couldn't find number of columns");
        }
      }
      catch (ParseException e)
      {
        throw new InvalidImageException("couldn't find number of columns: " + e.getMessage());
      }
      catch (NumberFormatException e)
      {
        throw new InvalidImageException("couldn't find number of columns: " + e.getMessage());
      }
    }

    return this.columns;
  }

  @Override
  public int getNRows()
      throws InvalidImageException
  {
    if (this.rows == null) // not set yet
    {
      try
      {
        if (this.recoText != null)
        {
          final int[] dims = BrukerImage.parseIntArray(this.recoText, RECO_SIZE_KEY);
          if (dims.length < 2)
          {
            throw new InvalidImageException("not image data");
          }
          final int[] transpositions = BrukerImage.parseIntArray(this.recoText, RECO_TRANSPOSITION_KEY);
          if (dims[0] != dims[1])
          {
            for (int i = 1; i < transpositions.length; i++)
              if (transpositions[i] != transpositions[0])
                throw new InvalidImageException("mixed image matrix sizes in Bruker image");
          }

          // take care of transpositions
          if (transpositions[0] == 1)
            this.rows = dims[0];
          else
          {
            if (dims.length > 1)
              this.rows = dims[1];
            else
              this.rows = 1;
          }
        } // from reco file
        else if (this.visuParsText != null)
        {
          final int[] dims2 = BrukerImage.parseIntArray(this.visuParsText, VISU_CORE_SIZE_KEY);
          if (dims2.length < 2)
          {
            throw new InvalidImageException("not image data");
          }
          this.rows = dims2[1];
        }
        else
        {
          throw new InvalidImageException("couldn't find number of rows");
        }
      }
      catch (ParseException e)
      {
        throw new InvalidImageException("couldn't find number of rows: " + e.getMessage());
      }
      catch (NumberFormatException e)
      {
        throw new InvalidImageException("couldn't find number of rows: " + e.getMessage());
      }
    }

    return this.rows;
  }

  @Override
  public int getNSlices()
  {
    if (this.slices == null)
    {
      // try to get number of slices from reco
      if (this.recoText != null)
      {
        try
        {
          final int[] dims = BrukerImage.parseIntArray(this.recoText, RECO_SIZE_KEY);
          if (dims != null && dims.length > 2)
            this.slices = dims[2];
        }
        catch (ParseException | NumberFormatException e)
        {
        }
      }

      // try to get number of slices from method
      if (this.slices == null && this.methodText != null)
      {
        try
        {
          final int[] slicePackCounts = BrukerImage.parseIntArray(this.methodText, PVM_SPACK_ARR_N_SLICES_KEY);
          if (slicePackCounts != null && slicePackCounts.length > 0)
          {
            int nSlicesTotal = 0;
            for (int nSlices : slicePackCounts)
              nSlicesTotal += nSlices;
            this.slices = nSlicesTotal;
          }
        }
        catch (ParseException | NumberFormatException e)
        {
        }
      }

      // try to get number of slices from acqp
      if (this.slices == null && this.acqpText != null)
      {
        try
        {
          final float[] sliceAngles = BrukerImage.parseFloatArray(this.acqpText, ACQ_SLICE_ANGLE_KEY);
          if (sliceAngles != null && sliceAngles.length > 0)
            this.slices = sliceAngles.length;
        }
        catch (ParseException | NumberFormatException e)
        {
        }
      }

      // try to get number of slices from visu_pars
      if (this.slices == null && this.visuParsText != null)
      {
        this.slices = 1;
      }

      if (this.slices == null)
      {
        this.slices = 1;
      }
    }

    return this.slices;
  }

  @Override
  public int getNFrames()
      throws InvalidImageException
  {
    if (this.frames == null)
    {
      // calculate from the number of image planes and number of slices
      final int bytesPerPixel = this.getWordType().getBitsPerPixel() / 8;
      int nImagePlanes = (int) (this.imageFile.length() / (bytesPerPixel * this.getNCols() * this.getNRows()));
      if (this.getPresentationPixelDataType().isComplex())
      {
        if (nImagePlanes > 1)
          nImagePlanes /= 2;
      }

      // see if we have frame groups info
      final FrameGroup[] frameGroups = FrameGroup.parseGroups(this.visuParsText);
      if (frameGroups != null)
      {
        for (FrameGroup frameGroup : frameGroups)
        {
          if (frameGroup.type == FrameGroupType.FG_SLICE)
            this.frames = nImagePlanes / frameGroup.dim;
        }
      }

      if (this.frames == null)
        try
        {
          this.frames = BrukerImage.parseSetParInt(this.intraGateInfoText, HEART_FRAMES_KEY);
        }
        catch (ParseException ignored)
        {
          // can't derive from intraGate info
        }

      if (this.frames == null)
      {
        // try to get it from NECHOES
        try
        {
          this.frames = BrukerImage.parseIntValue(this.acqpText, NECHOES_KEY);
          if (this.frames < 1)
            this.frames = 1; // default
          if (this.frames > nImagePlanes)
            this.frames = nImagePlanes;
        }
        catch (NumberFormatException | ParseException ignored)
        {
        }
      }

      if (this.frames == null || this.frames * this.getNSlices() != nImagePlanes)
      {
        // derive from the number of image planes and slices
        this.frames = nImagePlanes / this.getNSlices();
      }

      if (this.frames * this.getNSlices() != nImagePlanes)
      {
        throw new InvalidImageException("inconsistent number of image slices/frames");
      }
    }

    return this.frames;
  }

  @Override
  public float getPixelXSize()
      throws ParameterNotSetException
  {
    return this.getPixelSpacing()[0];
  }

  @Override
  public float getPixelYSize()
      throws ParameterNotSetException
  {
    return this.getPixelSpacing()[1];
  }

  @Override
  public float getPixelZSize()
      throws ParameterNotSetException
  {
    return this.getPixelSpacing()[2];
  }

  @Override
  public Float getSliceThickness()
  {
    float fov;

    if (this.methodText != null)
    {
      try
      {
        // try parsing from the method file
        final float sliceThickness = BrukerImage.parseFloatValue(this.methodText, PVM_SLICE_THICK_KEY);
        if (sliceThickness > 0.0f)
          return sliceThickness;
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    if (this.visuParsText != null)
    {
      try
      {
        // try parsing from the visu_pars file
        final float sliceThickness = BrukerImage.parseFloatArray(this.visuParsText, VISU_CORE_FRAME_THICKNESS_KEY)[0];
        if (sliceThickness > 0.0f)
          return sliceThickness;
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    if (this.acqpText != null)
    {
      try
      {
        // try parsing from the acqp file
        final float sliceThickness = BrukerImage.parseFloatValue(this.acqpText, ACQ_SLICE_THICK_KEY);
        if (sliceThickness > 0.0f)
          return sliceThickness;
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null;   // if we get here, we couldn't parse it
  }

  @Override
  public float getTimeBetweenFrames()
      throws ParameterNotSetException
  {
    float timeBetweenFrames_s;

    // try and get it from the method file
    try
    {
      timeBetweenFrames_s = BrukerImage.parseFloatValue(this.methodText, TIME_FOR_MOVIE_FRAMES_KEY) / this.getNFrames();
      if (timeBetweenFrames_s > 0.0f)
        return timeBetweenFrames_s / 1000.0f;
    }
    catch (ParseException | InvalidImageException e)
    {
      // can't get from method info - carry on
    }

    // try and derive it from the IntraGate info
    try
    {
      final int heartRate = BrukerImage.parseSetParInt(this.intraGateInfoText, HEART_RATE_KEY);
      if (heartRate > 0)
        return (60.0f / heartRate) / this.getNFrames();
    }
    catch (ParseException | InvalidImageException ignored)
    {
      // can't get from intraGate info
    }

    throw new ParameterNotSetException("time between frames not specifieds");
  }

  @Override
  public Float getScanTR()
  {
    if (this.methodText != null)
    {
      try
      {
        // try parsing from the method file
        // in milliseconds; we want seconds
        return BrukerImage.parseFloatValue(this.methodText, PVM_REPETITION_TIME_KEY) / 1000.0f;
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null;  // if we get here, we couldn't parse it
  }

  @Override
  public Float getScanTI()
  {
    if (this.acqpText != null)
    {
      try
      {
        // try parsing from the acqp file
        // in milliseconds; we want seconds
        return BrukerImage.parseFloatValue(this.acqpText, ACQ_INVERSION_TIME_KEY) / 1000.0f;
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public Float getScanTE(final int echoIndex)
  {
    if (this.methodText != null)
    {
      try
      {
        // try parsing from the method file
        // in milliseconds; we want seconds
        return BrukerImage.parseFloatValue(this.methodText, PVM_ECHO_TIME_KEY) / 1000.0f;
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public Float getSaturationFreqOffsetPPM(int imageIndex)
  {
    if (this.acqpText != null)
    {
      try
      {
        // try parsing from the acqp file
        final float bf1MHz = BrukerImage.parseFloatValue(this.acqpText, BF1_KEY);
        final float[] o2ListHz = BrukerImage.parseFloatArray(this.acqpText, ACQ_O2_LIST_KEY);
        if (o2ListHz.length == 1)
          return o2ListHz[0] / bf1MHz;
        // else try and match with image index, if given
        else if (imageIndex < o2ListHz.length)
          return o2ListHz[imageIndex] / bf1MHz;
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public Integer getEchoTrainLength()
  {
    if (this.visuParsText != null)
    {
      try
      {
        // try parsing from the visu_pars file
        return BrukerImage.parseIntValue(this.visuParsText, VISU_ACQ_ECHO_TRAIN_LENGTH_KEY);
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public Float getFlipAngle(final int frameIdx)
  {
    if (this.acqpText != null)
    {
      try
      {
        // try parsing from the acqp file
        return BrukerImage.parseFloatValue(this.acqpText, ACQ_FLIP_ANGLE_KEY);
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  /**
   * Gets the method file parameter indicating the number of diffusion images.
   *
   * @return the number of diffusion images as an Integer, or {@code null} if not found.
   */
  private Integer readDiffusionCount()
  {
    Integer diffusionCount = null;
    if (this.methodText != null)
    {
      try
      {
        diffusionCount = (int) parseLongValue(this.methodText, PVM_DW_N_DIFF_EXP_KEY);
      }
      catch (ParseException | NumberFormatException ignored)
      {
        // didn't parse, carry on
      }
    }
    return diffusionCount;
  }

  @Override
  public Float getSliceDWbValue(final int sliceIndex)
  {
    final Integer diffusionCount = this.readDiffusionCount();
    if (diffusionCount != null)
    {
      try
      {
        // correct the slice index for the number of temporal frames
        int thisSliceIdx = sliceIndex / this.getNSlices();

        final float[] bValues = BrukerImage.parseFloatArray(this.methodText, PVM_DW_BVAL_EACH_KEY);
        if (bValues != null && bValues.length > 0)
        {
          // bValues may need to be stretched to match the number of slices
          final int nBValues = bValues.length;
          while (thisSliceIdx >= nBValues)
            thisSliceIdx -= nBValues;
          if (thisSliceIdx >= 0)
            return bValues[thisSliceIdx];
        }
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public Vector3f getSliceDWGradientVector(final int sliceIndex)
  {
    final Integer diffusionCount = this.readDiffusionCount();
    if (diffusionCount != null)
    {
      try
      {
        // correct the slice index for the number of temporal frames
        int thisSliceIdx = sliceIndex / this.getNSlices();

        final float[] gradVecs = BrukerImage.parseFloatArray(this.methodText, PVM_DW_GRAD_VEC_KEY);
        // gradient vectors may need to be stretched to match the number of slices
        if (gradVecs != null && gradVecs.length > 0)
        {
          final int nTriplets = gradVecs.length / 3;
          while (thisSliceIdx >= nTriplets)
            thisSliceIdx -= nTriplets;
          if (thisSliceIdx >= 0)
          {
            final float x = gradVecs[3 * thisSliceIdx + 0];
            final float y = gradVecs[3 * thisSliceIdx + 1];
            final float z = gradVecs[3 * thisSliceIdx + 2];
            return new Vector3f(x, y, z);
          }
        }
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public float[] getSliceDWBMatrix(final int sliceIndex)
  {
    final Integer diffusionCount = this.readDiffusionCount();
    if (diffusionCount != null)
    {
      try
      {
        // correct the slice index for the number of temporal frames
        int thisSliceIdx = sliceIndex / this.getNSlices();

        final float[] bMat = BrukerImage.parseFloatArray(this.methodText, PVM_DW_B_MAT_KEY);
        // b matrix values may have more than one set to match the number of slices
        if (bMat != null && bMat.length > 0)
        {
          final int nBValues = bMat.length / 9;
          while (thisSliceIdx >= nBValues)
            thisSliceIdx -= nBValues;
          if (thisSliceIdx >= 0)
          {
            final float xx = bMat[9 * thisSliceIdx + 0];
            final float xy = bMat[9 * thisSliceIdx + 1];
            final float xz = bMat[9 * thisSliceIdx + 2];
            final float yy = bMat[9 * thisSliceIdx + 4];
            final float yz = bMat[9 * thisSliceIdx + 5];
            final float zz = bMat[9 * thisSliceIdx + 8];
            return new float[]{xx, xy, xz, yy, yz, zz};
          }
        }
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public Float getSliceTriggerDelayMS(final int sliceIndex)
  {
    try
    {
      // correct the slice index for the number of temporal frames
      int thisSliceIdx = sliceIndex / this.getNSlices();

      float triggerDelay = 0.0f;
      try
      {
        triggerDelay = BrukerImage.parseFloatValue(this.methodText, PVM_TRIGGER_DELAY_KEY);
        triggerDelay += thisSliceIdx * this.getTimeBetweenFrames() * 1000.0f;
        return triggerDelay;
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    }
    catch (ParameterNotSetException ignored)
    {
    }

    return null; // if we get here, we couldn't parse it
  }

  @Override
  public ColourMapping getNativeColourMapping()
  {
    return ColourMapping.MONOCHROME2;
  }

  @Override
  public Uid getFrameOfReferenceUID()
  {
    return null;
  }

  @Override
  public Point3f getImagePositionPatient(final int sliceIndex)
  {
    final Vector3f[] iop = this.getImageOrientationPatient(sliceIndex);
    final Point3f result = new Point3f();

    try
    {
      // correct the slice index for the number of temporal frames
      final int nSlices = this.getNSlices();
      int thisSliceIdx = sliceIndex;
      while (nSlices > 0 && thisSliceIdx >= nSlices)
        thisSliceIdx -= nSlices;
      final float sliceNumber = thisSliceIdx; // convert to float for calculations

      result.set(0.0f, 0.0f, 0.0f);
      iop[0].scale(-this.getPixelXSize() * (this.getNCols() - 1) / 2.0f);
      result.add(iop[0]);
      iop[1].scale(-this.getPixelYSize() * (this.getNRows() - 1) / 2.0f);
      result.add(iop[1]);
      iop[2].scale(this.getPixelZSize() * (-1 * (nSlices - 1) / 2.0f + sliceNumber));
      result.add(iop[2]);
    }
    catch (ParameterNotSetException | InvalidImageException ignored)
    {
    }

    return result;
  }

  @Override
  public Vector3f[] getImageOrientationPatient(final int sliceIndex)
  {
    Vector3f[] result;
    MostLikePlane plane = MostLikePlane.AXIAL; // default
    if (this.methodText != null)
    {
      // use the PVM_SPackArrNSlices to determine which slice pack this slice index belongs to
      int slicePackIndex = 0; // default is first slice pack
      int[] slicePackCounts = null;
      try
      {
        slicePackCounts = BrukerImage.parseIntArray(this.methodText, PVM_SPACK_ARR_N_SLICES_KEY);
      }
      catch (ParseException ignored)
      {
      }
      if (slicePackCounts != null)
      {
        int sliceIdx = 0;
        for (; slicePackIndex < slicePackCounts.length - 1; slicePackIndex++)
        {
          sliceIdx += slicePackCounts[slicePackIndex];
          if (sliceIndex < sliceIdx)
            break;
        }
      }

      try
      {
        String orientation;
        final String[] orientations = BrukerImage.parseStringArray(this.methodText, PVM_SPACK_ARR_SLICE_ORIENT_KEY);
        final int nOrientations = orientations.length;
        if (orientations.length == 1 || slicePackIndex >= orientations.length)
          orientation = orientations[0];
        else
          orientation = orientations[slicePackIndex];
        // Derive the MostLikePlane from the orientation
        try
        {
          plane = MostLikePlane.getInstance(orientation);
        }
        catch (InvalidArgumentException ignored)
        {
          // keep the default plane
        }
      }
      catch (ParseException ignored)
      {
      }
    }

    // compute the axis directions for the MostLikePlane
    result = plane.getImageOrientationPatient();

    return result;
  }

  @Override
  public float[] getPixelSpacing()
      throws ParameterNotSetException
  {
    if (this.pixelSpacing == null)
    {
      float sliceThickness = 1.0f; // default: in case we can't get it from elsewhere
      Float from = this.getSliceThickness();
      if (from != null)
        sliceThickness = from.floatValue();

      int[] t = new int[]{0, 0, 0}; // default
      if (this.recoText != null)
      {
        try
        {
          t = BrukerImage.parseIntArray(this.recoText, RECO_TRANSPOSITION_KEY);
        }
        catch (ParseException ignored)
        {
        }
      }

      try
      {

        float[] fov = null;
        if (this.recoText != null)
          fov = BrukerImage.parseFloatArray(this.recoText, RECO_FOV_KEY);
        else if (this.visuParsText != null)
        {
          fov = BrukerImage.parseFloatArray(this.visuParsText, VISU_CORE_EXTENT_KEY);
          if (fov != null)
          {
            // convert to the same units as RECO_fov
            for (int i = 0; i < fov.length; i++)
              fov[i] = fov[i] / 10.0f;
          }
        }

        if (fov == null)
          throw new ParameterNotSetException("field of view does not have expected 2 or 3 values");

        if (fov.length == 3)
        {
          if (t[0] == 1)
            this.pixelSpacing = new float[]{fov[1] * 10.0f / this.getNCols(), fov[0] * 10.0f / this.getNRows(), fov[2] * 10.0f /
                this.getNSlices()};
          else
            this.pixelSpacing = new float[]{fov[0] * 10.0f / this.getNCols(), fov[1] * 10.0f / this.getNRows(), fov[2] * 10.0f /
                this.getNSlices()};
        }
        else if (fov.length == 2)
        {
          if (t[0] == 1)
            this.pixelSpacing = new float[]{fov[1] * 10.0f / this.getNCols(), fov[0] * 10.0f / this.getNRows(), sliceThickness};
          else
            this.pixelSpacing = new float[]{fov[0] * 10.0f / this.getNCols(), fov[1] * 10.0f / this.getNRows(), sliceThickness};
        }
      }
      catch (InvalidImageException | ParseException | NumberFormatException ignored)
      {
      }

      if (this.pixelSpacing == null && this.methodText != null)
      {
        try
        {
          float[] dims = BrukerImage.parseFloatArray(this.methodText, PVM_SPATIAL_RESOLUTION_KEY);
          if (dims.length == 3)
          {
            if (t[0] == 1)
              this.pixelSpacing = new float[]{dims[1], dims[0], dims[2]};
            else
              this.pixelSpacing = new float[]{dims[0], dims[1], dims[2]};
          }
          else if (dims.length == 2)
          {
            if (t[0] == 1)
              this.pixelSpacing = new float[]{dims[1], dims[0], sliceThickness};
            else
              this.pixelSpacing = new float[]{dims[0], dims[1], sliceThickness};
          }
          else
            throw new ParameterNotSetException(PVM_SPATIAL_RESOLUTION_KEY + " does not have expected of length 2 or greater");
        }
        catch (ParseException e)
        {
          throw new ParameterNotSetException("couldn't find pixel sizes: " + e.getMessage());
        }
        catch (NumberFormatException e)
        {
          throw new ParameterNotSetException("couldn't find pixel sizes: " + e.getMessage());
        }
      }

      // that's all the ways we know about getting pixel sizes given the information so far
      if (this.pixelSpacing == null)
        throw new ParameterNotSetException("couldn't find pixel sizes");
    }

    return this.pixelSpacing;
  }

  @Override
  public PatientPosition getPatientPosition()
  {
    // try and find it out from the subject position first
    try
    {
      if (this.subjectText != null)
      {
        String posValid = BrukerImage.parseWordValue(this.subjectText, SUBJECT_POS_VALID_KEY);
        if (posValid.equalsIgnoreCase("Yes"))
        {
          String entry = BrukerImage.parseWordValue(this.subjectText, SUBJECT_ENTRY_KEY);
          String position = BrukerImage.parseWordValue(this.subjectText, SUBJECT_POSITION_KEY);
          if (entry.equalsIgnoreCase("SUBJ_ENTRY_HeadFirst"))
          {
            if (position.equalsIgnoreCase("SUBJ_POS_Supine"))
              return PatientPosition.HFS;
            if (position.equalsIgnoreCase("SUBJ_POS_Prone"))
              return PatientPosition.HFP;
            if (position.equalsIgnoreCase("SUBJ_POS_DecubitusLeft"))
              return PatientPosition.HFDL;
            if (position.equalsIgnoreCase("SUBJ_POS_DecubitusRight"))
              return PatientPosition.HFDR;
          }
          else if (entry.equalsIgnoreCase("SUBJ_ENTRY_FeetFirst"))
          {
            if (position.equalsIgnoreCase("SUBJ_POS_Supine"))
              return PatientPosition.FFS;
            if (position.equalsIgnoreCase("SUBJ_POS_Prone"))
              return PatientPosition.FFP;
            if (position.equalsIgnoreCase("SUBJ_POS_DecubitusLeft"))
              return PatientPosition.FFDL;
            if (position.equalsIgnoreCase("SUBJ_POS_DecubitusRight"))
              return PatientPosition.FFDR;
          }
        }
      }
    }
    catch (ParseException ignored)
    {
    }

    // that didn't work. Try to derive it from the patient position in the acqp file
    if (this.acqpText != null)
    {
      try
      {
        final String patientPos = BrukerImage.parseStringValue(this.acqpText, ACQ_PATIENT_POS_KEY);
        if (patientPos != null)
        {
          if (patientPos.equalsIgnoreCase(HEAD_PRONE))
            return PatientPosition.HFP;
          else if (patientPos.equalsIgnoreCase(HEAD_SUPINE))
            return PatientPosition.HFS;
        }
      }
      catch (ParseException ignored)
      {
      }
    }

    // that didn't work. Try to derive it from the patient position in the visu_pars file
    if (this.visuParsText != null)
    {
      try
      {
        final String patientPos = BrukerImage.parseStringValue(this.visuParsText, VISU_SUBJECT_POSITION_KEY);
        if (patientPos != null)
        {
          if (patientPos.equalsIgnoreCase(HEAD_PRONE))
            return PatientPosition.HFP;
          else if (patientPos.equalsIgnoreCase(HEAD_SUPINE))
            return PatientPosition.HFS;
        }
      }
      catch (ParseException ignored)
      {
      }
    }

    // finally, we haven't been able to find it
    return null;
  }

  @Override
  public float[] getIntensityRescale()
  {
    // use the slope and intercept derived for the image dataslope/intercept already
    final float intercept = 0.0f;
    final float slope = 1.0f;

    return new float[]{slope, intercept};
  }

  @Override
  public RescaleUnits getRescaleUnits()
  {
    // typically, we don't know - but we'll say US since it's more likely than something else
    return RescaleUnits.US;
  }

  @Override
  public PixelDataType getPresentationPixelDataType()
      throws InvalidImageException
  {
    if (this.presentationType == null)
    {
      final PixelDataType wordType = this.getWordType();

      // first, see if we have an indication of whether it's a complex type in the reco file
      if (this.recoText != null)
        try
        {
          final String imageType = BrukerImage.parseWordValue(this.recoText, RECO_IMAGE_TYPE_KEY);
          if (imageType.equalsIgnoreCase(COMPLEX_IMAGE_TYPE))
          {
            this.presentationType = PixelDataType.COMPLEX;
            return this.presentationType;
          }
        }
        catch (ParseException ignored)
        {
        }

      // is there any kind of scaling we should do because of slope factors?
      final float[] slopes = this.getDataSlopes();
      if (slopes != null && slopes.length > 0)
      {
        for (float slope : slopes)
        {
          if (slope < 1.0f)
          {
            // need a float values to store fractional values
            this.presentationType = PixelDataType.FLOAT;
            return this.presentationType;
          }
          else if (slope > 1.0f)
          {
            // check the minimum and maximum values to determine whether we can store the result as unsigned
            // otherwise, we'll set it to float
            final float[] minValues = this.getDataMinValues();
            final float[] maxValues = this.getDataMaxValues();
            if (minValues != null && maxValues != null)
            {
              float minValue = Float.MAX_VALUE;
              float maxValue = -Float.MAX_VALUE;
              for (float min : minValues)
                if (min < minValue)
                  minValue = min;
              for (float max : maxValues)
                if (max > maxValue)
                  maxValue = max;
              switch (wordType)
              {
                case BYTE:
                case UBYTE:
                case SHORT:
                case USHORT:
                case INT:
                case UINT:
                  if (minValue >= 0.0f)
                  {
                    if (maxValue <= java.lang.Byte.MAX_VALUE - java.lang.Byte.MIN_VALUE)
                      this.presentationType = PixelDataType.UBYTE;
                    else if (maxValue <= java.lang.Short.MAX_VALUE - java.lang.Short.MIN_VALUE)
                      this.presentationType = PixelDataType.USHORT;
                    else if (maxValue <= java.lang.Integer.MAX_VALUE - (long) java.lang.Integer.MIN_VALUE)
                      this.presentationType = PixelDataType.UINT;
                    else
                      // range is too big for unsigned ints
                      this.presentationType = PixelDataType.FLOAT;
                    return this.presentationType;
                  }
                  else
                  {
                    if (minValue >= java.lang.Byte.MIN_VALUE && maxValue <= java.lang.Byte.MAX_VALUE)
                      this.presentationType = PixelDataType.BYTE;
                    else if (minValue >= java.lang.Short.MIN_VALUE && maxValue <= java.lang.Short.MAX_VALUE)
                      this.presentationType = PixelDataType.SHORT;
                    else if (minValue >= java.lang.Integer.MIN_VALUE && maxValue <= java.lang.Integer.MAX_VALUE)
                      this.presentationType = PixelDataType.INT;
                    else
                      // range is too big for signed ints
                      this.presentationType = PixelDataType.FLOAT;

                    return this.presentationType;
                  }

                case FLOAT:
                  // just leave it as float
                  this.presentationType = wordType;
                  return this.presentationType;

                default:
                  throw new InvalidImageException("unexpected word type: " + wordType);
              }
            }
            else // min/max not set
            {
              // play it safe and say FLOAT
              this.presentationType = PixelDataType.FLOAT;
              return this.presentationType;
            }
          }
        }
      }
      // if we get here, there's no scaling that we should be doing
      this.presentationType = wordType; // no rescaling required
    }

    return this.presentationType;
  }

  /**
   * Finds the byte order specified in the reco or visu_pars file.
   *
   * @return the desired {@link ByteOrder}, or {@link ByteOrder#LITTLE_ENDIAN} if this cannot be discovered.
   */
  private ByteOrder getByteOrder()
  {
    try
    {
      String byteOrderStr = null;
      if (this.recoText != null)
      {
        // try the reco file first
        byteOrderStr = BrukerImage.parseWordValue(this.recoText, RECO_BYTE_ORDER_KEY);
      }
      else if (this.visuParsText != null)
      {
        // try the visu_pars file
        byteOrderStr = BrukerImage.parseWordValue(this.visuParsText, VISU_CORE_BYTE_ORDER_KEY);
      }

      if (byteOrderStr != null)
      {
        if (byteOrderStr.equalsIgnoreCase("littleEndian"))
          return ByteOrder.LITTLE_ENDIAN;
        else
          return ByteOrder.BIG_ENDIAN;
      }
    }
    catch (ParseException ignored)
    {
      // carry on
    }

    return ByteOrder.LITTLE_ENDIAN; // default if we can't get it from our workboots
  }

  /**
   * Finds the word type parameter in the reco or visu_pars file.
   *
   * @return the desired {@link PixelDataType}, or {@link PixelDataType#SHORT} if this cannot be found.
   * @throws InvalidImageException if the word type is not recognised.
   */
  private PixelDataType getWordType()
      throws InvalidImageException
  {
    try
    {
      String wordType = null;
      if (this.recoText != null)
      {
        // try the reco file first
        wordType = BrukerImage.parseWordValue(this.recoText, RECO_WORD_TYPE_KEY);
      }
      else if (this.visuParsText != null)
      {
        // try the visu_pars file
        wordType = BrukerImage.parseWordValue(this.visuParsText, VISU_CORE_WORD_TYPE_KEY);
      }

      if (wordType != null)
      {
        if (wordType.equalsIgnoreCase("_8BIT_SGN_INT"))
          return PixelDataType.BYTE;
        else if (wordType.equalsIgnoreCase("_8BIT_USGN_INT"))
          return PixelDataType.UBYTE;
        else if (wordType.equalsIgnoreCase("_16BIT_SGN_INT"))
          return PixelDataType.SHORT;
        else if (wordType.equalsIgnoreCase("_16BIT_USGN_INT"))
          return PixelDataType.USHORT;
        else if (wordType.equalsIgnoreCase("_32BIT_SGN_INT"))
          return PixelDataType.INT;
        else if (wordType.equalsIgnoreCase("_32BIT_USGN_INT"))
          return PixelDataType.UINT;
        else if (wordType.equalsIgnoreCase("_32BIT_FLOAT"))
          return PixelDataType.FLOAT;
        else
          throw new InvalidImageException("unexpected word type: " + wordType);
      }
    }
    catch (ParseException ignored)
    {
      // carry on
    }

    return PixelDataType.SHORT; // default if we can't get it from our workboots
  }

  @Override
  public Object getSlice(final int sliceIndex)
      throws InvalidImageException
  {
    final PixelDataType type = this.getPresentationPixelDataType();
    Object dest = type.getPixels(null, this.getNCols() * this.getNRows());

    final Object pixelData = this.loadPixelData();
    return type.copyPixels(pixelData, this.getNCols() * this.getNRows() * sliceIndex, dest);
  }

  /**
   * Reads the image data in a 2dseq file.
   *
   * @return the pixel values.
   */
  @SneakyThrows
  private Object loadPixelData()
  {
    if (this.pixelData == null)
    {
      try (RandomAccessFile raf = new RandomAccessFile(this.imageFile, "r"))
      {
        final ByteOrder byteOrder = this.getByteOrder();
        final PixelDataType brukerWordType = this.getWordType();
        final PixelDataType presentationWordType = this.getPresentationPixelDataType();
        int nReaderPlanes = 1; // might be 2 for complex data, otherwise 1
        if (presentationWordType.isComplex())
          nReaderPlanes = 2;
        final int nSlices = this.getNSlices() * this.getNFrames() * nReaderPlanes; // if complex, we need real and imag for all frames
        final int nCols = this.getNCols();
        final int nRows = this.getNRows();
        final int nImagePlaneVoxels = nCols * nRows;
        final int nPixels = nImagePlaneVoxels * nSlices;
        Object pixelData = null;
        Object reverseChunk = null;

        // Read the pixel data into a buffer.
        Object brukerPixelData = null;
        switch (brukerWordType)
        {
          case BYTE:
          case UBYTE:
            brukerPixelData = Input.ByteArray(raf, nPixels);
            break;
          case SHORT:
          case USHORT:
            brukerPixelData = Input.ShortArray(raf, byteOrder, new short[nPixels]);
            break;
          case INT:
          case UINT:
            brukerPixelData = Input.IntArray(raf, byteOrder, new int[nPixels]);
            break;
          case FLOAT:
            brukerPixelData = Input.FloatArray(raf, byteOrder, new float[nPixels]);
            break;
          default:
            throw new InvalidImageException("unexpected word type " + brukerWordType + " when reading pixel values");
        }

        // convert to the presentation word type
        if (presentationWordType == brukerWordType)
        {
          pixelData = brukerPixelData;
        }
        else
        {
          if (presentationWordType == PixelDataType.COMPLEX)
            pixelData = brukerWordType.coerce(brukerPixelData, PixelDataType.FLOAT, true);
          else
            pixelData = brukerWordType.coerce(brukerPixelData, presentationWordType, true);
        }

        final int nFrames = this.getNFrames();
        int nSliceLocations = nSlices / nFrames / nReaderPlanes;
        final float[] offsets = this.getDataOffsets();
        final float[] slopes = this.getDataSlopes();

        // apply slopes, if any
        if (slopes != null && slopes.length > 0)
        {
          // one slope per plane, or a single slope for all planes
          for (int plane = 0; plane < (nSliceLocations * nFrames); plane++)
          {
            float slope = 1.0f;
            float offset = 0.0f;
            if (slopes.length == (nSliceLocations * nFrames))
              slope = slopes[plane];
            else
              slope = slopes[0];
            if (offsets != null)
            {
              if (offsets.length == (nSliceLocations * nFrames))
                offset = offsets[plane];
              else
                offset = offsets[0];
            }

            for (int r = 0; r < nReaderPlanes; r++)
            {
              final int planeStart = (plane + (nSliceLocations * nFrames * r)) * nImagePlaneVoxels;
              for (int p = planeStart; p < (planeStart + nImagePlaneVoxels); p++)
              {
                final double pixelValue = slope * brukerWordType.getDoubleValue(brukerPixelData, p) + offset;
                if (presentationWordType == PixelDataType.COMPLEX)
                  PixelDataType.FLOAT.setValue(pixelData, p, pixelValue);
                else
                  presentationWordType.setValue(pixelData, p, pixelValue);
              }
            }
          }
        }

        // reorder slices / frames if they're NOT ordered by slice
        if ((nSliceLocations > 1) && (nFrames > 1))
        {
          final FrameGroup[] frameGroups = FrameGroup.parseGroups(this.visuParsText);
          if (frameGroups != null && FrameGroup.hasVolumeGroups(frameGroups))
          {
            // reorder the pixel data: [nFrames][nSliceLocations] from [nSliceLocations][nFrames]
            final Object reorderedData;
            if (presentationWordType.isComplex())
              reorderedData = new float[nImagePlaneVoxels * nSliceLocations * nFrames * 2];
            else
              reorderedData = presentationWordType.copyPixels(pixelData);
            final PixelDataType planeType = presentationWordType.isComplex() ? PixelDataType.FLOAT : presentationWordType;
            reverseChunk = null;
            for (int r = 0; r < nReaderPlanes; r++)
              for (int f = 0; f < nFrames; f++)
                for (int s = 0; s < nSliceLocations; s++)
                  {
                    if (reverseChunk == null)
                      reverseChunk = planeType.getPixels(null, nImagePlaneVoxels);
                    int thisPlane = s * nFrames + f + (r * nSliceLocations * nFrames);
                    int pos = thisPlane * nImagePlaneVoxels;
                    int newPos = (f * nSliceLocations + s + (r * nSliceLocations * nFrames)) * nImagePlaneVoxels;
                    planeType.copyPixels(pixelData, pos, reverseChunk);
                    planeType.copyPixels(reverseChunk, reorderedData, newPos);
                  }
            pixelData = reorderedData;
          }
        }

        if (presentationWordType.isComplex())
        {
          // convert pixelData from form:
          //    reals[plane1][plane2]...[planeN],
          //    imags[plane1][plane2]...[planeN]
          // to interleaved (real, imaginary) pairs, plane by plane
          float[] reals = new float[nImagePlaneVoxels];
          float[] imags = new float[nImagePlaneVoxels];
          final int nImagePlaneComplexVoxels = 2 * nImagePlaneVoxels;
          float[] complexImagePlane = new float[nImagePlaneComplexVoxels];
          final Object result2 = PixelDataType.COMPLEX.getPixels(null, nSliceLocations * nFrames * nImagePlaneVoxels);

          // interleave the planes
          for (int planeIdx = 0; planeIdx < (nFrames * nSliceLocations); planeIdx++)
          {
            // put the real plane value in the buffer
            PixelDataType.FLOAT.copyPixels(pixelData, planeIdx * nImagePlaneVoxels, reals);
            // put the imaginary plane value in the buffer
            PixelDataType.FLOAT.copyPixels(pixelData, (planeIdx + (nFrames * nSliceLocations)) * nImagePlaneVoxels, imags);
            // interleave and copy to the output buffer
            for (int i = 0; i < nImagePlaneVoxels; i++)
            {
              complexImagePlane[2 * i] = reals[i];
              complexImagePlane[(2 * i) + 1] = imags[i];
            }
            PixelDataType.COMPLEX.copyPixels(complexImagePlane, result2, planeIdx * nImagePlaneVoxels);
          }

          pixelData = result2; // finished
        }

        // flip planes whose VisuCoreOrientation axes point in the negative x or y direction
        final Vector3f[][] iops = this.getOrientations();
        if (iops != null && (iops.length == 1 || iops.length == nSliceLocations * nFrames))
        {
          Vector3f x = new Vector3f(1.0f, 0.0f, 0.0f);
          Vector3f y = new Vector3f(0.0f, 1.0f, 0.0f);
          boolean flipX = false;
          boolean flipY = false;
          int opIndex = 0;
          Object plane = presentationWordType.getPixels(null, nCols * nRows);
          for (int p = 0; p < nSliceLocations * nFrames; p++)
          {
            flipX = false;
            flipY = false;
            if (opIndex >= iops.length)
              opIndex = 0;
            float dot = iops[opIndex][0].dot(x);
            if (dot < 0.0f)
              flipX = true;
            dot = iops[opIndex][1].dot(y);
            if (dot < 0.0f)
              flipY = true;
            if (flipX || flipY)
            {
              plane = presentationWordType.copyPixels(pixelData, p * nCols * nRows, plane);
              if (flipX)
                presentationWordType.flipX(plane, nCols, nRows);
              if (flipY)
                presentationWordType.flipY(plane, nCols);
              presentationWordType.copyPixels(plane, pixelData, p * nCols * nRows);
            }
            opIndex++;
          }
        }

        // correct for patient position, if we can find it
        PatientPosition patientPosition = this.getPatientPosition();
        if (patientPosition != null && patientPosition == PatientPosition.HFP)
        {
          Object plane = presentationWordType.getPixels(null, nCols * nRows);
          for (int p = 0; p < nSliceLocations * nFrames; p++)
          {
            plane = presentationWordType.copyPixels(pixelData, p * nCols * nRows, plane);
            final MostLikePlane mostLikePlane = MostLikePlane.getInstance(this.getImageOrientationPatient(p));
            if (mostLikePlane == MostLikePlane.AXIAL || mostLikePlane == MostLikePlane.CORONAL)
              presentationWordType.rotate(plane, RotationAngle.PLUS_180, nCols, nRows);
            else if (mostLikePlane == MostLikePlane.SAGITTAL)
              presentationWordType.flipY(plane, nCols);
            presentationWordType.copyPixels(plane, pixelData, p * nCols * nRows);
          }
        }

        this.pixelData = pixelData; // finished - we now hold the pixel data
      }
      catch (IOException e)
      {
        throw new IOException("error reading pixel values: unexpected end-of-file");
      }
    }

    return this.pixelData;
  }

  /**
   * Gets the VisuCoreDataOffs parameter from the visu_pars file, or the negated RECO_map_offset from the reco file.
   *
   * @return the data offsets, or null if not found.
   */
  private float[] getDataOffsets()
  {
    float[] result = null;

    // try visu_pars first
    if (this.visuParsText != null)
    {
      try
      {
        result = BrukerImage.parseFloatArray(this.visuParsText, VISU_CORE_DATA_OFFSET_KEY);
        return result;
      }
      catch (ParseException ignored)
      {
      }
    }

    if (this.recoText != null)
    {
      try
      {
        // try reading and negating RECO_map_offset
        result = BrukerImage.parseFloatArray(this.recoText, RECO_MAP_OFFSET_KEY);
        for (int i = 0; i < result.length; i++)
          if (result[i] != 0.0f)
            result[i] = -result[i];
        return result;
      }
      catch (ParseException ignored)
      {
      }
    }

    return null;
  }

  /**
   * Gets the VisuCoreDataSlope parameter from the visu_pars file, or the reciprocated RECO_map_slope from the reco file.
   *
   * @return the data slopes, or null if not found.
   */
  private float[] getDataSlopes()
  {
    float[] result = null;

    // try visu_pars first
    if (this.visuParsText != null)
    {
      try
      {
        result = BrukerImage.parseFloatArray(this.visuParsText, VISU_CORE_DATA_SLOPE_KEY);
        return result;
      }
      catch (ParseException ignored)
      {
      }
    }

    if (this.recoText != null)
    {
      try
      {
        // try reading and reciprocating RECO_map_slope
        result = BrukerImage.parseFloatArray(this.recoText, RECO_MAP_SLOPE_KEY);
        for (int i = 0; i < result.length; i++)
          if (result[i] != 0.0f)
            result[i] = 1.0f / result[i]; // reciprocate
        return result;
      }
      catch (ParseException ignored)
      {
      }
    }


    return null;
  }

  /**
   * Gets the minimum data values. This values are only values for the data read from the 2dseq image file.
   *
   * @return Minimum data values.
   */
  private float[] getDataMinValues()
  {
    float[] result = null;

    // try reco file first
    if (this.recoText != null)
    {
      try
      {
        result = BrukerImage.parseFloatArray(this.recoText, RECO_MAP_MIN_KEY);
        return result;
      }
      catch (ParseException ignored)
      {
      }
    }

    // next, try visu_pars
    if (this.visuParsText != null)
    {
      try
      {
        result = BrukerImage.parseFloatArray(this.visuParsText, VISU_CORE_DATA_MIN_KEY);
        return result;
      }
      catch (ParseException ignored)
      {
      }
    }

    return null;
  }

  /**
   * Gets the maximim data values. This values are only the values for the data read from the 2dseq image file.
   *
   * @return Maximum data values.
   */
  private float[] getDataMaxValues()
  {
    float[] result = null;

    // try reco file first
    if (this.recoText != null)
    {
      try
      {
        result = BrukerImage.parseFloatArray(this.recoText, RECO_MAP_MAX_KEY);
        return result;
      }
      catch (ParseException ignored)
      {
      }
    }

    // next, try visu_pars
    if (this.visuParsText != null)
    {
      try
      {
        result = BrukerImage.parseFloatArray(this.visuParsText, VISU_CORE_DATA_MAX_KEY);
        return result;
      }
      catch (ParseException ignored)
      {
      }
    }

    return null;
  }

  /**
   * Gets the VisuCoreOrientation parameter from the visu_pars file.
   *
   * @return the VisuCoreOrientation parameter from the visu_pars file as an array of Vector3f.
   */
  private Vector3f[][] getOrientations()
  {
    Vector3f[][] result = null;

    if (this.visuParsText != null)
    {
      try
      {
        final float[] rawResult = BrukerImage.parseFloatArray(this.visuParsText, VISU_CORE_ORIENTATION_KEY);
        // convert from float array to Vector3f array
        final int nVectors = rawResult.length / 3 / 3;
        result = new Vector3f[nVectors][3];
        int index = 0;
        for (int i = 0; i < nVectors; i++)
          for (int j = 0; j < 3; j++)
          {
            result[i][j] = new Vector3f(rawResult[index], rawResult[index + 1], rawResult[index + 2]);
            index += 3;
          }
      }
      catch (ParseException ignored)
      {
      }
    }

    return result; // might be null anyway
  }

  /**
   * Parses an InfoList from Bruker file text.
   *
   * @param text the full text to parse.
   * @return an InfoList.
   */
  private InfoList parseInfoParams(final String text)
  {
    InfoList result = new InfoList();

    if (text != null)
    {
      // use a LineNumberReader to read each the text line by line
      try (LineNumberReader ltr = new LineNumberReader(new StringReader(text)))
      {
        String line = "";
        while (line != null)
        {
          line = ltr.readLine();
          if (line != null)
          {
            line = line.trim();
            if (line.startsWith(PARAM_PREFIX))
            {
              final int eqIdx = line.indexOf("=");
              if (eqIdx > 0)
              {
                final String nameStr = line.substring(PARAM_PREFIX.length(), eqIdx).trim();
                if (eqIdx < line.length())
                {
                  String value = line.substring(eqIdx + 1).trim();
                  if (value.startsWith("(") && value.endsWith(")"))
                  {
                    // parameter is a list - put the rest into 1 string,
                    // to handle lines spanning multiple text lines
                    value = value.substring(1, value.length() - 1); // shorten for now
                    // read ahead to end of list. Mark allows reset to correct position, if required
                    ltr.mark(MARK_LIMIT);
                    String line2 = ltr.readLine();
                    if (line2 != null && !line2.startsWith("$") && !line2.startsWith("#"))
                    {
                      value = "";
                      while (line2 != null && !line2.startsWith("$") && !line2.startsWith("#"))
                      {
                        value = value + line2;
                        ltr.mark(MARK_LIMIT);
                        line2 = ltr.readLine();
                      }
                    }
                    ltr.reset();
                  }
                  result.putInfo(nameStr, value);
                }
              }
            }
          }
        }
      }
      catch (IOException e)
      {
        assert false : e.getMessage(); // can't
      }
    }

    return result;
  }

  /**
   * Parses an InfoList from Bruker file text.
   *
   * @param text the full text to parse.
   * @return an InfoList.
   */
  private InfoList parseSetParInfo(final String text)
  {
    InfoList result = new InfoList();

    if (text != null)
    {
      // use a LineNumberReader to read each the text line by line
      try (LineNumberReader ltr = new LineNumberReader(new StringReader(text)))
      {
        String line = "";
        while (line != null)
        {
          line = ltr.readLine();
          if (line != null)
          {
            line = line.trim();
            if (line.startsWith(SET_PAR_PREFIX))
            {
              final int quoteIdx = line.indexOf(" \"");
              if (quoteIdx > 0)
              {
                final String nameStr = line.substring(SET_PAR_PREFIX.length(), quoteIdx).trim();
                if (quoteIdx < line.length())
                {
                  String value = line.substring(quoteIdx + 2).trim();
                  if (value.endsWith("\""))
                    value = value.substring(0, value.length() - 1);
                  result.putInfo(nameStr, value);
                }
              }
            }
          }
        }
      }
      catch (IOException e)
      {
        assert false : e.getMessage(); // can't
      }
    }

    return result;
  }

  @Override
  public synchronized void clearPixCache()
  {
    this.pixelData = null;
  }

  /**
   * Gets informative attributes of the image.
   *
   * @param sliceNumber ignored.
   * @param anonymise   whether to replace potentially identifying patient information with anonymous values.
   * @return an InfoList containing the informative attributes.
   */
  @Override
  public InfoList getInfoList(final int sliceNumber, final boolean anonymise)
  {
    InfoList result = new InfoList();

    // Scan Date
    final Date scanDate = this.getSeriesDateTime();
    if (scanDate != null)
      result.putInfo("Scan_Date", MultiSliceImage.getScanDateFormat().format(scanDate));

    // Study Instance UID
    result.putInfo("Study Instance UID", this.getStudyInstanceUID().toString());

    // Study ID
    final String studyID = this.getStudyID();
    if (studyID != null)
      result.putInfo("Study ID", studyID);

    // Series Instance UID
    result.putInfo("Series Instance UID", this.getSeriesInstanceUID().toString());

    // Modality
    result.putInfo("Modality", Modality.MAGNETIC_RESONANCE.toString());

    // Scanning Sequence
    result.putInfo("Scanning_Sequence", this.getScanningSequence().toString());
    // Sequence Variant
    result.putInfo("Sequence_Variant", this.getSequenceVariant().toString());

    // Repetition Time
    Float val = this.getScanTR();
    if (val != null)
      result.putInfo("Repetition_Time", Float.toString(val));
    // Echo Time
    val = this.getScanTE(0);
    if (val != null)
      result.putInfo("Echo_Time", Float.toString(val));
    // Inversion Time
    val = this.getScanTI();
    if (val != null)
      result.putInfo("Inversion_Time", Float.toString(val));
    // Flip Angle
    val = this.getFlipAngle(0);
    if (val != null)
      result.putInfo("Flip_Angle", Float.toString(val));

    // Patient's Name
    String patientName = this.getPatientName();
    if (patientName == null)
      patientName = "<unknown>";
    if (anonymise)
      // erase patient name
      patientName = "AnonymousName";
    result.putInfo("Patient_Name", patientName);

    // Patient ID
    String patientID = this.getPatientID();
    if (patientID == null)
      patientID = "<unknown>";
    if (anonymise)
      // erase patient ID
      patientID = "AnonymousID";
    result.putInfo("Patient_ID", patientID);

    if (anonymise)
      result.putInfo("Patient_Birth_Date", "Anonymised");
    else
    {
      // Patient's Birth Date
      final Date patientDoB = this.getPatientDoB();
      if (patientDoB == null)
        result.putInfo("Patient_Birth_Date", "<unknown>");
      else
        result.putInfo("Patient_Birth_Date", MultiSliceImage.getDateFormat().format(patientDoB));
    }

    // Patient Sex
    result.putInfo("Patient_Sex", this.getPatientSex().toString());
    // Patient's Weight
    String patientWeight = null;
    if (this.subjectText != null)
      try
      {
        // try parsing it from the "subject" file
        patientWeight = BrukerImage.parseWordValue(this.subjectText, SUBJECT_WEIGHT_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    else if (this.visuParsText != null)
      try
      {
        // try parsing it from the "visu_pars" file
        patientWeight = BrukerImage.parseWordValue(this.visuParsText, VISU_SUBJECT_WEIGHT_KEY);
      }
      catch (ParseException ignored)
      {
        // didn't parse, carry on
      }
    if (patientWeight != null)
      result.putInfo("Patient_Weight", patientWeight);

    // Patient Position
    PatientPosition patientPosition = this.getPatientPosition();
    result.putInfo("Patient_Position", (patientPosition == null) ? "<unknown>" : patientPosition.toString());

    result.append(this.parseInfoParams(this.subjectText));
    result.append(this.parseInfoParams(this.idText));
    result.append(this.parseInfoParams(this.adjStatePerStudyText));
    result.append(this.parseInfoParams(this.adjStatePerScanText));
    result.append(this.parseInfoParams(this.methodText));
    result.append(this.parseInfoParams(this.acqpText));
    result.append(this.parseInfoParams(this.uxnmrParText));
    result.append(this.parseInfoParams(this.recoText));
    result.append(this.parseInfoParams(this.visuParsText));
    result.append(this.parseSetParInfo(this.intraGateInfoText));

    return result;
  }


  /**
   * Returns a String representation of the Image.
   *
   * @return A String containing the image dimensions and a list of descriptive parameters.
   */
  @Override
  public String toString()
  {
    final StringBuilder result = new StringBuilder("Bruker Image");

    try
    {
      result.append(" " + this.getNCols());
    }
    catch (InvalidImageException ignored)
    {
    }
    try
    {
      result.append("x" + this.getNRows());
    }
    catch (InvalidImageException ignored)
    {
    }
    result.append("x" + this.getNSlices());
    try
    {
      result.append("x" + this.getNFrames());
    }
    catch (InvalidImageException ignored)
    {
    }

    result.append(" pixel size=");
    try
    {
      result.append(this.getPixelXSize());
    }
    catch (ParameterNotSetException e)
    {
      result.append("?");
    }
    result.append("x");
    try
    {
      result.append(this.getPixelYSize());
    }
    catch (ParameterNotSetException e)
    {
      result.append("?");
    }
    result.append("x");
    try
    {
      result.append(this.getPixelZSize());
    }
    catch (ParameterNotSetException e)
    {
      result.append("?");
    }

    result.append(Platform.LINE_SEPARATOR);
    result.append(this.getInfoList(0, false).toString());

    return result.toString();
  }

  @Override
  public Manufacturer getManufacturer()
  {
    return Manufacturer.BRUKER;
  }

  @Override
  public String getSource()
  {
    if (this.imageFile != null)
      return this.imageFile.getPath();
    return "<unknown>";
  }

  @Override
  public List<ROI> getROIs()
  {
    return null;
  }

  /**
   * Tests the library on a set of files.
   *
   * @param fileNames The names of the files to test.
   */
  public static void testFiles(final String[] fileNames)
  {
    for (String filename : fileNames)
    {
      System.out.println("File: " + filename);

      try
      {
        final BrukerImage image = new BrukerImage(new File(filename), true);

        System.out.println(image.toString());
      }
      catch (IOException e)
      {
        e.printStackTrace();
        System.err.println(filename + ":" + e.getMessage());
        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      catch (InvalidImageException e)
      {
        e.printStackTrace();
        System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
    }
  }
}

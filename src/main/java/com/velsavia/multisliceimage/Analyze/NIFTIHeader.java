package com.velsavia.multisliceimage.Analyze;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.platform.Platform;
import com.velsavia.util.InfoList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Handles NIFTI-1 headers.
 */
public class NIFTIHeader extends ANZHeader
{
  /**
   * Length of "magic number" field in Analyze/NIFTI-1 headers,
   * including the terminating 0.
   */
  static final int MAGIC_LENGTH = 4;

  /**
   * Length of intent_name field in number of characters.
   */
  static final int INTENT_NAME_LEN = 16;

  /**
   * Length of extension field (in bytes).
   */
  static final int EXTENSION_MARKER_LEN = 4;

  /**
   * The name of the saveFSLOrientation preference.
   */
  private static final String SAVE_FSL_ORIENT_PREFERENCE_NAME = "saveFSLOrientation";

  /**
   * The name of the saveSPMOrientation preference.
   */
  private static final String SAVE_SPM_ORIENT_PREFERENCE_NAME = "saveSPMOrientation";

  /**
   * The name of the fslCompatibleNIFTI preference.
   */
  private static final String FSL_COMPATIBLE_NIFTI_PREFERENCE_NAME = "fslCompatibleNIFTI";

  /**
   * The key for the saveFSLOrientation system property.
   */
  public static final String SAVE_FSL_ORIENT_PROPERTY_KEY = "analyze.fslorient";

  /**
   * The key for the saveSPMOrientation system property.
   */
  public static final String SAVE_SPM_ORIENT_PROPERTY_KEY = "analyze.spmorient";

  /**
   * The key for the fslCompatibleNIFTI system property.
   */
  public static final String FSL_COMPATIBLE_NIFTI_PROPERTY_KEY = "nifti.fslcompatible";

  /**
   * The default for saving orientation in an FSL compatible way.
   */
  public static final boolean DEFAULT_SAVE_FSL_ORIENT = true;

  /**
   * The default for saving orientation in an SPM compatible way.
   */
  public static final boolean DEFAULT_SAVE_SPM_ORIENT = false;

  /**
   * The default for saving NIFTI files in an FSL compatible way.
   */
  public static final boolean DEFAULT_FSL_COMPATIBLE_NIFTI = false;

  /**
   * The description prefix written by old FSL versions.
   */
  private static final String FSL3_ID = "FSL3.";

  /**
   * The qform code.
   * See {@link NIFTIXForm} for possible values.
   */
  public NIFTIXForm qForm = NIFTIXForm.UNKNOWN;

  /**
   * The sform code.
   * See {@link NIFTIXForm} for possible values.
   */
  public NIFTIXForm sForm = NIFTIXForm.UNKNOWN;

  /**
   * Quaternion b-parameter for qform.
   */
  public double quaternB;

  /**
   * Quaternion c-parameter for qform.
   */
  public double quaternC;

  /**
   * Quaternion d-parameter for qform.
   */
  public double quaternD;

  /**
   * X offset for q form.
   */
  public double qOffsetX;

  /**
   * Y offset for q form.
   */
  public double qOffsetY;

  /**
   * Z offset for q form.
   */
  public double qOffsetZ;

  /**
   * Row 0 of affine transform for sform.
   */
  public double[] sRowX = new double[4];

  /**
   * Row 1 of affine transform for sform.
   */
  public double[] sRowY = new double[4];

  /**
   * Row 2 of affine transform for sform.
   */
  public double[] sRowZ = new double[4];

  /**
   * Name or meaning of the data.
   */
  byte[] intentName = new byte[INTENT_NAME_LEN];

  /**
   * Magic number: "n+1\0" (.nii files) or "ni1\0" (.hdr/.img pairs).
   */
  protected byte[] magic;

  /**
   * The extension, indicating whether extended data follows.
   * A non-zero first byte indicates extended data.
   */
  protected byte[] extension = null;

  /**
   * The extended data (if present).
   */
  protected List<ExtendedData> extData = null;

  /**
   * Returns the NIFTI magic bytes ('n+1\0' or 'ni1\0') as appropriate.
   *
   * @return byte array of length four.
   */
  byte[] getNIFTIMagic()
  {
    return getNIFTI1Magic();
  }

  /**
   * Returns the NIFTI magic bytes ('n+1\0' or 'ni1\0') as appropriate.
   *
   * @return byte array of length four.
   */
  byte[] getNIFTIMagic(boolean isOneFile)
  {
    return getNIFTI1Magic(isOneFile);
  }

  /**
   * Returns the NIFTI-1 magic number based on the preferred one-file setting.
   */
  private static byte[] getNIFTI1Magic()
  {
    return getNIFTI1Magic(NIFTIImage.getPreferredNIFTIOneFile());
  }

  /**
   * Returns the NIFTI-1 magic number for a one-file image or a header/img pair.
   */
  private static byte[] getNIFTI1Magic(boolean isOneFile)
  {
    // first byte is always 'n', second byte is '+' (one file), or 'i' (header/img) pair,
    // third byte is '1'
    // fourth byte is zero
    int second = 'i';
    // The second byte is the only difference between the two magic numbers: "n+1" for .nii and
    // "ni1" for .hdr/.img, each followed by a zero byte.
    if (isOneFile)
    {
      second = '+'; // indicate one file (.nii)
    }
    return new byte[]
            {
                    'n',
                    (byte) second,
                    '1',
                    '\0'
            };
  } // method getNIFTI1Magic


  /**
   * Gets the preferred saveFSLOrientation sense for NIFTI files.
   * <p>
   * If the Java system property <code>analyze.fslorient=</code>"<code>true</code>" or "<code>false</code>" is set, then
   * that preference is always returned.
   * <p>
   * Otherwise, this methods obtains the <code>saveFSLOrientation</code> preference.
   *
   * @return true if the saveFSLOrientation preference is set, false otherwise.
   */
  public static boolean getPreferredSaveFSLOrient()
  {

    // The system property overrides the stored preference only if it is "true" or "false" in any
    // case. Any other value falls through to the preference.
    String fslOrientStringProp = System.getProperty(SAVE_FSL_ORIENT_PROPERTY_KEY);
    if (fslOrientStringProp != null)
    {
      if (fslOrientStringProp.compareToIgnoreCase(Boolean.TRUE.toString()) == 0)
      {
        return true;
      }
      else if (fslOrientStringProp.compareToIgnoreCase(Boolean.FALSE.toString()) == 0)
      {
        return false;
      }
    }

    // If nothing was ever stored, the preference returns DEFAULT_SAVE_FSL_ORIENT.
    return Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").getBoolean(SAVE_FSL_ORIENT_PREFERENCE_NAME, DEFAULT_SAVE_FSL_ORIENT);

  } // getPreferredSaveFSLOrient() method

  /**
   * Saves the preferred setting for saveFSLOrientation sense.
   *
   * @param pref true if the preference is to be set, false otherwise.
   */
  public static void savePreferredSaveFSLOrient(boolean pref)
  {
    Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").putBoolean(SAVE_FSL_ORIENT_PREFERENCE_NAME, pref);
  }

  /**
   * Gets the preferred saveSPMOrientation sense for NIFTI files.
   * <p>
   * If the Java system property <code>analyze.spmorient=</code>"<code>true</code>" or "<code>false</code>" is set, then
   * that preference is always returned.
   * <p>
   * Otherwise, this methods obtains the <code>saveSPMOrientation</code> preference.
   *
   * @return true if the saveSPMOrientation preference is set, false otherwise.
   */
  public static boolean getPreferredSaveSPMOrient()
  {

    // As for the FSL orientation, only "true" or "false" in any case override the stored
    // preference.
    String spmOrientStringProp = System.getProperty(SAVE_SPM_ORIENT_PROPERTY_KEY);
    if (spmOrientStringProp != null)
    {
      if (spmOrientStringProp.equalsIgnoreCase(Boolean.TRUE.toString()))
      {
        return true;
      }
      else if (spmOrientStringProp.equalsIgnoreCase(Boolean.FALSE.toString()))
      {
        return false;
      }
    }

    return Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").getBoolean(SAVE_SPM_ORIENT_PREFERENCE_NAME, DEFAULT_SAVE_SPM_ORIENT);

  } // getPreferredSaveSPMOrient() method

  /**
   * Saves the preferred setting for saveSPMOrientation sense.
   *
   * @param pref true if the preference is to be set, false otherwise.
   */
  public static void savePreferredSaveSPMOrient(boolean pref)
  {
    Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").putBoolean(SAVE_SPM_ORIENT_PREFERENCE_NAME, pref);
  }

  /**
   * Gets the preferred fslCompatibleNIFTI setting.
   * <p>
   * If the Java system property <code>nifti.fslcompatible=</code>"<code>true</code>" or "<code>false</code>" is set, then
   * that preference is always returned.
   * <p>
   * Otherwise, this methods obtains the <code>fslCompatibleNIFTI</code> preference.
   *
   * @return true if NIFTI files should always be saved in an FSL compatible way, false otherwise.
   */
  public static boolean getPreferredFSLCompatibleNIFTI()
  {

    // As for the orientation preferences, only "true" or "false" in any case override the stored
    // preference.
    String propString = System.getProperty(FSL_COMPATIBLE_NIFTI_PROPERTY_KEY);
    if (propString != null)
    {
      if (propString.equalsIgnoreCase(Boolean.TRUE.toString()))
      {
        return true;
      }
      else if (propString.equalsIgnoreCase(Boolean.FALSE.toString()))
      {
        return false;
      }
    }

    return Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").getBoolean(FSL_COMPATIBLE_NIFTI_PREFERENCE_NAME, DEFAULT_FSL_COMPATIBLE_NIFTI);

  } // getPreferredFSLCompatibleNIFTI() method

  /**
   * Saves the preferred setting for fslCompatibleNIFTI.
   *
   * @param pref true if NIFTI files should always be saved in an FSL compatible way, false otherwise.
   */
  public static void savePreferredFSLCompatibleNIFTI(boolean pref)
  {
    Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze").putBoolean(FSL_COMPATIBLE_NIFTI_PREFERENCE_NAME, pref);
  }

  /**
   * NIFTIHeader constructor specific to ANZ library.
   * <p>
   * The magic number in the object will be initialized from the preferred one-file setting.
   *
   * @param isOneFile the flag passed to the {@link ANZHeader} constructor.
   */
  protected NIFTIHeader(final boolean isOneFile)
  {
    super(isOneFile);
    // The magic number, and so one-file or pair, follows the user preference rather than the
    // isOneFile argument.
    this.magic = getNIFTIMagic();
  }

  /**
   * NIFTIHeader constructor.
   * <p>
   * Fields describing orientation must be filled in later.
   *
   * @param sizeX       size of the array in X.
   * @param sizeY       size of the array in Y.
   * @param sizeZ       size of the array in Z.
   * @param sizeT       size of the array in time.
   * @param pixelFormat the pixel format.
   */
  NIFTIHeader(final short sizeX,
              final short sizeY,
              final short sizeZ,
              final short sizeT,
              final ANZPixFormat pixelFormat)
  {
    super(pixelFormat, NIFTIImage.getPreferredCompressed(), Short.valueOf(sizeX), Short.valueOf(sizeY), Short.valueOf(sizeZ), Short.valueOf(sizeT));
    this.magic = getNIFTIMagic();

  } // NIFTIHeader() constructor

  /**
   * NIFTIHeader constructor.
   * <p>
   * Fields describing orientation must be filled in later.
   *
   * @param pixelFormat the image pixel format.
   * @param dimensions  an array of Short objects giving the size of the data in each dimension.
   */
  NIFTIHeader(final ANZPixFormat pixelFormat,
              final Short... dimensions)
  {
    super(pixelFormat, NIFTIImage.getPreferredCompressed(), dimensions);
    this.magic = getNIFTIMagic();
  } // NIFTIHeader() constructor

  /**
   * NIFTIHeader constructor.
   * <p>
   * Fields describing orientation must be filled in later.
   *
   * @param format     the image pixel format.
   * @param compressed whether the image is to be compressed.
   * @param sizes      array of Long objects giving the size of the data in each dimension.
   */
  protected NIFTIHeader(final ANZPixFormat format,
                        final boolean compressed,
                        final Long... sizes)
  {
    super(format, compressed, sizes);
    this.magic = getNIFTIMagic();
  }

  /**
   * Copy constructor specific to ANZ library.
   *
   * @param h        the header to clone.
   * @param inMemory if true, this is an in-memory image.
   */
  protected NIFTIHeader(NIFTIHeader h, boolean inMemory)
  {
    super(h, inMemory);
    // The magic number comes from the preferred one-file setting, not from h.
    this.magic = getNIFTIMagic();
  } // NIFTIHeader(NIFTIHeader, boolean) constructor


  /**
   * Initialising NIFTIHeader constructor specific to ANZ library.
   * <p>
   * Initialises the header structure and writes it to the header file.
   *
   * @param headerName the filename for the file that will contain the header.
   * @param sizeX      the number of pixels in the X direction.
   * @param sizeY      the number of pixels in the Y direction.
   * @param sizeZ      the number of pixels in the Z direction.
   * @param sizeT      the number of pixels in the T direction.
   * @param pixFormat  the pixel format.
   * @throws ANZException if there was an I/O error.
   */
  NIFTIHeader(final String headerName,
              final short sizeX,
              final short sizeY,
              final short sizeZ,
              final short sizeT,
              final ANZPixFormat pixFormat)
          throws ANZException
  {
    this(headerName,
            new NIFTIHeader(sizeX, sizeY, sizeZ, sizeT, pixFormat),
            NIFTIImage.getPreferredNIFTIOneFile(),
            NIFTIImage.getPreferredCompressed());
    // The magic number is set again from the preferred one-file setting after the delegated
    // constructor has run.
    this.magic = getNIFTIMagic();

  } // NIFTIHeader(headerName, sizeX, sizeY, sizeZ, sizeT, pixFormat) constructor


  /**
   * Initialising NIFTIHeader constructor specific to NIFTI library.
   * <p>
   * Copies the given header and, unless in memory, writes it to the header file.
   *
   * @param headerName the filename for the file that will contain the header (and pixel data if isOneFile is true).
   * @param fromHeader the header to clone.
   * @param isOneFile  if true, then it will write as a single ".nii" file; otherwise, as a header/img pair.
   * @param inMemory   if true, this is an in-memory image.
   * @throws ANZException if there was an I/O error.
   */
  NIFTIHeader(final String headerName,
              final NIFTIHeader fromHeader,
              final boolean isOneFile,
              final boolean inMemory)
          throws ANZException
  {
    super(fromHeader, inMemory);
    this.qForm = fromHeader.qForm;
    this.sForm = fromHeader.sForm;
    this.quaternB = fromHeader.quaternB;
    this.quaternC = fromHeader.quaternC;
    this.quaternD = fromHeader.quaternD;
    this.qOffsetX = fromHeader.qOffsetX;
    this.qOffsetY = fromHeader.qOffsetY;
    this.qOffsetZ = fromHeader.qOffsetZ;
    this.sRowX = fromHeader.sRowX.clone();
    this.sRowY = fromHeader.sRowY.clone();
    this.sRowZ = fromHeader.sRowZ.clone();
    this.intentName = fromHeader.intentName.clone();
    if (fromHeader.extension != null)
    {
      this.extension = fromHeader.extension.clone();
      // The list is deep-copied only when the flag is set. A zero flag leaves extData null even if
      // the source list had items.
      if (fromHeader.extension[0] != 0)
      {
        this.extData = new LinkedList<>();
        for (ExtendedData ed : fromHeader.extData)
          this.extData.add(ed.clone());
      }
    }
    else if (isOneFile)
    {
      // A one-file image always needs the four marker bytes before its pixel data, so a zero
      // marker is created when the source has none.
      this.extension = new byte[EXTENSION_MARKER_LEN];
    }
    // The magic number follows the isOneFile argument, so a copy can switch between a .nii file
    // and a .hdr/.img pair.
    this.magic = fromHeader.getNIFTIMagic(isOneFile);

    // prepare the filename and open the file, but only if not inMemory
    if (!inMemory)
    {
      String baseName = ANZImage.stripExtension(headerName);
      String headerFileName;
      if (isOneFile)
      {
        headerFileName = baseName + ".nii";
      }
      else
      {
        headerFileName = baseName + ".hdr";
      }
      try
      {
        File headerFile = new File(headerFileName);
        // This resolves the path early, so an unusable name fails here with an I/O error instead
        // of part-way through writing.
        headerFile.getCanonicalPath();
        if (headerFile.exists())
        {
          // The old file is deleted first because mode "rw" does not truncate, and a longer old
          // file would leave stale bytes after the new header.
          headerFile.delete();
        }

        this.raf = new RandomAccessFile(headerFile, "rw");
        try
        {
          // Owner-only permissions are attempted, and failure, for example on non-POSIX file
          // systems, is ignored.
          Files.setPosixFilePermissions(headerFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
        }
        catch (Exception e2)
        {
          // do nothing
        }
        // write the header
        this.write(this.raf);

        if (ANZDebug.isOn())
          System.err.println("ANZDebug: wrote NIFTI-1 header to " + headerFileName + "; niftiOneFile=" + isOneFile);
      }
      catch (IOException e)
      {
        if (this.raf != null)
        {
          try
          {
            this.raf.close();
          }
          catch (IOException e2)
          {
            // do nothing
          }
          this.raf = null;
        }
        throw new ANZException("I/O error while creating NIFTI-1 header: " + e.getMessage());
      }
    }

  } // NIFTIHeader() constructor

  /**
   * Opens an existing NIFTI header file for reading.
   * <p>
   * The image to be read must be in the
   * NIFTI format; it may be a single .nii file, or a header/image (.hdr/.img) pair.
   * After this call, getNRows() etc. will give correct results immediately.
   *
   * @param fileName path to the file for the header (may be with or without the ".hdr" extension)
   * @throws ANZException          if the header cannot be read successfully
   * @throws FileNotFoundException if no header file with fileName is found on the file system.
   */
  NIFTIHeader(String fileName)
          throws ANZException, FileNotFoundException
  {
    this(fileName, "r");

  } // NIFTIHeader(String) constructor


  /**
   * Opens an existing NIFTI header file for reading, or read/write access.
   * <p>
   * The image to be read must be in the
   * NIFTI format; it may be a single .nii file, or a header/image (.hdr/.img) pair.
   * After this call, getNRows() etc. will give correct results immediately.
   *
   * @param fileName path to the file for the header (may be with or without the ".hdr" extension)
   * @param mode     access mode for RandomAccessFile; should be either "r", "rw" etc.
   * @throws ANZException          if the header cannot be read successfully
   * @throws FileNotFoundException if no header file with fileName is found on the file system.
   */
  NIFTIHeader(String fileName, String mode)
          throws ANZException, FileNotFoundException
  {
    this(new RandomAccessFile(toHeaderFile(fileName), mode));

    if (ANZDebug.isOn())
      System.err.println("ANZDebug: opened NIFTI-1 header file " + fileName + " with mode " + mode);

    // In read-only mode the header file of a pair holds nothing more, so it is closed now. A
    // one-file image stays open for reading pixels.
    if (mode.equals("r")) // close the input file, unless this is a single file
    {
      if (!this.isNIFTIOneFile())
      {
        try
        {
          this.raf.close();
        }
        catch (IOException e)
        {
          throw new ANZException("error closing NIFTIHeader file: " + e.getMessage());
        }
        this.raf = null;
      }
    }

  } // NIFTIHeader(String, String) constructor

  /**
   * Reads in an Analyze/NIFTI-1 header from a RandomAccessFile in ANZ library.
   * <p>
   * After this call, getNRows() etc. will give correct results immediately.
   *
   * @param raf the RandomAccessFile to use.
   * @throws ANZException   if the header cannot be read successfully
   */
  private NIFTIHeader(final RandomAccessFile raf)
          throws ANZException
  {
    // The superclass reads the Analyze fields, leaving the file positioned at the q-form code. The
    // reads below must follow the NIFTI-1 field order exactly.
    super(raf);

    // read in the remaining fields of the Analyze header
    try
    {
      this.qForm = NIFTIXForm.getInstance(raf, this.byteOrder, true);
      this.sForm = NIFTIXForm.getInstance(raf, this.byteOrder, true);
      this.quaternB = Input.Float(raf, this.byteOrder);
      this.quaternC = Input.Float(raf, this.byteOrder);
      this.quaternD = Input.Float(raf, this.byteOrder);
      this.qOffsetX = Input.Float(raf, this.byteOrder);
      this.qOffsetY = Input.Float(raf, this.byteOrder);
      this.qOffsetZ = Input.Float(raf, this.byteOrder);
      for (int i = 0; i < 4; i++)
        this.sRowX[i] = Input.Float(raf, this.byteOrder);
      for (int i = 0; i < 4; i++)
        this.sRowY[i] = Input.Float(raf, this.byteOrder);
      for (int i = 0; i < 4; i++)
        this.sRowZ[i] = Input.Float(raf, this.byteOrder);
      int b;
      for (int i = 0; i < INTENT_NAME_LEN; i++)
      {
        // Bytes are masked to 0..255 and stored as signed bytes. End of file inside a fixed field
        // is treated as a corrupt header.
        if ((b = raf.read()) == -1) // reading the 16 bytes of the intent_name
          throw new IOException("end of file reading intent name");
        this.intentName[i] = (byte) (b & 0xff);
      }
      // read magic number
      this.magic = new byte[MAGIC_LENGTH];
      for (int i = 0; i < MAGIC_LENGTH; i++)
      {
        if ((b = raf.read()) == -1) // reading the magic number
          throw new IOException("end of file reading magic number");
        this.magic[i] = (byte) (b & 0xff);
      }
      // The magic number must be "n", then "+" or "i", then a digit 1 to 9, then a zero byte.
      if (!isNIFTI(this.magic))
        throw new IOException("not a NIFTI-compliant image - bad magic number for NIFTI-1 \"" +
                (char) this.magic[0] + (char) this.magic[1] + (char) this.magic[2] +
                (char) this.magic[3] + "\"");
      // Extensions are read last because they start right after the magic number.
      readExtensions(raf);
    }
    catch (IOException e)
    {
      // The file is closed on failure so a half-read header does not keep the file open.
      try
      {
        raf.close();
      }
      catch (IOException e2)
      {
        // do nothing
      }
      throw new ANZException("I/O error reading NIFTI-1 Header: " + e.getMessage());
    }

    // raf is assigned only after a full successful read, so a non-null raf means the header is
    // valid.
    this.raf = raf; // finally indicate we've got the file open and header read correctly

  } // NIFTIHeader(RandomAccessFile) constructor

  // file extensions we need to check for in the header
  private final static String[] HEADER_EXTENSIONS =
          {
                  "hdr",
                  "nii",
                  "hdr.gz",
                  "nii.gz"
          };


  /**
   * Finds the Analyze/NIFTI-1 header file for the given name.
   * <p>
   * The name may be given with a header or image extension, or no extension.
   *
   * @param baseHeaderName name of the header or image file, with or without an extension.
   * @return a File object for the header file
   * @throws ANZException if a suitable file could not be found.
   */
  static File toHeaderFile(String baseHeaderName)
          throws ANZException
  {
    // The extension is stripped once here and used when swapping an image name for its header
    // name.
    String fileName = NIFTIImage.stripExtension(baseHeaderName);
    File headerFile;

    // see if we've been passed an extended name (with extension)
    for (String extension : HEADER_EXTENSIONS) // see if the name ends with an extension we know about
    {
      // A name with a known header extension must exist as given. There is no fallback search.
      // This check ignores case, while the image-extension checks below do not.
      if (baseHeaderName.toLowerCase().endsWith("." + extension))
      {
        headerFile = new File(baseHeaderName);
        if (headerFile.exists())
          return headerFile;
        else
          throw new ANZException(baseHeaderName + " not found");
      }
    }
    // An image name maps to its header by swapping .img for .hdr.
    if (baseHeaderName.endsWith(".img"))
    {
      headerFile = new File(fileName + ".hdr");
      if (headerFile.exists())
        return headerFile;
      else
        throw new ANZException(baseHeaderName + " not found");
    }
    if (baseHeaderName.endsWith(".img.gz"))
    {
      headerFile = new File(fileName + ".hdr.gz");
      if (headerFile.exists())
        return headerFile;
      else
        throw new ANZException(baseHeaderName + " not found");
    }
    // Uppercase image extensions map to the matching uppercase header extensions.
    if (baseHeaderName.endsWith("." + ANZImage.UPPERCASE_EXTENSION))
    {
      headerFile = new File(fileName + "." + ANZHeader.UPPERCASE_EXTENSION);
      if (headerFile.exists())
        return headerFile;
      else
        throw new ANZException(baseHeaderName + " not found");
    }
    if (baseHeaderName.endsWith("." + ANZImage.COMPRESSED_UPPERCASE_EXTENSION))
    {
      headerFile = new File(fileName + "." + ANZHeader.COMPRESSED_UPPERCASE_EXTENSION);
      if (headerFile.exists())
        return headerFile;
      else
        throw new ANZException(baseHeaderName + " not found");
    }

    // still not found? Try adding a file extension
    for (String extension : HEADER_EXTENSIONS)
    {
      // A bare name tries hdr, nii, hdr.gz and nii.gz in that order, and the first existing file
      // wins. If brain.hdr and brain.nii both exist, brain.hdr is chosen.
      headerFile = new File(baseHeaderName + "." + extension);
      if (headerFile.exists())
        return headerFile;
    }

    throw new ANZException("couldn't open Analyze header " + baseHeaderName + ": file not found");
  } // toHeaderFile() method

  /**
   * Reads in an Analyze/NIFTI-1 header from an input stream.
   *
   * @param is         the InputStream to read the header from.
   * @param isOneFile  set to true iff the associated image is in it's own file.
   * @throws ANZException if there was an error reading or parsing the input.
   */
  NIFTIHeader(InputStream is, boolean isOneFile)
          throws ANZException
  {

    super(is, isOneFile);

    // read in the remaining fields of the Analyze header
    try
    {
      this.qForm = NIFTIXForm.getInstance(is, this.byteOrder, true);
      this.sForm = NIFTIXForm.getInstance(is, this.byteOrder, true);
      this.quaternB = Input.Float(is, this.byteOrder);
      this.quaternC = Input.Float(is, this.byteOrder);
      this.quaternD = Input.Float(is, this.byteOrder);
      this.qOffsetX = Input.Float(is, this.byteOrder);
      this.qOffsetY = Input.Float(is, this.byteOrder);
      this.qOffsetZ = Input.Float(is, this.byteOrder);
      for (int i = 0; i < 4; i++)
        sRowX[i] = Input.Float(is, this.byteOrder);
      for (int i = 0; i < 4; i++)
        sRowY[i] = Input.Float(is, this.byteOrder);
      for (int i = 0; i < 4; i++)
        sRowZ[i] = Input.Float(is, this.byteOrder);
      int b;
      for (int i = 0; i < INTENT_NAME_LEN; i++)
      {
        if ((b = is.read()) == -1) // reading the 16 bytes of the intent_name
          throw new IOException("end of file reading intent name");
        this.intentName[i] = (byte) (b & 0xff);
      }
      // read magic number
      magic = new byte[MAGIC_LENGTH];
      for (int i = 0; i < MAGIC_LENGTH; i++)
      {
        if ((b = is.read()) == -1) // reading the magic number
          throw new IOException("end of file reading magic number");
        magic[i] = (byte) (b & 0xff);
      }
      // The same magic number rule as the file reader applies here.
      if (!isNIFTI(magic))
        throw new ANZException("not a NIFTI-compliant image - bad magic number for NIFTI-1 \"" +
                (char) magic[0] + (char) magic[1] + (char) magic[2] +
                (char) magic[3] + "\"");

      // read any extended data
      this.readExtensions(is);
    }
    catch (IOException e)
    {
      // The stream is left open on failure, and closing it is the caller's job.
      throw new ANZException("I/O error reading NIFTI-1 Header: " + e.getMessage());
    }

    if (ANZDebug.isOn())
      System.err.println("ANZDebug: read NIFTI-1 header from InputStream.");

  } // NIFTIHeader(InputStream, boolean) constructor


  /**
   * Reads in the extension field and the extended data (if any).
   * <p>
   * The file must be positioned just after the magic number.
   *
   * @param raf the random access file to read from.
   * @throws IOException if an I/O error occurs reading the extended data.
   */
  protected void readExtensions(RandomAccessFile raf)
          throws IOException
  {

    // first handle old FSL NIFTI headers where the extension field is missing
    if (this.getDescription().regionMatches(true, 0, FSL3_ID, 0, FSL3_ID.length()) &&
            this.voxOffset.longValue() == this.getHeaderSize())
    {
      // The FSL3 check matches a description prefix of "FSL3." in any case, with the pixel data
      // starting right after the 348-byte header. Such one-file headers have no room for an
      // extension marker, so one is made up here. The underscore prefix changes the description so
      // the header is no longer recognised as this case.
      if (this.isNIFTIOneFile())
      {
        this.extension = new byte[EXTENSION_MARKER_LEN];
        this.setDescription("_" + this.getDescription());
      }
    }
    else
    {
      try
      {
        int b;
        // A file that ends before the four marker bytes is treated as having no extensions, and
        // the I/O error is swallowed.
        for (int i = 0; i < EXTENSION_MARKER_LEN; i++)
        {
          if ((b = raf.read()) == -1) // reading extension field
            throw new IOException("extension not present");
          // The array is allocated on the first byte read, so extension stays null when no byte at
          // all is present.
          if (this.extension == null)
            this.extension = new byte[EXTENSION_MARKER_LEN];
          this.extension[i] = (byte) (b & 0xff);
        }
      }
      catch (IOException e)
      {
        // do nothing
      }
    }

    // read the extended data
    if (this.extension != null && this.extension[0] != 0)
    {
      // extended data present, read it in
      if (this.isNIFTIOneFile())
      {
        // In a one-file image the extended data fills the gap between the extension marker and the
        // pixel data, so its length is voxOffset - 348 - 4. A voxOffset of 400 leaves 48 bytes.
        this.extData = ExtendedData.getExtendedData(raf, this.byteOrder, (int) this.voxOffset.longValue() - this.getHeaderSize() - 4, this.dim);
      }
      else
      {
        // In a header/image pair nothing follows in the header file, so no length limit is passed.
        this.extData = ExtendedData.getExtendedData(raf, this.byteOrder, Integer.MAX_VALUE, this.dim);
      }
    }
  } // readExtensions(RandomAccessFile) method


  /**
   * Reads in the extension field and the extended data (if any).
   * <p>
   * The stream must be positioned just after the magic number. For a one-file
   * image, the stream is left at the start of the pixel data.
   *
   * @param is the input stream to read from.
   * @throws IOException if an I/O error occurs reading the extended data.
   */
  protected void readExtensions(InputStream is)
          throws IOException
  {

    // Bytes consumed so far are counted, starting at the 348-byte header, so the skip below stops
    // at the pixel data on a stream that cannot seek.
    int bytesRead = this.getHeaderSize();
    // first handle old FSL NIFTI headers where the extension field is missing
    if (this.getDescription().regionMatches(true, 0, FSL3_ID, 0, FSL3_ID.length()) &&
            this.voxOffset.longValue() == this.getHeaderSize())
    {
      if (this.isNIFTIOneFile())
      {
        // Unlike the RandomAccessFile variant, the made-up marker here is all zero, so no extended
        // data is read from the stream.
        this.extension = new byte[EXTENSION_MARKER_LEN];
        this.setDescription("_" + this.getDescription());
      }
      // and don't expect any extended data
    }
    else
    {
      try
      {
        int b;
        for (int i = 0; i < EXTENSION_MARKER_LEN; i++)
        {
          if ((b = is.read()) == -1) // reading extension field
            throw new IOException("extension not present");
          if (this.extension == null)
            this.extension = new byte[EXTENSION_MARKER_LEN];
          this.extension[i] = (byte) (b & 0xff);
          bytesRead++;
        }
      }
      catch (IOException e)
      {
        // do nothing
      }
    }

    // read the extended data
    if (this.extension != null && this.extension[0] != 0)
    {
      // extended data present, read it in
      if (this.isNIFTIOneFile())
      {
        this.extData = ExtendedData.getExtendedData(is, this.byteOrder, (int) this.voxOffset.longValue() - this.getHeaderSize() - 4, this.dim);
      }
      else
      {
        this.extData = ExtendedData.getExtendedData(is, this.byteOrder, Integer.MAX_VALUE, this.dim);
      }
    }
    else // extension == null or extension[0] == 0; if it is a single file, must read past the header
    {
      if (this.isNIFTIOneFile())
      {
        // The skip needs to cover only what is left before the pixel data. With a voxOffset of 352
        // and the marker read, bytesRead is 352 and nothing is skipped.
        int length = (int) this.voxOffset.longValue() - bytesRead;
        if (length > 0)
        {
          for (int i = 0; i < length; i++)
          {
            if (is.read() == -1) // skipping to the pixel data
              throw new IOException("unexpected end-of-file while reading past header");
          }
        }
      }
    }
  } // readExtensions(InputStream) method


  @Override
  String write(String name)
          throws IOException
  {
    // The output name follows the magic number, not the extension of the given name.
    String newName;
    if (this.isNIFTIOneFile())
      newName = NIFTIImage.stripExtension(name) + ".nii";
    else
      newName = ANZImage.stripExtension(name) + ".hdr";

    this.write(new File(newName));

    return newName;
  } // write() method

  void write(final File file)
          throws IOException
  {
    // check file name
    try
    {
      // The path is resolved first so an unusable name fails before the file is created.
      file.getCanonicalPath();
    }
    catch (IOException e)
    {
      throw new IOException("invalid name: " + e.getMessage());
    }

    // open the file
    try (FileOutputStream fos = new FileOutputStream(file))
    {
      this.write(fos);
    }

    try
    {
      // Restricting permissions is best effort, and errors are ignored.
      Files.setPosixFilePermissions(file.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
    }
    catch (Exception e)
    {
      // do nothing
    }
  } // write(File) method

  /**
   * Writes NIFTI-1 header to an OutputStream.
   *
   * @param os the OutputStream to use.
   * @throws IOException if an I/O error occurs.
   */
  @Override
  void write(final OutputStream os)
          throws IOException
  {

    if (ANZDebug.isOn())
      System.err.println("ANZDebug: writing NIFTI-1 header to OutputStream");

    // The superclass writes the Analyze fields first. The fields below must match the read order
    // in the constructors byte for byte.
    super.write(os);

    this.qForm.write(os, this.byteOrder, true);
    this.sForm.write(os, this.byteOrder, true);

    // The fields are held as doubles but NIFTI-1 stores 32-bit floats, so values lose precision on
    // each write.
    Output.Float((float) this.quaternB, os, this.byteOrder);
    Output.Float((float) this.quaternC, os, this.byteOrder);
    Output.Float((float) this.quaternD, os, this.byteOrder);
    Output.Float((float) this.qOffsetX, os, this.byteOrder);
    Output.Float((float) this.qOffsetY, os, this.byteOrder);
    Output.Float((float) this.qOffsetZ, os, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float((float) this.sRowX[i], os, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float((float) this.sRowY[i], os, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float((float) this.sRowZ[i], os, this.byteOrder);
    // Both arrays must be exactly 16 and 4 bytes long to keep later offsets correct.
    os.write(this.intentName);
    os.write(this.magic);
    // The extension marker always follows the magic number, even when it is all zero.
    this.writeExtensions(os);

  } // write(OutputStream os) method


  @Override
  void write(final RandomAccessFile raf)
          throws IOException
  {

    if (ANZDebug.isOn())
      System.err.println("ANZDebug: writing NIFTI-1 header to RandomAccessFile");

    super.write(raf);
    this.qForm.write(raf, this.byteOrder, true);
    this.sForm.write(raf, this.byteOrder, true);
    Output.Float((float) this.quaternB, raf, this.byteOrder);
    Output.Float((float) this.quaternC, raf, this.byteOrder);
    Output.Float((float) this.quaternD, raf, this.byteOrder);
    Output.Float((float) this.qOffsetX, raf, this.byteOrder);
    Output.Float((float) this.qOffsetY, raf, this.byteOrder);
    Output.Float((float) this.qOffsetZ, raf, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float((float) this.sRowX[i], raf, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float((float) this.sRowY[i], raf, this.byteOrder);
    for (int i = 0; i < 4; i++)
      Output.Float((float) this.sRowZ[i], raf, this.byteOrder);
    raf.write(this.intentName);
    raf.write(this.magic);
    this.writeExtensions(raf);

  } // write(RandomAccessFile) method


  /**
   * Writes the extension field and any extended data to an OutputStream.
   *
   * @param os the stream to write the extensions to.
   * @throws IOException if an I/O error occurred writing to the OutputStream.
   */
  protected void writeExtensions(final OutputStream os)
          throws IOException
  {
    // A missing marker is written as four zero bytes, meaning no extended data.
    if (this.extension == null)
      this.extension = new byte[EXTENSION_MARKER_LEN];
    os.write(this.extension);
    if (this.extData != null && this.extData.size() > 0)
    {
      ExtendedData.write(this.extData, os, this.byteOrder);
    }
  } // writeExtensions(OutputStream) method


  /**
   * Writes the extension field and any extended data to a RandomAccessFile.
   *
   * @param raf the file to write the extensions to.
   * @throws IOException if an I/O error occurred writing to the file.
   */
  protected void writeExtensions(final RandomAccessFile raf)
          throws IOException
  {
    if (this.extension == null)
      this.extension = new byte[EXTENSION_MARKER_LEN];
    raf.write(this.extension);
    // Extended data is written only when the list has items, whatever the marker flag says.
    if (this.extData != null && this.extData.size() > 0)
    {
      ExtendedData.write(this.extData, raf, this.byteOrder);
    }
  } // writeExtensions(RandomAccessFile) method

  /**
   * Closes the NIFTIHeader file.
   * <p>
   * Writes the header back to the open file, and closes the file unless this is a one-file image.
   */
  @Override
  void close()
  {
    if (this.raf != null)
    {
      try
      {
        // The header is rewritten from byte 0 so in-memory edits reach the file before it is
        // closed.
        this.raf.seek(0L);
        this.write(this.raf); // try to write the header, just in case small changes have been made
        // A one-file image is neither truncated nor closed, because pixel data follows the header
        // in the same file.
        if (!this.isNIFTIOneFile()) // don't close if it was a NIFTI single file - pixel data may be appended to it
        {
          // The header file is cut at the end of the header, so stale bytes from a longer earlier
          // header, such as removed extended data, do not remain.
          this.raf.setLength(this.raf.getFilePointer()); // truncate the file after the header
          this.raf.getFD().sync();
          this.raf.close();
        }
        // The reference is dropped in both cases, so later calls to close do nothing.
        this.raf = null;
      }
      catch (IOException e)
      {
        // Read-only files fail on the write, and the error is logged only in debug mode.
        if (ANZDebug.isOn())
          System.err.println("ANZDebug: while attempting to close NIFTIHeader file: " + e.getMessage() + ": this is normal for a read-only image.");
      }
    }
  } // close() method


  /**
   * Gets the length of the header.
   *
   * @return the length of the header.
   */
  protected int getHeaderSize()
  {
    // The NIFTI-1 header is a fixed 348 bytes. Extension offsets and the pixel offset are measured
    // from this value.
    return 348;
  } // getHeaderSize() method

  /**
   * Get the position (i.e. offset) of the pixel data within the file.
   * <p>
   * The result is cached in this.voxOffset.
   *
   * @return the offset.
   */
  @Override
  int getVoxOffset()
  {
    // The offset is computed once and cached. Later changes to the extended data do not move it,
    // which is why the putInfo methods refuse changes once it is set.
    if (this.voxOffset == null) // voxOffset not yet assigned
    {
      if (this.isNIFTIOneFile())
      {
        // A one-file image puts pixels after the 348-byte header, the 4-byte marker and every
        // extended data block. With no extensions the offset is 352.
        int offset = this.getHeaderSize() + // allow for the header
                EXTENSION_MARKER_LEN; // plus the extension marker
        if ((this.extension != null) &&
                (this.extension[0] != 0) &&
                (this.extData != null))
        {
          for (ExtendedData ed : this.extData)
          {
            try
            {
              offset += ed.getSize();
            }
            catch (IOException e)
            {
              // A size that cannot be computed leaves no valid offset, so it is raised as an
              // InternalError rather than returned.
              throw new InternalError(e.getMessage());
            }
          }
        }
        this.voxOffset = (long) offset; // cache the result
      }
      else
        this.voxOffset = 0L;
    }
    // The cached value is a Long but is returned as an int, so offsets are limited to the int
    // range.
    return this.voxOffset.intValue();

  } // getVoxOffset() method


  /**
   * Tests whether an array of bytes contains a valid NIFTI-1 magic number.
   *
   * @param magic the array of bytes.
   * @return true if magic is a valid NIFTI-1 magic number, false otherwise.
   */
  static boolean isNIFTI(byte[] magic)
  {
    /* check for NIFTI-1:
        first byte is always 'n'
        second byte is '+' (one file) or 'i' (two file),
        third byte is '1'..'9'
        fourth byte is zero
    */
    return (magic[0] == 'n' &&
            magic[3] == '\0' &&
            ((magic[1] == '+') ||
                    (magic[1] == 'i')) &&
            (magic[2] >= '1' && magic[2] <= '9'));

  } // isNIFTI() method


  /**
   * Test whether the header says the file is a NIFTI one-file.
   *
   * @return true is this is a NIFTI one-file, false otherwise.
   */
  boolean isNIFTIOneFile()
  {
    // read byte 2 of magic field; a '+' indicates one-file, e.g. n+1
    if (ANZDebug.isOn())
      System.err.println("ANZDebug: testing for NIFTI one-fileness: " + (this.magic[1] == '+'));
    // The second magic byte decides the layout: "+" means one .nii file and "i" means a
    // header/image pair.
    return (this.magic[1] == '+');
  }


  /**
   * Gets the size of each pixel in the x direction.
   * <p>
   * If the size of a pixel in the x direction was not set previously, then a
   * ParameterNotSetException is thrown.
   *
   * @return the size of each pixel in the x direction in mm.
   * @throws ParameterNotSetException if the pixel size was not set previously.
   */
  @Override
  float getPixelXSize()
          throws ParameterNotSetException
  {
    // The superclass holds sizes in the header's length units. Multiplying by the units' scaling
    // factor gives millimetres.
    return super.getPixelXSize() * this.xyzUnits.getScalingFactor();
  } // getPixelXSize() method


  /**
   * Gets the size of each pixel in the y direction.
   * <p>
   * If the size of a pixel in the y direction was not set previously, then a
   * ParameterNotSetException is thrown.
   *
   * @return the size of each pixel in the y direction in mm.
   * @throws ParameterNotSetException if the pixel size was not set previously.
   */
  @Override
  float getPixelYSize() throws ParameterNotSetException
  {
    return super.getPixelYSize() * this.xyzUnits.getScalingFactor();
  } // getPixelYSize() method


  /**
   * Gets the size of each slice in z.
   * <p>
   * If the slice spacing was not set previously, then a
   * ParameterNotSetException is thrown.
   *
   * @return the size of each slice in the z direction in mm.
   * @throws ParameterNotSetException if the slice spacing was not set previously.
   */
  @Override
  float getPixelZSize() throws ParameterNotSetException
  {
    return super.getPixelZSize() * this.xyzUnits.getScalingFactor();
  } // getPixelZSize() method


  /**
   * Gets the time interval between frames in 4D data.
   * <p>
   * If this value wasn't previously set with a call to {@link #setTimeBetweenFrames(float)}
   * then a ParameterNotSetException is thrown.
   *
   * @return the time interval between frames.
   * @throws ParameterNotSetException if the time between frames was not set previously.
   */
  @Override
  float getTimeBetweenFrames() throws ParameterNotSetException
  {
    // Time uses the time-unit factor and is handled the same way as the pixel sizes.
    return super.getTimeBetweenFrames() * this.tUnits.getScalingFactor();
  } // getTimeBetweenFrames() method


  /**
   * Sets the size of each pixel in the x direction in mm.
   *
   * @param pixelXSize the pixel size in mm.
   */
  @Override
  void setPixelXSize(final float pixelXSize)
  {
    // Dividing by the same factor stores the size in header units, so a set followed by a get
    // returns the same millimetre value.
    super.setPixelXSize(pixelXSize / this.xyzUnits.getScalingFactor());

  } // setPixelXSize() method


  /**
   * Sets the size of each pixel in the y direction in mm.
   *
   * @param pixelYSize the pixel size in mm.
   */
  @Override
  void setPixelYSize(final float pixelYSize)
  {
    super.setPixelYSize(pixelYSize / this.xyzUnits.getScalingFactor());
  } // setPixelYSize() method


  /**
   * Sets the size of each pixel in the z direction in mm.
   *
   * @param pixelZSize the pixel size in mm.
   */
  @Override
  void setPixelZSize(final float pixelZSize)
  {
    super.setPixelZSize(pixelZSize / this.xyzUnits.getScalingFactor());
  } // setPixelZSize() method

  /**
   * Sets the time interval between frames in 4D data.
   *
   * @param timeBetweenFrames the time interval between frames.
   */
  @Override
  void setTimeBetweenFrames(final float timeBetweenFrames)
  {
    super.setTimeBetweenFrames(timeBetweenFrames / this.tUnits.getScalingFactor());
  } // setTimeBetweenFrames() method


  /**
   * Gets the position of voxel (0.5, 0.5, 0.5) in the (LPS) scanner coordinate system (or equivalent).
   *
   * @return a Point3f giving the position, or null if no orientation information available.
   */
  @Override
  Point3f getImagePositionPatient()
  {
    try
    {
      AffineTransform3D a3d = this.getAffineTransform();
      // The point (0.5, 0.5, 0.5) is what this class treats as the image position.
      // setImagePositionPatient uses the same point, so the two round-trip.
      Point3f point = new Point3f(0.5f, 0.5f, 0.5f);
      Point3f transformedPoint = new Point3f();
      a3d.transform(point, transformedPoint);
      return transformedPoint;
    }
    catch (InvalidImageException e)
    {
      return null;
    }

  } // getImagePositionPatient() method


  /**
   * Gets the row (x), column (y) and slice (z) directions in the (LPS) scanner coordinate system (or equivalent).
   *
   * @return an array of three Vector3f giving the axis directions, or null if no orientation information available.
   */
  @Override
  Vector3f[] getImageOrientationPatient()
  {
    Vector3f[] result = new Vector3f[3];
    try
    {
      AffineTransform3D a3d = this.getAffineTransform();
      // transform the points at (0, 0, 0); (1,0,0); (0,1,0) and (0,0,1)
      Point3f point = new Point3f(0.0f, 0.0f, 0.0f);
      // Axis directions are differences between transformed points, so the translation cancels and
      // only the matrix columns remain.
      Point3f transformedPoint0 = new Point3f();
      a3d.transform(point, transformedPoint0);
      point.set(1.0f, 0.0f, 0.0f);
      Point3f transformedPoint1 = new Point3f();
      a3d.transform(point, transformedPoint1);
      result[0] = new Vector3f(transformedPoint1.x - transformedPoint0.x,
              transformedPoint1.y - transformedPoint0.y,
              transformedPoint1.z - transformedPoint0.z);
      // Normalising is skipped for zero vectors, which have no direction.
      if (result[0].length() > 0.0f)
        result[0].normalize();

      point.set(0.0f, 1.0f, 0.0f);
      a3d.transform(point, transformedPoint1);
      result[1] = new Vector3f(transformedPoint1.x - transformedPoint0.x,
              transformedPoint1.y - transformedPoint0.y,
              transformedPoint1.z - transformedPoint0.z);
      if (result[1].length() > 0.0f)
        result[1].normalize();

      point.set(0.0f, 0.0f, 1.0f);
      a3d.transform(point, transformedPoint1);
      result[2] = new Vector3f(transformedPoint1.x - transformedPoint0.x,
              transformedPoint1.y - transformedPoint0.y,
              transformedPoint1.z - transformedPoint0.z);
      // A slice column of near-zero length comes, for example, from an s-form with a zero third
      // column. The slice direction is then taken as row × column.
      if (result[2].length() < 1e-6f)
      {
        result[2].cross(result[0], result[1]);
      }
      if (result[2].length() > 0.0f)
        result[2].normalize();

      return result;
    }
    catch (InvalidImageException e)
    {
      return null;
    }
  } // getImageOrientationPatient() method


  /**
   * Sets the orientation and position.
   * <p>
   * The xyz parameter gives the direction of the rows, columns and slices in the (LPS) scanner coordinate system (or equivalent).
   * If this is null, then the orientation will be cleared.
   *
   * @param xyz       the orientation, or null.
   * @param position  the position, or null.
   * @param keepAxes  if true, the axes of the XYZ Vectors will be kept as they are. Otherwise, they may be inverted
   *                  if the preferred FSL or SPM orientation is set.
   */
  @Override
  public void setImageOrientationPositionPatient(Vector3f[] xyz, Point3f position, boolean keepAxes)
  {
    if (xyz != null &&
            !keepAxes &&
            (getPreferredSaveFSLOrient() || getPreferredSaveSPMOrient()))
    {
      // The vectors are copied so that flipping them below leaves the caller's array untouched.
      xyz = new Vector3f[]
              {
                      new Vector3f(xyz[0]),
                      new Vector3f(xyz[1]),
                      new Vector3f(xyz[2])
              };
      Vector3f refVec = new Vector3f(1.0f, -1.0f, 1.0f);
      if (MostLikePlane.getInstance(xyz) == MostLikePlane.CORONAL)
      {
        if (getPreferredSaveSPMOrient())
          refVec.y = 1.0f;
      }

      // An axis is flipped when its direction points against the reference vector (1, -1, 1). For
      // coronal slices with the SPM preference the reference is (1, 1, 1). The slice axis is never
      // flipped.
      if (xyz[0].dot(refVec) < 0.0f)
      {
        // After a flip, the old last column becomes the new first one. The position is moved
        // (columns - 1) × spacing along the old direction so voxel 0 stays on the same point in
        // space. For 256 columns at 0.9 mm the move is 229.5 mm.
        if (position != null) // adjust origin to be same point in space as previous origin
        {
          Vector3f newVector = new Vector3f(xyz[0]);
          newVector.normalize();
          try
          {
            // If the spacing is not set, the step stays at unit length, so the origin moves by one
            // unit per column.
            newVector.scale(this.getPixelXSize());
          }
          catch (ParameterNotSetException e)
          {
            // do nothing
          }
          newVector.scale(this.getNCols() - 1);
          // The caller's Point3f is changed in place, so the caller sees the adjusted position.
          position.add(newVector);
        }
        xyz[0].scale(-1.0f);
      }
      if (xyz[1].dot(refVec) < 0.0f)
      {
        if (position != null) // adjust origin to be same point in space as previous origin
        {
          Vector3f newVector = new Vector3f(xyz[1]);
          newVector.normalize();
          try
          {
            newVector.scale(this.getPixelYSize());
          }
          catch (ParameterNotSetException e)
          {
            // do nothing
          }
          // Rows use getNRows with the y spacing, in the same way as columns use getNCols with the
          // x spacing above.
          newVector.scale(this.getNRows() - 1);
          position.add(newVector);
        }
        xyz[1].scale(-1.0f);
      }
    }

    // Orientation must be set before position, because setImagePositionPatient moves the offsets
    // relative to where the current matrix sends (0.5, 0.5, 0.5).
    this.setImageOrientationPatient(xyz);
    this.setImagePositionPatient(position);

  } // setImageOrientationPositionPatient() method


  /**
   * Sets the affine transform using the row (x), column (y) and slice (z) directions in the (LPS) scanner coordinate system (or equivalent).
   *
   * @param xyz the orientation, or null.
   */
  private void setImageOrientationPatient(Vector3f[] xyz)
  {
    try
    {
      AffineTransform3D a3d;
      // With neither form set, a new transform is used instead of the centred fallback from
      // getAffineTransform, so no offsets from the fallback are carried over.
      if (this.sForm == NIFTIXForm.UNKNOWN &&
              this.qForm == NIFTIXForm.UNKNOWN)
        a3d = new AffineTransform3D(); // clear it
      else
        a3d = this.getAffineTransform();

      // row-major 3x4 matrix: elements 3, 7 and 11 hold the offsets
      float[] transform = new float[12];
      // The offsets in elements 3, 7 and 11 are kept, and only the 3x3 part is replaced below.
      a3d.get12(transform);

      if (xyz != null)
      {
        float dx = 1.0f;
        float dy = 1.0f;
        float dz = 1.0f;

        try
        {
          dx = this.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
          // do nothing
        }

        try
        {
          dy = this.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
          // do nothing
        }

        try
        {
          dz = this.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
          // do nothing
        }

        // Negative spacings are made positive so that the directions come only from xyz.
        if (dx < 0.0f) dx = -dx;
        if (dy < 0.0f) dy = -dy;
        if (dz < 0.0f) dz = -dz;

        Vector3f rx = new Vector3f(xyz[0]);
        Vector3f ry = new Vector3f(xyz[1]);
        Vector3f rz = new Vector3f(xyz[2]);
        rx.normalize();
        ry.normalize();
        rz.normalize();
        rx.scale(dx);
        ry.scale(dy);
        // A zero slice spacing leaves rz at unit length, so the matrix keeps a non-zero third
        // column.
        if (dz != 0.0f)
          rz.scale(dz);

        transform[0] = rx.x;
        transform[1] = ry.x;
        transform[2] = rz.x;
        transform[4] = rx.y;
        transform[5] = ry.y;
        transform[6] = rz.y;
        transform[8] = rx.z;
        transform[9] = ry.z;
        transform[10] = rz.z;
      }
      else // clear it
      {
        // Clearing zeroes only the 3x3 part. The offsets stay for setImagePositionPatient to
        // handle.
        transform[10] =
                transform[9] =
                        transform[8] =
                                transform[6] =
                                        transform[5] =
                                                transform[4] =
                                                        transform[2] =
                                                                transform[1] =
                                                                        transform[0] = 0.0f;
      }

      if (ANZDebug.isOn())
      {
        if (xyz != null)
          System.err.println("ANZDebug: setting orientation to [[" +
                  xyz[0] + "][" +
                  xyz[1] + "][" +
                  xyz[2] + "]]");
        else
          System.err.println("ANZDebug: setting orientation to null");
      }

      // Pixel sizes are not reset from the new matrix, because they were used to build it.
      this.setAffineTransform(new AffineTransform3D(transform), false); // set the new transform
    }
    catch (InvalidImageException e)
    {
      // do nothing
    }
  } // setImageOrientationPatient() method


  /**
   * Sets the position.
   *
   * @param position the new position of voxel (0.5, 0.5, 0.5), or null to clear the position.
   */
  private void setImagePositionPatient(Point3f position)
  {
    try
    {
      AffineTransform3D a3d = this.getAffineTransform();

      // find the current position of the point (0.5, 0.5, 0.5)
      Point3f point = new Point3f(0.5f, 0.5f, 0.5f);
      // The point is transformed in place, so it then holds where (0.5, 0.5, 0.5) currently lands.
      a3d.transform(point);
      // now fill in the affine transform with the new position
      float[] transform = new float[12];
      a3d.get12(transform);
      if (position != null)
      {
        // The offset moves by the difference between the wanted and the current position. If (0.5,
        // 0.5, 0.5) lands at (10, 0, 0) and (12, 0, 0) is wanted, transform[3] grows by 2.
        transform[3] += position.x - point.x;
        transform[7] += position.y - point.y;
        transform[11] += position.z - point.z;
      }
      else // clear it
      {
        transform[11] =
                transform[7] =
                        transform[3] = 0.0f;
      }

      if (ANZDebug.isOn())
      {
        if (position != null)
          System.err.println("ANZDebug: setting position to [" +
                  position.x + "," +
                  position.y + "," +
                  position.z + "]");
        else
          System.err.println("ANZDebug: setting position to null");
      }

      // The spacings are left alone, since only the offsets changed.
      this.setAffineTransform(new AffineTransform3D(transform), false); // set the new transform
    }
    catch (InvalidImageException e)
    {
      // do nothing
    }
  } // setImagePositionPatient() method


  /**
   * Gets a description of the header.
   *
   * @return a description of the header.
   */
  @Override
  String getNativeHeader()
  {
    return this.toString();
  } // getNativeHeader() method


  /**
   * Returns a short textual description of the ANZ header.
   *
   * @return textual description of the header.
   */
  @Override
  public String toString()
  {
    return toString(false);

  } // toString() method

  /**
   * Returns a short textual description of the ANZ header.
   *
   * @param html true if the resultant string is for a tool tip in HTML.
   * @return textual description of the header.
   */
  @Override
  public String toString(boolean html)
  {
    String lf;
    if (html)
    {
      lf = "<br>" + NEW_LINE;
    }
    else
    {
      lf = NEW_LINE;
    }
    StringBuilder retVal = new StringBuilder(super.toString(html));
    retVal.append("Units of length are " + this.xyzUnits.toString() +
            "; units of time are " + this.tUnits.toString() + lf);
    retVal.append("Intent is " + this.intent + lf);
    retVal.append("Slice order is " + this.sliceOrder + lf);
    retVal.append("Slice start=" + this.sliceStart +
            "; slice end=" + this.sliceEnd + lf);
    retVal.append("Scale slope=" + this.scaleSlope + lf);
    retVal.append("Scale intercept=" + this.scaleIntercept + lf);
    retVal.append("Slice duration=" + this.sliceDuration + lf);
    retVal.append("T Offset=" + this.tOffset + lf);

    retVal.append("Q form is " + qForm.toString() + lf);
    if (qForm != NIFTIXForm.UNKNOWN)
    {
      // Only b, c and d are stored. a is rebuilt as sqrt(1 - b² - c² - d²), clamped at zero for
      // rounding, so b = c = d = 0 gives a = 1.
      double a = (1.0 - (this.quaternB * this.quaternB) - (this.quaternC * this.quaternC) - (this.quaternD * this.quaternD));
      if (a < 0.0)
      {
        a = 0.0;
      }
      a = Math.sqrt(a);
      retVal.append("  a = " + a +
              "; b = " + this.quaternB +
              "; c = " + this.quaternC +
              "; d = " + this.quaternD +
              "; qfac = " + this.pixdim[0] + lf);
      retVal.append("  x-offset=" + this.qOffsetX +
              "; y-offset=" + this.qOffsetY +
              "; z-offset=" + this.qOffsetZ + lf);
    }

    retVal.append("S form is " + sForm.toString() + lf);
    if (sForm != NIFTIXForm.UNKNOWN)
    {
      retVal.append("  s[0][0]=" + this.sRowX[0] +
              "; s[0][1]=" + this.sRowX[1] +
              "; s[0][2]=" + this.sRowX[2] +
              "; s[0][3]=" + this.sRowX[3] + lf);
      retVal.append("  s[1][0]=" + this.sRowY[0] +
              "; s[1][1]=" + this.sRowY[1] +
              "; s[1][2]=" + this.sRowY[2] +
              "; s[1][3]=" + this.sRowY[3] + lf);
      retVal.append("  s[2][0]=" + this.sRowZ[0] +
              "; s[2][1]=" + this.sRowZ[1] +
              "; s[2][2]=" + this.sRowZ[2] +
              "; s[2][3]=" + this.sRowZ[3] + lf);
    }
    try
    {
      retVal.append("Affine transform to (L,P,S) is " + this.getAffineTransform().toString() + lf);
    }
    catch (InvalidImageException e)
    {
      // do nothing
    }

    retVal.append("Intent name is: \"" + this.getIntentName() + "\"" + lf);
    StringBuilder magicNumber = new StringBuilder();
    // Printing stops at the first zero byte, so "n+1" is shown without its terminator.
    for (int i = 0; i < MAGIC_LENGTH && this.magic[i] != 0; i++)
    {
      magicNumber.append((char) this.magic[i]);
    }
    retVal.append("Magic number is: \"" + magicNumber.toString() + "\"" + lf);

    if (this.extension != null &&
            this.extension[0] != 0 &&
            this.extData != null &&
            this.extData.size() > 0)
    {
      retVal.append("NIFTI extensions:" + lf);
      for (ExtendedData ed : this.extData)
      {
        retVal.append(ed.toString(html) + lf);
      }
    }

    return retVal.toString();
  } // toString() method

  /**
   * Returns a textual description of the info extended data in this header.
   *
   * @param ind the indent.
   * @return textual description of the info, or "" if no info available.
   */
  String toString(int ind)
  {
    return toString(ind, false);

  } // toString(int) method


  /**
   * Returns a textual description of the info extended data in this header.
   *
   * @param ind  the indent.
   * @param html true if the resultant string is for a tool tip in HTML.
   * @return textual description of the info, or "" if no info available.
   */
  String toString(int ind, boolean html)
  {
    if (this.extension != null &&
            this.extension[0] != 0 &&
            this.extData != null &&
            this.extData.size() > 0)
    {
      for (ExtendedData ed : this.extData)
      {
        if (ed instanceof InfoExtendedData)
        {
          return ((InfoExtendedData) ed).toString(ind, html);
        }
      }
    }

    return "";

  } // toString(int, boolean) method


  /**
   * Get the affine transform that projects the centre of a pixel
   * (x=i, y=j, z=k for i=0..{@link #getNCols() nCols}-1, j=0...{@link #getNRows() nRows}-1, k = 0...{@link #getNSlices() nSlices}-1) into
   * 3D space in the LPS co-ordinate system (+x is Left, +y is Posterior, +z is Superior).
   * <p>
   * The S-form is used if set, otherwise the Q-form; if neither is set, a transform centred on the volume is built
   * from the pixel sizes.
   *
   * @return the AffineTransform3D.
   * @throws InvalidImageException if the transform cannot be made from the header.
   */
  AffineTransform3D getAffineTransform()
          throws InvalidImageException
  {
    float nx = this.getNCols();
    float ny = this.getNRows();
    float nz = this.getNSlices();
    double dx = 1.0;
    try
    {
      dx = this.getPixelXSize();
    }
    catch (ParameterNotSetException e)
    {
      // dx not set previously, so just leave it as it is
    }
    double dy = 1.0;
    try
    {
      dy = this.getPixelYSize();
    }
    catch (ParameterNotSetException e)
    {
      // dy not set previously, so just leave it as it is
    }
    double dz = 1.0;
    try
    {
      dz = this.getPixelZSize();
    }
    catch (ParameterNotSetException e)
    {
      // dz not set previously, so just leave it as it is
    }

    // ensure pixel size is positive
    if (dx == 0.0)
      dx = 1.0;
    else if (dx < 0.0)
      dx *= -1.0;
    // A zero spacing becomes 1 rather than staying 0, so neither the fallback matrix nor the
    // q-form matrix has a zero column.
    if (dy == 0.0)
      dy = 1.0;
    else if (dy < 0.0)
      dy *= -1.0;
    if (dz == 0.0)
      dz = 1.0;
    else if (dz < 0.0)
      dz *= -1.0;

    AffineTransform3D xf3d = null;
    // When both forms are set, the s-form wins, so q-form values are ignored on reading while an
    // s-form code is present.
    if (this.sForm != NIFTIXForm.UNKNOWN) // use sform (priority over qform)
    {
      try
      {
        xf3d = this.getSFormAffineTransform();
      }
      catch (ParameterNotSetException e)
      {
        // won't happen - we know s-form is set
        assert false : e.getMessage();
      }
    }
    else if (this.qForm != NIFTIXForm.UNKNOWN)
    {
      try
      {
        // The q-form needs spacings from pixdim because the quaternion holds only direction. The
        // s-form has them built into its rows.
        xf3d = this.getQFormAffineTransform(dx, dy, dz);
      }
      catch (ParameterNotSetException e)
      {
        // won't happen - we know q-form is set
        assert false : e.getMessage();
      }
    }
    else // use the scaling factors, centred on the volume
    {
      // With no orientation at all, the volume is centred on the origin. For 256 columns at 1 mm,
      // offX = 127.5, and column 127.5, the volume centre, maps to x = 0.
      float offX = (float) ((nx / 2.0F - 0.5F) * dx);
      float offY = (float) ((ny / 2.0F - 0.5F) * dy);
      float offZ = (float) (-(nz / 2.0F - 0.5F) * dz);
      // In FSL-compatible mode the x axis runs the other way. Both the spacing and the offset are
      // negated, so the centre still maps to x = 0.
      if (getPreferredFSLCompatibleNIFTI())
      {
        dx *= -1.0;
        offX *= -1.0f;
      }
      float[] transform = new float[12];
      transform[0] = (float) -dx;
      transform[1] = 0.0F;
      transform[2] = 0.0F;
      transform[3] = offX;
      transform[4] = 0.0F;
      transform[5] = (float) -dy;
      transform[6] = 0.0F;
      transform[7] = offY;
      transform[8] = 0.0F;
      transform[9] = 0.0F;
      // z is not negated, so it increases with slice index, and offZ is negative to centre it. For
      // 20 slices at 5 mm, offZ = -47.5.
      transform[10] = (float) dz;
      transform[11] = offZ;

      xf3d = new AffineTransform3D(transform); // create the new transform
    }

    if (ANZDebug.isOn())
      System.err.println("ANZDebug: affine transform is " + xf3d.toString());

    return xf3d;

  } // getAffineTransform() method


  /**
   * Sets the affine transform in the Q-form and S-form fields of the header.
   * <p>
   * The Q-form and S-form codes will be set to SCANNER_ANAT if they were previously unknown. If they were set previously,
   * they will not be altered.
   *
   * @param xform         An AffineTransform3D object describing the transform. If this parameter
   *                      is null, then the Q-form quaternion and offsets in the header will be cleared.
   * @param setPixelSizes if true, then the pixel sizes will be set (via the
   *                      {@link #setPixelXSize(float)}, {@link #setPixelYSize(float)} and {@link #setPixelZSize(float)} methods.
   */
  void setAffineTransform(final AffineTransform3D xform,
                          final boolean setPixelSizes)
  {
    if (xform == null) // clear the transform in the header
    {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: clearing affine transform.");

      // Only the q-form quaternion and offsets are cleared. The s-form rows and both form codes
      // keep their values.
      this.quaternB =
              this.quaternC =
                      this.quaternD =
                              this.qOffsetX =
                                      this.qOffsetY =
                                              this.qOffsetZ = 0.0;
    }
    else // set the affine transform in the header
    {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: setting affine transform to " + xform.toString());

      /* if qForm is not defined, define it now as a scanner anat qform. */
      if (this.qForm == NIFTIXForm.UNKNOWN)
      {
        // An existing q-form code is never overwritten. Only UNKNOWN is upgraded, so the new
        // values are used on the next read.
        this.qForm = NIFTIXForm.SCANNER_ANAT;
      }

      float[] xformMatrix = new float[12];
      xform.get12(xformMatrix);
      // The first two rows of the LPS matrix are negated to store RAS, the convention of the NIFTI
      // q-form and s-form fields, while the third row is kept as it is.
      double r11 = -xformMatrix[0]; // change to RAS
      double r12 = -xformMatrix[1]; // change to RAS
      double r13 = -xformMatrix[2]; // change to RAS
      double r21 = -xformMatrix[4]; // change to RAS
      double r22 = -xformMatrix[5]; // change to RAS
      double r23 = -xformMatrix[6]; // change to RAS
      double r31 = xformMatrix[8];
      double r32 = xformMatrix[9];
      double r33 = xformMatrix[10];

      // Each column length is the voxel spacing along that axis. For an LPS column of (-0.9, 0,
      // 0), dx is 0.9.
      double dx = Math.sqrt(r11 * r11 + r21 * r21 + r31 * r31); // pixel size along x
      double dy = Math.sqrt(r12 * r12 + r22 * r22 + r32 * r32); // pixel size along y
      double dz = Math.sqrt(r13 * r13 + r23 * r23 + r33 * r33); // pixel size along z

      // A zero-length column cannot be normalised or turned into a quaternion, so a unit column
      // along that axis is put in its place with a spacing of 1.
      if (dx == 0.0) // if column 1 is 0 length
      {
        r11 = 1.0; // make up a non-zero entry
        r31 = r21 = 0.0;
        dx = 1.0;
      }

      if (dy == 0.0) // if column 2 is 0 length
      {
        r22 = 1.0; // make up a non-zero entry
        r12 = r32 = 0.0;
        dy = 1.0;
      }

      if (dz == 0.0) // if column 3 is 0 length
      {
        r33 = 1.0; // make up a non-zero entry
        r13 = r23 = 0.0;
        dz = 1.0;
      }

      if (setPixelSizes)
      {
        if (ANZDebug.isOn())
          System.err.println("ANZDebug: assigning pixel sizes, dx=" + dx + " dy=" + dy + " dz=" + dz);
        this.setPixelXSize((float) dx);
        this.setPixelYSize((float) dy);
        this.setPixelZSize((float) dz);
      }

      // The columns are divided by the spacings so the matrix holds only direction, which is all a
      // quaternion can encode.
      r11 /= dx;
      r21 /= dx;
      r31 /= dx; // now have normalized columns
      r12 /= dy;
      r22 /= dy;
      r32 /= dy;  // (that is, quaternion can only
      r13 /= dz;
      r23 /= dz;
      r33 /= dz;  // describe rotation matrices)

      Vector3d xv = new Vector3d(r11, r21, r31);
      Vector3d yv = new Vector3d(r12, r22, r32);
      Vector3d zv = new Vector3d(r13, r23, r33);
      /* make the columns orthogonal: third column from the cross product of the first two */
      Vector3d zvOrth = new Vector3d();
      // The slice column is rebuilt as the cross product of the row and column directions, so the
      // result is orthogonal even if the input was skewed.
      zvOrth.cross(xv, yv);
      zvOrth.normalize();
      // A cross product fixes only the line of a vector, so its sign is flipped back to agree with
      // the original slice direction.
      if (zvOrth.dot(zv) < 0.0)
        zvOrth.scale(-1.0);
      /* second column from the cross product of the first and third */
      Vector3d yvOrth = new Vector3d();
      // The column direction is rebuilt from x and the new z. Since x × z points along -y for a
      // right-handed set, the dot check below restores the original sense.
      yvOrth.cross(xv, zvOrth);
      yvOrth.normalize();
      if (yvOrth.dot(yv) < 0.0)
        yvOrth.scale(-1.0);

      r12 = yvOrth.x;
      r22 = yvOrth.y;
      r32 = yvOrth.z;
      r13 = zvOrth.x;
      r23 = zvOrth.y;
      r33 = zvOrth.z;

      /* qfac is set from the sign of the determinant of the rotation matrix */
      if (r11 * r22 * r33 - r11 * r32 * r23 - r21 * r12 * r33 + r21 * r32 * r13 + r31 * r12 * r23 - r31 * r22 * r13 > 0.0)  /* right handed */
      {
        // A positive determinant means a proper rotation. qfac, stored in pixdim[0], is then 1.
        this.pixdim[0] = 1.0;
      }
      else                             /* left handed */
      {
        // A left-handed set cannot be a quaternion rotation, so qfac is set to -1 and the third
        // column is negated. getQFormAffineTransform negates dz when qfac is negative, which
        // undoes this flip.
        this.pixdim[0] = -1.0;
        /* flip 3rd column */
        r13 = -r13;
        r23 = -r23;
        r33 = -r33;
      }

      /* now, compute quaternion parameters */
      double a = r11 + r22 + r33 + 1.0;
      // a starts as trace + 1, which equals 4w². Above 0.5, w is large enough to divide by safely.
      // For the identity matrix a = 4, so w = 1 and b = c = d = 0.
      if (a > 0.5)
      {
        /* simplest case */
        a = 0.5 * Math.sqrt(a);
        quaternB = 0.25 * (r32 - r23) / a;
        quaternC = 0.25 * (r13 - r31) / a;
        quaternD = 0.25 * (r21 - r12) / a;
      }
      else
      {
        /* trickier case */
        double xd = 1.0 + r11 - (r22 + r33);
        double yd = 1.0 + r22 - (r11 + r33);
        double zd = 1.0 + r33 - (r11 + r22);
        // When w is small, the quaternion is taken from whichever of b, c or d has a diagonal term
        // above 1. This keeps the divisor away from zero for rotations near 180 degrees.
        if (xd > 1.0)
        {
          quaternB = 0.5 * Math.sqrt(xd);
          quaternC = 0.25 * (r12 + r21) / quaternB;
          quaternD = 0.25 * (r13 + r31) / quaternB;
          a = 0.25 * (r32 - r23) / quaternB;
        }
        else if (yd > 1.0)
        {
          quaternC = 0.5 * Math.sqrt(yd);
          quaternB = 0.25 * (r12 + r21) / quaternC;
          quaternD = 0.25 * (r23 + r32) / quaternC;
          a = 0.25 * (r13 - r31) / quaternC;
        }
        else
        {
          quaternD = 0.5 * Math.sqrt(zd);
          quaternB = 0.25 * (r13 + r31) / quaternD;
          quaternC = 0.25 * (r23 + r32) / quaternD;
          a = 0.25 * (r21 - r12) / quaternD;
        }
        // Only b, c and d are stored, and the reader rebuilds a as a non-negative square root. So
        // when a comes out negative, the whole quaternion is negated, which describes the same
        // rotation.
        if (a < 0.0)
        {
          quaternB = -quaternB;
          quaternC = -quaternC;
          quaternD = -quaternD;
          a = -a;
        }
      }

      // The offsets get the same RAS conversion as the matrix, so x and y are negated and z is
      // kept.
      this.qOffsetX = -xformMatrix[3];
      this.qOffsetY = -xformMatrix[7];
      this.qOffsetZ = xformMatrix[11];

      // make sure a is always +ve
      if ((1.0 - (quaternB * quaternB + quaternC * quaternC + quaternD * quaternD)) < 0.0)
      {
        // Rounding can push b² + c² + d² just past 1. Scaling by slightly less than 1 keeps 1 -
        // (b² + c² + d²) at or above zero, so the readers' square root stays real.
        final double fudgeFactor = 0.99999995; // fudge to avoid -ve zero problems
        quaternB *= fudgeFactor;
        quaternC *= fudgeFactor;
        quaternD *= fudgeFactor;
      }

      // The s-form keeps the full matrix, including any shear or unequal spacing. The q-form keeps
      // only the orthonormal rotation, the offsets and qfac.
      this.setSFormAffineTransform(xform);

      if (ANZDebug.isOn())
      {
        try
        {
          this.getAffineTransform(); // logs the resulting transform
        }
        catch (InvalidImageException e)
        {
          // do nothing
        }
      }
    }
  } // setAffineTransform() method


  /**
   * Gets the affine transform using the S-form field in the header.
   * <p>
   * The S-form rows hold the transform in RAS co-ordinates; the returned transform is in LPS co-ordinates.
   *
   * @return the AffineTransform3D.
   * @throws ParameterNotSetException if the S-form is not set.
   */
  AffineTransform3D getSFormAffineTransform()
          throws ParameterNotSetException
  {
    if (this.sForm == NIFTIXForm.UNKNOWN)
      throw new ParameterNotSetException("sForm is " + NIFTIXForm.UNKNOWN);

    // return a transform with the negative x and negative y coordinates (i.e. into LPS space)

    float[] transform = new float[12];
    // The s-form rows are RAS. Negating rows X and Y gives LPS, so a stored row X of (1, 0, 0,
    // -90) becomes (-1, 0, 0, 90).
    transform[0] = (float) -this.sRowX[0];
    transform[1] = (float) -this.sRowX[1];
    transform[2] = (float) -this.sRowX[2];
    transform[3] = (float) -this.sRowX[3];
    transform[4] = (float) -this.sRowY[0];
    transform[5] = (float) -this.sRowY[1];
    transform[6] = (float) -this.sRowY[2];
    transform[7] = (float) -this.sRowY[3];
    transform[8] = (float) this.sRowZ[0];
    transform[9] = (float) this.sRowZ[1];
    transform[10] = (float) this.sRowZ[2];
    transform[11] = (float) this.sRowZ[3];

    return new AffineTransform3D(transform);

  } // getSFormAffineTransform() method


  /**
   * Gets the affine transform using the Q-form fields in the header.
   * <p>
   * The rotation is given by the quaternion (b, c, d), the offset by qOffsetX, qOffsetY and qOffsetZ,
   * and a negative pixdim[0] (qfac) inverts the z axis.
   *
   * @param dx the voxel width along x.
   * @param dy the voxel width along y.
   * @param dz the voxel width along z.
   * @return the AffineTransform3D in LPS co-ordinates.
   * @throws ParameterNotSetException if the Q-form is not set.
   */
  AffineTransform3D getQFormAffineTransform(double dx, double dy, double dz)
          throws ParameterNotSetException
  {
    if (this.qForm == NIFTIXForm.UNKNOWN)
      throw new ParameterNotSetException("qForm is " + NIFTIXForm.UNKNOWN);

    /* Calculate full rotation matrix - return a transform with the negative x and negative y coordinates (i.e. into LPS space) */

    double xd = this.quaternB;
    double yd = this.quaternC;
    double zd = this.quaternD;

    // w² = 1 - (b² + c² + d²). At or near zero the rotation is a half turn, so (b, c, d) are
    // renormalised to unit length and w is taken as 0 instead of a root of a tiny or negative
    // value.
    double wd = 1.0 - (xd * xd + yd * yd + zd * zd);
    if (wd < 1.e-7)
    {
      double ad = 1.0 / Math.sqrt(xd * xd + yd * yd + zd * zd);
      xd *= ad;
      yd *= ad;
      zd *= ad;
      wd = 0.0;
    }
    else
    {
      wd = Math.sqrt(wd);
    }

    // A qfac of 0 is read as 1, so the z axis is inverted only when pixdim[0] is negative.
    double qfac = this.pixdim[0];
    if (qfac == 0.0)
      qfac = 1.0;
    if (qfac < 0.0)
      dz = -dz;

    double vals[] = new double[12];

    // This is the standard quaternion rotation matrix with each column scaled by its spacing. The
    // first two rows are negated to turn RAS into LPS.
    vals[0] = -(wd * wd + xd * xd - yd * yd - zd * zd) * dx;
    vals[1] = -(2.0 * (xd * yd - wd * zd)) * dy;
    vals[2] = -(2.0 * (xd * zd + wd * yd)) * dz;
    // The q-form offsets are stored in RAS, so x and y are negated here and z is used as stored.
    vals[3] = -qOffsetX;
    vals[4] = -(2.0 * (xd * yd + wd * zd)) * dx;
    vals[5] = -(wd * wd + yd * yd - xd * xd - zd * zd) * dy;
    vals[6] = -(2.0 * (yd * zd - wd * xd)) * dz;
    vals[7] = -qOffsetY;
    vals[8] = (2.0 * (xd * zd - wd * yd)) * dx;
    vals[9] = (2.0 * (yd * zd + wd * xd)) * dy;
    vals[10] = (wd * wd + zd * zd - yd * yd - xd * xd) * dz;
    vals[11] = qOffsetZ;

    float[] transform = new float[12];
    for (int i = 0; i < 12; i++)
      transform[i] = (float) vals[i];
    return new AffineTransform3D(transform);

  } // getQFormAffineTransform() method


  /**
   * Sets the S-form affine transform in the header.
   *
   * @param xform the affine transform.
   */
  void setSFormAffineTransform(final AffineTransform3D xform)
  {
    /* if S-form is not defined, define it now as a scanner anat S-form. */
    if (this.sForm == NIFTIXForm.UNKNOWN)
    {
      // An existing s-form code is kept. Only UNKNOWN becomes SCANNER_ANAT.
      this.sForm = NIFTIXForm.SCANNER_ANAT;
    }

    // set the affine transform which is stored in RAS co-ordinates
    float[] tx = new float[12];
    xform.get12(tx);
    // This is the inverse of getSFormAffineTransform, so writing then reading a transform gives
    // the same matrix apart from float rounding.
    this.sRowX[0] = -tx[0];
    this.sRowX[1] = -tx[1];
    this.sRowX[2] = -tx[2];
    this.sRowX[3] = -tx[3];
    this.sRowY[0] = -tx[4];
    this.sRowY[1] = -tx[5];
    this.sRowY[2] = -tx[6];
    this.sRowY[3] = -tx[7];
    this.sRowZ[0] = tx[8];
    this.sRowZ[1] = tx[9];
    this.sRowZ[2] = tx[10];
    this.sRowZ[3] = tx[11];

  } // setSFormAffineTransform() method


  /**
   * Gets the intent name as a String.
   *
   * @return the intent name.
   */
  String getIntentName()
  {
    StringBuilder retVal = new StringBuilder();
    // Reading stops at a zero byte or after 16 bytes, because a full 16-byte name has no
    // terminator.
    for (int i = 0; i < intentName.length &&
            intentName[i] != 0; i++)
      retVal.append((char) intentName[i]);
    return retVal.toString();
  } // getIntentName() method


  /**
   * Sets the intent name.
   *
   * @param name the name to use.
   */
  void setIntentName(String name)
  {
    // Truncating to 16 characters is not enough, since UTF-8 can encode one character as several
    // bytes. The byte copy below also stops at 16.
    if (name.length() > INTENT_NAME_LEN)
      name = name.substring(0, INTENT_NAME_LEN);
    byte[] nameBytes;
    try
    {
      nameBytes = name.getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      nameBytes = name.getBytes(); // default encoding
    }
    // Unused bytes are zeroed so no part of a longer previous name remains.
    int i = 0;
    for (; i < nameBytes.length &&
            i < intentName.length; i++)
      intentName[i] = nameBytes[i];
    for (; i < intentName.length; i++)
      intentName[i] = 0;

  } // setIntentName() method


  /**
   * Adds some information to the header.
   * <p>
   * The information is held in an Extended Data section.
   * <p>
   * This may not be called for single NIFTI files (.nii), after pixel data
   * has been added to the file.
   *
   * @param key   the key to identify the information.
   * @param value the information to add.
   * @throws IOException if the image is a NIFTI one-file image, and pixel data has already been added
   *                     to the file.
   */
  void putInfo(String key, String value)
          throws IOException
  {
    // In a one-file image that is open with a fixed voxOffset, growing the extended data would
    // overlap pixel bytes already placed after it.
    if (this.isNIFTIOneFile() &&
            this.raf != null &&
            this.voxOffset != null) // ensure we haven't already written pixel data
    {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: info may not be added to this image - pixel data is already on disk");
      throw new IOException("info may not be added to this image - pixel data is already on disk");
    }

    if (this.extData == null) // no extension data; create it
    {
      // The first byte of the marker is set to non-zero so that the extended data is written and
      // read back.
      this.extension = new byte[]{1, 0, 0, 0}; // indicates presence of extensions
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());
    }

    // Only the first InfoExtendedData item receives the info. A new item is appended only when
    // none exists.
    for (ExtendedData ed : this.extData)
    {
      if (ed instanceof InfoExtendedData)
      {
        ((InfoExtendedData) ed).putInfo(key, value);
        return;
      }
    }
    // otherwise, there must be extData but no InfoExtendedData
    InfoExtendedData ed = new InfoExtendedData();
    ed.putInfo(key, value);
    this.extData.add(ed);

  } // putInfo() method


  /**
   * Copies some information to the header.
   * <p>
   * The information is held in an Extended Data section.
   * <p>
   * This may not be called for single NIFTI files (.nii), after pixel data
   * has been added to the file.
   *
   * @param infoList  the information to add.
   * @param namespace the namespace.
   * @param priority  an integer which indicates the priority of the info.
   * @throws IOException if the image is a NIFTI one-file image, and pixel data has already been added
   *                     to the file.
   */
  void putInfo(InfoList infoList, String namespace, int priority)
          throws IOException
  {
    if (this.isNIFTIOneFile() &&
            this.raf != null &&
            this.voxOffset != null) // ensure we haven't already written pixel data
    {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: info may not be added to this image - pixel data is already on disk");
      throw new IOException("info may not be added to this image - pixel data is already on disk");
    }

    if (this.extData == null) // no extension data; create it
    {
      this.extension = new byte[]{1, 0, 0, 0}; // indicates presence of extensions
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());
    }

    for (ExtendedData ed : this.extData)
    {
      if (ed instanceof InfoExtendedData)
      {
        ((InfoExtendedData) ed).putInfo(infoList, namespace, priority);
        return;
      }
    }
    // otherwise, there must be extData but no InfoExtendedData
    InfoExtendedData ed = new InfoExtendedData();
    ed.putInfo(infoList, namespace, priority);
    this.extData.add(ed);

  } // putInfo() method


  /**
   * Adds some information to the header.
   * <p>
   * The information is held in an Extended Data section.
   * <p>
   * This may not be called for single NIFTI files (.nii), after pixel data
   * has been added to the file.
   *
   * @param group    the group of the information.
   * @param key      the key to identify the information.
   * @param value    the information to add.
   * @param priority an integer which indicates the priority of the info.
   * @throws IOException if the image is a NIFTI one-file image, and pixel data has already been added
   *                     to the file.
   */
  void putInfo(String group, String key, String value, int priority)
          throws IOException
  {
    if (this.isNIFTIOneFile() &&
            this.raf != null &&
            this.voxOffset != null) // ensure we haven't already written pixel data
    {
      if (ANZDebug.isOn())
        System.err.println("ANZDebug: info may not be added to this image - pixel data is already on disk");
      throw new IOException("info may not be added to this image - pixel data is already on disk");
    }

    if (this.extData == null) // no extension data; create it
    {
      this.extension = new byte[]{1, 0, 0, 0}; // indicates presence of extensions
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());
    }

    for (ExtendedData ed : this.extData)
    {
      if (ed instanceof InfoExtendedData)
      {
        ((InfoExtendedData) ed).putInfo(group, key, value, priority);
        return;
      }
    }
    // otherwise, there must be extData but no InfoExtendedData
    InfoExtendedData ed = new InfoExtendedData();
    ed.putInfo(group, key, value, priority);
    this.extData.add(ed);

  } // putInfo() method


  /**
   * Gets information from this header.
   *
   * @param key the key to identify the information.
   * @return the information.
   * @throws InfoNotFoundException if there is no info extended data.
   */
  String getInfo(String key)
          throws InfoNotFoundException
  {
    if (this.extData == null)
    {
      throw new InfoNotFoundException("no info extended data");
    }

    // Only the first InfoExtendedData item is searched, so any later one is ignored by the
    // getters.
    for (ExtendedData ed : this.extData)
    {
      if (ed instanceof InfoExtendedData)
      {
        return ((InfoExtendedData) ed).getInfo(key);
      }
    }
    // otherwise, no info found - there was extData but no InfoExtendedData
    throw new InfoNotFoundException("no info extended data");

  } // getInfo() method

  /**
   * Gets information from this header.
   *
   * @param namespace the namespace to identify the information.
   * @param key       the key to identify the information.
   * @param priority  an integer which indicates the priority of the info.
   * @return the information.
   * @throws InfoNotFoundException if there is no info extended data.
   */
  String getInfo(String namespace, String key, int priority)
          throws InfoNotFoundException
  {
    if (this.extData == null)
    {
      throw new InfoNotFoundException("no info extended data");
    }

    for (ExtendedData ed : this.extData)
    {
      if (ed instanceof InfoExtendedData)
      {
        return ((InfoExtendedData) ed).getInfo(namespace, key, priority);
      }
    }
    // otherwise, no info found - there was extData but no InfoExtendedData
    throw new InfoNotFoundException("no info extended data");

  } // getInfo() method


  /**
   * Removes some information from the header.
   * <p>
   * Does nothing if there is no InfoExtendedData item.
   *
   * @param key The key to identify the information.
   */
  void removeInfo(String key)
  {
    // Unlike the getters, removal is applied to every InfoExtendedData item.
    if (this.extData != null)
    {
      for (ExtendedData ed : this.extData)
      {
        if (ed instanceof InfoExtendedData)
        {
          ((InfoExtendedData) ed).removeInfo(key);
        }
      }
    }

  } // removeInfo() method


  /**
   * Removes some information from the header.
   * <p>
   * Does nothing if there is no InfoExtendedData item.
   *
   * @param namespace the namespace of the information.
   * @param key       the key to identify the information.
   * @param priority  an integer which indicates the priority of the info.
   */
  void removeInfo(String namespace, String key, int priority)
  {
    if (this.extData != null)
    {
      for (ExtendedData ed : this.extData)
      {
        if (ed instanceof InfoExtendedData)
        {
          ((InfoExtendedData) ed).removeInfo(namespace, key, priority);
        }
      }
    }
  } // removeInfo() method


  /**
   * Gets all the info from this header as a list.
   *
   * @return the information list, or an empty InfoList if there is no information.
   */
  InfoList getInfoList()
  {
    if (this.extData != null)
    {
      for (ExtendedData ed : this.extData)
      {
        if (ed instanceof InfoExtendedData)
        {
          return ((InfoExtendedData) ed).getInfoList();
        }
      }
    }

    return new InfoList();

  } // getInfoList() method


  /**
   * Sets all the infos in this header.
   * <p>
   * Does nothing to the file.
   *
   * @param allInfo an InfoList giving all the infos.
   * @param replace if true, replaces all the infos, if false just add any found.
   */
  void setInfoList(InfoList allInfo,
                   boolean replace)
  {

    // The marker flag is set even when a zero marker already exists, so the info is written out.
    if (this.extension == null)
      this.extension = new byte[EXTENSION_MARKER_LEN];
    this.extension[0] = 1; // set the extension flag

    if (this.extData == null)
    {
      // no extension data; create it
      this.extData = new LinkedList<ExtendedData>();
      this.extData.add(new InfoExtendedData());
    }

    for (ExtendedData ed : this.extData)
    {
      if (ed instanceof InfoExtendedData)
      {
        ((InfoExtendedData) ed).setInfoList(allInfo, replace);
        return;
      }
    }

  } // setInfoList() method


  /**
   * Gets all the info from this header in a given namespace.
   *
   * @param namespace the namespace to read.
   * @param priority  an integer which indicates the priority of the info.
   * @return an InfoList
   */
  InfoList getInfoList(String namespace, int priority)
  {
    if (this.extData != null)
    {
      for (ExtendedData ed : this.extData)
      {
        if (ed instanceof InfoExtendedData)
        {
          return ((InfoExtendedData) ed).getInfoList(namespace, priority);
        }
      }
    }

    return new InfoList();

  } // getInfoList() method


  /**
   * Sets all the infos in this header for a given namespace.
   * <p>
   * Does nothing to the file.
   *
   * @param infoList  the info items to add.
   * @param namespace the namespace of the information.
   * @param priority  an integer which indicates the priority of the info.
   * @param replace   if true, replaces all the infos, if false just add any found.
   */
  void setInfoList(InfoList infoList,
                   String namespace,
                   int priority,
                   boolean replace)
  {

    if (this.extension == null)
      this.extension = new byte[EXTENSION_MARKER_LEN];
    this.extension[0] = 1; // set the extension flag

    if (this.extData == null)
    {
      this.extData = new LinkedList<ExtendedData>(); // no extension data; create it
      this.extData.add(new InfoExtendedData());
    }

    for (ExtendedData ed : this.extData)
    {
      if (ed instanceof InfoExtendedData)
      {
        ((InfoExtendedData) ed).setInfoList(infoList, namespace, priority, replace);
        return;
      }
    }

  } // setInfoList() method


  /**
   * Method to add extended data to the header.
   *
   * @param data the extended data to add.
   */
  void addExtendedData(ExtendedData data)
  {
    // extData must already exist. On a null list this throws a NullPointerException.
    this.extData.add(data);

  } // addExtendedData() method


  /**
   * Method to return all the extended data.
   *
   * @return the extended data in a List.
   */
  List<ExtendedData> getExtendedData()
  {
    return this.extData;

  } // getExtendedData() method


  /**
   * Removes some extended data.
   */
  void removeExtendedData(ExtendedData data)
  {
    // extData must already exist. On a null list this throws a NullPointerException.
    this.extData.remove(data);

  } // removeExtendedData() method


  /**
   * Makes and returns a deep copy of this object.
   */
  @Override
  public NIFTIHeader clone()
  {
    // The arrays and extended data are copied below so that edits to the clone do not reach this
    // header.
    NIFTIHeader newHdr = (NIFTIHeader) super.clone();
    newHdr.sRowX = this.sRowX.clone();
    newHdr.sRowY = this.sRowY.clone();
    newHdr.sRowZ = this.sRowZ.clone();
    newHdr.intentName = this.intentName.clone();
    newHdr.magic = this.magic.clone();
    // Extended data is copied only when the marker flag is set, in the same way as in the copying
    // constructor.
    if (newHdr.extension != null)
    {
      newHdr.extension = this.extension.clone();
      if (newHdr.extension[0] != 0)
      {
        newHdr.extData = new LinkedList<ExtendedData>();
        for (ExtendedData ed : this.extData)
        {
          newHdr.extData.add(ed.clone());
        }
      }
    }

    return newHdr;

  } // clone() method

} // NIFTIHeader class

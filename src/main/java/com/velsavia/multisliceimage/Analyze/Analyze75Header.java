package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.platform.Platform;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Represents Analyze 7.5 image headers.
 */
public class Analyze75Header extends ANZHeader {


    //------------------------------------------------------------------------
    // Static variables
    //------------------------------------------------------------------------
    /**
     * The name of the preferences key for whether to warn about negative X pixel sizes.
     */
    private static final String WARN_NEGATIVE_PIXEL_WIDTH_PREFERENCE_NAME = "warnNegativePixelXSize";

    /**
     * The name of the preferences key for whether to warn about negative Y pixel sizes.
     */
    private static final String WARN_NEGATIVE_PIXEL_HEIGHT_PREFERENCE_NAME = "warnNegativePixelYSize";

    /**
     * The name of the preferences key for whether to flip non-flipped orientations.
     */
    private static final String FLIP_NON_FLIPPED_PREFERENCE_NAME = "flipNonFlippedOrientation";

    /**
     * The name of the preferences key for whether to assume flipped orientations are non-flipped.
     */
    private static final String DO_NOT_FLIP_FLIPPED_PREFERENCE_NAME = "doNotFlipFlippedOrientation";

    /**
     * The name of the preferences key for whether to use non-flipped orientations.
     */
    private static final String CREATE_NON_FLIPPED_PREFERENCE_NAME = "createNonFlippedOrientation";

    /**
     * The Java system property to read for whether to warn about negative X pixel sizes.
     */
    public static final String WARN_NEGATIVE_PIXEL_WIDTH_PROPERTY_KEY = "analyze.warnnegwidth";

    /**
     * The Java system property to read for whether to warn about negative Y pixel sizes.
     */
    public static final String WARN_NEGATIVE_PIXEL_HEIGHT_PROPERTY_KEY = "analyze.warnnegheight";

    /**
     * The Java system property to read for whether to flip orientations marked as non-flipped.
     */
    public static final String FLIP_NON_FLIPPED_PROPERTY_KEY = "analyze.flipnonflipped";

    /**
     * The Java system property to read for whether to assume flipped orientations are non-flipped.
     */
    public static final String DO_NOT_FLIP_FLIPPED_PROPERTY_KEY = "analyze.donotflipflipped";

    /**
     * The Java system property to read for whether to use non-flipped orientations.
     */
    public static final String CREATE_NON_FLIPPED_PROPERTY_KEY = "analyze.createnonflipped";

    /**
     * The default value for whether or not to warn about illegal negative (i.e. flipped) X pixel.
     */
    public static final boolean DEFAULT_WARN_NEGATIVE_PIXEL_SIZE = true;


    /**
     * The default value for whether or not to flip non-flipped images in the X axis.
     */
    public static final boolean DEFAULT_FLIP_NON_FLIPPED = false;


    /**
     * The default value for whether or not to assume flipped images are non-flipped.
     */
    public static final boolean DEFAULT_DO_NOT_FLIP_FLIPPED = false;


    /**
     * The default value for whether or not to store non-flipped images in the X axis.
     */
    public static final boolean DEFAULT_CREATE_NON_FLIPPED = false;


    /**
     * Byte value representing orientation Transverse Unflipped.
     */
    public static final byte ORIENT_AXIAL = 0;

    /**
     * Byte value representing orientation Coronal Unflipped.
     */
    public static final byte ORIENT_CORONAL = 1;

    /**
     * Byte value representing orientation Sagittal Unflipped.
     */
    public static final byte ORIENT_SAGITTAL = 2;

    /**
     * Byte value representing orientation Transverse Flipped.
     */
    public static final byte ORIENT_AXIAL_FLIPPED = 3;

    /**
     * Byte value representing orientation Coronal Flipped.
     */
    public static final byte ORIENT_CORONAL_FLIPPED = 4;

    /**
     * Byte value representing orientation Sagittal Flipped.
     */
    public static final byte ORIENT_SAGITTAL_FLIPPED = 5;

    //------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------

    /**
     * Constant for description field length.
     */
    private static final int DESCRIPTION_LEN = 80;

    /**
     * Constant for auxfile field length.
     */
    private static final int AUXFILE_LEN = 24;

    /**
     * Constant for originator field length.
     */
    private static final int ORIGINATOR_LEN = 10;

    /**
     * Constant for generated field length.
     */
    private static final int GENERATED_LEN = 10;

    /**
     * Constant for scannum field length.
     */
    private static final int SCANNUM_LEN = 10;

    /**
     * Constant for patient id field length.
     */
    private static final int PATIENT_ID_LEN = 10;

    /**
     * Constant for exp date field length.
     */
    private static final int EXP_DATE_LEN = 10;

    /**
     * Constant for exp time field length.
     */
    private static final int EXP_TIME_LEN = 10;

    /**
     * Constant for hist un0 field length.
     */
    private static final int HIST_UN0_LEN = 3;


    //------------------------------------------------------------------------
    // Instance variables
    //------------------------------------------------------------------------


    /**
     * Orientation of the images.
     */
    byte orient = Analyze75Header.getPreferredCreateNonFlipped() ? ORIENT_AXIAL : ORIENT_AXIAL_FLIPPED;

    /**
     * Originator of the file.
     */
    byte[] originator = new byte[ORIGINATOR_LEN];

    /**
     * Generation data.
     */
    byte[] generated = new byte[GENERATED_LEN];

    /**
     * Scan number.
     */
    byte[] scannum = new byte[SCANNUM_LEN];

    /**
     * Patient ID.
     */
    byte[] patientID = new byte[PATIENT_ID_LEN];

    /**
     * Experiment date.
     */
    byte[] expDate = new byte[EXP_DATE_LEN];

    /**
     * Experiment time.
     */
    byte[] expTime = new byte[EXP_TIME_LEN];

    /**
     * history_un0
     */
    byte[] histUn0 = new byte[HIST_UN0_LEN];

    /**
     * Views.
     */
    int views;

    /**
     * Volumes added.
     */
    int volsAdded;

    /**
     * Start field.
     */
    int startField;

    /**
     * Field skip.
     */
    int fieldSkip;

    /**
     * OMax.
     */
    int omax;

    /**
     * OMin.
     */
    int omin;

    /**
     * SMax.
     */
    int smax;

    /**
     * SMin.
     */
    int smin;

    /**
     * Whether or not the data is flipped left to right (and not perhaps as indicated by the pixdim[1] (siz_x) field.
     */
    private boolean flipLeftRight = false;

    /**
     * Whether or not the data is flipped top to bottom (and not perhaps as indicated by the pixdim[2] (siz_y) field.
     */
    private boolean flipTopBottom = false;


    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Constructor from the image dimensions.
     *
     * @param nx       The number of image columns. Should be greater than 0.
     * @param ny       The number of image rows. Should be greater than 0.
     * @param nz       The number of image slices. Should be greater than 0.
     * @param nt       The number of image timepoints. Should be greater than 0.
     * @param datatype The data type to use. Must be an Analyze type (i.e. one of
     *                 {@link ANZPixFormat#BITMAP}, {@link ANZPixFormat#UBYTE},
     *                 {@link ANZPixFormat#SBYTE}, {@link ANZPixFormat#SSHORT},
     *                 {@link ANZPixFormat#UINT_16}, {@link ANZPixFormat#SINT_16},
     *                 {@link ANZPixFormat#SINT_32}, {@link ANZPixFormat#FLOAT_32},
     *                 {@link ANZPixFormat#COMPLEX}, {@link ANZPixFormat#FLOAT_64},
     *                 {@link ANZPixFormat#UINT_64}, {@link ANZPixFormat#SINT_64}
     * @throws ANZException if datatype is not one of the Analyze types.
     */
    Analyze75Header(final short nx,
                    final short ny,
                    final short nz,
                    final short nt,
                    final ANZPixFormat datatype) {
        super(datatype,
              Analyze75Image.getPreferredCompressed(),
              nx,
              ny,
              nz,
              nt);
        // The datatype can only be checked after super() has run. sneakyThrow lets the
        // ANZException leave this constructor even though its signature declares no checked
        // exception.
        try {
            if (!datatype.isAnalyze())
                throw new ANZException("cannot create an Analyze image for NIFTI datatype " + datatype.name());
        } catch (final Throwable e) {
            // rethrown without being declared
            throw Analyze75Header.<RuntimeException>sneakyThrow(e);
        }

    } // end of constructor (3)


    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Constructor that creates a header from the image dimensions and writes it to disk.
     *
     * @param imageName The name of the image file without an extension.
     * @param nx        The number of image columns. Should be greater than 0.
     * @param ny        The number of image rows. Should be greater than 0.
     * @param nz        The number of image slices (or 1). Should be greater or equal to 1.
     * @param nt        The number of image timepoints (or 1). Should be greater or equal to 1.
     * @param datatype  The data type to use. Must be an Analyze type (i.e. one of {@link ANZPixFormat#BITMAP},
     *                  {@link ANZPixFormat#UBYTE}, {@link ANZPixFormat#SBYTE}, {@link ANZPixFormat#SSHORT},
     *                  {@link ANZPixFormat#UINT_16}, {@link ANZPixFormat#SINT_16}, {@link ANZPixFormat#SINT_32},
     *                  {@link ANZPixFormat#FLOAT_32}, {@link ANZPixFormat#COMPLEX}, {@link ANZPixFormat#FLOAT_64},
     *                  {@link ANZPixFormat#UINT_64}, {@link ANZPixFormat#SINT_64}
     * @throws ANZException if datatype is not one of the Analyze types, or I/O problems.
     */
    Analyze75Header(final String imageName,
                    final short nx,
                    final short ny,
                    final short nz,
                    final short nt,
                    final ANZPixFormat datatype)
            throws ANZException {
        // An in-memory header is built first and then copied and written by the template
        // constructor.
        this(imageName, new Analyze75Header(nx, ny, nz, nt, datatype));
    } // end of constructor


    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Constructor that does not need to know how many slices and time points the data has.
     *
     * @param imageName The name of the image file without an extension.
     * @param datatype  The data type to use. Must be an Analyze type (i.e. one of {@link ANZPixFormat#BITMAP},
     *                  {@link ANZPixFormat#UBYTE}, {@link ANZPixFormat#SBYTE}, {@link ANZPixFormat#SSHORT},
     *                  {@link ANZPixFormat#UINT_16}, {@link ANZPixFormat#SINT_16}, {@link ANZPixFormat#SINT_32},
     *                  {@link ANZPixFormat#FLOAT_32}, {@link ANZPixFormat#COMPLEX}, {@link ANZPixFormat#FLOAT_64},
     *                  {@link ANZPixFormat#UINT_64}, {@link ANZPixFormat#SINT_64}
     * @param dims      the array of 1 or more dimension sizes - their meaning and order being determined by the file type.
     * @throws ANZException if there are I/O problems.
     */
    Analyze75Header(final String imageName,
                    final ANZPixFormat datatype,
                    final Short... dims)
            throws ANZException {
        // Same as above, but for dimensions given as a variable-length list.
        this(imageName, new Analyze75Header(datatype, dims));
    } // end of constructor


    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Constructor that does not need to know how many slices and time points the data has.
     *
     * @param datatype The data type to use. Must be an Analyze type (i.e. one of {@link ANZPixFormat#BITMAP},
     *                 {@link ANZPixFormat#UBYTE}, {@link ANZPixFormat#SBYTE}, {@link ANZPixFormat#SSHORT},
     *                 {@link ANZPixFormat#UINT_16}, {@link ANZPixFormat#SINT_16}, {@link ANZPixFormat#SINT_32},
     *                 {@link ANZPixFormat#FLOAT_32}, {@link ANZPixFormat#COMPLEX}, {@link ANZPixFormat#FLOAT_64},
     *                 {@link ANZPixFormat#UINT_64}, {@link ANZPixFormat#SINT_64}
     * @param dims     the array of 1 or more dimension sizes - their meaning and order being determined by the file type.
     */
    Analyze75Header(final ANZPixFormat datatype,
                    final Short... dims) {
        super(datatype,
              Analyze75Image.getPreferredCompressed(),
              dims);
    } // end of constructor


    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Constructor that fills in the fields from another header and writes a header file to disk.
     *
     * @param imageName The name of the image file without an extension.
     * @param hdr       The header from which to copy the fields.
     * @throws ANZException if there are I/O problems.
     */
    Analyze75Header(final String imageName,
                    final Analyze75Header hdr)
            throws ANZException {
        // The header written by this constructor is always uncompressed, whatever the template's
        // setting, which is why the name ends in ".hdr".
        this(hdr, false); // copy the fields from the template

        // now write the header
        final String fileName = ANZImage.stripExtension(imageName) + ".hdr";
        try {
            // check that the filename is valid.
            final File f = new File(fileName);
            // This is called only for its exception. An unusable path fails here, before any
            // existing file is deleted or created.
            f.getCanonicalPath();
            // The file is deleted so that no bytes from a longer earlier header remain after the
            // new one.
            if (f.exists()) // delete any existing file
                f.delete();
            // The file stays open in raf so that close() can rewrite the header later.
            raf = new RandomAccessFile(f, "rw");
            try {
                // Permission failures are ignored, for example on file systems without POSIX
                // permissions.
                Files.setPosixFilePermissions(f.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
            } catch (final Exception e) {
                // can't do much about it
            }
            // After this, raf's pointer sits just past the header.
            try {
                this.write(raf);
            } catch (final IOException we) {
                try {
                    raf.close();
                } catch (final IOException ioe) {
                    // too bad...
                }
                throw we;
            }
        } catch (final IOException e) {
            throw new ANZException("I/O error while creating Analyze header: " + e.getMessage());
        }

    } // end of constructor from template


    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Constructor that opens an existing image file in "r" (read) mode.
     *
     * @param imageName The name of the image file, which could have extension
     *                  ".gz", ".hdr" or ".hdr.gz" or no extension at all.
     * @throws ANZException          if there are I/O problems.
     * @throws FileNotFoundException If the specified Header file does not exist.
     * @throws SecurityException     If a security manager exists and its
     *                               {@link SecurityManager#checkRead} method denies read access to the file.
     *                               This is thrown by {@link RandomAccessFile}.
     */
    Analyze75Header(final String imageName)
            throws ANZException, FileNotFoundException {

        this(imageName, "r");
    } // end of constructor from file


    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * Constructor that opens an existing image file.
     *
     * @param imageName The name of the image file, which could have extension
     *                  ".gz", ".hdr" or ".hdr.gz" or no extension at all.
     * @param mode      The mode in which to Open the file: typically "r" (read)
     *                  or "rw" (read-write).
     * @throws ANZException          if there are I/O problems.
     * @throws FileNotFoundException If the specified Header file does not exist.
     * @throws SecurityException     If a security manager exists and its
     *                               {@link SecurityManager#checkRead} method denies read access to the file.
     *                               This is thrown by {@link RandomAccessFile}.
     */
    Analyze75Header(final String imageName,
                    final String mode)
            throws ANZException, FileNotFoundException {

        // toHeaderFile() picks the header file to open. A missing file surfaces as
        // FileNotFoundException from RandomAccessFile.
        this(new RandomAccessFile(
                toHeaderFile(imageName),
                mode));

        // Failure to set permissions does not stop the file from being opened.
        try {
            // Attempt assuming Posix FS -> set the file permissions
            Files.setPosixFilePermissions(new File(String.valueOf(toHeaderFile(imageName)))
                                                  .toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
        } catch (final Exception e) {
            // can't do much about it
        }

        if (ANZDebug.isOn()) {
            System.err.println("ANZDebug: opened Analyze75 Header file " + imageName + " with mode " + mode);
        }

        // if we opened it in READ mode, then don't keep a pointer
        if (mode.equals("r")) {
            // A read-only header keeps no open file. The file is closed here and raf is nulled so
            // that close() will not try to write the header back through a read-only handle.
            try {
                raf.close();
            } catch (final IOException e) {
                throw new ANZException("error closing Analyze75Header file: " + e.getMessage());
            }
            raf = null;
        }

    } // end of constructor from file and mode


    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    /**
     * Constructor that fills out the fields by reading from an input stream.
     * The stream is not closed by this method.
     *
     * @param is         input stream containing the data.
     * @param compressed true if the data is compressed.
     * @throws ANZException if there are I/O problems.
     */
    Analyze75Header(final InputStream is,
                    final boolean compressed)
            throws ANZException {

        super(is, compressed);
        try {
            // read() returns -1 at end of file, and (byte) -1 is below 0. An empty stream
            // therefore gives ORIENT_AXIAL_FLIPPED rather than an error, as does any byte outside
            // 0 to 5.
            orient = (byte) is.read();
            if (orient < 0 || orient > 5)
                orient = ORIENT_AXIAL_FLIPPED;

            // The fields below must be read in exactly the order write() emits them: seven fixed
            // byte arrays (10+10+10+10+10+10+3 = 63 bytes after the orient byte), then eight
            // integers. Unlike orient, each array byte that hits end of file throws, naming the
            // field.
            int b;
            for (int i = 0; i < ORIGINATOR_LEN; i++) {
                b = is.read();
                if (b == -1)
                    throw new IOException("end of file reading originator");
                originator[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < GENERATED_LEN; i++) {
                b = is.read();
                if (b == -1)
                    throw new IOException("end of file reading generated");
                generated[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < SCANNUM_LEN; i++) {
                b = is.read();
                if (b == -1)
                    throw new IOException("end of file reading scannum");
                scannum[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < PATIENT_ID_LEN; i++) {
                b = is.read();
                if (b == -1)
                    throw new IOException("end of file reading patient ID");
                patientID[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < EXP_DATE_LEN; i++) {
                b = is.read();
                if (b == -1)
                    throw new IOException("end of file reading exp date");
                expDate[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < EXP_TIME_LEN; i++) {
                b = is.read();
                if (b == -1)
                    throw new IOException("end of file reading exp time");
                expTime[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < HIST_UN0_LEN; i++) {
                b = is.read();
                if (b == -1)
                    throw new IOException("end of file reading hist un0");
                histUn0[i] = (byte) (b & 0xff);
            }
            // The integers use byteOrder as set by the superclass constructor while it read the
            // first part of the header.
            views = Input.Integer(is, byteOrder);
            volsAdded = Input.Integer(is, byteOrder);
            startField = Input.Integer(is, byteOrder);
            fieldSkip = Input.Integer(is, byteOrder);
            omax = Input.Integer(is, byteOrder);
            omin = Input.Integer(is, byteOrder);
            smax = Input.Integer(is, byteOrder);
            smin = Input.Integer(is, byteOrder);

        } catch (final IOException e) {
            throw new ANZException("I/O Error reading Analyze Header: " + e.getMessage());
        }

        // correctFlips() must run last, because it needs both the orient byte read here and pixdim
        // read by the superclass.
        this.correctFlips();

    } // end of constructor from input stream


    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    /**
     * Private Constructor that fills out the fields by reading from a RandomAccessFile.
     *
     * @param raf The RandomAccessFile to read.
     * @throws ANZException if there are I/O problems. Before throwing the ANZException, if the file is open, it will be
     *                      closed.
     */
    private Analyze75Header(final RandomAccessFile raf)
            throws ANZException {

        super(raf);
        try {
            orient = (byte) raf.read();
            if (orient < 0 || orient > 5)
                orient = ORIENT_AXIAL_FLIPPED;

            int b;
            for (int i = 0; i < ORIGINATOR_LEN; i++) {
                b = raf.read();
                if (b == -1)
                    throw new IOException("end of file reading originator");
                originator[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < GENERATED_LEN; i++) {
                b = raf.read();
                if (b == -1)
                    throw new IOException("end of file reading generated");
                generated[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < SCANNUM_LEN; i++) {
                b = raf.read();
                if (b == -1)
                    throw new IOException("end of file reading scannum");
                scannum[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < PATIENT_ID_LEN; i++) {
                b = raf.read();
                if (b == -1)
                    throw new IOException("end of file reading patient ID");
                patientID[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < EXP_DATE_LEN; i++) {
                b = raf.read();
                if (b == -1)
                    throw new IOException("end of file reading exp date");
                expDate[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < EXP_TIME_LEN; i++) {
                b = raf.read();
                if (b == -1)
                    throw new IOException("end of file reading exp time");
                expTime[i] = (byte) (b & 0xff);
            }
            for (int i = 0; i < HIST_UN0_LEN; i++) {
                b = raf.read();
                if (b == -1)
                    throw new IOException("end of file reading hist un0");
                histUn0[i] = (byte) (b & 0xff);
            }
            views = Input.Integer(raf, byteOrder);
            volsAdded = Input.Integer(raf, byteOrder);
            startField = Input.Integer(raf, byteOrder);
            fieldSkip = Input.Integer(raf, byteOrder);
            omax = Input.Integer(raf, byteOrder);
            omin = Input.Integer(raf, byteOrder);
            smax = Input.Integer(raf, byteOrder);
            smin = Input.Integer(raf, byteOrder);

        } catch (final IOException e) {
            // This constructor owns raf, since it was created inline in the calling this(...) and
            // no caller holds a reference. It is therefore closed here before the failure is
            // reported.
            try {
                raf.close();
            } catch (final IOException ioe) {
                // too bad...
            }
            throw new ANZException("I/O Error reading Analyze Header: " + e.getMessage());
        }
        // raf is kept only after every field has been read successfully.
        this.raf = raf;

        // This applies the same flip preferences and negative pixel size handling as the stream
        // constructor, so both read paths give the same result.
        this.correctFlips();

    } // end of constructor from raf


    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------

    /**
     * Copy constructor with option to determine whether its a compressed image.
     *
     * @param hdr        another <code>Analyze75Header</code> to copy the fields from.
     * @param compressed Whether this image header will be stored in compressed format or not.
     */
    Analyze75Header(final Analyze75Header hdr,
                    final boolean compressed) {

        // The superclass copies its fields with the given compressed flag. This part then copies
        // the Analyze 7.5 fields.
        super(hdr, compressed);

        this.orient = hdr.orient;
        this.flipLeftRight = hdr.flipLeftRight;
        this.flipTopBottom = hdr.flipTopBottom;

        // The arrays are copied element by element into this object's own arrays, so later edits
        // to hdr do not show through.
        for (int i = 0; i < originator.length; i++)
            originator[i] = hdr.originator[i];

        for (int i = 0; i < generated.length; i++)
            generated[i] = hdr.generated[i];

        for (int i = 0; i < scannum.length; i++)
            scannum[i] = hdr.scannum[i];

        for (int i = 0; i < patientID.length; i++)
            patientID[i] = hdr.patientID[i];

        for (int i = 0; i < expDate.length; i++)
            expDate[i] = hdr.expDate[i];

        for (int i = 0; i < expTime.length; i++)
            expTime[i] = hdr.expTime[i];

        for (int i = 0; i < histUn0.length; i++)
            histUn0[i] = hdr.histUn0[i];

        this.views = hdr.views;
        this.volsAdded = hdr.volsAdded;
        this.startField = hdr.startField;
        this.fieldSkip = hdr.fieldSkip;
        this.omax = hdr.omax;
        this.omin = hdr.omin;
        this.smax = hdr.smax;
        this.smin = hdr.smin;

    } // end of copy constructor


    //------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------

    /**
     * Returns whether to pop up an error message about images with flipped pixel width.
     *
     * @return <code>true</code> if a warning should be written for Analyze images for which the pixel width
     * is negative (which indicates a flipped image), <code>false</code> otherwise.
     */
    public static boolean getPreferredWarnNegativePixelWidth() {
        // A system property overrides the stored preference only when it is "true" or "false",
        // ignoring case. Any other value falls through to the stored preference, then to the
        // default.
        final String propVal = System.getProperty(Analyze75Header.WARN_NEGATIVE_PIXEL_WIDTH_PROPERTY_KEY);
        if (propVal != null) {
            if (propVal.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            else if (propVal.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;
        }
        // All preferences of this class share one user node, so a saved value applies to later
        // runs for the same user.
        return Preferences.userRoot()
                          .node("/com/velsavia/multisliceimage/Analyze")
                          .getBoolean(Analyze75Header.WARN_NEGATIVE_PIXEL_WIDTH_PREFERENCE_NAME, Analyze75Header.DEFAULT_WARN_NEGATIVE_PIXEL_SIZE);
    } // end of getPreferredWarnNegativePixelWidth()


    //------------------------------------------------------------------------

    /**
     * Returns whether to pop up an error message about images with flipped pixel height.
     *
     * @return <code>true</code> if a warning should be written for Analyze images for which the pixel height is
     * negative (which indicates a flipped image), <code>false</code> otherwise.
     */
    public static boolean getPreferredWarnNegativePixelHeight() {
        final String propVal = System.getProperty(Analyze75Header.WARN_NEGATIVE_PIXEL_HEIGHT_PROPERTY_KEY);
        if (propVal != null) {
            if (propVal.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            else if (propVal.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;
        }
        return Preferences.userRoot()
                          .node("/com/velsavia/multisliceimage/Analyze")
                          .getBoolean(Analyze75Header.WARN_NEGATIVE_PIXEL_HEIGHT_PREFERENCE_NAME, Analyze75Header.DEFAULT_WARN_NEGATIVE_PIXEL_SIZE);
    } // end of getPreferredWarnNegativePixelHeight()


    //------------------------------------------------------------------------

    /**
     * Stores whether to show a warning when an Analyze image with a flipped X (pixel width) axis is read.
     *
     * @param warn <code>true</code> if we should show a warning, <code>false</code> otherwise.
     */
    public static void savePreferredWarnNegativePixelWidth(final boolean warn) {
        // This persists per user and is read by correctFlips() for every later header.
        Preferences.userRoot()
                   .node("/com/velsavia/multisliceimage/Analyze")
                   .putBoolean(Analyze75Header.WARN_NEGATIVE_PIXEL_WIDTH_PREFERENCE_NAME, warn);
    } // end of savePreferredWarnNegativePixelWidth()


    //------------------------------------------------------------------------

    /**
     * Stores whether to show a warning when an Analyze image with a flipped Y (pixel height) axis is read.
     *
     * @param warn <code>true</code> if we should show a warning, <code>false</code> otherwise.
     */
    public static void savePreferredWarnNegativePixelHeight(final boolean warn) {
        Preferences.userRoot()
                   .node("/com/velsavia/multisliceimage/Analyze")
                   .putBoolean(Analyze75Header.WARN_NEGATIVE_PIXEL_HEIGHT_PREFERENCE_NAME, warn);
    } // end of savePreferredWarnNegativePixelHeight()


    //------------------------------------------------------------------------

    /**
     * Returns the preferred setting for whether non-flipped orientations should be flipped.
     *
     * @return true if non-flipped images are flipped, false otherwise.
     */
    public static boolean getPreferredFlipNonFlipped() {
        final String propVal = System.getProperty(Analyze75Header.FLIP_NON_FLIPPED_PROPERTY_KEY);
        if (propVal != null) {
            if (propVal.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            else if (propVal.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;
        }
        return Preferences.userRoot()
                          .node("/com/velsavia/multisliceimage/Analyze")
                          .getBoolean(Analyze75Header.FLIP_NON_FLIPPED_PREFERENCE_NAME, Analyze75Header.DEFAULT_FLIP_NON_FLIPPED);
    } // end of getPreferredFlipNonFlipped()


    //------------------------------------------------------------------------

    /**
     * Sets the preferred setting for whether non-flipped orientations should be flipped.
     *
     * @param value true if non-flipped images are flipped, false otherwise.
     */
    public static void savePreferredFlipNonFlipped(final boolean value) {
        Preferences.userRoot()
                   .node("/com/velsavia/multisliceimage/Analyze")
                   .putBoolean(Analyze75Header.FLIP_NON_FLIPPED_PREFERENCE_NAME, value);
    } // end of savePreferredFlipNonFlipped()


    //------------------------------------------------------------------------

    /**
     * Returns the preferred setting for whether flipped orientations should be assumed to be non-flipped.
     *
     * @return true if flipped images are assumed to be anatomically correct, false otherwise.
     */
    public static boolean getPreferredDoNotFlipFlipped() {
        final String propVal = System.getProperty(Analyze75Header.DO_NOT_FLIP_FLIPPED_PROPERTY_KEY);
        if (propVal != null) {
            if (propVal.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            else if (propVal.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;
        }
        return Preferences.userRoot()
                          .node("/com/velsavia/multisliceimage/Analyze")
                          .getBoolean(Analyze75Header.DO_NOT_FLIP_FLIPPED_PREFERENCE_NAME, Analyze75Header.DEFAULT_DO_NOT_FLIP_FLIPPED);
    } // end of getPreferredDoNotFlipFlipped()


    //------------------------------------------------------------------------

    /**
     * Sets the preferred setting for whether flipped orientations should be assumed to be non-flipped.
     *
     * @param value true if flipped images are assumed to be anatomically correct, false otherwise.
     */
    public static void savePreferredDoNotFlipFlipped(final boolean value) {
        Preferences.userRoot()
                   .node("/com/velsavia/multisliceimage/Analyze")
                   .putBoolean(Analyze75Header.DO_NOT_FLIP_FLIPPED_PREFERENCE_NAME, value);
    } // end of savePreferredDoNotFlipFlipped()


    //------------------------------------------------------------------------

    /**
     * Returns the preferred setting for whether non-flipped orientations should be used when creating new Analyze75 images.
     *
     * @return true if non-flipped orientations should be used, false otherwise.
     */
    public static boolean getPreferredCreateNonFlipped() {
        final String propVal = System.getProperty(Analyze75Header.CREATE_NON_FLIPPED_PROPERTY_KEY);
        if (propVal != null) {
            if (propVal.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            else if (propVal.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;
        }
        return Preferences.userRoot()
                          .node("/com/velsavia/multisliceimage/Analyze")
                          .getBoolean(Analyze75Header.CREATE_NON_FLIPPED_PREFERENCE_NAME, Analyze75Header.DEFAULT_CREATE_NON_FLIPPED);
    } // end of getPreferredCreateNonFlipped()


    //------------------------------------------------------------------------

    /**
     * Sets the preferred setting for whether non-flipped orientations should be used when creating new Analyze75 images.
     *
     * @param value true if non-flipped orientations should be used, false otherwise.
     */
    public static void savePreferredCreateNonFlipped(final boolean value) {
        Preferences.userRoot()
                   .node("/com/velsavia/multisliceimage/Analyze")
                   .putBoolean(Analyze75Header.CREATE_NON_FLIPPED_PREFERENCE_NAME, value);
    } // end of savePreferredCreateNonFlipped()


    //------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------

    /**
     * The correctFlips() method applies the flipping preferences to the orientation, checks for illegal negative
     * pixel sizes, and modifies the image pixel sizes.
     * <p>
     * The Analyze Header documentation does not allow negative pixel sizes. However, FSL seems to use these.
     * If the user has requested that we should flip non-flipped images, we do this here.
     */
    private void correctFlips() {
        // An orientation is changed at most once. A non-flipped value can only become flipped and
        // a flipped value can only become non-flipped, so setting both preferences does not make
        // it toggle back.
        if (this.orient == ORIENT_AXIAL || this.orient == ORIENT_CORONAL || this.orient == ORIENT_SAGITTAL) {
            if (Analyze75Header.getPreferredFlipNonFlipped()) {
                switch (this.orient) {
                    case ORIENT_AXIAL:
                        this.orient = ORIENT_AXIAL_FLIPPED;
                        break;
                    case ORIENT_CORONAL:
                        this.orient = ORIENT_CORONAL_FLIPPED;
                        break;
                    case ORIENT_SAGITTAL:
                        this.orient = ORIENT_SAGITTAL_FLIPPED;
                        break;
                } // end of switch
            } // end of if
        } else if (this.orient == ORIENT_AXIAL_FLIPPED || this.orient == ORIENT_CORONAL_FLIPPED || this.orient == ORIENT_SAGITTAL_FLIPPED) {
            if (Analyze75Header.getPreferredDoNotFlipFlipped()) {
                switch (this.orient) {
                    case ORIENT_AXIAL_FLIPPED:
                        this.orient = ORIENT_AXIAL;
                        break;
                    case ORIENT_CORONAL_FLIPPED:
                        this.orient = ORIENT_CORONAL;
                        break;
                    case ORIENT_SAGITTAL_FLIPPED:
                        this.orient = ORIENT_SAGITTAL;
                        break;
                } // end of switch
            } // end of if
        } // end of if

        // A negative pixel width is made positive and remembered in flipLeftRight. The flip
        // happens whether or not the warning is shown; the preference only controls the message.
        if (this.pixdim[1] < 0.0) {
            if (Analyze75Header.getPreferredWarnNegativePixelWidth()) {
                // The dialog is modal and blocks the thread reading the header until dismissed.
                // Without a display, the message goes to standard error instead.
                if (!GraphicsEnvironment.isHeadless()) {
                    final String errorMessage = "<html>This Analyze image has an illegal negative pixel width, which<br>usually indicates that it has been created by FSL software.<br>It will be flipped horizontally.";
                    final JCheckBox doNotShowAgain = new JCheckBox("Do not show this message again");
                    doNotShowAgain.setToolTipText("<html>Select if you do not want this message to be shown again in future");
                    doNotShowAgain.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // A ticked box stores false, so the warning is not shown on later
                            // reads for this user. The value is saved on every toggle, not only
                            // when the dialog closes.
                            Analyze75Header.savePreferredWarnNegativePixelWidth(!doNotShowAgain.isSelected());
                        }
                    });
                    JOptionPane.showMessageDialog(null, new Object[]{errorMessage, doNotShowAgain}, "Negative pixel width!", JOptionPane.WARNING_MESSAGE);
                } else
                    System.err.println("WARNING: negative pixel width encountered; flipping horizontally.");
            } // end of if
            this.pixdim[1] *= -1.0; // we have to flip
            this.flipLeftRight = true;
        } // end of if

        // The same rule for height: -0.9 becomes 0.9 and flipTopBottom is set.
        if (this.pixdim[2] < 0.0) {
            if (Analyze75Header.getPreferredWarnNegativePixelHeight()) {
                if (!GraphicsEnvironment.isHeadless()) {
                    final String errorMessage = "<html>This Analyze image has an illegal negative pixel height, which<br>usually indicates that it has been created by FSL software.<br>It will be flipped vertically.";
                    final JCheckBox doNotShowAgain = new JCheckBox("Do not show this message again");
                    doNotShowAgain.setToolTipText("<html>Select if you do not want this message to be shown again in future");
                    doNotShowAgain.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            Analyze75Header.savePreferredWarnNegativePixelHeight(!doNotShowAgain.isSelected());
                        }
                    });
                    JOptionPane.showMessageDialog(null, new Object[]{errorMessage, doNotShowAgain}, "Negative pixel height!", JOptionPane.WARNING_MESSAGE);
                } else
                    System.err.println("WARNING: negative pixel height encountered; flipping vertically.");
            } // end of if
            this.pixdim[2] *= -1.0; // we have to flip
            this.flipTopBottom = true;
        } // end of if
    } // end of correctFlips method


    //------------------------------------------------------------------------
    // Package methods
    //------------------------------------------------------------------------

    /**
     * Writes the header part of the image file to the file with the given name,
     * using the File class for analysing the file.
     *
     * @param fileName the file name to which to write the data.
     * @return the name of the header file written.
     * @throws IOException if there are permissions problems etc. with the file.
     */
    @Override
    String write(final String fileName)
            throws IOException {

        // The extension follows the compressed flag, not the name passed in. "x.hdr" becomes
        // "x.hdr.gz" when compressed and "x.hdr.gz" becomes "x.hdr" when not. The name actually
        // written is returned so callers can find the file.
        String filename = null;
        if (this.isCompressed())
            filename = ANZImage.stripExtension(fileName) + ".hdr.gz";
        else
            filename = ANZImage.stripExtension(fileName) + ".hdr";

        final File f = new File(filename);
        // write(File) decides from the compressed flag whether to gzip.
        this.write(f);

        return filename;

    } // end of write(String) method


    //------------------------------------------------------------------------

    /**
     * Writes the header part of the image file, using a File object to determine if
     * the file it represents is compressed or not.
     *
     * @param f the File to write to. This also contains the name of the file.
     * @throws IOException if there are permissions problems etc. with the file.
     */
    void write(final File f)
            throws IOException {

        // check that the filename is valid.
        try {
            // This is called only so that an unusable path is reported as "invalid name" before
            // the file is created.
            f.getCanonicalPath();
        } catch (final IOException e) {
            throw new IOException("invalid name: " + e.getMessage());
        }

        // The GZIP stream is declared inside the FileOutputStream block, so it is closed first and
        // its trailer is written before the file stream is closed.
        try (OutputStream os = new FileOutputStream(f)) {
            if (this.isCompressed()) {
                try (GZIPOutputStream osgz = new GZIPOutputStream(os)) {
                    this.write(osgz);
                }
            } else {
                this.write(os);
            }
        }

        try {
            // Attempt assuming Posix FS -> set the file permissions
            Files.setPosixFilePermissions(f.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
        } catch (final Exception e) {
            // can't do much about it
        }

    } // end of write(File) method


    //------------------------------------------------------------------------

    /**
     * Writes the header part of the image file.
     * No checks are made to see if this is valid.
     * Does <b>not</b> close the stream passed to it (so remember to do this).
     *
     * @param stream the stream to which to write the data.
     * @throws IOException if there are I/O problems.
     */
    @Override
    void write(final OutputStream stream)
            throws IOException {

        // The superclass fields come first. This order, and the field order below, must mirror the
        // reading constructors byte for byte.
        super.write(stream);

        // write(int) stores only the low 8 bits, so orient takes one byte.
        stream.write(this.orient);
        stream.write(this.originator, 0, this.originator.length);
        stream.write(this.generated, 0, this.generated.length);
        stream.write(this.scannum, 0, this.scannum.length);
        stream.write(this.patientID, 0, this.patientID.length);
        stream.write(this.expDate, 0, this.expDate.length);
        stream.write(this.expTime, 0, this.expTime.length);
        stream.write(this.histUn0, 0, this.histUn0.length);
        Output.Integer(this.views, stream, this.byteOrder);
        Output.Integer(this.volsAdded, stream, this.byteOrder);
        Output.Integer(this.startField, stream, this.byteOrder);
        Output.Integer(this.fieldSkip, stream, this.byteOrder);
        Output.Integer(this.omax, stream, this.byteOrder);
        Output.Integer(this.omin, stream, this.byteOrder);
        Output.Integer(this.smax, stream, this.byteOrder);
        Output.Integer(this.smin, stream, this.byteOrder);
    } // end of write(OutputStream) method


    //------------------------------------------------------------------------

    /**
     * Writes the header to a RandomAccessFile.
     * No checks are made to see if this is valid.
     * Places the file pointer after the header.
     * Does <b>not</b> close the file passed to it.
     *
     * @param file the (opened) RandomAccessFile to which to write the data.
     * @throws IOException if there are I/O problems.
     */
    @Override
    void write(final RandomAccessFile file)
            throws IOException {

        // Same layout as write(OutputStream). The pointer is left just after the last integer.
        super.write(file);

        // write(int) keeps only the low byte, as in the stream version.
        file.write(this.orient);
        file.write(this.originator, 0, this.originator.length);
        file.write(this.generated, 0, this.generated.length);
        file.write(this.scannum, 0, this.scannum.length);
        file.write(this.patientID, 0, this.patientID.length);
        file.write(this.expDate, 0, this.expDate.length);
        file.write(this.expTime, 0, this.expTime.length);
        file.write(this.histUn0, 0, this.histUn0.length);
        Output.Integer(this.views, file, this.byteOrder);
        Output.Integer(this.volsAdded, file, this.byteOrder);
        Output.Integer(this.startField, file, this.byteOrder);
        Output.Integer(this.fieldSkip, file, this.byteOrder);
        Output.Integer(this.omax, file, this.byteOrder);
        Output.Integer(this.omin, file, this.byteOrder);
        Output.Integer(this.smax, file, this.byteOrder);
        Output.Integer(this.smin, file, this.byteOrder);

    } // end of write(RandomAccessFile) method


    //------------------------------------------------------------------------

    /**
     * Closes any open RandomAccessFile, being careful to write the image header first if necessary.
     */
    @Override
    void close() {
        // The header is written back to offset 0 on close, so field changes made while the file
        // was open in "rw" mode reach disk. raf is non-null only for headers created here or
        // opened writable, because a read-mode open nulls it at once.
        if (this.raf != null) {
            try {
                this.raf.seek(0);
                // The stream wraps this file's own descriptor so that write(OutputStream) can be
                // reused. Because the pointer was just set to 0, the header lands at the start of
                // the file.
                try (FileOutputStream os = new FileOutputStream(this.raf.getFD())) {
                    this.write(os);
                    // Truncating to sizeOfHdr drops anything left past the header. For example, a
                    // 500-byte file with a sizeOfHdr of 348 loses its last 152 bytes.
                    this.raf.setLength(this.sizeOfHdr);
                }
            } catch (final IOException e) {
                // Write errors are reported only when debugging is on. The file is still synced
                // and closed in the finally block.
                if (ANZDebug.isOn())
                    System.err.println("ANZDebug: while attempting to close Analyze75Header file: " + e.getMessage());
            } finally {
                try {
                    this.raf.getFD()
                            .sync();
                    this.raf.close();
                } catch (final IOException e2) {
                    // nothing intelligent to do
                }
                // Nulling raf here makes a second call to close() do nothing.
                this.raf = null;
            } // end of finally
        } // end of if

    } // end of close() method


    //------------------------------------------------------------------------

    /**
     * Returns the offset to the start of the voxel data from the start of
     * the file (if no .hdr file), or from the start of the associated .img
     * file (if the .hdr is separate).
     *
     * @return offset in bytes, from start of file to the start of the voxel data.
     */
    @Override
    int getVoxOffset() {
        // A missing or negative offset is treated as 0, so -352 gives 0. The Long is narrowed to
        // int when returned.
        if (this.voxOffset == null) // this has not been set up yet...
            this.voxOffset = Long.valueOf(0L);
        if (this.voxOffset < 0L)
            this.voxOffset = Long.valueOf(0L);
        return this.voxOffset.intValue();
    } // end of getVoxOffset() method


    //------------------------------------------------------------------------

    /**
     * Returns the orientation of the image.
     *
     * @return A byte that can be compared with the <code>ORIENT_</code> constants.
     *
     */
    byte getOrient() {
        return this.orient;
    } // end of getOrient() method


    //------------------------------------------------------------------------

    /**
     * Sets the orientation of the image.
     *
     * @param orient One of the <code>ORIENT_</code> constants, from <code>{@link #ORIENT_AXIAL}</code> to
     *               <code>{@link #ORIENT_SAGITTAL_FLIPPED}</code>.
     * @throws IllegalArgumentException For values other than this.
     */
    void setOrient(final byte orient) {
        // The accepted range is 0 to 5, the six ORIENT_ constants.
        if (orient >= ORIENT_AXIAL && orient <= ORIENT_SAGITTAL_FLIPPED) {
            this.orient = orient;
        } else
            throw new IllegalArgumentException("invalid orienation (" + orient + ")");
    } // end of setOrient(byte) method


    //------------------------------------------------------------------------

    /**
     * Gets the position of the upper left hand corner of the image.
     *
     * @return The coordinates of the upper left hand corner of the image
     * relative to the patient. Returns <code>null</code> if this
     * information is not available in the image header.
     */
    @Override
    Point3f getImagePositionPatient() {
        // The position centres the volume on the origin. For example, nx = 256 with pixdim[1] =
        // 1.0 gives xFirst = (128 - 0.5) * 1.0 = 127.5, so the first column lies at -127.5 for
        // axial.
        final float nx = this.getNCols();
        final float ny = this.getNRows();
        final float nz = this.getNSlices();
        // With dim[0] at 0 or below, no dimensions are defined and no position is given.
        if (this.dim[0] > 0) {
            float xFirst = (float) ((nx / 2d - 0.5) * this.pixdim[1]);
            // The flip flags set by correctFlips() undo the sign removed from pixdim, so a
            // negative stored pixel size still moves the first voxel to the other side.
            if (this.flipLeftRight)
                xFirst *= -1.0f;
            float yFirst = (float) ((ny / 2d - 0.5) * this.pixdim[2]);
            if (this.flipTopBottom)
                yFirst *= -1.0f;
            float zFirst = (float) ((nz / 2f - 0.5f) * this.pixdim[3]);
            // Each case maps the in-plane and slice offsets onto patient axes. The flipped
            // variants differ from the unflipped ones only in the sign of the axis taken from the
            // row offset.
            switch (this.orient) {
                case ORIENT_AXIAL:
                    return new Point3f(-xFirst, yFirst, -zFirst);
                case ORIENT_CORONAL:
                    //noinspection SuspiciousNameCombination
                    return new Point3f(-xFirst, zFirst, -yFirst);
                case ORIENT_SAGITTAL:
                    //noinspection SuspiciousNameCombination
                    return new Point3f(-zFirst, xFirst, -yFirst);
                case ORIENT_AXIAL_FLIPPED:
                    return new Point3f(-xFirst, -yFirst, -zFirst);
                case ORIENT_CORONAL_FLIPPED:
                    //noinspection SuspiciousNameCombination
                    return new Point3f(-xFirst, zFirst, yFirst);
                case ORIENT_SAGITTAL_FLIPPED:
                    //noinspection SuspiciousNameCombination
                    return new Point3f(-zFirst, xFirst, yFirst);
                default:
                    return null;
            }

        } else
            return null;
    } // end of getImagePositionPatient()


    //------------------------------------------------------------------------

    /**
     * Gets the direction cosines of the image axes relative to the patient.
     *
     * @return Array of 3 vectors. The first is the direction cosines of the first row,
     * the second the direction cosines of the first column.
     * Returns <code>null</code> if this information is not available in the image header.
     */
    @Override
    Vector3f[] getImageOrientationPatient() {

        // The vectors here are the inverse of the choices made in
        // setImageOrientationPositionPatient(). For example, AXIAL gives a column vector of
        // (0,-1,0), whose negative dot product with the A/P axis selects AXIAL again.
        Vector3f[] iop = null;
        switch (this.orient) {
            case ORIENT_AXIAL:
                iop = new Vector3f[]{new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, -1.0f, 0.0f), new Vector3f(0.0f, 0.0f, 1.0f)};
                break;
            case ORIENT_CORONAL:
                iop = new Vector3f[]{new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 0.0f, 1.0f), new Vector3f(0.0f, -1.0f, 0.0f)};
                break;
            case ORIENT_SAGITTAL:
                iop = new Vector3f[]{new Vector3f(0.0f, -1.0f, 0.0f), new Vector3f(0.0f, 0.0f, 1.0f), new Vector3f(1.0f, 0.0f, 0.0f)};
                break;
            case ORIENT_AXIAL_FLIPPED:
                iop = new Vector3f[]{new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 1.0f, 0.0f), new Vector3f(0.0f, 0.0f, 1.0f)};
                break;
            case ORIENT_CORONAL_FLIPPED:
                iop = new Vector3f[]{new Vector3f(1.0f, 0.0f, 0.0f), new Vector3f(0.0f, 0.0f, -1.0f), new Vector3f(0.0f, -1.0f, 0.0f)};
                break;
            case ORIENT_SAGITTAL_FLIPPED:
                iop = new Vector3f[]{new Vector3f(0.0f, -1.0f, 0.0f), new Vector3f(0.0f, 0.0f, -1.0f), new Vector3f(1.0f, 0.0f, 0.0f)};
                break;
        } // end of switch

        // These flips match the sign changes in getImagePositionPatient(). Row cosines follow the
        // X pixel size and column cosines follow the Y pixel size.
        if (this.flipLeftRight)
            iop[0].scale(-1.0f);

        if (this.flipTopBottom)
            iop[1].scale(-1.0f);

        return iop;
    } // end of getImageOrientationPatient()


    //------------------------------------------------------------------------

    /**
     * Sets the direction cosines of the first row and first column
     * of the image relative to the patient, plus the position of the
     * first image voxel.
     *
     * @param iop      Array of 2 or 3 vectors. The first is the direction cosines of the first row,
     *                 the second the direction cosines of the first column.
     * @param position Position of the first image voxel.
     * @param force    If <code>true</code> then set orientation regardless of flipping setting.
     */
    @Override
    public void setImageOrientationPositionPatient(final Vector3f[] iop,
                                                   final Point3f position,
                                                   final boolean force) {
        // A null array leaves the orientation and flip flags unchanged.
        if (iop == null)
            return;

        if (iop.length < 2 || iop.length > 3)
            throw new IndexOutOfBoundsException("invalid length of array for direction cosines");

        Vector3f rowCosines = iop[0]; // "i"
        Vector3f colCosines = iop[1]; // "j"
        Vector3f lrAxis = new Vector3f(1.0f, 0.0f, 0.0f);
        Vector3f apAxis = new Vector3f(0.0f, 1.0f, 0.0f);
        Vector3f fhAxis = new Vector3f(0.0f, 0.0f, 1.0f);
        // Only the dominant axis of each vector matters. If the row's x and y components are equal
        // in size, the sagittal branch is taken.
        if (Math.abs(rowCosines.dot(lrAxis)) > Math.abs(rowCosines.dot(apAxis))) { // dominant axis is x (left/right)
            // If the column's y and z components are equal in size, the coronal branch is taken.
            if (Math.abs(colCosines.dot(apAxis)) > Math.abs(colCosines.dot(fhAxis))) { // dominant axis is y (anterior/posterior)
                // The sign of the column's dominant component picks unflipped or flipped. The
                // create-non-flipped preference forces unflipped unless force is true.
                if ((colCosines.dot(apAxis) < 0.0f) || (Analyze75Header.getPreferredCreateNonFlipped() && !force))
                    this.setOrient(ORIENT_AXIAL);
                else
                    this.setOrient(ORIENT_AXIAL_FLIPPED);
            } else { // dominant axis is z (head to foot)
                if ((colCosines.dot(fhAxis) > 0.0f) || (Analyze75Header.getPreferredCreateNonFlipped() && !force))
                    this.setOrient(ORIENT_CORONAL);
                else
                    this.setOrient(ORIENT_CORONAL_FLIPPED);
            }
        } else { // dominant axis is y (anterior/posterior) or z (head to foot)
            if ((colCosines.dot(fhAxis) > 0.0f) || (Analyze75Header.getPreferredCreateNonFlipped() && !force))
                this.setOrient(ORIENT_SAGITTAL);
            else
                this.setOrient(ORIENT_SAGITTAL_FLIPPED);
        }

        // The orientation byte now carries the full direction, so any flip detected from negative
        // pixel sizes no longer applies.
        this.flipLeftRight = false;
        this.flipTopBottom = false;
    } // end of setImageOrientationPositionPatient()


    //------------------------------------------------------------------------

    /**
     * Returns the patient ID string.
     *
     * @return the patient ID string, or <code>null</code> if it is not set.
     */
    public String getPatientID() {
        // A zero first byte means the field is unset. Otherwise the bytes up to the first zero are
        // decoded as UTF-8, as setPatientID() encodes them.
        if (this.patientID[0] != 0) {
            int len = 0;
            while (len < this.patientID.length && this.patientID[len] != 0)
                len++;
            return new String(this.patientID, 0, len, StandardCharsets.UTF_8);
        } else
            return null;
    } // end of getPatientID() method


    //------------------------------------------------------------------------

    /**
     * Sets the patient ID string.
     *
     * @param ID the patient ID string.
     */
    public void setPatientID(String ID) {

        // Truncating to 10 characters does not bound the byte count. Non-ASCII characters take
        // several UTF-8 bytes, and the copy below stops at 10 bytes. ID must not be null.
        if (ID.length() > PATIENT_ID_LEN)
            ID = ID.substring(0, PATIENT_ID_LEN);
        int i = 0;
        byte[] bytes;
        try {
            bytes = ID.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            bytes = ID.getBytes();
        }
        for (; i < bytes.length && i < this.patientID.length; i++)
            this.patientID[i] = bytes[i];
        // Zero padding clears any tail left by a longer earlier ID.
        for (; i < this.patientID.length; i++)
            this.patientID[i] = 0;
    } // end of setPatientID() method


    //------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------

    /**
     * Returns the native ANALYZE-7.5 header part of the image file.
     *
     * @return the native header.
     */
    @Override
    String getNativeHeader() {
        return this.toString();
    } // end of getNativeHeader() method


    //------------------------------------------------------------------------

    /**
     * Returns a String representation of the header.
     *
     * @return a String representation of the header.
     */
    @Override
    public String toString() {
        return this.toString(false);
    } // end of toString() method


    //------------------------------------------------------------------------

    /**
     * Returns a String representation of the header, optionally
     * using HTML line breaks.
     *
     * @param htmlFormat <code>true</code> if html format is required.
     * @return a String representation of the header.
     */
    @Override
    public String toString(final boolean htmlFormat) {
        String newLine = NEW_LINE;
        if (htmlFormat) {
            newLine = "<br>" + NEW_LINE;
        }
        String string = super.toString(htmlFormat);
        final StringBuilder sBuf = new StringBuilder();
        int i = 0;
        // The text stops at the first zero byte or the array end, with each byte taken as one
        // char.
        while (i < this.dataTypeString.length && this.dataTypeString[i] != (byte) 0x000000)
            sBuf.append((char) this.dataTypeString[i++]);
        string += ("Stored data type string is \"" + sBuf.toString() + "\"" + newLine);
        sBuf.setLength(0);
        i = 0;
        while (i < this.dbName.length && this.dbName[i] != (byte) 0x000000)
            sBuf.append((char) this.dbName[i++]);
        string += ("Database name is \"" + sBuf.toString() + "\"" + newLine);
        string += ("Extents=" + this.extents + newLine);
        string += ("Session error=" + this.sessionError + newLine);
        // regular is a single byte shown as a one-character string.
        string += ("Regular=" + new String(new byte[]{this.regular}) + newLine);
        string += ("Minimum calibrated=" + this.calMin + newLine);
        string += ("Maximum calibrated=" + this.calMax + newLine);
        string += "Orientation=";
        // An orient outside 0 to 5 leaves nothing after "Orientation=".
        switch (this.orient) {
            case ORIENT_AXIAL:
                string += "axial";
                break;
            case ORIENT_CORONAL:
                string += "coronal";
                break;
            case ORIENT_SAGITTAL:
                string += "sagittal";
                break;
            case ORIENT_AXIAL_FLIPPED:
                string += "axial (flipped)";
                break;
            case ORIENT_CORONAL_FLIPPED:
                string += "coronal (flipped)";
                break;
            case ORIENT_SAGITTAL_FLIPPED:
                string += "sagittal (flipped)";
                break;
        }
        string += newLine;
        string += ("Views=" + this.views + newLine);
        string += ("Volumes added=" + this.volsAdded + newLine);
        string += ("Start field=" + this.startField + newLine);
        string += ("Field skip=" + this.fieldSkip + newLine);
        string += ("OMax=" + this.omax + newLine);
        string += ("OMin=" + this.omin + newLine);
        string += ("SMax=" + this.smax + newLine);
        string += ("SMin=" + this.smin + newLine);

        return string;
    } // end of toString() method


    //------------------------------------------------------------------------

    /**
     * Returns a <i>deep copy</i> clone of this object.
     *
     * @return a deep-copy clone of this object.
     */
    @Override
    public Analyze75Header clone() {
        // super.clone() copies the array references, so each byte array is cloned here to keep the
        // copy's fields independent of this header.
        final Analyze75Header copy = (Analyze75Header) super.clone();
        copy.originator = this.originator.clone();
        copy.generated = this.generated.clone();
        copy.scannum = this.scannum.clone();
        copy.patientID = this.patientID.clone();
        copy.expDate = this.expDate.clone();
        copy.expTime = this.expTime.clone();
        copy.histUn0 = this.histUn0.clone();
        return copy;
    } // end of clone()


    //------------------------------------------------------------------------

    /**
     * Rethrows the given throwable unchanged, even if it is a checked exception.
     *
     * @param thrown the throwable to rethrow.
     * @return never returns normally.
     * @throws T always.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast happens at run time and any Throwable,
        // checked or not, leaves unchanged. The RuntimeException return type lets callers write
        // "throw sneakyThrow(e)", which tells the compiler that control ends there.
        throw (T) thrown;
    } // end of sneakyThrow()

} // end of Analyze75Header class

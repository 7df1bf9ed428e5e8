package com.velsavia.apps.rawconvert;

import com.velsavia.apps.convert.Converter;
import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.awt.Dimension;
import java.io.File;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The command-line interface to raw data conversion.
 * This is the class containing the <code>main()</code> method.
 */
public class RawConverter
{
    /** The program name. */
    public static final String PROGRAM_NAME = "RawConverter";

    /** The product name used by the licensing system. */
    private static final String LICENSE_PRODUCT = "JimTools";

    /** A separator for sub-parts of an option. */
    private static final String SEPARATOR = ":";

    /** -g option */
    private static final Option BIG_ENDIAN_OPTION =
        OptionBuilder.hasArg(false)
            .withDescription("Sets the input data to biG-endian byte order " +
                "(default: " + RawConverterWorker.NATIVE_BYTE_ORDER + ").")
            .withLongOpt("big-endian")
            .create( "g" );

    /** -t option */
    public static final Option TITLE_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets the title of the output image to <title>.")
            .withLongOpt("title")
            .withArgName("title")
            .withType("")
            .create( "t" );

    /** -f option */
    private static final Option OFFSET_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets an offset in bytes from the start of an input file to the " +
                "beginning of the image data (default: 0).")
            .withLongOpt("offset")
            .withArgName("integer")
            .withType(0)
            .create( "f" );

    /** -s option */
    private static final Option SLICE_SKIP_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets an offset in bytes from the end of one slice of data " +
                "to the next slice (if an input file contains more than one slice) " +
                "(default: 0).")
            .withLongOpt("slice-skip")
            .withArgName("integer")
            .withType(0)
            .create( "s" );

    /** -M option */
    private static final Option MATRIX_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets the number of pixels in the horizontal and vertical directions" +
                " of the image raster (default: 256" + SEPARATOR + "256).")
            .withLongOpt("matrix")
            .withArgName("ncols" + SEPARATOR + "nrows")
            .withType("")
            .create( "M" );

    /** -Z option */
    public static final Option PIXEL_SIZE_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets the pixel siZes (in mm) in the horizontal and vertical directions.")
            .withLongOpt("size")
            .withArgName("width" + SEPARATOR + "height")
            .withType("")
            .create( "Z" );

    /** -F option */
    public static final Option FOV_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets the field-of-view (in mm) in the horizontal and vertical directions.")
            .withLongOpt("fov")
            .withArgName("width" + SEPARATOR + "height")
            .withType("")
            .create( "F" );

    /** -T option */
    public static final Option THICKNESS_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets the slice thickness (in mm) or " +
                "inter-slice spacing (default: 1.0).")
            .withLongOpt("thickness")
            .withArgName("number")
            .withType(0.0f)
            .create( "T" );

    /** -I option */
    private static final Option INPUT_TYPE_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets the Input data type (default: " + RawConverterWorker.DEFAULT_PIXEL_FORMAT.name() + "). " +
                "One of: " + describeInputTypes() + ".")
            .withLongOpt("input-type")
            .withArgName("type")
            .withType("")
            .create( "I" );

    /** -O option */
    private static final Option OUTPUT_TYPE_OPTION =
        OptionBuilder.hasArg(true)
            .withDescription("Sets the Output data type (default: from i/p data). " +
                "One of: " + describeOutputTypes() + ".")
            .withLongOpt("ouput-type")
            .withArgName("type")
            .withType("")
            .create( "O" );

    /** -c option */
    private static final Option CLIP_OPTION =
        OptionBuilder.hasArg(false)
            .withDescription("Clips the input data if necessary when coercing to the output data type.")
            .withLongOpt("clip")
            .create( "c" );

    /** The output image type option, copied from the Converter. */
    private static final Option OUTPUT_CONVERTER_OPTION = (Option)Converter.outputTypeOption.clone();

    /** -x option */
    private static final Option FLIP_X_OPTION =
        OptionBuilder.hasArg(false)
            .withDescription("Flips the slices about the x-axis (flip vertically).")
            .withLongOpt("flip-x")
            .create( "x" );

    /** -y option */
    private static final Option FLIP_Y_OPTION =
        OptionBuilder.hasArg(false)
            .withDescription("Flips the slices about the y-axis (flip horizontally).")
            .withLongOpt("flip-y")
            .create( "y" );

    /** -z option */
    private static final Option FLIP_Z_OPTION =
        OptionBuilder.hasArg(false)
            .withDescription("Flips the image about the z-axis (reverse the slice order).")
            .withLongOpt("flip-z")
            .create( "z" );

    private static final Options OPTIONS = new Options();
    private static final OptionGroup SIZE_OPTION_GROUP = new OptionGroup();

    // create the Options
    static
    {
        OPTIONS.addOption(CommonOptions.HELP);
        OPTIONS.addOption(CommonOptions.VERSION);
        OPTIONS.addOption(CommonOptions.VERBOSE);
        OPTIONS.addOption(CommonOptions.OUTPUT_IMAGE_REQUIRED);
        OPTIONS.addOption(BIG_ENDIAN_OPTION);
        OPTIONS.addOption(TITLE_OPTION);
        OPTIONS.addOption(OFFSET_OPTION);
        OPTIONS.addOption(SLICE_SKIP_OPTION);
        OPTIONS.addOption(MATRIX_OPTION);
        OPTIONS.addOption(PIXEL_SIZE_OPTION);
        OPTIONS.addOption(FOV_OPTION);
        OPTIONS.addOption(THICKNESS_OPTION);
        OPTIONS.addOption(INPUT_TYPE_OPTION);
        OPTIONS.addOption(OUTPUT_TYPE_OPTION);
        OPTIONS.addOption(CLIP_OPTION);
        // A clone of the Converter option is registered, so this option set does not share that
        // Option object with Converter.
        OPTIONS.addOption(OUTPUT_CONVERTER_OPTION);
        OPTIONS.addOption(FLIP_X_OPTION);
        OPTIONS.addOption(FLIP_Y_OPTION);
        OPTIONS.addOption(FLIP_Z_OPTION);
        OPTIONS.addOption(DCMImage.MODALITY_OPTION);
        OPTIONS.addOption(DCMImage.BODY_PART_OPTION);
        OPTIONS.addOption(DCMImage.LATERALITY_OPTION);
        OPTIONS.addOption(DCMImage.PAT_NAME_OPTION);
        OPTIONS.addOption(DCMImage.PAT_ID_OPTION);
        OPTIONS.addOption(DCMImage.PAT_POSITION_OPTION);
        OPTIONS.addOption(DCMImage.PAT_DOB_OPTION);
        OPTIONS.addOption(DCMImage.STUDY_ID_OPTION);
        OPTIONS.addOption(DCMImage.SERIES_NUMBER_OPTION);
        OPTIONS.addOption(DCMImage.SCAN_PLANE_OPTION);
    }

    // create the option groups
    static
    {
        // Static initialisers run in textual order, so OPTIONS already holds both size options
        // before the group is registered with it.
        SIZE_OPTION_GROUP.addOption(PIXEL_SIZE_OPTION);
        SIZE_OPTION_GROUP.addOption(FOV_OPTION);
        // Registering the group makes the command-line parser reject -F and -Z given together with
        // a commons-cli ParseException. That exception is reported by the catch at the end of
        // parseCommandLine.
        OPTIONS.addOptionGroup(SIZE_OPTION_GROUP);
    }

    /** the pixel order in the i/p file. */
    private ByteOrder byteOrder = RawConverterWorker.NATIVE_BYTE_ORDER;

    /** the filename of the o/p image to create. */
    private String outputName = null;

    /** the title of the o/p image. */
    private String title = "Created by RawConverter";

    /** initial offset to the data. */
    private int offset = 0;

    /** inter-slice offset to the data. */
    private int sliceSkip = 0;

    /** number of pixels in the horizontal and vertical directions of the o/p image. */
    private Dimension matrixSize = new Dimension(256, 256);

    /** thickness of each slice in mm. */
    private float sliceThickness = 1.0f;

    /** the field-of-view in the horizontal and vertical directions of the o/p image in mm. */
    private float[] fieldOfView = null;

    /** the pixel width and pixel height in mm. */
    private float[] pixelSizes = null;

    /** data format of the pixels in the i/p file. */
    private InputDataType inputType = RawConverterWorker.DEFAULT_PIXEL_FORMAT;

    /** data type of the o/p image. */
    private OutputDataType outputType = null; // depends on input type

    /** flip the slices about the x-axis. */
    private boolean flipX = false;

    /** flip the slices about the y-axis. */
    private boolean flipY = false;

    /** reverse the slice order. */
    private boolean flipZ = false;

    /** whether to clip the data when coercing it into the appropriate output range. */
    private boolean clip = false;

    /** display information. */
    private boolean verbose = false;

    /** The DICOM modality to create. */
    private Modality modality = null;

    /** The DICOM body part. */
    private BodyPart bodyPart = null;

    /** The DICOM laterality. */
    private Laterality laterality = null;

    /** The DICOM patient's name. */
    private String patientName = null;

    /** The DICOM patient ID. */
    private String patientId = null;

    /** The DICOM patient position. */
    private PatientPosition patientPosition = null;

    /** The DICOM patient birth date. */
    private Date patientBirthDate = null;

    /** The DICOM study ID. */
    private String studyId = null;

    /** The DICOM series number. */
    private Integer seriesNumber = null;

    /** The most-like plane. */
    private MostLikePlane scanPlane = null;

    /** the names of the i/p files. */
    private File[] inputFiles = null;

    /** the class to use for an output converter. */
    private Class<? extends WritableImage> outputConverterClass = Converter.defaultOutputImageClass();

    /**
     * Entry point for the Conversion program.
     */
    public static void main(String[] arguments)
    {
        // All the work, parsing and conversion included, happens in the constructor. Every path
        // through it ends the process with System.exit, and the created object is never used.
        new RawConverter(arguments);
    }

    /**
     * Constructor, called by the static {@link #main} method.
     */
    private RawConverter(String[] arguments)
    {
        // try to get a license
        Platform.initialise();
        // Without a license the program exits with NO_LICENSE before any option is parsed, so even
        // -h and the GUI need one.
        License license = License.getLicense(LICENSE_PRODUCT, Build.getMajorVersion());
        if (license == null)
            System.exit(ExitStatus.NO_LICENSE.getStatus());

        Platform.registerProgram(PROGRAM_NAME, license);

        // check we don't have duplicate options
        CommonOptions.checkForDuplicateOptions(OPTIONS);

        // run the GUI unless running from the command line
        if (Platform.isCommandLine() == false)
        {
            // run the GUI application
            File preferredStartupDirectory = Util.getPreferredStartupDirectory();
            if (preferredStartupDirectory != null && preferredStartupDirectory.exists() &&
                preferredStartupDirectory.isDirectory())
            {
                // The preferred directory is applied only when it is non-null, exists and is a
                // directory. Otherwise user.dir is left as the JVM set it.
                System.setProperty("user.dir", preferredStartupDirectory.getPath());
            }

            RawConverterFrame rawConverterFrame = new RawConverterFrame();
            rawConverterFrame.setVisible(true);
            // The constructor blocks here, polling every 100 ms, until the frame sets quitMe. It
            // then falls through to the final System.exit, which ends the JVM and the GUI with it.
            // An interrupt while sleeping exits at once with INVALID_ARGUMENT status.
            while (!rawConverterFrame.quitMe)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: interrupted - exiting.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
        }
        else
        {
            // we are running from the command line
            this.parseCommandLine(arguments);

            // check that we may need clipping
            if (this.inputType.compareRange(this.outputType) < 0)
            {
                // A negative compareRange means the output type may not hold every input value.
                // The warning is printed whether or not -c was given, and the conversion still
                // goes ahead.
                System.err.println(PROGRAM_NAME + ": WARNING: clipping of the input data may be necessary when converting to " + this.outputType + ".");
                System.err.println(PROGRAM_NAME + ": WARNING: enable clipping with option -c.");
            } // end of warning about potential clipping

            // create the conversion worker
            RawConverterWorker worker = null;
            try
            {
                // Argument errors and cancellation raised while the worker is being set up exit
                // inside these catches. Since System.exit does not return, worker is non-null
                // whenever execute() is reached.
                worker = new RawConverterWorker(this.inputType, this.outputType,
                    this.inputFiles, this.byteOrder, this.offset, this.sliceSkip,
                    this.matrixSize, this.sliceThickness, this.pixelSizes, this.outputName, this.outputConverterClass,
                    this.title, this.modality,
                    this.bodyPart, this.laterality,
                    this.patientName, this.patientId, this.patientPosition, this.patientBirthDate,
                    this.studyId, this.seriesNumber, this.scanPlane,
                    this.flipX, this.flipY, this.flipZ, this.clip, this.verbose);
            }
            catch (InvalidArgumentException ex)
            {
                System.err.println(PROGRAM_NAME + ": conversion failed: " + ex.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (CancelledException ex)
            {
                System.err.println(PROGRAM_NAME + ": cancelled.");
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }

            // start the conversion
            worker.execute();

            // wait for the conversion to finish
            try
            {
                // get() blocks until the worker finishes. Any error message the worker recorded is
                // printed first, and the status it returns becomes the process exit status.
                ExitStatus status = worker.get();
                if (worker.errorMessage != null)
                    System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
                System.exit(status.getStatus());
            }
            catch (InterruptedException ex)
            {
                // Interruption of this waiting thread and cancellation of the worker both exit as
                // a user cancellation.
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (CancellationException ex)
            {
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (ExecutionException ex)
            {
                // ExecutionException wraps an exception thrown inside the worker. It is treated as
                // an internal error, and the stack trace goes to stderr.
                System.err.println(PROGRAM_NAME + ": ERROR: " + ex.getMessage() + ".");
                ex.printStackTrace();
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        }

        // return the success code
        System.exit(ExitStatus.NORMAL.getStatus());
    } // end of RawConverter() constructor

    /**
     * Parses the command line arguments.
     */
    private void parseCommandLine(String[] arguments)
    {
        // GnuParser lets options and file names be mixed. Every token that is not an option is
        // returned by getArgs() as the input file list.
        CommandLineParser clParser = new GnuParser();
        CommandLine line;

        try
        {
            line = clParser.parse(OPTIONS, arguments);

            // see if help requested
            if (line.hasOption(CommonOptions.HELP.getOpt()))
            {
                // Help is checked before any other option is validated, so it exits without
                // needing -F, -Z or input files. Parse errors are still reported first.
                printUsage();
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            } // end of help section

            // see if version info requested
            if (line.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                // Version output counts as a normal exit, whereas help exits with its own status.
                System.exit(ExitStatus.NORMAL.getStatus());
            } // end of version section

            // parse the verbose option
            if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
                this.verbose = true;

            // parse the clipping option
            if (line.hasOption(RawConverter.CLIP_OPTION.getOpt()))
                this.clip = true;

            // parse the input file byte order format
            if (line.hasOption(RawConverter.BIG_ENDIAN_OPTION.getOpt()))
                this.byteOrder = ByteOrder.BIG_ENDIAN;

            // see if X-flipping of the slices required
            if (line.hasOption(RawConverter.FLIP_X_OPTION.getOpt()))
                this.flipX = true;

            // see if Y-flipping of the slices required
            if (line.hasOption(RawConverter.FLIP_Y_OPTION.getOpt()))
                this.flipY = true;

            // check for Z-flipping of the 3D volume
            if (line.hasOption(RawConverter.FLIP_Z_OPTION.getOpt()))
                this.flipZ = true;

            // parse the output file name
            if (line.hasOption(CommonOptions.OUTPUT_IMAGE_REQUIRED.getOpt()))
                this.outputName = line.getOptionValue(CommonOptions.OUTPUT_IMAGE_REQUIRED.getOpt());

            // parse the o/p image title
            if (line.hasOption(RawConverter.TITLE_OPTION.getOpt()))
                this.title = line.getOptionValue(RawConverter.TITLE_OPTION.getOpt());

            // parse the initial offset
            if (line.hasOption(RawConverter.OFFSET_OPTION.getOpt()))
            {
                try
                {
                    // Integer.parseInt rejects fractions and values outside the int range with
                    // NumberFormatException, which is handled below. Negative offsets are rejected
                    // separately.
                    this.offset = Integer.parseInt(line.getOptionValue(RawConverter.OFFSET_OPTION.getOpt()));
                    if (this.offset < 0)
                    {
                        System.err.println(PROGRAM_NAME + ": invalid initial offset (" + this.offset + ") must be non-negative.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException ex)
                {
                    System.err.println(PROGRAM_NAME + ": bad initial offset (" + line.getOptionValue(RawConverter.OFFSET_OPTION.getOpt()) + ").");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of initial offset parsing

            // parse the slice offset
            if (line.hasOption(RawConverter.SLICE_SKIP_OPTION.getOpt()))
            {
                try
                {
                    // The slice skip follows the same rules as the initial offset: a whole,
                    // non-negative int number of bytes.
                    this.sliceSkip = Integer.parseInt(line.getOptionValue(RawConverter.SLICE_SKIP_OPTION.getOpt()));
                    if (this.sliceSkip < 0)
                    {
                        System.err.println(PROGRAM_NAME + ": invalid slice skip (" + this.sliceSkip + ") must be non-negative.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException ex)
                {
                    System.err.println(PROGRAM_NAME + ": bad slice skip (" + line.getOptionValue(RawConverter.SLICE_SKIP_OPTION.getOpt()) + ").");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of slice offset parsing

            // parse the matrix size
            if (line.hasOption(RawConverter.MATRIX_OPTION.getOpt()))
            {
                String optionValue = line.getOptionValue(RawConverter.MATRIX_OPTION.getOpt());
                float[] matrixSizes = parseFloats(optionValue);

                // check the matrix sizes parsed OK
                if (matrixSizes.length != 2)
                {
                    System.err.println(PROGRAM_NAME + ": couldn't parse matrix size from " + optionValue + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }

                // check matrix sizes are integers
                if (Math.round(matrixSizes[0]) != matrixSizes[0])
                {
                    System.err.println(PROGRAM_NAME + ": horizontal matrix size must be integer.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                if (Math.round(matrixSizes[1]) != matrixSizes[1])
                {
                    System.err.println(PROGRAM_NAME + ": vertical matrix size must be integer.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }

                // check matrix sizes are valid
                if (matrixSizes[0] <= 0.0f)
                {
                    System.err.println(PROGRAM_NAME + ": invalid horizontal matrix size (must be positive).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                if (matrixSizes[1] <= 0.0f)
                {
                    System.err.println(PROGRAM_NAME + ": invalid vertical matrix size (must be positive).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }

                // store values
                this.matrixSize = new Dimension((int)matrixSizes[0], (int)matrixSizes[1]);
            } // end of matrix size parsing

            // parse the slice thickness
            if (line.hasOption(RawConverter.THICKNESS_OPTION.getOpt()))
            {
                try
                {
                    this.sliceThickness = Float.parseFloat(line.getOptionValue(RawConverter.THICKNESS_OPTION.getOpt()));
                    if (this.sliceThickness < 0.0f)
                    {
                        System.err.println(PROGRAM_NAME + ": invalid slice thickness (" + this.sliceThickness + "): must be non-negative.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException ex)
                {
                    System.err.println(PROGRAM_NAME + ": bad slice thickness (" + line.getOptionValue(RawConverter.THICKNESS_OPTION.getOpt()) + ").");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of slice thickness parsing

            // parse the field-of-view size
            if (line.hasOption(RawConverter.FOV_OPTION.getOpt()))
            {
                String optionValue = line.getOptionValue(RawConverter.FOV_OPTION.getOpt());
                // Field-of-view values may be fractional, but there must be exactly two and both
                // must be positive. They become pixel sizes only after all options are read.
                this.fieldOfView = parseFloats(optionValue);

                // check the fov sizes parsed OK
                if (this.fieldOfView.length != 2)
                {
                    System.err.println(PROGRAM_NAME + ": couldn't parse Field of View size from " + optionValue + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }

                // check fov sizes are valid
                if (this.fieldOfView[0] <= 0.0f)
                {
                    System.err.println(PROGRAM_NAME + ": invalid horizontal FoV size (must be positive).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                if (this.fieldOfView[1] <= 0.0f)
                {
                    System.err.println(PROGRAM_NAME + ": invalid vertical FoV size (must be positive).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of fov size parsing

            // parse the pixel size
            if (line.hasOption(RawConverter.PIXEL_SIZE_OPTION.getOpt()))
            {
                String optionValue = line.getOptionValue(RawConverter.PIXEL_SIZE_OPTION.getOpt());
                // Pixel sizes follow the same rules as the field of view and are used as given.
                this.pixelSizes = parseFloats(optionValue);

                // check the pixel sizes parsed OK
                if (this.pixelSizes.length != 2)
                {
                    System.err.println(PROGRAM_NAME + ": couldn't parse pixel sizes from " + optionValue + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }

                // check pixel sizes are valid
                if (this.pixelSizes[0] <= 0.0f)
                {
                    System.err.println(PROGRAM_NAME + ": invalid horizontal pixel size (must be positive).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                if (this.pixelSizes[1] <= 0.0f)
                {
                    System.err.println(PROGRAM_NAME + ": invalid vertical pixel size (must be positive).");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of pixel size parsing

            // parse the input data type
            if (line.hasOption(RawConverter.INPUT_TYPE_OPTION.getOpt()))
            {
                // Matching is by enum name, ignoring case. An unknown name gives null, which is
                // reported together with the list of valid names.
                this.inputType = findInputType(line.getOptionValue(RawConverter.INPUT_TYPE_OPTION.getOpt()));
                if (this.inputType == null)
                {
                    System.err.println(PROGRAM_NAME + ": invalid input data type. Must be one of:");
                    System.err.println(describeInputTypes() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of pixel format check

            // parse the output data type
            if (line.hasOption(RawConverter.OUTPUT_TYPE_OPTION.getOpt()))
            {
                // Without -O, outputType stays null when it is passed to compareRange and to the
                // worker.
                outputType = findOutputType(line.getOptionValue(RawConverter.OUTPUT_TYPE_OPTION.getOpt()));
                if (outputType == null)
                {
                    System.err.println(PROGRAM_NAME + ": invalid output data type. Must be one of:");
                    System.err.println(describeOutputTypes() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // parse the modality on the command line
            if (line.hasOption(DCMImage.MODALITY_OPTION.getOpt()))
            {
                try
                {
                    this.modality = Modality.parse(line.getOptionValue(DCMImage.MODALITY_OPTION.getOpt()));
                }
                catch (InvalidArgumentException ex)
                {
                    System.err.println(PROGRAM_NAME + ": invalid modality: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of modality section

            // parse the body part on the command line
            if (line.hasOption(DCMImage.BODY_PART_OPTION.getOpt()))
            {
                try
                {
                    this.bodyPart = BodyPart.parse(line.getOptionValue(DCMImage.BODY_PART_OPTION.getOpt()));
                }
                catch (InvalidArgumentException ex)
                {
                    System.err.println(PROGRAM_NAME + ": invalid body part: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of body part section

            // parse the laterality option
            if (line.hasOption(DCMImage.LATERALITY_OPTION.getOpt()))
            {
                try
                {
                    this.laterality = Laterality.parse(line.getOptionValue(DCMImage.LATERALITY_OPTION.getOpt()));
                }
                catch (InvalidArgumentException ex)
                {
                    System.err.println(PROGRAM_NAME + ": invalid laterality: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of laterality section

            // see if the patient's name option has been used
            if (line.hasOption(DCMImage.PAT_NAME_OPTION.getOpt()))
                this.patientName = line.getOptionValue(DCMImage.PAT_NAME_OPTION.getOpt());

            // see if the patient's ID option has been used
            if (line.hasOption(DCMImage.PAT_ID_OPTION.getOpt()))
                this.patientId = line.getOptionValue(DCMImage.PAT_ID_OPTION.getOpt());

            // check for the patient's date-of-birth option
            if (line.hasOption(DCMImage.PAT_DOB_OPTION.getOpt()))
            {
                String optionValue = line.getOptionValue(DCMImage.PAT_DOB_OPTION.getOpt());
                try
                {
                    // This ParseException is java.text.ParseException from the date format, not
                    // the commons-cli one. The outer catch therefore names the commons-cli class
                    // in full.
                    this.patientBirthDate = DCMImage.getBirthDateFormat().parse(optionValue);
                }
                catch (ParseException ex)
                {
                    System.err.println(PROGRAM_NAME + ": invalid date-of-birth: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // end of date-of-birth section

            // check for the study ID
            if (line.hasOption(DCMImage.STUDY_ID_OPTION.getOpt()))
                this.studyId = line.getOptionValue(DCMImage.STUDY_ID_OPTION.getOpt());

            // check for the series number
            if (line.hasOption(DCMImage.SERIES_NUMBER_OPTION.getOpt()))
            {
                try
                {
                    // Any int is accepted, including zero and negative values. Integer.parseInt
                    // rejects anything else.
                    this.seriesNumber = Integer.parseInt(line.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()));
                }
                catch (NumberFormatException ex)
                {
                    System.err.println(PROGRAM_NAME + ": invalid series number: " +
                        line.getOptionValue(DCMImage.SERIES_NUMBER_OPTION.getOpt()) + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // parse the patient position
            if (line.hasOption(DCMImage.PAT_POSITION_OPTION.getOpt()))
                this.patientPosition = PatientPosition.parse(line.getOptionValue(DCMImage.PAT_POSITION_OPTION.getOpt()));

            // see if a scan-plane has been specified
            if (line.hasOption(DCMImage.SCAN_PLANE_OPTION.getOpt()))
            {
                // check scan plane
                try
                {
                    String optionValue = line.getOptionValue(DCMImage.SCAN_PLANE_OPTION.getOpt());
                    this.scanPlane = MostLikePlane.getInstance(optionValue);
                    // getInstance may give null or UNKNOWN for an unrecognised value. Both are
                    // turned into an InvalidArgumentException carrying the value, so the single
                    // catch below reports them.
                    if (this.scanPlane == null || this.scanPlane == MostLikePlane.UNKNOWN)
                        throw new InvalidArgumentException(optionValue);
                } // end of try
                catch (InvalidArgumentException ex)
                {
                    System.err.println(PROGRAM_NAME + ": invalid scan-plane: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                } // end of catch (InvalidArgumentException ex)
            } // end of scan-plane check

            // check for sensible options
            if (outputName == null)
            {
                // outputName has no default, so -o must always be given for a conversion.
                System.err.println(PROGRAM_NAME + ": output image name must be specified with option -o.");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            // we must use either the -F OR -Z option
            if (this.fieldOfView != null && this.pixelSizes != null)
            {
                // Both sizes given is rejected here. Because this chain runs after every option is
                // read, -M, -F and -Z may appear in any order on the command line. After it,
                // pixelSizes is never null: it comes from -Z as given, or from -F divided by the
                // matrix size. For example, -F 240:180 with the default 256:256 matrix gives
                // 0.9375:0.703125 mm.
                System.err.println(PROGRAM_NAME + ": options -F and -Z are mutually exclusive.");
                System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
            }
            else if (this.fieldOfView == null && this.pixelSizes == null)
            {
                // SIZE_OPTION_GROUP is not marked required, so the rule that one of -F or -Z must
                // be given is enforced only here.
                System.err.println(PROGRAM_NAME + ": one of options -F or -Z must be used to specify the pixel size.");
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }
            else if (this.fieldOfView != null)
            {
                // convert to pixel sizes
                this.pixelSizes = new float[]{this.fieldOfView[0] / (float)this.matrixSize.getWidth(),
                    this.fieldOfView[1] / (float)this.matrixSize.getHeight()};
            }

            // parse the output converter
            if (line.hasOption(RawConverter.OUTPUT_CONVERTER_OPTION.getOpt()))
                this.outputConverterClass = Converter.imageClassNamed(line.getOptionValue(RawConverter.OUTPUT_CONVERTER_OPTION.getOpt()));

            // parse the file names
            String[] argList = line.getArgs(); // should be list of input file names

            // At least one input file is needed. Every argument left after option parsing is taken
            // as a file name, and its existence is not checked here.
            if (argList == null || argList.length < 1)
            {
                System.err.println(PROGRAM_NAME + ": no inpiut files specified.");
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            // Input files keep the order in which they were given on the command line.
            this.inputFiles = new File[argList.length];
            for (int argi = 0; argi < argList.length; argi++)
                this.inputFiles[argi] = new File(argList[argi]);
        } // end of try
        catch (UnrecognizedOptionException ex)
        {
            // UnrecognizedOptionException is a subclass of the commons-cli ParseException, so it
            // has to be caught first. Both print the parser's message and the usage, then exit
            // with the same status.
            System.err.println(ex.getMessage());
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (org.apache.commons.cli.ParseException ex)
        {
            System.err.println(ex.getMessage());
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (NumberFormatException ex)
        {
            System.err.println(PROGRAM_NAME + ": bad numeric value: " + ex.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
    } // end of parseCommandLine() method

    /**
     * Parses a string into  an array of floats. Floats are separated by a
     * {@link #SEPARATOR}.
     *
     * @return an array of floats parsed from the string.
     */
    public static float[] parseFloats(String str)
    {
        // String.split takes a regular expression. ':' has no special meaning there, but a
        // separator such as '.' or '|' would need Pattern.quote. Trailing empty chunks are
        // dropped, so "256:" yields one value and fails the callers' length checks. A leading
        // separator or an empty string gives an empty chunk, which makes Float.valueOf throw
        // NumberFormatException.
        String optionChunks[] = str.split(SEPARATOR);
        float ret[] = new float[optionChunks.length];
        for (int i = 0; i < optionChunks.length; i++)
            ret[i] = Float.valueOf(optionChunks[i]).floatValue();

        return ret;
    } // end of parseFloats() method

    /**
     * Gets an <code>InputDataType</code> given its command-line name. Case is
     * ignored.
     *
     * @param name The name of the InputDataType, as represented on the command line.
     * @return The InputDataType, or null, if an invalid name was specified.
     */
    private static InputDataType findInputType(String name)
    {
        // Returns the first constant whose name matches ignoring case, or null when none does.
        InputDataType ret = null;
        for (InputDataType idt : InputDataType.values())
        {
            if (name.equalsIgnoreCase(idt.name()))
            {
                ret = idt;
                break;
            } // end of if match found
        }

        return ret;
    } // end of findInputType() method

    /**
     * Gets an <code>OutputDataType</code> given its command-line name. Case is
     * ignored.
     *
     * @param name The name of the OutputDataType, as represented on the command line.
     * @return The OutputDataType, or null, if an invalid name was specified.
     */
    private static OutputDataType findOutputType(String name)
    {
        // Returns the first constant whose name matches ignoring case, or null when none does.
        OutputDataType ret = null;
        for (OutputDataType odt : OutputDataType.values())
        {
            if (name.equalsIgnoreCase(odt.name()))
            {
                ret = odt;
                break;
            } // end of if match found
        }

        return ret;
    } // end of findOutputType() method

    /**
     * Describes the options for {@link InputDataType}s.
     *
     * @return A description of the InputData types recognised on the command line.
     */
    private static String describeInputTypes()
    {
        // Each entry is a leading space, the enum name and its toString() in brackets, so the
        // result starts with a space. This runs while the option constants are built during class
        // initialisation.
        StringBuilder idDBuilder = new StringBuilder();

        for (InputDataType idt : InputDataType.values())
        {
            idDBuilder.append(" " + idt.name() + " (" + idt.toString() + ")");
        }

        return idDBuilder.toString();
    } // end of describeInputTypes() method

    /**
     * Describes the options for {@link OutputDataType}s.
     *
     * @return A description of the OutputData types recognised on the command line.
     */
    private static String describeOutputTypes()
    {
        // Each entry uses the same format as describeInputTypes and also runs during class
        // initialisation.
        StringBuilder odDBuilder = new StringBuilder();

        for (OutputDataType odt : OutputDataType.values())
        {
            odDBuilder.append(" " + odt.name() + " (" + odt.toString() + ")");
        }

        return odDBuilder.toString();
    } // end of describeOutputTypes() method

    /**
     * Prints out the usage string to stderr, using the Options builder.
     */
    static void printUsage()
    {
        CommonOptions.printUsage("RawConverter", RawConverter.OPTIONS, "file1 [file2 file3 ...]");
        System.err.println("N.B. The options -Z and -F are mutually exclusive, but one must be specified.");
    }
} // end of RawConverter class

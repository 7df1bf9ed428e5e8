package com.velsavia.apps.qfat;

import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The main class for the QFat application.
 */
public class QFat
{
    /**
     * The name of this program.
     */
    public static final String PROGRAM_NAME = "QFat";

    /**
     * The license is looked up by this product name, not by PROGRAM_NAME.
     */
    private static final String PRODUCT_NAME = "JimTools";

    /**
     * The gyromagnetic ratio for the proton, in Hz per Tesla.
     */
    public static final float GYROMAGNETIC_RATIO = 4.2576E07F;

    /**
     * Command line option for specifying the magnetic field strength in Tesla.
     */
    static final Option FIELD_STRENGTH_OPTION = OptionBuilder.hasArg(true)
                                                             .withDescription("Specifies the B0 field strength in Tesla. By default, an attempt is made to read this from the image header.")
                                                             .withArgName("strength")
                                                             .withType(Float.valueOf(0.0f))
                                                             .withLongOpt("b0")
                                                             .create("b");

    /**
     * Command line option for specifying the echo times in milliseconds.
     */
    static final Option ECHO_TIMES_OPTION = OptionBuilder.hasArg(true)
                                                         .withDescription("Specifies the echo times in milliseconds. By default, an attempt is made to read these from the image header.")
                                                         .withArgName("TE1,TE2,...,TEn")
                                                         .withType("")
                                                         .withLongOpt("echo-times")
                                                         .create("e");

    /**
     * Command line option for specifying the fat spectrum peaks.
     */
    private static final Option FAT_SPECTRUM_OPTION = OptionBuilder.hasArg(true)
                                                                   .withDescription("Specifies the file name for the fat spectrum peaks. Default is to use a spectrum with 6 peaks at 0.8996, 1.2997, 2.1007, 2.7598, 4.3227 and 5.3001 PPM")
                                                                   .withArgName("name")
                                                                   .withType("string")
                                                                   .withLongOpt("fat-spectrum")
                                                                   .create("f");

    /**
     * Command line option for specifying the B0 search range limits.
     */
    private static final Option DELTA_B0_OPTION = OptionBuilder.hasArg(true)
                                                               .withDescription("Specifies the (+/-) search range for Delta-B0 in PPM. Default: +/-6.0 PPM.")
                                                               .withArgName("Delta-B")
                                                               .withType(Float.valueOf(0.0f))
                                                               .withLongOpt("delta-B")
                                                               .create("d");

    /**
     * Command line option for specifying the B0 smoothness constraint.
     */
    public static final Option SMOOTHNESS_OPTION = OptionBuilder.hasArg(true)
                                                                .withDescription("Sets the forced smoothness of the B0 field. Possible values are: " + Smoothness.joinLabels() + ".")
                                                                .withArgName("smoothness")
                                                                .withType("")
                                                                .withLongOpt("smoothness")
                                                                .create("s");

    /**
     * Command line option for specifying the number of nodes in the graph search.
     */
    private static final Option MAX_NODES_OPTION = OptionBuilder.hasArg(true)
                                                                .withDescription("Specifies the maximum number of nodes (in millions) in the graph search.  Default: 5 million.")
                                                                .withArgName("n-nodes")
                                                                .withType(Integer.valueOf(1))
                                                                .withLongOpt("nodes")
                                                                .create("n");

    /**
     * Command line option for specifying the minimum T2* range.
     */
    private static final Option MIN_T2_OPTION = OptionBuilder.hasArg(true)
                                                             .withDescription("Specifies the minimum allowed T2* search value (in ms). Default: 10.0 ms.")
                                                             .withArgName("MinT2")
                                                             .withType(Float.valueOf(0.0f))
                                                             .withLongOpt("mint2")
                                                             .create("t");

    /**
     * Command line option for specifying the maximum T2* range.
     */
    private static final Option MAX_T2_OPTION = OptionBuilder.hasArg(true)
                                                             .withDescription("Specifies the maximum allowed T2* search value (in ms). Default: 500.0 ms.")
                                                             .withArgName("MaxT2")
                                                             .withType(Float.valueOf(0.0f))
                                                             .withLongOpt("maxt2")
                                                             .create("T");

    /**
     * Command line option for specifying magnitude mode.
     */
    private static final Option MAGNITUDE_OPTION = OptionBuilder.hasArg(false)
                                                                .withDescription("Perform hybrid magnitude/phase-sensitive fitting, for data where phase values are corrupted by eddy currents, for example with bi-polar readout.")
                                                                .withLongOpt("magnitude")
                                                                .create("m");

    /**
     * Command line option for specifying switching the fat and water classification.
     */
    private static final Option REVERSE_OPTION = OptionBuilder.hasArg(false)
                                                              .withDescription("Reverse the fat and water assignments. Use when fat and water are mis-assigned in the output images.")
                                                              .withLongOpt("reverse")
                                                              .create("r");

    /**
     * Command line option for specifying 2-D processing.
     */
    public static final Option TWO_D_OPTION = OptionBuilder.hasArg(false)
                                                           .withDescription("Process slice-by-slice, rather than in 3-D.")
                                                           .withLongOpt("2-D")
                                                           .create("2");

    /**
     * Command line option for specifying automatic zeroing of the background in the output parameter images.
     */
    private static final Option ZERO_BACKGROUND_OPTION = OptionBuilder.hasArg(false)
                                                                      .withDescription("Automatically zero the background in the output parameter images to remove noise.")
                                                                      .withLongOpt("zero-background")
                                                                      .create("z");

    /**
     * The available command-line options.
     */
    private static final Options OPTIONS = new Options();

    /**
     * The order of registration here is the order the options are added to OPTIONS. The help,
     * version and verbose options come from CommonOptions and are shared with other programs.
     */
    static
    {
        OPTIONS.addOption(CommonOptions.HELP);
        OPTIONS.addOption(CommonOptions.VERSION);
        OPTIONS.addOption(CommonOptions.VERBOSE);
        OPTIONS.addOption(ECHO_TIMES_OPTION);
        OPTIONS.addOption(FIELD_STRENGTH_OPTION);
        OPTIONS.addOption(FAT_SPECTRUM_OPTION);
        OPTIONS.addOption(DELTA_B0_OPTION);
        OPTIONS.addOption(SMOOTHNESS_OPTION);
        OPTIONS.addOption(MAX_NODES_OPTION);
        OPTIONS.addOption(MIN_T2_OPTION);
        OPTIONS.addOption(MAX_T2_OPTION);
        OPTIONS.addOption(MAGNITUDE_OPTION);
        OPTIONS.addOption(REVERSE_OPTION);
        OPTIONS.addOption(TWO_D_OPTION);
        OPTIONS.addOption(ZERO_BACKGROUND_OPTION);
    }

    /**
     * The names of the input image files.
     */
    private String[] imageFileNames;

    /**
     * The constructor does all the work and ends the JVM through System.exit, so the created
     * object is never used.
     */
    public static void main(final String[] args)
    {
        new QFat(args);
    }

    /**
     * The B0 field strength, in Hz, as specified on the command line, or <code>null</code> if none was provided.
     */
    private Double fieldStrength = null;

    /**
     * The echo times in seconds, as specified on the command line, or <code>null</code> if none was provided.
     */
    private float[] echoTimes = null;

    /**
     * The fat spectrum to use.
     */
    private FatSpectrum fatSpectrum = FatSpectrum.DEFAULT;

    /**
     * The search range for delta B0, in PPM.
     */
    private Double deltaB0Range = null;

    /**
     * The forced smoothness of B0. Default value is {@link Smoothness#DEFAULT}.
     */
    private Smoothness smoothness = Smoothness.DEFAULT;

    /**
     * The maximum number of nodes to use in the graph search.
     */
    private int maxNodes = 5;

    /**
     * The minimum allowed T2* search value, in seconds. Default is <code>null</code> (in which case a default of
     * 10.0 ms is used).
     */
    private Float minT2 = null;

    /**
     * The maximum allowed T2* search value, in seconds. Default is <code>null</code> (in which case a default of
     * 500.0 ms is used).
     */
    private Float maxT2 = null;

    /**
     * A flag set when <code>-m</code> is specifed on the command line, indicating that hybrid magnitude/phase
     * mode is to be used.
     */
    private boolean magnitudeMode = false;

    /**
     * A flag set when <code>-r</code> is specified on the command line, indicating fat and water
     * is reversed in post-processing.
     */
    private boolean reverse = false;

    /**
     * A flag set when <code>-2</code> is specified on the command line, indicating that 2-D
     * processing mode is to be used.
     */
    private boolean twoD = false;

    /**
     * A flag set when <code>-z</code> is specified on the command line, indicating that the background
     * in each of the output parameter images is to be automatically set to zero to remove any noise.
     */
    private boolean zeroBackground = false;

    /**
     * A flag set when <code>-v</code> is specified on the command line.
     */
    private boolean verbose = false;

    /**
     * The main constructor. Normally you should use {@link #main} to create a QFat object.
     */
    private QFat(String[] args)
    {
        Platform.initialise();

        // get a license
        final License license = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
        // Without a license the program exits before it registers or parses any options.
        if (license == null)
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        Platform.registerProgram(PROGRAM_NAME, license);
        // The duplicate check runs against the options already registered in the static block. Any
        // option added later is not covered by it.
        CommonOptions.checkForDuplicateOptions(OPTIONS);

        // run from the command line
        if (Platform.isCommandLine())
        {
            this.parseOptions(args);
            // any failures in the options are handled by the parseOptions method

            QFatWorker worker = null;
            try
            {

                // create ReadableImage objects from the image data
                ReadableImage[] images = new ReadableImage[this.imageFileNames.length];
                // successively open each file
                for (int i = 0; i < this.imageFileNames.length; i++)
                {
                    // Each file is opened in order, and the first one that fails stops the loop
                    // through the catches below.
                    images[i] = ImageUtils.getReadableImage(this.imageFileNames[i]);
                }

                // Every catch below calls System.exit, so worker is never null when execute() is
                // reached. Opening the images and building the worker share one try so that each
                // failure maps to its own exit status.
                worker = new QFatWorker(images,
                                        this.fieldStrength,
                                        this.echoTimes,
                                        this.fatSpectrum,
                                        this.deltaB0Range,
                                        this.smoothness,
                                        this.maxNodes,
                                        this.minT2,
                                        this.maxT2,
                                        this.magnitudeMode,
                                        this.reverse,
                                        this.twoD,
                                        this.zeroBackground,
                                        this.verbose);
            }
            catch (InvalidArgumentException e)
            {
                System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (InvalidImageException e)
            {
                System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
            }
            catch (ImageSaveException e)
            {
                System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.IMAGE_CREATE_ERROR.getStatus());
            }
            catch (NotFittedException e)
            {
                System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.NUMERICAL_ERROR.getStatus());
            }

            // start the background calculation task
            worker.execute();

            ExitStatus exitStatus;
            try
            {
                // get() blocks until the background task finishes. The exit status comes from the
                // worker even when it also set an error message, so a reported message does not by
                // itself change the status.
                exitStatus = worker.get();
                // errorMessage is printed only when the worker set one.
                if (worker.errorMessage != null)
                    System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
                // This exit is always taken on the command-line path, so the final exit at the end
                // of the constructor is reached only after the graphical interface quits.
                System.exit(exitStatus.getStatus());
            }
            catch (InterruptedException | CancellationException e)
            {
                // Interruption while waiting and cancellation of the task both give the
                // cancelled-by-user status.
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (ExecutionException e)
            {
                // An ExecutionException wraps whatever the worker threw while running. The stack
                // trace is printed along with the message before the internal-error exit.
                System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                e.printStackTrace();
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        }
        else
        { // otherwise run the graphical interface
            // user.dir is changed only when the preferred directory exists and is a directory.
            // Otherwise the startup directory is left as it is.
            File preferredStartupDirectory = Util.getPreferredStartupDirectory();
            if (preferredStartupDirectory != null)
                if (preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
                    System.setProperty("user.dir", preferredStartupDirectory.getPath());
            QFatFrame frame = new QFatFrame();
            // show the frame and wait for it to quit
            frame.setVisible(true);
            // The frame signals that it has finished by setting quitMe. This thread polls every
            // 100 ms rather than returning, because the exit call below would end the application
            // while the frame is still in use.
            while (!frame.quitMe)
            {
                try
                {
                    // An interrupt is ignored and polling continues, so only quitMe ends the wait.
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        }

        // if we get here we are done
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * Parse the command line options.
     *
     * @param args The command line arguments.
     */
    private void parseOptions(String[] args)
    {
        // create the command line parser, which uses our options
        CommandLineParser parser = new GnuParser();
        // Every error path in this method ends in System.exit. If the method returns, all options
        // have passed their checks and imageFileNames holds at least one name.
        try
        {
            // parse the options, and see what's there
            CommandLine line = parser.parse(OPTIONS, args);

            // Help and version are checked before any option values are validated. They exit at
            // once, so a bad value elsewhere on the same line is never reported.
            if (line.hasOption(CommonOptions.HELP.getOpt()))
            {
                printUsage();
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }
            if (line.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }
            if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            {
                this.verbose = true;
            }
            if (line.hasOption(FIELD_STRENGTH_OPTION.getOpt()))
            {
                try
                {
                    // Double.valueOf throws NumberFormatException for text that is not a number,
                    // and the catch below turns that into an invalid-argument exit.
                    Double strength = Double.valueOf(line.getOptionValue(FIELD_STRENGTH_OPTION.getOpt()));
                    if (strength <= 0.0)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: invalid non-positive field strength: " + strength + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    if (strength < 0.01)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: infeasibly small field strength: " + strength + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    // The field strength is kept in Hz, not Tesla, by multiplying by the proton
                    // gyromagnetic ratio. For example, 3.0 T gives 3.0 * 4.2576E07 = 1.27728E08
                    // Hz, and 1.5 T gives 6.3864E07 Hz. After the two checks above, only values of
                    // at least 0.01 T reach this line.
                    fieldStrength = strength * GYROMAGNETIC_RATIO; // store the field strength in Hz.
                }
                catch (NumberFormatException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid field strength: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            if (line.hasOption(SMOOTHNESS_OPTION.getOpt()))
            {
                try
                {
                    // Smoothness.parse reports an unknown label as an InvalidArgumentException,
                    // which leads to an invalid-argument exit.
                    this.smoothness = Smoothness.parse(line.getOptionValue(SMOOTHNESS_OPTION.getOpt()));
                }
                catch (InvalidArgumentException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            if (line.hasOption(ECHO_TIMES_OPTION.getOpt()))
            { // parse the list of echo times
                String optionValue = line.getOptionValue(ECHO_TIMES_OPTION.getOpt());
                try
                {
                    // The bounds passed here are in milliseconds because the conversion to seconds
                    // happens afterwards. For example, "2.3,4.6,6.9" becomes 0.0023, 0.0046 and
                    // 0.0069 s.
                    this.echoTimes = new FloatListParser(optionValue).getList(0.0f, 3000.0f);
                    // convert from ms to seconds
                    for (int i = 0; i < this.echoTimes.length; i++)
                        this.echoTimes[i] /= 1000;
                }
                catch (InvalidArgumentException | ParseException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid echo times: " + e.getMessage() + ".");
                    // A bad echo-time list ends with the invalid-argument status, like the other
                    // option errors.
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            if (line.hasOption(FAT_SPECTRUM_OPTION.getOpt()))
            {
                String optionValue = line.getOptionValue(FAT_SPECTRUM_OPTION.getOpt());
                try
                {
                    // A spectrum file that cannot be opened gives an I/O exit status. A file whose
                    // contents are invalid or cannot be parsed gives an invalid-argument status.
                    this.fatSpectrum = FatSpectrum.read(optionValue);
                }
                catch (InvalidArgumentException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: could not read fat spectrum: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                catch (IOException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: could not read fat spectrum: " + e.getMessage() + ".");
                    System.exit(ExitStatus.IO_ERROR.getStatus());
                }
                catch (ParseException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: could not read fat spectrum: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            if (line.hasOption(DELTA_B0_OPTION.getOpt()))
            {
                try
                {
                    // read the delta B0 search range in PPM
                    this.deltaB0Range = Double.valueOf(line.getOptionValue(DELTA_B0_OPTION.getOpt()));
                    // The delta B0 range is in PPM and is not scaled. The three checks below
                    // accept only values from about 0.1 up to 12.0 inclusive. The default of
                    // +/-6.0 PPM applies when this stays null.
                    if (this.deltaB0Range <= 0.0)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: invalid non-positive delta B0 search range: " + this.deltaB0Range + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    if (this.deltaB0Range < 0.1f)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: infeasibly small delta B0 search range: " + this.deltaB0Range + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    if (this.deltaB0Range > 12.0)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: infeasibly large delta B0 search range: " + this.deltaB0Range + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid delta B0 search range: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            if (line.hasOption(MAX_NODES_OPTION.getOpt()))
            {
                try
                {
                    // maxNodes counts millions of nodes. The accepted range is 1 to 20 inclusive,
                    // and the default of 5 means 5 million.
                    this.maxNodes = Integer.valueOf(line.getOptionValue(MAX_NODES_OPTION.getOpt()));
                    if (this.maxNodes < 1)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: invalid maximum number of nodes: " + this.maxNodes + " (must be at least 1).");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    if (this.maxNodes > 20)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: maximum number of nodes too large: " +
                                                   this.maxNodes + " (maximum allowed=20).");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid maximum number of nodes: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            if (line.hasOption(MIN_T2_OPTION.getOpt()))
            {
                try
                {
                    // read the search range in ms.
                    this.minT2 = Float.valueOf(line.getOptionValue(MIN_T2_OPTION.getOpt()));
                    if (this.minT2 > 4000.0f)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: infeasibly large minimum T2* search range: " + this.minT2 + " ms.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    // change ms to seconds
                    this.minT2 /= 1000.0f;
                }
                catch (NumberFormatException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid minimum T2* search range: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            if (line.hasOption(MAX_T2_OPTION.getOpt()))
            {
                try
                {
                    // read the search range in ms.
                    this.maxT2 = Float.valueOf(line.getOptionValue(MAX_T2_OPTION.getOpt()));
                    if (this.maxT2 > 4000.0f)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: infeasibly large maximum T2* search range: " + this.maxT2 + " ms.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    // change ms to seconds
                    this.maxT2 /= 1000.0f;
                }
                catch (NumberFormatException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid maximum T2* search range: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            if (line.hasOption(MAGNITUDE_OPTION.getOpt()))
            {
                this.magnitudeMode = true;
            }
            if (line.hasOption(REVERSE_OPTION.getOpt()))
            {
                this.reverse = true;
            }
            if (line.hasOption(TWO_D_OPTION.getOpt()))
            {
                this.twoD = true;
            }
            if (line.hasOption(ZERO_BACKGROUND_OPTION.getOpt()))
            {
                this.zeroBackground = true;
            }
            // get whatever arguments are left over
            this.imageFileNames = line.getArgs();
            // getArgs() holds only the non-option arguments, which are the image file names. At
            // least one name is required.
            if ((this.imageFileNames == null) || (this.imageFileNames.length < 1))
            {
                System.err.println(PROGRAM_NAME + ": specify at least one image file name.");
                printUsage();
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }
        } // try
        catch (UnrecognizedOptionException e)
        {
            System.err.println(e.getMessage());
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (org.apache.commons.cli.ParseException e)
        {
            System.err.println(e.getMessage());
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    } // method parseOptions()

    static void printUsage()
    {
        // The trailing text shows that at least one input image must follow the options.
        CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "inputImage1 [inputImage2 ... inputImageN]");
    }

} // class QFat

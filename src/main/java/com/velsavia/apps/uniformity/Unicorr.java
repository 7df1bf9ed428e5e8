package com.velsavia.apps.uniformity;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Command-line user interface to perform unicorr.
 */
public class Unicorr {

    /** The program name. */
    public static final String programName = "Unicorr";

    /** The product name, used for licensing. */
    private static final String productName = "JimTools";

    /**
     * Writes the bias field image.
     */
    private static final Option writeOption;

    /**
     * Read and apply a previously generated bias field - don't do a fresh fit.
     */
    private static final Option readOption;

    /**
     * Specifies that only pixels with an intensity greater than a fixed threshold should be used
     * in the bias field calculation.
     */
    private static final Option thresholdOption;

    /**
     * Specifies that only pixels within an image-defined mask should be used
     * in the bias field calculation.
     */
    private static final Option maskImageOption;

    /**
     * Specifies that only pixels within one or more ROIs should be used
     * in the bias field correction calculation.
     */
    private static final Option maskRoisOption;

    /**
     * Specifies the number of fitting levels-of-detail.
     */
    private static final Option levelsOption;

    /**
     * Specifies the maximum number of iterations for the bias field iterations.
     */
    private static final Option maxIterOption;

    /**
     * Does not perform uniformity correction.
     */
    public static final Option noUnicorrOption;

    static { // static code block, executed once when this class is first loaded
        // A switch with no value. It is grouped with readOption below, so the two cannot be used
        // together.
        writeOption = OptionBuilder.hasArg(false)
                                   .withDescription("Writes the bias field image, with a name constructed from the" +
                                                       " input image name, with suffix \"_Bias\" added.")
                                   .withLongOpt("write")
                                   .create("w");
        // Takes the path of an existing bias field image.
        readOption = OptionBuilder.hasArg(true)
                                  .withDescription("Reads and applies the bias field correction from the bias field" +
                                                      " image <image>.")
                                  .withArgName("image")
                                  .withLongOpt("read")
                                  .create("r");

        // although maxIterOption is in CommonOptions, we override the description here
        maxIterOption = (Option)CommonOptions.MAX_ITER.clone();
        levelsOption = OptionBuilder.hasArg(true)
                                    .withDescription("Sets the number of fitting levels-of-detail to <n>." +
                                                        " Minimum: 1; maximum: 5; default: 3.")
                                    .withArgName("n")
                                    .withLongOpt("levels")
                                    .create("l");
        // The shared options are cloned, so changing their descriptions below changes only these
        // copies, not the ones in CommonOptions.
        thresholdOption = (Option)CommonOptions.THRESHOLD.clone();
        maskImageOption = (Option)CommonOptions.MASK_IMAGE.clone();
        maskRoisOption = (Option)CommonOptions.MASK_ROIS.clone();
        noUnicorrOption = OptionBuilder.hasArg(false)
                                       .withDescription("Does not perform uniformity correction. Default is to" +
                                                           " perform uniformity correction.")
                                       .withLongOpt("no-unicorr")
                                       .create("n");

    } // static

    /**
     * This {@link Options} object encapsulates a parser for command line options.
     */
    private static final Options options;

    static { // static code block, executed once when this class is first loaded.
        // Set up the command line options
        options = new Options();

        // standard options
        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERSION);
        options.addOption(CommonOptions.VERBOSE);

        // Set the maximum number of iterations
        maxIterOption.setDescription("Set the maximum number of iterations for the bias field correction" +
                                         " procedure (default: 50; maximum allowed: 250).");
        // This static block runs after the one above, because static initialisers run in textual
        // order. Every Option used here therefore already exists.
        options.addOption(maxIterOption);

        // Setup the assessment options
        options.addOption(levelsOption);
        options.addOption(writeOption);
        options.addOption(readOption);
        // In an OptionGroup only one member may be given. Passing both -r and -w makes parse throw
        // a ParseException, which exits with UNRECOGNIZED_ARGUMENT.
        OptionGroup assessOptions = new OptionGroup();
        assessOptions.addOption(readOption);
        assessOptions.addOption(writeOption);
        options.addOptionGroup(assessOptions);
        thresholdOption.setDescription("Threshold the input image so that only pixels with intensity at or" +
                                           " above <number> are used in the bias field correction.");
        options.addOption(thresholdOption);
        maskImageOption.setDescription("Use an image to mask the input image, with only pixels inside the" +
                                           " mask being used in the bias field correction.");
        options.addOption(maskImageOption);
        maskRoisOption.setDescription("Use ROIs to mask the input image, with only pixels inside the mask being" +
                                          " used in the bias field correction.");
        options.addOption(maskRoisOption);

        // Threshold, mask image and mask ROIs are mutually exclusive in the same way.
        OptionGroup maskOptions = new OptionGroup();
        maskOptions.addOption(thresholdOption);
        maskOptions.addOption(maskImageOption);
        maskOptions.addOption(maskRoisOption);
        options.addOptionGroup(maskOptions);
    } // static


    /** Maximum number of iterations for the bias field correction procedure. */
    private int maxIterations = UnicorrWorker.DEFAULT_ITERATIONS;

    /** The number of fitting levels-of-detail. */
    private int fittingLevels = UnicorrWorker.DEFAULT_LEVELS_OF_DETAIL;

    /** Flag which is true if user wishes to write the bias field, false otherwise. */
    private boolean writeBiasField = false;

    /** Name of bias field image which is to be read, or <code>null</code> if not being read. */
    private String readBiasPath = null;

    /** Input image to be corrected. */
    private ReadableImage inputImage = null;

    /** The threshold value. If set to {@code null} no threshold will be applied. **/
    private Double threshold = null;

    /** The mask specified by the user on the command line. */
    private MaskBitSet maskImage = null;

    /** A file specified by the user containing ROIs, or {@code null} if not specified */
    File roiFile = null;

    /** Verbose switch - if true, display information on screen while running. */
    private boolean verbose = false;

    /**
     * The main method.
     *
     * @param argv arguments (see class description).
     */
    public static void main(String[] argv) {
        // The constructor never returns normally. Every path ends in System.exit.
        new Unicorr(argv);
    }

    /**
     * The constructor, that actually does all the work.
     */
    private Unicorr(String[] argv) {
        // Permissions are set up before the license check, which needs them when the program
        // registers.
        Platform.initialise();

        // Check license
        License license = License.getLicense(productName, Build.getMajorVersion());
        // Without a valid license the program exits before any argument is parsed.
        if (license == null) { // no valid license
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        }
        Platform.registerProgram(programName, license);

        // Runs before parsing, so an option letter clash shows up on every run, not only when that
        // option is used.
        CommonOptions.checkForDuplicateOptions(options);

        if (Platform.isCommandLine()) { // run as a command line tool
            // parse the command line arguments. This will set the flags if there are any.
            this.parseArgs(argv);

            // Every catch below exits, so the worker is never null when execute is called.
            UnicorrWorker worker = null;
            try {
                worker = new UnicorrWorker(this.inputImage,
                                               this.writeBiasField,
                                               this.readBiasPath,
                                               this.fittingLevels,
                                               this.threshold,
                                               this.maskImage,
                                               this.roiFile,
                                               this.maxIterations,
                                               this.verbose);
            } catch (InvalidImageException ie) {
                System.err.println("Unicorr: ERROR: " + ie.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            } catch (InvalidArgumentException ae) {
                System.err.println("Unicorr: ERROR: " + ae.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            } catch (IOException ioe) {
                System.err.println("Unicorr: ERROR: " + ioe.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            } catch (CancelledException ce) {
                System.err.println("Unicorr: ERROR: cancelled.");
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }

            // run the processing
            worker.execute();

            // now deal with exit codes:
            try {
                // wait for the worker to finish
                ExitStatus exitStatus = worker.get();
                // A message from the worker is printed, but the exit status is still the one the
                // worker returned.
                if (worker.errorMessage != null)
                    System.err.println("Unicorr: ERROR: " + worker.errorMessage + ".");
                System.exit(exitStatus.getStatus());
            }
            catch (InterruptedException ie) {
                // An interrupted wait is reported as a user cancel.
                ie.printStackTrace();
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (CancellationException ce) { // we were cancelled
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (ExecutionException ee) {
                // Raised when doInBackground throws, so this is treated as an internal error.
                System.err.println("Unicorr: ERROR: " + ee.getMessage() + ".");
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        } // runnable
        else { // not runnable as command line tool - run as a GUI
            File newStartupDir = Util.getPreferredStartupDirectory();
            // The directory must exist and be a directory; otherwise user.dir keeps its inherited
            // value.
            if (newStartupDir != null &&
                    newStartupDir.exists() &&
                    newStartupDir.isDirectory())
                System.setProperty("user.dir", newStartupDir.getPath());
            BiasFieldCorrectionFrame cf = new BiasFieldCorrectionFrame();
            cf.setVisible(true);

            // wait for the GUI to exit
            while (!cf.quitMe) {
                try {
                    // Polls every 100 ms until the frame sets quitMe. Interrupts are ignored and
                    // the loop carries on.
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                }
            }
        }
        // Only the GUI path gets here; every command-line path has already exited.
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * Parses the command line arguments using the Apache Commons CLI library.
     *
     * @param argv the arguments to be parsed.
     */
    private void parseArgs(String[] argv) {
        CommandLineParser parser = new GnuParser();
        try {
            CommandLine line = parser.parse(options, argv);

            // print usage if user asked for help
            if (line.hasOption(CommonOptions.HELP.getOpt())) {
                // Help is checked first, so -h exits before any other option, even a bad one, is
                // looked at.
                this.printUsage();
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }

            // print some version information
            if (line.hasOption(CommonOptions.VERSION.getOpt())) {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

            // parse the verbose option
            if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
                this.verbose = true;

            // set the maximum number of iterations
            if (line.hasOption(maxIterOption.getOpt())) {
                try {
                    // Accepted range is 1..250. "0" and "251" are rejected, a non-integer exits
                    // through the catch, and the default stays at 50.
                    this.maxIterations = Integer.parseInt(line.getOptionValue(maxIterOption.getOpt()));
                    if (this.maxIterations < 1) {
                        System.err.println("Unicorr: ERROR: maximum number of iterations must be at least 1.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    if (this.maxIterations > UnicorrWorker.MAX_ITERATIONS) {
                        System.err.println("Unicorr: ERROR: maximum number of iterations may not be" +
                                               " greater than 250.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException e) {
                    System.err.println("Unicorr: ERROR: bad maximum number of iterations: " +
                                           line.getOptionValue(maxIterOption.getOpt()) + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // set the number of fitting levels-of-detail
            if (line.hasOption(levelsOption.getOpt())) {
                try {
                    // Accepted range is 1..5, and the default is 3.
                    this.fittingLevels = Integer.parseInt(line.getOptionValue(levelsOption.getOpt()));
                    if (this.fittingLevels < UnicorrWorker.MIN_LEVELS_OF_DETAIL) {
                        System.err.println("Unicorr: ERROR: number of fitting levels-of-detial" +
                                               " must be at least 1.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    if (this.fittingLevels > UnicorrWorker.MAX_LEVELS_OF_DETAIL) {
                        System.err.println("Unicorr: ERROR: maximum number of fitting" +
                                               " levels-of-detail is 5.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException e) {
                    System.err.println("Unicorr: ERROR: bad number of fitting levels-of-detail " +
                                           line.getOptionValue(levelsOption.getOpt()) + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // get write option
            if (line.hasOption(writeOption.getOpt()))
                this.writeBiasField = true;

            // get read option
            if (line.hasOption(readOption.getOpt()))
                this.readBiasPath = line.getOptionValue(readOption.getOpt());

            // get threshold option
            if (line.hasOption(thresholdOption.getOpt())) {
                try {
                    // null means no threshold. Any text Double.valueOf accepts is allowed, e.g.
                    // "1e3" becomes 1000.0.
                    this.threshold = Double.valueOf(line.getOptionValue(thresholdOption.getOpt()));
                }
                catch (NumberFormatException e) {
                    System.err.println("Unicorr: ERROR: bad threshold value.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // get mask image option
            if (line.hasOption(maskImageOption.getOpt())) {
                String maskFname = line.getOptionValue(maskImageOption.getOpt());
                try {
                    // The mask image is opened during parsing, so a bad mask exits before the
                    // input image is read.
                    final ReadableImage maskImg = ImageUtils.getReadableImage(maskFname);
                    this.maskImage = new MaskBitSet(maskImg);
                    ImageUtils.closeImages(maskImg);
                } catch (InvalidImageException e) {
                    System.err.println("Unicorr: ERROR: could not open mask image: " + e.getMessage());
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
            }

            // get mask ROI option
            if (line.hasOption(maskRoisOption.getOpt())) {
                String maskRoiFname = line.getOptionValue(maskRoisOption.getOpt());
                // Only the file name is recorded here; the file is not opened at this point.
                this.roiFile = new File(line.getOptionValue(maskRoisOption.getOpt()));
            }

            // get input image
            String[] args = line.getArgs();
            // Exactly one positional argument, the input image, is required.
            if (args == null || args.length < 1) {
                System.out.println("Unicorr: ERROR: not enough arguments.");
                this.printUsage();
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            if (args.length > 1) {
                System.out.println("Unicorr: ERROR: too many arguments.");
                this.printUsage();
                System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
            }

            try {
                // Opened last, after all the options have been checked.
                this.inputImage = ImageUtils.getReadableImage(args[0]);
            } catch (InvalidImageException e) {
                System.err.println("Unicorr: ERROR: problem opening input image: " + e.getMessage() + ".");
                System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
        } catch (UnrecognizedOptionException unrecognizedOptionException) {
            // This handler must come before ParseException, its superclass; otherwise it would
            // never be reached.
            System.err.println(unrecognizedOptionException.getMessage());
            this.printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        } catch (ParseException pe) {
            System.err.println(pe.getMessage());
            this.printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    } // parseArgs

    /**
     * Static, so it can be called before any instance exists.
     */
    static void printUsage() {
        CommonOptions.printUsage(programName, options, "inputImage");
    }

} // Unicorr class

package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * GUI and command line application to estimate pH from two CEST spectra at different frequency offsets or
 * power levels.
 */
public class pHEstimator extends CEST implements AsymmetryAnalysis {
    /**
     * Used as the GUI tab to select, as the prefix of every error message and, in pHWorker, as the
     * worker's title, so these stay in step.
     */
    static final String APP_NAME = "pHEstimator";
    private static final String DUAL_POWER_NAME = "dualPower";
    private static final String CALIB_DUAL_FREQ_NAME = "calibDualFreq";
    private static final String CALIB_DUAL_POWER_NAME = "calibDualPower";
    static final String CORRECT_B1_NAME = "correctB1";

    /**
     * Entry point when running from the command line.
     *
     * @param argv the command line arguments.
     */
    public static void main(String[] argv) {
        // The constructor does all the work. On the command line every path ends in System.exit,
        // so main never returns normally.
        new pHEstimator(argv);
    }

    private static final boolean DEBUG_FLAG = false;
    static final boolean TRACE_FLAG = false;

    static final Option POWER_OPTION;
    private static final Options OPTIONS;
    static final Option CALIBRATION_OPTION;
    static {
        // OptionBuilder keeps its settings in static state until create() consumes them, so each
        // option's calls must run together, ending in create().
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Estimate pH from CEST at dual R.F. power. Default is to estimate from CEST at dual frequency offsets.");
        OptionBuilder.withLongOpt("power");
        POWER_OPTION = OptionBuilder.create("p");

        OPTIONS = new Options();

        // -c option
        OptionBuilder.hasArg(true);
        // Because the option is required, the parser itself throws a ParseException when -c is
        // absent, and the catch at the end of parseArguments handles it.
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("Set the pH calibration file.");
        OptionBuilder.withArgName("file-name");
        OptionBuilder.withType("");
        OptionBuilder.withLongOpt("calibration");
        CALIBRATION_OPTION = OptionBuilder.create("c");

        OPTIONS.addOption(CommonOptions.HELP);
        OPTIONS.addOption(CommonOptions.VERSION);
        OPTIONS.addOption(CommonOptions.VERBOSE);
        OPTIONS.addOption(POWER_OPTION);
        OPTIONS.addOption(CALIBRATION_OPTION);
    }

    /**
     * Defaults for command line mode; parseArguments may set dualPower and calibrationFile. On
     * that path b1Image stays null.
     */
    boolean dualPower = false;
    File calibrationFile = null;
    ReadableImage b1Image = null;

    /**
     * Filled by parseArguments. image1 is the denominator of the pH ratio, so the order of the two
     * images matters.
     */
    ReadableImage image1;
    ReadableImage image2;

    /**
     * Constructs an estimator from already-loaded inputs.
     */
    pHEstimator(ReadableImage[] images,
                int nFitParams,
                float[] freqOffsets,
                boolean dualFreq,
                Double zeroFreq,
                MaskBitSet bitMask,
                File maskPath,
                boolean dualPower,
                File calibPath,
                ReadableImage b1Image) {
        super(images, nFitParams, freqOffsets, dualFreq, zeroFreq, bitMask, maskPath, false);
        this.dualPower = dualPower;
        this.calibrationFile = calibPath;
        this.b1Image = b1Image;
    }

    /**
     * Parses and verifies the command line arguments, fits images and writes output image(s) to disk,
     * or shows the GUI when not in command line mode.
     *
     * @param argv input arguments.
     */
    private pHEstimator(String[] argv) {
        super(argv, APP_NAME);

        // Headless means command line mode; otherwise the analysis frame is shown and the worker
        // is driven from the GUI.
        if (Platform.isHeadless()) {
            this.parseArguments(argv, OPTIONS);

            pHWorker worker = null;
            try {
                // Building the worker reads and checks the calibration and creates the output
                // image on disk, so bad input fails here with its own exit status.
                worker = new pHWorker(this.image1, this.image2, dualPower, this.calibrationFile, this.b1Image,
                                      this.verbose);

            } catch (InvalidImageException e) {
                System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());

            } catch (InvalidArgumentException e) {
                System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());

            } catch (ImageSaveException e) {
                System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.IMAGE_WRITE_ERROR.getStatus());
            }

            // get() waits for doInBackground to finish and returns its status; the process exit
            // code is that status.
            worker.execute();

            try {
                ExitStatus status = worker.get();
                // doInBackground sets errorMessage on failure, so it is printed before exiting
                // with the matching status.
                if (worker.errorMessage != null) {
                    System.err.println(APP_NAME + ": ERROR: " + worker.errorMessage + ".");
                }
                System.exit(status.getStatus());
            } catch (InterruptedException e) {
                System.err.println(APP_NAME + ": interrupted.");
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            } catch (CancellationException e) {
                System.err.println(APP_NAME + ": cancelled.");
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            } catch (ExecutionException e) {
                System.err.println(APP_NAME + ": ERROR: execution error: " + e.getMessage() + ".");
                e.printStackTrace();
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        } else {
            CestAnalysisFrame appFrame = new CestAnalysisFrame();
            appFrame.setVisible(true);
            appFrame.selectTab(APP_NAME);
            // keep the app alive until the user presses Quit ...
            while (!appFrame.quitMe) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }

        // Reached only from the GUI branch; every headless path exits earlier.
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * Parses the command line arguments.
     *
     * @param argv    the arguments to be parsed (from the command line)
     * @param options the Options to parse for.
     */
    void parseArguments(String[] argv, Options options) {
        CommandLineParser parser = new GnuParser();
        try {
            CommandLine line = parser.parse(options, argv);

            // Help and version exit before any other option or argument is examined.
            if (line.hasOption(CommonOptions.HELP.getOpt())) {
                this.printUsage(APP_NAME, options);
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }

            if (line.hasOption(CommonOptions.VERSION.getOpt())) {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

            if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
                this.verbose = true;

            if (line.hasOption(POWER_OPTION.getOpt()))
                this.dualPower = true;

            // Only existence is checked here; the file's contents are parsed and validated when
            // the worker is built.
            if (line.hasOption(pHEstimator.CALIBRATION_OPTION.getOpt())) {
                String optionValue = line.getOptionValue(pHEstimator.CALIBRATION_OPTION.getOpt());
                this.calibrationFile = new File(optionValue);
                if (!this.calibrationFile.exists()) {
                    System.err.println(APP_NAME + ": ERROR: calibration file " + optionValue + " not found.");
                    System.exit(ExitStatus.IO_ERROR.getStatus());
                }
            } else {
                System.err.println(APP_NAME + ": ERROR: calibration file must be supplied.");
                System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
            }

            // Exactly two positional arguments are accepted: the first and second images.
            String[] args = line.getArgs();  // should be left with the image file paths as arguments
            if ((args != null) &&
                    (args.length >= 2)) {
                if (args.length > 2) {
                    System.err.println(APP_NAME + ": ERROR: too many arguments.");
                    printUsage(APP_NAME, options);
                    System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
                }

                // load the images
                try {
                    this.image1 = ImageUtils.getReadableImage(args[0]);
                } catch (com.velsavia.image.InvalidImageException e) {
                    System.err.println(APP_NAME + ": ERROR: could not read first input image: " + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }

                try {
                    this.image2 = ImageUtils.getReadableImage(args[1]);
                } catch (com.velsavia.image.InvalidImageException e) {
                    System.err.println(APP_NAME + ": ERROR: could not read second input image: " + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
            } else {
                System.err.println(APP_NAME + ": ERROR: not enough arguments.");
                this.printUsage(APP_NAME, options);
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

        } catch (UnrecognizedOptionException e) {
            // UnrecognizedOptionException is a subclass of ParseException, so it must be caught
            // first to get its own message.
            System.err.println("unrecognised option :" + e.getMessage());
            this.printUsage(APP_NAME, options);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            this.printUsage(APP_NAME, options);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    }

    /**
     * Computes the asymmetry at a specific frequency offset.
     *
     * @param freqPixels      the array of pixels making up a single z-spectrum.
     * @param lowMirrorFreq   the low frequency offset for computing the asymmetry.
     * @param highMirrorFreq  the high frequency offset for computing the asymmetry.
     * @return                a zero-filled pixel array the length of the z-spectrum.
     */
    @Override
    public float[] computeAsymmetry(final float[] freqPixels,
                                    final float lowMirrorFreq,
                                    final float highMirrorFreq) {
        return new float[freqPixels.length];
    }

    /**
     * Creates the input panel for this Analyser.
     *
     * @param parent the parent CestAnalysisFrame.
     * @param name   de-facto name for this type of app.
     * @return the input panel.
     */
    static PHEstimationPanel createInputPanel(CestAnalysisFrame parent, String name) {
        return new PHEstimationPanel(parent, name);
    }

    /**
     * Prints the usage information for the command line version of this App.
     * Errors are printed on System.err.
     *
     * @param appName    de-facto name for this type of app.
     * @param options    the program options.
     */
    @Override
    void printUsage(final String appName, final Options options) {
        // Trailing positional arguments are named in the order they are read: image1, then image2.
        CommonOptions.printUsage(appName, options, "image1 image2");
    }

}

/*
 * Runs the AIF resampling tool. From the command line, it parses the arguments into fields, loads
 * an arterial input function from a file, optionally fits a recirculation model to it, and writes
 * it out resampled at the requested time step with optional leading zero padding. Without a
 * command line, it opens a window and waits until the window reports it is finished. The two
 * static blocks build the shared option set that both parsing and usage printing read. Every path
 * through the constructor ends in System.exit, either on an error or after the work is done.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.license.License;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import javax.swing.JFrame;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The AIFResampler application: re-samples or fits an arterial input function (AIF).
 *
 */
public class AIFResampler
{
    /**
     * The name of this application.
     */
    static final String APP_NAME = "AIFResampler";

    /**
     * Command line option that turns on recirculation model fitting.
     */
    static final Option FIT_OPTION;

    /**
     * Command line option that specifies the contrast arrival time.
     */
    static final Option CONTRAST_TIME_OPTION;

    /**
     * Command line option that specifies the number of values to pre-pend to the output AIF.
     */
    static final Option PAD_OPTION;

    /**
     * OptionBuilder keeps its settings in static state, so each run of setter calls is consumed by
     * the following create() call, which builds one option from them.
     */
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Fit the recirculation model to the input AIF data, rather than resample it." +
                                          " Resampling to the requested time between samples is the default action.");
        OptionBuilder.withLongOpt("fit");
        FIT_OPTION = OptionBuilder.create("f");

        // The contrast time option is cloned from Perfusion's image time option, so the
        // description set in the next static block applies to this copy.
        CONTRAST_TIME_OPTION = (Option)Perfusion.imageTimeOption.clone();
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Pad the output AIF with N zero concentration values before the contrast bolus arrival.");
        OptionBuilder.withLongOpt("pad");
        OptionBuilder.withArgName("N");
        OptionBuilder.withType(1);
        PAD_OPTION = OptionBuilder.create("p");
    } // static

    /**
     * The set of command line options.
     */
    private static final Options OPTIONS;

    /**
     * Java runs static initialisers in the order they appear, so the three options built above
     * already exist when they are added here.
     */
    static
    {
        OPTIONS = new Options();
        OPTIONS.addOption(CommonOptions.HELP);
        OPTIONS.addOption(CommonOptions.VERSION);
        OPTIONS.addOption(CommonOptions.VERBOSE);
        OPTIONS.addOption(FIT_OPTION);
        // The cloned option's description is replaced with wording for this tool, which is what
        // printUsage shows.
        CONTRAST_TIME_OPTION.setDescription("Specifies and fixes the time of contrast arrival (in seconds)" +
                                                " when fitting the recirculation model." +
                                                " The default is to automatically determine the contrast arrival time.");
        OPTIONS.addOption(CONTRAST_TIME_OPTION);
        OPTIONS.addOption(PAD_OPTION);
    } // static

    /**
     * The main method of this application.
     *
     * @param argv the list of command line arguments.
     */
    public static void main(final String argv[])
    {
        // The constructor runs the whole application and finishes with System.exit, so nothing
        // after this call is needed.
        new AIFResampler(argv);

    } // main method

    /**
     * The input Arterial Input Function file.
     */
    private File inputFile = null;

    /**
     * The output Arterial Input Function file.
     */
    private File outputFile = null;

    /**
     * The required time between output samples.
     */
    private double deltaT;

    /**
     * Do we fit a recirculation model?
     */
    private boolean fitModel = false;

    /**
     * The contrast arrival time (in seconds).
     */
    private Double contrastArrivalTime = null; // means to estimate it from the input function

    /**
     * Do we automatically determine the contrast arrival time?
     */
    private boolean autoDetectArrival = true;

    /**
     * The number of zero values to pre-pend to the output AIF (if any).
     */
    private int padCount = 0;

    /**
     * The verbose flag.
     */
    private boolean verbose = false;

    /**
     * Constructs and shows the AIFResampler application.
     *
     * @param argv the array of command-line arguments.
     */
    private AIFResampler(final String[] argv)
    {
        // Platform initialisation
        Platform.initialise();

        // Check the licence for this application
        Platform.registerProgram(AIFResampler.APP_NAME, (License) null);

        // Programmer check for duplicate options
        CommonOptions.checkForDuplicateOptions(OPTIONS);

        // Command-line mode does the work immediately, with no window.
        if (Platform.isCommandLine()) // called from the command line - no GUI
        {
            // parseArguments exits the JVM on help, version or any invalid input, so every field
            // used below is set and checked once it returns.
            this.parseArguments(argv); // set fields from command line
            ArterialInputFunction inputAif = null;
            try
            {
                // contrastArrivalTime stays null and autoDetectArrival stays true unless the
                // contrast time option was given together with fitting.
                inputAif = ArterialInputFunction.fromFileWithFit(this.inputFile,
                                                                 this.fitModel,
                                                                 this.contrastArrivalTime,
                                                                 this.autoDetectArrival,
                                                                 APP_NAME,
                                                                 this.verbose);
            }
            catch (IOException e)
            {
                // System.exit does not return, so a failed load never reaches the resampling step.
                System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }
            catch (ParseException e)
            {
                System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }
            catch (NotFittedException e)
            {
                System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
                // A failed model fit is reported with its own numerical-error exit status,
                // separate from the I/O and parse failures above.
                System.exit(ExitStatus.NUMERICAL_ERROR.getStatus());
            }
            // This point is reached only when inputAif was loaded, because each catch above exits.
            try
            {
                // The AIF is sampled every deltaT seconds and written to the output file. For
                // example, a delta-t of 0.5 with padCount 3 requests samples half a second apart,
                // with three zero values added first.
                inputAif.sampleOffset(this.deltaT,
                                      this.padCount,
                                      this.outputFile);
            }
            catch (IOException e)
            {
                System.err.println(APP_NAME + ": ERROR: couldn't write to output AIF file: " + e.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }
        }
        else // show the GUI
        {
            // The working directory is switched only when a preferred directory is returned and it
            // exists as a directory. A null result leaves user.dir unchanged.
            File startDir = Util.getPreferredStartupDirectory();
            if (startDir != null)
                if (startDir.exists() && startDir.isDirectory())
                    System.setProperty("user.dir", startDir.getPath());

            final AIFResamplerWindow window = new AIFResamplerWindow((JFrame) null);
            window.setVisible(true);
            // The main thread polls the window's finished flag every 100 ms and then falls through
            // to the normal exit below.
            while (!window.finished)
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ee)
                {
                    System.err.println(APP_NAME + ": ERROR: interrupted - exiting.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
        }

        // Reached after a successful command-line write, or after the window sets its finished
        // flag.
        System.exit(ExitStatus.NORMAL.getStatus());

    } // constructor


    /**
     * Parses the command line arguments, and sets up this application.
     *
     * @param argv the list of command line arguments.
     */
    private void parseArguments(final String[] argv)
    {
        // command option parser
        final CommandLineParser parser = new GnuParser();
        // Parse errors from commons-cli are handled by the two catch blocks at the end of this
        // method.
        try
        {
            final CommandLine line = parser.parse(OPTIONS, argv);
            // Help and version are checked before any other option, so they exit before argument
            // counts or values are validated.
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
                this.verbose = true;

            if (line.hasOption(FIT_OPTION.getOpt()))
                this.fitModel = true;

            // The fit flag was read above whatever order the options were typed in, so this check
            // sees the final value of fitModel.
            if (line.hasOption(CONTRAST_TIME_OPTION.getOpt()))
            {
                try
                {
                    // A value that cannot be parsed as a number goes to the NumberFormatException
                    // handler below. A valid value given without the fit option exits before
                    // autoDetectArrival is cleared.
                    this.contrastArrivalTime = Double.valueOf(line.getOptionValue(CONTRAST_TIME_OPTION.getOpt()));
                    if (!this.fitModel)
                    {
                        System.err.println(APP_NAME + ": ERROR: you may not specify the time of contrast arrival unless " +
                                               "you are fitting a recirculation model to the AIF.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                    // Automatic detection is switched off only after a valid time has been
                    // accepted for fitting.
                    this.autoDetectArrival = false;
                }
                catch (NumberFormatException e)
                {
                    System.err.println(APP_NAME + ": ERROR: invalid contrast arrival time: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(PAD_OPTION.getOpt()))
            {
                try
                {
                    // Padding defaults to 0. For example, "3" gives padCount 3, "-1" is rejected
                    // below, and "x" goes to the NumberFormatException handler.
                    this.padCount = Integer.parseInt(line.getOptionValue(PAD_OPTION.getOpt()));
                    if (this.padCount < 0)
                    {
                        System.err.println(APP_NAME + ": ERROR: number of pad values must not be negative.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException e)
                {
                    System.err.println(APP_NAME + ": ERROR: invalid number of zero pad values: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // Exactly three positional arguments are required, in the order delta-t, input file,
            // output file.
            final String[] args = line.getArgs();
            if (args == null || args.length < 3)
            {
                System.err.println(APP_NAME + ": ERROR: not enough arguments.");
                printUsage();
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            if (args.length > 3)
            {
                System.err.println(APP_NAME + ": ERROR: too many arguments.");
                printUsage();
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            try
            {
                this.deltaT = Double.valueOf(args[0]);
            }
            catch (NumberFormatException nfe)
            {
                System.err.println(APP_NAME + ": ERROR: invalid time between output samples: " + nfe.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            // Zero and negative time steps are rejected. For example, "0" exits here while "0.5"
            // is accepted.
            if (this.deltaT <= 0)
            {
                System.err.println(APP_NAME + ": ERROR: time between output samples must be positive.");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            // No existence check is made here; the files are first used when the constructor loads
            // and writes the AIF.
            this.inputFile = new File(args[1]);

            this.outputFile = new File(args[2]);

        } // try
        catch (UnrecognizedOptionException f)
        {
            // UnrecognizedOptionException is a subclass of commons-cli's ParseException, so it
            // must be caught first to get its own handling.
            System.err.println(f.getMessage());
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (org.apache.commons.cli.ParseException e)
        {
            // The fully qualified name is needed because java.text.ParseException is also
            // imported, for the AIF loading step.
            System.err.println(e.getMessage());
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    } // parseArguments method


    /**
     * Prints the command line usage.
     */
    static void printUsage()
    {
        // The syntax line names the three positional arguments that parseArguments expects, in the
        // same order.
        final String cmdLineSyntax = "delta-t AIFInputFile AIFOutputFile\n" +
            "delta-t is the required time between samples in the output file.";
        CommonOptions.printUsage(APP_NAME,
                                 OPTIONS,
                                 cmdLineSyntax);
    } // printUsage method


} // AIFResampler class

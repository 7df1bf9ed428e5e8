/*
 * Combines three greyscale images, one each for the red, green and blue channels, into a single
 * RGB image, run either from the command line or through a GUI frame. The constructor does all the
 * work: it initialises the platform, checks out a licence and registers the program, then either
 * parses arguments or opens the frame. In command-line mode, parseArguments fills the image,
 * range, verbose and output-name fields, which are then handed to a ToRGBWorker; the worker's
 * ExitStatus becomes the process exit code. Failures at each stage print a message and exit with
 * their own ExitStatus code.
 */
package com.velsavia.apps.organise;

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

import java.io.IOException;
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
 * The ToRGB application is used to combine three separate images into one 3-channel RGB image.
 * Run <code>ToRGB -help</code> for a list of the command-line options.
 */
public class ToRGB
{
    /**************************************************************
     ************************ Constants ***************************
     **************************************************************/

    /**
     * The program name.
     */
    public final static String PROGRAM_NAME = "ToRGB";

    /**
     * The product name required to check out a licence.
     */
    private static final String LICENSE_PRODUCT_NAME = "JimTools";

    /**
     * The -r command-line option.
     */
    final static Option redIntensityOption;

    /**
     * The -g command-line option.
     */
    final static Option greenIntensityOption;

    /**
     * The -b command-line option.
     */
    final static Option blueIntensityOption;

    /**
     * The command-line options.
     */
    private final static Options options;

    /**
     * OptionBuilder keeps its settings in static state that create() consumes and resets, so each
     * option's hasArg/withDescription/withLongOpt/withArgName calls must come directly before its
     * own create() call; interleaving two options' calls would mix their settings.
     */
    static
    {
        // the -r command-line option
        OptionBuilder.hasArg(true);
        // This text appears in the usage listing; when an option is absent its range field stays
        // null, and that null is what reaches the worker.
        OptionBuilder.withDescription("Set the intensity range of the red-channel image. min is the " +
                "greyscale image intensity that maps to a red intensity of zero, and max is the " +
                "greyscale image intensity that maps to a red intensity of 255. " +
                "The defaults are the 2nd and 98th percentiles of the greyscale image intensities.");
        OptionBuilder.withLongOpt("red-intensity");
        // Only the usage placeholder; the value itself is split and converted by
        // parseIntensityRange, so "100:4000" becomes {100.0, 4000.0}.
        OptionBuilder.withArgName("min:max");
        redIntensityOption = OptionBuilder.create("r");

        // the -g command-line option
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Set the intensity range of the green-channel image. min is the " +
                "greyscale image intensity that maps to a green intensity of zero, and max is the " +
                "greyscale image intensity that maps to a green intensity of 255. " +
                "The defaults are the 2nd and 98th percentiles of the greyscale image intensities.");
        OptionBuilder.withLongOpt("green-intensity");
        OptionBuilder.withArgName("min:max");
        greenIntensityOption = OptionBuilder.create("g");

        // the -b command-line option
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Set the intensity range of the blue-channel image. min is the " +
                "greyscale image intensity that maps to a blue intensity of zero, and max is the " +
                "greyscale image intensity that maps to a blue intensity of 255. " +
                "The defaults are the 2nd and 98th percentiles of the greyscale image intensities.");
        OptionBuilder.withLongOpt("blue-intensity");
        OptionBuilder.withArgName("min:max");
        blueIntensityOption = OptionBuilder.create("b");

        // the command-line options
        options = new Options();
        // The short names r, g and b must not clash with the common options' names, which the
        // duplicate check in the constructor enforces at startup.
        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERBOSE);
        options.addOption(CommonOptions.VERSION);
        options.addOption(ToRGB.redIntensityOption);
        options.addOption(ToRGB.greenIntensityOption);
        options.addOption(ToRGB.blueIntensityOption);
    }

    /**
     * Application entry point.
     *
     * @param args command-line arguments.
     */
    public static void main(String[] args)
    {
        // The constructor does most things
        new ToRGB(args);
    }

    /***************************************************************
     ***************** Non-static fields *****************************
     *****************************************************************/

    /**
     * The red channel intensity range for linear mapping to 0 .. 255.
     */
    private double[] redRange;

    /**
     * The green channel intensity range for linear mapping to 0 .. 255.
     */
    private double[] greenRange;

    /**
     * The blue channel intensity range for linear mapping to 0 .. 255.
     */
    private double[] blueRange;

    /**
     * Whether to print progress messages.
     */
    private boolean verbose;

    /**
     * The images to read in.
     */
    private ReadableImage[] images;

    /**
     * The resulting image will be written to this file.
     */
    private String outputImageName;

    /**************************************************************
     ************************** Methods ***************************
     **************************************************************/

    /**
     * Constructor.
     *
     * @param arguments the command-line arguments.
     */
    private ToRGB(final String[] arguments)
    {
        Platform.initialise();

        // get the licence
        License l = License.getLicense(ToRGB.LICENSE_PRODUCT_NAME,
                Build.getMajorVersion());
        // The licence is checked before any argument is parsed, so even -help or -version exits
        // with NO_LICENSE when no licence is available.
        if (l == null) // we didn't get a license
            System.exit(ExitStatus.NO_LICENSE.getStatus()); // exit immediately

        Platform.registerProgram(PROGRAM_NAME, l);

        // A null range means no range was given on the command line for that channel.
        this.redRange = null;
        this.greenRange = null;
        this.blueRange = null;
        this.verbose = false;
        // Index 0 is red, 1 is green and 2 is blue, matching the order of the positional arguments
        // and ToRGBWorker.channelName(i).
        this.images = new ReadableImage[3];
        this.outputImageName = null;

        // Runs on every start, before parsing, so a clash among the registered options is caught
        // even in GUI mode.
        CommonOptions.checkForDuplicateOptions(ToRGB.options);

        if (Platform.isCommandLine())
        {     // command-line mode
            // parse command line arguments
            this.parseArguments(arguments);

            // create the worker
            ToRGBWorker worker = null;
            try
            {
                // The worker constructor can reject the inputs; each exception type maps to its
                // own exit status, and every catch exits, so worker is non-null whenever execute()
                // is reached.
                worker = new ToRGBWorker(this.images,
                        this.redRange,
                        this.greenRange,
                        this.blueRange,
                        this.outputImageName,
                        this.verbose);
            }
            catch (InvalidArgumentException e)
            {
                System.err.println("ToRGB: ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (InvalidImageException e)
            {
                System.err.println("ToRGB: ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
            }
            catch (CancelledException e)
            {
                System.err.println("ToRGB: cancelled.");
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }

            // run it
            worker.execute();
            try
            {
                // get() waits for the worker to finish; its ExitStatus becomes the exit code, and
                // any errorMessage the worker set is printed first.
                ExitStatus status = worker.get();
                if (worker.errorMessage != null)
                    System.err.println("ToRGB: ERROR: " + worker.errorMessage + ".");
                System.exit(status.getStatus());
            }
            catch (InterruptedException | CancellationException e)
            {
                // Interruption while waiting and cancellation of the task are both reported as a
                // user cancellation, with no message.
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (ExecutionException e)
            {
                // ExecutionException wraps an exception thrown inside the worker's task, so its
                // stack trace is printed and the run counts as an internal error.
                System.err.println("ToRGB: ERROR: " + e.getMessage() + ".");
                e.printStackTrace();
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        }
        else
        {        // GUI mode
            // The main thread polls the frame's quitMe flag every 100 ms and ignores
            // interruptions, so it stays in this loop until the frame sets the flag.
            ToRGBFrame f = new ToRGBFrame(null);
            f.setVisible(true);
            while (!f.quitMe)
            {
                try
                {
                    Thread.sleep(100L);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        // The command-line branch exits in each of its own branches, so this line is reached after
        // the GUI loop ends, always with NORMAL status.
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * Parse command-line arguments.
     *
     * @param arguments the command-line arguments.
     */
    private void parseArguments(final String[] arguments)
    {
        CommandLineParser clp = new GnuParser();
        CommandLine cl;
        try
        {
            // UnrecognizedOptionException is a subclass of ParseException, so its catch must stay
            // above the general ParseException catch or it could never be reached; both give
            // UNRECOGNIZED_ARGUMENT.
            cl = clp.parse(ToRGB.options, arguments);

            // Help is checked before version and before the positional-argument count, so -help
            // works without the four file names and wins when both -help and -version are given.
            if (cl.hasOption(CommonOptions.HELP.getOpt()))
            {
                CommonOptions.printUsage(ToRGB.PROGRAM_NAME, ToRGB.options,
                        "redImage greenImage blueImage outputImageName");
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }

            if (cl.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

            if (cl.hasOption(CommonOptions.VERBOSE.getOpt()))
                this.verbose = true;

            // The range's ParseException is caught here rather than by the outer handler, so a bad
            // value gives a channel-specific message and INVALID_ARGUMENT instead of
            // UNRECOGNIZED_ARGUMENT.
            if (cl.hasOption(redIntensityOption.getOpt()))
                try
                {
                    this.redRange = parseIntensityRange(cl.getOptionValue(redIntensityOption.getOpt()));
                }
                catch (ParseException e)
                {
                    System.err.println(ToRGB.PROGRAM_NAME + ": could not get red image intensity range: " +
                            e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }

            if (cl.hasOption(greenIntensityOption.getOpt()))
                try
                {
                    this.greenRange = parseIntensityRange(cl.getOptionValue(greenIntensityOption.getOpt()));
                }
                catch (ParseException e)
                {
                    System.err.println(ToRGB.PROGRAM_NAME + ": could not get green image intensity range: " +
                            e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }

            if (cl.hasOption(blueIntensityOption.getOpt()))
                try
                {
                    this.blueRange = parseIntensityRange(cl.getOptionValue(blueIntensityOption.getOpt()));
                }
                catch (ParseException e)
                {
                    System.err.println(ToRGB.PROGRAM_NAME + ": could not get blue image intensity range: " +
                            e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }


            // get all of the non options
            String[] args = cl.getArgs();
            // Exactly four positional arguments are required: red, green and blue inputs in that
            // order, then the output name, e.g. "ToRGB -r 0:1000 a b c out".
            if (args == null || args.length != 4)
            {
                System.err.println(ToRGB.PROGRAM_NAME + ": ERROR: specify four non-optional arguments.");
                CommonOptions.printUsage(ToRGB.PROGRAM_NAME, ToRGB.options,
                        "redImage greenImage blueImage outputImageName");
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            // get the images to read in
            for (int i = 0; i < 3; i++)
            {
                try
                {
                    // Images are opened here during parsing, before the worker exists; the first
                    // one that fails stops the program, so any later channels are never opened.
                    this.images[i] = ImageUtils.getReadableImage(args[i]);
                }
                catch (InvalidImageException e)
                {
                    System.err.println(ToRGB.PROGRAM_NAME + ": ERROR: problem opening " +
                            ToRGBWorker.channelName(i) + " channel image: " +
                            e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
            }
            // The output name is stored as given; this method does not check it.
            this.outputImageName = args[3];
        }
        // trap command line option errors
        catch (UnrecognizedOptionException e)
        {
            // Only the parser's message is printed, followed by the usage listing.
            System.err.println(e.getMessage());
            CommonOptions.printUsage(ToRGB.PROGRAM_NAME, ToRGB.options,
                    "redImage greenImage blueImage outputImageName");
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (ParseException e)
        {
            System.err.println(e.getMessage());
            CommonOptions.printUsage(ToRGB.PROGRAM_NAME, ToRGB.options,
                    "redImage greenImage blueImage outputImageName");
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    }

    /**
     * Get an intensity range.
     *
     * @param rangeString the range in String format, expected to be e.g. "0:255".
     * @return the intensity range.
     * @throws ParseException if no valid intensity range could be found in the string.
     */
    private double[] parseIntensityRange(String rangeString) throws ParseException
    {
        double[] range = new double[2];
        // String.split drops trailing empty strings, so "5:" gives one component and fails the
        // count with "1 found", while ":5" gives two components whose empty minimum fails to
        // convert below.
        String[] components = rangeString.split(":");
        if (components.length != 2)
            throw new ParseException("exactly 2 values required; " + components.length + " found");
        // Index 0 is the minimum and index 1 the maximum; for "0:255" the result is {0.0, 255.0}.
        for (int i = 0; i < range.length; i++)
        {
            try
            {
                // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3",
                // "NaN" or "Infinity"; the two values are not compared with each other here.
                range[i] = Double.parseDouble(components[i]);
            }
            catch (NumberFormatException e)
            {
                // The NumberFormatException is turned into a ParseException so the caller's
                // per-channel handler reports it like a wrong component count.
                throw new ParseException("could not get " + (i == 0 ? "minimum" : "maximum") +
                        " intensity value from \"" + components[i] + "\"");
            }
        }
        // A new array is built on every call, so each channel field holds its own array.
        return range;
    }


}

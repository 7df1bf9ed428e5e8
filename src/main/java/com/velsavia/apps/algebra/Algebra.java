/*
 * Command-line and GUI launcher for an image-algebra tool: it checks a licence, then either parses
 * arguments into fields and hands them to an AlgebraWorker, or opens an AlgebraFrame and waits for
 * it to close. In command-line mode parseArgs fills the private fields, which the constructor then
 * passes unchanged to the worker, so parseArgs must run before the worker is built. Positional
 * arguments are a comma-separated list of N variable names, a formula, N input images in the same
 * order as the names, and one output image name. Every error found while parsing prints a message
 * and exits the JVM with a specific ExitStatus code rather than throwing.
 */
package com.velsavia.apps.algebra;

import com.velsavia.apps.fitter.Fitter;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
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
 * Evaluates a formula over a set of input images, each image supplying the value of one
 * variable, and writes the result to an output image.
 * <p>
 * Runs from the command line, or with a GUI when not in command-line mode.
 */
public final class Algebra
{
    /**
     * Used as the prefix of most error messages printed here and as the name passed to
     * Platform.registerProgram.
     */
    public static final String PROGRAM_NAME = "Algebra";

    /**
     * The product name used for the licence check.
     */
    private static final String PRODUCT_NAME = "JimTools";

    /**
     * For command-line parsing. To clip the minimum value.
     */
    private static final Option clipMinOption =
            OptionBuilder.hasArg(true)
                         .withDescription("Clips the lowest possible value of the output to <min>.")
                         .withLongOpt("clip-min")
                         .withArgName("min")
                         .withType(Double.valueOf(0.0))
                         .create("n");

    /**
     * For command-line parsing. To clip the maximum value.
     */
    private static final Option clipMaxOption =
            OptionBuilder.hasArg(true)
                         .withDescription("Clips the highest possible value of the output to <max>.")
                         .withLongOpt("clip-max")
                         .withArgName("max")
                         .withType(Double.valueOf(0.0))
                         .create("x");

    /**
     * Command-line options.
     */
    private static final Options OPTIONS = new Options();

    /**
     * Fills OPTIONS once when the class loads, so the set is complete before the constructor
     * checks it for duplicates and before parseArgs or printUsage read it.
     */
    static
    {
        Algebra.OPTIONS.addOption(CommonOptions.HELP);
        Algebra.OPTIONS.addOption(CommonOptions.VERSION);
        Algebra.OPTIONS.addOption(CommonOptions.VERBOSE);
        Algebra.OPTIONS.addOption(CommonOptions.THRESHOLD);
        Algebra.OPTIONS.addOption(CommonOptions.BRAINFINDER);
        Algebra.OPTIONS.addOption(DynamicMaskSelectorWorker.BT_OPTION);
        Algebra.OPTIONS.addOption(CommonOptions.MASK_IMAGE);
        Algebra.OPTIONS.addOption(CommonOptions.MASK_ROIS);
        Algebra.OPTIONS.addOption(Algebra.clipMinOption);
        Algebra.OPTIONS.addOption(Algebra.clipMaxOption);
        // The force-float Option object is taken from Fitter, so both programs accept the same
        // flag.
        Algebra.OPTIONS.addOption(Fitter.forceFloatOption);
    }

    /**
     * Runs the program, either from the command line or with a GUI.
     *
     * @param args the command line arguments.
     */
    private Algebra(final String[] args)
    {
        Platform.initialise();
        // A null licence means none is available for this product and major version; the program
        // exits before any platform registration or argument parsing.
        final License l = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
        if (l == null)
        {
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        }
        Platform.registerProgram(PROGRAM_NAME, l);

        // Runs after the static block, so it sees every option added there, including those taken
        // from CommonOptions, DynamicMaskSelectorWorker and Fitter, whose short names could clash.
        CommonOptions.checkForDuplicateOptions(OPTIONS);

        if (Platform.isCommandLine())
        {
            // Exits the JVM itself on any bad argument, so when it returns the formula, input
            // images, variable names and output name have all been set.
            this.parseArgs(args); // parse the command-line arguments

            AlgebraWorker worker = null;

            // create and run a image expression processor:
            try
            {
                // Null threshold or clip values mean the option was not given; brainThreshold
                // keeps its 0.35 default unless overridden with brain finding on.
                worker = new AlgebraWorker(formula,
                                           threshold,
                                           minClip,
                                           maxClip,
                                           inputImages,
                                           variableNames,
                                           brainFinder,
                                           brainThreshold,
                                           maskImage,
                                           maskRoisFile,
                                           this.outputImageName,
                                           forceFloat,
                                           verbose);
            }
            catch (final InvalidArgumentException e)
            {
                System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                // System.exit does not return, so worker is never left null when execution reaches
                // the call to execute().
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            // The worker starts only after its constructor has accepted the arguments.
            worker.execute();
            try
            {
                // Waits for the worker's outcome; the ExitStatus it yields becomes the process
                // exit code, and any errorMessage set by the worker is printed first.
                final ExitStatus status = worker.get();
                if (worker.errorMessage != null)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
                }
                System.exit(status.getStatus());
            }
            catch (final InterruptedException | CancellationException e)
            {
                // An interrupted wait or a cancelled worker maps to the user-cancel exit code.
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (final ExecutionException e)
            {
                // The worker itself threw, so the message is reported with a stack trace and an
                // internal-error code.
                System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                e.printStackTrace();
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        }
        else // graphics mode
        {
            // set the working directory based on the preferences
            File preferredStartupDirectory = Util.getPreferredStartupDirectory();
            // user.dir is overridden only when the preferred directory exists and is a directory;
            // otherwise the launch directory stays in place.
            if (preferredStartupDirectory != null &&
                preferredStartupDirectory.exists() &&
                preferredStartupDirectory.isDirectory())
            {
                System.setProperty("user.dir", preferredStartupDirectory.getPath());
            }

            final AlgebraFrame frame = new AlgebraFrame();
            frame.setVisible(true);
            // Keeps the constructor alive until the frame sets quitMe, polling every 100 ms; an
            // interrupt is swallowed, so the loop simply polls again.
            while (!frame.quitMe)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (final InterruptedException e)
                {
                }
            }
        }

        // Reached only from graphics mode, since every command-line branch has already exited.
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * The program starting point.
     *
     * @param args the command-line arguments.
     */
    public static void main(final String[] args)
    {
        // All work happens in the constructor; the instance is never kept.
        new Algebra(args);
    }

    /**
     * Parse the command-line arguments.
     *
     * @param argv the command-line arguments.
     */
    private void parseArgs(final String[] argv)
    {
        // create the command line parser:
        final CommandLineParser parser = new GnuParser();

        // Options and positional arguments come from a single parse; any unknown or malformed
        // option lands in one of the two catch blocks at the end.
        try
        {
            // parse the options:
            final CommandLine line = parser.parse(OPTIONS, argv);

            // process those options...

            // ...start with the common options:
            if (line.hasOption(CommonOptions.HELP.getOpt()))
            {
                // Help and version are handled first and exit at once, so no other option or
                // positional argument is checked when they are present.
                Algebra.printUsage();
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }

            if (line.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

            if (line.hasOption(Fitter.forceFloatOption.getOpt()))
            {
                this.forceFloat = true;
            }

            if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            {
                this.verbose = true;
            }

            if (line.hasOption(clipMinOption.getOpt()))
            {
                try
                {
                    // The option's declared Double type is not relied on; the raw string is parsed
                    // here, so "--clip-min 0.5" gives 0.5 while "abc" exits with an
                    // invalid-argument status.
                    this.minClip = Double.valueOf(line.getOptionValue(clipMinOption.getOpt()));
                }
                catch (final NumberFormatException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: bad minimum clip value.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(clipMaxOption.getOpt()))
            {
                try
                {
                    this.maxClip = Double.valueOf(line.getOptionValue(clipMaxOption.getOpt()));
                }
                catch (final NumberFormatException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: missing maximum clip value.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // Brain finding must be read before the brain threshold below, because the threshold
            // is only accepted when this flag is already set.
            if (line.hasOption(CommonOptions.BRAINFINDER.getOpt()))
            {
                this.brainFinder = true;
            }

            if (line.hasOption(DynamicMaskSelectorWorker.BT_OPTION.getOpt()))
            {
                if (this.brainFinder)
                {
                    try
                    {
                        this.brainThreshold =
                                Float.parseFloat(line.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()));
                        // Written with negated comparisons so that NaN also fails; only values
                        // strictly inside (0, 1) pass, so 0.5 is kept while 0 or 1 exits.
                        if (!(this.brainThreshold > 0.0F) || !(this.brainThreshold < 1.0F))
                        {
                            System.err.println(
                                    PROGRAM_NAME + ": ERROR: brain threshold fraction must be between 0 and 1 exclusive.");
                            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                        }
                    }
                    catch (final NumberFormatException e)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: bad brain threshold fraction: "
                                                   + line.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt())
                                                   + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                else
                {
                    // Without brain finding the threshold is not parsed at all, so even a
                    // malformed value only produces this warning.
                    System.err.println(
                            PROGRAM_NAME + ": WARNING: brain isolation not enabled; brain threshold fraction ignored.");
                }
            }

            if (line.hasOption(CommonOptions.THRESHOLD.getOpt()))
            {
                try
                {
                    // Stays null when the option is absent, and that null is what the worker
                    // receives.
                    this.threshold =
                            Double.valueOf(line.getOptionValue(CommonOptions.THRESHOLD.getOpt()));
                }
                catch (final NumberFormatException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: bad threshold value.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(CommonOptions.MASK_IMAGE.getOpt()))
            {
                String optionValue = line.getOptionValue(CommonOptions.MASK_IMAGE.getOpt());
                try
                {
                    // The mask image is opened and turned into a bit set during parsing, so an
                    // unreadable mask stops the program before any input image is opened.
                    this.maskImage =
                            new MaskBitSet(ImageUtils.getReadableImage(optionValue));
                }
                catch (InvalidImageException e)
                {
                    System.err.println("Algebra: ERROR: could not open mask image: " + e.getMessage());
                    // A mask that cannot be opened uses the image-open status, the same code as an
                    // unreadable input image.
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
            }

            if (line.hasOption(CommonOptions.MASK_ROIS.getOpt()))
            {
                String optionValue = line.getOptionValue(CommonOptions.MASK_ROIS.getOpt());
                // Only wraps the path; the file is not opened or checked for existence here.
                this.maskRoisFile = new File(optionValue);
            }

            // check the number of arguments:
            final String[] args = line.getArgs();
            // Four is the fewest positional arguments possible: one variable name, the formula,
            // one image and the output name.
            if (args == null || args.length < 4)
            {
                System.err.println("Algebra: specify at least four non-optional arguments.");
                Algebra.printUsage();
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            // read the comma-separated list of variables:
            List<String> varNames = new LinkedList<>();
            try (StringReader stringReader = new StringReader(args[0]))
            {
                StreamTokenizer tokenizer = new StreamTokenizer(stringReader);
                // Commas are added as separators alongside the default whitespace, so "a,b" and
                // "a, b" both yield the names a and b.
                tokenizer.whitespaceChars(',', ',');
                try
                {
                    while (tokenizer.nextToken() != StreamTokenizer.TT_EOF)
                    {
                        // With the tokenizer's default syntax, a token starting with a digit is
                        // parsed as a number and rejected here, while letters followed by digits,
                        // such as v1, form a valid word.
                        if (tokenizer.ttype != StreamTokenizer.TT_WORD)
                        {
                            System.err.println(PROGRAM_NAME + ": ERROR: invalid variable name: " + tokenizer.nval + ".");
                            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                        }
                        // Names are kept in input order, and duplicates are not removed here.
                        varNames.add(tokenizer.sval);
                    }
                }
                catch (IOException ex)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR reading variable names:" + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }
            int nVarNames = varNames.size();

            // check that there are the correct number of images.
            if (args.length < nVarNames + 3)
            {
                // The expected count is N + 3 (name list, formula, output name); for "a,b" with
                // x.img y.img out.img that is 2 + 3 = 5 arguments, so 4 arguments land here and 6
                // in the next check.
                System.out.println(PROGRAM_NAME
                                           + ": ERROR: not enough input images for this many variables, or missing output file name.");
                Algebra.printUsage();
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            // Together with the previous check this demands exactly N + 3 arguments, and with the
            // earlier minimum of four it forces at least one variable.
            if (args.length > nVarNames + 3)
            {
                System.out.println(PROGRAM_NAME + ": ERROR: too many input images for this many variables.");
                Algebra.printUsage();
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            // get the formula and the names of the input files and output image:

            this.formula = args[1];

            // Both arrays have one slot per variable and are filled in step, so index i pairs the
            // image at args[i + 2] with the i-th name.
            this.inputImages = new ReadableImage[nVarNames];
            this.variableNames = new String[nVarNames];
            for (int i = 0; i < nVarNames; i++)
            {
                try
                {
                    this.inputImages[i] = ImageUtils.getReadableImage(args[i + 2]);
                }
                catch (InvalidImageException e)
                {
                    // The reported file number is 1-based, matching the order of images on the
                    // command line.
                    System.err.println(PROGRAM_NAME
                                               + ": ERROR opening input file " + (i + 1) + " "
                                               + args[i + 2] + ": "
                                               + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
                this.variableNames[i] = varNames.get(i);
            }
            // With the count exactly N + 3, the last argument is args[N + 2], the one right after
            // the final input image.
            this.outputImageName = args[args.length - 1]; // last argument
        }
        catch (final UnrecognizedOptionException e)
        {
            // The more specific exception is caught first; both catches print the parser's message
            // with the usage text and exit with the same status.
            System.err.println(e.getMessage());
            Algebra.printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (final ParseException e)
        {
            System.err.println(e.getMessage());
            Algebra.printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    } // parseArgs()

    /**
     * Prints out a usage message.
     */
    static void printUsage()
    {
        // Passes the positional-argument synopsis along with OPTIONS, so the usage covers both the
        // flags and the ordered file arguments.
        CommonOptions.printUsage(PROGRAM_NAME,
                                 OPTIONS,
                                 "V1,V2,..,VN formula image1 image2 ... imageN outputImage");
        // These lines restate the pairing rule that parseArgs enforces: N names and N images,
        // matched by position.
        System.out.println("The comma-separated list of variable names must be equal in length to");
        System.out.println("the number of input images. The pixel value for image i in the list of");
        System.out.println("input images will take the variable name at position i in the list of");
        System.out.println("variables. The formula can use the built-in functions, the built-in");
        System.out.println("constants pi and e, and the variable names that you provide in the list.");
    } // printUsage()

    /**
     * Flag set by the Fitter's force-float command-line option; passed on to the worker.
     */
    private boolean forceFloat = false;

    /**
     * Flag used to implement verbose mode.
     */
    private boolean verbose = false;

    /**
     * The threshold value, or null if not given.
     */
    private Double threshold = null;

    /**
     * The minimum clip value for the output, or null if not given.
     */
    private Double minClip = null;

    /**
     * The maximum clip value for the output, or null if not given.
     */
    private Double maxClip = null;

    /**
     * The formula.
     */
    private String formula = null;

    /**
     * The input images.
     */
    private ReadableImage[] inputImages = null;

    /**
     * Extract the brain from the input image.
     */
    private boolean brainFinder = false;

    /**
     * The brain threshold fraction 0-1 for brain extraction.
     */
    private Float brainThreshold = 0.35f;

    /**
     * The mask built from the mask image, or null if no mask image was given.
     */
    private MaskBitSet maskImage = null;

    /**
     * The file of ROIs used to mask the input images, or null if none was given.
     */
    private File maskRoisFile = null;

    /**
     * Array of variable names, in order corresponding to the images.
     */
    private String[] variableNames = null;

    /**
     * The name of the output image.
     */
    private String outputImageName = null;

} // Algebra

/*
 * Runs a two-image follow-up job on spinal-cord images, either from the command line or through a
 * window. The constructor first checks for a licence, then chooses a mode from Platform. In
 * command-line mode, parseArgs turns the arguments into instance fields, the two named images are
 * opened, and those fields are passed to a CordFollowUpWorker whose result becomes the process
 * exit status. In window mode, a CordFollowUpFrame is shown and the constructor polls it until the
 * user quits. Every outcome the constructor handles ends in System.exit, with a status taken from
 * ExitStatus.
 */
package com.velsavia.apps.cord;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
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
 * The main class of the CordFU application.
 *
 */
public class CordFU
{
	/**
	 * The name of this program.
	 */
	public static final String PROGRAM_NAME = "CordFU";

    /**
     * The product to check for when checking the validity of a license.
     */
    private final static String LICENSE_PRODUCT = "JimTools";

    /**
	 * Resource path to get at included resources, icons and class files.
	 */
	static final String RESOURCE_PATH = "/com/velsavia/apps/cord/" +
										PROGRAM_NAME.toLowerCase();

    /**
     * Option definitions, built in the static block below. Some are public so that other classes
     * can refer to them, but NO_REFINE_OPTION is private to this class.
     */
    private static final Option NO_REFINE_OPTION;
    public static final Option NO_SPLINE_REG_OPTION;
    public static final Option BOTH_OPTION;
    public static final Option WRITE_OPTION;
    public static final Option READ_OPTION;
    static // static initializer
	{
        // OptionBuilder holds its settings in static state, and each create call builds an Option
        // from them and then resets that state. Each group of calls must therefore end with create
        // before the next group starts, or settings would leak into the wrong option.
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Do not refine the user-defined centre-line markers.");
        OptionBuilder.withLongOpt("no-refine");
        // The short name given to create becomes getOpt(), which parseArgs uses to test for the
        // option. The long name allows --no-refine as well.
        NO_REFINE_OPTION = OptionBuilder.create("nr");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Performs no fine spline registration.");
        OptionBuilder.withLongOpt("no-spline-reg");
        NO_SPLINE_REG_OPTION = OptionBuilder.create("n");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Output Both forward and reverse half-way cord images, and ROIs.");
        OptionBuilder.withLongOpt("both");
        BOTH_OPTION = OptionBuilder.create("b");

        // hasArg(true) means -w must be followed by a value, here the path of the XML file to
        // write. That value is read back with getOptionValue in parseArgs.
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Writes the registration transforms to an XML file.");
        OptionBuilder.withLongOpt("write");
        OptionBuilder.withArgName("xml-file");
        WRITE_OPTION = OptionBuilder.create("w");

        // Built the same way as -w. The two options are also placed in one OptionGroup in the next
        // static block.
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Reads the registration transforms from an XML file and applies them.");
        OptionBuilder.withLongOpt("read");
        OptionBuilder.withArgName("xml-file");
        READ_OPTION = OptionBuilder.create("r");
    } // static init block

	/**
	 * A list of all acceptable command-line options.
	 */
    private static final Options ALL_OPTIONS = new Options();
	/**
	 * Java runs static initializers in textual order, so this block needs to stay after the one
	 * above. If it came first, the option fields it adds would still be null.
	 */
	static // static init block
	{
        // Every option that parseArgs tests for must be registered here. If it is not, the parser
        // rejects it as unrecognized.
        ALL_OPTIONS.addOption(CommonOptions.HELP);
		ALL_OPTIONS.addOption(CommonOptions.VERSION);
        ALL_OPTIONS.addOption(CommonOptions.VERBOSE);
        ALL_OPTIONS.addOption(WRITE_OPTION);
        ALL_OPTIONS.addOption(READ_OPTION);
		ALL_OPTIONS.addOption(PDF.PDF_OPTION);
        ALL_OPTIONS.addOption(CordFinder.DIAMETER_OPTION);
        ALL_OPTIONS.addOption(CordFinder.HYPOINTENSE_OPTION);
		ALL_OPTIONS.addOption(CordFinder.COEFF_OPTION);
		ALL_OPTIONS.addOption(CordFinder.ORDER_OPTION);
        ALL_OPTIONS.addOption(NO_REFINE_OPTION);
        ALL_OPTIONS.addOption(NO_SPLINE_REG_OPTION);
        ALL_OPTIONS.addOption(BOTH_OPTION);

		// An OptionGroup lets only one of its options appear on a command line. If -w and -r are
		// both given, Commons CLI throws a ParseException, which parseArgs reports with the usage
		// text.
		OptionGroup writeReadGroup = new OptionGroup();
		writeReadGroup.addOption(WRITE_OPTION);
		writeReadGroup.addOption(READ_OPTION);
		ALL_OPTIONS.addOptionGroup(writeReadGroup);
	} // end of static init block

	/**
	 * The main method for CordFU.
	 *
	 * @param args CordFU's command-line arguments.
	 */
	public static void main(String[] args)
	{
		// The constructor does all the work and ends in System.exit. The object it creates is
		// never used after that.
		new CordFU(args);
	} // end of main() method

	/**
	 * The name of the first input image.
	 */
	private String inputImage1Name = null;

    /**
     * The name of the second input image.
     */
    private String inputImage2Name = null;

	/**
	 * The nominal cord diameter.
	 */
	private float cordDiameter = 8.0f;

	/**
	 * Whether user-defined markers were specified.
	 */
	private boolean userMarkers = false;

    /**
	 * The number of spline coefficients to use.
	 */
	private int numCoefficients = 24;

	/**
	 * The longitudinal order to use.
	 */
	private int longitudinalOrder = 8;

    /**
	 * Whether to refine the centre-line marker positions.
	 */
	private boolean refine = true;

    /**
	 * Whether to skip fine spline registration.
	 */
	private boolean noSplineReg = false;

	/**
	 * Whether to output both forward and reverse half-way cord images, and ROIs.
	 */
	private boolean outputBoth = false;

	/**
	 * Whether to write the transforms to file.
	 */
	private boolean writeTransforms = false;

	/**
	 * Whether to read transforms from file.
	 */
	private boolean readTransforms = false;

	/**
	 * The name of the transforms file to write or read.
	 */
	private File transformsFile = null;

	/**
	 * Whether to output a PDF summary.
	 */
	private boolean outputPdf = false;

	/**
	 * Whether to report to the user as much as possible.
	 */
	private boolean verbose = false;

    /**
	 * The CordFU application.
	 * @param args command-line arguments.
	 */
    private CordFU(final String[] args)
    {
        // Licence test - user must have a valid licence installed to run the program
        Platform.initialise();
        // The licence is looked up by the product constant and the build's major version. A null
        // result exits with NO_LICENSE before the program is registered or any options are
        // checked.
        License license = License.getLicense(CordFU.LICENSE_PRODUCT, Build.getMajorVersion());
        if (license == null)
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        Platform.registerProgram(PROGRAM_NAME, license);
        // Runs once, on the full option set, before any parsing. It checks that no two options
        // clash.
        CommonOptions.checkForDuplicateOptions(ALL_OPTIONS);

        // The mode comes from Platform, not from whether any arguments were given.
        if (Platform.isCommandLine())
        { // application mode
            // parseArgs either exits the process or returns with both image names set. It also
            // fills in the option fields that are passed to the worker below.
            this.parseArgs(args);

            // In a try-with-resources, both images are closed when the block ends, in reverse
            // order, even if an exception is thrown. If opening the second image fails, the first
            // one is still closed.
            try (ReadableImage image1 = ImageUtils.getReadableImage(this.inputImage1Name);
                 ReadableImage image2 = ImageUtils.getReadableImage(this.inputImage2Name))
            {
                // generate the half-way cord images
                final CordFollowUpWorker worker = new CordFollowUpWorker(null,
                                                                         image1, // the initial input image
                                                                         image2, // the final input image
                                                                         this.cordDiameter / 2.0f,
                                                                         this.userMarkers,
                                                                         this.numCoefficients,
                                                                         this.longitudinalOrder,
                                                                         this.refine,
                                                                         this.noSplineReg,
                                                                         this.outputBoth,
                                                                         this.writeTransforms,
                                                                         this.readTransforms,
                                                                         this.transformsFile,
                                                                         this.outputPdf,
                                                                         this.verbose);

                // execute starts the worker. get() then waits for its ExitStatus, so this
                // constructor blocks until the job has finished. The worker's first constructor
                // argument is null, and it receives the radius, not the diameter: the default 8.0
                // becomes 4.0.
                worker.execute();
                try
                {
                    // get() can also end with an exception instead of a status. Those cases are
                    // handled by the catch clauses below.
                    ExitStatus status = worker.get();
                    // NORMAL leaves the switch and reaches the final exit with status NORMAL. Any
                    // other status prints the worker's errorMessage, if it has one, and exits with
                    // that status's code.
                    switch (status)
                    {
                        case NORMAL:
                            break;
                        default:
                            if (worker.errorMessage != null)
                                System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
                            System.exit(status.getStatus());
                    } // switch
                }
                catch (InterruptedException | CancellationException e)
                {
                    // An interrupted wait and a cancelled worker are treated alike. Both exit with
                    // CANCELLED_BY_USER.
                    System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
                }
                catch (ExecutionException e)
                {
                    // ExecutionException wraps a failure thrown inside the worker. The message and
                    // stack trace go to stderr, and the exit is NON_SPECIFIC_ERROR.
                    System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                    e.printStackTrace();
                    System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
                }
            } // try
            catch (InvalidArgumentException e)
            {
                // This catch covers InvalidArgumentException thrown anywhere inside the outer try,
                // including while the images are opened or the worker is built.
                System.err.println(PROGRAM_NAME + ": ERROR : " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (InvalidImageException | IOException e)
            {
                // Failing to open or read either input image ends here with IMAGE_OPEN_ERROR. The
                // worker is never started in that case.
                System.err.println(PROGRAM_NAME + ": ERROR opening input file: " + e.getMessage() + ".");
                System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
        } // application mode
        else
        { // GUI mode
            // user.dir is changed only when a preferred start-up directory is set, exists and is a
            // directory. Otherwise it is left as it was.
            File currentDir = Util.getPreferredStartupDirectory();
            if (currentDir != null)
            { // the user requires a different directory to be made current
                if (currentDir.exists() && currentDir.isDirectory())
                { // the specified preferred start-up directory appears to be valid
                    System.setProperty("user.dir", currentDir.getPath());
                }
            }

            // No arguments are parsed in window mode. All settings come from the frame itself.
            CordFollowUpFrame frame = new CordFollowUpFrame();
            frame.setVisible(true);

            // wait until the user quits the frame
            while (!frame.quitMe)
            {
                try
                {
                    // Checks quitMe every 100 ms. An interrupt is swallowed and polling simply
                    // continues, so only quitMe becoming true ends the loop.
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                }
            }
        } // GUI mode

        // Reached after a NORMAL worker status or after the frame quits. Both modes exit with
        // status NORMAL here.
        System.exit(ExitStatus.NORMAL.getStatus());

    } // constructor

	/**
	 * Parses the command-line arguments, setting up global options and arguments.
	 *
	 * @param args the command-line arguments.
	 */
	private void parseArgs(final String[] args)
	{
		// GnuParser parses against ALL_OPTIONS. Any argument that is not an option or an option's
		// value is kept as a positional argument for the checks at the end of this method.
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine commandLine = parser.parse(ALL_OPTIONS, args);
			// Help is checked before version. With both given, only the usage text is printed and
			// the exit status is HELP_REQUESTED.
			if (commandLine.hasOption(CommonOptions.HELP.getOpt()))
			{
				printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (commandLine.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
            if (commandLine.hasOption(CommonOptions.VERBOSE.getOpt()))
                this.verbose =true;
            if (commandLine.hasOption(WRITE_OPTION.getOpt()))
            {
                // The path is made absolute so that getParentFile is non-null even for a bare
                // name. For example, "t.xml" gets the current directory as its parent, and the
                // folder checks below then work on that directory.
                this.transformsFile = new File(commandLine.getOptionValue(WRITE_OPTION.getOpt())).getAbsoluteFile();
                // The file must not already exist, its folder must exist, and that folder must be
                // writable. Each failure exits with IO_ERROR.
                if (this.transformsFile.exists())
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: transforms file " + this.transformsFile + " already exists.");
                    System.exit(ExitStatus.IO_ERROR.getStatus());
                }
                if (!this.transformsFile.getParentFile().exists())
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: folder " + this.transformsFile.getParentFile() + " does not exist.");
                    System.exit(ExitStatus.IO_ERROR.getStatus());
                }
                if (!this.transformsFile.getParentFile().canWrite())
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: transforms folder " + this.transformsFile.getParentFile() + " is not writable.");
                    System.exit(ExitStatus.IO_ERROR.getStatus());
                }
                this.writeTransforms = true;
            } // -w option
            if (commandLine.hasOption(READ_OPTION.getOpt()))
            {
                // This path is not made absolute. It is only checked for existence and readability
                // before readTransforms is set.
                this.transformsFile = new File(commandLine.getOptionValue(READ_OPTION.getOpt()));
                if (!this.transformsFile.exists())
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: transforms file " + this.transformsFile + " does not exist.");
                    System.exit(ExitStatus.IO_ERROR.getStatus());
                }
                if (!this.transformsFile.canRead())
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: transforms file " + this.transformsFile + " is not readable.");
                    System.exit(ExitStatus.IO_ERROR.getStatus());
                }
                this.readTransforms = true;
            } // -r option
            // -r is processed above, so readTransforms is already known for the warnings below.
            // Moving these checks above the -r block would stop those warnings from appearing.
            if (commandLine.hasOption(CordFinder.HYPOINTENSE_OPTION.getOpt()))
            {
                if (this.readTransforms)
                    System.err.println(PROGRAM_NAME + ": WARNING: option -" + CordFinder.HYPOINTENSE_OPTION.getOpt() + " ignored when reading transforms.");
                // With -r, this flag still gets set after the warning. The same happens for the
                // no-refine, no-spline and both options below.
                this.userMarkers = true;
            }
            if (commandLine.hasOption(NO_REFINE_OPTION.getOpt()))
            {
                if (this.readTransforms)
                    System.err.println(PROGRAM_NAME + ": WARNING: option -" + NO_REFINE_OPTION.getOpt() + " ignored when reading transforms.");
                this.refine = false;
            }
            if (commandLine.hasOption(NO_SPLINE_REG_OPTION.getOpt()))
            {
                if (this.readTransforms)
                    System.err.println(PROGRAM_NAME + ": WARNING: option -" + NO_SPLINE_REG_OPTION.getOpt() + " ignored when reading transforms.");
                this.noSplineReg = true;
			}
            if (commandLine.hasOption(BOTH_OPTION.getOpt()))
            {
                if (this.readTransforms)
                    System.err.println(PROGRAM_NAME + ": WARNING: option -" + BOTH_OPTION.getOpt() + " ignored when reading transforms.");
                this.outputBoth = true;
			}
            // Unlike the four flags above, PDF output and the three numeric options below are left
            // at their defaults when -r is given. In that case only the warning is printed.
            if (commandLine.hasOption(PDF.PDF_OPTION.getOpt()))
            {
                if (this.readTransforms)
                    System.err.println(PROGRAM_NAME + ": WARNING: option -" + PDF.PDF_OPTION.getOpt() + " ignored when reading transforms.");
                else
                    this.outputPdf = true;
            }
            if (commandLine.hasOption(CordFinder.DIAMETER_OPTION.getOpt()))
            {
                if (this.readTransforms)
                    System.err.println(PROGRAM_NAME + ": WARNING: option -" + CordFinder.DIAMETER_OPTION.getOpt() + " ignored when reading transforms.");
                else
                {
                    try
                    {
                        // A value of 0 or below exits with INVALID_ARGUMENT, for example "-0.5". A
                        // value that is not a number, such as "abc", is caught below and exits
                        // with the same status.
                        this.cordDiameter = Float.parseFloat(commandLine.getOptionValue(CordFinder.DIAMETER_OPTION.getOpt()));
                        if (this.cordDiameter <= 0.0f)
                        {
                            System.err.println(PROGRAM_NAME + ": ERROR: nominal cord diameter must be greater than 0.");
                            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: bad nominal cord diameter: " +
                            commandLine.getOptionValue(CordFinder.DIAMETER_OPTION.getOpt()) + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
            }
            if (commandLine.hasOption(CordFinder.COEFF_OPTION.getOpt()))
            {
                if (this.readTransforms)
                    System.err.println(PROGRAM_NAME + ": WARNING: option -" + CordFinder.COEFF_OPTION.getOpt() + " ignored when reading transforms.");
                else
                {
                    try
                    {
                        this.numCoefficients = Integer.parseInt(commandLine.getOptionValue(CordFinder.COEFF_OPTION.getOpt()));
                        // The allowed range is 1 to 32 inclusive. For example, 0 and 33 both exit,
                        // while 32 is accepted.
                        if (this.numCoefficients < 1 || this.numCoefficients > 32)
                        {
                            System.err.println(PROGRAM_NAME + ": ERROR: number of coefficients must be positive and less than " +
                                Integer.toString(32) + ".");
                            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: number of coefficients (option -" +
                            CordFinder.COEFF_OPTION.getOpt() + "): " + e.getMessage());
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
			}
            if (commandLine.hasOption(CordFinder.ORDER_OPTION.getOpt()))
            {
                if (this.readTransforms)
                    System.err.println(PROGRAM_NAME + ": WARNING: option -" + CordFinder.ORDER_OPTION.getOpt() + " ignored when reading transforms.");
                else
                {
                    try
                    {
                        this.longitudinalOrder = Integer.parseInt(commandLine.getOptionValue(CordFinder.ORDER_OPTION.getOpt()));
                        // The allowed range is 0 to 12 inclusive, so an order of 0 is valid. Both
                        // bounds are checked after parsing.
                        if (this.longitudinalOrder < 0 || this.longitudinalOrder > 12)
                        {
                            System.err.println(PROGRAM_NAME + ": ERROR: longitudinal order must be non-negative and no more than " +
                                Integer.toString(12) + ".");
                            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: longitudinal order (option -" +
                            CordFinder.ORDER_OPTION.getOpt() + "): " + e.getMessage());
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
            }
            // get the surplus command line arguments
			String[] arguments = commandLine.getArgs();
			// Exactly two positional arguments are required. Too few prints the error to stdout,
			// while too many prints it to stderr. Both cases print the usage text before exiting.
			if (arguments == null || arguments.length < 2)
			{
				System.out.println(PROGRAM_NAME + ": ERROR: not enough arguments.");
				printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			if (arguments.length > 2)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: too many arguments.");
				printUsage();
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}
			// The first argument becomes the initial image and the second the final image, in the
			// order the worker receives them.
			this.inputImage1Name = arguments[0];
            this.inputImage2Name = arguments[1];
        } // try
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException is a subclass of ParseException, so Java requires it to
			// be caught first. Both handlers print the message and usage text, then exit with
			// UNRECOGNIZED_ARGUMENT.
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			// This catches the remaining parse errors, including -w and -r given together.
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	} // end of parseArgs() method()

	/**
	 * Prints usage information.
	 */
	static void printUsage()
	{
        // Package-private and static, so other classes in this package can print the same usage
        // text. It lists ALL_OPTIONS followed by the two image arguments.
        CommonOptions.printUsage(PROGRAM_NAME, ALL_OPTIONS,
								 "inputImage1 inputImage2");
	} // end of printUsage() method

} // end of CordFU class

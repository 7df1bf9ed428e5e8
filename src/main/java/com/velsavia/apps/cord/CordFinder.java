/*
 * Runs the cord finder either from the command line or as a GUI, and every path ends in
 * System.exit with an ExitStatus code. On the command line, parseArguments fills the instance
 * fields from the options and three positional arguments. The constructor then runs two stages on
 * the same open input image. CordFinder3 finds the cord outline and writes it to the output file.
 * That file is read back, and its ROIs go to CordFinder2 for the straightened image, VRML and PDF
 * outputs. With no command line, a CordFinderFrame is shown and polled until it asks to quit.
 */
package com.velsavia.apps.cord;

import com.velsavia.geom3d.ThreeDModelWriter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
import com.velsavia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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
 * The main class for the CordFinder application, which finds the cord outline automatically.
 */
public class CordFinder
{
	/** Program name string. */
	public static final String PROGRAM_NAME = "CordFinder";
    /**
     * Licence feature name passed to License.getLicense together with the build's major version;
     * if no licence is returned, the program exits before parsing any arguments.
     */
    private static final String JIM_TOOLS = "JimTools";
    static final String RESOURCE_DIR = "/com/velsavia/apps/cord";

	// options
    private static final Option vrmlOption = (Option)ThreeDModelWriter.VRML_OPTION.clone();
	/** diameter option for command line launch */
	public static final Option DIAMETER_OPTION;
	/** number of coefficients option for command line launch */
	public static final Option COEFF_OPTION;
	/** order option for command line launch */
	public static final Option ORDER_OPTION;
	/**
	 * Flag option, so it has no javadoc as a public constant; its presence sets refine, which
	 * CordFinder3 receives.
	 */
	private static final Option REFINE_OPTION;
	/** first slice option for command line launch */
	public static final Option FIRST_SLICE_OPTION;
	/** last slice option for command line launch */
	public static final Option LAST_SLICE_OPTION;
	/** hypointense option for command line launch */
	public static final Option HYPOINTENSE_OPTION;
	/**
	 * Flag option whose presence sets straightened, which is passed to CordFinder2 only.
	 */
	private static final Option STRAIGHTENED_OPTION;
	/**
	 * Flag option that sets fullFov; its description says it matters only when a straightened
	 * image is also requested.
	 */
	private static final Option FULL_FOV_OPTION;
	/**
	 * OptionBuilder keeps its settings in static state, and create() builds an option from them
	 * and then resets them. Each group of calls must therefore end with its own create before the
	 * next group starts; moving a call across a create would attach it to the wrong option.
	 */
	static
	{
		OptionBuilder.hasArg(true);
		// The default in this text is a literal, so it must be kept in step with the diameter
		// field's initial value.
		OptionBuilder.withDescription("Sets the nominal diameter of the cord in mm (default: " +
			Float.toString(8.0F) +
			" mm).");
		OptionBuilder.withLongOpt("diameter");
		OptionBuilder.withArgName("diam");
		// parseArguments looks options up by getOpt(), so this short name is the key used later,
		// not the long name.
		DIAMETER_OPTION = OptionBuilder.create("d");
		
		OptionBuilder.hasArg(true);
		// The limits and default quoted here mirror the range check in parseArguments and the
		// nCoefficients field's initial value; change all three together.
		OptionBuilder.withDescription("Sets the number of coefficients, N, used to define the cord outline shape (minimum: " +
			Integer.toString(1) + "; maximum: " +
			Integer.toString(32) + "; default: " +
			Integer.toString(24) + ").");
		OptionBuilder.withLongOpt("coeff");
		OptionBuilder.withArgName("N");
		COEFF_OPTION = OptionBuilder.create("c");
		
		OptionBuilder.hasArg(true);
		// The range 0 to 12 and default 8 quoted here mirror the check in parseArguments and the
		// longitudinalOrder field.
		OptionBuilder.withDescription("Sets the longitudinal order, M, for shape variation with slice position (minimum: " +
            Integer.toString(0) + "; maximum: " +
            Integer.toString(12) + "; default: " +
            Integer.toString(8) + ").");
		OptionBuilder.withArgName("M");
		OptionBuilder.withLongOpt("order");
		ORDER_OPTION = OptionBuilder.create("o");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Refines the user-defined centre-line markers before finding the cord.");
		OptionBuilder.withLongOpt("refine");
		REFINE_OPTION = OptionBuilder.create("r");
        
		// parseArguments rejects values below 1; otherwise the number is handed to CordFinder3
		// unchanged.
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription(
			"Sets the slice number at which to start outputting cord outline ROIs. " +
			"By default, outputting will start at the slice where the first Marker is found.");
		OptionBuilder.withLongOpt("first");
		OptionBuilder.withArgName("slice-number");
		FIRST_SLICE_OPTION = OptionBuilder.create("f");
		
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription(
			"Sets the slice number at which to end outputting cord outline ROIs. " +
			"By default, outputting will end at the slice where the last Marker is found.");
		OptionBuilder.withLongOpt("last");
		OptionBuilder.withArgName("slice-number");
		LAST_SLICE_OPTION = OptionBuilder.create("l");
		
		// Flag only; it sets hypointense, which CordFinder3 receives.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Indicates that the cord is hypointense to the CSF.");
		OptionBuilder.withLongOpt("hypointense");
		HYPOINTENSE_OPTION = OptionBuilder.create("h");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Creates an straightened spinal cord image.");
		OptionBuilder.withLongOpt("straightened");
		STRAIGHTENED_OPTION = OptionBuilder.create("s");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("If a straightened spinal cord image is created, " +
			"create it with the full A-P and R-L field-of-view of the input image, " +
            "instead of the (default) half FoV.");
		OptionBuilder.withLongOpt("full-fov");
		// Short names are case-sensitive, so "F" does not clash with "f" for the first slice.
		FULL_FOV_OPTION = OptionBuilder.create("F");
		
	} // static

	/** The list of command line options. */
	private static final Options OPTIONS;
	static
	{
		// Static initialisers run in textual order, so every option field above is already
		// assigned when it is added here.
		OPTIONS = new Options();
		// These common options are shared with other programs; checkForDuplicateOptions in the
		// constructor guards against clashes with them.
		OPTIONS.addOption(CommonOptions.HELP); // from CommonOptions
		OPTIONS.addOption(CommonOptions.VERSION); // from CommonOptions
		OPTIONS.addOption(CommonOptions.VERBOSE); // from CommonOptions
		OPTIONS.addOption(PDF.PDF_OPTION);
		OPTIONS.addOption(DIAMETER_OPTION);
		OPTIONS.addOption(HYPOINTENSE_OPTION);
		OPTIONS.addOption(COEFF_OPTION);
		OPTIONS.addOption(ORDER_OPTION);
		OPTIONS.addOption(REFINE_OPTION);
		OPTIONS.addOption(FIRST_SLICE_OPTION);
		OPTIONS.addOption(LAST_SLICE_OPTION);
		OPTIONS.addOption(STRAIGHTENED_OPTION);
		OPTIONS.addOption(FULL_FOV_OPTION);
        // The clone gives this program its own copy, so changing the description here leaves
        // ThreeDModelWriter.VRML_OPTION as it was.
        vrmlOption.setDescription("Write the 3-D shape of the cord to a virtual reality modelling language (VRML) file.");
		OPTIONS.addOption(vrmlOption);
	} // static
	
	// instance variables, set by command line
	private String inputPath = null;
    /**
     * Second positional argument: the ROI file holding the user's centre-line markers.
     */
    private String markerFile = null;
	/**
	 * Null means the option was not given, and null is passed on as is to CordFinder3.
	 */
	private Integer firstSlice = null;
	private Integer lastSlice = null;
	/**
	 * Third positional argument. CordFinder3 is given it, and the constructor then opens it for
	 * reading to obtain the outline ROIs.
	 */
	private String outputFile = null;
   	/**
   	 * Nominal diameter in mm; only half of it, the radius, is passed to CordFinder3.
   	 */
   	private float diameter = 8.0F;
   	private boolean hypointense = false;
	/**
	 * Default number of outline shape coefficients, within the accepted range of 1 to 32.
	 */
	private int nCoefficients = 24;
	/**
	 * Default longitudinal order, within the accepted range of 0 to 12.
	 */
	private int longitudinalOrder = 8;
	private boolean refine = false;
	private boolean straightened = false;
	private boolean fullFov = false;
    private boolean vrml = false;
    private boolean pdf = false;
	private boolean verbose = false;
	
	/**
	 * Program entry point.
	 */
	public static void main(String[] args)
	{
		// All the work, including the final System.exit, happens inside the constructor, so the
		// created object is never used.
		new CordFinder(args);
	} // main()
	
	/**
	 * The constructor does everything.
	 */
	private CordFinder(String[] argv)
	{
		Platform.initialise();
		
		// The licence is requested before any arguments are looked at, so even a request for help
		// needs a licence.
		License license = License.getLicense(JIM_TOOLS, Build.getMajorVersion()); // get the license
		if (license == null)
        {
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        }
		Platform.registerProgram(PROGRAM_NAME, license);

        // we need to make sure the input options do not duplicate those always added by Options:
		CommonOptions.checkForDuplicateOptions(OPTIONS);
        
		// Chooses between the argument-driven path and the GUI path.
		if (Platform.isCommandLine())
		{
			// parse the arguments
			this.parseArguments(argv);
			
			// read the input image
			boolean processedCordFile = true;
            // The image stays open for both stages, because CordFinder2 is given the same object
            // after CordFinder3 has finished with it.
            try (ReadableImage inputImage = ImageUtils.getReadableImage(this.inputPath))
            {
	
				// find the spinal cord:
                try
                {
                    // The diameter is halved into a radius here, so the default of 8 mm reaches
                    // CordFinder3 as 4 mm.
                    CordFinder3 cordFinder = new CordFinder3(inputImage,
                                                             markerFile,
                                                             firstSlice,
                                                             lastSlice,
                                                             this.outputFile,
                                                             this.diameter / 2.0F,
                                                             this.hypointense,
                                                             this.nCoefficients,
                                                             this.longitudinalOrder,
                                                             this.refine,
                                                             true,
                                                             null,
                                                             this.verbose);
                    // The run is started with execute and its status collected with get. The catch
                    // clauses below map get's InterruptedException, CancellationException and
                    // ExecutionException to exit codes.
                    cordFinder.execute();

                    try
                    {
                        ExitStatus cordFinderStatus = cordFinder.get();
                        // Only NORMAL goes on to the second stage; any other status ends the
                        // program with that status as the exit code.
                        switch (cordFinderStatus)
                        {
                            case NORMAL:
                                break;
                            default:
                                // The error message is optional, so a failing status may exit
                                // without any message printed.
                                if (cordFinder.errorMessage != null)
                                    System.err.println(PROGRAM_NAME + ": ERROR: " + cordFinder.errorMessage + ".");
                                System.exit(cordFinderStatus.getStatus());
                                break;
                        } // switch
                    }
                    catch (InterruptedException | CancellationException e)
                    {
                        System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
                    }
                    catch (ExecutionException e)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                        e.printStackTrace();
                        System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
                    }
                } // try
                catch (InvalidArgumentException e)
                {
                    // An InvalidArgumentException from creating or running CordFinder3 is reported
                    // as an internal error rather than a user argument error.
                    System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
                }
                catch (IOException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
                }
                catch (AlreadyProcessedException e)
                {
                    // The outline is not regenerated in this case. The existing output file is
                    // still read below, and CordFinder2 is told the outline was not freshly
                    // processed.
                    processedCordFile = false;
                } // catch

                // The second stage reads the outline back from the output file rather than taking
                // it from CordFinder3, so it also works when that stage was skipped.
                try (FileInputStream fis = new FileInputStream(this.outputFile))
                {
                    List<ROI> rois = ROI.getROIs(fis);
                    // A readable file with no ROIs cannot feed CordFinder2, so it gets its own
                    // exit code.
                    if (rois == null || rois.size() == 0)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: cord outline ROI file exists, but contains no ROIs.");
                        System.exit(ExitStatus.ROI_ERROR.getStatus());
                    }

                    // now process the cord outline ROIs just created:
                    CordFinder2 cordFinder = new CordFinder2(null, // no parent window
                                                             inputImage,
                                                             rois,
                                                             processedCordFile,
                                                             straightened,
                                                             true,
                                                             fullFov,
                                                             true,
                                                             vrml,
                                                             pdf,
                                                             null, // no MonitorWorker
                                                             verbose);
                    // Unlike the first stage, whatever status this stage returns, NORMAL included,
                    // becomes the exit code.
                    cordFinder.execute();

                    try
                    {
                        ExitStatus cordFinderStatus = cordFinder.get();
                        if (cordFinder.errorMessage != null)
                            System.err.println(PROGRAM_NAME + ": ERROR: " + cordFinder.errorMessage + ".");
                        System.exit(cordFinderStatus.getStatus());
                    }
                    catch (InterruptedException e)
                    {
                        System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
                    }
                    catch (ExecutionException e)
                    {
                        System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                        e.printStackTrace();
                        System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
                    } // catch
                } // try
                catch (IOException e)
                {
                    // A failure to read or open the output file here is reported as an invalid
                    // argument, not as an image open error.
                    System.err.println(PROGRAM_NAME + ": ERROR: could not re-read cord outline ROIs just created: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                catch(InvalidArgumentException e)
                {
                    System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                } // catch
            } // try
            catch (InvalidImageException | IOException e)
            {
                // Also catches any InvalidImageException or IOException not handled by the inner
                // catches, including one raised while opening the input image.
                System.err.println(PROGRAM_NAME + ": ERROR opening input file: " + e.getMessage() + ".");
                System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
		}
		else
		{
			// show the GUI
			File dir = Util.getPreferredStartupDirectory();
			// The user directory is changed only when the preferred directory exists and is a
			// directory; otherwise the JVM's default is kept.
			if (dir != null &&
				dir.exists() &&
				dir.isDirectory())
			{
				// use the preferred startup directory as the user directory
				System.setProperty("user.dir", dir.getPath());
			}
			
			// The constructor's thread stays here, checking quitMe every 100 ms; interrupts are
			// ignored, so only the frame setting that flag ends the wait.
			CordFinderFrame cordFinderFrame = new CordFinderFrame();
			cordFinderFrame.setVisible(true);
			
			// wait until the frame has quit
			while (!cordFinderFrame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					// do nothing
				}
			} // while
		} // if

        // On the command-line path, each branch of the second stage calls System.exit first, so in
        // normal flow this line is reached only after the GUI quits.
        System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor
	
	/**
	 * Parse the command line arguments.
	 */
	private void parseArguments(String argv[])
	{
        // GnuParser accepts both the short and long forms of each option.
        CommandLineParser clParser = new GnuParser();
		try
		{
			// parse the command line arguments
			CommandLine line = clParser.parse(OPTIONS, argv);
			
			// check for the common options
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				// Help is checked first, so with both help and version given only the usage is
				// printed.
				printUsage();
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			
			// check for the common options
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			
			if (line.hasOption(HYPOINTENSE_OPTION.getOpt()))
			{
				this.hypointense = true;
			}
			
			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
			{
				this.verbose = true;
			}
            
            if (line.hasOption(PDF.PDF_OPTION.getOpt()))
            {
                this.pdf = true;
            }
			
			if (line.hasOption(STRAIGHTENED_OPTION.getOpt()))
			{
				this.straightened = true;
			}
			
			if (line.hasOption(FULL_FOV_OPTION.getOpt()))
			{
				this.fullFov = true;
			}
            
            if (line.hasOption(vrmlOption.getOpt()))
            {
                this.vrml = true;
            }
			
			if (line.hasOption(DIAMETER_OPTION.getOpt()))
			{
				// get the diameter of the cord
				try
				{
					// The value must parse as a float and be greater than zero; either failure
					// exits with INVALID_ARGUMENT.
					this.diameter = Float.parseFloat(line.getOptionValue(DIAMETER_OPTION.getOpt()));
					if (this.diameter <= 0.0F)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: nominal cord diameter must be greater than 0.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: bad nominal cord diameter: " + line.getOptionValue(DIAMETER_OPTION.getOpt()) + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				} // catch
			} // if
            
			if (line.hasOption(COEFF_OPTION.getOpt()))
			{
				try
				{
					// The check accepts values from 1 to 32 inclusive; for example, 0 or 33 exits
					// with INVALID_ARGUMENT.
					this.nCoefficients = Integer.parseInt(line.getOptionValue(COEFF_OPTION.getOpt()));
					if (this.nCoefficients < 1 ||
						this.nCoefficients > 32)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: number of coefficients must be positive and less than " +
							Integer.toString(32) + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: number of coefficients (option -" + COEFF_OPTION.getOpt() + "): " + e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			
			if (line.hasOption(ORDER_OPTION.getOpt()))
			{
				try
				{
					// The check accepts values from 0 to 12 inclusive; for example, 13 exits with
					// INVALID_ARGUMENT.
					this.longitudinalOrder = Integer.parseInt(line.getOptionValue(ORDER_OPTION.getOpt()));
					if (this.longitudinalOrder < 0 ||
							this.longitudinalOrder > 12)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: longitudinal order must be non-negative and no more than " +
							Integer.toString(12) + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: longitudinal order (option -" + ORDER_OPTION.getOpt() + "): " + e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(REFINE_OPTION.getOpt()))
			{
				this.refine = true;
			}

			if (line.hasOption(FIRST_SLICE_OPTION.getOpt()))
			{
				try
				{
					// Only the lower bound is checked here; the first slice is not compared with
					// the last slice or the image size.
					this.firstSlice = Integer.parseInt(line.getOptionValue(FIRST_SLICE_OPTION.getOpt()));
					if (this.firstSlice < 1)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: first slice for outputting ROIs must be positive.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: first slice (option -" + FIRST_SLICE_OPTION.getOpt() + "): " + e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			
			if (line.hasOption(LAST_SLICE_OPTION.getOpt()))
			{
				try
				{
					// The last slice is checked only for being at least 1, the same rule as the
					// first slice.
					this.lastSlice = Integer.parseInt(line.getOptionValue(LAST_SLICE_OPTION.getOpt()));
					if (this.lastSlice < 1)
					{
						System.err.println(PROGRAM_NAME + ": ERROR: last slice for outputting ROIs must be positive.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				catch (NumberFormatException e)
				{
					System.err.println(PROGRAM_NAME + ": ERROR: last slice (option -" + LAST_SLICE_OPTION.getOpt() + "): " + e.getMessage());
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			
			// now check remaining arguments
			String args[] = line.getArgs();
			// Exactly three positional arguments are needed, in the order input image, marker
			// file, output file; too few or too many exit with distinct codes.
			if (args == null || args.length < 3)
			{
				System.out.println(PROGRAM_NAME + ": ERROR: not enough arguments.");
				printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			else if (args.length > 3)
			{
				System.err.println(PROGRAM_NAME + ": ERROR: too many arguments.");
				printUsage();
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			// get the input file
			this.inputPath = args[0];
            
            // get the marker ROI file
            this.markerFile = args[1];
			
			// get the output file
			this.outputFile = args[2];
            
		}
		catch (UnrecognizedOptionException e)
		{
			// An unknown option prints the parser's message and the usage, then exits.
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			// Other parse errors, such as an option missing its value, use the same exit code as
			// an unknown option.
			System.err.println(e.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}	
	} // parseArguments()


	/** Print the usage message. */
	static void printUsage()
	{
		// The positional argument names here must match the order in which parseArguments reads
		// args[0] to args[2].
		CommonOptions.printUsage(PROGRAM_NAME,
								 OPTIONS,
								 "inputImage markerROIFile outputROIFile");

	} // printUsage()
}

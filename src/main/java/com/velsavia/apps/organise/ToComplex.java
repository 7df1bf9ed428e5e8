package com.velsavia.apps.organise;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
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
 * The entry point for the ToComplex command line application and utility. 
 * This application will combine the magnitude and phase, or real and imaginary, components into a single
 * complex image.
 */
public class ToComplex
{
	// constants
	public final static String APP_NAME = "ToComplex";
    private static final String PRODUCT_NAME = "JimTools";

    /**
     * If the application has been invoked from the command line, this is the entry point.
     */
    static public void main(String[] args)
    {
        // The constructor ends by calling System.exit, so control does not return here.
        new ToComplex(args);  // set it going

    } // end of main() method


    // command-line options
	final static Option REAL_IMAG_OPTION;
	final static Option MAG_PHASE_OPTION;
	final static Option NEGATE_PHASE_OPTION;

	/**
	 * Create the command-line options.
	 */
	static
    {
		// OptionBuilder keeps its settings in static state until create() is called, so each
		// option's settings must be followed by its own create() before the next option is begun.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify that the two input images are the real and imaginary components.");
		OptionBuilder.withLongOpt( "real-imag" );
		REAL_IMAG_OPTION = OptionBuilder.create("r");
		
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specify that the two input images are the magnitude and phase.");
		OptionBuilder.withLongOpt( "mag-phase" );
		MAG_PHASE_OPTION = OptionBuilder.create("m");

		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Negate (reverse) the phase values.");
		OptionBuilder.withLongOpt( "negate-phase" );
		NEGATE_PHASE_OPTION = OptionBuilder.create("n");
		
    } // static
	
	/**
	 * The command-line options.
	 */
	final private static Options OPTIONS;
	static
    {
		// The parser accepts only options added here; any other option is reported as
		// unrecognized.
		OPTIONS = new Options();
        OPTIONS.addOption(CommonOptions.HELP);
        OPTIONS.addOption(CommonOptions.VERBOSE);
        OPTIONS.addOption(CommonOptions.VERSION);
        OPTIONS.addOption(REAL_IMAG_OPTION);
        OPTIONS.addOption(MAG_PHASE_OPTION);
        OPTIONS.addOption(NEGATE_PHASE_OPTION);
    } // static
    
	/**
	 * Runs the application either from the command line or in a GUI frame.
	 */
    private ToComplex(String[] args)
    {
        // get the license
        Platform.initialise();
        // With no licence for this product name and major version, the process exits with the
        // no-licence status before any option is checked or any image is opened.
        License license = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
        if (license == null)
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        
        Platform.registerProgram(APP_NAME, license);
        
        // check for duplicate command line options
		CommonOptions.checkForDuplicateOptions(OPTIONS);
		
		// On the command line, the arguments are parsed and the worker is run to completion, and
		// its status becomes the exit code. Otherwise a frame is shown, and this thread polls
		// until the frame sets quitMe.
		if (Platform.isCommandLine())
		{	
			// run the app from the command line
			
	        parseArguments(args);
	        
	        // Every failure while building the worker calls System.exit, so worker is non-null
	        // when execute() is reached.
	        ToComplexWorker worker = null;
	        try
	        {
		        worker = new ToComplexWorker(inputImages, 
		        		                     components,
		        		                     this.negatePhase, 
		        		                     outputName,
		        		                     verbose);
	        }
	        catch (InvalidArgumentException e)
	        {
				System.err.println("ToComplex: ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());					
	        }
			catch (CancelledException e)
			{
				System.err.println("ToComplex: cancelled.");
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());						
			}   
	        
			// get() below blocks until doInBackground has finished, including the write of the
			// result in its finally block.
			worker.execute();
 
			try
			{
				// The worker's status is the exit code; a recorded error message is printed before
				// exiting.
				ExitStatus exitStatus = worker.get();
				if (worker.errorMessage != null)
				    System.err.println("ToComplex: ERROR: " + worker.errorMessage + ".");
				System.exit(exitStatus.getStatus());
			}
			catch (InterruptedException e)
			{
				// Interruption or cancellation while waiting is reported as a user cancellation,
				// with no message.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());					
			}
			catch (CancellationException e)
			{
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());					
			}
			catch (ExecutionException e)
			{
				// An exception escaping doInBackground arrives here wrapped, and is treated as an
				// internal error with a stack trace.
				System.err.println("ToComplex: ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());					
			}
		}
		else
		{
			// run the application in a GUI frame
			ToComplexFrame toComplexFrame = new ToComplexFrame((ImageViewer)null);
			
			// initialise the GUI
			toComplexFrame.setVisible(true);
			
	        // wait for long enough for the quitMe to be set
	        while (!toComplexFrame.quitMe)
	        {
	            // Delay for a bit (so CPU doesn't hang)
	            try { Thread.sleep( 100 ); }
	            catch ( InterruptedException ex )
	            {
	            }
	        } // end of while
		}
		
        // Reached only on the GUI path once quitMe is set; every command-line path has already
        // exited.
        System.exit(ExitStatus.NORMAL.getStatus());
    } // end of Constructor

	/**
	 * The components of the complex image.
	 */
	private ComplexComponents components = null;

	/**
	 * true if the phase should be negated.
	 */
	private boolean negatePhase = false;
    
    /**
     * Array of Images - input from the user on the command line.
     */
    private ReadableImage[] inputImages = new ReadableImage[2];
    
    /**
     * The name of the output image, if specified on the command line.
     */
    private String outputName = null;
    
    /**
     * true for verbose output of progress.
     */
    private boolean verbose = false;
    
    /**
     * Parse the command line arguments.
     * 
     * @param args command line arguments.
     */
    private void parseArguments(String args[])
    {
        CommandLineParser parser = new GnuParser();
        try
        {
            // parse the command line arguments
            CommandLine commandLine = parser.parse( OPTIONS, args );
            
            // has the HELP option been specified? ...
            if (commandLine.hasOption(CommonOptions.HELP.getOpt()))
        	{
                // Help and version are checked before the component options, so either works
                // without -r or -m and exits at once.
                CommonOptions.printUsage(APP_NAME, OPTIONS, "[realImage imagImage] | [magImage phaseImage] outputImageName");
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
        	}
           
            // has the Version option been specified? ...
            if (commandLine.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

			// work out the verbosity
			if (commandLine.hasOption(CommonOptions.VERBOSE.getOpt()))
        	{
        		this.verbose = true;
        	}
        	
			// find out which complex components have been specified
			if (commandLine.hasOption(REAL_IMAG_OPTION.getOpt()))
			{
				this.components = ComplexComponents.REAL_IMAGINARY;
			}
			
			// -r and -m are mutually exclusive: giving both exits with INVALID_ARGUMENT, and
			// giving neither exits with MISSING_ARGUMENT.
			if (commandLine.hasOption(MAG_PHASE_OPTION.getOpt()))
			{
				if (this.components != null)
				{
					System.err.println("ToComplex: you may not specify both options " + REAL_IMAG_OPTION.getOpt() + " and " + MAG_PHASE_OPTION.getOpt() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				this.components = ComplexComponents.MAGNITUDE_PHASE;
			}
			
			if (this.components == null)
			{
				System.err.println("ToComplex: missing options to specify complex components. You must specify either option " + REAL_IMAG_OPTION.getOpt() + " or option " + MAG_PHASE_OPTION.getOpt() + ".");
				System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
			}
						
			// find out if the phase should be negated
			if (commandLine.hasOption(NEGATE_PHASE_OPTION.getOpt()))
			{
				this.negatePhase= true;
			}		

			// get the remaining arguments
			String[] remainingArgs = commandLine.getArgs();
			
			// check that we have three arguments
			if (remainingArgs == null || remainingArgs.length != 3)
			{
				System.err.println("ToComplex: ERROR: specify three non-optional arguments.");
                CommonOptions.printUsage(APP_NAME, OPTIONS, "[realImage imagImage] | [magImage phaseImage] outputImageName");
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}

			// open the input images
            for (int arg = 0; arg < 2; arg++)
            {
                try
                {
                    // A failure names the component by its position and mode, e.g. index 1 with -m
                    // is reported as the "phase" component.
                    this.inputImages[arg] = ImageUtils.getReadableImage(remainingArgs[arg]);
                }
                catch (InvalidImageException e)
                {
                    System.err.println("ToComplex: ERROR: problem opening " + ToComplexWorker.componentName(components, arg) + " component image: " + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
            } // for
            this.outputName = remainingArgs[2];
		} // try
        catch (UnrecognizedOptionException e)
        {
            // UnrecognizedOptionException is a subclass of ParseException, so it must be caught
            // first; both exit with the same status.
            System.err.println(e.getMessage());
            CommonOptions.printUsage(APP_NAME, OPTIONS, "[realImage imagImage] | [magImage phaseImage] outputImageName");
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());      	
        }
        catch ( ParseException e )
        {
            System.err.println(e.getMessage());
            CommonOptions.printUsage(APP_NAME, OPTIONS, "[realImage imagImage] | [magImage phaseImage] outputImageName");
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());   
        }
    } // end of parseArguments method()
    
} // end of class ToComplex

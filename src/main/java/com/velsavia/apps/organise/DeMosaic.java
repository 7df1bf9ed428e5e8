/*
 * Entry point that splits mosaic images into slices, either from the command line or through a
 * window. The constructor initialises the platform, gets a licence (exiting if there is none),
 * registers the program, then branches. In command-line mode parseArguments fills the instance
 * fields, which then become the arguments of a DeMosaicWorker that is run and awaited. In GUI mode
 * a DeMosaicFrame is shown and polled until it asks to quit. Every path ends in System.exit with
 * an ExitStatus code.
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
import com.velsavia.util.IntegerListParser;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.text.ParseException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Splits mosaic images into their individual slices.
 * <p>
 * This class contains the main application, and handles the command-line
 * usage. Without command-line mode, the graphical user interface is shown instead.
 */
public class DeMosaic
{
	/**
	 * Program name.
	 */
	public static final String programName = "DeMosaic";

	/**
	 * Product name for licensing system.
	 */
	private static final String licenseProductName = "JimTools";

	/**
	 * The path to the de-mosaic resources.
	 */	
	static final String resourcePath = "/com/velsavia/apps/organise/DeMosaic";
		
	/**
	 * The filename option.
	 */
	private static final Option outputImageOption = (Option)CommonOptions.OUTPUT_IMAGE_REQUIRED.clone();
	
	/**
	 * The specified options.
	 */
	private static final Options options = new Options();

	/**
	 * Registers every option once, at class load, so the options set is complete before any
	 * constructor runs.
	 */
	static
	{
		// add all the arguments in order
        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERSION);
        options.addOption(CommonOptions.VERBOSE);
        options.addOption(ImageDimension.orderOption);
        options.addOption(MosaicLayout.colsOption);
        options.addOption(MosaicLayout.rowsOption);
        
		options.addOption(MosaicLayout.slicesOption);
 
		// The description is set on the cloned option, so the shared
		// CommonOptions.OUTPUT_IMAGE_REQUIRED object keeps its own text; the clone keeps the same
		// short name, which parseArguments uses for lookup.
		outputImageOption.setDescription("Specify the (required) output image(s) base name.");
		options.addOption(outputImageOption);
	}
	
	/**
	 * Main application.
	 * 
	 * @param args command line arguments.
	 */
    public static void main(String[] args)
    {
    	// All the work, including exiting the JVM, happens inside the constructor; the instance
    	// itself is not kept.
    	new DeMosaic(args);
    }
    
    /**
     * Constructor - performs the de-mosaic operation.
     * 
     * @param arguments The command-line arguments, as strings.
     */
    private DeMosaic(String[] arguments)
    {
        Platform.initialise();
    	// With no licence the program exits at once, before registration, option checks or any
    	// argument parsing.
    	License license = License.getLicense(licenseProductName, Build.getMajorVersion());
    	if(license == null)
    		System.exit(ExitStatus.NO_LICENSE.getStatus());
        Platform.registerProgram(programName, license);
        
        // Runs in both modes, before the branch.
        CommonOptions.checkForDuplicateOptions(options);
        
    	if(Platform.isCommandLine())
        {
    		// parseArguments either sets the fields or exits the JVM itself, so returning means
    		// inputImages is non-empty and geometry is non-null.
    		this.parseArguments(arguments);

    		// if we have got this far, we're ready to do the de-mosaic
    		DeMosaicWorker worker = null;
    		try
    		{
    			// If either exception is thrown the process exits inside the catch, so worker is
    			// never null when execute is called below.
    			worker = new DeMosaicWorker(this.inputImages, 
    					this.outputBaseName, 
    					this.order,
    					this.geometry,
    					this.sliceNumbers,
    					this.verbose);
    		}
    		catch(InvalidArgumentException iae)
    		{
    			System.err.println(programName + ": ERROR: " + iae.getMessage() + ".");
    			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
    		}
    		catch(CancelledException ce)
    		{
    			System.err.println(programName + ": ERROR: " + ce.getMessage() + ".");
    			System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
    		}

    		worker.execute();
    		try
			{
				// get waits for the worker's ExitStatus; that status becomes the process exit
				// code.
				ExitStatus status = worker.get();
				// The worker's error message is printed whenever it is set, whatever status was
				// returned.
				if(worker.errorMessage != null)
					System.err.println(programName + ": ERROR: " + worker.errorMessage + ".");
				System.exit(status.getStatus());
			}
			catch (InterruptedException e)
			{
				// Interruption while waiting is reported the same way as a cancellation.
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}
			catch (CancellationException e)
			{
				System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
			}	
			catch (ExecutionException e)
			{
				// An exception thrown inside the worker arrives wrapped here and is treated as an
				// internal error, with its stack trace printed.
				System.err.println(programName + ": ERROR: " + e.getMessage() + ".");
				e.printStackTrace();
				System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
			}
        }	
		else // use Graphical user interface
        {
	    	// set the default directory
	    	File preferredStartupDirectory = com.velsavia.util.Util.getPreferredStartupDirectory();
	    	if(preferredStartupDirectory != null)
	    	{
	    		// user.dir is changed only when the preferred path exists and is a directory;
	    		// otherwise the JVM default stays.
	    		if(preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
	    			System.setProperty("user.dir", preferredStartupDirectory.getPath());
	    	}
	    	
			DeMosaicFrame deMosaicFrame = new DeMosaicFrame();
			deMosaicFrame.setVisible(true);

			// Polls the frame's quitMe flag every 100 ms; an interrupt only prints a message and
			// the loop keeps waiting until the flag is set.
			while(!deMosaicFrame.quitMe)
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ie)
				{
					System.err.println(programName + ": ERROR: interrupted - exiting.");
				}
        }

		// Only the GUI branch reaches here; the command-line branch always exits earlier.
		System.exit(ExitStatus.NORMAL.getStatus());
    }
    
    ReadableImage[] inputImages = null;
    String outputBaseName = null;
    /**
     * Kept unless an order option is given.
     */
    ImageDimension order = ImageDimension.defaultOrder;
    MosaicLayout geometry = null;
    /**
     * Stays null when no slice list is given, and is then passed as null to the layout and the
     * worker.
     */
    int[] sliceNumbers = null;
    boolean verbose = false;
	    
    /**
	 * Parses the command-line arguments.
     * @param arguments the command-line arguments.
     */
    private void parseArguments(String[] arguments)
    {
        // Parses the arguments against the static options set.
        CommandLineParser parser = new org.apache.commons.cli.GnuParser();
        
        try
        {
        	CommandLine line = parser.parse(options, arguments);
        	
        	// Zero means "not given", which cannot clash with an accepted value because both
        	// counts must be at least 1.
        	int nCols = 0;
        	int nRows = 0;
        	
        	// parse the arguments for matches

        	// process the help argument
        	if(line.hasOption(CommonOptions.HELP.getOpt()))
        	{
        		// Help is checked before version and exits, so with both options only the usage is
        		// printed.
        		CommonOptions.printUsage(programName, options, "image1 [image2] [image3] ...");
        		System.exit(ExitStatus.HELP_REQUESTED.getStatus());
        	}
        	
        	// process the version argument
        	if(line.hasOption(CommonOptions.VERSION.getOpt()))
        	{
        		Build.printVersion();
        		System.exit(ExitStatus.NORMAL.getStatus());
        	}

        	// process "verbose" option
        	if(line.hasOption(CommonOptions.VERBOSE.getOpt()))
        		this.verbose = true;

			// get the output filename if specified
        	if(line.hasOption(CommonOptions.OUTPUT_IMAGE_REQUIRED.getOpt()))
        		this.outputBaseName = line.getOptionValue(CommonOptions.OUTPUT_IMAGE_REQUIRED.getOpt());
	
 			// get image dimensions if specified
        	if(line.hasOption(ImageDimension.orderOption.getOpt()))
        	{
        		this.order = ImageDimension.parse(line.getOptionValue(ImageDimension.orderOption.getOpt()));
        	}
        	
			// get the number of columns in the mosaic, if specified

        	if(line.hasOption(MosaicLayout.colsOption.getOpt()))
        	{
        		try
        		{
            		// A non-number such as "abc" and a value such as "0" both give the same
            		// message; the exception thrown on a value below 1 is not a
            		// NumberFormatException, so it passes straight to the outer catch.
            		nCols = Integer.parseInt(line.getOptionValue(MosaicLayout.colsOption.getOpt()));
            		if(nCols < 1)
            			throw new InvalidArgumentException("invalid number of columns in mosaic: must be a positive integer");
        		}
        		catch(NumberFormatException nfe)
        		{
        			throw new InvalidArgumentException("invalid number of columns in mosaic: must be a positive integer");
        		}
        	}

			// get the number of rows in the mosaic, if specified
        	if(line.hasOption(MosaicLayout.rowsOption.getOpt()))
        	{
        		try
        		{
            		nRows = Integer.parseInt(line.getOptionValue(MosaicLayout.rowsOption.getOpt()));
            		if(nRows < 1)
            			throw new InvalidArgumentException("invalid number of rows in mosaic: must be a positive integer");
        		}
        		catch(NumberFormatException nfe)
        		{
        			throw new InvalidArgumentException("invalid number of rows in mosaic: must be a positive integer");
        		}
        	}

			// get the slices to include in the mosaic, if specified
        	if(line.hasOption(MosaicLayout.slicesOption.getOpt()))
        	{
        		String sliceNumbersString = line.getOptionValue(MosaicLayout.slicesOption.getOpt());
        		try
        		{
        			// Values must lie between 1 and Integer.MAX_VALUE; the loop below then shifts
        			// them to zero-based, so user slices 1 and 3 become 0 and 2.
        			IntegerListParser parser2 = new IntegerListParser(sliceNumbersString);
        			// create the list, range-checking the values as we do so
        			sliceNumbers = parser2.getList(
        					1, 
        					Integer.MAX_VALUE);
        			
        			// make these zero-relative
        			for(int i = 0; i < sliceNumbers.length; i++)
        					sliceNumbers[i] = sliceNumbers[i] - 1;
        		}
        		catch(InvalidArgumentException|ParseException iae)
        		{
        			// Both parser failures are rethrown with a common prefix and reported with
        			// INVALID_ARGUMENT status.
        			throw new InvalidArgumentException("invalid slice numbers to include from mosaic: " + 
        				iae.getMessage());
        		}
        	}
        		
        	// parse the remaining (non-optional) parameters

            // "extra" arguments are the input images
            String[] extraArgs = line.getArgs();
            // Every non-option argument is taken as an input image path.
            if (extraArgs == null || extraArgs.length < 1)
            {	
                System.err.println(programName + ": ERROR: specify at least 1 non-optional argument.");
            	CommonOptions.printUsage(programName, options,  "image1 [image2] [image3] ...");

    			System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

			this.inputImages = new ReadableImage[extraArgs.length];

			for(int i = 0; i < extraArgs.length; i++)
				try
				{
					// Images are opened in argument order and the first failure exits, reporting a
					// one-based position: a bad second path gives "input image 2".
					this.inputImages[i] = ImageUtils.getReadableImage(extraArgs[i]);
				}
		    	catch(InvalidImageException iie)
		    	{
	    			System.err.println(programName + ": ERROR: problem opening input image " + (i+1)  + ": " +  iie.getMessage() + ".");
	    			System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
		    	}
			
			// create the mosaic layout
			if(nCols == 0 && nRows == 0)
			{
				try
				{
					// With neither count given, the layout is worked out from the first input
					// image alone.
					this.geometry = new MosaicLayout(this.inputImages[0], this.sliceNumbers);
				}
				catch(InvalidImageException iie)
				{
					throw new InvalidArgumentException("could not determine mosaic dimensions automatically - set manually");
				}
			}
			else if(nCols >= 1 && nRows >= 1)
			{
				this.geometry = MosaicLayout.create(nCols, nRows, this.sliceNumbers);
			}
        	else
        		throw new InvalidArgumentException("you must specify both the number of columns and the number of rows in mosaic, or neither");        		        		
        }
        catch(UnrecognizedOptionException uoe)
        {
	        // UnrecognizedOptionException extends the commons-cli ParseException, so this catch
	        // must come before the broader one.
	        System.err.println(uoe.getMessage());
        	CommonOptions.printUsage(programName, options, "image1 [image2] [image3] ...");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch(org.apache.commons.cli.ParseException pe)
        {
	        System.err.println(pe.getMessage());
        	CommonOptions.printUsage(programName, options, "image1 [image2] [image3] ...");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch(InvalidArgumentException iae)
        {
            // Validation errors from this method end here with INVALID_ARGUMENT status, just as
            // worker construction errors do in the constructor.
            System.err.println(programName + ": ERROR: " + iae.getMessage() + ".");
			System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
    }

}

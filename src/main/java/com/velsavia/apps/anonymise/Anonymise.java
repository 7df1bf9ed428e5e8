/*
 * Anonymises image files, either from the command line or through a GUI. The static initializers
 * build the Apache CLI option set. The patient name, ID and date-of-birth options are clones of
 * DCMImage's options, and the remove-private and folder options are added with them. In
 * command-line mode the constructor parses the arguments into instance fields, hands them to an
 * AnonymiseWorker, blocks until it finishes and exits with its status. Otherwise it opens an
 * AnonymiserFrame and polls until the frame asks to quit.
 */
package com.velsavia.apps.anonymise;

import com.velsavia.apps.convert.DicomSend;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicomdir.PatientRecord;
import com.velsavia.dicomdir.SeriesInfo;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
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
 * An application for anonymising images.
 */


public class Anonymise
{
	/**
	 * The name of this program.
	 */
	public static final String PROG_NAME = "Anonymise";

	/**
	 * An Option for the anonymised patient name.
	 */
	public static final Option PATIENT_NAME_OPTION = (Option)DCMImage.PAT_NAME_OPTION.clone();
	/**
	 * An Option for the anonymised patient ID.
	 */
	public static final Option PATIENT_ID_OPTION = (Option)DCMImage.PAT_ID_OPTION.clone();
	/**
	 * An Option for the anonymised patient date-of-birth.
	 */
	public static final Option PATIENT_DOB_OPTION = (Option)DCMImage.PAT_DOB_OPTION.clone();
	/**
	 * An Option for the "remove all private DICOM data" option.
	 */
	public static final Option REMOVE_PRIVATE_OPTION;
	static
	{
		// OptionBuilder keeps its settings in static state until create() builds the option and
		// resets it, so these calls must stay together and finish with create() before the next
		// block uses the builder.
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Remove all DICOM private information from the anonymised image.");
		OptionBuilder.withLongOpt("remove-private");
		REMOVE_PRIVATE_OPTION = OptionBuilder.create("r");
	}

	/**
	 * An Option for specifying the folder in which to write the anonymised images.
	 */
	public static final Option FOLDER_OPTION;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("For the anonymised images, copy the folder structure" +
				" of the DICOM images to the specified folder.");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("folder-name");
		OptionBuilder.withLongOpt("folder");
		FOLDER_OPTION = OptionBuilder.create("f");
	}
	/**
	 * The Apache CLI options.
	 */
	private static final Options OPTIONS;

	/**
	 * The suite of which this program is a part.
	 */
	private static final String SUITE_NAME = "JimTools";

	static // static initializer
	{
		// This block must stay below the two blocks above it. Java runs static initializers in
		// textual order, so moving it up would add null options for remove-private and folder.
		OPTIONS = new Options();
        OPTIONS.addOption(CommonOptions.HELP);
		OPTIONS.addOption(CommonOptions.VERSION);
		OPTIONS.addOption(CommonOptions.VERBOSE);

        // The description is set on the clone, so DCMImage's own option keeps its description.
        PATIENT_NAME_OPTION.setDescription("Specify the anonymised patient name. Default: \"" +
        		"Anonymous" + "\".");
		OPTIONS.addOption(PATIENT_NAME_OPTION);

        PATIENT_ID_OPTION.setDescription("Specify the anonymised patient ID. Default: \"" +
        		"Anonymous ID" + "\".");
		OPTIONS.addOption(PATIENT_ID_OPTION);

        // The default is printed with the same DicomSend format that parseArguments uses to read
        // the value, so the help text shows an accepted input form.
        PATIENT_DOB_OPTION.setDescription("Specify the anonymised patient date-of-birth. Default: " +
        		DicomSend.getDateFormat().format(PatientRecord.anonymousDate) + ".");
		OPTIONS.addOption(PATIENT_DOB_OPTION);

		OPTIONS.addOption(REMOVE_PRIVATE_OPTION);

        OPTIONS.addOption(FOLDER_OPTION);
	}

	/**
	 * The main method.
	 *
	 * @param args command-line arguments
	 */
	public static void main(String args[])
	{
		new Anonymise(args);
	} // main() method

	private String[] fileArgs = null;
	private String anonName           = "Anonymous";
	private String anonId             = "Anonymous ID";
	private Date   anonDob            = PatientRecord.anonymousDate;
	/**
	 * From here down the fields have no command-line option, so the worker always gets these
	 * defaults for them.
	 */
	private String anonAddress        = "Anonymous address";
	private String insurancePlanId    = "Anonymous ID";
	private String accessionNumber    = "Anonymous Acession No";
	private String physicianName      = "Anonymous";
	private String physicianAddress   = "Anonymous address";
	private String institutionName    = "Anonymous institution";
	private String institutionAddress = "Anonymous address";
	private String departmentName     = "Anonymous department";
	private String stationName        = "Anon Station";
	private String telephoneNumber    = "000-000-000-000";
	private boolean removePrivate = false;
	private String  folderPath = null;
	private boolean verbose    = false;

	/**
	 * The constructor: parses the arguments, and brings up the relevant GUI or prints command-line usage if required.
	 *
	 * @param args the program arguments
	 */
	private Anonymise(String[] args)
	{
		Platform.initialise();
		Platform.registerProgram(PROG_NAME, null);
		
		// This runs before any parsing, so duplicate option names are detected in both
		// command-line and GUI modes.
		CommonOptions.checkForDuplicateOptions(OPTIONS);

		if (Platform.isCommandLine())
		{
			// parseArguments exits the process on help, version, a bad option, a bad date or no
			// files. When it returns, fileArgs holds at least one path.
			this.parseArguments(args);

			try
			{
				// The two hard-coded true flags mean command-line runs always remove dates and
				// identifiers. The null frame means the worker creates no progress monitor and
				// registers with no GUI.
				AnonymiseWorker anonymiseWorker = new AnonymiseWorker(this.fileArgs,
						this.anonName,
						this.anonId,
						this.anonDob,
						true, // remove dates
						this.anonAddress,
						this.insurancePlanId,
						this.accessionNumber,
						true, // remove identifiers
						this.physicianName,
						this.physicianAddress,
						this.institutionName,
						this.institutionAddress,
						this.departmentName,
						this.stationName,
						this.telephoneNumber,
						null, // no parent frame
						this.removePrivate,
						this.folderPath,
						this.verbose);
				anonymiseWorker.execute();
				try
				{
					// get() blocks until doInBackground returns. The worker returns a status
					// rather than throwing on out-of-memory or other errors and puts the text in
					// errorMessage, so the message is printed here before exiting with that
					// status.
					ExitStatus exitStatus = anonymiseWorker.get();
					if (anonymiseWorker.errorMessage != null) // check for failure
						System.err.println(PROG_NAME + ": ERROR: " + anonymiseWorker.errorMessage + ".");
					System.exit(exitStatus.getStatus());
				}
				catch (InterruptedException | CancellationException ex)
				{
					// task cancelled while waiting for it to complete
					System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
				}
				catch (ExecutionException ex)
				{
					// some error occurred while anonymising
					System.err.println(PROG_NAME + ": ERROR: " + ex.getMessage() + ".");
					ex.printStackTrace();
					System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
				}
			}
			catch (InvalidArgumentException ex) // invalid parameters
			{
				System.err.println(PROG_NAME + ": " + ex.getMessage() + ".");
				System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			}
		}
		else // show the GUI
		{
			AnonymiserFrame anonFrame = new AnonymiserFrame();
			anonFrame.setVisible(true);
			// The main thread polls the frame's quitMe flag every 100 ms and ignores interrupts.
			// The loop ends only when the frame sets the flag.
			while (!anonFrame.quitMe)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
					// nothing to do
				}
			}
		}

		// This is reached from the GUI branch. The command-line branch exits with its own status
		// after get() and in each of its catch blocks.
		System.exit(ExitStatus.NORMAL.getStatus());
	} // constructor


	/**
	 * Parses the arguments.
	 *
	 * @param args the command line arguments to be parsed.
	 */
	private void parseArguments(String[] args)
	{
		CommandLineParser progParser = new GnuParser();
		try
		{
			// GnuParser leaves every non-option argument in getArgs(), and those become the list
			// of files or folders to anonymise.
			CommandLine line = progParser.parse(OPTIONS, args);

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

			if (line.hasOption(PATIENT_NAME_OPTION.getOpt()))
			{
				this.anonName = line.getOptionValue(PATIENT_NAME_OPTION.getOpt());
			}

			if (line.hasOption(PATIENT_ID_OPTION.getOpt()))
			{
				this.anonId = line.getOptionValue(PATIENT_ID_OPTION.getOpt());
			}

			if (line.hasOption(PATIENT_DOB_OPTION.getOpt()))
			{
				String dobStr = line.getOptionValue(PATIENT_DOB_OPTION.getOpt());
				try
				{
					// On a parse failure the process exits with INVALID_ARGUMENT, so the
					// PatientRecord default is kept only when the option is absent.
					this.anonDob = DicomSend.getDateFormat().parse(dobStr);
				}
				catch (ParseException ex)
				{
					System.err.println(PROG_NAME + ": invalid date-of-birth: " + ex.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(REMOVE_PRIVATE_OPTION.getOpt()))
				this.removePrivate = true;

			if (line.hasOption(FOLDER_OPTION.getOpt()))
			{
				this.folderPath = line.getOptionValue(FOLDER_OPTION.getOpt());
				// A relative folder is resolved against the working directory. For example, "out"
				// run from /data becomes /data/out. The worker creates the folder if it does not
				// exist.
				this.folderPath = new File(this.folderPath).getAbsolutePath().toString();
			}
			this.fileArgs = line.getArgs();
			// For example, "Anonymise -r" with no files prints the message and usage, then exits
			// with NOT_ENOUGH_ARGUMENTS.
			if (this.fileArgs == null || this.fileArgs.length < 1)
			{
				System.err.println(PROG_NAME + ": no files to anonymise.");
				printUsage();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
		}
		catch (UnrecognizedOptionException ex)
		{
			// UnrecognizedOptionException is a subclass of the CLI ParseException, so it must be
			// caught first. Unknown options print usage, while other parse errors such as a
			// missing option argument print only the message.
			System.err.println(ex.getMessage());
			printUsage();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (org.apache.commons.cli.ParseException ex)
		{
			System.err.println(ex.getMessage());
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

	} // parseArguments() private method


	/**
	 * Prints the command-line usage.
	 */
	static void printUsage()
	{
		// The third argument is the operand synopsis shown after the options in the usage line.
		CommonOptions.printUsage(PROG_NAME, OPTIONS, "file1 [file2 file3 ...]");
	} // printUsage() method


} // Anonymise class

package com.velsavia.dicom.db;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.FilePermissions;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * DBManager provides a GUI for managing a database of DICOM objects.
 */
public final class DBManager
{
	/**
	 * Prefixes every error message, and is the application name passed to the licence check.
	 */
	private final static String appName = "DBManager";
	private final static String productName = "JimTools";
	
	private File importFile = null;
	static final Option logFileOption;
	private boolean undeleteRequested = false;
	private boolean purgeRequested = false;
	private boolean deleteImagesRequested = false;
	private boolean verbose = false;
	private PrintStream logStream = null;

	/**
	 * Run the Database Management application.
	 * @param args the command line arguments.
	 */
	public static void main(final String[] args)
	{
		new DBManager(args);
	}

	private static final Option importOption;
	private static final Option undeleteOption;
	private static final Option purgeOption;
	private static final Option deleteImagesOption;
	private static final Options options;

	/**
	 * OptionBuilder holds its settings in static state until create() is called, so each option's
	 * builder calls must stay together and end in create() before the next option begins.
	 */
	static
	{
		// option to record logs to a file
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Specifies the file for logging (default: no logging).");
		OptionBuilder.withLongOpt("log-file");
		OptionBuilder.withArgName("file-name");
		// The log-file option's value is only ever read with getOptionValue as a string.
		OptionBuilder.withType("");
		logFileOption = OptionBuilder.create("l");

		// import files option
		OptionBuilder.hasArg(true);

		OptionBuilder.withDescription("Specifies the DICOM file or folder of " +
			"files is to be imported into the database.");
		OptionBuilder.withLongOpt("import");
		OptionBuilder.withArgName("file");
		OptionBuilder.withType("String");
		importOption = OptionBuilder.create("I");

		// undelete all option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the all deleted items in the database are to be undeleted.");
		OptionBuilder.withLongOpt("undelete");
		undeleteOption = OptionBuilder.create("U");

		// purge database option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that the database is to be purged.");
		OptionBuilder.withLongOpt("purge");
		purgeOption = OptionBuilder.create("P");

		// delete images during purge option
		OptionBuilder.hasArg(false);
		OptionBuilder.withDescription("Specifies that any images that are purged from the database" +
			" will also be deleted from disk.");
		OptionBuilder.withLongOpt("delete-images");
		deleteImagesOption = OptionBuilder.create("D");

		// and set up the command line arguments
		options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(importOption);
		options.addOption(undeleteOption);
		options.addOption(purgeOption);
		options.addOption(deleteImagesOption);
		options.addOption(logFileOption);		
	}

	/**
	 * Construct the DBManager application.
	 */
	private DBManager(final String[] args)
	{
		FilePermissions.init();
		
		License license = License.getLicense(productName, Build.getMajorVersion());
		// No licence ends the process before any argument is parsed, so even help and version
		// requests need a licence.
		if (license == null)
		{
			System.exit(ExitStatus.NO_LICENSE.getStatus());
		}
		FilePermissions.checkLicense(appName, license);
			
		CommonOptions.checkForDuplicateOptions(options);
		// Parsing can itself exit the process: on help, version, a bad option, a missing import
		// file or a log file that cannot be opened.
		DBManager.this.parseArguments(args);
		
		try
		{
			final DbManager dbManager = DbManager.getInstanceWithStore(this.logStream);
			// With no action option the GUI opens instead. Verbose or delete-images given alone
			// still open the GUI, and delete-images only has an effect together with purge.
			if (this.importFile == null && !this.undeleteRequested && !this.purgeRequested)
			{
				final DatabaseManagerFrame frame = DatabaseManagerFrame.getInstance(this.logStream);
				frame.setVisible(true);
				// and wait until it finishes
				while (!frame.hidden)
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
			else
			{
				// Undelete and purge together are rejected only when at least one action was
				// requested, before any of them runs.
				if (this.undeleteRequested && this.purgeRequested)
				{
					System.err.println(appName + ": ERROR: options to undelete and purge may not be used together.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				try
				{
					// Actions run in the fixed order import, undelete, purge. A failure in one
					// exits before the later ones start.
					if (this.importFile != null)
						dbManager.importFiles(null, new File[] { this.importFile }, null, this.verbose);
					if (this.undeleteRequested)
						dbManager.undeleteAll(null, this.verbose);
					if (this.purgeRequested)
						dbManager.purge(null, this.deleteImagesRequested, null, this.verbose);
				}
				catch (final IOException e)
				{
					System.err.println(appName + ": ERROR: " + e.getMessage() + ".");
					System.exit(ExitStatus.IO_ERROR.getStatus());
				}
				catch (final CancelledException e)
				{
					System.err.println(appName + ": cancelled.");
					System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
				}
			}
		}
		catch (InstantiationException e)
		{
			System.err.println(appName + ": ERROR: " + e.getMessage() + ".");
			System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
		}

		// An explicit exit ends the process even while GUI threads are still alive.
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/**
	 * Parses the command line arguments.
	 * @param args the command line arguments.
	 */
	private void parseArguments(final String[] args)
	{
		CommandLineParser parser = new GnuParser();
		CommandLine line;
		try
		{
			// parse the command line arguments
			line = parser.parse(options, args);

			// check for options
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				// automatically generate the help statement 
				CommonOptions.printUsage(appName, options, "");
				// Help is checked before version, so when both are given only the usage is
				// printed.
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;
			if (line.hasOption(importOption.getOpt()))
			{
				// Only existence is checked, so either a single file or a folder is accepted.
				importFile = new File(line.getOptionValue(importOption.getOpt()));
				if (!importFile.exists())
				{
					System.err.println(appName +
							": ERROR: file to import (" + importFile +
							") does not exist.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(undeleteOption.getOpt()))
				this.undeleteRequested = true;
			if (line.hasOption(purgeOption.getOpt()))
				this.purgeRequested = true;
			if (line.hasOption(deleteImagesOption.getOpt()))
				this.deleteImagesRequested = true;
			if (line.hasOption(logFileOption.getOpt()))
			{
				final String logFileStr = line.getOptionValue(logFileOption.getOpt());
				final File logFile = new File(logFileStr);
				try
				{
					// FileOutputStream without append truncates an existing log. Autoflush pushes
					// each println out straight away.
					this.logStream = new PrintStream(new FileOutputStream(logFile), true);
					try
					{
						// This throws on file systems without POSIX permissions. The log is then
						// kept with whatever permissions it was created with.
						Files.setPosixFilePermissions(logFile.toPath(), FilePermissions.defaultPermissions);
					}
					catch (Exception e)
					{
						// nothing we can do about that
					}
				}
				catch (final IOException ioe)
				{
					System.err.println(appName + ": ERROR: " + ioe.getMessage());
					System.exit(ExitStatus.IO_ERROR.getStatus());
				}
			}		
		}
		catch(UnrecognizedOptionException uoe)
		{ 
			System.err.println(uoe.getMessage());
			CommonOptions.printUsage(appName, options, "");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

		catch(ParseException exp)					// oops, something went wrong
		{ 
			System.err.println(exp.getMessage()); 
			CommonOptions.printUsage(appName, options, "");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		} 

	} // private void parseArguments(final String[] args)

	
	/**
	 * Check if a search text string is all wildcards.
	 * @param searchText the search string.
	 * @return true if the search string is non-null,
	 * has non-zero length,
	 * and consists only of '*' characters.
	 */
	static boolean isAllWildcards(final String searchText)
	{		
		// For example "***" gives true, while "*a", "?", "" and null all give false.
		if (searchText == null || searchText.length() <= 0)
			return false;
		for (int i = 0; i < searchText.length(); i++)
			if (searchText.charAt(i) != '*')
				return false;
		return true;		
	}
} // public class DBManager

package com.velsavia.apps.convert;

import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;

import java.io.File;
import java.util.prefs.Preferences;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A standalone application that opens the DICOM query/retrieve window.
 */
public class QueryRetrieve
{
	/**
	 * The application name.
	 */
	public static final String appName = "QueryRetrieve";

	/**
	 * Product name used for the license lookup in the constructor.
	 */
	private static final String productName = "JimTools";

	/**
	 * The preferences node path.
	 */
	final static String preferencesNodePath = "/com/velsavia/apps/dicom/QueryRetrieve";

	/**
	 * The current working directory when the application was started.
	 */
	private final static File currentDirectory = new File(System.getProperty("user.dir"));

	/**
	 * The default timeout, in seconds.
	 */
	final static int defaultTimeout = 30;

	/**
	 * The maximum timeout, in seconds.
	 */
	final static int maxTimeout = 600;

	/**
	 * The application AE Title.
	 */
	final static String defaultAeTitle;

	/**
	 * The default image storage directory.
	 */
	final static File defaultDirectory;

	/**
	 * The Dicom AE title option.
	 */
	final static Option aeTitleOption;

	/**
	 * The image storage directory option.
	 */
	final static public Option directoryOption;

	/**
	 * Must textually precede the options block below, because static initializers run in source
	 * order and that block adds these options.
	 */
	static // for constructing the command line options
	{
		final Preferences preferences = Preferences.userRoot().node(QueryRetrieve.preferencesNodePath);
		// Falls back to the built-in title and the start-up working directory when no preference
		// is stored.
		defaultAeTitle = preferences.get("aeTitle", "XIN_PACS");
		defaultDirectory = new File(preferences.get("dataDirectory",
													QueryRetrieve.currentDirectory.getPath()));

        // OptionBuilder keeps its settings in static state until create() is called. Each group of
        // calls must therefore end with create() before the next option is started.
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifes this application entity's title (default: " +
                                          QueryRetrieve.defaultAeTitle + ").");
        OptionBuilder.withLongOpt("aet");
        OptionBuilder.withArgName("title");
        OptionBuilder.withType("");
        aeTitleOption = OptionBuilder.create("a");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the root directory for image storage (default: \"" +
                                          QueryRetrieve.defaultDirectory + "\").");
        OptionBuilder.withLongOpt("directory");
        OptionBuilder.withArgName("dir");
        OptionBuilder.withType("");
        directoryOption = OptionBuilder.create("d");
	} // static

	private final static Options options = new Options();
	static
	{
		options.addOption(CommonOptions.HELP); // the standard help option
		options.addOption(CommonOptions.VERSION); // the standard version option
		options.addOption(aeTitleOption);
		options.addOption(directoryOption);
	} // static

	/**
	 * Main method for QueryRetrieve application.
	 *
	 * @param args command line arguments.
	 */
	public static void main(String args[])
	{
		new QueryRetrieve(args);
	} // main()

	/**
	 * The AE title as a String.
	 */
	private String aeTitle = QueryRetrieve.defaultAeTitle;

	/**
	 * The directory for storing received images.
	 */
	private File imageDirectory = QueryRetrieve.defaultDirectory;

	/**
	 * Private constructor for QueryRetrieve application.
	 *
	 * @param args input command line arguments.
	 */
	private QueryRetrieve(final String[] args)
	{
		Platform.initialise();
	    // With no license the application exits before parsing arguments or opening any window.
	    License license = License.getLicense(productName, Build.getMajorVersion());
	    if (license == null)
	      System.exit(ExitStatus.NO_LICENSE.getStatus());
		Platform.registerProgram(appName, license);

		CommonOptions.checkForDuplicateOptions(options);

		this.parseArguments(args);

		// These three checks run in turn. Each failure falls back to the user's home directory,
		// and that home directory is not checked again.
		if (!this.imageDirectory.exists())
		{
			System.err.println("QueryRetrieve: WARNING: image storage folder " + this.imageDirectory.getPath() +
								   " does not exist. Using " + (new File(System.getProperty("user.home"))).getPath());
			this.imageDirectory = new File(System.getProperty("user.home"));
		}

		if (!this.imageDirectory.isDirectory())
		{
			System.err.println("QueryRetrieve: WARNING: image storage folder " + this.imageDirectory.getPath() +
								   " is not a directory. Using " + (new File(System.getProperty("user.home"))).getPath());
			this.imageDirectory = new File(System.getProperty("user.home"));
		}

		if (!this.imageDirectory.canWrite())
		{
			System.err.println("QueryRetrieve: ERROR: cannot write to data directory " + this.imageDirectory.getPath() +
								   "; using " + (new File(System.getProperty("user.home"))).getPath());
			this.imageDirectory = new File(System.getProperty("user.home"));
		}

		final ImageViewer imageViewer = null;
		QueryRetrieveFrame frame = QueryRetrieveFrame.getInstance(imageViewer);
		frame.setAeTitle(this.aeTitle);
		frame.setStorageDirectory(this.imageDirectory);
		frame.setVisible(true);

		// Polls every 100 ms until the frame has been hidden. The constructor never returns
		// normally, because it ends in System.exit.
		while (!frame.quitMe)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
			}
		}

		// if we got here, we are closing down
		System.exit(ExitStatus.NORMAL.getStatus());

	} // QueryRetrieve()

	/**
	 * Parse the command line arguments.
	 *
	 * @param args ths command line arguments.
	 */
	private void parseArguments(final String[] args)
	{
		CommandLineParser parser = new GnuParser();
		try
		{
			CommandLine line = parser.parse(QueryRetrieve.options, args);

			// check for help option first
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage("QueryRetrieve",
										 options,
										 "");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			} // if

			// check for version option next
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			} // if

			// check for Dicom AE Title option
			if (line.hasOption(QueryRetrieve.aeTitleOption.getOpt()))
				this.aeTitle = line.getOptionValue(QueryRetrieve.aeTitleOption.getOpt());

			// check for Dicom directory option
			if (line.hasOption(QueryRetrieve.directoryOption.getOpt()))
				this.imageDirectory = new File(line.getOptionValue(QueryRetrieve.directoryOption.getOpt()));
		} // try
		catch (UnrecognizedOptionException ex)
		{
			System.err.println(ex.getMessage());
			CommonOptions.printUsage("QueryRetrieve",
									 options,
									 "");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		} // catch
		catch (ParseException ex)
		{
			System.err.println(ex.getMessage());
			CommonOptions.printUsage("QueryRetrieve",
									 options,
									 "");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		} // catch
	} // parseArguments()

} // class QueryRetrieve

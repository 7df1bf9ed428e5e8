package com.velsavia.apps.convert;

import com.velsavia.dicom.DicomDebug;
import com.velsavia.dicom.AbstractDicomException;
import com.velsavia.dicom.association.ConnectionOptions;
import com.velsavia.dicom.db.DbManager;
import com.velsavia.dicom.services.RetrieveImageHandler;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JTextArea;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The main class of the StorageServer image storage server application.
 */
public final class StorageServer
{
	/** The name of this app. */
	static public final String appName = "StorageServer";
	
	/** The license product name, which must be "JimTools", for this app. */
	private static final String licenseProduct = "JimTools";

    /** The Preferences node path that we use. */
    public static final String preferencesNodePath =  "/com/velsavia/apps/dicom/" + appName;

    /** The default timeout for the DICOM socket, in seconds. */
	static final int defaultTimeout = 60;

	/** The default location to store images. */
	static File defaultDirectory = new File(System.getProperty("user.dir"));

	/**
	 * Must stay above the option blocks below, whose help text calls getDataDirectory(); they then
	 * see this fallback. If the working directory is not writable, the home directory is used
	 * instead. This runs once at class initialisation, so a later change to user.dir does not
	 * alter defaultDirectory.
	 */
	static
	{
		if (!StorageServer.defaultDirectory.canWrite())
			StorageServer.defaultDirectory = new File(System.getProperty("user.home"));
	}

	/** Get the AE title to use. */
	static String getAeTitle()
	{
		// Each accessor opens the same per-user Preferences node. A missing key yields the default
		// given in the call.
		Preferences storageServerPreferencesNode =
				Preferences.userRoot().node(StorageServer.preferencesNodePath);
		// With no stored title, "XIN_PACS" is returned.
		return storageServerPreferencesNode.get("aeTitle", "XIN_PACS");
	}

	/** Set the AE title to use. */
	static void setAeTitle(final String newTitle)
	{
		Preferences.userRoot().
				node(StorageServer.preferencesNodePath).
				put("aeTitle", newTitle);
	}

	/** Get the port number to listen on. */
	static int getPort()
	{
		Preferences storageServerPreferencesNode = Preferences.userRoot().node(StorageServer.preferencesNodePath);
		// With no stored port, 11112 is returned.
		return storageServerPreferencesNode.getInt("port", 11112);
	}

	/** Set the port number to listen on. */
	static void setPort(final int portNumber)
	{
		Preferences.userRoot().node(StorageServer.preferencesNodePath).
				putInt("port", portNumber);
	}

	/** Get the timeout, in seconds. */
	static int getTimeout()
	{
		Preferences storageServerPreferencesNode = Preferences.userRoot().node(StorageServer.preferencesNodePath);
		// With no stored timeout, defaultTimeout (60 seconds) is returned.
		return storageServerPreferencesNode.getInt("timeout", defaultTimeout);
	}

	/** Set the timeout, in seconds. */
	static void setTimeout(final int timeout)
	{
		Preferences.userRoot().node(StorageServer.preferencesNodePath).
				putInt("timeout", timeout);
	}

	/** Get the directory to store images in. */
	static public File getDataDirectory()
	{
		Preferences storageServerPreferencesNode = Preferences.userRoot().node(StorageServer.preferencesNodePath);
		// The value is stored as a path string. When it is absent, the path of defaultDirectory is
		// used, which is either the working directory or the home directory.
		return new File(storageServerPreferencesNode.get("dataDirectory",
														 StorageServer.defaultDirectory.getPath()));
	}

	/** Set the directory to store images in. */
	static void setDataDirectory(File newDirectory)
	{
		// The absolute path is stored, so later reads do not depend on the working directory at
		// that time.
		Preferences.userRoot().node(StorageServer.preferencesNodePath).
				put("dataDirectory", newDirectory.getAbsolutePath());
	}

	/** The TCP/IP port number option. */
	static final Option portOption;
	static
	{
		// Cloned so that the description change affects only this copy, not the shared
		// ConnectionOptions option. The default shown in help is the stored preference at
		// class-load time, not any value given on the command line.
		portOption = (Option)ConnectionOptions.PORT_OPTION.clone();
		portOption.setDescription("Specifies the TCP/IP port number through which remote DICOM nodes will communicate with the Storage Server (default: " + getPort() + ").");
	}

	/** The port timeout option. */
	static final Option timeoutOption;
	static
	{
		// Cloned for the same reason as portOption. The help shows the stored timeout.
		timeoutOption = (Option)ConnectionOptions.TIMEOUT_OPTION.clone();
		timeoutOption.setDescription("Specifies the port timeout in seconds (default: " + getTimeout() + ").");
	}

	/** The AE title option. */
	private static final Option aeTitleOption;
	static
	{
		// Cloned so that QueryRetrieve's own option keeps its description.
		aeTitleOption = (Option)QueryRetrieve.aeTitleOption.clone();
		aeTitleOption.setDescription("Specify this application entity's title (default: " + getAeTitle() + ").");
	}

	/** The data directory option. */
	static public final Option dataDirOption;
	static
	{
		// Cloned from the QueryRetrieve directory option. Only the description differs.
		dataDirOption = (Option)QueryRetrieve.directoryOption.clone();
		dataDirOption.setDescription("Specify the root directory for image storage (default: \"" + getDataDirectory() + "\").");
	}

	/** The option for storing images in a database. */
	private static final Option storeToDatabaseOption;
	static
	{
		// OptionBuilder keeps its settings in static state until create() is called. Each option's
		// calls must stay together and end with create(), or settings leak into the next option.
		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("store-to-database");
		OptionBuilder.withDescription("Stores image details in a local database. By default, images " +
			"details are not stored in a database.");
		storeToDatabaseOption = OptionBuilder.create("b");
	}

	/** Option for setting the name of the database. */
	static public final Option dbNameOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("dbname");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("databaseName");
		OptionBuilder.withDescription("Sets the name of the database into which images will be stored; default: \"XINAPSEDB\".");
		dbNameOption = OptionBuilder.create("db");
	}

	/** Option for setting the directory where the database will be stored. */
	static public final Option dbDirOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("dbdir");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("directory");
		OptionBuilder.withDescription("Sets the directory name in which the database will be stored; default: \"" + DbManager.userHome  +  "\".");
		dbDirOption = OptionBuilder.create("dd");
	}

	/** Option for specifying the TCP/IP port number to listen to the database on. */
	static public final Option dbPortOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("dbport");
		OptionBuilder.withType(Integer.valueOf(0));
		OptionBuilder.withArgName("port");
		OptionBuilder.withDescription("Specifies the TCP/IP port number for communication with the database; default: 1527.");
		dbPortOption = OptionBuilder.create("dp");
	}

	/** The command line options. */
	private final static Options options;
	static
	{
		// Only options added here are accepted by the parser. Anything else raises
		// UnrecognizedOptionException in parseArgs.
		options = new Options();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);
		options.addOption(StorageServer.aeTitleOption);
		options.addOption(DicomDebug.SRV_DEBUG_OPTION);
		options.addOption(DicomDebug.UL_DEBUG_OPTION);
		options.addOption(StorageServer.dataDirOption);
		options.addOption(portOption);
		options.addOption(timeoutOption);
		options.addOption(storeToDatabaseOption);
		options.addOption(dbNameOption);
		options.addOption(dbDirOption);
		options.addOption(dbPortOption);
	}

	/** Main method of application. */
	public static void main(String args[])
	{
		// All work happens in the constructor, which ends the JVM through System.exit on every
		// normal path.
		new StorageServer(args);
	}

	/** The constructor. */
	private StorageServer(String[] args)
	{
		Platform.initialise();

		// check license:
		License license = License.getLicense(licenseProduct, Build.getMajorVersion());
		// System.exit does not return, so license is non-null from here on.
		if (license == null)
        {
		    // no license was found, so exit.
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        }

        Platform.registerProgram(appName, license);

		// check for duplicated options:
		CommonOptions.checkForDuplicateOptions(StorageServer.options);

        // False runs the windowed frame below; true runs the headless ConvertThread. In either
        // mode, parseArgs may still exit for help or version.
        boolean commandLine = Platform.isCommandLine();

        // parse the command line arguments
		this.parseArgs(args);

		// make sure that the data directory is OK
		if (!dataDirectory.exists())
		{
			// The three checks run in this order, and each may replace dataDirectory with the home
			// directory. Later checks then test the replacement. A bad directory from the command
			// line gives a warning, not an error.
			System.err.println(appName + ": WARNING: data storage directory " + dataDirectory.getPath() + " does not exist. Using " + (new File(System.getProperty("user.home"))).getPath() + " instead.");
			this.dataDirectory = new File(System.getProperty("user.home"));
		}
		if (!dataDirectory.isDirectory())
		{
			System.err.println(appName + ": WARNING: image storage directory " + dataDirectory.getPath() + " is not a directory. Using " + (new File(System.getProperty("user.home"))).getPath() + " instead.");
			this.dataDirectory = new File(System.getProperty("user.home"));
		}
		if (!dataDirectory.canWrite())
		{
			System.err.println(appName + ": WARNING: cannot write to data storage directory " + dataDirectory.getPath() + "; using " + (new File(System.getProperty("user.home"))).getPath() + " instead.");
			this.dataDirectory = new File(System.getProperty("user.home"));
		}

		// work out what to do
		if (!commandLine)
		{
			// run with a user interface.
			File preferredDicomDirDirectory = Util.getPreferredStartupDirectory();
			// Only an existing directory is used; otherwise user.dir keeps its value.
			if ((preferredDicomDirDirectory != null) &&
				preferredDicomDirDirectory.exists() &&
				preferredDicomDirDirectory.isDirectory())
				System.setProperty("user.dir", preferredDicomDirDirectory.getPath());	// make this the default directory

			StorageServerFrame f = new StorageServerFrame();	// create the storage server frame
			f.setVisible(true);
			// Polls quitMe every 100 ms. Interrupts are ignored, so only the frame setting quitMe
			// ends the loop.
			while (!f.quitMe)
			{
				try
				{
					Thread.sleep(100);	// wait until the frame is quit
				}
				catch (InterruptedException e)
				{
				}
			}
		}
		else
		{
			// run from the command line, without a user interface
			ConvertThread convertThread = null;
			try
			{
				// Seconds become milliseconds, e.g. 60 becomes 60000. Without -b, the database
				// name, directory and port passed here are null.
				convertThread = new ConvertThread(this.aeTitle,
												  this.port,
												  this.timeout * 1000,	// convert to ms
												  this.dataDirectory,
												  this.storeToDatabase,
												  this.dbName,
												  this.dbDirectory,
												  this.dbPort,
												  (RetrieveImageHandler) null,	// no Retrieve Image Handler
												  (JTextArea) null,	// no message area
												  this.verbose);
			}
			catch (AbstractDicomException e1)
			{
				// Both failures exit, so convertThread is non-null when it is started below.
				System.err.println(appName + ": ERROR: couldn't create Dicom Socket on port " + this.port + ": " + e1.getMessage() + ".");
				System.exit(ExitStatus.INSUFFICIENT_RESOURCES.getStatus());
			}
			catch (final InvalidArgumentException e)
			{
				System.err.println(appName + ": ERROR: " + e.getMessage() + ".");
				System.exit(ExitStatus.INSUFFICIENT_RESOURCES.getStatus());
			}
			convertThread.start();

			// Polls every 100 ms until the thread ends, then falls through to a normal exit.
			while (convertThread.isAlive())	// run until the thread finishes
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		// exit application
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/** AE title of Application. */
	private String aeTitle = getAeTitle();

	/** Port to listen on. */
	private int port = getPort();

	/** Timeout (in s). */
	private int timeout = getTimeout();

	/** Directory to store images. */
	private File dataDirectory = getDataDirectory();

	/** True if we will store images in a database. */
	private boolean storeToDatabase = false;

	/** If storing to a database, the name of the database. */
	private String dbName = "XINAPSEDB";

	/** If storing to a database, the directory to store the database in. */
	private File dbDirectory = DbManager.userHome;

	/** If storing to a database, the port number to communicate with it on. */
	private Integer dbPort = 1527;

	/** Switch to output verbose messages. */
	private boolean verbose = false;

	/** Parses command-line arguments. */
	private void parseArgs(String[] args)
	{
		final CommandLineParser parser = new GnuParser();

		try
		{
			// UnrecognizedOptionException is a subclass of ParseException, so its catch must come
			// before the general one.
			final CommandLine line = parser.parse(StorageServer.options, args);

			// Help and version exit at once, before any other option is applied or checked.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(StorageServer.appName,
										 StorageServer.options,
										 "");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}
			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
			{
				this.verbose = true;
			}
			if (line.hasOption(StorageServer.aeTitleOption.getOpt()))
			{
				this.aeTitle = line.getOptionValue(StorageServer.aeTitleOption.getOpt());
			}
			if (line.hasOption(StorageServer.portOption.getOpt()))
			{
				String optionValue = line.getOptionValue(StorageServer.portOption.getOpt());
				try
				{
					// Only integer syntax is checked here; the value's range is not.
					this.port = Integer.parseInt(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(StorageServer.appName + ": invalid port number: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(StorageServer.timeoutOption.getOpt()))
			{
				String optionValue = line.getOptionValue(StorageServer.timeoutOption.getOpt());
				try
				{
					// Any integer is accepted here, while the windowed editor requires at least 1.
					this.timeout = Integer.valueOf(optionValue).intValue();
				}
				catch (NumberFormatException e)
				{
					System.err.println(StorageServer.appName + ": invalid timeout: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(StorageServer.dataDirOption.getOpt()))
			{
				this.dataDirectory = new File(line.getOptionValue(StorageServer.dataDirOption.getOpt()));
			}
			// Must be handled before the three database options, whose checks read
			// storeToDatabase. Without -b, all database settings are cleared to null.
			if (line.hasOption(StorageServer.storeToDatabaseOption.getOpt()))
			{
				this.storeToDatabase = true;
			}
			else
			{
				this.dbName = null;
				this.dbDirectory = null;
				this.dbPort = null;
			}
			if (line.hasOption(StorageServer.dbNameOption.getOpt()))
			{
				if (!this.storeToDatabase)
				{
					System.err.println(StorageServer.appName + ": you may not specify the database name, since you have not specified option -" + StorageServer.storeToDatabaseOption.getOpt() + " to store to a database.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				this.dbName = line.getOptionValue(StorageServer.dbNameOption.getOpt());
			}
			if (line.hasOption(StorageServer.dbDirOption.getOpt()))
			{
				if (!this.storeToDatabase)
				{
					System.err.println(StorageServer.appName +
									   ": you may not specify the database directory, since you have not specified option -" +
									   StorageServer.storeToDatabaseOption.getOpt() + " to store to a database.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				this.dbDirectory = new File(line.getOptionValue(StorageServer.dbDirOption.getOpt()));
			}
			if (line.hasOption(StorageServer.dbPortOption.getOpt()))
			{
				if (!this.storeToDatabase)
				{
					System.err.println(StorageServer.appName +
									   ": you may not specify the database port number, since you have not specified option -" +
									   StorageServer.storeToDatabaseOption.getOpt() + " to store to a database.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				String optionValue = line.getOptionValue(StorageServer.dbPortOption.getOpt());
				try
				{
					// Kept as a boxed Integer because dbPort is null when database storage is off.
					this.dbPort = Integer.valueOf(optionValue);
				}
				catch (NumberFormatException e)
				{
					System.err.println(StorageServer.appName + ": invalid database port number: " + e.getMessage() + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}
			if (line.hasOption(DicomDebug.SRV_DEBUG_OPTION.getOpt()))
			{
				DicomDebug.setUpperLayerDebug(true);
			}
			if (line.hasOption(DicomDebug.UL_DEBUG_OPTION.getOpt()))
			{
				DicomDebug.setServicesDebug(true);
			}
		}
		catch (UnrecognizedOptionException e)
		{
			// Prints the parser's message and usage, then exits with UNRECOGNIZED_ARGUMENT.
			System.err.println(e.getMessage());
			CommonOptions.printUsage(StorageServer.appName,
									 StorageServer.options,
									 "");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			CommonOptions.printUsage(StorageServer.appName,
									 StorageServer.options,
									 "");
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}

	} // parseArgs()

} // class StorageServer

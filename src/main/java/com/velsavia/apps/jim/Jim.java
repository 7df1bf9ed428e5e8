package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.Util;
import com.velsavia.util.WindowGeometry;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The main Jim class.
 * <p>
 * First, there is a Splash screen.
 * Whilst that is going on, the Frame that holds the
 * MainDisplay and the MainControl is created, but made invisible.
 * As soon as possible after that, the Splash window is made to go away and the
 * holding Frame is made visible.
 *
 */

public final class Jim
{
	public static final String APP_NAME = "Jim";

	static License license;

	/**
	 * The name of the preferences node used for storing Jim's preferences.
	 */
	public static final String PREFERENCES_NODE = "/com/velsavia/apps/jim";

  public static void main(final String[] args)
  {
  	new Jim(args);
  }


	static final Option noSplashOption;
	/**
	 * OptionBuilder keeps its settings in static state that create() consumes and resets. Each
	 * block must therefore make all of its has/with calls and then call create(), with no other
	 * option being built in between. Static blocks run in textual order, which keeps them apart.
	 */
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("no-splash");
		OptionBuilder.withDescription("Suppresses the splash screen on startup.");
		noSplashOption = OptionBuilder.create("n");
	}

	private static final Option roiOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("roi");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("roiFileName");
		OptionBuilder.withDescription("Launches the ROI Toolkit and loads an ROI file.");
		roiOption = OptionBuilder.create("r");
	}

  static final Option minimiseOption;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("minimise");
		OptionBuilder.withDescription("Causes the control panel of the display to be minimised" +
																  " on startup.");
		minimiseOption = OptionBuilder.create("m");
	}

  static final Option minimiseSlavesOption;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("minimise-slaves");
		OptionBuilder.withDescription("Causes the control panel of slave displays to be minimised" +
																  " on startup.");
		minimiseSlavesOption = OptionBuilder.create("M");
	}

	/**
	 * This is initialised ahead of the info-geometry block, which puts it into the option
	 * description. Static initialisers run in textual order, so moving this below that block would
	 * break the description.
	 */
	static final String geometryFormat = WindowGeometry.getFormat();

  static final Option infoOption;
	static
	{
		OptionBuilder.hasArg(false);
		OptionBuilder.withLongOpt("info");
		OptionBuilder.withType("");
		OptionBuilder.withDescription("Launches the Image Info dialog on startup.");
		infoOption = OptionBuilder.create("i");
	}

  static final Option infoGeometryOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Sets the geometry of the Image Info dialog popup; format: " +
					  										geometryFormat + ".");
		OptionBuilder.withLongOpt("info-geometry");
		OptionBuilder.withType(new WindowGeometry(1, 1));
		OptionBuilder.withArgName("geom");
		infoGeometryOption = OptionBuilder.create("I");
	}

  /**
   * This must be created before the static block below, which calls colourMapOption.getOpt() in
   * the overlay colour-map descriptions.
   */
  static final Option colourMapOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Uses the named colour map in the main display on startup. " +
																	"Valid colour map names are: " +
																	ColourMapping.getAllColourMapNames() + ".");
		OptionBuilder.withLongOpt("colour-map");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("name");
		colourMapOption = OptionBuilder.create("c");
	}

  static final Option launchOption;
	static
	{
		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Launches the toolkit named <toolkit-name> on startup. " +
																	"Valid toolkit names are: " +
																	MasterMainDisplayFrame.launcherNamesText + ".");
		OptionBuilder.withLongOpt("launch");
		OptionBuilder.withType("");
		OptionBuilder.withArgName("toolkit-name");
		launchOption = OptionBuilder.create("l");
	}

	/**
	 * With 9, the short names run s1 to s9, G1 to G9 and r1 to r9. The three option arrays and the
	 * per-instance slave arrays are all indexed by slave number minus one.
	 */
	static final int SLAVE_COUNT = 9;
  static final Option[] slaveImageOptions  = new Option[SLAVE_COUNT];
  static final Option[] slaveGeometryOptions  = new Option[SLAVE_COUNT];
  static final Option[] slaveRoiOptions  = new Option[SLAVE_COUNT];

  /**
   * With 3, the short names run o1 to o3 and oc1 to oc3.
   */
  static final Option[] overlayImageOptions  = new Option[3];
  static final Option[] overlayColourMapOptions  = new Option[3];

  private static final Options options = new Options();

  /**
   * The parser recognises only options added to this set. The single options are created in
   * earlier static blocks, so they are non-null when added here.
   */
  static
  {
  	for (int i = 0; i < SLAVE_COUNT; i++)
  	{
			OptionBuilder.hasArg(true);
			OptionBuilder.withLongOpt("slave" + Integer.toString(i+1));
			OptionBuilder.withType("");
			OptionBuilder.withArgName("imageName");
			OptionBuilder.withDescription("Launches slave display " + Integer.toString(i+1) +
																	 " and loads an image into this slave display.");
		  slaveImageOptions[i] = OptionBuilder.create("s" + Integer.toString(i+1));

			OptionBuilder.hasArg(true);
	  	OptionBuilder.withDescription("Sets the geometry of slave display " +
						  									  Integer.toString(i+1) + ".");
	  	OptionBuilder.withLongOpt("slave-geometry" + Integer.toString(i+1));
	  	OptionBuilder.withType(new WindowGeometry(1, 1));
	  	OptionBuilder.withArgName("geom");
	  	slaveGeometryOptions[i] = OptionBuilder.create("G" + Integer.toString(i+1));

			OptionBuilder.hasArg(true);
			OptionBuilder.withDescription("Launches the ROI Toolkit of slave display " + Integer.toString(i+1) +
																	 " and loads an ROI file.");
			OptionBuilder.withLongOpt("roi" + Integer.toString(i+1));
			OptionBuilder.withType("");
			OptionBuilder.withArgName("roiFileName");
			slaveRoiOptions[i] = OptionBuilder.create("r" + Integer.toString(i+1));

			options.addOption(slaveImageOptions[i]);
			options.addOption(slaveGeometryOptions[i]);
			options.addOption(slaveRoiOptions[i]);
  	}

  	for (int i = 0; i < 3; i++)
  	{
			OptionBuilder.hasArg(true);
			OptionBuilder.withLongOpt("overlay" + Integer.toString(i+1));
			OptionBuilder.withType("");
			OptionBuilder.withArgName("imageName");
			OptionBuilder.withDescription("Loads the specified image as overlay number " +
						  										Integer.toString(i + 1) + ".");
			overlayImageOptions[i] = OptionBuilder.create("o" + Integer.toString(i+1));

			options.addOption(overlayImageOptions[i]);

			OptionBuilder.hasArg(true);
			OptionBuilder.withLongOpt("overlay-colour-map" + Integer.toString(i+1));
			OptionBuilder.withType("");
			OptionBuilder.withArgName("name");
			OptionBuilder.withDescription("Uses the named colour map for overlay image number " +
																		Integer.toString(i+1) + ". " +
																		"See option -" + colourMapOption.getOpt() + " for possible names.");
			overlayColourMapOptions[i] = OptionBuilder.create("oc" + Integer.toString(i+1));

			options.addOption(overlayColourMapOptions[i]);
  	}


		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
  	options.addOption(noSplashOption);
		options.addOption(minimiseOption);
		options.addOption(minimiseSlavesOption);
		options.addOption(roiOption);
		options.addOption(launchOption);
		options.addOption(WindowGeometry.OPTION);
		options.addOption(colourMapOption);
		options.addOption(infoOption);
		options.addOption(infoGeometryOption);
  }

  public static MasterMainDisplayFrame mainFrame = null;

	/**
	 * This stays null until setRois or addRoi supplies a list.
	 */
	private static List<ROI> roiList = null;

	/**
	 * Gets the currently loaded ROIs.
	 */
	static synchronized List<ROI> getRois()
	{
		return roiList;
	}

	/**
	 * Sets the current ROIs.
	 */
	static synchronized void setRois(List<ROI> list)
	{
		// All three ROI accessors lock on the Jim class, so replacing the list and appending to it
		// never interleave. Jim.mainFrame must already be set, so these may be called only after
		// the constructor has created the main frame.
		roiList = list;

		// make sure the ROI Toolkit gets updated
		Jim.mainFrame.refreshRoiToolkitState();
	}

	/**
	 * Adds a singleton ROI to the current list.
	 */
	static synchronized void addRoi(ROI roi)
	{
		// A null list, whether never set or set to null by setRois, is replaced by an empty one
		// before the append.
		if (roiList == null)
		{
			roiList = new LinkedList<ROI>();
		}
		roiList.add(roi);

		// make sure the ROI Toolkit gets updated
		Jim.mainFrame.refreshRoiToolkitState();
	}



	/** Name of the image to display on startup (may be null). */
	String imageName = null;

	/** Location of the Jim frame */
	WindowGeometry frameGeometry = null;

	/** The slave geometries. */
	WindowGeometry[] slaveGeometries = new WindowGeometry[SLAVE_COUNT];

	/** Location of the Info Viewer dialog */
	WindowGeometry infoGeometry = null;

	/** Name of the slave images to display on startup (may be null). */
	String[] slaveImageNames = new String[SLAVE_COUNT];

	/** Name of the ROI file to load in the main window. */
	String roiFileName = null;

	/** Name of the ROI files to load in the slave windows. */
	String[] slaveRoiFileNames = new String[SLAVE_COUNT];

	/** Names of the tools to launch on startup. */
	List<String> toolNames = new LinkedList<String>();

	/** Name of the colour map to use in the main display */
	String colourMapName = null;

	/** Names of the images to load and use as overlays on startup. */
	List<String> overlayImageNames = new LinkedList<String>();

	/** Names of the colour maps to use for the image to load and use as overlays on startup. */
	List<String> overlayColourMapNames = new LinkedList<String>();

	/** Show the Image Info dialog on startup? */
	boolean showInfo = false;

	/** Minimise the panel on startup? */
	boolean minimisePanel = false;

	/** Minimise the slave panels on startup? */
	boolean minimiseSlavePanels = false;

	/** Show the splash screen on startup? */
	boolean showSplash = true;

	/** How long the splash screen is shown for, in milliseconds. */
	private static final int SPLASH_DELAY_MS = 2200;

  /**
   * Constructor - creates the MainDisplayWindow.
   */
  private Jim(final String[] args)
  {
		Platform.initialise();
  	// Arguments are parsed before the splash and the license check. This way --help, --version and
  	// bad arguments exit without showing a splash or needing a license.
  	parseArguments(args);

		SplashWindowWorker worker = null;
		try
		{
			if (this.showSplash)
			{
				worker = new SplashWindowWorker<>(SPLASH_DELAY_MS);
				worker.execute();  // will kill splash after SPLASH_DELAY_MS
											 // if worker hasn't already been notified
			}

			Jim.license = License.getLicense(Jim.APP_NAME,
																	Build.getMajorVersion());
			if (Jim.license == null)
				System.exit(ExitStatus.NO_LICENSE.getStatus());
			Platform.registerProgram(APP_NAME, Jim.license);

			CommonOptions.checkForDuplicateOptions(options);

			// find out if we've had the disclaimer message box yet
			Preferences prefs = Preferences.userRoot().node(PREFERENCES_NODE);
			// The default is false, so a first run with no stored key always shows the disclaimer.
			boolean haveDisclaimerDialog = prefs.getBoolean("disclaimerAcknowledged", false);

			// stop the splash screen to make way for the disclaimer
			if (!haveDisclaimerDialog)
			{
				if (worker != null)
				{
					// The worker is cancelled and cleared here so the splash does not cover the
					// disclaimer and the finally block does not cancel it a second time.
					worker.cancel(false); // we're going to show disclaimer next
					worker = null;
				}

				try
				{
					// The dialog is built on the event dispatch thread. The main thread waits for
					// that construction to finish before creating the main frame.
					SwingUtilities.invokeAndWait(
						new Runnable()
						{
							public void run()
							{
								new DisclaimerDialog(null);
							}
						}
					);
				}
				catch (InterruptedException ex)
				{
				}
				catch (InvocationTargetException ex)
				{
				}
			}

			// if image name has not been specified, start in the directory in the
			// global preferences directory specifiying where images should be saved
			if (this.imageName == null)
			{
				// This applies only when no image was named on the command line. If the preferred
				// directory is missing or not a directory, user.dir is left unchanged.
				File preferredStartupDirectory = Util.getPreferredStartupDirectory();
				if (preferredStartupDirectory != null && preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
					System.setProperty("user.dir", preferredStartupDirectory.getPath());
			}

			// now create the frame but invisible (we may need to allow a little time for
			// the image to load, in which case we'll have to show some sort of message)
			Jim.mainFrame = new MasterMainDisplayFrame(this.frameGeometry,
																	       this.showInfo, this.infoGeometry,
																	       this.overlayImageNames, this.overlayColourMapNames,
																	       this.minimisePanel,
																	       this.toolNames);
		}
		finally
		{
			// if it hasn't already gone, make the window go away
			if (worker != null)
			{
				// This runs whether or not the frame was created, so the splash never outlives a
				// failed startup.
				worker.cancel(false);
				worker = null;
			}
		}

		// Loading starts only once the splash has gone, and the frame is shown after the load has
		// been requested.
		Jim.mainFrame.loadFromPath(this.imageName,
															 true,
															 true,
															 this.colourMapName);
		Jim.mainFrame.setVisible(true);

		// wait while the image loads, if necessary
		while (Jim.mainFrame.isLoadInProgress())
		{
			try
			{
				// This polls every 20 ms. An interrupt is ignored and polling continues until the
				// load finishes.
				Thread.sleep(20);
			}
			catch (InterruptedException ex)
			{
			}
	  }

		// A null viewable image means no image is shown, either because none was named or because
		// the load failed. In that case the ROI file is not loaded.
		if (this.roiFileName != null &&
				Jim.mainFrame.getViewableImage() != null) // make sure image loaded this time
			Jim.mainFrame.openROIToolkit(this.roiFileName);

		// launch a MainDisplay for any slave images specified
		for (int i = 0; i < SLAVE_COUNT; i++)
			if (this.slaveImageNames[i] != null)
			{
				// Slaves are created one at a time in slave order, and each waits for its own
				// image before the next starts. A slave ROI file given without the matching slave
				// image is never loaded, because it is read only here.
				MainDisplayFrame frame = new MainDisplayFrame(Jim.mainFrame,
																											this.slaveGeometries[i], (WindowGeometry)null,
																											this.minimiseSlavePanels);
				frame.loadFromPath(this.slaveImageNames[i],
													 true,
													 false,
													 null);
				frame.setVisible(true);

				// wait while the image loads, if necessary
				while (frame.isLoadInProgress())
				{
					try
					{
						Thread.sleep(20);
					}
					catch (InterruptedException ex)
					{
					}
			  }

				if (this.slaveRoiFileNames[i] != null &&
						frame.getViewableImage() != null) // make sure image loaded this time
					frame.openROIToolkit(this.slaveRoiFileNames[i]);
			}

		// now can just sit around waiting for the users to have all their fun
		while (!Jim.mainFrame.closing)
		{
			try
			{
				// Interrupting the main thread is treated as a request to close.
				Thread.sleep(100);
			}
			catch (java.lang.InterruptedException ex)
			{
				Jim.mainFrame.closing = true;
			}
		}
		System.exit(ExitStatus.NORMAL.getStatus());
  }

  /**
   * Parse command line arguments using the CLI package.
   */
  private void parseArguments(final String[] arguments)
  {
	  CommandLineParser parser = new GnuParser();

	  try
	  {
	  	// parse the command line arguments
	  	CommandLine line = parser.parse(options, arguments);

	  	// arrive here if the parsing was successful...
	  	if (line.hasOption(CommonOptions.HELP.getOpt()))
	  	{
	  		// display the help message
	  		CommonOptions.printUsage(APP_NAME, options, "[imageName]");
  			// Help is checked before version, and both exit before any other option is read.
  			System.exit(ExitStatus.HELP_REQUESTED.getStatus());
  		}
	  	if (line.hasOption(CommonOptions.VERSION.getOpt()))
	  	{
 	  		Build.printVersion();
  			System.exit(ExitStatus.NORMAL.getStatus());
  		}
	  	// minimise the main panel, if requested
			if (line.hasOption(minimiseOption.getOpt()))
			{
				this.minimisePanel = true;
			}
	  	// minimise the slave panels, if requested
			if (line.hasOption(minimiseSlavesOption.getOpt()))
			{
				this.minimiseSlavePanels = true;
			}
	  	// will we show the splash screen at all?
			if (line.hasOption(noSplashOption.getOpt()))
			{
				this.showSplash = false;
			}
	  	// see if a geometry has been provided for the main window
			if (line.hasOption(WindowGeometry.OPTION.getOpt()))
			{
				try
				{
					// 384 is the default width and height, scaled for the display.
					this.frameGeometry = new WindowGeometry(line.getOptionValue(WindowGeometry.OPTION.getOpt()),
						UIScaling.scaleInt(MainDisplayFrame.DEFAULT_WIDTH),
						UIScaling.scaleInt(MainDisplayFrame.DEFAULT_HEIGHT));
				}
			  catch (InvalidArgumentException ex)
			  {
			  	System.err.println("Jim: ERROR: invalid window geometry: " +
												     ex.getMessage());
			  	System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			  }
      }
	  	// see if an ROI file is to be loaded in the main window
			if (line.hasOption(roiOption.getOpt()))
			{
				this.roiFileName =
					line.getOptionValue(roiOption.getOpt());
				// Relative paths are made absolute now, before the constructor may change
				// user.dir. The same is done for slave images, slave ROI files, overlay images and
				// the main image.
				this.roiFileName = new File(this.roiFileName).getAbsolutePath().toString();
      }

		// See if there are slave images to load.
		for (int i = 0; i < SLAVE_COUNT; i++)
		{
			if (line.hasOption(slaveImageOptions[i].getOpt()))
			{
				this.slaveImageNames[i] =
					line.getOptionValue(slaveImageOptions[i].getOpt());
				this.slaveImageNames[i] = new File(this.slaveImageNames[i]).getAbsolutePath().toString();
      }

			// see if we've got a geometry argument for the slave window
			if (line.hasOption(slaveGeometryOptions[i].getOpt()))
			{
				try
				{
	  			String optionValue =
						line.getOptionValue(slaveGeometryOptions[i].getOpt());

					if (optionValue == null)
					{
						System.err.println("Jim: ERROR: missing slave window geometry argument.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
	  			this.slaveGeometries[i] = new WindowGeometry(optionValue,
						UIScaling.scaleInt(MainDisplayFrame.DEFAULT_WIDTH),
						UIScaling.scaleInt(MainDisplayFrame.DEFAULT_HEIGHT));
				}
			  catch (InvalidArgumentException ex)
			  {
			  	System.err.println("Jim: ERROR: invalid slave window geometry: " +
												     ex.getMessage());
			  	System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			  }
			}

			// see if there's an ROI file to load
			if (line.hasOption(slaveRoiOptions[i].getOpt()))
			{
				String optionValue =
					line.getOptionValue(slaveRoiOptions[i].getOpt());
				this.slaveRoiFileNames[i] = optionValue;
				if (this.slaveRoiFileNames[i] == null ||
						this.slaveRoiFileNames[i].length() == 0)
				{
					System.err.println("Jim: ERROR: missing slave window ROI file name argument.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				this.slaveRoiFileNames[i] = new File(this.slaveRoiFileNames[i]).getAbsolutePath().toString();
			}
		}

	  	// see if the image info dialog is to be displayed on startup
			if (line.hasOption(infoOption.getOpt()))
			{
				this.showInfo = true;
      }

	  	// see if there's a geometry value for the image info dialog popup
			if (line.hasOption(infoGeometryOption.getOpt()))
			{
				try
				{
	  			this.infoGeometry = new WindowGeometry(line.getOptionValue(infoGeometryOption.getOpt()),
				      InfoViewerFrame.WIDTH,
				      InfoViewerFrame.HEIGHT);
				}
			  catch (InvalidArgumentException ex)
			  {
			  	System.err.println("Jim: ERROR: invalid window geometry for Image Info dialog: " +
												     ex.getMessage());
			  	System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
			  }
			}

	  	// see if a tool is to be launched on startup
			if (line.hasOption(launchOption.getOpt()))
			{
				String optionValue =
					line.getOptionValue(launchOption.getOpt());

				boolean found = false;
				// Matching ignores case, but the name stored is the spelling from launcherNames.
				// Only the first value given for this option is read.
				for (String tool : MasterMainDisplayFrame.launcherNames)
				{
					if (optionValue.equalsIgnoreCase(tool))
					{
						found = true;
						this.toolNames.add(tool);
					}
				}
				if (!found)
				{
					System.err.println(APP_NAME + ": ERROR: unrecogonised tool to launch: " + optionValue + ".");
					System.err.println(APP_NAME + ": valid tool names are: " + MasterMainDisplayFrame.launcherNamesText + ".");

					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			if (line.hasOption(colourMapOption.getOpt()))
			{
	  		this.colourMapName =
					line.getOptionValue(colourMapOption.getOpt());
				if (this.colourMapName == null || this.colourMapName.length() == 0)
				{
					System.err.println(APP_NAME + ": ERROR: missing colour map name argument.");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// see if there are overlay images to load
			for (Option option: overlayImageOptions)
			{
				if (line.hasOption(option.getOpt()))
				{
					String optionValue = line.getOptionValue(option.getOpt());
					if (optionValue == null || optionValue.length() == 0)
					{
						System.err.println(APP_NAME + ": ERROR: missing overlay image file name argument.");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
					// Present overlay images are appended in o1, o2, o3 order with no gaps. For
					// example, -o1 a -o3 b gives [a, b], so b sits at index 1. The colour-map list
					// follows these same indices, with an empty name, which matches no colour map,
					// where none was given.
					this.overlayImageNames.add(new File(optionValue).getAbsolutePath().toString());
				}
			}

			// see if there are colour maps to use with the overlay images
			for (int i = 0; i < overlayColourMapOptions.length; i++)
			{
				Option option = overlayColourMapOptions[i];
				String colourMapName = "";
				if (line.hasOption(option.getOpt()))
				{
					colourMapName = line.getOptionValue(option.getOpt());
					if (colourMapName == null || colourMapName.length() == 0)
					{
						System.err.println(APP_NAME + ": ERROR: missing colour map name argument for option -" + option.getOpt() + ".");
						System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
					}
				}
				if (line.hasOption(overlayImageOptions[i].getOpt()))
					this.overlayColourMapNames.add(colourMapName);
			}

			// see if there is an image family name/image name provided.
			String[] args = line.getArgs();
			// More than one non-option argument is a usage error, and none leaves imageName null.
			if (args != null)
			{
				if (args.length > 1)
				{
					// display usage message
					CommonOptions.printUsage(APP_NAME, options, "[imageName]");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
				else if (args.length == 1)
				{
					this.imageName = args[0];
					this.imageName = new File(this.imageName).getAbsolutePath().toString();
				}
			}
    }
    catch (UnrecognizedOptionException ex)
    {
      // UnrecognizedOptionException is a ParseException, so it must be caught first. Both paths
      // exit with the same status.
      System.err.println(ex.getMessage());
      CommonOptions.printUsage(APP_NAME, options, "[imageName]");
 	    System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
    catch (ParseException ex)
    {
      System.err.println(ex.getMessage());
      CommonOptions.printUsage(APP_NAME, options, "[imageName]");
  		System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
  }
}

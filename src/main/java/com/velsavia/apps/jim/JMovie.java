package com.velsavia.apps.jim;

import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.UIScaling;
import com.velsavia.util.Util;
import com.velsavia.util.WindowGeometry;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The JMovie Java application class.
 *
 */
public final class JMovie
{
   /**
    * The application name.
    */
   static final String APP_NAME = "JMovie";

   /**
    * The maximum number of slave movie frames we allow.
    */
   private static final int SLAVE_COUNT = 5;

   /**
    * A static array of options for invoking slave image
    */
   private static final Option slaveImageOptions[] = new Option[SLAVE_COUNT];
   /**
    * Static initializers run in the order written, so both option arrays are filled before the
    * Options block below uses them.
    */
   static
   {
      for (int i = 0; i < SLAVE_COUNT; i++)
      {
         // Each option is cloned so that the movie-specific description does not alter the Option
         // objects Jim uses. Jim's arrays must hold at least SLAVE_COUNT entries.
         JMovie.slaveImageOptions[i] = (Option) Jim.slaveImageOptions[i].clone();
         JMovie.slaveImageOptions[i].setDescription("Launches slave movie display " +
            Integer.toString(i + 1) + " and loads an image into this slave display.");
      }
   }

   /**
    * A static array of options for invoking slave image geometries.
    */
   private static final Option slaveGeometryOptions[] = new Option[SLAVE_COUNT];
   static
   {
      for (int i = 0; i < SLAVE_COUNT; i++)
      {
         JMovie.slaveGeometryOptions[i] = (Option) Jim.slaveGeometryOptions[i].clone();
         JMovie.slaveGeometryOptions[i].setDescription("Sets the geometry of slave movie display " +
            Integer.toString(i + 1) + ".");
      }
   }

   // the one and only options for JMovie
   private static final Options options = new Options();
   static
   {
      for (int i = 0; i < SLAVE_COUNT; i++)
      {
         JMovie.options.addOption(JMovie.slaveImageOptions[i]);
         JMovie.options.addOption(JMovie.slaveGeometryOptions[i]);
      }
      for (Option option : Jim.overlayImageOptions)
         JMovie.options.addOption(option);
      JMovie.options.addOption(CommonOptions.HELP);
      JMovie.options.addOption(CommonOptions.VERSION);
      JMovie.options.addOption(Jim.noSplashOption);
      JMovie.options.addOption(WindowGeometry.OPTION);
      JMovie.options.addOption(Jim.colourMapOption);
      JMovie.options.addOption(Jim.infoOption);
      JMovie.options.addOption(Jim.infoGeometryOption);
   }

   /**
    * The splash screen is initially enabled, but may be disabled by using a command-line option.
    */
   static boolean startupOptionEnabled = true;

   /**
    * JMovie Java Application main method.
    *
    * @param args the command line arguments.
    */
   public static void main(String args[])
   {
      new JMovie(args);
   }  // main()

   /**
    * The name of the image to display in the main Movie Display.
    */
   private String imageName = null;

   /**
    * The window geometry of the main Movie Display.
    */
   private WindowGeometry geometry = null;

   /**
    * The geometries of the slave Movie Displays.
    */
   WindowGeometry slaveGeometries[] = new WindowGeometry[JMovie.SLAVE_COUNT];

   /**
    * The initial geometry of the Info Viewer frame.
    */
   WindowGeometry infoGeometry = null;

   /**
    * The names of the slave images.
    */
   String slaveImageNames[] = new String[JMovie.SLAVE_COUNT];

   /**
    * The include info flag.
    */
   boolean optionFlag = false;

   /**
    * The name of the colour map for the main movie display.
    */
   String colourMapName = null;

   /**
    * The list of overlay image names, as listed on the command-line.
    */
   List<String> overlayImageNames = new LinkedList<String>();

   /**
    * JMovie private constructor.
    * Starts the application.
    *
    * @param args the command line arguments.
    */
   private JMovie(String args[])
   {
      Platform.initialise();
      // Without a licence the application exits before parsing arguments or opening any window.
      Jim.license = License.getLicense("Jim", Build.getMajorVersion());
      if (Jim.license == null)
      {
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      }
      Platform.registerProgram(JMovie.APP_NAME, Jim.license);

      // check consistency of available options
      CommonOptions.checkForDuplicateOptions(JMovie.options);

      // parse command-line arguments
      this.parseArguments(args);

      // if the user has not yet acknowledged the disclaimer, show it
      final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/jim");
      boolean disclaimerAcknowledged = prefs.getBoolean("disclaimerAcknowledged", false);
      if (!disclaimerAcknowledged)
      {
         // The disclaimer is shown before any movie display is created.
         new DisclaimerDialog(null);
      }

      // set the preferred startup directory if no image was named
      if (this.imageName == null)
      {
         File startupDirectory = Util.getPreferredStartupDirectory();
         if (startupDirectory != null)
         {
            if (startupDirectory.exists() && startupDirectory.isDirectory())
            {
               System.setProperty("user.dir", startupDirectory.getPath());
            }
         }
      }

      // create the main Movie Display, with any preset overlay images
      MovieFrame.mainFrame = new MovieFrame((ImageDisplayFrame) null, this.geometry,
         this.optionFlag, this.infoGeometry,
         this.overlayImageNames);
      MovieFrame.mainFrame.loadFromPath(this.imageName, true, true,
         this.colourMapName);
      MovieFrame.mainFrame.setVisible(true);

      // open up any slave movie frames
      for (int i = 0; i < JMovie.SLAVE_COUNT; i++)
      {
         if (this.slaveImageNames[i] != null)
         {
            // Slave frames take the main frame as their parent and have no info viewer or
            // overlays.
            MovieFrame slaveFrame = new MovieFrame(MovieFrame.mainFrame, this.slaveGeometries[i],
               false, null, null);
            slaveFrame.loadFromPath(this.slaveImageNames[i], true, false, null);
            slaveFrame.setVisible(true);

            SwingUtilities.invokeLater(new Runnable()
            {
               MovieFrame frame;

               Runnable init(MovieFrame frame)
               {
                  this.frame = frame;
                  return this;
               }

               public void run()
               {
                  return;
               }
            }.init(slaveFrame));
         }
      }

      // wait until *all* movie displays are closed
      while (!MovieFrame.mainFrame.primaryHidden)
      {
         try
         {
            Thread.sleep(100);
         }
         catch (InterruptedException ex)
         {
            MovieFrame.mainFrame.primaryHidden = true;
         }
      }

      // An explicit exit is needed to end the process while AWT threads are still running.
      System.exit(ExitStatus.NORMAL.getStatus());
   }  // JMovie()

   /**
    * Parses arguments passed into JMovie.
    *
    * @param args the arguments passed in to JMovie on the command-line.
    */
   private void parseArguments(String args[])
   {
      // parse the command-line options
      CommandLineParser parser = new GnuParser();

      try
      {
         CommandLine commandLine = parser.parse(JMovie.options, args);

         // look for -h or --help
         if (commandLine.hasOption(CommonOptions.HELP.getOpt()))
         {
            CommonOptions.printUsage(JMovie.APP_NAME, JMovie.options, "[imageName]");
            System.exit(ExitStatus.HELP_REQUESTED.getStatus());
         }

         // look for -v or --version
         if (commandLine.hasOption(CommonOptions.VERSION.getOpt()))
         {
            Build.printVersion();
            System.exit(ExitStatus.NORMAL.getStatus());
         }

         // look for the no-splash option
         if (commandLine.hasOption(Jim.noSplashOption.getOpt()))
            JMovie.startupOptionEnabled = false;

         // look for geometry
         if (commandLine.hasOption(WindowGeometry.OPTION.getOpt()))
         {
            try
            {
               // set main frame geometry
               this.geometry = new WindowGeometry(commandLine.getOptionValue(WindowGeometry.OPTION.getOpt()), UIScaling.scaleInt(384),
                  UIScaling.scaleInt(384));
            }
            catch (InvalidArgumentException ex)
            {
               System.err.println("JMovie: ERROR: invalid window geometry: " + ex.getMessage());
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // look for slave frame options
         for (int i = 0; i < JMovie.SLAVE_COUNT; i++)
         {
            // do the image files first
            if (commandLine.hasOption(JMovie.slaveImageOptions[i].getOpt()))
            {
               // make the file name absolute
               this.slaveImageNames[i] =
                  commandLine.getOptionValue(JMovie.slaveImageOptions[i].getOpt());
               // File.getAbsolutePath resolves against user.dir, which is changed after parsing.
               // Converting now keeps a relative name tied to the launch directory.
               this.slaveImageNames[i] = new File(this.slaveImageNames[i]).getAbsolutePath().toString();
            }
            // now the geometries
            if (commandLine.hasOption(JMovie.slaveGeometryOptions[i].getOpt()))
            {
               try
               {
                  String geometryString =
                     commandLine.getOptionValue(JMovie.slaveGeometryOptions[i].getOpt());
                  if (geometryString != null)
                  {
                     this.slaveGeometries[i] = new WindowGeometry(geometryString, UIScaling.scaleInt(384),
                        UIScaling.scaleInt(384));
                  }
                  else
                  {
                     System.err.println("JMovie: ERROR: missing slave window geometry argument.");
                     System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                  }
               }
               catch (InvalidArgumentException ex)
               {
                  System.err.println("JMovie: ERROR: invalid slave window geometry: " + ex.getMessage());
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
         }

         // look for colour map
         if (commandLine.hasOption(Jim.colourMapOption.getOpt()))
         {
            this.colourMapName = commandLine.getOptionValue(Jim.colourMapOption.getOpt());
            if (this.colourMapName == null || this.colourMapName.length() == 0)
            {
               System.err.println("JMovie: ERROR: missing colour map name argument.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // look for info
         if (commandLine.hasOption(Jim.infoOption.getOpt()))
            this.optionFlag = true;

         // look for info geometry
         if (commandLine.hasOption(Jim.infoGeometryOption.getOpt()))
         {
            try
            {
               // set InfoViewer geometry
               this.infoGeometry = new WindowGeometry(commandLine.getOptionValue(Jim.infoGeometryOption.getOpt()), InfoViewerFrame.WIDTH,
                  InfoViewerFrame.HEIGHT);
            }
            catch (InvalidArgumentException ex)
            {
               System.err.println("JMovie: ERROR: invalid window geometry for Image Info dialog: " +
                  ex.getMessage());
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // look for overlay images
         for (Option option : Jim.overlayImageOptions)
         {
            if (commandLine.hasOption(option.getOpt()))
            {
               String overlayImageName = commandLine.getOptionValue(option.getOpt());
               if (overlayImageName == null || overlayImageName.length() == 0)
               {
                  System.err.println("JMovie: ERROR: missing overlay image file name argument.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
               // make the image file name absolute
               this.overlayImageNames.add(new File(overlayImageName).getAbsolutePath().toString());
            }
         }

         // now pick up the image file name, if there is one
         String fileNames[] = commandLine.getArgs();
         // At most one plain argument, the main image, is allowed. More than one prints usage and
         // exits.
         if (fileNames != null)
         {
            if (fileNames.length > 1)
            {
               CommonOptions.printUsage(JMovie.APP_NAME, JMovie.options, "[imageName]");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            else if (fileNames.length == 1)
            {
               this.imageName = fileNames[0];
               // make the image file name absolute
               this.imageName = new File(this.imageName).getAbsolutePath().toString();
            }
         }
      }
      catch (UnrecognizedOptionException ex)
      {
         System.err.println(ex.getMessage());
         CommonOptions.printUsage(JMovie.APP_NAME, JMovie.options, "[imageName]");
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (ParseException ex)
      {
         System.err.println(ex.getMessage());
         CommonOptions.printUsage(JMovie.APP_NAME, JMovie.options, "[imageName]");
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
   } // parseArguments()

} // JMovie

/*
 * Runs fibre tracking from the command line. The constructor initialises the platform and checks
 * the license, then has parseArguments fill the instance fields from the options and the two
 * positional arguments. It passes those fields to a FibreTracker, starts it and exits with the
 * status it returns. The options are static commons-cli Option objects collected into OPTIONS in a
 * static block, which both parseArguments and printUsage read. Each outcome the constructor
 * handles ends in System.exit with its own ExitStatus, so the object is never handed back to a
 * caller.
 */
package com.velsavia.apps.diffusion;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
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
 * Command-line application to send a DT image, and ROI file stack, to the {@link FibreTracker} class
 * for tractography.
 */
public final class Tractography
{
   /**
    * Used both to register the program with the Platform and to head the usage text.
    */
   static final String PROGRAM_NAME   = "Tractography";
   /**
    * License name looked up together with the build's major version; if no license is found the
    * program exits before any argument is read.
    */
   static final String LICENSE_NAME   = "JimTools";

   /**
    * All work, including exiting the JVM, happens inside the constructor, so the new object is
    * discarded.
    */
   public static void main(String[] args)
   {
      new Tractography(args);
   }

   /**
    * OptionBuilder keeps its settings in static state until create is called, so each chain must
    * end in create before the next one starts; these static initialisers run one after another
    * from top to bottom. This flag is given as -w or --write-tracts.
    */
   static final Option    WRITE_TRACTS_OPTION      = OptionBuilder
         .hasArg(false)
         .withDescription("Causes tracts to be written to disk in XML file format.")
         .withLongOpt("write-tracts")
         .create("w");
   static final Option    WRITE_STATS_OPTION       = OptionBuilder
         .hasArg(false)
         .withDescription("Causes tract stats to be written to disk.")
         .withLongOpt("write-stats")
         .create("W");
   static final Option    OVERWRITE_TRACTS_OPTION  = OptionBuilder
         .hasArg(false)
         .withDescription("Specifies that the tract file should be overwritten, not appended.")
         .withLongOpt("overwrite-tracts")
         .create("o");
   static final Option    OVERWRITE_STATS_OPTION   = OptionBuilder
         .hasArg(false)
         .withDescription("Specifies that the tract stats file should be overwritten, not appended.")
         .withLongOpt("overwrite-stats")
         .create("O");
   /**
    * Takes a value that parseArguments reads with Float.parseFloat; without the option the spacing
    * keeps the field default of 1.0 mm.
    */
   static final Option    INTERVAL_OPTION          = OptionBuilder
         .hasArg(true)
         .withDescription("Sets the interval (in mm) between points when writing out the tracts " +
               "and tracts statistics.")
         .withArgName("interval")
         .withLongOpt("interval")
         .create("i");
   /**
    * A clone of the shared base-name option, so the description set in the static block changes
    * only this copy and not CommonOptions.BASENAME.
    */
   static final Option    BASE_NAME_OPTION         = (Option) CommonOptions.BASENAME.clone();
   private static final Option    ACCURACY_OPTION          = OptionBuilder
         .hasArg(true)
         .withDescription("Sets the tract propagation accuracy to one of: " + PropagationAccuracy.FASTEST.name() +
                          ", " + PropagationAccuracy.MEDIUM.name() + ", " + PropagationAccuracy.MOST_ACCURATE.name() +
                          " (default: " + PropagationAccuracy.DEFAULT.name() + ").")
         .withType("")
         .withArgName("accuracy")
         .withLongOpt("accuracy")
         .create("a");
   /**
    * The description is built from the enum values and reads "1, 2 or 3 (default: 1)", since
    * DEFAULT is ONE.
    */
   private static final Option    REP_FACTOR_OPTION        = OptionBuilder
         .hasArg(true)
         .withDescription("Sets the seed replication factor to one of " +
                          SeedReplicationFactor.ONE.getValue() + ", " +
                          SeedReplicationFactor.TWO.getValue() + " or " +
                          SeedReplicationFactor.THREE.getValue() + " (default: " +
                          SeedReplicationFactor.DEFAULT.getValue() + ").")
         .withType("")
         .withArgName("factor")
         .withLongOpt("rep-factor")
         .create("r");
   private static final Option    MIN_FA_OPTION            = OptionBuilder
         .hasArg(true)
         .withDescription("Sets the minimum fractional anisotropy tract termination criterion.")
         .withType(0.0)
         .withArgName("fa")
         .withLongOpt("fa")
         .create("f");
   private static final Option    MIN_CURVATURE_OPTION     = OptionBuilder
         .hasArg(true)
         .withDescription("Sets the minimum radius of curvature tract termination criterion.")
         .withType(0.0)
         .withArgName("radius")
         .withLongOpt("min-curv")
         .create("c");
   /**
    * Optional second ROI; without it roiFileName stays null and FibreTracker receives null.
    */
   private static final Option    TARGET_OPTION            = OptionBuilder
         .hasArg(true)
         .withDescription("Sets the name for the optional ROI file that contains the target area. " +
                          "Only tracts that pass through the target area will be retained.")
         .withType("")
         .withArgName("roiFileName")
         .withLongOpt("target")
         .create("t");
   private static final Option    FILTER_SIZE_OPTION       = OptionBuilder
         .hasArg(true)
         .withDescription("Sets the size (in mm, FWHM) of the Gaussian smoothing filter for smoothing tracts. " +
                          "The filter is applied to the DT images before tracking.")
         .withType(0.0)
         .withArgName("width")
         .withLongOpt("filter-size")
         .create("s");

   /**
    * Filled in the static block below, which runs after every Option field above has been set,
    * because static initialisers run in textual order.
    */
   private static final Options   OPTIONS                  = new Options();

   static
   {
      OPTIONS.addOption(CommonOptions.HELP);
      OPTIONS.addOption(CommonOptions.VERSION);
      OPTIONS.addOption(CommonOptions.VERBOSE);
      OPTIONS.addOption(DiffusionFitter.X_REVERSED_OPTION);
      OPTIONS.addOption(DiffusionFitter.Y_REVERSED_OPTION);
      OPTIONS.addOption(DiffusionFitter.Z_REVERSED_OPTION);
      OPTIONS.addOption(INTERVAL_OPTION);
      OPTIONS.addOption(WRITE_TRACTS_OPTION);
      OPTIONS.addOption(WRITE_STATS_OPTION);
      OPTIONS.addOption(OVERWRITE_TRACTS_OPTION);
      OPTIONS.addOption(OVERWRITE_STATS_OPTION);
      BASE_NAME_OPTION.setDescription("Set the base name for the tracts/tract stats output files.");
      OPTIONS.addOption(BASE_NAME_OPTION);
      OPTIONS.addOption(ACCURACY_OPTION);
      OPTIONS.addOption(REP_FACTOR_OPTION);
      OPTIONS.addOption(MIN_FA_OPTION);
      OPTIONS.addOption(MIN_CURVATURE_OPTION);
      OPTIONS.addOption(TARGET_OPTION);
      OPTIONS.addOption(FILTER_SIZE_OPTION);
   }

   // private data
   private float                    minFa                = 0.15f;
   /**
    * Boxed so that null can mean the radius-of-curvature criterion was not given; the number, or
    * null, goes to FibreTracker unchanged.
    */
   private Float minCurvatureRadius                      = null;
   private float                    filterWidth          = 0.0f;
   /**
    * ONE gives a single seed per voxel. TWO places 2 seeds along each dimension, 2^3 = 8 per
    * voxel, and THREE gives 27.
    */
   private SeedReplicationFactor    repFactor            = SeedReplicationFactor.DEFAULT;
   private PropagationAccuracy      accuracy             = PropagationAccuracy.DEFAULT;
   private String                   roiFileName          = null;

   private boolean                  flipX                = false;
   private boolean                  flipY                = false;
   private boolean                  flipZ                = false;
   private boolean                  writeTracts          = false;
   private boolean                  overwriteTracts      = false;
   private boolean                  writeStats           = false;
   private boolean                  overwriteStats       = false;
   private float                    interval             = 1.0f;
   /**
    * Null unless the base-name option is given; parseArguments then falls back to the input
    * image's file name.
    */
   private String                   outputBaseName       = null;
   private boolean                  verbose              = false;

   // set from the non-optional arguments
   ReadableImage inputImage                        = null;
   /**
    * Second positional argument, passed to FibreTracker as the seed ROI name; it is not opened
    * here.
    */
   String        seedRoiFileName                   = null;

   private Tractography(final String[] args)
   {
      // initialise the Platform class:
      Platform.initialise(true);  // command-line

      // The platform is initialised for command-line use before the license lookup, and the
      // program is registered only once a license has been found.
      final License license = License.getLicense(LICENSE_NAME, Build.getMajorVersion());
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      Platform.registerProgram(PROGRAM_NAME, license);

      // Runs on the complete option table, including the options taken from CommonOptions and
      // DiffusionFitter, before any argument is parsed.
      CommonOptions.checkForDuplicateOptions(OPTIONS);
      // parseArguments exits on any bad or missing input. Past this line, inputImage, seedRoiFileName
      // and outputBaseName are all set.
      this.parseArguments(args);

      try
      {
         // The tracker receives the parsed fields and fixed literal values (the nulls, false and
         // 0f) for its remaining parameters.
         final FibreTracker tracker = new FibreTracker(
               null,
               this.inputImage,
               this.seedRoiFileName,
               this.roiFileName,
               this.filterWidth,
               this.repFactor,
               this.minFa,
               this.minCurvatureRadius,
               this.accuracy,
               false,
               null,
               null,
               0f,
               this.flipX,
               this.flipY,
               this.flipZ,
               this.writeTracts,
               !this.overwriteTracts,
               this.writeStats,
               this.overwriteStats,
               this.interval,
               this.outputBaseName,
               this.verbose);
         // execute starts the tracker. The get call below waits for its ExitStatus, and any
         // exception thrown inside the work arrives wrapped in an ExecutionException.
         tracker.execute();

         try
         {
            final ExitStatus status = tracker.get();
            // errorMessage is read only after get has returned, so the tracker has finished by
            // then. The message is printed, but the exit code still comes from the returned
            // status.
            if (tracker.errorMessage != null)
               System.err.println("Tractography: ERROR: " + tracker.errorMessage + ".");
            System.exit(status.getStatus());
         }
         catch (InterruptedException | CancellationException ce)
         {
            // An interrupted wait and a cancelled tracker both exit as cancelled by the user.
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
         }
         catch (ExecutionException ee)
         {
            System.err.println("Tractography: ERROR: " + ee.getMessage() + ".");
            ee.printStackTrace();
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
         }
      }
      catch (InvalidArgumentException iae)
      {
         // Raised while creating or starting the tracker, before any result is awaited.
         System.err.println("Tractography: ERROR: " + iae.getMessage() + ".");
         System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }
      catch (IOException ioe)
      {
         System.err.println("Tractography: ERROR: " + ioe.getMessage() + ".");
         System.exit(ExitStatus.IO_ERROR.getStatus());
      }
   }

   /**
    * Parses the command-line arguments.
    */
   private void parseArguments(String[] args)
   {
      // GnuParser collects the arguments that are not options into getArgs, which supplies the
      // image path and seed ROI name read below.
      final CommandLineParser parser = new GnuParser();

      // parse the options passed as arguments
      try
      {
         final CommandLine line = parser.parse(OPTIONS, args);

         // Help and version are checked first and exit at once, so when either is given no other
         // option value and no positional count is checked.
         if (line.hasOption(CommonOptions.HELP.getOpt()))
         {
            Tractography.printUsage();
            System.exit(ExitStatus.HELP_REQUESTED.getStatus());
         }

         if (line.hasOption(CommonOptions.VERSION.getOpt()))
         {
            Build.printVersion();
            System.exit(ExitStatus.NORMAL.getStatus());
         }

         if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            this.verbose = true;

         if (line.hasOption(DiffusionFitter.X_REVERSED_OPTION.getOpt()))
            this.flipX = true;

         if (line.hasOption(DiffusionFitter.Y_REVERSED_OPTION.getOpt()))
            this.flipY = true;

         if (line.hasOption(DiffusionFitter.Z_REVERSED_OPTION.getOpt()))
            this.flipZ = true;

         if (line.hasOption(WRITE_TRACTS_OPTION.getOpt()))
            this.writeTracts = true;
         if (line.hasOption(WRITE_STATS_OPTION.getOpt()))
            this.writeStats = true;
         if (line.hasOption(OVERWRITE_TRACTS_OPTION.getOpt()))
            this.overwriteTracts = true;
         if (line.hasOption(OVERWRITE_STATS_OPTION.getOpt()))
            this.overwriteStats = true;

         // Each option that takes a value is parsed in its own try, so a bad value exits with a
         // message about that option. An option that is left out keeps its field default.
         if (line.hasOption(INTERVAL_OPTION.getOpt()))
         {
            try
            {
               this.interval = Float.parseFloat(line.getOptionValue(INTERVAL_OPTION.getOpt()));
            }
            catch (NumberFormatException nfe)
            {
               System.err.println("Tractography: ERROR: bad interval value.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(BASE_NAME_OPTION.getOpt()))
            this.outputBaseName = line.getOptionValue(BASE_NAME_OPTION.getOpt());

         if (line.hasOption(TARGET_OPTION.getOpt()))
            this.roiFileName = line.getOptionValue(TARGET_OPTION.getOpt());
         if (line.hasOption(FILTER_SIZE_OPTION.getOpt()))
         {
            try
            {
               this.filterWidth = Float.parseFloat(line.getOptionValue(FILTER_SIZE_OPTION.getOpt()));
            }
            catch (NumberFormatException nfe)
            {
               System.err.println("Tractography: ERROR: bad filter width value.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(ACCURACY_OPTION.getOpt()))
         {
            try
            {
               // forName throws InvalidArgumentException for a name outside the enum. The message
               // printed lists the three accepted names and the default.
               this.accuracy = PropagationAccuracy.forName(line.getOptionValue(ACCURACY_OPTION.getOpt()));
            }
            catch (InvalidArgumentException iae)
            {
               System.err.println("Tractography: ERROR: bad accuracy specifier; must be one of: " +
                                  PropagationAccuracy.FASTEST.name() + ", " +
                                  PropagationAccuracy.MEDIUM.name() + ", " +
                                  PropagationAccuracy.MOST_ACCURATE.name() + " (default: " +
                                  PropagationAccuracy.DEFAULT.name() + ").");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(MIN_FA_OPTION.getOpt()))
         {
            try
            {
               this.minFa = Float.parseFloat(line.getOptionValue(MIN_FA_OPTION.getOpt()));
            }
            catch (NumberFormatException nfe)
            {
               System.err.println("Tractography: ERROR: bad fractional anisotropy threshold value.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(MIN_CURVATURE_OPTION.getOpt()))
         {
            try
            {
               this.minCurvatureRadius = Float.parseFloat(line.getOptionValue(MIN_CURVATURE_OPTION.getOpt()));
            }
            catch (NumberFormatException nfe)
            {
               System.err.println("Tractography: ERROR: bad minimum radius of curvature.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(REP_FACTOR_OPTION.getOpt()))
         {
            try
            {
               // parse accepts only "1", "2" or "3". For example, "4" or "x" raises
               // InvalidArgumentException with a message listing the allowed values, which is
               // printed here with the program prefix.
               this.repFactor = SeedReplicationFactor.parse(line.getOptionValue(REP_FACTOR_OPTION.getOpt()));
            }
            catch (InvalidArgumentException iae)
            {
               System.err.println("Tractography: ERROR: " + iae.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         final String[] fileArgs = line.getArgs();

         // Exactly two leftover non-option arguments are required: the DT image first, then the
         // name stored as seedRoiFileName.
         if (fileArgs == null || (fileArgs.length != 2))
         {
            System.err.println("Tractography: specify two non-optional arguments.");
            Tractography.printUsage();
            System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
         }

         final String inputPath = fileArgs[0];
         this.seedRoiFileName = fileArgs[1];
         // Without a base name, the last element of the input path is used, so
         // "/data/sub1/dti.nii" gives "dti.nii".
         if (this.outputBaseName == null)
            this.outputBaseName = (new File(inputPath)).getName();

         // Opening the image is the last step, so every option has been validated before any file
         // is read. An image that cannot be opened exits with INVALID_IMAGE_ERROR.
         this.inputImage = ImageUtils.getReadableImage(inputPath);

      }
      catch (InvalidImageException iie)
      {
         System.err.println("Tractography: " + iie.getMessage() + ".");
         System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
      }
      catch (UnrecognizedOptionException uoe)
      {
         // UnrecognizedOptionException is a subclass of ParseException, so its catch has to come
         // first. Both handlers print the parser's message and the usage.
         System.err.println(uoe.getMessage());
         Tractography.printUsage();
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (ParseException pe)
      {
         System.err.println(pe.getMessage());
         Tractography.printUsage();
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
   }

   /**
    * Prints the usage for this class.
    */
   private static void printUsage()
   {
      // The third argument names the two positional arguments in the usage line.
      CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "DTImage seedROIFile");
   }

} // Tractography class

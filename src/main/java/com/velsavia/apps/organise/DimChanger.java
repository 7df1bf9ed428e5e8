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
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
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
 * Change the number of image dimensions.
 * Runs from the command line, or as a GUI when not permitted to run as a command line application.
 */
public class DimChanger
{
   /**
    * The name of this program.
    */
   public static final String PROGRAM_NAME = "DimChanger";

   /**
    * Product name to use when getting the license.
    */
   private final static String LICENSE_PRODUCT_NAME = "JimTools";

   /*
    * Define command line parameters.
    */
   static final String RESOURCE_PATH = "/com/velsavia/apps/organise/DimChanger";
   /**
    * Cloned so that changing its description below leaves the shared CommonOptions instance
    * untouched for other programs.
    */
   private final static Option outputImageOption = (Option)(CommonOptions.OUTPUT_IMAGE_REQUIRED.clone());

   /**
    * OptionBuilder keeps its settings in static state until create() is called. This block must
    * come before the dimOption initializer, because static initialisers run in textual order.
    */
   static
   {
      {  // required output dimensionality
         OptionBuilder.hasArg(true);
         OptionBuilder.withDescription("Specifies the dimensionality of the output image(s) (2, 3 or 4). " +
                                       "(Required)."
                                      );
         OptionBuilder.withLongOpt("dim");
         OptionBuilder.withArgName("integer");
         OptionBuilder.isRequired();
         OptionBuilder.withType(1);
      }
   }
   /**
    * create() builds the option from the settings accumulated above and resets the builder for the
    * next option.
    */
   private final static Option dimOption = OptionBuilder.create("d");

   /**
    * As above, these settings are consumed by the create("n") call that follows.
    */
   static
   {  // number of 3D volumes in concatenated 4D volume
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the number <nvol> of 3-D image volumes in a single 3-D input image when increasing " +
                                    "the number of dimensions to 4."
                                   );
      OptionBuilder.withLongOpt("nvol");
      OptionBuilder.withArgName("nvol");
      OptionBuilder.withType(1);
   }
   final static Option nvolOption = OptionBuilder.create("n");

   private final static Option contiguousOption = (Option)(CommonOptions.CONTIGUOUS.clone());

   private final static Options options;

   static
   {
      options = new Options();
      options.addOption(CommonOptions.HELP);
      options.addOption(CommonOptions.VERSION);
      options.addOption(CommonOptions.VERBOSE);
      // Safe to change here only because outputImageOption is a clone.
      outputImageOption.setDescription("Specify the (required) output image(s) base name.");
      options.addOption(outputImageOption);
      options.addOption(dimOption);
      options.addOption(nvolOption);
      contiguousOption.setDescription("Specify that slices from different 4th dimensions (normally time points) are " +
                                      "contiguous in the single 3-D input image. Only applicable when there is a single 3-D " +
                                      " input image, and the output image is 4-dimensional."
                                     );
      options.addOption(contiguousOption);
   }

   /**
    * Main method.
    *
    * @param argv list of arguments that are passed to the program.
    */
   public static void main(String[] argv)
   {
      new DimChanger(argv);
   }

   /**
    * Constructor.
    *
    * @param argv the command line arguments
    */
   private DimChanger(String argv[])
   {
      Platform.initialise();

      // check that we have a valid license
      License license = License.getLicense(LICENSE_PRODUCT_NAME, Build.getMajorVersion());
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());

      // register the license
      Platform.registerProgram(PROGRAM_NAME, license);

      // check we've not reused an option
      CommonOptions.checkForDuplicateOptions(options);

      // Stays null on the GUI path. That path always ends in System.exit, so execute() below is
      // reached only with a constructed worker.
      DimChangerWorker dimChangerWorker = null;
      if (Platform.isCommandLine())  // if permitted to run as a command line application
      {
         // Exits the process on any parse or image-open error, so the fields used below are set
         // once it returns.
         this.parseArguments(argv);
         // check the command line arguments, then create the dimension changer object

         dimChangerWorker = null;
         try
         {
            // numVolumes may still be null here if -n was not given.
            dimChangerWorker = new DimChangerWorker(inputImages, outputBaseName, outputDimensionality, numVolumes, contiguous, verbose);
         }
         catch (InvalidArgumentException iae)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: " + iae.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }
         catch (CancelledException ce)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: " + ce.getMessage() + ".");
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
         }
      }
      else  // we are running as a GUI
      {
         // Switch to our preferred startup working directory
         final File dirPref = Util.getPreferredStartupDirectory();
         // Moves the working directory only when the preference names an existing directory.
         if (dirPref != null && dirPref.exists() && dirPref.isDirectory())
            System.setProperty("user.dir", dirPref.getPath());

         final DimensionalityChanger dc = new DimensionalityChanger();
         dc.setVisible(true);
         // Polls every 100 ms until the GUI sets quitMe.
         while (!dc.quitMe) // wait for GUI to exit
         {
            try
            {
               Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: interrupted - exiting.");
            }
         }
         // The GUI path exits here and never runs the command-line worker.
         System.exit(ExitStatus.NORMAL.getStatus());
      }

      // run the dimension changer
      dimChangerWorker.execute();
      ExitStatus status;
      try
      {
         // Blocks until the worker finishes. Any error message it recorded is printed before
         // exiting with its status.
         status = dimChangerWorker.get(); // wait for the computation to complete
         if (dimChangerWorker.errorMessage != null)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: " + dimChangerWorker.errorMessage + ".");
         }
         System.exit(status.getStatus());
      }
      catch (InterruptedException | CancellationException e)
      {
         // Interruption while waiting and cancellation of the worker both report as user
         // cancellation.
         System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
      }
      catch (ExecutionException e)
      {
         // An ExecutionException wraps an exception thrown inside the worker, so the stack trace
         // is printed as well.
         System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
         e.printStackTrace();
         System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
      }
   }

   /**
    * The list of input images.
    */
   ReadableImage[] inputImages = null;

   /**
    * The base name of the output image.
    */
   String outputBaseName = null;

   /**
    * The dimensionality of the output image(s).
    */
   int outputDimensionality = 0;

   /**
    * The number of 3D volumes when a single input image is being used to generate a 4D single output image.
    */
   Integer numVolumes = null; // null if unspecified

   /**
    * Are the slices for multiple 4th dimension points contiguous in the input image?
    * This option is only used when a single 3D input image is used to generate a single 4D image.
    */
   boolean contiguous = false;

   /**
    * Verbose flag.
    */
   boolean verbose = false;


   /**
    * Parse arguments.
    *
    * @param argv the command line arguments.
    */
   private void parseArguments(String argv[])
   {
      // Create the command line parser
      CommandLineParser parser = new GnuParser();

      try
      {
         // parse the command line arguments
         CommandLine line = parser.parse(options, argv);
         // Help is checked before version, so help wins when both are given.
         if (line.hasOption(CommonOptions.HELP.getOpt()))
         {
            CommonOptions.printUsage(PROGRAM_NAME, options, "image1 [image2] [image3] ...");
            System.exit(ExitStatus.HELP_REQUESTED.getStatus());
         }

         if (line.hasOption(CommonOptions.VERSION.getOpt()))
         {
            Build.printVersion();
            System.exit(ExitStatus.NORMAL.getStatus());
         }

         if (line.hasOption((CommonOptions.VERBOSE.getOpt())))
            verbose = true;

         // check the output image base name parameter
         if (line.hasOption(CommonOptions.OUTPUT_IMAGE_REQUIRED.getOpt()))
            outputBaseName = line.getOptionValue(CommonOptions.OUTPUT_IMAGE_REQUIRED.getOpt());

         // check the required output dimensionality parameter
         if (line.hasOption(dimOption.getOpt()))
         {
            try
            {
               // Only the integer form is checked here. The 2, 3 or 4 rule in the option
               // description is not enforced at this point.
               outputDimensionality = Integer.parseInt(line.getOptionValue(dimOption.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad output image dimensionality (must be an integer).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check the number of 3D volumes in the input image(s)
         if (line.hasOption(nvolOption.getOpt()))
         {
            try
            {
               // Left null when -n is absent.
               numVolumes = Integer.parseInt(line.getOptionValue(nvolOption.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad number of image volumes (must be an integer).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check whether slices from different 4th dimensions are contiguous
         if (line.hasOption(contiguousOption.getOpt()))
            contiguous = true;

         String[] args = line.getArgs();
         // Positional arguments are the input image names, and at least one is required.
         if (args == null || args.length < 1)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: specify at least 1 non-optional argument.");
            CommonOptions.printUsage(PROGRAM_NAME, options, "image1 [image2] [image3] ...");
            System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
         }

         // read in the input images
         inputImages = new ReadableImage[args.length];
         // Images are opened in argument order, and the first failure ends the program.
         for (int i = 0; i < args.length; i++)
         {
            try
            {
               inputImages[i] = ImageUtils.getReadableImage(args[i]);
            }
            catch (InvalidImageException iie)
            {
               // The index is reported 1-based, so a failure on args[2] is reported as input image
               // 3.
               System.err.println(PROGRAM_NAME + ": ERROR: problem opening input image " + (i + 1) + ": " + iie.getMessage() + ".");
               System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
         }
      }
      catch (UnrecognizedOptionException uoe)
      {
         System.err.println(uoe.getMessage());
         CommonOptions.printUsage(PROGRAM_NAME, options, "image1 [image2] [image3] ...");
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (ParseException pe)
      {
         // This also covers a missing required option such as -d or the output image.
         System.err.println(pe.getMessage());
         CommonOptions.printUsage(PROGRAM_NAME, options, "image1 [image2] [image3] ...");
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
   }
}

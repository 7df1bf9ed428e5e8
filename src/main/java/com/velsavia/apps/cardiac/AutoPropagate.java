/*
 * Runs a command-line tool that reads ROIs from a file, opens one or more images, and hands both
 * to a ROIPropagator whose outcome becomes the process exit status. The constructor does all the
 * work in order: platform setup, license check, option parsing (which also loads the ROI file and
 * opens the images into instance fields), then the propagation run. The static block fills the
 * shared Options before any instance exists, because class initialisation precedes main. Every
 * failure path ends the process through System.exit with a specific ExitStatus code.
 */
package com.velsavia.apps.cardiac;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A command-line application to automatically propagate ROIs through the time points of one or more images.
 * Usage is:
 * <pre>
 * AutoPropagate roiFile imageToRegister1 [imageToRegister2 imageToRegister3 ... ]
 * </pre>
 * The propagated ROIs are written to a file named after the roiFile, with <CODE>_Propagated</CODE> appended
 * to the base name.
 */
public class AutoPropagate
{
   /**
    * The name of this application - the name to use when providing help to end users.
    */
   public static final String APP_NAME = "AutoPropagate";

   private static final String PRODUCT_NAME = "JimTools";

   /**
    * Clones are used so the description and long name set in the static block change only this
    * tool's copies, not the shared CommonOptions instances.
    */
   private static final Option contiguousOption = (Option)CommonOptions.CONTIGUOUS.clone();
   private static final Option framesOption = (Option)CommonOptions.N_CONTRASTS.clone();
   private static final Options options = new Options();

   // instance fields
   private ReadableImage[] images;
   private List<ROI> rois;
   private String outputFile;
   private boolean verbose = false;
   private boolean contiguous = false;
   /**
    * Stays null when the frames option is absent, and is passed to the propagator as null in that
    * case.
    */
   private Integer numFrames = null;
   private Double scale = null;

   public static void main(String[] args)
   {
      new AutoPropagate(args);
   }


   /**
    * Instantiate this class.
    *
    * @param args The command-line arguments.
    */
   private AutoPropagate(String[] args)
   {
      Platform.initialise();

      // check the license:
      License license = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
      // The license is checked before any arguments are parsed, so even the help and version
      // options need a valid license.
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());

      Platform.registerProgram(APP_NAME, license);

      CommonOptions.checkForDuplicateOptions(options);

      // Returns only after the ROI list, output name and images are set; any bad argument ends the
      // process inside this call.
      this.parseArguments(args, options);

      ROIPropagator propagator = null;
      try
      {
         propagator = new ROIPropagator(this.images, this.numFrames, this.contiguous, this.rois, this.outputFile, this.verbose);
      }
      catch (InvalidArgumentException e)
      {
         System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
         System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }

      // The outcome is read back through get, and its exceptions are mapped to exit codes.
      // Interruption or cancellation gives CANCELLED_BY_USER, and a failure inside the run gives
      // INTERNAL_ERROR with a stack trace.
      propagator.execute();
      try
      {
         ExitStatus status = propagator.get();
         // A non-null error message is printed whatever the returned status, and the process then
         // exits with that status.
         if (propagator.errorMessage != null)
            System.err.println(APP_NAME + ": ERROR: " + propagator.errorMessage + ".");
         System.exit(status.getStatus());
      }
      catch (InterruptedException | CancellationException e)
      {
         System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
      }
      catch (ExecutionException e)
      {
         System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
         e.printStackTrace();
         System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
      }

      System.exit(ExitStatus.NORMAL.getStatus());
   }


   static
   {
      // register the command-line options.
      options.addOption(CommonOptions.HELP);
      options.addOption(CommonOptions.VERSION);
      options.addOption(CommonOptions.VERBOSE);
      contiguousOption.setDescription("Specify that the different time points are contiguous in the input image(s).");
      options.addOption(contiguousOption);
      framesOption.setDescription("Specify the number of frames (for a single input image).");
      // Renames the long form of the cloned contrasts option so that it reads as a frame count for
      // this tool.
      framesOption.setLongOpt("n-frames");
      options.addOption(framesOption);
   }


   /**
    * Parse the command-line arguments.
    *
    * @param args The command line arguments with which this application was invoked.
    */
   void parseArguments(String[] args, Options options)
   {
      // GnuParser separates the options from the positional arguments, which loadInputs reads
      // later through getArgs.
      CommandLineParser parser = new GnuParser();
      try
      {
         // parse the command line arguments
         CommandLine line = parser.parse(options, args);

         // help option
         if (line.hasOption(CommonOptions.HELP.getOpt()))
         {
            printUsage(options);
            System.exit(ExitStatus.HELP_REQUESTED.getStatus());
         }

         // version
         if (line.hasOption(CommonOptions.VERSION.getOpt()))
         {
            Build.printVersion();
            System.exit(ExitStatus.NORMAL.getStatus());
         }

         // verbose option
         if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            verbose = true;

         // check if images are contiguous
         if (line.hasOption(contiguousOption.getOpt()))
            this.contiguous = true;

         // get number of frames, if specified
         if (line.hasOption(framesOption.getOpt()))
         {
            try
            {
               this.numFrames = Integer.valueOf(line.getOptionValue(framesOption.getOpt()));
               // Only counts of two or more pass. For example 0, 1 or -3 exit with
               // INVALID_ARGUMENT, while 2 is accepted.
               if (this.numFrames < 2)
               {
                  System.err.println(APP_NAME + ": ERROR: number of frames must be greater than one.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException e)
            {
               // Reached for values that Integer.valueOf cannot parse, such as "abc" or "2.5".
               System.err.println(APP_NAME + ": ERROR: bad number of time points: " + line.getOptionValue(framesOption.getOpt()) + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // the remaining command-line arguments are the ROI file and the images for registration
         loadInputs(line, options);
      }
      catch (UnrecognizedOptionException e)
      {
         // UnrecognizedOptionException is a subclass of ParseException, so it must be caught
         // first. Both branches print the message and usage and exit with the same status.
         System.err.println(e.getMessage());
         printUsage(options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (ParseException e)
      {
         System.err.println(e.getMessage());
         printUsage(options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
   }


   void loadInputs(CommandLine line, Options options)
   {
      String[] args = line.getArgs();
      // At least two positional arguments are needed: the ROI file plus one or more images.
      if ((args == null) || (args.length < 2))
      {
         System.err.println(APP_NAME + ": ERROR: not enough arguments.");
         printUsage(options);
         System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
      }

      // read ROIs
      try
      {
         this.rois = ROI.getROIs(new FileInputStream(args[0]));
      }
      catch (IOException e)
      {
         System.err.println(APP_NAME + ": ERROR: could not read ROIs: " + e.getMessage() + ".");
         System.exit(ExitStatus.ROI_ERROR.getStatus());
      }

      // get input image(s):
      String baseName = args[0]; // make input file the default basename
      // The suffix test ignores case. For example "heart.ROI" gives the base "heart" and output
      // "heart_Propagated.roi", while "heart.txt" keeps its full name and gives
      // "heart.txt_Propagated.roi".
      if (args[0].toLowerCase().endsWith("." + "roi".toLowerCase())) // remove the suffix to form the basename
         baseName = args[0].substring(0, args[0].length() - "roi".length() - 1);
      this.outputFile = baseName + "_Propagated.roi";
      // There is one slot per image argument, and each image sits one index below its argument
      // because args[0] is the ROI file.
      this.images = new ReadableImage[args.length - 1];
      for (int i = 1; i < args.length; i++)
      {
         try
         {
            // Images open in command-line order, and the first one that fails ends the process, so
            // later images are never tried.
            this.images[i - 1] = ImageUtils.getReadableImage(args[i]);
         }
         catch (InvalidImageException e)
         {
            System.err.println(APP_NAME + ": ERROR: couldn't open image to register (" + args[i] + "): " + e.getMessage() + ".");
            System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
         }
      }
   }


   /**
    * Print usage information for this application.
    */
   private void printUsage(Options options)
   {
      // The third argument is the positional-argument synopsis shown after the option list.
      CommonOptions.printUsage(AutoPropagate.APP_NAME, options, "roiFile imageToRegister1 [imageToRegister2 imageToRegister3 ... ]");
   }

}

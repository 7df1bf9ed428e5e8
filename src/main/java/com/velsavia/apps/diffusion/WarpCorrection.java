/*
 * Runs warp correction of diffusion-weighted images from the command line. The constructor
 * initialises the platform, checks the license and lets parseArguments turn the options and
 * positional image paths into instance fields. It then hands those fields to a
 * WarpCorrectionWorker, starts it and exits with the status it yields. OPTIONS, which includes an
 * OptionGroup that makes the constant and linear order flags mutually exclusive, is built once in
 * the static block and shared by parsing and by usage printing. A bad value, a missing argument or
 * an image that cannot be opened ends the run through System.exit with a matching ExitStatus.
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

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * Command line utility to determine the warping of diffusion-weighted images, and to apply a
 * warp correction.
 */
public class WarpCorrection
{
   /**
    * Used both to register the program with the Platform and to head the usage text.
    */
   static final String PROGRAM_NAME   = "WarpCorrection";
   static final String LICENSE_NAME   = "JimTools";

   public static void main(String[] args)
   {
      new WarpCorrection(args);
   }

   /**
    * A flag with no value; without it phaseDirection stays VERTICAL.
    */
   private static final Option    HORIZONTAL_OPTION     = OptionBuilder
         .hasArg(false)
         .withDescription("Sets the phase-encoded direction to horizontal (default: vertical).")
         .withLongOpt("horizontal")
         .create("h");

   /**
    * Constant and linear are the alternatives to the QUADRATIC default, and ORDER_GROUP below
    * stops both from being given together.
    */
   private static final Option    CONSTANT_OPTION       = OptionBuilder
         .hasArg(false)
         .withDescription("Sets the between-slice correction order to " + SliceCorrectionOrder.CONSTANT + " (default: " + SliceCorrectionOrder.QUADRATIC + ").")
         .withLongOpt("constant")
         .create("u");
   private static final Option    LINEAR_OPTION         = OptionBuilder
         .hasArg(false)
         .withDescription("Sets the between-slice correction order to " + SliceCorrectionOrder.LINEAR + " (default: " + SliceCorrectionOrder.QUADRATIC + ").")
         .withLongOpt("linear")
         .create("l");
   private static final Option    MOTION_CORRECT_OPTION  = OptionBuilder
         .hasArg(false)
         .withDescription("Performs correction of subject motion as well as warping.")
         .withLongOpt("motion-correct")
         .create("m");
   /**
    * The value is read with Integer.valueOf; without the option the factor stays 1.
    */
   private static final Option    SUBSAMPLING_OPTION    = OptionBuilder
         .hasArg(true)
         .withDescription("Sets the pixel subsampling factor used to speed up processing " +
                          "(min: 1; max: 100; default: 1)")
         .withLongOpt("sub-sampling")
         .withArgName("factor")
         .create("s");
   /**
    * These are clones of shared options, so the descriptions set in the static block apply only to
    * this program's copies. Each clone keeps the original's short name.
    */
   static final Option             N_CONTRASTS_OPTION       = (Option) CommonOptions.N_CONTRASTS.clone();
   private static final Option    THRESHOLD_OPTION     = (Option) CommonOptions.THRESHOLD.clone();
   private static final Option    MAX_ITER_OPTION      = (Option) CommonOptions.MAX_ITER.clone();

   private static final Options   OPTIONS               = new Options();  // CLI options

   /**
    * When a command line selects more than one member of the group, parsing throws a
    * ParseException, which parseArguments reports as an unrecognized argument.
    */
   private static final OptionGroup ORDER_GROUP      = new OptionGroup();   // group of mutually exclusive options for setting correction order

   static
   {
      OPTIONS.addOption(CommonOptions.HELP);
      OPTIONS.addOption(CommonOptions.VERSION);
      OPTIONS.addOption(CommonOptions.VERBOSE);
      OPTIONS.addOption(DiffusionFitter.CONTIGUOUS_OPTION);
      OPTIONS.addOption(HORIZONTAL_OPTION);
      OPTIONS.addOption(CONSTANT_OPTION);
      OPTIONS.addOption(LINEAR_OPTION);
      OPTIONS.addOption(MOTION_CORRECT_OPTION);
      OPTIONS.addOption(DiffusionFitter.GRAD_SPEC_OPTION);
      OPTIONS.addOption(SUBSAMPLING_OPTION);
      N_CONTRASTS_OPTION.setDescription("Sets the number of diffusion weightings in the single input image. " +
                                        "Ignored if there is more than one input image, or if the gradients are " +
                                        "specified in an XML file.");
      OPTIONS.addOption(N_CONTRASTS_OPTION);
      THRESHOLD_OPTION.setDescription("Sets the threshold for pixel exclusion. Only pixels with " +
                                      "intensity in the average non-difusion-weighted image above the " +
                                      "threshold will be used in assessing the warps (default: 0.0).");
      OPTIONS.addOption(THRESHOLD_OPTION);
      MAX_ITER_OPTION.setDescription("Sets the maximum number of iterations of the minimisation " +
                                     "before failing (default: 100).");
      OPTIONS.addOption(MAX_ITER_OPTION);
      // Both order options are already in OPTIONS; adding them to the group as well records that
      // they exclude each other.
      ORDER_GROUP.addOption(CONSTANT_OPTION);
      ORDER_GROUP.addOption(LINEAR_OPTION);
      OPTIONS.addOptionGroup(ORDER_GROUP);
   }

   // instance variables
   private PhaseDirection           phaseDirection       = PhaseDirection.VERTICAL;
   private SliceCorrectionOrder     correctionOrder      = SliceCorrectionOrder.QUADRATIC;
   private boolean                  correctMotion        = false;
   private float                    threshold            = 0.0f;
   private int                      maxIterations        = 100;
   private int                      subSamplingFactor    = 1;
   private boolean contiguousContrasts = false;
   private boolean                  verbose              = false;

   // variables set as optional CL arguments
   private String    gradientsFile  = null;
   /**
    * Boxed so that null means no count was given; the worker receives it as it is.
    */
   private Integer   numContrasts   = null;
   /**
    * Filled from the positional arguments in command-line order, one image per path.
    */
   ReadableImage[] inputImages    = null;

   /**
    * Runs the warp correction from the command line.
    *
    * @param args CL arguments.
    */
   private WarpCorrection(final String[] args)
   {
      // initialise the Platform class:
      Platform.initialise(true);  // command-line

      // The platform is initialised for command-line use before the license lookup, and the
      // program is registered only once a license has been found.
      final License license = License.getLicense(LICENSE_NAME, Build.getMajorVersion());
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      Platform.registerProgram(PROGRAM_NAME, license);

      CommonOptions.checkForDuplicateOptions(OPTIONS);
      // Returns only when every option and image is valid; any error exits inside it.
      this.parseArguments(args);

      try
      {
	      // The worker receives every setting collected by parseArguments, plus a fixed null
	      // literal for one further parameter.
	      final WarpCorrectionWorker worker = new WarpCorrectionWorker(
			      this.inputImages,
			      this.numContrasts,
			      this.contiguousContrasts,
			      this.gradientsFile,
			      this.phaseDirection,
			      this.correctionOrder,
			      this.correctMotion,
			      this.threshold,
			      this.maxIterations,
			      this.subSamplingFactor,
			      null,
			      this.verbose);
	      // execute starts the worker, and get waits for its ExitStatus. Failures inside the work
	      // come back wrapped in an ExecutionException.
	      worker.execute();

	      try
	      {
		      final ExitStatus status = worker.get();
		      // The error message is printed, but the exit code still comes from the returned
		      // status.
		      if (worker.errorMessage != null)
			      System.err.println("WarpCorrection: ERROR: " + worker.errorMessage + ".");
		      System.exit(status.getStatus());
	      }
	      catch (InterruptedException | CancellationException ce)
	      {
		      // An interrupted wait and a cancelled worker both exit as cancelled by the user.
		      System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
	      }
	      catch (ExecutionException ee)
	      {
		      System.err.println("WarpCorrection: ERROR: " + ee.getMessage() + ".");
		      ee.printStackTrace();
		      System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
	      }
      }
      catch (InvalidArgumentException iae)
      {
         // Raised while creating or starting the worker.
         System.err.println("WarpCorrection: ERROR: " + iae.getMessage() + ".");
         System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }
   }

   /**
    * Parses the command-line arguments.
    *
    * @param args the command-line arguments
    */
   private void parseArguments(final String[] args)
   {
      final CommandLineParser parser = new GnuParser();

      // parse the options passed as arguments
      try
      {
         final CommandLine line = parser.parse(OPTIONS, args);

         // Help and version exit at once, before any option value or image path is checked.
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

         if (line.hasOption(DiffusionFitter.CONTIGUOUS_OPTION.getOpt()))
            this.contiguousContrasts = true;

         if (line.hasOption(HORIZONTAL_OPTION.getOpt()))
            this.phaseDirection = PhaseDirection.HORIZONTAL;

         // At most one of these two branches can run, because ORDER_GROUP makes parse fail when
         // both flags are given.
         if (line.hasOption(CONSTANT_OPTION.getOpt()))
            this.correctionOrder = SliceCorrectionOrder.CONSTANT;
         if (line.hasOption(LINEAR_OPTION.getOpt()))
            this.correctionOrder = SliceCorrectionOrder.LINEAR;

         if (line.hasOption(MOTION_CORRECT_OPTION.getOpt()))
            this.correctMotion = true;

         if (line.hasOption(N_CONTRASTS_OPTION.getOpt()))
         {
            final String optionValue = line.getOptionValue(N_CONTRASTS_OPTION.getOpt());
            try
            {
               this.numContrasts = Integer.parseInt(optionValue);
            }
            catch (final NumberFormatException nfe)
            {
               System.err.println("WarpCorrection: ERROR: bad number of diffusion weightings: " + optionValue + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            // Reached only after a successful parse, because System.exit does not return. For
            // example, "0" or "-3" exit here, while "abc" exits in the catch above.
            if (this.numContrasts <= 0)
            {
               System.err.println("WarpCorrection: ERROR: bad number of diffusion weightings (must be at least 1).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // The clone shares its short name with CommonOptions.THRESHOLD, so this lookup finds the
         // value given for THRESHOLD_OPTION.
         if (line.hasOption(CommonOptions.THRESHOLD.getOpt()))
         {
            final String optionValue = line.getOptionValue(CommonOptions.THRESHOLD.getOpt());
            try
            {
               this.threshold = Float.parseFloat(optionValue);
            }
            catch (final NumberFormatException nfe)
            {
               System.err.println("WarpCorrection: ERROR: bad threshold value: " + optionValue + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(CommonOptions.MAX_ITER.getOpt()))
         {
            final String optionValue = line.getOptionValue(CommonOptions.MAX_ITER.getOpt());
            try
            {
               // Integer.valueOf returns a boxed value, which is unboxed into the int field.
               this.maxIterations = Integer.valueOf(optionValue);
            }
            catch (final NumberFormatException nfe)
            {
               System.err.println("WarpCorrection: ERROR: bad max. iterations value: " + optionValue + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(SUBSAMPLING_OPTION.getOpt()))
         {
            final String optionValue = line.getOptionValue(SUBSAMPLING_OPTION.getOpt());
            try
            {
               this.subSamplingFactor = Integer.valueOf(optionValue);
            }
            catch (final NumberFormatException nfe)
            {
               System.err.println("WarpCorrection: ERROR: bad sub-sampling factor value: " + optionValue + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(DiffusionFitter.GRAD_SPEC_OPTION.getOpt()))
            this.gradientsFile = line.getOptionValue(DiffusionFitter.GRAD_SPEC_OPTION.getOpt());

         // Checked after all options are read, so a value such as "0" or "-5" exits with
         // INVALID_ARGUMENT even though it parsed as a number.
         if (this.maxIterations < 1)
         {
            System.err.println("WarpCorrection: ERROR: invalid max. number of iterations: " + this.maxIterations + " (must be at least 1).");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         final String[] fileArgs = line.getArgs();

         // At least one image path must follow the options, and every extra path is opened too.
         if (fileArgs == null || fileArgs.length < 1)
         {
            System.err.println("WarpCorrection: ERROR: not enough arguments.");
            WarpCorrection.printUsage();
            System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
         }

         final int length = fileArgs.length;
         this.inputImages = new ReadableImage[length];
         // Images are opened in order. The first one that fails exits with INVALID_ARGUMENT, so
         // the paths after it are not tried.
         for (int i = 0; i < length; i++)
         {
            try
            {
               this.inputImages[i] = ImageUtils.getReadableImage(fileArgs[i]);
            }
            catch (final InvalidImageException iie)
            {
               System.err.println("WarpCorrection: ERROR opening input file " + fileArgs[i] + ": " + iie.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }
      }
      catch (UnrecognizedOptionException uoe)
      {
         // UnrecognizedOptionException is a subclass of ParseException, so its catch has to come
         // first. Both handlers print the parser's message and the usage.
         System.err.println(uoe.getMessage());
         WarpCorrection.printUsage();
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (ParseException pe)
      {
         System.err.println(pe.getMessage());
         WarpCorrection.printUsage();
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
   }

   /**
    * Prints usage for the application.
    */
   private static void printUsage()
   {
      // The third argument shows that one or more image paths follow the options.
      CommonOptions.printUsage(PROGRAM_NAME, OPTIONS, "image1 [image2] [image3] ...");
   }

} // class WarpCorrection

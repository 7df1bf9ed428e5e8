/*
 * Runs time-series registration either as a command-line tool or as a GUI, chosen by
 * Platform.isCommandLine(). The constructor does all the work: it checks the licence and sets the
 * default cost function, then in command-line mode parses options (the inherited parser first,
 * then the time-series options), builds a TimeSeriesRegisterWorker from the parsed fields, waits
 * for it and exits with its status. In GUI mode it opens a frame and polls until the frame asks to
 * quit. The option set is built once in static blocks, and the process is ended through
 * System.exit with an ExitStatus code.
 */
package com.velsavia.apps.register;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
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
 * TSRegister registers the time points of time-series images.
 * It can either be used as a GUI application or as a command-line tool.
 */
public class TSRegister extends Register
{
   /**
    * The name of this program.
    */
   public static final String APP_NAME2 = "TSRegister";

   /**
    * The product name used to look up the licence.
    */
   private static final String LICENSE_PRODUCT = "JimTools";

   /**
    * The short name of this program.
    */
   private static final String SHORT_NAME = "TR";

   /**
    * The 'register' option.
    */
   public static final Option REGISTER_OPTION;
   /**
    * OptionBuilder keeps its settings in static state that create() consumes and resets, so these
    * setters must come straight before create with no other OptionBuilder use in between.
    */
   static
   {
      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Registers the images before calculating the parameter maps.");
      OptionBuilder.withLongOpt("register");
      REGISTER_OPTION = OptionBuilder.create("g");
   }

   /**
    * The 'contiguous' option.
    */
   private static final Option CONTIGUOUS_OPTION;

   /**
    * The option to specify the number of time points.
    */
   private static final Option N_CONTRASTS_OPTION;

   /**
    * The option to specify the time point at which the ROIs were defined.
    */
   static final Option ROI_TIME_OPTION;
   /**
    * Same builder pattern; the option takes a required value, shown as "integer" in the usage
    * text.
    */
   static
   {
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Sets the time point at which the ROIs were defined for edge-based registration." +
                                    " Needed when multiple input images are used and slice locations are contiguous in the input images.");
      OptionBuilder.withLongOpt("roi-time");
      OptionBuilder.withArgName("integer");
      ROI_TIME_OPTION = OptionBuilder.create("T");
   }

   /**
    * The Options used to parse the command line.
    */
   private final static Options OPTIONS;
   /**
    * Static initialisers run in textual order, so ROI_TIME_OPTION from the block above already
    * exists when it is added here.
    */
   static
   {
      OPTIONS = new Options();
      OPTIONS.addOption(CommonOptions.HELP);
      OPTIONS.addOption(CommonOptions.VERSION);
      OPTIONS.addOption(CommonOptions.VERBOSE);
      OPTIONS.addOption(Register.costOption);
      OPTIONS.addOption(Register.roiOption);
      OPTIONS.addOption(Register.freedomOption);
      // This changes the description on the shared Register option object itself, so the new text
      // shows wherever that object is printed.
      Register.intensityRescaleOption.setDescription("Rescales the intensity of the registered images to match the registration target image.");
      OPTIONS.addOption(Register.intensityRescaleOption);
      OPTIONS.addOption(Register.toleranceOption);
      OPTIONS.addOption(Register.thresholdOption);
      OPTIONS.addOption(TSRegister.ROI_TIME_OPTION);

      // The common options are cloned so the changed description and long name apply only to these
      // copies; for example the long name becomes "n-times" here while CommonOptions.N_CONTRASTS
      // keeps its own.
      CONTIGUOUS_OPTION = (Option)CommonOptions.CONTIGUOUS.clone();
      CONTIGUOUS_OPTION.setDescription("Specify that the different time points are contiguous in the input image(s).");
      OPTIONS.addOption(CONTIGUOUS_OPTION);

      N_CONTRASTS_OPTION = (Option)CommonOptions.N_CONTRASTS.clone();
      N_CONTRASTS_OPTION.setDescription("Specify the number of time points (for a single input image).");
      N_CONTRASTS_OPTION.setLongOpt("n-times");
      OPTIONS.addOption(N_CONTRASTS_OPTION);
   }

   /**
    * Main method to create the executing TSRegister object.
    *
    * @param args the command line arguments.
    */
   public static void main(String[] args)
   {
      // The constructor does all the work and ends the JVM, so the object is not kept.
      new TSRegister(args);
   }

   /** The input images. */
   private ReadableImage[] images = null;

   /** The number of time points. */
   private Integer nTimePoints = null;

   /** Flag set true if time points are contiguous in the images. */
   private boolean contiguous = false;

   /**  The time point at which the ROIs were defined. */
   private Integer roiTimePoint = null;

   /**
    * Constructor, which should only be called from the TSRegister class.
    */
   private TSRegister(String[] args)
   {
      Platform.initialise();
      final License license = License.getLicense(LICENSE_PRODUCT, Build.getMajorVersion());
      // With no licence for the product and major build version, the program exits with NO_LICENSE
      // before any option is parsed or window is shown.
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      Platform.registerProgram(APP_NAME2, license);

      // OPTIONS merges options from CommonOptions, Register and this class, so the duplicate check
      // runs on the merged set.
      CommonOptions.checkForDuplicateOptions(TSRegister.OPTIONS);
      final boolean commandLineMode = Platform.isCommandLine();

      // The default is set before parsing, so any value that option parsing assigns later takes
      // precedence.
      costFunction = CostFunction.DEFAULT_COST_FUNCTION;

      if (commandLineMode)
      {
         // Invalid time-series options end the process inside parseOptions, so past this line the
         // parsed fields are in a usable state.
         this.parseOptions(args, TSRegister.OPTIONS);

         // Declared outside the try so execute can use it; a failed construction exits in the
         // catch, so worker is never null at execute.
         TimeSeriesRegisterWorker worker = null;
         try
         {
            // nTimePoints is null when several images were given, and roiTimePoint is null unless
            // -T was used.
            worker = new TimeSeriesRegisterWorker(this.images,
                                                  this.transformSpec,
                                                  this.nTimePoints,
                                                  this.contiguous,
                                                  this.intensityRescale,
                                                  this.threshold,
                                                  this.mask,
                                                  this.maskRoiFile,
                                                  costFunction,
                                                  this.rois,
                                                  this.roiTimePoint,
                                                  this.tolerance,
                                                  verbose);
         }
         catch (InvalidArgumentException e)
         {
            System.err.println("TSRegister: ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         worker.execute();
         // cancel process if user kills it
         try
         {
            // get() blocks until the worker ends; its ExitStatus becomes the exit code, after
            // printing any error the worker recorded. Interruption or cancellation exits with
            // CANCELLED_BY_USER, and a failure inside the worker arrives as ExecutionException and
            // exits with INTERNAL_ERROR and a stack trace.
            final ExitStatus status = worker.get();
            if (worker.errorMessage != null)
            {
               System.err.println("TSRegister: ERROR: " + worker.errorMessage + ".");
            }
            System.exit(status.getStatus());
         }
         catch (InterruptedException | CancellationException e)
         {
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
         }
         catch (ExecutionException e)
         {
            System.err.println("TSRegister: ERROR: " + e.getMessage() + ".");
            e.printStackTrace();
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
         }
      }
      else
      {
         final File preferredStartupDirectory = Util.getPreferredStartupDirectory();
         // user.dir is changed only when the preferred startup directory is set, exists and is a
         // directory.
         if (preferredStartupDirectory != null &&
             preferredStartupDirectory.exists() &&
             preferredStartupDirectory.isDirectory())
            System.setProperty("user.dir", preferredStartupDirectory.getPath());

         final TimeSeriesRegisterFrame frame = new TimeSeriesRegisterFrame();
         frame.setVisible(true);

         // The main thread polls the frame's quitMe flag every 100 ms and ignores interrupts, so
         // only that flag ends the loop.
         while (!frame.quitMe)
            try
            {
               Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
               // do nothing
            }
      }

      // The command-line branch calls System.exit in each outcome it handles, so this normally
      // runs after the GUI loop ends.
      System.exit(ExitStatus.NORMAL.getStatus());
   }

   /**
    * Parses (non-image) command-line options.
    *
    * @param args    the command-line arguments.
    * @param options the Options defined for the command-line.
    */
   @Override
   void parseOptions(String[] args, Options options)
   {
      // The inherited parser handles the shared options; the arguments are then parsed a second
      // time here, always against TSRegister.OPTIONS whatever options was passed in.
      super.parseOptions(args, options); // this gets most options
      CommandLineParser parser = new GnuParser();

      // now deal with the options specific to time-series registration
      try
      {
         CommandLine cmdLine = parser.parse(TSRegister.OPTIONS, args);

         if (cmdLine.hasOption(TSRegister.CONTIGUOUS_OPTION.getOpt()))
            this.contiguous = true;

         // The -n value must be an integer of at least 2: "1" exits with INVALID_ARGUMENT from the
         // range check, "abc" from the NumberFormatException branch.
         if (cmdLine.hasOption(TSRegister.N_CONTRASTS_OPTION.getOpt()))
         {
            try
            {
               this.nTimePoints = Integer.valueOf(cmdLine.getOptionValue(TSRegister.N_CONTRASTS_OPTION.getOpt()));
               if (this.nTimePoints < 2)
               {
                  System.err.println("TSRegister: ERROR: number of time points must be greater than one.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException e)
            {
               System.err.println("TSRegister: ERROR: bad number of time points: " +
                                  cmdLine.getOptionValue(TSRegister.N_CONTRASTS_OPTION.getOpt()) + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // Time points are counted from 1 here, so -T 0 or a negative value exits with
         // INVALID_ARGUMENT.
         if (cmdLine.hasOption(TSRegister.ROI_TIME_OPTION.getOpt()))
         {
            try
            {
               this.roiTimePoint = Integer.valueOf(cmdLine.getOptionValue(TSRegister.ROI_TIME_OPTION.getOpt()));
               if (this.roiTimePoint < 1)
               {
                  System.err.println("TSRegister: ERROR: time point of ROI definition must be greater than zero.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException e)
            {
               System.err.println("TSRegister: ERROR: bad  time point of ROI definition: " +
                                  cmdLine.getOptionValue(TSRegister.ROI_TIME_OPTION.getOpt()) + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // this.images is read here, so the image arguments must already be loaded when this runs.
         // Several images forbid -n and a single image requires it: "a b -n 3" and "a" alone both
         // exit with CONFLICTING_ARGUMENTS.
         if (this.images.length > 1)
         {
            if (this.nTimePoints != null)
            {
               System.err.println("TSRegister: ERROR: you may not specify the number of time points with multiple input images.");
               System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
            }
         }
         else
         {
            if (this.nTimePoints == null)
            {
               System.err.println("TSRegister: ERROR: specify the number of time points in the input image with option -n.");
               System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
            }
         }
      }
      catch (UnrecognizedOptionException e)
      {
         System.err.println(e.getMessage());
         showUsage(options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (ParseException e)
      {
         System.err.println(e.getMessage());
         showUsage(options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
   }

   @Override
   void parseImages(CommandLine cmdLine, Options options)
   {
      // remaining arguments should be input image files
      String[] imageFileNames = cmdLine.getArgs();
      // Non-option arguments are the image files; with none, usage is printed and the program
      // exits with NOT_ENOUGH_ARGUMENTS.
      if (imageFileNames == null || imageFileNames.length < 1)
      {
         System.err.println("TSRegister: ERROR: not enough arguments.");
         showUsage(options);
         System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
      }

      this.images = new ReadableImage[imageFileNames.length];
      for (int i = 0; i < imageFileNames.length; i++)
      {
         try
         {
            // Images are opened in argument order and the first failure exits with
            // IMAGE_OPEN_ERROR, so later files are not tried; the message counts images from 1.
            this.images[i] = ImageUtils.getReadableImage(imageFileNames[i]);
         }
         catch (InvalidImageException e)
         {
            System.err.println("TSRegister: ERROR: couldn't open input image " + (i + 1) +
                               " (" + imageFileNames[i] + "): " + e.getMessage() + ".");
            System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
         }
      }
   }

   @Override
   void showUsage(Options options)
   {
      // The usage line lists one or more image files after the options.
      CommonOptions.printUsage(TSRegister.APP_NAME2, options, "image1 [image2 ... imageN]");
   }

}

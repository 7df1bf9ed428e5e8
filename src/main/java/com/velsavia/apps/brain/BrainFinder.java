/*
 * Finds the brain in an MRI volume and then works out a BPF value from it, either from the command
 * line or through a window. The static block builds the option set once. The constructor sets up
 * the platform and gets a licence. In command-line mode it fills the instance fields from the
 * arguments and opens the input image. It then runs a BrainFinder4 worker that writes a brain mask
 * to an "roi" file. A BPFWorker follows, reading the same image and mask, and the process exits
 * with that worker's status. In graphical mode it shows a BrainFinderFrame and waits for the frame
 * to ask to quit.
 */
package com.velsavia.apps.brain;

import com.velsavia.apps.uniformity.Unicorr;
import com.velsavia.geom3d.ThreeDModelWriter;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.AlreadyProcessedException;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.FloatListParser;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A class to automatically find the brain in an MRI volume.
 * <p>
 * <b>Examples:</b>:
 * <pre>
 *   % BrainFinder subject1.img
 * </pre>
 */
public final class BrainFinder
{
   /**
    * The command name (for displaying help).
    */
   public static final String appName = "BrainFinder";

   /**
    * The product name used when getting a license.
    */
   protected static final String productName = "JimTools";

   /**
    * The base resource path.
    */
   static final String resourcePath = "/com/velsavia/apps/brain";

   /**
    * Built once in the static block below and shared by every parse. parseArguments looks each one
    * up by its short name.
    */
   private static final Option enhancedOption;
   public static final Option brainThresholdOption;
   protected static final Option bpfThresholdOption;
   protected static final Option csfThresholdOption;
   protected static final Option greyWhiteOption;
   protected static final Option initialGuessesOption;
   protected static final Option imagesOption;
   protected static final Option vrmlOption;
   private static final Options options;

   /**
    * OptionBuilder keeps its settings in static state until create() is called, and create()
    * clears them. So the calls for one option must stay together, ending with their own create(),
    * before the next option starts.
    */
   static
   {
      /* enhanced option */
      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Uses enhanced brain extraction.");
      OptionBuilder.withLongOpt("enhanced");
      enhancedOption = OptionBuilder.create("e");

      /* brain threshold fraction */
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Sets the threshold fraction to <frac> (default: 0.5).");
      OptionBuilder.withArgName("frac");
      OptionBuilder.withLongOpt("b-threshold");
      // The type set here does not decide how the value is read. parseArguments takes the raw
      // string and calls Float.parseFloat on it.
      OptionBuilder.withType(0.0f);
      brainThresholdOption = OptionBuilder.create("bT");

      /* BPF threshold option */
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Sets the threshold between the CSF/brain peaks when calculating the BPF. " +
              "Specify a value between 0 and 1 (inclusive): a value of 0 means the threshold will be set at the CSF peak location; " +
              "a value of 1 means the threshold will be set at the brain (or GM) peak location. " +
              "The default is 0.5, half way between the two peaks.");
      OptionBuilder.withArgName("frac");
      OptionBuilder.withLongOpt("bpf-threshold");
      OptionBuilder.withType(0.0f);
      bpfThresholdOption = OptionBuilder.create("B");

      /* CSF threshold option */
      csfThresholdOption = (Option) CommonOptions.THRESHOLD.clone();

      /* Grey/white peaks fit option */
      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Fits peaks for the grey and white matter separately.");
      OptionBuilder.withLongOpt("grey-white");
      greyWhiteOption = OptionBuilder.create("g");

      /* initial peak guesses option */
      OptionBuilder.hasArg(true);
      // greyWhiteOption must already be created here, because its short name is built into this
      // description text.
      OptionBuilder.withDescription("Sets the initial guesses of the peak positions for the CSF and brain peaks or (if option -" + greyWhiteOption.getOpt() + " is specifed) CSF/WM/GM peaks. " +
                                    "Specify as a comma-separated list.");
      OptionBuilder.withArgName("list");
      OptionBuilder.withLongOpt("initial-guesses");
      OptionBuilder.withType("");
      initialGuessesOption = OptionBuilder.create("l");

      /* images output option */
      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Creates images of the CSF and brain.");
      OptionBuilder.withLongOpt("images");
      imagesOption = OptionBuilder.create("i");

      vrmlOption = (Option) ThreeDModelWriter.VRML_OPTION.clone();

      // The order in which options are added here sets the set that both the parser and the usage
      // message use.
      options = new Options();
      options.addOption(CommonOptions.HELP);
      options.addOption(CommonOptions.VERSION);
      options.addOption(CommonOptions.VERBOSE);
      options.addOption(PDF.PDF_OPTION);
      options.addOption(Unicorr.noUnicorrOption);
      options.addOption(enhancedOption);
      csfThresholdOption.setDescription("Set a fixed CSF/brain threshold: intensities above the threshold are considered to be brain; those at or below are CSF.");
      options.addOption(csfThresholdOption);
      options.addOption(brainThresholdOption);
      options.addOption(bpfThresholdOption);
      options.addOption(greyWhiteOption);
      options.addOption(initialGuessesOption);
      options.addOption(imagesOption);
      vrmlOption.setDescription("Write the 3-D shape of the brain to a virtual reality modelling language (VRML) file.");
      options.addOption(vrmlOption);
   }

   /**
    * These defaults hold unless parseArguments overrides them. They are read only in the
    * command-line branch of the constructor.
    */
   private boolean uniformityCorrection = true;
   private float brainThresholdFraction = 0.5f;
   private boolean enhanced = false;
   private boolean writeVrml = false;
   private boolean greyWhite = false;
   /**
    * A null value means no guesses were given, and it is passed to BPFWorker as null.
    */
   private float[] initialGuesses = null;
   /**
    * A null value means no fixed CSF/brain threshold was given. bpfThreshold also stays null until
    * an argument or the default in the constructor sets it.
    */
   private Float csfBrainThreshold = null;
   private Float bpfThreshold = null;
   private boolean writeImages = false;
   private boolean writePdf = false;
   private String inputFileName = null;
   private boolean verbose = false;

   /**
    * Main constructor.
    *
    * @param args command-line arguments.
    */
   private BrainFinder(String[] args)
   {
      // This is done before the licence lookup and before registerProgram, both of which come from
      // the same platform layer.
      Platform.initialise();

      /* get a license */
      License license = License.getLicense(productName, Build.getMajorVersion());
      // Without a licence the program exits with NO_LICENSE, before any argument is parsed.
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      Platform.registerProgram(appName, license);

      CommonOptions.checkForDuplicateOptions(options);

      if (Platform.isCommandLine())
      {
         // parseArguments either sets inputFileName and the option fields or ends the process.
         // After it, the BPF threshold defaults to 0.5 only when neither threshold was given. For
         // example, "-B 0.3" keeps 0.3. A fixed CSF threshold with no "-B" leaves bpfThreshold
         // null.
         this.parseArguments(args);

         /* BPF default */
         if ((this.csfBrainThreshold == null) && (bpfThreshold == null))
            bpfThreshold = 0.5f;

         // This becomes false when brain extraction reports that the input was already processed.
         // The BPF step still runs, and it is told through this flag.
         boolean roiOk = true; // set false if the input was already processed

         // The image is declared outside the try so that the finally block can close it.
         ReadableImage image = null; // the input image
         try
         {
            // open the image
            try
            {
               // If opening fails, the program prints the message and exits with IMAGE_OPEN_ERROR,
               // so the code below never sees a null image.
               image = ImageUtils.getReadableImage(this.inputFileName);
            }
            catch (InvalidImageException ex)
            {
               System.err.println(appName + ": ERROR opening input file: " + ex.getMessage() + ".");
               System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }

            // The mask file name comes from the input name with the "roi" extension. BrainFinder4
            // writes it and BPFWorker then receives it.
            File file = new File(ImageName.addExtension(this.inputFileName, "roi")); // output brain mask file
            try
            {
               /* extract the brain */
               BrainFinder4 brainFinder = new BrainFinder4(image,
                                                           file,
                                                           this.uniformityCorrection,
                                                           this.brainThresholdFraction,
                                                           this.enhanced,
                                                           true,
                                                           this.writeVrml,
                                                           this.verbose);
               // execute() starts the worker and get() waits for its result. Extraction must
               // finish before the BPF step reads the mask.
               brainFinder.execute();
               try
               {
                  ExitStatus status = brainFinder.get();
                  // Only NORMAL falls through to the BPF step. Any other status prints the
                  // worker's message, if there is one, and exits with that same status code.
                  switch (status)
                  {
                     case NORMAL:
                        break;
                     default:
                        if (brainFinder.errorMessage != null)
                           System.err.println(appName + ": ERROR: " + brainFinder.errorMessage + ".");
                        System.exit(status.getStatus());
                  }
               }
               catch (InterruptedException | CancellationException ex)
               {
                  // Both interruption while waiting and cancellation of the worker are reported as
                  // CANCELLED_BY_USER.
                  System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
               }
               catch (ExecutionException ex)
               {
                  System.err.println(appName + ": ERROR: " + ex.getMessage() + ".");
                  ex.printStackTrace();
                  System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
               }
            }
            catch (InvalidArgumentException | InvalidImageException ex)
            {
               System.err.println(appName + ": ERROR: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (AlreadyProcessedException ex)
            {
               // An already-processed input is not an error here. Processing goes on to the BPF
               // step with roiOk set to false.
               roiOk = false;
            }

            /* calculate the BPF */
            try
            {
               // This worker gets the same open image and mask file as the extraction step, plus
               // the thresholds, guesses and output flags from parseArguments.
               BPFWorker worker = new BPFWorker(appName,
                                                           image,
                                                           file,
                                                           this.csfBrainThreshold,
                                                           this.greyWhite,
                                                           this.initialGuesses,
                                                           bpfThreshold,
                                                           this.writeImages,
                                                           this.verbose,
                                                           roiOk,
                                                           this.writePdf);
               worker.execute();
               try
               {
                  ExitStatus status = worker.get();
                  // The process exits with the worker's status even when it is NORMAL, so the
                  // command-line branch does not carry on past this block.
                  if (worker.errorMessage != null)
                     System.err.println(appName + ": ERROR: " + worker.errorMessage + ".");
                  System.exit(status.getStatus());
               }
               catch (InterruptedException ex)
               {
                  System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
               }
               catch (ExecutionException ex)
               {
                  System.err.println(appName + ": ERROR: " + ex.getMessage() + ".");
                  System.exit(ExitStatus.NON_SPECIFIC_ERROR.getStatus());
               }
            }
            catch (InvalidArgumentException ex)
            {
               System.err.println(appName + ": ERROR: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }
         finally
         {
            // If closing fails, only a warning is printed, and the exit status chosen above is
            // unchanged.
            if (image != null)
            {
               try
               {
                  image.close();
               }
               catch (InvalidImageException ex)
               {
                  System.err.println(appName + ": WARNING: error closing input image: " + ex.getMessage() + ".");
               }
               catch (IOException ex)
               {
                  System.err.println(appName + ": WARNING: error closing input image: " + ex.getMessage() + ".");
               }
            }
         }

      }
      else // graphical mode
      {
         // use the preferred startup directory as the current directory, if set
         File preferredStartupDirectory = Util.getPreferredStartupDirectory();
         // user.dir is changed only when the preferred directory is set, exists and is a
         // directory. Otherwise the current directory is kept.
         if (preferredStartupDirectory != null)
            if (preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
               System.setProperty("user.dir", preferredStartupDirectory.getPath());

         BrainFinderFrame frame = new BrainFinderFrame();
         frame.setVisible(true);

         // The constructor blocks here, checking the frame's quitMe flag every 100 ms. An
         // interrupted sleep just goes on to the next check.
         while (!frame.quitMe)
         {
            try
            {
               Thread.sleep(100);
            }
            catch (InterruptedException e)
            {
               // do nothing
            }
         }
      }

      // Only the graphical branch reaches this line. Each handled outcome in the command-line
      // branch has already called System.exit.
      System.exit(ExitStatus.NORMAL.getStatus());
   }


   /**
    * Parses the command line arguments.
    */
   private void parseArguments(String[] arguments)
   {
      // parse() fails on an unknown option before any of the checks below run. So "-h" combined
      // with a bad option reports the bad option, not the help.
      CommandLineParser parser = new GnuParser();
      try
      {
         CommandLine line = parser.parse(options, arguments);

         // Help and version are checked before the other options, so their values are never
         // validated when either flag is given.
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

         if (line.hasOption(PDF.PDF_OPTION.getOpt()))
            this.writePdf = true;

         if (line.hasOption(Unicorr.noUnicorrOption.getOpt()))
            this.uniformityCorrection = false;

         if (line.hasOption(enhancedOption.getOpt()))
            this.enhanced = true;

         if (line.hasOption(vrmlOption.getOpt()))
            this.writeVrml = true;

         if (line.hasOption(brainThresholdOption.getOpt()))
         {
            try
            {
               // The range is open at both ends: 0.5 is accepted, while 0 and 1 are rejected.
               // "NaN" parses without error, but both comparisons are false for it, so it is
               // rejected too.
               this.brainThresholdFraction = Float.parseFloat(line.getOptionValue(brainThresholdOption.getOpt()));
               if (!((this.brainThresholdFraction > 0) && (this.brainThresholdFraction < 1)))
               {
                  System.err.println(appName + ": ERROR: brain threshold fraction must be between 0 and 1 exclusive.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException ex)
            {
               System.err.println(appName + ": ERROR: bad brain threshold fraction: " + line.getOptionValue(brainThresholdOption.getOpt()) + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(bpfThresholdOption.getOpt()))
         {
            try
            {
               // The range is closed: 0 and 1 are both accepted. The value goes into a local
               // first, so bpfThreshold is set only after it passes the check.
               float threshold = Float.parseFloat(line.getOptionValue(bpfThresholdOption.getOpt()));
               if (!((threshold >= 0) && (threshold <= 1)))
               {
                  System.err.println(appName + ": ERROR: BPF threshold fraction must be between 0 and 1 inclusive.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
               bpfThreshold = threshold;
            }
            catch (NumberFormatException ex)
            {
               System.err.println(appName + ": ERROR: bad BPF threshold fraction: " + line.getOptionValue(bpfThresholdOption.getOpt()) + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(greyWhiteOption.getOpt()))
            this.greyWhite = true;

         if (line.hasOption(csfThresholdOption.getOpt()))
         {
            try
            {
               // Any float is accepted here, with no range check.
               this.csfBrainThreshold = Float.valueOf(line.getOptionValue(csfThresholdOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(appName + ": ERROR: bad CSF/Brain threshold: " + line.getOptionValue(csfThresholdOption.getOpt()) + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(initialGuessesOption.getOpt()))
         {
            try
            {
               // The list is parsed with -Float.MAX_VALUE and Float.MAX_VALUE passed as bounds.
               // Its length is not checked here against whether the grey/white option was given.
               this.initialGuesses = (new FloatListParser(line.getOptionValue(initialGuessesOption.getOpt()))).getList(- Float.MAX_VALUE, Float.MAX_VALUE);
            }
            catch (InvalidArgumentException | ParseException ex)
            {
               System.err.println(appName + ": ERROR: invalid initial guess: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(imagesOption.getOpt()))
            this.writeImages = true;

         // Exactly one positional argument is required. For example, "BrainFinder a.img b.img"
         // fails with TOO_MANY_ARGUMENTS, and no argument at all fails with NOT_ENOUGH_ARGUMENTS.
         String[] args = line.getArgs();
         if (args == null || args.length < 1)
         {
            System.out.println(appName + ": ERROR: not enough arguments.");
            printUsage();
            System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
         }
         else if (args.length > 1)
         {
            System.err.println(appName + ": ERROR: too many arguments.");
            printUsage();
            System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
         }
         this.inputFileName = args[0];
      }
      catch (UnrecognizedOptionException ex)
      {
         // UnrecognizedOptionException is a subclass of commons-cli's ParseException, so it must
         // be caught before the general handler. Both handlers print the message and usage and
         // exit with the same status.
         System.err.println(ex.getMessage());
         printUsage();
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (org.apache.commons.cli.ParseException ex)
      {
         System.err.println(ex.getMessage());
         printUsage();
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
   } // parseArguments()


   /**
    * Prints a usage message.
    */
   static void printUsage()
   {
      // "inputImage" names the single positional argument that parseArguments expects.
      CommonOptions.printUsage(appName, options, "inputImage");
   } // printUsage()


   /**
    * The main program: invoked from the command line with appropriate arguments.
    */
   public static void main(String[] args)
   {
      // All the work happens inside the constructor, which ends by calling System.exit, so the
      // object is never used afterwards.
      new BrainFinder(args);
   } // main()


} // BrainFinder

/*
 * Parses the command line for a perfusion calculation on a time series of images and hands the
 * result to a PerfusionWorker, or opens a PerfusionAnalysisFrame when the platform is not in
 * command-line mode. The static blocks build each Option with the shared static OptionBuilder and
 * then gather them into allOptions, which the constructor passes to parseArguments. parseArguments
 * fills the instance fields, checks them against each other and converts contrast arrival and
 * truncation to times. The constructor then passes those fields to the worker, waits for its
 * ExitStatus and ends the process with System.exit on each of its paths.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.apps.dynamic.Dynamic;
import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.register.TSRegister;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.filter.GaussianBlurFilter;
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
import java.io.IOException;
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
 * Calculates perfusion from dynamic data
 * acquired during injection of a contrast agent, such as
 * Gadolinium-DTPA.
 * <p>
 * Command line arguments are:
 * <dl>
 * <dt>timeBetweenImages</dt>
 * <dd>time between images</dd>
 * <dt>outputBaseName</dt>
 * <dd>Output file name root</dd>
 * <dt>image1 [image2 image3 ... imageN]</dt>
 * <dd>Input filenames. If a single image is specified, the number of
 * time points in it must be given as an option. If several images are specified,
 * it is assumed that the correct time order is the order of the input images.</dd>
 * </dl>
 * <p>
 * If options are not given, defaults are applied.
 *
 */

public class Perfusion
{
   /**
    * Entry point; all work happens inside the private constructor.
    */
   public static void main(String[] arguments)
   {
      // The new instance is never kept, because the constructor finishes by calling System.exit
      // itself.
      new Perfusion(arguments);
   }

   /**
    * Our program name.
    */
   public final static String PROGRAM_NAME = "Perfusion";

   /**
    * The product for licence purposes.
    */
   private final static String licenceProduct = "JimTools";

   // Command line options

   public final static Option imageNumberOption;
   /**
    * OptionBuilder keeps its settings in static state until create() builds the Option and clears
    * that state, so every block sets its properties and calls create in one uninterrupted
    * sequence.
    */
   static
   {
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the time of contrast arrival as a time point number (first time point is indexed 1), (default: 2.0).");
      OptionBuilder.withLongOpt("image-number");
      OptionBuilder.withArgName("integer");
      // Only the class of this sample value is recorded as the option type; parseArguments parses
      // the text itself with Float.valueOf.
      OptionBuilder.withType(Integer.valueOf(1));
      // The short name "i" is the key that parseArguments uses through getOpt(); the long form is
      // --image-number.
      imageNumberOption = OptionBuilder.create("i");
   }
   static final Option imageTimeOption;
   static
   {
      // Same pattern as the image-number block, but the value is read as a time rather than a
      // 1-based frame index.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the time of contrast arrival as a time (first scan occurs at t=0).");
      OptionBuilder.withLongOpt("image-time");
      OptionBuilder.withArgName("time");
      // The value is never converted, so it must be in the same units as the timeBetweenImages
      // argument that image numbers are scaled by.
      OptionBuilder.withType(Float.valueOf(0.0F));
      imageTimeOption = OptionBuilder.create("I");
   }
   static final Option truncationNumberOption;
   static
   {
      // Truncation given as a frame number is converted to a time in parseArguments, just like
      // contrast arrival.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the truncation of the " +
                 "time-series as a time point number (first time point is indexed 1), (default: no truncation).");
      OptionBuilder.withLongOpt("truncation-number");
      OptionBuilder.withArgName("integer");
      OptionBuilder.withType(Integer.valueOf(1));
      // Two-character short names such as "tn" and "tt" are looked up with getOpt() exactly as the
      // one-letter ones are.
      truncationNumberOption = OptionBuilder.create("tn");
   }
   static final Option truncationTimeOption;
   static
   {
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the truncation of the time-series " +
                 "as a time (first scan occurs at t=0).");
      OptionBuilder.withLongOpt("truncation-time");
      OptionBuilder.withArgName("time");
      OptionBuilder.withType(Float.valueOf(0.0F));
      // This option and imageTimeOption are the two that switch parseArguments from frame numbers
      // to times.
      truncationTimeOption = OptionBuilder.create("tt");
   }
   static final Option arterialHaematocritOption;
   static
   {
      // The parsed value replaces the 0.45 field default; no range check is applied to it.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Sets the haematocrit <hct> in the large vessels (default: 0.45).");
      OptionBuilder.withLongOpt("arterial-haematocrit");
      OptionBuilder.withArgName("hct"); // has one attached arguments
      OptionBuilder.withType(Float.valueOf(0.0F));
      arterialHaematocritOption = OptionBuilder.create("h");
   }
   static final Option capillaryHaematocritOption;
   static
   {
      // Stored in capillaryHaematocrit, separate from the arterial value, and has the same 0.45
      // default.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Sets the haematocrit <hct> in the tissue capillary bed (default: 0.45).");
      OptionBuilder.withLongOpt("capillary-haematocrit");
      OptionBuilder.withArgName("hct"); // has one attached arguments
      OptionBuilder.withType(Float.valueOf(0.0F));
      capillaryHaematocritOption = OptionBuilder.create("H");
   }
   /**
    * A clone is used so that the setDescription call in the gathering block changes only this
    * copy, not the shared CommonOptions.CONTIGUOUS.
    */
   static final Option contiguousOption = (Option)CommonOptions.CONTIGUOUS.clone();
   static final Option ctOption;
   static
   {
      // A flag with no argument; when present it switches scanType to CT, and the relaxivities are
      // later forced to 1.0.
      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Indicates that this is X-ray CT rather than MRI data.");
      OptionBuilder.withLongOpt("ct");
      ctOption = OptionBuilder.create("C");
   }
   static final Option echoTimeOption;
   static
   {
      OptionBuilder.hasArg(true);
      // Parsed into echoTime, which otherwise stays at 60.0 and is passed unchanged to the worker.
      OptionBuilder.withDescription("Sets the echo time in milliseconds (default: 60.0).");
      OptionBuilder.withLongOpt("te");
      OptionBuilder.withArgName("TE"); // has one attached arguments
      OptionBuilder.withType(Float.valueOf(0.0F));
      echoTimeOption = OptionBuilder.create("e");
   }
   static final Option arterialRelaxivityOption;
   static
   {
      OptionBuilder.hasArg(true);
      // This relaxivity and the tissue one are overwritten with 1.0 for CT data, whatever the user
      // gives.
      OptionBuilder.withDescription("Sets the relaxivity <rho> of the contrast agent in the arteries (default: 1.0).");
      OptionBuilder.withLongOpt("arterial-relaxivity");
      OptionBuilder.withArgName("rho"); // has one attached arguments
      OptionBuilder.withType(Float.valueOf(0.0F));
      arterialRelaxivityOption = OptionBuilder.create("x");
   }
   static final Option tissueRelaxivityOption;
   static
   {
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Sets the relaxivity <rho> of the contrast agent in the tissue (default: 1.0).");
      OptionBuilder.withLongOpt("tissue-relaxivity");
      OptionBuilder.withArgName("rho"); // has one attached arguments
      OptionBuilder.withType(Float.valueOf(0.0F));
      tissueRelaxivityOption = OptionBuilder.create("X");
   }
   /**
    * Cloned for the same reason as contiguousOption: its description and long name are changed
    * below.
    */
   static final Option nTimesOption = (Option)CommonOptions.N_CONTRASTS.clone();
   public final static Option lagOption;
   static
   {
      // parseArguments accepts values from 0 to 20 inclusive and exits on anything else.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the lag betwen the measured AIF and the true input to the tissue. The positive " +
                                   "integer value specifies a lag as a number of time points (frames). Default is no " +
                                   "lag.");
      OptionBuilder.withLongOpt("lag");
      OptionBuilder.withArgName("integer");
      OptionBuilder.withType(Integer.valueOf(1));
      lagOption = OptionBuilder.create("l");
   }
   static final Option aifRoiFileOption;
   static
   {
      // Cannot be combined with the AIF file option, nor with registration; parseArguments exits
      // on either pair.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the ROI to define which pixels are used to extract the AIF. This " +
                                    "option may not be used if the images are to be registered.");
      OptionBuilder.withLongOpt("aif-roi-file");
      OptionBuilder.withArgName("aifRoiFileName");
      OptionBuilder.withType("");
      // The sample value "" records String as the type; the value is kept as a plain file name,
      // not opened here.
      aifRoiFileOption = OptionBuilder.create("r");
   }
   static final Option aifFileOption;
   static
   {
      // This file name is passed to the worker as given; parseArguments does not read or check the
      // file.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the pre-defined AIF contained in a file. The file must have at least 2 columns " +
                                    "of data, with 1 row of data for each time point. The first column of data is unused, " +
                                    "but may contain the time point. The second column contains the concentration of Gd " +
                                    "at each time point.");
      OptionBuilder.withLongOpt("aif-file");
      OptionBuilder.withArgName("aifFileName");
      OptionBuilder.withType("");
      aifFileOption = OptionBuilder.create("a");
   }
   static final Option nCandidatePixOption;
   static
   {
      // Must be at least 1; if it ends up below the n-auto-aif-pix value it is raised to match.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the number of candidate pixels to be used in the auto-AIF facility " +
              "(default: 500). If neither an ROI file, nor an AIF file are specified, then the AIF" +
              "is found automatically. Auto-AIF may not be used with CT data.");
      OptionBuilder.withLongOpt("n-candidate-pix");
      OptionBuilder.withArgName("integer");
      OptionBuilder.withType(Integer.valueOf(1));
      nCandidatePixOption = OptionBuilder.create("d");
   }
   static final Option nAutoAifPixOption;
   static
   {
      // Must be at least 1; it also sets a lower bound on the number of candidate pixels.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the number of pixels to be used in the auto-AIF facility (default: 20). " +
                                    "If neither an ROI file, nor an AIF file are specified, then the AIF " +
                                    "is found automatically. Auto-AIF may not be used with CT data.");
      OptionBuilder.withLongOpt("n-auto-aif-pix");
      OptionBuilder.withArgName("integer");
      OptionBuilder.withType(Integer.valueOf(1));
      nAutoAifPixOption = OptionBuilder.create("p");
   }
   static final Option writeAifPixOption;
   static
   {
      // A flag; parseArguments only stores true in writeAifPix.
      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Writes the pixels found by the auto-AIF facility to an ROI file. Each pixel " +
          "used for the AIF is outlined as a Rectangular ROI.");
      OptionBuilder.withLongOpt("write-aif-pix");
      writeAifPixOption = OptionBuilder.create("w");
   }
   private static final Option svdThresholdOption;
   static
   {
      // The value must lie strictly between 0 and 100; the field default is 20.
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Sets the SVD threshold as a percentage of the max. singular value (default: 20).");
      OptionBuilder.withLongOpt("svd-threshold");
      OptionBuilder.withArgName("number");
      OptionBuilder.withType(Double.valueOf(0.0));
      svdThresholdOption = OptionBuilder.create("T");
   }
   /**
    * Command line options.
    */
   private final static Options allOptions = new Options();
   /**
    * Static initialisers run in textual order, so every option field above is already built when
    * this block adds them.
    */
   static
   {
      allOptions.addOption(CommonOptions.HELP);
      allOptions.addOption(CommonOptions.VERSION);
      allOptions.addOption(CommonOptions.VERBOSE);
      allOptions.addOption(imageNumberOption);
      allOptions.addOption(imageTimeOption);
      allOptions.addOption(truncationNumberOption);
      allOptions.addOption(truncationTimeOption);
      allOptions.addOption(arterialHaematocritOption);
      allOptions.addOption(capillaryHaematocritOption);
      allOptions.addOption(CommonOptions.BRAINFINDER);
      allOptions.addOption(DynamicMaskSelectorWorker.BT_OPTION);
      allOptions.addOption(CommonOptions.MASK_IMAGE);
      allOptions.addOption(CommonOptions.MASK_ROIS);
      allOptions.addOption(TSRegister.REGISTER_OPTION);
      // The description is set on the clone before it is registered, so help output shows this
      // program's wording.
      contiguousOption.setDescription("Specify that the different time points are contiguous in the input image(s).");
      allOptions.addOption(contiguousOption);
      allOptions.addOption(GaussianBlurFilter.BLUR_FWHM);
      allOptions.addOption(ctOption);
      allOptions.addOption(echoTimeOption);
      allOptions.addOption(arterialRelaxivityOption);
      allOptions.addOption(tissueRelaxivityOption);
      allOptions.addOption(CommonOptions.THRESHOLD);
      // nTimes is required only with a single input image and rejected with several.
      nTimesOption.setDescription("Set the number of time points in the input image (necessary only when a single input image is used).");
      // Renames the long form of the cloned option only; its short name still comes from the
      // shared definition.
      nTimesOption.setLongOpt("n-times");
      allOptions.addOption(nTimesOption);
      allOptions.addOption(Dynamic.steadyStatesOption);
      allOptions.addOption(lagOption);
      allOptions.addOption(aifRoiFileOption);
      allOptions.addOption(aifFileOption);
      allOptions.addOption(nCandidatePixOption);
      allOptions.addOption(nAutoAifPixOption);
      allOptions.addOption(writeAifPixOption);
      allOptions.addOption(svdThresholdOption);
      // An OptionGroup makes its members mutually exclusive, so the parser rejects -i and -I
      // together with a ParseException.
      OptionGroup contrastGroup = new OptionGroup();
      contrastGroup.addOption(imageNumberOption);
      contrastGroup.addOption(imageTimeOption);
      allOptions.addOptionGroup(contrastGroup);
      // The same exclusion applies to -tn and -tt; mixed cross pairs are caught by hand in
      // parseArguments.
      OptionGroup truncationGroup = new OptionGroup();
      truncationGroup.addOption(truncationNumberOption);
      truncationGroup.addOption(truncationTimeOption);
      allOptions.addOptionGroup(truncationGroup);
   }

   /**
    * Package-private constructor, does nothing.
    */
   Perfusion()
   {
   } // Perfusion constructor

   /**
    * Constructor which sets up the program and processes the image(s).
    */
   private Perfusion(String[] arguments)
   {
      // check for the licence
      Platform.initialise();
      // Without a licence for this product and major version the process exits before any parsing.
      License license = License.getLicense(licenceProduct, Build.getMajorVersion());
      if (license == null)
      {
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      }
      // Registration uses the licence already obtained, so it must follow the null check.
      Platform.registerProgram(PROGRAM_NAME, license);

      // Runs on the fully assembled option set, before it is used for parsing or for the GUI.
      CommonOptions.checkForDuplicateOptions(allOptions);

      // decide between command-line and GUI operation
      if (Platform.isCommandLine())
      {
         // the user wants to use the program in non-interactive mode
         this.parseArguments(arguments, allOptions, PROGRAM_NAME);  // parse command line arguments
         // Starts as null so the variable is definitely assigned after the try; a failed
         // construction exits inside the catch.
         PerfusionWorker worker = null;
         try
         {
            // Every parsed field goes to the worker in this fixed order, so a new option needs a
            // field, a parse step and a matching parameter here.
            worker = new PerfusionWorker(this.images, this.outputBaseName, this.contiguous,
                                            this.nTimes, this.nSteadyState,
                                            this.timeBetweenImages, this.contrastArrival,
                                            this.truncation, this.scanType, this.echoTime,
                                            this.arterialRelaxivity, this.tissueRelaxivity,
                                            this.arterialHaematocrit, this.capillaryHaematocrit,
                                            this.threshold, this.tissueLag,
                                            this.aifRoiFileName, this.aifFileName, this.nCandidatePix,
                                            this.nAutoAifPix, this.writeAifPix, this.svdThreshold,
                                            this.brainFinder, this.brainThreshold,
                                            this.maskImage, this.maskRoisFile,
                                            this.registration, this.smoothingFwhm,
                                            this.verbose,
                                            false);
         }
         catch (InvalidArgumentException ex)
         {
            // The worker rejects the combined arguments through InvalidArgumentException, so its
            // message is printed with the program prefix.
            System.err.println("Perfusion: ERROR: " + ex.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }
         // Starts the calculation; the result is collected by get() below.
         worker.execute();

         // The catch clauses match those of Future.get, which blocks until the worker returns its
         // ExitStatus.
         try
         {
            // wait for the perfusion calculations to finish
            ExitStatus status = worker.get();
            // errorMessage is read only after get() returns, so it holds whatever the worker set
            // while running.
            if (worker.errorMessage != null)
               System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + ".");
            // The process exit code is the status the worker reported, not NORMAL.
            System.exit(status.getStatus());  // and we've finished!
         }
         catch (InterruptedException | CancellationException e)
         {
            // Interruption while waiting and cancellation of the worker are both reported as a
            // user cancel.
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
         }
         catch (ExecutionException e)
         {
            // An exception thrown inside the worker arrives wrapped in ExecutionException and is
            // mapped to INTERNAL_ERROR.
            System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
         }
      }
      else
      {
         // The user.dir property is changed only when the preferred directory is non-null, exists
         // and is a directory.
         File preferredStartupDirectory = Util.getPreferredStartupDirectory();
         if (preferredStartupDirectory != null && preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
            System.setProperty("user.dir", preferredStartupDirectory.getPath()); 
         // otherwise fire up GUI and let the user interact
         PerfusionAnalysisFrame frame = new PerfusionAnalysisFrame();

         // The frame runs on its own; this thread only waits for it to finish.
         frame.setVisible(true);

         // Polls the frame's quitMe flag every 100 ms so the constructor does not reach
         // System.exit while the GUI is open; interruptions are ignored and polling continues.
         while (!frame.quitMe)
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
      // Reached only after the GUI loop, because the command-line branch always exits inside its
      // try or catch blocks.
      System.exit(ExitStatus.NORMAL.getStatus());

   } // main constructor


   /**
    * Null means no threshold was given; otherwise it holds the parsed Double.
    */
   Double threshold = null;
   boolean contiguous = false;
   /**
    * Number of steady-state images; stays 0 unless the steady-states option is given.
    */
   int nSteadyState = 0;
   /**
    * Holds a 1-based frame number until parseArguments converts it, so the default 2.0 becomes one
    * timeBetweenImages after t=0.
    */
   float contrastArrival = 2.0F;
   /**
    * Null means no truncation, and the frame-to-time conversion skips it.
    */
   Float truncation = null;
   /**
    * Becomes CT only with the -C flag; it is also what the relaxivity override tests.
    */
   SequenceType scanType = SequenceType.T2;
   private float echoTime = 60.0F;  // nominal value
   private float svdThreshold = 20.0F; // default value
   float arterialRelaxivity = 1.0F; // nominal value
   float tissueRelaxivity = 1.0F; // nominal value
   float arterialHaematocrit = 0.45F; // nominal value
   float capillaryHaematocrit = 0.45F; // nominal value
   int tissueLag = 0;
   boolean brainFinder = false;
   /**
    * Used only when brainFinder is true; a user value must lie strictly between 0 and 1.
    */
   Float brainThreshold = 0.35F;
   /**
    * Built from the mask image while arguments are parsed, so a bad file exits before any input
    * image is read.
    */
   MaskBitSet maskImage = null;
   File maskRoisFile = null;
   boolean registration = false;
   float smoothingFwhm = 0.0F;
   boolean verbose = false;
   /**
    * One entry per input file, in command-line order, which is taken as the time order.
    */
   ReadableImage[] images = null;
   String outputBaseName = null;
   /**
    * -1 until the first positional argument is parsed and checked to be positive.
    */
   float timeBetweenImages = -1.0F;
   /**
    * -1 means not given; with one input image it must be set by option, with several it is
    * derived.
    */
   int nTimes = -1; // unknown
   String aifRoiFileName = null;
   String aifFileName = null;
   /**
    * Defaults for auto-AIF; the candidate count may be raised to at least nAutoAifPix after
    * parsing.
    */
   int nCandidatePix = 500;
   int nAutoAifPix = 20;
   boolean writeAifPix = false;

   /**
    * processes the command line arguments.
    * @param arguments the command line arguments.
    * @param options the Options for parsing the command line.
    * @param programName the name of the program.
    */
   void parseArguments(String[] arguments, Options options, String programName)
   {
      // 1 while contrast arrival and truncation are given as image numbers, 0 once given as times
      int useImageNumbers = 1;

      // create the command line parser
      CommandLineParser parser = new GnuParser();
      // One try covers the whole parse, so any ParseException from the parser leads to the catch
      // blocks at the end.
      try
      {
         // Parsing applies the option groups, so conflicting -i/-I or -tn/-tt pairs fail here.
         CommandLine line = parser.parse(options, arguments);
         // check if we want some help
         if (line.hasOption(CommonOptions.HELP.getOpt()))
         {
            // Help is checked first and exits, so no other option or positional argument is
            // checked.
            printUsage(programName, options);
            System.exit(ExitStatus.HELP_REQUESTED.getStatus());
         }

         // check if we want the version
         if (line.hasOption(CommonOptions.VERSION.getOpt()))
         {
            // Version exits with NORMAL, also before positional arguments are required.
            Build.printVersion();
            System.exit(ExitStatus.NORMAL.getStatus());
         }

         // check if we want to be verbose
         if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            this.verbose = true; // set the flag

         // check if the arterial haematocrit was given
         if (line.hasOption(arterialHaematocritOption.getOpt()))
         {
            try
            {
               // Any number that Float.valueOf accepts is stored; a parse failure exits with
               // INVALID_ARGUMENT.
               this.arterialHaematocrit = Float.valueOf(line.getOptionValue(arterialHaematocritOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid arterial haematocrit: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the capillary haematocrit was given
         if (line.hasOption(capillaryHaematocritOption.getOpt()))
         {
            try
            {
               this.capillaryHaematocrit = Float.valueOf(line.getOptionValue(capillaryHaematocritOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid capillary haematocrit: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if brain isolation was requested
         if (line.hasOption(CommonOptions.BRAINFINDER.getOpt()))
            this.brainFinder = true; // set the flag

         // check if the brain isolation threshold was given
         if (line.hasOption(DynamicMaskSelectorWorker.BT_OPTION.getOpt()))
         {
            // The brain-finder flag is read just above, so the threshold is kept only when
            // isolation is on; otherwise it is ignored with a warning.
            if (this.brainFinder)
            {
               try
               {
                  this.brainThreshold = Float.parseFloat(line.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()));
                  // The interval is open, e.g. 0.35 passes while 0 and 1 fail; NaN fails both
                  // comparisons and is rejected too.
                  if (this.brainThreshold > 0 && this.brainThreshold < 1)
                  {
                     // OK
                  }
                  else
                  {
                     System.err.println(PROGRAM_NAME + ": ERROR: brain threshold fraction must be between 0 and 1 exclusive.");
                     System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                  }
               }
               catch (NumberFormatException ex)
               {
                  System.err.println(PROGRAM_NAME + ": ERROR: bad brain threshold fraction: " +
                                   line.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()) + ".");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            else
               System.err.println(PROGRAM_NAME + ": WARNING: brain isolation not enabled; brain threshold fraction ignored.");
         }


         // check for a mask image
         if (line.hasOption(CommonOptions.MASK_IMAGE.getOpt()))
         {
            String optionValue = line.getOptionValue(CommonOptions.MASK_IMAGE.getOpt());
            try
            {
               // The mask image is opened during parsing, and a failure exits with
               // IMAGE_OPEN_ERROR rather than INVALID_ARGUMENT.
               this.maskImage = new MaskBitSet(ImageUtils.getReadableImage(optionValue));
            }
            catch (InvalidImageException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: could not open mask image: " + e.getMessage());
               System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
         }

         // check for mask ROIs
         if (line.hasOption(CommonOptions.MASK_ROIS.getOpt()))
         {
            String optionValue = line.getOptionValue(CommonOptions.MASK_ROIS.getOpt());
            // Only a File object is made; its existence is not checked here.
            this.maskRoisFile = new File(optionValue);
         }

         // see if smoothing was requested
         if (line.hasOption(GaussianBlurFilter.BLUR_FWHM.getOpt()))
         {
            try
            {
               // A parse failure exits at once, so the sign check below sees only a parsed value.
               this.smoothingFwhm = Float.parseFloat(line.getOptionValue(GaussianBlurFilter.BLUR_FWHM.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid smoothing filter FWHM value: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            // Zero is accepted; only negative widths are rejected.
            if (this.smoothingFwhm < 0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid negative smoothing filter FWHM value: " + this.smoothingFwhm + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // see if registration was requested
         if (line.hasOption(TSRegister.REGISTER_OPTION.getOpt()))
            this.registration = true; // set the flag


         // check if the contiguous option was given
         if (line.hasOption(contiguousOption.getOpt()))
            this.contiguous = true; // set the flag

         // see if the CT type was set
         if (line.hasOption(ctOption.getOpt()))
            this.scanType = SequenceType.CT;

         // see if the echo time was given
         if (line.hasOption(echoTimeOption.getOpt()))
         {
            try
            {
               // No range check is applied; any float is stored.
               this.echoTime = Float.valueOf(line.getOptionValue(echoTimeOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid scan echo time: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the arterial relaxivity was given
         if (line.hasOption(arterialRelaxivityOption.getOpt()))
         {
            try
            {
               this.arterialRelaxivity = Float.valueOf(line.getOptionValue(arterialRelaxivityOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid arterial relaxivity: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the tissue relaxivity was given
         if (line.hasOption(tissueRelaxivityOption.getOpt()))
         {
            try
            {
               this.tissueRelaxivity = Float.valueOf(line.getOptionValue(tissueRelaxivityOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid tissue relaxivity: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the threshold value was given
         if (line.hasOption(CommonOptions.THRESHOLD.getOpt()))
         {
            try
            {
               // Parsed as a Double to match the nullable threshold field.
               this.threshold = Double.valueOf(line.getOptionValue(CommonOptions.THRESHOLD.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid threshold value: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // see if the number of time points was given
         if (line.hasOption(nTimesOption.getOpt()))
         {
            try
            {
               // Checked again once the number of input images is known.
               this.nTimes = Integer.parseInt(line.getOptionValue(nTimesOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid number of time points: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the number of steady-state instances was given
         if (line.hasOption(Dynamic.steadyStatesOption.getOpt()))
         {
            try
            {
               // No range check is applied to the steady-state count.
               this.nSteadyState = Integer.valueOf(line.getOptionValue(Dynamic.steadyStatesOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid number of steady-state images: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }


         // see if the tissue lag was given
         if (line.hasOption(lagOption.getOpt()))
         {
            try
            {
               // Accepted range is 0 to 20 inclusive, e.g. 3 is kept and 21 exits.
               this.tissueLag = Integer.valueOf(line.getOptionValue(lagOption.getOpt()));
               if (this.tissueLag < 0)
               {
                  System.err.println(PROGRAM_NAME + ": ERROR: invalid tissue lag value (" +
                                                    this.tissueLag + ") - must be positive.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
               if (this.tissueLag > 20)
               {
                  System.err.println(PROGRAM_NAME + ": ERROR: invalid tissue lag value (" +
                                                    this.tissueLag + ") - maximum permssible value is 20.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid tissue lag value: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // see if there is an AIF ROI file
         if (line.hasOption(aifRoiFileOption.getOpt()))
            this.aifRoiFileName = line.getOptionValue(aifRoiFileOption.getOpt());

         // see if there is an AIF input file
         if (line.hasOption(aifFileOption.getOpt()))
            this.aifFileName = line.getOptionValue(aifFileOption.getOpt());

         // check we don't have both an ROI file and an input file for the AIF
         if (this.aifRoiFileName != null && this.aifFileName != null)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: you may not specify both an ROI file and an input file for the AIF.");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         // check if the number of candidate pixels for the auto-AIF selection was given
         if (line.hasOption(nCandidatePixOption.getOpt()))
         {
            try
            {
               // Values below 1 exit; the upper bound is adjusted later against nAutoAifPix.
               this.nCandidatePix = Integer.valueOf(line.getOptionValue(nCandidatePixOption.getOpt()));
               if (this.nCandidatePix < 1)
               {
                  System.err.println(PROGRAM_NAME + ": ERROR: invalid number of candidate pixels for auto-AIF selection: " +
                          " must be at least 1.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid number of candidate pixels for auto-AIF selection: " +
                       ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the number of pixels to be used in the auto-AIF formation was given
         if (line.hasOption(nAutoAifPixOption.getOpt()))
         {
            try
            {
               // Same lower bound of 1 as the candidate count.
               this.nAutoAifPix = Integer.valueOf(line.getOptionValue(nAutoAifPixOption.getOpt()));
               if (this.nAutoAifPix < 1)
               {
                  System.err.println(PROGRAM_NAME + ": ERROR: invalid number of pixels for auto-AIF selection: " +
                         " must be at least 1.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid number of pixels for auto-AIF selection: " +
                       ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the options to write the auto-AIF pixels to a special ROI file was given
         if (line.hasOption(writeAifPixOption.getOpt()))
            this.writeAifPix = true;

         // check if the contrast arrival time was given as an image number
         if (line.hasOption(imageNumberOption.getOpt()))
         {
            try
            {
               // Parsed as a float, so a fractional frame number such as 3.5 is accepted;
               // useImageNumbers stays 1.
               this.contrastArrival = Float.valueOf(line.getOptionValue(imageNumberOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid contrast arrival image number: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the contrast arrival time was given as a time
         if (line.hasOption(imageTimeOption.getOpt()))
         {
            try
            {
               // Marks both contrastArrival and truncation as times, so neither is converted
               // below.
               this.contrastArrival = Float.valueOf(line.getOptionValue(imageTimeOption.getOpt()));
               useImageNumbers = 0;
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid contrast arrival time: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the data truncation time was given as an image number
         if (line.hasOption(truncationNumberOption.getOpt()))
         {
            try
            {
               // Overwrites the null default, so the conversion below applies to it.
               this.truncation = Float.valueOf(line.getOptionValue(truncationNumberOption.getOpt()));
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid data truncation image number: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check if the data truncation time was given as a time
         if (line.hasOption(truncationTimeOption.getOpt()))
         {
            try
            {
               // Also clears useImageNumbers, so with only -tt given the default contrastArrival
               // of 2.0 is then taken as a time and not converted.
               this.truncation = Float.valueOf(line.getOptionValue(truncationTimeOption.getOpt()));
               useImageNumbers = 0;
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid data truncation time: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check we are not mixing time point numbers and times
         if ((line.hasOption(imageNumberOption.getOpt()) && line.hasOption(truncationTimeOption.getOpt())) ||
             (line.hasOption(imageTimeOption.getOpt()) && line.hasOption(truncationNumberOption.getOpt())))
         {
            System.err.println(PROGRAM_NAME + ": ERROR: you cannot mix specification of the contrast arrival time" +
                " and data truncation time as image numbers and times. Use times or image numbers, not both.");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         // check if the SVD threshold value was given
         if (line.hasOption(svdThresholdOption.getOpt()))
         {
            try
            {
               this.svdThreshold = Float.valueOf(line.getOptionValue(svdThresholdOption.getOpt()));
               // Both ends are excluded, e.g. 20 passes while 0 and 100 exit.
               if (this.svdThreshold <= 0.0F || this.svdThreshold >= 100.0F)
               {
                  System.err.println(PROGRAM_NAME + ": ERROR: invalid SVD threshold percentage: " +
                                " must be between 0 and 100.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException ex)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid SVD threshold percentage: " + ex.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // check we aren't trying an AIF from ROIs with registration
         if (this.registration && this.aifRoiFileName != null)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: definition of AIF from ROIs is not compatible with image registration.");
            System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
         }

         // check that the number of candidate pixels to find is not less than the desired number
         if (this.nCandidatePix < this.nAutoAifPix)
         {
            System.err.println(programName + ": WARNING: increasing number of candidate pixels to be the same as the number used for the Auto AIF.");
            this.nCandidatePix = this.nAutoAifPix;
         }

         // look for the remaining arguments
         String[] args = line.getArgs();
         // Three is the minimum: one time, one output name and at least one image.
         if (args == null || args.length < 3)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments.");
            printUsage(programName, options);
            System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
         }

         // check the time between images
         try
         {
            // The first positional argument is the time between images, in the unit that times
            // given as options must also use.
            this.timeBetweenImages = Float.parseFloat(args[0]);
         }
         catch (NumberFormatException ex)
         {
            System.err.println(PROGRAM_NAME + ": ERROR invalid time between images: " +
                               args[0] + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }
         // A positive interval is required; it is the scale factor in the frame-to-time conversion
         // below.
         if (this.timeBetweenImages <= 0.0F)
         {
            System.err.println(PROGRAM_NAME + ": ERROR invalid time between images: " +
                               this.timeBetweenImages + " (must be positive).");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         // Frame numbers are 1-based and the first scan is at t=0, e.g. -i 5 with 1.5 between
         // images gives (5 - 1) * 1.5 = 6.0.
         if (useImageNumbers == 1)
         {
            /* Convert contrast arrival time from given input as image number
             * to time based on first slice being acquired at t=0.
             */
            this.contrastArrival = (this.contrastArrival - 1.0F) * this.timeBetweenImages;
            // Null truncation stays null, meaning no truncation.
            if (this.truncation != null)
               // Convert data truncation time similarly.
               this.truncation = (truncation - 1.0F) * this.timeBetweenImages;
         }


         // get the output file name
         this.outputBaseName = args[1];

         // get the input filenames
         int nImages = args.length - 2;
         this.images = new ReadableImage[nImages];
         for (int i = 0; i < nImages; i++)
         {
            try
            {
               // Each file is opened in turn, and the first failure exits with IMAGE_OPEN_ERROR.
               this.images[i] = ImageUtils.getReadableImage(args[i + 2]);
            }
            catch (InvalidImageException ioe)
            {
               System.err.println(PROGRAM_NAME + ": ERROR opening input file " + args[i + 2] + ": " + ioe.getMessage());
               System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
         }

         // the way we determine the number of time points depends on the number of input images
         if (nImages > 1)
         {
            // Any user value, including 0, is rejected here, because the default -1 is the only
            // value below 0.
            if (this.nTimes >= 0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: you may not specify the number of time points " +
                                                 "with multiple input images.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            // Contiguous data takes the time count from the first image's slice count; otherwise
            // each file is one time point, e.g. 40 files give 40.
            if (this.contiguous)
               this.nTimes = this.images[0].getNSlices();
            else
               this.nTimes = this.images.length;
         }
         else
         {
            // we must have at least the number of time points
            if (this.nTimes <= 0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: specify the number of time points in the input image with option -" +
                           nTimesOption.getOpt() + ".");
               System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
            }
            // The total slice count must divide evenly, e.g. 240 slices and 60 time points give 4
            // slices each, while 250 slices exit.
            if (this.images[0].getTotalNSlices() % this.nTimes != 0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: total number of slices (" +
                           this.images[0].getTotalNSlices() + ") is not a multiple of the number of time points (" +
                           this.nTimes + ").");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // over-ride relaxivity for CT
         if (this.scanType == SequenceType.CT)
         {
            this.arterialRelaxivity = 1.0F;
            this.tissueRelaxivity = 1.0F;
         }

      }
      catch (UnrecognizedOptionException uoe)
      {
         System.err.println(uoe.getMessage());
         printUsage(programName, options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (ParseException pe)
      {
         // Catches any other parser failure, such as a missing option argument or a group
         // conflict, and exits with the same status.
         System.err.println(pe.getMessage());
         printUsage(programName, options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }

   } // parseArguments() method

   /**
    * prints a usage message.
    * @param programName the name of this program.
    * @param options the command line options.
    */
   static void printUsage(String programName, Options options)
   {
      // Adds the positional-argument synopsis to the option list printed by the shared helper.
      CommonOptions.printUsage(programName, options,
                               "timeBetweenImages outputBaseName image1 [image2 image3" +
                               " ... imageN]");
   }

}

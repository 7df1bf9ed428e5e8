package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.apps.qfat.QFat;
import com.velsavia.apps.qfat.Smoothness;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.NaturalCubicSpline;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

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
 * QFAT WASSR correction
 */
public class WASSR extends CEST implements AsymmetryAnalysis {

   //////////////////////// Class variables ////////////////////////////

   /**
    * The name of this application.
    */
   static final String APP_NAME = "WASSR";

   /**
    * Convergence tolerance on B0 estimates (Hz).
    */
   private static final float convergenceTolerance = 0.1f;

   /**
    * Maximum estimated range for B0 inhomogeneity (ppm).
    */
   private static final float maxRange = 3.0f;

   //////////////////////// Private variables /////////////////////////
   /**
    * The search range for B0 inhomogeneity, in ppm.
    */
   Float searchRange = null;

   /**
    * The degree of smoothing to apply to the B0 estimates.
    */
   Smoothness quality = null;

   /**
    * Flag set for two-dimensional mode.
    */
   boolean twoDMode = false;

   //////////////////////// Option variables ////////////////////////////

   /**
    * The name of the B0 inhomogeneity search range keyname in the preferences file.
    */
   private static final String B0_SEARCH_RANGE_KEY = "b0SearchRange";

   /**
    * The name of the smooth B0 keyname in the preferences file.
    */
   private static final String SMOOTH_B0_KEY = "smoothB0";

   /**
    * The name of the two-D keyname in the preferences file.
    */
   private static final String TWO_D_KEY = "twoD";

   /**
    * The default search range.
    */
   static final float defaultSearchRange = 1.0f;

   /**
    * Flag for default option for smoothing B0 estimates.
    */
   static final boolean useSmoothing = false;

   /**
    * The default B0 smoothing.
    */
   static final Smoothness defaultQuality = Smoothness.MEDIUM;

   private static final boolean twoDEnabled = true;

   /**
    * The command line option for specifying the B0 range.
    */
   static final Option rangeOption;

   /**
    * The command line option for specifying the QFAT smoothness.
    */
   private static final Option qfatOption;

   /**
    * The command line options for this application.
    */
   private static final Options options;

   // static initializer block for the command line options: set up the options available to the user
   static {
      // OptionBuilder holds static state that create() consumes and resets. These calls must stay
      // together, ahead of create().
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the search range for B0 inhomogeneity, in ppm." +
                                          " Default: " + defaultSearchRange);
      OptionBuilder.withArgName("range");
      OptionBuilder.withType(0f);
      OptionBuilder.withLongOpt("range");
      rangeOption = OptionBuilder.create("r");

      // A copy is used so that argument values parsed into this option stay out of QFat's shared
      // instance.
      qfatOption = (Option) QFat.SMOOTHNESS_OPTION.clone();

      // set up the command line options
      options = new Options();
      // Common options come first, then the range, smoothness and two-D options.
      addOptions(options);
      options.addOption(rangeOption);
      options.addOption(qfatOption);
      options.addOption(QFat.TWO_D_OPTION);
   }

   //////////////////////// Constructor ///////////////////////////////////

   /**
    * Standard main class, required for an executable JAR file.
    *
    * @param args command line arguments.
    */
   public static void main(String[] args) {
      // The constructor does all the work and ends the JVM through System.exit.
      new WASSR(args);
   }

   /**
    * Constructor for the utility without checking command line argument.
    *
    * @param images      the CEST series.
    * @param nSlices     the number of slices in the series.
    * @param freqOffsets an array of the CEST irradiation frequency offsets, in ppm.
    * @param contiguous  <code>true</code> if voxels are to be processed contiguously.
    * @param threshold   the value of the threshold, for voxel skipping.
    * @param mask        an optional mask or <code>null</code> if none.
    * @param maskFile    the input mask file for logging purposes.
    * @param searchRange the search range for B0 inhomogeneity, in ppm.
    * @param quality     the degree of smoothing to apply to the B0 estimates.
    * @param twoDMode    <code>true</code> if smoothing is to be applied in two dimensional space only.
    */
   WASSR(ReadableImage[] images,
               int nSlices,
               float[] freqOffsets,
               boolean contiguous,
               Double threshold,
               MaskBitSet mask,
               File maskFile,
               Float searchRange,
               Smoothness quality,
               boolean twoDMode) {
      // Verbose logging is always off for objects built with this constructor.
      super(images,
            nSlices,
            freqOffsets,
            contiguous,
            threshold,
            mask,
            maskFile,
            false);
      this.searchRange = searchRange;
      this.quality = quality;

      this.twoDMode = twoDMode;
   } // constructor

   /**
    * Primary constructor.
    *
    * @param args the command line arguments.
    */
   private WASSR(String[] args) {
      super(args, APP_NAME);

      // make sure application can run on this platform
      if (Platform.isCommandLine()) {
         this.parseArgs(args, options);

         WASSRWorker worker = null;
         try {
            // Every catch below exits, so worker is non-null when execute() is reached.
            worker = new WASSRWorker(this.images,
                                           this.nSlices,
                                           this.contiguous,
                                           this.freqOffsets,
                                           this.searchRange,
                                           this.quality,
                                           this.threshold,
                                           this.maskImage,
                                           this.maskRois,
                                           this.twoDMode,
                                           this.verbose);
         } catch (InvalidImageException e) {
            System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
         } catch (InvalidArgumentException e) {
            System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         } catch (ImageSaveException e) {
            System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.IMAGE_WRITE_ERROR.getStatus());
         }

         // run the analysis
         worker.execute();

         // wait around for the analysis to be done
         try {
            // get() blocks until the worker finishes. Its status becomes the exit status, and any
            // worker message is printed first.
            ExitStatus exitStatus = worker.get();
            if (worker.errorMessage != null)
               System.err.println(APP_NAME + ": ERROR: " + worker.errorMessage + ".");
            System.exit(exitStatus.getStatus());
         } catch (InterruptedException ie) {
            System.err.println(APP_NAME + ": interrupted.");
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
         } catch (CancellationException ce) {
            System.err.println(APP_NAME + ": cancelled.");
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
         } catch (ExecutionException ee) {
            System.err.println(APP_NAME + ": ERROR: execution error: " +
                                     ee.getMessage() + ".");
            ee.printStackTrace();
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
         }
      } else {  // code won't run as an executable JAR: launch GUI instead
         CestAnalysisFrame cestFrame = new CestAnalysisFrame();
         cestFrame.setVisible(true);
         cestFrame.selectTab(APP_NAME);
         // Polls every 100 ms. Interrupts are swallowed, so only the frame setting quitMe ends the
         // wait.
         while (!cestFrame.quitMe) {
            try {
               Thread.sleep(100);
            } catch (InterruptedException e) {
               // do nothing
            }
         }
      }
      // Only the GUI path reaches this line, because every command-line branch above has already
      // exited.
      System.exit(ExitStatus.NORMAL.getStatus());
   } // constructor from command line arguments

   /**
    * Process the command line arguments for this application.
    *
    * @param args    the command line arguments as presented to the <code>main()</code> constructor.
    * @param options the command line options for this application.
    */
   void parseArgs(String[] args, Options options) {
      // The common options are handled first. The same arguments are then parsed again for the
      // options specific to WASSR.
      super.parseArgs(args, options, APP_NAME);

      CommandLineParser parser = new GnuParser();
      try {
         CommandLine line = parser.parse(options, args);

         // get the search range
         if (line.hasOption(rangeOption.getOpt())) {
            // Without -r, searchRange keeps its existing value, which is null for a new object.
            // Here defaultSearchRange appears only in the help text.
            try {
               this.searchRange = Float.parseFloat(line.getOptionValue(rangeOption.getOpt()));
               // The sign is discarded, so a range of -2 is taken as 2.
               this.searchRange = Math.abs(this.searchRange);
            } catch (NumberFormatException nfe) {
               System.err.println(APP_NAME + ": ERROR: invalid B0 search range: " + nfe.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // QFAT quality
         if (line.hasOption(qfatOption.getOpt())) {
            try {
               // An unrecognised smoothness name ends the program with INVALID_ARGUMENT.
               this.quality = Smoothness.parse(line.getOptionValue(qfatOption.getOpt()));
            } catch (InvalidArgumentException e) {
               System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // get two-D mode
         if (line.hasOption(QFat.TWO_D_OPTION.getOpt())) {
            // The command line can only switch two-D mode on, never off.
            this.twoDMode = true;
         }

      } catch (UnrecognizedOptionException e) {
         System.err.println("unrecognised option :" + e.getMessage());
         printUsage(APP_NAME, options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      } catch (ParseException e) {
         System.err.println(e.getMessage());
         printUsage(APP_NAME, options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }

   } // parseArgs() method

   /**
    * Estimates the field shift from the spectrum itself and resamples the spectrum by that shift.
    * The s0 and b0 arguments are not used.
    */
   @Override
   public float[] computeAsymmetry(final float[] spectrum,
                                   final float s0,
                                   final float b0) throws NotFittedException {
      try {
         final float[] output = new float[spectrum.length];

         // A 1x1x1 estimator with no smoothing, mask or monitor treats the spectrum as one
         // isolated voxel.
         B0Estimator estimator = new B0Estimator(1, 1, 1, this.freqOffsets, this.searchRange, (Smoothness) null, (MaskBitSet) null, (MonitorWorker) null, false);

         /* B0Estimator takes an array of spectra indexed by frequency, then by voxel */
         float[][] spectra = new float[spectrum.length][1];
         // The estimator's layout is [frequency][voxel], so a single spectrum becomes one column
         // with one voxel.
         for (int i = 0; i < spectrum.length; i++)
            spectra[i][0] = spectrum[i];

         // One estimate is returned per voxel, and index 0 is the only voxel.
         final float f = estimator.estimateField(spectra, 1.0f, 1.0f, 1.0f)[0];

         // The spline through the measured points allows shifted offsets to fall between the
         // acquired samples.
         NaturalCubicSpline spline = NaturalCubicSpline.createFromFloats(this.freqOffsets, spectrum);

         for (int i = 0; i < output.length; i++) {
            // Sampling at offset + f moves the spectrum by f. With f = 0.2 ppm, the output at 1.0
            // ppm takes the curve's value at 1.2 ppm.
            output[i] = (float) spline.evaluate(this.freqOffsets[i] + f);
         }
         return output;

      } catch (CancelledException e) {
         // With no monitor attached, nothing here can request cancellation.
         return (float[]) null; // should never get here
      }
   } // public float[] computeAsymmetry(final float[] spectrum, final float s0, final float b0)


   /**
    * Returns a WASSR launcher panel.
    *
    * @param frame   the <code>CESTFrame</code> in which this <code>JPanel</code> will be used.
    * @param tabName the name of the tab using this panel.
    * @return the launcher panel.
    */
   static WASSRPanel newLauncherWindow(CestAnalysisFrame frame, String tabName) {
      return new WASSRPanel(frame, tabName);
   } // newLauncherWindow method

   @Override
   void printUsage(String appName, Options options) {
      CommonOptions.printUsage(appName,
                               options,
                               "image1 [image2 image3 ... imageN]");

   } // printUsage() method

} // WASSR class

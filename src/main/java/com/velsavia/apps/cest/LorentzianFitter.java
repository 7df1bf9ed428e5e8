package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.expression.Expression;
import com.velsavia.expression.NamedVariable;
import com.velsavia.image.ImageSaveException;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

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
 * Fits a series of Lorentzian line functions, as defined by a <code>LorentzianSpec</code>, to a series of Z-spectra.
 * <p>
 * This program is a command line front-end to the <code>CESTLorentzianWorker</code> class.
 */
public class LorentzianFitter extends CEST implements AsymmetryAnalysis {

   //////////////////////// Class variables ////////////////////////////

   /**
    * The name of this application.
    */
   static final String APP_NAME = "LorentzianFitter";

   //////////////////////// Option variables ////////////////////////////

   /**
    * The name of the Lorentzian specification file option.
    */
   private static final String specFileOptionName = "lorentzianSpecFile";

   /**
    * The name of the no line width fitting option.
    */
   private static final String noLineWidthFittingName = "noLineWidthFitting";

   /**
    * The default setting for the no line width fitting option.
    */
   private static final boolean defaultNoLineWidthFitting = false;

   /**
    * The command line option for specifying Lorentzian lines.
    */
   static final Option specOption;

   /**
    * The command line option for fixing  the line width.
    */
   static final Option fixedFwhmOption;

   /**
    * The command line options for this application.
    */
   private static final Options options;

   // static initializer block for the command line options: set up the options available to the user
   static {
      // OptionBuilder holds static state that the next create() consumes and resets. All calls for
      // one option must therefore stay together, ahead of that option's create().
      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies the file name for the Lorentzian line specification" +
                                          " to be fitted to the Z-spectrum." +
                                          " Compulsory option.");
      OptionBuilder.isRequired();
      OptionBuilder.withArgName("lorent-spec-file-name");
      OptionBuilder.withType("");
      OptionBuilder.withLongOpt("lorent");
      specOption = OptionBuilder.create("l");

      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Fixes the Lorentzian line FWHM to that in the Lorentzian line specification file.");
      OptionBuilder.withLongOpt("fixed-fwhm");
      fixedFwhmOption = OptionBuilder.create("ff");

      // set up the command line options
      options = new Options();
      // Common options come first, then the ones for this application. The S0 and B0 options are
      // the instances shared with Asymmetry.
      addOptions(options);
      options.addOption(specOption);
      options.addOption(fixedFwhmOption);
      options.addOption(Asymmetry.s0Option);
      options.addOption(Asymmetry.b0Option);
   }

   /////////////////////// Private variables ///////////////////////////

   /**
    * The Lorentzian line specification to be fitted.
    */
   @SuppressWarnings("FieldCanBeLocal")
   LorentzianSpec lorentzianSpec = null;

   /**
    * Flag set to fix the Lorentzian line FWHM to that in the specification.
    */
   @SuppressWarnings("FieldCanBeLocal")
   boolean fixedFwhm = false;

   /**
    * The image containing the S<sub>0</sub> values.
    */
   ReadableImage s0Image = null;

   /**
    * The image containing the B<sub>0</sub> field inhomogeneity map.
    */
   ReadableImage b0Image = null;

   //////////////////////// Constructor ///////////////////////////////////

   /**
    * Standard main class, required for an executable JAR file.
    *
    * @param args command line arguments.
    */
   public static void main(String[] args) {
      // The constructor does all the work and ends the JVM through System.exit, so the new object
      // is never used.
      new LorentzianFitter(args);
   }

   /**
    * Constructor for the utility without checking command line argument.
    *
    * @param images          the CEST series.
    * @param nSlices         the number of slices in the series.
    * @param freqOffsets     an array of the swept irradiation frequency offsets in ppm.
    * @param contiguous      <code>true</code> if voxels are to be processed contiguously.
    * @param threshold       the value of the threshold, for voxel skipping.
    * @param mask            an optional mask or <code>null</code> if none.
    * @param verbose         verbose logging.
    * @param maskFile        the input mask file for logging purposes.
    * @param lorentzianSpec  the specification for the Lorentzian lines.
    * @param s0Image         the image giving the S<sub>0</sub> values to use.
    * @param b0Image         the B<sub>0</sub> map to use.
    */
   LorentzianFitter(final ReadableImage[] images,
                    final int nSlices,
                    final float[] freqOffsets,
                    final boolean contiguous,
                    final Double threshold,
                    final MaskBitSet mask,
                    final File maskFile,
                    final LorentzianSpec lorentzianSpec,
                    final ReadableImage s0Image,
                    final ReadableImage b0Image,
                    final boolean verbose) {
      // No argument parsing is done here; the fields are taken directly from the caller.
      super(images, nSlices, freqOffsets, contiguous, threshold, mask, maskFile, verbose);
      this.lorentzianSpec = lorentzianSpec;
      this.s0Image = s0Image;
      this.b0Image = b0Image;
   } // constructor

   /**
    * Constructor.
    *
    * @param args the command line arguments.
    */
   private LorentzianFitter(String[] args) {
      super(args, APP_NAME);

      if (Platform.isCommandLine()) {
         this.parseArgs(args, options);

         CESTLorentzianWorker worker = null;
         try {
            // Every catch below exits, so worker is non-null when execute() is reached.
            worker = new CESTLorentzianWorker(this.images,
                                                 this.nSlices,
                                                 this.contiguous,
                                                 this.freqOffsets,
                                                 this.lorentzianSpec,
                                                 this.s0Image,
                                                 this.b0Image,
                                                 this.threshold,
                                                 this.maskImage,
                                                 this.maskRois,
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

         try {
            // get() blocks until the worker finishes. Its status becomes the process exit status,
            // and any worker message is printed first.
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
   } // main constructor

   /**
    * Process the command line arguments for this application.
    *
    * @param args    the command line arguments as presented to the <code>main()</code> constructor.
    * @param options the command line options for this application.
    */
   void parseArgs(String[] args, Options options) {
      // The common options are handled first. The same arguments are then parsed again here for
      // the options specific to this application.
      super.parseArgs(args, options, APP_NAME);

      CommandLineParser parser = new GnuParser();
      try {
         CommandLine line = parser.parse(options, args);

         // fixedFwhm must be set before the specification is read, because fromPath takes the
         // flag. Reading the file first would load it with the flag still false.
         if (line.hasOption(fixedFwhmOption.getOpt())) {
            fixedFwhm = true;
         }

         // get Lorentzian spec
         if (line.hasOption(specOption.getOpt())) {
            try {
               this.lorentzianSpec = LorentzianSpec.fromPath(line.getOptionValue(specOption.getOpt()), this.fixedFwhm);
            } catch (IOException | ParseException e) {
               System.err.println(APP_NAME + ": ERROR: could not read Lorentzian specification: " + e.getMessage());
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // get S0 image
         if (line.hasOption(Asymmetry.s0Option.getOpt())) {
            try {
               this.s0Image = ImageUtils.getReadableImage(line.getOptionValue(Asymmetry.s0Option.getOpt()));
            } catch (InvalidImageException e) {
               System.err.println(APP_NAME + ": ERROR: S0 image: " + e.getMessage() + ".");
               System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
            }
         } else {
            // S0 and B0 are enforced here rather than by the parser. A missing one ends the
            // program with INVALID_ARGUMENT.
            System.err.println(APP_NAME + ": ERROR: S0 map image must be specified.");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         // get B0 image
         if (line.hasOption(Asymmetry.b0Option.getOpt())) {
            try {
               this.b0Image = ImageUtils.getReadableImage(line.getOptionValue(Asymmetry.b0Option.getOpt()));
            } catch (InvalidImageException e) {
               System.err.println(APP_NAME + ": ERROR: B0 map image: " + e.getMessage() + ".");
               System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
            }
         } else {
            System.err.println(APP_NAME + ": ERROR: B0 map image must be specified.");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }
      } catch (UnrecognizedOptionException e) {
         System.err.println("unrecognised option :" + e.getMessage());
         printUsage(APP_NAME, options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      } catch (org.apache.commons.cli.ParseException e) {
         System.err.println(e.getMessage());
         printUsage(APP_NAME, options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }

   } // parseArgs() method

   /**
    * Fits one spectrum with a one-voxel fitter and returns the fitted curve at every offset, not
    * the measured data. Only a fit parameter named "f" is driven; if the fit has no such
    * parameter, the output stays all zeros.
    */
   @Override
   public float[] computeAsymmetry(final float[] spectrum,
                                   final float s0,
                                   final float b0)
      {
         try {
            final float[] output = new float[spectrum.length];

            // Dimensions of 1 and no images, mask or monitor make this a standalone single-voxel
            // fit that reports no progress.
            CestFitter fitter = new CestFitter(1,
                                               1,
                                               1,
                                               this.freqOffsets,
                                               this.lorentzianSpec,
                                               (ReadableImage) null,
                                               (ReadableImage) null,
                                               (BitSet) null,
                                               (MonitorWorker) null,
                                               false);
            final FitResult fitResult = fitter.fitSpectrum(spectrum, s0, b0);

            final Expression expression = fitResult.fit;
            for (NamedVariable var : fitResult.parameters) {
               if (var.getName().equals("f")) {
                  for (int i = 0; i < this.freqOffsets.length; i++) {
                     // The offset is shifted by b0 before evaluation. For example, an offset of
                     // 3.5 ppm with b0 = 0.2 gives f = 3.3.
                     var.setValue(this.freqOffsets[i] - b0);
                     // The fitted value is multiplied by s0 before it is stored.
                     output[i] = (float) expression.evaluate() * s0;
                  }
               }
            }
            return output;

         } catch (CancelledException e) {
            // With no monitor attached, nothing here can request cancellation.
            return (float[]) null; // should never get here
         } catch (InvalidArgumentException | InvalidImageException e) {
            // The inputs come from this object's own state, so a failure here is raised as an
            // unchecked InternalError. Callers then have no checked exception to handle.
            throw new InternalError(e.getMessage(), e);
         }
      } // public float[] computeAsymmetry(final float[] spectrum, final float s0, final float b0)


   /**
    * Returns a Lorentzian launcher panel.
    *
    * @param frame   the <code>CESTFrame</code> in which this <code>JPanel</code> will be used.
    * @param tabName the name of the tab using this panel.
    * @return the launcher panel.
    */
   static LorentzianPanel newLauncherWindow(CestAnalysisFrame frame, String tabName) {
      return new LorentzianPanel(frame, tabName);
   } // newLauncherWindow method

   @Override
   void printUsage(String appName, Options options) {
      CommonOptions.printUsage(appName,
                               options,
                               "image1 [image2 image3 ... imageN]");

   } // printUsage() method

} // LorentzianFitter class

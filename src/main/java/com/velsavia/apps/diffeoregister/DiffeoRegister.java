package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.ImageRegistrationFrame;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.license.License;
import com.velsavia.math.DownhillSimplex;
import com.velsavia.math.FourierTransform;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * The main class for the non-linear image registration application. 
 * <p>
 * The call:
 * <pre>
 *    DiffeoRegister image1 image2 image3 ...
 * </pre>
 * registers <code>image2</code>, <code>image3</code>, etc, to <code>image1</code>, using
 * deforming vector fields. The default behaviour is to:
 * <ul>
 * <li> rescale the intensities of the moving image(s) to match those of the fixed image; </li>
 * <li> estimate an initial affine transform before performing the non-linear registration. </li>
 * </ul>
 *
 * <p>
 * This is what some of the options mean:
 * </p>
 * <dl>
 *  <dt><code>-nr</code></dt>
 *  <dd>
 *  Do not rescale the intensities of the moving image(s) to match those of the fixed image.
 *  </dd>
 * &nbsp;
 *  <dt><code>-na</code></dt>
 *  <dd>
 *  Do not estimate an initial affine transform before performing non-linear registration.
 *  </dd>
 * &nbsp;
 *  <dt><code>-a <i>txrtp</i></code></dt>
 *  <dd>
 *  Apply the affine transform <i>txrtp</i> calculated using the Register tool,
 *  rather than performing an initial affine registration.
 *  </dd>
 * &nbsp;
 *  <dt><code>-C <i>func</i></code></dt>
 *  <dd>
 *  Registers using the specified cost function <i>func</i>.
 *  </dd>
 * &nbsp;
 *  <dt><code>-n <i>numSteps</i></code></dt>
 *  <dd>
 *  Set the number of integration time steps to be <i>numSteps</i>.
 *  Default: 16; min=2, max=64
 *  </dd>
 * &nbsp;
 *  <dt><code>-b</code></dt>
 *  <dd>
 *  Turns on bias field correction.
 *  </dd>
 * &nbsp;
 *  <dt><code>-X <i>n</i></code></dt>
 *  <dd>
 *  Set the maximum number of samples for any image dimension.
 *  Images with a number of samples greater than this will be downsampled before registration.
 *  Default: 256; min=32, max=256.
 *  Must be a power of 2.
 *  </dd>
 * &nbsp;
 *  <dt><code>-f <i>numFrames</i></code></dt>
 *  <dd>
 *  Output a movie, with <i>numFrames</i> movie frames, that shows the transition between the
 *  moving image(s) and the fixed image.
 *  </dd>
 * &nbsp;
 *  <dt><code>-me <i>param</i></code></dt>
 *  <dd>
 *  Set the membrane energy regularisation parameter. Default: 0.5, min=0, max=10.
 *  </dd>
 * &nbsp;
 *  <dt><code>-be <i>param</i></code></dt>
 *  <dd>
 *  Set the bending energy regularisation parameter. Default: 0.5, min=0, max=10.
 *  </dd>
 * &nbsp;
 *  <dt><code>-le <i>param</i></code></dt>
 *  <dd>
 *  Set the linear elasticity regularisation parameter. Default: 0.5, min=0, max=10.
 *  </dd>
 * &nbsp;
 *  <dt><code>-div <i>param</i></code></dt>
 *  <dd>
 *  Set the divergence regularisation parameter. Default: 0.5, min=0, max=10.
 *  </dd>
 * &nbsp;
 *  <dt><code>-intra</code></dt>
 *  <dd>
 *  Specifies that this is intra-subject registration, rather than inter-subject.
 *  </dd>
 * &nbsp;
 *  <dt><code>-w</code></dt>
 *  <dd>
 *  Writes deforming vector fields to an image on disk, with file name suffix _V. 
 *  </dd>
 * &nbsp;
 *  <dt><code>-r <i>image</i></code></dt>
 *  <dd>
 *  Reads deforming vector fields from <i>image</i> and applies them to the moving image.
 *  </dd>
 * &nbsp;
 *  <dt><code>-ri <i>image</i></code></dt>
 *  <dd>
 *  Reads deforming vector fields from <i>image</i> and applies their inverse to the moving image.
 *  </dd>
 * &nbsp;
 *  <dt><code>-det</code></dt>
 *  <dd>
 *  Writes an image of the Jacobian determinant to disk, with file name suffix <code>_Det</code>.
 *  </dd>
 * </dl>
 */
public class DiffeoRegister
{
   /** The program name. */
   public static final String PROGRAM_NAME = "DiffeoRegister";

   /** Product name for licensing purposes. */
   private static final String PRODUCT_NAME = "JimTools";

   /** The fractional tolerance option. */
   private static final Option TOLERANCE_OPTION = (Option)DownhillSimplex.TOLERANCE_OPTION.clone();

   /** The interpolation type option. */
   private static final Option INTERPOLATION_OPTION = (Option)com.velsavia.apps.register.Register.interpolationOption.clone();

   /** Do not rescale the moving image's intensity. */
   private static final Option NO_RESCALE_OPTION;

   /** Do not perform an initial affine registration. */
   private static final Option NO_AFFINE_OPTION;

   /** The affine cost function option. */
   protected static final Option AFFINE_COST_OPTION;

   /** The affine transform option. */
   protected static final Option AFFINE_TRANSFORM_OPTION;

   /** The number of integration time steps option. */
   private static final Option TIME_STEPS_OPTION;

   /** Bias field correct option. */
   private static final Option BIAS_CORRECT_OPTION;

   /** Cost function option. */
   protected static final Option COST_OPTION;

   /** Maximum number of iterations option. */
   private static final Option MAX_ITER_OPTION;

   /** The mask image option. */
   private static final Option MASK_IMAGE_OPTION;

   /** Mask ROIs option. */
   private static final Option MASK_ROIS_OPTION;

   /** Threshold mask option. */
   private static final Option THRESHOLD_OPTION;

   /** Smoothing option. */
   private static final Option NO_SMOOTHING_OPTION;

   /** Maximum samples option. */
   private static final Option MAX_SAMPLES_OPTION;

   /** Membrane energy regularisation parameter option. */
   private static final Option MEMBRANE_ENERGY_OPTION;

   /** Bending energy regularisation parameter option. */
   private static final Option BENDING_ENERGY_OPTION;

   /** Linear elasticity regularisation parameter option. */
   private static final Option LINEAR_ELASTICITY_OPTION;

   /** Divergence regularisation parameter option. */
   private static final Option DIVERGENCE_OPTION;

   /** Intra-subject registration option. */
   private static final Option INTRA_SUBJECT_OPTION;

   /** Determinant option. */
   private static final Option DETERMINANT_OPTION;

   /** Write deforming vector fields option. */
   private static final Option WRITE_OPTION;

   /** Read deforming vector fields option. */
   private static final Option READ_OPTION;

   /** Invert deforming vector fields option. */
   private static final Option READ_INVERT_OPTION;

   /** Movie option. */
   private static final Option MOVIE_FRAMES_OPTION;

   /**
    * OptionBuilder keeps its settings in static fields until create() is called, which builds the
    * Option and resets them. Each run of calls must end in create() before the next option's calls
    * start, and no other thread may use OptionBuilder while this block runs.
    */
   static
   {
      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Do not rescale the intensities of the moving image(s) to match those of the fixed image.");
      OptionBuilder.withLongOpt("no-rescale");
      NO_RESCALE_OPTION = OptionBuilder.create("nr");

      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Do not estimate an initial affine transform before performing non-linear registration.");
      OptionBuilder.withLongOpt("no-affine");
      NO_AFFINE_OPTION = OptionBuilder.create("na");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Performs the affine pre-registration using the specified cost function <func>" +
                                    " (default: " + DiffeoRegisterWorker.defaultCostFunction.toString() + "). " +
                                    "<func> must be one of: " + com.velsavia.apps.register.CostFunction.describeAll() + '.');
      OptionBuilder.withLongOpt("cost");
      OptionBuilder.withArgName("func");
      // The type given to withType is not used for conversion here. Every value is fetched as a
      // string with getOptionValue and parsed by hand in parseOptions.
      OptionBuilder.withType("");
      AFFINE_COST_OPTION = OptionBuilder.create("C");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Apply the affine transform <txrtp> calculated using the Register tool, " +
                                    "rather than performing an initial affine registration.");
      OptionBuilder.withLongOpt("affine");
      OptionBuilder.withArgName("txrtp");
      OptionBuilder.withType(0);
      AFFINE_TRANSFORM_OPTION = OptionBuilder.create("a");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Set the number of integration time steps. Default: 16; min=2, max=64.");
      OptionBuilder.withLongOpt("n-time-steps");
      OptionBuilder.withArgName("n");
      OptionBuilder.withType(0);
      TIME_STEPS_OPTION = OptionBuilder.create("n");

      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Turns on bias field correction.");
      OptionBuilder.withLongOpt("bias-correct");
      BIAS_CORRECT_OPTION = OptionBuilder.create("b");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Registers using the specified cost function <func>" +
                                    " (default: " + com.velsavia.apps.diffeoregister.CostFunction.DEFAULT.toString() + "). " +
                                    "<func> must be one of: " + com.velsavia.apps.diffeoregister.CostFunction.describeOptions() + '.');
      OptionBuilder.withLongOpt("cost");
      OptionBuilder.withArgName("func");
      OptionBuilder.withType("");
      COST_OPTION = OptionBuilder.create("C");

      // Shared options are cloned so that the descriptions set in the next static block change
      // only this program's copies, not the CommonOptions originals.
      MAX_ITER_OPTION = (Option)CommonOptions.MAX_ITER.clone();

      MASK_IMAGE_OPTION = (Option)CommonOptions.MASK_IMAGE.clone();

      MASK_ROIS_OPTION = (Option)CommonOptions.MASK_ROIS.clone();

      THRESHOLD_OPTION = (Option)CommonOptions.THRESHOLD.clone();

      NO_SMOOTHING_OPTION = (Option)com.velsavia.apps.register.Register.singleResolutionOption.clone();

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Set the maximum number of samples for any image dimension. Images with a " +
                                    "number of samples greater than this will be downsampled before registration. " +
                                    "Default: 256; min=32, max=256. " +
                                    "Must be a power of 2.");
      OptionBuilder.withLongOpt("max-samples");
      OptionBuilder.withArgName("n");
      OptionBuilder.withType(0);
      MAX_SAMPLES_OPTION = OptionBuilder.create("X");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Set the membrane energy regularisation parameter. " +
                                    "Default: 0.5");
      OptionBuilder.withLongOpt("membrane-energy");
      OptionBuilder.withArgName("energy-param");
      OptionBuilder.withType(0D);
      MEMBRANE_ENERGY_OPTION = OptionBuilder.create("me");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Set the bending energy regularisation parameter. " +
                                    "Default: 0.5");
      OptionBuilder.withLongOpt("bending-energy");
      OptionBuilder.withArgName("energy-param");
      OptionBuilder.withType(0D);
      BENDING_ENERGY_OPTION = OptionBuilder.create("be");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Set the linear elasticity regularisation parameter. " +
                                    "Default: 0.5");
      OptionBuilder.withLongOpt("linear-elasticity");
      OptionBuilder.withArgName("elasticity-param");
      OptionBuilder.withType(0D);
      LINEAR_ELASTICITY_OPTION = OptionBuilder.create("le");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Set the divergence regularisation parameter. " +
                                    "Default: 0.5");
      OptionBuilder.withLongOpt("divergence");
      OptionBuilder.withArgName("divergence-param");
      OptionBuilder.withType(0D);
      DIVERGENCE_OPTION = OptionBuilder.create("div");

      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Specifies that this is intra-subject registration, rather than inter-subject.");
      OptionBuilder.withLongOpt("intra-subject");
      INTRA_SUBJECT_OPTION = OptionBuilder.create("intra");

      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Specifies that an image of the Jacobian determinant is to be written to disk, with file name suffix _Det.");
      OptionBuilder.withLongOpt("determinant");
      DETERMINANT_OPTION = OptionBuilder.create("det");

      OptionBuilder.hasArg(false);
      OptionBuilder.withDescription("Specifies that deforming vector fields " +
                                    " are to be written to an image on disk, with file name suffix _V.");
      OptionBuilder.withLongOpt("write");
      WRITE_OPTION = OptionBuilder.create("w");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies that deforming vector fields are to be read from an image on disk, and applied to the moving image.");
      OptionBuilder.withLongOpt("read");
      OptionBuilder.withArgName("image");
      OptionBuilder.withType("");
      READ_OPTION = OptionBuilder.create("r");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Specifies that deforming vector fields are to be read from an image on disk, and their inverse applied to the moving image.");
      OptionBuilder.withLongOpt("read-invert");
      OptionBuilder.withArgName("image");
      OptionBuilder.withType("");
      READ_INVERT_OPTION = OptionBuilder.create("ri");

      OptionBuilder.hasArg(true);
      OptionBuilder.withDescription("Set the number of movie frames in the output image that shows the transition betweeen the" +
                                    " moving image(s) and the fixed image. By default, a movie will not be created.");
      OptionBuilder.withLongOpt("movie-frames");
      OptionBuilder.withArgName("n");
      OptionBuilder.withType(0);
      MOVIE_FRAMES_OPTION = OptionBuilder.create("f");
   } // static

   /** The app's command line options. */
   private static final Options OPTIONS = new Options();

   /**
    * Static initialisers run in textual order, so this block relies on every option above having
    * been built and on OPTIONS being declared before it.
    */
   static
   {
      // HELP, VERSION and VERBOSE are added without cloning because their descriptions are left
      // unchanged.
      OPTIONS.addOption(CommonOptions.HELP);
      OPTIONS.addOption(CommonOptions.VERSION);
      OPTIONS.addOption(CommonOptions.VERBOSE);

      THRESHOLD_OPTION.setDescription("Mask the fixed image using an intensity threshold.");
      OPTIONS.addOption(THRESHOLD_OPTION);

      MASK_IMAGE_OPTION.setDescription("Mask the fixed image using an image mask.");
      OPTIONS.addOption(MASK_IMAGE_OPTION);

      MASK_ROIS_OPTION.setDescription("Mask the fixed image using an ROI mask.");
      OPTIONS.addOption(MASK_ROIS_OPTION);

      OPTIONS.addOption(NO_RESCALE_OPTION);

      OPTIONS.addOption(INTERPOLATION_OPTION);

      // The default quoted here must match the initial value of the tolerance field, 0.001.
      TOLERANCE_OPTION.setDescription("Set the fractional tolerance for convergence (default: 0.001).");
      OPTIONS.addOption(TOLERANCE_OPTION);

      OPTIONS.addOption(NO_AFFINE_OPTION);

      OPTIONS.addOption(AFFINE_TRANSFORM_OPTION);

      OPTIONS.addOption(TIME_STEPS_OPTION);

      // The default quoted here must match the initial value of maxIterations, 100.
      MAX_ITER_OPTION.setDescription("Set the maximum number of iterations at each resolution (default: 100).");
      OPTIONS.addOption(MAX_ITER_OPTION);

      OPTIONS.addOption(BIAS_CORRECT_OPTION);

      OPTIONS.addOption(COST_OPTION);

      OPTIONS.addOption(NO_SMOOTHING_OPTION);

      OPTIONS.addOption(MAX_SAMPLES_OPTION);

      OPTIONS.addOption(MEMBRANE_ENERGY_OPTION);

      OPTIONS.addOption(BENDING_ENERGY_OPTION);

      OPTIONS.addOption(LINEAR_ELASTICITY_OPTION);

      OPTIONS.addOption(INTRA_SUBJECT_OPTION);

      // The halfway option from Register is added as it stands, not cloned. When present it sets
      // saveHalfWayImages.
      OPTIONS.addOption(com.velsavia.apps.register.Register.halfWayOption);

      OPTIONS.addOption(DETERMINANT_OPTION);

      OPTIONS.addOption(WRITE_OPTION);

      OPTIONS.addOption(READ_OPTION);

      OPTIONS.addOption(READ_INVERT_OPTION);

      // Putting both read options in one group makes the parser reject a command line that gives
      // both. The resulting exception is a ParseException and is handled at the end of
      // parseOptions.
      OptionGroup group = new OptionGroup();
      group.addOption(READ_OPTION);
      group.addOption(READ_INVERT_OPTION);
      OPTIONS.addOptionGroup(group);

      OPTIONS.addOption(MOVIE_FRAMES_OPTION);

      OPTIONS.addOption(DIVERGENCE_OPTION);
   }

   /** Whether to rescale the intensities of the moving image, so that it matches those of the fixed image. */
   private boolean rescaleIntensities = true;

   /** Whether to perform multi-resolution registration. */
   private boolean smoothing = true;

   /** The maximum number of samples to use for any dimension. */
   private int maxSamples = 256;

   /** The manual image threshold. */
   private Double threshold = null;

   /** The fractional tolerance. */
   private Float tolerance = 0.001f;

   /** The interpolation type. */
   private InterpolationType interpolationType = com.velsavia.apps.diffeoregister.DiffeoRegisterWorker.defaultInterpolationType;

   /** Whether the deforming vector fields are to be written to disk. */
   private boolean writeVectorFields = false;

   /** The vector fields image to read. */
   private ReadableImage vectorFieldsImage = null;

   /** Whether the deforming vector fields are to be inverted when read. */
   private boolean invertVectorFields = false;

   /** The cost function to use. */
   protected com.velsavia.apps.diffeoregister.CostFunction costFunction = com.velsavia.apps.diffeoregister.CostFunction.DEFAULT;

   /** Whether to use an affine transform. */
   private boolean useAffine = true;

   /** The affine cost function. */
   private com.velsavia.apps.register.CostFunction affineCostFunction;

   /** The affine transform to apply. */
   private AffineTransform3D affineTransform = null; // if not null, the affine transform to apply

   /** The fixed image. */
   private ReadableImage fixedImage;

   /** The moving image(s). */
   private ReadableImage[] movingImages;

   /** The image mask. */
   private com.velsavia.apps.mask.MaskBitSet mask = null;

   /** The region of interest file. */
   private File roiFile = null;

   /** The number of integration time steps. */
   private int timeSteps = 16;

   /** The membrane energy regularisation parameter. */
   private double membraneParam = 0.5;

   /** The bending energy regularisation parameter. */
   private double bendingParam = 0.5;

   /** The linear elasticity regularisation parameter. */
   private double elasticityParam = 0.5;

   /** The divergence regularisation parameter. */
   private double divergenceParam = 0.5;

   /** Intra-subject registration. */
   private boolean intraSubject = false;

   /** The number of movie frames. */
   private Integer movieFrames = null;

   /** Whether to write a registered image in halfway space. */
   private boolean saveHalfWayImages = false;

   /** Whether to write an image of the Jacobian determinant to disk. */
   private boolean writeDeterminant = false;

   /** The maximum number of iterations. */
   private int maxIterations = 100;

   /** Whether to bias field correct. */
   private boolean biasCorrect = false;

   /**
    * Verbose mode?
    */
   private boolean verbose = false;

   /**
    * The main program.
    *
    * @param args command line arguments; run with the help option for help on them.
    */
   public static void main(String[] args)
   {
      // The constructor ends every path with System.exit, so this call does not return.
      new DiffeoRegister(args);
   }


   /**
    * Private constructor for the Main class.
    *
    * @param args command line arguments.
    */
   private DiffeoRegister(String[] args)
   {
      Platform.initialise();

      // The licence is checked before any option is parsed or any window is shown. Without one the
      // process exits with NO_LICENSE and nothing else runs.
      License license = License.getLicense(PRODUCT_NAME, Build.getMajorVersion());
      if (license == null)
         System.exit(ExitStatus.NO_LICENSE.getStatus());
      Platform.registerProgram(PROGRAM_NAME, license);

      // This runs on both the command-line and GUI paths, before OPTIONS is first used for
      // parsing.
      CommonOptions.checkForDuplicateOptions(OPTIONS);

      if (Platform.isCommandLine())
      {
         // parseOptions exits the process on any invalid option or unreadable image. Once it
         // returns, the fields passed to the worker hold checked values and fixedImage and
         // movingImages are set.
         this.parseOptions(args, OPTIONS);

         DiffeoRegisterWorker worker = null;

         try
         {
            // No frame and no monitor are passed, since on the command line there is no window to
            // report progress to.
            worker = new DiffeoRegisterWorker(
               this.fixedImage, this.movingImages,
               this.useAffine, this.affineCostFunction, this.affineTransform,
               this.rescaleIntensities, this.mask, this.roiFile, this.smoothing, this.maxSamples, this.threshold,
               this.timeSteps, this.membraneParam, this.bendingParam, this.elasticityParam, this.divergenceParam,
               this.tolerance,
               this.interpolationType, this.writeVectorFields, this.vectorFieldsImage, this.invertVectorFields,
               true, (ImageOrganiserFrame)null, (MonitorWorker)null,
               this.intraSubject, this.movieFrames, this.saveHalfWayImages, this.writeDeterminant, this.biasCorrect,
               this.costFunction,
               this.maxIterations,
               true, this.verbose);
         }
         catch (InvalidArgumentException e)
         {
            // Exiting here means worker is never null when execute() is reached below.
            System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + '.');
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }
         catch (InvalidImageException e)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + '.');
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }

         worker.execute();

         try
         {
            // get() blocks the main thread until the worker finishes. The ExitStatus it returns
            // becomes the process exit code, and any error message the worker recorded is printed
            // first.
            final ExitStatus status = worker.get(); // block while we hang around
            if (worker.errorMessage != null)
               System.err.println(PROGRAM_NAME + ": ERROR: " + worker.errorMessage + '.');
            System.exit(status.getStatus());
         }
         catch (InterruptedException | CancellationException e)
         {
            // registration was cancelled
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
         }
         catch (ExecutionException e)
         {
            // ExecutionException wraps an exception thrown inside the worker. The stack trace is
            // printed because this path is reported as an internal error, not as bad input.
            System.err.println(PROGRAM_NAME + ": ERROR: " + e.getMessage() + '.');
            e.printStackTrace();
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
         }
      }
      else
      {
         // The preferred directory replaces user.dir only if it exists and is a directory.
         // Otherwise the launch directory stays in effect.
         File preferredStartupDirectory = Util.getPreferredStartupDirectory();
         if (preferredStartupDirectory != null)
         {
            if (preferredStartupDirectory.exists() &&
                preferredStartupDirectory.isDirectory())
               System.setProperty("user.dir", preferredStartupDirectory.getPath());
         }
         ImageRegistrationFrame frame = new ImageRegistrationFrame();
         frame.showDiffeoTab();
         frame.setVisible(true);

         // The main thread polls the frame's quitMe flag every 100 ms and falls through to the
         // normal exit only once it is set. An interrupt is ignored and the loop carries on.
         while (!frame.quitMe)
         {
            try
            {
               Thread.sleep(100);
            } catch (InterruptedException ignored)
            {
            }
         }
      }
      // Only the GUI branch reaches this line, because every command-line path has already called
      // System.exit.
      System.exit(ExitStatus.NORMAL.getStatus());
   }


   /**
    * Parses the command line options, setting the corresponding class variables.
    *
    * @param args    command line arguments.
    * @param options the list of options that can appear on the command line.
    */
   void parseOptions(String[] args, Options options)
   {
      // GnuParser takes a token such as -nr or -intra as one option name, and the multi-letter
      // short names here rely on that.
      CommandLineParser parser = new GnuParser();

      try
      {
         CommandLine line = parser.parse(options, args);

         // Help and version are handled first and exit at once, before any mask, transform or
         // image named on the command line is opened.
         if (line.hasOption(CommonOptions.HELP.getOpt()))
         {
            this.printUsage(options);
            System.exit(ExitStatus.HELP_REQUESTED.getStatus());
         }

         if (line.hasOption(CommonOptions.VERSION.getOpt()))
         {
            Build.printVersion();
            System.exit(ExitStatus.NORMAL.getStatus());
         }

         if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            this.verbose = true;

         if (line.hasOption(MASK_IMAGE_OPTION.getOpt()))
         {
            String maskFilename = line.getOptionValue(MASK_IMAGE_OPTION.getOpt());
            try
            {
               // The mask image is opened while options are parsed. A bad mask stops the run with
               // IMAGE_OPEN_ERROR before the fixed and moving images are read.
               this.mask = new com.velsavia.apps.mask.MaskBitSet(ImageUtils.getReadableImage(maskFilename));
            }
            catch (InvalidImageException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: could not open mask image: " + e.getMessage());
               System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
            }
         }

         if (line.hasOption(MASK_ROIS_OPTION.getOpt()))
         {
            String roiFileName = line.getOptionValue(MASK_ROIS_OPTION.getOpt());
            // Only the path is stored here; the file is not opened or checked.
            this.roiFile = new File(roiFileName);
         }

         if (line.hasOption(THRESHOLD_OPTION.getOpt()))
         {
            try
            {
               // No range check is applied to the threshold; any value Double.valueOf accepts is
               // kept.
               this.threshold = Double.valueOf(line.getOptionValue(THRESHOLD_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad threshold: " + line.getOptionValue(THRESHOLD_OPTION.getOpt()));
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(NO_RESCALE_OPTION.getOpt()))
            this.rescaleIntensities = false;

         if (line.hasOption(INTERPOLATION_OPTION.getOpt()))
         {
            boolean found = false;
            String interpStr = line.getOptionValue(INTERPOLATION_OPTION.getOpt());
            // Matching is case-insensitive against each type's short string, and the loop does not
            // stop at a match, so if two types shared a short string the later one would win. Only
            // implemented interpolation types can be chosen.
            for (InterpolationType interpolationType : VolumeInterpolator.getImplementedInterpolationTypes())
               if (interpStr.equalsIgnoreCase(interpolationType.toShortString()))
               {
                  this.interpolationType = interpolationType;
                  found = true;
               }
            if (!found)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: interpolation type must be one of:");
               System.err.print(PROGRAM_NAME + ": " + com.velsavia.apps.register.Register.describeInterpolationTypes() + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(TOLERANCE_OPTION.getOpt()))
         {
            try
            {
               // The accepted range is greater than zero and at most 0.1. For example, 0.001 and
               // 0.1 pass, while 0 and 0.2 exit with INVALID_ARGUMENT.
               this.tolerance = Float.valueOf(line.getOptionValue(TOLERANCE_OPTION.getOpt()));
               if (this.tolerance > 0.1f)
               {
                  System.err.println(PROGRAM_NAME + ": ERROR: a tolerance of > 0.1 is not allowed.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
               if (this.tolerance <= 0.0f)
               {
                  System.err.println(PROGRAM_NAME + ": ERROR: the fractional tolerance must be greater than zero.");
                  System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
               }
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad fractional tolerance value: " + line.getOptionValue(TOLERANCE_OPTION.getOpt()) + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // This only turns off affine estimation. A transform read with the affine option below is
         // stored whatever this flag says.
         if (line.hasOption(NO_AFFINE_OPTION.getOpt()))
            this.useAffine = false;

         if (line.hasOption(AFFINE_COST_OPTION.getOpt()))
         {
            boolean found = false;
            String costFuncOption = line.getOptionValue(AFFINE_COST_OPTION.getOpt());
            for (com.velsavia.apps.register.CostFunction func : com.velsavia.apps.register.CostFunction.values())
               if (costFuncOption.equalsIgnoreCase(func.getKey()))
               {
                  this.affineCostFunction = func;
                  found = true;
               }
            if (!found)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: affine cost function must be one of:");
               System.err.println(PROGRAM_NAME + ": " + com.velsavia.apps.register.CostFunction.describeAll() + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(AFFINE_TRANSFORM_OPTION.getOpt()))
         {
            String affineTxFile = line.getOptionValue(AFFINE_TRANSFORM_OPTION.getOpt());
            // try-with-resources closes the stream whether or not the transform parses. Parse
            // failures and I/O failures both exit with INVALID_ARGUMENT.
            try (FileInputStream inputStream = new FileInputStream(line.getOptionValue(AFFINE_TRANSFORM_OPTION.getOpt())))
            {
               // attempt to read the transform
               AffineTransform3DParser transformParser = new AffineTransform3DParser(inputStream);
               this.affineTransform = transformParser.getAffineTransform();
            }
            catch (ParseException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: could not read transform: " + e.getMessage() + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (IOException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: could not read transform: " + e.getMessage());
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(TIME_STEPS_OPTION.getOpt()))
         {
            try
            {
               this.timeSteps = Integer.valueOf(line.getOptionValue(TIME_STEPS_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad number of time steps: " + line.getOptionValue(TIME_STEPS_OPTION.getOpt()) + " (must be integer).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            // The range checks run only after a successful parse, since a non-integer has already
            // exited. Accepted values are 2 to 64 inclusive.
            if (this.timeSteps < 2)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: number of time steps is below minimum allowed (2).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            if (this.timeSteps > 64)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: number of time steps is above maximum allowed (64).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(MAX_ITER_OPTION.getOpt()))
         {
            try
            {
               // No range check is applied to the iteration count here.
               this.maxIterations = Integer.valueOf(line.getOptionValue(MAX_ITER_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad maximum number of iterations: " + line.getOptionValue(MAX_ITER_OPTION.getOpt()) + " (must be integer).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(BIAS_CORRECT_OPTION.getOpt()))
            this.biasCorrect = true;

         if (line.hasOption(COST_OPTION.getOpt()))
         {
            boolean found = false;
            String costFuncOption = line.getOptionValue(COST_OPTION.getOpt());
            // The same matching rule as for interpolation applies: the key is compared
            // case-insensitively, the last match wins, and an unknown name exits with
            // INVALID_ARGUMENT.
            for (com.velsavia.apps.diffeoregister.CostFunction func : com.velsavia.apps.diffeoregister.CostFunction.values())
               if (costFuncOption.equalsIgnoreCase(func.getKey()))
               {
                  this.costFunction = func;
                  found = true;
               }
            if (!found)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: cost function must be one of:");
               System.err.println(PROGRAM_NAME + ": " + com.velsavia.apps.diffeoregister.CostFunction.describeOptions() + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         // The cloned single-resolution option from Register switches off multi-resolution
         // smoothing.
         if (line.hasOption(NO_SMOOTHING_OPTION.getOpt()))
            this.smoothing = false;

         if (line.hasOption(MAX_SAMPLES_OPTION.getOpt()))
         {
            try
            {
               this.maxSamples = Integer.valueOf(line.getOptionValue(MAX_SAMPLES_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad maximum number of samples: " + line.getOptionValue(MAX_SAMPLES_OPTION.getOpt()) + " (must be integer).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            // Together these three checks leave only 32, 64, 128 and 256. For example, 100 is
            // within range but fails the power-of-two test.
            if (this.maxSamples < 32)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: maximum number of samples must be at least 32.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.maxSamples > 256)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: maximum number of samples may not be more than 256.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (!FourierTransform.isPowerOfTwo(this.maxSamples))
            {
               System.err.println(PROGRAM_NAME + ": ERROR: maximum number of samples must be a power of 2.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(MEMBRANE_ENERGY_OPTION.getOpt()))
         {
            try
            {
               // Each regularisation parameter must lie in the closed range 0 to 10. The same
               // parse-then-range pattern repeats below for bending energy, linear elasticity and
               // divergence.
               this.membraneParam = Double.valueOf(line.getOptionValue(MEMBRANE_ENERGY_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad membrane energy parameter value: " + line.getOptionValue(MEMBRANE_ENERGY_OPTION.getOpt()) + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.membraneParam < 0.0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid negative membrane energy parameter value: " + this.membraneParam + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.membraneParam > 10.0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid membrane energy parameter value: " + this.membraneParam +
                                  ". Maximum allowed=10.0.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(BENDING_ENERGY_OPTION.getOpt()))
         {
            try
            {
               this.bendingParam = Double.valueOf(line.getOptionValue(BENDING_ENERGY_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad bending energy parameter value: " + line.getOptionValue(BENDING_ENERGY_OPTION.getOpt()) + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.bendingParam < 0.0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid negative bending energy parameter value: " + this.bendingParam + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.bendingParam > 10.0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid bending energy parameter value: " + this.bendingParam +
                                  ". Maximum allowed=10.0.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(LINEAR_ELASTICITY_OPTION.getOpt()))
         {
            try
            {
               this.elasticityParam = Double.valueOf(line.getOptionValue(LINEAR_ELASTICITY_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad linear elasticity parameter value: " + line.getOptionValue(LINEAR_ELASTICITY_OPTION.getOpt()) + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.elasticityParam < 0.0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid negative linear elasticity parameter value: " + this.elasticityParam + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.elasticityParam > 10.0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid linear elasticity parameter value: " + this.elasticityParam +
                                  ". Maximum allowed=10.0.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(DIVERGENCE_OPTION.getOpt()))
         {
            try
            {
               this.divergenceParam = Double.valueOf(line.getOptionValue(DIVERGENCE_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad divergence parameter value: " + line.getOptionValue(DIVERGENCE_OPTION.getOpt()) + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.divergenceParam < 0.0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid negative divergence parameter value: " + this.divergenceParam + '.');
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            if (this.divergenceParam > 10.0)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: invalid divergence parameter value: " + this.divergenceParam +
                                  ". Maximum allowed=10.0.");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(INTRA_SUBJECT_OPTION.getOpt()))
            this.intraSubject = true;

         if (line.hasOption(MOVIE_FRAMES_OPTION.getOpt()))
         {
            try
            {
               // No range check is applied here. movieFrames stays null unless this option is
               // given, and null means no movie is made.
               this.movieFrames = Integer.valueOf(line.getOptionValue(MOVIE_FRAMES_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: bad number of movie frames: " + line.getOptionValue(MOVIE_FRAMES_OPTION.getOpt()) + " (must be integer).");
               System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
         }

         if (line.hasOption(WRITE_OPTION.getOpt()))
            this.writeVectorFields = true;

         if (line.hasOption(READ_OPTION.getOpt()) && line.hasOption(READ_INVERT_OPTION.getOpt()))
         {
            System.err.println(PROGRAM_NAME + ": ERROR: you may not specify both options " + READ_OPTION + " and " + READ_INVERT_OPTION + '.');
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
         }
         if (line.hasOption(READ_OPTION.getOpt()) || line.hasOption(READ_INVERT_OPTION.getOpt()))
         {
            String fullPath = null;
            // Only the read-invert path sets invertVectorFields; both paths open the image in the
            // same way.
            if (line.hasOption(READ_OPTION.getOpt()))
               fullPath = line.getOptionValue(READ_OPTION.getOpt());
            else
            {
               fullPath = line.getOptionValue(READ_INVERT_OPTION.getOpt());
               this.invertVectorFields = true;
            }

            try
            {
               // Only InvalidImageException is caught here, and a bad vector fields image exits
               // with INVALID_IMAGE_ERROR.
               this.vectorFieldsImage = ImageUtils.getReadableImage(fullPath);
            }
            catch (InvalidImageException e)
            {
               System.err.println(PROGRAM_NAME + ": ERROR: could not read vector fields image: " + e.getMessage());
               System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
            }
         }

         if (line.hasOption(com.velsavia.apps.register.Register.halfWayOption.getOpt()))
            this.saveHalfWayImages = true;

         if (line.hasOption(DETERMINANT_OPTION.getOpt()))
            this.writeDeterminant = true;

         // Images are loaded last, so every option has been checked before any input image is
         // opened.
         this.loadImages(line, options);

      }
      catch (UnrecognizedOptionException e)
      {
         // UnrecognizedOptionException is a subclass of ParseException, so it must be caught
         // first. Both handlers print the message and the usage and exit with
         // UNRECOGNIZED_ARGUMENT.
         System.err.println(e.getMessage());
         this.printUsage(options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }
      catch (org.apache.commons.cli.ParseException e)
      {
         System.err.println(e.getMessage());
         this.printUsage(options);
         System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
      }

   } // parseOptions()


   /**
    * Loads the images.
    *
    * @param line    the command line.
    * @param options the list of options that can appear on the command line.
    */
   void loadImages(CommandLine line, Options options)
   {
      // At least two positional arguments are required: the first is the fixed image and the rest
      // are moving images. For example, "a b c" gives fixed image a and moving images b and c.
      String[] args = line.getArgs();
      if (args == null || args.length < 2)
      {
         System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments.");
         this.printUsage(options);
         System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
      }

      String fixedFileName = args[0];
      try
      {
         this.fixedImage = ImageUtils.getReadableImage(fixedFileName);
      }
      catch (InvalidImageException e)
      {
         System.err.println(PROGRAM_NAME + ": ERROR: couldn't open fixed image (" + fixedFileName + "): " + e.getMessage() + '.');
         System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
      }
      // There is one slot per moving image, args.length - 1, which is at least 1 after the check
      // above.
      this.movingImages = new ReadableImage[args.length - 1];
      for (int i = 0; i < this.movingImages.length; i++)
      {
         try
         {
            this.movingImages[i] = ImageUtils.getReadableImage(args[i + 1]);
         }
         catch (InvalidImageException e)
         {
            System.err.println(PROGRAM_NAME + ": ERROR: couldn't open image to be registered (" + args[i + 1] +
                               "): " + e.getMessage() + '.');
            // The loop exits on the first moving image that cannot be opened, and later images are
            // not tried.
            System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
         }
      }
   } // loadImages()


   /**
    * Prints out the usage.
    *
    * @param options the list of options that can appear on the command line.
    */
   private void printUsage(Options options)
   {
      // The usage string lists the positional arguments that loadImages expects.
      CommonOptions.printUsage(PROGRAM_NAME, options, "fixedImage movingImage1 [movingImage2 movingImage3 ... ]");
   } // printUsage()


} // class DiffeoRegister

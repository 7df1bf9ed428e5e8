package com.velsavia.apps.register;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.geom3d.IndexedTriangleArray;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.license.License;
import com.velsavia.math.DownhillSimplex;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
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
 * Implementation for a command-line registration program.
 */

public class Register
{
  /**
   * The main method, for executing from the command line.
   *
   * @param args the command line.
   */
  public static void main(String[] args)
  {
    // The constructor does all the work and always ends the JVM through System.exit.
    new Register(args);
  }


  /**
   * Whether to show verbose output.
   */
  protected boolean verbose = false;

  /**
   * A mask to specify that only certain voxels are considered during registration.
   * <p>
   * If this is {@code null}, then no mask is used, and all voxels are used during registration.
   */
  protected MaskBitSet mask = null;

  /**
   * A file of ROIs used to generate a mask.
   */
  protected File maskRoiFile = null;

  /**
   * The threshold used to compute the cost function.
   */
  protected Double threshold = null;

  /**
   * The cost function to use.
   */
  protected CostFunction costFunction = CostFunction.DEFAULT_COST_FUNCTION;

  /**
   * List of ROIs.
   */
  protected List<ROI> rois = null;

  /**
   * Whether to use multi-resolution registration (the default).
   */
  protected boolean multiResolution = true;

  /**
   * Whether to rescale the intensities.
   */
  protected boolean intensityRescale = false;

  /**
   * Whether to perform a high-precision registration.
   */
  protected boolean highPrecision = false;

  /**
   * The interpolation type used to create the final transformed image.
   */
  protected InterpolationType interpolationType = RegisterWorker.SAMPLE_INTERPOLATION;

  /**
   * The fractional tolerance.
   */
  protected Float tolerance = null;

  /**
   * Whether to write the co-registered images to file (in half-way space).
   */
  private boolean halfWay = false;

  /**
   * Whether to write the transformation parameters to a file.
   */
  private boolean writeTransform = false;

  /**
   * The degrees of freedom of the transformations to use.
   */
  protected String degreesOfFreedom = null;

  /**
   * Whether to place soft limits on the transform parameters.
   */
  private boolean softLimits = false;

  /**
   * The initial affine transform.
   */
  protected AffineTransform3D transform = null;

  /**
   * Whether to invert the transform before application.
   */
  protected boolean invertTransform = false;

  /**
   * Whether to apply the provided transform, rather than performing a registration.
   */
  protected boolean applyTransform = false;

  /**
   * Whether to align the input images on the basis of their header co-ordinates.
   */
  protected boolean headerAlign = false;

  /**
   * The intensity scale read in from a transform RTP file.
   */
  private float intensityScale = 1.0f;

  /**
   * The fixed image.
   */
  private ReadableImage fixedImage = null;

  /**
   * The volumes to register.
   */
  private ReadableImage[] movingImages = null;

  /**
   * Specification for a set of transformation parameters.
   */
  protected TransformParams transformSpec = null;


  /**
   * The name of the application.
   */
  public static final String APP_NAME = "Register";

  /**
   * The name of the product.
   */
  private static final String PRODUCT_NAME = "JimTools";

  /**
   * The default degrees of freedom (DOF) to use for the transform.
   */
  private static final String DEFAULT_FREEDOM = "TR";

  /**
   * Option for setting interpolation type.
   */
  public static final Option interpolationOption;

  /**
   * Flag for applying the initial transform, rather than performing a registration.
   */
  protected static final Option applyOption;

  /**
   * Flag for performing an alignment based on image headers.
   */
  protected static final Option headerOption;

  /**
   * Flag for specifying the cost function.
   */
  protected static final Option costOption;

  /**
   * Flag for specifying an ROI file.
   */
  protected static final Option roiOption;

  /**
   * Flag for specifying the degrees of freedom.
   */
  protected static final Option freedomOption;

  /**
   * Whether to limit the registration parameters.
   */
  protected static final Option softLimitsOption;

  /**
   * Whether to perform a high-precision registration.
   */
  protected static final Option highPrecisionOption;

  /**
   * Whether to rescale image intensities.
   */
  public static final Option intensityRescaleOption;

  /**
   * The fractional tolerance.
   */
  protected static final Option toleranceOption;

  /**
   * Whether to create the half-way co-registered images.
   */
  public static final Option halfWayOption;

  /**
   * Whether to write the transformation parameter(s) to RTP file.
   */
  public static final Option writeOption;

  /**
   * File containing transformation to apply.
   */
  protected static final Option readOption;

  /**
   * File containing transformation to apply after being inverted.
   */
  protected static final Option readInvertOption;

  /**
   * Whether to perform a single-resolution registration.
   */
  public static final Option singleResolutionOption;

  /**
   * A mask for the fixed image.
   */
  private static final Option maskImageOption;

  /**
   * An ROI file, used to generate a mask for the fixed image.
   */
  private static final Option maskRoisOption;

  /**
   * A threshold, used in the cost function calculation.
   */
  protected static final Option thresholdOption;


  /**
   * Options list for the Register CLI command.
   */
  private static final Options options;

  /**
   * OptionBuilder keeps its settings in static state until create() is called, and create() then
   * resets them. So each option's builder calls must stay together and end in their own create().
   * Interleaving two options would mix their settings.
   */
  static
  {

    // start of option constructions

    // interpolation type
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Sets the type of interPolation used to create the final transformed" +
            " image (default: " + RegisterWorker.SAMPLE_INTERPOLATION +
            "). <type> must be one of: " +
            describeInterpolationTypes() + ".");
    OptionBuilder.withLongOpt("interpolation");
    OptionBuilder.withArgName("type");
    OptionBuilder.withType("");
    interpolationOption = OptionBuilder.create("p");

    // apply (a transform)
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Applies the initial transform specified on the command line, rather" +
            " than performing a registration.");
    OptionBuilder.withLongOpt("apply");
    applyOption = OptionBuilder.create("a");

    // header align
    OptionBuilder.hasArg(false);
    // This description reads interpolationOption.getOpt(), so the interpolation option has to be
    // created above this point. Otherwise the static initialiser would fail with a null reference.
    OptionBuilder.withDescription("Aligns the images based on the positional information contained in the" +
            " image header, rather than performing a registration. If selected, all other options except" +
            " the final interpolation type (-" + interpolationOption.getOpt() + ") will be ignored.");
    OptionBuilder.withLongOpt("header");
    headerOption = OptionBuilder.create("d");

    // cost function
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Registers using the specified cost function <func> (default: " +
            CostFunction.DEFAULT_COST_FUNCTION.toString() + "). <func> " +
            "must be one of: " + CostFunction.describeAll() + ".");
    OptionBuilder.withLongOpt("cost");
    OptionBuilder.withArgName("func");
    OptionBuilder.withType("");
    costOption = OptionBuilder.create("C");

    // ROI file
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Reads ROIs from <roi-file> to include edge-matching in the cost function.");
    OptionBuilder.withArgName("roi-file");
    OptionBuilder.withLongOpt("roi");
    roiOption = OptionBuilder.create("R");

    // degrees of freedom
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Specifies the degrees of freedom (default: rigid-body transform) and" +
            " initial transform parameters. The argument may be in one of two forms: " +
            Platform.LINE_SEPARATOR +
            "1. A string containing a combination of the characters [TRSA] with: T denoting that translation is allowed;" +
            " R denoting that rotation is allowed; S denoting that scaling is allowed; A denoting" +
            " that full affine transformation is allowed (overrides all others). " +
            "The initial transform will be the Identity transform. " + Platform.LINE_SEPARATOR +
            "2. A string consisting of a comma-separated list of initial transform parameters" +
            " in the order: Tx,Ty,Tz,Rx,Ry,Rz,Sx,Sy,Sz,Sxy,Sxz,Syx,Syz,Szx,Szy," +
            " where Ti denotes translation; Ri denotes rotation; Si denotes scaling; Sij denotes shear." +
            " Translations are specified in mm; rotations are specified in degrees. If any of the parameters is" +
            " missing, then that parameter will be fixed, and will not be optimised during the registration.");
    OptionBuilder.withLongOpt("freedom");
    OptionBuilder.withArgName("dof");
    OptionBuilder.withType("");
    freedomOption = OptionBuilder.create("f");

    // limit the registration parameters
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Places soft limits on the registration parameters according" +
            " to the limits set in the user preferences via the GUI version.");
    OptionBuilder.withLongOpt("limit");
    softLimitsOption = OptionBuilder.create("L");

    // high precision registration
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Performs a hiGh-precision final registration with " +
            RegisterWorker.FINAL_INTERPOLATION +
            " interpolation.");
    OptionBuilder.withLongOpt("high-precision");
    highPrecisionOption = OptionBuilder.create("g");

    // intensity rescale
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Rescales the intensity of the registered image(s) to match the fixed image.");
    OptionBuilder.withLongOpt("intensity-rescale");
    intensityRescaleOption = OptionBuilder.create("i");

    // fractional tolerance
    toleranceOption = (Option)DownhillSimplex.TOLERANCE_OPTION.clone();

    // write halfway co-registered images
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Specifies that 'half-way' co-registered images should be created for" +
            " both the fixed and moving images (with prefix hw).");
    OptionBuilder.withLongOpt("half-way");
    halfWayOption = OptionBuilder.create("h");

    // write transform to file
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Writes the registration transform(s) to a file (with extension rtp).");
    OptionBuilder.withLongOpt("write");
    writeOption = OptionBuilder.create("w");

    // read transform from file
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Reads the registration transform from <filertp>.");
    OptionBuilder.withArgName("filertp");
    OptionBuilder.withLongOpt("read");
    readOption = OptionBuilder.create("r");

    // read transform from file and invert it
    OptionBuilder.hasArg(true);
    OptionBuilder.withDescription("Reads the registration transform from <filertp>," +
            " and inverts it before application.");
    OptionBuilder.withArgName("filertp");
    OptionBuilder.withLongOpt("read-invert");
    readInvertOption = OptionBuilder.create("ri");

    // perform single resolution registration
    OptionBuilder.hasArg(false);
    OptionBuilder.withDescription("Performs single-resolution registration (not multi-resolution," +
            " which is the default).");
    OptionBuilder.withLongOpt("single");
    singleResolutionOption = OptionBuilder.create("s");

    // mask image
    maskImageOption = (Option)CommonOptions.MASK_IMAGE.clone();

    // ROI file
    maskRoisOption = (Option)CommonOptions.MASK_ROIS.clone();

    // threshold
    thresholdOption = (Option)CommonOptions.THRESHOLD.clone();

    // end of option constructions

    // start of general options construction
    options = new Options();

    options.addOption(CommonOptions.HELP);
    options.addOption(CommonOptions.VERSION);
    options.addOption(CommonOptions.VERBOSE);
    options.addOption(applyOption);
    options.addOption(headerOption);

    options.addOption(costOption);
    options.addOption(roiOption);
    options.addOption(freedomOption);
    options.addOption(softLimitsOption);
    options.addOption(highPrecisionOption);
    options.addOption(intensityRescaleOption);
    toleranceOption.setDescription("Set the fractional tolerance for convergence (default: 1.0E-4).");
    options.addOption(toleranceOption);
    options.addOption(interpolationOption);
    options.addOption(halfWayOption);
    options.addOption(writeOption);
    options.addOption(readOption);
    options.addOption(readInvertOption);
    // Because write, read and read-invert share one group, the parser rejects any two of them
    // together. It reports this as a commons-cli ParseException, which is handled at the end of
    // parseOptions.
    OptionGroup inputGroup = new OptionGroup();
    inputGroup.addOption(writeOption);
    inputGroup.addOption(readOption);
    inputGroup.addOption(readInvertOption);
    options.addOptionGroup(inputGroup);
    // Apply mode and header-align mode share a group too, so at most one of them can be selected.
    OptionGroup modeGroup = new OptionGroup();
    modeGroup.addOption(applyOption);
    modeGroup.addOption(headerOption);
    options.addOptionGroup(modeGroup);
    options.addOption(singleResolutionOption);
    maskImageOption.setDescription("Mask the fixed image using an image mask.");
    options.addOption(maskImageOption);
    maskRoisOption.setDescription("Mask the fixed image using an ROI mask.");
    options.addOption(maskRoisOption);
    thresholdOption.setDescription("Set a threshold: only pixels in the fixed image that are above the" +
            " threshold are used to compute the cost function.");
    options.addOption(thresholdOption);

    // end of general options construction
  } // static constructor


  /**
   * A constructor that does nothing.
   */
  protected Register()
  {
    // do nothing
  }


  /**
   * The constructor for the Register program.
   * <p>
   * Runs the registration from the command line, or starts the GUI.
   *
   * @param args command line arguments.
   */
  private Register(String[] args)
  {
    // Permissions and the license are checked before any option is parsed. Without a license, the
    // program exits with NO_LICENSE.
    Platform.initialise();
    // check that there is a license available
    License license = License.getLicense(Register.PRODUCT_NAME, Build.getMajorVersion());
    if (license == null)
      System.exit(ExitStatus.NO_LICENSE.getStatus());
    Platform.registerProgram(Register.APP_NAME, license);

    // This runs on the assembled option set before it is used for parsing or usage text.
    CommonOptions.checkForDuplicateOptions(options);

    if (Platform.isCommandLine()) // command line registration
    {
      // parseOptions either fills in every field needed below or calls System.exit. Once it
      // returns, fixedImage and movingImages are therefore set.
      this.parseOptions(args, options);

      try
      {
        // Header alignment uses only the images, the interpolation type and verbose. Every other
        // option is ignored on this path.
        if (this.headerAlign)
        {
          HeaderRegisterWorker worker = new HeaderRegisterWorker(this.fixedImage,
                  this.movingImages,
                  this.interpolationType,
                  this.verbose);
          worker.execute();
          // get() blocks until the worker finishes. Its cancellation, interruption and execution
          // failures are handled by the catch blocks below.
          ExitStatus status = worker.get();
          if (worker.errorMessage != null)
            System.err.println(Register.APP_NAME + ": ERROR: " + worker.errorMessage + ".");
          System.exit(status.getStatus());
        }
        else // normal registration
        {
          IndexedTriangleArray surfaces = null;
          try
          {
            // rois is non-null only when -R was given. The fixed image is copied to a writable
            // image because triangulateAndMask masks it in place. The suggested file name is read
            // before close() and set on the copy, so output names still derive from the original
            // image. surfaces remains null when there are no ROIs.
            if (this.rois != null) // we are performing edge-matching

              // make a writable image, since we are going to mask it
            {
              String suggestedFileName = this.fixedImage.getSuggestedFileName();
              WritableImage writableImage = ImageUtils.getWritableImage(this.fixedImage); // switch to writable image
              surfaces = RegisterWorker.triangulateAndMask(writableImage,
                      this.rois,
                      (MonitorWorker) null,
                      this.verbose);
              // The original image is closed only after triangulation has finished with the copy,
              // and then the copy replaces it as the fixed image.
              this.fixedImage.close();
              writableImage.setSuggestedFileName(suggestedFileName);
              this.fixedImage = writableImage;
            }

          }
          catch (InvalidImageException e)
          {
            System.err.println(Register.APP_NAME + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
          }
          catch (IOException e)
          {
            System.err.println(Register.APP_NAME + ": ERROR: " + e.getMessage() + ".");
            System.exit(ExitStatus.IO_ERROR.getStatus());
          }

          // This worker either registers using transformSpec or applies transform, depending on
          // which of the two parseOptions left non-null.
          RegisterWorker worker = new RegisterWorker(this.fixedImage,
                  this.movingImages,
                  this.transformSpec,
                  this.softLimits,
                  this.intensityRescale,
                  this.multiResolution,
                  this.mask,
                  this.maskRoiFile,
                  this.threshold,
                  this.costFunction,
                  this.rois,
                  surfaces,
                  this.tolerance,
                  this.interpolationType,
                  this.highPrecision,
                  this.halfWay,
                  this.writeTransform,
                  true, // add transform to image
                  this.transform,
                  this.intensityScale,
                  this.invertTransform,
                  this.verbose);
          worker.execute();
          ExitStatus status = worker.get();
          if (worker.errorMessage != null)
            System.err.println(Register.APP_NAME + ": ERROR: " + worker.errorMessage + ".");
          // Every command-line path ends in System.exit, so only the GUI path reaches the final
          // exit below.
          System.exit(status.getStatus());

        } // normal registration
      }
      catch (InvalidArgumentException e)
      {
        System.err.println(Register.APP_NAME +
                ": ERROR: " + e.getMessage() + ".");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }
      catch (InterruptedException | CancellationException e)
      {
        // Cancellation exits quietly with its own status and prints no error message.
        System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
      }
      catch (ExecutionException e)
      {
        System.err.println(Register.APP_NAME + ": ERROR: " + e.getMessage() + ".");
        // An ExecutionException means the worker failed unexpectedly, so the stack trace is
        // printed as well as the message.
        e.printStackTrace();
        System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
      }

    }
    else // fire up the GUI
    {
      // set the current directory, if there is one
      File startupDirectory = Util.getPreferredStartupDirectory();
      // user.dir is changed only when the preferred directory exists and is a directory.
      if (startupDirectory != null && startupDirectory.exists() && startupDirectory.isDirectory())
        System.setProperty("user.dir", startupDirectory.getPath());

      // create a frame
      ImageRegistrationFrame frame = new ImageRegistrationFrame();
      frame.showAffineTab();

      frame.setVisible(true); // now show it

      // wait for the frame to quit
      while (!frame.quitMe)
      {
        try
        {
          // The frame's quitMe flag is polled every 100 ms. An interruption is ignored and polling
          // carries on.
          Thread.sleep(100L);
        }
        catch (InterruptedException ie)
        {
        }
      }
    } // GUI method

    // exit cleanly from the command line program
    System.exit(ExitStatus.NORMAL.getStatus());
  } // Register constructor


  /**
   * Parses the command line flags, setting the global options.
   *
   * @param args    the command line arguments.
   * @param options the options configuration.
   */
  void parseOptions(String[] args,
                    Options options)
  {
    // now parse the command line
    CommandLineParser parser = new GnuParser();

    // now parse the line
    try
    {
      // UnrecognizedOptionException is a subclass of the commons-cli ParseException. Its catch
      // block must stay ahead of the general one, or it will not compile.
      CommandLine line = parser.parse(options, args);

      // handle the common command line options
      if (line.hasOption(CommonOptions.HELP.getOpt()))
      {
        // Help and version are handled before any other option, and both exit immediately.
        this.showUsage(options);
        System.exit(ExitStatus.HELP_REQUESTED.getStatus());
      }

      if (line.hasOption(CommonOptions.VERSION.getOpt()))
      {
        Build.printVersion();
        System.exit(ExitStatus.NORMAL.getStatus());
      }

      if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
        verbose = true;

      if (line.hasOption(Register.applyOption.getOpt()))
        this.applyTransform = true;

      if (line.hasOption(Register.headerOption.getOpt()))
        this.headerAlign = true;

      if (line.hasOption(Register.costOption.getOpt()))
      {
        String str = line.getOptionValue(Register.costOption.getOpt());

        boolean foundMatch = false;
        // Matching against the keys ignores case. The loop has no break, so if several keys
        // matched, the last one would win.
        for (CostFunction cf : CostFunction.values())
          if (str.equalsIgnoreCase(cf.getKey()))
          {
            this.costFunction = cf;
            foundMatch = true;
          }
        if (!foundMatch)
        {
          System.err.println(Register.APP_NAME + ": ERROR: cost function must be one of:");
          System.err.println(Register.APP_NAME + ": " + CostFunction.describeAll() + ".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }

      if (line.hasOption(Register.roiOption.getOpt()))
      {
        String roiFilename = line.getOptionValue(Register.roiOption.getOpt());
        // The ROI stream is closed by try-with-resources, whether reading succeeds or fails.
        try (FileInputStream fis = new FileInputStream(roiFilename))
        {

          // read ROI file
          this.rois = ROI.getROIs(fis);
        }
        catch (FileNotFoundException e)
        {
          System.err.println(Register.APP_NAME + ": ERROR: ROI file " + roiFilename + " not found.");
          System.exit(ExitStatus.IO_ERROR.getStatus());
        }
        catch (IOException e)
        {
          System.err.println(Register.APP_NAME + ": ERROR: could not read ROIs: " + e.getMessage() + ".");
          System.exit(ExitStatus.IO_ERROR.getStatus());
        }
      }

      // The raw string is only stored here. It is validated later, when TransformParams is built.
      if (line.hasOption(Register.freedomOption.getOpt()))
        this.degreesOfFreedom = line.getOptionValue(Register.freedomOption.getOpt());

      if (line.hasOption(Register.softLimitsOption.getOpt()))
        this.softLimits = true;

      if (line.hasOption(Register.highPrecisionOption.getOpt()))
        this.highPrecision = true;

      if (line.hasOption(Register.intensityRescaleOption.getOpt()))
        this.intensityRescale = true;

      if (line.hasOption(Register.toleranceOption.getOpt()))
      {
        try
        {
          this.tolerance = Float.valueOf(line.getOptionValue(Register.toleranceOption.getOpt()));
          // The accepted tolerance range is (0, 0.05]. For example, 0.05 passes, while 0.06 and 0
          // exit with INVALID_ARGUMENT. If the option is absent, tolerance stays null.
          if (this.tolerance > 0.05f)
          {
            System.err.println(Register.APP_NAME +
                    ": ERROR: a tolerance of > 0.05 is not allowed.");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
          }
          if (this.tolerance <= 0.0f)
          {
            System.err.println(Register.APP_NAME +
                    ": ERROR: the fractional tolerance must be greater than zero.");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
          }

        }
        catch (NumberFormatException e)
        {
          System.err.println(Register.APP_NAME +
                  ": ERROR: bad fractional tolerance value: " +
                  line.getOptionValue(Register.toleranceOption.getOpt()) + ".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }

      if (line.hasOption(Register.interpolationOption.getOpt()))
      {
        boolean foundMatch = false;
        String str = line.getOptionValue(Register.interpolationOption.getOpt());
        // The value is matched, ignoring case, against the short names of the implemented
        // interpolation types, which are the same names listed in the help text.
        for (InterpolationType interpolationType : VolumeInterpolator.getImplementedInterpolationTypes())
        {
          if (str.equalsIgnoreCase(interpolationType.toShortString()))
          {
            this.interpolationType = interpolationType;
            foundMatch = true;
          }
        }
        if (!foundMatch)
        {
          System.err.println(Register.APP_NAME + ": ERROR: interpolation type must be one of:");
          System.err.print(Register.APP_NAME + ": " + describeInterpolationTypes() + ".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }

      if (line.hasOption(Register.singleResolutionOption.getOpt()))
        this.multiResolution = false;

      if (line.hasOption(Register.maskImageOption.getOpt()))
      {
        String maskFilename = line.getOptionValue(Register.maskImageOption.getOpt());
        try
        {
          ReadableImage maskImg = ImageUtils.getReadableImage(maskFilename);
          this.mask = new MaskBitSet(maskImg);
          ImageUtils.closeImages(maskImg);
        }
        catch (InvalidImageException e)
        {
          System.err.println(Register.APP_NAME + ": ERROR: could not open mask image: " + e.getMessage());
          System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
        }
      }

      if (line.hasOption(Register.maskRoisOption.getOpt()))
      {
        String str = line.getOptionValue(Register.maskRoisOption.getOpt());
        // Only the file is recorded here. Its existence and contents are not checked at this
        // stage.
        this.maskRoiFile = new File(str);
      }

      if (line.hasOption(Register.thresholdOption.getOpt()))
      {
        try
        {
          // If the option is absent, threshold stays null. A value that does not parse as a double
          // ends the program.
          this.threshold = Double.valueOf(line.getOptionValue(Register.thresholdOption.getOpt()));
        }
        catch (NumberFormatException e)
        {
          System.err.println(Register.APP_NAME +
                  ": ERROR: bad threshold value: " +
                  line.getOptionValue(Register.thresholdOption.getOpt()) +
                  ".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
      }

      if (line.hasOption(Register.halfWayOption.getOpt()))
        this.halfWay = true;

      if (line.hasOption(Register.writeOption.getOpt()))
        this.writeTransform = true;

      String transformFilename = null;

      if (line.hasOption(Register.readOption.getOpt()) &&
              line.hasOption(Register.readInvertOption.getOpt()))
      {
        System.err.println(Register.APP_NAME + ": ERROR: you may not specify " +
                "both options " + Register.readOption + " and " + Register.readInvertOption + ".");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }
      if (line.hasOption(Register.readOption.getOpt()) || line.hasOption(Register.readInvertOption.getOpt()))
      {
        if (line.hasOption(Register.readOption.getOpt()))
        {
          // -a together with a transform file is rejected as a conflict, because reading the file
          // already switches on apply mode.
          if (line.hasOption(Register.applyOption.getOpt()))
          {
            System.err.println(Register.APP_NAME + ": options " + Register.applyOption.getOpt() +
                    " and " + Register.readOption.getOpt() + " are mutually exclusive");
            System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
          }
          transformFilename = line.getOptionValue(Register.readOption.getOpt());
        }
        else
        {
          if (line.hasOption(Register.applyOption.getOpt()))
          {
            System.err.println(Register.APP_NAME + ": options " + Register.applyOption.getOpt() +
                    " and " + Register.readInvertOption.getOpt() + " are mutually exclusive");
            System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
          }
          transformFilename = line.getOptionValue(Register.readInvertOption.getOpt());
          // The transform is only inverted when it came from -ri, never when it came from -r.
          this.invertTransform = true;
        }

        try (FileInputStream fis = new FileInputStream(transformFilename))
        {
          AffineTransform3DParser parser1 = new AffineTransform3DParser(fis);
          this.transform = parser1.getAffineTransform();
          this.intensityScale = parser1.getIntensityScale();
          // Reading a transform file implies apply mode, even without -a.
          this.applyTransform = true;
        }
        catch (ParseException pe)
        {
          System.err.println(Register.APP_NAME + ": ERROR: could not read transform: " +
                  pe.getMessage() + ".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
        catch (IOException e)
        {
          System.err.println(Register.APP_NAME + ": ERROR: could not read transform: " + e.getMessage());
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }

      }

      // At this point transform can only be non-null if it was read from a file, because building
      // it from the spec happens later. So this rejects a transform file combined with -f.
      if ((this.transform != null) && (this.degreesOfFreedom != null))
      {
        System.err.println(Register.APP_NAME + ": ERROR: you may not specify both to read a transform from" +
                " file, and the degrees of freedom.");
        System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
      }

      // set default DOF
      if (this.degreesOfFreedom == null)
        this.degreesOfFreedom = Register.DEFAULT_FREEDOM;

      try
      {
        // The spec is parsed even in apply mode, because the apply transform may have to be built
        // from it. A malformed -f string ends the program here, with both accepted forms printed.
        this.transformSpec = new TransformParams(degreesOfFreedom);
      }
      catch (InvalidArgumentException e)
      {
        System.err.println(Register.APP_NAME + ": ERROR: " + e.getMessage() + ".");
        System.err.println(Register.APP_NAME + ": ERROR: the transform specifier" +
                " must be in one of two forms:");
        System.err.println(Register.APP_NAME + ": [TRSA] or" +
                " Tx,Ty,Tz,Rx,Ry,Rz,Sx,Sy,Sz,Sxy,Sxz,Syx,Syz,Szx,Szy");
        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
      }

      // if we are to apply a transform but none was read in, then build it from the spec
      if (this.applyTransform && (this.transform == null))
      {
        this.transform = this.transformSpec.toAffineTransform();
        this.transformSpec = null;
      }

      // only rescale if we asked to
      if (this.applyTransform && !this.intensityRescale)
        this.intensityScale = 1.0f;

      // get the image filenames for registration
      this.parseImages(line, options);

    } // try
    catch (UnrecognizedOptionException e)
    {
      System.err.println(e.getMessage());
      this.showUsage(options);
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
    catch (org.apache.commons.cli.ParseException e)
    {
      System.err.println(e.getMessage());
      this.showUsage(options);
      System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
    }
  } // parseOptions method


  /**
   * Parses the image file names.
   *
   * @param line    the command line.
   * @param options the options configuration.
   */
  void parseImages(CommandLine line,
                   Options options)
  {
    // get the individual arguments
    String[] args = line.getArgs();

    // At least a fixed image and one moving image are needed. args[0] is the fixed image and the
    // rest are moving images, so three arguments give two moving images.
    if (args == null || args.length < 2)
    {
      System.err.println(Register.APP_NAME +
              ": ERROR: not enough arguments.");

      this.showUsage(options);
      System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
    }

    try
    {
      this.fixedImage = ImageUtils.getReadableImage(args[0]);
    }
    catch (InvalidImageException e)
    {
      System.err.println(Register.APP_NAME + ": ERROR: couldn't open fixed image (" +
              args[0] + "): " + e.getMessage() + ".");
      System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
    }

    this.movingImages = new ReadableImage[args.length - 1];
    for (int i = 0; i < this.movingImages.length; i++)
    {
      try
      {
        this.movingImages[i] = ImageUtils.getReadableImage(args[i + 1]);
      }
      catch (InvalidImageException e)
      {
        System.err.println(Register.APP_NAME +
                ": ERROR: couldn't open image to be registered (" +
                args[i + 1] + "): " + e.getMessage() + ".");
        System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
      }
    } // for

  } // parseImages method


  /**
   * Describe the different interpolation types as a string.
   *
   * @return the string description.
   */
  public static String describeInterpolationTypes()
  {
    StringBuilder sb = new StringBuilder();
    for (InterpolationType interpolationType : VolumeInterpolator.getImplementedInterpolationTypes())
      sb.append(" \"" + interpolationType.toShortString() + "\" (" + interpolationType.toString() + ")");
    return sb.toString();
  } // describeInterpolationTypes method


  /**
   * Show a usage message.
   *
   * @param options the command line options.
   */
  void showUsage(Options options)
  {
    CommonOptions.printUsage(APP_NAME, options, "fixedImage image1 [image2 image3 ... ]");
  }

} // Register class

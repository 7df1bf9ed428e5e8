/*
 * Runs DCE-MRI analysis either from the command line or through a DCEMRIFrame GUI. main only
 * builds an instance, and the constructor does all the work. The constructor checks for a licence,
 * creates the default model and seeds parameter defaults. It then either shows the frame and waits
 * for it to quit, or parses the arguments and hands every parsed field to a DCEMRIWorker. Static
 * initialisers build this program's own options with OptionBuilder and collect them, with shared
 * ones, into ALL_OPTIONS, where option groups make some choices mutually exclusive. parseArguments
 * fills the instance fields and exits with a specific ExitStatus on any bad or conflicting value,
 * so a worker is built only from arguments that passed those checks.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.apps.dynamic.Dynamic;
import com.velsavia.apps.register.TSRegister;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.PDF;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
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
 * The DCEMRI application. Runs the DCE-MRI analysis from the command line, or brings up a DCEMRIFrame.
 */
public class DCEMRI extends Perfusion
{
    /**
     * The name of this application.
     */
    public static final String APP_NAME = "DCEMRI";

    /**
     * Name of product entitling user to run this application.
     */
    private static final String LICENSE_PRODUCT_NAME = "JimTools";

    /**
     * Create and run the application.
     *
     * @param args     the command-line arguments.
     */
    public static void main(String[] args)
    {
        // Every path through the constructor that does not throw ends in System.exit, so control
        // never comes back here in those cases.
        new DCEMRI(args);
    }

    /**
     * The dynamic contrast MRI model.
     */
    private DCEMRIModel model = null;

    /**
     * Pulse sequence recovery time.
     */
    private float recoveryTime = -1.0F;

    /**
     * Pulse sequence flip angle (degrees).
     */
    private float flipAngle = -1.0F;

    /**
     * The reference image (M0-, T1- or R1-map).
     */
    private ReadableImage referenceImage = null;

    /**
     * The type of the reference map.
     */
    private ConversionParams referenceMapType = null;

    /**
     * Specifies whether a PDF report is to be generated.
     */
    private boolean pdfReport = false;

    /**
     * Name of ROI file defining the AIF pixels on the reference image.
     */
    private String aifRefRoiFile = null;

    /**
     * Name of ROI file containing the tumour ROI for ROI analysis.
     */
    private String tumourRoiFile = null;

    /**
     * Name of ROI file containing the tumour ROI for ROI analysis for the reference image.
     */
    private String tumourRefRoiFile = null;

    /**
     * Name of the ROI file moved from the ROI file name when ROI analysis is performed.
     */
    private String aifRoiFileName2;

    /*
     * Option specifying the type of image used to calculate the [Gd].
     */
    private static final Option IMAGE_TYPE_OPTION;

    /**
     * OptionBuilder keeps its settings in static state that create() consumes and resets, so each
     * of these blocks must run its calls as one uninterrupted sequence ending in create(). Static
     * initialisers run in textual order, which is why this block must come before the blocks below
     * that read IMAGE_TYPE_OPTION.getOpt().
     */
    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specifies the type of image used to calculate the [Gd]." +
                                      " " + SequenceType.SR + " indicates that this is a saturation " +
                                      "recovery sequence, with Trec given by option -o." +
                                      " " + SequenceType.IR + " indicates that this is an inversion " +
                                      "recovery sequence, with TI given by option -o." +
                                      " " + SequenceType.FLASH + " indicates that this is a FLASH sequence, with TR " +
                                      "given by option -o, " +
                                      "and alpha (degrees) given by option -A." +
                                      " " + SequenceType.SQ + " indicates that a " +
                                      "semi-quantitative method of estimating the " +
                                      "concentration of contrast is to be used, with " +
                                      "the concentration proportional to the change in " +
                                      "signal intensity."
                        );
        OptionBuilder.withLongOpt("image-type");
        OptionBuilder.withArgName("type");
        // Because this option is required, parsing a command line without -y throws a
        // ParseException, which parseArguments turns into a usage message and the
        // UNRECOGNIZED_ARGUMENT exit status.
        OptionBuilder.isRequired();
        OptionBuilder.withType("");
        IMAGE_TYPE_OPTION = OptionBuilder.create("y");
    }
    
    /*
     * Option to specify the pulse sequence recovery time.
     */
    public static final Option RECOVERY_TIME_OPTION;

    static
    {
        OptionBuilder.hasArg(true);
        // The text embeds IMAGE_TYPE_OPTION.getOpt(), so it shows "-y" and follows any change to
        // that short name.
        OptionBuilder.withDescription("Specifies the pulse sequence recOvery time in milliseconds (see also option -" +
                IMAGE_TYPE_OPTION.getOpt() +
                ")." );
        OptionBuilder.withLongOpt("recovery-time");
        OptionBuilder.withArgName("time");
        // Only the declared type is set here; parseArguments converts the value itself with
        // Float.valueOf and checks that it is positive.
        OptionBuilder.withType(0.0F);
        RECOVERY_TIME_OPTION = OptionBuilder.create("o");
    }

    /*
     * Option to specify the pulse sequence flip angle.
     */
    public static final Option FLIP_ANGLE_OPTION;

    static
    {
        OptionBuilder.hasArg(true);
        // This option is accepted only together with a FLASH image type; parseArguments rejects it
        // for the other types and demands it for FLASH.
        OptionBuilder.withDescription("Specifies the excitation pulse flip angle in degrees (" +
                                      SequenceType.FLASH + " sequence only - see also option -" +
                                      IMAGE_TYPE_OPTION.getOpt() +
                                      ").");
        OptionBuilder.withLongOpt("alpha");
        OptionBuilder.withArgName("angle");
        OptionBuilder.withType(0.0F);
        FLIP_ANGLE_OPTION = OptionBuilder.create("A");
    }

    /*
     * Option to specify the M0-map reference image.
     */
    private static final Option M0_MAP_OPTION;

    static
    {
        // No long option is set, so this map is chosen only by the short name M0; the T1 and R1
        // options below are built the same way.
        OptionBuilder.hasArg(true);
        OptionBuilder
                .withDescription(
                                 "Supplies the name of an M0-map reference image, for calculating R1 from SR, IR and FLASH sequences.");
        OptionBuilder.withArgName("image-name");
        OptionBuilder.withType("");
        M0_MAP_OPTION = OptionBuilder.create("M0");
    }

    /*
     * Option to specify the T1-map reference image.
     */
    private static final Option T1_MAP_OPTION;

    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder
                .withDescription(
                                 "Supplies the name of a T1-map reference image, for calculating R1 from SR, IR and FLASH sequences.");
        OptionBuilder.withArgName("image-name");
        OptionBuilder.withType("");
        T1_MAP_OPTION = OptionBuilder.create("T1");
    }

    /*
     * Option to specify the R1-map reference image.
     */
    private static final Option R1_MAP_OPTION;

    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder
                .withDescription(
                                 "Supplies the name of an R1-map reference image, for calculating R1 from SR, IR and FLASH sequences.");
        OptionBuilder.withArgName("image-name");
        OptionBuilder.withType("");
        R1_MAP_OPTION = OptionBuilder.create("R1");
    }

    /*
     * Option to specify the ROIs from a reference file.
     */
    private static final Option AIF_REF_ROI_OPTION;

    static
    {
        // The value is stored in aifRefRoiFile unchanged and reaches the worker as its AIF
        // reference ROI file name.
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription(
                                      "Specifies the ROIs to define which pixels are used to " +
                                      "extract the AIF on the reference image. " +
                                      "This option may not be used if the images are to be registered."
                        );
        OptionBuilder.withLongOpt("aif-ref-roi-file");
        OptionBuilder.withArgName("aifRefRoiFileName");
        OptionBuilder.withType("");
        AIF_REF_ROI_OPTION = OptionBuilder.create("R");
    }

    /*
     * Option to specify the tumour ROI.
     */
    static final Option TUMOUR_ROI_OPTION;

    static
    {
        // Giving this option switches parseArguments into ROI mode, where the output base name is
        // moved into aifRoiFileName2.
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription(
                "Performs ROI analysis with the with the ROI specified in the supplied ROI file " +
                "(rather than pixel-by-pixel analysis). "+
                "This option may not be used if the images are to be registered."
        );
        OptionBuilder.withLongOpt("tumour-roi-file");
        OptionBuilder.withArgName("tumourRoiFileName");
        OptionBuilder.withType("");
        TUMOUR_ROI_OPTION = OptionBuilder.create("u");
    }

    /*
     * Option to specify the tumour ROI on the reference image
     */
    static final Option TUMOUR_REF_ROI_OPTION;

    /**
     * This block must follow the TUMOUR_ROI_OPTION block, because its description reads
     * TUMOUR_ROI_OPTION.getOpt() while the text is built.
     */
    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription(
                "Specifies the ROI file for the reference image (for ROI analysis). " +
                "See also option -" + TUMOUR_ROI_OPTION.getOpt() + ". " +
                "This option may not be used if the images are to be registered."
        );
        OptionBuilder.withLongOpt("tumour-ref-roi-file");
        OptionBuilder.withArgName("tumourRefRoiFileName");
        OptionBuilder.withType("");
        TUMOUR_REF_ROI_OPTION = OptionBuilder.create("U");
    }

    /**
     * Working on a clone lets the options block give this program its own description without
     * changing the shared PDF.PDF_OPTION instance.
     */
    private static final Option PDF_REPORT_OPTION = (Option)PDF.PDF_OPTION.clone(); // to add description

    /**
     * All commands options for this application.
     */
    private static final Options ALL_OPTIONS = new Options();

    /**
     * Registers every option the command line accepts. parseArguments parses against this set, and
     * the constructor checks it for duplicates.
     */
    static
    {
        ALL_OPTIONS.addOption(CommonOptions.HELP);
        ALL_OPTIONS.addOption(CommonOptions.VERSION);
        ALL_OPTIONS.addOption(CommonOptions.VERBOSE);
        ALL_OPTIONS.addOption(CommonOptions.BRAINFINDER);
        ALL_OPTIONS.addOption(DynamicMaskSelectorWorker.BT_OPTION);
        ALL_OPTIONS.addOption(CommonOptions.MASK_IMAGE);
        ALL_OPTIONS.addOption(CommonOptions.MASK_ROIS);
        ALL_OPTIONS.addOption(TSRegister.REGISTER_OPTION);
        ALL_OPTIONS.addOption(imageNumberOption);
        ALL_OPTIONS.addOption(imageTimeOption);
        ALL_OPTIONS.addOption(truncationNumberOption);
        ALL_OPTIONS.addOption(truncationTimeOption);
        ALL_OPTIONS.addOption(arterialHaematocritOption);
        ALL_OPTIONS.addOption(capillaryHaematocritOption);
        ALL_OPTIONS.addOption(contiguousOption);
        ALL_OPTIONS.addOption(GaussianBlurFilter.BLUR_FWHM);
        ALL_OPTIONS.addOption(arterialRelaxivityOption);
        ALL_OPTIONS.addOption(tissueRelaxivityOption);
        ALL_OPTIONS.addOption(CommonOptions.THRESHOLD);
        ALL_OPTIONS.addOption(nTimesOption);
        ALL_OPTIONS.addOption(Dynamic.steadyStatesOption);
        ALL_OPTIONS.addOption(lagOption);
        ALL_OPTIONS.addOption(aifRoiFileOption);
        ALL_OPTIONS.addOption(aifFileOption);
        ALL_OPTIONS.addOption(nCandidatePixOption);
        ALL_OPTIONS.addOption(nAutoAifPixOption);
        ALL_OPTIONS.addOption(writeAifPixOption);

        // An OptionGroup allows at most one of its options per command line, so giving both image
        // number and image time makes parsing fail with a ParseException. g2 below does the same
        // for the two truncation options.
        OptionGroup g1 = new OptionGroup();
        g1.addOption(imageNumberOption);
        g1.addOption(imageTimeOption);

        ALL_OPTIONS.addOptionGroup(g1);

        OptionGroup g2 = new OptionGroup();
        g2.addOption(truncationNumberOption);
        g2.addOption(truncationTimeOption);

        ALL_OPTIONS.addOptionGroup(g2);

        ALL_OPTIONS.addOption(DCEMRIModel.MODEL_OPTION);
        ALL_OPTIONS.addOption(IMAGE_TYPE_OPTION);
        ALL_OPTIONS.addOption(RECOVERY_TIME_OPTION);
        ALL_OPTIONS.addOption(FLIP_ANGLE_OPTION);
        ALL_OPTIONS.addOption(M0_MAP_OPTION);
        ALL_OPTIONS.addOption(T1_MAP_OPTION);
        ALL_OPTIONS.addOption(R1_MAP_OPTION);

        // At most one reference map may be given; a command line with both M0 and T1, for example,
        // fails in parsing before any image is opened.
        OptionGroup g3 = new OptionGroup();
        g3.addOption(M0_MAP_OPTION);
        g3.addOption(T1_MAP_OPTION);
        g3.addOption(R1_MAP_OPTION);

        ALL_OPTIONS.addOptionGroup(g3);

        ALL_OPTIONS.addOption(AIF_REF_ROI_OPTION);
        ALL_OPTIONS.addOption(TUMOUR_ROI_OPTION);
        ALL_OPTIONS.addOption(TUMOUR_REF_ROI_OPTION);
        // The description is changed on the clone before it is registered, so help output states
        // that the report applies only to ROI analysis.
        PDF_REPORT_OPTION.setDescription("Turns on PDF report generation " +
                "(effective for ROI analysis only).");
        ALL_OPTIONS.addOption(PDF_REPORT_OPTION);
    }

    /**
     * Constructor for Application with command-line interface.
     *
     * @param args the command-line arguments.
     */
    private DCEMRI(String[] args)
    {
        // initialize access to file system
        com.velsavia.platform.Platform.initialise();

        // check license is obtainable
        License license = License.getLicense(LICENSE_PRODUCT_NAME, com.velsavia.util.Build.getMajorVersion());
        // Without a licence the program exits with NO_LICENSE before any option is parsed or any
        // GUI is shown.
        if (license == null)
        {
            // no license
            System.exit(ExitStatus.NO_LICENSE.getStatus());
        }
        // Registration uses the licence obtained above, so it must come after the null check.
        com.velsavia.platform.Platform.registerProgram(APP_NAME, license);

        // check for duplicate options
        CommonOptions.checkForDuplicateOptions(ALL_OPTIONS);

        // initialize model instance
        try
        {
            // The default model is built reflectively through its no-argument constructor;
            // parseArguments replaces it only when -k names another model.
            this.model = DCEMRIModel.DEFAULT_MODEL_CLASS.getDeclaredConstructor().newInstance();
        }
        catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e)
        {
            // A missing or failing no-argument constructor on the default class is treated as an
            // internal error rather than a user error, so no ExitStatus is used.
            throw new InternalError(e.getMessage());
        }
        // initialize defaults
        this.nSteadyState = 0;
        // These defaults, like nSteadyState just above, are set before parseArguments runs, so any
        // value that parsing assigns replaces them.
        this.contrastArrival = 2.0F;
        this.arterialRelaxivity = 1.0F;
        this.tissueRelaxivity = 1.0F;
        this.arterialHaematocrit = 0.45F;

        // otherwise, run with a GUI
        if (!com.velsavia.platform.Platform.isCommandLine())
        {
            // The preferred startup directory becomes user.dir only if it is non-null, exists and
            // is a directory; otherwise the working directory is left unchanged.
            File preferredStartupDirectory = com.velsavia.util.Util.getPreferredStartupDirectory();
            if (preferredStartupDirectory != null && preferredStartupDirectory.exists() && preferredStartupDirectory.isDirectory())
            {
                System.setProperty("user.dir", preferredStartupDirectory.getPath());
            }

            // bring up a GUI
            DCEMRIFrame frame = new DCEMRIFrame();
            frame.setVisible(true);
            // Polls every 100 ms until the frame sets quitMe, then exits with NORMAL, so the
            // command-line code below never runs in GUI mode. An interrupted sleep is ignored and
            // the loop simply checks again.
            while (!frame.quitMe)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ie)
                {
                }
            }

            System.exit(ExitStatus.NORMAL.getStatus());
        }

        // set up command line options and then parse the arguments
        this.parseArguments(args, ALL_OPTIONS);
        // The worker stays null only if its constructor throws, and that path exits at once, so
        // execute below is never reached with null.
        DCEMRIWorker worker = null;
        try
        {
            // Arguments reach the worker's parameters by position only, and many share a type such
            // as float or String, so any change to either list must keep the two in the same
            // order.
            worker = new DCEMRIWorker(this.images,
                                      this.outputBaseName,
                                      this.tumourRoiFile,
                                      this.tumourRefRoiFile,
                                      this.aifRoiFileName2,
                                      this.contiguous,
                                      this.nTimes,
                                      this.nSteadyState,
                                      this.timeBetweenImages,
                                      this.contrastArrival,
                                      this.truncation,
                                      this.scanType,
                                      this.referenceMapType,
                                      this.referenceImage,
                                      this.recoveryTime,
                                      this.flipAngle,
                                      this.arterialRelaxivity,
                                      this.tissueRelaxivity,
                                      this.arterialHaematocrit,
                                      this.threshold,
                                      this.model,
                                      this.tissueLag,
                                      this.aifRoiFileName,
                                      this.aifRefRoiFile,
                                      this.aifFileName,
                                      this.nCandidatePix,
                                      this.nAutoAifPix,
                                      this.writeAifPix,
                                      this.brainFinder,
                                      this.brainThreshold,
                                      this.maskImage,
                                      this.maskRoisFile,
                                      this.registration,
                                      this.smoothingFwhm,
                                      this.verbose,
                                      this.pdfReport);
        }
        catch (InvalidArgumentException iae)
        {
            // Invalid-argument errors found while the worker is built are reported in the same
            // "APP: ERROR: message." format that parseArguments uses.
            System.err.println(APP_NAME + ": ERROR: " + iae.getMessage() + ".");
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }

        // execute the worker immediately
        worker.execute();
        // while the worker is running, call get to wait for it to finish
        ExitStatus status;
        try
        {
            // get blocks until the worker finishes and yields the ExitStatus it produced.
            status = worker.get();
            // A worker error message is printed whatever status came back, and the process then
            // exits with that status.
            if (worker.errorMessage != null)
            {
                System.err.println(APP_NAME + ": ERROR: " + worker.errorMessage + ".");
            }

            // exit with the status returned by the worker
            System.exit(status.getStatus());
        }
        catch (InterruptedException | CancellationException e)
        {
            // An interrupted wait and a cancelled worker both exit with CANCELLED_BY_USER.
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
        }
        catch (ExecutionException e)
        {
            // An ExecutionException carries a failure thrown inside the worker; its stack trace is
            // printed and the program exits with INTERNAL_ERROR.
            System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
            e.printStackTrace();
            System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
        }

        // all done
        System.exit(ExitStatus.NORMAL.getStatus());
    }

    /**
     * Parses the supplied command line to set application-specific fields.
     *
     * @param args    the command line to be parsed.
     * @param options the application-specific options for parsing.
     */
    void parseArguments(String[] args, Options options)
    {
        // The superclass handles the shared options first; the same args are then parsed a second
        // time here with GnuParser to read this program's own options.
        super.parseArguments(args, options, APP_NAME);
        CommandLineParser parser = new GnuParser();
        CommandLine line;
        try
        {
            // Parsing is done against ALL_OPTIONS. A missing -y, an unknown option, or two options
            // from the same group throws here and is handled by the catch blocks at the end.
            line = parser.parse(ALL_OPTIONS, args);

            // The PDF option is a flag: its presence alone turns the report on, and it takes no
            // value.
            if (line.hasOption(PDF_REPORT_OPTION.getOpt()))
                this.pdfReport = true;

            // Without -k the default model created in the constructor stays. If -k names no known
            // model, matched case-insensitively on model name or option specifier, the valid
            // models are listed and the program exits with INVALID_ARGUMENT.
            if (line.hasOption(DCEMRIModel.MODEL_OPTION.getOpt()))
            {
                String modelString = line.getOptionValue(DCEMRIModel.MODEL_OPTION.getOpt());
                try
                {
                    this.model = DCEMRIModel.newInstance(modelString);
                }
                catch (InvalidArgumentException iae)
                {
                    DCEMRIModel.printModelErrorMessage(System.err, APP_NAME);
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(IMAGE_TYPE_OPTION.getOpt()))
            {
                String typeString = line.getOptionValue(IMAGE_TYPE_OPTION.getOpt());
                // Matching is case-insensitive against each SequenceType's toString, so "flash"
                // selects FLASH. Any other text prints the accepted types and exits with
                // INVALID_ARGUMENT.
                if (typeString.equalsIgnoreCase(SequenceType.SR.toString()))
                    this.scanType = SequenceType.SR;
                else if (typeString.equalsIgnoreCase(SequenceType.IR.toString()))
                    this.scanType = SequenceType.IR;
                else if (typeString.equalsIgnoreCase(SequenceType.FLASH.toString()))
                    this.scanType = SequenceType.FLASH;
                else if (typeString.equalsIgnoreCase(SequenceType.SQ.toString()))
                    this.scanType = SequenceType.SQ;
                else
                {
                    System.err.println(APP_NAME + ": ERROR: pulse sequence must be one of:");
                    System.err.print(APP_NAME + ": ERROR:");
                    System.err.println("                 \"" + SequenceType.SR.name() +
                                       "\" (Saturation-Recovery)");
                    System.err.println("                 \"" + SequenceType.IR.name() +
                                       "\" (Inversion-Recovery)");
                    System.err.println("                 \"" + SequenceType.FLASH.name() +
                                       "\" (Inversion-Recovery)");
                    System.err.println(
                            "                 \"" + SequenceType.SQ.name() + "\" (Semi-quantitative)");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(RECOVERY_TIME_OPTION.getOpt()))
            {
                try
                {
                    // Zero and negative values are rejected, so "-o 0" exits with
                    // INVALID_ARGUMENT, and non-numeric text such as "abc" throws
                    // NumberFormatException and exits the same way. Without -o the field keeps its
                    // initial -1, which the later checks read as not given.
                    this.recoveryTime = Float.valueOf(line.getOptionValue(RECOVERY_TIME_OPTION.getOpt()));
                    if (this.recoveryTime <= 0.0F)
                    {
                        System.err.println(APP_NAME + ": ERROR: recovery time must be positive.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException nfe)
                {
                    System.err.println(APP_NAME + ": ERROR: recovery time: " + nfe.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(FLIP_ANGLE_OPTION.getOpt()))
            {
                try
                {
                    this.flipAngle = Float.valueOf(line.getOptionValue(FLIP_ANGLE_OPTION.getOpt()));
                    // Both ends are excluded, so 90 passes while 0 and 180 exit. As with the
                    // recovery time, the initial -1 means not given in the checks below.
                    if (this.flipAngle <= 0.0F || this.flipAngle >= 180.0F)
                    {
                        System.err.println(APP_NAME + ": ERROR: flip angle must be between 0 and 180 degrees.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                catch (NumberFormatException nfe)
                {
                    System.err.println(APP_NAME + ": ERROR: flip angle: " + nfe.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // Each map option opens its image and records the matching ConversionParams, and group
            // g3 lets at most one of the three get here. A file that cannot be opened exits with
            // IMAGE_OPEN_ERROR before referenceMapType is set.
            if (line.hasOption(M0_MAP_OPTION.getOpt()))
            {
                try
                {
                    this.referenceImage = com.velsavia.image.ImageUtils.getReadableImage(line.getOptionValue(M0_MAP_OPTION.getOpt()));
                }
                catch (InvalidImageException e)
                {
                    System.err.println(APP_NAME + ": ERROR opening M0-map reference image: " + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
                this.referenceMapType = ConversionParams.M0;
            }

            if (line.hasOption(T1_MAP_OPTION.getOpt()))
            {
                try
                {
                    this.referenceImage = com.velsavia.image.ImageUtils.getReadableImage(line.getOptionValue(T1_MAP_OPTION.getOpt()));
                }
                catch (InvalidImageException e)
                {
                    System.err
                            .println(APP_NAME + ": ERROR opening T1-map reference image: " + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
                this.referenceMapType = ConversionParams.T1;
            }

            if (line.hasOption(R1_MAP_OPTION.getOpt()))
            {
                try
                {
                    this.referenceImage = com.velsavia.image.ImageUtils.getReadableImage(line.getOptionValue(R1_MAP_OPTION.getOpt()));
                }
                catch (InvalidImageException e)
                {
                    System.err
                            .println(APP_NAME + ": ERROR opening R1-map reference image: " + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
                this.referenceMapType = ConversionParams.R1;
            }

            if (line.hasOption(AIF_REF_ROI_OPTION.getOpt()))
            {
                this.aifRefRoiFile = line.getOptionValue(AIF_REF_ROI_OPTION.getOpt());
            }

            if (line.hasOption(TUMOUR_ROI_OPTION.getOpt()))
            {
                this.tumourRoiFile = line.getOptionValue(TUMOUR_ROI_OPTION.getOpt());
            }

            if (line.hasOption(TUMOUR_REF_ROI_OPTION.getOpt()))
            {
                this.tumourRefRoiFile = line.getOptionValue(TUMOUR_REF_ROI_OPTION.getOpt());
            }


            // check for conflicting arguments
            if (this.scanType == SequenceType.SQ &&
                this.recoveryTime > 0.0F)
            {
                // recoveryTime stays -1 unless -o passed the positivity check, so a positive value
                // here means -o was given, which semi-quantitative estimation does not accept.
                System.err.println(
                        APP_NAME + ": ERROR: you may not specify the recovery time (option -" +
                        RECOVERY_TIME_OPTION.getOpt() +
                        ") for semi-quantitative estimation.");
                System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
            }

            // check for flip angle
            if (this.scanType != SequenceType.FLASH && this.flipAngle > 0.0F)
            {
                // flipAngle is above zero only when -A was given, so "-y SR -A 30", for example,
                // exits with CONFLICTING_ARGUMENTS.
                System.err.println(APP_NAME + ": ERROR: you may not specify the flip angle (option -" +
                                   FLIP_ANGLE_OPTION.getOpt() +
                                   ") for a " + this.scanType +
                                   " sequence.");
                System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
            }
            if (this.scanType == SequenceType.FLASH && this.flipAngle < 0.0F)
            {
                // A FLASH sequence given without -A leaves flipAngle at -1 and exits with
                // MISSING_ARGUMENT.
                System.err.println(APP_NAME + ": ERROR: you must specify the flip angle (option -" +
                                   FLIP_ANGLE_OPTION.getOpt() +
                                   ") for a " + this.scanType +
                                   " sequence.");
                System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
            }

            // check that the reference image is specified
            if (this.scanType == SequenceType.SR ||
                this.scanType == SequenceType.IR ||
                this.scanType == SequenceType.FLASH)
            {
                // SR, IR and FLASH each need both a reference map and a recovery time. The image
                // is checked first, so when neither is given only the reference image error is
                // reported.
                if (this.referenceImage == null)
                {
                    System.err.println(
                            APP_NAME + ": ERROR: the reference image must be specified with option -0 (zero) for pulse sequence type " +
                            this.scanType.toString() +
                            ".");
                    System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
                }

                // check that the recovery time is set
                if (this.recoveryTime <= 0.0F)
                {
                    System.err.println(APP_NAME + ": ERROR: you must specify the recovery time (option -" +
                                       RECOVERY_TIME_OPTION.getOpt() +
                                       ") for pulse sequence type " + this.scanType.toString() +
                                       ".");
                    System.exit(ExitStatus.MISSING_ARGUMENT.getStatus());
                }
            }
            if (this.scanType == com.velsavia.apps.perfusion.SequenceType.SQ)
            {
                // Semi-quantitative estimation is the reverse case and must have no reference map,
                // so "-y SQ -T1 map" exits with CONFLICTING_ARGUMENTS.
                if (this.referenceImage != null)
                {
                    System.err.println(APP_NAME + ": ERROR: semi-quantitative analysis does not need an reference image; do not define one.");
                    System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
                }
            }

            // Taking the AIF from ROIs while also registering the images exits with
            // CONFLICTING_ARGUMENTS.
            if (this.registration && this.aifRoiFileName != null)
            {
                System.err.println(APP_NAME + ": ERROR: definition of AIF from ROIs is not compatible with image registration.");
                System.exit(ExitStatus.CONFLICTING_ARGUMENTS.getStatus());
            }

            // With a tumour ROI, the inherited outputBaseName moves into aifRoiFileName2 and is
            // cleared. The worker then gets null for outputBaseName and the name in the
            // aifRoiFileName2 slot.
            if ((this.tumourRoiFile != null))
            {
                // move the ROI filename to the appropriate location
                this.aifRoiFileName2 = this.outputBaseName;
                this.outputBaseName = null;
            }
        }
        catch (UnrecognizedOptionException uoe)
        {
            // This catch must come before the ParseException one, because
            // UnrecognizedOptionException is its subclass. Both print the parser message and the
            // usage, then exit with UNRECOGNIZED_ARGUMENT.
            System.err.println(uoe.getMessage());
            this.printUsage(APP_NAME, options);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (ParseException pe)
        {
            // This catch is also reached for a missing required -y, an option missing its
            // argument, or two options from one OptionGroup.
            System.err.println(pe.getMessage());
            this.printUsage(APP_NAME, options);
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    } // parseArguments()

} // end of DCEMRI class

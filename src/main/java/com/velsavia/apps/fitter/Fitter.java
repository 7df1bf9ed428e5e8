/*
 * Runs the image fitter either as a window or from the command line, and ends the process with an
 * ExitStatus code. Static initialisers build the Apache Commons CLI option set, including options
 * that each registered function class supplies through reflection. On the command line, the
 * constructor calls parseArguments, which fills the instance fields and calls System.exit on any
 * bad input. Only after that does it pass those fields to a FitterWorker and wait for the worker's
 * result. In window mode the constructor instead polls an ImageFitterFrame until the frame asks to
 * quit.
 */
package com.velsavia.apps.fitter;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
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
 * This is the main class for the image fitter program.
 * It fits the parameters of a model function to a set of image data.
 *
 */
public class Fitter
{
    /**
     * The program name.
     */
    public static final String programName = "Fitter";

    /**
     * The program product name.
     */
    private static final String productName = "JimTools";

    /**
     * Command line option to specify calculation of RMS error in result.
     */
    public static final Option rmsOption;

    /**
     * OptionBuilder keeps its settings in static state, so each configuring call must come before
     * create in the same block; create builds the Option from the pending settings and clears them
     * for the next block.
     */
    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Causes an image of the RMS error between the fit and the data to be created.");
        OptionBuilder.withLongOpt("rms-error");
        // The option takes no argument, so parseArguments only tests whether it is present, using
        // the short name "rms".
        rmsOption = OptionBuilder.create("rms");
    }

    /**
     * Command line option to force output to be floating-point, even if supplied data are integer.
     */
    public static final Option forceFloatOption;

    static
    {
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Forces the output to have floating-point pixel values, regardless of the" +
                                      " input image pixel data type.");
        OptionBuilder.withLongOpt("force-float");
        // As a flag option it sets forceFloat in parseArguments and is passed through to
        // FitterWorker.
        forceFloatOption = OptionBuilder.create("f");
    }

    /**
     * Command line option to specify independent variables.
     */
    private static final Option xValuesOption;

    static
    {
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Supplies the independent variable values as a comma-separated list of values." +
                                      " If none are supplied, an attempt will be made to get the values from the" +
                                      " image, if the fitting function allows it.");
        OptionBuilder.withArgName("comma-separated-list");
        // parseArguments reads this argument back as a raw string and tokenises it itself, so this
        // type setting is not what turns the list into numbers.
        OptionBuilder.withType((float)1.0);
        OptionBuilder.withLongOpt("x-values");
        xValuesOption = OptionBuilder.create("x");
    }

    /**
     * Command line option to specify that the independent variable values are contiguous in a single input image.
     */
    private static final Option contiguousOption;

    static
    {
        // The clone means the new description is set on a separate Option and leaves the shared
        // CommonOptions.CONTIGUOUS object as it was.
        contiguousOption = (Option)CommonOptions.CONTIGUOUS.clone();
        contiguousOption.setDescription("Specify that the independent variable values are contiguous in the" +
                                        " input image (as opposed to the slices being contiguous)" +
                                        " if a single input image is used.");
    }

    /**
     * The command-line options.
     */
    private static final Options options;

    static
    {
        // The constructor checks this set with CommonOptions.checkForDuplicateOptions before
        // parsing, because short names from different sources share one namespace.
        options = new Options();

        // add the options that are common to all commands
        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERSION);
        options.addOption(CommonOptions.VERBOSE);

        // add the program specific options
        options.addOption(FunctionRegistry.functionOption);
        options.addOption(xValuesOption);
        options.addOption(CommonOptions.THRESHOLD);
        options.addOption(CommonOptions.BRAINFINDER);
        options.addOption(DynamicMaskSelectorWorker.BT_OPTION);
        options.addOption(CommonOptions.MASK_IMAGE);
        options.addOption(CommonOptions.MASK_ROIS);
        options.addOption(rmsOption);
        options.addOption(forceFloatOption);
        options.addOption(contiguousOption);

        // add the fittable function options
        for (Class functionClass: FunctionRegistry.getFunctionClasses())
        {
            try
            {
                // Each function class must provide a public static no-argument getFunctionOptions,
                // since invoke is called with a null target; its options are later read by that
                // class's CommandLine constructor.
                Method getFunctionOptions = functionClass.getMethod("getFunctionOptions");
                Option[] funcOptions = (Option[])getFunctionOptions.invoke(null);
                for (Option opt: funcOptions)
                    options.addOption(opt);
            }
            catch (Throwable e)
            {
                // Any failure in the lookup, the call or the cast to Option[] is turned into an
                // InternalError, so the Fitter class fails to initialise rather than running with
                // part of the options.
                e.printStackTrace(System.err);
                throw new InternalError(e.getMessage());
            }
        }
    }

    // private data
    private FittableFunction function = null;
    /**
     * The fields below start at these defaults and are overwritten only by parseArguments, in
     * command-line mode.
     */
    private boolean forceFloat = false;
    private boolean rmsError = false;
    private boolean verbose = false;
    private boolean contiguous = false;
    private float[] independentValues = null;
    /**
     * A null threshold means no threshold option was given; otherwise it holds the parsed Double.
     */
    private Double threshold = null;
    private boolean brainFinder = false; // should we use the brain finder algorithm?
    /**
     * This default of 0.35 is kept unless the brain threshold option is given together with the
     * brain finder option.
     */
    private Float brainThreshold = 0.35f; // brain threshold option
    private MaskBitSet maskImage = null;
    private File maskRois = null;
    /**
     * The array holds one entry per input image argument, in command-line order, and stays null in
     * window mode.
     */
    private ReadableImage[] inputImages = null;
    private String outputBaseName = null;
    
    /**
     * Main method.
     * @param args The command line arguments.
     */
    public static void main(String[] args)
    {
        // The constructor does all the work and ends with System.exit, so the new object is never
        // used.
        new Fitter(args);
    } // main(String[])


    /**
     * Constructor.
     * Runs the fitting algorithm.
     */
    private Fitter(String[] arguments)
    {
        // The platform is initialised first, because the license lookup and the program
        // registration that follow depend on it.
        Platform.initialise();

        // The license is looked up by product name and build major version; if none is found the
        // program exits before reading any arguments.
        com.velsavia.license.License license = com.velsavia.license.License.getLicense(Fitter.productName, Build.getMajorVersion());
        if (license == null)
            System.exit(ExitStatus.NO_LICENSE.getStatus()); // no valid license found, so exit  

        Platform.registerProgram(programName, license);

         // check we've not got any clashes in the options
        CommonOptions.checkForDuplicateOptions(options);

        // When the platform is not in command-line mode, the arguments are not parsed at all.
        if (!Platform.isCommandLine())
        {
            // ignore the command line options
            File startupDir = Util.getPreferredStartupDirectory();
            // user.dir is changed only when the preferred directory is an existing directory, so a
            // missing path leaves the process directory unchanged.
            if (startupDir != null && startupDir.exists() && startupDir.isDirectory())
                System.setProperty("user.dir", startupDir.getPath());

            ImageFitterFrame frame = new ImageFitterFrame();
            frame.setVisible(true);

            // The loop checks quitMe every 100 ms. An interrupt is swallowed and the loop goes on,
            // so only the frame ends window mode, which then falls through to the normal exit
            // below.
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
        else
        {
            // parseArguments exits the process on bad input. When it returns, outputBaseName,
            // inputImages and function are all set.
            this.parseArguments(arguments);

            FitterWorker worker = null;
            try
            {
                // Building the worker can already fail. An InvalidArgumentException and an
                // IOException are mapped to distinct exit codes before anything runs.
                worker = new FitterWorker(this.function,
                                          this.independentValues,
                                          this.inputImages,
                                          this.brainFinder,
                                          this.brainThreshold,
                                          this.maskImage,
                                          this.maskRois,
                                          this.outputBaseName,
                                          this.forceFloat,
                                          this.rmsError,
                                          this.contiguous,
                                          this.threshold,
                                          this.verbose);
            }
            catch (InvalidArgumentException e)
            {
                System.err.println(Fitter.programName + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            catch (IOException e)
            {
                System.err.println(Fitter.programName + ": ERROR: " + e.getMessage() + ".");
                System.exit(ExitStatus.IO_ERROR.getStatus());
            }
            
            // execute starts the worker, and get waits for the ExitStatus it produces.
            worker.execute();
            try
            {
                ExitStatus exitStatus = worker.get();

                // the worker must have finished, so print any error message
                if (worker.errorMessage != null)
                    System.err.println(Fitter.programName + ": ERROR: " + worker.errorMessage + ".");

                // The worker's own ExitStatus becomes the process exit code, even when it reports
                // an error.
                System.exit(exitStatus.getStatus());
            }
            catch (InterruptedException | CancellationException e)
            {
                // An interrupted wait and a cancelled worker both count as a user cancellation.
                System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
            }
            catch (ExecutionException e)
            {
                // An ExecutionException wraps an exception thrown inside the worker, so the stack
                // trace is printed to show where it came from.
                System.err.println(Fitter.programName + ": ERROR: " + e.getMessage() + ".");
                e.printStackTrace();
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        } // run from the command line

        // Only the window branch reaches here, because every command-line outcome above calls
        // System.exit itself.
        System.exit(ExitStatus.NORMAL.getStatus());
    } // constructor


    /**
     * Method to parse the items on the command line and to set up associated class attributes.
     *
     * @param arguments The command line arguments with which the program was called.
     */
    private void parseArguments(String arguments[])
    {
        // create the command line parser
        CommandLineParser parser = new GnuParser();

        // UnrecognizedOptionException is a subclass of ParseException and is caught first. Both
        // print usage and exit with UNRECOGNIZED_ARGUMENT.
        try
        {
            // parse the command line
            CommandLine line = parser.parse(Fitter.options, arguments);

            // print the help if requested, then exit
            if (line.hasOption(CommonOptions.HELP.getOpt()))
            {
                // Help is checked before version and before any validation, so "-help" works even
                // without positional arguments.
                Fitter.printUsage();
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }

            if (line.hasOption(CommonOptions.VERSION.getOpt()))
            {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

            if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
            {
                this.verbose = true;
            }

            Class functionClass = null;
            try
            {
                // If the value names no known function, the registry throws
                // InvalidArgumentException and the program exits. Otherwise functionClass is
                // non-null for the reflective construction below.
                functionClass = FunctionRegistry.findFunctionClass(line.getOptionValue(FunctionRegistry.functionOption.getOpt()));
            }
            catch (InvalidArgumentException e)
            {
                System.err.println(Fitter.programName + ": ERROR: invalid fittable function: " + e.getMessage() + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            if (line.hasOption(Fitter.rmsOption.getOpt()))
            {
                this.rmsError = true;
            }

            if (line.hasOption(Fitter.forceFloatOption.getOpt()))
                this.forceFloat = true;

            if (line.hasOption(Fitter.contiguousOption.getOpt()))
                this.contiguous = true;  

            if (line.hasOption(CommonOptions.THRESHOLD.getOpt()))
            {
                try
                {
                    // Double.valueOf accepts forms such as "1e3" or "-0.5"; any unparseable text
                    // exits with INVALID_ARGUMENT.
                    this.threshold = Double.valueOf(line.getOptionValue(CommonOptions.THRESHOLD.getOpt()));
                }
                catch (NumberFormatException e)
                {
                    System.err.println(Fitter.programName + ": ERROR: bad threshold value.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            if (line.hasOption(CommonOptions.BRAINFINDER.getOpt()))
                this.brainFinder = true;

            // The brain threshold is honoured only together with the brain finder option; on its
            // own it produces a warning and the 0.35 default stays.
            if (line.hasOption(DynamicMaskSelectorWorker.BT_OPTION.getOpt()))
            {
                if (this.brainFinder)
                {
                    try
                    {
                        this.brainThreshold = Float.parseFloat(line.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()));
                        // The range is open at both ends. For example, 0.35 passes, while 0.0 and
                        // 1.0 are rejected, and so is NaN, because it fails both comparisons.
                        if (this.brainThreshold > 0.0f && this.brainThreshold < 1.0f)
                        {
                            // do nothing - we have all we need
                        }
                        else
                        {
                            System.err.println(Fitter.programName + ": ERROR: brain threshold fraction must be" +
                                               " between 0 and 1 exclusive.");
                            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        System.err.println(Fitter.programName + ": ERROR: bad brain threshold fraction: " +
                                           line.getOptionValue(DynamicMaskSelectorWorker.BT_OPTION.getOpt()) + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                }
                else
                {
                    System.err.println(Fitter.programName + ": WARNING: brain isolation not enabled; brain threshold" +
                                       " fraction ignored.");
                }
            }

            if (line.hasOption(CommonOptions.MASK_IMAGE.getOpt()))
            {
                String maskImageName = line.getOptionValue(CommonOptions.MASK_IMAGE.getOpt());
                try
                {
                    // The mask image is opened and converted to a MaskBitSet immediately, so an
                    // unreadable mask stops the program before any input image is opened.
                    this.maskImage = new MaskBitSet(ImageUtils.getReadableImage(maskImageName));
                }
                catch (InvalidImageException e)
                {
                    System.err.println(Fitter.programName + ": ERROR: could not open mask image: "
                                       + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
            } 

            if (line.hasOption(CommonOptions.MASK_ROIS.getOpt()))
            {
                String maskRoisName = line.getOptionValue(CommonOptions.MASK_ROIS.getOpt());
                // Only a File handle is kept here; its existence is not checked in this method.
                this.maskRois = new File(maskRoisName);                
            }

            if (line.hasOption(Fitter.xValuesOption.getOpt()))
            {
                LinkedList<Double> tempList = new LinkedList<>();

                // get a List of the independent variable values
                try (StringReader stringReader = new StringReader(line.getOptionValue(Fitter.xValuesOption.getOpt())))
                {
                    // StreamTokenizer parses numbers by default, and commas are made whitespace.
                    // For example, "1,2.5, 4" yields 1.0, 2.5 and 4.0, while "1e3" yields 1.0
                    // followed by the word "e3", which is rejected.
                    StreamTokenizer tok = new StreamTokenizer(stringReader);
                    tok.whitespaceChars(',', ',');
                    try
                    {
                        while (tok.nextToken() != StreamTokenizer.TT_EOF)
                        {
                            // check it's a number
                            if (tok.ttype != StreamTokenizer.TT_NUMBER)
                            {
                                System.err.println(Fitter.programName + ": ERROR: invalid independent variable value: " +
                                                   tok.sval + ".");
                                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                            }
                            // nval is a double; it is narrowed to float only when the list is
                            // copied into independentValues.
                            tempList.add(tok.nval);
                        } // loop over variable value items
                    }
                    catch (IOException e)
                    {
                        System.err.println(Fitter.programName + ": ERROR reading variable values: " +
                                           e.getMessage() + ".");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                } // try-with-resources

                // create the array of independent variable values
                this.independentValues = new float[tempList.size()];
                for (int i = 0; i < tempList.size(); i++)
                {
                    this.independentValues[i] = tempList.get(i).floatValue();
                }
            }

            // get any remaining arguments

            String[] otherArgs = line.getArgs();

            // The first positional argument is the output base name and the rest are input images,
            // so at least one input image is required.
            if ((otherArgs == null) || (otherArgs.length < 2))
            {
                System.err.println(Fitter.programName +
                                   ": specify at least two non-optional arguments.");
                Fitter.printUsage();
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            this.outputBaseName = otherArgs[0];

            int nImages = otherArgs.length - 1; // number of input images

            // With several images, each image pairs with one independent value; for example, 3
            // images need exactly 3 values. A single image is checked against its slice count
            // further down.
            if (nImages != 1)
            {
                if ((this.independentValues != null) && (nImages != this.independentValues.length))
                {
                    System.err.println(Fitter.programName + ": ERROR: number of input images (" +
                                       nImages + ") does not mach the number of independent variable values (" +
                                       this.independentValues.length + ").");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            this.inputImages = new ReadableImage[nImages];
            for (int i = 0; i < nImages; i++)
            {
                try
                {
                    // Images are opened in argument order, offset by one to skip the output base
                    // name. The first one that fails to open ends the program.
                    this.inputImages[i] = ImageUtils.getReadableImage(otherArgs[1 + i]);
                }
                catch (InvalidImageException e)
                {
                    System.err.println(Fitter.programName + ": ERROR opening input file " +
                                       otherArgs[1 + i] + ": " + e.getMessage() + ".");
                    System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
                }
            } // loop over input files

            // A single image must hold the values for every variable in its slices. For example,
            // 24 slices with 4 values gives 6 per value, while 25 slices is rejected.
            if ((nImages == 1) && (this.independentValues != null))
            {
                int nval = this.independentValues.length; // number of variable values
                int totalNSlices = this.inputImages[0].getTotalNSlices();
                // The nval == 0 test comes first, so the modulo never divides by zero.
                if ((nval == 0) || (totalNSlices % nval != 0))
                {
                    System.err.println(Fitter.programName + ": ERROR: total number of slices (" +
                                       totalNSlices + ") is not a multiple of the number of independent variable values (" +
                                       nval + ").");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // get a constructor for the function class that takes a CommandLine as the argument
            Class[] types = new Class[] {CommandLine.class};
            Constructor constructor;
            try
            {
                constructor = functionClass.getConstructor(types);
                // create the function with the appropriate options
                this.function = (FittableFunction)constructor.newInstance(new Object[] {line});
            }
            catch (InstantiationException e)
            {
                System.err.println(Fitter.programName + ": ERROR: could not create " + functionClass + ": " + e.getMessage() + ".");
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
            catch (NoSuchMethodException e)
            {
                System.err.print(Fitter.programName + ": ERROR: the " + functionClass +
                                 " must be provided with a constructor " +
                                 functionClass + "(");
                // The expected signature is printed from types, for example
                // "(org.apache.commons.cli.CommandLine)", with commas only between entries.
                for (int i = 0; i < types.length; i++)
                {
                    System.err.print(types[i].getName());
                    if (i != types.length - 1)
                        System.err.print(",");
                }
                System.err.println(")");
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
            catch (IllegalAccessException e)
            {
                System.err.println(Fitter.programName + ": ERROR: illegal access: " + e.getMessage() + ".");
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
            catch (InvocationTargetException e)
            {
                // InvocationTargetException wraps an exception thrown by the function's own
                // constructor, so the cause's message is reported as a bad option.
                System.err.println(Fitter.programName + ": ERROR: bad option: " + e.getCause().getMessage() + ".");
                System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
            }
        }
        catch (UnrecognizedOptionException e1)
        {
            // The parser's message names the unknown option; usage follows so the valid options
            // are shown.
            System.err.println(e1.getMessage());
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
        catch (ParseException exp)
        {
            System.err.println(exp.getMessage());
            printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        }
    }


    /**
     * Prints out a usage message.
     */
    static void printUsage()
    {
        // The usage synopsis shows the output base name followed by one input image or several,
        // matching the positional checks in parseArguments.
        CommonOptions.printUsage(Fitter.programName, options, "outputBaseName [inputImage | inputImage1,inputImage2,..,inputImageN]");
    } // printUsage()

} // class Fitter

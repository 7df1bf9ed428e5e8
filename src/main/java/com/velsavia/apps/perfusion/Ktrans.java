/*
 * Runs a command-line pharmacokinetic fit. The constructor first lets parseArguments read the
 * options, the time step and two R1 files, then builds an arterial input function from the blood
 * curve, fits the chosen DCEMRIModel to the tissue curve, and prints the fitted values and RMS
 * error to standard output. parseArguments fills the shared fields aif, tissueCurve,
 * timeBetweenImages and fileArgs, so it must finish before any fitting or printing. Both files
 * become concentration curves by subtracting a pre-contrast baseline; the AIF may then be shifted
 * by a lag, and both curves may be cut at a final time point. Each error is written to standard
 * error and ends the process through System.exit with an ExitStatus code.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.dynamic.DynamicResult;
import com.velsavia.math.NotFittedException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.graph.TableSeparator;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;
import com.velsavia.util.CancelledException;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.MonitorWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/**
 * A command-line application to perform pharmacokinetic analysis of DCE-MRI data.
 */
public class Ktrans {

    /**
     * The name of this program, for help messages.
     */
    static final String PROGRAM_NAME = "Ktrans";

    /**
     * The vendor's name.
     */
    private static final String VENDOR_NAME = "SampleVendor";

    // command line options
    static private final Options options = new Options();

    static {
        // The options are registered once, when the class loads, so that parseArguments and
        // printUsage both see the same set; an option missing here is rejected by the parser as
        // unrecognised.
        options.addOption(Perfusion.truncationNumberOption);
        options.addOption(CommonOptions.HELP);
        options.addOption(CommonOptions.VERSION);
        options.addOption(CommonOptions.VERBOSE);
        options.addOption(Perfusion.imageNumberOption);
        options.addOption(Perfusion.lagOption);
        options.addOption(Perfusion.arterialHaematocritOption);
        options.addOption(DCEMRIModel.MODEL_OPTION);
    }

    // the image number at contrast arrival
    private int contrastImageIndex = 2;

    // the lag of the tissue response behind the AIF, in number of images
    private int aifLag = 0;

    // arterial haematocrit
    private float haematocrit = 0.45f;

    // model to use
    private DCEMRIModel model = null;

    // the last point to include in the AIF
    private Integer aifLastPoint = null;

    // whether to report verbose output
    private boolean verbose = false;

    // plasma concentration values
    private float[] aif = null;

    // tissue concentration values
    private float[] tissueCurve = null;

    // time between images (s)
    private float timeBetweenImages = -1f;

    // positional arguments: time between images, blood file and tissue file
    private String[] fileArgs = null;


    /**
     * Runs the analysis from the command line.
     *
     * @param argv command line arguments
     */
    public static void run(String[] argv) {
        // The constructor does all the work, from parsing through printing, so the new object is
        // not kept.
        new Ktrans(argv);
    }

    /**
     * Constructs the Ktrans object, which parses arguments, does the analysis, and
     * prints out the results.
     */
    private Ktrans(String[] argv) {

        // switch on file permissions
        com.velsavia.platform.Platform.initialise();
        // The program is registered with a null license object.
        com.velsavia.platform.Platform.registerProgram("Ktrans", (com.velsavia.license.License)null);

        // The check runs against the option set built in the static block, before any argument is
        // parsed.
        CommonOptions.checkForDuplicateOptions(options);

        // The default model is made by reflection before the arguments are read, so a model option
        // given on the command line replaces it in parseArguments.
        try {
            // default model
            model = DCEMRIModel.DEFAULT_MODEL_CLASS.getDeclaredConstructor().newInstance();
        }
        catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
            // A reflection failure here means the default model class cannot be built at all, so
            // it is raised as an InternalError rather than reported as bad user input.
            throw new InternalError(e.getMessage());
        }

        // This must come first, because it fills timeBetweenImages, aif, tissueCurve and fileArgs,
        // which the fit and all the printing below read; on any argument error it exits the
        // process instead of returning.
        this.parseArguments(argv);

        try {
            // The AIF samples start at contrast arrival and may already have been shifted by the
            // lag and truncated, so the input function and the tissue curve cover the same time
            // points.
            ArterialInputFunction inputFunction = ArterialInputFunction.fromSamples(this.timeBetweenImages,
                                                                                    this.aif);
            // The model must receive its input function before fit is called, since the fit
            // convolves against it.
            model.setInputFunction(inputFunction, this.timeBetweenImages);
            // The fit gets the tissue concentration curve built in parseArguments, zero for the
            // three integer settings, and null for both the autocorrelation estimate and the
            // monitor.
            DynamicResult result = model.fit(this.tissueCurve, 0, 0, 0, (AutoCorrelationEstimate)null, (MonitorWorker)null);

            // print out the results:
            // first header:
            if (verbose) {
                // The verbose header lines all start with "#", so the output can be read as a
                // commented data file.
                System.out.println("# " + new ActionHistoryItem("DCE-MRI analysis performed").toString());
                System.out.println("# Build version=\"" + Build.getVersion() + "\"");
                // The file names are taken from the parsed argument list.
                System.out.println("# File containing whole-blood R1 values=" + new File(this.fileArgs[1]).getAbsolutePath());
                // fileArgs holds the three positional arguments in order, so index 1 is the blood
                // file and index 2 the tissue file; index 0 is the time between images.
                System.out.println("# File containing tissue R1 values=" + new File(this.fileArgs[2]).getAbsolutePath());
                System.out.println("# Time between images=" + this.timeBetweenImages + "s");
                // contrastImageIndex was made zero-based in parseArguments, so adding one prints
                // the number the user gave; the default of 2 prints as 2.
                System.out.println("# Image number at contrast arrival=" + (this.contrastImageIndex + 1));
                System.out.println("# Lag of tissue response behind AIF=" + this.aifLag);
                if (this.aifLastPoint != null)
                    System.out.println("# Final time point of AIF=" + Integer.toString(this.aifLastPoint + this.contrastImageIndex - (this.aifLag > 0 ? this.aifLag : 0)));
                System.out.println("# Model used=" + model);
            }

            // The separator is looked up once and used between the time and value columns of every
            // data row below.
            String sep = TableSeparator.getPreferred().separator;
            // The three arrays are read by the same index, so the loop assumes the result gives
            // one name and one unit for each fitted value.
            float[] fittedVarValues = result.getFittedVarValues();
            String[] varNames = result.getVarNames();
            String[] varUnits = result.getVarUnits();
            // One line is printed for each fitted parameter, to six decimal places, followed by
            // its unit.
            for (int i = 0; i < fittedVarValues.length; i++)
                System.out.println("# " + varNames[i] + "=" +
                                   LocaleIndependentFormats.SIX_DP_FORMAT.format(fittedVarValues[i]) + " " + varUnits[i]);

            // print out the RMS error
            System.out.println("# RMS error=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(result.getRMSError()));

            // The curves are printed only in verbose mode; otherwise the output is just the fitted
            // parameters and the RMS error.
            if (verbose) {
                // now print out the input data and the fit, starting with the AIF:
                System.out.println("# AIF:");
                // Each curve starts with an explicit zero point at time zero, so sample i is
                // printed at time (i + 1) times the image interval; with a 2 s interval, the first
                // sample appears at 2.000.
                System.out.println("0.000 0.0000");
                for (int i = 0; i < this.aif.length; i++)
                    System.out.println(LocaleIndependentFormats.THREE_DP_FORMAT.format((i + 1) * timeBetweenImages) +
                                       sep +
                                       LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.aif[i]));
                // A lone "&" ends each data block, so the three curves can be told apart.
                System.out.println("&");

                // now print out the Ct data
                System.out.println("# Ct:");
                // The tissue curve gets the same zero point and the same time axis as the AIF.
                System.out.println("0.000 0.0000");
                // This loop is bounded by the AIF length, not the tissue length; parseArguments
                // ensures both arrays are the same length, since it checks them and truncates both
                // to the same size.
                for (int i = 0; i < this.aif.length; i++)
                    System.out.println(LocaleIndependentFormats.THREE_DP_FORMAT.format((i + 1) * timeBetweenImages) +
                                       sep +
                                       LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.tissueCurve[i]));
                System.out.println("&");

                // and finally the fitted data
                float[] fittedCurve = result.getFittedCurve();
                // The fitted curve is printed only when the result supplies one; a null curve
                // simply leaves out this block.
                if (fittedCurve != null) {
                    System.out.println("# Fitted Ct:");
                    System.out.println("0.000 0.0000");
                    for (int i = 0; i < fittedCurve.length; i++)
                        System.out.println(LocaleIndependentFormats.THREE_DP_FORMAT.format((i + 1) * timeBetweenImages) +
                                           sep +
                                           LocaleIndependentFormats.FOUR_DP_FORMAT.format(fittedCurve[i]));
                    System.out.println("&");
                }
            }
        } catch (java.lang.ArithmeticException e) {
            // Each failure type below maps to its own exit status, so a calling script can tell a
            // numerical failure, a cancellation and a bad argument apart.
            System.err.println(PROGRAM_NAME + ": " + e.getMessage() + ".");
            System.exit(ExitStatus.NUMERICAL_ERROR.getStatus());
        } catch (NotFittedException e) {
            System.err.println(PROGRAM_NAME + ": fitting failed: " + e.getMessage() + ".");
            System.exit(ExitStatus.NUMERICAL_ERROR.getStatus());
        } catch (CancelledException e) {
            System.err.println(PROGRAM_NAME + ": cancelled.");
            System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
        } catch (InvalidArgumentException e) {
            System.err.println("ERROR: " + e.getMessage());
            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
    } // Ktrans()


    /**
     * The order of steps matters: the options, especially haematocrit and contrast arrival, must
     * be parsed before the files are read, because both are used when R1 values are turned into
     * concentrations. The lag and truncation are applied only after both curves exist.
     */
    private void parseArguments(String[] argv) {
        // parse the commandline options
        CommandLineParser parser = new GnuParser();
        try {
            CommandLine line = parser.parse(options, argv);

            // check for help
            if (line.hasOption(CommonOptions.HELP.getOpt())) {
                // Help and version both end the process at once, so any other options or arguments
                // on the same line are ignored.
                this.printUsage();
                System.exit(ExitStatus.HELP_REQUESTED.getStatus());
            }

            // check for version
            if (line.hasOption(CommonOptions.VERSION.getOpt())) {
                Build.printVersion();
                System.exit(ExitStatus.NORMAL.getStatus());
            }

            // check for verbosity
            if (line.hasOption(CommonOptions.VERBOSE.getOpt())) {
                this.verbose = true;
            }

            // check for specified image number at contrast arrival
            if (line.hasOption(Perfusion.imageNumberOption.getOpt())) {
                String contrastImageIndexS = null;
                try {
                    contrastImageIndexS = line.getOptionValue(Perfusion.imageNumberOption.getOpt());
                    this.contrastImageIndex = Integer.parseInt(contrastImageIndexS);
                    // The check is made on the one-based value the user gives, before it is made
                    // zero-based at the end of option parsing.
                    if (this.contrastImageIndex < 1) {
                        System.err.println(PROGRAM_NAME + ": ERROR: invalid image number at contrast arrival; must be 1 or more.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                } catch (NumberFormatException ex) {
                    System.err.println(PROGRAM_NAME + ": ERROR: could not get image number at contrast arrival: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                } // try to parse the contrast arrival image number
            } // if image number at contrast arrival specified

            // check for lag / lead
            if (line.hasOption(Perfusion.lagOption.getOpt())) {
                String lagS = null;
                try {
                    lagS = line.getOptionValue(Perfusion.lagOption.getOpt());
                    // Any integer is accepted here; only a positive lag later shifts the AIF.
                    this.aifLag = Integer.parseInt(lagS);
                } catch (NumberFormatException ex) {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid AIF lead/lag value: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // check for truncation number
            if (line.hasOption(Perfusion.truncationNumberOption.getOpt())) {
                String aifLastPointS = null;
                try {
                    aifLastPointS = line.getOptionValue(Perfusion.truncationNumberOption.getOpt());
                    this.aifLastPoint = Integer.parseInt(aifLastPointS);
                    // The user's one-based final point is stored zero-based here, and is made
                    // relative to contrast arrival once the files have been read.
                    this.aifLastPoint = this.aifLastPoint - 1;  // make zero indexed
                } catch (NumberFormatException ex) {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid AIF final time point: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // check for model
            if (line.hasOption(DCEMRIModel.MODEL_OPTION.getOpt())) {
                String modelOptionS = line.getOptionValue(DCEMRIModel.MODEL_OPTION.getOpt());
                try {
                    // An unknown model name raises InvalidArgumentException, which is turned into
                    // the model error message and an exit with INVALID_ARGUMENT.
                    this.model = DCEMRIModel.newInstance(modelOptionS);
                }
                catch (InvalidArgumentException e) {
                    DCEMRIModel.printModelErrorMessage(System.err, PROGRAM_NAME);
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            }

            // check for arterial haematocrit
            if (line.hasOption(Perfusion.arterialHaematocritOption.getOpt())) {
                String haematocritS = null;
                try {
                    haematocritS = line.getOptionValue(Perfusion.arterialHaematocritOption.getOpt());
                    this.haematocrit = Float.parseFloat(haematocritS);
                    // The upper bound excludes 1 because the blood conversion divides by 1 -
                    // haematocrit, which would then be zero or negative.
                    if (this.haematocrit < 0.0f || this.haematocrit >= 1.0f) {
                        System.err.println(PROGRAM_NAME + ": ERROR: arterial haematocrit (must be between 0 and 1).");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }
                } catch (NumberFormatException ex) {
                    System.err.println(PROGRAM_NAME + ": ERROR: could not get arterial haematocrit: " + ex.getMessage());
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                } // try to parse the arterial haematocrit
            } // if arterial haematocrit specified

            // The decrement runs whether or not the option was given, so the default of 2 also
            // becomes index 1. That index then counts both the baseline images before arrival and
            // the first sample of each curve.
            this.contrastImageIndex--; // make it zero indexed

            // now get the arguments:
            String[] args = line.getArgs();
            // The positional arguments are kept so the verbose header can print the file paths
            // later.
            this.fileArgs = args;

            // check we have the right number of arguments
            if (args == null || args.length < 3) {
                System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments.");
                this.printUsage();
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }
            // Exactly three positional arguments are required: the time between images, the blood
            // file and the tissue file.
            if (args.length > 3) {
                System.err.println(PROGRAM_NAME + ": ERROR: too many arguments.");
                this.printUsage();
                System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
            }
            if (args.length < 3) {
                System.err.println(PROGRAM_NAME + ": ERROR: not enough arguments.");
                this.printUsage();
                System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
            }

            // get the time between images
            try {
                this.timeBetweenImages = Float.parseFloat(args[0]);
            } catch (NumberFormatException ex) {
                System.err.println(PROGRAM_NAME + ": ERROR invalid time between images: " + args[0] + ".");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }
            // A positive interval is required because it sets the time axis of the input function
            // and of every printed sample time.
            if (this.timeBetweenImages <= 0.0f) {
                System.err.println(PROGRAM_NAME + ": ERROR invalid time between images: " + this.timeBetweenImages + " (must be positive).");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            // read the two input files
            for (int i = 0; i < 2; i++) {
                // Index 1 + i reads the blood file on the first pass and the tissue file on the
                // second, and try-with-resources closes each reader, even when an error occurs.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(args[1 + i])))) {
                    // The tokenizer reports end of line, so the format can be checked as one
                    // number per line; # and // both start comments that run to the end of the
                    // line.
                    StreamTokenizer st = new StreamTokenizer(reader);
                    st.parseNumbers();
                    st.eolIsSignificant(true);
                    st.slashSlashComments(true);
                    st.commentChar('#');
                    List<Float> r1Values = new LinkedList<>();
                    // The tokenizer's number parsing stops at a letter, so "1E3" arrives as the
                    // number 1.0 followed by the word "E3".
                    String valueS = null; // to hold numeric value with alphabetical characters, e.g. "1E3"
                    while (st.nextToken() != StreamTokenizer.TT_EOF) {
                        if (st.ttype == StreamTokenizer.TT_NUMBER) {
                            valueS = Double.toString(st.nval);
                            int nextTokenType = st.nextToken();
                            // The exponent word is joined to the printed mantissa, giving "1.0E3",
                            // and Float.valueOf then reads it as 1000.
                            if (nextTokenType == StreamTokenizer.TT_WORD) { // concatenate the exponent, e.g. "E3", with the previous digits
                                valueS += st.sval;
                                nextTokenType = st.nextToken();
                            }
                            try {
                                r1Values.add(Float.valueOf(valueS));
                            } catch (NumberFormatException ex) {
                                System.err.println(PROGRAM_NAME + ": ERROR: parsing R1 value: invalid numeric value " +
                                                   valueS + " in file " + args[1 + i] + ".");
                                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                            }
                            // Each number must be followed by the end of its line; any other token
                            // after it is treated as unexpected text.
                            if (nextTokenType != StreamTokenizer.TT_EOL) {
                                System.err.println(PROGRAM_NAME + ": ERROR: parsing R1 value; unexpected text after numeric value: " +
                                                   st.toString() + " in file " + args[1 + i] + ".");
                                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                            }
                        } else if (st.ttype == StreamTokenizer.TT_EOL) {
                            // A token that is only an end of line is a blank or comment-only line
                            // and is skipped.
                            continue; // skip blank line
                        } else {
                            System.err.println(PROGRAM_NAME + ": ERROR: parsing R1 value: expected numeric value, got " +
                                               st.toString() + " in file " + args[1 + i] + ".");
                            System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                        } // if it didn't parse to a number
                    } // while we have not reached the end of the file

                    // now we have the full set of data for this file
                    int numR1Values = r1Values.size(); // the total number of datapoints in the series
                    // This requires at least one value at or after contrast arrival; with index 1,
                    // a file holding a single value is rejected.
                    if (this.contrastImageIndex >= numR1Values) {
                        System.err.println(PROGRAM_NAME + ": ERROR: data point number for contrast arrival is invalid for input R1 data.");
                        System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                    }

                    // calculate the baseline
                    float baseline = 0f;
                    // The baseline is the mean of the images before arrival. With index 2 and
                    // values 1.0 and 1.2, it is 0.5 + 0.6 = 1.1; with index 0 the loop does not
                    // run and the baseline stays 0.
                    for (int j = 0; j < this.contrastImageIndex; j++)
                        baseline += r1Values.get(j) / (float)this.contrastImageIndex;

                    // The first pass fills the AIF and the second fills the tissue curve; each
                    // keeps only the samples from contrast arrival onward.
                    switch (i) {
                        case 0:
                            // for the aif, convert to plasma concentration values
                            this.aif = new float[numR1Values - this.contrastImageIndex];
                            for (int j = this.contrastImageIndex; j < numR1Values; j++) {
                                // The blood R1 rise is divided by the plasma fraction. For
                                // example, R1 1.5 with baseline 1.0 and haematocrit 0.45 gives 0.5
                                // / 0.55 ≈ 0.909, and a negative rise is clamped to 0.
                                this.aif[j - this.contrastImageIndex] = (r1Values.get(j) - baseline) / (1.0f - this.haematocrit);
                                if (this.aif[j - this.contrastImageIndex] < 0.0f)
                                    this.aif[j - this.contrastImageIndex] = 0.0f;  // don't allow negative values
                            }
                            break;
                        case 1:
                            // for the tissue curve, convert to tissue concentration values
                            this.tissueCurve = new float[numR1Values - this.contrastImageIndex];
                            for (int j = this.contrastImageIndex; j < numR1Values; j++) {
                                // Tissue values use only the rise above baseline, with no
                                // haematocrit correction, and are also clamped at 0.
                                this.tissueCurve[j - this.contrastImageIndex] = r1Values.get(j) - baseline;
                                if (this.tissueCurve[j - this.contrastImageIndex] < 0.0f)
                                    this.tissueCurve[j - this.contrastImageIndex] = 0.0f;  // don't allow negative values
                            }
                            break;
                        default:
                            assert false : PROGRAM_NAME + ": ERROR: invalid fileIndex " + i;
                    } // switch on data file index

                } catch (FileNotFoundException ex) {
                    System.err.println(PROGRAM_NAME + ": ERROR: couldn't open " + (i == 0 ? "R1 (blood)" : "R1 (tissue)") + " file: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                } catch (IOException ex) {
                    System.err.println(PROGRAM_NAME + ": ERROR: reading " + (i == 0 ? "R1 (blood)" : "R1 (tissue)") + " values from file: " + ex.getMessage() + ".");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
            } // for each file

            // The two files must yield the same number of post-arrival samples, because the fit
            // and the printing walk both curves by the same index.
            if (this.aif.length != this.tissueCurve.length) {
                System.err.println(PROGRAM_NAME + ": ERROR: number of values in R1 blood file (" + this.aif.length +
                                   ") does not match number on R1 tissue file (" + this.tissueCurve.length + ").");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

            // now deal with any lag...
            if (this.aifLag > 0) {
                // work our way along the array of aif values, and pick the ones that match those
                // by the required lag
                for (int j = this.aif.length - 1; j >= this.aifLag; j--)
                    this.aif[j] = this.aif[j - this.aifLag];
                // now set the initial values to zero
                for (int j = 0; j < this.aifLag; j++)
                    this.aif[j] = 0.0f;
            } // positive lag

            // truncate the data if required
            if (this.aifLastPoint != null) {
                // trim down the last point to match the data arrays
                this.aifLastPoint = this.aifLastPoint - this.contrastImageIndex + 1;
                // A positive lag pushes the end forward by the same count as the shift. For
                // example, option 20 with arrival index 2 gives 19 - 2 + 1 = 18, and a lag of 2
                // makes it 20.
                if (this.aifLag > 0)
                    this.aifLastPoint += this.aifLag;
                // A final point before contrast arrival gives a negative length, so it is rejected
                // before copyOf is reached.
                if (this.aifLastPoint < 0) {
                    System.err.println(PROGRAM_NAME + ": ERROR: invalid AIF final time point; it is before contrast arrival.");
                    System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
                }
                // Both curves are cut to the same length, which keeps the equal-length rule
                // checked above.
                this.aif = Arrays.copyOf(this.aif, this.aifLastPoint);
                this.tissueCurve = Arrays.copyOf(this.tissueCurve, this.aifLastPoint);
            } // if we are specifying the end of the AIF

            // check we have enough data points
            if (this.aif.length < 3) {
                // At least three samples after arrival are required, counted after any truncation.
                System.err.println(PROGRAM_NAME + ": ERROR: number of data points between contrast arrival and end of data (" + this.aif.length + ").");
                System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
            }

        } catch (UnrecognizedOptionException ex) {
            // UnrecognizedOptionException is caught first because it is a subclass of
            // ParseException; both cases print the parser's message and the usage.
            System.err.println(ex.getMessage());
            this.printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        } catch (ParseException ex) {
            System.err.println(ex.getMessage());
            this.printUsage();
            System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
        } // try to parse command line
    } // parseArguments()


    /**
     * Prints out the usage for this program.
     */
    static void printUsage() {

        // The usage line lists the three positional arguments in the order parseArguments reads
        // them.
        CommonOptions.printUsage(PROGRAM_NAME, options, "timeBetweenImages R1BloodFile R1TissueFile");

        System.out.println("");
        System.out.println("Time between images is in seconds.");
        System.out.println("R1BloodFile and R1TissueFile are plain text files containing a single");
        System.out.println("column of numbers that are the R1 values for whole blood (AIF) and");
        // These notes describe the same file format that the tokenizer in parseArguments enforces:
        // one number per line, with # or // comments.
        System.out.println("tissue respectively. Comment lines can be introduced by # or //.");

    } // printUsage()

} // Ktrans class

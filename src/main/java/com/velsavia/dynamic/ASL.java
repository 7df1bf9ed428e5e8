/*
 * Fits a per-voxel general linear model to interleaved control/labelled ASL time series and turns
 * the label regressor's coefficient into cerebral blood flow. Either constructor, one taking GUI
 * parameters and one a parsed command line, checks and loads an optional fully-relaxed image and
 * T1 map of matching size. It then calls initialise, which computes the acquisition scaling factor
 * and builds the design matrix and its pseudo-inverse. fit then runs once per voxel on that shared
 * state. It projects the series past the steady-state scans onto the design, then scales,
 * normalises, optionally T1-corrects and clamps the result.
 */
package com.velsavia.dynamic;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * A multiple regression model used for the analysis of simple Arterial Spin Labelled (ASL) perfusion MR data.
 * <p>
 * Currently only 'simple' ASL image types are supported, i.e. where the control and labelled images are
 * acquired interleaved, as opposed to 'blocks' of control or labelled.
 */
public class ASL extends SelectableDynamicModel implements DynamicModel {

    /**
     * Keys for settings kept in a preferences node; USE_T1_MAP_PREFERENCE_NAME holds the same
     * string the T1 map panel reads and writes as a literal, so the two must be kept in step.
     */
    private static final String CONTROL_FIRST_PREFERENCE_NAME = "aslControlFirst";
    private static final String ACQ_TYPE_PREFERENCE_NAME = "aslAcqType";
    private static final String LAMBDA_PREFERENCE_NAME = "aslLambda";
    private static final String BLOOD_T1_MS_PREFERENCE_NAME = "aslBloodT1";
    private static final String ALPHA_PCASL_PREFERENCE_NAME = "aslAlphaPCASL";
    private static final String ALPHA_PASL_PREFERENCE_NAME = "aslAlphaPASL";
    private static final String DELAY_TIME_PREFERENCE_NAME = "aslDelayTime";
    private static final String TAU_PCASL_PREFERENCE_NAME = "aslPcaslTau";
    private static final String TI1_PASL_PREFERENCE_NAME = "aslPaslTI1";
    private static final String USE_FULLY_RELAXED_SCALING_PREFERENCE_NAME = "aslUseFullyRelaxedAScaling";
    private static final String USE_T1_MAP_PREFERENCE_NAME = "aslUseT1Map";

    private static final float DEFAULT_LAMBDA = 0.9f;
    private static final float MIN_LAMBDA = 0.01f;
    private static final float MAX_LAMBDA = 0.99f;
    private static final float LAMBDA_STEP = 0.01f;
    /**
     * On the command line a given blood T1 is rejected below 150 ms or above 10000 ms; the bounds
     * themselves are allowed.
     */
    private static final int DEFAULT_BLOOD_T1_MS = 1650;
    private static final int MIN_BLOOD_T1_MS = 150;
    private static final int MAX_BLOOD_T1_MS = 10000;
    /**
     * PCASL and PASL have separate alpha defaults, and both are quoted in the -a help text.
     */
    private static final float DEFAULT_ALPHA_PCASL = 0.85f;
    private static final float DEFAULT_ALPHA_PASL = 0.98f;
    private static final float MIN_ALPHA = 0.01f;
    private static final float MAX_ALPHA = 0.99f;
    private static final float ALPHA_STEP = 0.01f;
    private static final int DEFAULT_DELAY_MS = 2000; // post-labelling delay time, for PCASL; inversion time, for PASL
    private static final int MAX_DELAY_MS = 10000;
    private static final int DEFAULT_TAU_PCASL_MS = 1800; // default label duration
    private static final int MAX_TAU_PCASL_MS = 5000;
    private static final int DEFAULT_TI1_PASL_MS = 800; // the time that the inversion slice leaves the labelling slab
    private static final int MAX_TI1_PASL_MS = 5000;

    static final AcqType[] ACQ_TYPES = {AcqType.PCASL, AcqType.PASL};
    static final AcqType DEFAULT_ACQ_TYPE = ACQ_TYPES[0];
    /**
     * Default for the -C option, which accepts 0 to 16 cycles.
     */
    private static final int DEFAULT_N_CONFOUNDS_CYCLES = 0;

    /* ------------------------------- command-line/GUI arguments */

    /**
     * The "R" command-line option.
     */
    public static final Option CONTROL_FIRST_OPTION;

    /**
     * The "p" command-line option.
     */
    public static final Option PCASL_OPTION;

    /**
     * The "q" command-line option.
     */
    public static final Option PASL_OPTION;

    /**
     * The "L" command-line option, for lambda, the blood-brain partition coefficient.
     */
    public static final Option LAMBDA_OPTION;

    /**
     * The "1" command-line option.
     */
    public static final Option BLOOD_T1_OPTION;

    /**
     * The "a" command-line option, for alpha, the labelling efficiency.
     */
    public static final Option ALPHA_OPTION;

    /**
     * The "l" command-line option.
     */
    public static final Option DELAY_OPTION;

    /**
     * The "tau" command-line option.
     */
    public static final Option TAU_OPTION;

    /**
     * The "ti1" command-line option.
     */
    public static final Option TI1_OPTION;

    /**
     * The "r" command-line option.
     */
    public static final Option FULLY_RELAXED_IMAGE_OPTION;

    /**
     * The "t1" command-line option.
     */
    public static final Option T1_MAP_OPTION;

    /**
     * The "C" command-line option.
     */
    public static final Option N_CONFOUNDS_CYCLES_OPTION;

    static {
        // OptionBuilder keeps its settings in static state until create() builds the Option and
        // resets that state, so each group of calls must end in create before the next group
        // starts.
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("For ASL, specify that the control image comes first in the time-series, " +
                "as opposed to the labelled image.");
        OptionBuilder.withLongOpt("control-first");
        CONTROL_FIRST_OPTION = OptionBuilder.create("R");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("For ASL, specify that the acquisition was pseudo-continuous ASL (PCASL).");
        OptionBuilder.withLongOpt("pcasl");
        PCASL_OPTION = OptionBuilder.create("p");

        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("For ASL, specify that the acquisition was QUIPSS II pulsed ASL (PASL).");
        OptionBuilder.withLongOpt("pasl");
        PASL_OPTION = OptionBuilder.create("q");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("For ASL, specify the lambda (blood-brain partition coefficient) " +
                "value. "
                + "Default: " + DEFAULT_LAMBDA + ".");
        OptionBuilder.withArgName("lambda");
        OptionBuilder.withLongOpt("lambda");
        LAMBDA_OPTION = OptionBuilder.create("L");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("For ASL, specify the blood T1 value in milliseconds. "
                + "Default: " + DEFAULT_BLOOD_T1_MS + ".");
        OptionBuilder.withArgName("T1");
        OptionBuilder.withLongOpt("blood-t1");
        BLOOD_T1_OPTION = OptionBuilder.create("1");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("For ASL, specify the alpha (labelling efficiency) value. "
                + "Default for PCASL: " + DEFAULT_ALPHA_PCASL + "; " + "default for PASL: " + DEFAULT_ALPHA_PASL + ".");
        OptionBuilder.withArgName("alpha");
        OptionBuilder.withLongOpt("alpha");
        ALPHA_OPTION = OptionBuilder.create("a");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("For ASL, specify the post-labelling delay (PLD) for PCASL, or TI for PASL, " +
                "in milliseconds. " +
                "Default: " + DEFAULT_DELAY_MS + ".");
        OptionBuilder.withArgName("delay");
        OptionBuilder.withLongOpt("delay");
        DELAY_OPTION = OptionBuilder.create("l");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("For ASL, specify Tau (label duration) for PCASL, in milliseconds. " +
                "Default: " + DEFAULT_TAU_PCASL_MS + ".");
        OptionBuilder.withArgName("Tau");
        // tau and ti1 get no long option, so they are reached only by these names.
        TAU_OPTION = OptionBuilder.create("tau");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Specify TI1 for PASL, in milliseconds. Default: " + DEFAULT_TI1_PASL_MS + ".");
        OptionBuilder.withArgName("TI1");
        TI1_OPTION = OptionBuilder.create("ti1");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("For ASL, specify the name of the fully-relaxed (PD) image for scaling. " +
                "By default, no scaling is used.");
        OptionBuilder.withArgName("pd-image-name");
        OptionBuilder.withLongOpt("pd");
        FULLY_RELAXED_IMAGE_OPTION = OptionBuilder.create("r");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("For ASL, specify the name of the T1 map for correction of incomplete relaxtion. " +
                "The T1 values in the map must be in milliseconds. By default, no correction is done.");
        OptionBuilder.withArgName("t1-map-name");
        OptionBuilder.withLongOpt("t1");
        T1_MAP_OPTION = OptionBuilder.create("t1");

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("For ASL, specify the number of cycles for the confounds basis functions. " +
                "Default " + DEFAULT_N_CONFOUNDS_CYCLES + ".");
        OptionBuilder.withArgName("n-cycles");
        OptionBuilder.withLongOpt("cycles");
        N_CONFOUNDS_CYCLES_OPTION = OptionBuilder.create("C");
    }

    /**
     * Filled after the static block above has created every Option, which it relies on; the array
     * holds all twelve options, in the same order as the fields.
     */
    private static final Option[] ASL_OPTIONS = {
            CONTROL_FIRST_OPTION,
            PCASL_OPTION,
            PASL_OPTION,
            LAMBDA_OPTION,
            BLOOD_T1_OPTION,
            ALPHA_OPTION,
            DELAY_OPTION,
            TAU_OPTION,
            TI1_OPTION,
            FULLY_RELAXED_IMAGE_OPTION,
            T1_MAP_OPTION,
            N_CONFOUNDS_CYCLES_OPTION};

    // private instance variables
    private final float dt;
    /**
     * Number of leading scans that fit skips at the start of each series and that the design
     * matrix is built without.
     */
    private final int nSteadyStates;
    private final boolean controlFirst; // is the control image acquired in time-SLICE 0 (or 1)?
    /**
     * Not final because initialise sets it after the constructors' own assignments; fit multiplies
     * the label coefficient by it.
     */
    private float acqScalingFactor;
    private final int nCols;
    private final int nSlices;
    /**
     * Columns times rows, used by fit to turn (col, row, slice) into an index into the two
     * optional per-voxel arrays.
     */
    private final int pixelsPerSlice;
    /**
     * One PD value per voxel, or null, in which case fit normalises by the voxel's mean control
     * intensity instead.
     */
    private final float[] fullyRelaxedIntensities;
    /**
     * Per-voxel T1 in milliseconds, or null when no T1 correction is applied.
     */
    private final float[] t1Mapms;
    /**
     * One row per fitted time point and one column per regressor; set once in initialise and read
     * by fit.
     */
    private float[][] designMatrix;
    /**
     * Regressors by time points, so fit gets the coefficients as a plain matrix-vector product.
     */
    private float[][] moorePenrosePseudoInverse;

    /**
     * Protected no-argument constructor.
     */
    protected ASL() {
        // Every field is left zero or null and initialise is not called, so an instance built this
        // way has no design matrix and fit cannot run on it.
        this.dt = 0.0f;
        this.nSteadyStates = 0;
        this.controlFirst = false;
        this.acqScalingFactor = 1.0f;
        this.designMatrix = null;
        this.moorePenrosePseudoInverse = null;
        this.nCols = 0;
        this.nSlices = 0;
        this.pixelsPerSlice = 0;
        this.fullyRelaxedIntensities = null;
        this.t1Mapms = null;
    }

    /**
     * Constructor for the GUI.
     *
     * @param nTimePoints              the number of time points.
     * @param dt                       the time step.
     * @param acqType                  the ASL acquisition type.
     * @param nSteadyStates            the number of steady-state scans.
     * @param controlFirst             true if the control image comes first in the time-series, as opposed to the
     *                                 labelled image.
     * @param lambda                   the blood-brain partition coefficient.
     * @param bloodT1Ms                the T1 of blood in milliseconds.
     * @param alpha                    the labelling efficiency.
     * @param delayMs                  the post-labelling delay (PCASL) or inversion time (PASL) in milliseconds.
     * @param tauMs                    the bolus duration (PCASL only) in milliseconds.
     * @param ti1Ms                    the time that the inversion slice leaves the labelling slab (PASL only)
     *                                 in milliseconds.
     * @param fullyRelaxedImageName    the optional name of a fully-relaxed (PD) image for scaling, or null if
     *                                 no scaling is to be used.
     * @param t1MapName                the optional name of a T1 map image for T1 correction, or null if
     *                                 no correction is to be used.
     * @param image                    the image to be fitted, to get the image parameters.
     * @param confounds                the confounds to be included.
     * @param nSlices                  the number of slices in the images.
     * @throws InvalidArgumentException if the fully-relaxed or T1 map image cannot be read, or if the
     *                                  model can't be fitted given the parameters.
     */
    public ASL(final int nTimePoints,
               final float dt,
               final AcqType acqType,
               final int nSteadyStates,
               final boolean controlFirst,
               final float lambda,
               final float bloodT1Ms,
               final float alpha,
               final float delayMs,
               final float tauMs,
               final float ti1Ms,
               final String fullyRelaxedImageName,
               final String t1MapName,
               final ReadableImage image,
               final GLMConfounds confounds,
               final int nSlices)
            throws InvalidArgumentException {
        // The image supplies only its column and row counts; the slice count comes from the
        // nSlices argument, and nTimePoints goes on to initialise, which rejects fewer than two.
        this.dt = dt;
        this.nSteadyStates = nSteadyStates;
        this.controlFirst = controlFirst;
        this.nCols = image.getNCols();
        int nRows = image.getNRows();
        this.nSlices = nSlices;
        this.pixelsPerSlice = this.nCols * nRows;

        // The PD image must match the ASL image in columns, rows and slices, so its flat pixel
        // array lines up voxel for voxel with the index fit computes.
        if (fullyRelaxedImageName != null) {
            try {
                ReadableImage pdImg = ImageUtils.getReadableImage(fullyRelaxedImageName);
                if (pdImg.getNCols() != this.nCols) {
                    throw new InvalidArgumentException("fully-relaxed image does not have the same number of " +
                            "columns as the ASL image");
                }
                if (pdImg.getNRows() != nRows) {
                    throw new InvalidArgumentException("fully-relaxed image does not have the same number of " +
                            "rows as the ASL image");
                }
                if (pdImg.getNSlices() != nSlices) {
                    throw new InvalidArgumentException("fully-relaxed image does not have the same number of " +
                            "slices as the ASL image");
                }
                this.fullyRelaxedIntensities = pdImg.getPresentationPixelDataType().
                        getPixelsAsFloat(pdImg.getPix(true));
            } catch (InvalidImageException e) {
                throw new InvalidArgumentException("could not read fully-relaxed image: " + e.getMessage());
            }
        } else {
            this.fullyRelaxedIntensities = null;
        }

        // The optional T1 map gets the same size checks and float conversion as the PD image.
        if (t1MapName != null) {
            try {
                ReadableImage t1Img = ImageUtils.getReadableImage(t1MapName);
                if (t1Img.getNCols() != this.nCols) {
                    throw new InvalidArgumentException("T1 map does not have the same number of " +
                            "columns as the ASL image");
                }
                if (t1Img.getNRows() != nRows) {
                    throw new InvalidArgumentException("T1 map does not have the same number of " +
                            "rows as the ASL image");
                }
                if (t1Img.getNSlices() != nSlices) {
                    throw new InvalidArgumentException("T1 map does not have the same number of " +
                            "slices as the ASL image");
                }
                this.t1Mapms = t1Img.getPresentationPixelDataType().
                        getPixelsAsFloat(t1Img.getPix(true));
            } catch (InvalidImageException e) {
                throw new InvalidArgumentException("could not read T1 map: " + e.getMessage());
            }
        } else {
            this.t1Mapms = null;
        }

        // A NotFittedException from the design-matrix check is rewrapped with its cause, so
        // callers see only InvalidArgumentException.
        try {
            this.initialise(controlFirst, acqType, lambda, bloodT1Ms, alpha, delayMs, tauMs, ti1Ms, confounds,
                    nTimePoints, nSteadyStates);
        } catch (NotFittedException e) {
            throw new InvalidArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Shared by both constructors: sets acqScalingFactor for the acquisition type, then builds the
     * design matrix and its pseudo-inverse. It must run before fit, which reads all three.
     */
    private void initialise(final boolean controlFirst,
                            final AcqType acqType,
                            final float lambda,
                            final float bloodT1Ms,
                            final float alpha,
                            final float delayMs,
                            final float tauMs,
                            final float ti1Ms,
                            final GLMConfounds confounds,
                            final int nTimePoints,
                            final int nSteadyStates) throws NotFittedException, InvalidArgumentException {
        // Fewer than two time points cannot hold both a control and a labelled scan.
        if (nTimePoints < 2) {
            throw new InvalidArgumentException("not enough ASL cycles");
        }

        switch (acqType) {
            // Blood T1 is divided by 1000 to put it in seconds. With the defaults (lambda 0.9,
            // blood T1 1650 ms, alpha 0.85, delay 2000 ms, tau 1800 ms), the numerator is
            // 6000·0.9·exp(1.212) ≈ 18147. The denominator is 2·0.85·1.65·(1 − exp(−1.091)) ≈
            // 1.863, so the factor is about 9742.
            case PCASL:
                // scaling factor for pseudo-continuous ASL
                this.acqScalingFactor = (float) (6000.0f * lambda * (StrictMath.exp(delayMs / bloodT1Ms)) /
                        (2.0f * alpha * (bloodT1Ms / 1000f) * (1.0 - StrictMath.exp(-tauMs / bloodT1Ms))));
                break;
            // tauMs is not read on this path; with the defaults (lambda 0.9, blood T1 1650 ms,
            // alpha 0.98, delay 2000 ms, TI1 800 ms) the factor is 18147 / (2·0.98·0.8) ≈ 11573.
            case PASL:
                // scaling factor for QUIPSS II pulsed ASL
                this.acqScalingFactor = (float) (6000.0f * lambda * StrictMath.exp(delayMs / bloodT1Ms) /
                        (2.0f * alpha * (ti1Ms / 1000.0f)));
                break;
            default:
                // Any acquisition type other than these two ends in InternalError.
                throw new InternalError("unimplemented ASL acquisition: " + acqType);
        }
        // set up the design matrix
        Phase[] phases = new Phase[1];
        // fit treats coefficients[0] as the label-control effect, so this correlate must stay the
        // first argument of the append below.
        phases[0] = new Phase$RepeatingBlockPhase(1, 1, !controlFirst); // true signal has labelled first
        Correlate correlate = new Correlate("ASLResponse", phases, false);
        GLMCorrelates correlates = new GLMCorrelates(new Correlate[]{correlate},
                GLMCorrelates.TUnits.SCAN,
                (HRFParams) null); // no HRF for ASL
        // Both builders get nSteadyStates; fit asserts that the resulting rows equal the series
        // length minus the steady-state scans.
        float[][] correlatesDesignMatrix = correlates.getDesignMatrix(nTimePoints, dt, nSteadyStates);
        float[][] confoundsDesignMatrix = confounds.getDesignMatrix(nTimePoints, nSteadyStates);
        this.designMatrix = MatrixUtils.append(correlatesDesignMatrix, confoundsDesignMatrix);
        // More regressors than rows leaves the least-squares problem underdetermined; both
        // constructors turn this NotFittedException into InvalidArgumentException.
        if (this.designMatrix[0].length > this.designMatrix.length) {
            throw new NotFittedException("ill-conditioned: not enough time points for these confounds");
        }
        this.moorePenrosePseudoInverse = MatrixUtils.pseudoInverse(this.designMatrix);

        // Rows must exceed columns by at least two, e.g. 3 regressors need 5 fitted time points,
        // which is the minimum the message reports.
        if ((this.designMatrix.length - this.designMatrix[0].length - 1) <= 0) { // checking: not enough "residual" DOF
            throw new InvalidArgumentException("not enough time points (minimum: " +
                    (2 + this.designMatrix[0].length) + ")");
        }
    }

    @Override
    public String getModelName() {
        return "ASL";
    }

    @Override
    public String getModelDescription() {
        return "Arterial Spin Labelling perfusion analysis";
    }

    /**
     * Constructor for the command-line environment.
     *
     * @param line          the command line.
     * @param nTimePoints   the number of time points in the images.
     * @param dt            the time interval in seconds between successive scans.
     * @param nSteadyStates the number of steady-state scans.
     * @param nCols         the number of columns in the images.
     * @param nRows         the number of rows in the images.
     * @param nSlices       the number of slices in the images.
     * @throws InvalidArgumentException if the command-line arguments are invalid, or the model cannot be
     *                                  fitted given the parameters.
     */
    public ASL(final CommandLine line,
               final int nTimePoints,
               final float dt,
               final int nSteadyStates,
               final int nCols,
               final int nRows,
               final int nSlices) {
        // Every failure, including the checked InvalidArgumentException this signature does not
        // declare, is caught at the end and rethrown unchanged through sneakyThrow.
        try {
            // Rejected before any parsing: at least one scan must remain after the steady-state
            // scans.
            if (nSteadyStates >= nTimePoints) {
                throw new InvalidArgumentException("not enough time points (" + nTimePoints + ") for this number of " +
                        "pre-steady-states (" + nSteadyStates + ")");
            }

            this.dt = dt;
            this.nCols = nCols;
            this.nSlices = nSlices;
            this.pixelsPerSlice = nCols * nRows;

            // which is the control image?
            this.controlFirst = line.hasOption(CONTROL_FIRST_OPTION.getOpt());

            // which acquisition type?
            AcqType acqType;

            // PCASL wins if both flags are given; giving neither is an error, since this path has
            // no default acquisition type.
            if (line.hasOption(PCASL_OPTION.getOpt()))
                acqType = AcqType.PCASL;
            else if (line.hasOption(PASL_OPTION.getOpt()))
                acqType = AcqType.PASL;
            else {
                throw new InvalidArgumentException("for model " + this.getOptionName() + ", missing argument to select " +
                        "ASL acquisition type");
            }

            // blood-brain partition coefficient
            float lambda = DEFAULT_LAMBDA;
            if (line.hasOption(LAMBDA_OPTION.getOpt())) {
                try {
                    lambda = Float.valueOf(line.getOptionValue(LAMBDA_OPTION.getOpt()));
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException("invalid lambda value: " + e.getMessage(), e);
                }
                // Accepted lambda is above zero and at most one; without -L the default 0.9 is
                // used unchecked.
                if (lambda <= 0.0f || lambda > 1.0) {
                    throw new InvalidArgumentException("invalid lambda value (" + lambda + "): must be between " +
                            "zero and one");
                }
            }

            // blood T1
            float bloodT1Ms = DEFAULT_BLOOD_T1_MS;
            // Without -1 the default 1650 ms is used.
            if (line.hasOption(BLOOD_T1_OPTION.getOpt())) {
                try {
                    bloodT1Ms = Float.valueOf(line.getOptionValue(BLOOD_T1_OPTION.getOpt()));
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException("invalid blood T1 value: " + e.getMessage(), e);
                }
                if (bloodT1Ms < MIN_BLOOD_T1_MS) {
                    throw new InvalidArgumentException("infeasibly small blood T1 value (" + bloodT1Ms + ")");
                }
                if (bloodT1Ms > MAX_BLOOD_T1_MS) {
                    throw new InvalidArgumentException("infeasibly large blood T1 value (" + bloodT1Ms + ")");
                }
            }

            // alpha - labelling efficiency
            float alpha = acqType.getDefaultAlpha();
            // The alpha default just taken depends on acqType, which is why alpha is read after
            // the acquisition type; a given value must be above zero and at most one.
            if (line.hasOption(ALPHA_OPTION.getOpt())) {
                try {
                    alpha = Float.valueOf(line.getOptionValue(ALPHA_OPTION.getOpt()));
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException("invalid alpha value: " + e.getMessage(), e);
                }
                if (alpha <= 0.0f || alpha > 1.0) {
                    throw new InvalidArgumentException("invalid alpha value (" + alpha + "): must be between " +
                            "zero and one");
                }
            }

            // (post-labelling) delay time
            float delayMs = DEFAULT_DELAY_MS;
            // One value serves as the post-labelling delay for PCASL and as TI for PASL; it must
            // be above zero and at most 10000 ms.
            if (line.hasOption(DELAY_OPTION.getOpt())) {
                try {
                    delayMs = Float.valueOf(line.getOptionValue(DELAY_OPTION.getOpt()));
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException("invalid delay value: " + e.getMessage(), e);
                }
                if (delayMs <= 0.0f) {
                    throw new InvalidArgumentException("invalid delay value (" + delayMs + "): must be positive");
                }
                if (delayMs > MAX_DELAY_MS) {
                    throw new InvalidArgumentException("infeasibly large delay value (" + delayMs + ")");
                }
            }

            // Tau  - label duration
            float tauMs = DEFAULT_TAU_PCASL_MS;
            if (line.hasOption(TAU_OPTION.getOpt())) {
                // Tau is refused for PASL; the default still reaches initialise, but the PASL
                // formula never reads it.
                if (acqType != AcqType.PCASL) {
                    throw new InvalidArgumentException("Tau (label duration) may only be specified for PCASL " +
                            "acquisition");
                }
                try {
                    tauMs = Float.valueOf(line.getOptionValue(TAU_OPTION.getOpt()));
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException("invalid Tau value: " + e.getMessage(), e);
                }
                if (tauMs <= 0.0f) {
                    throw new InvalidArgumentException("invalid Tau value (" + tauMs + "): must be positive");
                }
                if (tauMs > MAX_TAU_PCASL_MS) {
                    throw new InvalidArgumentException("infeasibly large Tau value (" + tauMs + ")");
                }
            }

            // TI1 for QUIPSS II
            float ti1Ms = DEFAULT_TI1_PASL_MS;
            if (line.hasOption(TI1_OPTION.getOpt())) {
                // TI1 is likewise refused for PCASL, whose formula ignores the default passed
                // through.
                if (acqType != AcqType.PASL) {
                    throw new InvalidArgumentException("TI1 may only be specified for PASL acquisition");
                }
                try {
                    ti1Ms = Float.valueOf(line.getOptionValue(TI1_OPTION.getOpt()));
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException("invalid TI1 value: " + e.getMessage(), e);
                }
                if (ti1Ms <= 0.0f) {
                    throw new InvalidArgumentException("invalid TI1 value (" + ti1Ms + "): must be positive");
                }
                if (ti1Ms > MAX_TI1_PASL_MS) {
                    throw new InvalidArgumentException("infeasibly large TI1 value (" + ti1Ms + ")");
                }
            }

            // get the fully-relaxed image for scaling, if any
            if (line.hasOption(FULLY_RELAXED_IMAGE_OPTION.getOpt())) {
                // Same size checks and conversion as in the GUI constructor, with the file name
                // taken from the -r option value.
                try {
                    ReadableImage pdImg = ImageUtils.getReadableImage(line.getOptionValue(FULLY_RELAXED_IMAGE_OPTION.getOpt()));
                    if (pdImg.getNCols() != nCols) {
                        throw new InvalidArgumentException("fully-relaxed image does not have the same number of " +
                                "columns as the ASL image");
                    }
                    if (pdImg.getNRows() != nRows) {
                        throw new InvalidArgumentException("fully-relaxed image does not have the same number of " +
                                "rows as the ASL image");
                    }
                    if (pdImg.getNSlices() != nSlices) {
                        throw new InvalidArgumentException("fully-relaxed image does not have the same number of " +
                                "slices as the ASL image");
                    }
                    this.fullyRelaxedIntensities = pdImg.getPresentationPixelDataType().
                            getPixelsAsFloat(pdImg.getPix(true));
                } catch (InvalidImageException e) {
                    throw new InvalidArgumentException("error reading fully-relaxed image: " + e.getMessage());
                }
            } else {
                this.fullyRelaxedIntensities = null;
            }

            // get the T1 map for T1 correction, if any
            if (line.hasOption(T1_MAP_OPTION.getOpt())) {
                // Same size checks and conversion for the T1 map, with the file name taken from
                // the t1 option value.
                try {
                    ReadableImage t1Img = ImageUtils.getReadableImage(line.getOptionValue(T1_MAP_OPTION.getOpt()));
                    if (t1Img.getNCols() != nCols) {
                        throw new InvalidArgumentException("T1 map not have the same number of " +
                                "columns as the ASL image");
                    }
                    if (t1Img.getNRows() != nRows) {
                        throw new InvalidArgumentException("T1 map does not have the same number of " +
                                "rows as the ASL image");
                    }
                    if (t1Img.getNSlices() != nSlices) {
                        throw new InvalidArgumentException("T1 map does not have the same number of " +
                                "slices as the ASL image");
                    }
                    this.t1Mapms = t1Img.getPresentationPixelDataType().
                            getPixelsAsFloat(t1Img.getPix(true));
                } catch (InvalidImageException e) {
                    throw new InvalidArgumentException("error reading T1 map: " + e.getMessage());
                }
            } else {
                this.t1Mapms = null;
            }

            // do we have a valid number of confounds cycles?
            int nCycles = DEFAULT_N_CONFOUNDS_CYCLES;
            // Cycles must lie in 0 to 16 inclusive; the default 0 applies when -C is absent.
            if (line.hasOption(N_CONFOUNDS_CYCLES_OPTION.getOpt())) {
                try {
                    nCycles = Integer.valueOf(line.getOptionValue(N_CONFOUNDS_CYCLES_OPTION.getOpt()));
                } catch (NumberFormatException e) {
                    throw new InvalidArgumentException("invalid number of confounds cycles: " + e.getMessage(), e);
                }
                if (nCycles < 0) {
                    throw new InvalidArgumentException("invalid number of cycles (" + nCycles + "): must not be " +
                            "negative");
                }
                if (nCycles > 16) {
                    throw new InvalidArgumentException("too many cycles; max=" + 16);
                }
            }
            // The GUI constructor receives its confounds ready-made; here they are built from the
            // parsed cycle count.
            GLMConfounds confounds = new GLMConfounds(true, nCycles);
            // initialise receives the steady-state count as an argument rather than reading this
            // field.
            this.nSteadyStates = nSteadyStates;
            try {
                this.initialise(controlFirst, acqType, lambda, bloodT1Ms, alpha, delayMs, tauMs, ti1Ms, confounds,
                        nTimePoints, nSteadyStates);
            } catch (NotFittedException e) {
                throw new InvalidArgumentException(e.getMessage(), e);
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached at run time; it only tells
            // the compiler that this path ends.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String[] getVarNames() {
        // A single output variable, matching the one CBF value fit puts in each ASLResult; the
        // units and colour-mapping arrays below also have length one.
        return new String[]{"CBF"};
    }

    @Override
    public String[] getVarUnits() {
        return new String[]{"mL/100g/min"};
    }

    @Override
    public ColourMapping[] getVarColourMappings() {
        return new ColourMapping[]{ColourMapping.RBOW2};
    }

    @Override
    public boolean computesRMSDiff() {
        // fit always supplies an RMS residual in its result.
        return true;
    }

    @Override
    public boolean getCorrectAutoCorrelation() {
        return false; // not implemented for this model
    }

    @Override
    public float getDt() {
        return this.dt;
    }

    @Override
    public boolean getDoBonferroni() {
        return false;
    }

    /**
     * Does nothing, in line with getDoBonferroni returning false.
     */
    @Override
    public void setBonferroniN(float n) {
    }

    /**
     * Fits one voxel. y holds the whole series, steady-state scans included, but only the samples
     * after them are fitted. initialise must already have run. The result carries the CBF value, a
     * fitted series as long as y, and the RMS residual.
     */
    @Override
    public ASLResult fit(final float[] y,
                             final int col,
                             final int row,
                             final int slice,
                             AutoCorrelationEstimate autoCorrelationEstimate,
                             final MonitorWorker worker) throws CancelledException {
        // nFitPoints must equal the design matrix rows; only the assertion below checks this, and
        // only when assertions are enabled.
        int nFitPoints = y.length - this.nSteadyStates;
        int nRegressors = this.moorePenrosePseudoInverse.length;

        // Cancellation is checked once per voxel, before any work is done.
        if ((worker != null) && worker.isCancelled()) {
            throw new CancelledException();
        }

        assert (nFitPoints == this.moorePenrosePseudoInverse[0].length) :
                "time-series length (" + nFitPoints + ") does not match the number of rows in the design " +
                        "matrix (" + this.moorePenrosePseudoInverse[0].length + ")";

        // multiply the time points by the pseudo-inverse of the design matrix
        float[] coefficients = new float[nRegressors];
        // Coefficient r is the dot product of pseudo-inverse row r with the series shifted past
        // the steady states.
        for (int r = 0; r < nRegressors; r++) {
            for (int t = 0; t < nFitPoints; t++)
                coefficients[r] += this.moorePenrosePseudoInverse[r][t] * y[t + this.nSteadyStates];
        }

        // generate a fitted time-course
        float[] fittedSeries = new float[y.length];
        // The fitted values are written at the same offset as the data, so fittedSeries lines up
        // index for index with y.
        for (int t = 0; t < nFitPoints; t++) {
            for (int r = 0; r < nRegressors; r++) {
                fittedSeries[t + this.nSteadyStates] += this.designMatrix[t][r] * coefficients[r];
            }
        }
        // zeroth-order hold for steady state
        for (int t = 0; t < this.nSteadyStates; t++) {
            // Steady-state entries copy the first fitted value, e.g. with 2 steady states entries
            // 0 and 1 both equal entry 2; with none the loop does nothing.
            fittedSeries[t] = fittedSeries[this.nSteadyStates];
        }

        // calculate rms residual (excluding steady states)
        double sumSquaredResiduals = 0.0;
        // Steady-state samples are left out so the copied values are not counted as residuals.
        for (int t = this.nSteadyStates; t < y.length; t++) {
            sumSquaredResiduals += ((y[t] - fittedSeries[t]) * (y[t] - fittedSeries[t]));
        }
        // N.B. divide by *total* number of DOF (*not* residual DOF)
        float rmsResidual = (float) Math.sqrt(sumSquaredResiduals / (y.length - this.nSteadyStates));

        // calculate perfusion
        int index = slice * this.pixelsPerSlice + row * this.nCols + col;
        // Coefficient 0 is the label-control amplitude; acqScalingFactor converts it before
        // normalisation.
        float rawCbf = coefficients[0] * this.acqScalingFactor;

        float cbf;
        // Normalises by the voxel's PD value when a fully-relaxed image was loaded, otherwise by
        // the voxel's mean control intensity.
        if (this.fullyRelaxedIntensities != null) {
            // scale by fully-relaxed image
            cbf = rawCbf / this.fullyRelaxedIntensities[index];
        } else {
            // scale by the mean control image intensity, discounting steady-state scans
            int start = this.controlFirst ? 0 : 1;
            // Control scans sit at even indices when controlFirst is set and at odd ones
            // otherwise, and every second sample from start is summed once past the steady states.
            // E.g. controlFirst false, 3 steady states and 10 samples give t = 3, 5, 7, 9 and a
            // count of 4.
            float sum = 0.0f;
            int count = 0;
            for (int t = start; t < y.length; t += 2) {
                if (t >= this.nSteadyStates) {
                    sum += y[t];
                    count += 1;
                }
            }
            // With no control sample left after the steady states there is nothing to average, so
            // fit stops with InternalError instead of dividing by zero.
            if (count == 0) {
                throw new InternalError("too many steady states");
            }
            float scaleFactor = sum / count;
            cbf = rawCbf / scaleFactor;
        }
        // T1-correct, if applicable
        if (this.t1Mapms != null) {
            // dt is in seconds and the map in milliseconds, hence the factor 1000. E.g. dt 4 s and
            // T1 1300 ms give exp(−3.077) ≈ 0.046, so cbf is divided by about 0.954 and rises by
            // roughly 4.8%.
            cbf /= ((float) (1.0 - StrictMath.exp(-this.dt * 1000.0 / this.t1Mapms[index])));
        }
        // Negative flow estimates are reported as zero; the fitted series and residual keep their
        // computed values.
        if (cbf < 0.0f) {
            cbf = 0.0f;
        }

        return new ASLResult(this, cbf, fittedSeries, rmsResidual);
    }

    @Override
    public String toString() {
        // Uses the runtime class, so a subclass reports its own simple name.
        return this.getClass().getSimpleName();
    }

    /**
     * Returns the option name to be used for this ASL model.
     *
     * @return the name.
     */
    public static String getOptionName() {
        // The command-line constructor also quotes this name in its error for a missing
        // acquisition type.
        return "asl";
    }

    /**
     * Returns the command-line options specific to the ASL model, as an array of Option objects.
     *
     * @return the Options.
     */
    public static Option[] getModelOptions() {
        // Returns the shared static array itself, so a caller that replaces an element changes it
        // for every later caller.
        return ASL_OPTIONS;
    }

    @Override
    public ASL$Panel getSpecifierPanel(final AbstractDynamicFrame parentFrame, final String preferencesNodeName) {
        // A new panel is built on each call; nothing is cached.
        return new ASL$Panel(parentFrame, preferencesNodeName);
    }

    // rethrows any exception, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

} // ASL class

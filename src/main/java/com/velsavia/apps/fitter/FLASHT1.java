package com.velsavia.apps.fitter;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.PolynomialFit;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

/**
 * Fits the FLASH signal equation to the variation of MRI signal with flip angle.
 */
class FLASHT1 extends SRT1 implements FittableFunction
{
    /////////////////////// Command-line options ///////////////////////////////////////////////////////

    private final static String TR_PREFERENCE_NAME = "TR";
    private static final String FLIP_ANGLE_CALIBRATION_PREFERENCE_NAME = "flipAngleCalibration";
    private static final boolean DEFAULT_FLIP_ANGLE_CALIBRATION = false;
    private static final String ALPHA_NAME = "alpha";
    private static final String DEGREES_NAME = "deg.";

    public static final Option TR_OPTION;                   // repetition time (ms)

    public static final Option FLIP_ANGLE_CALIBRATION_OPTION;   // image for flip angle calibration

    static
    {
        // OptionBuilder holds static state, so each option's settings must all be made just before
        // its own create call.
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Set the repetition time (TR), in milliseconds.");
        OptionBuilder.withArgName(TR_PREFERENCE_NAME);
        OptionBuilder.withLongOpt(TR_PREFERENCE_NAME);
        TR_OPTION = OptionBuilder.create(TR_PREFERENCE_NAME);

        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Set the image for flip angle calibration to <image>.");
        OptionBuilder.withArgName("image");
        OptionBuilder.withLongOpt("flip-angle-calibration");
        FLIP_ANGLE_CALIBRATION_OPTION = OptionBuilder.create("fa");
    }

    /**
     * Returns the name of the function.
     * @return the name.
     */
    public String getFunctionName()
    {
        return "FLASH T1/R1";
    }

    /**
     * Returns a string description of the function.
     * This can contain HTML formatting elements (e.g. "<html>" etc.)
     * @return the description.
     */
    public String getFunctionDescription()
    {
        return "FLASH T<sub>1</sub> or R<sub>1</sub>";
    }


    /**
     * Returns the name of the independent variable.
     * @return the name.
     */
    public String getIndependentVariableName()
    {
        return "alpha";
    }

    /**
     * Returns the units of the independent variable, if any.
     * @return the units (if any), or the empty string.
     */
    public String getIndependentVariableUnits()
    {
        return DEGREES_NAME;
    }

    /**
     * Returns whether the image being fitted has a specified independent variable value.
     * For FLASHT1, the flip angle can be read from the image.
     * @return true if there is an independent variable present in the image.
     */
    public boolean canGetIndependentVariableValueFromImage()
    {
        return true;
    }

    /**
     * Returns an independent variable value set in the image.
     * E.g., the flip angle in the case of FLASH.
     * @param image      an image from which the value is to be read.
     * @param fileNumber the file number of the image to be read (generally 0, but may be &gt; 0 for a time-series).
     * @return the value that has been set in the image for this independent variable, or null if no value has been set.
     * @see #canGetIndependentVariableValueFromImage
     */
    public Float getIndependentVariableValue(final ReadableImage image, final int fileNumber)
    {
        return image.getFlipAngle();
    }

    /**
     * Get the function name.
     * @return the function name.
     */
    public static String getOptionName() { return "FLASHT1"; }

    /**
     * Gets the function specific options.
     * @return function specific options.
     */
    public static Option[] getFunctionOptions()
    {
        // The SRT1 options are cloned and the TR and calibration options appended, giving an array
        // two longer than SRT1's.
        final Option[] srT1Options = SRT1.getFunctionOptions();
        final Option[] options = new Option[srT1Options.length + 2];
        for (int i = 0; i < srT1Options.length; i++)
            options[i] = (Option)srT1Options[i].clone();
        options[srT1Options.length] = TR_OPTION;
        options[srT1Options.length + 1] = FLIP_ANGLE_CALIBRATION_OPTION;

        return options;
    }

    /////////////////// Fields specific to FLASH T1 model ////////////////////////////////////////////////

    /** the repetition time in milliseconds */
    final double TR;

    /** the flip angle calibration values, one per voxel of the calibration image */
    private float[] flipAngleCalibration = null;

    /** the number of columns in the flip angle calibration image */
    private int nCols = -1;

    /** the number of rows in the flip angle calibration image */
    private int nRows = -1;

    /** the number of slices in the flip angle calibration image */
    private int nSlices = -1;

    /**
     * Constructor for use in the GUI version.
     */
    public FLASHT1()
    {
        super();
        // TR is zero here, so every exp(-TR*R1) term in this object evaluates to 1.
        this.TR = 0.0;
    }

    /**
     * Constructor for use in the GUI and command-line version.
     *
     * @param r1 the fitting function will have R1 instead of T1 as a fittable parameter if this is true.
     * @param inSeconds  if true, then units of seconds, otherwise milliseconds will be assumed by the
     *                   fitting function.
     * @param maxValue   the maximum allowable output parameter value. If null, then default
     *                   limits on the parameter value are imposed.
     * @param tr the repetition time (ms).
     * @param flipAngleCalibrationImg the flip angle calibration image (or null if none).
     */
    public FLASHT1(final boolean r1, final boolean inSeconds, final Double maxValue, final double tr,
                   final String flipAngleCalibrationImg)
    {
        super(r1, inSeconds, maxValue);
        this.TR = tr;
        // Null leaves the calibration unset, and every voxel is then fitted with a flip angle
        // scale of 1.
        this.setFlipAngleCalibration(flipAngleCalibrationImg);
    } // constructor


    /**
     * Set the flip-angle calibration image.
     * @param flipAngleCalibrationImg the flip angle calibration image (or null if none).
     * @throws InvalidArgumentException if the flip angle calibration image is invalid.
     */
    @SneakyThrows
    private void setFlipAngleCalibration(String flipAngleCalibrationImg)
    {
        if (flipAngleCalibrationImg != null)
            try
            {
                ReadableImage flipAngleImage = ImageUtils.getReadableImage(flipAngleCalibrationImg);

                PixelDataType pdt = flipAngleImage.getPresentationPixelDataType();
                // Only floating-point images are accepted, because the map holds fractional scale
                // factors for the nominal flip angle.
                if (!pdt.isFloatingPointType())
                    throw new InvalidArgumentException("flip angle calibration image must be of " +
                        "floating-point data type (single or double precision)");

                int nDim = flipAngleImage.getNDim();
                if (nDim != 2 && nDim != 3)
                    throw new InvalidArgumentException("flip angle calibration image must be " +
                        "either 2- or 3-dimensional");

                this.nCols = flipAngleImage.getNCols();
                this.nRows = flipAngleImage.getNRows();
                this.nSlices = flipAngleImage.getTotalNSlices();

                Object obj = flipAngleImage.getPix(true);
                // The map is stored flat, in column-fastest order, with one value per voxel across
                // all slices.
                int nVals = this.nCols * this.nRows * this.nSlices;

                this.flipAngleCalibration = new float[nVals];
                for (int i = 0; i < nVals; i++)
                    this.flipAngleCalibration[i] = (float) pdt.getDoubleValue(obj, i);
            }
            catch (InvalidImageException e)
            {
                throw new InvalidArgumentException("bad flip angle calibration image: " + e.getMessage());
            }

    } // setFlipAngleCalibration

    /**
     * Constructor for the command-line version.
     * @param line the command-line arguments.
     * @exception InvalidArgumentException if the command-line was incorrectly specified.
     */
    @SneakyThrows
    public FLASHT1(final CommandLine line)
    {
        super(line);

        // TR has no default on the command line; its absence, or text that does not parse as a
        // number, ends construction with InvalidArgumentException.
        if (!line.hasOption(TR_OPTION.getOpt()))
            throw new InvalidArgumentException("TR must be specified with option -" + TR_OPTION.getOpt());
        else
            try
            {
                this.TR = Double.valueOf(line.getOptionValue(TR_OPTION.getOpt()));
            }
            catch (NumberFormatException e)
            {
                throw new InvalidArgumentException("invalid TR: " + e.getMessage(), e);
            }
        if (line.hasOption(FLIP_ANGLE_CALIBRATION_OPTION.getOpt()))
        {
            // load the flip angle calibration image
            this.setFlipAngleCalibration(line.getOptionValue(FLIP_ANGLE_CALIBRATION_OPTION.getOpt()));
        }

    } // command line constructor

    /**
     * Fits the FLASH model to a given vector of signal values as a function of flip angle.
     * The fit uses a linearised form of the FLASH model:
     * S(alpha) = M0*sin(alpha)*(1-exp(-TR/T1))/(1-cos(alpha)*exp(-TR/T1) which can be
     * re-cast in the form
     * S(alpha)/sin(alpha) = a[0] + a[1]*S(alpha)/tan(alpha), where
     * a[0] = M0*(1-exp(-TR/T1)), and a[1] = exp(-TR/T1).
     *
     * The linear parameters a[0] and a[1] can be used as a starting estimate for a more
     * traditional least squares fit to data of the form:
     *
     * y(x) = M0*sin(x)*(1-exp(-TR/T1))/(1-cos(x)*exp(-TR/T1))
     *
     * @param flipAngles          the independent variable values of the samples in degrees.
     * @param s                  the dependent variable values of the samples (signal).
     * @param column             the column number of the voxel whose data is being fitted, starting at 0.
     *                           Used to look up the flip angle calibration (may be null).
     * @param row                the row number of the voxel whose data is being fitted, starting at 0.
     *                           Used to look up the flip angle calibration (may be null).
     * @param slice              the slice number of the voxel whose data is being fitted, starting at 0.
     *                           Used to look up the flip angle calibration (may be null).
     * @return the fit results, in the order M0 followed by either R1 or T1 depending on whether
     * {@link #fitR1} is true or false, followed by the root mean squared fitting error and the
     * fitted values of all the data points.
     * @throws NotFittedException if a fit could not be obtained.
     * @throws InvalidArgumentException for invalid arguments.
     */
    public FitResult fit(final float[] flipAngles,
                         final float[] s,
                         final Integer column,
                         final Integer row,
                         final Integer slice)
        throws NotFittedException, InvalidArgumentException
    {
        int n = flipAngles.length;      // number of samples of data

        // Two points are the minimum for the two-parameter straight-line fit used for the start
        // values.
        if (n < 2)
            throw new InvalidArgumentException("at least 2 flip angles are required");

        if (n != s.length)
            throw new InvalidArgumentException("mismatched data lengths");

        // get the scale to be applied to the flip angles from the angle calibration image
        float flipAngleScale = 1.0F;

        // The calibration is applied only when a map is loaded and all three voxel indices are
        // given; otherwise the scale stays at 1.
        if (this.flipAngleCalibration != null &&
            column != null && row != null && slice != null)
        {
            // a flip angle calibration image was provided - check that it can be used successfully
            if (column >= this.nCols)
                throw new InvalidArgumentException("number of columns in the flip angle calibration image" +
                    " does not match that in the image being fitted");
            else if (row >= this.nRows)
                throw new InvalidArgumentException("number of rows in the flip angle calibration image" +
                    " does not match that in the image being fitted");
            else if (slice >= this.nSlices)
                throw new InvalidArgumentException("number of slice in the flip angle calibration image" +
                    " does not match that in the image being fitted");

            // Flat index into the map. For example, with nCols 4 and nRows 3, slice 1, row 2,
            // column 3 gives 12 + 8 + 3 = 23.
            int i = slice * this.nRows * this.nCols +
                    row * this.nCols +
                    column;
            flipAngleScale = this.flipAngleCalibration[i];
        }

        // first line up the independent variables we want to fit
        float[] x = new float[n];
        for (int i = 0; i < n; i++)
            x[i] = (float)(flipAngles[i] * StrictMath.PI / 180.0) * flipAngleScale; // convert to radians, and scale from map

        // now fit
        try
        {
            // first get some start values using a linearised version of the FLASH equation
            float[] result = this.fitLinearised(x, s);

            // now refine using Serial Minimisation
            result = this.fitSerialMinimise(result, x, s);

            // check the fitted parameters for out-of-range values
            double m0 = result[0];
            // Here the second parameter is always a rate in the units of TR; it is turned into T1
            // only when the results are packed.
            double r1OrT1 = result[1];

            if (m0 < 0.0)
                throw new NotFittedException("negative M0");

            if (r1OrT1 <= 0.0)
            {
                if (this.fitR1)
                    throw new NotFittedException("negative R1");
                else
                    throw new NotFittedException("negative T1");
            }

            // check for too large values
            if (this.maxValue != null)
            {
                if (this.fitR1)
                {
                    if (r1OrT1 > this.maxValue)
                        throw new NotFittedException("R1 value too large");
                }
                else
                {
                    // In T1 mode the limit is compared with 1/R1, which is T1.
                    if ((1.0 / r1OrT1) > this.maxValue)
                        throw new NotFittedException("T1 value too large");
                }
            }
            else
            {
                // assign some large limits if nothing was set by user
                if (this.fitR1)
                {
                    // Default ceilings, in the units of TR: R1 at most 100, or T1 at most 10000.
                    if (r1OrT1 > 100.0)
                        throw new NotFittedException("R1 value too large");
                }
                else
                {
                    if ((1.0 / r1OrT1) > 10000.0)
                        throw new NotFittedException("T1 value too large");
                }
            }

            // calculate rms error over all the data
            double sumSqError = 0.0;
            float[] y = new float[n];      // fitted data points
            for (int i = 0; i < n; i++)
            {
                // The fitted curve uses the rate in TR units, so this loop must run before the
                // conversion to seconds below.
                y[i] = (float)(m0 *
                               Math.sin(x[i]) *
                               (1.0 - Math.exp((-this.TR * r1OrT1))) /
                               (1.0 - Math.cos(x[i]) * Math.exp((-this.TR * r1OrT1))));
                final double error = s[i] - y[i];
                sumSqError += error * error;
            }
            // RMS error over all n points. For example, a squared-error sum of 28 over 7 points
            // gives sqrt(4) = 2.
            final double fittingError = Math.sqrt(sumSqError / n);

            // Multiplying the rate by 1000 turns a per-millisecond value into per-second; for
            // example, 0.01 per ms becomes 10 per s, so T1 becomes 0.1 s.
            if (this.unitsSeconds)
                r1OrT1 *= 1000.0;

            final float[] params;
            if (this.fitR1)
                params = new float[] {(float)m0, (float)r1OrT1};
            else
                params = new float[] {(float)m0, (float)(1.0 / r1OrT1)};
            // Parameters are in the order M0, then R1 or T1, followed by the RMS error and the
            // fitted curve values.
            return new FitResult(params, (float)fittingError, y);
        }
        catch (CancelledException e)
        {
            // A cancelled minimisation is reported to callers as a failed fit.
            throw new NotFittedException("cancelled");
        }

    } // public FitResult fit(....)



    /**
     * Fits a linearised form of the FLASH equation to the data.
     * @param x the independent variable values, alpha, in radians.
     * @param s the signal values.
     * @throws NotFittedException if an appropriate fit was not obtained.
     */
    private float[] fitLinearised(final float[] x, final float s[])
        throws NotFittedException
    {
        final int n = x.length;

        // linearise, and get the linear least squares fit
        double[] y1 = new double[n];
        double[] y2 = new double[n];
        double[] y3 = new double[n];

        // Builds the straight line S/sin(alpha) = a[0] + a[1]*S/tan(alpha) described in the fit
        // method's comment.
        for (int i=0; i < n; i++)
        {
            y1[i] = (double)s[i] / StrictMath.tan(x[i]);
            y2[i] = (double)s[i] / StrictMath.sin(x[i]);
            y3[i] = 1.0; // for final additive term in polynomial
        }

        PolynomialFit polFit = null;
        try
        {
            polFit = new PolynomialFit(1, y1, y2, y3);
        }
        catch (InvalidArgumentException e)
        {
            throw new NotFittedException(e.getMessage());
        }

        // now get the coefficients from the fit
        double[] a = polFit.getCoefficients();

        // retrieve and return the fitted values of M0 and R1
        float m0 = 1.0F;       // initialise with a sensible value
        // a[1] stands for exp(-TR*R1), which lies between 0 and 1, so M0 = a[0]/(1-a[1]) is worked
        // out only when a[1] is below 1; otherwise M0 stays at 1.
        if (a[1] < 1.0)
            m0 = (float)(a[0] / (1.0 - a[1]));

        float r1 = 1.0F; // initialise with a sensible value
        // R1 = -ln(a[1])/TR needs a[1] above 0. For example, TR 20 with a[1] = exp(-0.2) = 0.8187
        // gives R1 = 0.01, that is, T1 = 100.
        if (a[1] > 0.0)
            r1 = (float)(-StrictMath.log(a[1]) / this.TR);

        return new float[] {m0, r1};
    }

    /**
     * Attempts to find a minimum in the sum of squares of the residuals for
     * the flip angles fitted to the data for the given starting estimate
     * of parameters. Uses the Serial Minimisation method.
     * @param s the starting estimate for the fit parameters.
     * @param x the independent variable values, alpha, in radians.
     * @param y the signal values.
     * @return the fitted parameters.
     * @throws NotFittedException if the search did not converge.
     * @throws CancelledException if it was necessary to cancel the fitting procedure.
     * @throws InvalidArgumentException for invalid arguments.
     */
    float[] fitSerialMinimise(final float[] s, final float[] x, final float[] y)
        throws NotFittedException, CancelledException, InvalidArgumentException
    {
        final FlashT1ResidualFunction residualFunction = new FlashT1ResidualFunction(this, x, y);

        // The initial step for M0 is a thousandth of its starting value (1 for a start of 1000);
        // R1 uses a fixed step of 0.1.
        final float[] smallChange = new float[]{s[0] / 1000.0f, 0.1f};
        final BrentMinimiser brent = new BrentMinimiser(residualFunction,
                                                  s,
                                                  smallChange,
                                                  0.001f,
                                                  1000,
                                                  (MonitorWorker) null,
                                                  false);
        float[] a;
        a = brent.minimise();

        return a;
    }

    /**
     * Evaluates the function.
     * This function is used for calculating the curve of best fit to be plotted.
     * @param x the independent variable value.
     * @param result the fit result for the current pixel.
     * @param column the column number of the voxel whose data is being fitted, starting at 0.
     *               Not used (may be null).
     * @param row the row number of the voxel whose data is being fitted, starting at 0.
     *            Not used (may be null).
     * @param slice the slice number of the voxel whose data is being fitted, starting at 0.
     *              Not used (may be null).
     * @return the y value.
     */
    public double eval(final double x,
                       final FitResult result,
                       final Integer column, final Integer row, final Integer slice)
    {
        // x is taken in degrees here, as in fit before conversion to radians.
        double xRad = x * StrictMath.PI / 180.0;
        float[] a = result.getParameters();
        final double m0 = a[0];
        double r1;
        if (this.fitR1)
            r1 = a[1];
        else
            r1 = (1.0 / a[1]);
        // Undoes the per-second conversion made in fit, so the rate is again in the units of TR.
        if (this.unitsSeconds)
            r1 /= 1000.0;

        return m0 * StrictMath.sin(xRad) * (1.0 - Math.exp((-this.TR * r1))) /
                    (1.0 - StrictMath.cos(xRad) * Math.exp((-this.TR * r1)));
    } // eval

    /**
     * Gets a panel that handles the input of user parameters for this function.
     * @param imgFitterFrame   the main GUI frame for updates.
     * @param varName name of the variable to put in the variable name field.
     * @return the panel for this function.
     */
    public FunctionPanel getSpecifierPanel(final ImageFitterFrame imgFitterFrame,
                                       final String varName)
    {
        return new FlashT1Panel(imgFitterFrame, varName);
    }

    /**
     * Returns the function string.
     * @return the function string for the equation fitted by this function.
     */
    public String toString()
    {
        if (this.fitR1)
        {
            return "M0*sin(alpha)*(1-exp(-TR*R1))/(1-cos(alpha)*exp(-TR*R1))";
        }
        else
        {
            return "M0*sin(alpha)*(1-exp(-TR/T1))/(1-cos(alpha)*exp(-TR/T1))";
        }
    }

    public static void main(String args[])
    {
        // Noise-free check. It builds signals for M0 1000, T1 100 and TR 20 at seven flip angles,
        // fits them, and exits with the failure status if M0 or T1 is off by more than 0.001.
        System.out.println("Testing " + FLASHT1.class.getSimpleName());

        // make some test data for ideal data with no noise
        float M0 = 1000.0F;
        float T1 = 100f;
        float TR = 20f;
        float alphas[] = new float[] {10f, 20f, 30f, 40f, 50f, 60f, 70f}; // degrees
        float s[] = new float[alphas.length];
        for (int i = 0; i < alphas.length; i++)
        {
            double alpha = alphas[i] * StrictMath.PI/180;
            s[i] =
                    (float)(M0 *
                         Math.sin(alpha) *
                         (1 - Math.exp(-TR/T1)) /
                         (1 - Math.exp(-TR/T1) * Math.cos(alpha)));
        }
        try
        {
            // The ceiling of 10000 and the milliseconds mode give the same T1 limit as the default
            // one.
            FLASHT1 fitter = new FLASHT1(false, false, 10000.0D, TR, null);
            FitResult result = fitter.fit(alphas, s, 0, 0, 0);

            // check result
            float fittedM0 = result.getParameters()[0];
            float fittedT1 = result.getParameters()[1];
            if (Math.abs(M0 - fittedM0) > 0.001)
            {
                System.err.println("ERROR: fitted M0=" + fittedM0 + " actual M0=" + M0);
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
            if (Math.abs(T1 - fittedT1) > 0.001)
            {
                System.err.println("ERROR: fitted T1=" + fittedT1 + " actual T1=" + T1);
                System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
            }
        }
        catch (InvalidArgumentException e1)
        {
            System.err.println("ERROR: " + e1.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (NotFittedException e)
        {
            System.err.println("ERROR: " + e.getMessage());
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println(FLASHT1.class.getSimpleName() + " PASSED.");
        System.exit(ExitStatus.NORMAL.getStatus());
    }

} // class FLASHT1

/*
 * Fits a general linear model to each voxel's time series and turns chosen contrasts into
 * one-sided T statistics and p-values. A GLM is built from the Swing Panel, from command-line
 * options, or empty. Building it stacks the correlate and confound regressors into a design
 * matrix, precomputes the pseudo-inverse and residual-forming matrix, and collects the contrast
 * vectors. Each fit call then reads those shared arrays without changing them; it projects the
 * series onto the betas, forms the fitted curve and RMS error, and gets contrast variances from
 * the autocorrelation estimate. setBonferroniN must run before fitting, because it lowers the
 * significance threshold that fit applies.
 */
package com.velsavia.dynamic;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.IncompleteBeta;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.CubicSpline;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.Analyze.SliceOrder;
import com.velsavia.platform.Platform;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.XMLFileChooser;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.xml.sax.SAXParseException;

/**
 * The implementation of a General Linear Model used in dynamic studies.
 */
@SuppressWarnings({"PMD.AccessorClassGeneration", "PMD.DataClass", "PMD.LinguisticNaming"})
public class GLM extends SelectableDynamicModel implements DynamicModel
{
    // Key in the user preferences node under which the Panel stores the significance level; the
    // string "null" is stored when the field is left empty.
    public static final String SIGNIFICANCE_PREFERENCE_NAME = "significance"; // Preference name for significance level
    public static final String DO_BONFERRONI_PREFERENCE_NAME = "doBonferroni"; // Preference name for do Bonferroni correction?
    /** The default significance level */
    static final Float DEFAULT_SIGNIFICANCE = null;
    /** Default for doBonferroniCorrection */
    private static final boolean DEFAULT_DO_BONFERRONI = false;

    /** The GLM specification command line option. */
    public static final Option GLMSPEC_OPTION;

    /** The significance command line option. */
    public static final Option SIGNIFICANCE_OPTION;

    /** The Bonferroni correction command line option. */
    public static final Option BONFERRONI_OPTION;

    /** The GLM command line options, including model options. */
    private static final Option[] GLM_OPTIONS;

    // OptionBuilder is a static builder: each call sets a property for the next create, and create
    // builds the option and resets the builder, so each block of calls must end in its own create.
    static
    {
        // option to set GLMSpec
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Use the glm specification file <spec>.");
        OptionBuilder.withLongOpt("glm-spec");
        OptionBuilder.withArgName("spec");
        GLMSPEC_OPTION = OptionBuilder.create("S");

        // option to set significance level
        OptionBuilder.hasArg(true);
        OptionBuilder.withDescription("Set the significance level for the p-value to <significance>.");
        OptionBuilder.withLongOpt("significance");
        OptionBuilder.withArgName("significance");
        SIGNIFICANCE_OPTION = OptionBuilder.create("G");

        // option to turn on Bonferroni correction of the p-value
        OptionBuilder.hasArg(false);
        OptionBuilder.withDescription("Turns on Bonferroni correction of the p-value significance level.");
        OptionBuilder.withLongOpt("bonferroni");
        BONFERRONI_OPTION = OptionBuilder.create("B");

        // Also carries the slice-order option, so a command line parsed with these options can
        // give both the GLM settings and the slice timing.
        GLM_OPTIONS = new Option[] {GLMSPEC_OPTION,
                SIGNIFICANCE_OPTION,
                BONFERRONI_OPTION,
                SliceOrderPanel.OPTION,
        };
    }

    // Null only in an empty GLM; otherwise its correlate count sets how many beta values lead each
    // result and each name list.
    private final GLMCorrelates glmCorrelates;

    // order the slices are obtained
    private final SliceOrder sliceOrder;

    // number of slices
    private final int nSlices;

    // number of steady state images
    private final int nSteadyStates;

    // time step between successive images
    private final float dt;

    // Design matrix
    private float[][] designMatrix;

    // Moore-Penrose pseudo-inverse of Design matrix
    private float[][] moorePenrosePseudoInverse;

    // Transpose of Moore-Penrose pseudo-inverse of Design matrix
    private float[][] moorePenrosePseudoInverseTranspose;

    // Residual-forming matrix ( (I - X(X^TX)^(-1)X^T )
    private float[][] residualFormingMatrix;

    // List of ConstrastVector's
    private final List<GLMContrastVector> contrastVectors = new LinkedList<GLMContrastVector>();

    // number of degrees of Freedom ( = number of time points - number of variables - 1)
    private int DoF;

    // the significance level
    private Float significance;

    // whether to perform Bonferroni correction
    private final boolean doBonferroniCorrection;

    //------------------------------------------------------------------------

    /** Empty constructor. */
    public GLM()
    {
        // Leaves every matrix null, so this instance only serves as a placeholder: getVarNames
        // returns an empty array, and fitting would fail on the null pseudo-inverse.
        this.glmCorrelates = null;
        this.sliceOrder = null;
        this.nSlices = 0;
        this.dt = 0f;
        this.nSteadyStates = 0;
        this.designMatrix = null;
        this.moorePenrosePseudoInverse = null;
        this.moorePenrosePseudoInverseTranspose = null;
        this.residualFormingMatrix = null;
        this.significance = null;
        this.doBonferroniCorrection = DEFAULT_DO_BONFERRONI;
        this.DoF = 0;
    }

    /** Standard constructor. */
    public GLM(final int nTimePoints,
               final float dt,
               final int nSteadyStates,
               final GLMCorrelates glmCorrelates,
               final GLMConfounds glmConfounds,
               final GLMContrastVector[] glmContrastVectors,
               final SliceOrder sliceOrder,
               final int nSlices,
               final Float significance,
               final boolean doBonferroni)
            throws NotFittedException
    {
        // Fields are set before initialise because building the correlate design matrix reads dt.
        this.dt = dt;
        this.nSteadyStates = nSteadyStates;
        this.glmCorrelates = glmCorrelates;
        this.sliceOrder = sliceOrder;
        this.nSlices = nSlices;
        this.significance = significance;
        this.doBonferroniCorrection = doBonferroni;
        this.initialise(glmCorrelates, glmConfounds, glmContrastVectors, nTimePoints, nSteadyStates);
    }

    // Lombok's @SneakyThrows lets checked exceptions, such as the InvalidArgumentException from
    // the degrees-of-freedom check, leave this method without being declared. Rows of the design
    // matrix are fitted time points and columns are regressors, with correlate columns placed
    // ahead of confound columns.
    @SneakyThrows
    private void initialise(final GLMCorrelates glmCorrelates,
                            final GLMConfounds glmConfounds,
                            final GLMContrastVector[] glmContrastVectors,
                            final int nTimePoints,
                            final int nSteadyStates)
            throws NotFittedException
    {
        // The correlate part may be null, for example when there are no correlates; the confound
        // part is then the whole design matrix.
        float[][] correlatesDesignMatrix = glmCorrelates.getDesignMatrix(nTimePoints,
                                                                         dt,
                                                                         nSteadyStates);

        float[][] confoundsDesignMatrix =
            glmConfounds.getDesignMatrix(nTimePoints, nSteadyStates);

        if (correlatesDesignMatrix != null)
            this.designMatrix = MatrixUtils.append(correlatesDesignMatrix, confoundsDesignMatrix);
        else
            this.designMatrix = confoundsDesignMatrix;

        // More design columns (regressors) than rows (fitted time points) is reported as
        // NotFittedException before the pseudo-inverse is attempted.
        if (this.designMatrix[0].length > this.designMatrix.length)
            throw new NotFittedException("ill-conditioned: not enough time points for this number" +
                                         " of correlates/confounds");

        // With n rows and k columns, the pseudo-inverse is k by n. Applying it to the n usable
        // samples gives the k least-squares betas in fit.
        this.moorePenrosePseudoInverse = MatrixUtils.pseudoInverse(this.designMatrix);

        // Kept precomputed so the autocorrelation estimate can use both orientations without
        // transposing for every voxel.
        this.moorePenrosePseudoInverseTranspose = MatrixUtils.transpose(this.moorePenrosePseudoInverse);

        // X times its pseudo-inverse is the n-by-n hat matrix that projects a series onto the span
        // of the regressors.
        this.residualFormingMatrix = MatrixUtils.multiply(this.designMatrix,
                                                          this.moorePenrosePseudoInverse); // X . (X^TX)^(-1).X^T

        // form the residual-forming matrix: (I - X(X^TX)^(-1)X^T)
        for (int i = 0; i < this.residualFormingMatrix.length; i++)
        {
            // Each entry is negated and 1 is added on the diagonal, giving I - H in place. For
            // example, H = [[0.5,0.5],[0.5,0.5]] becomes [[0.5,-0.5],[-0.5,0.5]].
            for (int j = 0; j < this.residualFormingMatrix[0].length; j++)
            {
                this.residualFormingMatrix[i][j] *= -1.0f;

                if (i == j)
                    this.residualFormingMatrix[i][j] += 1.0f;
            }
        }

        // varNo counts every slot, including null ones, so each automatic contrast puts its 1 at
        // the correlate's own index. For example, three correlates where only the second asks for
        // T statistics give the weights [0,1,0].
        int varNo = 0;
        for (final Correlate correlate : glmCorrelates.correlates)
        {
            if (correlate != null && correlate.getProduceTStatistics())
            {
                float contrastVector[] = new float[glmCorrelates.correlates.length];
                contrastVector[varNo] = 1.0f;
                this.contrastVectors.add(new GLMContrastVector(correlate.getName(), contrastVector));
            }
            varNo++;
        }

        // User-given contrasts follow the automatic ones, and this list order fixes the order of
        // T/p pairs in every result.
        if (glmContrastVectors != null)
            for (final GLMContrastVector glmContrastVector : glmContrastVectors)
                this.contrastVectors.add(glmContrastVector);

        // calculate the DoF = number of time points - number of variables - 1
        this.DoF = this.designMatrix.length - this.designMatrix[0].length - 1;
        // Zero or negative degrees of freedom would break the p-value calculation, so they are
        // rejected here. For example, 20 rows and 4 columns give 20 - 4 - 1 = 15, while 6 rows and
        // 5 columns give 0 and throw.
        if (this.DoF <= 0)
            throw new InvalidArgumentException("not enough time points for these correlates/confounds");
    } // initialise()

    @Override
    public String getModelName()
    {
        return "General Linear Model";
    }

    @Override
    public String getModelDescription()
    {
        return "general linear model";
    }

    @Override
    public String[] getVarNames()
    {
        // Names follow the same layout as the fit output: one per correlate slot, then a "-T" and
        // "-p" name for each contrast.
        if (this.glmCorrelates != null) // not for an empty GLM
        {
            // For example, 3 correlates and 2 contrasts give 3 + 2*2 = 7 names.
            String varNames[] = new String[this.glmCorrelates.correlates.length +
                                           2 * this.contrastVectors.size()];
            int v = 0;
            for (final Correlate correlate : this.glmCorrelates.correlates)
            {
                // A null correlate slot keeps a null name, but v still advances so later names
                // stay aligned with the output indexes.
                if (correlate != null)
                    varNames[v] = correlate.getName();
                v++;
            }
            for (final GLMContrastVector contrastVector : this.contrastVectors)
            {
                varNames[v++] = contrastVector.getName() + "-T";
                varNames[v++] = contrastVector.getName() + "-p";
            }
            return varNames;
        }
        else
            return new String[0];
    }

    @Override
    public String[] getVarUnits()
    {
        // Every variable is unitless, so the array only needs to match the name count.
        String varUnits[] = new String[this.getVarNames().length];
        for (int u = 0; u < varUnits.length; u++)
            varUnits[u] = "";

        return varUnits;
    }

    @Override
    public ColourMapping[] getVarColourMappings()
    {
        int nVars = this.getVarNames().length;
        ColourMapping[] varColourMappings = new ColourMapping[nVars];

        // Beta maps get no colour mapping, and every T and p map after them uses RBOW2.
        for (int m = 0; m < this.glmCorrelates.correlates.length; m++)
            varColourMappings[m] = null;

        for (int m = this.glmCorrelates.correlates.length; m < nVars; m++)
            varColourMappings[m] = ColourMapping.RBOW2;

        return varColourMappings;
    }

    @Override
    public boolean computesRMSDiff()
    {
        return true;
    }

    @Override
    public boolean getCorrectAutoCorrelation()
    {
        // Returns true exactly when there is at least one contrast, since only contrasts need the
        // autocorrelation-corrected variances.
        return this.contrastVectors.size() > 0;
    }

    @Override
    public float getDt()
    {
        return this.dt;
    }

    // Betas come from the precomputed pseudo-inverse, and only the samples after the steady states
    // are fitted. The method checks for cancellation between stages, and the returned array holds
    // the betas followed by a T/p pair for each contrast.
    @Override
    public GLMResult fit(float[] timeSeries,
                         int x,
                         int y,
                         int z,
                         AutoCorrelationEstimate autoCorrelationEstimate,
                         MonitorWorker worker)
            throws CancelledException
    {
        // Samples before nSteadyStates are skipped in the fit and in the RMS, so the design matrix
        // must have exactly nUsable rows.
        final int nUsable = timeSeries.length - this.nSteadyStates;
        final int nVariables = this.moorePenrosePseudoInverse.length;

        // The shift is asked for in units of one repetition interval (1.0f), based on slice z's
        // position in the acquisition order. With no slice order it stays zero.
        float timeShift = 0.0f;
        if (this.sliceOrder != null)
            timeShift = this.sliceOrder.getTimeShift(1.0f, z, this.nSlices);

        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException();

        if (timeShift != 0.0f)
        {
            // time series need to be adjusted because of slice order timing
            double[] timePoints = new double[timeSeries.length];
            for (int t = 0; t < timeSeries.length; t++)
                timePoints[t] = (double) timeSeries[t];
            // The samples are treated as taken at t + timeShift, and the spline through them is
            // resampled at the integer times 0..n-1. This aligns every slice to a common time grid
            // before fitting.
            CubicSpline interpolater = new CubicSpline(timeShift,
                    timeSeries.length - 1.0f + timeShift, timePoints, false);
            // A new array replaces the parameter, so the caller's series is left unchanged.
            timeSeries = new float[timeSeries.length];
            for (int t = 0; t < timeSeries.length; t++)
                timeSeries[t] = (float) interpolater.interpolate((double) t);
        }

        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException();

        // get the beta coefficients
        assert (nUsable == this.moorePenrosePseudoInverse[0].length) : "time-series length (" +
                nUsable + ") does not match the number of rows in the design matrix (" +
                this.moorePenrosePseudoInverse[0].length + ")";

        // Each beta is a dot product of one pseudo-inverse row with the usable samples. For
        // example, with one constant regressor over 3 points, the row is [1/3,1/3,1/3] and the
        // beta is the mean.
        final float[] betaOpt = new float[nVariables];
        for (int v = 0; v < nVariables; v++)
        {
            for (int u = 0; u < nUsable; u++)
                betaOpt[v] += (this.moorePenrosePseudoInverse[v][u] *
                               timeSeries[u + this.nSteadyStates]);
        }

        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException();

        // The output layout is the betas first, then a T and p for each contrast. For example, 2
        // correlates and 1 contrast give [beta0, beta1, T, p].
        int nConditionBetas = this.glmCorrelates.correlates.length;
        int nOutPoints = nConditionBetas + this.contrastVectors.size() * 2;
        float outPoints[] = new float[nOutPoints];  // first come the conditions, then its T's and p's

        // calculate the fitted data
        float[] ySmooth = new float[timeSeries.length];
        // Only usable points are fitted; the steady-state entries are filled afterwards with the
        // first fitted value, so the curve has no gap.
        for (int u = 0; u < nUsable; u++)
            for (int v = 0; v < nVariables; v++)
                ySmooth[u + this.nSteadyStates] += this.designMatrix[u][v] * betaOpt[v];

        if (worker != null)
            if (worker.isCancelled())
                throw new CancelledException();

        // set all fitted steady state values to the first value calculated
        for (int u = 0; u < this.nSteadyStates; u++)
            ySmooth[u] = ySmooth[this.nSteadyStates];

        // calculate root-mean-square difference
        double sum = 0.0d;
        // The RMS covers the usable points only. For example, residuals 1, -1, 0, 0 give a sum of
        // 2 and sqrt(2/4) ≈ 0.707. The raw sum is also handed to the autocorrelation estimate.
        for (int u = this.nSteadyStates; u < timeSeries.length; u++)
            sum += (double) ((timeSeries[u] - ySmooth[u]) * (timeSeries[u] - ySmooth[u]));
        float rmsDiff = (float) Math.sqrt(sum / (timeSeries.length - this.nSteadyStates));

        // When no estimate is given, outPoints is returned as created, all zeros, with neither
        // betas nor statistics filled in.
        if (autoCorrelationEstimate != null)
        {
            System.arraycopy(betaOpt, 0, outPoints, 0, nConditionBetas);

            // estimate the beta variances
            float[] varBetaC = autoCorrelationEstimate.getVarContrasts(this.contrastVectors,
                                                                       x, y, z,
                                                                       this.moorePenrosePseudoInverse,
                                                                       this.moorePenrosePseudoInverseTranspose,
                                                                       this.residualFormingMatrix,
                                                                       sum);

            // calculate the T statistics and p values
            if (worker != null)
                if (worker.isCancelled())
                    throw new CancelledException();

            // Entry i of varBetaC belongs to the contrast at the same list position.
            for (int i = 0; i < this.contrastVectors.size(); i++)
            {
                final float[] c = this.contrastVectors.get(i).getWeights(); // get the contrast vector
                float T = 0.0f;
                // A zero variance leaves T at 0, and the p formula then evaluates the incomplete
                // beta at x = DoF/DoF = 1, giving p = 1.
                if (varBetaC[i] != 0.0f)
                {
                    float cTbetaOpt = 0.0f; // calculate c^T.betaOpt
                    // Only the first nConditionBetas betas are weighted, so contrasts cover
                    // correlates only and never confound betas.
                    for (int j = 0; j < nConditionBetas; j++)
                        cTbetaOpt += betaOpt[j] * c[j];

                    // calculate the T-statistic.
                    T = cTbetaOpt / (float) Math.sqrt(varBetaC[i]);
                }

                // calculate the p value
                float p;
                try
                {
                    // I_x(DoF/2, 1/2) with x = DoF/(DoF+T²) is the standard two-sided tail
                    // probability of Student's t with DoF degrees of freedom.
                    p = IncompleteBeta.regularizedIncompleteBeta((this.DoF * 0.5f), 0.5f, this.DoF /
                                                                                          (this.DoF + T * T));
                }
                catch (NotFittedException e)
                {
                    throw new InternalError("betaOpt=" + betaOpt[i] + " varBeta=" + varBetaC[i] +
                                            " DoF=" + this.DoF + " T=" + T + ": " + e.getMessage());
                }

                // This makes the test one-sided: a negative effect is reported as no effect, with
                // T = 0 and p = 1.
                if (T < 0.0f) // we're only interested in positive T's
                {
                    T = 0.0f;
                    p = 1.0f;
                }

                // correct p-value if necessary
                if (this.significance != null)
                    if (p > this.significance)
                    {
                        // Values above the threshold are masked the same way as negative T. For
                        // example, with significance 0.05, a p of 0.08 becomes 1 and its T becomes
                        // 0.
                        p = 1.0f;
                        T = 0.0f;
                    }
                // For contrast i, T goes at nConditionBetas + 2i and p right after it.
                outPoints[nConditionBetas + 2 * i] = T;
                outPoints[nConditionBetas + 2 * i + 1] = p;
            }
        }

        return new GLMResult(this, outPoints, ySmooth, rmsDiff);
    } // fit

    @Override
    public boolean getDoBonferroni()
    {
        return this.doBonferroniCorrection;
    }

    // Divides the threshold in place, so each call compounds the division, and it must run before
    // fitting. For example, 0.05 with n = 1000 becomes 0.00005. It does nothing when correction is
    // off.
    @Override
    public void setBonferroniN(float n)
            throws InvalidArgumentException
    {
        if (this.doBonferroniCorrection)
        {
            // Correction needs a threshold to divide, so a null significance is rejected only in
            // this case.
            if (this.significance == null)
                throw new InvalidArgumentException("enter the significance level when performing Bonferroni correction");

            this.significance /= n;
        }
    }

    /**
     * Returns a short string describing this object suitable for the GUI.
     *
     * @return a {@link String} that represents this object.
     */
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName();
    }

    // Name that selects this model among the dynamic models.
    public static String getOptionName()
    {
        return "glm";
    }

    public static Option[] getModelOptions()
    {
        return GLM_OPTIONS;
    }

    // The spec file named by -S gives correlates, confounds and contrasts. Without that option the
    // constructor throws before any other final field is set. @SneakyThrows lets
    // InvalidArgumentException leave without a throws clause.
    @SneakyThrows
    public GLM(CommandLine commandLine,
               int nTimePoints,
               float dt,
               int nSteadyStates,
               int nx,
               int ny,
               int nSlices)
    {
        this.dt = dt;
        this.nSteadyStates = nSteadyStates;
        this.nSlices = nSlices;

        // parse command line options - first GLMSpec
        if (commandLine.hasOption(GLMSPEC_OPTION.getOpt()))
        {
            GLMSpec glmSpec = null;
            final String specString = commandLine.getOptionValue(GLMSPEC_OPTION.getOpt());
            // try-with-resources closes the stream whether or not the spec parses.
            // FileNotFoundException is caught before IOException because it is a subclass of it.
            try (FileInputStream specStream = new FileInputStream(new File(specString)))
            {
                glmSpec = new GLMSpec(specStream);
            }
            catch (FileNotFoundException e)
            {
                throw new InvalidArgumentException("could not open GLMSpec file: file not found");
            }
            catch (IOException e)
            {
                throw new InvalidArgumentException("could not read GLMSpec file: " + e.getMessage(), e);
            }
            catch (SAXParseException e)
            {
                throw new InvalidArgumentException("could not read GLMSpec file: " + e.getMessage(), e);
            }

            SliceOrder sliceOrder = null;
            // Slice timing correction is applied only when the slice-order option is present;
            // otherwise sliceOrder stays null and fit shifts nothing.
            if (commandLine.hasOption(SliceOrderPanel.OPTION.getOpt()))
            {
                sliceOrder = SliceOrder.getInstance(commandLine.getOptionValue(SliceOrderPanel.OPTION.getOpt()));
            }
            this.sliceOrder = sliceOrder;

            Float significance = null;
            // parse significance option, if set
            if (commandLine.hasOption(SIGNIFICANCE_OPTION.getOpt()))
            {
                try
                {
                    significance =
                        Float.valueOf(commandLine.getOptionValue(SIGNIFICANCE_OPTION.getOpt()));
                }
                catch (NumberFormatException e)
                {
                    throw new InvalidArgumentException("invalid significance value: " + e.getMessage(), e);
                }
                // The range is open, so 0 and 1 are both rejected while 0.05 is accepted.
                if (significance <= 0f || significance >= 1f)
                    throw new InvalidArgumentException("invalid significance value (" + significance +
                                                       "): must be between zero and one");
            }
            this.significance = significance;

            // The Bonferroni flag takes no argument; its presence alone turns correction on.
            this.doBonferroniCorrection = commandLine.hasOption(BONFERRONI_OPTION.getOpt());

            // build the GLM from the specified correlates and confounds
            this.glmCorrelates = glmSpec.getGLMCorrelates();
            try
            {
                // NotFittedException from the too-many-regressors check is rewrapped so
                // command-line callers see one exception type for bad input.
                this.initialise(glmSpec.getGLMCorrelates(),
                        glmSpec.getGLMConfounds(),
                        glmSpec.getGLMContrastVectors(),
                        nTimePoints,
                        nSteadyStates);
            }
            catch (NotFittedException e)
            {
                throw new InvalidArgumentException(e.getMessage(), e);
            }
        }
        else
            throw new InvalidArgumentException("missing required option for GLM:" + GLMSPEC_OPTION.getOpt());

    } // constructor

    // Each call builds a fresh Panel that reads its starting values from the given preferences
    // node.
    @Override
    public Panel getSpecifierPanel(AbstractDynamicFrame resultsFrame,
                                   final String preferencesNodeName)
    {
        return new Panel(resultsFrame, preferencesNodeName);
    }

    /**
     * A panel in which the GLM parameters may be set. An instance of this class can be inserted into any JFrame.
     */
    static class Panel extends DynamicModel$SpecifierPanel
    {
        /**
         * The correlates and contrasts panels are package-visible; the confounds and slice-order
         * panels are used only here.
         */
        final GLMCorrelates.Panel correlatesPanel;
        private final GLMConfounds.Panel confoundsPanel;
        final GLMContrastVectorsPanel contrastsPanel;
        private final SliceOrderPanel sliceOrderPanel;

        private final JTextField significanceField = new JTextField(6);
        private final JCheckBox doBonferroniCheckBox = new JCheckBox("Bonferroni correction");

        private final JButton loadGLMSpecButton = new JButton("Load GLM Spec");
        private final JButton saveGLMSpecButton = new JButton("Save GLM Spec");

        private final String preferencesNodeName;

        // chooser for XML files
        private XMLFileChooser xmlFileChooser = null;

        /**
         * Construct a new panel in which the GLM options may be selected.
         *
         * @param parentFrame
         *     the parent frame, to which messages may go.
         */
        Panel(final AbstractDynamicFrame parentFrame,
              final String preferencesNodeName)
        {
            // The correlates, confounds and slice-order panels report changes through
            // modelChangedListener; the contrasts panel gets no such listener. The layout has the
            // tabs on top, then the slice order, then the significance row, and the load/save
            // buttons at the bottom.
            super(parentFrame);
            this.preferencesNodeName = preferencesNodeName;

            JTabbedPane tabbedPane = new JTabbedPane();

            // create the correlates panel
            this.correlatesPanel = new GLMCorrelates.Panel(parentFrame, this, this.preferencesNodeName);
            this.correlatesPanel.addActionListener(this.modelChangedListener);
            // create the confounds panel
            this.confoundsPanel = new GLMConfounds.Panel(parentFrame, this.preferencesNodeName);
            this.confoundsPanel.addActionListener(this.modelChangedListener);

            // create the contrast vectors panel
            this.contrastsPanel = new GLMContrastVectorsPanel(this.preferencesNodeName);
            // create the slice order panel
            this.sliceOrderPanel = new SliceOrderPanel(this.preferencesNodeName);
            this.sliceOrderPanel.addActionListener(this.modelChangedListener);

            tabbedPane.add(this.correlatesPanel, "Correlates/Conditions");
            tabbedPane.add(this.confoundsPanel, "Confounds");
            tabbedPane.add(this.contrastsPanel, "Contrast Vectors");

            // The same node is later written by getSignificance and getDoBonferroni, so values
            // typed once come back when the panel is rebuilt.
            Preferences preferences = Preferences.userRoot().node(this.preferencesNodeName);

            // set the significance level and the Bonferroni correction
            Float significance = null;
            try
            {
                // The default is null, so the fallback is the empty string. Float.valueOf rejects
                // both that and a stored "null", and the caught exception leaves the field empty.
                significance = Float.valueOf(preferences.get(GLM.SIGNIFICANCE_PREFERENCE_NAME,
                                                             GLM.DEFAULT_SIGNIFICANCE == null ? "" : GLM.DEFAULT_SIGNIFICANCE.toString()));
            }
            catch (NumberFormatException ex)
            {
                // do nothing
            }
            this.significanceField.setText(significance == null ? "" : significance.toString());
            this.significanceField.setToolTipText("<html>Set a significance level for the p-value.<br>" +
                                                  "All pixels in the p-value maps where p is greater than the significance<br>" +
                                                  "(after Bonferroni correction) will be set to one.<br>" +
                                                  "All pixels in the T-value maps where p is greater than the significance<br>" +
                                                  "(after Bonferroni correction) will be set to zero.<br>" +
                                                  "<b>Note:</b> the Bonferroni correction uses an effective significance level<br>" +
                                                  "that is equal to the significance level you set, divided by the number of<br>" +
                                                  "pixels fitted.");
            doBonferroniCheckBox.setSelected(preferences.getBoolean(GLM.DO_BONFERRONI_PREFERENCE_NAME,
                                                                    GLM.DEFAULT_DO_BONFERRONI));
            doBonferroniCheckBox.setToolTipText("<html>Select to perform a Bonferroni correction so that the effective<br>" +
                                                " significance level is the significance divided by the effective number of<br>" +
                                                "independent tests.<br>" +
                                                "The effective number of tests is the number of pixels within any applied masks,<br>" +
                                                "corrected for any spatial smoothing, which creates spatial correlations.");
            JPanel significancePanel = new JPanel();
            significancePanel.setLayout(new GridBagLayout());
            GridBagConstrainer.constrain(significancePanel,
                                         new JLabel("Significance level:"),
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0f, 0.0f,
                                         0, 0, 0, 2);
            GridBagConstrainer.constrain(significancePanel,
                                         this.significanceField,
                                         1, 0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0f, 0.0f,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(significancePanel,
                                         this.doBonferroniCheckBox,
                                         2, 0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.WEST,
                                         0.0f, 0.0f,
                                         0, 0, 0, 0);
            // An empty panel with weight 1 absorbs the extra width, keeping the label, field and
            // checkbox packed to the left.
            GridBagConstrainer.constrain(significancePanel,
                                         new JPanel(),
                                         3, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         1.0f, 0.0f,
                                         0, 0, 0, 0);

            // GLMSpec load/save
            this.loadGLMSpecButton.setToolTipText("Load a set of correlates from a disk XML file");
            this.saveGLMSpecButton.setToolTipText("Save this set of correlates to disk XML file");
            this.loadGLMSpecButton.setMargin(ComponentUtils.NULL_INSETS);
            this.saveGLMSpecButton.setMargin(ComponentUtils.NULL_INSETS);
            // Buttons call the Panel's own load and save methods through Panel.this.
            this.loadGLMSpecButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    Panel.this.loadFromXML();
                }
            });
            this.saveGLMSpecButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ev)
                {
                    Panel.this.saveToXML();
                }
            });
            JPanel glmSpecLoader = new JPanel();
            glmSpecLoader.setLayout(new GridBagLayout());
            // Fillers with weights 1, 0.5 and 1 surround the two buttons, so the buttons stay near
            // the centre with a smaller gap between them.
            GridBagConstrainer.constrain(glmSpecLoader,
                                         new JPanel(),
                                         -1, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0f, 0.0f,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(glmSpecLoader,
                                         this.loadGLMSpecButton,
                                         -1, 0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.CENTER,
                                         0.0f, 0.0f,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(glmSpecLoader,
                                         new JPanel(),
                                         -1, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         0.5f, 0.0f,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(glmSpecLoader,
                                         this.saveGLMSpecButton,
                                         -1, 0,
                                         1, 1,
                                         GridBagConstraints.NONE,
                                         GridBagConstraints.CENTER,
                                         0.0f, 0.0f,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(glmSpecLoader,
                                         new JPanel(),
                                         -1, 0,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.CENTER,
                                         1.0f, 0.0f,
                                         0, 0, 0, 0);

            this.setLayout(new GridBagLayout());

            GridBagConstrainer.constrain(this,
                                         tabbedPane,
                                         0, 0,
                                         1, 1,
                                         GridBagConstraints.BOTH,
                                         GridBagConstraints.WEST,
                                         1.0f, 1.0f,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(this,
                                         this.sliceOrderPanel,
                                         0, 1,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         0.0f, 1.0f,
                                         0, 0, 0, 0);
            GridBagConstrainer.constrain(this,
                                         significancePanel,
                                         0, 2,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.WEST,
                                         0.0f, 1.0f,
                                         0, 0, 0, 0);
            // RELATIVE places the button row below the rows above, and the top inset of 4
            // separates it from the significance row.
            GridBagConstrainer.constrain(this,
                                         glmSpecLoader,
                                         0, GridBagConstraints.RELATIVE,
                                         1, 1,
                                         GridBagConstraints.HORIZONTAL,
                                         GridBagConstraints.SOUTH,
                                         1.0f, 0.0f,
                                         4, 0, 0, 0);
        } // constructor


        /**
         * Get the significance value from the text field.
         */
        private Float getSignificance()
                throws InvalidArgumentException
        {
            // Returns null for a blank field and rejects text that is not a number or lies outside
            // (0,1). Either way, the current value is written to the preferences node, so each
            // call also saves it.
            Float significance = null;
            String string = this.significanceField.getText();
            if (string != null)
            {
                string = string.trim();
                if (!string.isEmpty())
                {
                    try
                    {
                        significance = Float.valueOf(string);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new InvalidArgumentException("invalid significance value: " +
                                                           string + "(" + e.getMessage() + ")");
                    }
                    if (significance <= 0f || significance >= 1f)
                        throw new InvalidArgumentException("invalid significance level (" +
                                                           string + "): must be between zero and one");
                }
            }
            Preferences preferences = Preferences.userRoot().node(this.preferencesNodeName);
            if (significance == null)
                preferences.put(GLM.SIGNIFICANCE_PREFERENCE_NAME, "null");
            else
                preferences.put(GLM.SIGNIFICANCE_PREFERENCE_NAME, Float.toString(significance));

            return significance;
        }


        /**
         * Get the do Bonferroni correction flag.
         *
         * @return true if Bonferroni correction should be done,
         * false otherwise.
         */
        private boolean getDoBonferroni()
        {
            // The checkbox state is saved on each read, so building a model also remembers the
            // choice.
            Preferences.userRoot().node(this.preferencesNodeName).putBoolean(GLM.DO_BONFERRONI_PREFERENCE_NAME, this.doBonferroniCheckBox.isSelected());
            return this.doBonferroniCheckBox.isSelected();
        }


        /**
         * Maps nScans to the time-point count and volumeTR to dt. The steady-state count comes
         * from the parent frame, so the design matrix covers nScans - nSteadyStates rows.
         */
        @Override
        public GLM getModel(int nScans,
                            int nSlices,
                            float volumeTR,
                            ReadableImage mask)
                throws InvalidArgumentException
        {
            // getSignificance and getDoBonferroni are evaluated as constructor arguments, so their
            // preference writes happen during model creation; only NotFittedException is rewrapped
            // here.
            try
            {
                GLMCorrelates correlates = this.correlatesPanel.getCorrelates();
                GLMConfounds confounds = this.confoundsPanel.getConfounds();
                GLMContrastVector[] contrastVectors = this.contrastsPanel.getContrastVectors();
                SliceOrder sliceOrder = this.sliceOrderPanel.getSliceOrder();
                int nSteadyStates = this.parentFrame.getNSteadyStates();
                return new GLM(nScans,
                               volumeTR,
                               nSteadyStates,
                               correlates,
                               confounds,
                               contrastVectors,
                               sliceOrder,
                               nSlices,
                               this.getSignificance(),
                               this.getDoBonferroni());
            }
            catch (NotFittedException e)
            {
                throw new InvalidArgumentException(e.getMessage(), e);
            }
        }

        /**
         * Save the correlates to XML.
         */
        final void saveToXML()
        {
            // Reads all three sub-panels first, so invalid panel input is reported and nothing is
            // written.
            try
            {
                final GLMCorrelates correlates = this.correlatesPanel.getCorrelates();
                final GLMConfounds confounds = this.confoundsPanel.getConfounds();
                final GLMContrastVector[] contrastVectors = this.contrastsPanel.getContrastVectors();
                final GLMSpec spec = new GLMSpec(correlates, confounds, contrastVectors);

                // The chooser is rebuilt when its remembered directory no longer exists, and it is
                // switched to save mode when reused.
                if (this.xmlFileChooser != null)
                    if (!this.xmlFileChooser.getCurrentDirectory().exists())
                        this.xmlFileChooser = null; // force re-creation
                if (this.xmlFileChooser == null)
                    this.xmlFileChooser = new XMLFileChooser(true, (String) null); // first time: don't specify a starting directory
                else
                    this.xmlFileChooser.setSave(true);

                if (this.xmlFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
                {
                    final File xmlFile = this.xmlFileChooser.getSelectedFile();
                    if (xmlFile.isDirectory())
                        this.parentFrame.showError("bad XML file: directory selected");
                    else
                    {
                        // FileOutputStream creates the file before its permissions are set.
                        // Failures there, for example on file systems without POSIX permissions,
                        // are ignored so the write still goes ahead.
                        try (FileOutputStream xmlStream = new FileOutputStream(xmlFile))
                        {
                            try
                            {
                                Files.setPosixFilePermissions(xmlFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
                            }
                            catch (Exception ex)
                            {
                                // do nothing
                            }
                            spec.write(xmlStream);
                            this.parentFrame.showStatus("correlates specification saved");
                        }
                        catch (IOException e)
                        {
                            this.parentFrame.showError(e.getMessage());
                        }
                    }
                }
            }
            catch (InvalidArgumentException e)
            {
                // Errors from reading the panels are shown together with a status saying nothing
                // was saved.
                this.parentFrame.showError(e.getMessage());
                this.parentFrame.showStatus("correlates specification NOT saved");
            }
            catch (IllegalStateException e)
            {
                this.parentFrame.showError(e.getMessage());
                this.parentFrame.showStatus("correlates specification NOT saved");
            }
        } // saveToXML()

        /**
         * Read correlates from an XML file.
         */
        final void loadFromXML()
        {
            // The same chooser is shared with saving, so it is reset the same way and switched to
            // open mode here.
            if (this.xmlFileChooser != null)
                if (!this.xmlFileChooser.getCurrentDirectory().exists())
                    this.xmlFileChooser = null; // force re-creation
            if (this.xmlFileChooser == null)
                this.xmlFileChooser = new XMLFileChooser(false, (String) null); // first time: don't specify a starting directory
            else
                this.xmlFileChooser.setSave(false);

            if (this.xmlFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                final File xmlFile = this.xmlFileChooser.getSelectedFile();
                if (xmlFile.isDirectory())
                    this.parentFrame.showError("bad XML file: directory selected");
                else
                    try (FileInputStream xmlStream = new FileInputStream(xmlFile))
                    {
                        GLMSpec spec = new GLMSpec(xmlStream);
                        final GLMCorrelates correlates = spec.getGLMCorrelates();
                        // Each section is applied only when present, so a spec without confounds,
                        // for instance, leaves the current confounds panel as it was. Correlates
                        // reach both the correlates and contrasts panels before any contrast
                        // vectors are set.
                        if (correlates != null)
                        {
                            this.correlatesPanel.setCorrelates(correlates);
                            this.contrastsPanel.setCorrelates(correlates);
                        }
                        final GLMConfounds confounds = spec.getGLMConfounds();
                        if (confounds != null)
                            this.confoundsPanel.setConfounds(confounds);
                        final GLMContrastVector[] contrastVectors = spec.getGLMContrastVectors();
                        if (contrastVectors != null)
                            this.contrastsPanel.setContrastVectors(contrastVectors);

                        this.parentFrame.showStatus("GLM specification read");
                    }
                    catch (IOException e)
                    {
                        this.parentFrame.showError(e.getMessage());
                    }
                    catch (SAXParseException e)
                    {
                        this.parentFrame.showError("could not read GLM specification: " + e.getMessage());
                    }
            }
        }

        /**
         * Set all components back to default values.
         */
        @Override
        public void setDefaults()
        {
            // Only the significance and Bonferroni controls are reset; the tabbed sub-panels keep
            // their contents.
            this.doBonferroniCheckBox.setSelected(GLM.DEFAULT_DO_BONFERRONI);
            this.significanceField.setText(GLM.DEFAULT_SIGNIFICANCE == null ? "" : GLM.DEFAULT_SIGNIFICANCE.toString());
        }

        /**
         * Save the current state of the panel to the application's preferences.
         */
        @Override
        public void savePreferences(Preferences preferences)
        {
            try
            {
                // getSignificance also writes to this panel's own preferences node. Invalid text
                // leaves the given node's significance unchanged, while the Bonferroni flag is
                // always written.
                Float significance = this.getSignificance();
                if (significance == null)
                    preferences.put(GLM.SIGNIFICANCE_PREFERENCE_NAME, "null");
                else
                    preferences.put(GLM.SIGNIFICANCE_PREFERENCE_NAME, Float.toString(significance));
            }
            catch (InvalidArgumentException iae)
            {
                // do nothing
            }
            preferences.putBoolean(GLM.DO_BONFERRONI_PREFERENCE_NAME, this.doBonferroniCheckBox.isSelected());
        }

    } // class Panel

}

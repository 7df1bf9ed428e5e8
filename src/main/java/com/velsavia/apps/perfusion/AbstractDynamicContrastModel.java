package com.velsavia.apps.perfusion;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.image.ColourMapping;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.util.Arrays;

/**
 * Abstract model for dynamic contrast images.
 *
 */
public abstract class AbstractDynamicContrastModel
    implements DynamicModel
{
    /**
     * The name of the model.
     */
    private final String modelName;

    /**
     * The description of the model. This is a human-readable string.
     */
    private final String modelDescription;

    /**
     * The array of parameter names for the model.
     */
    private final String[] varNames;

    /**
     * The array of parameter units for the model.
     */
    private final String[] varUnits;

    /**
     * The time between samples in the data to be fitted, in seconds.
     */
    private float dt = -1;

    /**
     * The arterial input function.
     */
    protected ArterialInputFunction inputFunction;

    /**
     * The number of values in the input function, sampled at the current time between samples.
     */
    protected int inputFunctionSamples;

    /**
     * The parameter used with the template AIF values to construct the template input function.
     */
    final static float TEMPLATE_SIGMA = 6.0f;

    /**
     * Sample values used to construct the template input function.
     */
    static final float[] TEMPLATE_AIF_VALUES =
        new float[]{
            0.0f,
            85.2654f,
            109.7746f,
            101.1564f,
            85.423f,
            74.5018f,
            69.7261f,
            66.7927f,
            67.4473f,
            66.0412f,
            60.0533f,
            59.3503f,
            60.7321f,
            56.32f,
            57.7261f,
            57.3382f,
            56.2351f,
            54.5503f,
            52.3079f,
            54.9624f,
            54.4897f,
            51.52f,
            45.9079f,
            49.8958f,
            50.5503f,
            49.9564f,
            49.9564f,
            49.4715f,
            49.0352f,
            47.7048f,
            49.0109f,
            49.9927f,
            46.4776f,
            47.9927f,
            46.2351f,
            46.623f,
            46.7806f,
            45.2533f,
            42.7927f,
            44.4049f,
            40.9139f,
            44.1382f,
            45.0109f,
            44.1745f,
            40.7442f,
            41.6655f,
            44.0412f,
            43.6412f,
            32.5382f,
            41.0958f,
            44.5988f,
            42.5624f,
            41.2048f,
            37.7382f,
            39.3624f,
            41.1685f,
            41.0594f,
            39.6897f,
            38.9745f,
            41.3745f,
            40.1745f,
            37.1927f,
            38.6715f,
            41.2776f,
            40.2109f,
            35.9806f,
            37.9685f,
            39.8351f,
            38.6594f,
            37.6655f,
            39.9200f,
            38.0048f,
            35.8352f,
            36.9988f,
        };

    /**
     * The input function corresponding to the supplied AIF samples.
     */
    static final ArterialInputFunction TEMPLATE_INPUT_FUNCTION;

    /**
     * The template is built once at class load. If the fixed samples are rejected, class
     * initialisation fails with an InternalError, because the final field cannot be left
     * unassigned.
     */
    static
    {
        try
        {
            TEMPLATE_INPUT_FUNCTION = ArterialInputFunction.fromSamples(TEMPLATE_SIGMA,
                                                                        TEMPLATE_AIF_VALUES);
        }
        catch (InvalidArgumentException e)
        {
            throw new InternalError(e.getMessage(), e);
        }
    } // static

    /**
     * Constructs an AbstractDynamicContrastModel.
     * <p>
     * This should be the first thing called from the sub-classes' constructors.
     *
     * @param modelName        the name of the model.
     * @param modelDescription the description of the model.
     * @param varNames         the array of parameter names.
     * @param varUnits         the array of parameter units.
     */
    protected AbstractDynamicContrastModel(final String modelName,
                                           final String modelDescription,
                                           final String[] varNames,
                                           final String[] varUnits)
    {
        this.modelName = modelName;
        this.modelDescription = modelDescription;

        // check that the lengths of the arrays all match up
        if (varNames.length != varUnits.length)
            throw new IllegalArgumentException("mismatch between number of varables and their units");
        // The arrays are kept as given. The getters return copies, so callers of the getters
        // cannot change them.
        this.varNames = varNames;
        this.varUnits = varUnits;

    } // protected constructor

    /**
     * Gets the model name.
     *
     * @return the model name.
     */
    public String getModelName()
    {
        return this.modelName;
    } // getModelName method


    /**
     * Gets the model description.
     *
     * @return the model description.
     */
    public String getModelDescription()
    {
        return this.modelDescription;
    } // getModelDescription method


    /**
     * Gets an array of variable names that the model fits.
     *
     * @return the array of variable names.
     */
    public final String[] getVarNames()
    {
        // A copy is returned so callers cannot alter the model's parameter names.
        return Arrays.copyOf(this.varNames, this.varNames.length);
    } // getVarNames method


    /**
     * Gets an array of units corresponding to each variable name that is fitted by the model.
     *
     * @return the array of variable units.
     */
    public final String[] getVarUnits()
    {
        return Arrays.copyOf(this.varUnits, this.varUnits.length);
    } // getVarUnits method


    /**
     * Gets an array of colour mappings corresponding to each variable name that is fitted by the model.
     * <p>
     * This implementation returns an array of null colour mappings.
     *
     * @return the array of variable colour mappings.
     */
    public ColourMapping[] getVarColourMappings()
    {
        // The array length equals the number of parameters, and every entry is null.
        return new ColourMapping[this.varNames.length]; // null colour mappings
    } // getVarColourMappings method


    /**
     * Finds out if this model has the ability to compute the root-mean-squared difference between data and model as part of its fit.
     * <p>
     * This method returns true.
     *
     * @return true if this model computes the root-mean-squared difference.
     */
    public boolean computesRMSDiff()
    {
        return true;
    } // computesRMSDiff method

    /**
     * Sets the arterial input function to be used.
     *
     * @param inputFunction the arterial input function
     * @param dt            the time between samples, in seconds.
     */
    public void setInputFunction(final ArterialInputFunction inputFunction,
                                 final float dt)
    {
        // A null input function throws NullPointerException on the sampling line below, after both
        // fields have already been assigned.
        this.inputFunction = inputFunction;
        this.dt = dt;
        // The function is sampled at dt only to learn how many samples it yields at that spacing.
        this.inputFunctionSamples = this.inputFunction.sample(dt).length;
    } // setInputFunction method


    /**
     * Get the inter-sample time, in seconds.
     *
     * @return the inter-sample time.
     */
    public float getDt()
    {
        // dt starts at -1, so this throws until setInputFunction has been called with a positive
        // dt. A zero or negative dt passed there also throws here.
        if (this.dt <= 0.0)
            throw new IllegalStateException("arterial input function has not been set");
        return this.dt;
    } // getDt method


    /**
     * Do we perform a Bonferroni correction?
     * <p>
     * Do not provide the implementation - it is final.
     *
     * @return false.
     */
    public final boolean getDoBonferroni()
    {
        // This is final, so subclasses can never enable Bonferroni correction. setBonferroniN
        // accordingly ignores its argument.
        return false;
    } // getDoBonferroni method


    /**
     * Sets the Bonferroni correction N to be used, i.e. the number of curves to be analysed.
     * <p>
     * This implementation does nothing.
     *
     * @param N the number of curves to be analysed.
     */
    public final void setBonferroniN(final float N)
    {
        // do nothing
    } // setBonferroniN method


    /**
     * Fit the model to the supplied data values.
     * <p>
     * This abstract method is fully implemented by derived classes.
     *
     * @param data            the data values to be fitted.
     * @param regionStart     the start of the region of data to be used.
     * @param regionEnd       the end of the region of data to be used.
     * @param lag             the lag to use in fitting the data.
     * @param autoCorrelation an estimate of the auto-correlation values.
     * @param worker          a worker to be notified of progress.
     * @return the fitted result.
     * @throws NotFittedException if the data cannot be fitted.
     * @throws CancelledException if the fitting was cancelled.
     */
    public abstract AbstractDynamicContrastResult fit(float[] data,
                                                      final int regionStart,
                                                      final int regionEnd,
                                                      final int lag,
                                                      final AutoCorrelationEstimate autoCorrelation,
                                                      final MonitorWorker worker)
        throws NotFittedException, CancelledException;


    /**
     * Finds out if the auto-correlation values should be corrected for the lag in the model fitting.
     * <p>
     * This method returns false.
     *
     * @return false
     */
    public boolean getCorrectAutoCorrelation()
    {
        return false;
    } // getCorrectAutoCorrelation method


    /**
     * Gets a String representation of this object.
     *
     * @return a String representation of this object.
     */
    public String toString()
    {
        // Two models with the same name produce the same string.
        return this.getModelName();
    } // toString method

} // AbstractDynamicContrastModel class

package com.velsavia.apps.fitter;

import com.velsavia.image.ReadableImage;
import com.velsavia.math.NotFittedException;
import com.velsavia.util.InvalidArgumentException;

/**
 * Defines generic functions for functions to be fitted to image voxel values.
 * This can be implemented by specific function objects for fitting
 * to time-series data.
 * The independent variable is either specified in each image of the time series,
 * or is a separate input variable.
 */
public interface FittableFunction
{
    /**
     * Returns the name of the function.
     * @return the name.
     */
    public String getFunctionName();

    /**
     * Returns a string description of the function.
     * This can contain HTML formatting elements (e.g. "<html>" etc.)
     * @return the description.
     */
    public String getFunctionDescription();

    /**
     * Returns the name of the independent variable.
     * @return the name.
     */
    public String getIndependentVariableName();

    /**
     * Returns the units of the independent variable, if any.
     * @return the units (if any), or the empty string.
     */
    public String getIndependentVariableUnits();

    /**
     * Returns whether the image being fitted has a specified independent variable value.
     * For example, flip angle can be read from the image in FLASHT1.
     * @return true if there is an independent variable present in the image.
     */
    public boolean canGetIndependentVariableValueFromImage();

    /**
     * Returns an independent variable value set in the image.
     * E.g., the flip angle in the case of FLASH.
     * @param image an image from which the value is to be read.
     * @param fileNumber the file number of the image to be read (generally 0, but may be &gt; 0 for a time-series).
     * @return the value that has been set in the image for this independent variable, or null if no value has been set.
     * @see #canGetIndependentVariableValueFromImage
     */
    public Float getIndependentVariableValue(final ReadableImage image, final int fileNumber);

    /**
     * Returns the names of the variables fitted by this function, not including the independent variable.
     * @return the variable names.
     */
    public String[] getVarNames();

    /**
     * Returns the units of the variables fitted by this function, excluding the independent variable.
     * @return the variable units.
     */
    public String[] getVarUnits();

    /**
     * Fits a function, defined by this object, to a given vector of signal values as a function of independent
     * variable values (e.g., flip angle, b-value).
     * @param x the independent variable values of the samples (e.g. flip angle).
     * @param s the dependent variable values of the samples (signal).
     * @param column the column number of the voxel whose data is being fitted, starting at 0 (may be null).
     * @param row the row number of the voxel whose data is being fitted, starting at 0 (may be null).
     * @param slice the slice number of the voxel whose data is being fitted, starting at 0 (may be null).
     * @return the fit results.
     * @throws NotFittedException if a fit could not be obtained.
     * @throws InvalidArgumentException for invalid arguments.
     */
    public FitResult fit(final float[] x, final float[] s, final Integer column, final Integer row, final Integer slice)
        throws NotFittedException, InvalidArgumentException;

    /**
     * Evaluates the function value for a given independent variable value, and fitted parameters.
     * This function is used for calculating the curve of best fit to be plotted.
     * @param x the independent variable value.
     * @param fitResult the fit result for the current pixel.
     * @param column the column number of the voxel whose data is being fitted, starting at 0 (may be null).
     * @param row the row number of the voxel whose data is being fitted, starting at 0 (may be null).
     * @param slice the slice number of the voxel whose data is being fitted, starting at 0 (may be null).
     * @return the y value.
     */
    public double eval(final double x, final FitResult fitResult, final Integer column, final Integer row, final Integer slice);

} // interface FittableFunction

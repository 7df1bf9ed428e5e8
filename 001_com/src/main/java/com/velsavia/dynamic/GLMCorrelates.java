package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A class used to store metadata about correlates.
 */
class GLMCorrelates
{
  /**
   * Matches GLMContrastVectorsPanel.MAX_CONTRASTS, which sizes the weight grid columns.
   */
  static final int MAX_CORRELATES = 10;

  /**
   * The array of correlates.
   */
  /* default */ final Correlate[] correlates;

  /**
   * The time units to use for the correlates.
   */
  /* default */ final TUnits tUnits;

  /**
   * Haemodynamic response function parameters (can be null).
   */
  /*default */ final HRFParams hrfParams;

  /**
   * Constructor.
   *
   * @param correlates the array of correlate to use.
   * @param tUnits the units of measurement
   * @throws InvalidArgumentException if any of the correlates have the same name.
   */
  GLMCorrelates(final Correlate[] correlates, final TUnits tUnits, final HRFParams hrfParams)
          throws InvalidArgumentException
  {
    // check for duplicate correlate names
    if (correlates != null)
      for (int i = 0; i < correlates.length; i++)
        for (int j = 0; j < i; j++)
          if ((correlates[i] != null && correlates[j] != null) &&
              (correlates[i].getName().equals(correlates[j].getName())))
            throw new InvalidArgumentException("duplicate correlate names: " + correlates[i].getName());

    // Stored without copying, so holders of this array see later changes to it.
    this.correlates = correlates;
    this.tUnits = tUnits;
    this.hrfParams = hrfParams;
  } // constructor

  /**
   * Returns the design matrix, i.e. an X matrix in which the rows are time points and there is one column for
   * each correlate.
   *
   * @param nTimePoints the number of time points in each sample.
   * @param timeBetweenImages the time between sample acquisitions.
   * @param offset the number of initial time points to skip.
   * @return the design matrix, or null if there are no correlates.
   * @throws InvalidArgumentException if e.g. insufficient time points to compute the design matrix, or a correlate has not been set.
   */
  float[][] getDesignMatrix(final Integer nTimePoints,
                            final Float timeBetweenImages,
                            final int offset)
          throws InvalidArgumentException
  {
    // No correlates means no design matrix, so this returns null rather than an empty array.
    if (this.correlates == null || this.correlates.length < 1)
      return null;

    // Rows must be at least as many as columns. For example, 5 time points with offset 2 leave 3
    // rows, so at most 3 correlates. An offset at or past nTimePoints always fails here.
    if (this.correlates.length > nTimePoints - offset)
      throw new InvalidArgumentException("ill-conditioned: not enough time points for this number of correlates");

    // Rows are the time points left after the offset, with one column per correlate.
    final float[][] X = new float[nTimePoints - offset][this.correlates.length];

    // With no HRF parameters, the time between images is not checked and may be passed on as null.
    float[] hrf = null; // default null haemodynamic response
    if (this.hrfParams != null)
    {
      if (timeBetweenImages == null)
        throw new InvalidArgumentException("time between images is not set");
      if (timeBetweenImages <= 0)
        throw new InvalidArgumentException("invalid time between images (" + timeBetweenImages +
                                           "): must be positive in order to compute the haemodynamic reponse function");
      hrf = HRFPanel.getHRF(this.hrfParams, timeBetweenImages);
    }
    for (int n = 0; n < this.correlates.length; n++)
    {
      // Null entries are reported by 1-based position.
      if (this.correlates[n] == null)
        throw new InvalidArgumentException("correlate " + (n + 1) + " has not been set");
      // The design covers all nTimePoints from the start, and the first offset points are then
      // dropped. For example, 20 points with offset 4 give 16 rows, and row 0 holds design[4].
      final float[] correlate = this.correlates[n].getDesign(nTimePoints, timeBetweenImages, this.tUnits, hrf);
      for (int i = 0; i < nTimePoints - offset; i++)
        X[i][n] = correlate[i + offset];
    }
    return X;
  } // getDesignMatrix()

  /**
   * Returns an XML element describing the HRF parameters, or null if these do not exist.
   * @param doc the XML document to which the XML element should belong.
   */
  Element getHRFElement(final Document doc)
  {
    // No HRF parameters gives no element, so callers must allow for null.
    if (this.hrfParams == null)
      return null;
    else
      return this.hrfParams.getHRFElement(doc);
  } // getHRFElement()

} // class GLMCorrelates

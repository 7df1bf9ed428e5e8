package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A presentation phase of a {@link Correlate}: the part of the time-series during which a
 * stimulus is presented, in scans or seconds (see {@link GLMCorrelates.TUnits}).
 */
abstract class Phase
{
   /**
    * The onset of the phase, in scans or seconds.
    */
   final float onset;

   /**
    * Constructs a phase.
    *
    * @param onset the onset of the phase, in scans or seconds.
    */
   Phase(float onset)
   {
      this.onset = onset;
   }

   /**
    * Gets an XML DOM Element to represent this phase.
    *
    * @param doc the XML DOM Document being created.
    * @return the generated Element.
    */
   abstract Element getElement(Document doc);

   /**
    * Gets the design (the regressor time-series) of this phase.
    *
    * @param designLength the number of time points.
    * @param scanPeriod   the time between scans, in seconds.
    * @param designUnits  the units of the phase timings.
    * @param hrf          the haemodynamic response function to convolve the design with, or null.
    * @return the design, one value per time point.
    * @throws InvalidArgumentException if a parameter needed for the design is not set.
    */
   abstract float[] getDesign(Integer designLength, Float scanPeriod, GLMCorrelates.TUnits designUnits, float[] hrf)
      throws InvalidArgumentException;

   /**
    * Checks the parameters of a design, and gets a design of zeroes for the subclass to fill.
    *
    * @param designLength the number of time points.
    * @param scanPeriod   the time between scans, in seconds; needed when the timings are in seconds.
    * @param designUnits  the units of the phase timings.
    * @return an array of designLength zeroes.
    * @throws InvalidArgumentException if a needed parameter is not set or invalid.
    */
   float[] getDesign(Integer designLength, Float scanPeriod, GLMCorrelates.TUnits designUnits)
      throws InvalidArgumentException
   {
      if (designLength == null)
         throw new InvalidArgumentException("number of time points is not set");
      if (designLength < 0)
         throw new InvalidArgumentException("invalid number of time points: " + designLength);
      if (designUnits == null)
         throw new InvalidArgumentException("time units are not set");
      if (designUnits == GLMCorrelates.TUnits.TIME)
      {
         if (scanPeriod == null)
            throw new InvalidArgumentException("time between scans is not set");
         if (scanPeriod <= 0.0f)
            throw new InvalidArgumentException("invalid time between scans (" + scanPeriod + "): must be positive");
      }
      return new float[designLength];
   }

   /**
    * Gets the time of a sample, in the units of the phase timings, from the start of the time-series.
    * In scan units, the phase starts one scan after its onset, as in {@link Phase$FunctionPhase}.
    *
    * @param i           the index of the sample.
    * @param scanPeriod  the time between scans, in seconds.
    * @param designUnits the units of the phase timings.
    * @return the time of the sample.
    */
   static float sampleTime(int i, Float scanPeriod, GLMCorrelates.TUnits designUnits)
   {
      if (designUnits == GLMCorrelates.TUnits.SCAN)
         return (float)i - 1.0f;
      return (float)i * scanPeriod;
   }

   /**
    * Convolves a design with a haemodynamic response function. Each input sample spreads forward
    * over the HRF, and anything past the end is dropped.
    *
    * @param design the design.
    * @param hrf    the haemodynamic response function, or null for none.
    * @return the convolved design, or the design itself if there is no HRF.
    */
   static float[] convolve(float[] design, float[] hrf)
   {
      if (hrf == null)
         return design;
      float[] convolution = new float[design.length];
      for (int i = 0; i < design.length; i++)
         for (int j = 0; j < hrf.length; j++)
            if (i + j < design.length)
               convolution[i + j] += design[i] * hrf[j];
      return convolution;
   }

} // class Phase

package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A phase made of periods of rest and stimulus that alternate from the start of the time-series
 * to its end.
 */
class Phase$RepeatingBlockPhase extends Phase
{
   /**
    * True if the series starts with a rest period, false if it starts with a stimulus.
    */
   final boolean restFirst;

   /**
    * The duration of each rest period, in scans or seconds.
    */
   final float restDuration;

   /**
    * The duration of each stimulus period, in scans or seconds.
    */
   final float stimulusDuration;

   /**
    * Constructs a repeating block phase with durations in scans.
    *
    * @param restDuration     the number of scans in each rest period.
    * @param stimulusDuration the number of scans in each stimulus period.
    * @param restFirst        true if the series starts with a rest period.
    * @throws InvalidArgumentException if a duration is not positive.
    */
   Phase$RepeatingBlockPhase(int restDuration, int stimulusDuration, boolean restFirst)
      throws InvalidArgumentException
   {
      this(restFirst, (float)restDuration, (float)stimulusDuration);
   }

   /**
    * Constructs a repeating block phase.
    *
    * @param restFirst        true if the series starts with a rest period.
    * @param restDuration     the duration of each rest period, in scans or seconds.
    * @param stimulusDuration the duration of each stimulus period, in scans or seconds.
    * @throws InvalidArgumentException if a duration is not positive.
    */
   Phase$RepeatingBlockPhase(boolean restFirst, float restDuration, float stimulusDuration)
      throws InvalidArgumentException
   {
      super(0.0f);
      if (restDuration <= 0.0f)
         throw new InvalidArgumentException("invalid rest duration (" + restDuration + "): must be positive");
      if (stimulusDuration <= 0.0f)
         throw new InvalidArgumentException("invalid stimulus duration (" + stimulusDuration + "): must be positive");
      this.restFirst = restFirst;
      this.restDuration = restDuration;
      this.stimulusDuration = stimulusDuration;
   }

   /**
    * Gets the RepeatingBlock element, which stands in the correlate in place of its phases.
    */
   @Override
   Element getElement(Document doc)
   {
      Element element = doc.createElement(GLMSpec.REPEATING_BLOCK_ELEMENT_NAME);
      element.setAttribute(GLMSpec.REST_FIRST_ATTRIBUTE_NAME, Boolean.toString(this.restFirst));
      element.setAttribute(GLMSpec.REST_DURATION_ATTRIBUTE_NAME, LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.restDuration));
      element.setAttribute(GLMSpec.STIMULUS_DURATION_ATTRIBUTE_NAME, LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.stimulusDuration));
      return element;
   }

   /**
    * The design is one during the stimulus periods and zero during the rest periods, convolved
    * with the HRF if there is one. The first period starts at the first time point.
    */
   @Override
   float[] getDesign(Integer designLength, Float scanPeriod, GLMCorrelates.TUnits designUnits, float[] hrf)
      throws InvalidArgumentException
   {
      float[] design = super.getDesign(designLength, scanPeriod, designUnits);
      final float cycle = this.restDuration + this.stimulusDuration;
      for (int i = 0; i < design.length; i++)
      {
         float t = (designUnits == GLMCorrelates.TUnits.SCAN) ? (float)i : (float)i * scanPeriod;
         float p = t % cycle;
         boolean stimulus = this.restFirst ? (p >= this.restDuration) : (p < this.stimulusDuration);
         design[i] = stimulus ? 1.0f : 0.0f;
      }
      return Phase.convolve(design, hrf);
   }

} // class Phase$RepeatingBlockPhase

package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A phase made of one block of stimulus, from its onset for its duration.
 */
class Phase$BlockPhase extends Phase
{
   /**
    * The duration of the block, in scans or seconds.
    */
   final float duration;

   /**
    * Constructs a block phase.
    *
    * @param onset    the onset of the block, in scans or seconds.
    * @param duration the duration of the block, in scans or seconds.
    * @throws InvalidArgumentException if the onset is negative or the duration not positive.
    */
   Phase$BlockPhase(float onset, float duration)
      throws InvalidArgumentException
   {
      super(onset);
      if (onset < 0.0f)
         throw new InvalidArgumentException("invalid negative phase onset: " + onset);
      if (duration <= 0.0f)
         throw new InvalidArgumentException("invalid phase duration (" + duration + "): must be positive");
      this.duration = duration;
   }

   @Override
   Element getElement(Document doc)
   {
      Element phaseElement = doc.createElement(GLMSpec.PHASE_ELEMENT_NAME);
      Element blockPhaseElement = doc.createElement(GLMSpec.BLOCK_PHASE_ELEMENT_NAME);
      phaseElement.appendChild(blockPhaseElement);
      blockPhaseElement.setAttribute(GLMSpec.PHASE_ONSET_ATTRIBUTE_NAME, LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.onset));
      blockPhaseElement.setAttribute(GLMSpec.BLOCK_PHASE_DURATION_ATTRIBUTE_NAME, LocaleIndependentFormats.FOUR_DP_FORMAT.format(this.duration));
      return phaseElement;
   }

   /**
    * The design is one during the block and zero elsewhere, convolved with the HRF if there is one.
    */
   @Override
   float[] getDesign(Integer designLength, Float scanPeriod, GLMCorrelates.TUnits designUnits, float[] hrf)
      throws InvalidArgumentException
   {
      float[] design = super.getDesign(designLength, scanPeriod, designUnits);
      for (int i = 0; i < design.length; i++)
      {
         float t = Phase.sampleTime(i, scanPeriod, designUnits) - this.onset;
         design[i] = (t >= 0.0f && t < this.duration) ? 1.0f : 0.0f;
      }
      return Phase.convolve(design, hrf);
   }

} // class Phase$BlockPhase

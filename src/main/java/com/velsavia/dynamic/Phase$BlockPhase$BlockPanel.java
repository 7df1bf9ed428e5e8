/*
 * Builds the editor for a block phase: an onset row from the Phase$Panel base and a duration row,
 * both using the panel's time units. getPhase parses these rows into a new Phase$BlockPhase.
 * setPhase does the reverse and fills both rows from a phase.
 */
package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import javax.swing.JTextField;

/**
 * A panel with which the user specifies a {@link Phase$BlockPhase}: its onset and duration.
 */
class Phase$BlockPhase$BlockPanel extends Phase$Panel
{
   private final JTextField durationField = new JTextField(4);

   /**
    * Constructs a block phase panel.
    *
    * @param tUnits the units of the phase timings.
    */
   Phase$BlockPhase$BlockPanel(GLMCorrelates.TUnits tUnits)
   {
      super(tUnits);
      this.durationField.setToolTipText(tUnits == GLMCorrelates.TUnits.SCAN ?
                                        "<html>Enter the duration (number of scans) of the stimulus block" :
                                        "<html>Enter the duration (in seconds) of the stimulus block");
      this.addRow(0, "Onset", this.onsetField, this.getUnitsLabel());
      this.addRow(1, "Duration", this.durationField, this.getUnitsLabel());
   }

   @Override
   Phase$BlockPhase getPhase() throws InvalidArgumentException
   {
      float onset = this.getOnset();
      String durationStr = this.durationField.getText();
      // A null or blank duration is rejected before parsing, with its own message.
      if (durationStr == null || durationStr.trim().isEmpty())
         throw new InvalidArgumentException("enter the phase duration");
      float duration;
      try
      {
         duration = Float.parseFloat(durationStr.trim());
      }
      catch (NumberFormatException nfe)
      {
         throw new InvalidArgumentException("enter a number for the phase duration");
      }
      // The Phase$BlockPhase constructor rejects a negative onset or a duration that is not
      // positive.
      return new Phase$BlockPhase(onset, duration);
   }

   @Override
   void setPhase(Phase phase)
   {
      super.setOnset(phase);
      // The cast expects a Phase$BlockPhase and throws ClassCastException for any other phase.
      Phase$BlockPhase blockPhase = (Phase$BlockPhase)phase;
      // In scan units a whole-number duration such as 12.0 is shown as "12"; seconds, or a scan
      // count like 2.5, use the four-decimal format.
      if (this.tUnits == GLMCorrelates.TUnits.SCAN && blockPhase.duration == (int)blockPhase.duration)
         this.durationField.setText(Integer.toString((int)blockPhase.duration));
      else
         this.durationField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(blockPhase.duration));
   }

} // class Phase$BlockPhase$BlockPanel

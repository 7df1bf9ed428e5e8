package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import javax.swing.JTextField;

/**
 * A panel with which the user specifies a {@link Phase$FunctionPhase}: its onset and the formula
 * of the function of time t.
 */
class Phase$FunctionPhase$FunctionPanel extends Phase$Panel
{
   private final JTextField formulaField = new JTextField(20);

   /**
    * Constructs a function phase panel.
    *
    * @param tUnits the units of the phase timings.
    */
   Phase$FunctionPhase$FunctionPanel(GLMCorrelates.TUnits tUnits)
   {
      super(tUnits);
      this.formulaField.setToolTipText("<html>Enter the function of the time <b>t</b> from the phase onset, e.g. exp(-t/20)");
      this.addRow(0, "Onset", this.onsetField, this.getUnitsLabel());
      this.addRow(1, "f(t)=", this.formulaField, null);
   }

   @Override
   Phase$FunctionPhase getPhase() throws InvalidArgumentException
   {
      float onset = this.getOnset();
      String formula = this.formulaField.getText();
      if (formula == null || formula.trim().isEmpty())
         throw new InvalidArgumentException("enter the function for the phase");
      return new Phase$FunctionPhase(onset, formula.trim());
   }

   @Override
   void setPhase(Phase phase)
   {
      super.setOnset(phase);
      this.formulaField.setText(((Phase$FunctionPhase)phase).function.toString());
   }

} // class Phase$FunctionPhase$FunctionPanel

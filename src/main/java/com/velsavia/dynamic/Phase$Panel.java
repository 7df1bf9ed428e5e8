package com.velsavia.dynamic;

import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.LocaleIndependentFormats;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A panel with which the user specifies one {@link Phase} of a correlate, in the correlate
 * editor. A subclass puts the components for its kind of phase in {@link #phaseSpecPanel}.
 */
abstract class Phase$Panel extends JPanel
{
   /**
    * The units of the phase timings.
    */
   final GLMCorrelates.TUnits tUnits;

   /**
    * The panel that holds the components of the subclass.
    */
   final JPanel phaseSpecPanel = new JPanel();

   /**
    * The onset of the phase, for the kinds of phase that have one.
    */
   final JTextField onsetField = new JTextField(4);

   /**
    * Removes this phase from the correlate.
    */
   private final JButton deleteButton = new JButton("Delete");

   /**
    * Constructs a phase panel.
    *
    * @param tUnits the units of the phase timings.
    */
   Phase$Panel(GLMCorrelates.TUnits tUnits)
   {
      super();
      this.tUnits = tUnits;
      this.phaseSpecPanel.setLayout(new GridBagLayout());
      this.onsetField.setToolTipText(tUnits == GLMCorrelates.TUnits.SCAN ?
                                     "<html>Enter the onset (number of scans) of this phase" :
                                     "<html>Enter the onset (in seconds) of this phase");
      this.deleteButton.setMargin(ComponentUtils.NULL_INSETS);
      this.deleteButton.setToolTipText("Click to delete this phase");
      this.deleteButton.setVisible(false); // shown once the panel belongs to a correlate panel
      this.setLayout(new GridBagLayout());
      GridBagConstrainer.constrain(this, this.phaseSpecPanel,
                                   0, 0, 1, 1,
                                   GridBagConstraints.BOTH, GridBagConstraints.CENTER,
                                   1.0, 1.0, 0, 0, 0, 0);
      GridBagConstrainer.constrain(this, this.deleteButton,
                                   1, 0, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.NORTHEAST,
                                   0.0, 0.0, 0, 5, 0, 0);
   }

   /**
    * Gets the phase specified in this panel.
    *
    * @return the phase.
    * @throws InvalidArgumentException if the entries in the panel do not specify a valid phase.
    */
   abstract Phase getPhase() throws InvalidArgumentException;

   /**
    * Sets the panel to show a phase.
    *
    * @param phase the phase, of the kind that this panel specifies.
    */
   abstract void setPhase(Phase phase);

   /**
    * Sets the onset field to show the onset of a phase.
    *
    * @param phase the phase.
    */
   void setOnset(Phase phase)
   {
      if (this.tUnits == GLMCorrelates.TUnits.SCAN)
         this.onsetField.setText(Integer.toString((int)phase.onset));
      else
         this.onsetField.setText(LocaleIndependentFormats.FOUR_DP_FORMAT.format(phase.onset));
   }

   /**
    * Gets the onset entered in the onset field.
    *
    * @return the onset, in scans or seconds.
    * @throws InvalidArgumentException if no valid onset is entered.
    */
   float getOnset() throws InvalidArgumentException
   {
      String onsetStr = this.onsetField.getText();
      if (onsetStr == null || onsetStr.trim().isEmpty())
         throw new InvalidArgumentException("enter the phase onset");
      try
      {
         if (this.tUnits == GLMCorrelates.TUnits.SCAN)
            return (float)Integer.parseInt(onsetStr.trim());
         return Float.parseFloat(onsetStr.trim());
      }
      catch (NumberFormatException nfe)
      {
         throw new InvalidArgumentException(this.tUnits == GLMCorrelates.TUnits.SCAN ?
                                            "enter an integer onset (number of scans) for the phase" :
                                            "enter the phase onset (in seconds)");
      }
   }

   /**
    * Gets a label for the units of the phase timings.
    */
   String getUnitsLabel()
   {
      return this.tUnits == GLMCorrelates.TUnits.SCAN ? "scans" : "seconds";
   }

   /**
    * Creates an empty phase panel of the kind that a design uses.
    *
    * @param owner               the correlate panel that holds the phase panel.
    * @param tUnits              the units of the phase timings.
    * @param rowNumber           the index of the phase in the correlate.
    * @param design              the design of the correlate.
    * @param preferencesNodeName the preferences node of the correlate editor.
    * @return the phase panel.
    */
   static Phase$Panel newInstance(final Correlate.Panel owner,
                                  GLMCorrelates.TUnits tUnits,
                                  int rowNumber,
                                  Correlate.Design design,
                                  String preferencesNodeName)
   {
      final Phase$Panel panel;
      switch (design)
      {
         case BLOCK_REPEATING:
            panel = new Phase$RepeatingBlockPhase$RepeatingBlockPanel(tUnits, preferencesNodeName);
            break;
         case BLOCK_IRREGULAR:
            panel = new Phase$BlockPhase$BlockPanel(tUnits);
            break;
         case FUNCTION:
            panel = new Phase$FunctionPhase$FunctionPanel(tUnits);
            break;
         default:
            throw new InternalError("unknown design: " + design);
      }
      panel.setBorder(new TitledBorder("Phase " + (rowNumber + 1)));
      // A repeating design has one phase only, so it cannot be deleted.
      if (design != Correlate.Design.BLOCK_REPEATING)
      {
         panel.deleteButton.setVisible(true);
         panel.deleteButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               owner.deletePhase(panel);
            }
         });
      }
      return panel;
   }

   /**
    * Creates a phase panel that shows an existing phase.
    *
    * @param owner               the correlate panel that holds the phase panel.
    * @param tUnits              the units of the phase timings.
    * @param rowNumber           the index of the phase in the correlate.
    * @param phase               the phase to show.
    * @param preferencesNodeName the preferences node of the correlate editor.
    * @return the phase panel.
    * @throws InvalidArgumentException if the phase is of an unknown kind.
    */
   static Phase$Panel newInstance(Correlate.Panel owner,
                                  GLMCorrelates.TUnits tUnits,
                                  int rowNumber,
                                  Phase phase,
                                  String preferencesNodeName)
      throws InvalidArgumentException
   {
      final Correlate.Design design;
      if (phase instanceof Phase$RepeatingBlockPhase)
         design = Correlate.Design.BLOCK_REPEATING;
      else if (phase instanceof Phase$BlockPhase)
         design = Correlate.Design.BLOCK_IRREGULAR;
      else if (phase instanceof Phase$FunctionPhase)
         design = Correlate.Design.FUNCTION;
      else
         throw new InvalidArgumentException("unknown kind of phase: " + phase.getClass().getSimpleName());
      Phase$Panel panel = Phase$Panel.newInstance(owner, tUnits, rowNumber, design, preferencesNodeName);
      panel.setPhase(phase);
      return panel;
   }

   /**
    * Lays out a label, a field and a units label in a row of the phase specification panel.
    *
    * @param row   the row of the phase specification panel.
    * @param label the label in front of the field.
    * @param field the field.
    * @param units the units label after the field, or null for none.
    */
   void addRow(int row, String label, JTextField field, String units)
   {
      GridBagConstrainer.constrain(this.phaseSpecPanel, new JLabel(label),
                                   0, row, 1, 1,
                                   GridBagConstraints.NONE, GridBagConstraints.WEST,
                                   0.0, 0.0, 0, 0, 0, 2);
      GridBagConstrainer.constrain(this.phaseSpecPanel, field,
                                   1, row, 1, 1,
                                   GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                                   1.0, 0.0, 0, 0, 0, 2);
      if (units != null)
         GridBagConstrainer.constrain(this.phaseSpecPanel, new JLabel(units),
                                      2, row, 1, 1,
                                      GridBagConstraints.NONE, GridBagConstraints.WEST,
                                      0.0, 0.0, 0, 0, 0, 0);
   }

} // class Phase$Panel

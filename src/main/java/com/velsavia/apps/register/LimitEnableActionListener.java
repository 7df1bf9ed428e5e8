package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;

/**
 * A simple action listener for the parameter limit check boxes.
 */
class LimitEnableActionListener implements ActionListener
   {
   /**
    * Only the dependent controls are held. The check box comes from the event source, so one
    * instance can serve each limit row.
    */
   private final JLabel label;
   private final JSpinner spinner;
   private final JLabel unitsLabel;

   /**
    * Constructor.
    * @param label JLabel to change.
    * @param spinner JSpinner to change.
    * @param unitsLabel units JLabel to change.
    */
   LimitEnableActionListener(final JLabel label,
                             final JSpinner spinner,
                             final JLabel unitsLabel)
      {
      this.label = label;
      this.spinner = spinner;
      this.unitsLabel =  unitsLabel;
      }

   /**
    * Invoked when an action occurs.<p>
    * Simply sets the enabled state of the labels and spinner to the selected
    * state of the check box.
    * @param event the action event.
    */
   @Override
   public void actionPerformed(ActionEvent event)
      {
      // The cast assumes the listener is registered only on a JCheckBox; any other source throws
      // ClassCastException.
      ParameterCostModel.setLimitControlsEnabled((JCheckBox)event.getSource(),
                                                 this.label,
                                                 this.spinner,
                                                 this.unitsLabel);
      }

   }

package com.velsavia.apps.register;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A simple action listener for the "Include edge matching" check box in the CostFunctionPanel.
 */
class EdgeMatchActionListener implements ActionListener
   {
   final CostFunctionPanel panel;

   /**
    * Constructor.
    * @param panel the cost function panel.
    */
   EdgeMatchActionListener(final CostFunctionPanel panel)
      {
      this.panel = panel;
      }

   /**
    * Shows the feature panel only while edge matching is checked, then packs the owner so the
    * window resizes to fit.
    */
   @Override
   public void actionPerformed(ActionEvent actionEvent)
      {
      this.panel.featurePanel.setVisible(this.panel.edgeMatchCheckBox.isSelected());
      this.panel.owner.pack();
      this.panel.owner.repaint();
      }

   }

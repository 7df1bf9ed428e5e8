/*
 * Keeps the B1 map panel enabled only while the B1 correction box is ticked, re-reading the box's
 * selection on each action rather than trusting the event.
 */
package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CheckBoxEnableListener implements ActionListener {
   final PHEstimationPanel panel;

   CheckBoxEnableListener(PHEstimationPanel panel) {
      this.panel = panel;
   }

   @Override
   public void actionPerformed(ActionEvent actionEvent) {
      panel.b1MapPanel.setEnabled(panel.correctB1Box.isSelected());
   }
}

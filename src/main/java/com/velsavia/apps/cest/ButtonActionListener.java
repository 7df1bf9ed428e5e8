/*
 * Relays each button action to the estimation panel so it refreshes for its current mode; the
 * event's details are ignored.
 */
package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionListener implements ActionListener {
   final PHEstimationPanel panel;

   ButtonActionListener(PHEstimationPanel panel) {
      this.panel = panel;
   }

   @Override
   public void actionPerformed(ActionEvent actionEvent) {
      panel.updateForMode();
   }
}

/*
 * Saves the Interleaver2 slice-spacing checkbox state to preferences each time the user toggles
 * it.
 */
package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class KeepPixelZSizeListener implements ActionListener
{
   final Interleaver2 panel;

   KeepPixelZSizeListener(Interleaver2 panel)
   {
      this.panel = panel;
   }

   @Override
   public void actionPerformed(ActionEvent event)
   {
      panel.setKeepPixelZSize(this.panel.keepZSizeBox.isSelected());
   }
}

package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for the menu items that a MainDisplayFrame adds to the File and View menus: the screen
 * shot, the reference image and the Go to Slice dialog.
 */
final class MenuExtrasActionListener implements ActionListener
{
   /**
    * The frame whose menu items are handled.
    */
   private final MainDisplayFrame frame;

   MenuExtrasActionListener(final MainDisplayFrame frame)
   {
      this.frame = frame;
   }

   /**
    * Runs the action of the chosen menu item, known by the item itself.
    */
   @Override
   public void actionPerformed(final ActionEvent event)
   {
      final Object source = event.getSource();
      if (source == this.frame.screenShotItem)
         this.frame.captureScreen();
      else if (source == this.frame.referenceImageItem)
         this.frame.showReferenceImageDialog();
      else if (source == this.frame.gotoSliceItem)
         this.frame.showGotoSliceDialog();
   }
} // class MenuExtrasActionListener

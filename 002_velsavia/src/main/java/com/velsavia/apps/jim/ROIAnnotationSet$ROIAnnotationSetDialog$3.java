/*
 * Sends a click on the set editor's move-down button to moveDown, which shifts the selected
 * annotation one place down.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIAnnotationSet$ROIAnnotationSetDialog$3 implements ActionListener {
   final ROIAnnotationSet$ROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ROIAnnotationSetDialog$3(ROIAnnotationSet$ROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dialog.moveDown();
   }
}

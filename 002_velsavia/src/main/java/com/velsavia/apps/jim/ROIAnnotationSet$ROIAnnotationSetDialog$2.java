/*
 * Sends a click on the set editor's move-up button to moveUp, which shifts the selected annotation
 * one place up.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIAnnotationSet$ROIAnnotationSetDialog$2 implements ActionListener {
   final ROIAnnotationSet$ROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ROIAnnotationSetDialog$2(ROIAnnotationSet$ROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dialog.moveUp();
   }
}

/*
 * Sends a click on the set editor's add button to addAnnotation, which adds a new annotation to
 * the set being edited.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIAnnotationSet$ROIAnnotationSetDialog$5 implements ActionListener {
   final ROIAnnotationSet$ROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ROIAnnotationSetDialog$5(ROIAnnotationSet$ROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dialog.addAnnotation();
   }
}

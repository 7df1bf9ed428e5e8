/*
 * Sends a click on the set editor's delete button to deleteSelected, which removes the selected
 * annotation from the set.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIAnnotationSet$ROIAnnotationSetDialog$4 implements ActionListener {
   final ROIAnnotationSet$ROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ROIAnnotationSetDialog$4(ROIAnnotationSet$ROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dialog.deleteSelected();
   }
}

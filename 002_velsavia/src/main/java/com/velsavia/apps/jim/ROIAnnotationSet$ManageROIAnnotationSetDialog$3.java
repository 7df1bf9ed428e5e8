/*
 * Sends a click on the manage dialog's create button to createSet, which opens the set editor
 * without a set name.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIAnnotationSet$ManageROIAnnotationSetDialog$3 implements ActionListener {
   final ROIAnnotationSet$ManageROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ManageROIAnnotationSetDialog$3(ROIAnnotationSet$ManageROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dialog.createSet();
   }
}

/*
 * Sends a click on the manage dialog's edit button to editSet, which opens the set editor on the
 * selected set's name.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIAnnotationSet$ManageROIAnnotationSetDialog$4 implements ActionListener {
   final ROIAnnotationSet$ManageROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ManageROIAnnotationSetDialog$4(ROIAnnotationSet$ManageROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dialog.editSet();
   }
}

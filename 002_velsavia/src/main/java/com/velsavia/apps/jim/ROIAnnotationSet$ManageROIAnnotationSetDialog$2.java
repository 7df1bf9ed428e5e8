/*
 * Sends a click on the manage dialog's use button to useSelectedSet, which stores the selected set
 * as current and hides the dialog.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIAnnotationSet$ManageROIAnnotationSetDialog$2 implements ActionListener {
   final ROIAnnotationSet$ManageROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ManageROIAnnotationSetDialog$2(ROIAnnotationSet$ManageROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dialog.useSelectedSet();
   }
}

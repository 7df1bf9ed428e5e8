/*
 * Sends a click on the manage dialog's delete button to deleteSet, which removes the set from the
 * preferences and from the list.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIAnnotationSet$ManageROIAnnotationSetDialog$5 implements ActionListener {
   final ROIAnnotationSet$ManageROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ManageROIAnnotationSetDialog$5(ROIAnnotationSet$ManageROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.dialog.deleteSet();
   }
}

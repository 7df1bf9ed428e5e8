/*
 * Keeps the manage dialog's buttons in step with the list selection: edit and delete go off when
 * row 0, the "None" set that loadAll always puts first, is selected, and use needs any selected
 * row.
 */
package com.velsavia.apps.jim;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ROIAnnotationSet$ManageROIAnnotationSetDialog$1 implements ListSelectionListener {
   final ROIAnnotationSet$ManageROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ManageROIAnnotationSetDialog$1(ROIAnnotationSet$ManageROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void valueChanged(ListSelectionEvent e) {
      boolean disableEditAndDelete = this.dialog.list.getSelectedIndex() == 0;
      this.dialog.editButton.setEnabled(!disableEditAndDelete);
      this.dialog.deleteButton.setEnabled(!disableEditAndDelete);
      this.dialog.useButton.setEnabled(this.dialog.list.getSelectedIndex() >= 0);
   }
}

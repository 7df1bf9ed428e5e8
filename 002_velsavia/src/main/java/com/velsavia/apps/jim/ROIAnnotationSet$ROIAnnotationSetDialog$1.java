/*
 * Updates the set editor's buttons when its selection changes: move up and move down need a
 * selected row and at least two rows, since a single row has nowhere to go, while delete needs
 * only a selection.
 */
package com.velsavia.apps.jim;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ROIAnnotationSet$ROIAnnotationSetDialog$1 implements ListSelectionListener {
   final ROIAnnotationSet$ROIAnnotationSetDialog dialog;

   ROIAnnotationSet$ROIAnnotationSetDialog$1(ROIAnnotationSet$ROIAnnotationSetDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public void valueChanged(ListSelectionEvent e) {
      boolean somethingSelected = this.dialog.list.getSelectedIndex() >= 0;
      int nElements = this.dialog.listModel.size();
      this.dialog.moveUpButton.setEnabled(somethingSelected && nElements > 1);
      this.dialog.moveDownButton.setEnabled(somethingSelected && nElements > 1);
      this.dialog.deleteButton.setEnabled(somethingSelected);
   }
}

/*
 * Refreshes the Edit, Rename and Delete buttons on each selection change: Edit and Rename turn off
 * only for row 0, and Delete turns on for any selected row.
 */
package com.velsavia.apps.jim;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FastSaveFileSet$ManageFastSavesDialog$1 implements ListSelectionListener {
	final FastSaveFileSet$ManageFastSavesDialog dialog;

	FastSaveFileSet$ManageFastSavesDialog$1(FastSaveFileSet$ManageFastSavesDialog manageFastSavesDialog) {
		this.dialog = manageFastSavesDialog;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// cannot edit the "none" set
		boolean isNoneSelected = (dialog.setList.getSelectedIndex() == 0 ? true : false);
		// With no selection the index is -1, so Edit and Rename stay enabled.
		dialog.editButton.setEnabled(!isNoneSelected);
		dialog.renameButton.setEnabled(!isNoneSelected);
		dialog.deleteButton.setEnabled(dialog.setList.getSelectedIndex() >= 0);
	}
}

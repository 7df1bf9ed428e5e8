/*
 * Keeps the dialog's Move Up, Move Down and Delete buttons enabled only while a list entry is
 * selected; both move buttons also need at least two entries in the list.
 */
package com.velsavia.apps.jim;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FastSaveFileSet$FastSaveFileSetDialog$1 implements ListSelectionListener {
	final FastSaveFileSet$FastSaveFileSetDialog dialog;

	FastSaveFileSet$FastSaveFileSetDialog$1(FastSaveFileSet$FastSaveFileSetDialog fastSaveFileSetDialog) {
		this.dialog = fastSaveFileSetDialog;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		boolean selected = dialog.fileList.getSelectedIndex() >= 0;
		int numFiles = dialog.listModel.size();
		// With a single entry there is nowhere to move it.
		dialog.moveUpButton.setEnabled(selected && numFiles > 1);
		dialog.moveDownButton.setEnabled(selected && numFiles > 1);
		dialog.deleteButton.setEnabled(selected);
	}
}

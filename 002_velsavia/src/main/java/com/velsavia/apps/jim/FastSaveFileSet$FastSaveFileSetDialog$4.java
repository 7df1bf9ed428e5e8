/*
 * Forwards a Delete Selected click to the owning dialog, which removes the selected entry and does
 * nothing when none is selected.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$FastSaveFileSetDialog$4 implements ActionListener {
	final FastSaveFileSet$FastSaveFileSetDialog dialog;

	FastSaveFileSet$FastSaveFileSetDialog$4(FastSaveFileSet$FastSaveFileSetDialog fastSaveFileSetDialog) {
		this.dialog = fastSaveFileSetDialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.deleteSelected();
	}
}

/*
 * Forwards an Add to List click to the owning dialog, which checks the typed file name and appends
 * it with the chosen format.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$FastSaveFileSetDialog$5 implements ActionListener {
	final FastSaveFileSet$FastSaveFileSetDialog dialog;

	FastSaveFileSet$FastSaveFileSetDialog$5(FastSaveFileSet$FastSaveFileSetDialog fastSaveFileSetDialog) {
		this.dialog = fastSaveFileSetDialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.addEntry();
	}
}

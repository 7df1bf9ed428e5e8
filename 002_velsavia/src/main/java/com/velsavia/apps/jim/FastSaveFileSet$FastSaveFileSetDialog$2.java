/*
 * Forwards a Move Up click to the owning dialog, which shifts the selected entry one place up and
 * keeps it selected.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$FastSaveFileSetDialog$2 implements ActionListener {
	final FastSaveFileSet$FastSaveFileSetDialog dialog;

	FastSaveFileSet$FastSaveFileSetDialog$2(FastSaveFileSet$FastSaveFileSetDialog fastSaveFileSetDialog) {
		this.dialog = fastSaveFileSetDialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.moveUp();
	}
}

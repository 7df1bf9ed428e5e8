/*
 * Routes a button click to newSet() on the owning dialog, holding no state other than the dialog
 * reference given at construction.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$ManageFastSavesDialog$2 implements ActionListener {
	final FastSaveFileSet$ManageFastSavesDialog dialog;

	FastSaveFileSet$ManageFastSavesDialog$2(FastSaveFileSet$ManageFastSavesDialog manageFastSavesDialog) {
		this.dialog = manageFastSavesDialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.newSet();
	}
}

/*
 * On each click, writes the logging check box state straight to the user preference that
 * isLogging() reads, so no separate save step is needed.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FastSaveFileSet$ManageFastSavesDialog$3 implements ActionListener {
	final FastSaveFileSet$ManageFastSavesDialog dialog;

	FastSaveFileSet$ManageFastSavesDialog$3(FastSaveFileSet$ManageFastSavesDialog manageFastSavesDialog) {
		this.dialog = manageFastSavesDialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		FastSaveFileSet.setLogging(dialog.loggingCheckBox.isSelected());
	}
}

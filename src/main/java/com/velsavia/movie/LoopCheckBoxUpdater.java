/*
 * Keeps the dialog's loop check box enabled only while Animated GIF is selected, re-checking
 * whenever any of the three format boxes is clicked.
 */
package com.velsavia.movie;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener to update loop checkbox according to gif button state.
 */
class LoopCheckBoxUpdater implements ActionListener
{
	final ExportMovieDialog owner;
	final private ExportMovieDialog dialog;

	LoopCheckBoxUpdater(final ExportMovieDialog owner,
						final ExportMovieDialog dialog)
	{
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		this.dialog.loopCheckBox.setEnabled(this.dialog.gifButton.isSelected());
	}
}

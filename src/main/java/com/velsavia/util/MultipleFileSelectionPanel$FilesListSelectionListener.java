/*
 * Keeps the shared panel's remove-selected, move-up and move-down buttons enabled only while at
 * least one list row is selected, rechecking on every selection change.
 */
package com.velsavia.util;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Class that fires whenever the selections on the filesList change.
 */
final class MultipleFileSelectionPanel$FilesListSelectionListener implements ListSelectionListener
{
	final MultipleFileSelectionPanel panel;

	/**
	 * Create the listener.
	 */
	MultipleFileSelectionPanel$FilesListSelectionListener(MultipleFileSelectionPanel panel)
	{
		this.panel = panel;
	}

	public void valueChanged(ListSelectionEvent evt)
	{
		int[] selected = this.panel.filesList.getSelectedIndices();
		// All three buttons use the same test, so an empty index array disables every one of them
		// together.
		this.panel.removeSelectedButton.setEnabled(selected != null && selected.length > 0);
		this.panel.upButton.setEnabled(selected != null && selected.length > 0);
		this.panel.downButton.setEnabled(selected != null && selected.length > 0);
	} // valueChanged
} // class MultipleFileSelectionPanel$FilesListSelectionListener

package com.velsavia.dicom.db;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Enables the buttons of the time point editor that act on the selected time point when the selection changes.
 */
class SelectionListener implements ListSelectionListener
{
	private final TimePointEditor owner;

	/**
	 * Creates the listener.
	 *
	 * @param owner the time point editor.
	 */
	SelectionListener(final TimePointEditor owner)
	{
		this.owner = owner;
	}

	@Override
	public void valueChanged(final ListSelectionEvent ev)
	{
		final int index = this.owner.timePointList.getSelectedIndex();
		final boolean selected = index >= 0;
		this.owner.deleteButton.setEnabled(selected);
		this.owner.moveUpButton.setEnabled(selected && index > 0);
		this.owner.moveDownButton.setEnabled(selected && index < this.owner.timePoints.getSize() - 1);
	}
}

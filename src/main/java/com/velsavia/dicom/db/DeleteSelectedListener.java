package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Delete Selected button: deletes the items selected in the tree.
 */
class DeleteSelectedListener implements ActionListener
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 */
	DeleteSelectedListener(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		if (this.frame.tree != null)
			this.frame.setItemsDeleted(this.frame.tree.getSelectionPaths(), true);
	}
}

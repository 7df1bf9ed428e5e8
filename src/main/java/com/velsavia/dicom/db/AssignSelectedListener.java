package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens to the Assign Selected to Trial button: assigns the items selected in the tree to a clinical trial.
 */
class AssignSelectedListener implements ActionListener
{
	private final DatabaseManagerFrame frame;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 */
	AssignSelectedListener(final DatabaseManagerFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		if (this.frame.tree != null)
			this.frame.assignToTrial(this.frame.tree.getSelectionPaths());
	}
}

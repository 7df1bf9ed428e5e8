package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

/**
 * Unassigns the study of the clicked tree node from its clinical trial.
 */
class UnassignTrialAction implements ActionListener
{
	private final TreeNodePopupListener owner;
	private final TreePath path;

	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	UnassignTrialAction(final TreeNodePopupListener owner, final TreePath path)
	{
		this.owner = owner;
		this.path = path;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		final DatabaseManagerFrame browser = this.owner.browser;
		browser.assignSelected(new TreePath[] { this.path }, (ClinicalTrial)null);
	}
}

package com.velsavia.dicom.db;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

/**
 * Assigns the study of the clicked tree node to a clinical trial chosen by the user.
 */
class AssignTrialAction implements ActionListener
{
	private final TreeNodePopupListener owner;
	private final TreePath path;

	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	AssignTrialAction(final TreeNodePopupListener owner, final TreePath path)
	{
		this.owner = owner;
		this.path = path;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		final DatabaseManagerFrame browser = this.owner.browser;
		browser.assignToTrial(new TreePath[] { this.path });
	}
}

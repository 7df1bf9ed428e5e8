package com.velsavia.dicom.db;

import javax.swing.tree.TreePath;

/**
 * Assigns the study of the clicked tree node to a clinical trial chosen by the user.
 */
class AssignTrialAction extends TreeNodeAction
{
	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	AssignTrialAction(final TreeNodePopupListener owner, final TreePath path)
	{
		super(owner, path);
	}

	@Override
	void perform(final DatabaseManagerFrame browser, final TreePath[] paths)
	{
		browser.assignToTrial(paths);
	}
}

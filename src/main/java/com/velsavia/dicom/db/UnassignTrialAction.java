package com.velsavia.dicom.db;

import javax.swing.tree.TreePath;

/**
 * Unassigns the study of the clicked tree node from its clinical trial.
 */
class UnassignTrialAction extends TreeNodeAction
{
	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	UnassignTrialAction(final TreeNodePopupListener owner, final TreePath path)
	{
		super(owner, path);
	}

	@Override
	void perform(final DatabaseManagerFrame browser, final TreePath[] paths)
	{
		browser.assignSelected(paths, (ClinicalTrial)null);
	}
}

package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import javax.swing.tree.TreePath;

/**
 * Unassigns the study of the clicked tree node from its time point.
 */
class UnassignTimePointAction extends TreeNodeAction
{
	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	UnassignTimePointAction(final TreeNodePopupListener owner, final TreePath path)
	{
		super(owner, path);
	}

	@Override
	void perform(final DatabaseManagerFrame browser, final TreePath[] paths)
		throws InvalidArgumentException, InstantiationException
	{
		new TimePointAssignWorker(browser, browser.getSelectedStudies(paths), (TimePoint)null, (Integer)null).execute();
	}
}

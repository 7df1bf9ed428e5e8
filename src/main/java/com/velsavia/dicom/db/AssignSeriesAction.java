package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import javax.swing.tree.TreePath;

/**
 * Assigns the series of the clicked tree node to a series of its clinical trial.
 */
class AssignSeriesAction extends TreeNodeAction
{
	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	AssignSeriesAction(final TreeNodePopupListener owner, final TreePath path)
	{
		super(owner, path);
	}

	@Override
	void perform(final DatabaseManagerFrame browser, final TreePath[] paths)
		throws InvalidArgumentException
	{
		browser.assignSeries(paths);
	}
}

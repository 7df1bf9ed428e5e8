package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

/**
 * Assigns the series of the clicked tree node to a series of its clinical trial.
 */
class AssignSeriesAction implements ActionListener
{
	private final TreeNodePopupListener owner;
	private final TreePath path;

	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	AssignSeriesAction(final TreeNodePopupListener owner, final TreePath path)
	{
		this.owner = owner;
		this.path = path;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		final DatabaseManagerFrame browser = this.owner.browser;
		try
		{
			browser.assignSeries(new TreePath[] { this.path });
		}
		catch (InvalidArgumentException e)
		{
			browser.showError(e.getMessage());
		}
	}
}

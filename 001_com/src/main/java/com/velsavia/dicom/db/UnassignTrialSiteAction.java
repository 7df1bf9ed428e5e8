package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

/**
 * Unassigns the study of the clicked tree node from its trial site.
 */
class UnassignTrialSiteAction implements ActionListener
{
	private final TreeNodePopupListener owner;
	private final TreePath path;

	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	UnassignTrialSiteAction(final TreeNodePopupListener owner, final TreePath path)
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
			new TrialSiteAssignWorker(browser, browser.getSelectedStudies(new TreePath[] { this.path }), (TrialSite)null).execute();
		}
		catch (InvalidArgumentException e)
		{
			browser.showError(e.getMessage());
		}
		catch (InstantiationException e)
		{
			browser.showError(e.getMessage());
		}
	}
}

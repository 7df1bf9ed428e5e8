package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

/**
 * An action of the pop-up menu of the database manager's tree on the clicked tree node; an invalid
 * argument or a worker that cannot be made is shown to the user as an error.
 */
abstract class TreeNodeAction implements ActionListener
{
	private final TreeNodePopupListener owner;
	private final TreePath path;

	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 */
	TreeNodeAction(final TreeNodePopupListener owner, final TreePath path)
	{
		this.owner = owner;
		this.path = path;
	}

	@Override
	public final void actionPerformed(final ActionEvent ev)
	{
		final DatabaseManagerFrame browser = this.owner.browser;
		try
		{
			this.perform(browser, new TreePath[] { this.path });
		}
		catch (InvalidArgumentException | InstantiationException e)
		{
			browser.showError(e.getMessage());
		}
	}

	/**
	 * Performs the action.
	 *
	 * @param browser the database manager.
	 * @param paths   the path of the tree node that was clicked, alone in an array.
	 * @throws InvalidArgumentException if the tree node is not valid for the action.
	 * @throws InstantiationException   if a worker of the action cannot be made.
	 */
	abstract void perform(DatabaseManagerFrame browser, TreePath[] paths)
		throws InvalidArgumentException, InstantiationException;
}

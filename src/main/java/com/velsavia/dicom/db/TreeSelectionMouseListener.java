package com.velsavia.dicom.db;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;

/**
 * Enables the buttons of the database manager frame that act on the selected items of the tree
 * whenever the selection is changed with the mouse.
 */
class TreeSelectionMouseListener extends MouseAdapter
{
	private final DatabaseManagerFrame frame;
	private final JTree tree;

	/**
	 * Creates the listener.
	 *
	 * @param frame the database manager frame.
	 * @param tree  the tree of search results.
	 */
	TreeSelectionMouseListener(final DatabaseManagerFrame frame, final JTree tree)
	{
		this.frame = frame;
		this.tree = tree;
	}

	@Override
	public void mouseReleased(final MouseEvent ev)
	{
		final boolean selected = this.tree.getSelectionCount() > 0;
		this.frame.assignButton.setEnabled(selected);
		this.frame.deleteButton.setEnabled(selected);
	}
}

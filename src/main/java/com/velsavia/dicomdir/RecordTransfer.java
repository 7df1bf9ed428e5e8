package com.velsavia.dicomdir;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The DICOM records dragged from a tree of records: the node at the top of the dragged subtree,
 * whose leaves are the images to be converted or loaded.
 *
 */
public class RecordTransfer
{
	/**
	 * The node at the top of the dragged subtree.
	 */
	public final DefaultMutableTreeNode treeRoot;

	/**
	 * True if the series of the images are to be kept apart.
	 */
	public final boolean keepSeries;

	/**
	 * Makes the transfer of a subtree of records.
	 *
	 * @param treeRoot   the node at the top of the dragged subtree.
	 * @param keepSeries true if the series of the images are to be kept apart.
	 */
	public RecordTransfer(final DefaultMutableTreeNode treeRoot, final boolean keepSeries)
	{
		this.treeRoot = treeRoot;
		this.keepSeries = keepSeries;
	}
} // class RecordTransfer

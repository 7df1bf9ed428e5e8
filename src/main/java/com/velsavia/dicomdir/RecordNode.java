package com.velsavia.dicomdir;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a tree of DICOM records (patients and studies, series, acquisitions and slices) that
 * can be dragged: it is transferred as itself, or as the records of its subtree.
 *
 */
public class RecordNode extends DefaultMutableTreeNode implements Transferable
{
	/**
	 * The flavor for transferring the node itself.
	 */
	public static final DataFlavor nodeFlavor =
			new DataFlavor(RecordNode.class, "DICOM record node");

	/**
	 * The flavor for transferring the records of the node's subtree, as a {@link RecordTransfer}.
	 */
	public static final DataFlavor recordFlavor =
			new DataFlavor(RecordTransfer.class, "DICOM records");

	/**
	 * The flavor in which the node offers itself, or null if it offers only its records.
	 */
	private final DataFlavor flavor;

	/**
	 * Makes a node that may have children.
	 *
	 * @param record the record held by the node.
	 * @param flavor the flavor in which the node offers itself, or null.
	 */
	public RecordNode(final Object record, final DataFlavor flavor)
	{
		this(record, flavor, true);
	}

	/**
	 * Makes a node.
	 *
	 * @param record         the record held by the node.
	 * @param flavor         the flavor in which the node offers itself, or null.
	 * @param allowsChildren true if the node may have children.
	 */
	public RecordNode(final Object record, final DataFlavor flavor, final boolean allowsChildren)
	{
		super(record, allowsChildren);
		this.flavor = flavor;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		if (this.flavor != null)
			return new DataFlavor[]{this.flavor, recordFlavor};
		return new DataFlavor[]{recordFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(final DataFlavor dataFlavor)
	{
		for (DataFlavor supported : this.getTransferDataFlavors())
			if (supported.equals(dataFlavor))
				return true;
		return false;
	}

	@Override
	public Object getTransferData(final DataFlavor dataFlavor)
			throws UnsupportedFlavorException
	{
		if (recordFlavor.equals(dataFlavor))
			return new RecordTransfer(this, true);
		if (this.flavor != null && this.flavor.equals(dataFlavor))
			return this;
		throw new UnsupportedFlavorException(dataFlavor);
	}
} // class RecordNode

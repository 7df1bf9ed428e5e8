package com.velsavia.dicom.association;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * A menu of the remote DICOM nodes stored in the preferences.
 * Choosing a node makes it the remote node of the local Application Entity that owns the menu;
 * the menu also lets the user edit the nodes and verify (C-ECHO) a node.
 */
public class NodeList2 extends JMenu
{
	private static final String EDIT_NODES_LABEL = "Edit Nodes ...";
	private static final String VERIFY_LABEL = "Verify ...";

	/**
	 * The frame that owns this menu: the local Application Entity.
	 */
	final JFrame localEntity;

	/**
	 * The nodes currently listed in the menu.
	 */
	private List<DicomNode> nodes = new LinkedList<DicomNode>();

	/**
	 * Creates the menu of remote nodes.
	 *
	 * @param localEntity the frame that owns this menu, normally a {@link LocalApplicationEntity}.
	 */
	public NodeList2(final JFrame localEntity)
	{
		super("Remote Nodes");
		this.localEntity = localEntity;
		this.setToolTipText("Choose the remote DICOM node");
		this.reload();
	}

	/**
	 * Re-reads the nodes from the preferences and rebuilds the menu.
	 */
	void reload()
	{
		this.removeAll();
		try
		{
			this.nodes = DicomNode.loadNodes();
		}
		catch (InvalidArgumentException e)
		{
			this.nodes = new LinkedList<DicomNode>();
			JOptionPane.showMessageDialog(this.localEntity,
										  "Error: could not load the remote nodes: " + e.getMessage() + ".",
										  "Remote Nodes",
										  JOptionPane.ERROR_MESSAGE);
		}
		for (DicomNode node : this.nodes)
		{
			final JMenuItem item = new JMenuItem(node.getName());
			item.setToolTipText(node.toString());
			item.addActionListener(new SetRemoteNodeAction(this, node));
			this.add(item);
		}
		if (!this.nodes.isEmpty())
			this.addSeparator();

		final JMenuItem editItem = new JMenuItem(EDIT_NODES_LABEL);
		editItem.setToolTipText("Add or delete remote DICOM nodes");
		editItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				new NodeDialog(NodeList2.this.localEntity, NodeList2.this).setVisible(true);
			}
		});
		this.add(editItem);

		final JMenuItem verifyItem = new JMenuItem(VERIFY_LABEL);
		verifyItem.setToolTipText("Check that a remote DICOM node answers");
		verifyItem.addActionListener(new VerifyButtonListener(this.localEntity, this));
		this.add(verifyItem);
	}

	/**
	 * Gets the names of the nodes in this menu.
	 *
	 * @return the node names, in menu order.
	 */
	String[] getTitles()
	{
		final String[] titles = new String[this.nodes.size()];
		for (int i = 0; i < titles.length; i++)
			titles[i] = this.nodes.get(i).getName();
		return titles;
	}
}

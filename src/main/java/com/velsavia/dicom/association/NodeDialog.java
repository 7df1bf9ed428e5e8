package com.velsavia.dicom.association;

import com.velsavia.util.InvalidArgumentException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A dialog to add, delete and verify the remote DICOM nodes stored in the preferences.
 */
class NodeDialog extends JDialog
{
	/**
	 * The frame of the local Application Entity that opened this dialog.
	 */
	final JFrame localEntity;

	/**
	 * The menu of nodes to refresh when the nodes change.
	 */
	private final NodeList2 nodeList;

	private final JComboBox<String> nodeChooser = new JComboBox<String>();
	private final NodeInputPanel inputPanel = new NodeInputPanel(true);

	/**
	 * Creates the dialog.
	 *
	 * @param localEntity the frame of the local Application Entity.
	 * @param nodeList    the menu of nodes to refresh when the nodes change.
	 */
	NodeDialog(final JFrame localEntity, final NodeList2 nodeList)
	{
		super(localEntity, "Remote DICOM Nodes", true);
		this.localEntity = localEntity;
		this.nodeList = nodeList;

		this.nodeChooser.setToolTipText("Choose a node to show its details");
		this.nodeChooser.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				NodeDialog.this.showSelectedNode();
			}
		});

		final JButton addButton = new JButton("Add");
		addButton.setToolTipText("Add the node entered above");
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				try
				{
					DicomNode.addNode(NodeDialog.this.getNode());
					NodeDialog.this.nodesChanged();
				}
				catch (InvalidArgumentException e)
				{
					NodeDialog.this.showError(e.getMessage());
				}
			}
		});
		final JButton deleteButton = new JButton("Delete");
		deleteButton.setToolTipText("Delete the chosen node");
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				final String name = (String)NodeDialog.this.nodeChooser.getSelectedItem();
				if (name == null)
					return;
				try
				{
					DicomNode.removeNodeByName(name);
					NodeDialog.this.nodesChanged();
				}
				catch (InvalidArgumentException e)
				{
					NodeDialog.this.showError(e.getMessage());
				}
			}
		});
		final JButton verifyButton = new JButton("Verify");
		verifyButton.setToolTipText("Check that the node entered above answers");
		verifyButton.addActionListener(new VerifyAction(this));
		final JButton doneButton = new JButton("Done");
		doneButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				NodeDialog.this.dispose();
			}
		});

		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(addButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(verifyButton);
		buttonPanel.add(doneButton);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(this.nodeChooser, BorderLayout.NORTH);
		this.getContentPane().add(this.inputPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		this.fillChooser();
		this.pack();
		this.setLocationRelativeTo(localEntity);
	}

	/**
	 * Gets the node whose details are entered in this dialog.
	 *
	 * @return the node entered.
	 * @throws InvalidArgumentException if the details entered are not usable.
	 */
	DicomNode getNode()
		throws InvalidArgumentException
	{
		return this.inputPanel.getNode();
	}

	/**
	 * Fills the node chooser with the nodes stored in the preferences.
	 */
	private void fillChooser()
	{
		this.nodeChooser.removeAllItems();
		try
		{
			final List<DicomNode> nodes = DicomNode.loadNodes();
			for (DicomNode node : nodes)
				this.nodeChooser.addItem(node.getName());
		}
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		}
		this.showSelectedNode();
	}

	/**
	 * Shows the details of the chosen node in the input panel.
	 */
	private void showSelectedNode()
	{
		final String name = (String)this.nodeChooser.getSelectedItem();
		DicomNode node = null;
		if (name != null)
		{
			try
			{
				node = DicomNode.findNodeByName(name);
			}
			catch (InvalidArgumentException e)
			{
				this.showError(e.getMessage());
			}
		}
		this.inputPanel.setNode(node);
	}

	/**
	 * Refreshes this dialog and the menu of nodes after a change to the stored nodes.
	 */
	private void nodesChanged()
	{
		this.fillChooser();
		if (this.nodeList != null)
			this.nodeList.reload();
	}

	private void showError(final String message)
	{
		JOptionPane.showMessageDialog(this, "Error: " + message + ".", "Remote DICOM Nodes", JOptionPane.ERROR_MESSAGE);
	}
}

package com.velsavia.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * A panel for choosing several folders: a list of the chosen folders, with buttons to add folders
 * and to clear the list.
 */
public class MultipleFolderSelectionPanel extends JPanel
{
	/**
	 * The chosen folders' paths.
	 */
	private final DefaultListModel<String> listModel = new DefaultListModel<>();

	/**
	 * The border, which holds the title.
	 */
	private final TitledBorder border = new TitledBorder("Folders");

	/**
	 * The directory in which the chooser starts.
	 */
	private File currentDirectory = Util.getPreferredStartupDirectory();

	/**
	 * Creates the panel.
	 *
	 * @param parentFrame the frame over which the chooser is shown.
	 */
	public MultipleFolderSelectionPanel(final JFrame parentFrame)
	{
		this.setLayout(new GridBagLayout());
		this.setBorder(this.border);

		final JList<String> list = new JList<>(this.listModel);
		list.setVisibleRowCount(6);
		final JButton addButton = new JButton("Add Folders ...");
		addButton.setToolTipText("Choose folders to add to the list");
		final JButton removeAllButton = new JButton("Remove All");
		removeAllButton.setToolTipText("Clear the list of folders");
		removeAllButton.setEnabled(false);

		addButton.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(this.currentDirectory, new VelsaviaFileSystemView());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(true);
			if (chooser.showDialog(parentFrame, "Add") == JFileChooser.APPROVE_OPTION)
			{
				for (File folder : chooser.getSelectedFiles())
				{
					if (folder.isDirectory() && !this.listModel.contains(folder.getPath()))
						this.listModel.addElement(folder.getPath());
				}
				this.currentDirectory = chooser.getCurrentDirectory();
				removeAllButton.setEnabled(this.listModel.getSize() > 0);
			}
		});
		removeAllButton.addActionListener(e -> {
			this.listModel.removeAllElements();
			removeAllButton.setEnabled(false);
		});

		GridBagConstrainer.constrain(this, new JScrollPane(list), 0, 0, 2, 1,
		                             GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 2, 0);
		GridBagConstrainer.constrain(this, addButton, 0, 1, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 0.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(this, removeAllButton, 1, 1, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Sets the title shown in the panel's border.
	 *
	 * @param title the title.
	 */
	public void setTitle(final String title)
	{
		this.border.setTitle(title);
		this.repaint();
	}

	/**
	 * Gets the chosen folders.
	 *
	 * @return the folders, or null if none is chosen.
	 */
	public File[] getFiles()
	{
		final int n = this.listModel.getSize();
		if (n < 1)
			return null;
		final File[] folders = new File[n];
		for (int i = 0; i < n; i++)
			folders[i] = new File(this.listModel.get(i));
		return folders;
	}
}

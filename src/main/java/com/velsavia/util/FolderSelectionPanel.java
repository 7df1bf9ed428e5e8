package com.velsavia.util;

import com.velsavia.io.UnsetFileException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel for choosing a folder: a text field holding the folder's path, and a button that opens a
 * folder chooser.
 */
public class FolderSelectionPanel extends JPanel
{
	/**
	 * The field holding the folder's path.
	 */
	private final JTextField folderField = new JTextField(30);

	/**
	 * The button that opens the folder chooser.
	 */
	private final JButton browseButton = new JButton("Browse ...");

	/**
	 * Creates the panel.
	 *
	 * @param parent      the component over which the chooser is shown.
	 * @param description what the folder is for, e.g. "for the anonymised images".
	 */
	public FolderSelectionPanel(final Component parent, final String description)
	{
		this.setLayout(new GridBagLayout());
		this.folderField.setToolTipText("Type the folder " + description);
		this.browseButton.setToolTipText("Choose the folder " + description);
		this.browseButton.addActionListener(e -> {
			File start = new File(this.folderField.getText().trim());
			if (!start.isDirectory())
				start = Util.getPreferredStartupDirectory();
			JFileChooser chooser = new JFileChooser(start, new VelsaviaFileSystemView());
			chooser.setDialogTitle("Choose the folder " + description);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION)
				this.folderField.setText(chooser.getSelectedFile().getPath());
		});
		GridBagConstrainer.constrain(this, this.folderField, 0, 0, 1, 1,
		                             GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 2);
		GridBagConstrainer.constrain(this, this.browseButton, 1, 0, 1, 1,
		                             GridBagConstraints.NONE, GridBagConstraints.EAST, 0.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Gets the chosen folder.
	 *
	 * @return the folder.
	 * @throws UnsetFileException    if no folder is given.
	 * @throws FileNotFoundException if the folder does not exist.
	 * @throws IOException           if the path names something other than a folder.
	 */
	public File getFolder()
		throws UnsetFileException, FileNotFoundException, IOException
	{
		final String path = this.folderField.getText().trim();
		if (path.isEmpty())
			throw new UnsetFileException("the folder is not set");
		final File folder = new File(path);
		if (!folder.exists())
			throw new FileNotFoundException("folder " + path + " does not exist");
		if (!folder.isDirectory())
			throw new IOException(path + " is not a folder");
		return folder;
	}

	/**
	 * Enables or disables the field and the button.
	 *
	 * @param enabled true to enable.
	 */
	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		this.folderField.setEnabled(enabled);
		this.browseButton.setEnabled(enabled);
	}
}

package com.velsavia.apps.convert;

import com.velsavia.dicomdir.SeriesTree;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Abstract frame for tools that show a tree of studies, series and images (found on disk or on a
 * remote DICOM node), from which the user selects the images to convert or retrieve.
 * The frame has the following areas:
 * <ul>
 * <li>A control panel for the sub-class's search controls;
 * <li>A scrollable tree of the images found;
 * <li>A retrieve panel with the sub-class's options and the retrieve button;
 * <li>The bottom panel of an {@link ImageOrganiserFrame}.
 * </ul>
 * A Configure menu lets the user set the storage directory, the log file and the image
 * conversion preferences.
 */
public abstract class ImageTreeFrame extends ImageOrganiserFrame
{
	/**
	 * Unscaled preferred size of the tree's scroll pane.
	 */
	private static final Dimension treeSize = new Dimension(500, 300);

	/**
	 * The menu bar of this frame.
	 */
	final JMenuBar menuBar = new JMenuBar();

	/**
	 * The Configure menu, to which sub-classes may add their own items.
	 */
	final JMenu configureMenu = new JMenu("Configure");

	/**
	 * The panel for the sub-class's search controls.
	 */
	final JPanel controlPanel = new JPanel(new GridBagLayout());

	/**
	 * The panel for the sub-class's retrieve options.
	 */
	final JPanel retrievePanel = new JPanel(new GridBagLayout());

	/**
	 * The button to retrieve (convert or import) the selected images.
	 */
	final JButton retrieveButton = new JButton("Retrieve Selected");

	/**
	 * The scroll pane holding the tree.
	 */
	final JScrollPane treeScrollPane = new JScrollPane();

	/**
	 * The renderer for the nodes of the tree.
	 */
	final TreeCellRenderer cellRenderer = new ResultTreeCellRenderer();

	/**
	 * The root node of the tree; null until a tree is built.
	 */
	DefaultMutableTreeNode rootNode = null;

	/**
	 * The tree of studies, series and images; null until a tree is built.
	 */
	SeriesTree tree = null;

	/**
	 * The directory in which retrieved or converted images are stored.
	 */
	File storageDirectory;

	/**
	 * The file to which activity is logged, or null for no logging.
	 */
	public File logFile = null;

	/**
	 * Creates the frame.
	 *
	 * @param inputIv          the image viewer from which the tool was launched, or null.
	 * @param title            the title of the frame.
	 * @param storageDirectory the directory in which retrieved or converted images are stored.
	 */
	ImageTreeFrame(final ImageViewer inputIv, final String title, final File storageDirectory)
	{
		super(inputIv, title, (String)null);
		this.storageDirectory = storageDirectory;

		// the Configure menu
		final JMenuItem storageItem = new JMenuItem("Storage directory ...");
		storageItem.setToolTipText("Choose the directory in which images are stored");
		storageItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				ImageTreeFrame.this.selectStorageDirectory();
			}
		});
		this.configureMenu.add(storageItem);
		final JMenuItem loggingItem = new JMenuItem("Logging ...");
		loggingItem.setToolTipText("Choose the file to which activity is logged");
		loggingItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				ImageTreeFrame.this.configureLogging();
			}
		});
		this.configureMenu.add(loggingItem);
		final JMenuItem preferencesItem = new JMenuItem("Preferences ...");
		preferencesItem.setToolTipText("Set the image conversion preferences");
		preferencesItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				new ImagePreferencesDialog(ImageTreeFrame.this).setVisible(true);
			}
		});
		this.configureMenu.add(preferencesItem);
		this.menuBar.add(this.configureMenu);
		this.setJMenuBar(this.menuBar);

		this.treeScrollPane.setPreferredSize(treeSize);

		// the retrieve row: [retrieve options] * [Retrieve]
		final JPanel retrieveRow = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(retrieveRow, this.retrievePanel,
				0, 0,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.WEST,
				0.0, 0.0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(retrieveRow, new JPanel(),
				1, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(retrieveRow, this.retrieveButton,
				2, 0,
				1, 1,
				GridBagConstraints.NONE, GridBagConstraints.EAST,
				0.0, 0.0,
				0, 0,
				0, 2);

		final JPanel contents = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(contents, this.controlPanel,
				0, 0,
				1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
				1.0, 0.0,
				0, 0,
				0, 0);
		GridBagConstrainer.constrain(contents, this.treeScrollPane,
				0, 1,
				1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
				1.0, 1.0,
				2, 0,
				2, 0);
		GridBagConstrainer.constrain(contents, retrieveRow,
				0, 2,
				1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0,
				0, 0);
		this.setScrollableContent(contents);
		// the frame shows the output choice, the scrollable contents and the status and buttons row
		this.getContentPane().setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(this.getContentPane(), this.outputPanel,
				0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.getContentPane(), this.getScrollPane(),
				0, 1, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.getContentPane(), this.bottomPanel,
				0, 2, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, 0, 0, 0, 0);
	}

	/**
	 * Tells whether the sub-class's retrieve option is set.
	 *
	 * @return the sub-class's retrieve option.
	 */
	public abstract boolean canRetrieve();

	/**
	 * Sets the directory in which retrieved or converted images are stored.
	 *
	 * @param storageDirectory the storage directory.
	 */
	void setStorageDirectory(final File storageDirectory)
	{
		this.storageDirectory = storageDirectory;
		this.showStatus("images will be stored in " + storageDirectory);
	}

	/**
	 * Lets the user choose the directory in which retrieved or converted images are stored.
	 */
	private void selectStorageDirectory()
	{
		final JFileChooser fileChooser = new JFileChooser(new VelsaviaFileSystemView());
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setApproveButtonText("Select directory");
		fileChooser.setDialogTitle("Choose the directory in which images are stored");
		if (this.storageDirectory != null)
			fileChooser.setCurrentDirectory(this.storageDirectory);
		if (fileChooser.showDialog(this, "Select directory") == JFileChooser.APPROVE_OPTION)
		{
			final File selected = fileChooser.getSelectedFile();
			if (selected.isDirectory() && selected.canWrite())
				this.setStorageDirectory(selected);
			else
				this.showError("cannot write to directory " + selected);
		}
		else
			this.showStatus("cancelled");
	}

	/**
	 * Lets the user choose the file to which activity is logged, or turn logging off.
	 */
	void configureLogging()
	{
		final JFileChooser fileChooser = new JFileChooser(new VelsaviaFileSystemView());
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setDialogTitle("Choose the log file (Cancel to turn logging off)");
		if (this.logFile != null)
			fileChooser.setSelectedFile(this.logFile);
		if (fileChooser.showDialog(this, "Log to file") == JFileChooser.APPROVE_OPTION)
		{
			this.logFile = fileChooser.getSelectedFile();
			this.showStatus("logging to " + this.logFile);
		}
		else
		{
			this.logFile = null;
			this.showStatus("logging is off");
		}
	}

	/**
	 * Gets the leaf nodes of the tree that are selected, either directly or by selecting one of
	 * their ancestors.
	 *
	 * @return the selected leaf nodes, in tree order; empty if there is no tree or no selection.
	 */
	List<DefaultMutableTreeNode> getSelectedLeaves()
	{
		final List<DefaultMutableTreeNode> leaves = new ArrayList<DefaultMutableTreeNode>();
		if (this.tree == null)
			return leaves;
		final TreePath[] paths = this.tree.getSelectionPaths();
		if (paths == null)
			return leaves;
		for (TreePath path : paths)
		{
			final DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
			for (Enumeration<?> e = node.depthFirstEnumeration(); e.hasMoreElements(); )
			{
				final DefaultMutableTreeNode next = (DefaultMutableTreeNode)e.nextElement();
				if (next.isLeaf() && !leaves.contains(next))
					leaves.add(next);
			}
		}
		return leaves;
	}
}

package com.velsavia.util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * A panel that allows one or more directories or files to be added to a list.
 */
public class MultipleFileSelectionPanel extends JPanel
{
	/**
	 * Only the add worker uses this. It disables the frame and shows a wait cursor until the
	 * worker finishes. Null means no frame is touched.
	 */
	final JFrame parentFrame; // disabled while files are being added

	/**
	 * Checked against each plain file in addFile and each dropped item in the drop listener.
	 * Directories reached through addFile are always descended, whatever the filter.
	 */
	final FileFilter fileFilter; // if not null, only files matching this filter will be added

	/** The current working directory: updated every time a file or directory is selected. */
	protected File currentWorkingDirectory = new File(System.getProperty("user.dir"));

	/** A Swing DefaultListModel used to store the selected files. */
	protected final DefaultListModel<String> listModel = new DefaultListModel<>();

	/** A Swing JList for displaying the selected files. */
	final JList<String> filesList = new JList<>(listModel);

	private final JLabel listTitleLabel = new JLabel("Input files:");

	private final JButton selectFilesButton = new JButton("Select File(s)");

	private final JButton addFilesButton = new JButton("Add File(s)");

	/** The remove all button. */
	protected final JButton removeAllButton = new JButton("Remove All");

	/** The remove selected button. */
	final JButton removeSelectedButton = new JButton("Remove Selected");

	/** The move up button. */
	final JButton upButton = new JButton("Move Up");

	/** The move down button. */
	final JButton downButton = new JButton("Move Down");

	/**
	 * Holds the first preferred width computed by getPreferredSize; null until then.
	 */
	private Integer initialWidth = null;

	/**
	 * Public constructor with no parent frame.
	 */
	public MultipleFileSelectionPanel()
	{
		this((JFrame) null, true, null);
	}

	/**
	 * Public constructor with a parent frame.
	 *
	 * @param parentFrame The parent frame.
	 */
	public MultipleFileSelectionPanel(JFrame parentFrame)
	{
		this(parentFrame, true, null);
	}

	/**
	 * Public constructor.
	 *
	 * @param parentFrame          The parent frame, or <i>null</i>. This frame is disabled while files are being added.
	 * @param includeMoveButtons   include move up/down buttons.
	 * @param restrictingFileFilter file selection filter (or <i>null</i>).
	 */
	public MultipleFileSelectionPanel(JFrame parentFrame,
									  boolean includeMoveButtons,
									  FileFilter restrictingFileFilter)
	{
		super();
		// initComponents runs before the final fields below are assigned, so it and any override
		// of it see parentFrame and fileFilter as null.
		this.initComponents(includeMoveButtons);
		this.parentFrame = parentFrame;
		this.fileFilter = restrictingFileFilter;
		this.setupDropTargets();
	}

	/**
	 * Set up drop targets. To be called from the constructor. Called after setting the parentFrame.
	 */
	private void setupDropTargets()
	{
		// The DropTarget is created later on the event dispatch thread, so the list accepts drops
		// only after queued events run. By then the constructor has finished and both final fields
		// are set.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// attach a DropTarget to the filesList
				DropTargetListener filesListDropListener = new MultipleFileSelectionPanel$FileListDropTargetListener(
						MultipleFileSelectionPanel.this, MultipleFileSelectionPanel.this);
				new DropTarget(MultipleFileSelectionPanel.this.filesList, filesListDropListener);
			}
		});
	}

	/**
	 * Builds the list on the left and a column of buttons on the right. The remove buttons start
	 * disabled and the listeners enable them later. The move buttons are configured and laid out
	 * only when includeMoveButtons is true.
	 */
	protected void initComponents(boolean includeMoveButtons)
	{
		this.setLayout(new GridBagLayout());

		// configure the panel components
		JScrollPane objectsListScrollPane = new JScrollPane(this.filesList);
		this.filesList.setVisibleRowCount(10);

		this.selectFilesButton.setToolTipText("Click to select a new set of files");
		this.addFilesButton.setToolTipText("Click to add files to the list");
		this.removeAllButton.setToolTipText("Click to remove all files from the list");
		this.removeAllButton.setEnabled(false);
		this.removeSelectedButton.setToolTipText("Click to remove the selected files from the list");
		this.removeSelectedButton.setEnabled(false);
		if (includeMoveButtons)
		{
			this.upButton.setToolTipText("<html>Click to move the selected files <b>up</b> the list");
			this.downButton.setToolTipText("<html>Click to move the selected <b>down</b> the list");
			this.upButton.setEnabled(false);
			this.downButton.setEnabled(false);
			this.upButton.setMargin(ComponentUtils.NULL_INSETS);
			this.downButton.setMargin(ComponentUtils.NULL_INSETS);
			this.upButton.addActionListener(new MultipleFileSelectionPanel$MoveUpActionListener(this));
			this.downButton.addActionListener(new MultipleFileSelectionPanel$MoveDownActionListener(this));
		}
		this.selectFilesButton.setMargin(ComponentUtils.NULL_INSETS);
		this.addFilesButton.setMargin(ComponentUtils.NULL_INSETS);
		this.removeAllButton.setMargin(ComponentUtils.NULL_INSETS);
		this.removeSelectedButton.setMargin(ComponentUtils.NULL_INSETS);

		// add listeners to the list and the buttons
		this.filesList.addListSelectionListener(new MultipleFileSelectionPanel$FilesListSelectionListener(this));
		this.selectFilesButton.addActionListener(new MultipleFileSelectionPanel$SelectFilesActionListener(this));
		this.addFilesButton.addActionListener(new MultipleFileSelectionPanel$AddFilesActionListener(this));
		this.removeAllButton.addActionListener(new MultipleFileSelectionPanel$RemoveAllActionListener(this));
		this.removeSelectedButton.addActionListener(new MultipleFileSelectionPanel$RemoveSelectedActionListener(this));

		this.setLayout(new GridBagLayout());
		JPanel listPanel = new JPanel(new GridBagLayout());

		// title of the list
		GridBagConstrainer.constrain(listPanel,
				this.listTitleLabel,
				0, 0, 1, 1,
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST,
				1.0,
				0.0, // want to shrink
				0,
				0,
				0,
				0);

		// list itself
		GridBagConstrainer.constrain(listPanel,
				objectsListScrollPane,
				0, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.WEST,
				1.0,
				1.0,
				0,
				0,
				0,
				0);

		// add the add and remove buttons, and the spacers
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridBagLayout());
		// This spacer and the one added last both take vertical weight, so the buttons sit centred
		// between them.
		GridBagConstrainer.constrain(buttonsPanel,
				new JPanel(),
				0, 0, 1, 1,
				GridBagConstraints.VERTICAL,
				GridBagConstraints.CENTER,
				0.0,
				1.0,
				0,
				0,
				0,
				0);
		GridBagConstrainer.constrain(buttonsPanel,
				this.selectFilesButton,
				0, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.NORTH,
				0.0,
				0.0,
				2,
				2,
				2,
				2);
		GridBagConstrainer.constrain(buttonsPanel,
				this.addFilesButton,
				0, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.NORTH,
				0.0,
				0.0,
				2,
				2,
				2,
				2);
		GridBagConstrainer.constrain(buttonsPanel,
				this.removeAllButton,
				0, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.NORTH,
				0.0,
				0.0,
				2,
				2,
				2,
				2);
		GridBagConstrainer.constrain(buttonsPanel,
				this.removeSelectedButton,
				0, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.NONE,
				GridBagConstraints.NORTH,
				0.0,
				0.0,
				2,
				2,
				2,
				2);
		if (includeMoveButtons)
		{
			GridBagConstrainer.constrain(buttonsPanel,
					this.upButton,
					0, GridBagConstraints.RELATIVE, 1, 1,
					GridBagConstraints.NONE,
					GridBagConstraints.NORTH,
					0.0,
					0.0,
					2,
					2,
					2,
					2);
			GridBagConstrainer.constrain(buttonsPanel,
					this.downButton,
					0, GridBagConstraints.RELATIVE, 1, 1,
					GridBagConstraints.NONE,
					GridBagConstraints.NORTH,
					0.0,
					0.0,
					2,
					2,
					2,
					2);
		}
		GridBagConstrainer.constrain(buttonsPanel,
				new JPanel(),
				0, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.VERTICAL,
				GridBagConstraints.CENTER,
				0.0,
				1.0,
				0,
				0,
				0,
				0);

		// add the panels
		GridBagConstrainer.constrain(this,
				listPanel,
				GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.BOTH,
				GridBagConstraints.NORTHWEST,
				1.0,
				1.0,
				0,
				0,
				0,
				0);
		// buttonsPanel has no horizontal weight, so any extra width goes to the file list.
		GridBagConstrainer.constrain(this,
				buttonsPanel,
				GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.VERTICAL,
				GridBagConstraints.CENTER,
				0.0,
				1.0,
				0,
				0,
				0,
				0);
	} // initComponents

	/**
	 * Get the number of files currently stored.
	 *
	 * @return Number of files.
	 */
	public int getNFiles()
	{
		// getFile and getFiles call this while already holding the same monitor. Java monitors are
		// reentrant, so this does not block.
		synchronized (this.listModel)
		{
			return this.listModel.getSize();
		}
	}

	/**
	 * Get the selected file at the given position.
	 *
	 * @param index A zero-based index.
	 * @return The selected file.
	 */
	public File getFile(int index)
	{
		synchronized (this.listModel)
		{
			if (index >= this.getNFiles() || index < 0)
				throw new IndexOutOfBoundsException("invalid file index: " + index);
			// A new File is built from the stored path on each call; the model holds strings.
			return new File(this.listModel.getElementAt(index));
		}
	}

	/**
	 * Get the selected files.
	 *
	 * @return A <i>File</i> array, or <i>null</i> if none.
	 */
	public File[] getFiles()
	{
		synchronized (this.listModel)
		{
			int nFiles = this.getNFiles();
			// An empty list yields null rather than an empty array, so callers must check.
			if (nFiles < 1)
				return (File[]) null;

			File[] files = new File[nFiles];
			for (int i = 0; i < nFiles; i++)
				files[i] = this.getFile(i);

			return files;
		}
	}

	void setWorkingDirectory(File selectedFile)
	{
		// A file in a filesystem root has no parent, so the working directory becomes null.
		// JFileChooser then opens at the user's default directory.
		if (selectedFile != null)
			this.currentWorkingDirectory = selectedFile.getParentFile();
		else
			this.currentWorkingDirectory = null;
	}

	public File getWorkingDirectory()
	{
		return this.currentWorkingDirectory;
	}

	/**
	 * Produce a JFileChooser that allows multiple files and directories
	 * to be selected.
	 *
	 * @return the JFileChooser.
	 */
	protected JFileChooser getJFileChooser()
	{
		// Opens in the last working directory and allows several files and directories at once.
		JFileChooser jfc = new JFileChooser(this.currentWorkingDirectory,
				new VelsaviaFileSystemView());
		jfc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		jfc.setMultiSelectionEnabled(true);
		return jfc;
	} // getJFileChooser()


	/**
	 * Add a file (or directory) to the store of files. This is a recursive method - if the name is a directory then
	 * the method will descend into it and add its contents as well. Only plain files that pass the file filter
	 * (if set) are added.
	 *
	 * @param fileName The name of the file (or directory) to be added.
	 * @param monitor  A progress monitor from which the user can cancel the operation (or <i>null</i> for no monitor).
	 * @return A TreeSet containing the names of the files added.
	 * @throws CancelledException if the user cancels the operation via the progress monitor.
	 */
	final TreeSet<String> addFile(String fileName, IndeterminateProgressMonitor monitor)
			throws CancelledException
	{
		File dir = new File(fileName);
		// Checked on entry to every file and directory, so a cancel takes effect partway through a
		// deep tree.
		if (monitor != null && monitor.isCanceled())
			throw new CancelledException();
		TreeSet<String> fileSet = new TreeSet<String>();

		if (dir.isDirectory())
		{
			// listFiles returns null when the directory cannot be read. Such a directory adds
			// nothing instead of failing.
			File[] files = dir.listFiles();
			if (files != null)
				for (File file : files)
					fileSet.addAll(this.addFile(file.getAbsolutePath(), monitor));
		}
		else
			// the file is not a directory: add it
			if (this.fileFilter == null || this.fileFilter.accept(dir))
				fileSet.add(fileName);
		return fileSet;
	} // addFile


	/**
	 * Get the title of this panel.
	 *
	 * @return the title.
	 */
	public String getTitle()
	{
		return this.listTitleLabel.getText();
	}

	/**
	 * Set the title for this panel.
	 *
	 * @param title the title to set.
	 */
	public void setTitle(String title)
	{
		// A null title clears the label text.
		if (title != null)
			this.listTitleLabel.setText(title);
		else
			this.listTitleLabel.setText("");
	} // setTitle

	/**
	 * Set the label and tool tip for the 'Select Files' button.
	 *
	 * @param label the label to set.
	 */
	public void setSelectFilesButtonLabel(String label,
										  String toolTip)
	{
		this.selectFilesButton.setText(label);
		this.selectFilesButton.setToolTipText(toolTip);
	} // setSelectFilesButtonLabel

	/**
	 * Set the label and tool tip for the 'Add Files' button.
	 *
	 * @param label the label to set.
	 */
	public void setAddFilesButtonLabel(String label,
									   String toolTip)
	{
		this.addFilesButton.setText(label);
		this.addFilesButton.setToolTipText(toolTip);
	} // setAddFilesButtonLabel

	@Override
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		// The width is fixed at the first call, so later calls keep that width while the height
		// follows the content. If that first width is 0, the plain preferred size is returned from
		// then on.
		if (this.initialWidth == null)
			this.initialWidth = (int) size.getWidth();
		if (this.initialWidth > 0)
			return new Dimension(this.initialWidth,
					(int) size.getHeight());
		else
			return size;
	}
}

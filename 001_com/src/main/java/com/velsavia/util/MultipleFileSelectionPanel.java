package com.velsavia.util;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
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
 * A JPanel that allows the user to select one or more files.
 * <p>
 * The files are shown in a list, with buttons to select, add, remove and (optionally) reorder them.
 * Files may also be dropped onto the list.
 */
public class MultipleFileSelectionPanel extends JPanel
{
	/**
	 * A FileFilter that is used to select the files.
	 */
	final FileFilter fileFilter;
	
	/**
	 * The parent frame in which this panel was created.
	 * May be null if the panel is not in a frame.
	 */
	final JFrame parentFrame;

	/** Stores the working directory, which is updated by each file selection action. */
	protected File currentWorkingDirectory = new File(System.getProperty("user.dir"));
	
	/** The list of selected files. */
	protected final DefaultListModel<String> listModel = new DefaultListModel<>();	
	
	/** The list showing the selected files. */
	final JList<String> filesList;
	
	/** The label for the list of files. */
	private final JLabel listTitleLabel;
	
	/** The button for selecting files. */
	private final JButton selectFilesButton;
	
	/** The button for adding files. */
	private final JButton addFilesButton;

	/** The remove all button. */
	protected final JButton removeAllButton;

	/** The remove selected button. */
	final JButton removeSelectedButton;

	/** The move up button. */
	final JButton upButton;

	/** The move down button. */
	final JButton downButton;

	/**
	 * Null until the first call to getPreferredSize, which records that preferred width and keeps
	 * it, so adding long file names later does not widen the panel.
	 */
	private Integer initialWidth = null;

	/** The default constructor.
	 *  The panel has no parent frame, and a null FileFilter is used to accept all files (and directories).
	 */
	public MultipleFileSelectionPanel()
	{
		// No parent frame, move buttons shown, and no filter, so every file found is accepted.
		this(null, true, null);
	}

	/**
	 * Create a MultipleFileSelectionPanel that accepts all files and directories.
	 * @param parentFrame the frame from which the MultipleFileSelectionPanel is created.
	 */
	public MultipleFileSelectionPanel(final JFrame parentFrame)
	{
		this(parentFrame, true, null);
	}

	/**
	 * Create a MultipleFileSelectionPanel.
	 * @param parentFrame the frame from which the MultipleFileSelectionPanel is created.
	 * @param withMoveButtons if true, then move up and move down buttons are included.
	 * @param fileFilter a FileFilter for accepting files.
	 *                   If null, then all files (and directories) will be accepted.
	 */
	public MultipleFileSelectionPanel(final JFrame parentFrame, final boolean withMoveButtons,
									  final FileFilter fileFilter)
	{
		listTitleLabel = new JLabel("Input files:");
		selectFilesButton = new JButton("Select File(s)");
		addFilesButton = new JButton("Add File(s)");
		removeAllButton = new JButton("Remove All");
		removeSelectedButton = new JButton("Remove Selected");
		upButton = new JButton("Move Up");
		downButton = new JButton("Move Down");

		filesList = new JList<>(listModel);

		this.initComponents(withMoveButtons);
		this.parentFrame = parentFrame;
		this.fileFilter = fileFilter;

		// Attaching the drop target is deferred to the event dispatch thread, so it happens after
		// the constructor has returned.
		this.setupDropTargets();
	}

	/**
	 * Sets up drop targets for the panel.
	 */
	private void setupDropTargets()
	{
		// set up a DropTarget to listen for files being dropped on the list
		SwingUtilities.invokeLater(new Runnable()
		{
			/** Attach the DropTarget listener. */
			@Override
			public void run()
			{
				// The DropTarget constructor registers itself with filesList, so no reference to
				// it needs to be kept.
				new DropTarget(filesList, DnDConstants.ACTION_COPY_OR_MOVE,
						new MultipleFileSelectionPanel$FileListDropTargetListener(MultipleFileSelectionPanel.this,
								MultipleFileSelectionPanel.this));
			}
		});
	}

	/** Initialise the GUI components. */
	protected void initComponents(boolean withMoveButtons)
	{
		this.setLayout(new GridBagLayout());

		// set up the list of files
		JScrollPane filesListScrollPane = new JScrollPane(filesList);
		// Ten rows set the preferred height of the scroll pane, and so of the whole panel.
		filesList.setVisibleRowCount(10);

		// set tool tips
		selectFilesButton.setToolTipText("Click to select a new set of files");
		addFilesButton.setToolTipText("Click to add files to the list");
		removeAllButton.setToolTipText("Click to remove all files from the list");
		// Starts disabled because the list starts empty; it is enabled once files are added.
		removeAllButton.setEnabled(false);
		removeSelectedButton.setToolTipText("Click to remove the selected files from the list");
		// Starts disabled because nothing can be selected in an empty list.
		removeSelectedButton.setEnabled(false);
		// When false, the move buttons are still created but get no listeners and are never added
		// to the layout.
		if (withMoveButtons)
		{
			upButton.setToolTipText("<html>Click to move the selected files <b>up</b> the list");
			downButton.setToolTipText("<html>Click to move the selected <b>down</b> the list");
			upButton.setEnabled(false);
			downButton.setEnabled(false);
			upButton.setMargin(ComponentUtils.NULL_INSETS);
			downButton.setMargin(ComponentUtils.NULL_INSETS);
			upButton.addActionListener(new MultipleFileSelectionPanel$MoveUpActionListener(this));
			downButton.addActionListener(new MultipleFileSelectionPanel$MoveDownActionListener(this));
		}
		selectFilesButton.setMargin(ComponentUtils.NULL_INSETS);
		addFilesButton.setMargin(ComponentUtils.NULL_INSETS);
		removeAllButton.setMargin(ComponentUtils.NULL_INSETS);
		removeSelectedButton.setMargin(ComponentUtils.NULL_INSETS);

		// set up event handlers

		filesList.addListSelectionListener(new MultipleFileSelectionPanel$FilesListSelectionListener(this));
		selectFilesButton.addActionListener(new MultipleFileSelectionPanel$SelectFilesActionListener(this));
		addFilesButton.addActionListener(new MultipleFileSelectionPanel$AddFilesActionListener(this));
		removeAllButton.addActionListener(new MultipleFileSelectionPanel$RemoveAllActionListener(this));
		removeSelectedButton.addActionListener(new MultipleFileSelectionPanel$RemoveSelectedActionListener(this));

		// set up the panel layout

		this.setLayout(new GridBagLayout());	
		
		JPanel northPanel = new JPanel(new GridBagLayout());
		GridBagConstrainer.constrain(northPanel, this.listTitleLabel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(northPanel, filesListScrollPane, 0, GridBagConstraints.RELATIVE, 1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.WEST, 1.0, 1.0, 0, 0, 0, 0);
		
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.setLayout(new GridBagLayout());
		// This filler and the one at the bottom both have weighty 1.0, so they share spare height
		// equally and centre the button column vertically.
		GridBagConstrainer.constrain(buttonsPanel, new JPanel(), 0, 0, 1, 1, GridBagConstraints.VERTICAL,
				GridBagConstraints.CENTER, 0.0, 1.0, 0, 0, 0, 0); // blank space at top
		GridBagConstrainer.constrain(buttonsPanel, this.selectFilesButton, 0, GridBagConstraints.RELATIVE, 
				1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTH, 
				0.0, 0.0, 2, 2, 2, 2); // this button
		GridBagConstrainer.constrain(buttonsPanel, this.addFilesButton, 0, GridBagConstraints.RELATIVE, 
				1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTH, 
				0.0, 0.0, 2, 2, 2, 2); // this button
		GridBagConstrainer.constrain(buttonsPanel, this.removeAllButton, 0, GridBagConstraints.RELATIVE, 
				1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTH, 
				0.0, 0.0, 2, 2, 2, 2); // this button
		GridBagConstrainer.constrain(buttonsPanel, this.removeSelectedButton, 0, GridBagConstraints.RELATIVE, 
				1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTH, 
				0.0, 0.0, 2, 2, 2, 2); // this button
		if (withMoveButtons)
		{
			GridBagConstrainer.constrain(buttonsPanel, this.upButton, 0, GridBagConstraints.RELATIVE,
					1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTH,
					0.0, 0.0, 2, 2, 2, 2); // this button
			GridBagConstrainer.constrain(buttonsPanel, this.downButton, 0, GridBagConstraints.RELATIVE,
					1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTH,
					0.0, 0.0, 2, 2, 2, 2); // this button
		}
		GridBagConstrainer.constrain(buttonsPanel, new JPanel(), 0, GridBagConstraints.RELATIVE, 
				1, 1, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 
				0.0, 1.0, 0, 0, 0, 0); // blank space at bottom
		
		// With gridy 0 and RELATIVE gridx, the list goes on the left and the buttons on the right.
		// Only the list panel has weightx 1.0, so it takes all extra width.
		GridBagConstrainer.constrain(this, northPanel, GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST, 1.0, 1.0, 0, 0, 0, 0); // spread it all out
		GridBagConstrainer.constrain(this, buttonsPanel, GridBagConstraints.RELATIVE, 0, 1, 1,
				GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, 0.0, 1.0, 0, 0, 0, 0); // fill vertically
	} // end of initComponents() method


	/** Returns the number of files that are in the file list.
	 * @return the number of files
	 */
	public int getNFiles()
	{
		// The list model is the lock shared with AddFilesWorker.done, which appends to the list.
		synchronized (this.listModel)
		{
			return listModel.getSize();
		}
	} // end of getNFiles() method

	/** Returns the file at the specified index in the file list.
	 * @param  index the index of the file in the list
	 * @return the corresponding file
	 * @throws IndexOutOfBoundsException if there is no such file
	 */
	public File getFile(int index)
	{
		synchronized (this.listModel)
		{
			// Negative indices and indices past the end are rejected before the model is read.
			if (index >= getNFiles() || index < 0)
				throw new IndexOutOfBoundsException("invalid file index: " + index);
			// The list stores path strings, so a new File is built on each call.
			return new File(listModel.getElementAt(index));
		}
	} // end of getFile method

	/** Returns the files that are in the file list.
	 * @return the files, or null if none have been selected.
	 */
	public File[] getFiles()
	{
		synchronized (this.listModel)
		{
			// getNFiles and getFile take the same lock again. Java monitors are re-entrant, so
			// this cannot deadlock, and the size cannot change during the loop.
			int nFiles = getNFiles();
			// An empty list gives null rather than an empty array, so callers must check for null.
			if (nFiles < 1)
				return (File[])null;

			File[] files = new File[nFiles];
			for (int i = 0; i < nFiles; i++)
				files[i] = getFile(i);
			return files;
		}
	} // end of getFiles method
	
	/** Sets the working directory to the parent directory of the selected file. */
	void setWorkingDirectory(File selectedFile)
	{
		// A path with no parent part, such as "a.txt", gives a null directory. JFileChooser then
		// opens at the user's default directory.
		if (selectedFile != null)
			this.currentWorkingDirectory = selectedFile.getParentFile();
		else
			this.currentWorkingDirectory = null;		
	} // end of setWorkingDirectory() method
	
	public File getWorkingDirectory()
	{
		return this.currentWorkingDirectory;
	}
	
	/** Generates a new JFileChooser object.
	 * @return a new JFileChooser initialised with the current working directory.
	 */
	protected JFileChooser getJFileChooser()
	{
		JFileChooser fileChooser = new JFileChooser(this.currentWorkingDirectory, new VelsaviaFileSystemView());
		// Directories can be chosen because addFile expands them into the files they contain.
		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		fileChooser.setMultiSelectionEnabled(true);
		return fileChooser;
	} // end of getJFileChooser() method

	/** 
	 * Collects a file (or directory) to be added to the current list of files.
	 * <p>
	 * If the chosen file is a directory, then all the files within the directory are added.
	 * <p>
	 * The addFile method is called recursively on each file (or directory) within a chosen
	 * directory.
	 * <p>
	 * If a FileFilter is specified, then the method checks if the file is acceptable to the FileFilter
	 * before adding.
	 * @param filepath the path to the proposed file.
	 * @param monitor if non-null, the user is given an opportunity to cancel the method if it takes too long.
	 * @return the new files to add.
	 * @throws CancelledException if the method was cancelled by the user.
	 */
	final TreeSet<String> addFile(String filepath, IndeterminateProgressMonitor monitor) throws CancelledException
	{
		File testFile = new File(filepath);

		// Cancellation is checked on every call, including recursive ones, so a scan of a large
		// tree stops at the next entry.
		if (monitor != null && monitor.isCanceled())
			throw new CancelledException();

		// A sorted set orders paths lexically and drops duplicates: "b", "a", "a" becomes "a",
		// "b".
		TreeSet<String> filesToAdd = new TreeSet<>(); // to enable sorting

		if (testFile.isDirectory())
		{
			// go through all files
			File[] filesInTestFile = testFile.listFiles();
			// listFiles gives null when the directory cannot be read, and that directory then
			// contributes nothing.
			if (filesInTestFile != null)
				for (File file : filesInTestFile)
					filesToAdd.addAll(addFile(file.getAbsolutePath(), monitor));
		}
		else
		{
			// it's not a directory
			// if no filefilter, or the file is accepted by the filefilter
			if (this.fileFilter == null || this.fileFilter.accept(testFile))
			{
				// The path is added exactly as given; the worker always passes absolute paths.
				filesToAdd.add(filepath); // add the filepath to the set of files to add
			}
		}
		return filesToAdd;
	} // end of addFile() method			

	/** Returns the title associated with this panel.
	 * @return the string currently used as the title label.
	 */
	public String getTitle()
	{
		return listTitleLabel.getText();
	} // end of getTitle() method

	/** Sets an alternative title label for this panel.
	 * @param title the new title to use for this panel.
	 */
	public void setTitle(String title)
	{
		// A null title shows as an empty label.
		if (title != null)
			listTitleLabel.setText(title);
		else
			listTitleLabel.setText("");
	} // end of setTitle() method

	/** Sets the labels for the select files button.
	 * @param label  the button label
	 * @param tip the tooltip text
	 */
	public void setSelectFilesButtonLabel(String label, String tip)
	{
		this.selectFilesButton.setText(label);
		this.selectFilesButton.setToolTipText(tip);
	} // end of setSelectFilesButtonLabel() method

	/** Sets the labels for the add files button.
	 * @param label  the button label
	 * @param tip the tooltip text
	 */
	public void setAddFilesButtonLabel(String label, String tip)
	{
		this.addFilesButton.setText(label);
		this.addFilesButton.setToolTipText(tip);
	} // end of setAddFilesButtonLabel() method

	@Override
	public Dimension getPreferredSize()
	{
		Dimension pref = super.getPreferredSize();
		if (this.initialWidth == null)
			this.initialWidth = (int)pref.getWidth();
		// If the first measured width is 0, the width is never fixed and the live preferred size
		// is always returned.
		if (this.initialWidth > 0)
			return new Dimension(this.initialWidth,
								 (int)pref.getHeight());
		else
			return pref;
	} // end of getPreferredSize() method

} // end of MultipleFileSelectionPanel class

package com.velsavia.util;

import com.velsavia.io.UnsetFileException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * A panel for selecting a single file, with field and select button.
 */
@SuppressWarnings("WeakerAccess")
public class FileSelectionPanel extends JPanel
{
	// instance variables
	private final boolean load; // if true, this panel is used to load a file

	final JTextField fileNameField = new JTextField(10);
	private final String[] extensions;
	final String fileTypeDescription; // a description of the file type, e.g. "Analyze"
	final Icon icon; // an icon for this type of file
	private final String useDescription; // a description of what the file is used for, e.g. "Images to threshold"
	private final MessageShower messageShower; // will show filename set events
	final JButton fileSelectButton; // a button that pops up the file chooser dialog
	FileFilter fileFilter;
	JFileChooser fileChooser = null;

	/**
	 * Constructs a FileSelectionPanel.
	 *
	 * @param messageShower       if not null, will show a message when file name set.
	 * @param extensions          the extensions for the file type, e.g. "rec" or "txt" (without the dot).
	 * @param icon                the icon to be associated with this type of file.
	 * @param fileTypeDescription a brief descriptive identifier for this type of image file,
	 *                            for example "NIfTI".
	 * @param useDescription      a description of the use of the file, e.g. "Output Binary Mask".
	 * @param load                if true, the panel selects a file to load; otherwise a file to save.
	 */
	public FileSelectionPanel(final MessageShower messageShower,
							  final String[] extensions,
							  final Icon icon,
							  final String fileTypeDescription, /* descriptive file type, e.g. "DICOM" */
							  final String useDescription, /* describing use of this file, e.g. "Output binary mask" */
							  final boolean load
							 )
	{
		this.messageShower = messageShower;
		this.extensions = extensions;
		this.icon = icon;
		this.fileTypeDescription = fileTypeDescription;
		this.useDescription = useDescription;
		this.load = load;

		// The button is built here because the setToolTipText override called just below uses it.
		// A null extensions array fails in String.join.
		this.fileSelectButton = new JButton("Select " + String.join(",", extensions) + " File");
		this.fileSelectButton.setMargin(ComponentUtils.NULL_INSETS);
		this.setToolTipText(useDescription);
		this.setLayout(new GridBagLayout());
		// Field initialisers have already run, so changeListeners exists here. The working
		// directory is a directory, so getFile throws UnsetFileException and no listener is
		// notified at construction.
		this.setFile((File) null); // Start off with the current directory

		// Now add the components

		// add the filename field
		GridBagConstrainer.constrain(this, this.fileNameField,
									 0, 0,
									 1, 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.WEST,
									 1.0, 0.0,
									 0, 0, 0, 0);

		// add the file select button
		GridBagConstrainer.constrain(this, this.fileSelectButton,
									 1, 0,
									 1, 1,
									 GridBagConstraints.NONE,
									 GridBagConstraints.WEST,
									 0.0, 0.0,
									 0, 0, 0, 0);

		// add the listener to the file select button
		this.fileSelectButton.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(final ActionEvent e)
					{
						showDialog(load);
					} // actionPerformed()
				} // ActionListener()
											   ); // addActionListener()

		// add the listener to the file name field
		// typing a filename in the field will update the file
		this.fileNameField.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(final ActionEvent e)
					{
						// A blank or whitespace-only entry is ignored and leaves the field text as
						// typed.
						final String fieldTrim = fileNameField.getText().trim();
						if (!fieldTrim.isEmpty())
						{
							setFile(new File(fieldTrim));
						} // if
					} // actionPerformed()
				} // ActionListener()
											   ); // addActionListener()

		// set up the filter
		this.fileFilter = new FolderOrFileFilter(fileTypeDescription, extensions);

		// Set up drop targets, which allow drag and drop compatibility in various OSs
		setupDropTargets();
	} // constructor

	// set up drop targets, which allow drag and drop compatibility in various OSs
	private void setupDropTargets()
	{
		// Creation of the drop targets is deferred to the event dispatch thread, so it runs after
		// the constructor returns.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() // run in EDT
			{
				FileSelectionPanel.this.fileNameField.setDropTarget(new DropTarget(FileSelectionPanel.this, new FileDropTargetListener(FileSelectionPanel.this)));
				FileSelectionPanel.this.fileSelectButton.setDropTarget(new DropTarget(FileSelectionPanel.this, new FileDropTargetListener(FileSelectionPanel.this)));
			}
		});
	} // setupDropTargets()

	/**
	 * Pops up the dialog that allows the user to choose the input file.
	 *
	 * @param loading if true, load the file. Otherwise, save as the file.
	 */
	final void showDialog(final boolean loading)
	{
		// work out what directory to open the Chooser on
		File chooserDir = new File(System.getProperty("user.dir")); // default
		// An empty field gives File(""), which is not a directory and has no parent, so the
		// working directory is used.
		final File fileDir = new File(this.fileNameField.getText().trim());
		if ((fileDir != null) && fileDir.isDirectory() && fileDir.exists())
		{ // we have a starting directory
			chooserDir = fileDir;
		}
		else
		{
			// For a typed file such as /data/scan.nii, the chooser opens on /data if it exists.
			final File parentDir = fileDir.getParentFile();
			if ((parentDir != null) && parentDir.exists())
			{
				chooserDir = parentDir;
			} // if
		} // else

		// The chooser is kept between calls so it remembers the last directory. It is rebuilt only
		// if that directory has since vanished. Until then, the loading flag from the first call
		// decides load or save.
		if ((this.fileChooser != null) && !this.fileChooser.getCurrentDirectory().exists())
		{ // reset the chooser
			this.fileChooser = null;
		} // if
		if (this.fileChooser == null)
		{ // need to construct the chooser
			if (loading)
			{
				this.fileChooser =
						new FileChooser.LoadChooser(this.extensions, this.fileTypeDescription, (String) null, chooserDir);
			}
			else
			{ // it's "save as"
				this.fileChooser =
						new FileChooser.SaveChooser(this.extensions, this.fileTypeDescription, (String) null, chooserDir);
			} // else
			// Files matching the extensions show this panel's icon in the chooser.
			this.fileChooser.setFileView(new MyFileView());
		} // if

		if (this.fileChooser.showDialog(
				FileSelectionPanel.this,
				"Select " + String.join(",", this.extensions) + " File"
									   ) == JFileChooser.APPROVE_OPTION)
		{
			this.setFile(this.fileChooser.getSelectedFile());
		} // if
		else
		{
			if (this.messageShower != null)
			{
				this.messageShower.showStatus("cancelled");
			}
		} // else
	} // showDialog()

	/**
	 * Sets the file filter that will be used by the file dialog.
	 * The default file filter is {@link FolderOrFileFilter}.
	 *
	 * @param filter the file filter.
	 */
	@SuppressWarnings("unused")
	public void setFileFilter(final FileFilter filter)
	{
		this.fileFilter = filter;
	} // setFileFilter()

	/**
	 * My file view.
	 */
	class MyFileView extends FileView
	{
		/**
		 * Returns the icon for this file type.
		 *
		 * @param f the file whose icon is returned.
		 * @return the icon for this file type, or null if it isn't defined here.
		 */
		public Icon getIcon(final File f)
		{
			if ((f != null) && FolderOrFileFilter.accept(f, extensions))
			{
				return icon;
			}
			else
			{
				return null;
			}
		}
	} // MyFileView

	/**
	 * Sets the file associated with this panel.
	 *
	 * @param file the given file.
	 */
	public void setFile(final File file)
	{
		// Recurses once with the working directory, which is non-null.
		if (file == null)
		{ // set to the current directory
			// file not loaded yet - set to the 'user.dir' property
			this.setFile(new File(System.getProperty("user.dir")));
		} // if
		else
		{ // a valid file is being set
			try
			{
				// The canonical path resolves "." and ".." segments. If that fails with
				// IOException, the absolute path is shown instead.
				this.fileNameField.setText(file.getCanonicalPath());
			} // try
			catch (IOException e)
			{
				this.fileNameField.setText(file.getAbsolutePath());
			} // catch
			if (this.messageShower != null)
			{
				this.messageShower.showStatus(String.join(",", this.extensions) + " file set");
			}
			// notify any listeners of the file change
			if (file.exists() || !this.load)
			{
				this.notifyListeners();
			}
		} // else
	} // setFile()

	/**
	 * Notifies listeners of the file change.
	 * <p>
	 * Listeners are only notified if the current file is valid; if it cannot be found, an error dialog is shown.
	 */
	final void notifyListeners()
	{
		try
		{
			// Listeners are told only if getFile succeeds. A directory is skipped silently; a
			// missing or unreadable load file or a non-writable save target beeps and shows an error.
			this.getFile(); // validates the current file
			ChangeEvent evt = new ChangeEvent(this);
			// now notify all the listeners
			for (ChangeListener l : this.changeListeners)
			{
				l.stateChanged(evt);
			}
		} // try
		catch (IOException e)
		{
			Beep.boop();
			JOptionPane.showMessageDialog(this,
										  "Error: " + e.getMessage() + ".",
										  "Error!",
										  JOptionPane.ERROR_MESSAGE
										 );
		} // catch
		catch (UnsetFileException e)
		{
			// do nothing
		}
	}

	/**
	 * Gets the file entered or selected by the user. If load is true, will check whether the file exists and can
	 * be read. Otherwise, will check whether it is writable if it exists. In either case, if okay, the user.dir
	 * property will be updated to the parent of the file selected.
	 *
	 * @return the selected file.
	 * @throws UnsetFileException if the file is not set (the field shows a directory).
	 * @throws IOException        if the file cannot be found, read or written as required.
	 */
	public File getFile()
			throws UnsetFileException, IOException
	{
		File file = new File(this.fileNameField.getText().trim());

		// A directory in the field means no file has been chosen, including the initial
		// working-directory state.
		if (file.isDirectory())
		{
			throw new UnsetFileException("the " + String.join(",", this.extensions) + " file that " + this.useDescription + " is not set");
		} // if
		else
		{ // it's not a directory
			if (this.load)
			{ // check that the file exists and can be read
				if (!file.exists())
				{
					throw new FileNotFoundException("the file " + file.getName() + " does not exist");
				} // if
				else if (!file.canRead())
				{
					throw new FileNotFoundException(String.join(",", this.extensions) + " file that " + this.useDescription + " cannot be read");
				} // if
			} // if
			else
			{ // it's "save as", so the user can save files anywhere in the directories he/she can access
				// A missing save target passes, because it will be created.
				if (file.exists())
				{
					if (!file.canWrite())
					{
						throw new IOException("file that " + this.useDescription + " is not writable");
					}
				} // if
			} // else
		} // else

		// if we get here, then the file is okay
		if (file.getParentFile() != null && file.getParentFile().exists())
		{
			// This is a side effect of every successful call, including those from
			// notifyListeners. It moves the default directory used by later dialogs and by
			// setFile(null).
			System.setProperty("user.dir", file.getParentFile().getAbsolutePath());
		}
		return file;
	} // getFile()

	/**
	 * Used to set the tooltip text field.
	 *
	 * @param s the string, which will be put in the form:
	 *          "Shows the current " + String.join(",", extensions) + " file that<br>" + s
	 *          for the file text box.
	 *          "Click to select the " + String.join(",", extensions) + " file that<br>" + s
	 *          for the select file button.
	 */
	@Override
	public void setToolTipText(final String s)
	{
		// The "<html>" prefix makes Swing render the text as HTML, so "<br>" breaks the line. The
		// panel itself is given no tooltip; only its two children are.
		this.fileNameField.setToolTipText("<html>Shows the current " + String.join(",", this.extensions) + " file that<br>" + s);
		this.fileSelectButton.setToolTipText("<html>Click to select the " + String.join(",", this.extensions) + " file that<br>" + s);
	} // setToolTipText()

	// a list of listeners for this class
	private final List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();

	/**
	 * Adds a ChangeListener to be called when the file changes.
	 *
	 * @param listener the ChangeListener to add.
	 */
	public void addChangeListener(final ChangeListener listener)
	{
		// The same listener added twice is notified twice. Removal takes out one occurrence.
		this.changeListeners.add(listener);
	} // addChangeListener()

	/**
	 * Removes a ChangeListener.
	 *
	 * @param listener the ChangeListener to remove.
	 */
	public void removeChangeListener(final ChangeListener listener)
	{
		this.changeListeners.remove(listener);
	} // removeChangeListener()

	/**
	 * Sets the selected state of this component to enabled.
	 *
	 * @param state if <code>true</code> this component is enabled.
	 */
	public void setEnabled(final boolean state)
	{
		// Enabling the panel alone would not disable its children, so both are set explicitly.
		super.setEnabled(state);
		this.fileNameField.setEnabled(state);
		this.fileSelectButton.setEnabled(state);
	} // setEnabled()

} // class FileSelectionPanel

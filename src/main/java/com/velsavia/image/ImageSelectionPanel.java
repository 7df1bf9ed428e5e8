package com.velsavia.image;

import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DicomFileFilter;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.AnalyzeFileFilter;
import com.velsavia.multisliceimage.Analyze.NIFTIFileFilter;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCFileFilter;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.MessageShower;
import com.velsavia.util.SVG$Button;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An abstract panel which is used to select an image from a file.
 * <p>
 * Shows the file to load. A click on the load button brings up an {@link ImageFileChooser}
 * from which a new image can be selected.
 */
abstract public class ImageSelectionPanel extends JPanel implements MessageShower
{
	/**
	 * Resource path to the images used on the buttons.
	 */
	private static final String IMAGE_SELECT_RESOURCE_NAME = "svg/OpenImage.svg";

	protected final SVG$Button setImageButton;  // button to bring up the ImageFileChooser
	protected final JLabel folderLabel;	        // label for the current working directory panel
	protected final JTextField folderTextField; // text field showing the current working directory
	protected final JLabel fileLabel;           // label for the current filename
	protected final JTextField fileTextField;   // text field showing the current filename
	protected final JPanel fileSelectionPanel;	// panel holding the current working directory and file
	/**
	 * Cleared by setFile while it rewrites the fields, so programmatic updates do not reach
	 * fileTextEditListeners. It only gates those notifications; the document listener still
	 * updates the working directory.
	 */
	boolean enableFileTextChangeListener = true;	// set to false to stop notifying the file text edit listeners
	protected ImageFileChooser imageChooser = null; // popup chooser
	protected File currentWorkingDirectory = null;  // current working directory for the image chooser
	final MessageShower messageShower;		        // where to send messages
	protected Class<? extends ReadableImage> imageClassToFilter = null; // set filter to display only image files of this type (e.g. UNCImage.class). NULL for no filtering
	/**
	 * Null whenever no listener is registered, because the remove methods drop an emptied list
	 * back to null. Every reader must null-check it.
	 */
	List<ChangeListener> fileChangeCommitListeners = null; // list of Listeners for changes to the file on commit
	List<ChangeListener> fileTextEditListeners = null; // list of Listeners for changes to the file in the text field
	/**
	 * Cached by getPreferredSize the first time both dimensions are non-zero, and never recomputed
	 * afterwards.
	 */
	Dimension initialSize = null; // preferred size as initialised

	/**
	 * Creates an ImageSelectionPanel.
	 *
	 * @param messageShower         Which {@link com.velsavia.util.MessageShower} to use to display messages
	 * @param initialFile0          The initial file to display (used to set the initial working directory)
	 * @param imageClass0           class of (sub)type of {@link ReadableImage} to accept, or <code>NULL</code> to accept all
	 * @param fileOnlySelect0 if <code>true</code>, lets user select just a file;
	 * otherwise, a folder (directory) <i>and</i> a file within that folder.
	 */
	protected ImageSelectionPanel(MessageShower messageShower,
								  final File initialFile0,
								  final Class<? extends ReadableImage> imageClass0,
								  final boolean fileOnlySelect0)
	{
		this.messageShower = messageShower;

		// find a reasonable initialFile for this session (if we haven't been given one)
		File initialFile = initialFile0;
		// With no initial file given, the panel starts in the process's current directory.
		if (initialFile == null)
			initialFile = new File(System.getProperty("user.dir")); // use current directory

		// Stored before setFile runs. setFile writes back getImageFilterClass(), and with no
		// chooser built yet that returns this same value.
		this.setImageFilterClass(imageClass0);

		// set up the file panels
		// we do not set up the full ImageFileChooser now - this is done on demand
		this.fileSelectionPanel = new JPanel();
		this.fileSelectionPanel.setLayout(new GridBagLayout());
		// create the labels and the fields
		if (!fileOnlySelect0)
		{
			this.folderLabel = new JLabel("Folder:");
			this.folderTextField = new JTextField(20);
			this.folderTextField.setToolTipText("<html>Shows the directory of the current image<br>Right-click to see a list of recently-used images");
		}
		else // folder field is not needed - just use file text field
		{
			// In file-only mode both folder components stay null. Every later use tests
			// folderTextField, and folderLabel is null exactly when it is.
			this.folderLabel = null;
			this.folderTextField = null;
		}
		this.fileLabel = new JLabel("File:");
		this.fileTextField = new JTextField(20);

		// show the initial file
		this.setFile(initialFile);

		// set up the listeners for the file/folder fields
		final ImageSelectionPanel$FileChangeCommitListener commitListener = new ImageSelectionPanel$FileChangeCommitListener(this);
		final ImageSelectionPanel$FileTextEditListener editListener = new ImageSelectionPanel$FileTextEditListener(this);
		this.fileTextField.setToolTipText("<html>Shows the current image name - edit to select a new image<br>Right-click to see a list of recently-used images");
		this.fileTextField.addActionListener(commitListener);
		this.fileTextField.getDocument().addDocumentListener(editListener);
		if (this.folderTextField != null)
		{
			this.folderTextField.addActionListener(commitListener);
			this.folderTextField.getDocument().addDocumentListener(editListener);
		}

		// set up the file select button
		this.setImageButton = new SVG$Button(ImageSelectionPanel.class,
											 ImageSelectionPanel.IMAGE_SELECT_RESOURCE_NAME,
											 16, 16,
											 "<html>Click to load an image<br>Right-click to see a list of recently-used images");
		this.setImageButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The only source of this event is setImageButton.
				showFileChooser((JButton)e.getSource());
			}
		});

		// lay out the components
		this.setLayout(new GridBagLayout());
		this.setBorder(new EtchedBorder());

		// Icon on left
		GridBagConstrainer.constrain(this,
			this.setImageButton,
			0, 0,				// x, y
			1, 1,				// gridwidth, gridheight
			GridBagConstraints.NONE,
			GridBagConstraints.NORTHWEST,
			0.0, 0.0,			// weightx, weighty
			0,
			0,
			0,
			2);		// top, left, bottom, right

		// then labels and editable fields on the right
		int y = 0;
		if (!fileOnlySelect0) {
			GridBagConstrainer.constrain(this.fileSelectionPanel,
				this.folderLabel,
				0, y,		// x, y
				1, 1,		// gridwidth, gridheight
				GridBagConstraints.NONE,
				GridBagConstraints.EAST,
				0.0, 0.0,	// weightx, weighty
				0,
				0,
				0,
				2);		// top, left, bottom, right
			// the folder name edit field
			GridBagConstrainer.constrain(this.fileSelectionPanel,
				this.folderTextField,
				1, y,		// x, y
				1, 1,		// gridwidth, gridheight
				GridBagConstraints.HORIZONTAL,
				GridBagConstraints.EAST,
				1.0, 0.0,	// weightx, weighty
				0, 0, 0, 0);
			y++;
		}
		// the filename component
		GridBagConstrainer.constrain(this.fileSelectionPanel,
			this.fileLabel,
			0, y,				// x, y
			1, 1,				// gridwidth, gridheight
			GridBagConstraints.NONE,
			GridBagConstraints.EAST,
			0.0, 0.0,			// weightx, weighty
			0,
			0,
			0,
			2);		// top, left, bottom, right
		// the file name edit field
		GridBagConstrainer.constrain(this.fileSelectionPanel,
			this.fileTextField,
			1, y,				// x, y
			1, 1,				// gridwidth, gridheight
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.EAST,
			1.0, 0.0,			// weightx, weighty
			0, 0, 0, 0);

		GridBagConstrainer.constrain(this,
			fileSelectionPanel,
			1, 0,				// x, y
			1, 1,				// gridwidth, gridheight
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.NORTHWEST,
			1.0, 0.0,			// weightx, weighty
			0, 0, 0, 0);

		// add the popup listener
		final ImageSelectionPanel$RecentImagesPopupListener rPopupListener = new ImageSelectionPanel$RecentImagesPopupListener(this);
		// Mouse events go to the deepest component under the pointer, so the popup listener must
		// sit on each child as well as on the panel.
		this.addMouseListener(rPopupListener);
		this.setImageButton.addMouseListener(rPopupListener);
		if (this.folderLabel != null)
			this.folderLabel.addMouseListener(rPopupListener);
		if (this.folderTextField != null)
			this.folderTextField.addMouseListener(rPopupListener);
		this.fileLabel.addMouseListener(rPopupListener);
		this.fileTextField.addMouseListener(rPopupListener);

	} // constructor



	/**
	 * Set the file name text field on the panel.<br><br>
	 * Sets the working directory to that containing the file
	 * (or to the directory itself, if it is a <b>directory</b> that is passed in).
	 *
	 * @param file File to set to.
	 */
	public void setFile(File file)
	{
		// A null file is treated as the current directory, matching the constructor.
		if (file == null)
			file = new File(System.getProperty("user.dir"));

		this.fileSelectionPanel.setVisible(true);

		String filename = null;
		try
		{
			// The canonical form resolves relative paths and "..". If that throws, the absolute
			// path is used instead, which keeps any ".." in it.
			filename = file.getCanonicalPath();
		}
		catch (IOException ex)
		{
			filename = file.getAbsolutePath();
		}

		try
		{
			// Must be cleared before the first setText below. The finally block restores it even
			// if a commit listener throws.
			this.enableFileTextChangeListener = false; // disable the listener on the file text field

			// Each setText below also fires the document listener. That listener may overwrite
			// currentWorkingDirectory from the field contents and discard imageChooser.
			this.setWorkingDirectory(file);
			if (file.isDirectory()) {
				if (this.folderTextField != null) {  // folder and file separated
					this.folderTextField.setText(filename);
					this.fileTextField.setText(""); // set the file field blank
				} else { // just a file field - just put it all there
					this.fileTextField.setText(filename); // set the file name field
				}
			} else {   // not a directory
				String separator = System.getProperty("file.separator");
				if (separator != null) {
					// Splits at the last separator. For example "/data/scans/brain.nii" with "/"
					// gives folder "/data/scans" and file "brain.nii". If the separator property
					// is null, a non-directory leaves both fields unchanged.
					int last = filename.lastIndexOf(separator);
					if (last >= 0)  // found a separator
					{
						if (this.folderTextField != null) {   // possibly separate folder field
							this.folderTextField.setText(filename.substring(0, (last == 0) ? 1 : last));
							this.fileTextField.setText(filename.substring(last + 1, filename.length()));
						} else {
							// In file-only mode the full path stays in the single field.
							this.fileTextField.setText(filename);
						}
					} else {  // no separator
						if (this.folderTextField != null) {   // there is a folder field - need to set it
							this.folderTextField.setText("");
						}
						this.fileTextField.setText(filename); // set the file name field
					}
				}
			}

			// set the filter on the chooser
			this.setImageFilterClass(this.getImageFilterClass());
			// Commit listeners fire on every setFile, including programmatic ones, whereas text
			// edit listeners are held off by the flag.
			if (this.fileChangeCommitListeners != null) {
				ChangeEvent changeEvent = new ChangeEvent(this);
				for (ChangeListener a : this.fileChangeCommitListeners)
					a.stateChanged(changeEvent);
			}
		}
		finally
		{
			this.enableFileTextChangeListener = true;
		}
	} // setFile()


	/**
	 * Set the current working directory.  If the passed file is a
	 * directory, use that.  Otherwise, sets it to the parent directory of the passed file.
	 *
	 * @param file File whose directory we will use.
	 */
	public void setWorkingDirectory(final File file)
	{
		if (file != null)
		{
			if (file.isDirectory())
			{
				this.currentWorkingDirectory = file;
			}
			else // not a directory, use the parent
			{
				// A bare name with no parent leaves the previous working directory unchanged. Only
				// a null argument clears it.
				if (file.getParentFile() != null)
					this.currentWorkingDirectory = file.getParentFile();
			}
		}
		else
		{
			this.currentWorkingDirectory = null;
		}
	} // setWorkingDirectory()


	/**
	 * Return the current working directory.
	 */
	public File getWorkingDirectory()
	{
		return this.currentWorkingDirectory;
	}


	/**
	 * Sets the image class used to filter files in the FileChooser.
	 *
	 * @param imageClass0 class of (sub)type of <b>ReadableImage</b> to accept, or <b>NULL</b> to accept all
	 */
	public void setImageFilterClass(final Class<? extends ReadableImage> imageClass0)
	{
		this.imageClassToFilter = imageClass0;
	}


	/**
	 * Returns the image class used to filter files in the FileChooser.
	 *
	 * @return class of (sub)type of <b>ReadableImage</b> to accept, or <b>NULL</b> to accept all
	 */
	private Class<? extends ReadableImage> getImageFilterClass()
	{
		// The filter currently chosen in the chooser takes precedence over the stored class. An
		// unrecognised filter, no filter, or no chooser falls back to imageClassToFilter.
		if (this.imageChooser != null)
		{
			javax.swing.filechooser.FileFilter f = this.imageChooser.getFileFilter();
			if (f != null)
			{
				if (f instanceof UNCFileFilter)
					return UNCImage.class;
				else if (f instanceof AnalyzeFileFilter)
					return Analyze75Image.class;
				else if (f instanceof NIFTIFileFilter)
					return NIFTIImage.class;
				else if (f instanceof DicomFileFilter)
					return DCMImage.class;
				else
				{
					return this.imageClassToFilter;
				}
			}
			else
			{
				return this.imageClassToFilter;
			}
		}
		else // haven't loaded the ImageFileChooser yet
		{
			return this.imageClassToFilter;
		}

	} // getImageFilterClass


	/**
	 * Creates and shows an ImageFileChooser for the user
	 */
	abstract void showFileChooser(final JButton source);


	/**
	 * Enables or disables this component, and its components.
	 */
	public void setEnabled(boolean enable)
	{
		super.setEnabled(enable);

		// folderLabel is non-null whenever folderTextField is, so testing the field covers both.
		this.setImageButton.setEnabled(enable);
		this.fileLabel.setEnabled(enable);
		if (this.folderTextField != null)
		{
			this.folderLabel.setEnabled(enable);
			this.folderTextField.setEnabled(enable);
		}
		this.fileTextField.setEnabled(enable);
	} // setEnabled


	/**
	 * Returns the name of the image loaded into this viewer.
	 *
	 * @return The file name string.
	 * @throws UnsetImageException if an image file name has not yet been set.
	 */
	public String getImageName() throws UnsetImageException
	{
		return this.getFile().toString();
	} // getImageName()


	/**
	 * Returns the file name of the image loaded into this viewer.
	 *
	 * @return the file.
	 * @throws UnsetImageException if an image file name has not yet been set.
	 */
	public File getFile() throws UnsetImageException
	{
		File file;
		// An empty file field means no image is set, even if the folder field holds a path.
		if (this.fileTextField.getText().equals(""))
			throw new UnsetImageException("no image file name set");

		if (this.folderTextField != null) // we have a separate folder field
        {
			// An empty folder field resolves the name against the process's current directory. For
			// example "a.nii" becomes <user.dir>/a.nii.
			if (this.folderTextField.getText().equals(""))
				file = new File(System.getProperty("user.dir"), this.fileTextField.getText());
			else
				file = new File(this.folderTextField.getText(), this.fileTextField.getText());
		}
		else // just one file field
        {
			file = new File(this.fileTextField.getText());
		}

		if (file.toString().trim().equals(""))
			throw new UnsetImageException("input image not set");
		// A path that names a directory is not accepted as an image.
		if (file.isDirectory()) // the selected input image is a directory!
			throw new UnsetImageException("input image not set");

		// Side effect: the filter class is updated to the type of the returned file. The tests run
		// in this order and the first match wins; if none matches, the previous value is kept.
		if (UNCFileFilter.INSTANCE.accept(file))
			this.imageClassToFilter = UNCImage.class;
		else if (AnalyzeFileFilter.INSTANCE.accept(file))
			this.imageClassToFilter = Analyze75Image.class;
		else if (NIFTIFileFilter.INSTANCE.accept(file))
			this.imageClassToFilter = NIFTIImage.class;
		else if (DicomFileFilter.instance.accept(file))
			this.imageClassToFilter = DCMImage.class;


		return file;
	} // getFile()


	/**
	 * Returns the folder (directory) of the image loaded into this viewer.
	 *
	 * @return The folder, or the current directory if the folder field is empty.
	 */
	File getFolder()
	{
		File folder;
		if (this.folderTextField != null)
        {
			if (this.folderTextField.getText().equals(""))
				folder = new File(System.getProperty("user.dir"));
			else
				folder = new File(this.folderTextField.getText());
		}
		else // just one file field
        {
			// In file-only mode the field may hold a folder or a file. An existing file is reduced
			// to its parent; anything else, including a path that does not exist, is returned as
			// typed.
			folder = new File(this.fileTextField.getText());
			if (folder.isFile())
				folder = folder.getParentFile();
		}

		return folder;
	} // getFolder


	/***** methods from MessageShower *****/

	/**
	 * Shows a general status message.
	 *
	 * @param message the message to show.
	 */
	public synchronized void showStatus(final String message)
	{
		this.messageShower.showStatus(message);
	}


	/**
	 * Shows an error message to the user.
	 *
	 * @param message the message to show.
	 */
	public void showError(final String message)
	{
		this.messageShower.showError(message);
	}


	/**
	 * Shows an error message to the user.
	 *
	 * @param messages the message to show, one per String.
	 */
	public void showError(final String[] messages)
	{
		this.messageShower.showError(messages);
	}


	/**
	 * Shows an error message to the user, giving the option to suppress it in future.
	 *
	 * @param message the message to show.
	 * @return <code>true</code> if the message was shown to the user, <code>false</code> if the message is suppressed.
	 */
	public boolean showSuppressibleError(final String message)
	{
		return this.messageShower.showSuppressibleError(message);
	}


	/**
	 * Sets the cursors to busy.
	 */
	public void busyCursors()
	{
		this.messageShower.busyCursors();
	}


	/**
	 * Sets the cursors to ready.
	 */
	public void readyCursors()
	{
		this.messageShower.readyCursors();
	}


	/**
	 * Gets the parent window.
	 */
	public Window getParentWindow()
	{
		return this.messageShower.getParentWindow();
	}


	/**
	 * Sets the tooltip text of the button that sets the input image.
	 * @param message The string to display.
	 */
	public void setImageButtonToolTipText(final String message) {
		// The message is inserted into HTML unescaped, so any markup in it is rendered.
		this.setImageButton.setToolTipText("<html>" + message + "<br>Right-click to see a list of recently-used images");
	}


	/**
	 * Sets the text of the file label.
	 *
	 * @param message The string to display in the label.
	 */
	public void setFileLabel(final String message)
	{
		// may be called off the event dispatch thread
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				ImageSelectionPanel.this.fileLabel.setText(message);
			}
		});
	}


	/**
	 * Sets the text of the folder label.
	 *
	 * @param message The string to display in the label.
	 */
	public void setFolderLabel(final String message)
	{
		if (this.folderLabel != null)
			this.folderLabel.setText(message);
	}


	/**
	 * Returns the preferred size of the component, fixed once it has first become non-zero.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		// Until the superclass reports a non-zero width and height, nothing is cached. Once
		// cached, later content changes never alter the size returned.
		if (this.initialSize == null)
		{
			final Dimension dim = super.getPreferredSize();
			if ((dim.getWidth() != 0.0) &&
				(dim.getHeight() != 0.0))
				this.initialSize = dim;
		}
		return this.initialSize;
	}


	/**
	 * Sets the tooltip text for the folder and file parts of this component.
	 */
    public void setToolTipText(final String message)
    {
		this.setFolderToolTipText(message);
		this.setFileToolTipText(message);
    } // setToolTipText


	/**
	 * Sets the tooltip text for the part of this component dealing with the file.
	 */
    public void setFileToolTipText(String message)
    {
		this.fileTextField.setToolTipText("<html>" + message + "<br>Right-click to see a list of recently-used images");
	} // setFileToolTipText


	/**
	 * Sets the tooltip text for the part of this component dealing with the folder.
	 */
	public void setFolderToolTipText(String message)
	{
		if (this.folderTextField != null)
			this.folderTextField.setToolTipText("<html>" + message + "<br>Right-click to see a list of recently-used images");
	} // setFolderToolTipText


	public void setFileText(final String message)
	{
		this.fileTextField.setText(message);
		// The caret is put at the end so the tail of a long path is visible. A null message skips
		// this step.
		if (message != null)
			this.fileTextField.setCaretPosition(message.length());
	}


	public void setFolderText(final String message)
	{
		if (this.folderTextField != null) {
			this.folderTextField.setText(message);
			if (message != null)
				this.folderTextField.setCaretPosition(message.length());
		}
	}


	/**
	 * Adds a listener to respond to an image file name being set by commiting a new folder or file.
	 *
	 * @param l The ChangeListener to add.
	 */
	public void addFileChangeCommitListener(ChangeListener l) {
		if (this.fileChangeCommitListeners == null)
			this.fileChangeCommitListeners = new LinkedList<ChangeListener>();
		this.fileChangeCommitListeners.add(l);
	}


	/**
	 * Removes a listener from responding to an image file name being set by commiting a new folder or file.
	 *
	 * @param l The ChangeListener to remove.
	 */
	public void removeFileChangeCommitListener(ChangeListener l) {
		if (this.fileChangeCommitListeners != null) {
			this.fileChangeCommitListeners.remove(l);
			// Dropping the emptied list back to null lets the firing loops' null check double as
			// an emptiness test.
			if (this.fileChangeCommitListeners.size() < 1)
				this.fileChangeCommitListeners = null;
		}
	}


	/**
	 * Adds a listener to respond to an image file text field being edited - rather than once the new name
	 * has been committed by a return.
	 *
	 * @param l The ChangeListener to add.
	 */
	public void addFileTextEditListener(ChangeListener l) {
		if (this.fileTextEditListeners == null)
			this.fileTextEditListeners = new LinkedList<ChangeListener>();
		this.fileTextEditListeners.add(l);
	}


	/**
	 * Removes a listener from responding to an image file text field being edited - rather than once the new name
	 * has been committed by a return.
	 *
	 * @param l The ChangeListener to remove.
	 */
	public void removeFileTextEditListener(ChangeListener l) {
		if (this.fileTextEditListeners != null) {
			this.fileTextEditListeners.remove(l);
			if (this.fileTextEditListeners.size() < 1)
				this.fileTextEditListeners = null;
		}
	}


} // class ImageSelectionPanel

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

/**
 * A panel for selecting files by browsing the file system or typing in a filename.
 * There are two components on the panel: a text field, and a button that invokes a file
 * dialog box.
 */
public class FileSelectionPanel extends JPanel
{
    /**
     * A class that controls user interaction for this panel.
     */
    private final MessageShower messageShower;

    /**
     * File extensions to select in the file chooser.
     */
    private final String[] extensions;

    /**
     * Description of the type of files that can be selected with this panel.
     */
    final String fileTypeDescription;

    /**
     * An icon representing files selected by this panel. This icon will be used by the file chooser dialog box.
     *
     * @see #showDialog
     */
    final Icon icon;

    /**
     * Description of how the selected file will be used.
     */
    private final String useDescription;

    /**
     * The file selection button.
     */
    final JButton fileSelectButton;

    /**
     * True if the dialog is one for loading files, false if for saving files.
     *
     * @see #showDialog
     */
    final boolean load;

    /**
     * The file name field.
     */
    final JTextField fileNameField = new JTextField(10);

    /**
     * The fileFilter used for files.
     */
    FileFilter fileFilter;

    /**
     * The JFileChooser that is used to select files.
     */
    JFileChooser fileChooser = null;

    /**
     * Constructs the panel.
     *
     * @param messageShower           a class that controls user interaction with the panel.
     * @param extensions              extensions allowed for this file type.
     * @param icon                    an icon to distinguish this file type (can be <code>null</code>).
     * @param fileTypeDescription     a brief description of the type of image file, to be used in a tool tip, for example "HDR/IMG files".
     * @param useDescription          a phrase to complete the sentence "Shows the current fileTypeDescription file that": for example: "will be shown in the table columns".
     * @param load                    If <code>true</code>, the dialog is to be used for the selection of a file to load
     *                                an image. If <code>false</code>, the dialog is for the selection of a file to save an image.
     */
    public FileSelectionPanel(final MessageShower messageShower,
                              final String[] extensions,
                              final Icon icon,
                              final String fileTypeDescription,
                              final String useDescription,
                              final boolean load)
    {
        // The changeListeners field is initialised before this body runs, even though it is
        // declared further down, so the list already exists when setFile below reaches
        // notifyListeners.
        this.messageShower = messageShower;
        this.extensions = extensions;
        this.icon = icon;
        this.fileTypeDescription = fileTypeDescription;
        this.useDescription = useDescription;
        this.load = load;
        // extensions must not be null, as String.join needs it; {"hdr","img"} gives "Select
        // hdr,img File". The button must exist before the setToolTipText call below, because the
        // override sets tips on both the field and this button.
        this.fileSelectButton = new JButton("Select " + String.join(",", extensions) + " File");

        // Select button has no margins, to make it a small as possible:
        this.fileSelectButton.setMargin(ComponentUtils.NULL_INSETS);

        // set up JPanel attributes:
        this.setToolTipText(useDescription);
        this.setLayout(new GridBagLayout());

        // The field then holds the canonical path of user.dir. Since that is a directory, the
        // getFile check in notifyListeners throws UnsetFileException, which is ignored, so no
        // listener fires and no error dialog appears during construction.
        this.setFile((File) null); // set the filename in the field to the current directory

        // add all the components to the panel via GridBagLayout:
        GridBagConstrainer.constrain(this, this.fileNameField,
                  0, 0,                                  // grid x, y position
                  1, 1,                                  // grid x, y size
                  GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                  1.0, 0.0,                              // weight x, y
                  0, 0, 0, 0);                           // top, left, bottom, right insets

        // Weight 0 and no fill keep the button at its preferred size; the field, with weight 1,
        // takes all the extra width.
        GridBagConstrainer.constrain(this, this.fileSelectButton,
                  1, 0,                                  // grid x, y position
                  1, 1,                                  // grid x, y size
                  GridBagConstraints.NONE, GridBagConstraints.WEST,
                  0.0, 0.0,                              // weight x, y
                  0, 0, 0, 0);                           // top, left, bottom, right insets

        // Add listener for button push.
        this.fileSelectButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Uses the constructor's load flag, which is the same value kept in this.load.
                showDialog(load); // show the dialog (load or save)
            }
        });

        // Add listener for filename field entry. Just check if the file is OK.
        this.fileNameField.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                // Pressing Enter in the field only validates; listeners fire only if getFile
                // accepts the typed name.
                notifyListeners(); // notify any registered listeners about the file
            }
        });

        // Filter that accepts folders and files with the given extensions
        this.fileFilter = new FolderOrFileFilter(fileTypeDescription, extensions);

        // Required to make drag and drop work:
        this.setupDropTargets();
    } // End of FileSelectionPanel constructor

    /**
     * Sets up drop targets so files can be dragged and dropped into the text field or the select button.
     */
    private void setupDropTargets()
    {
        // Runs later on the event dispatch thread, after construction has finished. One listener
        // is shared, so a drop on either the field or the button calls setFile on this panel.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                final FileDropTargetListener fileDropTargetListener = new FileDropTargetListener(FileSelectionPanel.this);
                // Creating a DropTarget for a component registers it on that component, so the
                // references need not be kept.
                @SuppressWarnings("unused") DropTarget dropTarget = new DropTarget(fileNameField, fileDropTargetListener);
                dropTarget = new DropTarget(fileSelectButton, fileDropTargetListener);
            }
        });
    }

    /**
     * Shows the dialog for selection of a file.
     *
     * @param load If true, the user is choosing a file for loading; if false, a file for saving.
     */
    final void showDialog(final boolean load)
    {
        // Get current directory path
        File currentDirFile = new File(System.getProperty("user.dir"));
        // A typed directory becomes the start directory; for a file name, its parent is used if it
        // exists, otherwise the start is user.dir.
        final File file = new File(this.fileNameField.getText().trim());
        if (file != null)
        {
            if (file.isDirectory() && file.exists())
            {
                currentDirFile = file;
            }
            else
            {
                File parentFile = file.getParentFile();
                if (parentFile != null && parentFile.exists())
                    currentDirFile = parentFile;
            }
        }

        // discard the fileChooser if its directory no longer exists
        if (this.fileChooser != null && !this.fileChooser.getCurrentDirectory().exists())
            this.fileChooser = null;

        // The chooser is built once and reused, so it keeps the last directory browsed;
        // currentDirFile only matters when a new chooser is made here.
        if (this.fileChooser == null)
        {
            if (load)
                this.fileChooser = new FileChooser.LoadChooser(this.extensions, this.fileTypeDescription, (String) null, currentDirFile);
            else
                this.fileChooser = new FileChooser.SaveChooser(this.extensions, this.fileTypeDescription, (String) null, currentDirFile);

            // MyFileView reads this panel's fileFilter and icon on each call, so a later
            // setFileFilter changes what it shows.
            this.fileChooser.setFileView(new MyFileView(this));
        }

        // Show the dialog.
        String dialogName = "Select " + String.join(",", this.extensions) + " File";
        // showDialog is modal and returns only when the user closes the dialog.
        int result = this.fileChooser.showDialog(this, dialogName);
        if (result == JFileChooser.APPROVE_OPTION) // if the user OKs the dialog
        {
            this.setFile(fileChooser.getSelectedFile()); // (this'll change the fileNameField text too)
        }
        else // cancelled the selection
        {
            // show that a file hasn't been selected
            if (this.messageShower != null)
                this.messageShower.showStatus("cancelled");
        }
    } // showDialog


    /**
     * Sets the filefilter.
     *
     * @param fileFilter The filefilter to use.
     */
    public void setFileFilter(final FileFilter fileFilter)
    {
        // set the fileFilters to the one passed in
        this.fileFilter = fileFilter;
    } // setFileFilter


    /**
     * Sets the file in the panel.
     * Does not change the fileFilter.
     *
     * @param file The file.
     */
    public void setFile(final File file)
    {
        // want to allow nulling of files
        if (file == null)
            this.setFile(new File(System.getProperty("user.dir")));
        else
        {
            // update the file name field
            try
            {
                // The canonical path resolves "." and ".." and symbolic links; if it cannot be
                // found, the absolute path is shown instead. The status message appears whether or
                // not the file exists.
                this.fileNameField.setText(file.getCanonicalPath());
            }
            catch (final IOException ioe)
            {
                this.fileNameField.setText(file.getAbsolutePath());
            }

            // show that a filename has been set
            if (this.messageShower != null)
                this.messageShower.showStatus(String.join(",", this.extensions) + " file set");

            // notify the listeners that the filename has changed
            if (file.exists() || !this.load)
                this.notifyListeners();
        }
    } // setFile


    /**
     * Notify any listeners that the file has changed.
     */
    final void notifyListeners()
    {
        // getFile is called only for its checks and for its side effect of moving user.dir to the
        // file's parent. A missing or unreadable load file (FileNotFoundException) and an
        // unwritable save target (IOException) beep and show a modal error; an unset file returns
        // without notice.
        try
        {
            this.getFile(); // check if the file can be OK-ed

            // If we get to here, then the file is OK.
            // Notify all the listeners.
            final ChangeEvent ce = new ChangeEvent(this);
            // A listener must not add or remove listeners from stateChanged: changing the
            // LinkedList during this loop throws ConcurrentModificationException.
            for (ChangeListener changeListener : this.changeListeners)
            {
                changeListener.stateChanged(ce);
            }
        }
        catch (final IOException ioe)
        {
            Beep.boop();
            JOptionPane.showMessageDialog(this,
                                          "Error: " + ioe.getMessage() + ".",
                                          "Error!",
                                          JOptionPane.ERROR_MESSAGE);
        }
        catch (final UnsetFileException ufe)
        {
        }
    } // notifyListeners

    /**
     * Checks that the filename is set ok and that there's a file.
     *
     * @return the file named in the file name field.
     * @throws UnsetFileException  if the file is no entered in the file name field.
     * @throws FileNotFoundException if {@link #load} is <code>true</code> and the specified file doesn't exist or can't be read.
     * @throws IOException         if {@link #load} is <code>false</code> and the specified file exists but can't be written.
     */
    public File getFile()
            throws UnsetFileException, IOException
    {
        final File file = new File(this.fileNameField.getText().trim());
        // A directory means no file has been chosen, which is the state after setFile(null).
        if (file.isDirectory())
        {
            throw new UnsetFileException("the " + String.join(",", this.extensions) + " file that " + this.useDescription + " is not set");
        }

        // check that the file can be read if we are loading.
        if (this.load)
        {
            // Load mode: the file must exist and be readable.
            if (!file.exists())
                throw new FileNotFoundException("the file " + file.getName() + " does not exist");
            if (!file.canRead())
                throw new FileNotFoundException(String.join(",", this.extensions) + " file that " + this.useDescription + " cannot be read");
        }
        else
        {
            // Save mode: a file that does not exist yet passes; an existing one must be writable.
            if (file.exists() && !file.canWrite())
                throw new IOException("file that " + this.useDescription + " is not writable");
        }

        // ok, set the default load directory to this directory
        if (file.getParentFile() != null && file.getParentFile().exists())
            System.setProperty("user.dir", file.getParentFile().getAbsolutePath()); // save this directory

        // Before returning, user.dir has been set to the parent directory when it exists, so each
        // successful check changes where setFile(null) and a newly made chooser start.
        return file;
    } // getFile


    /**
     * Sets the tool tip text.
     *
     * @param text a phrase to be used in a tool tip, to end the sentence "Shows & button to select the current xxx file that".
     */
    @Override
    public void setToolTipText(final String text)
    {
        // The <html> prefix lets <br> break the tip onto two lines. Both components must already
        // exist when this runs, including the call from the constructor.
        this.fileNameField.setToolTipText("<html>Shows the current " + String.join(",", this.extensions) + " file that<br>" + text);
        this.fileSelectButton.setToolTipText("<html>Click to select the " + String.join(",", this.extensions) + " file that<br>" + text);
    }

    /**
     * The change listeners.
     */
    private final List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();

    /**
     * Adds a change listener to the panel.
     *
     * @param changeListener the change listener to add.
     */
    public void addChangeListener(final ChangeListener changeListener)
    {
        // The list accepts duplicates; a listener added twice is notified twice, and each remove
        // takes out one occurrence.
        this.changeListeners.add(changeListener);
    }

    /**
     * Removes a change listener from this panel.
     *
     * @param changeListener the change listener to remove.
     */
    public void removeChangeListener(final ChangeListener changeListener)
    {
        this.changeListeners.remove(changeListener);
    }


    /**
     * Enables or disables the panel together with its text field and button.
     *
     * @param enabled set to <code>true</code> to enable the panel, <code>false</code> to disable it.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        // JPanel does not pass its enabled state on to its children, so the field and button are
        // set here too.
        super.setEnabled(enabled);
        this.fileNameField.setEnabled(enabled);
        this.fileSelectButton.setEnabled(enabled);
    }

} // FileSelectionPanel

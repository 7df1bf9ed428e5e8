package com.velsavia.image;

import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.MessageShower;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel that allows multiple images to be selected with a file load GUI.
 */
public class MultipleImageSelectionPanel
        extends JPanel
        implements CanLoadImage
{
    /**
     * Status messages, errors and cursor changes reach this window only when it implements
     * MessageShower. With null or any other Window they are dropped.
     */
    Window parentWindow;
    /**
     * This starts as the JVM working directory. setWorkingDirectory can later replace it,
     * including with null.
     */
    File currentWorkingDirectory = new File(System.getProperty("user.dir"));
    /**
     * null means no image class restricts the file chooser.
     */
    Class<? extends WritableImage> imageClassToFilter = null;

    /**
     * The model is also the lock object for compound list operations, here and in the worker and
     * the move listeners.
     */
    final DefaultListModel<SelectedImagePanel> listModel = new DefaultListModel<SelectedImagePanel>();

    final JList<SelectedImagePanel> imagesList = new JList<SelectedImagePanel>(listModel);
    private final JLabel listTitleLabel = new JLabel("Input images:");
    private final JButton selectImagesButton = new JButton("Select Image(s)");
    private final JButton addImagesButton = new JButton("Add Image(s)");
    final JButton removeAllButton = new JButton("Remove All");
    final JButton removeSelectedButton = new JButton("Remove Selected");
    final JButton upButton = new JButton("Move Up");
    final JButton downButton = new JButton("Move Down");

    /**
     * This stays null until the first listener is added, and goes back to null when the last one
     * is removed.
     */
    private List<ChangeListener> changeListeners = null;
    /**
     * Holds the first non-zero preferred size, so the panel does not resize as entries come and
     * go.
     */
    private Dimension initialSize = null;

    private AtomicBoolean loadInProgress = new AtomicBoolean();

    /**
     * Construct a MultipleImageSelectionPanel with no parent window.
     * No messages will be shown in the parent window.
     */
    public MultipleImageSelectionPanel()
    {
        this((Window) null);
    }


    /**
     * Construct a MultipleImageSelectionPanel.
     *
     * @param parentWindow the parent Window to the panel.
     */
    public MultipleImageSelectionPanel(Window parentWindow)
    {
        // Components are built before the parent is assigned. showNImages runs after the
        // assignment so the initial "no input images" status reaches the window.
        this.initComponents();

        this.parentWindow = parentWindow;

        this.showNImages();

    } // constructor


    /**
     * Set the parent window.
     * This is the Window in which status/error messages will be shown,
     * if the parent window is a MessageShower.
     * Subsequent calls to this method will override any previous call to
     * it.
     *
     * @param parent the parent Window.
     */
    public void setParentWindow(Window parent)
    {
        this.parentWindow = parent;
    } // setParentWindow()


    /**
     * Initialises the Panel components.
     */
    private void initComponents()
    {
        this.setLayout(new GridBagLayout());

        // centre panel:
        JScrollPane imagesListScrollPane = new JScrollPane(this.imagesList);
        // Ten rows sets the preferred height of the scroll pane and, through it, of the panel.
        this.imagesList.setVisibleRowCount(10);

        // right hand panel:
        this.selectImagesButton.setToolTipText("Click to select a new set of images");
        this.addImagesButton.setToolTipText("Click to add images to the list");
        this.removeAllButton.setToolTipText("Click to remove all images from the list");
        // These start disabled because the list starts empty.
        this.removeAllButton.setEnabled(false);
        this.removeSelectedButton.setToolTipText("Click to remove the selected images from the list");
        this.removeSelectedButton.setEnabled(false);
        this.upButton.setEnabled(false);
        this.downButton.setEnabled(false);
        this.upButton.setToolTipText("<html>Click to move the selected images <b>up</b> the list");
        this.downButton.setToolTipText("<html>Click to move the selected <b>down</b> the list");
        this.selectImagesButton.setMargin(ComponentUtils.NULL_INSETS);
        this.addImagesButton.setMargin(ComponentUtils.NULL_INSETS);
        this.removeAllButton.setMargin(ComponentUtils.NULL_INSETS);
        this.removeSelectedButton.setMargin(ComponentUtils.NULL_INSETS);
        this.upButton.setMargin(ComponentUtils.NULL_INSETS);
        this.downButton.setMargin(ComponentUtils.NULL_INSETS);

        // action listeners:
        this.imagesList.addListSelectionListener(new MultipleImageSelectionPanel$ImagesListSelectionListener(this));
        this.selectImagesButton.addActionListener(new MultipleImageSelectionPanel$SelectImagesActionListener(this));
        this.addImagesButton.addActionListener(new MultipleImageSelectionPanel$AddImagesActionListener(this));
        this.removeAllButton.addActionListener(new MultipleImageSelectionPanel$RemoveAllActionListener(this));
        this.removeSelectedButton.addActionListener(new MultipleImageSelectionPanel$RemoveSelectedActionListener(this));
        this.upButton.addActionListener(new MultipleImageSelectionPanel$MoveUpActionListener(this));
        this.downButton.addActionListener(new MultipleImageSelectionPanel$MoveDownActionListener(this));


        // layout components in this panel in a grid bag:
        this.setLayout(new GridBagLayout());

        // The left column holds the title label above the list, which takes all extra space.
        JPanel centrePanel = new JPanel();
        centrePanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(centrePanel,
                this.listTitleLabel,
                0, 0,                         // grid x,y
                1, 1,                         // gridwidth, gridheight
                GridBagConstraints.HORIZONTAL, // fill
                GridBagConstraints.NORTHWEST, // anchor
                1.0, 0.0,                     // weight x,y
                0, 0, 0, 0);                  // insets
        GridBagConstrainer.constrain(centrePanel,
                imagesListScrollPane,
                0, 1,                         // grid x,y
                1, 1,                         // gridwidth, gridheight
                GridBagConstraints.BOTH,      // fill
                GridBagConstraints.CENTER,      // anchor
                1.0, 1.0,                     // weight x,y
                0, 0, 0, 0);                  // insets

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new GridBagLayout());
        // The filler sits in row 0 of column 1. Each button anchored at RELATIVE then stacks in
        // the next row down.
        JPanel fillerPanel = new JPanel();
        GridBagConstrainer.constrain(rightPanel,
                fillerPanel,
                1, 0,                         // grid x,y
                1, 1,                         // gridwidth, gridheight
                GridBagConstraints.HORIZONTAL, // fill
                GridBagConstraints.CENTER,    // anchor
                1.0, 0.0,                     // weight x,y
                0, 0, 0, 0);                  // insets
        GridBagConstrainer.constrain(rightPanel,
                this.selectImagesButton,
                1, GridBagConstraints.RELATIVE, // grid x,y
                1, 1,                           // gridwidth, gridheight
                GridBagConstraints.NONE,        // fill
                GridBagConstraints.NORTH,       // anchor
                0.0, 0.0,                       // weight x,y
                2, 2, 2, 2);                // insets
        GridBagConstrainer.constrain(rightPanel,
                this.addImagesButton,
                1, GridBagConstraints.RELATIVE, // grid x,y
                1, 1,                           // gridwidth, gridheight
                GridBagConstraints.NONE,        // fill
                GridBagConstraints.NORTH,       // anchor
                0.0, 0.0,                       // weight x,y
                2, 2, 2, 2);                // insets
        GridBagConstrainer.constrain(rightPanel,
                this.removeAllButton,
                1, GridBagConstraints.RELATIVE, // grid x,y
                1, 1,                           // gridwidth, gridheight
                GridBagConstraints.NONE,        // fill
                GridBagConstraints.NORTH,       // anchor
                0.0, 0.0,                       // weight x,y
                2, 2, 2, 2);                // insets
        GridBagConstrainer.constrain(rightPanel,
                this.removeSelectedButton,
                1, GridBagConstraints.RELATIVE, // grid x,y
                1, 1,                           // gridwidth, gridheight
                GridBagConstraints.NONE,        // fill
                GridBagConstraints.NORTH,       // anchor
                0.0, 0.0,                       // weight x,y
                2, 2, 2, 2);                // insets
        GridBagConstrainer.constrain(rightPanel,
                this.upButton,
                1, GridBagConstraints.RELATIVE, // grid x,y
                1, 1,                           // gridwidth, gridheight
                GridBagConstraints.NONE,        // fill
                GridBagConstraints.NORTH,       // anchor
                0.0, 0.0,                       // weight x,y
                2, 2, 2, 2);                // insets
        GridBagConstrainer.constrain(rightPanel,
                this.downButton,
                1, GridBagConstraints.RELATIVE, // grid x,y
                1, 1,                           // gridwidth, gridheight
                GridBagConstraints.NONE,        // fill
                GridBagConstraints.NORTH,       // anchor
                0.0, 0.0,                       // weight x,y
                2, 2, 2, 2);                // insets

        // fill in any space at the bottom of the right hand panel components with a filler:
        GridBagConstrainer.constrain(rightPanel,
                new JPanel(),
                1, GridBagConstraints.RELATIVE, // grid x,y
                1, 1,                           // gridwidth, gridheight
                GridBagConstraints.HORIZONTAL,  // fill
                GridBagConstraints.CENTER,      // anchor
                1.0, 0.0,                       // weight x,y
                0, 0, 0, 0);                  // insets

        GridBagConstrainer.constrain(this,
                centrePanel,
                0, 0,                         // grid x,y
                1, 1,                         // gridwidth, gridheight
                GridBagConstraints.BOTH,      // fill
                GridBagConstraints.NORTHWEST,   // anchor
                1.0, 1.0,                     // weight x,y
                0, 0, 0, 0);                  // insets

        // Zero weight and no fill keep the buttons at their natural size while the list takes the
        // extra room.
        GridBagConstrainer.constrain(this,
                rightPanel,
                1, 0,                         // grid x,y
                1, 1,                         // gridwidth, gridheight
                GridBagConstraints.NONE,      // fill
                GridBagConstraints.CENTER,     // anchor
                0.0, 0.0,                     // weight x,y
                0, 0, 0, 0);                  // insets

        // Drop handling is registered later on the event thread, not during construction.
        this.setupDropTargets();

    } // initComponents()


    /**
     * Get the number of images in the input files list.
     *
     * @return the number of images.
     */
    public int getNImages()
    {
        // This uses the same lock as the list editors. Because the lock is reentrant, calls from
        // inside other synchronized blocks do not deadlock.
        synchronized (this.listModel)
        {
            return this.listModel.getSize();
        }
    } // getNImages()


    /**
     * Gets the image with the specified index in the list.
     *
     * @return the image.
     * @throws IndexOutOfBoundsException if there is not an image with the specified index.
     * @throws IOException               if there is a problem reading in the image.
     * @throws InvalidImageException     if the file is not a valid image.
     */
    public ReadableImage getReadableImage(int imageIndex)
            throws IOException, InvalidImageException
    {
        // The bounds check and the fetch share one lock, so no other holder of the listModel lock
        // can shrink the list in between.
        synchronized (this.listModel)
        {
            if (imageIndex >= this.getNImages() || imageIndex < 0)
                throw new IndexOutOfBoundsException("invalid image index: " + imageIndex);

            SelectedImagePanel selectedImagePanel = this.listModel.getElementAt(imageIndex);
            return selectedImagePanel.getReadableImage();
        }
    } // getReadableImage()


    /**
     * Get the Images in the input files list.
     *
     * @return an array of Images, one for each filename in the list.
     * @throws IOException if there is a problem reading in any of the images.
     * @throws InvalidImageException if any of the files is not a valid image.
     */
    public ReadableImage[] getReadableImages()
            throws IOException, InvalidImageException
    {
        synchronized (this.listModel)
        {
            int nImages = this.getNImages();
            // An empty list returns null, not an empty array, so callers must check for null.
            if (nImages < 1)
                return null;

            ReadableImage[] images = new ReadableImage[nImages];
            // Images are read in list order, so index i matches display row i. If any read throws,
            // no partial array is returned, so the images already opened are closed first.
            try
            {
                for (int i = 0; i < nImages; i++)
                    images[i] = this.getReadableImage(i);
            }
            catch (IOException | InvalidImageException e)
            {
                ImageUtils.closeImages(images);
                throw e;
            }

            return images;
        } // synchronized (this.listModel)
    } // getReadableImages()


    /**
     * Sets the working directory from which the files are selected for loading.
     * <p>
     * If the given File is not a directory, its parent directory will be used.
     *
     * @param dir the default directory.
     */
    void setWorkingDirectory(File dir)
    {
        // null clears the directory. A path that is not a directory (including one that does not
        // exist) is replaced by its parent, which is null for a bare name.
        if (dir != null)
        {
            if (dir.isDirectory())
                this.currentWorkingDirectory = dir;
            else
                this.currentWorkingDirectory = dir.getParentFile();
        }
        else
            this.currentWorkingDirectory = null;
    } // setWorkingDirectory()


    /**
     * Returns the current working directory.
     *
     * @return the current directory.
     */
    public File getWorkingDirectory()
    {
        return this.currentWorkingDirectory;
    } // getWorkingDirectory()


    /**
     * Initialises the MultipleImageSelectionPanel to filter the image class appropriate for a opening an Image from a file.
     * <p>
     * If set, this has the effect of preventing the image loading GUI from showing unsuitable filenames.
     *
     * @param imageClass the WritableImage class to load.
     */
    public void setImageFilterClass(Class<? extends WritableImage> imageClass)
    {
        this.imageClassToFilter = imageClass;
    } // setImageFilterClass()


    /**
     * Gets the WritableImage class used to filter the potential image filenames.
     *
     * @return the WritableImage class used to filter the image filenames, or null if not set.
     */
    public Class getImageFilterClass()
    {
        return this.imageClassToFilter;
    } // getImageFilterClass()

    // cached ImageFileChooser used to select the images
    ImageFileChooser.LoadChooser imageChooser = null;

    /**
     * Collects a file, or recursively the files of a directory, to be added to the input files list.
     *
     * @param path            the filesystem path to process.
     * @param progressMonitor an IndeterminateProgressMonitor which, if set, may cancel this operation.
     * @return a TreeSet containing the paths of any files found (usually just the given path, but can be more if the path is a directory).
     * @throws CancelledException if the user cancels this action.
     */
    final TreeSet<String> addFile(String path, IndeterminateProgressMonitor progressMonitor)
            throws CancelledException
    {
        // Cancellation is checked once per visited path, so a cancel takes effect at the next file
        // or directory.
        File addedFile = new File(path);
        if (progressMonitor != null && progressMonitor.isCanceled())
            throw new CancelledException();
        // The TreeSet sorts by path string and drops duplicates. Example: "/a/b2" sorts before
        // "/a/b10".
        TreeSet<String> files = new TreeSet<String>();  // want files in alphabetical order
        if (addedFile.isDirectory())
        {
            // listFiles returns null for a directory it cannot list, and such a directory
            // contributes nothing. Subdirectories are followed with no depth limit.
            File[] subFiles = addedFile.listFiles();
            if (subFiles != null)
                for (int i = 0; i < subFiles.length; i++)
                    files.addAll(this.addFile(subFiles[i].getAbsolutePath(), progressMonitor));
        }
        else if (this.imageChooser == null || this.imageChooser.getFileFilter().accept(addedFile))
            files.add(path);
        // The count shown does not yet include the paths found here. Callers add them to the model
        // afterwards.
        this.showNImages();

        return files;
    } // addFile()


    /**
     * Adds a change listener, which will be notified if there is a change to the list of images.
     *
     * @param changeListener a ChangeListener.
     */
    public void addChangeListener(ChangeListener changeListener)
    {
        if (this.changeListeners == null)
            this.changeListeners = new LinkedList<ChangeListener>();

        this.changeListeners.add(changeListener);
    } // addChangeListener()


    /**
     * Removes a change listener.
     *
     * @param changeListener the ChangeListener to remove.
     */
    public void removeChangeListener(ChangeListener changeListener)
    {
        if (this.changeListeners != null)
        {
            this.changeListeners.remove(changeListener);
            // Dropping the empty list lets notifyChangeListeners skip creating an event.
            if (this.changeListeners.size() < 1)
                this.changeListeners = null;
        }
    } // removeChangeListener()


    /**
     * Notifies changelisteners that the list has changed.
     */
    final void notifyChangeListeners()
    {
        if (this.changeListeners != null)
        {
            // One event is shared by all listeners. They run on the caller's thread in the order
            // they were registered.
            ChangeEvent e = new ChangeEvent(this);
            for (ChangeListener cl : this.changeListeners)
            {
                cl.stateChanged(e);
            }
        }
    } // notifyChangeListeners()


    /**
     * Get the title of the images list.
     *
     * @return the title of the images list.
     */
    public String getTitle()
    {
        return this.listTitleLabel.getText();
    } // getTitle()


    /**
     * Sets the title of the images list.
     *
     * @param title the title to set.
     */
    public void setTitle(String title)
    {
        // A null title shows as an empty label.
        if (title != null)
            this.listTitleLabel.setText(title);
        else
            this.listTitleLabel.setText("");
    } // setTitle()


    /**
     * Clears the selected images.
     */
    public void clearFiles()
    {
        synchronized (this.listModel)
        {
            // Only Remove All is disabled here. The remove-selected and move buttons are not
            // touched.
            this.listModel.removeAllElements();
            this.removeAllButton.setEnabled(false);
            this.notifyChangeListeners();
            this.showNImages();
        }
    } // clearFiles()


    /**
     * Gets the preferred size of the panel, keeping constant once set to a non-zero value.
     *
     * @return the preferred size.
     */
    @Override
    public Dimension getPreferredSize()
    {
        if (this.initialSize == null)
        {   // set the size
            Dimension dim = super.getPreferredSize();
            // A zero size appears before layout. It is not cached, so a later call can still cache
            // the real size. Once cached, the size is never recomputed.
            if (dim.getWidth() != 0.0 && dim.getHeight() != 0.0)
                // only keep dimensions if they seem sensible:
                this.initialSize = dim;
            return dim;
        }
        else // keep the preferred size constant
            return this.initialSize;
    } // getPreferredSize()


    /**
     * Gets the minimum size of the panel, keeping equal to the preferred size.
     *
     * @return the minimum size.
     */
    @Override
    public Dimension getMinimumSize()
    {
        // Keeping the minimum equal to the preferred size stops layouts from squeezing the panel
        // below its first real size.
        return this.getPreferredSize();
    } // getMinimumSize()


    /**
     * Adds a List of files for loading into the Panel.
     *
     * @param files the files to add.
     */
    public void addFiles(List<File> files)
    {
        // List.toArray returns a new array, so later changes to the caller's list do not reach the
        // worker. Files are appended to the existing entries, not replacing them.
        File[] fileArray = files.toArray(new File[0]);

        MultipleImageSelectionPanel$AddFilesWorker worker = new MultipleImageSelectionPanel$AddFilesWorker(this, fileArray);
        worker.execute();
    } // addFiles()


    /**
     * Shows message that displays the current number of images to load.
     */
    final void showNImages()
    {
        // The status text uses the singular form only for exactly one image.
        if (this.parentWindow != null && this.parentWindow instanceof MessageShower)
        {
            int nImages = this.listModel.getSize();
            if (nImages == 0)
                ((MessageShower) this.parentWindow).showStatus("no input images");
            else if (nImages == 1)
                ((MessageShower) this.parentWindow).showStatus("1 input image");
            else
                ((MessageShower) this.parentWindow).showStatus(Integer.toString(nImages) + " input images");
        }
    } // showNImages()


    /*
     * CanLoadImage interface methods:
     */

    /**
     * Gets the parent Window.
     * This method allows this object to be deemed to be a parent for the purpose of image loading and saving.
     *
     * @return the parent Window, or null if no parent is defined.
     */
    @Override
    public Window getParentWindow()
    {
        return this.parentWindow;
    } // getParentWindow()


    /**
     * Sets the busy cursors of the parent Window.
     */
    @Override
    public void busyCursors()
    {
        if (this.parentWindow != null && this.parentWindow instanceof MessageShower)
            ((MessageShower) this.parentWindow).busyCursors();
    } // busyCursors()


    /**
     * Sets the normal cursors of the parent Window.
     */
    @Override
    public void readyCursors()
    {
        if (this.parentWindow != null && this.parentWindow instanceof MessageShower)
            ((MessageShower) this.parentWindow).readyCursors();
    } // readyCursors()


    /**
     * Shows the status in the parent Window.
     *
     * @param status the status string to show.
     */
    @Override
    public void showStatus(String status)
    {
        if (this.parentWindow != null && this.parentWindow instanceof MessageShower)
            ((MessageShower) this.parentWindow).showStatus(status);
    } // showStatus()


    /**
     * Shows an error message in the parent Window.
     *
     * @param error the error message string to show.
     */
    @Override
    public void showError(String error)
    {
        if (this.parentWindow != null && this.parentWindow instanceof MessageShower)
            ((MessageShower) this.parentWindow).showError(error);
    } // showError()


    /**
     * Shows an multi-line error message in the parent Window.
     *
     * @param error the error message string to show.
     */
    @Override
    public void showError(String[] error)
    {
        if (this.parentWindow != null && this.parentWindow instanceof MessageShower)
            ((MessageShower) this.parentWindow).showError(error);
    } // showError()


    /**
     * Loads a ReadableImage into the Panel.
     *
     * @param image  the ReadableImage to load.
     * @param caller a reference to the calling ImageLoaderWorker. Can be ignored in this implementation.
     * @return true if the image was loaded without problems; false if there was an Exception reading the image.
     */
    @Override
    public synchronized boolean loadImage(ReadableImage image, ImageLoaderWorker caller)
    {
        try
        {
            // If building the entry throws, nothing is added and false is returned. This method
            // locks on the panel, not on listModel.
            this.listModel.addElement(new SelectedImagePanel(image));
            return true;
        }
        catch (InvalidImageException | IOException ioE)
        {
            return false;
        }
        finally
        {
            // The button state is refreshed whether or not the add succeeded.
            this.removeAllButton.setEnabled(this.listModel.size() > 0);
        }
    } // loadImage()


    /**
     * Determines whether a load operation has currently started and remains in progress.
     *
     * @return true if an image load operation is currently in progress, false otherwise (which is
     *         also returned if this object is freshly instantiated and has not yet loaded an image).
     */
    @Override
    public synchronized boolean isLoadInProgress()
    {
        return loadInProgress.get();
    }


    /**
     * Unloads the Image. This method is called in the event that there is a problem loading the image, and can be used to clean up.
     */
    @Override
    public synchronized boolean unloadImage()
    {
        // A failed load adds no entry, so there is nothing to undo and this always returns true.
        return true;
    } // unloadImage()


     /**
     * Called immediately after an image load has been completed, whether successfully or not.
     * Nothing needs to be done here.
     */
    @Override
    public synchronized void doPostLoad() {
        return;
    }


    /**
     * Set up drop targets for drag and drop support for files.
     */
    private void setupDropTargets()
    {
        // Runs on the event thread after construction has finished.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                new FileDrop(MultipleImageSelectionPanel.this, new FileDrop.Listener()
                {
                    @Override
                    public void filesDropped(java.io.File[] files)
                    {
                        for (int i = 0; i < files.length; i++)
                        {
                            try
                            {   // check the file looks OK before loading it --- may be a directory, for example.
                                // Files that cannot be read, or that the chooser's filter rejects,
                                // are reported as errors instead of being added.
                                if (files[i].canRead() &&
                                        (MultipleImageSelectionPanel.this.imageChooser == null ||
                                                MultipleImageSelectionPanel.this.imageChooser.getFileFilter().accept(files[i])))
                                {
                                    // add image file to list
                                    Collection<String> entries = MultipleImageSelectionPanel.this.addFile(files[i].getCanonicalPath(), null);
                                    // Each dropped item's paths are appended after the existing
                                    // entries, in sorted order.
                                    for (String entry : entries)
                                    {
                                        // add new SelectedImagePanel for entry
                                        MultipleImageSelectionPanel.this.listModel.addElement(new SelectedImagePanel(new File(entry)));
                                    }
                                    MultipleImageSelectionPanel.this.removeAllButton.setEnabled(MultipleImageSelectionPanel.this.listModel.size() > 0);
                                    MultipleImageSelectionPanel.this.notifyChangeListeners();
                                    MultipleImageSelectionPanel.this.showNImages();
                                }
                                else if (MultipleImageSelectionPanel.this.parentWindow != null && MultipleImageSelectionPanel.this.parentWindow instanceof MessageShower)
                                    ((MessageShower) MultipleImageSelectionPanel.this.parentWindow).showError("cannot read image file \"" + files[i].getName() + "\"");

                            } catch (CancelledException e2) {
                                // nothing to do when cancelled
                            }
                            catch (IOException ioE)
                            {
                                // getCanonicalPath can throw IOException, which is reported the
                                // same way as an unreadable file.
                                if (MultipleImageSelectionPanel.this.parentWindow != null && MultipleImageSelectionPanel.this.parentWindow instanceof MessageShower)
                                    ((MessageShower) MultipleImageSelectionPanel.this.parentWindow).showError("cannot read image file \"" + files[i].getName() + "\"");
                            }
                        } // for files
                    } // filesDropped
                }); // new FileDrop()
            } // run()
        });
    } // setupDropTargets()

} // MultipleImageSelectionPanel

package com.velsavia.apps.convert;

import com.velsavia.dicomdir.ImageImporter;
import com.velsavia.dicomdir.ImageOverwriteBehaviour;
import com.velsavia.dicomdir.TimePointSplit;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MonitorWorker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Image convert worker to manage the conversion of images, either writing them to image files
 * or loading the result as an image.
 */
public class ConvertWorker
        extends MonitorWorker {

    private final ImageConverterFrame parent; // the controlling frame
    private final CanLoadImage imageLoader; // loads the image after conversion
    private final DefaultMutableTreeNode rootNode;
    private final TreePath[] paths; // the paths selected to be converted
    private final Class<? extends WritableImage> imageClass; // the output image class
    private final boolean keepSeries; // true if series are to be kept separate
    private final boolean validateImages; // true if images are to be validated
    private final boolean replaceExisting;
    private PrintStream logStream = null;
    private PrintStream logOutput = null;
    private boolean logging = false;

    private final boolean convertImages; // true if images are to be written to image files
    /**
     * Stays -1 unless writeTree runs; done() shows the result dialog only when the count is 0 or
     * more.
     */
    private int createdCount = -1;


    /**
     * Convert a related set of images in the main frame.
     *
     * @param parent        the controlling frame.
     * @param imageViewer   the ImageViewer holding the image after conversion.
     * @param paths         the paths to the leaves in the tree that are to be converted to an image.
     * @param imageClass    the image class to which the image is to be converted.
     * @param keepSeries    if true series numbers are used to group images, otherwise they are ignored.
     * @param validateSlope if true validate the slope and intercept.
     * @param create4D      if true images are converted as a 4D image.
     */
    ConvertWorker(ImageConverterFrame parent,
                  com.velsavia.imagedisplay.ImageViewer imageViewer,
                  TreePath[] paths,
                  Class<? extends WritableImage> imageClass,
                  final boolean keepSeries,
                  final boolean validateSlope,
                  final boolean create4D) {
        super(parent, "Converter");
        this.parent = parent;
        this.imageLoader = imageViewer;
        this.rootNode = parent.rootNode;
        this.paths = paths;
        this.imageClass = imageClass;
        this.keepSeries = keepSeries;
        this.validateImages = validateSlope;
        // Stores create4D under the name replaceExisting, which is passed to writeTree.
        this.replaceExisting = create4D;

        // Convert mode writes image files; when "load result" is selected the image is only loaded
        // into the viewer.
        this.convertImages = !this.parent.loadResultButton.isSelected();

        if (parent.logFile != null) {
            try {
                // Checked before opening, because opening in append mode creates the file.
                boolean created = !parent.logFile.exists();
                this.logStream = new PrintStream(new FileOutputStream(parent.logFile, true));
                this.logOutput = this.logStream;
                if (created) {
                    try {
                        // Not supported on non-POSIX file systems; any exception here leaves
                        // default permissions and logging still on.
                        Files.setPosixFilePermissions(parent.logFile.toPath(), com.velsavia.platform.Platform.DEFAULT_FILE_PERMISSIONS); // set the file permissions so this can be read/written by owner only
                    } catch (Exception e) {
                        // ignore
                    } // we did our best to secure the file
                } // if it's been created
                this.logging = true;
            } catch (IOException ioe) {
                // On failure logging stays false and both streams stay null.
                parent.showError("could not write to log file; logging disabled");
            }
        }
    } // constructor with imageViewer


    /**
     * Convert a selected tree set of images.
     *
     * @param selection      the selected images.
     * @param imageLoader    the imageLoader that will load the image when done.
     * @param doSlopeInt     true if slope/intercept conversion is to be done.
     * @param create4dImages true if 4D images are to be created as a result.
     */
    public ConvertWorker(com.velsavia.dicomdir.RecordTransfer selection,
                         CanLoadImage imageLoader,
                         final boolean doSlopeInt,
                         final boolean create4dImages) {
        // With no parent frame and convertImages false, only the load branch of doInBackground
        // runs, which does not use parent.storageDirectory.
        super((ImageOrganiserFrame)null, "Converter");
        this.parent = null;
        this.imageLoader = imageLoader;

        // find root of selection
        DefaultMutableTreeNode node = selection.treeRoot;
        // Counted while walking up to the tree root; the value is not used afterwards.
        int level = 1;
        while (node.getParent() != null) {
            node = (DefaultMutableTreeNode)node.getParent();
            level++;
        }
        this.rootNode = node;

        // getLeafCount counts the same leaves the depth-first walk visits, so the array is filled
        // exactly.
        this.paths = new TreePath[selection.treeRoot.getLeafCount()];
        Enumeration nodes = selection.treeRoot.depthFirstEnumeration();
        int i = 0;
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode nextNode = (DefaultMutableTreeNode)nodes.nextElement();
            if (nextNode.isLeaf()) {
                TreeNode[] treeNodes = nextNode.getPath();
                this.paths[i] = new TreePath(treeNodes);
                i++;
            }
        }
        this.imageClass = null;
        this.keepSeries = selection.keepSeries;
        this.validateImages = doSlopeInt;
        this.replaceExisting = create4dImages;
        this.convertImages = false;
    } // constructor with selection


    /**
     * Convert the images, or write them to files, as appropriate.
     *
     * @return the exit status to pass to done().
     */
    @Override
    public ExitStatus doInBackground() {

        // NORM_PRIORITY - 1 gives priority 4, so the background work runs below normal UI threads.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
        try {
            final Preferences pref = Preferences.userRoot().node("/com/velsavia/importimage");

            if (this.convertImages) {
                monitor = new ProgressMonitor(parent,
                        "Converting images", "Converted 0 images", 0, 1);
                // The return value is the number of images written; it decides the message shown
                // in done().
                this.createdCount = ImageImporter.writeTree(this.rootNode,
                        this.imageClass,
                        TimePointSplit.fromPreferences(pref), // pixel format
                        ImageOverwriteBehaviour.fromPreferences(pref),
                        this.keepSeries, // true if series are to be kept separate
                        this.validateImages,
                        this.replaceExisting,
                        false,
                        this.paths, // leaves selected in tree
                        this.parent.storageDirectory, // root directory for storage
                        this.parent,
                        this.logOutput, // logging PrintStream, or null for no logging
                        this.logStream, // the log PrintStream that will be closed when we finish
                        this, // the Worker that is doing the writing
                        this.logging); // true if logging to be used
            } else { // just load image into image viewer
                ReadableImage image = ImageImporter.convertTreeToImage(this.rootNode,
                        this.imageClass,
                        TimePointSplit.fromPreferences(pref), // pixel format
                        ImageOverwriteBehaviour.fromPreferences(pref),
                        this.keepSeries, // true if series are to be kept separate
                        false,
                        false,
                        this.paths, // leaves to convert selected in tree
                        this,
                        this.parent);
                // load the image in a background thread
                ImageLoaderWorker loaderWorker = new ImageLoaderWorker(this.imageLoader, image);
                // Loading happens on a separate worker, so this method can return while the viewer
                // is still loading.
                loaderWorker.execute();
            } // if we're just loading the image in the ImageViewer
        } catch (com.velsavia.dicomdir.ImageSelectionException ise) {
            this.errorMessage = "can't create image: " + ise.getMessage();
            return ExitStatus.NON_SPECIFIC_ERROR;
        } catch (com.velsavia.dicomdir.ImageConversionException ice) {
            this.errorMessage = "can't create image: " + ice.getMessage();
            return ExitStatus.IO_ERROR;
        } catch (CancelledException ce) {
            return ExitStatus.CANCELLED_BY_USER;
        } catch (OutOfMemoryError ome) {
            this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
            return ExitStatus.OUT_OF_MEMORY;
        } catch (Throwable t) {
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        } finally {
            // Runs on every exit path, including cancel and errors; nulling both streams keeps
            // them from being used after close.
            if (this.logStream != null) {
                this.logStream.close();
                this.logStream = null;
                this.logOutput = null;
            }
        }
        return ExitStatus.NORMAL;
    } // doInBackground() method


    /**
     * Do the following when this worker has finished.
     */
    @Override
    public void done() {
        // Removed from the frame's list before super.done() runs.
        if (this.parent != null) {
            // remove ourselves from the actionWorkers list
            this.parent.removeActionWorker(this);
        }

        super.done();

        if (this.errorMessage != null) {
            if (this.parent != null) {
                this.parent.showStatus(this.errorMessage);
                this.parent.showError(this.errorMessage);
            } else if (this.convertImages) {
                System.err.println(getProgName() + ": ERROR: " + this.errorMessage + ".");
            }
        } else { // all done OK
            // Only the convert path sets createdCount to 0 or more, and only the frame constructor
            // enables that path, so parent is non-null here.
            if (this.createdCount >= 0) {
                String msg;
                if (this.createdCount == 0)
                    msg = "No images were created. Image conversion failed.";
                else if (this.createdCount == 1)
                    msg = "Created 1 image. Image conversion complete.";
                else
                    msg = "Created " + this.createdCount + " images. Image conversion complete.";
                JOptionPane.showMessageDialog(this.parent, msg);
                this.parent.showStatus(msg);
            }
        }
    } // done() method

} // ConvertWorker class

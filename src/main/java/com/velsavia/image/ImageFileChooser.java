package com.velsavia.image;

import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.DicomFileFilter;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.AnalyzeFileFilter;
import com.velsavia.multisliceimage.Analyze.NIFTI2Image;
import com.velsavia.multisliceimage.Analyze.NIFTIFileFilter;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCFileFilter;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.platform.Platform;
import com.velsavia.util.SVG;
import com.velsavia.util.UIScaling;
import com.velsavia.util.VelsaviaFileSystemView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

/**
 * Super class of file choosers for images.
 * <p>
 * The extending classes differ specifically in the file filters they allow to be selected.
 * <p>
 * The specified image icon is used in the file chooser.
 */
public abstract class ImageFileChooser extends JFileChooser
{
    /**
     * The default icon.
     */
    static final Icon IMAGE_ICON = SVG.getIcon(ImageFileChooser.class,
                                               "svg/ImageFile.svg",
                                               16, 16);

    /**
     * Construct and initialise the file chooser.
     *
     * @param dir the default directory for the chooser.
     */
    ImageFileChooser(final File dir)
    {
        super(dir, new VelsaviaFileSystemView());
    }

    /**
     * Construct and initialise the file chooser.
     *
     * @param dir the default directory for the chooser.
     */
    ImageFileChooser(final String dir)
    {
        super(dir, new VelsaviaFileSystemView());
    }

    /**
     * Each subclass shows the dialog with its own approve text and returns the JFileChooser result
     * code.
     */
    public abstract int showDialog(final Component parent);

    /**
     * Get the (scaling) preferred size of the outer panel of the JFileChooser.
     */
    @Override
    public Dimension getPreferredSize()
    {
        // make the window bigger if the current directory contains a large number of files
        File[] files = getCurrentDirectory().listFiles();
        // Only entries the current filter accepts are counted, so the size follows what the list
        // will show. An unreadable directory counts as 0.
        FileFilter fileFilter = getFileFilter();
        int numFiles = 0;
        if (files != null) // null if the directory cannot be read
        {
            for (File file : files)
            {
                if (fileFilter.accept(file))
                    numFiles++;
            }
        }
        Dimension standardSize = super.getPreferredSize(); // get the system size
        Dimension presetSize; // get the preset size as a function of the number of files
        // Thresholds are tested largest first. For example, 120 matching files skip the 500 and
        // 150 tests and get 900x750 before UI scaling. Twenty files or fewer fall back to the
        // system size.
        if (numFiles > 500)
            presetSize = UIScaling.scaleDimension(new Dimension(2000, 1800));
        else if (numFiles > 150)
            presetSize = UIScaling.scaleDimension(new Dimension(1000, 800));
        else if (numFiles > 100)
            presetSize = UIScaling.scaleDimension(new Dimension(900, 750));
        else if (numFiles > 50)
            presetSize = UIScaling.scaleDimension(new Dimension(800, 600));
        else if (numFiles > 20)
            presetSize = UIScaling.scaleDimension(new Dimension(700, 500));
        else
            presetSize = UIScaling.scaleDimension(standardSize);

        // check the size against possible screen configurations
        GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] devices = graphicsEnvironment.getScreenDevices();
        Toolkit toolKit = Toolkit.getDefaultToolkit();
        // Every configuration of every screen is tested, so a size cut for one screen can be cut
        // again for a smaller one. A dimension is only cut to a screen's usable size (bounds minus
        // insets) when that size still exceeds the system size; otherwise the preset stands. For
        // example, a 1920-wide screen with no side insets cuts a 2000 width to 1920.
        for (GraphicsDevice device : devices)
        {
            GraphicsConfiguration[] configurations = device.getConfigurations();
            for (GraphicsConfiguration configuration : configurations)
            {
                Rectangle bounds = configuration.getBounds();
                Insets insets = toolKit.getScreenInsets(configuration);

                if (presetSize.width > bounds.width - insets.left - insets.right)
                {
                    // preset width is wider than device width: reset the width
                    int screenWidth = bounds.width - insets.left - insets.right;
                    if (screenWidth > standardSize.width)
                        presetSize = new Dimension(screenWidth, presetSize.height);
                }
                if (presetSize.height > bounds.height - insets.top - insets.bottom)
                {
                    // preset height is bigger than device height: reset the height
                    int screenHeight = bounds.height - insets.top - insets.bottom;
                    if (screenHeight > standardSize.height)
                        presetSize = new Dimension(presetSize.width, screenHeight);
                }
            }
        }

        // This runs after the screen checks, so on BSD the width is always the system width,
        // whatever the file count.
        if (Platform.CURRENT.isBsd())
        {
            // on BSD, keep the system width
            presetSize = new Dimension(standardSize.width, presetSize.height);
        }

        return presetSize;
    }

    /**
     * View of images in a FileChooser.
     */
    static class ImageFileView extends FileView
    {
        /**
         * Returns the name of the file type represented by the specified File object.
         *
         * @param f the File representing the file
         * @return the short description for this file type, or null for a directory.
         */
        @Override
        public String getTypeDescription(final File f)
        {
            String type = null;

            // Analyze is tested before NIFTI, so a file both filters accept gets the first label.
            // Any other non-directory file, even one that no filter accepts, is described as
            // "image".
            if (f.isDirectory())
                type = null;
            else if (AnalyzeFileFilter.INSTANCE.accept(f))
                type = "Anaylze/NIFTI image";
            else if (NIFTIFileFilter.INSTANCE.accept(f))
                type = "NIFTI image";
            else if (UNCFileFilter.INSTANCE.accept(f))
                type = "UNC image";
            else if (DicomFileFilter.instance.accept(f))
                type = "DICOM image";
            else
                type = "image";

            return type;
        }

        /**
         * Get the icon for the given File object.
         *
         * @param f the File representing the file
         * @return the icon; returned only for Analyze, NIFTI, UNC or DICOM images - else null.
         */
        @Override
        public Icon getIcon(final File f)
        {
            Icon icon;

            // A null icon leaves the chooser to use its default icon for directories and other
            // files.
            if (f.isDirectory())
                icon = null;
            else if (AnalyzeFileFilter.INSTANCE.accept(f) ||
                     NIFTIFileFilter.INSTANCE.accept(f) ||
                     UNCFileFilter.INSTANCE.accept(f) ||
                     DicomFileFilter.instance.accept(f))
                icon = ImageFileChooser.IMAGE_ICON;
            else
                icon = null;

            return icon;
        }
    }

    /**
     * A JFileChooser modified to choose image files to load.
     * <p>
     * The approve button text is "Load".
     * <p>
     * The following file filters are available:
     * <ul>
     *     <li>UNC files;</li>
     *     <li>Analyze/NIFTI files (any);</li>
     *     <li>NIFTI files (separate .hdr+.img, or combined .nii);</li>
     *     <li>DICOM files;</li>
     *     <li>all images.</li>
     * </ul>
     * The no-argument constructor points the chooser at the value of the user.dir system property.
     */
    public static class LoadChooser extends ImageFileChooser
    {
        /**
         * Construct a file chooser pointing to the current directory.
         */
        public LoadChooser()
        {
            this(new File(System.getProperty("user.dir")));
        }

        /**
         * Construct and initialise a LoadChooser.
         *
         * @param dir the directory to point the file chooser at, to start with.
         */
        public LoadChooser(final File dir)
        {
            this(dir, (Class<? extends ReadableImage>)null);
        }

        /**
         * Construct and initialise a LoadChooser.
         *
         * @param dir the directory to point the file chooser at, to start with.
         * @param imageClass an image class.  The initial file filter that this refers to will be selected.
         */
        public LoadChooser(final File dir,
                           Class<? extends ReadableImage> imageClass)
        {
            super(dir);
            // Without a class, the first writable image class picks the initial filter. A class
            // that matches none of the tests below selects the all-images filter.
            if (imageClass == null)
                imageClass = ImageUtils.getWritableImageClasses().get(0);

            this.setApproveButtonText("Load");
            // All five filters are always offered; only the selected one depends on the image
            // class.
            this.addChoosableFileFilter(UNCFileFilter.INSTANCE);
            this.addChoosableFileFilter(AnalyzeFileFilter.INSTANCE);
            this.addChoosableFileFilter(NIFTIFileFilter.INSTANCE);
            this.addChoosableFileFilter(DicomFileFilter.instance);
            this.addChoosableFileFilter(ImageFileFilter.INSTANCE);

            this.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            if (imageClass == UNCImage.class)
                this.setFileFilter(UNCFileFilter.INSTANCE);
            else if (imageClass == Analyze75Image.class)
                this.setFileFilter(AnalyzeFileFilter.INSTANCE);
            else if (imageClass == NIFTIImage.class || imageClass == NIFTI2Image.class)
                this.setFileFilter(NIFTIFileFilter.INSTANCE);
            else if (imageClass == DCMImage.class)
                this.setFileFilter(DicomFileFilter.instance);
            else
                this.setFileFilter(ImageFileFilter.INSTANCE); // select any rather than none

            this.setFileView(new ImageFileView());
            this.setAccessory(new ImagePreview(this));
        }

        /**
         * Display the chooser in the specified component.
         * <p>
         * @param parentComponent the parent component.
         */
        @Override
        public int showDialog(final Component parentComponent)
        {
            // A start directory that no longer exists is replaced by the home directory before
            // display.
            if (!this.getCurrentDirectory().exists()) // attempt to update the current directory in case it doesn't exist
                this.setCurrentDirectory(new File(System.getProperty("user.home")));
            return super.showDialog(parentComponent, "Load"); // call the parent showDialog method
        }

    }

    /**
     * A JFileChooser modified to choose image filenames for saving.
     * <p>
     * The approve button text is "Save" when constructed with an image class and file name,
     * otherwise "Save to".
     */
    public static class SaveChooser extends ImageFileChooser
    {
        /**
         * Construct a SaveChooser with given defaults.
         * <p>
         * If imageClass is not UNCImage, Analyze75Image, NIFTIImage, NIFTI2Image or DCMImage, the preferred image format is used.
         * <p>
         * The extension of the filename is changed appropriately if it is already present.
         *
         * @param imageClass the image class to select a file filter for, for the directory.
         * @param fileName the default filename to use.
         */
        public SaveChooser(final Class<? extends ReadableImage> imageClass,
                           final String fileName)
        {
            // This always opens in the working directory; a directory part of fileName, if any,
            // replaces it below.
            super(System.getProperty("user.dir"));
            this.setApproveButtonText("Save");
            this.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            // override the preferred image class if it is not supported...
            Class<? extends ReadableImage> preferredImageClass = null;
            // Only these five classes are kept as given. Any other class, including null, is
            // replaced by the preferred class.
            if (imageClass == Analyze75Image.class ||
                imageClass == NIFTIImage.class ||
                imageClass == NIFTI2Image.class ||
                imageClass == UNCImage.class ||
                imageClass == DCMImage.class)
                preferredImageClass = imageClass;
            else
                preferredImageClass = ImageUtils.getPreferredImageClass();

            // select the file filter
            FileFilter selectedFileFilter;
            if (preferredImageClass == Analyze75Image.class)
            {
                selectedFileFilter = AnalyzeFileFilter.INSTANCE;
                this.setDialogTitle("Save image as (" + (new Analyze75Image()).getImageTypeName() + " format)");
            }
            else if (preferredImageClass == NIFTIImage.class)
            {
                selectedFileFilter = NIFTIFileFilter.INSTANCE;
                this.setDialogTitle("Save image as (" + (new NIFTIImage()).getImageTypeName() + " format)");
            }
            else if (preferredImageClass == NIFTI2Image.class)
            {
                selectedFileFilter = NIFTIFileFilter.INSTANCE;
                this.setDialogTitle("Save image as (" + (new NIFTI2Image()).getImageTypeName() + " format)");
            }
            else if (preferredImageClass == UNCImage.class)
            {
                selectedFileFilter = UNCFileFilter.INSTANCE;
                this.setDialogTitle("Save image as (" + (new UNCImage()).getImageTypeName() + " format)");
            }
            else if (preferredImageClass == DCMImage.class)
            {
                selectedFileFilter = DicomFileFilter.instance;
                this.setDialogTitle("Save image as (" + (new DCMImage()).getImageTypeName() + " format)");
            }
            else
            {
                // Reached only when the preferred class is none of the five handled above.
                throw new InternalError("ImageFileChooser.saveChooser: image class " +
                                        preferredImageClass.getName() +
                                        " unknown");
            }

            // Only the one filter for the chosen format is offered.
            this.addChoosableFileFilter(selectedFileFilter); // add the selected file filter
            if (fileName != null && fileName.length() > 0) // attempt to set the selected file
            {
                String currentDirectory = System.getProperty("user.dir");
                String selectedFile = fileName;
                File f = new File(fileName);
                // A name that is an existing directory opens that directory with no file selected.
                if (f.isDirectory() && f.exists()) // the whole string is the current directory
                {
                    currentDirectory = fileName;
                    selectedFile = "";
                }
                else
                {
                    // find the last occurrence of the file separator
                    int lastSeparator = fileName.lastIndexOf(System.getProperty("file.separator"));
                    // Only a separator after the first character splits the name. With no
                    // separator, the whole name is the file and the directory stays the working
                    // one.
                    if (lastSeparator > 0)
                    {
                        currentDirectory = fileName.substring(0, lastSeparator); // the directory part
                        selectedFile = fileName.substring(lastSeparator + 1, fileName.length()); // the file name part
                    }
                }
                // Extensions are matched case-insensitively but cut from the original string, so
                // the base name keeps its case. Each cut removes the dot plus the extension:
                // "Brain.HDR" (9 chars) becomes "Brain" via substring(0, 9 - 1 - 3).
                String selectedFileLC = selectedFile.toLowerCase();
                if (selectedFileLC.endsWith(".hdr"))
                    selectedFile = selectedFile.substring(0, selectedFile.length() - 1 - "hdr".length()); // remove the .hdr extension
                else if (selectedFileLC.endsWith(".hdr.gz"))
                    selectedFile = selectedFile.substring(0, selectedFile.length() - 1 - "hdr.gz".length()); // remove the .hdr.gz extension
                else if (selectedFileLC.endsWith(".img"))
                    selectedFile = selectedFile.substring(0, selectedFile.length() - 1 - "img".length()); // remove the .img extension
                else if (selectedFileLC.endsWith(".img.gz"))
                    selectedFile = selectedFile.substring(0, selectedFile.length() - 1 - "img.gz".length()); // remove the .img.gz extension
                else if (selectedFileLC.endsWith(".nii"))
                    selectedFile = selectedFile.substring(0, selectedFile.length() - 1 - "nii".length()); // remove the .nii extension
                else if (selectedFileLC.endsWith(".nii.gz"))
                    selectedFile = selectedFile.substring(0, selectedFile.length() - 1 - "nii.gz".length()); // remove the .nii.gz extension

                // add the appropriate file extension
                if (preferredImageClass == NIFTIImage.class || preferredImageClass == NIFTI2Image.class)
                {
                    // one-file NIFTI uses .nii, otherwise .hdr
                    if (NIFTIImage.getPreferredNIFTIOneFile())
                        selectedFile += NIFTIImage.getPreferredCompressed() ? ".nii.gz" : ".nii";
                    else
                        selectedFile += NIFTIImage.getPreferredCompressed() ? ".hdr.gz" : ".hdr";
                }
                else if (preferredImageClass == Analyze75Image.class)
                    selectedFile += Analyze75Image.getPreferredCompressed() ? ".hdr.gz" : ".hdr";

                // An empty name comes from an existing directory, or from a trailing separator
                // when no extension is added (UNC, DICOM). In that case only the directory is set.
                if (selectedFile == null || selectedFile.isEmpty())
                    this.setCurrentDirectory(new File(currentDirectory));
                else
                    this.setSelectedFile(new File(currentDirectory, selectedFile));
            }
            this.setFileView(new ImageFileView());
        }

        /**
         * Construct a SaveChooser, using current working directory, and the preferred image format.
         */
        public SaveChooser()
        {
            this(new File(System.getProperty("user.dir")));
        }

        /**
         * Construct a SaveChooser.
         * <p>
         * The directory for the dialog is set to the given File.
         *
         * @param dir the directory to display in the chooser.
         */
        public SaveChooser(final File dir)
        {
            super(dir);
            this.setApproveButtonText("Save to");
            this.setDialogTitle("Save image to");
            this.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            // set the various file filters - but make the preferred filter the first one
            FileFilter analyzeFileFilter = AnalyzeFileFilter.INSTANCE;
            FileFilter niftiFileFilter = NIFTIFileFilter.INSTANCE;
            FileFilter uncFileFilter = UNCFileFilter.INSTANCE;
            FileFilter dicomFileFilter = DicomFileFilter.instance;

            // The preferred class's filter is added first and selected, and the others follow. If
            // the preferred class matches none of the four branches, no image filters are added
            // and the chooser's default filter stays selected.
            Class<? extends ReadableImage> writeClass = ImageUtils.getPreferredImageClass();
            if (writeClass == UNCImage.class)
            {
                this.addChoosableFileFilter(uncFileFilter);
                this.addChoosableFileFilter(niftiFileFilter);
                this.addChoosableFileFilter(analyzeFileFilter);
                this.addChoosableFileFilter(dicomFileFilter);
                this.setFileFilter(uncFileFilter);
            }
            else if (writeClass == Analyze75Image.class)
            {
                this.addChoosableFileFilter(analyzeFileFilter);
                this.addChoosableFileFilter(niftiFileFilter);
                this.addChoosableFileFilter(uncFileFilter);
                this.addChoosableFileFilter(dicomFileFilter);
                this.setFileFilter(analyzeFileFilter);
            }
            else if (writeClass == NIFTIImage.class || writeClass == NIFTI2Image.class)
            {
                this.addChoosableFileFilter(niftiFileFilter);
                this.addChoosableFileFilter(analyzeFileFilter);
                this.addChoosableFileFilter(uncFileFilter);
                this.addChoosableFileFilter(dicomFileFilter);
                this.setFileFilter(niftiFileFilter);
            }
            else if (writeClass == DCMImage.class)
            {
                this.addChoosableFileFilter(dicomFileFilter);
                this.addChoosableFileFilter(analyzeFileFilter);
                this.addChoosableFileFilter(niftiFileFilter);
                this.addChoosableFileFilter(uncFileFilter);
                this.setFileFilter(dicomFileFilter);
            }

            this.setFileView(new ImageFileView());
        }

        /**
         * Display the chooser in the specified component.
         * <p>
         * @param parentComponent the parent component.
         */
        @Override
        public int showDialog(final Component parentComponent)
        {
            // A start directory that no longer exists is replaced by the home directory before
            // display.
            if (!this.getCurrentDirectory().exists()) // attempt to update the current directory in case it doesn't exist
                this.setCurrentDirectory(new File(System.getProperty("user.home")));

            // Passing the current approve text here keeps the text set by the constructor.
            return super.showDialog(parentComponent, this.getApproveButtonText()); // call the parent showDialog method
        }

    }
}

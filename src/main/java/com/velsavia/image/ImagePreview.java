package com.velsavia.image;

import com.velsavia.dicom.DCMImage;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCImage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingWorker;

/**
 * A component for file chooser to show a preview of an image.
 * <p>
 * To use the preview component, instantiate it and add it as an accessory component to a {@link javax.swing.JFileChooser}.
 *
 */
public class ImagePreview extends JComponent
    implements PropertyChangeListener
{
    /**
     * The preference name under which to store whether to show image previews.
     */
    private static final String IMAGE_PREVIEW_PREFERENCE_NAME = "imagePreview";

    /**
     * The default value whether to show an image preview in the file chooser.
     */
    public static final boolean DEFAULT_IMAGE_PREVIEW = true;

    /**
     * Returns the preferred image preview setting.
     *
     * @return <code>true</code> to show image previews in file chooser.
     */
    public static boolean getPreferredImagePreview()
    {
        // Read from the user preference node. Until a value is saved, DEFAULT_IMAGE_PREVIEW (true)
        // is returned.
        return Preferences.userRoot().node("com/velsavia/image").getBoolean(IMAGE_PREVIEW_PREFERENCE_NAME,
                                                                           DEFAULT_IMAGE_PREVIEW);
    } // getPreferredImagePreview

    /**
     * Saves the preferred image preview setting.
     *
     * @param preferredImagePreview the image preview
     */
    public static void savePreferredImagePreview(final boolean preferredImagePreview)
    {
        // This must use the same node and key as getPreferredImagePreview, or the saved value is
        // never read back.
        Preferences.userRoot().node("com/velsavia/image").putBoolean(IMAGE_PREVIEW_PREFERENCE_NAME,
                                                                    preferredImagePreview);
    } // savePreferredImagePreview

    /**
     * The worker for generating the icon.
     */
    PreviewIconGeneratorWorker previewIconGeneratorWorker = null;

    /**
     * The preview icon, if we can build one.
     */
    PreviewIcon previewIcon = null;

    /**
     * The currently selected file.
     */
    File file = null;


    /**
     * Creates a new preview component for a file chooser.
     *
     * @param fc the file chooser to attach the preview component to.
     */
    public ImagePreview(final JFileChooser fc)
    {
        // The chooser reports all its property changes here; propertyChange acts only on directory
        // and selected-file changes.
        fc.addPropertyChangeListener(this);
    } // constructor

    /**
     * Returns this component's preferred size.
     *
     * @return the preferred size of this component. 
     */
    @Override
    public Dimension getPreferredSize()
    {
        // The size comes from PreviewIcon rather than the current icon, so the layout does not
        // change as files are selected.
        return PreviewIcon.getPreferredSize();
    } // getPreferredSize


    /**
     * Loads the image preview from file.
     */
    private void loadImage()
    {
        // if there is a currently executing worker generating the preview icon, cancel it
        if (this.previewIconGeneratorWorker != null &&
            !this.previewIconGeneratorWorker.isDone())
            this.previewIconGeneratorWorker.cancel();

        // With no file, the icon is cleared and no worker is started, so a worker never receives a
        // null file.
        if (this.file == null)
        {
            this.previewIcon = null;
            return;
        }

        if (!this.file.isDirectory())
        {
            // check whether we want a thumbnail version of the image
            boolean needThumbnail = false;

            // Readers are tried in order and the first non-null icon wins. This full-size attempt
            // runs on the calling thread; a thumbnail from the worker may replace it.
            this.previewIcon = UNCImage.getPreviewIcon(this.file, needThumbnail);
            if (this.previewIcon == null)
                this.previewIcon = NIFTIImage.getPreviewIcon(this.file, needThumbnail);
            if (this.previewIcon == null)
                this.previewIcon = Analyze75Image.getPreviewIcon(this.file, needThumbnail);
            if (this.previewIcon == null)
                this.previewIcon = DCMImage.getPreviewIcon(this.file, needThumbnail);
        }

        // invoke the worker anyway, to clear the displayed icon if this is not a readable image type
        if (getPreferredImagePreview())
        {
            // generate the icon using a SwingWorker, so the GUI remains reactive
            this.previewIconGeneratorWorker = new PreviewIconGeneratorWorker(this, this.file);
            // The worker replaces previewIcon when it finishes, unless a later selection has
            // cancelled it.
            this.previewIconGeneratorWorker.execute();
        }
    } // loadImage

    /**
     * Changes this component in response to the selected file changing.
     *
     * @param e the event fired.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent e)
    {
        boolean loadImage = false;
        final String propertyName = e.getPropertyName();

        // check whether we need to load a new icon
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(propertyName))
        {
            // A directory change drops the selection, so the icon is cleared.
            this.file = null;
            loadImage = true;
        }
        else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(propertyName))
        {
            // The new value may be null when the selection is cleared; loadImage then clears the
            // icon.
            this.file = (File) e.getNewValue();
            loadImage = true;
        }

        // load the new icon, if required
        if (loadImage)
        {
            // Clearing first stops the previous file's icon being painted while a new one loads,
            // or while the component is hidden.
            this.previewIcon = null;

            // If the component is showing, invoke the image loader on a thread.
            // We don't want to bother loading images if the we aren't showing.
            if (isShowing())
            {
                loadImage();
                repaint();
            }
        }
    } // propertyChange()


    /**
     * Paints the component.
     *
     * @param g the graphics object with which to perform the paint.
     */
    @Override
    protected void paintComponent(final Graphics g)
    {
        if (this.previewIcon != null)
        {
            // first, compute the offset that will place the icon in the centre of the preview area
            int xOffset = this.getWidth() / 2 -
                          this.previewIcon.getIconWidth() / 2;
            // This centres the icon. For example, a 200-pixel-wide area and a 150-pixel icon give
            // xOffset 100 - 75 = 25.
            int yOffset = this.getHeight() / 2 -
                          this.previewIcon.getIconHeight() / 2;

            // next, if the offset is < 0, move it down (normally xOffset will be positive because getPreferredSize()
            // gets used to compute the icon width. yOffset will usually be 0, but may be +ve if the JFrame that
            // contains the icon was made larger than the preview icon)
            if (yOffset < 0)
                yOffset = 0;
            // The icon keeps at least a 5-pixel left margin and is never drawn above the top edge.
            if (xOffset < 5)
                xOffset = 5;

            // finally, paint the icon
            this.previewIcon.paintIcon(this,
                                       g,
                                       xOffset,
                                       yOffset);
        }
    } // paintComponent()


    /**
     * A SwingWorker used to generate a preview icon for an image. If you try and do this in the foreground (i.e. in the
     * AWT event thread) then the GUI stops being reactive while the icon is being generated. That is not necessary:
     * using a SwingWorker, the icon can be generated in the background.
     */
    static class PreviewIconGeneratorWorker extends SwingWorker<Void, Void>
    {
        private final ImagePreview preview;
        private final File file;
        private PreviewIcon icon = null;
        /**
         * Set by cancel(). This does not stop the background work; it only keeps the result from
         * replacing the preview's icon. It is separate from SwingWorker's own cancellation.
         */
        private boolean isCancelled = false;

        PreviewIconGeneratorWorker(final ImagePreview preview, final File file)
        {
            this.preview = preview;
            this.file = file;
        } // PreviewIconGeneratorWorker() constructor

        /**
         * Cancel generation of the image.
         *
         */
        void cancel()
        {
            this.isCancelled = true;
        } // cancel()

        @Override
        public Void doInBackground()
        {
            this.icon = null;

            if (!this.file.isDirectory())
            {
                // check whether we want a thumbnail version of the image
                boolean needThumbnail = true;

                this.icon = UNCImage.getPreviewIcon(this.file, needThumbnail);
                if (this.icon == null)
                    this.icon = NIFTIImage.getPreviewIcon(this.file, needThumbnail);
                if (this.icon == null)
                    this.icon = Analyze75Image.getPreviewIcon(this.file, needThumbnail);
                if (this.icon == null)
                    this.icon = DCMImage.getPreviewIcon(this.file, needThumbnail);
            }

            // copy the preview icon if we weren't cancelled
            if (!this.isCancelled)
            {
                // The icon is handed over here rather than in done(), which does nothing.
                this.preview.previewIcon = this.icon; // update the preview icon itself
                this.preview.repaint();
            }
            return null;
        } // doInBackground()

        @Override
        public void done()
        {
        } // done()
    }
}

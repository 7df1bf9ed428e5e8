package com.velsavia.imagedisplay;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.Marker;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.util.CanLoadImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageLoaderWorker;

import javax.swing.JFrame;

/**
 * A viewer that shows one DisplayableImage in a JFrame. getImage returns the underlying
 * ReadableImage, and getDisplayableImage returns the wrapper that drives slice selection and
 * loading. Slice numbers here are 0-based, as in DisplayableImage. getSliceNumber returns a boxed
 * Integer, so unboxing it directly fails if an implementation returns null. busyCursors,
 * readyCursors, showStatus, showError and unloadImage restate methods inherited from CanLoadImage,
 * so one implementation serves both interfaces. loadImage2 reports cancellation by throwing
 * CancelledException.
 */
public interface ImageViewer extends CanLoadImage {

    /**
     * Returns the JFrame in which this viewer is displayed.
     */
    public JFrame getFrame();

    /**
     * Get the DisplayableImage managed by this image viewer.
     */
    public DisplayableImage getDisplayableImage();

    /**
     * Get the underlying ReadableImage in this ImageViewer.
     */
    public ReadableImage getImage();

    /**
     * Get the slice number of the current slice. Slice numbers start at 0.
     */
    public Integer getSliceNumber();

    /**
     * Sets the cursors for all windows to the "busy" cursor.
     */
    @Override
    public void busyCursors();

    /**
     * Sets the cursors for all windows to the default cursor.
     */
    @Override
    public void readyCursors();

    /**
     * Returns the Marker to use for morphological image processing operations.
     *
     * @throws ROIException if there is a problem creating the Marker.
     */
    public Marker getMarker() throws ROIException;

    /**
     * Sets the visibility of the Markers, if any, being displayed by this viewer.
     *
     * @param visible true if Markers are to be displayed; false otherwise.
     */
    public void setMarkersVisible(boolean visible);

    /**
     * Refreshes the display.
     */
    public void refreshDisplay();

    /**
     * Updates the display of this ImageViewer.
     */
    public void updateDisplay();

    /**
     * Shows a message to the user.
     *
     * @param message the message to show.
     */
    @Override
    public void showStatus(String message);

    /**
     * Shows an error message to the user.
     *
     * @param message the error message to show.
     */
    @Override
    public void showError(String message);

    /**
     * Sets the displayed image.
     *
     * @param di the image to set.
     */
    public void setImage(ReadableImage di);

    /**
     * Unloads the displayed image.
     *
     * @return true if the image is unloaded.
     */
    @Override
    public boolean unloadImage();

    /**
     * Loads a ReadableImage into this ImageViewer.
     *
     * @param image        the image to load.
     * @param loaderWorker the image loader worker.
     * @throws CancelledException if the loading process was cancelled.
     */
    public void loadImage2(ReadableImage image, ImageLoaderWorker loaderWorker) throws CancelledException;

    /**
     * Returns true if an image has already been loaded into this ImageViewer.
     */
    public boolean isImageLoaded2();

    /**
     * Returns the title of this ImageViewer.
     */
    public String getTitle();

    /**
     * Indicates whether or not this viewer is recording a movie.
     *
     * @return true if it is recording a movie, false otherwise.
     */
    public boolean isRecording();

    /**
     * Sets the window and level of this ImageViewer.
     *
     * @param level new level.
     * @param width new window width.
     */
    public void setWindowLevel(double level, double width);

    /**
     * Sets the range of intensities covered by the contrast controls of this ImageViewer.
     *
     * @param min the lowest intensity.
     * @param max the highest intensity.
     */
    public default void setIntensityRange(double min, double max) {
        // the viewers' setWindowLevel takes the limits of the contrast range, lowest first
        this.setWindowLevel(min, max);
    }

    /**
     * Sets the slice-scrolling of this ImageViewer to enabled or disabled.
     *
     * @param sliceEnabled true if slice scrolling is to be enabled, false if disabled.
     */
    public void setSliceEnabled(boolean sliceEnabled);

    /**
     * Set the overlay for this ImageViewer.
     *
     * @param overlay the overlay to set.
     */
    public void setOverlayImage(ReadableImage overlay);
}

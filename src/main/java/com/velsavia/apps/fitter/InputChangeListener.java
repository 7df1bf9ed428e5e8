package com.velsavia.apps.fitter;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;

import java.io.IOException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens to changes on input image selection panels, and fits any selected ROIs accordingly.
 */
final class InputChangeListener implements ChangeListener {
    /**
     * The frame that this class works on.
     */
    final ImageFitterFrame frame;

    /**
     * Constructor.
     *
     * @param frame the frame to provide a ChangeListener for.
     */
    InputChangeListener(final ImageFitterFrame frame) {
        this.frame = frame;
    } // constructor(ImageFitterFrame)

    /**
     * Invoked when the target of the listener has changed its state.
     *
     * @param e a ChangeEvent object.
     */
    @Override
    public void stateChanged(final ChangeEvent e) {
        // change of input image configuration has occurred
        if (this.frame.openImages != null) {
            // Images opened for an earlier roaming fit no longer match the inputs, so each one is
            // closed. Null entries are skipped, and close failures are ignored because the array
            // is discarded anyway.
            for (ReadableImage openImage : this.frame.openImages) {
                try {
                    if (openImage != null)
                        openImage.close();
                } catch (InvalidImageException | IOException ie) {
                    // do nothing - we don't care
                }
            }
            // Cleared so that the closed images are not used again.
            this.frame.openImages = null;
        }

        // fit the selected ROIs in the image viewer
        this.frame.fitSelectedROIs(true);
    } // stateChanged()

} // class InputChangeListener

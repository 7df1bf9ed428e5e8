package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements actions for the pick pixel value menu.
 */
class PickPixelActionListener implements ActionListener
{
    private final MainDisplayFrame frame;

    /**
     * Constructor.
     *
     * @param frame the enclosing Frame.
     */
    PickPixelActionListener(MainDisplayFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Perform the Pick Pixel Action.
     * @param e the ActionEvent
     */
    public void actionPerformed(ActionEvent e) {

        // Picking needs a loaded image, so without one the user gets an error and pickIntensity is
        // never called.
        if (this.frame.getViewableImage() == null) {
            this.frame.showError("no image is loaded");
            return;
        }
        // Reached only when an image is loaded.
        this.frame.pickIntensity();
    }
}

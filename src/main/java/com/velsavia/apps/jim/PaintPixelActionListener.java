package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener which starts pixel painting in a MainDisplayFrame.
 */
class PaintPixelActionListener implements ActionListener
{
    private final MainDisplayFrame frame;

    /**
     * Constructor.
     *
     * @param fv The MainDisplayFrame which this is a listener of.
     */
    PaintPixelActionListener(final MainDisplayFrame fv)
    {
        this.frame = fv;
    }

    /**
     * This method is run when the Paint Pixel action is performed.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // With no image loaded, painting would have no target, so an error is shown instead.
        if (this.frame.getViewableImage() == null)
        {
            this.frame.showError("no image is loaded");
            return;
        }

        this.frame.startPaint();
    }
}

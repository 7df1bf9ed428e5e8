package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the magnification link button, which sets all slices to the
 * magnification and scroll of the current slice.
 */
final class ControlPanel$MagLinkActionListener implements ActionListener
{
    /**
     * Holds the MainDisplayFrame directly, so unlike the numbered listeners it needs no cast.
     */
    private final MainDisplayFrame frame;

    ControlPanel$MagLinkActionListener(final MainDisplayFrame frame)
    {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Applies the current slice's magnification and scroll to all slices.
        this.frame.linkZoomAndScroll();
    } // actionPerformed
}

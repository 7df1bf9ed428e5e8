package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens for a change of orientation of the colour bar: the panel takes its new shape, and the
 * dialog its new size.
 */
final class ColourBarOrientationActionListener implements ActionListener
{
    /**
     * The dialog whose colour bar is turned.
     */
    private final ColourBarDialog dialog;

    ColourBarOrientationActionListener(final ColourBarDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The panel reads the orientation from the dialog when it sizes and paints itself.
        this.dialog.colourBarPanel.revalidate();
        this.dialog.pack();
        this.dialog.colourBarPanel.repaint();
    }
} // class ColourBarOrientationActionListener

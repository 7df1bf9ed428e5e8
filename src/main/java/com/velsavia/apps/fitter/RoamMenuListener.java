package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the "Roam ..." menu item of the {@link ImageFitterFrame}: shows the roaming fit
 * window.
 */
class RoamMenuListener implements ActionListener
{
    /** The frame that shows the roaming fit window. */
    final ImageFitterFrame frame;

    /**
     * Constructor.
     * @param frame the frame that shows the roaming fit window.
     */
    RoamMenuListener(final ImageFitterFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.frame.showRoamWindow();
    }

} // class RoamMenuListener

package com.velsavia.cinerecorder;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class to handle movie frame rate selection.
 */
class FrameRateListener implements ChangeListener {

    final VideoRecorderDialog dialog;

    /**
     * Constructor.
     */
    FrameRateListener(final VideoRecorderDialog dialog) {
        this.dialog = dialog;
    } // constructor()

    @Override
    public void stateChanged(final ChangeEvent e) {
        // Fires on every slider change, including while dragging. It only reports the rate. The
        // preference is saved when recording starts.
        this.dialog.showStatus("record at " + Integer.toString(this.dialog.getFps()) + " f.p.s");
    } // stateChanged()

} // class FrameRateListener

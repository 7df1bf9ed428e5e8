package com.velsavia.util;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener for changes to the input images.
 */
final class MultiContrastAnalysisFrame$ImageChangedListener implements ChangeListener {
    final MultiContrastAnalysisFrame frame;

    MultiContrastAnalysisFrame$ImageChangedListener(MultiContrastAnalysisFrame frame) {
        this.frame = frame;
    }

    @Override
    public void stateChanged(ChangeEvent ce) {
        // Refreshes the graph quietly, with no beep or error dialog, before notifying the frame's
        // listeners.
        frame.updateRoamingResponse(true);

        // fire change events to listeners
        for (ChangeListener cl : frame.changeListeners) {
            // The same event object is forwarded, so listeners see the panel as its source.
            cl.stateChanged(ce);
        }

    } // stateChanged()

} // class ImageChangedListener

package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * This class sets the dialog up for retrieving data, displaying results and/or saving to a file.
 * It is called each time the intent of the GUI changes, for example, when the user asks for the results to be saved, or to be displayed interactively.
 */
final class ButtonStateListener implements ActionListener {
    /**
     * This is attached to the save-to-disk and load-result buttons.
     */
    final ImageConverterFrame frame;

    /**
     * Constructor.
     *
     * @param frame the frame to which we are attached.
     */
    ButtonStateListener(ImageConverterFrame frame) {
        this.frame = frame;
    } // constructor

    @Override
    public void actionPerformed(ActionEvent e) {
        // This recomputes the retrieve button's label, tooltip and enabled state for the newly
        // chosen mode.
        this.frame.showDialog();
    }

} // Class ButtonStateListener

package com.velsavia.apps.cord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the straightened image checkbox action events.
 */
class StraightenedToggleListener implements ActionListener
{
    final CordFinderFrame frame;

    StraightenedToggleListener(CordFinderFrame frame)
    {
        this.frame = frame;
    } // constructor


    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Re-evaluates the full field-of-view checkbox each time the straightened checkbox is
        // clicked.
        frame.updateFullFoVEnabled();

    } // actionPerformed()

} // StraightenedToggleListener class

package com.velsavia.apps.cord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the "Calculate" button action events.
 */
class CalculateListener implements ActionListener
{
    final CordFinderFrame frame;

    CalculateListener(CordFinderFrame frame)
    {
        this.frame = frame;
    } // constructor


    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Runs calculateCord on the Swing event thread, where its file dialog opens.
        frame.calculateCord();

    } // actionPerformed()

} // CalculateListener class

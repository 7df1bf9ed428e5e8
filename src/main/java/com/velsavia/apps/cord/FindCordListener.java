package com.velsavia.apps.cord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Handles the Find button.
 */
class FindCordListener implements ActionListener
{
    final CordFinderFrame frame;

    /**
     * Constructor.
     */
    FindCordListener(CordFinderFrame frame)
    {
        this.frame = frame;
    } // constructor


    /**
     * Executes an actionPerformed command.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // This runs on the Swing event thread, so the dialogs and error messages in findCord show
        // there.
        this.frame.findCord();

    } // actionPerformed() method

} // FindCordListener class

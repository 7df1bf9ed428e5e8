package com.velsavia.platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Write Log operation.
 */
class WriteLogListener
    implements ActionListener
{
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Runs on the event thread, where saveLog shows its modal chooser.
        ErrorConsole.saveLog();
    }
}

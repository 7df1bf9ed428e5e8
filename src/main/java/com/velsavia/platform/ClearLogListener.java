package com.velsavia.platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the Clear Log button.
 */
class ClearLogListener
    implements ActionListener
{
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // A null argument clears the text, and the cast selects setText(String). logArea is
        // non-null because this listener exists only with the console.
        ErrorConsole.logArea.setText((String)null);
    }
}

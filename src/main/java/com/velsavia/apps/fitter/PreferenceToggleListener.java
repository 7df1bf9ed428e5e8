package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the check box of an ImageIndependentVariablePanel.
 * When the check box is checked or unchecked, stores this as a user preference
 * and updates the owner frame.
 */
class PreferenceToggleListener implements ActionListener
{
    /**
     * Constructor.
     * @param panel the owner panel.
     */
    PreferenceToggleListener(final ImageIndependentVariablePanel panel)
    {
        this.panel = panel;
    }

    /**
     * Each toggle of the check box stores the new state at once, so the last choice is the one
     * restored next time.
     */
    public void actionPerformed(final ActionEvent e)
    {
        this.panel.savePreference();
    }

    final ImageIndependentVariablePanel panel;
}

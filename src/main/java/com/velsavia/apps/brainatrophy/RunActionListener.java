package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RunActionListener implements ActionListener
{
    final LesionSettingsPanel owner;

    /**
     * The constructor.
     *
     * @param o the owning LesionSettingsPanel.
     */
    RunActionListener(final LesionSettingsPanel o)
    {
        this.owner = o;
    } // constructor

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // All work is delegated to the owning panel. Swing calls this on the event dispatch
        // thread.
        this.owner.run();
    } // actionPerformed
} // class RunActionListener

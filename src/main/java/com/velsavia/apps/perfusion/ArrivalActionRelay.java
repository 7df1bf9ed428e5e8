/*
 * Forwards every action event from the contrast-arrival panel's radio buttons, unchanged and in
 * list order, to each listener held in that panel's listeners list.
 */
package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ArrivalActionRelay implements ActionListener
{
    final ContrastArrivalPanel panel;

    ArrivalActionRelay(final ContrastArrivalPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        for (ActionListener l : panel.listeners)
            l.actionPerformed(e);
    } // actionPerformed()
} // ArrivalActionRelay

package com.velsavia.apps.cest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class for relaying action messages from a
 * {@link AnalysisPanel}
 * to a set of {@link java.awt.event.ActionListener}s.
 */
class ActionRelay implements ActionListener {

    final AnalysisPanel panel;

    ActionRelay(final AnalysisPanel panel) {
        this.panel = panel;
    } // constructor

    /**
     * Relay action messages to the listeners
     * registered with the panel.
     *
     * @param evt the ActionEvent object.
     */
    @Override
    public void actionPerformed(final ActionEvent evt) {
        // Holds the panel's list lock for the whole relay, so listeners run in insertion order and
        // registrations from other threads wait.
        synchronized (this.panel.listeners) {
            for (ActionListener e : this.panel.listeners)
                e.actionPerformed(evt);
        } // synchronized
    } // actionPerformed() method

 }

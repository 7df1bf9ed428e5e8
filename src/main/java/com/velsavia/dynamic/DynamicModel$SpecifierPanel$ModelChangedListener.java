/*
 * Relays each model-choice action event to every listener held in the owning specifier panel's
 * actionListeners collection, passing the same event object on unchanged.
 */
package com.velsavia.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An {@link ActionListener} which listens to model choice events.
 */
class DynamicModel$SpecifierPanel$ModelChangedListener implements ActionListener {

    final DynamicModel$SpecifierPanel specifierPanel;

    DynamicModel$SpecifierPanel$ModelChangedListener(final DynamicModel$SpecifierPanel specifierPanel) {
        this.specifierPanel = specifierPanel;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Locks the listener collection during dispatch, so code that changes it under the same
        // lock waits until every listener has been called.
        synchronized(this.specifierPanel.actionListeners) {
            for (ActionListener listener : this.specifierPanel.actionListeners) {
                listener.actionPerformed(e);
            } // for
        } // synchronized
    } // actionPerformed()

} // class DynamicModel$SpecifierPanel$ModelChangedListener

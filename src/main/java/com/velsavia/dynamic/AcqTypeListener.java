package com.velsavia.dynamic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The listener used to react to changes of the acquisition type.
 *
 */
class AcqTypeListener implements ActionListener {

    final ASL$Panel panel;

    /**
     * constructor
     */
    AcqTypeListener(final ASL$Panel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event's contents are ignored; any action re-runs the panel's acquisition-type setup.
        this.panel.setupAcqType();
    }
}

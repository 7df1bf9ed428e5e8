package com.velsavia.apps.mip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Controls ActionEvents for shutters.
 */
class ShutterActionListener implements ActionListener {

    /** Panel in which shutter options reside. */
    final ShutterPanel panel;

    /** The owner of this panel. */
    private final SelectablePanel owner;

    /**
     * Constructor.
     *
     * @param panel panel in which shutter options reside.
     * @param owner the parent controlling panel.
     */
    ShutterActionListener(final ShutterPanel panel,
                                 final SelectablePanel owner) {
        this.panel = panel;
        this.owner = owner;
    }

    /**
     * Set the selected shutter in the parent.
     *
     * @param e the ActionEvent to deal with.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Reads the group's current selection, not the event source; when None is selected, null
        // is passed on.
        this.owner.setShutter(this.panel.getShutter());
    }
}

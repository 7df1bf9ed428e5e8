package com.velsavia.dicom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An {@link ActionListener} that responds to the selection of the "use external Storage Server for C-MOVE" check box.
 *
 */
class ExternalStorageActionListener implements ActionListener {
    final QueryRetrievePanel panel;

    /**
     * Constructor.
     *
     * @param panel The QueryRetrievePanel that has generated this action.
     */
    ExternalStorageActionListener(final QueryRetrievePanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Same effect as the C-MOVE listener: all enabled states are recomputed from both check
        // boxes, not just the external node panel.
        this.panel.updateEnabled();
    }
}

package com.velsavia.dicom;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An {@link ActionListener} that responds to the selection of a QueryRetrievePanel check box.
 *
 */
class QueryRetrieveActionListener implements ActionListener {
    /**
     * Fixed at construction; every action re-derives the panel's enabled states from both check
     * boxes.
     */
    final QueryRetrievePanel panel;

    /**
     * Constructor.
     *
     * @param panel The QueryRetrievePanel that has generated this action.
     */
    QueryRetrieveActionListener(final QueryRetrievePanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.panel.updateEnabled();
    }
}

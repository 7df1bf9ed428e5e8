package com.velsavia.apps.convert;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * A class to listen for selections in the tree of DICOM studies.
 */
final class TreeSelectionHandler implements TreeSelectionListener {
    /**
     * This is registered on each new tree once its build reports results.
     */
    final ImageConverterFrame frame;

    /**
     * Constructor.
     *
     * @param frame the frame we are part of.
     */
    TreeSelectionHandler(ImageConverterFrame frame) {
        this.frame = frame;
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // Any change of selection re-evaluates whether the retrieve button may be used.
        this.frame.showDialog();
    }

} // class TreeSelectionHandler

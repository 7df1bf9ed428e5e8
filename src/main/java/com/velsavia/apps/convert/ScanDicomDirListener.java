package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class to listen for scan DICOMDIR activity.
 */
class ScanDicomDirListener implements ActionListener {
    final ImageConverterFrame frame;

    /**
     * Constructor.
     *
     * @param frame the frame that we are part of.
     */
    ScanDicomDirListener(ImageConverterFrame frame) {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This opens the DICOMDIR chooser and starts a tree build unless one is already running.
        this.frame.chooseLogFile();
    } // actionPerformed()

} // class ScanDicomDirListener

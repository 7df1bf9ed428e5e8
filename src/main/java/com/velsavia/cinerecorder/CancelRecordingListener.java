/*
 * Forwards a Cancel click to the owning dialog's cancelRecording, which cancels and drops any
 * recorder, then resets the buttons and re-enables the controls.
 */
package com.velsavia.cinerecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CancelRecordingListener implements ActionListener {

    final VideoRecorderDialog dialog;

    CancelRecordingListener(final VideoRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        this.dialog.cancelRecording();
    } // actionPerformed()

} // class CancelRecordingListener

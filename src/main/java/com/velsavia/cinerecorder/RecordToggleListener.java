/*
 * Turns the record toggle's selected state into a start, resume or pause of the dialog's
 * recording.
 */
package com.velsavia.cinerecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RecordToggleListener implements ActionListener {

    final VideoRecorderDialog dialog;

    RecordToggleListener(final VideoRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        // Deselecting the button calls the dialog's resumeRecording, which is what pauses the
        // recorder.
        if (this.dialog.recordButton.isSelected()) { // selected: start or resume recording

            // A null recorder means nothing has started yet; otherwise the dialog's pauseRecording
            // resumes the existing recorder.
            if (this.dialog.recorder == null) // then start
                this.dialog.startRecording();
            else
                this.dialog.pauseRecording();
        } else
            this.dialog.resumeRecording();
    } // actionPerformed()

} // class RecordToggleListener

/*
 * Forwards a Save click to the owning dialog's saveMovie, which stops and drops the recorder and
 * re-enables the format and frame-rate controls.
 */
package com.velsavia.cinerecorder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SaveMovieListener implements ActionListener {

    final VideoRecorderDialog dialog;

    SaveMovieListener(final VideoRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        this.dialog.saveMovie();
    } // actionPerformed()

} // class SaveMovieListener

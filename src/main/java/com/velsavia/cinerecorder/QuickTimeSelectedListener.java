package com.velsavia.cinerecorder;

import com.velsavia.io.UnsetFileException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

class QuickTimeSelectedListener implements ActionListener {

    final VideoRecorderDialog dialog;

    QuickTimeSelectedListener(final VideoRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        this.dialog.quickTimeSelector.setVisible(true);
        this.dialog.aviSelector.setVisible(false);

        // cut off the extension and replace it with mov
        try {
            // Carries the AVI file name over to the QuickTime panel. If the AVI name is unset or
            // unreadable, the QuickTime panel is left unchanged.
            String fileName = this.dialog.aviSelector.getFile().toString().trim();
            // Only the three letters are swapped and the dot stays: "clip.AVI" becomes "clip.mov".
            // Without that ending, a dot is added: "clip" becomes "clip.mov".
            if (fileName.toLowerCase().endsWith("avi")) {
                int length = "avi".length();
                fileName = fileName.substring(0, fileName.length() - length);
            } else {
                fileName = fileName + ".";
            }
            this.dialog.quickTimeSelector.setFile(new File(fileName + "mov"));
        } catch (UnsetFileException | IOException e) {
            // do nothing
        }
    } // actionPerformed()

} // class QuickTimeSelectedListener

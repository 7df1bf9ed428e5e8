package com.velsavia.cinerecorder;

import com.velsavia.io.UnsetFileException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

class AviSelectedListener implements ActionListener {

    final VideoRecorderDialog dialog;

    AviSelectedListener(final VideoRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        this.dialog.aviSelector.setVisible(true);
        this.dialog.quickTimeSelector.setVisible(false);

        // cut off the extension and replace it with avi
        try {
            // Carries the QuickTime file name over to the AVI panel. If the QuickTime name is
            // unset or unreadable, the AVI panel is left unchanged.
            String fileName = this.dialog.quickTimeSelector.getFile().toString().trim();
            // Only the three letters are swapped and the dot stays: "clip.MOV" becomes "clip.avi".
            // Without that ending, ".avi" is appended: "clip" becomes "clip.avi".
            if (fileName.toLowerCase().endsWith(".mov")) {
                int length = "mov".length();
                fileName = fileName.substring(0, fileName.length() - length);
            } else {
                fileName = fileName + ".";
            }
            this.dialog.aviSelector.setFile(new File(fileName + "avi"));
        } catch (UnsetFileException | IOException e) {
            // do nothing
        }
    }

} // class AviSelectedListener

/*
 * Passes each action straight to the displayer's editView method without examining the event.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ROIToolkitDialog$EditViewActionListener implements ActionListener {

    ROIToolkitDialog$EditViewActionListener(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        this.dialog.displayer.editView();
    }

    final ROIToolkitDialog dialog;

}

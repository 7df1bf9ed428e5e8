/*
 * Keeps the dialog's option control enabled exactly when the option toggle is selected, and checks
 * this again on each toggle action.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIToolkitDialog$5 implements ActionListener {

    ROIToolkitDialog$5(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        this.dialog.optionControl.setEnabled(this.dialog.optionToggle.isSelected());
    }

    final ROIToolkitDialog dialog;

}

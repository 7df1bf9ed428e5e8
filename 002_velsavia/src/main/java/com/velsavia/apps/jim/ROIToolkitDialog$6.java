/*
 * Opens a pixel value selection dialog owned by the ROI toolkit dialog. It passes the image's
 * presentation pixel data type and the dialog's shared pixelValueSelection object.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ROIToolkitDialog$6 implements ActionListener {

    ROIToolkitDialog$6(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        PixelValueSelectionDialog selectionDialog = new PixelValueSelectionDialog(this.dialog, this.dialog.displayer.getImage().getPresentationPixelDataType(), this.dialog.pixelValueSelection);
        selectionDialog.setVisible(true);
    }

    final ROIToolkitDialog dialog;

}

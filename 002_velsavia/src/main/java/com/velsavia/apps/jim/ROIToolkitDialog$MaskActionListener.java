/*
 * Handles the mask panel's buttons by action command: "Mask" applies the dialog's current mask
 * action, value and combine mode through the displayer, and "Undo" reverts through undoMask.
 */
package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROIException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;

final class ROIToolkitDialog$MaskActionListener implements ActionListener {

    ROIToolkitDialog$MaskActionListener(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        // The event source must be a JButton; any command other than the two handled here is
        // ignored.
        String actionCommand = ((JButton)event.getSource()).getActionCommand();
        if(actionCommand.equals("Mask")) {
            try {
                this.dialog.displayer.applyMask(this.dialog.getMaskAction(), this.dialog.getMaskValue(), this.dialog.getCombineMode());
            } catch (ROIException e) {
                this.dialog.displayer.showError(e.getMessage());
            } catch (NumberFormatException e) {
                this.dialog.showStatus("invalid mask value");
                JOptionPane.showMessageDialog(this.dialog.maskValueField, "Invalid mask value: " + e.getMessage(), "Invalid mask value", 0);
            }
        } else if(actionCommand.equals("Undo")) {
            this.dialog.displayer.undoMask();
        }

    }

    final ROIToolkitDialog dialog;

}

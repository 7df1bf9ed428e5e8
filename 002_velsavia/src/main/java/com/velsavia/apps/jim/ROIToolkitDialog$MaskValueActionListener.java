/*
 * Checks that the mask value field holds a number when its action fires. The parsed value is
 * discarded and only a failure is reported.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

final class ROIToolkitDialog$MaskValueActionListener implements ActionListener {

    ROIToolkitDialog$MaskValueActionListener(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void actionPerformed(ActionEvent event) {
        JTextField source = (JTextField)event.getSource();

        try {
            // Surrounding spaces are trimmed, so " 3.5 " passes, while "3.5x" fails and gives a
            // dialog titled "Invalid mask value: 3.5x".
            Double.parseDouble(source.getText().trim());
        } catch (NumberFormatException e) {
            this.dialog.showStatus("invalid mask value");
            JOptionPane.showMessageDialog(source, "Enter a valid number.", "Invalid mask value: " + source.getText().trim(), 0);
        }

    }

    final ROIToolkitDialog dialog;

}

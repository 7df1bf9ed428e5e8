/*
 * Keeps the blood T1 and calibration inputs of a PerfusionSpecifierPanel in step with its blood T1
 * radio button: selecting it enables the T1 label and spinner and disables the calibration label
 * and field.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener for when the blood T1 button is activated.
 */
class BloodT1ActionListener implements ActionListener
{
    final PerfusionSpecifierPanel panel;

    BloodT1ActionListener(PerfusionSpecifierPanel owner)
    {
        this.panel = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Both radios share one ButtonGroup, so the state of bloodT1Radio alone settles both
        // pairs.
        this.panel.bloodT1Label.setEnabled(this.panel.bloodT1Radio.isSelected());
        this.panel.bloodT1Spinner.setEnabled(this.panel.bloodT1Radio.isSelected());
        this.panel.calibrationLabel.setEnabled(!this.panel.bloodT1Radio.isSelected());
        this.panel.calibrationField.setEnabled(!this.panel.bloodT1Radio.isSelected());
    }
}

/*
 * Runs when the calibration radio button of a PerfusionSpecifierPanel is activated. It enables the
 * calibration label and field and disables the blood T1 label and spinner.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener for when the calibration button is activated.
 */
class CalibrationActionListener implements ActionListener
{
    final PerfusionSpecifierPanel panel;

    CalibrationActionListener(PerfusionSpecifierPanel owner)
    {
        this.panel = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The test is on bloodT1Radio, not calibrationRadio. Both share a ButtonGroup, so choosing
        // calibration leaves bloodT1Radio unselected.
        this.panel.bloodT1Label.setEnabled(this.panel.bloodT1Radio.isSelected());
        this.panel.bloodT1Spinner.setEnabled(this.panel.bloodT1Radio.isSelected());
        this.panel.calibrationLabel.setEnabled(!this.panel.bloodT1Radio.isSelected());
        this.panel.calibrationField.setEnabled(!this.panel.bloodT1Radio.isSelected());
    }
}

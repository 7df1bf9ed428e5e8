package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener for the flip angle calibration check box of the FlashT1Panel: the
 * calibration image selector is shown only while the box is ticked.
 */
class FlipAngleCalibrationListener implements ActionListener
{
    final FlashT1Panel panel;

    FlipAngleCalibrationListener(final FlashT1Panel panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        this.panel.flipAngleImagePanel.setVisible(this.panel.flipAngleCheckBox.isSelected());
        this.panel.revalidate();
    }

} // class FlipAngleCalibrationListener

/*
 * Enables the first-pass minimum frame label and spinner of a PerfusionSpecifierPanel only while
 * the Fermi model radio is selected, and disables them otherwise.
 */
package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener to enable/disable the aifMinFrameSpinner and label depending on whether fermiRadio is selected.
 */
class ModelActionListener implements ActionListener
{
    final PerfusionSpecifierPanel panel;

    ModelActionListener(PerfusionSpecifierPanel owner)
    {
        this.panel = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // A listener is attached to each model radio, so a click on either re-checks fermiRadio.
        // The spinner value is read only when Fermi is chosen.
        if (this.panel.fermiRadio.isSelected())
        {
            this.panel.aifMinFrameLabel.setEnabled(true);
            this.panel.aifMinFrameSpinner.setEnabled(true);
        }
        else
        {
            this.panel.aifMinFrameLabel.setEnabled(false);
            this.panel.aifMinFrameSpinner.setEnabled(false);
        }
    }
}

package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Responds to changes in the auto check box.
 *
 */
class AutoCheckListener
        implements ActionListener
{
    final MosaicPanel panel;

    /**
     * Constructor.
     *
     * @param panel the owner panel.
     */
    AutoCheckListener(MosaicPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Enabling is updated first, so the controls already match the new mode when the status is
        // shown.
        this.panel.updateEnabled();
        if (this.panel.autoCheckBox.isSelected())
            this.panel.frame.showStatus("mosaic setup will be determined automatically");
        else
            this.panel.frame.showStatus("define the mosaic setup manually");
    }
}

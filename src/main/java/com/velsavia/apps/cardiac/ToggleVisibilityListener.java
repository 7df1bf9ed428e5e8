package com.velsavia.apps.cardiac;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Shows the saturation correction settings only while the saturation check box is selected.
 */
class ToggleVisibilityListener implements ActionListener
{
    final PerfusionSpecifierPanel panel;

    ToggleVisibilityListener(PerfusionSpecifierPanel owner)
    {
        this.panel = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        this.panel.saturationPanel.setVisible(this.panel.saturationCheckBox.isSelected());
        this.panel.revalidate();
    }
}

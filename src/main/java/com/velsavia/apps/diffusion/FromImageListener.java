package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * Listens to the "Get from input image" check box of a {@link GradientSpecPanel}: while the
 * gradients come from the image, the gradient file cannot be selected. The choice is kept in the
 * preferences from which the panel restores it.
 */
class FromImageListener implements ActionListener
{
    final GradientSpecPanel panel;

    FromImageListener(final GradientSpecPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final boolean fromImage = this.panel.fromImageCheckBox.isSelected();
        this.panel.setEnabled(!fromImage);
        this.panel.fromImageCheckBox.setEnabled(true);
        Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti").putBoolean(GradientSpecPanel.GRAD_FROM_IMAGE_PREF, fromImage);
    }

} // class FromImageListener

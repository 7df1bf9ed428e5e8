package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

/**
 * Listens to the patient coordinates check box of a {@link GradientSpecPanel}, and keeps the choice
 * in the preferences from which the panel restores it.
 */
class PatCoordsListener implements ActionListener
{
    final GradientSpecPanel panel;

    PatCoordsListener(final GradientSpecPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        Preferences.userRoot().node("/com/velsavia/apps/diffusion/dti").putBoolean(GradientSpecPanel.GRADS_IN_PAT_COORDS_PREF,
                                                                                 this.panel.patCoordsCheckBox.isSelected());
    }

} // class PatCoordsListener

package com.velsavia.apps.diffusion;

import com.velsavia.util.FrameUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Launches the Gradient Specifications Editor of a {@link GradientSpecPanel}; the editor is created
 * the first time, and shown again afterwards.
 */
class EditorLaunchListener implements ActionListener
{
    final GradientSpecPanel panel;

    EditorLaunchListener(final GradientSpecPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        if (this.panel.specEditor == null)
            this.panel.specEditor = new OptionsDialog(this.panel);
        FrameUtils.makeFullyVisible(this.panel.specEditor);
        this.panel.specEditor.setVisible(true);
    }

} // class EditorLaunchListener

/*
 * Forwards each action event from the R2T2FitPanel's estimate checkbox to that panel's
 * updateLabels, so its labels and units follow the R2 or T2 choice.
 */
package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener for the R2T2FitPanel.
 */
class R2FitPanelListener implements ActionListener
{
    final R2T2FitPanel panel;

    R2FitPanelListener(final R2T2FitPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        this.panel.updateLabels();
    }
} // class R2FitPanelListener

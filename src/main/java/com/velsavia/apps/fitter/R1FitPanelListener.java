package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener for the R1/T1 choice of the R1T1FitPanel.
 */
class R1FitPanelListener implements ActionListener
{
    final R1T1FitPanel panel;

    R1FitPanelListener(final R1T1FitPanel panel)
    {
        this.panel = panel;
    }

    /**
     * This only relabels for the new R1/T1 choice. The max field text is left as it was.
     */
    @Override
    public void actionPerformed(final ActionEvent event)
    {
        this.panel.updateLabels();
    }

} // class R1FitPanelListener

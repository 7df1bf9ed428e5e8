package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that asks the ImageFitterFrame to fit the selected ROIs.
 */
class ToggleOnActionListener implements ActionListener
{
    /**
     * Constructor.
     * @param owner the owner panel.
     * @param panel the ImageFitterFrame owner.
     */
    ToggleOnActionListener(final FitFunctionPanel owner, final ImageFitterFrame panel)
    {
        // Keeps the owner panel as well as the frame; only the frame is used when an action
        // arrives.
        this.owner = owner;
        this.panel = panel;
    }

    /**
     * Any action from the source triggers a fit of the selected ROIs with true, whatever the event
     * carries.
     */
    public void actionPerformed(final ActionEvent e)
    {
        panel.fitSelectedROIs(true);
    }

    final ImageFitterFrame panel;
    final FitFunctionPanel owner;

}

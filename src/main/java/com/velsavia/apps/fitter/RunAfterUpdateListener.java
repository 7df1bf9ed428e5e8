package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that passes the owner panel's variable name to the ImageFitterFrame, then fits.
 */
class RunAfterUpdateListener implements ActionListener
{
    /**
     * Constructor.
     * @param owner the owner panel.
     * @param panel the ImageFitterFrame owner.
     */
    RunAfterUpdateListener(final FitFunctionPanel owner, final ImageFitterFrame panel)
    {
        this.owner = owner;
        this.panel = panel;
    }

    /**
     * The variable name must be passed before fitting, so the fit and its output use the name
     * currently in the panel.
     */
    public void actionPerformed(ActionEvent e)
    {
        panel.setInputImageName(owner.getParameterName());
        panel.fitSelectedROIs(true);
    }

    final ImageFitterFrame panel;
    final FitFunctionPanel owner;

}

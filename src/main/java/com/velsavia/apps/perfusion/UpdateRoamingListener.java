package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The listener for the roaming graph update button.
 */
class UpdateRoamingListener implements ActionListener
{
    final private PerfusionAnalysisFrame owner;

    UpdateRoamingListener(PerfusionAnalysisFrame o)
    {
        this.owner = o;
    }

    /**
     * Called from the roaming graph update button; the event itself is not used.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.owner.updateRoamingResponse(false);
    }

} // UpdateRoamingListener class

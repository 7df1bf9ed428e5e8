package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that refreshes the roaming graph when the model is updated.
 */
class ModelUpdateListener implements ActionListener
{
    final private PerfusionAnalysisFrame owner;

    /**
     * Constructor - remembers the parent object.
     */
    ModelUpdateListener(final PerfusionAnalysisFrame o)
    {
        this.owner = o;
    }

    /**
     * Action performed method.
     * Refreshes the roaming graph.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Redraws the roaming graph regardless of the event, the same action as
        // ModelRefreshListener.
        this.owner.updateRoamingGraph();
    }

} // class ModelUpdateListener

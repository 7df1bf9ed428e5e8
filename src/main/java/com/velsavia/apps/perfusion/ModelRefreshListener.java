package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that refreshes the roaming graph.
 */
class ModelRefreshListener implements ActionListener
{
    final private PerfusionAnalysisFrame owner;

    /**
     * Constructor - remembers the parent object.
     */
    ModelRefreshListener(final PerfusionAnalysisFrame o)
    {
        this.owner = o;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // Only redraws the roaming graph; it does not call updateRoamingResponse.
        this.owner.updateRoamingGraph();
    }

} // class ModelRefreshListener

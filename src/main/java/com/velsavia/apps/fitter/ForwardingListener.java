package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener that passes ActionEvents on to the listeners registered with a FunctionPanel.
 */
class ForwardingListener implements ActionListener
{

    final FunctionPanel panel;
    
    ForwardingListener(FunctionPanel panel)
    {
        this.panel = panel;
        
    } // constructor
    
    /**
     * Passes the event on to each of the panel's listeners.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The panel's listener list stays locked for the whole dispatch. Code that synchronizes on
        // that list waits until every listener has run.
        synchronized(this.panel.listeners)
        {
            for(ActionListener listener : this.panel.listeners)
            {   // pass the event onto the listeners
                listener.actionPerformed(e);
            }
        }
    } // actionPerformed() method
    
} // ForwardingListener class

package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Change listener for the tabs of the {@link FunctionSelectorPanel}: when another function is
 * selected, the listeners registered with the newly selected {@link FunctionPanel} are told.
 */
class TabChangeListener implements ChangeListener
{
    /** The function selector panel of which the tabs are being listened to. */
    final FunctionSelectorPanel selector;

    TabChangeListener(final FunctionSelectorPanel selector)
    {
        this.selector = selector;
    }

    @Override
    public void stateChanged(final ChangeEvent e)
    {
        final FunctionPanel panel = this.selector.getSelectedPanel();
        if (panel != null)
            new ForwardingListener(panel).actionPerformed(
                new ActionEvent(this.selector, ActionEvent.ACTION_PERFORMED, panel.getFunctionName()));
    }

} // class TabChangeListener

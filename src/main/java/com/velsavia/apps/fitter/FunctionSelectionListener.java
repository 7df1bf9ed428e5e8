package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener for the function selector of the {@link ImageFitterFrame}: when the function or its
 * settings change, the name and units of the independent variable are passed to the input image
 * panels.
 */
class FunctionSelectionListener implements ActionListener
{
    /** The frame whose input panels are updated. */
    final ImageFitterFrame frame;

    /**
     * Constructor.
     * @param frame the frame whose input panels are updated.
     */
    FunctionSelectionListener(final ImageFitterFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final FunctionPanel panel = this.frame.functionSelector.getSelectedPanel();
        if (panel != null)
        {
            this.frame.setInputImageName(panel.getParameterName());
            this.frame.setInputDescription(panel.getUnits());
        }
    }

} // class FunctionSelectionListener

/*
 * Reports each click on a slice toggle to the owning frame's status line, and swaps the tooltip so
 * that it describes what the next click will do.
 */
package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

/**
 * Responds to click actions for a SliceToggle.
 *
 */
class SliceToggleListener
        implements ActionListener
{
    final SliceToggle toggle;

    SliceToggleListener(SliceToggle toggle)
    {
        this.toggle = toggle;
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The source is the toggle this listener was attached to, and by now it shows its new
        // state.
        JToggleButton button = (JToggleButton)e.getSource();
        if (button.isSelected())
        {
            // The index is 0-based but shown 1-based, so index 0 reads "slice 1 selected".
            this.toggle.panel.frame.showStatus("slice " + Integer.toString(this.toggle.index + 1) + " selected");
            this.toggle.setToolTipText("Click to de-select so that this slice will not appear in the output image(s)");
        }
        else
        {
            this.toggle.panel.frame.showStatus("slice " + Integer.toString(this.toggle.index + 1) + " de-selected");
            this.toggle.setToolTipText("Click to re-select so that this slice will appear in the output image(s)");
        }
    }
}

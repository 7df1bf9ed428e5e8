package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EnableActionListener implements ActionListener
{
    final LesionSettingsPanel owner;


    /**
     * The constructor.
     *
     * @param o the owning LesionSettingsPanel.
     */
    EnableActionListener(final LesionSettingsPanel o)
    {
        this.owner = o;
    } // constructor

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // enable/disable the threshold slider:
        owner.thresholdSlider.setEnabled(owner.enableCheckBox.isSelected());
    } // actionPerformed()
} // class EnableActionListener

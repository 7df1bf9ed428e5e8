package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for enabling/disabling the components on a IntensityRangePanel depending on whether its auto-range box is selected.
 */
class EnableToggleListener implements ActionListener
{
    final ToRGBFrame owner;
    final IntensityRangePanel panel;

    EnableToggleListener( final IntensityRangePanel panel, final ToRGBFrame owner )
    {
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    public void actionPerformed( final ActionEvent e )
    {
        // A selected auto-range box means the range is computed from the image. The manual minimum
        // and maximum components are then disabled so that they cannot be edited.
        boolean enableBox = this.panel.autoRangeBox.isSelected();

        // enable the manual range components only when the auto-range box is not selected
        this.panel.intensityLabel.setEnabled( !enableBox );
        this.panel.minField.setEnabled( !enableBox );
        this.panel.minArrowLabel.setEnabled( !enableBox );
        this.panel.maxField.setEnabled( !enableBox );
        this.panel.maxArrowLabel.setEnabled( !enableBox );

    }
}

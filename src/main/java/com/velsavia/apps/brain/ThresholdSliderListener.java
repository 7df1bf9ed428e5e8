package com.velsavia.apps.brain;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A change listener, used to monitor changes in the threshold slider value.
 */
final class ThresholdSliderListener implements ChangeListener
{
    final BrainFinderFrame panel;

    ThresholdSliderListener(final BrainFinderFrame panel)
    {
        this.panel = panel;
    }

    @Override
    public void stateChanged(final ChangeEvent e)
    {
        // The slider works in hundredths, so a slider value of 35 sets a threshold of 0.35.
        final float brainFinder2Threshold = ((float) (((JSlider) e.getSource()).getValue())) / 100f;
        this.panel.setBpfThreshold(brainFinder2Threshold);
    }
}

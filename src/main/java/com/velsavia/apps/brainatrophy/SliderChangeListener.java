/*
 * Turns each slider change into a threshold by dividing the slider's integer position by 1000,
 * then hands it to the owning lesion settings panel.
 */
package com.velsavia.apps.brainatrophy;

import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class SliderChangeListener implements ChangeListener
{
    final LesionSettingsPanel owner;

    SliderChangeListener(final LesionSettingsPanel o)
    {
        this.owner = o;
    } // constructor

    @Override
    public void stateChanged(final ChangeEvent e)
    {
        final JSlider source = (JSlider) e.getSource();
        // For example, a slider value of 250 gives 250 / 1000 = 0.25.
        final float threshold = ((float) source.getValue()) / 1000.0f;
        owner.setThreshold(threshold);
    } // stateChanged()
} // class SliderChangeListener

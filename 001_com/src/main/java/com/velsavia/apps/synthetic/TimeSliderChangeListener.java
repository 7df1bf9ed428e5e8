package com.velsavia.apps.synthetic;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Follows the movement of a <code>TimeSliderPanel</code>'s slider: shows its value in the panel's
 * text field, and adjusts the other sequence times to fit the new one.
 */
class TimeSliderChangeListener implements ChangeListener {
    /**
     * The panel whose slider is listened to.
     */
    private final TimeSliderPanel panel;

    /**
     * The label of the panel's time, e.g. TR, TE, etc.
     */
    private final String label;

    /**
     * Constructor.
     *
     * @param panel  the panel whose slider is listened to.
     * @param label  the label of the panel's time.
     * @param parent the frame that holds the panel, which synthesises when the slider is released.
     */
    TimeSliderChangeListener(TimeSliderPanel panel, String label, ImageSynthesisFrame parent) {
        this.panel = panel;
        this.label = label;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        this.panel.valueField.setText(Integer.toString(this.panel.slider.getValue()));
        this.panel.adjustTimes(this.label);
    }
}

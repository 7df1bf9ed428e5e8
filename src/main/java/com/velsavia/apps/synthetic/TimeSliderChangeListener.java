package com.velsavia.apps.synthetic;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Follows the movement of a <code>TimeSliderPanel</code>'s slider: shows its value in the panel's
 * text field, adjusts the other sequence times to fit the new one, and synthesises with them.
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
     * The frame that holds the panel, which synthesises the image.
     */
    private final ImageSynthesisFrame owner;

    /**
     * Constructor.
     *
     * @param panel  the panel whose slider is listened to.
     * @param label  the label of the panel's time.
     * @param parent the frame that holds the panel, which synthesises with each new time.
     */
    TimeSliderChangeListener(TimeSliderPanel panel, String label, ImageSynthesisFrame parent) {
        this.panel = panel;
        this.label = label;
        this.owner = parent;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        this.panel.valueField.setText(Integer.toString(this.panel.slider.getValue()));
        this.panel.adjustTimes(this.label);
        // A time set by the field or the keys is used at once; a drag is used when the slider is
        // released.
        if (!this.panel.slider.getValueIsAdjusting())
            this.owner.synthesise(true);
    }
}

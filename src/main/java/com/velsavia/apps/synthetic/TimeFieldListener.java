package com.velsavia.apps.synthetic;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listens out for changes in the <code>TimeSliderPanel</code>  text field.
 */
class TimeFieldListener implements ActionListener {
    /**
     * The panel that contains the objects we are listening to.
     */
    final TimeSliderPanel panel;

    /**
     * Constructor.
     *
     * @param panel that contains the objects we are listening to.
     */
    TimeFieldListener(TimeSliderPanel panel) {
        this.panel = panel;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            // Non-integer text is ignored and left as typed. Out-of-range numbers are clamped by
            // the slider, while the field keeps the typed text.
            int newValue = Integer.parseInt(this.panel.valueField.getText());
            this.panel.slider.setValue(newValue);
        }
        catch (NumberFormatException nfe) {
            // invalid input is ignored
        }

    }
}

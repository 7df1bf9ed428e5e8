package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.register.ImageRegistrationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Action listener for the movie check box of an OutputsPanel.
 */
class MovieToggleListener implements ActionListener {
    /**
     * Keeps the frame count label and spinner visible only while the movie check box is selected.
     */
    final ImageRegistrationFrame parent;
    final OutputsPanel outputs;

    MovieToggleListener(final OutputsPanel outputs,
                        final ImageRegistrationFrame parent) {
        this.outputs = outputs;
        this.parent = parent;
    }

    /**
     * Invoked when an action occurs.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        // action occurs when the animation checkbox is toggled.
        this.outputs.framesLabel.setVisible(this.outputs.movieCheckBox.isSelected());
        this.outputs.framesSpinner.setVisible(this.outputs.movieCheckBox.isSelected());
        // pack() resizes the frame so the layout grows or shrinks as the frame controls appear or
        // disappear.
        this.parent.pack();
    } // actionPerformed()

}

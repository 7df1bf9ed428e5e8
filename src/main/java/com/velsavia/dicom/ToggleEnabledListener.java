package com.velsavia.dicom;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * An {@link ActionListener} that responds to the selection of a "always ask" check box, of an option
 * in the image save panel.
 */
class ToggleEnabledListener implements ActionListener {
    private final JCheckBox checkBox;
    private final Component target;

    /**
     * Constructor.
     *
     * @param checkBox Check box whose selection state decides the target's "enabled" state.
     * @param target The target object whose "enabled" state will be toggled, based on the check box state.
     */
    ToggleEnabledListener(final JCheckBox checkBox, final Component target) {
        this.checkBox = checkBox;
        this.target = target;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The target is enabled exactly when the check box is cleared. This runs only on action
        // events, so code calling setSelected() must set the target's state itself.
        this.target.setEnabled(!this.checkBox.isSelected());
    }
}

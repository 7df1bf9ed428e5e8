package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

/**
 * An action listener to toggle the link state when the button is clicked.
 */
class ROILockButton$LockListener implements ActionListener {
    /**
     * This static list is shared by all buttons; each new listener adds its button here.
     */
    static List<ROILockButton> buttons = new LinkedList<>();

    ROILockButton$LockListener(ROILockButton button) {
        buttons.add(button);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        ROILockButton thisButton = (ROILockButton) ae.getSource();

        // get hold of the current state from the button selection state
        String linkTextPast;
        // The clicked button's new selection decides the locked state for all buttons.
        if (thisButton.isSelected()) {
            ROILockButton.roiLocked = true;
            // The tooltip offers the opposite action: when locked, the next click unlinks.
            linkTextPast = "unlink";
        } else {
            ROILockButton.roiLocked = false;
            linkTextPast = "link";
        }

        // save in Java preferences software
        Preferences.userRoot().node("/com/velsavia/apps/jim").putBoolean("roiLocked", ROILockButton.roiLocked);

        // set all the buttons to be the same state
        if (buttons != null
                && buttons.size() > 0) {
            for (ROILockButton button : buttons) {
                if (button != thisButton) {
                    // setSelected fires no ActionEvent, so syncing the other buttons does not
                    // re-enter this listener.
                    if (button.isSelected() != ROILockButton.roiLocked)
                        button.setSelected(ROILockButton.roiLocked);
                }
                button.setToolTipText("Click to " + linkTextPast + " ROI display in spawned display frames");
            }
        }

        // refresh the ROI display in the main frame
        Jim.mainFrame.refreshRois();
    }

}

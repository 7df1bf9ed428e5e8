/*
 * Stores a toggle button's selected state as a boolean under the given key, on each action of that
 * button. It writes to the same user preferences node used for the plus/minus slice count.
 */
package com.velsavia.apps.jim;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JToggleButton;

class ROIToolkitDialog$PreferencesActionListener implements ActionListener {

    ROIToolkitDialog$PreferencesActionListener(String preferenceKey, JToggleButton toggleButton) {
        this.preferenceKey = preferenceKey;
        this.toggleButton = toggleButton;
    }

    public void actionPerformed(ActionEvent event) {
        Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").putBoolean(this.preferenceKey, this.toggleButton.isSelected());
    }

    private final String preferenceKey;
    private final JToggleButton toggleButton;

}

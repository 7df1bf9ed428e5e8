/*
 * Saves the dialog's current plus/minus slice count to the user preferences node under
 * "plusMinusSlices" each time the watched component reports a change, so the value persists.
 */
package com.velsavia.apps.jim;

import java.util.prefs.Preferences;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ROIToolkitDialog$1 implements ChangeListener {

    ROIToolkitDialog$1(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void stateChanged(ChangeEvent event) {
        Preferences.userRoot().node("/com/velsavia/multisliceimage/roi").putInt("plusMinusSlices", this.dialog.getPlusMinusSlices());

    }

    final ROIToolkitDialog dialog;

}

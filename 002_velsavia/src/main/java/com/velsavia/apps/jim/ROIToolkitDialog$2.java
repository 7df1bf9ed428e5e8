/*
 * Forwards item selection events to the dialog's itemSelected method and ignores deselection
 * events.
 */
package com.velsavia.apps.jim;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ROIToolkitDialog$2 implements ItemListener {

    ROIToolkitDialog$2(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void itemStateChanged(ItemEvent event) {
        // 1 is ItemEvent.SELECTED, so deselecting the previous item does not cause a second call.
        if(event.getStateChange() == 1) {
            this.dialog.itemSelected();
        }

    }

    final ROIToolkitDialog dialog;

}

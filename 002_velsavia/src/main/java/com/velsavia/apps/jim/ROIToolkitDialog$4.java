/*
 * Commits the dialog's formatted field on every caret move, so its value follows the typed text as
 * soon as that text parses.
 */
package com.velsavia.apps.jim;

import java.text.ParseException;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

class ROIToolkitDialog$4 implements CaretListener {

    ROIToolkitDialog$4(ROIToolkitDialog dialog) {
        this.dialog = dialog;
    }

    public void caretUpdate(CaretEvent event) {
        try {
            this.dialog.formattedField.commitEdit();
        } catch (ParseException e) {
            // Text that does not parse yet is left uncommitted, and the field keeps its last valid
            // value.
            ;
        }

    }

    final ROIToolkitDialog dialog;

}

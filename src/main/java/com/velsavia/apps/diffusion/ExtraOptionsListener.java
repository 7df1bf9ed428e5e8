/*
 * Keeps the dialog's extra options panel, label and menu in step with the extra options checkbox
 * each time an action event arrives.
 */
package com.velsavia.apps.diffusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener for the extra options checkbox.
 */
class ExtraOptionsListener
    implements ActionListener
{

    final OptionsDialog dialog;

    ExtraOptionsListener(final OptionsDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        this.dialog.extraOptionsPanel.setVisible(this.dialog.extraOptionsCheckBox.isSelected());
        this.dialog.extraOptionsLabel.setVisible(this.dialog.extraOptionsCheckBox.isSelected());
        this.dialog.extraOptionsMenu.setEnabled(this.dialog.extraOptionsCheckBox.isSelected());
        // Repacks so the dialog grows or shrinks to fit the panel just shown or hidden.
        this.dialog.pack();
    }
}

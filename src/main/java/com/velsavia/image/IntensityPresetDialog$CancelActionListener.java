/*
 * Handles the dialog's Cancel button by clearing the dialog's preset and hiding it.
 */
package com.velsavia.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class IntensityPresetDialog$CancelActionListener implements ActionListener
{				
    /**
     * The dialog to cancel.
     */
    final IntensityPresetDialog dialog;

    IntensityPresetDialog$CancelActionListener(final IntensityPresetDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {		
        // Clearing first makes getPreset() return null once the modal wait ends, which
        // addUserPreset treats as a cancellation.
        dialog.preset = null;
        dialog.setVisible(false);
    }     
} // end CancelActionListener

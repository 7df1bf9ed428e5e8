/*
 * Handles the dialog's Add button: it builds a preset from the dialog's fields and, only if that
 * succeeds, hides the dialog so the caller's modal wait ends.
 */
package com.velsavia.image;

import com.velsavia.util.Beep;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class IntensityPresetDialog$AddActionListener implements ActionListener
{				
    /**
     * The dialog whose preset is added.
     */
    final IntensityPresetDialog dialog;

    IntensityPresetDialog$AddActionListener(final IntensityPresetDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {		    
        try
        {
            dialog.setPreset();
            dialog.setVisible(false);
        }
        catch (InvalidArgumentException ex)
        {	
    			// The dialog stays open here, and setPreset() has already reset its preset to
    			// null, so the user can correct the fields and try again.
    			Beep.boop();
        	JOptionPane.showMessageDialog(dialog.owner,
        			"Error: " + ex.getMessage() + ".",
        			"Invalid Preset!", JOptionPane.ERROR_MESSAGE);
        }
    }     
} // end AddActionListener

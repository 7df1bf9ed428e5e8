/*
 * Handles the delete action for the clinical trial chosen in the owner dialog's selector. It asks
 * the user to confirm, deletes the trial through ClinicalTrialTable on a yes, and shows an error
 * box if the database call throws an SQLException. The owner dialog is hidden afterwards whether
 * the deletion ran, was declined or failed.
 */
package com.velsavia.dicom.db;

import com.velsavia.util.Beep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * A class to perform a deletion of a clinical trial.
 */
class ClinicalTrialDeleteAction
    implements ActionListener
{
    /**
     * Supplies the trial selector and the database used for the deletion, and is the dialog hidden
     * at the end.
     */
    final ClinicalTrialsDialog owner;
    /**
     * Used only as the parent component for the confirmation and error popups.
     */
    final ClinicalTrialsDialog parent;

    ClinicalTrialDeleteAction(final ClinicalTrialsDialog owner,
                              final ClinicalTrialsDialog parent)
    {
        this.owner = owner;
        this.parent = parent;
    }

    @Override
    public void actionPerformed(final ActionEvent event)
    {
        try
        {
            final int selectedIndex = this.owner.trialSelector.getSelectedIndex();

            // getSelectedIndex gives -1 when nothing is selected, so nothing is deleted, but the
            // finally block still hides the dialog.
            if (selectedIndex >= 0)
            {
                final ClinicalTrial trial = this.owner.trialSelector.getItemAt(selectedIndex);
                if (trial != null)
                {
                    // get confirmation
                    final int answer = JOptionPane.showConfirmDialog(this.parent,
                                                                     "<html>If you continue, this Clinical Trial will be unassigned from<br>" +
                                                                     "all patients in the database who are assigned to it. Continue?",
                                                                     "Confirm deletion",
                                                                     JOptionPane.YES_NO_OPTION);
                    // Only YES deletes; choosing NO or closing the confirmation box skips the
                    // deletion.
                    if (answer == JOptionPane.YES_OPTION)
                        ClinicalTrialTable.deleteTrial(this.owner.database, Integer.valueOf(trial.key));
                }
            }
        }
        catch (SQLException e)
        {
            Beep.boop();
            JOptionPane.showMessageDialog(this.parent,
                                          "Error: " + e.getMessage() + ".",
                                          "Clinical Trial Deletion Failed!",
                                          JOptionPane.ERROR_MESSAGE);
        }
        finally // make the dialog invisible again
        {
            this.owner.setVisible(false);
        }
    }
}

/*
 * Handles a Verify button press by taking the remote node from the owning dialog and the local AE
 * title from its local entity, then starting a VerifyWorker with both. Any
 * InvalidArgumentException raised while doing this sounds a beep and shows an error dialog, so no
 * worker is started.
 */
package com.velsavia.dicom.association;

import com.velsavia.util.Beep;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * Listener for the Verify button.
 */
class VerifyAction
        implements ActionListener
{
    final NodeDialog owner;

    /**
     * Create an Action listener for the Verify action.
     *
     * @param owner the owner of this object.
     */
    VerifyAction(NodeDialog owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent ev)
    {
        try
        {
            DicomNode node = owner.getNode(); // this is the remote node
            String ourTitle;
            if (owner.localEntity instanceof LocalApplicationEntity)
            {
                ourTitle = ((LocalApplicationEntity)owner.localEntity).getAeTitle(); // local one
            }
            else
            {
                // Thrown so the catch below reports a missing local title the same way as any
                // other failure in this block.
                throw new InvalidArgumentException("couldn't get this Application Entity's title");
            }
            VerifyWorker verifyWorker = new VerifyWorker(owner.localEntity, node, ourTitle);
            verifyWorker.execute();
        }
        catch (InvalidArgumentException e)
        {
            Beep.boop();
            // The owning dialog is passed as the parent, so the error message is placed relative
            // to it.
            JOptionPane.showMessageDialog(owner,
                                          "Error: " + e.getMessage() + ".",
                                          "Verify Failed!",
                                          JOptionPane.ERROR_MESSAGE);
        }
    }
} // VerifyAction

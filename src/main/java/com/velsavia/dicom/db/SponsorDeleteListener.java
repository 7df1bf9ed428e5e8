package com.velsavia.dicom.db;

import com.velsavia.util.Beep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Responds to press of the Delete Button in the SponsorDialog class.
 */
class SponsorDeleteListener implements ActionListener
{
	/**
	 * The component over which error messages are shown.
	 */
	final SponsorDialog parent,

	/**
	 * The SponsorDialog creating this listener
	 */
				dialog;

	/**
	 * The Listener constructor.
	 */
	SponsorDeleteListener(final SponsorDialog dialog,
						  final SponsorDialog parent)
	{
		this.dialog = dialog;
		this.parent = parent;
	} // SponsorDeleteListener constructor

	/**
	 * Deletes the sponsor selected in the dialog's combo box, then hides the dialog.
	 *
	 * @param e an ActionEvent.
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		try
		{
			// first get the sponsor from the combo box
			int i = this.dialog.combo.getSelectedIndex();
			if (i >= 0)
			{
				Sponsor sponsor = this.dialog.combo.getItemAt(i);
				if (sponsor != null) // just in case something goes wrong!
				{
					// The delete and the cache reset happen under the same lock, so code
					// synchronising on SponsorTable.lock never sees the old cache after the row is
					// gone. A null cache makes the next reader reload it.
					synchronized (SponsorTable.lock)
					{ // need this to lock out access while we are deleting!
						SponsorTable.deleteSponsor(this.dialog.manager.getDatabase(), sponsor.key);
						SponsorTable.sponsors = null;
					}
				}
			}
		}
		catch (InstantiationException ie)
		{
			Beep.boop();
			JOptionPane.showMessageDialog(this.parent,
				"Error: " + ie.getMessage() + ".",
				"Clinical Trial Sponsor Deletion Failed!",
				JOptionPane.ERROR_MESSAGE);
		}
		catch (SQLException sqle)
		{
			Beep.boop();
			JOptionPane.showMessageDialog(this.parent,
				"Error: " + sqle.getMessage() + ".",
				"Clinical Trial Sponsor Deletion Failed!",
				JOptionPane.ERROR_MESSAGE);
		}
		finally
		{
			// get rid of dialog
			this.dialog.setVisible(false);
		}
	} // actionPerformed()
} // class SponsorDeleteListener

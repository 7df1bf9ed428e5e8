package com.velsavia.dicom.db;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog to choose a clinical trial Sponsor to delete from the database.
 */
class SponsorDialog extends JDialog
{
	/**
	 * The database manager frame that opened this dialog.
	 */
	final DatabaseManagerFrame manager;

	/**
	 * The combo box listing the Sponsors in the database.
	 */
	final JComboBox<Sponsor> combo;

	/**
	 * Creates the dialog, listing the Sponsors in the database.
	 *
	 * @param manager the database manager frame.
	 * @throws SQLException if the Sponsors cannot be read from the database.
	 * @throws InstantiationException if the database cannot be reached.
	 */
	SponsorDialog(final DatabaseManagerFrame manager)
		throws SQLException, InstantiationException
	{
		super(manager, "Delete Clinical Trial Sponsor", true);
		this.manager = manager;

		final Vector<Sponsor> sponsors = SponsorTable.listSponsors(manager.getDatabase());
		this.combo = new JComboBox<Sponsor>(sponsors);
		this.combo.setToolTipText("Choose the trial Sponsor to delete");

		final JButton deleteButton = new JButton("Delete");
		deleteButton.setToolTipText("Delete the chosen Sponsor");
		deleteButton.addActionListener(new SponsorDeleteListener(this, this));
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				SponsorDialog.this.setVisible(false);
			}
		});

		final JPanel choicePanel = new JPanel(new FlowLayout());
		choicePanel.add(new JLabel("Sponsor:"));
		choicePanel.add(this.combo);
		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(deleteButton);
		buttonPanel.add(cancelButton);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(choicePanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(manager);
	}
}

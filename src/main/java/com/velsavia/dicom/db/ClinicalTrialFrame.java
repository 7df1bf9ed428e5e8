package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A frame to enter a new clinical trial, or change the Sponsor and protocol name of an existing
 * one, and save it to the database. A trial is identified by its protocol ID.
 */
class ClinicalTrialFrame extends JFrame
{
	private final DatabaseManagerFrame databaseFrame;
	private final JTextField protocolIdField = new JTextField(16);
	private final JTextField protocolNameField = new JTextField(30);
	private final JTextField sponsorField = new JTextField(30);

	/**
	 * Creates the frame for entering a new trial.
	 *
	 * @param databaseFrame the database manager frame.
	 */
	ClinicalTrialFrame(final DatabaseManagerFrame databaseFrame)
	{
		this(databaseFrame, (ClinicalTrial)null);
	}

	/**
	 * Creates the frame for editing a trial.
	 *
	 * @param databaseFrame the database manager frame.
	 * @param trial         the trial whose details are shown, or null for a new trial.
	 */
	ClinicalTrialFrame(final DatabaseManagerFrame databaseFrame, final ClinicalTrial trial)
	{
		super(trial == null ? "New Clinical Trial" : "Edit Clinical Trial");
		this.databaseFrame = databaseFrame;

		this.protocolIdField.setToolTipText("The trial's protocol ID");
		this.protocolNameField.setToolTipText("The trial's protocol name");
		this.sponsorField.setToolTipText("The trial's Sponsor");
		if (trial != null)
		{
			this.protocolIdField.setText(trial.trialID);
			// the protocol ID identifies the trial, so it cannot be changed here
			this.protocolIdField.setEditable(false);
			this.protocolNameField.setText(trial.name);
			if (trial.sponsor != null)
				this.sponsorField.setText(trial.sponsor.name);
		}

		final JPanel fieldPanel = new JPanel(new GridLayout(3, 2, 5, 5));
		fieldPanel.add(new JLabel("Protocol ID:"));
		fieldPanel.add(this.protocolIdField);
		fieldPanel.add(new JLabel("Protocol name:"));
		fieldPanel.add(this.protocolNameField);
		fieldPanel.add(new JLabel("Sponsor:"));
		fieldPanel.add(this.sponsorField);

		final JButton saveButton = new JButton("Save");
		saveButton.setToolTipText("Save the trial to the database");
		saveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				ClinicalTrialFrame.this.save();
			}
		});
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				ClinicalTrialFrame.this.dispose();
			}
		});
		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(fieldPanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(databaseFrame);
	}

	/**
	 * Saves the trial entered to the database, and closes the frame if that succeeded.
	 */
	private void save()
	{
		Connection connection = null;
		try
		{
			final DbManager database = this.databaseFrame.getDatabase();
			connection = database.getConnection();
			synchronized (SponsorTable.lock)
			{
				ClinicalTrialTable.saveTrial(connection,
											 this.sponsorField.getText(),
											 this.protocolNameField.getText(),
											 this.protocolIdField.getText(),
											 database.getLogStream());
				// a new Sponsor may have been added
				SponsorTable.sponsors = null;
			}
			this.databaseFrame.showStatus("clinical trial " + this.protocolIdField.getText().trim() + " saved");
			this.dispose();
		}
		catch (InvalidArgumentException e)
		{
			this.databaseFrame.showError(e.getMessage());
		}
		catch (SQLException e)
		{
			this.databaseFrame.showError(e.getMessage());
		}
		catch (InstantiationException e)
		{
			this.databaseFrame.showError(e.getMessage());
		}
		finally
		{
			if (connection != null)
				try
				{
					connection.close();
				}
				catch (SQLException ignored)
				{
				}
		}
	}
}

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
import javax.swing.tree.TreePath;

/**
 * A dialog to choose a clinical trial from the database, and then act on it according to
 * the {@link TrialEditMode}: assign the selected items to it, edit it, manage its time points,
 * sites or series, or delete it.
 */
class ClinicalTrialsDialog extends JDialog
{
	/**
	 * The database manager frame that opened this dialog.
	 */
	private final DatabaseManagerFrame owner;

	/**
	 * The database that holds the trials.
	 */
	final DbManager database;

	/**
	 * The combo box listing the trials in the database.
	 */
	final JComboBox<ClinicalTrial> trialSelector;

	/**
	 * The tree paths of the items to assign (ASSIGN_TRIAL mode only).
	 */
	private final TreePath[] paths;

	/**
	 * What the dialog is used for.
	 */
	private final TrialEditMode mode;

	/**
	 * Creates the dialog, listing the trials in the database.
	 *
	 * @param owner the database manager frame.
	 * @param paths the tree paths of the items to assign to the chosen trial, or null.
	 * @param mode  what the dialog is used for.
	 * @throws InstantiationException if the database cannot be reached.
	 * @throws SQLException           if the trials cannot be read from the database.
	 */
	ClinicalTrialsDialog(final DatabaseManagerFrame owner,
						 final TreePath[] paths,
						 final TrialEditMode mode)
		throws InstantiationException, SQLException
	{
		super(owner, "Clinical Trials", true);
		this.owner = owner;
		this.paths = paths;
		this.mode = mode;
		this.database = owner.getDatabase();

		final Vector<ClinicalTrial> trials = ClinicalTrialTable.listTrials(this.database);
		this.trialSelector = new JComboBox<ClinicalTrial>(trials);
		this.trialSelector.setToolTipText("Choose the clinical trial");

		final JButton okButton;
		switch (mode)
		{
			case ASSIGN_TRIAL:
				okButton = new JButton("Assign");
				break;
			case DELETE:
				okButton = new JButton("Delete");
				break;
			default:
				okButton = new JButton("OK");
				break;
		}
		if (mode == TrialEditMode.DELETE)
			okButton.addActionListener(new ClinicalTrialDeleteAction(this, this));
		else
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(final ActionEvent ev)
				{
					ClinicalTrialsDialog.this.trialChosen();
				}
			});
		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				ClinicalTrialsDialog.this.setVisible(false);
			}
		});

		final JPanel choicePanel = new JPanel(new FlowLayout());
		choicePanel.add(new JLabel("Clinical trial:"));
		choicePanel.add(this.trialSelector);
		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(choicePanel, BorderLayout.CENTER);
		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Acts on the chosen trial according to the dialog's mode, after hiding the dialog.
	 */
	private void trialChosen()
	{
		final ClinicalTrial trial = (ClinicalTrial)this.trialSelector.getSelectedItem();
		this.setVisible(false);
		if (trial == null)
			return;
		try
		{
			switch (this.mode)
			{
				case ASSIGN_TRIAL:
					this.owner.assignSelected(this.paths, trial);
					break;
				case EDIT:
					new ClinicalTrialFrame(this.owner, trial).setVisible(true);
					break;
				case MANAGE_TIME_POINTS:
					new TimePointEditor(this.owner, trial).setVisible(true);
					break;
				case MANAGE_TRIAL_SITES:
					new TrialSiteEditDialog(this.owner, trial).setVisible(true);
					break;
				case MANAGE_TRIAL_SERIES:
					new TrialSeriesEditor(this.owner, trial).setVisible(true);
					break;
				default:
					break;
			}
		}
		catch (SQLException e)
		{
			this.owner.showError(e.getMessage());
		}
		catch (InstantiationException e)
		{
			this.owner.showError(e.getMessage());
		}
	}
}

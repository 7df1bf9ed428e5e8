package com.velsavia.dicom.db;

import com.velsavia.util.InvalidArgumentException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * A dialog to edit the set of series of a clinical trial. The set is written back to the
 * database when the dialog is hidden.
 */
class TrialSeriesEditor extends JDialog
{
	private final DatabaseManagerFrame owner;
	private final int trialKey;
	private final DefaultListModel<TrialSeries> seriesModel = new DefaultListModel<TrialSeries>();
	private final JList<TrialSeries> seriesList = new JList<TrialSeries>(this.seriesModel);
	private final JTextField seriesIdField = new JTextField(10);
	private final JTextField descriptionField = new JTextField(30);

	/**
	 * Creates the editor for the series of the given trial.
	 *
	 * @param owner the database manager frame.
	 * @param trial the clinical trial whose series are edited.
	 * @throws SQLException if the series cannot be read from the database.
	 * @throws InstantiationException if the database cannot be reached.
	 */
	TrialSeriesEditor(final DatabaseManagerFrame owner, final ClinicalTrial trial)
		throws SQLException, InstantiationException
	{
		super(owner, "Edit Clinical Trial Series", true);
		this.owner = owner;
		this.trialKey = trial.key;

		final Connection connection = owner.getDatabase().getConnection();
		try
		{
			for (TrialSeries series : TrialSeriesTable.listSeries(connection, trial.key))
				this.seriesModel.addElement(series);
		}
		finally
		{
			try {connection.close();} catch (SQLException ignored) {}
		}

		this.seriesIdField.setToolTipText("Enter a new trial series ID here.");
		this.descriptionField.setToolTipText("Enter a new trial series description here.");
		final JButton addButton = new JButton("Add to Trial Series");
		addButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				TrialSeriesEditor.this.addSeries();
			}
		});
		final JButton deleteButton = new JButton("Delete Selected");
		deleteButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				for (TrialSeries series : TrialSeriesEditor.this.seriesList.getSelectedValuesList())
					TrialSeriesEditor.this.seriesModel.removeElement(series);
			}
		});
		final JButton doneButton = new JButton("Done");
		doneButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(final ActionEvent ev)
			{
				TrialSeriesEditor.this.setVisible(false);
			}
		});

		final JPanel addPanel = new JPanel(new FlowLayout());
		addPanel.add(new JLabel("Trial series ID:"));
		addPanel.add(this.seriesIdField);
		addPanel.add(new JLabel("Description:"));
		addPanel.add(this.descriptionField);
		addPanel.add(addButton);
		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(deleteButton);
		buttonPanel.add(doneButton);

		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(new JLabel("<html>Trial series for trial : \"" + trial.name + "\""), BorderLayout.NORTH);
		this.getContentPane().add(new JScrollPane(this.seriesList), BorderLayout.CENTER);
		final JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.add(addPanel, BorderLayout.NORTH);
		southPanel.add(buttonPanel, BorderLayout.SOUTH);
		this.getContentPane().add(southPanel, BorderLayout.SOUTH);
		this.pack();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * Adds the series entered to the list, unless its ID is empty or already listed.
	 */
	private void addSeries()
	{
		final String id = this.seriesIdField.getText().trim();
		if (id.length() == 0)
		{
			this.owner.showError("enter the trial series ID");
			return;
		}
		for (int i = 0; i < this.seriesModel.getSize(); i++)
			if (this.seriesModel.getElementAt(i).seriesId.equalsIgnoreCase(id))
			{
				this.owner.showError("trial series " + id + " is already defined");
				return;
			}
		this.seriesModel.addElement(new TrialSeries(id, this.descriptionField.getText().trim(), 0));
		this.seriesIdField.setText("");
		this.descriptionField.setText("");
	}

	@Override
	public void setVisible(final boolean visible)
	{
		// Hiding the dialog writes the whole list back to the database.
		if (!visible)
		{
			try
			{
				TrialSeriesTable.saveSeries(this.owner.getDatabase(), this.seriesModel, this.trialKey);
			}
			catch (InvalidArgumentException e)
			{
				this.owner.showError(e.getMessage());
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
		super.setVisible(visible);
	}
}

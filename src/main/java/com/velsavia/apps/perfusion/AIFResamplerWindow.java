/*
 * A Swing frame that gathers an input AIF file, an output file, a sampling interval, a count of
 * leading zero values and optional fit settings; Resample reads the AIF through
 * ArterialInputFunction.fromFileWithFit and writes it with sampleOffset. Every failure in that
 * path is shown in a dialog and not thrown. Closing the window disposes it, and the closed event
 * sets the volatile finished flag, so another thread can poll it.
 */
package com.velsavia.apps.perfusion;

import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The window of the AIF resampler: it reads an arterial input function from a file, optionally
 * fits the recirculation model to it, and writes it resampled at a given time between samples,
 * as the command line does.
 */
class AIFResamplerWindow extends JFrame
{
	private static final long serialVersionUID = 42L;

	/** Set when the window has been closed. */
	volatile boolean finished = false;

	private final JTextField inputField = new JTextField(30);
	private final JTextField outputField = new JTextField(30);
	private final JTextField deltaTField = new JTextField("1.0", 6);
	private final JCheckBox fitCheckBox = new JCheckBox("Fit the recirculation model");
	private final JTextField arrivalField = new JTextField(6);
	/**
	 * Starts at 0 and allows 0 to 10000 in steps of 1; its value is an Integer, which resample
	 * casts.
	 */
	private final JSpinner padSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 10000, 1));

	/**
	 * @param parent the parent frame, or null.
	 */
	AIFResamplerWindow(final JFrame parent)
	{
		super(AIFResampler.APP_NAME);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// windowClosed fires only once the frame is disposed, and both the close box and Done do
		// that, so finished is set on either path.
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(final WindowEvent e)
			{
				AIFResamplerWindow.this.finished = true;
			}
		});
		this.arrivalField.setToolTipText("Contrast arrival time in seconds when fitting; empty to find it automatically");

		final JPanel panel = new JPanel(new GridBagLayout());
		// Each addRow returns the next free row, so the five rows take rows 0 to 4 and the buttons
		// land on row 5.
		int row = 0;
		row = this.addRow(panel, row, "Input AIF file:", this.inputField, this.browseButton(this.inputField));
		row = this.addRow(panel, row, "Output AIF file:", this.outputField, this.browseButton(this.outputField));
		row = this.addRow(panel, row, "Time between samples (s):", this.deltaTField, null);
		row = this.addRow(panel, row, "Zero values before arrival:", this.padSpinner, null);
		row = this.addRow(panel, row, "Contrast arrival time (s):", this.arrivalField, this.fitCheckBox);

		final JButton resampleButton = new JButton("Resample");
		resampleButton.addActionListener(e -> this.resample());
		final JButton doneButton = new JButton("Done");
		doneButton.addActionListener(e -> this.dispose());
		GridBagConstrainer.constrain(panel, resampleButton, 1, row, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.EAST, 0.0, 0.0, 5, 5, 5, 5);
		GridBagConstrainer.constrain(panel, doneButton, 2, row, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.WEST, 0.0, 0.0, 5, 5, 5, 5);
		this.setContentPane(panel);
		this.pack();
		this.setLocationRelativeTo(parent);
	}

	/**
	 * The label goes right-aligned in column 0, the field fills column 1 (it alone takes extra
	 * width, weight 1.0), and the optional extra goes in column 2.
	 */
	private int addRow(final JPanel panel, final int row, final String label, final java.awt.Component field,
					   final java.awt.Component extra)
	{
		GridBagConstrainer.constrain(panel, new JLabel(label), 0, row, 1, 1, GridBagConstraints.NONE,
			GridBagConstraints.EAST, 0.0, 0.0, 2, 5, 2, 5);
		GridBagConstrainer.constrain(panel, field, 1, row, 1, 1, GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST, 1.0, 0.0, 2, 0, 2, 0);
		if (extra != null)
			GridBagConstrainer.constrain(panel, extra, 2, row, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0.0, 0.0, 2, 5, 2, 5);
		return row + 1;
	}

	private JButton browseButton(final JTextField field)
	{
		final JButton button = new JButton("Browse...");
		button.addActionListener(e ->
		{
			// The chooser opens in the working directory each time, and the field changes only
			// when a file is approved.
			final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
			if (chooser.showDialog(this, "Select") == JFileChooser.APPROVE_OPTION)
				field.setText(chooser.getSelectedFile().getPath());
		});
		return button;
	}

	/**
	 * Reads, optionally fits, and writes the AIF as set in the window.
	 */
	void resample()
	{
		try
		{
			final boolean fit = this.fitCheckBox.isSelected();
			final String arrival = this.arrivalField.getText().trim();
			// The arrival text is parsed only when fitting and not empty, so the flag passed after
			// it is true exactly when no time is given: "12.5" with fitting gives 12.5 and false,
			// and unchecked gives null and true. Bad text throws NumberFormatException, which the
			// catch reports.
			final Double arrivalTime = (fit && !arrival.isEmpty()) ? Double.valueOf(arrival) : null;
			final ArterialInputFunction aif = ArterialInputFunction.fromFileWithFit(
				new File(this.inputField.getText().trim()), fit, arrivalTime, arrivalTime == null,
				AIFResampler.APP_NAME, false);
			// The interval is parsed only after the input has been read, so a bad interval is
			// reported after that work.
			aif.sampleOffset(Double.parseDouble(this.deltaTField.getText().trim()),
				(Integer) this.padSpinner.getValue(), new File(this.outputField.getText().trim()));
			JOptionPane.showMessageDialog(this, "AIF written to " + this.outputField.getText().trim());
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this, "Could not resample the AIF: " + e.getMessage(),
				AIFResampler.APP_NAME, JOptionPane.ERROR_MESSAGE);
		}
	}
}

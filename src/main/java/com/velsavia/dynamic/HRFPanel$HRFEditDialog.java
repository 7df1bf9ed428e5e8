/*
 * Lets the user edit the seven haemodynamic response parameters of an HRFPanel in a modal dialog.
 * The constructor fills one locale-independent Double field per parameter from the panel's
 * hrfParams and lays each field out with a label and units. One shared parameter listener is
 * hooked to every field and to the Apply button. Apply first commits all pending edits and then
 * runs that listener, while Close hides and disposes the dialog.
 */
package com.velsavia.dynamic;

import com.velsavia.util.GridBagConstrainer;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A dialog with which the user edits the parameters of the haemodynamic response function of an
 * {@link HRFPanel}. Entering a value in a field, or clicking Apply, sets the parameters in the panel.
 */
class HRFPanel$HRFEditDialog extends JDialog
	{
	/**
	 * The HRF panel whose parameters are edited.
	 */
	final HRFPanel panel;

	/**
	 * One field per HRF parameter, each built by newField so all share one format; field
	 * initialisers run before the constructor body, so the fields already exist when it sets their
	 * values.
	 */
	final JFormattedTextField responseDelayTextField = newField();

	final JFormattedTextField responseDispersionTextField = newField();

	final JFormattedTextField undershootDelayTextField = newField();

	final JFormattedTextField undershootDispersionTextField = newField();

	final JFormattedTextField responseUndershootRatioTextField = newField();

	final JFormattedTextField onsetTextField = newField();

	final JFormattedTextField kernelLengthTextField = newField();

	/**
	 * Constructs the dialog, showing the current parameters of the panel.
	 *
	 * @param panel the HRF panel whose parameters are edited.
	 */
	HRFPanel$HRFEditDialog(final HRFPanel panel)
		{
		// getWindowAncestor gives null when the panel is not yet inside a window, in which case
		// the dialog has no owner; application modality blocks input to the application's other
		// windows while the dialog is shown.
		super(SwingUtilities.getWindowAncestor(panel), "HRF parameters", Dialog.ModalityType.APPLICATION_MODAL);
		this.panel = panel;
		final HRFParams params = panel.hrfParams;
		this.responseDelayTextField.setValue(params.responseDelay);
		this.responseDispersionTextField.setValue(params.responseDispersion);
		this.undershootDelayTextField.setValue(params.undershootDelay);
		this.undershootDispersionTextField.setValue(params.undershootDispersion);
		this.responseUndershootRatioTextField.setValue(params.responseUndershootRatio);
		this.onsetTextField.setValue(params.onset);
		this.kernelLengthTextField.setValue(params.kernelLength);

		// A single listener instance serves all seven fields and the Apply button.
		final ActionListener parameterListener = new HRFPanel$HRFEditDialog$ParameterActionListener(this, panel, this);
		final JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridBagLayout());
		int row = 0;
		row = addField(fieldsPanel, row, "Response delay", "s", this.responseDelayTextField, parameterListener);
		row = addField(fieldsPanel, row, "Response dispersion", "s", this.responseDispersionTextField, parameterListener);
		row = addField(fieldsPanel, row, "Undershoot delay", "s", this.undershootDelayTextField, parameterListener);
		row = addField(fieldsPanel, row, "Undershoot dispersion", "s", this.undershootDispersionTextField, parameterListener);
		row = addField(fieldsPanel, row, "Response/undershoot ratio", "", this.responseUndershootRatioTextField, parameterListener);
		row = addField(fieldsPanel, row, "Onset", "s", this.onsetTextField, parameterListener);
		// The returned row is not needed because this is the last field.
		addField(fieldsPanel, row, "Kernel length", "s", this.kernelLengthTextField, parameterListener);

		final JButton applyButton = new JButton("Apply");
		applyButton.setToolTipText("Set these parameters for the haemodynamic response function");
		applyButton.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(final ActionEvent e)
				{
				// commit any value still being edited before it is read
				try
					{
					// commitEdit turns typed but uncommitted text into field values; the first
					// field that fails to parse stops the commits, so later fields keep their
					// previous values for this click, and the listener below still runs.
					HRFPanel$HRFEditDialog.this.commitAll();
					}
				catch (final java.text.ParseException pe)
					{
					// the field keeps its last valid value
					}
				parameterListener.actionPerformed(e);
				}
			});
		final JButton closeButton = new JButton("Close");
		closeButton.setToolTipText("Close this dialog");
		closeButton.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(final ActionEvent e)
				{
				HRFPanel$HRFEditDialog.this.setVisible(false);
				// Hiding alone would keep the dialog's native resources; dispose releases them.
				HRFPanel$HRFEditDialog.this.dispose();
				}
			});

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridBagLayout());
		// This empty filler in column 0 has weightx 1.0 and absorbs all spare width, which pushes
		// Apply and Close to the right-hand edge.
		GridBagConstrainer.constrain(buttonPanel, new JPanel(),
									 0, 0, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
									 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(buttonPanel, applyButton,
									 1, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.EAST,
									 0.0, 0.0, 0, 0, 0, 5);
		GridBagConstrainer.constrain(buttonPanel, closeButton,
									 2, 0, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.EAST,
									 0.0, 0.0, 0, 0, 0, 0);

		this.getContentPane().setLayout(new GridBagLayout());
		// The fields panel takes all extra space in both directions on resize, while the button
		// row (weighty 0.0) keeps its height.
		GridBagConstrainer.constrain(this.getContentPane(), fieldsPanel,
									 0, 0, 1, 1,
									 GridBagConstraints.BOTH, GridBagConstraints.CENTER,
									 1.0, 1.0, 5, 5, 5, 5);
		GridBagConstrainer.constrain(this.getContentPane(), buttonPanel,
									 0, 1, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
									 1.0, 0.0, 0, 5, 5, 5);
		}

	/**
	 * Commits the text of every field to its value.
	 */
	private void commitAll() throws java.text.ParseException
		{
		// Commits run in layout order, and a ParseException from any field skips the fields after
		// it.
		this.responseDelayTextField.commitEdit();
		this.responseDispersionTextField.commitEdit();
		this.undershootDelayTextField.commitEdit();
		this.undershootDispersionTextField.commitEdit();
		this.responseUndershootRatioTextField.commitEdit();
		this.onsetTextField.commitEdit();
		this.kernelLengthTextField.commitEdit();
		}

	/**
	 * Creates a text field whose value is a Double, formatted independently of the locale.
	 */
	private static JFormattedTextField newField()
		{
		// The pattern shows one to four decimals, so 6 appears as "6.0" and 0.25 as "0.25"; UK
		// symbols keep the decimal separator a dot under any default locale, and the Double value
		// class makes committed values Doubles.
		final NumberFormatter formatter = new NumberFormatter(new DecimalFormat("0.0###", DecimalFormatSymbols.getInstance(Locale.UK)));
		formatter.setValueClass(Double.class);
		final JFormattedTextField field = new JFormattedTextField(new DefaultFormatterFactory(formatter));
		field.setColumns(6);
		return field;
		}

	/**
	 * Lays out a labelled field in a row of a panel.
	 *
	 * @return the next row.
	 */
	private static int addField(final JPanel fieldsPanel,
								final int row,
								final String label,
								final String units,
								final JFormattedTextField field,
								final ActionListener listener)
		{
		// Pressing Enter in the field fires this listener, which is how a single edited value is
		// applied without Apply.
		field.addActionListener(listener);
		GridBagConstrainer.constrain(fieldsPanel, new JLabel(label + ":"),
									 0, row, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 2, 0, 0, 5);
		// Only the field column has weightx 1.0, so the field widens with the dialog while the
		// labels stay at their preferred width.
		GridBagConstrainer.constrain(fieldsPanel, field,
									 1, row, 1, 1,
									 GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
									 1.0, 0.0, 2, 0, 0, 5);
		GridBagConstrainer.constrain(fieldsPanel, new JLabel(units),
									 2, row, 1, 1,
									 GridBagConstraints.NONE, GridBagConstraints.WEST,
									 0.0, 0.0, 2, 0, 0, 0);
		return row + 1;
		}

	} // class HRFPanel$HRFEditDialog

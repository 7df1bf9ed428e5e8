package com.velsavia.dynamic;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * An {@link ActionListener} which is called when the user enters new parameters. This sets the parameters in
 * the {@link HRFPanel} it is part of.
 */
class HRFPanel$HRFEditDialog$ParameterActionListener implements ActionListener
	{
	/**
	 * The HRF panel this action listener is part of.
	 */
	private final HRFPanel hrfPanel;
	
	/**
	 * The HRF dialog this action listener is part of.
	 */
	private final HRFPanel$HRFEditDialog hrfDialog;

	/**
	 * The dialog holding the parameter text fields.
	 */
	final HRFPanel$HRFEditDialog dialog;

	/**
	 * Constructs the event
	 * @param dialog the dialog holding the parameter text fields.
	 * @param hrfPanel the HRF panel this action listener is part of.
	 * @param hrfDialog the HRF dialog this action listener is part of.
	 */
	HRFPanel$HRFEditDialog$ParameterActionListener(final HRFPanel$HRFEditDialog dialog,
												   final HRFPanel hrfPanel,
												   final HRFPanel$HRFEditDialog hrfDialog)
		{
		this.dialog = dialog;
		this.hrfPanel = hrfPanel;
		this.hrfDialog = hrfDialog;
		}

	@Override
	public void actionPerformed(final ActionEvent ae)
		{
		try
			{
			// Each cast assumes the field's value is a Double. Any other type throws
			// ClassCastException, which is not caught here.
			final double responseDelay          = (Double)dialog.responseDelayTextField.getValue();
			final double responseDispersion     = (Double)dialog.responseDispersionTextField.getValue();
			final double undershootDelay        = (Double)dialog.undershootDelayTextField.getValue();
			final double undershootDispersion   = (Double)dialog.undershootDispersionTextField.getValue();
			final double responseUndershootRatio= (Double)dialog.responseUndershootRatioTextField.getValue();
			final double onset                  = (Double)dialog.onsetTextField.getValue();
			final double kernelLength           = (Double)dialog.kernelLengthTextField.getValue();
			// setHRFParams ticks the checkbox, replots the graph and notifies the panel's own
			// listeners.
			hrfPanel.setHRFParams(new HRFParams(responseDelay,
						  					    responseDispersion,
						  					    undershootDelay,
						  					    undershootDispersion,
						  					    responseUndershootRatio,
						                        onset,
						                        kernelLength));
			
			// call the action listeners
			for (final ActionListener actionListener: dialog.panel.actionListeners)
				actionListener.actionPerformed(ae);
			}
		catch (final InvalidArgumentException e)
			{
			// The message is shown over the dialog. Nothing here closes the dialog, so the values
			// can be corrected and entered again.
			JOptionPane.showMessageDialog(hrfDialog,
					   					  "Error: "+e.getMessage()+".",
					   					  "Error in HRF parameters",
					   					  JOptionPane.ERROR_MESSAGE);
			}
		}
	}

package com.velsavia.apps.perfusion;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The ActionListener for the radio buttons in the ImageTypePanel.
 * <p>
 * Shows the parameter input fields appropriate to the selected sequence type
 * and notifies any image type listeners of the change.
 */
final class ImageTypeActionListener implements ActionListener
{

	final ImageTypePanel panel;

	ImageTypeActionListener(final ImageTypePanel panel)
	{
		this.panel = panel;
	}

	/**
	 * All parameter fields and the reference panel are hidden before the selected type's fields
	 * are shown, so switching never leaves another type's fields visible. Each listener gets a new
	 * event with the panel as source and the command "ImageTypeChange". The list is iterated
	 * directly, so listeners must not add or remove listeners while being notified.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		this.panel.trLabel.setVisible(false);
		this.panel.trField.setVisible(false);
		this.panel.trUnitsLabel.setVisible(false);
		this.panel.tiLabel.setVisible(false);
		this.panel.tiField.setVisible(false);
		this.panel.tiUnitsLabel.setVisible(false);
		this.panel.alphaLabel.setVisible(false);
		this.panel.alphaField.setVisible(false);
		this.panel.alphaUnitsLabel.setVisible(false);
		this.panel.parametersPanel.setVisible(false);

		// SR shows TR, FLASH shows TR and flip angle, and IR shows TI. SQ shows nothing, including
		// the reference panel.
		if(this.panel.saturationRecoveryButton.isSelected() || this.panel.flashButton.isSelected())
		{
			this.panel.trLabel.setVisible(true);
			this.panel.trField.setVisible(true);
			this.panel.trUnitsLabel.setVisible(true);
			if(this.panel.flashButton.isSelected())
			{
				this.panel.alphaLabel.setVisible(true);
				this.panel.alphaField.setVisible(true);
				this.panel.alphaUnitsLabel.setVisible(true);
			}
			this.panel.parametersPanel.setVisible(true);
		}
		else if(this.panel.inversionRecoveryButton.isSelected())
		{
			this.panel.tiLabel.setVisible(true);
			this.panel.tiField.setVisible(true);
			this.panel.tiUnitsLabel.setVisible(true);
			this.panel.parametersPanel.setVisible(true);
		}

		// tell the listeners that the image type has changed
		for(ActionListener listener : this.panel.imageTypeListeners)
			listener.actionPerformed(new ActionEvent(this.panel, e.getID(), "ImageTypeChange"));
	} // actionPerformed()

} // ImageTypeActionListener class

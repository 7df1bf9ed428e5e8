package com.velsavia.apps.uniformity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * An action listener that toggles between writing and reading a bias field image.
 */
final class ModeToggleListener implements ActionListener
{
    final BiasFieldCorrectionFrame frame;

    ModeToggleListener(final BiasFieldCorrectionFrame frame)
    {
        this.frame = frame;
    }

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        // The listener is registered only on the two bias field check boxes, so the source is
        // always a JCheckBox.
        final JCheckBox source = (JCheckBox)e.getSource();

        // Ticking write clears read first, so the else branch below re-enables the fitting
        // options.
        if (this.frame.writeBiasFieldCheckBox.isSelected() &&
            source.equals(this.frame.writeBiasFieldCheckBox))
            this.frame.readBiasFieldCheckBox.setSelected(false);

        // Read mode uses a stored bias field, so fitting options and masking are disabled.
        // setSelected() on the write box fires no event, so the listener is not re-entered.
        if (this.frame.readBiasFieldCheckBox.isSelected())
        {
            // enable the bias field image panel, and disable fitting options
            this.frame.biasFieldImagePanel.setEnabled(true);
            this.frame.writeBiasFieldCheckBox.setSelected(false);
            this.frame.levelsOfDetailLabel.setEnabled(false);
            this.frame.levelsSpinner.setEnabled(false);
            this.frame.iterationsLabel.setEnabled(false);
            this.frame.iterationsSpinner.setEnabled(false);
            this.frame.maskOptions.setEnabled(false);
        }
        else
        {
            // enable fitting options, and disable the bias field image panel
            this.frame.levelsOfDetailLabel.setEnabled(true);
            this.frame.levelsSpinner.setEnabled(true);
            this.frame.iterationsLabel.setEnabled(true);
            this.frame.iterationsSpinner.setEnabled(true);
            this.frame.maskOptions.setEnabled(true);
            this.frame.biasFieldImagePanel.setEnabled(false);
        }

    } // actionPerformed()
} // ModeToggleListener() class

package com.velsavia.apps.brainatrophy;

import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class FloatFieldActionListener implements ActionListener
{
    final LesionSettingsPanel owner;

    /**
     * The constructor.
     *
     * @param o the owning LesionSettingsPanel.
     */
    FloatFieldActionListener(final LesionSettingsPanel o)
    {
        this.owner = o;
    } // constructor

    @Override
    public void actionPerformed(final ActionEvent e)
    {
        try
        {
            final String textfieldValue = owner.thresholdField.getText().trim();

            // Empty text is ignored and leaves the current threshold unchanged.
            if (!textfieldValue.isEmpty())  // non-empty string
                try
                {
                    final Float newThreshold = Float.parseFloat(textfieldValue);
                    owner.setThreshold(newThreshold); // set the threshold and update the slider
                }
                catch (final NumberFormatException nfe) // was not a floating point number
                {
                    // Text that does not parse is replaced by re-applying the current threshold,
                    // which also resets the slider.
                    owner.setThreshold(owner.getThreshold()); // repeat the last OK value
                }
        }
        catch (final InvalidArgumentException iae)
        {
            // A value the panel rejects is reported to the user instead of being applied.
            this.owner.messageShower.showError(iae.getMessage());
        }
    } // actionPerformed()
} // class FloatFieldActionListener

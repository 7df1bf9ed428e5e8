package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

/**
 * Listener for the variable name text field. When text is entered into this, the parameter name is updated.
 */
class TextFieldEntryListener implements ActionListener
{
    /**
     * Constructor.
     * @param owner the owner panel.
     */
    TextFieldEntryListener(final FitFunctionPanel owner)
    {
        this.owner = owner;
    }

    /**
     * The name is trimmed before it is stored, so leading or trailing spaces never become part of
     * the variable name; a refit with false follows.
     */
    public void actionPerformed(final ActionEvent e)
    {
        final JTextField o = (JTextField)e.getSource();
        owner.setVarName(o.getText().trim()); // trim whitespace from ends first
        this.owner.settings.fitSelectedROIs(false);
    }

    final FitFunctionPanel owner;
}

package com.velsavia.apps.fitter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * The listener that listens for menu item selections, and inserts the item's action command
 * into the formula field at the caret position.
 */
final class InsertTextMenuListener implements ActionListener
{
    /**
     * Constructor.
     * @param owner the owner panel.
     */
    InsertTextMenuListener(final FitFunctionPanel owner)
    {
        this.owner = owner;
    }

    /**
     * Inserts the menu item's action command at the caret. For example, text "a+b" with the caret
     * at 2 and command "exp(" gives "a+exp(b", with the caret moved to 6.
     */
    public void actionPerformed(final ActionEvent e)
    {
        final JMenuItem o = (JMenuItem)e.getSource();

        int caretPos = owner.formulaField.getCaretPosition();

        final String existingText = owner.formulaField.getText();
        final String newText = existingText.substring(0, caretPos) + o.getActionCommand() +
            existingText.substring(caretPos, existingText.length());
        owner.formulaField.setText(newText);

        // Puts the caret after the inserted text so that further insertions follow it.
        owner.formulaField.setCaretPosition(caretPos + o.getActionCommand().length());
        owner.settings.showStatus("inserted \"" + o.getActionCommand() + "\"");
    }

    final FitFunctionPanel owner;
}

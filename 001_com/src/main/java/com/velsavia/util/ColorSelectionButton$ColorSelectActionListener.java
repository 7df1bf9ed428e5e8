/*
 * Handles a click on a colour selection button by opening a Swing colour chooser seeded with the
 * button's current colour. If the user picks a colour, it is stored on the button and one
 * ChangeEvent with the button as source goes to each colour-change listener. Cancelling makes the
 * chooser return null, so nothing changes and no listener is called.
 */
package com.velsavia.util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;

class ColorSelectionButton$ColorSelectActionListener
implements ActionListener
{
 
    public void actionPerformed(ActionEvent e)
    {
        Color color = JColorChooser.showDialog(button, "Choose a new Colour", button.getColor());
        if(color != null)
        {
            button.setColor(color);
            ChangeEvent ce = new ChangeEvent(button);
            ColorSelectionButton$ColorChangeListener listeners[];
            // The listener array is read once into a local, and the loop walks that array.
            int nListeners = (listeners = button.colourChangeListeners).length;
            for(int i = 0; i < nListeners; i++)
            {
                ColorSelectionButton$ColorChangeListener listener = listeners[i];
                listener.colorChanged(ce);
            }
        }
    }

    final ColorSelectionButton button ;

    ColorSelectionButton$ColorSelectActionListener(ColorSelectionButton button)
    {

        this.button = button;
    }
}

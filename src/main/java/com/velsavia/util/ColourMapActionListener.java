package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener that listens for changes to the colour map of the ImagePanels.
 */
public final class ColourMapActionListener
        implements ActionListener
{
    /**
     * The ChangeableContrast which the image pane uses.
     */
    private final ChangeableContrast changeableContrast;

    /**
     * Constructor.
     *
     * @param changeableContrast the ChangeableContrast which the image pane uses.
     */
    public ColourMapActionListener(ChangeableContrast changeableContrast)
    {
        this.changeableContrast = changeableContrast;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The colour bar item is recognised by its menu text. Any other command, including the
        // Inverted checkbox, re-applies both the selected mapping and the inverted state.
        if (e.getActionCommand().equals(ColourScalesMenu.COLOURBAR_MENU_STRING))
            this.changeableContrast.showColourBar();
        else
        {
            ColourScalesMenu colourMapsMenu = this.changeableContrast.getColourScalesMenu();
            this.changeableContrast.setColourMapping(colourMapsMenu.getSelectedColourMapping(),
                                                     colourMapsMenu.getInverted());
        }
    }
}

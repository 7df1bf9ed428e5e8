package com.velsavia.apps.jim;

import com.velsavia.util.SVG;
import com.velsavia.util.SVG$Button;

/**
 * A button for the drawing tool.
 */
class PencilButton extends SVG$Button
{
    /**
     * The path for the icon file.
     */
    private final static String iconPath = "svg/Pencil.svg";

    /**
     * The command to send to the frame when the pencil button is chosen.
     */
    public final static String PAINT_COMMAND = "Paint";

    /**
     * The constructor.
     *
     * @param frame the frame this button belongs to.
     */
    public PencilButton(MainDisplayFrame frame)
    {
        // The icon is drawn at 20 by 20 pixels and the last argument is the text shown to the user
        // for this button.
        super(PencilButton.class, iconPath, 20, 20, "Paint pixel values");
        // Listeners tell this button apart by its action command, so PAINT_COMMAND must match what
        // the frame checks for.
        this.setActionCommand(PAINT_COMMAND);
    }
}

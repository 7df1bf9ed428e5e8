package com.velsavia.apps.jim;

import com.velsavia.util.SVG$Button;

/**
 * A colour picker button with an eyedropper icon.
 *
 */
class ColourPickerButton extends SVG$Button {
    private static final String ICON_PATH = "svg/Eyedropper.svg";
    /**
     * Public so listeners can recognise this button's events by their action command.
     */
    public static final String PICK_COMMAND = "Pick";

    /**
     * Constructor.
     * @param frame the {@link MainDisplayFrame} to which the action applies.
     */
    public ColourPickerButton(final MainDisplayFrame frame)
    {
        super(EraserButton.class, ICON_PATH, 20, 20, "Pick the pixel value to paint from the image");
        this.setActionCommand(PICK_COMMAND);
        // Clicks are handled by a listener bound to the given frame.
        this.addActionListener(new PickPixelActionListener(frame));
    }
}

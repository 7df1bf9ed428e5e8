package com.velsavia.apps.jim;

import javax.swing.JRadioButton;

/**
 * The button that selects a vertical colour bar in a ColourBarDialog.
 */
final class VerticalColourBarButton extends JRadioButton
{
    VerticalColourBarButton()
    {
        super("Vertical");
        this.setToolTipText("Show the colour bar vertically");
    }
} // class VerticalColourBarButton

package com.velsavia.apps.jim;

import javax.swing.JRadioButton;

/**
 * The button that selects a horizontal colour bar in a ColourBarDialog.
 */
final class HorizColourBarButton extends JRadioButton
{
    HorizColourBarButton()
    {
        super("Horizontal");
        this.setToolTipText("Show the colour bar horizontally");
    }
} // class HorizColourBarButton

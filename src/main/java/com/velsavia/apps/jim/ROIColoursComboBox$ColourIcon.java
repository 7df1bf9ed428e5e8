package com.velsavia.apps.jim;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A class to hold an icon displaying a particular colour.
 */
class ROIColoursComboBox$ColourIcon implements Icon
{
        /**
         * The size of the icon, in pixels.
         */
        private static final int iconSize = 16;

        /**
         * Not final, so updateColours can recolour the existing icons in place.
         */
        private Color colour;
        private final ROIColoursComboBox comboBox;

        ROIColoursComboBox$ColourIcon(final ROIColoursComboBox parentComboBox, final Color colour)
        {
            this.comboBox = parentComboBox;
            this.colour = colour;
        }

        Color getColour()
        {
            return this.colour;
        }

        void setColour(final Color colour)
        {
            this.colour = colour;
        }

        @Override
        public int getIconHeight()
        {
            // The 16-pixel base size is scaled for the display, so the width and height always
            // match.
            return UIScaling.scaleInt(ROIColoursComboBox$ColourIcon.iconSize);
        }

        @Override
        public int getIconWidth()
        {
            return UIScaling.scaleInt(ROIColoursComboBox$ColourIcon.iconSize);
        }

        @Override
        public void paintIcon(final Component comboBox,
                              final Graphics g,
                              final int x,
                              final int y)
        {
            Color iconColour = this.colour;
            int s = UIScaling.scaleInt(ROIColoursComboBox$ColourIcon.iconSize);
            // Uses the owning combo box's enabled state, not the component passed in.
            if (!this.comboBox.isEnabled())
            {
                // desaturate the colour
                float[] hsbVals = new float[3];
                Color.RGBtoHSB(this.colour.getRed(),
                               this.colour.getGreen(),
                               this.colour.getBlue(),
                               hsbVals);
                // For example, saturation 0.8 becomes 0.4. Hue and brightness are kept.
                hsbVals[1] = hsbVals[1] / 2.0f; // reduce saturation by half
                iconColour = Color.getHSBColor(hsbVals[0], hsbVals[1], hsbVals[2]);
            }

            // fill a rectangle with the current colour
            g.setColor(iconColour);
            // The fill is inset by 2 scaled pixels on every side. At scale 1, a 16-pixel icon gets
            // a 12×12 fill at (x+2, y+2). The outline uses s-1 because drawRect covers width+1
            // pixels, so it spans exactly s pixels in black.
            int delta = UIScaling.scaleInt(1);
            g.fillRect(x + 2 * delta, y + 2 * delta, s - 4 * delta, s - 4 * delta);

            // draw a rectangle around the rectangle - so it can be seen over a white background.
            g.setColor(Color.BLACK);
            g.drawRect(x, y, s - 1, s - 1);
        }
}

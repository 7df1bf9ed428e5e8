/*
 * Paints a square for a mosaic slice toggle, filled in a colour picked from the toggle's enabled
 * and selected state, with the slice's 1-based number centred on it. The square and the font both
 * scale through UIScaling, so the 24-unit square and the 12-unit text keep their proportion.
 */
package com.velsavia.apps.organise;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Draws the Icon for the SliceToggle.
 *
 */
class SliceIcon
        implements Icon
{
    /**
     * The parent toggle.
     */
    final SliceToggle owner;

    /**
     * Constructor.
     *
     * @param owner  the owner of this SliceIcon.
     * @param toggle a reference to the slice toggle.
     */
    SliceIcon(SliceToggle owner, // the SliceToggle owner
              SliceToggle toggle)
    {
        // The owner supplies the slice index, and the toggle supplies state and font metrics;
        // SliceToggle passes itself as both.
        this.owner = owner;
        this.toggle = toggle;
    }

    @Override
    public int getIconHeight()
    {
        return UIScaling.scaleInt(24);
    }

    @Override
    public int getIconWidth()
    {
        return UIScaling.scaleInt(24);
    }

    @Override
    public void paintIcon(Component c,
                          Graphics g,
                          int x,
                          int y)
    {
        int iconSize = UIScaling.scaleInt(24);
        String indexString = Integer.toString(this.owner.index + 1);
        Font font = new Font(g.getFont().getName(), g.getFont().getStyle(), UIScaling.scaleInt(12));
        g.setFont(font);
        // Metrics are taken from the toggle component for the new font, so the measured width
        // matches the text that is drawn.
        FontMetrics fontMetrics = this.toggle.getFontMetrics(font);
        int stringWidth = fontMetrics.stringWidth(indexString);

        // Text stays black in every case except enabled and deselected, where gray text sits on a
        // black fill.
        Color textColour = Color.BLACK;
        if (this.toggle.isEnabled())
        {
            if (this.toggle.isSelected())
            {
                g.setColor(Color.WHITE);
            }
            else
            {
                g.setColor(Color.BLACK);
                textColour = Color.GRAY;
            }
        }
        else // toggle is disabled
        {
            // Both disabled branches end with a gray fill.
            if (this.toggle.isSelected())
            {
                g.setColor(Color.GRAY.brighter());
                g.setColor(Color.GRAY);
            }
            else
            {
                g.setColor(Color.GRAY);
            }
        }
        g.fillRect(x, y, iconSize, iconSize);

        g.setColor(textColour);
        // With a scale of 1, the index "12" and a string width of 14, x is offset by (24-14)/2 =
        // 5; with a font height of 14, the baseline is at y + 19 - 3 = y + 16.
        g.drawString(indexString, x + (iconSize - stringWidth) / 2, y + (iconSize + fontMetrics.getHeight()) / 2 - iconSize / 8);
    }

    /**
     * A reference to the slice toggle.
     */
    SliceToggle toggle;
}

package com.velsavia.apps.jim;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * A small icon showing a grey scale ramp, from black on the left to white on the right, framed.
 */
final class GreyScaleImageIcon implements Icon
{
    /** Unscaled size of the icon, in pixels. */
    private static final int BASE_WIDTH = 24;
    private static final int BASE_HEIGHT = 12;

    private final int width = UIScaling.scaleInt(BASE_WIDTH);
    private final int height = UIScaling.scaleInt(BASE_HEIGHT);

    @Override
    public int getIconWidth()
    {
        return this.width;
    }

    @Override
    public int getIconHeight()
    {
        return this.height;
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y)
    {
        final int last = Math.max(1, this.width - 1);
        for (int i = 0; i < this.width; i++)
        {
            final int grey = (255 * i) / last;
            g.setColor(new Color(grey, grey, grey));
            g.drawLine(x + i, y, x + i, y + this.height - 1);
        }
        g.setColor(Color.GRAY);
        g.drawRect(x, y, this.width - 1, this.height - 1);
    }
} // class GreyScaleImageIcon

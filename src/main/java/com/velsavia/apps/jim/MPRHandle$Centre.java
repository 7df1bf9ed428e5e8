package com.velsavia.apps.jim;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * The handle at the centre of the field of view, drawn as a filled circle; dragging it moves the
 * field of view.
 */
final class MPRHandle$Centre extends MPRHandle
{
    @Override
    void draw(final Graphics g)
    {
        final float size = MPRHandle.size();
        g.setColor(MPRPanel.fovColour);
        ((Graphics2D) g).fill(new Ellipse2D.Float(this.x - size / 2F, this.y - size / 2F, size, size));
    }
} // class MPRHandle$Centre

package com.velsavia.apps.jim;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A handle on an edge of the field of view, drawn as a filled square; dragging it moves that edge.
 */
abstract class MPRHandle$Equatorial extends MPRHandle
{
    @Override
    void draw(final Graphics g)
    {
        final float size = MPRHandle.size();
        g.setColor(MPRPanel.fovColour);
        ((Graphics2D) g).fill(new Rectangle2D.Float(this.x - size / 2F, this.y - size / 2F, size, size));
    }
} // class MPRHandle$Equatorial

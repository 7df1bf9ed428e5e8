package com.velsavia.graph;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Listens for mouse clicks on, and exits from, a {@link PlotPanel}: a click shows the values at the
 * clicked position in the panel's GraphWindow; leaving the panel clears the readout and the cursor
 * line.
 */
class PlotMouseListener extends MouseAdapter
{
    final PlotPanel plot;

    PlotMouseListener( final PlotPanel plot )
    {
        this.plot = plot;
    }


    @Override
    public void mouseClicked( final MouseEvent e )
    {
        if ( this.plot.listener != null )
        {
            this.plot.showCursorAt( this.plot.listener, // GraphWindow to be informed
                                    e.getX() ); // x position of cursor
            this.plot.cursorPixel = e.getX();
        }
    } // mouseClicked()


    @Override
    public void mouseExited( final MouseEvent e )
    {
        this.plot.cursorPixel = null;
        if ( this.plot.listener != null )
            this.plot.listener.showXY(); // clear the readout
        this.plot.repaint();
    } // mouseExited()

} // PlotMouseListener

package com.velsavia.graph;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * A mouse motion listener for the PlotPanel
 */
class CursorListener implements MouseMotionListener
{
    final PlotPanel plot;

    /**
     * Holds the panel whose public listener and cursorPixel fields it reads and writes.
     */
    CursorListener( final PlotPanel plot )
    {
        this.plot = plot;
    }


    @Override
    public void mouseDragged( final MouseEvent e )
    {
        // Nothing is tracked without a listener. The pixel is stored after the readout so the next
        // paint can refresh the readout at the same place.
        if ( this.plot.listener != null )
        {
            this.plot.showCursorAt( this.plot.listener, // GraphWindow to be informed
                                    e.getX() ); // x position of cursor
            this.plot.cursorPixel = e.getX();
        }
    } // mouseDragged()


    @Override
    public void mouseMoved( final MouseEvent e )
    {
        if ( this.plot.listener != null )
        {
            this.plot.showCursorAt( this.plot.listener, // GraphWindow to be informed
                                    e.getX() ); // x position of cursor
            this.plot.cursorPixel = e.getX();
        }
    } // mouseMoved()

} // CursorListener

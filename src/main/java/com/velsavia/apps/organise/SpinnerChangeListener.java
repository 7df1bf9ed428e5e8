/*
 * Rebuilds the toggle grid at the new size whenever either spinner changes, then reports the size
 * and re-packs the frame.
 */
package com.velsavia.apps.organise;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Responds to changes in the cols and rows spinners.
 *
 */
class SpinnerChangeListener
        implements ChangeListener
{
    final MosaicPanel panel;

    /**
     * Constructor.
     *
     * @param panel the owner panel.
     */
    SpinnerChangeListener(MosaicPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        int nCols = (Integer)(this.panel.colsSpinner.getValue());
        int nRows = (Integer)(this.panel.rowsSpinner.getValue());
        // Rebuilding replaces every toggle, so earlier deselections are lost and all slices start
        // selected.
        this.panel.layoutGrid.rebuild(nCols, nRows);
        this.panel.frame.showStatus("mosaic is " + nCols + " x " + nRows);
        // Packing resizes the window to fit the grid's new number of toggles.
        this.panel.frame.pack();
        this.panel.frame.repaint();
    }
}

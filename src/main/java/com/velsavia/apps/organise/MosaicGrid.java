package com.velsavia.apps.organise;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A Swing component representing the mosaic grid of "include" toggles.
 *
 */
class MosaicGrid
        extends JPanel
{
    /**
     * Constructor.
     */
    MosaicGrid(MosaicPanel panel,
               int nCols,
               int nRows)
    {
        super();

        this.panel = panel;
        this.rebuild(nCols, nRows);
    }

    /**
     * Rebuilds the grid with a new size.
     *
     * @param nCols number of columns.
     * @param nRows number of rows
     */
    final void rebuild(int nCols,
                       int nRows)
    {
        // Old toggles and fillers are removed first; otherwise they would remain beside the new
        // grid. A rebuild always resets every cell to selected.
        this.removeAll();
        this.setLayout(new GridBagLayout());
        // Left and right fillers share spare width equally, keeping the toggles centred.
        GridBagConstrainer.constrain(this, new JPanel(), 0, 0, 1, nRows,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0); // filler

        this.toggles = new SliceToggle[nRows][nCols];
        for (int row = 0; row < nRows; row++)
            for (int col = 0; col < nCols; col++)
            {
                // Index row * nCols + col matches the left-to-right, top-to-bottom cell ordering
                // used by MosaicLayout.
                this.toggles[row][col] = new SliceToggle(this.panel, row * nCols + col);
                this.toggles[row][col].setSelected(true);
                this.toggles[row][col].setToolTipText("Click to de-select so that this slice will not appear in the output image(s)");
                GridBagConstrainer.constrain(this, toggles[row][col], col + 1, row, 1, 1,
                        GridBagConstraints.NONE, GridBagConstraints.WEST,
                        0.0, 0.0, 0, 0, 0, 0); // the toggles
            }
        GridBagConstrainer.constrain(this, new JPanel(), nCols + 1, 0, 1, nRows,
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
                1.0, 0.0, 0, 0, 0, 0); // filler
        // The bottom filler takes all spare height, keeping the toggles at the top.
        GridBagConstrainer.constrain(this, new JPanel(), 0, nRows, nCols + 2, 1,
                GridBagConstraints.BOTH, GridBagConstraints.WEST,
                0.0, 1.0, 0, 0, 0, 0); // filler
    }

    @Override
    public void setEnabled(boolean enable)
    {
        // Only the toggles change state. At least one row exists, since the spinners never go
        // below 1.
        for (int row = 0; row < toggles.length; row++)
            for (int col = 0; col < toggles[0].length; col++)
                this.toggles[row][col].setEnabled(enable);
    }

    /**
     * Returns the selected layout of the mosaic.
     *
     * @return the MosaicLayout corresponding to the currently set mosaic.
     * @throws InvalidArgumentException if the mosaic is not consistent
     */
    MosaicLayout getMosaicLayout()
            throws InvalidArgumentException
    {
        // Columns come from the row length and rows from the number of rows, matching the toggles
        // array layout.
        return new MosaicLayout(this.toggles[0].length, this.toggles.length, this.getSelectedIndices());
    }

    /**
     * Gets the selected slices from the mosaic grid.
     *
     * @return a list of integer indices of the selected slices.
     * @throws InvalidArgumentException if there are no slices selected.
     */
    List<Integer> getSelectedIndices()
            throws InvalidArgumentException
    {
        List<Integer> si = new LinkedList<Integer>();

        for (int row = 0; row < toggles.length; row++)
            for (int col = 0; col < toggles[0].length; col++)
                if (toggles[row][col].isSelected())
                    si.add(row * toggles[0].length + col);

        // An empty selection is an error rather than an empty layout.
        if (si.size() > 0)
            return si;
        else
            throw new InvalidArgumentException("no mosaic slices are selected");
    }

    private final MosaicPanel panel;
    private SliceToggle[][] toggles;

}

package com.velsavia.apps.diffusion;

import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.CaretListener;

/**
 * A Panel for user input of gradient vectors.
 */
class GradientVectorsPanel extends JPanel
{
    private final JPanel rowsPanel = new JPanel();
    private final List<VectorRow> rows = new LinkedList<>();

    /**
     * One listener is shared by every row and is not serialized with the panel.
     */
    private final transient CaretListener vectorRowCaretListener;

    /**
     * Constructor for the GradientVectorsPanel.
     *
     * @param optionsDialog the options dialog that this panel will be part of.
     */
    GradientVectorsPanel(final OptionsDialog optionsDialog)
    {
        this.vectorRowCaretListener = new SpecCaretListener(optionsDialog);
        this.setLayout(new GridBagLayout());
        final int topGap = 0;
        final int leftGap = 0;
        final int bottomGap = 0;
        final int rightGap = 0;

        // set up the empty rows of vector text fields
        this.rowsPanel.setLayout(new GridBagLayout());

        GridBagConstrainer.constrain(this,
                this.rowsPanel,
                0,
                0,
                1,
                1,
                GridBagConstraints.HORIZONTAL,
                GridBagConstraints.CENTER,
                1.0,
                0.0,
                topGap,
                leftGap,
                bottomGap,
                rightGap);

        // An empty filler with both weights 1.0 takes up the spare space, keeping the rows packed
        // at the top.
        GridBagConstrainer.constrain(this,
                new JPanel(),
                0,
                1,
                1,
                1,
                GridBagConstraints.BOTH,
                GridBagConstraints.CENTER,
                1.0,
                1.0,
                topGap,
                leftGap,
                bottomGap,
                rightGap);
    } // end of GradientVectorsPanel constructor

    /**
     * Set the number of rows (= number of gradients).
     *
     * @param nVectors the new number of rows.
     * @param units    units for the b factors.
     */
    void setRowCount(final int nVectors, final BFactorUnits units)
    {
        // New rows are numbered after the existing ones: with 3 rows, growing to 5 adds rows 4 and
        // 5.
        int rowNumber = this.rows.size() + 1;

        // add vectors if the new count is bigger than the old
        while (nVectors > this.rows.size())
        {
            // The units apply only to newly created rows; existing rows keep theirs until
            // updateRows is called.
            final VectorRow row = new VectorRow(rowNumber, units, this.vectorRowCaretListener);
            GridBagConstrainer.constrain(this.rowsPanel,
                    row,
                    0,
                    GridBagConstraints.RELATIVE,
                    1,
                    1,
                    GridBagConstraints.HORIZONTAL,
                    GridBagConstraints.CENTER,
                    1.0,
                    0.0,
                    2,
                    0,
                    0,
                    2);
            this.rows.add(row);
            rowNumber++;
        }

        // remove vectors if the new count is smaller than the old
        while (nVectors < this.rows.size())
        {
            // Removes by component index. This relies on rowsPanel holding exactly the rows, in
            // list order.
            this.rowsPanel.remove(this.rows.size()-1);
            this.rows.remove(this.rows.size() - 1);
        }
    } // end of setRowCount()

    /**
     * Update the rows with new units.
     *
     * @param units units for the b factors.
     */
    void updateRows(final BFactorUnits units)
    {
        for (int rowNo = 0; rowNo < this.rows.size(); rowNo++)
        {
            // Reads the rows through rowsPanel's children, relying on the same order as the rows
            // list.
            final VectorRow dummy = (VectorRow) this.rowsPanel.getComponent(rowNo);
            dummy.setUnits(units);
        }
    } // end of updateRows

    /**
     * Method to return a vector, as an array of floats.
     * If the vector is not set properly, an InvalidArgumentException will be thrown.
     *
     * @param i the index of the row.
     * @throws InvalidArgumentException if the vector is not set properly.
     */
    float[] getVector(final int i) throws InvalidArgumentException
    {
        // The index is 0-based, while the row label shown is i + 1.
        final VectorRow dummy = this.rows.get(i);
        return dummy.getVector();
    }

    /**
     * Set vector rows with an array of vectors.
     *
     * @param vectors float[][] array of vectors.
     */
    private void setVectors(final float[][] vectors)
    {
        // The array must not be longer than the row count, or the list lookup throws. A shorter
        // array leaves the remaining rows unchanged.
        for (int i = 0; i < vectors.length; i++)
        {
            final VectorRow dummy = this.rows.get(i);
            dummy.setVector(vectors[i]);
        }
    } // end of setVectors()

}

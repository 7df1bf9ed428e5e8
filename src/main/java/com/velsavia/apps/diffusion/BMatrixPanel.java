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
 * A Panel for user input of gradient vectors in b-matrix format.
 */
class BMatrixPanel extends JPanel
{
    private final JPanel rowsPanel = new JPanel();
    private final List<MatrixRow> rows = new LinkedList<>();

    /**
     * One listener is shared by every matrix row and is not serialized with the panel.
     */
    private final transient CaretListener matrixRowCaretListener;

    /**
     * Constructor for the BMatrixPanel.
     *
     * @param optionsDialog the options dialog that this panel will be part of.
     */
    BMatrixPanel(final OptionsDialog optionsDialog)
    {
        this.matrixRowCaretListener = new SpecCaretListener(optionsDialog);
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
    } // end of BMatrixPanel constructor

    /**
     * Set the number of rows (= number of gradients).
     *
     * @param nVectors the new number of rows.
     */
    void setRowCount(final int nVectors)
    {
        // New rows are numbered after the existing ones: with 2 rows, growing to 4 adds rows 3 and
        // 4.
        int rowNumber = this.rows.size() + 1;

        // add vectors if the new count is bigger than the old
        while (nVectors > this.rows.size())
        {
            final MatrixRow row = new MatrixRow(rowNumber, this.matrixRowCaretListener);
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
                    2,
                    0);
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
     * Method to return a symmetric matrix, as an array of floats.
     * If the matrix is not set properly, an InvalidArgumentException will be thrown.
     *
     * @param i the index of the row.
     * @throws InvalidArgumentException if the matrix is not set properly.
     */
    final float[] getVector(final int i) throws InvalidArgumentException
    {
        // The index is 0-based. The result is row i's flattened symmetric matrix.
        final MatrixRow dummy = this.rows.get(i);
        return dummy.getMatrix();
    }

    /**
     * Set matrix rows with an array of flattened matrices.
     *
     * @param matrices flattened symmetric matrices.
     */
    void setVectors(final float[][] matrices)
    {
        // The array must not be longer than the row count, or the list lookup throws. A shorter
        // array leaves the remaining rows unchanged.
        for (int i = 0; i < matrices.length; i++)
        {
            final MatrixRow dummy = this.rows.get(i);
            dummy.setMatrix(matrices[i]);
        }
    } // end of setVectors()

}

package com.velsavia.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Listener for column selection check boxes that limits the number of selected columns
 * and records the order in which columns were selected.
 */
class ColumnSelectionCheckListener implements ActionListener {

        private final int column;

        /**
         * A reference to the enclosing {@link ImageGrid}.
         */
        final ImageGrid grid;

        /**
         * Creates a new ColumnSelectionCheckListener.
         *
         * @param grid A reference to the enclosing {@link ImageGrid}.
         * @param col The column whose check box this listener is attached to.
         */
        ColumnSelectionCheckListener(final ImageGrid grid, final int col)
        {
            super();
            this.grid = grid;
            this.column = col;
        }

        /**
         * Called when a user clicks on a column check box.
         * Checks if exceeding max amount of columns and if so, deselects the earliest selected column.
         *
         * @param evt The event that caused this method to be called.
         */
        @Override
        public void actionPerformed(ActionEvent evt) {
            JCheckBox cb = (JCheckBox) evt.getSource();
            // A maximum of zero or less means no limit. The count is taken after the click, so one
            // over the maximum triggers a removal.
            if (cb.isSelected() && this.grid.maximumColumnsSelectable > 0) {
                int selected = 0;
                for (int i = 0; i < this.grid.getNCols(); i++) {
                    if (this.grid.columnSelectors[i].isSelected())
                        selected++;
                }
                if (selected > this.grid.maximumColumnsSelectable) {
                    int remove_col = 0;
                    if (this.grid.columnSelectedList.size() > 0) {
                        remove_col = this.grid.columnSelectedList.get(0);
                        this.grid.columnSelectedList.remove(0);
                    }
                    // The oldest recorded column is unchecked, or column 0 when nothing is
                    // recorded. setSelected fires no action event, so this listener does not run
                    // for it.
                    this.grid.columnSelectors[remove_col].setSelected(false);
                }
            }
            // The column is appended after any removal, so the head of the list stays the earliest
            // entry.
            if (cb.isSelected())
                this.grid.columnSelectedList.add(this.column);
            else
                this.grid.columnSelectedList.remove(Integer.valueOf(this.column));
        }
}

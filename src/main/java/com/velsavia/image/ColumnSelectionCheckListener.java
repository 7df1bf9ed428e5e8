package com.velsavia.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * An ActionListener for checking a column selection checkbox.
 */
class ColumnSelectionCheckListener
        implements ActionListener
{

  /**
   * The column index for this check box.
   */
  private final int column;

  /**
   * The ImageGrid to which we are attached.
   */
  final ImageGrid grid;

  /**
   * Constructor.
   *
   * @param grid   The ImageGrid to which we are attached.
   * @param column The column to which we are attached.
   */
  ColumnSelectionCheckListener(final ImageGrid grid,
                               final int column)
  {
    this.grid = grid;
    this.column = column;
  }

  /**
   * Implement actionPerformed().
   *
   * @param e The ActionEvent.
   */
  public void actionPerformed(ActionEvent e)
  {
    // The source is always the single checkbox this listener was attached to.
    JCheckBox checkBox = (JCheckBox)e.getSource();
    // Unchecking skips the limit check, and the column is taken out of the recency list below.
    if (checkBox.isSelected() && // if just been checked
            this.grid.maximumColumnsSelectable > 0)
    {
      int nChecked = 0;
      // Only visible columns count toward the limit.
      for (int i = 0; i < this.grid.getNCols(); i++)
        if (this.grid.columnSelectors[i].isSelected())
          nChecked++;
      if (nChecked > this.grid.maximumColumnsSelectable) // if there are too many checked now
      {
        // find the least recently checked column:
        int leastRecentCol = 0;
        // An empty list falls back to column 0, which the constructor preselects without
        // recording. With a limit of 1, checking column 2 unchecks column 0.
        if (this.grid.columnSelectedList.size() > 0)
        {
          leastRecentCol = this.grid.columnSelectedList.get(0);
          // The oldest entry is dropped as its column is unchecked.
          this.grid.columnSelectedList.remove(0);
        }

        // uncheck it:
        this.grid.columnSelectors[leastRecentCol].setSelected(false);
      }
    }

    // add this column to the recently selected list, or take it out if just unchecked:
    if (checkBox.isSelected())
      this.grid.columnSelectedList.add(this.column);
    else
      this.grid.columnSelectedList.remove(Integer.valueOf(this.column));
  }

}

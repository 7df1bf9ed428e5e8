package com.velsavia.image;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener to increase or decrease the number of columns.
 */
class NColsChangeListener
        implements ChangeListener
{
  /**
   * The ImageGrid to which we are attached.
   */
  final ImageGrid grid;

  /**
   * Constructor.
   *
   * @param grid The ImageGrid to which we are attached.
   */
  NColsChangeListener(final ImageGrid grid)
  {
    this.grid = grid;
  }

  /**
   * Implement stateChanged().
   *
   * @param e The ChangeEvent.
   */
  public void stateChanged(ChangeEvent e)
  {
    try
    {
      if (this.grid.parent != null)
        this.grid.parent.busyCursors();

      // This repeats setNCols but leaves the spinner alone. When setNCols itself set the spinner
      // value, both loops do nothing.
      final int numberOfColumns = (Integer)this.grid.nColsSpinner.getValue();
      while (this.grid.getNCols() < numberOfColumns)
        this.grid.addCol();
      while (this.grid.getNCols() > numberOfColumns)
        this.grid.removeCol();
    }
    finally
    {
      if (this.grid.parent != null)
        this.grid.parent.readyCursors();
    }
  }

}

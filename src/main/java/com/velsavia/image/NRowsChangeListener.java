package com.velsavia.image;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A ChangeListener to increase or decrease the number of rows.
 */
class NRowsChangeListener
implements ChangeListener
{
	/** The ImageGrid to which we are attached. */
	final ImageGrid grid;
	
	/**
	 * Constructor.
	 * @param grid The ImageGrid to which we are attached.
	 */
	NRowsChangeListener(final ImageGrid grid)
	{
		this.grid = grid;
	}
	/**
	 * Implement stateChanged().
	 * @param e The ChangeEvent.
	 */
	public void stateChanged(ChangeEvent e)
	{
		try
		{
			if (this.grid.parent != null)
				this.grid.parent.busyCursors();
			
			// This repeats setNRows but leaves the spinner alone. When setNRows set the spinner
			// value, both loops do nothing.
			final int numberOfRows = ((Integer)this.grid.nRowsSpinner.getValue()).intValue();
			while (this.grid.getNRows() < numberOfRows)
				this.grid.addRow();
			while (this.grid.getNRows() > numberOfRows)
				this.grid.removeRow();
		}
		finally
		{
			if (this.grid.parent != null)
				this.grid.parent.readyCursors();
		}
	}

}

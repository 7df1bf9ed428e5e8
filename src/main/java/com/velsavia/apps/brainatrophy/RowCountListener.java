package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener that responds to changes in the ImageGrid row selections
 * by showing/hiding the lesion settings panel if the number of contrasts is >1.
 * <p>
 */
class RowCountListener implements ActionListener
{
	/** The calling dialog. */
	final BrainAtrophyFrame frame;

	/**
	 * Constructor.
	 *
	 * @param frame The calling frame.
	 */
	RowCountListener(BrainAtrophyFrame frame)
	{
		this.frame = frame;
	}

	/** Called when the number of rows in the ImageGrid changes. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Re-evaluates lesion settings panel visibility, which depends on whether the grid now has
		// more than one row.
		this.frame.updateMrfPanelVisibility();
	}
}

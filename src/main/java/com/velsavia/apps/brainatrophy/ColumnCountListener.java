package com.velsavia.apps.brainatrophy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An ActionListener that responds to changes in the ImageGrid column selections
 * by showing/hiding the template image GUI if the number of time points is >2.
 * <p>
 */
class ColumnCountListener implements ActionListener
{
	/** The calling dialog. */
	final BrainAtrophyFrame frame;

	/**
	 * Constructor.
	 *
	 * @param frame The calling frame.
	 */
	ColumnCountListener(BrainAtrophyFrame frame)
	{
		this.frame = frame;
	}

	/** Called when the number of columns in the ImageGrid changes. */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Re-evaluates template control visibility, which depends on whether the grid now has more
		// than two columns.
		this.frame.updateTemplateControls();
	}
}

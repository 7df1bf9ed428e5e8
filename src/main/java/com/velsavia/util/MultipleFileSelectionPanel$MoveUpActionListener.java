package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Worker class that moves selected files up in the list.
 */
class MultipleFileSelectionPanel$MoveUpActionListener implements ActionListener
{

	final MultipleFileSelectionPanel panel;

	/**
	 * Create the listener.
	 */
	MultipleFileSelectionPanel$MoveUpActionListener(MultipleFileSelectionPanel panel)
	{
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			synchronized (this.panel.listModel)
			{
				// iterate forwards through filenames since up move
				int[] selected = this.panel.filesList.getSelectedIndices();
				if (selected == null)
					return;

				// do nothing if the first element is selected
				for (int i = 0; i < selected.length; i++)
					if (selected[i] < 1)
						return;

				// we are OK to shift
				for (int i = 0; i < selected.length; i++)
				{
					// If row 0 is selected, nothing moves. Going lowest first is correct here:
					// with b and c selected in a,b,c,d, b moves to give b,a,c,d, then c gives
					// b,c,a,d.
					int index = selected[i];
					String s = this.panel.listModel.getElementAt(index);
					this.panel.listModel.removeElementAt(index);
					this.panel.listModel.insertElementAt(s, index - 1);
				}

				// now update the indices selected
				for (int i = 0; i < selected.length; i++)
				{
					selected[i]--; // moved them up 1 place
					this.panel.filesList.setSelectedIndices(selected);
				}
			}
		}
		finally
		{
			this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
		}
	} // actionPerformed(ActionEvent)
} // class MultipleFileSelectionPanel$MoveUpActionListener

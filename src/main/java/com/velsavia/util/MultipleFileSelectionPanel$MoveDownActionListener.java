package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Worker class that moves selected files down in the list.
 */
class MultipleFileSelectionPanel$MoveDownActionListener implements ActionListener
{

	final MultipleFileSelectionPanel panel;

	/**
	 * Create the listener.
	 */
	MultipleFileSelectionPanel$MoveDownActionListener(MultipleFileSelectionPanel panel)
	{
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			synchronized (this.panel.listModel)
			{
				// iterate backwards through filenames since down move
				int nFiles = panel.getNFiles();
				// The indices come in increasing order and are read before any model change,
				// because the edits shift the list's own selection.
				int[] selected = this.panel.filesList.getSelectedIndices();
				if (selected == null)
					return;

				// do nothing if the last element is selected
				for (int i = selected.length - 1; i >= 0; i--)
					if (selected[i] >= nFiles - 1)
						return;

				// we are OK to shift
				for (int i = selected.length - 1; i >= 0; i--)
				{
					// Going from the highest index down stops one move from displacing a selected
					// row not yet moved. With c and d selected in a,b,c,d,e, d moves first to give
					// a,b,c,e,d, then c gives a,b,e,c,d.
					int index = selected[i];
					String s = this.panel.listModel.getElementAt(index);
					this.panel.listModel.removeElementAt(index);
					this.panel.listModel.insertElementAt(s, index + 1);
				}

				// now update the indices selected
				for (int i = 0; i < selected.length; i++)
				{
					selected[i]++; // moved them down 1 place
					this.panel.filesList.setSelectedIndices(selected);
				}
			}
		}
		finally
		{
			this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
		}
	} // actionPerformed(ActionEvent)
} // class MultipleFileSelectionPanel$MoveDownActionListener

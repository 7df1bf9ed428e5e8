package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that removes selected files from the list of files.
 */
class MultipleFileSelectionPanel$RemoveSelectedActionListener implements ActionListener
{

	final MultipleFileSelectionPanel panel;

	/**
	 * Create the listener.
	 */
	MultipleFileSelectionPanel$RemoveSelectedActionListener(MultipleFileSelectionPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		int selectedIndex = -1;
		synchronized (this.panel.listModel)
		{
			try
			{
				// Each pass removes the lowest selected row and reads the selection again, because
				// removal shifts the later indices. The loop ends only when getSelectedIndex
				// returns -1.
				while ((selectedIndex = this.panel.filesList.getSelectedIndex()) >= 0)
					this.panel.listModel.removeElementAt(selectedIndex);
			}
			finally
			{
				this.panel.removeAllButton.setEnabled(this.panel.listModel.getSize() > 0);
			}
		}
	}
} // class MultipleFileSelectionPanel$RemoveSelectedActionListener

package com.velsavia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * An action listener that removes all files from the list of files.
 */
class MultipleFileSelectionPanel$RemoveAllActionListener implements ActionListener
{

	final MultipleFileSelectionPanel panel;

	/**
	 * Create the listener.
	 */
	MultipleFileSelectionPanel$RemoveAllActionListener(MultipleFileSelectionPanel panel)
	{
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		synchronized (this.panel.listModel)
		{
			this.panel.listModel.removeAllElements();
			// The list is now empty, so Remove All is disabled straight away; the next add
			// re-enables it.
			this.panel.removeAllButton.setEnabled(false);
		}
	}
} // class MultipleFileSelectionPanel$RemoveAllActionListener

package com.velsavia.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Remove All action listener.
 */
class MultipleImageSelectionPanel$RemoveAllActionListener
implements ActionListener {

	/**
	 * A Remove All action listener.
	 */
	MultipleImageSelectionPanel$RemoveAllActionListener(MultipleImageSelectionPanel panel) {
		super();

		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// clearFiles empties the list, disables Remove All and notifies the listeners.
		this.panel.clearFiles();
	} // actionPerformed()
	final MultipleImageSelectionPanel panel;

}

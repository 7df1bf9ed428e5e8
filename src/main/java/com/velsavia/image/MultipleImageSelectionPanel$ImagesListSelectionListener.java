package com.velsavia.image;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A selection listener for the images list, which enables the buttons that act on the selected
 * images only when some are selected.
 */
class MultipleImageSelectionPanel$ImagesListSelectionListener
implements ListSelectionListener {

	/**
	 * A selection listener for the images list.
	 */
	MultipleImageSelectionPanel$ImagesListSelectionListener(MultipleImageSelectionPanel panel) {
		super();

		this.panel = panel;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		boolean selected = !this.panel.imagesList.isSelectionEmpty();
		this.panel.removeSelectedButton.setEnabled(selected);
		this.panel.upButton.setEnabled(selected);
		this.panel.downButton.setEnabled(selected);
	} // valueChanged()
	final MultipleImageSelectionPanel panel;

}

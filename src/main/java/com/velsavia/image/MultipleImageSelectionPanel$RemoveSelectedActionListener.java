package com.velsavia.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Remove Selected action listener.
 */
class MultipleImageSelectionPanel$RemoveSelectedActionListener
implements ActionListener {

	/**
	 * A Remove Selected action listener.
	 */
	MultipleImageSelectionPanel$RemoveSelectedActionListener(MultipleImageSelectionPanel panel) {
		super();

		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		synchronized (this.panel.listModel) {
			try {
				int[] selectedIndices = this.panel.imagesList
						.getSelectedIndices();
				if (selectedIndices == null || selectedIndices.length == 0) {
					return;
				}

				// Removal goes bottom-up, so the indices still to be removed stay valid.
				for (int i = selectedIndices.length - 1; i >= 0; i--) {
					this.panel.listModel
							.removeElementAt(selectedIndices[i]);
				}
				this.panel.imagesList.clearSelection();
				this.panel.showNImages();
				this.panel.notifyChangeListeners();
			}
			finally {
				this.panel.removeAllButton
						.setEnabled(this.panel.listModel
								.getSize() > 0);
			}
		}
	} // actionPerformed()
	final MultipleImageSelectionPanel panel;

}

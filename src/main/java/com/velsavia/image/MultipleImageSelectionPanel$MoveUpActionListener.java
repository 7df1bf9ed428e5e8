package com.velsavia.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Move Up action listener.
 */
class MultipleImageSelectionPanel$MoveUpActionListener
implements ActionListener {
	
	/**
	 * A Move Up action listener.
	 */
	MultipleImageSelectionPanel$MoveUpActionListener(MultipleImageSelectionPanel panel) {
		super();

		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		synchronized (this.panel.listModel) {
			try {
				int[] selectedIndices = this.panel.imagesList
						.getSelectedIndices();
				if (selectedIndices == null) {
					return;
				}

				/* check that it is OK to move up all entries: */
				for (int i = 0; i < selectedIndices.length; i++) {
					// Index 0 cannot move up, so the whole move is refused.
					if (selectedIndices[i] < 1) { /*
												 * can't move single entry out of
												 * list!
												 */
						return; /*
								 * illegal to move entry to index of -1
								 */
					}
				}

				// Moves go top-down. For [1,2], 1 moves to 0 and then 2 moves to 1. Going
				// bottom-up would carry the entry from 2 on to 0.
				for (int i = 0; i < selectedIndices.length; i++) {
					int idx = selectedIndices[i];
					SelectedImagePanel entry = this.panel.listModel
							.getElementAt(idx);
					this.panel.listModel
							.removeElementAt(idx);
					this.panel.listModel
							.insertElementAt(entry, idx - 1);
				}
				/* insert preserves selection - fix the indices */
				for (int i = 0; i < selectedIndices.length; i++) {
					// Each index shifts by one so the selection follows its entries.
					selectedIndices[i]--;
					this.panel.imagesList
							.setSelectedIndices(selectedIndices);
				}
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

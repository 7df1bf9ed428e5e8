package com.velsavia.image;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A Move Down action listener.
 */
class MultipleImageSelectionPanel$MoveDownActionListener
implements ActionListener {
	
	/**
	 * A Move Down action listener.
	 */
	MultipleImageSelectionPanel$MoveDownActionListener(MultipleImageSelectionPanel panel) {
		super();

		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		synchronized (this.panel.listModel) {
			try {
				int nImages = this.panel.getNImages();
				int[] selectedIndices = this.panel.imagesList
						.getSelectedIndices();
				// With no selection JList returns an empty array, so the loops below do nothing.
				if (selectedIndices == null) {
					return;
				}

				/* check that it is OK to move down all entries: */
				for (int i = selectedIndices.length - 1; i >= 0; i--) {
					// If any selected entry is already last, nothing moves, so the selected
					// entries keep their spacing.
					if (selectedIndices[i] >= nImages - 1) {
						return;
					}
				}

				// Moves go bottom-up. For [2,3], 3 moves to 4 and then 2 moves to 3. Going
				// top-down would move the original entry 2 twice.
				for (int i = selectedIndices.length - 1; i >= 0; i--) { // work
																		// downwards,
																		// to
																		// preserve
																		// selection
					int idx = selectedIndices[i];
					SelectedImagePanel entry = this.panel.listModel
							.getElementAt(idx);
					this.panel.listModel
							.removeElementAt(idx);
					this.panel.listModel
							.insertElementAt(entry, idx + 1);
				}
				/* insert preserves selection - fix the indices */
				for (int i = 0; i < selectedIndices.length; i++) {
					// Each index shifts by one so the selection follows its entries.
					selectedIndices[i]++;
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

package com.velsavia.apps.anonymise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Keeps the output folder panel enabled only while the "specify the folder" check box is selected.
 */
class FolderToggleListener implements ActionListener
{
	final AnonymiserFrame frame;

	FolderToggleListener(final AnonymiserFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		this.frame.folderPanel.setEnabled(this.frame.specifyFolderCheckBox.isSelected());
	}
}

package com.velsavia.dicom.db;

import com.velsavia.dicomdir.PatientRecord;

import javax.swing.tree.TreePath;

/**
 * Deletes the item of the clicked tree node from the database, or undeletes it if it is deleted.
 */
class DeleteItemAction extends TreeNodeAction
{
	private final PatientRecord patientRecord;

	/**
	 * Creates the action.
	 *
	 * @param owner the pop-up menu listener of the database manager's tree.
	 * @param path  the path of the tree node that was clicked.
	 * @param patientRecord the record of the clicked tree node.
	 */
	DeleteItemAction(final TreeNodePopupListener owner, final TreePath path, final PatientRecord patientRecord)
	{
		super(owner, path);
		this.patientRecord = patientRecord;
	}

	@Override
	void perform(final DatabaseManagerFrame browser, final TreePath[] paths)
	{
		browser.setItemsDeleted(paths, !this.patientRecord.isAnonymized());
	}
}

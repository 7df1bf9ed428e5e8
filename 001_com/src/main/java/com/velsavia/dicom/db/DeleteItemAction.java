package com.velsavia.dicom.db;

import com.velsavia.dicomdir.PatientRecord;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.tree.TreePath;

/**
 * Deletes the item of the clicked tree node from the database, or undeletes it if it is deleted.
 */
class DeleteItemAction implements ActionListener
{
	private final TreeNodePopupListener owner;
	private final TreePath path;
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
		this.owner = owner;
		this.path = path;
		this.patientRecord = patientRecord;
	}

	@Override
	public void actionPerformed(final ActionEvent ev)
	{
		final DatabaseManagerFrame browser = this.owner.browser;
		browser.setItemsDeleted(new TreePath[] { this.path }, !this.patientRecord.isAnonymized());
	}
}

package com.velsavia.dicom.association;

import com.velsavia.util.Beep;
import com.velsavia.util.InvalidArgumentException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** 
 * A class to listen to the events from the Verify button.
 */
class VerifyButtonListener implements ActionListener
{
	/**
	 * The parent frame.
	 */
	final private JFrame parent;
	final private NodeList2 nodeList;
	
	/**
	 * Our constructor.
	 * 
	 * @param parent the parent frame for any error messages.
	 * @param nodeList the list of nodes that can be verified.
	 */
	VerifyButtonListener(final JFrame parent,
						 final NodeList2 nodeList)
	{
		this.parent = parent;
		this.nodeList = nodeList;
	}
	
	/**
	 * This method is called when the Verify button is clicked.
	 * It verifies the selected node.
	 */
	public void actionPerformed(final ActionEvent evt)
	{
		String[] nodeTitles = nodeList.getTitles();
		// A null or empty list shows an error and returns. This also guarantees that
		// nodeTitles[0], the dialog's default selection, exists.
		if (nodeTitles == null || nodeTitles.length < 1)
		{
			JOptionPane.showMessageDialog(this.parent,
										  "No nodes to verify",
										  "No current nodes",
										  JOptionPane.ERROR_MESSAGE);
			return;
		}

		// find out which of the current nodes to use
		String whichNodeToVerify = (String)JOptionPane.showInputDialog
		(
			this.parent,
			"Select a node to verify",
			"Select a node",
			JOptionPane.QUESTION_MESSAGE,
			null,
			nodeTitles,
			nodeTitles[0]
		);

		// The dialog returns null when the user cancels, and then nothing is verified.
		if (whichNodeToVerify != null)
		{
			try
			{
				// first check that we have a node to send to
				DicomNode nodeToVerify = DicomNode.findNodeByName(whichNodeToVerify);

				// verify can only be accessed by a LocalApplicationEntity
				if (this.parent instanceof com.velsavia.dicom.association.LocalApplicationEntity)
				{
					// Only a LocalApplicationEntity parent can supply the calling AE title. Any
					// other frame type is reported through the InvalidArgumentException catch
					// below.
					LocalApplicationEntity source = (LocalApplicationEntity)this.parent;
					String sourceTitle = source.getAeTitle();
					VerifyWorker worker = new VerifyWorker(this.parent, nodeToVerify, sourceTitle);
					// The echo runs in VerifyWorker.doInBackground, away from the event thread.
					// The result dialog is shown from done().
					worker.execute();
				}
				else
					throw new InvalidArgumentException("could not get this Application Entity's title");
			}
			catch (InvalidArgumentException e)
			{
				Beep.boop();
		        JOptionPane.showMessageDialog(this.parent,
		        							  "Error: " + e.getMessage() + ".",
		        							  "Verify Failed!",
		        							  JOptionPane.ERROR_MESSAGE);
			}
		}
	}

}

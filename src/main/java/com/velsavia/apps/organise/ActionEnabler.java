package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
	 * Enables and disables the orientation components of a ReorientationPanel.
	 */
	final class ActionEnabler implements ActionListener
	{
		/* The panel whose components are enabled and disabled. */
		final ReorientationPanel owner;
		
		/**
		 * Constructor.
		 */
		ActionEnabler(ReorientationPanel owner)
		{ super(); this.owner = owner; }

		/**
		 * Called when the check box is toggled.
		 *
		 * @param e the ActionEvent to be handled.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{ 
			// The event source is cast to JCheckBox, so this listener must only be attached to a
			// check box.
			boolean isChangeOrientation = ((JCheckBox)e.getSource()).isSelected();
			// Both orientation controls follow the check box state.
			this.owner.currentOrientationPanel.setEnabled(isChangeOrientation);
			this.owner.slicesReversedCheckBox.setEnabled(isChangeOrientation);
		}
	}

/*
 * Empties the owning frame's log area on each action, holding the area's monitor so it does not
 * interleave with other code that also locks on it.
 */
package com.velsavia.apps.convert;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClearTextListener implements ActionListener
{
	final DicomSendFrame owner;

	ClearTextListener(final DicomSendFrame owner)
	{
		this.owner=owner;

	}
    @Override
    public void actionPerformed(ActionEvent evt)
    {
		synchronized(this.owner.logArea)
		{
			this.owner.logArea.setText(null);
		}

    }
}

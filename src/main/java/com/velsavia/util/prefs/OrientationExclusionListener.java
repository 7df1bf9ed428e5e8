package com.velsavia.util.prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;

/**
 * Keeps two check boxes mutually exclusive: checking one unchecks the other. Both may be
 * unchecked.
 */
class OrientationExclusionListener implements ActionListener
{
	/** The two mutually exclusive check boxes. */
	private final AbstractButton first, second;

	/**
	 * Creates the listener, to be added to both check boxes.
	 *
	 * @param first  the first check box.
	 * @param second the second check box.
	 */
	OrientationExclusionListener(final AbstractButton first, final AbstractButton second)
	{
		this.first = first;
		this.second = second;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == this.first && this.first.isSelected())
			this.second.setSelected(false);
		else if (event.getSource() == this.second && this.second.isSelected())
			this.first.setSelected(false);
	}
} // class OrientationExclusionListener

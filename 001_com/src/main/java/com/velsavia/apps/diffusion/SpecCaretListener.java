package com.velsavia.apps.diffusion;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Listens to the fields of the gradient specifications editor: an edit makes the specification
 * in the editor differ from the one last saved.
 */
class SpecCaretListener implements CaretListener
{
	final OptionsDialog dialog;

	SpecCaretListener(final OptionsDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void caretUpdate(final CaretEvent e)
	{
		this.dialog.setModified(true);
	}

} // class SpecCaretListener

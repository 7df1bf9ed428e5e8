package com.velsavia.apps.diffusion;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Listens to the caret of the fields of the gradient specifications editor: a caret change (as
 * when a field is edited) marks the specification in the editor as changed since it was last saved.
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

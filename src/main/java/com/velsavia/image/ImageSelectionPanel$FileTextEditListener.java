package com.velsavia.image;

import java.io.File;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listener for changes to the file name on the text fields,
 * rather than waiting for an actual commit of a new file (e.g. by ENTER) .
 */
class ImageSelectionPanel$FileTextEditListener implements DocumentListener
{
	final ImageSelectionPanel panel;

	ImageSelectionPanel$FileTextEditListener(final ImageSelectionPanel panel0) {
		this.panel = panel0;
	}

	/**
	 * If the folder exists, sets the working directory, so that the file chooser opens in the right place.
	 * Then notifies the file text edit listeners.
	 *
	 * @param de DocumentEvent to manage.
	 */
    public void changedUpdate(final DocumentEvent de)
    {
		// Runs on every keystroke in either field, including the setText calls made inside
		// setFile. Each time the folder exists, the cached chooser is discarded. Partially typed
		// text that happens to name an existing folder also moves the working directory.
		File folder = this.panel.getFolder();
		if (folder != null && folder.exists())
		{
			this.panel.currentWorkingDirectory = folder;
			this.panel.imageChooser = null; // force the creation of a new image chooser
		}
		// Only this notification is suppressed while setFile is rewriting the fields. The
		// working-directory update above is not.
		if ( this.panel.enableFileTextChangeListener && (this.panel.fileTextEditListeners != null) )
		{
			ChangeEvent changeEvent = new ChangeEvent(this.panel);
			for (ChangeListener a : this.panel.fileTextEditListeners)
				a.stateChanged(changeEvent);
		}
	}

	/**
	 * If the folder exists, sets the working directory, so that the file chooser opens in the right place.
	 * Then notifies the file text edit listeners.
	 *
	 * @param de DocumentEvent to manage.
	 */
    public void insertUpdate(final DocumentEvent de)
    {
		// Same handling as changedUpdate, for text inserted into the field.
		File folder = this.panel.getFolder();
		if (folder != null && folder.exists())
		{
			this.panel.currentWorkingDirectory = folder;
			this.panel.imageChooser = null; // force the creation of a new image chooser
		}
		if ( this.panel.enableFileTextChangeListener && (this.panel.fileTextEditListeners != null) )
		{
			ChangeEvent changeEvent = new ChangeEvent(this.panel);
			for (ChangeListener a : this.panel.fileTextEditListeners)
				a.stateChanged(changeEvent);
		}
	}

	/**
	 * If the folder exists, sets the working directory, so that the file chooser opens in the right place.
	 * Then notifies the file text edit listeners.
	 *
	 * @param de DocumentEvent to manage.
	 */
    public void removeUpdate(final DocumentEvent de)
    {
		// Same handling as changedUpdate, for text removed from the field.
		File folder = this.panel.getFolder();
		if (folder != null && folder.exists())
		{
			this.panel.currentWorkingDirectory = folder;
			this.panel.imageChooser = null; // force the creation of a new image chooser
		}
		if ( this.panel.enableFileTextChangeListener && (this.panel.fileTextEditListeners != null) )
		{
			ChangeEvent changeEvent = new ChangeEvent(this.panel);
			for (ChangeListener a : this.panel.fileTextEditListeners)
				a.stateChanged(changeEvent);
		}
    } // removeUpdate()

}

package com.velsavia.geom3d;

import javax.swing.JDialog;

/**
 * A dialog, attached to the 3-D display frame, that loads one 3-D object (orthogonal planes, an iso-surface, a
 * surface from ROIs or a 3-D model) into the display.
 * <p>
 * The frame keeps a list of these dialogs, and unloads their objects when it is closed.
 */
@SuppressWarnings("serial")
public abstract class ThreeDObjectDialog extends JDialog
{
	/**
	 * Constructs a new (non-modal) dialog.
	 *
	 * @param parentFrame the 3-D display frame that the dialog is attached to.
	 * @param title the title of the dialog.
	 */
	protected ThreeDObjectDialog(final ImageDisplayFrame3D parentFrame, final String title)
	{
		super(parentFrame, title, false);
	}

	/**
	 * Unloads the object of this dialog from the 3-D display, if there is one.
	 *
	 * @return true if the object was unloaded.
	 */
	public abstract boolean unloadImage();
}

package com.velsavia.image;

import com.velsavia.util.MessageShower;

import java.awt.Cursor;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;

/**
 * A panel which is used to select the name of an image file to write (e.g. the base name of
 * the output images of a program).
 * <p>
 * Shows the file name to write. A click on the load button brings up an
 * {@link ImageFileChooser.SaveChooser} from which a new name can be chosen.
 */
public class OutputImageSelectionPanel extends ImageSelectionPanel
{
	/**
	 * Creates a new OutputImageSelectionPanel.
	 *
	 * @param messageShower a MessageShower to use to display feedback if errors occur.
	 */
	public OutputImageSelectionPanel(final MessageShower messageShower)
	{
		super(messageShower, (File)null, (Class<? extends ReadableImage>)null, false);
	}

	/**
	 * Shows a file chooser for saving, in response to the browsing button.
	 *
	 * @param parent the parent Component. Usually the browse button.
	 */
	@Override
	void showFileChooser(final JButton parent)
	{
		// The button is disabled while the chooser is showing, so a second one cannot be opened.
		final boolean parentEnabled = parent.isEnabled();
		parent.setEnabled(false);
		final Window window = this.getParentWindow();
		try
		{
			if (window != null)
				window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// The chooser is created on first use and then reused.
			if (this.imageChooser == null)
				this.imageChooser = new ImageFileChooser.SaveChooser(this.currentWorkingDirectory);
			else
				this.imageChooser.rescanCurrentDirectory();

			if (this.imageChooser.showDialog(parent) == JFileChooser.APPROVE_OPTION)
				this.setFile(this.imageChooser.getSelectedFile());
		}
		finally
		{
			if (window != null)
				window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			parent.setEnabled(parentEnabled);
		}
	} // showFileChooser()

} // class OutputImageSelectionPanel

/*
 * Lets the user pick several images in a modal dialog and hands them to a background
 * DimChangerWorker aimed at the owning MovieFrame. loadStack opens each selected image, starts the
 * worker and hides the dialog; on any failure it closes whichever images it opened and reports
 * through an error dialog and the status line. setBusy and setReady bracket the work by disabling
 * the dialog and switching the cursors of the dialog and the frame, and setReady runs through
 * finally on every path.
 */
package com.velsavia.apps.jim;

import com.velsavia.apps.organise.DimChangerWorker;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.Beep;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ComponentUtils;
import com.velsavia.util.DoneButton;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A dialog window from which loading of a stack of images can be initiated.
 */
final class LoadStackDialog extends JDialog
{
	// Instance variables
	final MultipleImageSelectionPanel imageSelectionPanel;
	/**
	 * Read-only status line, written only through setStatus.
	 */
	JTextField statusField = new JTextField();
	private final MovieFrame movieFrame;

	LoadStackDialog(final MovieFrame movieFrame)
	{
		super(movieFrame, "Load a Stack of Images", true);  // modal
		this.movieFrame = movieFrame;
		
		// image-choosing area
		this.imageSelectionPanel = new MultipleImageSelectionPanel(this);

		// build GUI
		Container contentPanel = this.getContentPane();
		contentPanel.setLayout(new GridBagLayout());

		this.statusField.setEditable(false);
		this.statusField.setBackground(Color.white);
		// Shows just the prefix "Load stack: " until a load starts.
		this.setStatus("");

		JButton loadButton;
		loadButton = new JButton("Load");
		loadButton.setMargin(ComponentUtils.NULL_INSETS);
		loadButton.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					loadStack();
				}
			}
		);

		DoneButton doneButton = new DoneButton(this, "Cancel", "Cancel Load from Stack");

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridBagLayout());
		GridBagConstrainer.constrain(topPanel,
			this.statusField,
			0, 0,            // gridx, gridy
			1, 1,            // gridwidth, gridheight
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.WEST,
			1.0, 0.0,        // xweight, yweight
			0, 0, 0, 0);     // padding: top, left, bottom, right
		GridBagConstrainer.constrain(topPanel,
			loadButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.EAST,
			0.0, 0.0,
			0, 0, 0, 0);
		GridBagConstrainer.constrain(topPanel,
			doneButton,
			GridBagConstraints.RELATIVE, 0,
			1, 1,
			GridBagConstraints.NONE,
			GridBagConstraints.EAST,
			0.0, 0.0,
			0, 0, 0, 2);

		// The selection panel takes all spare space (weights 1.0, 1.0), while the bottom row below
		// it only stretches across.
		GridBagConstrainer.constrain(contentPanel,
			this.imageSelectionPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.BOTH,
			GridBagConstraints.NORTHWEST,
			1.0, 1.0,
			0, 0, 0, 0);

		GridBagConstrainer.constrain(contentPanel,
			topPanel,
			0, GridBagConstraints.RELATIVE,
			1, 1,
			GridBagConstraints.HORIZONTAL,
			GridBagConstraints.SOUTH,
			1.0, 0.0,
			0, 0, 0, 0);

		this.pack();
	} // Constructor


	void loadStack()
	{
		this.setBusy();

        // Declared outside the try so the catch block can close the images that were already
        // opened.
        ReadableImage[] images = null;
		try
		{
            // get the images from the selection panel
            final int nImages = this.imageSelectionPanel.getNImages();
            // If opening fails partway, the remaining slots stay null, and the cleanup skips them.
            images = new ReadableImage[nImages];
            for (int i = 0; i < nImages; i++)
            {
                try
                {
                    images[i] = this.imageSelectionPanel.getReadableImage(i);
                }
                catch (InvalidImageException iie2)
                {
                    this.setStatus("couldn't open input image");
                    // The number is one-based, so a failure at index 2 reports image 3; rethrowing
                    // as InvalidArgumentException lets the catch show the message unchanged.
                    throw new InvalidArgumentException("could not open input image " + (i + 1) + ": " + iie2.getMessage());
                }
            }

            // After this point the dialog does not close the images on success; they stay with the
            // worker.
            DimChangerWorker worker = new DimChangerWorker(images,
                "LoadedFromStack",
                4,
                1,
                false,
                this.movieFrame,
                this.movieFrame,
                false);
			this.setStatus("started ...");
			worker.execute();
			// Hidden only after execute returns, so an error while building or starting the worker
			// leaves the dialog open to show it.
			this.setVisible(false); // hide the dialog once the worker has started.
		}
		catch (Throwable t)
		{
				// Catching Throwable means every failure closes the opened images; close errors
				// are ignored so the loop still reaches the rest.
				if (images != null)
                {
                    for (ReadableImage image: images)
                    {
                        try
                        {
                            if (image != null)
                                image.close();
                        }
                        catch (InvalidImageException | IOException ignored)
                        {
                        }
                    }
                }
				// Known types are checked first, each returning with its own status; anything else
				// also goes to ErrorConsole. The returns still run the finally block.
				if (t instanceof InvalidImageException)
				{
					this.showError("invalid input image: "+t.getMessage());
					this.setStatus("invalid input image");
					return;
				}
				if (t instanceof InvalidArgumentException)
				{
					this.showError(t.getMessage());
					this.setStatus("invalid input image");
					return;
				}
				if (t instanceof CancelledException)
				{
					this.setStatus("cancelled");
					return;
				}
				this.showError(t.getMessage());
				this.setStatus(t.getMessage());
				ErrorConsole.report(t);
				return;
		}
		finally
		{
			// Runs on success and on every error path, so the dialog is re-enabled even after it
			// has been hidden.
			this.setReady();
		}
	} // loadStack()


	/**
	 * Set busy image cursors.
	 */
	private void setBusy()
	{
		// Disabling the dialog stops a second Load click while this one is running.
		this.setEnabled(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		if (this.movieFrame != null)
			this.movieFrame.busyCursors();
	} // setBusy()


	/**
	 * Restore normal image cursors.
	 */
	private void setReady()
	{
		this.setEnabled(true);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			if (this.movieFrame != null)
				this.movieFrame.readyCursors();
	} // setReady()


	/**
	 * Shows an error dialog and beeps.
	 */
	void showError(final String error)
	{
		Beep.boop();
		// The message gets a prefix and a trailing period, e.g. "x" becomes "Error: x.".
		JOptionPane.showMessageDialog(this,  "Error: " + error + ".", "Error!", JOptionPane.ERROR_MESSAGE);
		// In loadStack, most error paths overwrite this status right after with a shorter one.
		this.setStatus("ERROR: " + error);
	} // showError()


	/**
	 * Clear status.
	 */
	void clearStatus()
	{
		this.setStatus("");
	} // clearStatus


	/**
	 * Set the status message.
	 */
	synchronized void setStatus(final String status)
	{
		this.statusField.setText("Load stack: " + status);
	} // setStatus()
} // class LoadStackDialog

package com.velsavia.apps.organise;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FrameUtils;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Util;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.io.IOException;

import javax.swing.JPanel;

/**
 * The superclass of all ImageOrganiser tools.
 */
abstract class OrganiserToolFrame extends ImageOrganiserFrame
{
	// panels for all components to be displayed in this frame
	final MultipleImageSelectionPanel imageSelectionPanel; // for image selection

	final JPanel optionPanel = new JPanel();

	/**
	 * Runs as a field initializer, after the superclass constructor but before any subclass field
	 * initializers. getProcessName() therefore must not depend on subclass instance fields, which
	 * are still at their default values here.
	 */
	String title = getProcessName();


	/**
	 * Constructs an OrganiserToolFrame, packs it and places it on the screen.
	 *
	 * @param parentComponent the frame which should be the parent of this frame.
	 * @param nodeName        the name of the node in the preferences tree for this tool.
	 */
	public OrganiserToolFrame(ImageViewer parentComponent,
							  final String nodeName)
	{
		super(parentComponent,
			  nodeName,
			  null);

		// These abstract getters are also called before the subclass constructor body runs, so
		// their results must come from constants, not from subclass state.
		this.doItButton.setText(this.getDoItText());
		this.doItButton.setToolTipText(this.getDoItToolTip());
		this.doneButton.setToolTipText(this.getDoneToolTip());

		// Must exist before the layout below, which adds it as the second row of the content pane.
		this.imageSelectionPanel = new MultipleImageSelectionPanel(this);

		// create the content pane
		final Container contentPane = this.getContentPane();

		// create the gridbag layout manager for the content panel
		contentPane.setLayout(new GridBagLayout());

		// Subclasses add their tool-specific controls to optionPanel, which sits between the image
		// selection row and the bottom panel.
		this.optionPanel.setLayout(new GridBagLayout());

		// add the panel widgets
		// 0th column, 0th row
		GridBagConstrainer.constrain(contentPane,
									 this.outputPanel,
									 0,
									 0,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.NORTHWEST,
									 1.0,
									 0.0,
									 0,
									 0,
									 0,
									 0);

		// 0th column, 1st row
		GridBagConstrainer.constrain(contentPane,
									 this.imageSelectionPanel,
									 0,
									 GridBagConstraints.RELATIVE,
									 1,
									 1,
									 GridBagConstraints.BOTH,
									 GridBagConstraints.NORTHWEST,
									 1.0,
									 1.0,
									 0,
									 0,
									 0,
									 0);

		// 0th column, 2nd row
		GridBagConstrainer.constrain(contentPane,
									 this.optionPanel,
									 0,
									 GridBagConstraints.RELATIVE,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.CENTER,
									 1.0,
									 0.0,
									 0,
									 0,
									 0,
									 0);

		// 0th column, 3rd row
		GridBagConstrainer.constrain(contentPane,
									 this.bottomPanel,
									 0,
									 GridBagConstraints.RELATIVE,
									 1,
									 1,
									 GridBagConstraints.HORIZONTAL,
									 GridBagConstraints.SOUTH,
									 1.0,
									 0.0,
									 0,
									 0,
									 0,
									 0);

		// auto-size the frame
		this.pack();

		// set the frame position
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = this.getSize();
		if (parentComponent == null)    // doesn't have a parent
		{
			// Centred horizontally, 25 pixels from the top. For example, a 1920-wide screen and a
			// 600-wide frame give x = (1920 - 600) / 2 = 660.
			this.setLocation((screenSize.width - frameSize.width) / 2, 25);
		}
		else
		{
			this.setLocation(25, 25);
		}

		// Called after pack() and setLocation(), so it works on the final size and position.
		FrameUtils.makeFullyVisible(this);

	} // constructor


	@Override
	public void setVisible(boolean suggestion)
	{
		super.setVisible (suggestion);
		// The frame must actually have become hidden, not just have been asked to hide, before the
		// input list is cleared, and only when the user preference asks for it.
		if (!suggestion && !this.isVisible() && Util.getPreferredClearInputFieldOnToolClose())
		{
			this.imageSelectionPanel.clearFiles();
		}
	}


	/**
	 * This is the task carried out by the "Do It" button. It starts a worker to carry out the task in a background thread.
	 *
	 * @throws InvalidArgumentException if an input image cannot be opened or the worker cannot be created.
	 */
	@Override
	public void doIt()
		throws InvalidArgumentException
	{
		// readyCursors() in the finally block restores the cursors on every exit path, including
		// the exceptions thrown below.
		this.busyCursors();
		try
		{
			int nImages = this.imageSelectionPanel.getNImages();
			// With no images selected, this is an empty array and the worker is still created with
			// it.
			ReadableImage[] images = new ReadableImage[nImages];
			for (int i = 0; i < nImages; i++)
			{
				try
				{
					images[i] = this.imageSelectionPanel.getReadableImage(i);
				}
				catch (IOException ioe)
				{
					this.showStatus("couldn't open input image");
					ImageUtils.closeImages(images);
					// The image number in the message is 1-based. For example, index 0 is reported
					// as "input image 1".
					throw new InvalidArgumentException("could not open input image " + (i + 1) + ": " + ioe.getMessage(), ioe);
				}
				catch (InvalidImageException iie)
				{
					this.showStatus("couldn't open input image");
					ImageUtils.closeImages(images);
					throw new InvalidArgumentException("could not open input image " + (i + 1) + ": " + iie.getMessage(), iie);
				}
			}

			boolean saveToDisk = false;
			if (this.saveToDiskButton.isSelected())
				saveToDisk = true;

			try
			{
				// A CancelledException from createWorker is treated as a user cancel below, not as
				// an error.
				MonitorWorker worker = this.createWorker(images, this, this.imageDisplayer, saveToDisk);

				// create and start the worker thread to do the actual work
				this.showStatus("started ...");
				this.addActionWorker(worker);
				worker.execute();

			}
			catch (Throwable t)
			{
				// close any input files
				for (ReadableImage image : images)
				{
					try
					{
						// Every slot was filled by the loop above. Close failures are ignored so
						// the original Throwable is the one reported.
						image.close();
					}
					catch (InvalidImageException ignored)
					{
					}
					catch (IOException ignored)
					{
					}
				}

				// A cancel ends quietly with a status message. Any other failure is rethrown as
				// InvalidArgumentException, keeping the cause.
				if (!(t instanceof CancelledException))
					throw new InvalidArgumentException(t.getMessage(), t);

				this.showStatus("cancelled");
			}
		}
		finally
		{
			this.readyCursors();
		}
	} // doIt()


	abstract String getProcessName();

	abstract String getDoItText();

	abstract String getDoItToolTip();

	abstract String getDoneToolTip();

	/**
	 * May throw CancelledException to abandon the run. doIt() then closes the images and reports
	 * "cancelled".
	 */
	abstract MonitorWorker createWorker(ReadableImage[] images, OrganiserToolFrame frame, ImageViewer imageDisplayer, boolean saveToDisk)
		throws CancelledException, InvalidArgumentException;


} // class OrganiserToolFrame

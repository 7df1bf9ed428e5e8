package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.awt.GridBagConstraints;

/**
 * The Mosaic De-Mosaicer.
 *
 */
public class DeMosaicFrame extends OrganiserToolFrame
{
	/**
	 * Constructs a mosaic De-Mosaicer with no pre-supplied ImageViewer.
	 */
	DeMosaicFrame()
	{
		this((ImageViewer)null);
	}

	/**
	 * Constructs a Mosaic De-Mosaicer that will De-Mosaic the images that are currently in
	 * the given ImageViewer.
	 *
	 * @param imageViewer the input ImageViewer.
	 */
	public DeMosaicFrame(ImageViewer imageViewer)
	{
		// The dimensionPanel field initializer has already run at this point, but layoutPanel needs
		// this frame and so must be created here, before the layout calls below.
		super(imageViewer, "De-Mosaic");
		this.setIconImages(DeMosaicIcons.getIconImages());

		this.layoutPanel = new MosaicPanel(this);

		// Dimensionality goes in row 0 of the option panel and the mosaic layout in row 1; both
		// stretch horizontally only.
		GridBagConstrainer.constrain(this.optionPanel, this.dimensionPanel, 0, 0, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);
		GridBagConstrainer.constrain(this.optionPanel, this.layoutPanel, 0, 1, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0, 0, 0, 0, 0);

		this.pack();
	}

	@Override
	public synchronized void showStatus(String message)
	{
		if (message != null)
			this.statusText.setText("De-mosaic: " + message);
		else
			this.statusText.setText("De-mosaic: ");
	}

	@Override
	MonitorWorker createWorker(ReadableImage[] inputImages,
														 OrganiserToolFrame frame,
														 ImageViewer viewer,
														 boolean display)
					throws com.velsavia.util.CancelledException,
					com.velsavia.util.InvalidArgumentException
	{
		try
		{
			// The layout is resolved from the first image only and is then applied to every input,
			// so at least one image is required.
			if (inputImages == null ||
				inputImages.length < 1)
			{
				throw new InvalidArgumentException("select one or more input images");
			}
			return new DeMosaicWorker(inputImages, this.dimensionPanel.getDimension(), this.layoutPanel.resolveLayout(inputImages[0]), frame, viewer, display);
		}
		catch (InvalidImageException e)
		{
			// Wrapped so callers see only the declared exception types; the original is kept as
			// the cause.
			throw new InvalidArgumentException(e.getMessage(), e);
		}
	}

	@Override
	String getProcessName()
	{
		return "de-mosaic";
	}

	@Override
	String getDoItText()
	{
		return "De-Mosaic";
	}

	@Override
	String getDoItToolTip()
	{
		return "De-Mosaic the input image(s)";
	}

	@Override
	String getDoneToolTip()
	{
		return "Finish with De-Mosaic";
	}

	private final ImageDimensionPanel dimensionPanel = new ImageDimensionPanel();
	private final MosaicPanel layoutPanel;

}

package com.velsavia.geom3d;

import com.velsavia.dicomdir.ImportedImage;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.io.UnsetFileException;
import com.velsavia.io.UnsetImageException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIFileSelectionPanel;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.CancelledException;
import com.velsavia.util.GridBagConstrainer;
import com.velsavia.util.ImageLoaderWorker;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jogamp.vecmath.Color3f;

/**
 * A dialog window to select ROIs for 3D display.
 */
@SuppressWarnings("serial")
class ROISelectionDialog extends IsoSurfaceSelectionDialog implements MessageShower
{
	/** The description to be used when referring to this surface in the display list. */
	static final String DESCRIPTION = "from ROIs";

	/** Panel to select ROIs. */
	private final ROIFileSelectionPanel roiSelectionPanel;

    /** Selected when a surface is required. */
	final JRadioButton      surfaceButton   = new JRadioButton("Generate a surface");

    /** Selected when just ROI outlines are required. */
    private final JRadioButton outlinesButton = new JRadioButton("Show outlines");

	/** The thread that loads the ROIs. */
	private ROILoaderThread  roiLoaderThread = null;

	/** ROI outline geometry generator to use, if required. */
	ROIOutlineGenerator roiOutlineGenerator = null;

	/**
	 * Constructor.
	 *
	 * @param parentFrame ImageDisplayFrame3D that this dialog will belong to.
	 */
	ROISelectionDialog(final ImageDisplayFrame3D parentFrame)
	{
		super(parentFrame, "ROI Selector");
		this.surfaceButton.setToolTipText("Select to create 3-D solid objects from the ROIs");
		this.outlinesButton.setToolTipText("Select to show the ROIs as outlines");
        this.doneButton.setToolTipText("Close and unload the ROI-derived 3-D objects");

		// Any change of ROI file calls update(), which rebuilds the displayed geometry from the
		// newly chosen ROIs.
		this.roiSelectionPanel = new ROIFileSelectionPanel(this, "contains the ROIs to be displayed");
        this.roiSelectionPanel.setBorder(new TitledBorder("ROI file"));
        this.roiSelectionPanel.setToolTipText("contains the ROIs used to generate a surface or outlines");
		this.roiSelectionPanel.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(final ChangeEvent e)
            {
                update();
            }
        });

        // The group allows only one of surface or outlines to be selected. Both buttons share one
        // listener because either change needs the same refresh.
        final ButtonGroup surfaceOrOutlinesGroup = new ButtonGroup();
        surfaceOrOutlinesGroup.add(this.surfaceButton);
        surfaceOrOutlinesGroup.add(this.outlinesButton);
        final ModeActionListener modeActionListener = new ModeActionListener();
        this.surfaceButton.addActionListener(modeActionListener);
        this.outlinesButton.addActionListener(modeActionListener);

        // start with surface selected
        this.surfaceButton.setSelected(true);

        final JPanel selectSurfaceOrOutlinesPanel = new JPanel();
        selectSurfaceOrOutlinesPanel.setBorder(new TitledBorder("ROI Display mode"));
        selectSurfaceOrOutlinesPanel.setLayout(new GridBagLayout());
        GridBagConstrainer.constrain(selectSurfaceOrOutlinesPanel,
            this.surfaceButton,
            0, 0,
            1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(selectSurfaceOrOutlinesPanel,
            this.outlinesButton,
            1, 0,
            1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0.0, 0.0,
            0, 0, 0, 0);
        // This empty panel is the only cell with a non-zero x weight, so it takes the spare width
        // and keeps the two buttons at the left.
        GridBagConstrainer.constrain(selectSurfaceOrOutlinesPanel,
            new JPanel(),
            2, 0,
            1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.EAST,
            1.0, 0.0,
            0, 0, 0, 0);

        // remove image-related panels
        this.optionalItemsPanel.remove(this.fidelityPanel);
        // The ROI path always resamples at the fixed Fidelity.EXTRA_HIGH voxel count and uses no
        // intensity threshold, so these controls do not apply here.
        this.optionalItemsPanel.remove(this.thresholdSliderPanel);

        // add the ROI selection panel and the surface/outlines selector
        GridBagConstrainer.constrain(this.optionalItemsPanel,
				this.roiSelectionPanel,
				0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

		GridBagConstrainer.constrain(this.optionalItemsPanel,
				selectSurfaceOrOutlinesPanel,
                0, GridBagConstraints.RELATIVE,
				1, 1,
				GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
				1.0, 0.0,
				0, 0, 0, 0);

		this.pack();
	}

	/**
	 * This method loads the ROIs.
	 */
	final void update()
	{
		// stop any worker thread that is running
		if ((this.roiLoaderThread != null) &&
			this.roiLoaderThread.isAlive())
		{
			// The previous loader is cancelled and joined before a new one is made, so two loaders
			// never remove and add generators on the canvas at once. An interrupt while waiting is
			// ignored, and the new loader is started anyway.
			this.roiLoaderThread.cancel();
			try
			{
				this.roiLoaderThread.join();
			}
			catch (InterruptedException e)
			{
				// do nothing
			}
		}

		try
		{
			// Building the loader resamples the input image on this calling thread. It throws
			// InvalidArgumentException when there are no ROIs or no usable image, and then nothing
			// is started.
			this.roiLoaderThread = new ROILoaderThread(this.roiSelectionPanel.getROIs());
			this.roiLoaderThread.setPriority(Thread.NORM_PRIORITY);
			this.roiLoaderThread.start();
		}
		catch (InvalidArgumentException e)
		{
			this.showError(e.getMessage());
		}
		catch (UnsetFileException e)
		{
			// A ROI file that is not yet chosen, or not found, is reported as status rather than
			// as an error.
			this.showStatus(e.getMessage());
		}
		catch (FileNotFoundException e)
		{
			this.showStatus(e.getMessage());
		}
		catch (IOException e)
		{
			this.showError(e.getMessage());
		}
	}

	/**
	 * Load the image used by this dialog.
	 * This is over-ridden here to force the ROI list to be updated.
	 *
	 * @param image   Image to be loaded.
	 * @param worker the invoking worker, or null if not invoked from a worker.
	 * @return <code>true</code> if image has been successfully loaded, <code>false</code> otherwise
	 */
	@Override
	public boolean loadImage(final ReadableImage image, final ImageLoaderWorker worker)
	{
		this.unloadImage();

        // Returns true even when update() cannot start a loader; such failures are only shown as
        // messages.
        try
        {
            this.busyCursors();

            this.currentImageName = image.getSuggestedFileName();
            if (image instanceof ImportedImage)
                this.inputImageSelectionPanel.loadImage(image, worker); // only an ImportedImage is loaded into the input image panel here

            // update ROIs
            this.update();

            // all done
            return true;
        }
        finally // make sure we ready up the cursors
        {
            this.readyCursors();
        }
	}

    /**
     * Unload the image used by this dialog.
     * Over-ridden here to unload any ROIs as well.
     *
     * @return true if the image has been unloaded, false if it was unsuccessful.
     */
	@Override
    public boolean unloadImage()
    {
        // stop any worker that's running
        if ((this.roiLoaderThread != null) &&
                this.roiLoaderThread.isAlive())
        {
            // The loader is joined before the outline generator is removed, so it cannot add
            // geometry after this method has cleared it.
            this.roiLoaderThread.cancel();
            try
            {
                this.roiLoaderThread.join();
            }
            catch (InterruptedException e)
            {
                // do nothing
            }
        }

        // if we have a previously added outline generator, unload it
        if (this.roiOutlineGenerator != null)
        {
            this.parentFrame.imageDisplayCanvas3D.removeGeometryGenerator(this.roiOutlineGenerator);
            this.roiOutlineGenerator = null;
        }

        // do the rest
        return super.unloadImage();
    }

    /**
     * Sets the colour of the geometry.
     *
     * @param color the new colour.
     */
	@Override
    void setColor(final Color color)
    {
        // While outlines are shown, appearance changes go to the outline generator; otherwise the
        // superclass applies them to the surface. The loader removes both old generators before
        // adding one, so only one is ever set.
        if (this.roiOutlineGenerator != null)
            this.roiOutlineGenerator.setColor(color);
        else
            super.setColor(color);
    }

	/**
	 * Uses the same routing as setColor.
	 */
	@Override
    void setGeometryOpacity(final float opacity)
    {
        if (this.roiOutlineGenerator != null)
            this.roiOutlineGenerator.setGeometryOpacity(opacity);
        else
            super.setGeometryOpacity(opacity);
    }

	/**
	 * Uses the same routing as setColor.
	 */
	@Override
    void setShininess(final float shininess)
    {
        if (this.roiOutlineGenerator != null)
            this.roiOutlineGenerator.setShininess(shininess);
        else
            super.setShininess(shininess);
    }

    /**
	 * Listen for change in choice of surface or outlines, and update accordingly.
	 */
	private class ModeActionListener implements ActionListener
	{
		/**
		 * Respond to a change in the display mode.
		 * This method is called when a button state changes.
		 *
		 * @param e the action event (not actually used).
		 */
		@Override
		public void actionPerformed(final ActionEvent e)
		{
            // Cut-out and render mode are only passed to the surface build, so they are disabled
            // in outline mode. update() then rebuilds the geometry in the new mode.
            ROISelectionDialog.this.cutOutCheckBox.setEnabled(ROISelectionDialog.this.surfaceButton.isSelected());
            ROISelectionDialog.this.renderModePanel.setEnabled(ROISelectionDialog.this.surfaceButton.isSelected());
			ROISelectionDialog.this.update();
		}
	}

	/**
	 * Thread to load ROIs and build the isosurface.
	 */
	private final class ROILoaderThread extends CancellableThread
	{
		/** Image selection dialog. */
		private final ROISelectionDialog selectionDialog;

		/** The resampled image we're going to create. */
		private final WritableImage image;

        /** The ROIs. */
        private final List<ROI> rois;

		/**
		 * The constructor.
		 *
	     * @param rois the ROIs to work on.
	     *
	     * @throws InvalidArgumentException if no ROIs or no image have been set.
		 */
		ROILoaderThread(final List<ROI>rois)
			throws InvalidArgumentException
		{
            super();
			this.setName(this.getClass().getSimpleName());
            // A null or empty ROI list is rejected here, so run() always has at least one ROI.
            if ((rois == null) || (rois.size() == 0))
                throw new InvalidArgumentException("no rois are set");
            // The input image below is opened only for resampling and is closed by
            // try-with-resources. The resampled copy belongs to this thread and is closed at the
            // end of run().
            this.rois = rois;

			// check there is an image to work with
			try (ReadableImage im = ROISelectionDialog.this.inputImageSelectionPanel.getReadableImage())
            {
                // resample the image at the higher resolution
                this.image = ImageUtils.autoResample(im, Fidelity.EXTRA_HIGH.getNVoxels(), SubSampleType.BY_AVERAGING, false, false);
            }
            catch (UnsetImageException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
			catch (InvalidImageException e)
			{
				throw new InvalidArgumentException(e.getMessage(), e);
			}
            catch (IOException e)
            {
                throw new InvalidArgumentException(e.getMessage(), e);
            }
            catch (CancelledException e)
            {
                // Cancellation during resampling becomes an InvalidArgumentException, which
                // update() shows as an error.
                throw new InvalidArgumentException("cancelled");
            }

            this.selectionDialog = ROISelectionDialog.this;
		}

		/**
		 * Runnable method.
		 */
		@Override
		public void run()
		{
			// With no 3-D canvas the thread ends before taking busy cursors, so there is nothing
			// to reset.
			if (ROISelectionDialog.this.parentFrame.imageDisplayCanvas3D == null)
			{
				ImageUtils.closeImages(this.image); // we no longer need this image
				return; // it's all over
			}

			ROISelectionDialog.this.busyCursors();

			float [] colorFloats = ROISelectionDialog.this.colorButton.getColor().getRGBColorComponents(null);
			Color3f surfaceColor3f = new Color3f(colorFloats[0], colorFloats[1],  colorFloats[2]);
			float surfaceShininess = ROISelectionDialog.this.getShininess();
			float surfaceOpacity = 1.0f - ROISelectionDialog.this.alphaPanel.getAlpha(); // 1 = opaque

            // get the render mode
            RenderMode renderMode = ROISelectionDialog.this.getRenderMode();

			try
			{
				// This must be worked out before the old generators are removed below; after
				// removal both fields are null and it would always read true.
				boolean normalSet = (ROISelectionDialog.this.isoSurfaceGenerator == null && ROISelectionDialog.this.roiOutlineGenerator == null); // true if there was no previous geometry
	            // Saving is disabled during the rebuild and re-enabled only after a surface is
	            // added. Outline mode, or a failed rebuild, leaves saving off.
	            ROISelectionDialog.this.saveVRMLMenuItem.setEnabled(false);
	            ROISelectionDialog.this.saveOBJMenuItem.setEnabled(false);
	            ROISelectionDialog.this.saveSTLMenuItem.setEnabled(false);

	            // Both old generators are removed and cleared, whichever mode produced them.
	            if (ROISelectionDialog.this.isoSurfaceGenerator != null)
					ROISelectionDialog.this.parentFrame.imageDisplayCanvas3D.removeGeometryGenerator(ROISelectionDialog.this.isoSurfaceGenerator);
				ROISelectionDialog.this.isoSurfaceGenerator = null;

                if (ROISelectionDialog.this.roiOutlineGenerator != null)
                    ROISelectionDialog.this.parentFrame.imageDisplayCanvas3D.removeGeometryGenerator(ROISelectionDialog.this.roiOutlineGenerator);
                ROISelectionDialog.this.roiOutlineGenerator = null;

                ControlPanel3D controlPanel3D = ROISelectionDialog.this.parentFrame.controlPanel3D;

                // compute the iso surface
                if (ROISelectionDialog.this.surfaceButton.isSelected())
				{
					// The surface build is given this thread's cancel flag, as is the outline
					// generator below.
					ROISelectionDialog.this.isoSurfaceGenerator = IsoSurfaceGenerator.newInstance(this.selectionDialog,
                            this.image,
                            this.rois,
                            controlPanel3D.getCutOutPoint(),
                            controlPanel3D.getCutOutType(),
                            controlPanel3D.getFlip(),
                            this.flag);
                    ROISelectionDialog.this.parentFrame.imageDisplayCanvas3D.addGeometryGenerator(ROISelectionDialog.this.isoSurfaceGenerator, normalSet);
					ROISelectionDialog.this.saveVRMLMenuItem.setEnabled(true); // only surfaces can be saved
					ROISelectionDialog.this.saveOBJMenuItem.setEnabled(true);
					ROISelectionDialog.this.saveSTLMenuItem.setEnabled(true);
				}
				else
                {
                    ROISelectionDialog.this.roiOutlineGenerator = new ROIOutlineGenerator(this.image,
                            this.rois,
                            this.selectionDialog, this.flag);
                    ROISelectionDialog.this.parentFrame.imageDisplayCanvas3D.addGeometryGenerator(ROISelectionDialog.this.roiOutlineGenerator, normalSet);
                }
            }
			catch (InvalidImageException e)
			{
				// An unusable image is reported as status; ROI, IO and instantiation failures are
				// reported as errors.
				this.selectionDialog.showStatus(e.getMessage());
            }
            catch (ROIException | IOException | InstantiationException e)
			{
				this.selectionDialog.showError(e.getMessage());
            }
            catch (CancelledException e)
            {
                this.selectionDialog.showStatus("cancelled");
            }
            finally
            {
                try
                {
                    this.image.close(); // we no longer need this image, so we can close it to recover resources
                }
                catch (InvalidImageException | IOException e)
                {
                    // do nothing, as we won't be using this image further
                }
                // Balances busyCursors() on every path after the canvas check.
                ROISelectionDialog.this.readyCursors();
            }
		}
	}
}

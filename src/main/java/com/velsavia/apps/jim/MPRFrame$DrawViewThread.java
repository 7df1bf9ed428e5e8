package com.velsavia.apps.jim;

import com.velsavia.geom3d.Cuboid;
import com.velsavia.image.ColourVolumeInterpolator;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;

import java.awt.Cursor;

/**
 * The DrawViewThread class, which encapsulates a view-drawing thread.
 * This thread can be cancelled.
 */
final class MPRFrame$DrawViewThread extends Thread
{
	final MPRFrame frame;
	/** set to true if the thread has been cancelled. */
	private volatile boolean cancelled = false;

	/**
	 * Creates a view-drawing thread for an MPRFrame.
	 *
	 * @param frame the MPRFrame whose view is drawn.
	 */
	MPRFrame$DrawViewThread(MPRFrame frame)
	{
		this.frame = frame;
	}

	/**
	 * To cancel the drawing.
	 * The thread stops the next time it checks the cancelled flag.
	 */
	void cancel()
	{
		this.cancelled = true;
	}

	@Override
	public void run()
	{
		// The frame stays disabled while drawing. The finally block re-enables it on every exit,
		// including cancellation.
		this.frame.setEnabled(false);
		// A preview volume, while one is set, takes priority over the committed volume.
		Cuboid dispVolume =  this.frame.previewVolume != null ? this.frame.previewVolume : this.frame.resamplingVolume;
		// The interpolators are read once, so a concurrent rebuild of the frame's fields cannot
		// switch them mid-draw.
		VolumeInterpolator vvi =  this.frame.volumeInterpolator;
		ColourVolumeInterpolator cvi =  this.frame.colourVolumeInterpolator;
		VolumeInterpolator ovi =  this.frame.overlayVolumeInterpolator;
		ColourVolumeInterpolator ocvi =  this.frame.overlayColourVolumeInterpolator;
		try
		{
			if ((vvi != null || cvi != null) && dispVolume != null)
			{
				ViewableImage image = this.frame.mainDisplay.getViewableImage();
				if (image != null)
				{
					// do the bulk of the work
					PixelDataType imagePixelDataType = image.getPresentationPixelDataType();
					// The overlay data type comes from the first overlay panel, or is null when
					// there is none. In that case the overlay interpolators are also null, since
					// updateOverlayInterpolators() builds them only from that panel.
					PixelDataType overlayPixelDataType =
						(this.frame.mainDisplay.imageOverlayDialog != null && this.frame.mainDisplay.imageOverlayDialog.getPanelCount() > 0) ?
							this.frame.mainDisplay.imageOverlayDialog.getPanel(0).getPixelDataType() :
							null;
					try
					{

						// create ViewableSlices from the interpolator output
						float[] floatSlice = null,
								 floatBackground = null;
						byte[] byteSlice = null,
							   byteBackground = null;
						ViewableSlice[]	      backgrounds = new ViewableSlice[3],
											      slices = new ViewableSlice[3],
											      overlays = new ViewableSlice[3];
						PixelDataType pixelDataType;
						int nCols,
							nRows,
							nSlices,
							width = 0,
							height = 0;

						// get the dimensions of the displayed volume
						nCols = dispVolume.getNCols();
						nRows = dispVolume.getNRows();
						nSlices = dispVolume.getNSlices();

						// create slices from the interpolators
						for (int i = 0; i < 3; i++)
						{
							// extract a slice from the resampling volume
							switch (i)
							{
								// Plane sizes follow the volume axes. For 256 columns × 256 rows ×
								// 40 slices, XY is 256×256, YZ is 40×256 (width = slices) and XZ
								// is 256×40.
								case 0:
									floatSlice = dispVolume.getXYPlane();
									floatBackground = dispVolume.getBackgroundXYPlane();
									width = nCols;
									height = nRows;
								break;
								case 1:
									floatSlice = dispVolume.getYZPlane();
									floatBackground = dispVolume.getBackgroundYZPlane();
									width = nSlices;
									height = nRows;
								break;
								case 2:
									floatSlice = dispVolume.getXZPlane();
									floatBackground = dispVolume.getBackgroundXZPlane();
									width = nCols;
									height = nSlices;
								break;
								default:
									assert false : "invalid switch in case: " + i;
							}
							// interpolate the selected plane
							if (vvi != null)
							{
								// sliceValues feed the 3D plane view. The background locations are
								// sampled at twice the resolution on each axis for the MPR panels,
								// so a 40×256 plane gives an 80×512 background.
								final float[] sliceValues = vvi.interpolate(floatSlice, (float[]) null);
								final float[] backgroundValues = vvi.interpolate(floatBackground, (float[]) null);
								// Cancellation is checked after each expensive interpolation, so a
								// superseded draw stops early and never touches the panels.
								if (cancelled)	return;
								// create ViewableSlices from the results
								// rely on complex mode for the re-sampled image
								if (imagePixelDataType.isComplex())
									pixelDataType = PixelDataType.COMPLEX;
								else
									pixelDataType = PixelDataType.FLOAT;
								slices[i] = ViewableSlice.create(sliceValues, pixelDataType, frame.colourMapping, width, height, 0, false, frame.complexMode);
								backgrounds[i] = ViewableSlice.create(backgroundValues, pixelDataType, frame.colourMapping, width * 2, height * 2, 0, false, frame.complexMode);
							}
							else if (cvi != null)
							{
								byteSlice = cvi.interpolate(floatSlice, (byte[]) null);
								byteBackground = cvi.interpolate(floatBackground, (byte[]) null);
								if (cancelled)	return;
								slices[i] = ViewableSlice.create(byteSlice, imagePixelDataType, frame.colourMapping, width, height, 0, false, (ComplexMode) null);
								backgrounds[i] = ViewableSlice.create(byteBackground, imagePixelDataType, frame.colourMapping, width * 2, height * 2, 0, false, (ComplexMode) null);
							}
							if (cancelled)	return;
							if (slices[i] != null)
								slices[i].setDisplayRangeInverted(frame.minFov, frame.maxFov, frame.flip);
							if (backgrounds[i] != null)
								backgrounds[i].setDisplayRangeInverted(frame.minFov, frame.maxFov, frame.flip);

							// interpolate the overlay, if there is one
							if (cancelled)	return;
							if (ovi != null || ocvi != null)
							{
								if (ovi != null)	// only one interpolator should be non-null for the overlay
								{
									// The overlay is sampled at the background locations, so it
									// lines up pixel for pixel with the double-resolution panel
									// image.
									final float[] overlayValues = ovi.interpolate(floatBackground, (float[]) null);
									if (cancelled)	return;
									// create ViewableSlice from the result
									// rely on complex mode for the re-sampled overlay image
									if (overlayPixelDataType.isComplex())
										pixelDataType = PixelDataType.COMPLEX;
									else
										pixelDataType = PixelDataType.FLOAT;
									overlays[i] = ViewableSlice.create(overlayValues, pixelDataType, frame.overlayColourMapping, width * 2, height * 2, 0, true, frame.overlayComplexMode);
								}
								else if (ocvi != null)
								{
									byteSlice = ocvi.interpolate(floatBackground, (byte[]) null);
									if (cancelled)	return;
									overlays[i] = ViewableSlice.create(byteSlice, overlayPixelDataType, frame.overlayColourMapping, width * 2, height * 2, 0, true, (ComplexMode) null);
								}
								if (cancelled)	return;
								if (overlays[i] != null)
									overlays[i].setDisplayParams(frame.overlayMinFov,
																 frame.overlayMaxFov,
																 frame.flip,	// must flip the overlay with the MPR image!
																 frame.threshold,
																 frame.thresholdEnabled);
							}
							if (cancelled)	return;
						}

						// display the sliced images on the MPRPanels
						MPRPanel panel;
						float width_mm = 0.0F,
							  height_mm = 0.0F;
						final float xPixelSize = dispVolume.getPixelXSize();
						final float yPixelSize = dispVolume.getPixelYSize();
						final float zPixelSize = dispVolume.getPixelZSize();
						for (int i = 0; i < 3; i++)
						{
							panel = this.frame.panels[i];
							// A panel whose handle is being dragged keeps its current slices. The
							// 3D plane view below is still updated.
							if (!panel.hasActiveHandle())
							{
								// only update the MPR panel if a handle isn't being dragged!
								switch (i)
								{
									// These values are the pixel sizes along each panel's
									// horizontal and vertical axes, following the same plane
									// layout as the switch above.
									case 0:
										width_mm = xPixelSize;
										height_mm = yPixelSize;
										break;
									case 1:
										width_mm = zPixelSize;
										height_mm = yPixelSize;
										break;
									case 2:
										width_mm = xPixelSize;
										height_mm = zPixelSize;
										break;
								}
								panel.setSlices(backgrounds[i],
												overlays[i],
												width_mm,
												height_mm);
							}
						}
						// Show the slices in the three plane panel
						this.frame.threePlanePanel.setSlices(dispVolume, slices);
					}
					catch (InvalidImageException e)
					{
						this.frame.showError(e.getMessage());
						this.frame.showStatus(e.getMessage());
						return;
					}
					catch (OutOfMemoryError e)
					{
						this.frame.showError("not enough memory - too many pixels");
						this.frame.showStatus("not enough memory");
						return;
					}
					this.frame.showStatus("ready");
				}
			}
			else
			{
				// With no interpolator or no volume, all views are cleared instead of showing
				// stale slices.
				for (MPRPanel panel : this.frame.panels)
					panel.clearSlices();
				this.frame.threePlanePanel.clearSlices();
				this.frame.showStatus("no resampling volume defined");
			}
		}
		finally
		{
			// This runs on every exit, including cancellation, so previousResamplingVolume never
			// outlives a draw.
			this.frame.previousResamplingVolume = null;
			this.frame.setEnabled(true);
			this.frame.repaint();

			// reset the cursor to tell the user we've finished drawing
			this.frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			for (MPRPanel panel : this.frame.panels)
				panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	} // DrawViewThread.run()

} // DrawThread class

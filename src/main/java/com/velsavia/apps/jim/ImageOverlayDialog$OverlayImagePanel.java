package com.velsavia.apps.jim;

import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ContrastAdjusterPanel;
import com.velsavia.util.ImageLoaderWorker;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * One overlay of an ImageOverlayDialog: an image drawn over the image of the display frame, with
 * its own colour mapping, contrast, opacity and whether zero pixels are transparent. The overlay
 * is shown only where its geometry matches that of the image it is drawn over.
 */
class ImageOverlayDialog$OverlayImagePanel extends JPanel
{
	/**
	 * The contrast sliders of the overlay.
	 */
	final ContrastAdjusterPanel contrastPanel;

	/**
	 * The dialog that holds this panel.
	 */
	private final ImageOverlayDialog dialog;

	/**
	 * The number of the overlay, counted from 1.
	 */
	private final int number;

	/**
	 * The opacity of the overlay, in percent.
	 */
	private final JSlider opacitySlider = new JSlider(0, 100, 50);

	/**
	 * Whether pixels with the value zero are transparent.
	 */
	private final JCheckBox zeroTransparentBox = new JCheckBox("Zero is transparent", true);

	/**
	 * The name of the overlay image.
	 */
	private final JLabel nameLabel = new JLabel("No overlay image loaded");

	/**
	 * The overlay image, or null if none is loaded.
	 */
	private volatile ViewableImage image = null;

	/**
	 * The colour mapping of the overlay; null for the image's own mapping.
	 */
	private ColourMapping colourMapping;

	/**
	 * Whether the colour mapping is inverted.
	 */
	private boolean inverted = false;

	/**
	 * Constructor.
	 *
	 * @param dialog the dialog that holds this panel; it takes the contrast changes.
	 * @param number the number of the overlay, counted from 1.
	 */
	ImageOverlayDialog$OverlayImagePanel(final ImageOverlayDialog dialog, final int number)
	{
		super(new BorderLayout());
		this.dialog = dialog;
		this.number = number;
		// The default mapping of each overlay number may be set in the preferences.
		this.colourMapping = SetDefaultOverlayColourMappingsDialog.loadMapping(number - 1);
		this.contrastPanel = new ContrastAdjusterPanel(dialog);

		this.opacitySlider.setToolTipText("The opacity of the overlay");
		this.opacitySlider.addChangeListener(e -> this.dialog.overlayChanged());
		this.zeroTransparentBox.setToolTipText("Show the image through overlay pixels that are zero");
		this.zeroTransparentBox.addActionListener(e -> this.dialog.overlayChanged());

		final JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		optionsPanel.add(new JLabel("Opacity:"));
		optionsPanel.add(this.opacitySlider);
		optionsPanel.add(this.zeroTransparentBox);
		this.add(this.nameLabel, BorderLayout.NORTH);
		this.add(this.contrastPanel, BorderLayout.CENTER);
		this.add(optionsPanel, BorderLayout.SOUTH);
	} // constructor

	/**
	 * Loads an image into this overlay, with the contrast set to its range of values.
	 *
	 * @param readableImage the image.
	 * @param worker        the worker loading it, or null.
	 * @throws InvalidImageException if the image cannot be loaded.
	 * @throws CancelledException    if the load is cancelled.
	 */
	void loadImage(final ReadableImage readableImage, final ImageLoaderWorker worker)
		throws InvalidImageException, CancelledException
	{
		final ViewableImage loaded = new ViewableImage(readableImage, worker, this.colourMapping,
																									 this.inverted, this.isZeroTransparent(), null);
		this.image = loaded;
		final ComplexMode mode = ComplexMode.DEFAULT_COMPLEX_MODE;
		final double min = loaded.getMinPixelValue(mode);
		final double max = loaded.getMaxPixelValue(mode);
		final PixelDataType type = loaded.getPresentationPixelDataType();
		this.contrastPanel.contrastMinAdj.setRange(min, max, type);
		this.contrastPanel.contrastMaxAdj.setRange(min, max, type);
		this.contrastPanel.contrastMinAdj.setValue(min);
		this.contrastPanel.contrastMaxAdj.setValue(max);
		final String title = loaded.getSuggestedFileName();
		this.nameLabel.setText(title != null ? title : "overlay " + this.number);
	}

	/**
	 * Gets the number of the overlay.
	 *
	 * @return the number, counted from 1.
	 */
	Integer getNumber()
	{
		return Integer.valueOf(this.number);
	}

	/**
	 * Checks whether an image is loaded in this overlay.
	 */
	boolean isImageLoaded()
	{
		return this.image != null;
	}

	/**
	 * Gets the slice of the overlay to draw over a slice of an image, with the display settings of
	 * the overlay.
	 *
	 * @param width         the width of the image, in pixels.
	 * @param height        the height of the image, in pixels.
	 * @param nSlices       the number of slices of the image.
	 * @param pixelSpacingX the x pixel size of the image (not used).
	 * @param pixelSpacingY the y pixel size of the image (not used).
	 * @param slice         the slice of the image.
	 * @return the overlay slice, or null if no overlay image is loaded.
	 * @throws InvalidImageException if the overlay does not have the size of the image.
	 */
	ViewableSlice getOverlayImage(final int width, final int height, final int nSlices,
																final float pixelSpacingX, final float pixelSpacingY,
																final int slice)
		throws InvalidImageException
	{
		final ViewableImage overlay = this.image;
		if (overlay == null)
			return null;
		if (overlay.getNCols() != width || overlay.getNRows() != height || overlay.getTotalNSlices() != nSlices)
			throw new InvalidImageException("overlay " + this.number + " does not have the size of the image");
		if (slice < 0 || slice >= nSlices)
			throw new InvalidImageException("slice " + slice + " is not in overlay " + this.number);
		final ViewableSlice overlaySlice = overlay.slices[slice];
		if (this.colourMapping != null)
			overlaySlice.setColourMapping(this.colourMapping, this.inverted);
		overlaySlice.setDisplayParams(this.contrastPanel.contrastMinAdj.getValue(),
																	this.contrastPanel.contrastMaxAdj.getValue(),
																	this.inverted,
																	this.getOpacity(),
																	this.isZeroTransparent());
		return overlaySlice;
	}

	/**
	 * Sets the colour mapping of the overlay.
	 *
	 * @param mapping  the colour mapping.
	 * @param inverted whether it is inverted.
	 */
	void setColourMapping(final ColourMapping mapping, final boolean inverted)
	{
		this.colourMapping = mapping;
		this.inverted = inverted;
	}

	ColourMapping getColourMapping()
	{
		return this.colourMapping;
	}

	boolean isInverted()
	{
		return this.inverted;
	}

	/**
	 * Gets the opacity of the overlay.
	 *
	 * @return the opacity, from 0 (transparent) to 1 (opaque).
	 */
	float getOpacity()
	{
		return this.opacitySlider.getValue() / 100.0F;
	}

	boolean isZeroTransparent()
	{
		return this.zeroTransparentBox.isSelected();
	}

	/**
	 * Checks whether the overlay pixels are 16-bit values.
	 */
	boolean is16Bit()
	{
		final ViewableImage overlay = this.image;
		return overlay != null && overlay.getPresentationPixelDataType().getBitsPerPixel() == 16;
	}

	/**
	 * Gets the pixel data type of the overlay.
	 *
	 * @return the pixel data type, or null if no overlay image is loaded.
	 */
	PixelDataType getPixelDataType()
	{
		final ViewableImage overlay = this.image;
		return overlay != null ? overlay.getPresentationPixelDataType() : null;
	}

	/**
	 * Gets the pixels of the whole overlay image.
	 *
	 * @return the pixel array, or null if no overlay image is loaded.
	 */
	Object getPix()
	{
		final ViewableImage overlay = this.image;
		return overlay != null ? overlay.getPix() : null;
	}

	int getNDim()
	{
		final ViewableImage overlay = this.image;
		return overlay != null ? overlay.getNDim() : 0;
	}

	int getNCols()
	{
		final ViewableImage overlay = this.image;
		return overlay != null ? overlay.getNCols() : 0;
	}

	int getNRows()
	{
		final ViewableImage overlay = this.image;
		return overlay != null ? overlay.getNRows() : 0;
	}

	int getTotalNSlices()
	{
		final ViewableImage overlay = this.image;
		return overlay != null ? overlay.getTotalNSlices() : 0;
	}

	float getPixelXSize()
	{
		final ViewableImage overlay = this.image;
		return overlay != null ? overlay.getPixelXSize() : 0.0F;
	}

	float getPixelYSize()
	{
		final ViewableImage overlay = this.image;
		return overlay != null ? overlay.getPixelYSize() : 0.0F;
	}

	/**
	 * Sets the contrast sliders to the range of values of the overlay.
	 */
	void autoContrast()
	{
		final ViewableImage overlay = this.image;
		if (overlay != null)
		{
			this.contrastPanel.contrastMinAdj.setValue(overlay.getMinPixelValue(ComplexMode.DEFAULT_COMPLEX_MODE));
			this.contrastPanel.contrastMaxAdj.setValue(overlay.getMaxPixelValue(ComplexMode.DEFAULT_COMPLEX_MODE));
		}
	}

	/**
	 * Sets the contrast sliders.
	 *
	 * @param min the value shown as the bottom of the colour scale.
	 * @param max the value shown as the top of the colour scale.
	 */
	void setContrast(final double min, final double max)
	{
		this.contrastPanel.contrastMinAdj.setValue(min);
		this.contrastPanel.contrastMaxAdj.setValue(max);
	}
} // class ImageOverlayDialog$OverlayImagePanel

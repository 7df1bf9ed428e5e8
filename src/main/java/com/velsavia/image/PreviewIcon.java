package com.velsavia.image;

import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

import javax.swing.Icon;

/**
 * Icon which can be used to represent an image within an ImgChooser.
 * The icon is 96 pixels wide, and has two regions of 96 pixels height.
 * The top region displays details of the image (type and dimensions).
 * If a ReadableImage is specified, the bottom region displays a preview of
 * the image; otherwise a placeholder may be shown.
 */
public class PreviewIcon implements Icon
{
	/**
	 * Default icon width (pixels) of {@value} - scaled for high DPI.
	 */
	private static final int DESIGN_ICON_WIDTH = 96; // pixels
	
	/**
	 * Height of text area (pixels) of {@value} - scaled for high DPI.
	 */
	private static final int DESIGN_TEXT_AREA_HEIGHT = 96; // pixels

	/**
	 * Height of image area (pixels) of {@value} - scaled for high DPI.
	 */
	private static final int DESIGN_IMAGE_AREA_HEIGHT = 96; // pixels

	/**
	 * Initial font size of {@value}.
	 */
	private static final int LARGEST_FONT_SIZE = 26;
	
	/**
	 * These five strings are built once, and all of them are measured when the font size is chosen
	 * on first paint.
	 */
	private final String imageTypeString;
	private final String nColsString;
	private final String nRowsString;
	private final String nSlicesString;
	private final String nFramesString;
	
	private final BufferedImage iconImage;
	
	/**
	 * This is decremented before first use, so the largest size actually tried is one below this
	 * value.
	 */
	private int fontSize = LARGEST_FONT_SIZE;
	
	/**
	 * Null until the first paint sizes it. The size chosen then is reused on every later paint,
	 * even with a different Graphics.
	 */
	private Font font = null;
	
	/**
	 * Constructor (used when no ReadableImage is available).
	 * @param imageTypeString the string describing the image type.
	 * @param nCols the number of columns in the image.
	 * @param nRows the number of rows in the image.
	 * @param nSlices the number of slices in the image.
	 * @param nFrames the number of frames in the image.
	 */
	public PreviewIcon(final String imageTypeString,
					   final int nCols,
				 	   final int nRows,
				 	   final int nSlices,
				 	   final int nFrames)
	{
		this.imageTypeString = imageTypeString;
		// The "s" is added only for counts above 1, so 0 gives "0 col" and 1 gives "1 col".
		this.nColsString = Integer.toString(nCols) + " col" + (nCols > 1 ? "s" : "");
		this.nRowsString = Integer.toString(nRows) + " row" + (nRows > 1 ? "s" : "");
		this.nSlicesString = Integer.toString(nSlices) + " slice" + (nSlices > 1 ? "s" : "");
		this.nFramesString = Integer.toString(nFrames) + " frame" + (nFrames > 1 ? "s" : "");
		this.iconImage = null;
	}
	
	/**
	 * Constructor.
	 * Note that this can take some time if the ReadableImage is
	 * large 
	 * @param imageTypeString the string describing the image type.
	 * @param image the image to use.
	 */
	public PreviewIcon(final String imageTypeString,
					   final ReadableImage image)
	{
		this.imageTypeString = imageTypeString;
		final int nCols = image.getNCols();
		final int nRows = image.getNRows();
		final int nSlices = image.getNSlices();
		final int nFrames = image.getNFrames();
		this.nColsString = Integer.toString(nCols) + " col" + (nCols > 1 ? "s" : "");
		this.nRowsString = Integer.toString(nRows) + " row" + (nRows > 1 ? "s" : "");
		this.nSlicesString = Integer.toString(nSlices) + " slice" + (nSlices > 1 ? "s" : "");
		this.nFramesString = Integer.toString(nFrames) + " frame" + (nFrames > 1 ? "s" : "");
		
		float pixelXSize = 1.0f;
		try
		{
			pixelXSize = image.getPixelXSize();
		}
        catch (ParameterNotSetException e)
        {
			// ignore this - default set above
		}
		float pixelYSize = 1.0f;
		try
		{
			pixelYSize = image.getPixelYSize();
		}
        catch (ParameterNotSetException e)
        {
			// ignore this - default set above
		}

		// get the middle slice (of the middle frame)
		int sliceIndex = nSlices / 2 + (nFrames / 2) * nSlices;
		// now do the preview
  		BufferedImage bufferedImage = null;
		// Any failure below, including errors, leaves bufferedImage null, so the icon shows the
		// placeholder instead of a preview.
		try
		{
			// Slices are counted across frames, so the middle slice of the middle frame is at
			// nSlices/2 + (nFrames/2)*nSlices. With 10 slices and 3 frames that is 5 + 1*10 = 15.
			Object slice = image.getSlice(sliceIndex);

			// get the colour mapping to use - MONOCHROME2 by default
			ColourMapping mapping = ColourMapping.MONOCHROME2;
			try
			{
				mapping = image.getNativeColourMapping();
			}
			catch (InvalidColourMappingException e)
			{
				// ignore this
			}

			final PixelDataType presentationPixelDataType = image.getPresentationPixelDataType();

			// This is a one-slice copy of the same image class. Try-with-resources closes it once
			// the BufferedImage has been made.
			try (final WritableImage writableImage = ImageUtils.getWritableImage(image,
				 ImageUtils.getWritableImageClass(image.getClass()),
				 1, presentationPixelDataType))
			{
				final PixelDataType writableImagePixelDataType = writableImage.getPresentationPixelDataType();
				writableImage.putSlice(slice, 0); // put the slice
				writableImage.setPixelSpacing(new Float[]{pixelXSize, pixelYSize});

				// we need to scale the preview image to make it viewable on screen.
				// We try to ignore outliers like super-bright (saturated) or super-dark (zero) pixels by discarding
				// 5% of pixels at either end of the histogram
				double minIntensity = 0.0;
				// These defaults stand for unsigned byte and colour data. Binary data uses 0..1,
				// and every other type takes its limits from the histogram.
				double maxIntensity = 255.0;  // default colour max
				ComplexMode complexMode = ComplexMode.PHASE; // default, value not important

				// override defaults for binary, unsigned byte and colour images
				if (writableImagePixelDataType == PixelDataType.BINARY)
				{
					minIntensity = 0.0;
					maxIntensity = 1.0;  // binary max
				}
				else if (writableImagePixelDataType == PixelDataType.UBYTE ||
					writableImagePixelDataType.isColourType())
				{
					// leave minIntensity and maxIntensity at their defaults
				}
				else
				{
					Histogram histogram = new Histogram(slice, writableImagePixelDataType, complexMode);
					minIntensity = histogram.getCumulativeIntensity(0.05f, true);  // 5% of pixels at low end of histogram
					maxIntensity = histogram.getCumulativeIntensity(0.95f, true);  // 5% of pixels at high end of histogram

					// If the 5% and 95% points coincide, widen first to the histogram minimum and
					// then to its maximum. A uniform slice can still end up with equal limits.
					if (minIntensity == maxIntensity) // make sure we have a range
						minIntensity = histogram.getHistoMin();

					if (minIntensity == maxIntensity) // make sure we have a range
						maxIntensity = histogram.getHistoMax();
				}

				bufferedImage = ImageUtils.toBufferedImage(writableImage,
					mapping,
					minIntensity, maxIntensity,
					complexMode, 1);
			}
		}
		catch (Throwable t)
		{
			// preview could not be generated - ignore the error
		}
		this.iconImage = bufferedImage;
	}
	
	// Implementation of Icon interface
	
	@Override
	public int getIconWidth()
	{
		return UIScaling.scaleInt(DESIGN_ICON_WIDTH);
	}

	@Override
	public int getIconHeight()
	{
		// The text area sits above the image area, giving 192 design pixels of height before
		// scaling.
		return UIScaling.scaleInt(DESIGN_TEXT_AREA_HEIGHT + DESIGN_IMAGE_AREA_HEIGHT);
	}

	/**
	 * This covers only the image area height, not the full icon height.
	 */
	public static Dimension getPreferredSize()
	{
		return UIScaling.scaleDimension(new Dimension(DESIGN_ICON_WIDTH,
			DESIGN_IMAGE_AREA_HEIGHT));
	}

	@Override
	public void paintIcon(final Component comp,
						  final Graphics g,
						  int x,
						  int y)
	{
		FontMetrics fontMetrics = null;
		if (this.font == null)
		{
			// we haven't yet constructed a font, so we construct one
			int maxStringWidth = UIScaling.scaleInt(DESIGN_ICON_WIDTH);
			final int fontSizeThreshold = UIScaling.scaleInt(DESIGN_ICON_WIDTH - 4);
			// The starting width is set above the threshold, so the loop runs at least once and
			// fontMetrics is always set. Each pass drops the size by one point until the widest of
			// the five strings fits within the icon width less 4 design pixels.
			while (maxStringWidth > fontSizeThreshold)
			{
				this.fontSize--;  // decrement the font size too big
				this.font = new Font("Ariel", Font.PLAIN, this.fontSize);
				g.setFont(this.font);
				fontMetrics = g.getFontMetrics();
				maxStringWidth = fontMetrics.stringWidth(this.imageTypeString);
				if (fontMetrics.stringWidth(this.nColsString) > maxStringWidth)
					maxStringWidth = fontMetrics.stringWidth(this.nColsString);
				if (fontMetrics.stringWidth(this.nRowsString) > maxStringWidth)
					maxStringWidth = fontMetrics.stringWidth(this.nRowsString);
				if (fontMetrics.stringWidth(this.nSlicesString) > maxStringWidth)
					maxStringWidth = fontMetrics.stringWidth(this.nSlicesString);
				if (fontMetrics.stringWidth(this.nFramesString) > maxStringWidth)
					maxStringWidth = fontMetrics.stringWidth(this.nFramesString);
			}
		}
		else
		{
			g.setFont(this.font);
			fontMetrics = g.getFontMetrics();
		}

		// we have font and fontmetrics, and the string widths are okay
		final int iconWidth = this.getIconWidth(); // scaled

		// paint white background with a black border box around everything
		g.setColor(Color.WHITE);
		// The background and border cover the whole component, and the x and y arguments are
		// overwritten below. The icon is therefore always drawn from the component's origin.
		g.fillRect(0, 0, comp.getWidth(), comp.getHeight());
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, comp.getWidth() - 1, comp.getHeight() - 1);

	    // draw the text
	    x = (comp.getWidth() - iconWidth) / 2 + 2;
	    y = fontMetrics.getAscent() + 1;
	    final int lineSeparation = fontMetrics.getHeight();
	    g.drawString(this.imageTypeString, x, y);
	    y = y + fontMetrics.getDescent() + 1;

	    // separate text from image with a gray line
	    g.setColor(Color.GRAY);
	    // Two gray lines 2 pixels apart divide the type string from the dimension lines.
	    g.drawLine(0, y, iconWidth, y);
	    y = y + 2;
	    g.drawLine(0, y, iconWidth, y);
	    g.setColor(Color.BLACK);

	    y = y + fontMetrics.getAscent() + 1;
	    g.drawString(this.nColsString, x, y);
	    y = y + lineSeparation + 1;
	    g.drawString(this.nRowsString, x, y);
	    y = y + lineSeparation + 1;
	    g.drawString(this.nSlicesString, x, y);
	    y = y + lineSeparation + 1;
	    g.drawString(this.nFramesString, x, y);

	    // now paint the image
	    final int topHalfHeight = UIScaling.scaleInt(DESIGN_TEXT_AREA_HEIGHT);
	    final int bottomHalfHeight = UIScaling.scaleInt(DESIGN_IMAGE_AREA_HEIGHT);

	    // With no preview, the cross box and the "Generating Preview" text are drawn only when
	    // image preview is preferred. Otherwise the image area stays white.
	    if (this.iconImage == null)
	    {
			// can't paint a preview - paint a 'drop box'
			if (ImagePreview.getPreferredImagePreview())
			{
				g.drawRect(0, topHalfHeight, iconWidth, bottomHalfHeight);
				g.drawLine(0, topHalfHeight, iconWidth - 1, topHalfHeight + bottomHalfHeight - 1);
				g.drawLine(iconWidth - 1, topHalfHeight, 0, topHalfHeight + bottomHalfHeight - 1);
				g.setColor(Color.WHITE);
				// These inset offsets are in raw pixels and are not scaled for high DPI.
				g.fillRect(20, topHalfHeight + 18, iconWidth - 38, bottomHalfHeight - 38);
				g.setColor(Color.BLACK);
				g.drawString("Generating",
					(iconWidth - fontMetrics.stringWidth("Generating")) / 2,
					topHalfHeight + bottomHalfHeight / 2 - lineSeparation / 2);
				g.drawString("Preview",
					(iconWidth - fontMetrics.stringWidth("Preview")) / 2,
					topHalfHeight + bottomHalfHeight / 2 + lineSeparation / 2);
			}
		}
	    else
	    {
			// we are previewing the image
			final int imageWidth = this.iconImage.getWidth();
			final int imageHeight = this.iconImage.getHeight();
			// we offset the y coordinate by the height of the text area
			// we try to centre the image horizontally and vertically
			int horizontalPadding = 0;
			int verticalPadding = 0;
			// Padding keeps the image's aspect ratio inside the image area. For a 200x100 image
			// and a 96-pixel icon width, verticalPadding = 100/2 * 96/200 = 24, so the image is
			// drawn 96 wide and 48 high. The halving happens before the scaling, in integer
			// arithmetic.
			if (imageWidth > imageHeight)
				verticalPadding = (imageWidth - imageHeight) / 2 * iconWidth / imageWidth;
			else
				horizontalPadding = (imageHeight - imageWidth) / 2 * bottomHalfHeight / imageHeight;
			// The destination rectangle shrinks by the padding on both sides, so the whole image
			// is scaled into it. Transparent pixels show black.
			g.drawImage(this.iconImage,
						horizontalPadding,
						topHalfHeight + verticalPadding,
						iconWidth - horizontalPadding,
						topHalfHeight + bottomHalfHeight - verticalPadding,
						0,
						0,
						imageWidth,
						imageHeight,
						Color.BLACK,
						(ImageObserver) null);
		}
	}
}

package com.velsavia.apps.picture;

import java.awt.image.BufferedImage;

/**
 * A picture as decoded: its image, its format and its resolution.
 */
public class DecodedPicture
{
	private final BufferedImage image;
	private final PictureFormat format;
	private final int horizontalDpi;
	private final int verticalDpi;

	/**
	 * @param image         the decoded image.
	 * @param format        the format of the picture.
	 * @param horizontalDpi the horizontal resolution in dots per inch, or 0 if not known.
	 * @param verticalDpi   the vertical resolution in dots per inch, or 0 if not known.
	 */
	public DecodedPicture(final BufferedImage image, final PictureFormat format, final int horizontalDpi,
						  final int verticalDpi)
	{
		this.image = image;
		this.format = format;
		this.horizontalDpi = horizontalDpi;
		this.verticalDpi = verticalDpi;
	}

	public BufferedImage getImage()
	{
		return this.image;
	}

	public PictureFormat getFormat()
	{
		return this.format;
	}

	public int getHorizontalDpi()
	{
		return this.horizontalDpi;
	}

	public int getVerticalDpi()
	{
		return this.verticalDpi;
	}
}

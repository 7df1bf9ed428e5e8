package com.velsavia.apps.picture.tiff;

import com.velsavia.apps.picture.DecodedPicture;
import com.velsavia.apps.picture.PictureDecoder;
import com.velsavia.apps.picture.PictureException;
import com.velsavia.apps.picture.PictureFormat;
import com.velsavia.apps.picture.io.source.PictureSource;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

/**
 * A decoder for TIFF pictures, every page of them, through the TIFF reader of javax.imageio.
 */
public class TiffDecoder extends PictureDecoder
{
	private static final float MM_PER_INCH = 25.4f;

	/**
	 * Runs a job on a TIFF reader set to the source's data.
	 */
	private interface ReaderJob<T>
	{
		T run(ImageReader reader) throws IOException;
	}

	private static <T> T withReader(final PictureSource source, final ReaderJob<T> job)
		throws PictureException, IOException
	{
		try (InputStream in = source.getInputStream(0);
			 ImageInputStream iis = ImageIO.createImageInputStream(in))
		{
			final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
			if (!readers.hasNext())
				throw new PictureException("no TIFF reader available");
			final ImageReader reader = readers.next();
			try
			{
				reader.setInput(iis);
				return job.run(reader);
			}
			finally
			{
				reader.dispose();
			}
		}
	}

	@Override
	public DecodedPicture decode(final PictureSource in)
		throws PictureException, IOException
	{
		return withReader(in, reader ->
		{
			final BufferedImage image = reader.read(0);
			// The standard metadata gives the pixel sizes in mm, from which the resolution follows.
			final IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_1.0");
			return new DecodedPicture(image, PictureFormat.TIFF, dpi(root, "HorizontalPixelSize"),
				dpi(root, "VerticalPixelSize"));
		});
	}

	@Override
	public ArrayList<BufferedImage> decodeAll(final PictureSource in)
		throws PictureException, IOException
	{
		return withReader(in, reader ->
		{
			final ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
			final int count = reader.getNumImages(true);
			for (int i = 0; i < count; i++)
				images.add(reader.read(i));
			return images;
		});
	}

	@Override
	public BufferedImage decodeImage(final PictureSource in)
		throws PictureException, IOException
	{
		return withReader(in, reader -> reader.read(0));
	}

	@Override
	public Dimension readDimension(final PictureSource in)
		throws PictureException, IOException
	{
		return withReader(in, reader -> new Dimension(reader.getWidth(0), reader.getHeight(0)));
	}

	/**
	 * Gets a resolution in dots per inch from a pixel size in the standard metadata.
	 *
	 * @return the resolution, or 0 if the metadata does not give it.
	 */
	private static int dpi(final IIOMetadataNode root, final String name)
	{
		final NodeList nodes = root.getElementsByTagName(name);
		if (nodes.getLength() == 0)
			return 0;
		final float mm = Float.parseFloat(((IIOMetadataNode) nodes.item(0)).getAttribute("value"));
		return mm > 0.0f ? Math.round(MM_PER_INCH / mm) : 0;
	}
}

package com.velsavia.image;

import java.io.File;
import java.io.IOException;

/**
 * An entry in the list of images of a {@link MultipleImageSelectionPanel}: either an image file,
 * or an image that was loaded into the panel (e.g. an image imported from DICOM files) and is
 * not read from a file.
 * <p>
 * The list shows each entry by its {@link #toString()}.
 */
class SelectedImagePanel
{
	/**
	 * The image file, or null if the entry holds an image.
	 */
	private final File file;

	/**
	 * The image, or null if the entry is an image file.
	 */
	private final ReadableImage image;

	/**
	 * Creates an entry for an image file. The file is read when the image is asked for.
	 *
	 * @param file the image file.
	 */
	SelectedImagePanel(final File file)
	{
		this.file = file;
		this.image = null;
	} // constructor

	/**
	 * Creates an entry for an image that was loaded into the panel.
	 * <p>
	 * An image that can be read again from its file is kept as that file; any other image is
	 * kept as a copy, since the image given may be changed or closed by its owner.
	 *
	 * @param image the image.
	 * @throws InvalidImageException if the image has no pixels.
	 * @throws IOException           if the image could not be copied.
	 */
	SelectedImagePanel(final ReadableImage image)
		throws InvalidImageException, IOException
	{
		final String name = image.getSuggestedFileName();
		if (name != null && new File(name).isFile())
		{
			this.file = new File(name);
			this.image = null;
		}
		else
		{
			if (!image.isOpen())
				throw new InvalidImageException("image " + image.getTitle() + " has no pixel data");
			this.file = null;
			this.image = image.getCopy();
		}
	} // constructor

	/**
	 * Gets the image of this entry.
	 *
	 * @return the image, read from its file if this entry is an image file.
	 * @throws IOException           if the image file could not be read.
	 * @throws InvalidImageException if the file is not a valid image.
	 */
	ReadableImage getReadableImage()
		throws IOException, InvalidImageException
	{
		if (this.image != null)
			return this.image;
		return ImageUtils.getReadableImage(this.file);
	} // getReadableImage()

	/**
	 * Returns the text that the list shows for this entry: the path of the image file, or the
	 * title of the image.
	 */
	@Override
	public String toString()
	{
		if (this.file != null)
			return this.file.getPath();
		final String title = this.image.getTitle();
		return (title != null && title.length() > 0) ? title : "untitled image";
	} // toString()

} // class SelectedImagePanel

package com.velsavia.util;

import com.velsavia.multisliceimage.ImageName;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * A class to write out a picture to disk in colour.
 * <p>
 * The following formats are available: JPEG, GIF, BMP, and PNG.
 */
public class PictureWriterThread extends Thread
{
	/**
	 * Menu string for screen shots.  Derived classes should use this
	 * string on their menu item if they want to take a screen shot.
	 */
	public static final String SCREEN_SHOT_MENU_STRING = "Screen shot ...";

	/**
	 * Constant representing the JPEG image file format.
	 */
	private final static String JPEG_SUFFIX = "JPEG";

	/**
	 * Constant representing the GIF image file format.
	 */
	public final static String GIF_SUFFIX = "GIF";

	/**
	 * Constant representing the BMP image file format.
	 */
	private final static String BMP_SUFFIX = "BMP";

	/**
	 * Constant representing the PNG image file format.
	 */
	private final static String PNG_SUFFIX = "PNG";

	/**
	 * The MessageShower for dialogues and status messages.
	 */
	private final MessageShower messageShower;

	/**
	 * The suggested name of the file to be written to.
	 */
	private final String suggestedFileName;

	/**
	 * The BufferedImage to be written to persistent storage.
	 */
	private BufferedImage bufferedImage;

	/**
	 * The ImageOutputStream to output the image to.
	 */
	private ImageOutputStream outputStream = null;

	/**
	 * The writer to write out the image in the desired format.
	 */
	private ImageWriter writer = null;


	/**
	 * Constructor which can be used to write out the given
	 * image to a specific output stream.
	 * <br>
	 * Use <code>start()</code> rather than <code>run()</code> to run this method for a
	 * non-blocking mode (recommended).
	 *
	 * @param formatName   reference name of the desired format, e.g. "JPEG", "PNG", "GIF" etc.
	 * @param image        the image to be written to the OutputStream.
	 * @param outputStream the OutputStream for the image to be written to.
	 * @throws IOException if no suitable ImageWriter can be found for
	 *                     the given image type and format.
	 */
	public PictureWriterThread(final String formatName,
							   final BufferedImage image,
							   final ImageOutputStream outputStream)
		throws IOException
	{
		// Throws IOException if ImageIO has no writer for this image's type in the given format.
		// When several writers exist, the first one is used. No message shower or file name is
		// kept, so run() reports failures on standard error.
		super();
		this.setName(getClass().getSimpleName());
		this.messageShower = null;
		this.suggestedFileName = null;
		this.bufferedImage = image;
		this.outputStream = outputStream;

		Iterator<ImageWriter> writers = ImageIO.getImageWriters(new ImageTypeSpecifier(this.bufferedImage), formatName);
		// check that we can save image format
		if (writers.hasNext())
			this.writer = writers.next();
		else
			throw new IOException("could not create writer for a " + formatName +
								  " image");
	}

	/**
	 * Constructor to write out an image of a component to a new file.
	 * The user is asked for the file interactively.
	 * Use <code>start()</code> rather than <code>run()</code> to run this method for a
	 * non-blocking mode (recommended).
	 *
	 * @param messageShower     used for dialogues and status messages.
	 * @param component         The component to be painted to the image file.
	 * @param suggestedFileName the suggested name of the file to be written to.
	 * @throws IOException        if an I/O error occurs while opening the file.
	 * @throws CancelledException if the user cancels the file save.
	 */
	public PictureWriterThread(final MessageShower messageShower,
							   final Component component,
							   final String suggestedFileName)
		throws CancelledException, IOException
	{
		// The delegated constructor asks for the format and the file before anything is painted. A
		// cancel therefore throws CancelledException with the image still blank. A component with
		// zero width or height makes the BufferedImage constructor throw IllegalArgumentException.
		this(messageShower,
			 new BufferedImage(component.getWidth(),
							   component.getHeight(),
							   BufferedImage.TYPE_3BYTE_BGR),
			 suggestedFileName);
		// Painting has to follow the delegated constructor, because the image only exists once
		// that call returns.
		component.paint(this.bufferedImage.createGraphics());


	}

	/**
	 * Constructor to write out an image to a new file.
	 * The user is asked for the file interactively.
	 * Use <code>start()</code> rather than <code>run()</code> to run this method for a
	 * non-blocking mode (recommended).
	 *
	 * @param messageShower used for dialogues and status messages.
	 * @param suggestedFileName the suggested name of the file to be written to.
	 * @param image         the image to be written out.
	 * @throws IOException        if an I/O error occurs while opening the file.
	 * @throws CancelledException if the user cancels the file save.
	 */
	public PictureWriterThread(final MessageShower messageShower,
							   final BufferedImage image,
							   final String suggestedFileName)
		throws CancelledException, IOException
	{
		super();
		this.setName(getClass().getSimpleName());
		this.messageShower = messageShower;
		this.suggestedFileName = suggestedFileName;
		this.bufferedImage = image;

		// With no message shower, the format dialogue has no parent component.
		Component parent = null;
		if (messageShower != null)
			parent = messageShower.getParentWindow();

		// get the writer for the desired file format ...
		if (this.writer == null)
		{
			this.writer = getWriter(parent, this.bufferedImage);
		}

		// get the output stream to write to ...
		if (this.outputStream == null)
			this.outputStream = getOutputStream(messageShower, this.writer, this.suggestedFileName);

		// The matching readyCursors call is only in the finally block of run(). The thread must be
		// started after construction, or the cursors stay busy.
		if (messageShower != null)
			messageShower.busyCursors();
	}

	/**
	 * The working method which gets run when <code>start()</code> is called.
	 * Writes out the image to the output stream.
	 */
	@Override
	public void run()
	{
		try
		{
			// write the RGB image to the specified output stream.
			this.writer.setOutput(this.outputStream);
			ImageWriteParam writeParam = writer.getDefaultWriteParam();
			// Writers that cannot compress keep their default parameters.
			if (writeParam.canWriteCompressed())
			{
				String[] compTypes = writeParam.getCompressionTypes();
				if (compTypes != null && compTypes.length > 0)
				{
					// The first compression type the writer reports is used, at quality 1.0, the
					// top of the 0 to 1 range.
					writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					writeParam.setCompressionType(compTypes[0]);
					writeParam.setCompressionQuality(1.f);
				}
			}
			// The image is written without stream metadata, image metadata or thumbnails.
			this.writer.write(null, new IIOImage(this.bufferedImage, null, null), writeParam);
			// The writer is disposed after one image, so the thread cannot be run a second time.
			this.writer.dispose();

			if (this.messageShower != null)
				this.messageShower.showStatus("screen capture done");
		}
		catch (IOException e)
		{
			if (this.messageShower != null)
			{
				this.messageShower.showError("screen capture failed: " + e.getMessage());
				this.messageShower.showStatus("screen capture failed");
			}
			else
				System.err.println("ERROR: screen capture failed: " + e.getMessage());
		}
		finally
		{
			// Runs on success and on failure, so the busy cursors set in the constructor are
			// always restored.
			if (this.messageShower != null)
			{
				// Only the file-choosing constructors keep a message shower; they opened the
				// stream themselves, so it is closed here.
				try
				{
					this.outputStream.close();
				}
				catch (IOException e)
				{
					this.messageShower.showError("screen capture failed: " + e.getMessage());
				}
				this.messageShower.readyCursors();
			}
		}

	} // run method


	/**
	 * Returns a suitable ImageOutputStream for writing.
	 *
	 * @param messageShower  reference to the MessageShower in charge of showing messages.
	 * @param writer         the writer which will write the image.
	 * @param suggestedFileName the suggested name of the file
	 * @return the ImageOutputStream for writing.
	 * @throws CancelledException if the user cancels the file save.
	 * @throws IOException        if an error occurs.
	 */
	public static FileImageOutputStream getOutputStream(final MessageShower messageShower,
														final ImageWriter writer,
														final String suggestedFileName)
		throws IOException, CancelledException
	{
		File file;
		FileImageOutputStream outputStream;

		// The first suffix the provider reports becomes the lower-case extension added to the
		// suggested name. All of its suffixes are used as the chooser's filter.
		ImageWriterSpi writerSpi = writer.getOriginatingProvider();
		String fileSuffix = writerSpi.getFileSuffixes()[0].toLowerCase();
		final String fileName = ImageName.addExtension(suggestedFileName, fileSuffix);
		final FileChooser saveChooser =
			new FileChooser.SaveChooser(writerSpi.getFileSuffixes(),
										writerSpi.getDescription(Locale.US),
										fileName);
		// messageShower is dereferenced here and below, so it must not be null.
		int fileChooserStatus = saveChooser.showDialog(messageShower.getParentWindow(), "Save");

		// Any result other than approval, including closing the chooser, is treated as a cancel.
		if (fileChooserStatus == JFileChooser.APPROVE_OPTION)
		{
			file = saveChooser.getSelectedFile();
			file.getCanonicalPath();
			messageShower.showStatus("saving to " + file.toString());
			outputStream = new FileImageOutputStream(file);
		}
		else
			throw new CancelledException("cancelled");

		return outputStream;

	} // getOutputStream method

	// file formats we can write (depends on what plugins we have)
	private static final String[] FORMAT_NAMES = {JPEG_SUFFIX, GIF_SUFFIX, BMP_SUFFIX, PNG_SUFFIX};
	/**
	 * JPEG is used when no format preference is stored, or when the stored value is not one of
	 * FORMAT_NAMES.
	 */
	private static final String DEFAULT = FORMAT_NAMES[0];

	// preferences
	private static final String IMAGE_FILE_TYPE_PREFERENCE_NAME = "screenCaptureImageFileType";

	// button strings
	private static final String CANCEL_STRING = "Cancel";

	/**
	 * Gets an ImageWriter, after asking the user which format to use.
	 *
	 * @param parent     the Component to show any dialogue boxes over.
	 * @param image      the BufferedImage to write to file.
	 * @throws CancelledException if the user aborts the image format choice.
	 */
	private static ImageWriter getWriter(final Component parent,
										 final BufferedImage image)
		throws CancelledException
	{
		// find out what image file type we should use
		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/util");
		// The stored value is upper-cased so that it compares equal to the upper-case FORMAT_NAMES
		// entries below.
		String preferredFileType = prefs.get(IMAGE_FILE_TYPE_PREFERENCE_NAME, DEFAULT).toUpperCase(Locale.US);
		boolean found = false;
		for (String format : FORMAT_NAMES)
		{
			if (format.equalsIgnoreCase(preferredFileType))
				found = true;
		}
		if (!found)
			preferredFileType = DEFAULT;

		// ask the user which format they want to use
		List<String> dialogFormatList = new LinkedList<>();
		// Only formats that have a writer for this image's type are offered, so the format list
		// may be shorter than FORMAT_NAMES.
		ImageTypeSpecifier imageTypeSpecifier = new ImageTypeSpecifier(image);
		for (String str : FORMAT_NAMES)
		{
			// check if we can actually save this image to a file of this type
			if (ImageIO.getImageWriters(imageTypeSpecifier, str).hasNext())
				dialogFormatList.add(str); // add to list of dialogue options
		}
		// add a cancel button
		final String[] dialogArray = new String[dialogFormatList.size() + 1];
		// This slot is still null here. defaultFile stays null if the preferred format is not
		// among those offered.
		String defaultFile = dialogArray[0]; // default choice
		int i = 0;
		for (String str : dialogFormatList)
		{
			dialogArray[i] = str;
			if (str.equals(preferredFileType))
				defaultFile = dialogArray[i];
			i++;
		}
		// "Cancel" always takes the last slot. With no usable format, it is the only button.
		dialogArray[i] = CANCEL_STRING; // add the "Cancel" string!

		// show the dialogue
		JOptionPane pane = new JOptionPane("Choose a screen capture image format:",
										   JOptionPane.QUESTION_MESSAGE,
										   JOptionPane.DEFAULT_OPTION,
										   null,
										   dialogArray,
										   defaultFile);
		JDialog dialog = pane.createDialog(parent, "Screen capture format chooser");
		dialog.pack();
		dialog.setVisible(true);

		// get the user's choice
		final String outputFormat = (String) pane.getValue();
		// The value is null when the dialogue is closed without pressing a button.
		if ((outputFormat == null) ||
			(outputFormat.equals(CANCEL_STRING)))
		{
			throw new CancelledException("cancelled");
		}

		// find a suitable writer for the desired format
		final Iterator<ImageWriter> writerIterator =
			ImageIO.getImageWriters(imageTypeSpecifier, outputFormat);
		if (writerIterator.hasNext())
		{
			// The choice is saved as the new preference only once a writer has been found for it.
			prefs.put(IMAGE_FILE_TYPE_PREFERENCE_NAME, outputFormat);
			return writerIterator.next();                          // got one
		}
		else
			throw new CancelledException("cancelled");

	} // getWriter method

} // PictureWriterThread class

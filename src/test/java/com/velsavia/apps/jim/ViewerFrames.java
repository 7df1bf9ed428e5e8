package com.velsavia.apps.jim;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.nio.file.Path;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

/**
 * Opens the viewer's main window as Jim's main builds it past its licence check, with an image file
 * loaded and shown, for the viewer tests.
 */
final class ViewerFrames
{
	private ViewerFrames()
	{
	}

	/**
	 * Builds the main window, loads the image file into it, shows it and waits until the load has ended.
	 *
	 * @param fileName the image file.
	 * @return the main window, which is also Jim.mainFrame.
	 */
	static MasterMainDisplayFrame open(final String fileName) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
			Jim.mainFrame = new MasterMainDisplayFrame(null, false, null, new LinkedList<String>(),
													   new LinkedList<String>(), false, new LinkedList<String>()));
		Jim.mainFrame.loadFromPath(fileName, true, true, null);
		Jim.mainFrame.setVisible(true);
		while (Jim.mainFrame.isLoadInProgress())
			Thread.sleep(20);
		return Jim.mainFrame;
	}

	/**
	 * Writes a NIfTI image of 1 mm voxels and short pixel values.
	 *
	 * @param file the file, without its extension.
	 * @param size the number of columns, rows and slices.
	 * @param pix  the pixel values, in the order the file holds them.
	 * @return the name of the image file.
	 */
	static String writeImage(final Path file, final int[] size, final short... pix) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)size[0], (short)size[1], (short)size[2], (short)1,
												ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(pix);
		final String fileName = image.write(file.toString());
		image.close();
		return fileName;
	}
}

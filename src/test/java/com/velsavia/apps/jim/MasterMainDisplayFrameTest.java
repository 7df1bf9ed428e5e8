package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens an image in the main display window, as the Jim viewer does past its licence check: the
 * master frame is created with the program's default settings and loads the image named on the
 * command line, whose slices and pixels it then holds.
 */
class MasterMainDisplayFrameTest
{
	@Test
	void loadsTheNamedImageIntoTheMainWindow(@TempDir Path dir) throws Exception
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the viewer needs a display");

		final short nCols = 3, nRows = 2, nSlices = 2;
		final short[] pixels = {1, 2, 3, 4, 5, 6, 10, 20, 30, 40, 50, 60};
		final String imageName = dir.resolve("image").toString();
		final NIFTIImage image = new NIFTIImage(nCols, nRows, nSlices, (short) 1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(pixels);
		image.write(imageName);
		image.close();

		SwingUtilities.invokeAndWait(() ->
			Jim.mainFrame = new MasterMainDisplayFrame(null, false, null,
			                                           new LinkedList<String>(), new LinkedList<String>(),
			                                           false, new LinkedList<String>()));
		final MasterMainDisplayFrame frame = Jim.mainFrame;
		try
		{
			frame.loadFromPath(imageName, true, false, null);
			final long deadline = System.currentTimeMillis() + 20000L;
			while (frame.isLoadInProgress() && System.currentTimeMillis() < deadline)
				Thread.sleep(20);
			assertFalse(frame.isLoadInProgress(), "the image is still loading");

			final ViewableImage viewed = frame.getViewableImage();
			assertNotNull(viewed, "no image is shown");
			assertEquals(nCols, viewed.getNCols());
			assertEquals(nRows, viewed.getNRows());
			assertEquals(nSlices, viewed.getTotalNSlices());
			assertArrayEquals(pixels, (short[]) viewed.getPix());
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}
}

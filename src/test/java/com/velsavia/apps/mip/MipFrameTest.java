package com.velsavia.apps.mip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads a volume into the MIP window, as the MIP program opens it past its licence check, and
 * projects it from the top: a bright sheet one row thick, in a volume of thick slices, must show
 * across the whole projection.
 */
class MipFrameTest
{
	@AfterEach
	void closeWindows() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	@Test
	void theTopProjectionShowsABrightSheetOneRowThick(@TempDir Path dir) throws Exception
	{
		final short n = 16, nSlices = 4;
		final short[] pix = new short[n * n * nSlices];
		for (int s = 0; s < nSlices; s++)
			for (int r = 0; r < n; r++)
				for (int c = 0; c < n; c++)
					pix[(s * n + r) * n + c] = (short)((r == 7 || r == 8) ? 1000 : 10);
		final NIFTIImage image = new NIFTIImage(n, n, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1.0f);
		image.setPixelYSize(1.0f);
		image.setPixelZSize(4.0f);
		image.putPix(pix);
		final String name = dir.resolve("sheet").toString();
		image.write(name);
		image.close();

		final MipFrame[] frame = new MipFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new MipFrame();
			frame[0].setVisible(true);
			frame[0].setView(Projection.TOP);
		});
		final ReadableImage volume = ImageUtils.getReadableImage(name);
		frame[0].startLoad(volume);
		BufferedImage mip = null;
		for (int i = 0; i < 200 && mip == null; i++)
		{
			Thread.sleep(100);
			mip = frame[0].isLoadInProgress() ? null : frame[0].getBufferedImage();
		}
		assertNotNull(mip, "no projection drawn");
		assertTrue(frame[0].isImageLoaded());
		// top view: 16 mm wide, 16 mm deep (4 slices of 4 mm); every ray crosses the sheet
		assertEquals(16, mip.getWidth());
		assertEquals(16, mip.getHeight());
		// (depth cueing, when on, dims a maximum half-way along the ray by up to a quarter)
		final int darkest = minRed(mip);
		assertTrue(darkest > 150, "darkest " + darkest);
	}

	private static int minRed(final BufferedImage image)
	{
		int min = 255;
		for (int y = 2; y < image.getHeight() - 2; y++)
			for (int x = 2; x < image.getWidth() - 2; x++)
				min = Math.min(min, (image.getRGB(x, y) >> 16) & 0xff);
		return min;
	}
}

package com.velsavia.apps.rawconvert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.awt.Dimension;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Converts a raw file of big-endian 16-bit pixels as the RawConverter program does past its
 * licence check: the image that it writes holds the raw slices, in order.
 */
class RawConverterWorkerTest
{
	@Test
	void rawShortsBecomeAnImage(@TempDir Path dir) throws Exception
	{
		final int nCols = 4, nRows = 3, nSlices = 2;
		final short[] pixels = new short[nCols * nRows * nSlices];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (short)(i * 100 - 700);
		final File raw = dir.resolve("data.raw").toFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(raw)))
		{
			for (short p : pixels)
				out.writeShort(p);      // DataOutputStream writes big-endian
		}

		final String outName = dir.resolve("converted").toString();
		final RawConverterWorker worker = new RawConverterWorker(InputDataType.Short, OutputDataType.Short,
			new File[]{raw}, ByteOrder.BIG_ENDIAN, 0, 0,
			new Dimension(nCols, nRows), 2.0f, new float[]{0.5f, 0.5f},
			outName, NIFTIImage.class, "test",
			null, null, null, null, null, null, null, null, null, null,
			false, false, false, false, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage image = ImageUtils.getReadableImage(outName))
		{
			assertEquals(nCols, image.getNCols());
			assertEquals(nRows, image.getNRows());
			assertEquals(nSlices, image.getTotalNSlices());
			// the raw slices are taken in display (radiological) orientation
			assertArrayEquals(pixels, (short[])image.getPix(true));
		}
	}

	/**
	 * The window that the program opens without arguments keeps the default input type when the
	 * saved one is unknown, instead of failing to open.
	 */
	@Test
	void windowOpensWithAnUnknownSavedInputType() throws Exception
	{
		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/rawconvert");
		final String saved = prefs.get("inputType", null);
		prefs.put("inputType", "NoSuchType");
		try
		{
			SwingUtilities.invokeAndWait(() -> new RawConverterFrame().dispose());
		}
		finally
		{
			if (saved != null)
				prefs.put("inputType", saved);
			else
				prefs.remove("inputType");
		}
	}
}

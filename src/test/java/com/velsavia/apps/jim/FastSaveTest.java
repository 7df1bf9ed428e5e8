package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.awt.Component;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fast save of the main display window: a File menu fast-save item writes the image shown, under
 * its fast-save name and format, next to the image's file, without asking for them.
 */
class FastSaveTest
{
	@Test
	void aStoredSetWhoseFileNameHoldsTheSeparatorLoadsBack()
	{
		// a set is stored as its files joined by ';' and loaded back by splitting them again
		final List<FastSaveFileSet.FastSaveFile> files = new LinkedList<>();
		files.add(new FastSaveFileSet.FastSaveFile("a;b", NIFTIImage.class));
		files.add(new FastSaveFileSet.FastSaveFile("c", NIFTIImage.class));
		final List<FastSaveFileSet.FastSaveFile> loaded =
			FastSaveFileSet.FastSaveFile.parseList(new FastSaveFileSet("set", files).serialize());
		assertEquals(2, loaded.size());
		assertEquals("a;b", loaded.get(0).name);
		assertEquals("c", loaded.get(1).name);
	}

	@Test
	void savesTheShownImageNextToItsFile(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)3, (short)2, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelXSize(1f);
		image.setPixelYSize(1f);
		image.setPixelZSize(1f);
		image.putPix(new short[] {1, 2, 3, 4, 5, 6, 10, 20, 30, 40, 50, 60});
		final String fileName = image.write(dir.resolve("image").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final MasterMainDisplayFrame frame = ViewerFrames.open(fileName);
			try
			{
				// a fast-save set of one file, and its item "Save As copy (NIFTI-1)" in the File menu
				SwingUtilities.invokeAndWait(() -> {
					final List<FastSaveFileSet.FastSaveFile> files = new LinkedList<>();
					files.add(new FastSaveFileSet.FastSaveFile("copy", NIFTIImage.class));
					frame.setFastSaves(new FastSaveFileSet("set", files));
					for (Component item : frame.fileMenu.getMenuComponents())
						if (item instanceof FastSaveFileSet.FastSaveMenuItem)
							((FastSaveFileSet.FastSaveMenuItem)item).doClick();
				});
				while (!frame.imageSaverWorker.isDone())
					Thread.sleep(20);

				// the copy shows the same slices as the image (radiological: both axes swapped)
				try (ReadableImage copy = ImageUtils.getReadableImage(dir.resolve("copy.nii").toString()))
				{
					assertArrayEquals(new short[] {6, 5, 4, 3, 2, 1}, (short[])copy.getSlice(0));
					assertArrayEquals(new short[] {60, 50, 40, 30, 20, 10}, (short[])copy.getSlice(1));
				}
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}
}

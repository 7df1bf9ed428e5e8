/*
 * Checks that the View menu's CT intensity preset sets the display range of CT images. It builds a
 * master frame with no image and picks the Brain preset. It then loads a one-slice CT and a
 * two-slice CT, each of which must open with Brain's range. Finally it picks Bone, which must
 * re-window the image already shown. Each load is awaited by polling isLoadInProgress on the test
 * thread.
 */
package com.velsavia.apps.jim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.DCMImage;
import com.velsavia.dicom.Laterality;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.image.IntensityPresetsMenu;
import com.velsavia.image.PixelDataType;

import java.awt.Component;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedList;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CT intensity presets of the main display window's View menu: the preset chosen sets the
 * window of each CT image that is then opened, of one slice or more, and of the one shown.
 */
class IntensityPresetTest
{
	@Test
	void theChosenPresetWindowsTheCTImages(@TempDir Path dir) throws Exception
	{
		final String fileName = writeCT(dir, 1);
		final String twoSliceName = writeCT(dir, 2);   // read back as an enhanced CT

		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			SwingUtilities.invokeAndWait(() ->
				Jim.mainFrame = new MasterMainDisplayFrame(null, false, null, new LinkedList<String>(),
														   new LinkedList<String>(), false, new LinkedList<String>()));
			final MasterMainDisplayFrame frame = Jim.mainFrame;
			try
			{
				// the menu holds None, Bone (level 400, width 2000), Brain (50, 75), ...
				final IntensityPresetsMenu presets = presetsMenu(frame);
				SwingUtilities.invokeAndWait(((JMenuItem)presets.getMenuComponent(0))::doClick);
				// Item 0 (None) is clicked before item 2 (Brain), so Brain is the preset in force
				// when both images load.
				SwingUtilities.invokeAndWait(((JMenuItem)presets.getMenuComponent(2))::doClick);
				frame.loadFromPath(fileName, true, true, null);
				frame.setVisible(true);
				while (frame.isLoadInProgress())
					Thread.sleep(20);
				// The asserted range 13..87 lies inside the 12.5..87.5 that level 50 and width 75
				// span.
				assertArrayEquals(new double[] {13.0, 87.0}, frame.getViewableImage().getDisplayRange());
				frame.loadFromPath(twoSliceName, true, true, null);
				while (frame.isLoadInProgress())
					Thread.sleep(20);
				assertArrayEquals(new double[] {13.0, 87.0}, frame.getViewableImage().getDisplayRange());

				// Bone is applied with no reload; level 400 and width 2000 give 400 - 1000 = -600
				// to 400 + 1000 = 1400.
				SwingUtilities.invokeAndWait(((JMenuItem)presets.getMenuComponent(1))::doClick);
				assertArrayEquals(new double[] {-600.0, 1400.0}, frame.getViewableImage().getDisplayRange());
			}
			finally
			{
				SwingUtilities.invokeAndWait(frame::dispose);
			}
		});
	}

	/** Writes a CT image of the given slices, each reading -1000, 0, 50 and 1000. */
	private static String writeCT(final Path dir, final int nSlices) throws Exception
	{
		// Each image has 2x2 short pixels with modality CT, so it is the kind the presets act on.
		final DCMImage image = DCMImage.newInstance(2, 2, nSlices, 1, PixelDataType.SHORT, Modality.COMPUTED_TOMOGRAPHY,
													BodyPart.HEAD, Laterality.LEFT, "Test^Patient", "ID-1",
													PatientPosition.HFS, null, "S1", 7, null, null);
		for (int slice = 0; slice < nSlices; slice++)
			image.putSlice(new short[] {-1000, 0, 50, 1000}, slice);
		// Pixel spacing of 1 on all three axes is set before the image is written.
		image.setPixelSpacing(new Float[] {1f, 1f, 1f});
		final String fileName = dir.resolve("ct" + nSlices + ".dcm").toString();
		image.write(fileName);
		image.close();
		return fileName;
	}

	/**
	 * Every menu of the bar is searched, and the first IntensityPresetsMenu found among its items
	 * is returned.
	 */
	private static IntensityPresetsMenu presetsMenu(final MasterMainDisplayFrame frame)
	{
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			for (Component item : frame.getJMenuBar().getMenu(i).getMenuComponents())
				if (item instanceof IntensityPresetsMenu)
					return (IntensityPresetsMenu)item;
		// The test fails with this message, not a null pointer, when the menu is absent.
		throw new AssertionError("no intensity presets menu");
	}
}

/*
 * Drives the CEST analysis window on the Swing event thread, each case inside a 40-second
 * preemptive timeout. The cases cover tab selection and how it enables the shared slice and
 * threshold inputs, the WASSR defaults, the error raised when frequency offsets are asked of an
 * image that carries none, and which input-selection panel is built for each saved input
 * configuration. Each frame is disposed once the checks on it are done, and the last case puts
 * back the preference it overwrites.
 */
package com.velsavia.apps.cest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InputConfigurationType;
import com.velsavia.image.InputImageSelectionPanel;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Component;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens the CEST analysis window as the CEST program does past its licence check, on its WASSR
 * tab: the four analyses are offered, and the pH estimation tab, which reads no input images,
 * turns the shared image inputs off while the others turn them back on.
 */
class CestAnalysisFrameTest
{
	@Test
	void opensOnTheWassrTabAndTheTabsDriveTheImageInputs()
	{
		// assertTimeoutPreemptively runs the body on another thread and aborts it at 40 s, so a
		// hung window fails the test rather than blocking the run; Swing work is therefore handed
		// to the event thread with invokeAndWait.
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			// The frame is created inside a lambda, so an AtomicReference carries it out to the
			// later steps and to the finally block.
			final AtomicReference<CestAnalysisFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new CestAnalysisFrame());
					frame.get().setVisible(true);
					frame.get().selectTab("WASSR");
				});
				final CestAnalysisFrame f = frame.get();
				SwingUtilities.invokeAndWait(() -> {
					assertEquals(4, f.tabbedPane.getTabCount());
					assertEquals("WASSR", f.tabbedPane.getTitleAt(f.tabbedPane.getSelectedIndex()));
					assertTrue(f.tabbedPane.getSelectedComponent() instanceof WASSRPanel);

					// The pH estimation tab reads no input images, so selecting it must disable
					// the slice spinner and threshold field.
					f.selectTab("pHEstimator");
					assertFalse(f.slicesSpinner.isEnabled());
					assertFalse(f.thresholdField.isEnabled());

					// Selecting another tab after pHEstimator checks that the inputs are turned
					// back on, not just left as they were.
					f.selectTab("LorentzianFitter");
					assertTrue(f.tabbedPane.getSelectedComponent() instanceof LorentzianPanel);
					assertTrue(f.slicesSpinner.isEnabled());
					assertTrue(f.thresholdField.isEnabled());
				});
			}
			finally
			{
				// Null when construction threw, leaving nothing to dispose.
				if (frame.get() != null)
					SwingUtilities.invokeAndWait(frame.get()::dispose);
			}
		});
	}

	/** After Defaults on the WASSR tab, the search range (saved and passed to the worker) is 1 ppm. */
	@Test
	void wassrDefaultsGiveASearchRangeOfOnePpm()
	{
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			final AtomicReference<CestAnalysisFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new CestAnalysisFrame());
					frame.get().selectTab("WASSR");
					final WASSRPanel wassr = (WASSRPanel) frame.get().tabbedPane.getSelectedComponent();
					// The frame is never made visible; setDefaults alone must yield the 1 ppm
					// range.
					wassr.setDefaults();
					assertEquals(1.0f, wassr.getSearchRange());
				});
			}
			finally
			{
				if (frame.get() != null)
					SwingUtilities.invokeAndWait(frame.get()::dispose);
			}
		});
	}

	@Test
	void offsetsAskedOfAnImageWithoutThemAreAnArgumentError(@TempDir Path dir)
	{
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			// a NIfTI image stores no saturation frequency offsets
			final NIFTIImage written = new NIFTIImage((short)2, (short)2, (short)3, (short)1,
													  ANZPixFormat.getInstance(PixelDataType.FLOAT));
			// All-zero pixels are enough, since only the lack of stored offsets matters.
			written.putPix(new float[12]);
			written.write(dir.resolve("z").toString());
			written.close();
			final ReadableImage image = ImageUtils.getReadableImage(dir.resolve("z").toString());
			final AtomicReference<CestAnalysisFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new CestAnalysisFrame());
					// Ticking the box makes getOffsets look for offsets in the images themselves.
					frame.get().optionsPanel.fromImageCheckBox.setSelected(true);
				});
				final InvalidArgumentException e = assertThrows(InvalidArgumentException.class,
					() -> frame.get().optionsPanel.getOffsets(new ReadableImage[] {image}));
				// Slices are counted from 1 in the message, so a failure on the first slice names
				// slice 1.
				assertTrue(e.getMessage().contains("could not get frequency offset from slice 1"), e.getMessage());
			}
			finally
			{
				// The image opened for the check is closed along with the frame.
				image.close();
				if (frame.get() != null)
					SwingUtilities.invokeAndWait(frame.get()::dispose);
			}
		});
	}

	/** The window opens with only the input panel of the saved configuration, single or multiple. */
	@Test
	void opensWithOnlyTheSavedInputConfigurationsPanel()
	{
		final Preferences prefs = Preferences.userRoot().node("/com/velsavia/apps/cest");
		// Read before the loop so the finally block can put it back after every type has been
		// saved.
		final InputConfigurationType saved = InputConfigurationType.getPreferredInputConfigurationType(prefs);
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
			try
			{
				// Every InputConfigurationType value is tried; only SINGLE_INPUT_IMAGE expects the
				// single-image panel, and any other type expects the multiple-image panel.
				for (InputConfigurationType type : InputConfigurationType.values())
				{
					InputConfigurationType.savePreferences(type, prefs);
					SwingUtilities.invokeAndWait(() -> {
						final CestAnalysisFrame f = new CestAnalysisFrame();
						int singlePanels = 0;
						int multiplePanels = 0;
						// Only direct children of inputPanel are counted.
						for (Component c : f.inputPanel.getComponents())
						{
							if (c instanceof InputImageSelectionPanel)
								singlePanels++;
							if (c instanceof MultipleImageSelectionPanel)
								multiplePanels++;
						}
						// Disposed before the assertions so a failing one does not leave the
						// window open; the counts and the input-panel flag are still read
						// afterwards.
						f.dispose();
						final boolean single = type == InputConfigurationType.SINGLE_INPUT_IMAGE;
						assertEquals(single, f.inputPanel.isSingleInputImage());
						assertEquals(single ? 1 : 0, singlePanels, type.name());
						assertEquals(single ? 0 : 1, multiplePanels, type.name());
					});
				}
			}
			finally
			{
				// Restores the configuration that was saved before the test.
				InputConfigurationType.savePreferences(saved, prefs);
			}
		});
	}
}

package com.velsavia.apps.cest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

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
		assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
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

					f.selectTab("pHEstimator");
					assertFalse(f.slicesSpinner.isEnabled());
					assertFalse(f.thresholdField.isEnabled());

					f.selectTab("LorentzianFitter");
					assertTrue(f.tabbedPane.getSelectedComponent() instanceof LorentzianPanel);
					assertTrue(f.slicesSpinner.isEnabled());
					assertTrue(f.thresholdField.isEnabled());
				});
			}
			finally
			{
				if (frame.get() != null)
					SwingUtilities.invokeAndWait(frame.get()::dispose);
			}
		});
	}
}

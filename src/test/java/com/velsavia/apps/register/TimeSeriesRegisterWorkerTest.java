package com.velsavia.apps.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.Windows;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registers a time series of three images of a blob that drifts along x, one image per time
 * point, with translation only, as the TSRegister program does past its licence check: the
 * registered first and last time points that it writes lie on each other far better than before.
 * The cost is normalised correlation.
 */
class TimeSeriesRegisterWorkerTest
{
	private static final short N_COLS = 24, N_ROWS = 24, N_SLICES = 8;

	@Test
	void driftIsRemoved(@TempDir Path dir) throws Exception
	{
		final float[] centres = {10.5f, 11.5f, 12.5f};
		final String[] names = new String[centres.length];
		final ReadableImage[] inputs = new ReadableImage[centres.length];
		for (int t = 0; t < centres.length; t++)
		{
			names[t] = dir.resolve("t" + t).toString();
			writeImage(names[t], blob(centres[t]));
			inputs[t] = ImageUtils.getReadableImage(names[t]);
		}

		final TimeSeriesRegisterWorker worker = new TimeSeriesRegisterWorker(inputs, new TransformParams("T"),
			null, false, false, null, null, null, CostFunction.NORMALISED_CORRELATION, null, null, null, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		final float[] first = readPixels(ImageName.addPrefix(names[0], "r"));
		final float[] last = readPixels(ImageName.addPrefix(names[2], "r"));
		final double before = rms(blob(centres[0]), blob(centres[2]));
		final double after = rms(first, last);
		assertTrue(after < 0.3 * before, "rms difference " + after + " after, " + before + " before");
	}

	/**
	 * A time point that cannot be registered (an RMS-difference cost against an image of zeros,
	 * whose intensity scale cannot be found) ends the run with the registration's own message.
	 */
	@Test
	void failedRegistrationIsReported(@TempDir Path dir) throws Exception
	{
		final ReadableImage[] inputs = new ReadableImage[2];
		for (int t = 0; t < inputs.length; t++)
		{
			final String name = dir.resolve("t" + t).toString();
			writeImage(name, t == 0 ? blob(11.5f) : new float[N_COLS * N_ROWS * N_SLICES]);
			inputs[t] = ImageUtils.getReadableImage(name);
		}

		final TimeSeriesRegisterWorker worker = new TimeSeriesRegisterWorker(inputs, new TransformParams("T"),
			null, false, false, null, null, null, CostFunction.RMS_DIFF, null, null, null, false);
		assertEquals(ExitStatus.INTERNAL_ERROR, worker.doInBackground());
		assertEquals("threshold is too high - all pixels are below the threshold", worker.errorMessage);
	}

	/**
	 * The window that TSRegister's main opens with no arguments registers with the fractional
	 * tolerance typed in its options panel (0.05): the blob that drifts 2.3 mm along x is brought
	 * back, and the registered images record the tolerance.
	 */
	@Test
	void theWindowRegistersWithTheToleranceTypedIn(@TempDir Path dir) throws Exception
	{
		final float[] centres = {11.0f, 9.85f, 8.7f};
		final File[] files = new File[centres.length];
		for (int t = 0; t < centres.length; t++)
		{
			writeImage(dir.resolve("t" + t).toString(), blob(centres[t]));
			files[t] = dir.resolve("t" + t + ".nii").toFile();
		}

		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			final AtomicReference<TimeSeriesRegisterFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new TimeSeriesRegisterFrame());
					frame.get().setVisible(true);
				});
				SwingUtilities.invokeAndWait(() -> {   // once the window has set itself up
					Windows.find(frame.get(), AbstractButton.class, "Translation Only").doClick();
					Windows.find(frame.get(), AbstractButton.class, "Normalised correlation").doClick();
					Windows.find(Windows.find(frame.get(), OptionsPanel.class, null), JTextField.class, null).setText("0.05");
				});
				SwingUtilities.invokeLater(() -> Windows.find(frame.get(), AbstractButton.class, "Select Image(s)").doClick());
				Windows.choose(files);
				while (Windows.find(frame.get(), MultipleImageSelectionPanel.class, null).getNImages() < files.length)
					Thread.sleep(50);   // listed once loaded
				SwingUtilities.invokeAndWait(() -> Windows.find(frame.get(), AbstractButton.class, "Register").doClick());
				while (frame.get().hasActionWorkers())
					Thread.sleep(100);
			}
			finally
			{
				Windows.closeAll();
			}
		});

		final double before = rms(blob(centres[0]), blob(centres[2]));
		final double after = rms(readPixels(dir.resolve("rt0").toString()), readPixels(dir.resolve("rt2").toString()));
		assertTrue(after < 0.3 * before, "rms difference " + after + " after, " + before + " before");
		assertEquals("0.05", RegisterWorkerTest.recordedTolerance(dir.resolve("rt2").toString()));
	}

	private static float[] readPixels(final String name) throws Exception
	{
		try (ReadableImage image = ImageUtils.getReadableImage(name))
		{
			return image.getPresentationPixelDataType().getPixelsAsFloat(image.getPix());
		}
	}

	/** A Gaussian blob of amplitude 1000 centred at x = centreX, mid-volume in y and z. */
	private static float[] blob(final float centreX)
	{
		final float[] pix = new float[N_COLS * N_ROWS * N_SLICES];
		for (int z = 0; z < N_SLICES; z++)
			for (int y = 0; y < N_ROWS; y++)
				for (int x = 0; x < N_COLS; x++)
				{
					final double r2 = (x - centreX) * (x - centreX) + (y - 11.5) * (y - 11.5) + (z - 3.5) * (z - 3.5);
					pix[(z * N_ROWS + y) * N_COLS + x] = (float)(1000.0 * Math.exp(-r2 / (2.0 * 3.0 * 3.0)));
				}
		return pix;
	}

	private static double rms(final float[] a, final float[] b)
	{
		double sum = 0.0;
		for (int i = 0; i < a.length; i++)
			sum += (a[i] - b[i]) * (a[i] - b[i]);
		return Math.sqrt(sum / a.length);
	}

	private static void writeImage(final String name, final float[] pixels) throws Exception
	{
		final NIFTIImage image = new NIFTIImage(N_COLS, N_ROWS, N_SLICES, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
		image.putPix(pixels);
		image.write(name);
		image.close();
	}
}

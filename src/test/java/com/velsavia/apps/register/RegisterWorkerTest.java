package com.velsavia.apps.register;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.Windows;
import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.geom3d.AffineTransform3DParser;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InfoItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Registers an image of a blob to a copy of it moved along x, with translation only, as the
 * Register program does past its licence check: the registered image that it writes lies on the
 * fixed image far better than the moving image does. The cost is normalised correlation.
 */
class RegisterWorkerTest
{
	private static final short N_COLS = 24, N_ROWS = 24, N_SLICES = 8;

	@Test
	void shiftedBlobIsRegistered(@TempDir Path dir) throws Exception
	{
		final float[] fixedPix = blob(11.0f);
		final float[] movingPix = blob(13.5f);
		final String fixedName = dir.resolve("fixed").toString();
		final String movingName = dir.resolve("moving").toString();
		writeImage(fixedName, fixedPix);
		writeImage(movingName, movingPix);

		final RegisterWorker worker = new RegisterWorker(ImageUtils.getReadableImage(fixedName),
			new ReadableImage[]{ImageUtils.getReadableImage(movingName)},
			new TransformParams("T"), false, false, true,
			null, null, null, CostFunction.NORMALISED_CORRELATION, null, null, null,
			RegisterWorker.SAMPLE_INTERPOLATION, false, false, false, true,
			null, 1.0f, false, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage registered = ImageUtils.getReadableImage(ImageName.addPrefix(movingName, "r")))
		{
			final float[] registeredPix = registered.getPresentationPixelDataType().getPixelsAsFloat(registered.getPix());
			final double before = rms(movingPix, fixedPix);
			final double after = rms(registeredPix, fixedPix);
			assertTrue(after < 0.3 * before, "rms difference " + after + " after, " + before + " before");
		}
	}

	/**
	 * A registration that fails (an RMS-difference cost against a moving image of zeros, whose
	 * intensity scale cannot be found) ends with NON_SPECIFIC_ERROR and the registration's message.
	 */
	@Test
	void failedRegistrationIsReported(@TempDir Path dir) throws Exception
	{
		final String fixedName = dir.resolve("fixed").toString();
		final String movingName = dir.resolve("moving").toString();
		writeImage(fixedName, blob(11.0f));
		writeImage(movingName, new float[N_COLS * N_ROWS * N_SLICES]);

		final RegisterWorker worker = new RegisterWorker(ImageUtils.getReadableImage(fixedName),
			new ReadableImage[]{ImageUtils.getReadableImage(movingName)},
			new TransformParams("T"), false, false, true,
			null, null, null, CostFunction.RMS_DIFF, null, null, null,
			RegisterWorker.SAMPLE_INTERPOLATION, false, false, false, false,
			null, 1.0f, false, false);
		assertEquals(ExitStatus.NON_SPECIFIC_ERROR, worker.doInBackground(), worker.errorMessage);
		assertTrue(worker.errorMessage.contains("all pixels are below the threshold"), worker.errorMessage);
	}

	/**
	 * A registered image that cannot be written (a folder holds its name) is reported, instead of
	 * the run ending as if it had been saved.
	 */
	@Test
	void unwritableRegisteredImageIsReported(@TempDir Path dir) throws Exception
	{
		final String fixedName = dir.resolve("fixed").toString();
		final String movingName = dir.resolve("moving").toString();
		writeImage(fixedName, blob(11.0f));
		writeImage(movingName, blob(13.5f));
		assertTrue(new File(ImageName.addPrefix(movingName, "r") + ".nii").mkdir());

		final RegisterWorker worker = new RegisterWorker(ImageUtils.getReadableImage(fixedName),
			new ReadableImage[]{ImageUtils.getReadableImage(movingName)},
			new TransformParams("T"), false, false, true,
			null, null, null, CostFunction.NORMALISED_CORRELATION, null, null, null,
			RegisterWorker.SAMPLE_INTERPOLATION, false, false, false, true,
			null, 1.0f, false, false);
		assertNotEquals(ExitStatus.NORMAL, worker.doInBackground());
	}

	/**
	 * The window that Register's main opens with no arguments registers with the fractional
	 * tolerance typed in its options panel: translation only, normalised correlation, tolerance
	 * 0.05, on the blob moved 2.3 mm along x (as the program reads the image), finds a translation of
	 * about -2.3 mm and records the tolerance in the registered image.
	 */
	@Test
	void theWindowRegistersWithTheToleranceTypedIn(@TempDir Path dir) throws Exception
	{
		final String fixedName = dir.resolve("fixed").toString();
		final String movingName = dir.resolve("moving").toString();
		writeImage(fixedName, blob(11.0f));
		writeImage(movingName, blob(8.7f));   // x runs the other way in the image as read

		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			final AtomicReference<ImageRegistrationFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new ImageRegistrationFrame());
					frame.get().setVisible(true);
				});
				SwingUtilities.invokeAndWait(() -> {   // once the window has set itself up
					for (String button : new String[] {"Translation Only", "Normalised correlation", "Write transform to file"})
						if (!Windows.find(frame.get(), AbstractButton.class, button).isSelected())
							Windows.find(frame.get(), AbstractButton.class, button).doClick();
					Windows.find(frame.get().optionsPanel, JTextField.class, null).setText("0.05");
					frame.get().fixedImagePanel.setFile(new File(fixedName + ".nii"));
				});
				SwingUtilities.invokeLater(() -> Windows.find(frame.get(), AbstractButton.class, "Select Image(s)").doClick());
				Windows.choose(new File(movingName + ".nii"));
				while (frame.get().inputImagesPanel.getNImages() == 0)   // listed once loaded
					Thread.sleep(50);
				SwingUtilities.invokeAndWait(() -> Windows.find(frame.get(), AbstractButton.class, "Register").doClick());
				while (frame.get().hasActionWorkers())
					Thread.sleep(100);
			}
			finally
			{
				Windows.closeAll();
			}
		});

		try (FileInputStream in = new FileInputStream(movingName + ".rtp"))
		{
			final float[] transform = new float[12];
			new AffineTransform3DParser(in).getAffineTransform().get12(transform);
			assertEquals(-2.3, transform[3], 0.3);
		}
		assertEquals("0.05", recordedTolerance(ImageName.addPrefix(movingName, "r")));
	}

	/** A transform file whose intensity scale line comes first is read whole. */
	@Test
	void transformFileWithTheScaleFirstIsRead() throws Exception
	{
		final String file = "IntensityScale = 2.5\nAffineTransform=[[1][0][0][3]][[0][1][0][0]][[0][0][1][0]]\n";
		final AffineTransform3DParser parser = new AffineTransform3DParser(new ByteArrayInputStream(file.getBytes()));
		final float[] transform = new float[12];
		parser.getAffineTransform().get12(transform);
		assertEquals(3.0f, transform[3]);
		assertEquals(2.5f, parser.getIntensityScale());
	}

	/** The half-way transform of a 150-degree rotation about z, applied twice, is that rotation. */
	@Test
	void halfWayTransformOfAWideRotation()
	{
		final float c = (float)Math.cos(Math.toRadians(150)), s = (float)Math.sin(Math.toRadians(150));
		final float[] full = {c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0};
		final AffineTransform3D half = new AffineTransform3D(full).sqrt();
		final AffineTransform3D twice = new AffineTransform3D(half);
		twice.mul(half);
		final float[] got = new float[12];
		twice.get12(got);
		for (int i = 0; i < 12; i++)
			assertEquals(full[i], got[i], 1e-5, "element " + i);
	}

	/** The fractional tolerance that a registration recorded in the image that it wrote. */
	static String recordedTolerance(final String name) throws Exception
	{
		String tolerance = null;
		try (ReadableImage registered = ImageUtils.getReadableImage(name))
		{
			for (InfoItem item : ((InfoStorer)registered).getInfoList())
				if (item.getName().endsWith("Fractional tolerance"))
					tolerance = item.getValue();
		}
		return tolerance;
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

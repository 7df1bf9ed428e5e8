package com.velsavia.apps.diffusion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.Windows;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.MultipleImageSelectionPanel;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fits the diffusion tensor to an unweighted image and six diffusion-weighted images of an
 * isotropic medium, as the DiffusionFitter program does past its licence check: the fitted M0 is
 * the unweighted signal, the trace is three times the diffusivity and the FA is zero.
 */
class DiffusionFitterWorkerTest
{
	@Test
	void linearFitOfIsotropicDiffusionGivesItsTraceAndNoAnisotropy(@TempDir Path dir) throws Exception
	{
		final short nCols = 2, nRows = 2, nSlices = 1;
		final float s0 = 1000f;
		final float diffusivity = 0.001f; // mm^2/s
		final float bValue = 1000f;       // s/mm^2
		final float r = (float)(1.0 / Math.sqrt(2.0));
		final float[][] gradients = {
			{0f, 0f, 0f},
			{1f, 0f, 0f}, {0f, 1f, 0f}, {0f, 0f, 1f},
			{r, r, 0f}, {r, 0f, r}, {0f, r, r}
		};
		final ReadableImage[] images = new ReadableImage[gradients.length];
		for (int g = 0; g < gradients.length; g++)
		{
			final boolean weighted = gradients[g][0] != 0f || gradients[g][1] != 0f || gradients[g][2] != 0f;
			final float[] pixels = new float[nCols * nRows * nSlices];
			Arrays.fill(pixels, (float)(s0 * Math.exp(-(weighted ? bValue : 0f) * diffusivity)));
			final NIFTIImage image = new NIFTIImage(nCols, nRows, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			final String name = dir.resolve("dwi" + g).toString();
			image.write(name);
			image.close();
			images[g] = ImageUtils.getReadableImage(name);
		}

		final String outBase = dir.resolve("dti").toString();
		// The program names its outputs relative to the directory of the first input image.
		final DiffusionFitterWorker worker = new DiffusionFitterWorker(images,
																	   "dti",
																	   gradients.length,
																	   false,                   // contiguous
																	   new GradientSpec(gradients, null, bValue),
																	   false,                   // gradients in image coordinates
																	   false, false, false,     // no gradient sign flips
																	   DiffusionFitType.LINEAR,
																	   (Double)null,            // no threshold
																	   false,                   // no brain finder
																	   (Float)null,
																	   null,                    // no binary mask
																	   null,                    // no mask file
																	   null, null, null,        // no reorientation
																	   null,                    // no frame
																	   false);                  // not verbose
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage m0 = ImageUtils.getReadableImage(ImageName.addSuffix(outBase, "M0"));
			 ReadableImage trace = ImageUtils.getReadableImage(ImageName.addSuffix(outBase, "Trace"));
			 ReadableImage fa = ImageUtils.getReadableImage(ImageName.addSuffix(outBase, "FA")))
		{
			final float[] m0Pixels = (float[])m0.getPix();
			final float[] tracePixels = (float[])trace.getPix();
			final float[] faPixels = (float[])fa.getPix();
			for (int i = 0; i < m0Pixels.length; i++)
			{
				assertEquals(s0, m0Pixels[i], 1f);
				assertEquals(3f * diffusivity, tracePixels[i], 1e-5f);
				assertEquals(0f, faPixels[i], 0.01f);
			}
		}
	}

	/** The axi-symmetric fit of an axially symmetric tensor writes the FA and RA of the linear fit. */
	@Test
	void axiSymmetricFitGivesTheFaAndRaOfTheLinearFit(@TempDir Path dir) throws Exception
	{
		// A tensor with eigenvalues 1.7, 0.3 and 0.3 (x 1e-3 mm^2/s) along x, y and z.
		final float bValue = 1000f;
		final float[][] gradients = tenGradients();
		for (int g = 0; g < gradients.length; g++)
		{
			final float[] v = gradients[g];
			final double adc = 1.7e-3 * v[0] * v[0] + 0.3e-3 * (v[1] * v[1] + v[2] * v[2]);
			final float[] pixels = new float[4];
			Arrays.fill(pixels, (float)(1000.0 * Math.exp(-bValue * adc)));
			final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			image.write(dir.resolve("dwi" + g).toString());
			image.close();
		}
		final DiffusionFitType[] fitTypes = {DiffusionFitType.LINEAR, DiffusionFitType.AXI_SYMMETRIC};
		final float[][] faAndRa = new float[2][];
		for (int f = 0; f < fitTypes.length; f++)
		{
			final DiffusionFitType fitType = fitTypes[f];
			final ReadableImage[] images = new ReadableImage[gradients.length];
			for (int g = 0; g < gradients.length; g++)
				images[g] = ImageUtils.getReadableImage(dir.resolve("dwi" + g).toString());
			assertEquals(ExitStatus.NORMAL, new DiffusionFitterWorker(images, fitType.name(), gradients.length, false,
				new GradientSpec(gradients, null, bValue), false, false, false, false, fitType, (Double)null, false,
				(Float)null, null, null, null, null, null, null, false).doInBackground());
			try (ReadableImage fa = ImageUtils.getReadableImage(ImageName.addSuffix(dir.resolve(fitType.name()).toString(), "FA"));
				 ReadableImage ra = ImageUtils.getReadableImage(ImageName.addSuffix(dir.resolve(fitType.name()).toString(), "RA")))
			{
				faAndRa[f] = new float[] {((float[])fa.getPix())[0], ((float[])ra.getPix())[0]};
			}
		}
		// FA and RA of the linear fit are 0.799 and 1.491; the axi-symmetric fit must give the same.
		assertEquals(0.799f, faAndRa[0][0], 0.005f);
		assertEquals(faAndRa[0][0], faAndRa[1][0], 0.005f);
		assertEquals(faAndRa[0][1], faAndRa[1][1], 0.005f);
	}

	/**
	 * Images with two non-zero b-values (1000 along six directions, 500 along x, y and z), with
	 * the b-values and gradient directions in their headers as the scanner writes them: the fit
	 * still gives the trace of the isotropic medium.
	 */
	@Test
	void gradientsOfSeveralBValuesFromTheImageHeadersGiveTheTrace(@TempDir Path dir) throws Exception
	{
		final float r = (float)(1.0 / Math.sqrt(2.0));
		final float[][] directions = {
			{0f, 0f, 0f}, {1f, 0f, 0f}, {0f, 1f, 0f}, {0f, 0f, 1f}, {r, r, 0f}, {r, 0f, r}, {0f, r, r},
			{1f, 0f, 0f}, {0f, 1f, 0f}, {0f, 0f, 1f}
		};
		final float[] bValues = {0f, 1000f, 1000f, 1000f, 1000f, 1000f, 1000f, 500f, 500f, 500f};
		final ReadableImage[] images = new ReadableImage[directions.length];
		for (int g = 0; g < directions.length; g++)
		{
			final float[] pixels = new float[4];
			Arrays.fill(pixels, (float)(1000.0 * Math.exp(-bValues[g] * 0.001)));
			final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			image.setSliceDWbValue(bValues[g], 0);
			image.setSliceDWGradientVector(new Vector3f(directions[g]), 0);
			image.write(dir.resolve("dwi" + g).toString());
			image.close();
			images[g] = ImageUtils.getReadableImage(dir.resolve("dwi" + g).toString());
		}
		assertEquals(ExitStatus.NORMAL, new DiffusionFitterWorker(images, "dti", directions.length, false,
			null, false, false, false, false, DiffusionFitType.LINEAR, (Double)null, false,
			(Float)null, null, null, null, null, null, null, false).doInBackground());
		try (ReadableImage trace = ImageUtils.getReadableImage(ImageName.addSuffix(dir.resolve("dti").toString(), "Trace")))
		{
			assertEquals(0.003f, ((float[])trace.getPix())[0], 1e-5f);
		}
	}

	/**
	 * A tensor whose long axis lies along (1, 1, 1): the axi-symmetric fit gives its three
	 * off-diagonal elements alike, as its symmetry requires.
	 */
	@Test
	void axiSymmetricFitOffTheAxesGivesLikeOffDiagonalElements(@TempDir Path dir) throws Exception
	{
		final float[] dt = this.fitTensorAlongOneOneOne(dir, DiffusionFitType.AXI_SYMMETRIC, null);
		// elements xx, xy, xz, yy, yz, zz
		assertTrue(dt[4] > 1e-4f, "yz " + dt[4]);
		assertEquals(dt[4], dt[1], 2e-5f, "xy");
		assertEquals(dt[4], dt[2], 2e-5f, "xz");
	}

	/**
	 * Axial images "reoriented" to axial (-o axial) give the tensor of the plain fit: no element
	 * changes sign, since nothing is reoriented.
	 */
	@Test
	void reorientingAxialImagesToAxialLeavesTheTensor(@TempDir Path dir) throws Exception
	{
		final float[] plain = this.fitTensorAlongOneOneOne(dir.resolve("plain"), DiffusionFitType.LINEAR, null);
		final float[] axial = this.fitTensorAlongOneOneOne(dir.resolve("axial"), DiffusionFitType.LINEAR, MostLikePlane.AXIAL);
		assertEquals(1.4e-3f / 3f, plain[1], 1e-5f, "xy of the plain fit");
		for (int e = 0; e < 6; e++)
			assertEquals(plain[e], axial[e], 1e-6f, "element " + e);
	}

	/**
	 * Oblique images, whose rows are tilted 30 degrees from x towards z, with the gradients given
	 * in patient coordinates (-r): the gradient vectors and the b-matrices made from them are both
	 * turned into the image frame, and both give the tensor that lies along the rows.
	 */
	@Test
	void gradientVectorsAndBMatricesInPatientCoordinatesGiveOneTensor(@TempDir Path dir) throws Exception
	{
		final float c = (float)Math.cos(Math.PI / 6.0), s = (float)Math.sin(Math.PI / 6.0);
		final Vector3f[] orientation = {new Vector3f(c, 0f, s), new Vector3f(0f, 1f, 0f), new Vector3f(-s, 0f, c)};
		final float[][] gradients = tenGradients();
		final float[][] bMatrices = new float[gradients.length][];
		for (int g = 0; g < gradients.length; g++)
		{
			final float[] v = gradients[g];
			bMatrices[g] = new float[] {1000f * v[0] * v[0], 1000f * v[0] * v[1], 1000f * v[0] * v[2],
										1000f * v[1] * v[1], 1000f * v[1] * v[2], 1000f * v[2] * v[2]};
			final Vector3f patient = new Vector3f(v);
			final double row = orientation[0].dot(patient);
			final double adc = 0.3e-3 * patient.lengthSquared() + 1.4e-3 * row * row;
			final float[] pixels = new float[8];
			Arrays.fill(pixels, (float)(1000.0 * Math.exp(-1000.0 * adc)));
			final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			image.setImageOrientationPositionPatient(orientation, new Point3f(0f, 0f, 0f), false);
			image.write(dir.resolve("dwi" + g).toString());
			image.close();
		}
		final GradientSpec[] specs = {new GradientSpec(gradients, null, 1000f), new GradientSpec(null, bMatrices, null)};
		for (int k = 0; k < specs.length; k++)
		{
			final ReadableImage[] images = new ReadableImage[gradients.length];
			for (int g = 0; g < gradients.length; g++)
				images[g] = ImageUtils.getReadableImage(dir.resolve("dwi" + g).toString());
			final DiffusionFitterWorker worker = new DiffusionFitterWorker(images, "dti" + k, gradients.length, false,
				specs[k], true, false, false, false, DiffusionFitType.LINEAR, (Double)null, false,
				(Float)null, null, null, null, null, null, null, false);
			assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
			try (ReadableImage dt = ImageUtils.getReadableImage(ImageName.addSuffix(dir.resolve("dti" + k).toString(), "DT")))
			{
				final float[] pixels = (float[])dt.getPix();
				assertEquals(1.7e-3f, pixels[0], 1e-5f, (k == 0 ? "gradient vectors" : "b-matrices") + ": xx");
				assertEquals(0f, pixels[pixels.length / 6], 1e-5f, (k == 0 ? "gradient vectors" : "b-matrices") + ": xy");
			}
		}
	}

	/**
	 * In the window, with warp-corrected images and a motion-corrected gradient file ("wc" prefix)
	 * already made, the user chooses to use both: the fit takes the b-matrices of that file (here
	 * the gradients turned 90 degrees about z), and gives the tensor along x that the images hold.
	 */
	@Test
	void reusedWarpCorrectionFitsWithTheMotionCorrectedGradientFileChosen(@TempDir Path dir) throws Exception
	{
		final float[][] gradients = tenGradients();
		final float[][] turned = new float[gradients.length][];
		final List<File> files = new ArrayList<>();
		for (int g = 0; g < gradients.length; g++)
		{
			final float[] v = turned[g] = new float[] {-gradients[g][1], gradients[g][0], gradients[g][2]};
			final float[] pixels = new float[4];
			Arrays.fill(pixels, (float)(1000.0 * Math.exp(-1000.0 * (1.7e-3 * v[0] * v[0] + 0.3e-3 * (v[1] * v[1] + v[2] * v[2])))));
			for (String prefix : new String[] {"", "wc"})
			{
				final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
				image.putPix(pixels);
				image.write(dir.resolve(prefix + "dwi" + g).toString());
				image.close();
			}
			files.add(dir.resolve("dwi" + g + ".nii").toFile());
		}
		for (String prefix : new String[] {"", "wc"})
			try (OutputStream out = new FileOutputStream(dir.resolve(prefix + "grads.xml").toFile()))
			{
				new GradientSpec(prefix.isEmpty() ? gradients : turned, null, 1000f).writeTo(out);
			}

		fitInWindow(dir, files, false, "Use the existing warp-corrected images", "Yes");
		try (ReadableImage dt = ImageUtils.getReadableImage(ImageName.addSuffix(dir.resolve("dti").toString(), "DT")))
		{
			final float[] pixels = (float[])dt.getPix();
			assertEquals(1.7e-3f, pixels[0], 1e-5f, "xx");
			assertEquals(0.3e-3f, pixels[3 * pixels.length / 6], 1e-5f, "yy");
		}
	}

	/**
	 * In the window, warp correction with motion correction and a gradient file: the fit takes the
	 * motion-corrected gradient file that the correction writes, and gives the tensor that fitting
	 * the corrected images with that file gives.
	 */
	@Test
	void warpAndMotionCorrectionFitsWithTheMotionCorrectedGradientFile(@TempDir Path dir) throws Exception
	{
		final float[][] gradients = tenGradients();
		final List<File> files = new ArrayList<>();
		for (int g = 0; g < gradients.length; g++)
		{
			// an elliptical blob, turned by 4 degrees one way or the other in the weighted images
			final float[] v = gradients[g];
			final double angle = Math.toRadians(g == 0 ? 0 : (g % 2 == 0 ? 4 : -4));
			final double amplitude = 1000.0 * Math.exp(-1000.0 * (1.7e-3 * v[0] * v[0] + 0.3e-3 * (v[1] * v[1] + v[2] * v[2])));
			final float[] pixels = new float[32 * 32];
			for (int i = 0; i < pixels.length; i++)
			{
				final double x = i % 32 - 16, y = i / 32 - 16;
				final double u = Math.cos(angle) * x + Math.sin(angle) * y, w = Math.cos(angle) * y - Math.sin(angle) * x;
				pixels[i] = (float)(amplitude * Math.exp(-(u * u / 72.0 + w * w / 18.0)));
			}
			final NIFTIImage image = new NIFTIImage((short)32, (short)32, (short)1, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			image.setPixelXSize(1f);
			image.setPixelYSize(1f);
			image.setPixelZSize(1f);
			image.write(dir.resolve("dwi" + g).toString());
			image.close();
			files.add(dir.resolve("dwi" + g + ".nii").toFile());
		}
		try (OutputStream out = new FileOutputStream(dir.resolve("grads.xml").toFile()))
		{
			new GradientSpec(gradients, null, 1000f).writeTo(out);
		}

		fitInWindow(dir, files, true);

		final ReadableImage[] images = new ReadableImage[gradients.length];
		for (int g = 0; g < gradients.length; g++)
			images[g] = ImageUtils.getReadableImage(dir.resolve("wcdwi" + g).toString());
		try (InputStream in = new FileInputStream(dir.resolve("wcgrads.xml").toFile()))
		{
			final DiffusionFitterWorker worker = new DiffusionFitterWorker(images, "ref", gradients.length, false,
				new GradientSpec(in), false, false, false, false, DiffusionFitType.LINEAR, (Double)null, false,
				(Float)null, null, null, null, null, null, null, false);
			assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
		}
		try (ReadableImage dt = ImageUtils.getReadableImage(ImageName.addSuffix(dir.resolve("dti").toString(), "DT"));
			 ReadableImage ref = ImageUtils.getReadableImage(ImageName.addSuffix(dir.resolve("ref").toString(), "DT")))
		{
			final float[] pixels = (float[])dt.getPix(), expected = (float[])ref.getPix();
			for (int i = 0; i < pixels.length; i++)
				assertEquals(expected[i], pixels[i], 1e-8f, "DT value " + i);
		}
	}

	/**
	 * Fits the images in the window, with the gradient file grads.xml beside them, warp correction
	 * and (if asked) motion correction, and the answers given to the questions that it asks.
	 */
	private static void fitInWindow(final Path dir, final List<File> files, final boolean motion, final String... answers)
	{
		assertTimeoutPreemptively(Duration.ofSeconds(120), () -> {
			final AtomicReference<DiffusionAnalysisFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new DiffusionAnalysisFrame());
					frame.get().setVisible(true);
					final DtiProcessingPanel panel = frame.get().dtiPanel;
					panel.setDefaults();
					panel.motionCheckBox.setSelected(motion);
					panel.selectionPanel.setInputImageConfiguration(false, false);
					Windows.find(panel, MultipleImageSelectionPanel.class, null).addFiles(files);
					panel.inputPanel.fromImageCheckBox.setSelected(false);
					panel.inputPanel.patCoordsCheckBox.setSelected(false);
					panel.inputPanel.setFile(dir.resolve("grads.xml").toFile());
					panel.outputNameField.setText("dti");
				});
				while (Windows.find(frame.get(), MultipleImageSelectionPanel.class, null).getNImages() < files.size())
					Thread.sleep(50);
				SwingUtilities.invokeLater(frame.get().dtiPanel.calculateButton::doClick);
				for (String answer : answers)
				{
					final JOptionPane question = Windows.waitFor(JOptionPane.class);
					SwingUtilities.invokeAndWait(() -> Windows.find(question, AbstractButton.class, answer).doClick());
					while (question.isShowing())
						Thread.sleep(20);
				}
				SwingUtilities.invokeAndWait(() -> { });   // once the click has started the fit
				while (!frame.get().dtiPanel.calculateButton.isEnabled())
					Thread.sleep(50);
			}
			finally
			{
				Windows.closeAll();
			}
		});
	}

	/** No gradient, then nine directions: x, y and z, five face diagonals and a body diagonal. */
	private static float[][] tenGradients()
	{
		final float r = (float)(1.0 / Math.sqrt(2.0)), t = (float)(1.0 / Math.sqrt(3.0));
		return new float[][] {
			{0f, 0f, 0f}, {1f, 0f, 0f}, {0f, 1f, 0f}, {0f, 0f, 1f}, {r, r, 0f},
			{r, 0f, r}, {0f, r, r}, {t, t, t}, {r, -r, 0f}, {0f, r, -r}
		};
	}

	/** Fits a tensor of eigenvalues 1.7, 0.3, 0.3 (x 1e-3 mm^2/s), long axis (1, 1, 1); gives its DT elements. */
	private float[] fitTensorAlongOneOneOne(final Path dir, final DiffusionFitType fitType, final MostLikePlane orientation) throws Exception
	{
		Files.createDirectories(dir);
		final float[][] gradients = tenGradients();
		final ReadableImage[] images = new ReadableImage[gradients.length];
		for (int g = 0; g < gradients.length; g++)
		{
			final float[] v = gradients[g];
			final double along = (v[0] + v[1] + v[2]) / Math.sqrt(3.0);
			final double adc = 0.3e-3 * (v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) + 1.4e-3 * along * along;
			final float[] pixels = new float[8];
			Arrays.fill(pixels, (float)(1000.0 * Math.exp(-1000.0 * adc)));
			final NIFTIImage image = new NIFTIImage((short)2, (short)2, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			image.write(dir.resolve("dwi" + g).toString());
			image.close();
			images[g] = ImageUtils.getReadableImage(dir.resolve("dwi" + g).toString());
		}
		final DiffusionFitterWorker worker = new DiffusionFitterWorker(images, "dti", gradients.length, false,
			new GradientSpec(gradients, null, 1000f), false, false, false, false, fitType, (Double)null, false,
			(Float)null, null, null, orientation, orientation, false, null, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
		try (ReadableImage dt = ImageUtils.getReadableImage(ImageName.addSuffix(dir.resolve("dti").toString(), "DT")))
		{
			final float[] pixels = dt.getPresentationPixelDataType().getPixelsAsFloat(dt.getPix());
			final float[] elements = new float[6];
			for (int e = 0; e < 6; e++)
				elements[e] = pixels[e * pixels.length / 6];
			return elements;
		}
	}
}

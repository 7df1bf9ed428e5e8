package com.velsavia.apps.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.apps.CommandLineParsing;
import com.velsavia.apps.Windows;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/**
 * Finds the particles brighter than a threshold in an image of a large and a small block and
 * keeps the largest, as the Particle program does past its licence check: the image that it
 * writes is non-zero exactly in the large block.
 */
class ParticleWorkerTest
{
	private static final short N_COLS = 16, N_ROWS = 16, N_SLICES = 4;

	@Test
	void largestParticleIsKept(@TempDir Path dir) throws Exception
	{
		final short[] pix = new short[N_COLS * N_ROWS * N_SLICES];
		for (int z = 0; z < N_SLICES; z++)
			for (int y = 0; y < N_ROWS; y++)
				for (int x = 0; x < N_COLS; x++)
					if (inLargeBlock(x, y, z) || inSmallBlock(x, y, z))
						pix[(z * N_ROWS + y) * N_COLS + x] = 100;
		final String name = dir.resolve("blocks").toString();
		final NIFTIImage image = new NIFTIImage(N_COLS, N_ROWS, N_SLICES, (short)1,
												ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(pix);
		image.write(name);
		image.close();

		final ReadableImage input = ImageUtils.getReadableImage(name);
		final ParticleSettings settings = new ParticleSettings(input, IntensityExpression.parse("GT 50"),
			ComplexMode.DEFAULT_COMPLEX_MODE, true, false, false, true, false, false, false, 0, 1,
			new LinkedList<>());
		final String outName = dir.resolve("particles").toString();
		final ParticleWorker worker = new ParticleWorker(settings, input, outName, null, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground());

		try (ReadableImage result = ImageUtils.getReadableImage(outName))
		{
			final float[] out = result.getPresentationPixelDataType().getPixelsAsFloat(result.getPix());
			for (int z = 0; z < N_SLICES; z++)
				for (int y = 0; y < N_ROWS; y++)
					for (int x = 0; x < N_COLS; x++)
						assertEquals(inLargeBlock(x, y, z), out[(z * N_ROWS + y) * N_COLS + x] != 0.0f,
									 "voxel " + x + "," + y + "," + z);
		}
	}

	/**
	 * An even kernel size for the morphological operation (-M -K 4) is reported as a bad morphological
	 * operation with the INVALID_ARGUMENT status, by the command-line parsing that the program runs
	 * past its licence check.
	 */
	@Test
	void evenKernelSizeIsABadMorphologicalOperation(@TempDir Path dir) throws Exception
	{
		final CommandLineParsing.Ended ended = CommandLineParsing.run(dir, Particle.class, "parseArguments",
			"-M", "-K", "4", "-E", "GE 100", "blobs", "out");
		assertEquals(ExitStatus.INVALID_ARGUMENT.getStatus(), ended.status(), ended.printed());
		assertTrue(ended.printed().startsWith("Particle: ERROR: bad morphological operation: kernel size must be an odd number."),
				   ended.printed());
	}

	/**
	 * The window that Particle's main opens with no arguments, given an empty intensity expression,
	 * shows the message that the viewer's Particle Analysis toolkit shows (the same frame and check)
	 * and runs nothing.
	 */
	@Test
	void theWindowRefusesAnEmptyExpression(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage(N_COLS, N_ROWS, N_SLICES, (short)1,
												ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(new short[N_COLS * N_ROWS * N_SLICES]);
		final String name = image.write(dir.resolve("blocks").toString());
		image.close();

		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			final AtomicReference<ParticleAnalysisFrame> frame = new AtomicReference<>();
			try
			{
				SwingUtilities.invokeAndWait(() -> {
					frame.set(new ParticleAnalysisFrame());
					frame.get().setVisible(true);
					frame.get().inputImagePanel.setFile(new File(name));
					frame.get().expressionField.setText("");
				});
				SwingUtilities.invokeLater(frame.get().applyButton::doClick);
				assertEquals("Error: couldn't segment image: invalid intensity expression - see examples for help.",
							 Windows.message());
				SwingUtilities.invokeAndWait(() -> assertNull(frame.get().worker));
			}
			finally
			{
				Windows.closeAll();
			}
		});
	}

	/** "-e" on the command line is taken by Particle's parsing, which sets the edge-contact deletion that its run is given. */
	@Test
	void edgeContactDeleteOptionIsTaken(@TempDir Path dir) throws Exception
	{
		final NIFTIImage image = new NIFTIImage(N_COLS, N_ROWS, N_SLICES, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.putPix(new short[N_COLS * N_ROWS * N_SLICES]);
		final String name = image.write(dir.resolve("blocks").toString());
		image.close();
		final Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		final Object particle = ((Unsafe)unsafe.get(null)).allocateInstance(Particle.class);
		final Method parse = Particle.class.getDeclaredMethod("parseArguments", String[].class);
		parse.setAccessible(true);
		parse.invoke(particle, (Object)new String[] {"-e", "GT 50", name, dir.resolve("out").toString()});
		final Field flag = Particle.class.getDeclaredField("deleteIfEdgeContact");
		flag.setAccessible(true);
		assertTrue(flag.getBoolean(particle));
	}

	/** An operand with an exponent, such as "GT 20000000e-1" (2e6), is read whole; "GT 5e" has no exponent and is refused. */
	@Test
	void exponentOperands() throws Exception
	{
		final IntensityExpression expression = IntensityExpression.parse("GT 20000000e-1");
		assertTrue(expression.matches(2000001.0) && !expression.matches(1999999.0));
		assertThrows(ParseException.class, () -> IntensityExpression.parse("GT 5e"));
	}

	private static boolean inLargeBlock(final int x, final int y, final int z)
	{
		return x >= 2 && x < 8 && y >= 2 && y < 8 && z >= 1 && z < 3;
	}

	private static boolean inSmallBlock(final int x, final int y, final int z)
	{
		return x >= 11 && x < 13 && y >= 11 && y < 13 && z == 2;
	}
}

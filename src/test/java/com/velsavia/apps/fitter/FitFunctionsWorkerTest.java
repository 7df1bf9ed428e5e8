package com.velsavia.apps.fitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.function.DoubleUnaryOperator;

import javax.swing.SwingUtilities;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The fit functions SRT1, IRT1, FLASHT1 and T2 as the Fitter program runs them past its licence
 * check: the function named by -func is looked up in the registry and built from the parsed
 * command line, then the FitterWorker fits it to images made from known parameters.
 */
class FitFunctionsWorkerTest
{
	@Test
	void saturationRecoveryGivesT1(@TempDir Path dir) throws Exception
	{
		final float[] tr = {100f, 300f, 1000f, 3000f};
		this.fitAndCheck(dir, new String[] {"-func", "SRT1"}, tr,
						 x -> 1000.0 * (1.0 - Math.exp(-x / 500.0)), "T1", 500f, 2f);
	}

	@Test
	void inversionRecoveryGivesT1(@TempDir Path dir) throws Exception
	{
		final float[] ti = {50f, 200f, 600f, 1500f, 4000f};
		this.fitAndCheck(dir, new String[] {"-func", "IRT1"}, ti,
						 x -> 1000.0 * (1.0 - 2.0 * Math.exp(-x / 800.0)), "T1", 800f, 2f);
	}

	@Test
	void magnitudeInversionRecoveryGivesT1(@TempDir Path dir) throws Exception
	{
		// -abs: magnitude images, whose signal is folded at the null point
		final float[] ti = {50f, 200f, 600f, 1500f, 4000f};
		this.fitAndCheck(dir, new String[] {"-func", "IRT1", "-abs"}, ti,
						 x -> Math.abs(1000.0 * (1.0 - 2.0 * Math.exp(-x / 800.0))), "T1", 800f, 2f);
	}

	@Test
	void flashVariableFlipAngleGivesT1(@TempDir Path dir) throws Exception
	{
		final float[] alpha = {5f, 15f, 30f, 60f};
		final double e1 = Math.exp(-20.0 / 400.0);  // TR 20 ms, T1 400 ms
		this.fitAndCheck(dir, new String[] {"-func", "FLASHT1", "-TR", "20"}, alpha,
						 a -> 1000.0 * Math.sin(Math.toRadians(a)) * (1 - e1) / (1 - Math.cos(Math.toRadians(a)) * e1),
						 "T1", 400f, 2f);
	}

	@Test
	void presetValuesWithFractionsReachTheFit() throws Exception
	{
		// the window's FLASH T1 and T2 functions, set from stored presets of TR 4.6 ms and of
		// maximum rates of 0.05/ms, fit with those values
		final FitterPreset flashPreset = new FitterPreset("title=flash,func=" + new FLASHT1().getFunctionName() +
			",fitR1=true,unitsSeconds=false,maxR1=0.05,TR=4.6,flipAngleCalibration=false");
		final FitterPreset t2Preset = new FitterPreset("title=t2,func=" + new T2().getFunctionName() +
			",fitR2=true,unitsSeconds=false,maxR2=0.05");
		final ImageFitterFrame[] frame = new ImageFitterFrame[1];
		SwingUtilities.invokeAndWait(() -> frame[0] = new ImageFitterFrame());
		try
		{
			SwingUtilities.invokeAndWait(() -> frame[0].functionSelector.selectFunction(flashPreset));
			final FLASHT1 flash = (FLASHT1)frame[0].getFunction();
			assertEquals(4.6, flash.TR);
			assertEquals(0.05, flash.maxValue);
			SwingUtilities.invokeAndWait(() -> frame[0].functionSelector.selectFunction(t2Preset));
			assertTrue(frame[0].getFunction() instanceof T2);   // a maximum shown as 0 is refused
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame[0]::dispose);
		}
	}

	@Test
	void t2DecayGivesR2PerSecond(@TempDir Path dir) throws Exception
	{
		final float[] te = {10f, 30f, 60f, 100f};
		// T2 of 50 ms is an R2 of 20 per second
		this.fitAndCheck(dir, new String[] {"-func", "T2", "-R2", "-sec"}, te,
						 x -> 1000.0 * Math.exp(-x / 50.0), "R2", 20f, 0.1f);
	}

	@Test
	void theScaleFactorIsAppliedToTheIndependentValues(@TempDir Path dir) throws Exception
	{
		// -s 0.001: echo times given in ms are fitted in seconds, so a T2 of 50 ms is found as 0.05
		final float[] te = {10f, 30f, 60f, 100f};
		this.fitAndCheck(dir, new String[] {"-func", "LSQ", "-e", "m*exp(-x/t)", "-1", "m,1,10000,500,1",
											"-2", "t,0.001,1,0.1,1", "-s", "0.001"}, te,
						 x -> 1000.0 * Math.exp(-x / 50.0), "t", 0.05f, 0.0005f);
	}

	@Test
	void aT1AboveTheGivenMaximumIsRejected(@TempDir Path dir) throws Exception
	{
		// the fit finds T1 = 500 ms, above the 300 ms maximum: every pixel fails (NaN or 0, by preference)
		final float[] tr = {100f, 300f, 1000f, 3000f};
		this.fitAndCheck(dir, new String[] {"-func", "SRT1", "-mt1", "300"}, tr,
						 x -> 1000.0 * (1.0 - Math.exp(-x / 500.0)), "T1", Float.NaN, 0f);
	}

	@Test
	void flashWithoutARepetitionTimeIsRefused()
	{
		final InvocationTargetException e = assertThrows(InvocationTargetException.class,
			() -> this.functionFor(new String[] {"-func", "FLASHT1"}));
		assertTrue(e.getCause() instanceof InvalidArgumentException, String.valueOf(e.getCause()));
		assertTrue(e.getCause().getMessage().startsWith("TR must be specified"), e.getCause().getMessage());
	}

	private FittableFunction functionFor(final String[] args) throws Exception
	{
		// the command line as Fitter parses it (its options, narrowed to this function's), and the
		// function built from it as Fitter builds it
		final Options options = new Options();
		options.addOption(FunctionRegistry.functionOption);
		final Class<? extends FittableFunction> functionClass = FunctionRegistry.findFunctionClass(args[1]);
		for (Option option : (Option[])functionClass.getMethod("getFunctionOptions").invoke(null))
			options.addOption(option);
		final CommandLine line = new GnuParser().parse(options, args);
		return functionClass.getConstructor(CommandLine.class).newInstance(line);
	}

	private void fitAndCheck(final Path dir, final String[] args, final float[] x, final DoubleUnaryOperator signal,
							 final String mapName, final float expected, final float tolerance) throws Exception
	{
		final FittableFunction function = this.functionFor(args);

		final short nCols = 3, nRows = 2, nSlices = 2;
		final ReadableImage[] images = new ReadableImage[x.length];
		for (int i = 0; i < x.length; i++)
		{
			final float[] pixels = new float[nCols * nRows * nSlices];
			java.util.Arrays.fill(pixels, (float)signal.applyAsDouble(x[i]));
			final NIFTIImage image = new NIFTIImage(nCols, nRows, nSlices, (short)1, ANZPixFormat.getInstance(PixelDataType.FLOAT));
			image.putPix(pixels);
			final String name = dir.resolve("in" + i).toString();
			image.write(name);
			image.close();
			images[i] = ImageUtils.getReadableImage(name);
		}

		final String outName = dir.resolve("fit").toString();
		final FitterWorker worker = new FitterWorker(function, x, images, false, (Float)null, null, null, outName,
													 true, false, false, 1.0, false);
		assertEquals(ExitStatus.NORMAL, worker.doInBackground(), worker.errorMessage);
		try (ReadableImage map = ImageUtils.getReadableImage(ImageName.addSuffix(outName, mapName)))
		{
			final float[] values = (float[])map.getPix();
			assertEquals(nCols * nRows * nSlices, values.length);
			for (float v : values)
				if (Float.isNaN(expected))
					assertTrue(Float.isNaN(v) || v == 0f, "fit not rejected: " + v);
				else
					assertEquals(expected, v, tolerance);
		}
	}
}

package com.velsavia.apps.perfusion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resamples an AIF file as the AIFResampler program does past its licence check (read the file
 * without a recirculation fit, then sample it with zero padding into the output file): the curve
 * starts one sample before the bolus, after the pad, and passes through the input samples.
 */
class AIFResamplerTest
{
	@Test
	void aifIsShiftedToItsArrivalAndResampledAfterThePad(@TempDir Path dir) throws Exception
	{
		// samples every 2 s; the bolus first shows at 6 s, so the curve starts at 4 s
		final double[] conc = {0, 0, 0, 2, 5, 4, 3, 2.5, 2, 1.8, 1.6};
		final StringBuilder in = new StringBuilder("# time conc\n");
		for (int i = 0; i < conc.length; i++)
			in.append(2 * i).append(' ').append(conc[i]).append('\n');
		final File input = dir.resolve("aif.txt").toFile();
		Files.writeString(input.toPath(), in.toString());
		final File output = dir.resolve("resampled.txt").toFile();

		final ArterialInputFunction aif = ArterialInputFunction.fromFileWithFit(input, false, null, true, "AIFResampler", false);
		aif.sampleOffset(1.0, 2, output);

		final List<double[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(output.toPath()))
			if (!line.startsWith("#") && !line.isBlank())
			{
				final String[] cols = line.trim().split("[\\s,]+");
				rows.add(new double[] {Double.parseDouble(cols[0]), Double.parseDouble(cols[1])});
			}
		assertEquals(0.0, rows.get(0)[1], 1e-6);  // the two pad samples
		assertEquals(0.0, rows.get(1)[1], 1e-6);
		for (int k = 0; 2 + k < rows.size() && 4 + k <= 20; k += 2)
		{
			assertEquals(2 + k, rows.get(2 + k)[0], 1e-6);
			assertEquals(conc[(4 + k) / 2], rows.get(2 + k)[1], 1e-5, "at " + k + " s after the start");
		}
	}
}

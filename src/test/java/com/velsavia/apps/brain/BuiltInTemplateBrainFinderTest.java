package com.velsavia.apps.brain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.template.StandInTemplates;
import com.velsavia.image.template.WeightingType;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Finds the brain with the built-in templates, as the BrainFinder2 program does past its licence
 * check without -template: the T1 template, its tissue maps and the ICC mesh come from the
 * templates.jar on the class path (the stand-in that the build writes from stubs/). The head is
 * the stand-in's, 5% wider, 5% shorter and a few mm off centre, on a grid of 5 mm with noise.
 */
class BuiltInTemplateBrainFinderTest
{
	@Test
	void theOutlineHoldsTheIntracranialCavityAndTheBrainFractionIsNearTheTruth(@TempDir Path dir) throws Exception
	{
		final float voxel = 5.0f;
		final int nc = 36, nr = 40, ns = 32;
		final Random random = new Random(1);
		final short[] pix = new short[nc * nr * ns];
		double icc = 0.0, parenchyma = 0.0;
		for (int s = 0, i = 0; s < ns; s++)
			for (int r = 0; r < nr; r++)
				for (int c = 0; c < nc; c++, i++)
				{
					final double x = (c + 0.5 - nc / 2.0) * voxel, y = (r + 0.5 - nr / 2.0) * voxel, z = (s + 0.5 - ns / 2.0) * voxel;
					final float[] f = StandInTemplates.fractionsAt((x - 3) / 1.05, (y + 4) / 0.95, z - 2, voxel);
					double value = 0.0;
					for (int t = 0; t < f.length; t++)
						value += f[t] * StandInTemplates.T1[t];
					pix[i] = (short)Math.max(0, Math.round(value + random.nextGaussian() * 20));
					parenchyma += f[StandInTemplates.GREY] + f[StandInTemplates.WHITE] + f[StandInTemplates.PUTAMEN] + f[StandInTemplates.PALLIDUM];
					icc += f[StandInTemplates.CSF] + f[StandInTemplates.VENTRICLE];
				}
		icc += parenchyma;
		final NIFTIImage head = new NIFTIImage((short)nc, (short)nr, (short)ns, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		head.setPixelXSize(voxel);
		head.setPixelYSize(voxel);
		head.setPixelZSize(voxel);
		head.putPix(pix);
		final String name = dir.resolve("head").toString();
		head.write(name);
		head.close();

		final File roiFile = new File(name + ".roi");
		final ByteArrayOutputStream report = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		try (ReadableImage image = ImageUtils.getReadableImage(name))
		{
			// the arguments as BrainFinder2's main passes them, with its defaults
			final BrainFinder3 finder = new BrainFinder3(image, roiFile, true, WeightingType.T1, false, false);
			assertEquals(ExitStatus.NORMAL, finder.doInBackground(), finder.errorMessage);

			System.setOut(new PrintStream(report, true));
			final BPFWorker bpf = new BPFWorker("BrainFinder2", image, roiFile, null, false, null, 0.5f,
												false, false, true, false);
			assertEquals(ExitStatus.NORMAL, bpf.doInBackground(), bpf.errorMessage);
		}
		finally
		{
			System.setOut(out);
		}
		final double ml = voxel * voxel * voxel / 1000.0;
		final Matcher inside = Pattern.compile("Brain\\+CSF volume=(\\S+) ml").matcher(report.toString());
		assertTrue(inside.find(), report.toString());
		assertEquals(icc * ml, Double.parseDouble(inside.group(1)), 0.1 * icc * ml);
		final Matcher bpf = Pattern.compile("BPF=(\\S+)").matcher(report.toString());
		assertTrue(bpf.find(), report.toString());
		assertEquals(parenchyma / icc, Double.parseDouble(bpf.group(1)), 0.07);
	}
}

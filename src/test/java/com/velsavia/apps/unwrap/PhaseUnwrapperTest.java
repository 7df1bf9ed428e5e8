/*
 * Builds a 16 x 8 single-slice phase ramp, wraps it into one 2 pi interval with atan2, and writes
 * it with a uniform magnitude image. PhaseUnwrapper.main then runs in this JVM with the phase name
 * first and the magnitude name second. The test reads the image written under the "u" prefix and
 * accepts any global offset, provided that offset is a multiple of 2 pi and is the same at every
 * voxel.
 */
package com.velsavia.apps.unwrap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.ImageName;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the PhaseUnwrapper program on a wrapped phase ramp and its magnitude image: the unwrapped
 * image that it writes differs from the true ramp by one and the same multiple of 2 pi everywhere.
 */
class PhaseUnwrapperTest
{
	@Test
	void wrappedRampIsUnwrapped(@TempDir Path dir) throws Exception
	{
		final short nCols = 16, nRows = 8;
		final float[] ramp = new float[nCols * nRows];
		final float[] wrapped = new float[ramp.length];
		final float[] magnitude = new float[ramp.length];
		for (int row = 0; row < nRows; row++)
			for (int col = 0; col < nCols; col++)
			{
				final int i = row * nCols + col;
				// At column 7, row 0 the ramp is 3.5, which is above pi, so it wraps to 3.5 - 2
				// pi, about -2.78.
				ramp[i] = 0.5f * col + 0.2f * row;       // up to 8.9 rad: wraps twice
				// atan2 of the sine and cosine returns the same angle reduced into the range -pi
				// to pi.
				wrapped[i] = (float)Math.atan2(Math.sin(ramp[i]), Math.cos(ramp[i]));
				magnitude[i] = 100.0f;
			}
		final String phaseName = dir.resolve("phase").toString();
		final String magnitudeName = dir.resolve("magnitude").toString();
		writeImage(phaseName, nCols, nRows, wrapped);
		writeImage(magnitudeName, nCols, nRows, magnitude);

		PhaseUnwrapper.main(new String[]{phaseName, magnitudeName});

		try (ReadableImage result = ImageUtils.getReadableImage(ImageName.addPrefix(phaseName, "u")))
		{
			// The cast relies on the result keeping the float pixel type of the input.
			final float[] unwrapped = (float[])result.getPix();
			final double offset = unwrapped[0] - ramp[0];
			// IEEEremainder gives the distance from the nearest multiple of 2 pi, so an offset of
			// 4 pi gives 0.
			assertEquals(0.0, Math.IEEEremainder(offset, 2.0 * Math.PI), 1e-3, "offset is a multiple of 2 pi");
			for (int i = 0; i < ramp.length; i++)
				assertEquals(offset, unwrapped[i] - ramp[i], 1e-3, "voxel " + i);
		}
	}

	private static void writeImage(final String name, final short nCols, final short nRows, final float[] pixels)
		throws Exception
	{
		final NIFTIImage image = new NIFTIImage(nCols, nRows, (short)1, (short)1,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.putPix(pixels);
		image.write(name);
		image.close();
	}
}

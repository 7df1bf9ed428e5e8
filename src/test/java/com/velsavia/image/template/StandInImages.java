package com.velsavia.image.template;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.nio.file.Path;
import java.util.Random;

/**
 * Writes images of the stand-in head for the tests: float NIfTI images on the stand-in
 * template's grid of columns and rows, with its voxel size.
 */
public final class StandInImages
{
	private static final int NC = StandInTemplates.NC, NR = StandInTemplates.NR, NS = StandInTemplates.NS;
	private static final float VOXEL = StandInTemplates.VOXEL;

	private StandInImages()
	{
	}

	/**
	 * Writes a float image on the stand-in's grid and opens it again.
	 *
	 * @param path   the file name, without extension.
	 * @param pixels the pixels, in radiological order.
	 * @param slices the number of slices.
	 * @param frames the number of frames.
	 * @return the image as read from its file.
	 */
	public static ReadableImage write(final Path path, final float[] pixels, final int slices, final int frames) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)StandInTemplates.NC, (short)StandInTemplates.NR, (short)slices, (short)frames,
												ANZPixFormat.getInstance(PixelDataType.FLOAT));
		image.setPixelXSize(StandInTemplates.VOXEL);
		image.setPixelYSize(StandInTemplates.VOXEL);
		image.setPixelZSize(StandInTemplates.VOXEL);
		image.putPix(pixels, true);
		final String name = image.write(path.toString());
		image.close();
		return ImageUtils.getReadableImage(name);
	}

	/**
	 * The stand-in head on a slab of the template's slices, with noise: each voxel the sum of its
	 * tissues' intensities weighted by their fractions, the lesion's intensity in a lesion's sphere,
	 * plus Gaussian noise of SD 15, at least 1.
	 *
	 * @param firstSlice   the slab's first slice.
	 * @param slices       the number of slices.
	 * @param contrast     the intensity of each of the stand-in's tissues.
	 * @param lesions      the centres of the lesions, x, y and z in mm.
	 * @param lesionRadius the radius of the lesions in mm.
	 * @param lesionValue  the intensity of a lesion.
	 * @param random       the noise's source, drawn once a voxel.
	 * @return the pixels, as {@link #write} takes them.
	 */
	public static float[] head(final int firstSlice, final int slices, final float[] contrast, final double[][] lesions,
							   final double lesionRadius, final float lesionValue, final Random random)
	{
		final float[] pixels = new float[NC * NR * slices];
		for (int s = firstSlice, i = 0; s < firstSlice + slices; s++)
			for (int r = 0; r < NR; r++)
				for (int c = 0; c < NC; c++, i++)
				{
					final double x = (c + 0.5 - NC / 2.0) * VOXEL, y = (r + 0.5 - NR / 2.0) * VOXEL, z = (s + 0.5 - NS / 2.0) * VOXEL;
					final float[] f = StandInTemplates.fractionsAt(x, y, z, VOXEL);
					boolean lesion = false;
					for (double[] l : lesions)
						lesion |= Math.hypot(Math.hypot(x - l[0], y - l[1]), z - l[2]) < lesionRadius;
					for (int t = 0; t < f.length; t++)
						pixels[i] += f[t] * (lesion ? lesionValue : contrast[t]);
					pixels[i] = (float)Math.max(1, pixels[i] + random.nextGaussian() * 15);
				}
		return pixels;
	}

	/**
	 * The template position of each voxel of a slab of the template's slices, each axis from -1 to 1.
	 *
	 * @param firstSlice the slab's first slice.
	 * @param slices     the number of slices.
	 * @return the three frames, x, y and z, as {@link #write} takes them.
	 */
	public static float[] position(final int firstSlice, final int slices)
	{
		final int n = NC * NR * slices;
		final float[] position = new float[3 * n];
		for (int s = firstSlice, i = 0; s < firstSlice + slices; s++)
			for (int r = 0; r < NR; r++)
				for (int c = 0; c < NC; c++, i++)
				{
					position[i] = (float)((c + 0.5 - NC / 2.0) * VOXEL / (NC * VOXEL / 2));
					position[n + i] = (float)((r + 0.5 - NR / 2.0) * VOXEL / (NR * VOXEL / 2));
					position[2 * n + i] = (float)((s + 0.5 - NS / 2.0) * VOXEL / (NS * VOXEL / 2));
				}
		return position;
	}
}

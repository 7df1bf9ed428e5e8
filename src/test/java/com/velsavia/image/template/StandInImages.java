package com.velsavia.image.template;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;

import java.nio.file.Path;

/**
 * Writes images of the stand-in head for the tests: float NIfTI images on the stand-in
 * template's grid of columns and rows, with its voxel size.
 */
public final class StandInImages
{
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
}

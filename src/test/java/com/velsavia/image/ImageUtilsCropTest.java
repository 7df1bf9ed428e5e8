package com.velsavia.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.util.InvalidArgumentException;

import java.io.RandomAccessFile;
import java.nio.file.Path;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The crop that the Resample program (and the lesion classifier) use: the ranges it accepts and
 * where the cropped image lies; and the copy of an image in another pixel type, which must not
 * come back with pixels missing.
 */
class ImageUtilsCropTest
{
	@Test
	void aRangeWithLowAboveHighIsRefused() throws Exception
	{
		final InvalidArgumentException e = assertThrows(InvalidArgumentException.class,
			() -> ImageUtils.crop(this.image(1, 1), new int[][] {{0, 1}, {1, 0}, {0, 1}}, null, false));
		assertTrue(e.getMessage().startsWith("invalid crop indices (1:0)"), e.getMessage());
	}

	/** With 1 x 2 mm pixels, cutting off one row and one column moves the origin by 1 mm and 2 mm. */
	@Test
	void eachCroppedSliceStartsWhereTheCroppedImageStarts() throws Exception
	{
		final NIFTIImage image = this.image(1, 2);
		final Point3f expected = image.getImagePositionPatient();
		final Vector3f[] orientation = image.getImageOrientationPatient();
		expected.scaleAdd(1.0f, orientation[0], expected); // one column of 1 mm along the row direction
		expected.scaleAdd(2.0f, orientation[1], expected); // one row of 2 mm along the column direction
		final WritableImage cropped = ImageUtils.crop(image, new int[][] {{0, 1}, {1, 2}, {1, 2}}, null, false);
		assertEquals(expected, cropped.getImagePositionPatient());
		assertEquals(expected, cropped.getImagePositionPatient(0));
	}

	/** The file ends 60 bytes early, so its last slice cannot be read: the copy must fail, not come back with zeros. */
	@Test
	void aCopyOfAnImageWhoseLastSliceCannotBeReadFails(@TempDir Path dir) throws Exception
	{
		final String name = dir.resolve("short.nii").toString();
		final NIFTIImage written = new NIFTIImage(name, ANZPixFormat.FLOAT, (short)6, (short)5, (short)3, (short)1);
		written.setPixelSpacing(new Float[] {1.0f, 1.0f, 1.0f});
		written.putPix(new float[6 * 5 * 3]);
		written.close();
		try (RandomAccessFile file = new RandomAccessFile(name, "rw"))
		{
			file.setLength(file.length() - 60);
		}
		try (ReadableImage image = ImageUtils.getReadableImage(name))
		{
			assertThrows(IllegalStateException.class,
				() -> ImageUtils.getWritableImage(image, NIFTIImage.class, image.getNDim(), image.getDims(), PixelDataType.DOUBLE));
		}
	}

	/** A 4 x 4 image of two slices, with the pixel sizes given and 3 mm slices, in the default (axial) orientation. */
	private NIFTIImage image(final float pixelWidth, final float pixelHeight) throws Exception
	{
		final NIFTIImage image = new NIFTIImage((short)4, (short)4, (short)2, (short)1, ANZPixFormat.getInstance(PixelDataType.SHORT));
		image.setPixelSpacing(new Float[] {pixelWidth, pixelHeight, 3.0f});
		return image;
	}
}

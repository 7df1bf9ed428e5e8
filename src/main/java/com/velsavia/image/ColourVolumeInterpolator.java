package com.velsavia.image;

import com.velsavia.multisliceimage.Analyze.ANZException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CancellationException;

/**
 * A class to perform interpolation on a set of points on a colour MultiSliceImage volume by several methods.
 * It is suited for the situation where repeated interpolations need to be performed on the same image.
 * <p>
 * The type of interpolation is determined when the class is instantiated (see {@link InterpolationType InterpolationType}).
 */
public class ColourVolumeInterpolator
{	
	/**
	 * The interpolators for each band.
	 */
	private final VolumeInterpolator[] colourInterpolators = new VolumeInterpolator[3];
	
	/** The type of the initial data before interpolation. */
	private final PixelDataType dataType; // the type of the image data

	/**
	 * The default colour value for any band to use when the image pixel
	 * value is missing.
	 */
	private final static Color DEFAULT_MISSING_COLOUR_VALUE = Color.BLACK;
	
	/**
	 * Cancels any of the band interpolators that have been created.
	 */
	public void cancel()
	{
		// The null check lets cancel run safely over any band slot that was never assigned an
		// interpolator.
		for (VolumeInterpolator interpolator: this.colourInterpolators)
		{
			if (interpolator != null)
				interpolator.cancel();
		} // for
	} // cancel()

	/**
	 * Creates a new ColourVolumeInterpolator to interpolate a volume of colour MultiSliceImage data of the given type and dimensions.
	 *
	 * @param pixelBytes The array of image pixel values. For COLOURPACKED data, the first colour is in pixelBytes[i * 4], the second colour in pixelBytes[i * 4 + 1], the third colour in pixelBytes[i * 4 + 2]. The length of the array will be depth * height * width * 4.
	 *                   For RGB_BY_PLANE data, the first colour is encoded in pixelBytes[i], the second colour is encoded in pixelBytes[i + width * depth * height], the third colour is encoded in pixelBytes[i + 2 * width * depth * height], for i in the range 0 .. width * depth * height. The length of the array will be depth * height * width * 3.
	 *                   For RGB_INTERLACED data, the first colour is encoded in pixelBytes[i * 3], the second colour is encoded in pixelBytes[i * 3 + 1], the third colour is encoded in pixelBytes[i * 3 + 2], for i in the range 0 .. width * depth * height. The length of the array will be depth * height * width * 3.
	 *
	 * @param pixelType         The pixel type of pixelBytes - one of PixelDataType.COLOURPACKED, RGB_INTERLACED or RGB_BY_PLANE.
	 * @param width             the width of pixels in pixelBytes
	 * @param height            the height of pixels in pixelBytes
	 * @param depth             the depth (number of slices) of pixels in pixelBytes
	 * @param pixelXSize        the size of a pixel in the x direction.
	 * @param pixelYSize        the size of a pixel in the y direction.
	 * @param pixelZSize        the size of a pixel in the z direction.
	 * @param boundaryCondition the boundary condition.
	 * @param missingValue      the value to use when outside of the boundary if boundaryCondition is FIXED.
	 * @param type              the interpolation type.
	 * @throws InstantiationException if pixelType is not one of the supported colour types.
	 */
	public ColourVolumeInterpolator(final byte[] pixelBytes,
									final PixelDataType pixelType,
									final int width, final int height, final int depth,
									final float pixelXSize, float pixelYSize, float pixelZSize,
									final BoundaryCondition boundaryCondition,
									Color missingValue,
									final InterpolationType type)
			throws InstantiationException
	{
		// Only these three layouts have a band split below. Any other type is rejected before the
		// band arrays are allocated.
		if((pixelType != PixelDataType.RGB_BY_PLANE) &&
			(pixelType != PixelDataType.RGB_INTERLACED)&&
			(pixelType != PixelDataType.COLOURPACKED))
			throw new InstantiationException("colour volume interpolation of " +
		     pixelType + " images is not implemented");

		// sub-sample the image into the component bands
		if(missingValue == null)
			missingValue = DEFAULT_MISSING_COLOUR_VALUE;
		// Each band holds one byte per voxel. For a 2 x 2 x 2 volume nPix is 8, so RGB_BY_PLANE
		// input must hold at least 24 bytes and COLOURPACKED input at least 32.
		int nPix = depth * height * width;
		byte[] red = new byte[nPix];
		byte[] green = new byte[nPix];
		byte[] blue = new byte[nPix];

		switch(pixelType)
		{
			// The planes are stored back to back: red in [0, nPix), green in [nPix, 2*nPix) and
			// blue in [2*nPix, 3*nPix).
			case RGB_BY_PLANE:
				for(int i = 0; i < nPix; i++)
				{
					red[i] = pixelBytes[i];
					green[i] = pixelBytes[i + nPix];
					blue[i] = pixelBytes[i + nPix + nPix];
				}
				break;
			// There are three consecutive bytes per voxel, so voxel 5 reads indices 15, 16 and 17.
			case RGB_INTERLACED:
				for(int i = 0; i < nPix; i++)
				{
					red[i] = pixelBytes[i * 3];
					green[i] = pixelBytes[i * 3 + 1];
					blue[i] = pixelBytes[i * 3 + 2];
				}
				break;
			// There are four bytes per voxel and the fourth is never read, so voxel 5 reads
			// indices 20, 21 and 22.
			case COLOURPACKED:
				for(int i = 0; i < nPix; i ++)
				{
					red[i] = pixelBytes[i * 4];
					green[i] = pixelBytes[i * 4 + 1];
					blue[i] = pixelBytes[i * 4 + 2];
				}
				break;
			// This case is unreachable, because the type check above rejected every other type.
			default:
				break;
		} // switch

		// Each band is handed over as UBYTE data. Its out-of-bounds value is the matching 0..255
		// component of missingValue.
		this.colourInterpolators[0] =
			VolumeInterpolator.getInstance(red, PixelDataType.UBYTE, width,
                height, depth, pixelXSize, pixelYSize, pixelZSize,
                boundaryCondition, Float.valueOf(missingValue.getRed()), type);
		this.colourInterpolators[1] =
			VolumeInterpolator.getInstance(green, PixelDataType.UBYTE,
                width, height, depth, pixelXSize, pixelYSize, pixelZSize,
                boundaryCondition, Float.valueOf(missingValue.getGreen()), type);
		this.colourInterpolators[2] =
			VolumeInterpolator.getInstance(blue, PixelDataType.UBYTE, width,
                height, depth, pixelXSize, pixelYSize, pixelZSize,
                boundaryCondition, Float.valueOf(missingValue.getBlue()), type);
		// The input layout is kept so that interpolate() writes its output in the same layout.
		this.dataType = pixelType;
	} // ColourVolumeInterpolator(.,..)

	/**
	 * Copy the given ColourVolumeInterpolator, using a possibly different interpolation type.
	 * @param sourceInterpolator The ColourVolumeInterpolator to copy.
	 * @param type the interpolation type.
	 * @throws InstantiationException if the band interpolators could not be made with this interpolation type.
	 */
	public ColourVolumeInterpolator(final ColourVolumeInterpolator sourceInterpolator,
							 final InterpolationType type)
			throws InstantiationException
	{
		// make new instances always
		for (int b = 0; b < this.colourInterpolators.length; b++)
			this.colourInterpolators[b] =
				VolumeInterpolator.getInstance(sourceInterpolator.colourInterpolators[b], type);
		// New band interpolators are built from the source's bands with the requested type. The
		// layout is carried over unchanged.
		this.dataType = sourceInterpolator.dataType;
	} // copy constructor

	/**
	 * Calculate the intensity values at the points specified.
	 *
	 * @param coords An array of floats specifying the positions in the
	 *               volume at which to calculate the intensity.
	 *               coords.length must be a multiple of 3, and the x, y and z coordinates
	 *               must alternate, so that the first intensity is calculated for the point
	 *               (coords[0], coords[1], coords[2]), the second for the point
	 *               (coords[3], coords[4], coords[5]) and so on.
	 * @param output an optional array of bytes to which to write the interpolated values.
	 * @return an array of bytes with the interpolated colour values, laid out according
	 * to the pixel data type of this interpolator.
	 * @throws IndexOutOfBoundsException if output is shorter than the array which would have been returned.
	 */
	public byte[] interpolate(final float[] coords, byte[] output)
		throws IndexOutOfBoundsException
	{
		// Any trailing coordinates beyond a multiple of 3 are ignored by the integer division.
		final int npixels = coords.length / 3;
		// A supplied array is cleared first. Bytes that no band writes, such as the fourth byte of
		// each COLOURPACKED pixel, and any surplus length therefore end up zero.
		if (output == null)
			output = new byte[npixels * this.dataType.getArrayElementsPerPixel()];
		else
			Arrays.fill(output, (byte)0);
		// The clearing has already happened when this check fails, so a too-short array is left
		// zeroed.
		if (output.length < npixels * this.dataType.getArrayElementsPerPixel())
			throw new IndexOutOfBoundsException(
				"supplied array is not long enough in ColourVolumeInterpolator.interpolate()");

		// go band-by-band
		float[] results = new float[npixels];
		// The same results array is passed back in, so the bands share one float buffer.
		for(int c = 0; c < 3; c++)
		{ // for each colour band
			results = this.colourInterpolators[c].interpolate(coords, results);
			// Values are clamped before the cast because (int) followed by & 0xff would wrap. For
			// example, 260.3 would become 4 instead of 255, and -1.0 would become 255 instead of
			// 0.
			for(int p = 0; p < results.length; p++)
			{
				if(results[p] < 0.0f) results[p] = (float) 0.0;
				if(results[p] > 255.0f) results[p] = (float) 255.0;
			}
			// Band c is written into the same position that the constructor read it from for this
			// layout.
			switch(this.dataType)
			{
				case RGB_BY_PLANE:
					for(int p = 0; p < npixels; p++)
						output[p + c * npixels] = (byte) (((int)results[p]) & 0xff);
					break;
				case RGB_INTERLACED:
					for(int p = 0; p < npixels; p++)
						output[p * 3 + c] = (byte) (((int)results[p]) & 0xff);
					break;
				case COLOURPACKED:
					for(int p = 0; p < npixels; p++)
						output[p * 4 + c] = (byte) (((int)results[p]) & 0xff);
					break;
				default:
					break;
			}
		} // for each colour band

		return output;
	} // interpolate(float[])

    /**
     * Main method, for testing and debugging.
     *
     * @param args command-line arguments (not used)
     */
	public static void main(final String[] args)
	{
		// small volume
		final int nx = 2;
		final int ny = 2;
		final int nz = 2;
		final int nxy = ny * nx;

		final float sx = (float) 1.0;
		final float sy = (float) 1.0;
		final float sz = (float) 1.0;

		// The fine grid has 140 points per axis at 1/20 of a coarse pixel, so it spans 7.0 units
		// against a coarse volume only 2 pixels of size 1.0 wide.
		final int nxFine = nx * 70;
		final int nyFine = ny * 70;
		final int nzFine = nz * 70;
		final float vx = sx / 20.0f;
		final float vy = sy / 20.0f;
		final float vz = sz / 20.0f;
		final float spanX = vx * nxFine;
		final float spanY = vy * nyFine;
		final float spanZ = vz * nzFine;
		// The array holds 140 * 140 * 140 points times 3 coordinates, which is 8,232,000 floats.
		final float[] coords = new float[nxFine * nyFine * nzFine * 3];

		try
		{
			int ptr = 0;
			for(int z = 0; z < nzFine; z++)
				for(int y = 0; y < nyFine; y++)
					for(int x = 0; x < nxFine; x++)
					{
						// Each point is a fine-voxel centre with the grid centred on zero. For x =
						// 0 this gives -3.5 + 0.5 * 0.05 = -3.475.
						coords[ptr++] = - spanX / 2.0f + ((float)x + 0.5f) * vx;
						coords[ptr++] = - spanY / 2.0f + ((float)y + 0.5f) * vy;
						coords[ptr++] = - spanZ / 2.0f + ((float)z + 0.5f) * vz;
					}

			// The output image uses the fine-grid sizes, so putPix receives exactly one value per
			// interpolated point.
			final int[] dims = new int[3];
			dims[0] = nxFine;
			dims[1] = nyFine;
			dims[2] = nzFine;

			// colour-packed
			System.out.print("Testing VolumeInterpolator for COLORPACKED: ");
			MultiSliceImage img =
			  new UNCImage(UNCPixFormat.COLORPACKED,3, dims);
			img.setPixelXSize(vx);
			img.setPixelYSize(vy);
			img.setPixelZSize(vz);
			// Every voxel is given the same value in all three bands, at offsets +0, +1 and +2 of
			// its 4-byte slot.
			byte[] pixArray = new byte[nx * ny * nz * 4];
			for(int z = 0; z < nz; z++)
				for(int y = 0; y < ny; y++)
					for(int x = 0; x < nx; x++)
					{
						pixArray[z * nxy * 4 + y * nx * 4 + x * 4] =
							(byte) '\144';
						pixArray[z * nxy * 4 + y * nx * 4 + x * 4 + 1] =
							(byte) '\144';
						pixArray[z * nxy * 4 + y * nx * 4 + x * 4 + 2] =
							(byte) '\144';
					}
			ColourVolumeInterpolator interpolator =
				new ColourVolumeInterpolator(pixArray,
					PixelDataType.COLOURPACKED, nx, ny, nz,
					sx, sy, sz, BoundaryCondition.FIXED, java.awt.Color.black,
					InterpolationType.NEAREST_NEIGHBOUR);
			// Passing null makes interpolate allocate the array in the COLOURPACKED layout that
			// this image expects.
			byte fineBytes[] = interpolator.interpolate(coords, null);
			img.putPix(fineBytes, false);
			System.out.println("PASSED");

			// now write out the volume
			(new File("InterpolatedColorPackedNearestNeighbour")).delete();
			img.write("InterpolatedColorPackedNearestNeighbour");
			img.close();

			System.out.print("Testing VolumeInterpolator for RGB_BY_PLANE: ");
			img = new NIFTIImage(ANZPixFormat.RGB,
				(short)nxFine, (short)nyFine, (short)nzFine);
			img.setPixelXSize(vx);
			img.setPixelYSize(vy);
			img.setPixelZSize(vz);
			pixArray = new byte[nx * ny * nz * 3];
			for(int z = 0; z < nz; z++)
				for(int y = 0; y < ny; y++)
					for(int x = 0; x < nx; x++)
					{
						// The band planes are nxy * nz = 8 bytes apart, which matches the
						// RGB_BY_PLANE split in the constructor.
						pixArray[z * nxy + y * nx + x] =
							(byte) '\144';
						pixArray[z * nxy + y * nx + x + nxy * nz] =
							(byte) '\144';
						pixArray[z * nxy + y * nx + x + nxy * nz * 2] =
							(byte) '\144';
					}

			// change the interpolation method
			interpolator = new ColourVolumeInterpolator(pixArray,
				PixelDataType.RGB_BY_PLANE, nx, ny, nz,
				sx, sy, sz, BoundaryCondition.FIXED, java.awt.Color.black,
				InterpolationType.LINEAR);
			fineBytes = interpolator.interpolate(coords, null);
			img.putPix(fineBytes, false);
			(new File("InterpolatedRGBByPlaneLinear")).delete();
			img.write("InterpolatedRGBByPlaneLinear");
			img.close();
			System.out.println("PASSED");
		}
		catch(final IOException e)
		{
			// Every failure prints its trace and exits with the unit-test failure status.
			System.err.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch(final UNCException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch(final ANZException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch(final com.velsavia.image.InvalidImageException e) 
		{
			System.err.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch(final InstantiationException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch(final CancellationException e)
		{
			System.err.println("ERROR: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	} // main

} // Class ColourVolumeInterpolator

package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Methods used to read, process and write 64-bit IEEE double pixel data.
 */
public class DoublePixArray extends PixArray {
	/**
	 * Constructor, creates empty pixel array of specified image dimensions.
	 *
	 * @param nDim number of image dimensions
	 * @param dims array length nDim holds dimensions, e.g. dim[0] is x dimension
	 */
	DoublePixArray(final int nDim,
				   final int[] dims) {
		// The cast selects the constructor that takes an Object pixel array.
		this((double[]) null, nDim, dims, PixelDataType.DOUBLE);
	}

	/**
	 * Constructor, creates empty pixel array of specified image dimensions.
	 *
	 * @param nDim         number of image dimensions
	 * @param dims         array length nDim holds dimensions, e.g. dim[0] is x dimension
	 * @param pixelDataType the PixelDataType
	 */
	protected DoublePixArray(final int nDim,
							 final int[] dims,
							 final PixelDataType pixelDataType) {
		this((double[]) null, nDim, dims, pixelDataType);
	}

    /**
	 * Constructor that relies on the supplied Object being of a valid array type.
	 *
	 * @param pixels array of pixels; it is assumed to be well-formed.
	 */
	DoublePixArray(final Object pixels,
				   final int nDim,
				   final int[] dims) {
		this(pixels, nDim, dims, PixelDataType.DOUBLE);
	}

	/**
	 * Constructor that simply relies on the supplied Object being of a valid array type.
	 *
	 * @param pixels        array of pixels; it is assumed to be well-formed.
	 * @param pixelDataType the PixelDataType
	 */
	protected DoublePixArray(final Object pixels,
							 final int nDim,
							 final int[] dims,
							 final PixelDataType pixelDataType) {
		super(pixels, nDim, dims, pixelDataType);
	}


	/**
	 * Constructor that reads the pixels from a supplied DataInputStream.
	 *
	 * @param dis        the DataInputStream to read from.
	 * @param byteOrder  the ordering of the bytes in the input stream.
	 * @param nDim       number of image dimensions
	 * @param dims       array length nDim holds dimensions, e.g. dim[0] is x dimension
	 * @throws IOException if method could not read all the double pixels expected
	 */
	DoublePixArray(final DataInputStream dis,
				   final ByteOrder byteOrder,
				   final int nDim,
				   final int[] dims) throws IOException {
		this(dis, byteOrder, nDim, dims, PixelDataType.DOUBLE);
	}

	/**
	 * Constructor that reads the pixels from a supplied DataInputStream.
	 *
	 * @param dis        the DataInputStream to read from.
	 * @param byteOrder  the ordering of the bytes in the input stream.
	 * @param nDim       number of image dimensions
	 * @param dims       array length nDim holds dimensions, e.g. dim[0] is x dimension
	 * @param pixelDataType the PixelDataType
	 * @throws IOException if method could not read all the double pixels expected
	 */
	protected DoublePixArray(final DataInputStream dis,
							 final ByteOrder byteOrder,
							 final int nDim,
							 final int[] dims,
							 final PixelDataType pixelDataType) throws IOException {
		// The read below fills this.pixels in place, so it must already be a double[] when this
		// chained call returns.
		this(nDim, dims, pixelDataType);

		if (ImageDebug.isOn())
			System.err.println("ImageDebug: reading " + this.npixels + " pixels from data stream.");
		try {
			Input.DoubleArray(dis, byteOrder, (double[])this.pixels);
		} catch (EOFException e) {
			throw new IOException("unexpected end-of-file while reading double pixels");
		} catch (IOException e) {
			throw new IOException("I/O error reading pixels: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Constructor that reads the pixels from a supplied RandomAccessFile.
	 *
	 * @param randomAccessFile the RandomAccessFile to read from.
	 * @param byteOrder        the ordering of the bytes in the input stream.
	 * @param offset           offset in the file in bytes where the double pixels start.
	 * @param nDim             number of image dimensions
	 * @param dims             array length nDim holds dimensions, e.g. dim[0] is x dimension
	 * @throws IOException if method could not read all the double pixels expected
	 */
	DoublePixArray(final RandomAccessFile randomAccessFile,
				   final ByteOrder byteOrder,
				   final int offset,
				   final int nDim,
				   final int[] dims) throws IOException {
		this(randomAccessFile, byteOrder, offset, nDim, dims, PixelDataType.DOUBLE);
	}

	/**
	 * Constructor that reads the pixels from a supplied RandomAccessFile.
	 *
	 * @param randomAccessFile the RandomAccessFile to read from.
	 * @param byteOrder        the ordering of the bytes in the input stream.
	 * @param offset           offset in the file in bytes where the double pixels start.
	 * @param nDim             number of image dimensions
	 * @param dims             array length nDim holds dimensions, e.g. dim[0] is x dimension
	 * @param pixelDataType         the PixelDataType
	 * @throws IOException if method could not read all the double pixels expected
	 */
	protected DoublePixArray(final RandomAccessFile randomAccessFile,
							 final ByteOrder byteOrder,
							 final int offset,
							 final int nDim,
							 final int[] dims,
							 final PixelDataType pixelDataType) throws IOException {
		this(nDim, dims, pixelDataType);

		if (ImageDebug.isOn()) System.err.println("ImageDebug: reading " + this.npixels + " from file.");
		// This check comes after allocation but before the seek, so a null file is reported as an
		// IOException rather than a NullPointerException.
		if (randomAccessFile == null) {
			throw new IOException("null randomAccessFile: cannot read pixel data");
		}
		try {
			// offset is an int, so pixel data read this way must start within the first 2^31 − 1
			// bytes.
			randomAccessFile.seek(offset);
		} catch (IOException e) {
			throw new IOException("error seeking to start of image data");
		}
		try {
			Input.DoubleArray(randomAccessFile, byteOrder, (double[])this.pixels);
		} catch (EOFException e) {
			throw new IOException("unexpected end-of-file while reading double pixels");
		} catch (IOException e) {
			throw new IOException("I/O error reading pixels: " + e.getMessage(),
					e);
		}
	}

	/**
	 * Writes the pixel data in this PixArray to a BufferedOutputStream.
	 *
	 * @param bos       the BufferedOutputStream to write to.
	 * @param byteOrder the byte ordering.
	 * @throws IOException if there was an error writing the pixels.
	 */
	@Override
	public long write(final BufferedOutputStream bos,
					  final ByteOrder byteOrder) throws IOException {
		return Output.DoubleArray((double[])this.pixels, bos, byteOrder);
	}

	/**
	 * Get the histogram of this complete PixArray.
	 * NaN pixels are skipped.
	 *
	 * @param nBins number of bins in the histogram.
	 * @return integer histogram array of length nBins
	 * @throws InvalidImageException if a pixel value does not fall into one of the integer bins.
	 */
	@Override
	public int[] getHisto(final int nBins) throws InvalidImageException {
		final int[] minMax = this.getMinMax();

		final int[] histogram = new int[nBins];
		final int lastBin = histogram.length - 1;
		int bin;

		final double[] dataArray = (double[])this.pixels;

		// Only the first npixels elements are examined.
		for (int i = 0; i < this.npixels; i++) {
			if (!Double.isNaN(dataArray[i])) {
				// Bins are one unit wide and start at the integer minimum. With minimum 3, a pixel
				// of 5.7 floors to 5 and goes in bin 2. A pixel below the minimum, or at or above
				// minimum + nBins, throws, so nBins must cover the whole integer range. With nBins
				// 0, every non-NaN pixel throws.
				bin = (int) StrictMath.floor(dataArray[i]) - minMax[0];
				if (bin < 0)
					throw new InvalidImageException("histogram with integer bins cannot be computed");
				else if (bin > lastBin)
					throw new InvalidImageException("histogram with integer bins cannot be computed");
				else
					histogram[bin]++;
			}
		}

		return histogram;
	}

	/**
	 * Gets or puts a rectangular block of pixels.
	 *
	 * @param data  null when getting the block, else the data to PUT
	 * @param lower the lower bounds in each dimension of the block
	 * @param upper the upper bounds in each dimension of the block
	 * @param op    the pixel operation to perform.
	 * @return the sub-pixels
	 */
	@Override
	public Object getPutPix(final Object data,
							final int[] lower,
							final int[] upper,
							final PixelOp op) {
		// Only the array type is checked here; bounds and the get or put work are left to
		// SubPixArray.
		if (data != null && !(data instanceof double[]))
			throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" +
					data.getClass() + ")");
		return new SubPixArray(data,
				this,
				lower,
				upper,
				op).getPixels();
	}

	/**
	 * Gets or puts a rectangular block of pixels using a RandomAccessFile.
	 *
	 * @param data             null when getting the sub-pixels, else the sub-pixel array to PUT
	 * @param pixelDataType    The PixelDataType
	 * @param randomAccessFile the RandomAccessFile to read from or write to.
	 * @param byteOrder        the byte ordering in the RandomAccessFile
	 * @param offset           the offset in the file at which the start of the pixel data occurs
	 * @param nDim             number of dimensions in the image
	 * @param dims             array length nDim giving x,y,... dimensions of the image
	 * @param lower            the lower bounds in each dimension of the sub-pixels to get, e.g. for a 2-D sub-pixels,
	 *                         { x1, y1 }
	 * @param upper            the upper bounds in each dimension of the sub-pixels to get, e.g. for a 2-D sub-pixels,
	 *                         { x2, y2 }
	 * @param op               the pixel operation to perform.
	 * @return the sub-pixels
	 */
	static Object getPutPix(final Object data,
							final PixelDataType pixelDataType,
							final RandomAccessFile randomAccessFile,
							final ByteOrder byteOrder,
							final int offset,
							final int nDim,
							final int[] dims,
							final int[] lower,
							final int[] upper,
							final PixelOp op) throws IOException {
		if (data != null && !(data instanceof double[]))
			throw new IllegalArgumentException("array is of wrong type for " + pixelDataType + " image (" +
					data.getClass() + ")");

		if (ImageDebug.isOn()) {
			System.err.println("ImageDebug: created a " +
					nDim +
					"-dimension SubDoublePixArray with dimensions from:");
			for (int i = 0; i < nDim; i++)
				System.err.println("ImageDebug: " + lower[i] + ".." + upper[i]);
		}

		return new SubPixArray(data,
				pixelDataType,
				randomAccessFile,
				byteOrder,
				offset,
				nDim,
				dims,
				lower,
				upper,
				op).getPixels();
	}

	/**
	 * Gets or puts a single slice, assuming slices are the last (i.e. highest) but one, dimension.
	 * The slice to get or put is specified by the slice parameter.
	 *
	 * @param data  the slice to operate on, for PixelOp.PUT.
	 * @param slice which slice to operate on, slices are always numbered from zero.
	 * @param op    the pixel operation to perform.
	 * @return the slice
	 */
	@Override
	public Object getPutSlice(final Object data,
							  final int slice,
							  final PixelOp op) {
		if (data != null && !(data instanceof double[]))
			throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" +
					data.getClass() + ")");

		if (this.nDim < 2)
			throw new IllegalArgumentException("Method getPutSlice() only applicable to images with dimensionality 2 or higher");
		// if there is only one dimension, then this can't be a series of
		// 2-D slices

		if (this.nDim == 2 && slice != 0)
			throw new IllegalArgumentException("Method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");
		// if there are only two dimensions, then this must be a single 2-D
		// slice

		final int nx = this.dims[this.nDim - 2];
		final int ny = this.dims[this.nDim - 1];
		final int k = this.dataType.getArrayElementsPerPixel();
		// Slices are contiguous blocks of nx × ny pixels with k array elements each. With last two
		// dims 4 and 3, k = 2 and slice 2, the slice starts at element 2 × 4 × 3 × 2 = 48. The
		// product uses int arithmetic.
		int pixelIndex = slice * nx * ny * k;

		double[] newData = null;

		if (data == null) {
			// we will put the data ourselves
			newData = new double[nx * ny * k];
		} else {
			newData = (double[]) data;
			if (newData.length != nx * ny * k)
				throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " +
						nx * ny * k +
						" got " + newData.length);
		}

		final double[] pix = (double[])this.pixels;
		if (op == PixelOp.PUT) {
			for (int y = 0; y < ny; y++) {
				final int ayNx = y * nx;
				// pixelIndex advances by k per pixel in the same order as k × (y·nx + x). The
				// slice is therefore copied as one contiguous run, with each pixel's interleaved
				// elements kept together.
				for (int x = 0; x < nx; x++) {
					for (int valIndex = 0; valIndex < k; valIndex++)
						pix[pixelIndex + valIndex] = newData[k * (ayNx + x) + valIndex];
					pixelIndex += k;
				}
			}
		} else {
			for (int y = 0; y < ny; y++) {
				final int ayNx = y * nx;
				for (int x = 0; x < nx; x++) {
					for (int valIndex = 0; valIndex < k; valIndex++)
						newData[k * (ayNx + x) + valIndex] = pix[pixelIndex + valIndex];
					pixelIndex += k;
				}
			}
		}

		// On GET this is the filled array; on PUT it is the array that was copied in.
		return newData;
	}

	/**
	 * Gets or puts a slice using a RandomAccessFile.
	 * Assuming slices are the last (i.e. highest) but one, dimension.
	 * The slice to get or put is specified by the slice parameter.
	 *
	 * @param data             the sub-pixel array to read into (for PixelOp.GET), or write to (for PUT).
	 * @param pixelDataType    The PixelDataType
	 * @param slice            which slice to operate on, slices are always numbered from zero.
	 * @param randomAccessFile the RandomAccessFile to read from or write to.
	 * @param byteOrder        the byte ordering in the RandomAccessFile
	 * @param offset           the offset in the file at which the start of the pixel data occurs
	 * @param nDim             number of dimensions in the image
	 * @param dims             array length nDim giving x,y,... dimensions of the image
	 * @param op               the pixel operation to perform.
	 * @return the slice
	 */
	static double[] getPutSlice(final Object data,
								final PixelDataType pixelDataType,
								final int slice,
								final RandomAccessFile randomAccessFile,
								final ByteOrder byteOrder,
								final int offset,
								final int nDim,
								final int[] dims,
								final PixelOp op) throws IOException {
		if (data != null && !(data instanceof double[]))
			throw new IllegalArgumentException("array is of wrong type for " + pixelDataType + " image (" +
					data.getClass() + ")");

		if (nDim < 2)
			throw new IllegalArgumentException("Method getPutSlice() only applicable to images with dimensionality 2 or higher");
		// if there is only one dimension, then this can't be a series of
		// 2-D slices

		if (nDim == 2 && slice != 0)
			throw new IllegalArgumentException("Method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");
		// if there are only two dimension then this must be a single 2-D
		// slice

		final int nx = dims[nDim - 2];
		// The long cast on nx keeps slice × nx × ny from overflowing int. The array sizes below
		// are still int products and must stay below 2^31.
		final int ny = dims[nDim - 1];
		// pixelIndex is start of first pixel of current slice:
		// jump (slice * nx * ny) pixels into the file
		long pixelIndex = slice * (long) nx * ny;

		final int k = pixelDataType.getArrayElementsPerPixel();

		double[] newData = null;

		if (data == null) {
			// we will put the data ourselves
			newData = new double[nx * ny * k];
		} else {
			newData = (double[]) data;
			if (newData.length != nx * ny * k)
				throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " +
						nx * ny * k +
						" got " + newData.length);
		}

		// The offset is multiplied before dividing by 8, in long arithmetic. For example, offset
		// 352, slice 1 of 256 × 256 at 64 bits gives 352 + 65536 × 8 = 524640.
		long byteOffset = offset + pixelIndex * pixelDataType.getBitsPerPixel() / 8;
		try {
			if (ImageDebug.isOn()) System.err.println("ImageDebug: pixel data starts at byte " + offset + ".");
			if (ImageDebug.isOn())
				System.err.println("ImageDebug: seeking to start of required image data: byte " + byteOffset + ".");
			// The file is positioned once, and the whole slice is then read or written as one
			// contiguous run.
			randomAccessFile.seek(byteOffset);
		} catch (IOException e) {
			throw new IOException("cannot seek to start of pixel data at offset " +
					byteOffset +
					" in file: " +
					e.getMessage(),
					e);
		}
		if (op == PixelOp.PUT) {
			try {
				Output.DoubleArray(newData, randomAccessFile, byteOrder);
			} catch (IOException e) {
				// A RandomAccessFile opened read-only fails here with an IOException, which is why
				// the message mentions it.
				throw new IOException("I/O error writing pixels: " + e.getMessage() + "; (read-only image?)",
						e);
			}
		} else {
			try {
				Input.DoubleArray(randomAccessFile, byteOrder, newData);
			} catch (EOFException e) {
				throw new IOException("unexpected end-of-file while reading double pixels");
			} catch (IOException e) {
				throw new IOException("I/O error reading pixels: " + e.getMessage(),
						e);
			}
		}
		return newData;
	}

	/**
	 * Gets or puts a single pixel at a given set of coordinates.
	 *
	 * @param pixel  the Double pixel to store (for PUT).
	 * @param coords the coordinates of pixel to get or put.
	 * @param op     the pixel operation to perform.
	 * @return the Double pixel at coords
	 */
	@Override
	public Object getPutPix(final Object pixel,
							final int[] coords,
							final PixelOp op) {
		// This is the index of the pixel's first array element: the flattened pixel offset times
		// the elements per pixel.
		final int pixelIndex = PixArray.pixOffset(coords, this.nDim, this.dims) *
				this.dataType.getArrayElementsPerPixel();
		Double d = null;

		if (op == PixelOp.PUT) {
			if (!(pixel instanceof Double))
				throw new IllegalArgumentException("cannot put " +
						pixel.getClass() +
						" pixel to a " + this.dataType +
						" image - use Double");
			d = (Double) pixel;
			((double[]) this.pixels)[pixelIndex] = d;
		} else {
			d = ((double[]) this.pixels)[pixelIndex]; // will be autoboxed
		}

		return d;
	}

	/**
	 * Gets or puts a single pixel at a given set of coordinates on a RandomAccessFile.
	 *
	 * @param pixel            The Double object to put to the file.
	 * @param coords           the coordinates of pixel to get or put.
	 * @param randomAccessFile the RandomAccessFile to read from or write to.
	 * @param byteOrder        the byte ordering in the RandomAccessFile
	 * @param offset           the offset in the file at which the start of the pixel data occurs
	 * @param nDim             number of dimensions in the image
	 * @param dims             array length nDim giving x,y,... dimensions of the image
	 * @param op               the pixel operation to perform.
	 * @return the Double at coords
	 * @throws IOException if there was some I/O problem
	 */
	static Object getPutPix(final Object pixel,
							final int[] coords,
							final RandomAccessFile randomAccessFile,
							final ByteOrder byteOrder,
							final int offset,
							final int nDim,
							final int[] dims,
							final PixelOp op) throws IOException {
		// The seek happens before op is examined, so the file position moves for both GET and PUT,
		// even when the PUT type check then fails.
		PixArray.seekToPix(coords, randomAccessFile, offset, PixelDataType.DOUBLE, nDim, dims);

		Double result;
		try {
			if (op == PixelOp.PUT) {
				// An IllegalArgumentException is not an IOException, so it passes through the
				// catch blocks below unchanged.
				if (!(pixel instanceof Double))
					throw new IllegalArgumentException("cannot put " +
							pixel.getClass() +
							" pixel to a " + PixelDataType.DOUBLE +
							" image - use Double");
				result = (Double) pixel;
				Output.Double(result,
						randomAccessFile,
						byteOrder);
			} else {
				result = Input.Double(randomAccessFile, byteOrder); // will be auto boxed
			}
		} catch (EOFException e) {
			throw new IOException("unexpected end-of-file while reading double pixels");
		} catch (IOException e) {
			throw new IOException("I/O error in method getPutPix()",
					e);
		}

		return result;
	}

	/**
	 * Up-sample or sub-sample the (flattened) pixel values.
	 *
	 * @param ratio    resample ratio, relative to 1 pixel, &lt; 1 for up-sampling, &gt; 1 for sub-sampling;
	 *                 a ratio giving the same length does a simple copy.
	 * @param src      input source pixels.
	 * @param dest     output destination pixels; if non-null they must be the right size, else they are ignored.
	 * @param iType    the interpolation to use when upsampling. Ignored for downsampled resamples.
	 * @param subType  the sub-sampling method when downsampling, otherwise ignored.
	 * @param isZoomed true to recompute the ratio from the rounded new length
	 * @return new flattened resampled pixel array.
	 */
	static Object resample(double ratio,
						   Object src,
						   Object dest,
						   final InterpolationType iType,
						   final SubSampleType subType,
						   final boolean isZoomed) {
		final double[] origPixels = (double[]) src;
		final int origLength = origPixels.length;
		// Example: 10 pixels at ratio 0.3 give round(33.3) = 33. With isZoomed the ratio becomes
		// 10 / 33 ≈ 0.30303, so the step matches the rounded length exactly.
		int newLength = (int) StrictMath.round((double) origLength / ratio);
		if (isZoomed) // recompute ratio for cumulative round error
			ratio = (double) origLength / (double) newLength;
		// dest is reused only when it is a double[] of exactly newLength; any other dest is
		// ignored and a new array is allocated.
		final double[] newPixels = ((dest != null) && (dest instanceof double[]) && (((double[]) dest).length == newLength)) ?
				((double[]) dest) : new double[newLength];

		// this gives us the next nearest neighbour of the original to round to without dropping in the same step:
		float distToNNMinus1 = (float) (ratio - 1.0) * 0.5f;

		int originalIndex, nextOriginal;
		if (newLength > origLength) {
			// 1-D up-sample
			if (iType.equals(InterpolationType.NEAREST_NEIGHBOUR)) {
				for (int i = 0; i < newLength; i++) {
					// When up-sampling the start lies between −0.5 and 0, which rounds to 0, so
					// the first index is never negative.
					originalIndex = StrictMath.round(distToNNMinus1);
					if (originalIndex >= origLength)
						originalIndex = origLength - 1;
					newPixels[i] = origPixels[originalIndex];
					distToNNMinus1 += ratio;
				}
			} else if (iType.equals(InterpolationType.LINEAR)) {
				int x1, x2;
				for (int i = 0; i < newLength; i++) {
					// Convert coordinates to origPixels co-ordinates (which are in the range 0..origPixels-1)
					// and determine x1 and x2:
					x1 = (int) StrictMath.floor(distToNNMinus1);
					x2 = x1 + 1;

					// handle the edge cases:
					if (x1 < 0)
						x1 = 0;
					if (x1 >= origLength)
						x1 = origLength - 1;
					if (x2 >= origLength)
						x2 = origLength - 1;

					// do the linear interpolation
					newPixels[i] = origPixels[x1] + (distToNNMinus1 - x1) * (origPixels[x2] - origPixels[x1]);
					distToNNMinus1 += ratio; // jump to next linear offset
				}
			} else if (iType.equals(InterpolationType.SINC)) {
				final float[] coords = new float[newLength];
				// Coordinates are built in float by repeatedly adding ratio, matching the stepping
				// of the nearest-neighbour and linear branches.
				coords[0] = distToNNMinus1;
				for (int i = 1; i < newLength; i++)
					coords[i] = (float) (coords[i - 1] + ratio);
				DoublePixArray.sincInterpolate(origPixels, newPixels, coords);
			} else {
				// shouldn't get here
				throw new InternalError("interpolation type " +
						iType.toString() +
						" not implemented in resample()");
			}
		} else if (newLength < origLength) {
			// 1-D sub-sample
			if (subType == null)
				throw new IllegalArgumentException("no SubSampleType was specified");
			if (subType == SubSampleType.NN) {
				// sub-sample using 1-D nearest neighbour
				for (int i = 0; i < newLength; i++) {
					// round(float) rounds halves up, so ratio 2 starts at 0.5 and picks source
					// indices 1, 3, 5 and so on. An index past the end gives 0.0.
					originalIndex = StrictMath.round(distToNNMinus1);
					if (originalIndex < origLength)
						newPixels[i] = origPixels[originalIndex];
					else
						newPixels[i] = 0.0;
					distToNNMinus1 += ratio;
				}
			} else if (subType == SubSampleType.BY_AVERAGING) {
				// sub-sample by local 1-D averaging
				float overlappedAmount = 0.0f;  // windows which enclose origPixels-boundaries
				double runningSum = 0.0;
				int newIndex = 0;
				final double fraction = 1.0 / ratio;
				// Each source sample contributes with weight 1/ratio, and one that straddles an
				// output boundary is split between the two outputs. For ratio 2.5, out[0] = 0.4·p0
				// + 0.4·p1 + 0.2·p2, and the remaining 0.2·p2 starts out[1].
				for (int i = 0; i < origLength; i++) {
					overlappedAmount += fraction;
					if (overlappedAmount >= 1.0f) {
						overlappedAmount -= 1.0f;
						runningSum += (fraction - overlappedAmount) * origPixels[i];
						newPixels[newIndex] = runningSum;
						if (++newIndex < newLength)
							runningSum = overlappedAmount * origPixels[i];
					} else {
						runningSum += origPixels[i] * fraction;
					}
				}
				// If the source ends before the last window fills, that partial sum is stored as
				// it stands.
				if (newIndex < newLength)
					newPixels[newIndex] = runningSum;
			} else if (subType == SubSampleType.LPF) {
				// low-pass filter
				final double[] filtered = lowPassFilter(origPixels, ratio);
				// now interpolate into the down-sampled array
				final float[] coords = new float[newLength];
				// The down-sampled points use the same centres as the nearest-neighbour case,
				// stepping by ratio through the filtered data.
				coords[0] = distToNNMinus1;
				for (int i = 1; i < newLength; i++)
					coords[i] = (float) (coords[i - 1] + ratio);
				DoublePixArray.sincInterpolate(filtered, newPixels, coords);
			} else {
				// shouldn't get here
				throw new InternalError("subsampling by " +
						subType.toString() +
						" not implemented in DoublePixArray.resample()");
			}
		} else {
			// same size array: simple copy
			for (int i = 0; i < newLength; i++)
				newPixels[i] = origPixels[i];
		}

		return newPixels;
	}

	// *********************** private methods ***************************************************

		/*
		 * Low-pass filter for down-sample resampling.
		 *
		 * @param src input source pixels.
		 * @param ratio sub-sample ratio; a ratio <= 0 does a simple copy.
		 * @return new flattened filtered pixel array.
		 */
	private static double[] lowPassFilter(final double[] src,
										  final double ratio) {
		final int n = src.length;
		final double[] dst = new double[n];

		if (ratio <= 0) {
			System.arraycopy(src, 0, dst, 0, n);
		} else {
			int jmin = 0;
			for (int i = 0; i < n; i++) {
				double sum = 0;        // the running sum
				boolean ended = false; // if we have finished this average
				// Each output sums only the samples with |j − i| ≤ 3 × ratio, because the loop
				// starts at jmin and stops at the first sample past t = 3. With ratio 2 that is at
				// most 13 taps.
				for (int j = jmin; (j < n) && !ended; j++) {
					final float t = (float) ((j - i) / ratio);

					if (t < -3.0f) {
						// A sample to the left of the window for output i is also to the left for
						// every later i, since t only falls as i grows. Raising jmin therefore
						// skips it for good.
						jmin++;
					} else if (t > 3.0f) {
						ended = true;
					} else if (t == 0.0f) {
						sum += src[j];
					} else {
						// The three coefficients sum to 1.0, the same full weight the t == 0
						// branch applies directly.
						float wj = 0.42323f + 0.49755f * VolumeInterpolator.qCos(0.333333334f * t) +
								0.07922f * VolumeInterpolator.qCos(0.666666667f * t);
						sum += src[j] * wj * VolumeInterpolator.qSinc(t);
					}
				}
				// Stretching the kernel by ratio sums about ratio times more weight (about 2 for
				// ratio 2), and dividing by ratio restores unit gain.
				dst[i] = sum / ratio;
			}
		}
		return dst;
	}

	/**
	 * Sinc interpolate an array at required points.
	 *
	 * @param src    the source array pixels to be interpolated
	 * @param dst    the destination array of interpolated values.
	 * @param coords the coordinates of the interpolated points in src
	 */
	public static void sincInterpolate(final double[] src,
									   final double[] dst,
									   final float[] coords) {
		int jmin = 0;
		int n = src.length;
		final int m = dst.length;

		for (int i = 0; i < m; i++) {
			double sum = 0;          // accumulated sum
			boolean ended = false;   // terminate convolution
			// As in lowPassFilter, jmin only moves forward, so coords must be non-decreasing. t is
			// measured in source samples and the window reaches 3 samples each side, e.g. coord
			// 4.5 uses samples 2 to 7.
			for (int j = jmin; (j < n) && !ended; j++) {
				final float t = j - coords[i];
				if (t < -3.0) {
					jmin++;
				} else if (t > 3.0) {
					ended = true;
				} else if (t == 0.0) {
					sum += src[j];
				} else {
					final float wj = 0.42323f + 0.49755f * VolumeInterpolator.qCos(0.333333334f * t) +
							0.07922f * VolumeInterpolator.qCos(0.666666667f * t);
					sum += src[j] * wj * VolumeInterpolator.qSinc(t);
				}
			}
			// The weighted sum is stored without being divided by the total weight.
			dst[i] =  sum;
		}
	}

}

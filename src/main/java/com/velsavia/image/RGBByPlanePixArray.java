package com.velsavia.image;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * RGB colour image pixel data in RGB-by-plane format.
 * The vector {dim_1, dim_2, ..., dim_nDim} describes the shape of the array.
 * The number of elements in each (colour value) plane, <code>npixels</code>,
 * is therefore
 * <code>
 * for(i = 0; i < nDim; i++)
 *	npixels = npixels * dim_i;
 * </code>
 * The red plane is stored first, followed by the green plane, then the blue plane.
 */
final class RGBByPlanePixArray extends PixArray
{
	/**
	 * Constructs an RGBByPlanePixArray object without a supplied pixel data buffer.
	 * @param nDim the number of dimensions in the dimension vector <code>dims</code>.
	 * @param dims a vector whose elements describe the dimensions of the image.
	 */
	RGBByPlanePixArray(int nDim, int[] dims)
	{
		// The stream constructors read straight into this.pixels after calling this, so they
		// depend on the buffer existing once the superclass has run.
		this((byte[])null, nDim, dims);
	}

    /**
     * Constructs a new RGBByPlanePixArray object using the specified pixel data buffer.
     * @param pixels a flat array with the pixel values.
     * These are stored in an array of bytes - the number of bytes per pixel
     * depends on the image datatype, which is assumed to be 3 (ie. RGB_BY_PLANE).
	 * @param nDim the number of dimensions in the dimension vector <code>dims</code>.
	 * @param dims a vector whose elements describe the dimensions of the image.
     */
    RGBByPlanePixArray(final Object pixels, int nDim, int[] dims)
    {
    	super(pixels, nDim, dims, PixelDataType.RGB_BY_PLANE);
    }

	/**
	 * Constructs a RGBByPlanePixArray from a data stream.
	 * @param inStream the input stream.
	 * @param nDim the number of dimensions in the dimension vector <code>dims</code>.
	 * @param dims a vector whose elements describe the dimensions of the image.
	 * @throws IOException if there are not enough pixels in the data stream,
	 * or if another I/O error occurs.
	 */
	protected RGBByPlanePixArray(final DataInputStream inStream, int nDim, int[] dims)
		throws IOException
	{
		this(nDim, dims);
		if (ImageDebug.isOn())
			System.err.println("ImageDebug: reading " + this.npixels + " pixels from data stream.");

		try
		{
			// read the pixels
			inStream.readFully((byte[])this.pixels);
		}
		catch (EOFException e)
		{
			// The EOFException is not kept as the cause.
			throw new IOException("not enough image data");
		}
		catch (IOException e)
		{
			throw new IOException("error reading pixels: " + e.getMessage(), e);
		}
	}

    /**
     * Constructs a RGBByPlanePixArray from a RandomAccessFile.
     * The pixel data are read into memory from the given offset in the file.
     * @param imageInputStream the RandomAccessFile from which to read the pixels.
     * @param fileOffset the offset in the above file at which the pixel data starts.
	 * @param nDim the number of dimensions in the dimension vector <code>dims</code>.
	 * @param dims a vector whose elements describe the dimensions of the image.
     * @throws IOException if there is an I/O error when accessing the image
     * file.
     */
    protected RGBByPlanePixArray(final RandomAccessFile imageInputStream,
								 final int fileOffset,
								 int nDim, int[] dims)
    	throws IOException
    {
    	this(nDim, dims);
        if (ImageDebug.isOn()) System.err.println("ImageDebug: reading " + this.npixels +
        																		" from file.");
    	// This is checked after the buffer has been set up, but before any file access.
    	if (imageInputStream == null)
    		throw new IOException("null random access file: cannot read pixel data");

    	// seek to the start of the pixels
    	try
        {
        	// The offset is an int widened to long, so pixel data cannot start beyond the int
        	// range.
        	imageInputStream.seek((long)fileOffset);
        }
    	catch (IOException e)
    	{
    		throw new IOException("error seeking to start of image data");
    	}
    	try
		{
			// read the pixels
			imageInputStream.readFully((byte[])this.pixels);
		}
		catch (EOFException e)
		{
			throw new IOException("not enough image data");
		}
		catch (IOException e)
		{
			throw new IOException("error reading pixels: " + e.getMessage(), e);
		}
    }

	/**
	 * Writes the pixel values of this PixArray object to an output stream.
	 * @param outStream the output stream.
	 * @param byteOrder the byte order (not relevant for byte data).
	 * @return the number of bytes written to the output stream.
	 */
	@Override
	public long write(final BufferedOutputStream outStream,
					  final ByteOrder byteOrder)
		throws IOException
	{
		// we can write as bytes
		outStream.write((byte[])this.pixels, 0, ((byte[])this.pixels).length);

		// The count is computed from npixels and the bits per pixel rather than taken from the
		// write.
		return this.npixels * this.dataType.getBitsPerPixel() / 8;
	}

	/**
	 * Gets a histogram of the luminance of an image.
	 * The histogram minimum is set to the minimum value returned by getMinMax().
	 * Intensities above the top bin are counted in the top bin.
	 * @param nBins The number of histogram bins.
	 * @return an array of length nBins with the number of pixels
	 * at each histogram intensity.
	 * @throws InvalidImageException if there are no pixels in the array.
	 */
	@Override
	public int[] getHisto(final int nBins)
			throws InvalidImageException
	{
		// check limits
		int maxIntensity = nBins-1;
		// Bins are offset by the minimum from getMinMax(), so a luminance 10 above the minimum
		// goes into bin 10. Anything beyond nBins - 1 is clamped into the top bin.
		int[] minMax = this.getMinMax();
		int[] h = new int[nBins];

		// now do the histogram
		byte[] pix = (byte[])this.pixels;
		for (int i = 0; i < this.npixels; i++)
		{
			// The three arguments are the same pixel's samples from the red, green and blue
			// planes.
			int greyScale = (int)(PixelDataType.toLuminance(pix[i], pix[i+this.npixels],
				pix[i+2*this.npixels])) - minMax[0];

			if (greyScale > maxIntensity)
				greyScale = maxIntensity;
			h[greyScale]++;
		}
		return h;
	}

	/**
	 * Gets a flat array of pixel elements within a low -> high range.
	 * @param data an array providing space for the retrieved pixels, or null
	 * if space for the retrieved pixels is to be allocated.
	 * @param low an array of the lowest pixel indices in each dimension.
	 * This must be of length <code>nDim</code>.
	 * @param high an array of the highest pixel indices in each dimension.
	 * This must be of length <code>nDim</code>.
	 * @param op a PixelOp operation to perform.
	 * @return an array of pixel values in the specified range.
	 * @throws IllegalArgumentException if the array provided is not of the
	 * correct type for this image.
	 */
	@Override
	public Object getPutPix(Object data,
							final int[] low, final int[] high,
							final PixelOp op)
	{
		// Null is accepted and means that a new array is allocated.
		if (data != null && !(data instanceof byte[]))
			throw new IllegalArgumentException("array is of wrong type for " +
				this.dataType + " image (" + data.getClass() + ")");

		SubPixArray subPixels = new SubRGBByPlanePixArray((byte[])data, this, low, high, op);

		return subPixels.getPixels();
	}

	/**
	 * Gets a flat array of pixel elements within a low -> high range
	 * directly from a file, or puts a sub-image directly to a file.
	 * This method is used when the file is big, and cannot be read into
	 * memory easily.
	 * @param data an array providing space for the retrieved pixels, or null
	 * if space for the retrieved pixels is to be allocated.
	 * @param type the PixelDataType for this pixArray.
	 * @param file a random access file to the image file.
	 * @param dataOffset the offset within this file of the start of the pixel
	 * data.
	 * @param nDim the number of dimensions in this image.
	 * @param dims the dimensions of this image, as a contiguous array of
	 * integers.
	 * @param low an array of the lowest pixel indices in each dimension.
	 * This must be of length <code>nDim</code>.
	 * @param high an array of the highest pixel indices in each dimension.
	 * This must be of length <code>nDim</code>.
	 * @param op a PixelOp operation to perform.
	 * @return an array of pixel values in the specified range.
	 * @throws IllegalArgumentException if the array provided is not of the
	 * correct type for this image.
	 * @throws IOException if an I/O error occurs when retrieving the pixels
	 * from the stored file.
	 */
	static Object getPutPix(Object data,
							final PixelDataType type,
							final RandomAccessFile file,
							final int dataOffset,
							final int nDim,
							final int[] dims,
							final int[] low, final int[] high,
							final PixelOp op)
		throws IOException
	{
		if (data != null && !(data instanceof byte[]))
			throw new IllegalArgumentException("array is of wrong type for " +
				type + " image (" + data.getClass() + ")");

		if (ImageDebug.isOn())
			{
			System.err.println("ImageDebug: created a " + nDim + "-dimension SubRGBByPlanePixArray " +
				"with dimensions from:");
			for (int d = 0; d < nDim; d++)
				System.err.println("ImageDebug: " + low[d] + ".." + high[d]);
			}

		SubPixArray subPixels = new SubRGBByPlanePixArray((byte[])data, file, dataOffset, nDim, dims,
			low, high, op);

		return subPixels.getPixels();
	}


	/**
	 * Gets or puts an array of pixel elements in a slice.
	 * @param data the receptacle for the slice data: this may be null, in
	 * which case the slice data is returned in a newly allocated buffer.
	 * @param slice the index of the slice in the image - see the
	 * <code>{@link ReadableImage#getSlice(int) getSlice}</code> method for details.
	 * @param op a PixelOp operation to perform.
	 * @return a one-dimensional array of pixel values representing the slice.
	 * @throws IllegalArgumentException if the data array is not of the correct
	 * type or size for this image.
	 * @throws IllegalArgumentException if this image is 1-D, or if the image is 2-D
	 * and <code>slice</code> is not 0.
	 */
	@Override
	public Object getPutSlice(final Object data, final int slice, final PixelOp op)
	{
		if (data != null  && !(data instanceof byte[]))
			throw new IllegalArgumentException("array is of wrong type for " +
				this.dataType + " image (" + data.getClass() + ")");

		if (this.nDim < 2)
			throw new IllegalArgumentException("method getPutSlice() only applicable " +
												"to images with dimensionality 2 or higher");

		if (this.nDim == 2 && slice != 0)
			throw new IllegalArgumentException("method getPutSlice(int slice) can only be called with " +
												"slice = 0 for a 2-D image");

		// now get the appropriate pixels
		int sliceSize = this.dims[nDim - 2] * this.dims[nDim - 1];
		// The slice starts at the same offset within each of the three planes. For 64x64 slices,
		// slice 2 begins at 8192 in the red, green and blue planes.
		int startOffset = sliceSize*slice;
		byte[] slicePixels = null;
		if (data == null)  // was no array provided?
			{
			// The slice buffer is itself laid out by plane: sliceSize red bytes, then green, then
			// blue.
			slicePixels = new byte[sliceSize*3]; // create the empty array
			}
		else	// we were provided with an array - check it's the right size
			{
			slicePixels = (byte[])data;
			if (slicePixels.length != sliceSize*3)
				throw new IllegalArgumentException("supplied array is of the wrong size for this image; " +
					"expected " + sliceSize*3 + " got " + slicePixels.length);
			}

		// PUT copies from the supplied array into the image. Any other op copies from the image
		// into the slice buffer that is returned.
		if (op == PixelOp.PUT)
			{
			for (int i = 0; i < sliceSize; i++)	// fill the slice
				{
				// put first channel
				((byte[])this.pixels)[i + startOffset] = slicePixels[i];
				// put second channel
				((byte[])this.pixels)[i + startOffset + this.npixels] = slicePixels[i + sliceSize];
				// put third channel
				((byte[])this.pixels)[i + startOffset + 2*this.npixels] = slicePixels[i + 2*sliceSize];
				}
			}
		 else	// we are getting a sample
		 	{
			for (int i = 0; i < sliceSize; i++)	// fill the data array
				{
				// get first channel
				slicePixels[i] = ((byte[])this.pixels)[i + startOffset];
				// get second channel
				slicePixels[i + sliceSize] = ((byte[])this.pixels)[i + startOffset + this.npixels];
				// get third channel
				slicePixels[i + 2*sliceSize] = ((byte[])this.pixels)[i + startOffset + 2*this.npixels];
				}
		 	}
		return slicePixels;
	}

	/**
	 * Gets a slice of pixel elements directly from a file, or puts a slice
	 * directly to a file.
	 * This method is used when the file is big, and cannot be read into
	 * memory easily.
	 * @param data an array providing space for the retrieved pixels, or null
	 * if space for the retrieved pixels is to be allocated.
	 * @param type the PixelDataType for this pixArray.
	 * @param slice the slice index.
	 * @param file a random access file to the image file.
	 * @param dataOffset the offset within this file of the start of the pixel
	 * data.
	 * @param nDim the number of dimensions in this image.
	 * @param dims the dimensions of this image, as a contiguous array of
	 * integers.
	 * @param op a PixelOp operation to perform.
	 * @return a byte array with the slice pixel values.
	 * @throws IllegalArgumentException if this image is 1-D, or if the image is 2-D
	 * and <code>slice</code> is not 0, or if the array provided is not of the
	 * correct type or size for this image.
	 * @throws IOException if an I/O error occurs when retrieving the pixels
	 * from the stored file.
	 */
	static byte[] getPutSlice(final Object data,
							  final PixelDataType type,
							  final int slice,
							  final RandomAccessFile file,
							  final int dataOffset,
							  final int nDim,
							  final int[] dims,
							  final PixelOp op)
		throws IOException
	{
		if (data != null  && !(data instanceof byte[]))
			throw new IllegalArgumentException("array is of wrong type for " +
				type + " image (" + data.getClass() + ")");

		if (nDim < 2)
			throw new IllegalArgumentException("method getPutSlice() only applicable " +
												"to images with dimensionality 2 or higher");

		if (nDim == 2 && slice != 0)
			throw new IllegalArgumentException("method getPutSlice(int) can only be called with " +
												"slice = 0 for a 2-D image");

		// now get the appropriate pixels
		int nCols = dims[nDim - 2];
		int nRows = dims[nDim - 1];
		int sliceUBytes = nCols*nRows;
		// This is a long so that the file offset of late slices cannot overflow an int. The seek
		// below lands on the slice's red plane.
		long byteStartOffset = (long)slice * sliceUBytes;
		byte[] slicePixels = null;
		if (data == null)  // was no array provided?
			{
			// The buffer holds all three planes of the slice, one after another.
			slicePixels = new byte[nCols*nRows * type.getArrayElementsPerPixel()]; // create the empty array
			}
		else	// we were provided with an array - check it's the right size
			{
			slicePixels = (byte[])data;
			if (slicePixels.length != nCols*nRows * type.getArrayElementsPerPixel())
				throw new IllegalArgumentException("supplied array is of the wrong size for this image; " +
					"expected " + nCols*nRows * type.getArrayElementsPerPixel() + " got " + slicePixels.length);
			}

		// now try to seek to the place in the file where the slice starts
		try
		{
			long seekPos = (long)dataOffset + byteStartOffset;
			if (ImageDebug.isOn())
				{
				System.err.println("ImageDebug: pixel data starts at byte " + dataOffset +
					".");
				System.err.println("ImageDebug: seeking to start of image data in RGBByPlanePixArray.getPutSlice: byte " +
					seekPos + ".");
				}
			file.seek(seekPos);
		}
		catch (IOException e)
		{
			throw new IOException("cannot seek to start of pixel data: " + e.getMessage(), e);
		}

		// now read/write the slice from/to the file
		int nPixels = ImageUtils.getNPixels(nDim, dims);
		try
		{
			if (op == PixelOp.PUT)
				{
				if (ImageDebug.isOn())
					System.err.println("ImageDebug: writing " + type + " data.");
				file.write(slicePixels, 0, sliceUBytes); // write first channel
				// RandomAccessFile.skipBytes stops at end of file. When writing beyond the current
				// end, the gap up to the green plane is therefore filled with zero bytes; without
				// that, the next write would land in the wrong plane. With 1000 pixels per plane
				// and a 100-pixel slice, 900 bytes are skipped or padded.
				int skipLength = file.skipBytes(nPixels - sliceUBytes); // skip first channel
				if (skipLength < nPixels - sliceUBytes) // reached the end of file?
					file.write(new byte[nPixels - sliceUBytes - skipLength]); // force extension
				if (ImageDebug.isOn())
					System.err.println("ImageDebug: seeked to start of green plane in RGBByPlanePixArray.getPutSlice: byte " +
						file.getFilePointer() + ".");
				file.write(slicePixels, sliceUBytes, sliceUBytes); // write second channel
				skipLength = file.skipBytes(nPixels - sliceUBytes);	  // skip second channel
				if (skipLength < nPixels - sliceUBytes) // reached the end of file?
					file.write(new byte[nPixels - sliceUBytes - skipLength]); // force extension
				if (ImageDebug.isOn())
					System.err.println("ImageDebug: seeked to start of blue plane in RGBByPlanePixArray.getPutSlice: byte " +
						file.getFilePointer() + ".");
				// Nothing follows the blue plane, so no skip or padding is needed.
				file.write(slicePixels, 2*sliceUBytes, sliceUBytes); // write third channel
				}
			 else
			 	{
				if (ImageDebug.isOn())
					System.err.println("ImageDebug: reading " + type + " data.");
			 	// This holds one plane of the slice at a time and is reused for all three.
			 	byte[] bytePixels = new byte[sliceUBytes];
			 	file.readFully(bytePixels);
				// When reading, a short skip means the file ends before the next plane. That is an
				// error here, not a gap to pad.
				if (file.skipBytes(nPixels - sliceUBytes) != nPixels - sliceUBytes) // reached the end of file?
					throw new IOException("unexpectedly short file size while reading RGB-by-plane pixels");
				for (int i = 0; i < sliceUBytes; i++)	// fill the slice
					slicePixels[i] = bytePixels[i];
			 	file.readFully(bytePixels);
				if (file.skipBytes(nPixels - sliceUBytes) != nPixels - sliceUBytes) // reached the end of file?
					throw new IOException("unexpectedly short file size while reading RGB-by-plane pixels");
				for (int i = 0; i < sliceUBytes; i++)	// fill the slice
					slicePixels[i + sliceUBytes] = bytePixels[i];
			 	// Blue is the last plane, so no skip follows it.
			 	file.readFully(bytePixels);
				for (int i = 0; i < sliceUBytes; i++)	// fill the slice
					slicePixels[i + 2*sliceUBytes] = bytePixels[i];
				}
		}
		catch (EOFException e)
		{
			throw new IOException("not enough image data", e);
		}

		return slicePixels;
	}

	/**
	 * Gets/puts a pixel (sample) element from an image.
	 * <p>
	 * Note that this method can be slow if repeatedly called for individual pixels within an image.
	 * @param data the java.awt.Color to put, if putting.
	 * @param indices the indices of the pixel within each dimension. For an image of nDim dimensions,
	 * this should be of size nDim.
	 * @param op a PixelOp operation to perform
	 * @return the chosen pixel as a java.awt.Color.
	 * @throws IllegalArgumentException if putting and the data argument is not a java.awt.Color.
	 */
	@Override
	public Object getPutPix(final Object data, final int[] indices, final PixelOp op)
	{
		// The offset is within one plane; the green and blue samples are npixels and 2*npixels
		// further on.
		final int pixOffset = PixArray.pixOffset(indices, this.nDim, this.dims);
		if (ImageDebug.isOn())
			{
			if (op == PixelOp.PUT)
				System.err.println("ImageDebug: getting pixel to in-memory image at offset " + pixOffset + ".");
			else
				System.err.println("ImageDebug: getting pixel from in-memory image at offset " + pixOffset + ".");
			}
		Color colour = null;
		if (op == PixelOp.PUT)
			{
			if (!(data instanceof Color))
				throw new IllegalArgumentException("cannot put " + data.getClass() +
					" pixel to a " + this.dataType + " image - use java.awt.Color");
			colour = (Color)data;
			// put red channel
			((byte[])this.pixels)[pixOffset] = (byte)(colour.getRed() & 0xff);
			// put green channel
			((byte[])this.pixels)[pixOffset + this.npixels] = (byte)(colour.getGreen() & 0xff);
			// put blue channel
			((byte[])this.pixels)[pixOffset + 2*this.npixels] = (byte)(colour.getBlue() & 0xff);
			}
		else
			{
			// get colour
			int red = ((byte[])this.pixels)[pixOffset] & 0xff;
			// Bytes are signed in Java, so masking with 0xff restores the 0..255 range the Color
			// constructor expects.
			int green = ((byte[])this.pixels)[pixOffset + this.npixels] & 0xff;
			int blue = ((byte[])this.pixels)[pixOffset + 2 * this.npixels] & 0xff;
			colour = new Color(red, green, blue);
			}

		return colour;
	}

	/**
	 * Gets or puts a pixel (sample) element directly from/to a file.
	 * This method is used when the file is too large to be read into
	 * memory easily.
	 * @param data the java.awt.Color to put, if putting.
	 * @param indices the indices of the pixel within each dimension. For an image of nDim dimensions,
	 * this should be of size nDim.
	 * @param file a random access file to the image file.
	 * @param dataOffset the offset within this file of the start of the pixel
	 * data.
	 * @param nDim the number of dimensions in this image.
	 * @param dims the dimensions of this image, as a contiguous array of
	 * integers.
	 * @param op a PixelOp operation to perform.
	 * @return the chosen pixel as a java.awt.Color.
	 * @throws IllegalArgumentException if putting and the data argument is not a java.awt.Color.
	 * @throws IOException if an I/O error occurs when accessing the value
	 * in the stored file.
	 */
	static Object getPutPix(final Object data,
							final int[] indices,
							final RandomAccessFile file,
							final int dataOffset,
							final int nDim,
							final int[] dims,
							final PixelOp op)
		throws IOException
	{
		// The reads and writes below start at the pointer left here and treat it as the pixel's
		// red sample.
		PixArray.seekToPix(indices, file, dataOffset, PixelDataType.RGB_BY_PLANE, nDim, dims);
		int nPixels = ImageUtils.getNPixels(nDim, dims);

		try
		{
			Color colour = null;
			if (op == PixelOp.PUT)
				{
				if (!(data instanceof Color))
					throw new IllegalArgumentException("cannot put " + data.getClass() +
						" pixel to a " + PixelDataType.RGB_BY_PLANE + " image  - use java.awt.Color");
				colour = (Color)data;
				// put red sample
				file.writeByte((byte)(colour.getRed() & 0xff));
				// The one-byte write has already moved the pointer by 1, so adding nPixels - 1
				// reaches this pixel's green sample. With 1000 pixels per plane, a red sample at
				// offset p has green at p + 1000 and blue at p + 2000.
				file.seek(file.getFilePointer() + nPixels - 1);
				// put green sample
				file.writeByte((byte)(colour.getGreen() & 0xff));
				file.seek(file.getFilePointer() + nPixels - 1);
				// put blue sample
				file.writeByte((byte)(colour.getBlue() & 0xff));
				}
			else
				{
				// get red sample
				int red = file.readByte() & 0xff;
				file.seek(file.getFilePointer() + nPixels - 1);
				// get green sample
				int green = file.readByte() & 0xff;
				file.seek(file.getFilePointer() + nPixels - 1);
				// get blue sample
				int blue = file.readByte() & 0xff;
				colour = new Color(red, green, blue);
				}

			return colour;
		}
		catch (IOException e)
		{
			// Only I/O errors are wrapped. The IllegalArgumentException for a non-Color passes
			// through unchanged.
			throw new IOException("I/O Error in getPutPix()", e);
		}
	}

	/**
	 * Resamples an image, one colour plane at a time.
	 * @param factor the resampling factor: e.g. a factor of 2 will reduce the size of the image by a factor
	 * of two in every dimension.
	 * @param src the source image: this must be a byte array.
	 * @param dst the destination image: either null (in which case the destination image is created
	 * locally), or a byte array in which the destination data is put.
	 * @param interpolationType the type of interpolation to use.
	 * @param subSampleType the type of sub-sampling to use.
	 * @param exactRatio if true, the factor is recomputed from the rounded plane size (passed on to the single-plane resampling).
 	 * @return an array containing the resampled intensities of the three colour planes.
	 */
	static Object resample(final double factor,
						   final Object src,
						   final Object dst,
						   final InterpolationType interpolationType,
						   final SubSampleType subSampleType,
						   final boolean exactRatio)
	{
		byte[] srcRGB = ((byte[])src);

		// This assumes src holds three equal planes. If the length is not divisible by 3, the
		// trailing bytes are left out of the plane size.
		final int npixels = srcRGB.length/3;
		byte[] tmp = new byte[npixels];
		byte[] dstRGB = null;

		// This is the plane size after resampling. 1000 pixels with factor 2 gives 500, so the
		// destination holds 3*500 bytes.
		final int newNPixels = (int)Math.round(npixels/factor);
		// A supplied destination is reused only if it is a byte array of exactly that size;
		// otherwise a new one is made. Callers must therefore use the returned array.
		if (dst == null || !(dst instanceof byte[]) || ((byte[])dst).length != newNPixels*3) // need to create new destination array
			{
			dstRGB = new byte[newNPixels*3];
			}
        else
			{
			dstRGB = (byte[])dst;
			}

		// This is passed back to each single-plane resample and replaced by its result, so one
		// buffer serves all three channels.
		byte[] rgbOut = new byte[newNPixels];
		for (int colourCh = 0; colourCh < 3; colourCh++)
			{
			// copy the colour channel to the tmp byte array
			for (int i = 0; i < npixels; i++)
				tmp[i] = srcRGB[i + colourCh*npixels];

			// resample the colour channel
			rgbOut = (byte[])UBytePixArray.resample(factor, tmp, rgbOut,
				interpolationType, subSampleType, exactRatio);

			// copy the new colour channel into the destination array
			for (int i = 0; i < newNPixels; i++)
				dstRGB[i + colourCh*newNPixels] = rgbOut[i];
			}
	   return dstRGB;
	}
}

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
 * A concrete implementation of the abstract PixArray class,
 * to handle short pixel data.
 */
class ShortPixArray extends PixArray
{	
	/**
	 * The constructor.
	 * @param nDimP The dimensionality of the image.
	 * @param dimsP The dimensions of the image.
	 */
	ShortPixArray(final int nDimP, final int[] dimsP)
	{
		// A null pixel array is passed on, so the short[] that later reads and writes cast to must
		// come from the superclass constructor.
		this((short[])null, nDimP, dimsP, PixelDataType.SHORT);
	}

	/**
	 * The constructor.
	 * @param nDimP The dimensionality of the image.
	 * @param dimsP The dimensions of the image.
	 * @param dataTypeP The pixel data type.
	 */
	protected ShortPixArray(final int nDimP, final int[] dimsP, final PixelDataType dataTypeP)
	{
		// Same as above, but lets a subclass with a different data type reuse the short storage
		// and I/O.
		this((short[])null, nDimP, dimsP, dataTypeP);
	}

	/**
	 * The constructor.
	 * @param pixelsP The short pixels.
	 * @param nDimP The dimensionality of the image.
	 * @param dimsP The dimensions of the image. 
	 */
	ShortPixArray(final Object pixelsP, final int nDimP, final int[] dimsP)
	{
		this(pixelsP, nDimP, dimsP, PixelDataType.SHORT);
	}

	/**
	 * The constructor.
	 * @param pixelsP The short pixels.
	 * @param nDimP The dimensionality of the image.
	 * @param dimsP The dimensions of the image. 
	 * @param dataTypeP The pixel data type.
	 */
	protected ShortPixArray(final Object pixelsP, final int nDimP, final int[] dimsP, final PixelDataType dataTypeP)
	{
		super(pixelsP, nDimP, dimsP, dataTypeP);
	}

	/**
	 * The constructor.
	 * @param dataStream A DataInputStream, set up to read the image data.
	 * @param byteOrder The order of bytes in the data file (big endian or little endian).
	 * @param nDimP The dimensionality of the image.
	 * @param dimsP The dimensions of the image. 
	 * @throws IOException if there is a problem reading the image data.
	 */
	ShortPixArray(final DataInputStream dataStream, final ByteOrder byteOrder, final int nDimP, final int[] dimsP) throws IOException
	{
		this(dataStream, byteOrder, nDimP, dimsP, PixelDataType.SHORT);
	}

	/**
	 * The constructor.
	 * @param dataStream A DataInputStream, set up to read the image data.
	 * @param byteOrder The order of bytes in the data file (big endian or little endian).
	 * @param nDimP The dimensionality of the image.
	 * @param dimsP The dimensions of the image. 
	 * @param dataTypeP The pixel data type.
	 * @throws IOException if there is a problem reading the image data.
	 */
	protected ShortPixArray(final DataInputStream dataStream, final ByteOrder byteOrder, final int nDimP, final int[] dimsP, final PixelDataType dataTypeP) throws IOException
	{
		// The array is built first so that the read below can fill it in place. Its length decides
		// how many shorts are read.
		this(nDimP, dimsP, dataTypeP);
		if (ImageDebug.isOn())
			System.err.println("ImageDebug: reading " + this.npixels + " pixels (" + this.npixels * 2 + " bytes) from data stream into short array of length " + ((short [])this.pixels).length);
		
		try
		{
			// Fills the whole pixel array from the stream's current position, so the stream must
			// already be at the first pixel.
			Input.ShortArray(dataStream, byteOrder, (short[])this.pixels);
		}
		catch (EOFException e)
		{
			// End-of-data is reported separately from other read errors, so a short file gives its
			// own message.
			throw new IOException("unexpected end-of-data while reading short pixels");
		}
		catch (IOException e)
		{
			throw new IOException("I/O error reading short pixels: " + e.getMessage(), e);			
		}
	}

	/**
	 * The constructor.
	 * @param randomAccessFile A RandomAccessFile, set up to read the image data.
	 * @param byteOrder The order of bytes in the data file (big endian or little endian).
	 * @param dataOffset The offset of the image data in the file.
	 * @param nDimP The dimensionality of the image.
	 * @param dimsP The dimensions of the image. 
	 * @throws IOException if there is a problem reading the image data.
	 */
	ShortPixArray(final RandomAccessFile randomAccessFile, final ByteOrder byteOrder, final int dataOffset, final int nDimP, final int[] dimsP) throws IOException
	{
		this(randomAccessFile, byteOrder, dataOffset, nDimP, dimsP, PixelDataType.SHORT);
	}

	/**
	 * The constructor.
	 * @param randomAccessFile A RandomAccessFile, set up to read the image data.
	 * @param byteOrder The order of bytes in the data file (big endian or little endian).
	 * @param dataOffset The offset of the image data in the file.
	 * @param nDimP The dimensionality of the image.
	 * @param dimsP The dimensions of the image. 
	 * @param dataTypeP The pixel data type.
	 * @throws IOException if there is a problem reading the image data.
	 */
	protected ShortPixArray(final RandomAccessFile randomAccessFile, final ByteOrder byteOrder, final int dataOffset, final int nDimP, final int[] dimsP, final PixelDataType dataTypeP) throws IOException
	{
		this(nDimP, dimsP, dataTypeP);
		if (ImageDebug.isOn())
			System.err.println("ImageDebug: reading " + this.npixels + " from file.");

		// Checked after the array exists, so a null file gives an IOException rather than a
		// NullPointerException from seek.
		if (randomAccessFile == null)
			throw new IOException("null randomAccessFile: cannot read pixel data");
	  
	    try
	    {
	    	// Pixels are stored contiguously from dataOffset, so the seek must come before the
	    	// bulk read.
	    	randomAccessFile.seek(dataOffset);
	    }			
	    catch (IOException e)
	    {
	    	throw new IOException("error seeking to start of image data");
	    }
	    
	    try
	    {
	    	Input.ShortArray(randomAccessFile, byteOrder, (short[])this.pixels);
	    }
	    catch (EOFException e)
		{
			throw new IOException("unexpected end-of-file while reading short pixels");
		}
		catch (IOException e)
		{
			throw new IOException("I/O error reading short pixels: " + e.getMessage(), e);			
		}
	}

    /**
     * Writes a short array to a stream.
     * This will be the <I>complete</I> PixArray defined by this object.
     * @param outputStream The stream to write to.
     * @param byteOrder Byte order (big-endian or little-endian).
     * @return The number of bytes written.
     * @throws IOException if there is a problem writing the array.
     */
	@Override
	public long write(final BufferedOutputStream outputStream, final ByteOrder byteOrder) throws IOException
	{
		// Writes every pixel, in index order, with the requested byte order.
		return Output.ShortArray((short[])this.pixels, outputStream, byteOrder);
	}

	/**
	 * Gets a histogram of the pixel values.
	 * Each bin holds one pixel value, counted from the minimum pixel value;
	 * values beyond the last bin are counted in the last bin.
	 * @param nBins The number of bins required.
	 * @return An int[] array of length 'nBins', where each element represents a bin,
	 * and each value is the number of pixels in that bin.
	 * @throws InvalidImageException if it is not possible to produce a histogram.
	 */
	@Override
	public int[] getHisto(final int nBins) throws InvalidImageException
	{
		// minMax[0] is the origin of bin 0. A histogram bin covers exactly one integer pixel
		// value.
		int[] minMax = this.getMinMax();
		final int[] histo = new int[nBins];

		// nBins must be at least 1 when the image has pixels; with 0 bins maxBin is -1 and the
		// increment below fails.
		final int maxBin = histo.length - 1; // top bin index
		final short[] pixels = (short[])this.pixels;
		for (int pixIndex = 0; pixIndex < this.npixels; pixIndex++)
		{
			// With a minimum of -5, a pixel of 3 goes to bin 8. Values from min+nBins-1 upwards
			// all go to the top bin.
			int bin = pixels[pixIndex] - minMax[0];
			if (bin > maxBin)
				bin = maxBin;
			++histo[bin]; // increment histo at position bin
		}

		return histo;
	}


   /**
	* Handles a {@link PixArray#getPutPix(Object, int[], int[], PixelOp) getPutPix()}
	* call from the enclosing PixImage.
	* @param array Input/output array of shorts.
	* @param starts indices of lower range limits.
	* @param ends indices of upper range limits.
	* @param op Either PixelOp.GET to get pixels from the image, or
	* PixelOp.PUT to put pixels to the image.
	* @return An array of shorts, the requested pixels if op == GET.
	* If supplied 'array' was non-null, then the method will have 
	* filled it in and returned it.  If 'array' was null, then
	* the method will have constructed a new short[] array
	* and returned that.
	*/
	@Override
	public Object getPutPix(final Object array,
		  	   	 					final int[] starts, final int[] ends,
		  	   	 					final PixelOp op)
	{
		// A null array is allowed and means a new short[] is returned. Any other type is rejected
		// before work starts.
		if (array != null && !(array instanceof short[]))
			throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + array.getClass() + ")");

		return new SubPixArray(array, this, starts, ends, op).getPixels();
	}

	/**
	 * Gets or puts a range of short pixels in a file.
	 * @param array Input/output array of shorts.
	 * @param dataType The image pixel array data type.
	 * @param randomAccessFile A RandomAccessFile which can be read randomly
	 *   (e.g. a file).
	 * @param byteOrder The order of bytes in a multi-byte integer (big endian or little endian).
	 * @param dataOffset The offset of the image data in the file.
	 * @param nDim The dimensionality of the image.
	 * @param dims The dimensions of the image.
	 * @param starts Array of lower slice (or column/row) indices.
	 * @param ends Array of upper slice (or column/row) indices.
	 * @return An array of shorts containing pixels.
	 * @param op The operation required.
	 * @throws IOException if there is a problem with the seek on a RandomAccessFile.
	 */
	static Object getPutPix(final Object array,
		  	   					final PixelDataType dataType,
		  	   					final RandomAccessFile randomAccessFile,
		  	   					final ByteOrder byteOrder, final int dataOffset,
								final int nDim, final int[] dims,
		  	   					final int[] starts, final int[] ends,
		  	   					final PixelOp op) throws IOException
	{
		// Same type rule as the in-memory version. A null array is allowed.
		if (array != null && !(array instanceof short[]))
			throw new IllegalArgumentException("array is of wrong type for " + dataType + " image (" + array.getClass() + ")");

		if (ImageDebug.isOn())
		{
			System.err.println("ImageDebug: ceated a " + nDim + "-dimension SubShortPixArray with dimensions from:");
			for (int dimIndex = 0; dimIndex < nDim; dimIndex++)
				System.err.println("ImageDebug: " + starts[dimIndex] + ".." + ends[dimIndex]);
 		}

		// Both GET and PUT of the range are done by SubPixArray against the file.
		return new SubPixArray(array, dataType, randomAccessFile, byteOrder, dataOffset, nDim, dims, starts, ends, op).getPixels();
	}

   /**
	* Handles a getPutSlice() call from the enclosing PixImage.
	* getPutSlice() is only legal if the image has dimensionality 2 or more.
	* @param array Input/output array of shorts.
	* @param slice The slice required (must be 0 if nDim == 2, must be >= 0 otherwise).
	* @param op Either PixelOp.GET to get pixels from the image, or
	* PixelOp.PUT to put pixels to the image.
	* @return An array of shorts, the requested pixels if op == GET.
	* If supplied 'array' was non-null, then the method will have 
	* filled it in and returned it.  If 'array' was null, then
	* the method will have constructed a new short[] array
	* and returned that.
	*/
	@Override
	public Object getPutSlice(final Object array, final int slice, final PixelOp op)
	{
		if (array != null && !(array instanceof short[]))
			throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + array.getClass() + ")");
		// A slice needs at least a row and a column dimension.
		if (this.nDim < 2)
			throw new IllegalArgumentException("Method getPutSlice() only applicable to images with dimensionality 2 or higher");
		if ((this.nDim == 2) && (slice != 0))
			throw new IllegalArgumentException("Method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");

		// Rows and columns are the last two, fastest-varying dimensions, so one slice is
		// nRows*nCols contiguous pixels.
		final int nRows = this.dims[this.nDim-2];
		final int nCols = this.dims[this.nDim-1];
		// The index of the first pixel of the slice. For 256x256 and slice 3 it is 196608. A slice
		// at or past the end, or a negative one, fails as an array index error in the copy loops.
		int sliceStart = nRows * nCols * slice;

		final short[] sliceArray;
		if (array == null)
			sliceArray = new short[nRows * nCols];
		else
		{
			sliceArray = (short[])array;
			// The caller's array must hold exactly one slice. Neither a larger nor a smaller array
			// is accepted.
			if (sliceArray.length != (nRows * nCols))
				throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " +
					 										(nRows * nCols) + " shorts, got " + sliceArray.length + " shorts");
		}

		final short[] pixels = (short[])this.pixels;

		// rowStart+col walks 0..nRows*nCols-1 in order, so both loops copy the slice as one
		// contiguous block.
		if (op == PixelOp.PUT)
			for (int row = 0; row < nRows; row++)
			{
				int rowStart = row * nCols;
				for (int col = 0; col < nCols; col++)
					pixels[sliceStart++] = sliceArray[rowStart + col];
			}
		else // Operation is GET
			for (int row = 0; row < nRows; row++)
			{
				int rowStart = row * nCols;
				for (int col = 0; col < nCols; col++)
					sliceArray[rowStart + col] = pixels[sliceStart++];					
			}
		
		// On PUT this is the caller's own array. On GET it is the filled or newly created array.
		return sliceArray;
	}

	/**
	 * Gets or puts a rectangular slice (subarray) of the short pixel data in the given random access file.
	 * <p>
	 * This is only legal if the image has dimensionality 2 or more.
	 * @param array Input/output array of shorts, or null.
	 * @param dataType The image pixel array data type.
	 * @param slice The slice required (must be 0 if nDim == 2, must be >= 0 otherwise).
	 * @param randomAccessFile A RandomAccessFile which can be read randomly (e.g. a file).
	 * @param byteOrder The order of bytes in a multi-byte integer (big endian or little endian).
	 * @param dataOffset The offset of the image data in the file.
	 * @param nDim The dimensionality of the image.
	 * @param dims The dimensions of the image.
	 * @param op Either PixelOp.GET to get pixels from the image, or
	 * PixelOp.PUT to put pixels to the image.
	 * @return A short[] of pixels, read from the slice of the file.
	 * If op == PUT then this will be the contents of 'array' (the input array).
	 * If op == GET and supplied 'array' was non-null, then the method will have
	 * filled it in and returned it. 
	 * If op == GET and 'array' was null, then
	 * the method will have constructed a new short[] array
	 * and returned that.
	 * @throws IOException if there is a problem reading the pixel data.
	 */
	static short[] getPutSlice(final Object array, final PixelDataType dataType, final int slice, final RandomAccessFile randomAccessFile, final ByteOrder byteOrder, final int dataOffset,
						  final int nDim, final int[] dims, final PixelOp op) throws IOException
	{
		if (array != null && !(array instanceof short[]))
			throw new IllegalArgumentException("array is of wrong type for " + dataType + " image (" + array.getClass() + ")");

		if (nDim < 2)
			throw new IllegalArgumentException("Method getPutSlice() only applicable to images with dimensionality 2 or higher");
		if ((nDim == 2) && (slice != 0))
			throw new IllegalArgumentException("Method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");

		final int nRows = dims[nDim-2];
		final int nCols = dims[nDim-1];
		// Computed in long so that large files do not overflow int. For example, 512x512 slices
		// from slice 10000 onwards exceed 2^31 pixels.
		final long slicePixels = (long)nRows * (long)nCols * (long)slice; // number of pixels from start of data that we need

		final short[] sliceArray;
		if (array == null)
			sliceArray = new short[nRows * nCols];
		else
		{
			sliceArray = (short[])array;
			// As in the in-memory version, the array must hold exactly one slice.
			if (sliceArray.length != (nRows * nCols))
				throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " +
							 						(nRows * nCols) + " shorts, got " + sliceArray.length + " shorts");
		}

		// seekOffset = offset of slice from start of file.
		long seekOffset = (long)dataOffset + slicePixels * (long)dataType.getBitsPerPixel() / 8L;

		// Byte offset example: dataOffset 352, 256x256 slices, slice 2, 16 bits per pixel gives
		// 352 + 131072*2 = 262496. The pixel size comes from dataType, not a fixed 16 bits.
		try
		{
			if (ImageDebug.isOn())
			{
				System.err.println("ImageDebug: pixel data starts at byte " + dataOffset + ".");
				System.err.println("ImageDebug: seeking to start of required image data: byte " + seekOffset + ".");
			}
			randomAccessFile.seek(seekOffset);
		}			
		catch(IOException e)
		{
			throw new IOException("cannot seek to start of pixel data at offset " + seekOffset + " in file: " + e.getMessage(), e);
		}

		// PUT writes the slice at the position just sought; GET reads from there. Either way the
		// file pointer ends just past the slice.
		if (op == PixelOp.PUT)
		{
			try
			{
				Output.ShortArray(sliceArray, randomAccessFile, byteOrder);
			}
			catch (IOException e)
			{
				// A write failure is often a file opened read-only, so the message says so.
				throw new IOException("I/O error writing pixels: " + e.getMessage() + "; (read-only image?)", e);			
			}
		}
		else // Operation is GET
		{
			try
			{
				Input.ShortArray(randomAccessFile, byteOrder, sliceArray);
			}
			catch (EOFException e)
			{
				throw new IOException("unexpected end-of-file while reading short pixels");
			}
			catch (IOException e)
			{
				throw new IOException("I/O error reading short pixels: " + e.getMessage(), e);			
			}
		}
		
		return sliceArray;
	}

	/**
	 * Handles a {@link com.velsavia.image.PixArray#getPutPix(Object, int[], com.velsavia.image.PixelOp) getPutPix()}
	 * call from the enclosing PixImage.
	 * @param array A Short holding the pixel, or 
	 * null for getPix().
	 * @param pixCoords The pixel's coordinate indices.
	 * @param op Either PixelOp.GET to get pixels from the image, or
	 * PixelOp.PUT to put pixels to the image.
	 * @return A Short holding a short pixel.
	 */
	@Override
	public Object getPutPix(final Object array, final int[] pixCoords, final PixelOp op)
	{	 
		// The pixel offset is converted to an index into the short[] using the data type's
		// elements per pixel.
		final int index = PixArray.pixOffset(pixCoords, nDim, dims) * dataType.getArrayElementsPerPixel();
		final Short value;
		// On GET the supplied array is ignored.
		if (op == PixelOp.PUT)
		{
			if (!(array instanceof Short))
				throw new IllegalArgumentException("cannot put " + array.getClass() + " pixel to a " + this.dataType + " image - use Short");
			value = (Short)array;
			((short[])pixels)[index] = value;
		}
		else
			value = ((short[])pixels)[index];

		return value;
	}

	/**
	 * Get or put a single pixel of pixel data in a file.
	 * @param array The Short pixel to put, or null for a get.
	 * @param pixCoords The coordinate indices (length should equal the dimensionality of the image).
	 * @param randomAccessFile A RandomAccessFile which can be read randomly (e.g. a file).
	 * @param byteOrder The order of bytes in a multi-byte integer (big endian or little endian).
	 * @param dataOffset The offset of the image data in the file.
	 * @param nDim The dimensionality of the image.
	 * @param dims The dimensions of the image (length = nDim). The order of these is such
	 * that columns move fastest, then rows, then slices etc.
	 * @param op Either PixelOp.GET to get pixels from the image, or
	 * PixelOp.PUT to put pixels to the image.
	 * @return A Short pixel read from the image, or the original 'array'
	 * if op == PUT.
	 * @throws IOException if there is a problem reading the pixel data.
	 */
	static Object getPutPix(final Object array, final int[] pixCoords, final RandomAccessFile randomAccessFile, final ByteOrder byteOrder,
					   final int dataOffset, final int nDim, final int[] dims, final PixelOp op) throws IOException
	{
		// The seek is computed with the SHORT pixel size, whatever data type the caller's image
		// has.
		PixArray.seekToPix(pixCoords, randomAccessFile, dataOffset,
		 						   PixelDataType.SHORT, nDim, dims);

		final Short value;
		if (op == PixelOp.PUT)
		{
			if (!(array instanceof Short))
				throw new IllegalArgumentException("cannot put " + array.getClass() + " pixel to a " + PixelDataType.SHORT + " image - use Short");
			value = (Short)array;
			// Writes at the position set by seekToPix, in the given byte order.
			Output.Short(value, randomAccessFile, byteOrder);	
		}
		else
			value = Input.Short(randomAccessFile, byteOrder);
		
		return value;
	}


	/**
	 * Resamples the given input data array, returning the result
	 * in the given output data array.
	 * @param ratio The ratio of the size of the original dimension to the re-sampled dimension.
	 * @param input The input data array, cast to a short[].
	 * @param output The output data array, cast to a short[], or null.
	 * @param type The type of interpolation required.
	 * @param subSampleType If the ratio requires downsampling
	 * (i.e. the re-sampled dimension is smaller than the original), then this parameter specifies the type of
	 * sub-sampling operation required, e.g. sub-sampling using low-pass filtering.
	 * This parameter is ignored if resampling up.
	 * @param adjustRatio if true, then the supplied 'ratio' will be adjusted to the ratio of the
	 * input length to the re-sampled length.
	 * @return The re-sampled array of data, being output or if null supplied, a new array.
	 */
	static Object resample(final double ratio, final Object input, final Object output, final InterpolationType type, final SubSampleType subSampleType, final boolean adjustRatio)
	{
		final short[] in = (short[])input;
		final int inLength = in.length;
		// For example, 10 inputs with ratio 0.3 give round(33.3) = 33 outputs. adjustRatio then
		// uses 10/33 = 0.303 so the outputs span the input exactly.
		final int outLength = (int)StrictMath.round((double)inLength/ratio);
		double useRatio = ratio;
		if (adjustRatio)
			useRatio = (double)inLength/(double)outLength;
		final short[] out;
		// The output array is reused only if it is a short[] of exactly outLength; otherwise a new
		// one is made.
		if (output != null && output instanceof short[] && ((short[])output).length == outLength)
			out = (short[])output;
		else
			out = new short[outLength];

		// Centres output sample 0 on its footprint in the input. Ratio 2 gives 0.5, between inputs
		// 0 and 1. Ratio 0.5 gives -0.25.
		float position = (float)(useRatio - 1.0) * 0.5f; // Start half-a-cell from beginning

		if (outLength > inLength)
		{
			// want to resample up (zoom)
			if (type.equals(InterpolationType.NEAREST_NEIGHBOUR))
				// want simple nearest neighbour interpolation
				for (int k = 0; k < outLength; k++)
				{
					// A negative start position rounds to index 0 here.
					int round = StrictMath.round(position);
					if (round >= inLength) round = inLength-1;
					out[k] = (in[round]);
					position += useRatio;
				}
			else if (type.equals(InterpolationType.LINEAR))
			{
				// want simple linear interpolation
				for (int k = 0; k < outLength; k++)
				{
					// i3 is taken before i2 is clamped. At position -0.25, i2 = -1 becomes 0 and
					// i3 is 0, so the output is in[0] with no extrapolation.
					int i2 = (int)StrictMath.floor(position);
					int i3 = i2 + 1;
					if (i2 < 0) i2 = 0;
					if (i2 >= inLength) i2 = inLength-1;
					// At the far end both indices clamp to the last sample, which is then
					// repeated.
					if (i3 >= inLength) i3 = inLength-1;
					out[k] = (short)StrictMath.round(in[i2] + (position - (float)i2) * (in[i3] - in[i2]));
					position += useRatio;
				}
			}
			else if (type.equals(InterpolationType.SINC))
			{
				// want sinc interpolation
				final float[] positions = new float[outLength];
				// Positions are laid out up front because sincInterpolate needs them
				// non-decreasing.
				positions[0] = position;
				for (int k = 1; k < outLength; k++)
					positions[k] = (float)((double)positions[k-1] + useRatio);
				sincInterpolate(in, out, positions);
			}
			else
				throw new InternalError("interpolation type " + type.toString() + " not implemented in resample()");
		}
		else if (outLength < inLength)
		{
			// want to resample down
			if (subSampleType == null)
				throw new IllegalArgumentException("no SubSampleType was specified");
			else if (subSampleType == SubSampleType.NN) // specify use nearest-neighbour subsampling
			{
				for (int k = 0; k < outLength; k++)
				{
					int round = StrictMath.round(position);
					// Positions that fall past the last input give 0.
					if (round < inLength)
						out[k] = in[round];
					else
						out[k] = 0;
					position += useRatio;
				}
			}
			else if (subSampleType == SubSampleType.BY_AVERAGING) // specify bin-averaging subsampling
			{
				// Each input has weight 1/ratio in the output bins it overlaps. For ratio 2.5,
				// inputs 0 and 1 give 0.4 each and input 2 gives 0.2 to bin 0 and carries 0.2 to
				// bin 1. Each bin's weights sum to 1.
				float fraction = 0.0f;
				float sum = 0.0f;
				int outIndex = 0;
				float increment = (float)(1.0 / useRatio);
				for (int i2 = 0; i2 < inLength; i2++)
				{
					fraction += increment;
					if (fraction >= 1.0f)
					{
						// The leftover fraction is the share of this input that belongs to the
						// next bin.
						fraction -= 1.0f;
						sum += (increment - fraction) * (in[i2]);
						out[outIndex] = (short)StrictMath.round(sum);
						outIndex++;
						if (outIndex < outLength)
							sum = fraction * in[i2];
					}
					else
						sum += in[i2] * increment;
				}
				// Writes the last bin if the loop ended before fraction reached 1.
				if (outIndex < outLength)
					out[outIndex] = (short)StrictMath.round(sum);
			}
			else if (subSampleType == SubSampleType.LPF) // specify sub-sampling using low-pass filter
			{
				// first low-pass filter the input data
				short[] filtered = lowPassFilter(in, useRatio);

				// now subsample
				final float[] positions = new float[outLength];
				positions[0] = position;
				for (int k = 1; k < outLength; k++)
					positions[k] = (float)((double)positions[k-1] + useRatio);
				// Filters first so that sinc sampling at the wider spacing picks up no content the
				// output cannot represent.
				sincInterpolate(filtered, out, positions);
			}
			else
				throw new InternalError("subsampling by " + subSampleType.toString() + " not implemented in ShortPixArray.resample()");
		}
		else
		{	// just copy input to output
			// Equal lengths give a straight copy; no interpolation or subsampling type is needed.
			for (int k = 0; k < outLength; k++)
				out[k] = (in[k]);
		}
		return out;
	} // resample()

	/**
	 * Low-pass filters an array of shorts with a windowed sinc filter.
	 * 
	 * @param in    Input array of shorts, to be blurred.
	 * @param ratio The ratio used to scale the filter width.
	 * 
	 * @return the filtered data.
	 */
	private static short[] lowPassFilter (final short[] in, final double ratio)
	{
		final int inLength = in.length;
		final short[] out = new short[inLength];
		
		// A non-positive ratio gives an unfiltered copy.
		if (ratio <= 0.0)
		{
			System.arraycopy(in, 0, out, 0, inLength);
		}
		else
		{
			// relPos grows with inIndex and shrinks as outIndex grows. An input left of the
			// cut-off for one output is left of it for all later ones, so start only moves
			// forward.
			int start = 0; // the start of the range of relevant input indexes
			for (int outIndex = 0; outIndex < inLength; outIndex++)
			{
				float outData = 0.0f;
				boolean done = false;

				for (int inIndex = start; inIndex < inLength && !done; inIndex++)
				{
					// The kernel is scaled by ratio, so its ±3 cut-off spans ±3*ratio input
					// samples. With ratio 2 that is ±6.
					float relPos = (float)((double)(inIndex - outIndex)/ratio);
					if (relPos < -3.0f)
					{
						// ignore values to the left of the -3 cut-off
						start++;
					}
					else if (relPos > 3.0f)
					{
						// Every later input is further right, so the inner loop stops here.
						done = true;
					}
					else if (relPos == 0.0f)
					{
						// The centre sample is added with weight 1.
						outData += (float)in[inIndex];
					}
					else
					{
						// apply Blackman window
						float window = 0.42323f + 0.49755f * VolumeInterpolator.qCos(0.33333334f*relPos) + 0.07922f * VolumeInterpolator.qCos(0.6666667f*relPos);

						// apply sinc approx low-pass filter with cut-off:
						outData = outData + in[inIndex] * window * VolumeInterpolator.qSinc(relPos);
					}
				}

				// normalize out for change in sample interval
				outData /= ratio;

				// clip and round:
				if (outData > (float)Short.MAX_VALUE)
					out[outIndex] = Short.MAX_VALUE;
				else if (outData < (float)Short.MIN_VALUE)
					out[outIndex] = Short.MIN_VALUE;
				else
					out[outIndex] = (short)StrictMath.round(outData);
			} // for each outIndex
		}

		// Each output is saturated to the short range before rounding, so large sums clip rather
		// than wrap on the cast.
		return out;
	} // lowPassFilter()

	/**	 
	 * Resamples using sinc interpolation, returning the result
	 * in the given output data array.
	 * @param in The input data.
	 * @param out The output data.
	 * @param outPositions An array of fractional input data positions corresponding to the output.
	 */

	static void sincInterpolate (final short[] in, final short[] out, final float[] outPositions)
	{
		// Like lowPassFilter, start only moves forward, so outPositions must be non-decreasing or
		// inputs needed by later outputs are skipped.
		int start = 0;  // the start of the range of relevant input indexes
		final int inLength = in.length;
		final int outLength = out.length;
		
		for (int outIndex = 0; outIndex < outLength; outIndex++)
		{
			float outData = 0.0f;
			boolean done = false;
			for (int inIndex = start; inIndex < inLength && !done; inIndex++)
			{
				// Distance in input samples. Only inputs within ±3 samples of the output position
				// contribute.
				float relPos = (float)inIndex - outPositions[outIndex];
				if (relPos < -3.0f)
					// ignore values to the left of the -3 cut-off
					start++;
				else if (relPos > 3.0f)
					done = true;
				else if (relPos == 0.0f)
					outData += (float)in[inIndex];
				else
				{
					// apply Blackman window
					float window = 0.42323f + 0.49755f  * VolumeInterpolator.qCos(0.33333334f*relPos) + 0.07922f * VolumeInterpolator.qCos(0.6666667f*relPos);

					// apply sinc:
					outData += in[inIndex] * window * VolumeInterpolator.qSinc(relPos);
				}
			}

			// clip and round:
			if (outData > (float)Short.MAX_VALUE)
				out[outIndex] = Short.MAX_VALUE;
			else if (outData < (float)Short.MIN_VALUE)
				out[outIndex] = Short.MIN_VALUE;
			else
				out[outIndex] = (short)StrictMath.round(outData);
		} // for each outIndex
	} // sincInterpolate()
  
  
} // class ShortPixArray

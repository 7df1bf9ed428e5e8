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
 * This class extends {@link PixArray} to represent an array of IEEE single precision floating point pixel values.
 * <p>
 * The float pixels are stored in a single-dimension float array, organised by <code>[slice][row][column]</code>.
 *
 * @see BytePixArray
 * @see ShortPixArray
 * @see IntPixArray
 * @see DoublePixArray
 */
class FloatPixArray extends PixArray
	{

	/**
	 * Constructor, creating a FloatPixArray with the specified dimensions.
	 * The pixels of this image are initialised to zero.
	 * The pixels are always stored in IEEE floating-point format.
	 *
	 * @param nDim Number of dimensions.
	 * @param dims The size of the array in each dimension.
	 *             The dimensions are in slice, row, column order
	 */
	FloatPixArray(final int nDim,
				  final int[] dims)
		{
		// The cast selects the constructor taking an Object pixel array, and null there means a
		// new zero-filled array is allocated.
		this((float[])null, nDim, dims, PixelDataType.FLOAT);
		} // constructor


	/**
	 * Protected Constructor, creating a FloatPixArray with the specified dimensions and pixelDataType.
	 * The pixels of this image are initialised to zero.
	 * The pixels are always stored in IEEE floating-point format.
	 * This constructor can be used by subclasses to create an array of float pixels but with a specialised
	 * pixel type.
	 *
	 * @param pixelType The pixel type of the array.
	 * @param nDim      Number of dimensions.
	 * @param dims      The size of the array in each dimension.
	 *                  The dimensions are in slice, row, column order
	 */
	protected FloatPixArray(final int nDim,
							final int[] dims,
							final PixelDataType pixelType)
		{
		this((float[])null, nDim, dims, pixelType);
		} // constructor


	/**
	 * Constructor, creating a FloatPixArray with with specified pixels, dimensions and datatype.
	 *
	 * @param pixels    A float[] array of pixel values, or null to create a new array.
	 *                  <p> May be a single- or a multi-dimensional array.
	 * @param nDim      Image dimensionality (2, 3, or 4).
	 * @param dims      The size of the array in each dimension.
	 *                  The dimensions are in slice, row, column order
	 *                  <p>
	 *                  If <code>pixels</code> is non-null, this parameter is ignored.
	 */
	FloatPixArray(final Object pixels,
				  final int nDim,
				  final int[] dims)
		{
		this(pixels,
			 nDim,
			 dims,
			 PixelDataType.FLOAT);
		} // constructor


	/**
	 * Constructor, creating a FloatPixArray with specified pixels, dimensions and (non-sub-)pixel data type.
	 * Do not use this constructor to create instances of {@link SubPixArray}.
	 *
	 * @param pixels   A float[] array of pixel values, or null to create a new array.
	 *                 <p> May be a single- or a multi-dimensional array.
	 * @param nDim     Image dimensionality (2, 3, or 4).
	 * @param dims     The size of the array in each dimension.
	 *                 The dimensions are in slice, row, column order
	 *                 <p>
	 *                 If <code>pixels</code> is non-null, this parameter is ignored, but still needed
	 *                 for planar images.
	 * @param dataType The data type for the pixel array.
	 */
	protected FloatPixArray(final Object pixels,
							final int nDim,
							final int[] dims,
							final PixelDataType dataType)
		{
		super(pixels,
			  nDim,
			  dims,
			  dataType);
		} // constructor


	/**
	 * Constructor, to create a FloatPixArray by reading pixels from an input stream.
	 * The pixels are always stored in IEEE floating-point format.
	 *
	 * @param inStream
	 * @param nDim
	 * @param dims     dimension sizes
	 * @throws IOException if a read error occurs
	 */
	FloatPixArray(final DataInputStream inStream,
				  final ByteOrder byteOrder,
				  final int nDim,
				  final int[] dims)
		throws IOException
		{
		this(inStream,
			 byteOrder,
			 nDim,
			 dims,
			 PixelDataType.FLOAT);
		} // constructor


	/**
	 * Constructor, to create a FloatPixArray by reading pixels from an input stream.
	 * The pixels are always stored in IEEE floating-point format.
	 *
	 * @param inStream
	 * @param nDim
	 * @param dims      dimension sizes
	 * @param pixelType The pixel type of the array. The actual pixelType must be an extension of type float.
	 * @throws IOException if a read error occurs
	 */
	protected FloatPixArray(final DataInputStream inStream,
							final ByteOrder byteOrder,
							final int nDim,
							final int[] dims,
							final PixelDataType pixelType)
		throws IOException
		{
		this(nDim,
			 dims,
			 pixelType); // constructor

		// read the pixel data
		if (ImageDebug.isOn())
			System.err.println("ImageDebug: reading " + this.npixels +
					   " pixels from data stream.");
		try
			{
			// The array was allocated and zeroed by the delegated constructor, so exactly npixels
			// floats are read into it.
			Input.FloatArray(inStream,
						  	 byteOrder,
							 (float[])this.pixels);
			}
		catch (EOFException e)
			{
			throw new IOException("unexpected end-of-file while reading float pixels");
			}
		catch (IOException e)
			{
			throw new IOException("I/O error reading float pixels: "
				+ e.getMessage(),
				e);
			}
		} // constructor


	/**
	 * Constructor, to create a FloatPixArray by reading pixels from a file.
	 * The pixels are always stored in IEEE floating-point format.
	 *
	 * @param randomAccessFile
	 * @param byteOrder
	 * @param offset           Offset to start of pixels in file, in bytes
	 * @param nDim
	 * @param dims             dimension sizes
	 * @throws IOException if a read error occurs
	 */
	FloatPixArray(final RandomAccessFile randomAccessFile,
				  final ByteOrder byteOrder,
				  final int offset,
				  final int nDim,
				  final int[] dims)
		throws IOException
		{
		this(randomAccessFile,
			 byteOrder,
			 offset,
			 nDim,
			 dims,
			 PixelDataType.FLOAT);
		} // constructor


	/**
	 * Constructor, to create a FloatPixArray by reading pixels from a file.
	 * The pixels are always stored in IEEE floating-point format.
	 *
	 * @param randomAccessFile
	 * @param byteOrder
	 * @param offset           Offset to start of pixels in file, in bytes
	 * @param nDim
	 * @param dims             dimension sizes
	 * @param pixelType        the pixel type of the array. The pixel type must be an extension of type float.
	 * @throws IOException if a read error occurs
	 */
	protected FloatPixArray(final RandomAccessFile randomAccessFile,
							final ByteOrder byteOrder,
							final int offset,
							final int nDim,
							final int[] dims,
							final PixelDataType pixelType)
		throws IOException
		{
		// Delegating first allocates this.pixels at the required size, so the read below has a
		// destination array.
		this(nDim, dims, pixelType);

		// read the pixel data
		if (ImageDebug.isOn())
			System.err.println("ImageDebug: reading " + this.npixels +
					   " from file.");
		// This null check comes after the array has been allocated, so a null file fails with an
		// IOException only after the array has been allocated.
		if (randomAccessFile == null)
			throw new IOException("null randomAccessFile: cannot read pixel data");
		try
			{
			// The read must start at the pixel data, not at wherever the file pointer was left.
			randomAccessFile.seek(offset);
			}
		catch (IOException e)
			{
			throw new IOException("error seeking to start of image data");
			}
		try
			{
			Input.FloatArray(randomAccessFile,
						  	 byteOrder,
							 (float[])this.pixels);
			}
		catch (EOFException e)
			{
			throw new IOException("unexpected end-of-file while reading float pixels");
			}
		catch (IOException e)
			{
			throw new IOException("I/O error reading float pixels: "
				+ e.getMessage(),
				e);
			}
		} // constructor


	/**
	 * Writes these pixels to a buffered output byte stream.
	 * The image header is not written.
	 * Image pixels are written in IEEE floating-point format, without conversion to integer values.
	 *
	 * @param bos       the output stream to write to.
	 * @param byteOrder the desired byte order, or <code>ByteOrder.BIG_ENDIAN</code> if byte order is not
	 *                  important.
	 * @return the number of bytes written to the stream.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public long write(final BufferedOutputStream bos,
					  final ByteOrder byteOrder)
		throws IOException
		{
		// The count returned is the number of bytes written, as reported by Output.FloatArray for
		// this array and byte order.
		return Output.FloatArray((float[])this.pixels,
							  	 bos,
							  	 byteOrder);
		} // write


	/**
	 * Returns the histogram of this image, with a specified number of bins.
	 * If the range of pixel values is larger than the number of bins, then bins with
	 * integer bounds are created. For floating point images this is inconvenient as any non-integer pixel values
	 * are ignored. For this reason, care should be taken if attempting to create a histogram of an image with
	 * small non-integer values.
	 *
	 * @param nBins number of required histogram bins.
	 * @return a histogram with <code>bins</code> elements in integers.
	 *         The first element of the array corresponds to the lowest bin value.
	 * @throws InvalidImageException if data is such that an integer number of histogram
	 *                               bins with a range of 1 cannot be fitted in.
	 *                               Try specifying the min and max pixel values instead.
	 */
	@Override
	public int[] getHisto(final int nBins)
		throws InvalidImageException
		{
		final int[] minMax = this.getMinMax();

		// A zero or negative nBins leaves no valid bin, so any non-NaN pixel aborts the histogram;
		// a negative count fails when the array is created.
		final int[] histo = new int[nBins];
		final int lastBin = histo.length - 1;

		float[] floatPixels = (float[])this.pixels;
		for (int i = 0; i < this.npixels; i++)
			if (!Float.isNaN(floatPixels[i]))
				{
				// Bins are one unit wide and start at the integer minimum, so a pixel's bin is
				// floor(value) - min. With min -2, a value of 3.7 goes to bin 5 and -1.5 goes to
				// bin 0. Any value whose bin is below 0 or beyond nBins - 1 aborts the whole
				// histogram.
				final int bin = (int)StrictMath.floor(floatPixels[i]) - minMax[0];
				if (bin < 0)
					throw new InvalidImageException("histogram with integer bins cannot be computed");
				if (bin > lastBin)
					throw new InvalidImageException("histogram with integer bins cannot be computed");
				histo[bin]++;
				}

		return histo;
		} // getHisto


	/**
	 * Gets or puts a sub-image with a specified origin and dimensions.
	 * For example, applying this method to the following 2-D {@link BytePixArray}
	 * object (consisting of 1 slice of 6 rows, each of 8 columns):
	 * <blockquote><code>
	 * 00 00 00 00 00 00 00 00<br/>
	 * 00 00 00 00 01 01 01 00<br/>
	 * 00 00 00 00 01 02 01 00<br/>
	 * 00 00 00 00 01 02 01 00<br/>
	 * 00 00 00 00 01 03 01 00<br/>
	 * 00 00 00 00 00 00 00 00
	 * </code></blockquote>
	 * with
	 * <ul>
	 * <li><code>fromCoords = {0, 1, 4}</code> (slice 0, row 1, col 4).
	 * <li><code>toCoords   = {0, 4, 6}</code> (slice 0, row 4, col 6)
	 * </ul>
	 * will give the following array:
	 * <blockquote><code>
	 * 01 01 01<br/>
	 * 01 02 01<br/>
	 * 01 02 01<br/>
	 * 01 03 01
	 * </code></blockquote>
	 * Applying this method to an array with higher dimensionality will give a higher dimensional array.
	 *
	 * @return a fetched array, regardless of value of <code>op</code>.
	 * @throws java.lang.IllegalArgumentException if putData is not null and is not a float[] array.
	 */
	@Override
	public Object getPutPix(final Object putData,
							final int[] fromCoords,
							final int[] toCoords,
							final PixelOp op)
		{
		// Rejecting a non-float array here keeps the mismatch from surfacing later as a
		// ClassCastException inside SubPixArray.
		if (putData != null && !(putData instanceof float[]))
			throw new IllegalArgumentException("array is of wrong type for " +
				this.dataType + " image (" +
				putData.getClass() + ")");

		// do the work
		final SubPixArray subPixArray = new SubPixArray(putData, this, fromCoords, toCoords, op);
		// The fetched array is returned for both operations, so a PUT also returns the region's
		// pixels.
		return subPixArray.getPixels();
		} // method getPutPix


	/**
	 * Gets or puts a sub-image from an image on file with a specified origin and dimensions.
	 * See {@link #getPutPix(Object, int[], int[], PixelOp)} for details of getting and putting images.
	 *
	 * @return a fetched array, regardless of value of <code>op</code>.
	 * @throws IOException if putData is not null and is not a float[] array, or if an I/O error occurs.
	 */
	static Object getPutPix(final Object putData,
							final PixelDataType pixelType,
							final RandomAccessFile randomAccessFile,
							final ByteOrder byteOrder,
							final int pixelDataOffset,
							final int nDim,
							final int[] dims,
							final int[] fromCoords,
							final int[] toCoords,
							final PixelOp op)
		throws IOException
		{
		// The type check must happen before the cast in the SubPixArray call, so that a wrong
		// array type produces an IOException and not a ClassCastException.
		if (putData != null && !(putData instanceof float[]))
			throw new IOException("array is of wrong type for " +
				pixelType + " image (" +
				putData.getClass() + ")");

		if (ImageDebug.isOn())
			{  // display the asked for range
			System.err.println("ImageDebug: created a " + nDim +
					   "-dimension SubFloatPixArray with dimensions from:");
			for (int dim = 0; dim < nDim; dim++)
				System.err.println("ImageDebug: " +
						   fromCoords[dim] + ".." + toCoords[dim]);
			}

		// do the work
		SubPixArray subPixArray = new SubPixArray((float[])putData,
													pixelType,
													randomAccessFile,
													byteOrder,
													pixelDataOffset,
													nDim,
													dims,
													fromCoords,
													toCoords,
													op);
		return subPixArray.getPixels();
		} // getPutPix()


	/**
	 * Gets or puts the i'th slice of this image.
	 * The index i corresponds to the zero-origin index along the first non-null image dimension.
	 * Thus, for a 3-dimension volumetric image, the slice returned is all the pixels of the i'th
	 * slice in a 2-D array with x varying along the rows and y varying along the columns.
	 *
	 * @param putData the 2-D data to put to the designated slice, if putData is not null
	 *                and op is <code>PixelOp.PUT</code>. Intended to be a 1-D float[] array.
	 *                Ignored otherwise.
	 * @param slice   the slice to get or put
	 * @param op      specifies whether image pixels are to be fetched or put.
	 * @return a 1-D array of <code>float</code>, for the designated slice.
	 *         This is equivalent to a 2-D array of <code>float</code>, dimensioned [nRows][nCols].
	 *         Elements of the 2-D array vary along columns of the row.
	 * @throws IllegalArgumentException if this image has dimensionality less than 2,
	 *                                  or if the slice index is invalid.
	 */
	@Override
	public Object getPutSlice(final Object putData,
							  final int slice,
							  final PixelOp op)
		{
		// check args
		if (putData != null && !(putData instanceof float[]))
			throw new IllegalArgumentException("array is of wrong type for " +
				this.dataType + " image (" +
				putData.getClass() + ")");

		// Rows and columns are the last two dimensions, so at least two dimensions are needed. For
		// a 2-D image the only slice is 0.
		if (this.nDim < 2)
			throw new IllegalArgumentException(
				"Method getPutSlice() only applicable to images" +
					" with dimensionality 2 or higher");

		if (this.nDim == 2 && slice != 0)
			throw new IllegalArgumentException(
				"Method getPutSlice(int slice)" +
					" can only be called with slice = 0" +
					" for a 2-D image");

		int rows = this.dims[this.nDim - 2];    // number of rows
		int cols = this.dims[this.nDim - 1];    // number of columns
		final int arrayElementsPerPixel = this.dataType.getArrayElementsPerPixel();

		// This offset is in float array elements. Slices are contiguous in [slice][row][column]
		// order, so 4 rows by 5 columns at slice 2, with one element per pixel, starts at element
		// 40.
		int offset = rows * cols * slice * arrayElementsPerPixel; // calc starting offset

		float[] eightBitPixArray = null;
		if (putData == null)
			eightBitPixArray = new float[rows * cols * arrayElementsPerPixel]; // new slice array
		else
			{
			eightBitPixArray = (float[])putData; // check array size is right
			// A caller-supplied array must hold exactly one slice, counting every component of
			// every pixel.
			if (eightBitPixArray.length != rows * cols * arrayElementsPerPixel)
				throw new IllegalArgumentException("supplied array is" +
					" of the wrong size" +
					" for this image;" +
					" expected " +
					rows * cols * arrayElementsPerPixel +
					" got " + eightBitPixArray.length);
			}
		float[] pixels = (float[])this.pixels; // get pixel array
		if (op == PixelOp.PUT)
			for (int r = 0; r < rows; r++)             // for each row
				{
				int rowOffset = r * cols;            // offset to start of row

				for (int c = 0; c < cols; c++)         // for each column
					{
					for (int i = 0; i < arrayElementsPerPixel; i++)
						// pixel components
						pixels[offset + i] = eightBitPixArray[arrayElementsPerPixel * (rowOffset + c) + i];
					// The source offset advances one whole pixel (all of its components) per
					// column. Because slices are contiguous, this walks the slice linearly from
					// its first element to its last.
					offset += arrayElementsPerPixel;
					}
				}
		else // op == PixelOp.FETCH
			for (int r = 0; r < rows; r++)             // for each row
				{
				int rowOffset = r * cols;            // offset to start of row

				for (int c = 0; c < cols; c++)         // for each column
					{
					for (int i = 0; i < arrayElementsPerPixel; i++)
						// pixel components
						eightBitPixArray[arrayElementsPerPixel * (rowOffset + c) + i] = pixels[offset + i];
					offset += arrayElementsPerPixel;
					}
				}

		return eightBitPixArray;
		} // method getPutSlice


	/**
	 * Gets or puts the i'th slice of an image on file.
	 * The index i corresponds to the zero-origin index along the first image dimension.
	 * Thus, for a 3-dimension volumetric image, the slice returned is all the pixels of the i'th
	 * slice in a 2-D array with x varying along the rows and y varying along the columns.
	 *
	 * @param putData the 2-D data to put to the designated slice, if putData is not null
	 *                and op is <code>PixelOp.PUT</code>. Intended to be a 1-D float[] array.
	 *                Ignored otherwise.
	 * @param slice   the slice to get or put
	 * @param op      specifies whether image pixels are to be fetched or put.
	 * @return a 1-D array of <code>float</code>, for the designated slice.
	 *         This is equivalent to a 2-D array of <code>float</code>, dimensioned [nRows][nCols].
	 *         Elements of the 2-D array vary along columns of the row.
	 * @throws IllegalArgumentException if this image has dimensionality less than 2,
	 *                                  or if the slice index is invalid.
	 * @throws IOException              if an I/O error occurs.
	 */
	static float[] getPutSlice(final Object putData,
							   final PixelDataType pixelType,
							   final int slice,
							   final RandomAccessFile randomAccessFile,
							   final ByteOrder byteOrder,
							   final int pixelDataOffset,
							   final int nDim,
							   final int[] dims,
							   final PixelOp op)
		throws IOException
		{
		// check args
		if (putData != null && !(putData instanceof float[]))
			throw new IllegalArgumentException("array is of wrong type for " +
				pixelType + " image (" +
				putData.getClass() + ")");

		if (nDim < 2)
			throw new IllegalArgumentException(
				"getPutSlice() only applicable to images" +
					" with dimensionality 2 or higher");

		if (nDim == 2 && slice != 0)
			throw new IllegalArgumentException(
				"getPutSlice(int slice)" +
					" can only be called with slice = 0" +
					" for a 2-D image");

		int rows = dims[nDim - 2];    // number of rows
		int cols = dims[nDim - 1];    // number of columns
		final int arrayElementsPerPixel = pixelType.getArrayElementsPerPixel();

		// The file offset is counted in pixels, not array elements, and is widened to long so
		// large volumes do not wrap. For example, 256 rows by 256 columns at slice 3 gives 196608
		// pixels; at 32 bits that is 786432 bytes past pixelDataOffset. Multiplying by the bit
		// count before dividing by 8 keeps the byte offset whole.
		long offset = (long)rows * (long)cols * (long)slice; // calc starting offset

		float[] pixArray = null;
		if (putData == null)
			pixArray = new float[rows * cols * arrayElementsPerPixel]; // new slice array
		else
			{
			pixArray = (float[])putData; // check array size is right
			if (pixArray.length != rows * cols * arrayElementsPerPixel)
				throw new IllegalArgumentException("supplied array is" +
					" of the wrong size" +
					" for this image;" +
					" expected " +
					rows * cols * arrayElementsPerPixel +
					" got " + pixArray.length);
			}

		// seek to start of slice data
		long byteOffset = pixelDataOffset + offset * (long)pixelType.getBitsPerPixel() / 8;
		try
			{
			if (ImageDebug.isOn())
				{
				System.err.println("ImageDebug: pixel data starts at byte " + pixelDataOffset +
					".");
				System.err.println("ImageDebug: seeking to start" +
					" of required image data: byte " + byteOffset + ".");
				}
			// Seeking is required because both the read and the write below start at the current
			// file position.
			randomAccessFile.seek(byteOffset);
			}
		catch (IOException e)
			{
			throw new IOException("cannot seek to start of pixel data" +
				" at offset " + byteOffset +
				" in file: " + e.getMessage(),
				e);
			}
		// For PUT, the file must be open for writing; a read-only file surfaces as the I/O error
		// below.
		if (op == PixelOp.PUT)
			try
				{
				Output.FloatArray(pixArray,
							   			 randomAccessFile,
							   			 byteOrder);
				}
			catch (IOException e)
				{
				throw new IOException("I/O error writing float pixels: " +
					e.getMessage() + "; (read-only image?)",
					e);
				}
		else // op = PixelOp.FETCH
			try
				{
				Input.FloatArray(randomAccessFile,
									 byteOrder,
									 pixArray);

				}
			catch (EOFException e)
				{
				throw new IOException("unexpected end-of-file while reading float pixels");
				}
			catch (IOException e)
				{
				throw new IOException("I/O error reading float pixels: "
					+ e.getMessage(),
					e);
				}

		return pixArray;
		} // method getPutSlice


	/**
	 * Gets or puts the value at a specified pixel coordinate (x,y,z...) within this image.
	 * <p>
	 * This method is a bit slow because it follows the convention that it gets and puts the pixel
	 * corresponding to the given coordinates.
	 * The components of the pixCoords array are ordered in [slice, row, column] order, since
	 * the dimension sizes in the <code>dims</code> array are ordered in that way,
	 * which is a bit counter intuitive!
	 * Thus for a 2-D image, the components of pixCoords specify [row, column].
	 *
	 * @param putPixel  a Float object if op==PixelOp.PUT. Ignored if op==PixelOp.FETCH.
	 * @param pixCoords an array of <code>int</code>, specifying the pixel coordinates to be fetched.
	 *                 The length of this array must be the same as the number of dimensions of
	 *                 this image.
	 * @param op        specifies whether image pixels are to be fetched or put. Must be one of
	 *                  <code>PixelOp.PUT</code> or
	 *                  <code>PixelOp.FETCH</code>.
	 * @throws IllegalArgumentException if op == <code>PixelOp.PUT</code> and putPixel is not a Float.
	 * @return the fetched Float object, or the Float that was put if op == PixelOp.PUT.
	 */
	@Override
	public Object getPutPix(final Object putPixel,
							final int[] pixCoords,
							final PixelOp op)
		{
		// get offset of value of required pixel
		int offset = PixArray.pixOffset(pixCoords, this.nDim, this.dims);

		// get/put pixel value from/to array
		offset *= this.dataType.getArrayElementsPerPixel();  // adjust offset for multi-component pixels
		Float result = null;
		if (op == PixelOp.PUT)
			{
			// put the pixel value
			if (!(putPixel instanceof Float))
				throw new IllegalArgumentException("cannot put " +
					putPixel.getClass() +
					" pixel to a " +
					this.dataType +
					" image - use Float");
			result = (Float)putPixel;
			((float[])this.pixels)[offset] = result.floatValue();
			}
		else // op == FETCH
			result = ((float[])this.pixels)[offset];

		return result;
		} // method getPutPix


	/**
	 * Gets or puts the value at a specified pixel coordinate (x,y,z...) within an image file.
	 * <p>
	 * This method is a bit slow because it follows the convention that it gets and puts the pixel
	 * corresponding to the given coordinates.
	 * The components of the pixCoords array are ordered in [slice, row, column] order, since
	 * the dimension sizes in the <code>dims</code> array are ordered in that way,
	 * which is a bit counter intuitive!
	 * Thus for a 2-D image, the components of pixCoords specify [row, column].
	 *
	 * @param putPixel             a Float object if op==PixelOp.PUT. Ignored if op==PixelOp.FETCH.
	 * @param pixCoords            an array of <code>int</code>, specifying the coordinates of the pixel to be fetched.
	 *                             The length of this array must be the same as the number of dimensions of
	 *                             this image.
	 * @param randomAccessFile     the random access file, open for read/write if <code>op</code> is {@link PixelOp#PUT}.
	 * @param byteOrder            the byte order to use for reading/writing the pixel from/to the file.
	 * @param pixelDataOffset      the offset, in bytes, from the start of the file to the beginning of the
	 *                             pixel data.
	 * @param nDim                 the dimensionality of the image on file.
	 * @param dims                 the dimension sizes of the image on file.
	 * @param op                   specifies whether image pixels are to be fetched or put. Must be one of
	 *                             <code>PixelOp.PUT</code> or
	 *                             <code>PixelOp.FETCH</code>.
	 * @return the fetched Float object, or the Float that was put if op == PixelOp.PUT.
	 * @throws IOException              if an I/O error occurs.
	 * @throws IllegalArgumentException if op == <code>PixelOp.PUT</code> and putPixel is not a Float.
	 */
	static Object getPutPix(final Object putPixel,
							final int[] pixCoords,
							final RandomAccessFile randomAccessFile,
							final ByteOrder byteOrder,
							final int pixelDataOffset,
							final int nDim,
							final int[] dims,
							final PixelOp op)
		throws IOException
		{
		// position the file at the required pixel
		PixArray.seekToPix(pixCoords, // user-specified coords of pixel
						   // whose value is required
						   randomAccessFile,
						   pixelDataOffset,    // offset to start of pixel data from
						   // start of file
						   PixelDataType.FLOAT,  // pixDataType
						   nDim,               // image dimensionality
						   dims);              // dims of image

		try
			{
			// read/write the pixel
			Float result;
			if (op == PixelOp.PUT)
				{
				// This IllegalArgumentException is not an IOException, so it passes through the
				// catch blocks below unchanged.
				if (!(putPixel instanceof Float))
					throw new IllegalArgumentException("cannot put " +
						putPixel.getClass() +
						" pixel to a " +
						PixelDataType.FLOAT +
						" image - use Float");
				result = (Float)putPixel;

				Output.Float(((Float)putPixel).floatValue(),
							   		randomAccessFile,
							   		byteOrder);
				}
			else  // op == PixelOp.FETCH
				result = Input.Float(randomAccessFile,
											  byteOrder);
			return result;
			}
		catch (EOFException e)
			{
			throw new IOException("unexpected end-of-file while reading float pixels");
			}
		catch (IOException e)
			{
			throw new IOException("I/O error in method getPutPix()",
														e);
			}
		} // method getPutPix


	/**
	 * Returns a re-sampled image.
	 * <p>
	 * If the re-sampled image is larger than the original, new points are determined
	 * by interpolation.
	 * <p>
	 * If the re-sampled image is smaller than the original, re-sampling can be performed in different ways.
	 * If the <code>SubSampleType</code> is <code>SubSampleType.NN</code>, then the
	 * values of pixels nearest to the new locations are used.
	 * <p>
	 * If <code>SubSampleType</code> is <code>SubSampleType.BY_AVERAGING</code>, then the pixels
	 * that map to the new image pixel are averaged, which is more accurate.
	 * If <code>SubSampleType</code> is <code>SubSampleType.LPF</code>, the pixels are low-pass filtered
	 * and then sinc interpolated.
	 *
	 * @param ratio        ratio of original size to re-sampled size in the direction of these pixels.
	 * @param pixels       the float[] array of source pixels.
	 * @param putData      the re-sampled output array, if not null and of the right size, otherwise a new
	 *                     array is returned.
	 * @param interpolType used to determine interpolation type
	 * @param subSampleType    used to determine sub-sampling method
	 * @param exact        if true, the ratio is recomputed from the source and re-sampled array sizes.
	 *                     <p>
	 *                     If false, the supplied ratio is used.
	 *                     The first resampled array element maps to source pixel 0.5 * (ratio - 1).
	 * @return re-sampled array of <code>float</code> pixels.
	 * @throws IllegalArgumentException if down-sampling and <code>subSampleType</code> is null.
	 */
	static Object resample(final double ratio,
						   final Object pixels,
						   final Object putData,
						   final InterpolationType interpolType,
						   final SubSampleType subSampleType,
						   final boolean exact)
		{
		final float[] src = (float[])pixels;
		final int nSrcPix = src.length;        // number of points in original array
		// The destination length is the rounded source length over the ratio, so 10 pixels at
		// ratio 0.4 give 25. When exact is set, the ratio is recomputed as 10 / 25, so the last
		// destination sample lines up with the source end even if the requested ratio does not
		// divide evenly.
		final int nDstPix = (int)StrictMath.round(nSrcPix / ratio); // number of points in re-sampled array
		double storedRatio;
		if (exact)
			storedRatio = (double)nSrcPix / nDstPix;
		else
			storedRatio = ratio;
		float[] dst;
		// A supplied output array is used only if it is a float[] of exactly the destination
		// length; otherwise it is ignored and a new array is returned.
		if (putData != null && (putData instanceof float[]) &&
			((float[])putData).length == nDstPix)
			dst = (float[])putData;
		else
			dst = new float[nDstPix];

		// index of first element to sample in oldData
		// maps element 0 in target, with respect to centre of first element in oldData
		float srcIndex = (float)(storedRatio - 1.0) * 0.5f;

		if (nDstPix > nSrcPix)       // up-sampling
			{
			if (interpolType.equals(InterpolationType.NEAREST_NEIGHBOUR))
				{
				for (int i = 0; i < nDstPix; i++)
					{
					// Up-sampling starts at a source position above -0.5, and rounding to nearest
					// maps it to 0. The last position can round to one past the end of the source
					// array, so the index is held at the last source pixel.
					int srcI = StrictMath.round(srcIndex);    // nearest integer
					if (srcI >= nSrcPix)
						srcI = nSrcPix - 1;

					dst[i] = src[srcI];        // get point from nearest pixel
					srcIndex += storedRatio;   // increment next source index
					}
				}
			else if (interpolType.equals(InterpolationType.LINEAR))
				{
				for (int i = 0; i < nDstPix; i++)
					{
					// The larger index is taken before clamping. At the left edge (floor of -0.3
					// is -1), both indices become 0. At the right edge, both end at the last
					// pixel. Either way the difference term is zero and the border value is copied
					// rather than extrapolated.
					int smallerIndex = (int)StrictMath.floor(srcIndex);
					int largerIndex = smallerIndex + 1;  // next pixel up

					// deal with border of image
					if (smallerIndex < 0)
						smallerIndex = 0;
					if (smallerIndex >= nSrcPix)
						smallerIndex = nSrcPix - 1;
					if (largerIndex >= nSrcPix)
						largerIndex = nSrcPix - 1;

					// interpolate point
					dst[i] = src[smallerIndex] +
						(srcIndex - smallerIndex) * (src[largerIndex] - src[smallerIndex]);
					srcIndex += storedRatio;  // increment next source index
					}
				}
			else if (interpolType.equals(InterpolationType.SINC))
				{
				// Positions are built by repeated addition, the same stepping the other
				// interpolators use, so all interpolation types sample the same locations.
				final float[] index = new float[nDstPix];
				index[0] = srcIndex;
				for (int i = 1; i < nDstPix; i++)
					index[i] = (float)(index[i - 1] + storedRatio); // increment next source index
				sincInterpolate(src, dst, index);
				}
			else
				throw new InternalError("interpolation type " +
					interpolType.toString() +
					" not implemented in resample()");
			}
		else if (nDstPix < nSrcPix)      // down-sampling
			{
			// Down-sampling has no default method, so a sub-sample type is required. Up-sampling
			// ignores it.
			if (subSampleType == null)
				throw new IllegalArgumentException("no SubSampleType was specified");
			if (subSampleType == SubSampleType.NN)
				{
				for (int i = 0; i < nDstPix; i++)
					{
					// Rounding the last source position can land one past the end of the source
					// array. That destination element is set to zero instead of being read out of
					// range.
					int srcI = StrictMath.round(srcIndex);
					if (srcI < nSrcPix) // check hasn't rounded up
						dst[i] = src[srcI];
					else
						dst[i] = 0;

					srcIndex += storedRatio; // increment next source index
					}
				}
			else if (subSampleType == SubSampleType.BY_AVERAGING)
				{
				// re-sample by averaging - run through the source pixels once, averaging and suming...
				float thisPixFrac = 0;     // fraction of averaged target pixel due to source pixel
				float nextPixFrac = 0;     // fraction of next target pixel due to source pixel
				int targetIndex = 0;        // target pixel to store
				float thisPix = 0;         // new (averaged) target value
				// Each source pixel covers 1/ratio of a target pixel, so a target accumulates
				// weights summing to one and ends up as an average. With ratio 2.5 the step is
				// 0.4: source pixels 0 and 1 each add 0.4 of their value to target 0, and source
				// pixel 2 adds 0.2 to target 0 and 0.2 to target 1.
				float step = (float)(1d / storedRatio); // increment for each source pixel

				for (int i = 0; i < nSrcPix; i++)   // for each source pixel
					{
					nextPixFrac += step;    // increment next target pixel
					if (nextPixFrac >= 1.0) // contribution of this source pix to next target pixel
						// >= prevents rounding errors
						{
						// The overshoot past 1 is the share of this source pixel that belongs to
						// the next target, and step minus that overshoot is the share left for the
						// current target. In the 2.5 example, nextPixFrac reaches 1.2, leaving 0.2
						// for each side.
						nextPixFrac -= 1.0f;  // adjust
						thisPixFrac = step - nextPixFrac; // adjust step

						// add component and update target array
						thisPix += src[i] * thisPixFrac;
						dst[targetIndex] = thisPix; // store new value
						targetIndex++;             // move to next target pixel
						if (targetIndex < nDstPix) // don't contribute to a non-existent pixel
							thisPix = src[i] *
								nextPixFrac; // use remainder of pixel for next
						}
					else
						// all of this source contributes
						thisPix += src[i] * step;
					}
				// If rounding keeps the accumulated fractions just below 1 on the last source
				// pixel, the final target is never stored inside the loop. Its partial sum is
				// written here instead.
				if (targetIndex < nDstPix) // deal with last target pixel
					dst[targetIndex] = thisPix; // won't always have been set
				}
			else if (subSampleType == SubSampleType.LPF)
				{
				// fill target array using low-pass filtering, then sinc interpolation
				final float[] filteredSrc = lowPassFilter(src, storedRatio);
				final float[] index = new float[nDstPix];
				index[0] = srcIndex;
				for (int i = 1; i < nDstPix; i++)
					index[i] = (float)(index[i - 1] + storedRatio); // increment next source index
				sincInterpolate(filteredSrc, dst, index);
				}
			else
				throw new InternalError("subsampling by " +
					subSampleType.toString() +
					" not implemented in FloatPixArray.resample()");
			}
		else
			// no re-sampling occurs
			for (int i = 0; i < nDstPix; i++)
				dst[i] = src[i];

		return (Object)dst;
		} // method resample


	// low pass filtering
	private static float[] lowPassFilter(final float[] src,
										 final double storedRatio)
		{
		int nPoints = src.length; // number of points in array

		float[] dst = new float[nPoints]; // filtered array

		// A non-positive ratio would make t infinite or of reversed sign, so the source is copied
		// unfiltered.
		if (storedRatio <= 0.0) // filtering not required, just copy data
			System.arraycopy(src, 0, dst, 0, nPoints);
		else // filtering required
			{
			int lowIndex = 0; // the first element of src to be sampled

			for (int pixI = 0; pixI < nPoints; pixI++) // for each output element
				{
				float sum = 0; // value of filtered pixel
				boolean done = false;

				// Only source pixels with |t| <= 3 contribute. The inner loop stops at the first
				// pixel beyond +3, so each output pixel costs a bounded number of terms.
				for (int srcI = lowIndex; srcI < nPoints && !done; srcI++)
					{ // for each source pixel
					// work out windowed sinc filter function at this point
					float t = (float)((double)(srcI - pixI) / storedRatio);
					if (t < -3f) // too small
						{
						// As pixI increases, t for a given source index only decreases (when the
						// ratio is positive). So a source pixel that falls below the window once
						// stays below it, and the start index never has to move back.
						lowIndex++;
						}
					else if (t > 3f) // too big
						done = true; // no further summations required
					else if (t == 0f) // special case
						sum += src[srcI];
					else // do a proper calculation
						{
						// component from Hamming window
						float window = 0.42323f +
							(0.49755f * VolumeInterpolator.qCos(0.33333334f * t)) +
							(0.07922f * VolumeInterpolator.qCos(0.6666667f * t));
						// tabulated windowed sinc function
						sum += (src[srcI] * window * VolumeInterpolator.qSinc(t));
						}
					}
				// store result
				final float result = (float)(sum / storedRatio);

				// clamp to the float range
				if (result > Float.MAX_VALUE)
					dst[pixI] = Float.MAX_VALUE;
				else if (result < -Float.MAX_VALUE)
					dst[pixI] = -Float.MAX_VALUE;
				else
					dst[pixI] = result;
				}
			}

		return dst;
		} // lowPassFilter


	// use sinc interpolation to find the value at each of the locations in index
	// put the result in array srcY
	static void sincInterpolate(final float[] srcX,
								final float[] srcY,
								final float[] index)
		{
		// The index positions must be non-decreasing, because the start index only moves forward.
		// A target position lower than an earlier one would miss source pixels that were already
		// skipped.
		int lowIndex = 0;  // index of first point in srcX that will be convolved with sinc
		int nPoints = srcX.length;  // number of points in src array
		int nTargetPts = srcY.length; // number of points to get
		boolean done;  // have done final point

		for (int pixI = 0; pixI < nTargetPts; pixI++)  // for each interpolation point
			{
			double sum = 0; // value of interpolated pixel
			done = false;

			for (int srcI = lowIndex; srcI < nPoints && !done; srcI++)
				{ // for each source pixel
				// work out windowed sinc filter function and convolve with original curve
				float t = (float)srcI - index[pixI];
				if (t < -3f)  // too small
					{
					lowIndex++;
					}
				else if (t > 3f) // too big
					done = true; // no further summations required
				else if (t == 0f) // special case
					sum += srcX[srcI];
				else // do a proper calculation
					{
					// component from Hamming window
					float window = 0.42323f +
						(0.49755f * VolumeInterpolator.qCos(0.33333334f * t)) +
						(0.07922f * VolumeInterpolator.qCos(0.6666667f * t));
					// tabulated windowed sinc function
					sum += (srcX[srcI] * window * VolumeInterpolator.qSinc(t));
					}
				}
			// check for overflow, but do the tests with 'double' precision
			if (sum > (double)Float.MAX_VALUE)
				srcY[pixI] = Float.MAX_VALUE;
			else if (sum < (double)(-Float.MAX_VALUE))
				srcY[pixI] = -Float.MAX_VALUE;
			else
				srcY[pixI] = (float)sum;
			}
		} // sincInterpolate

	} // class FloatPixArray

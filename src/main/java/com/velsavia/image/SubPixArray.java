package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.util.BitSet;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * Handles the task of making a sub-array.
 * Has constructors for making
 * a sub-array from the full array, and for
 * reading a sub-array from disk, given an array filled with the correct size.
 */
class SubPixArray
{
	///////////////////////////////////////////////////////////////////
	// Data
	///////////////////////////////////////////////////////////////////

	/**
	 * Sub-array
	 */
	PixArray subArray;

	/**
	 * Offset to the start of the first pixel in the sub-array.
	 */
	protected int firstPixelOffset;

	/*
	 * Variables used while constructing the image.
	 */

	/**
	 * Number of pixels to skip in each of the dimensions of the
	 * super-array.
	 */
	int[] nskip = new int[10];

	/**
	 * Number of pixels to read/write in each dimension of the sub-array.
	 */
	int[] nread = new int[10];

	/**
	 * Number of pixels for a step of 1 in each dimension of the full array.
	 */
	int[] dimsize = new int[10];

	///////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////

	/**
	 * Creates a SubPixArray by copying information from an existing PixArray.
	 * <p>
	 * The full PixArray must already have been constructed.
	 *
	 * @param dst   the destination pixel array.
	 * @param src   the source pixel array.
	 * @param lower the lower index of each dimension for the sub-array.
	 * @param upper the upper index of each dimension for the sub-array.
	 * @param op    if PixelOp.PUT, the sub-array pixels are put into the full PixArray.
	 *              Otherwise, the sub-array pixels are got from the full PixArray.
	 */
	SubPixArray(final Object dst,
	            final PixArray src,
	            final int[] lower,
	            final int[] upper,
	            final PixelOp op)
	{
		// set up the common parts
		this(dst, src.nDim, src.dims, src.dataType, lower, upper);

		// Now get the pixels
		if (ImageDebug.isOn())
		{

			System.err.println("ImageDebug: setting up a " + src.nDim +
							   "-dimensional SubPixArray of " + src.dataType +
							   ". Array dimensions:");
			for (int d = 0; d < src.nDim; d++)
			{
				System.err.println("ImageDebug: " + lower[d] + ".." +
								   upper[d]);
			}
		}

		// pos holds the full-array index of the current row. Only dimensions 0 to nDim-2 move, and
		// only to tell when a dimension's skip is due.
		int[] pos = new int[10];
		for (int d = 0; d < subArray.nDim; d++)
		{
			pos[d] = lower[d];
		}

		// Start at firstPixelOffset in super array and destination offset.
		int arrayIndex = firstPixelOffset * src.dataType.getArrayElementsPerPixel();
		int elt = 0;
		int x;
		if (ImageDebug.isOn())
		{
			System.err.println("ImageDebug: reading/writing " + subArray.nArrayElts +
							   " array elements starting at " + arrayIndex + ".");
		}

		// Elements to jump from the end of one sub-row to the start of the next; dimsize of the
		// last dimension is 1. A full width of 256 and a sub width of 100, at 2 elements per
		// pixel, give 156 * 2 = 312.
		int rowSkip = this.nskip[src.nDim - 1] * this.dimsize[src.nDim - 1] * src.dataType.getArrayElementsPerPixel();

		while (elt < subArray.nArrayElts)
		{
			// we're on a row as specified by the pos array, get it:
			for (x = lower[src.nDim - 1]; x <= upper[src.nDim - 1]; x++)
			{
				// elt and arrayIndex advance together one array element at a time, so the elements
				// of a multi-element pixel stay in order.
				for (int k = 0; k < src.dataType.getArrayElementsPerPixel(); k++)
				{
					// The cast follows src.dataType. subArray was built from the same type, so
					// both pixel arrays share one Java array type. RGB_BY_PLANE reaches the
					// default and throws; SubRGBByPlanePixArray handles that layout.
					switch (src.dataType)
					{
						case BINARY:
							if (op == PixelOp.PUT)
								((BitSet) src.pixels).set(arrayIndex, ((BitSet) subArray.pixels).get(elt));
							else
								((BitSet) subArray.pixels).set(elt, ((BitSet) src.pixels).get(arrayIndex));
							break;
						case UBYTE:
						case BYTE:
						case RGB_INTERLACED:
						case COLOURPACKED:
							if (op == PixelOp.PUT)
								((byte[]) src.pixels)[arrayIndex] = ((byte[]) subArray.pixels)[elt];
							else
								((byte[]) subArray.pixels)[elt] = ((byte[]) src.pixels)[arrayIndex];
							break;
						case USHORT:
						case SHORT:
							if (op == PixelOp.PUT)
								((short[]) src.pixels)[arrayIndex] = ((short[]) subArray.pixels)[elt];
							else
								((short[]) subArray.pixels)[elt] = ((short[]) src.pixels)[arrayIndex];
							break;
						case UINT:
						case INT:
							if (op == PixelOp.PUT)
								((int[]) src.pixels)[arrayIndex] = ((int[]) subArray.pixels)[elt];
							else
								((int[]) subArray.pixels)[elt] = ((int[]) src.pixels)[arrayIndex];
							break;
						case LONG:
							if (op == PixelOp.PUT)
								((long[]) src.pixels)[arrayIndex] = ((long[]) subArray.pixels)[elt];
							else
								((long[]) subArray.pixels)[elt] = ((long[]) src.pixels)[arrayIndex];
							break;
						case FLOAT:
						case COMPLEX:
							if (op == PixelOp.PUT)
								((float[]) src.pixels)[arrayIndex] = ((float[]) subArray.pixels)[elt];
							else
								((float[]) subArray.pixels)[elt] = ((float[]) src.pixels)[arrayIndex];
							break;
						case DOUBLE:
						case DOUBLECOMPLEX:
							if (op == PixelOp.PUT)
								((double[]) src.pixels)[arrayIndex] = ((double[]) subArray.pixels)[elt];
							else
								((double[]) subArray.pixels)[elt] = ((double[]) src.pixels)[arrayIndex];
							break;
						default:
							throw new InternalError("couldn't create SubPixArray of type " + src.dataType + ": not implemented");
					} // switch type
					elt++;
					arrayIndex++;
				} // for elt in pixel
			} // for x

			// skip to next location to read
			arrayIndex += rowSkip;

			// increment the row counter (2nd index)
			if (src.nDim > 1)
				pos[src.nDim - 2]++;

            /* If row counter rolled over, reset it:
               account for the pixels we're not reading in the overall array
               by calculating the skip in the dimension that is counting */
			for (int d = this.subArray.nDim - 2; d > 0; d--)
			{
				if (pos[d] > upper[d])
				{
					pos[d] = lower[d];
					pos[d - 1]++;
					// After the last row of a block in dimension d, skip the part of d outside
					// lower..upper. dims [4,5,6] with indices 1..3 in dimension 1 give nskip 2 and
					// dimsize 6, so 12 pixels.
					arrayIndex += this.nskip[d] * this.dimsize[d] * src.dataType.getArrayElementsPerPixel();
				} // if counter rolled over
			} // for d
		} // while elt < nArrayElts
	} // SubPixArray

	/**
	 * Builds a SubPixArray by
	 * filling it, starting from a random-access-file.
	 * The array is written in the order of the dimensions of the full array.
	 *
	 * @param data         an array (probably) of pixel sub-array type, to fill.
	 * @param typ          the data type
	 * @param rawRAF       the random-access-file being read.
	 * @param order        the byte-order
	 * @param offset       the byte offset in the file of the first byte of the first pixel of the full image.
	 * @param nDim         number of dimensions in the array.
	 * @param dims         dimensions of the whole array.
	 * @param lower        the lower indices of the sub-array.
	 * @param upper        the upper indices of the sub-array.
	 * @param op           the operation type.
	 * @throws java.io.IOException if there is a problem reading the pixels from the file.
	 */
	public SubPixArray(final Object data,
	                   final PixelDataType typ,
	                   final RandomAccessFile rawRAF,
	                   final ByteOrder order,
	                   final int offset,
	                   final int nDim,
	                   final int[] dims,
	                   final int[] lower,
	                   final int[] upper,
	                   final PixelOp op)
	           throws IOException
	{
		// create a sub-array of the image
		this(data, nDim, dims, typ, lower, upper);

		if (ImageDebug.isOn())
		{
			if (op == PixelOp.PUT)
				System.err.println("ImageDebug: writing to random-access-file. Array dimensions:");
			else
				System.err.println("ImageDebug: filling array from random-access-file. Array dimensions:");
			for (int d = 0; d < nDim; d++)
				System.err.println("ImageDebug: " + lower[d] + ".." + upper[d]);
		} // if ImageDebug

		// initialise the random access file
		try
		{
			// long arithmetic keeps large offsets from overflowing int. Bits become bytes by
			// integer division, so a firstPixelOffset of 1000 at 16 bits gives offset + 2000.
			final long firstBytePosn = offset + ((long) firstPixelOffset * typ.getBitsPerPixel()) / 8L;
			if (ImageDebug.isOn())
			{
				System.err.println("ImageDebug: pixel data starts at byte " + offset + ".");
				System.err.println("ImageDebug: seeking to start of image data: byte " + firstBytePosn + ".");
			}
			rawRAF.seek(firstBytePosn);               // move the marker
		}
		catch (IOException e)
		{
			throw new IOException("cannot seek to start of pixel data: " + e.getMessage());
		}

		// do a row-wise loop around the array reading the pixels in chunks as we go
		int elt = 0;          // counter in data
		int[] pos = new int[10];  // current position being looked at in the overall full array: [x, y, ...]
		int rowCount; // number of pixels to read/write

		for (int d = 0; d < nDim; d++)
			pos[d] = lower[d];

		try
		{
			// Bytes between the end of one row and the start of the next, held in an int; nskip
			// 156 at 32 bits gives 624. BINARY has no case below and throws, so one-bit pixels go
			// through SubBinaryPixArray.
			final int rowSkip = this.nskip[nDim - 1] * this.dimsize[nDim - 1] * typ.getBitsPerPixel() / 8;
			final int arrayElementsPerPixel = typ.getArrayElementsPerPixel();
			// Counted in array elements, not bytes, since elt and the array offsets work in
			// elements; a width of 100 at 2 elements per pixel gives 200.
			rowCount = (upper[nDim - 1] - lower[nDim - 1] + 1) * arrayElementsPerPixel; // this many array elts in a row

			// Each sub-array row is contiguous on disk, so it moves in one call.
			while (elt < this.subArray.nArrayElts)
			{
				// read/write the row
				switch (typ)
				{
					// Single-byte types go straight through RandomAccessFile, where byte order
					// does not apply.
					case UBYTE:
					case BYTE:
					case RGB_INTERLACED:
					case COLOURPACKED:
						if (op == PixelOp.PUT)
							rawRAF.write((byte[]) this.subArray.pixels, elt, rowCount);
						else
							rawRAF.readFully((byte[]) this.subArray.pixels, elt, rowCount);
						break;
					case USHORT:
					case SHORT:
						if (op == PixelOp.PUT)
							Output.ShortArray((short[]) this.subArray.pixels, elt, rowCount, rawRAF, order);
						else
							Input.ShortArray(rawRAF, order, (short[]) this.subArray.pixels, elt, rowCount);
						break;
					case UINT:
					case INT:
						if (op == PixelOp.PUT)
							Output.IntArray((int[]) this.subArray.pixels, elt, rowCount, rawRAF, order);
						else
							Input.IntArray(rawRAF, order, (int[]) this.subArray.pixels, elt, rowCount);
						break;
					case LONG:
						if (op == PixelOp.PUT)
							Output.LongArray((long[]) this.subArray.pixels, elt, rowCount, rawRAF, order);
						else
							Input.LongArray(rawRAF, order, (long[]) this.subArray.pixels, elt, rowCount);
						break;
					case FLOAT:
					case COMPLEX:
						if (op == PixelOp.PUT)
							Output.FloatArray((float[]) this.subArray.pixels, elt, rowCount, rawRAF, order);
						else
							Input.FloatArray(rawRAF, order, (float[]) this.subArray.pixels, elt, rowCount);
						break;
					case DOUBLE:
					case DOUBLECOMPLEX:
						if (op == PixelOp.PUT)
							Output.DoubleArray((double[]) this.subArray.pixels, elt, rowCount, rawRAF, order);
						else
							Input.DoubleArray(rawRAF, order, (double[]) this.subArray.pixels, elt, rowCount);
						break;
					default:
						throw new InternalError("couldn't create SubPixArray of type " + typ + ": not implemented");
				} // switch
				// The loop ends before any skip after the last row, so no skip reaches beyond the
				// region. With nDim 1 a single row holds every element, so pos[nDim - 2] is never
				// reached.
				elt += rowCount;

				// stop when all the pixels have been transferred
				if (elt >= this.subArray.nArrayElts)
					break;


				// skip to next location to read
				if (rawRAF.skipBytes(rowSkip) != rowSkip)
					throw new IOException("error skipping " + rowSkip + " bytes in RandomAccessFile");

				// increment the row counter (2nd index)
				pos[nDim - 2]++;

				/* If row counter rolled over, reset it:
			   	   account for the pixels we're not reading in the overall array
			       by calculating the skip in the dimension that is counting */
				for (int d = nDim - 2; d > 0; d--)
				{
					if (pos[d] > upper[d])
					{
						pos[d] = lower[d];
						pos[d - 1]++;
						final int dimSkip = this.nskip[d] * this.dimsize[d] * typ.getBitsPerPixel() / 8;
						// skipBytes returns less than asked for at end of file, which is treated
						// as an error.
						if (rawRAF.skipBytes(dimSkip) != dimSkip)
							throw new IOException("error skipping " + dimSkip + " bytes in RandomAccessFile");
					} // if too far
				} // for d
			} // while elt < nArrayElts
		}
		catch (EOFException e)
		{
			// EOFException must be caught before its superclass IOException. Both are thrown again
			// as IOException with the cause attached.
			throw new IOException("unexpected EOF reading from RandomAccessFile", e);
		}
		catch (IOException e)
		{
			throw new IOException("I/O error reading pixel data from RandomAccessFile", e);
		}
	} // SubPixArray(Object, PixelDataType, RandomAccessFile, ByteOrder, int, int, int[], int[], int[], PixelOp)

	///////////////////////////////////////////////////////////////////
	// Protected methods
	///////////////////////////////////////////////////////////////////

	/**
	 * Sets up the full array offsets.
	 *
	 * @param nDim  the dimension of the full array.
	 * @param dims  the dimensions of the full array.
	 * @param lower the lower indices of the sub-array.
	 * @param upper the upper indices of the sub-array.
	 */
	protected SubPixArray(final int nDim,
	                      final int[] dims,
	                      final int[] lower,
	                      final int[] upper)
	{
		// sanity checks:
		for (int d = 0; d < nDim; d++)
		{
			// Only the range against dims is checked here. lower <= upper is checked in
			// subtractDims.
			if (lower[d] < 0 || upper[d] > (dims[d] - 1))
				throw new IndexOutOfBoundsException(
						"array index out of bounds in Pixel Sub Array: dimension " +
						d + " low index=" + lower[d] + ", high index=" + upper[d]);
		}

		// find reading positions (only accurate for the low dimension, we'll fix it up for the others in the next loop):
		this.dimsize[nDim - 1] = 1;
		// The last dimension varies fastest, so one step in it is one pixel.
		this.nread[nDim - 1] = upper[nDim - 1] - lower[nDim - 1] + 1;
		this.nskip[nDim - 1] = dims[nDim - 1] - this.nread[nDim - 1];
		for (int d = nDim - 2; d >= 0; d--)
		{
			// Row-major strides: dims [4,5,6] give dimsize [30,6,1].
			this.dimsize[d] = this.dimsize[d + 1] * dims[d + 1];
			this.nread[d] = (upper[d] - lower[d] + 1);
			// Full size minus sub size in each dimension. Indices 1..3 of a size of 5 give nread 3
			// and nskip 2.
			this.nskip[d] = dims[d] - this.nread[d];
		}

		if (ImageDebug.isOn())
		{
			System.err.println("ImageDebug: number of pixels for a step of 1 in each dimension are:");
			for (int d = 0; d < nDim; d++)
				System.err.println("ImageDebug: dimension " + d + ": " +
								   this.dimsize[d]);
			System.err.println("ImageDebug: number of pixels to read/write in each dimension are:");
			for (int d = 0; d < nDim; d++)
				System.err.println("ImageDebug: dimension " + d + ": " +
								   this.nread[d]);
			System.err.println("ImageDebug: number of pixels to skip in each dimension are:");
			for (int d = 0; d < nDim; d++)
				System.err.println("ImageDebug: dimension " + d + ": " +
								   this.nskip[d]);
		} // if ImageDebug

		// find offset of first pixel of sub-array in full array
		this.firstPixelOffset = 0;
		// Linear index of the sub-array's first pixel: lower [1,2,3] with dimsize [30,6,1] gives
		// 30 + 12 + 3 = 45.
		for (int d = 0; d < nDim; d++)
			this.firstPixelOffset += lower[d] * this.dimsize[d];
	} // SubPixArray(int, int[], int[], int[])

	/**
	 * Sets up the full array offsets and creates the sub-array PixArray
	 * of the given data type from the supplied pixels.
	 *
	 * @param nDim  the number of dimensions in the full pixel array
	 * @param dims  the dimensions of the full array.
	 * @param lower the lower indices of the sub-array.
	 * @param upper the upper indices of the sub-array.
	 * @param dst   some array (probably) of pixel-sized elements.
	 * @param dtype the type of element in the PixArray (necessary because
	 *              it can be the same as Java array element type)
	 */
	protected SubPixArray(final Object dst,
	                      final int nDim,
	                      final int[] dims,
	                      final PixelDataType dtype,
	                      final int[] lower,
	                      final int[] upper)
	{
		// Strides and the first offset are set before subArray is built, so they are ready before
		// any pixels move.
		this(nDim, dims, lower, upper);
		// The type must be passed because one Java array type serves several pixel types, such as
		// byte[] for UBYTE, BYTE, RGB_INTERLACED and COLOURPACKED.
		switch (dtype)
		{
			case BINARY:
				// dst must be a BitSet here, or the cast throws ClassCastException.
				this.subArray = new BinaryPixArray((BitSet) dst, nDim, SubPixArray.subtractDims(nDim, lower, upper));
				break;
			case UBYTE:
			case BYTE:
			case RGB_INTERLACED:
			case COLOURPACKED:
				this.subArray = new BytePixArray(dst, nDim, SubPixArray.subtractDims(nDim, lower, upper), dtype);
				break;
			case USHORT:
			case SHORT:
				this.subArray = new ShortPixArray(dst, nDim, SubPixArray.subtractDims(nDim, lower, upper), dtype);
				break;
			case UINT:
			case INT:
				this.subArray = new IntPixArray(dst, nDim, SubPixArray.subtractDims(nDim, lower, upper), dtype);
				break;
			case LONG:
				this.subArray = new LongPixArray(dst, nDim, SubPixArray.subtractDims(nDim, lower, upper));
				break;
			case FLOAT:
			case COMPLEX:
				this.subArray = new FloatPixArray(dst, nDim, SubPixArray.subtractDims(nDim, lower, upper), dtype);
				break;
			case DOUBLE:
			case DOUBLECOMPLEX:
				this.subArray = new DoublePixArray(dst, nDim, SubPixArray.subtractDims(nDim, lower, upper), dtype);
				break;
			case RGB_BY_PLANE:
				this.subArray = new RGBByPlanePixArray(dst, nDim, SubPixArray.subtractDims(nDim, lower, upper));
				break;
			default:
				throw new InternalError("couldn't create SubPixArray of type " + dtype + ": not implemented");
		} // switch
	} // SubPixArray

	///////////////////////////////////////////////////////////////////
	// Package methods
	///////////////////////////////////////////////////////////////////

	/**
	 * Returns the sub-array of pixels.
	 *
	 * @return the sub-array of pixels.
	 */
	Object getPixels()
	{
		return this.subArray.pixels;
	} // getPixels()

	// private methods

	/**
	 * Subtracts lower indices from upper, and adds one to the result
	 * for each upper/lower pair.
	 * Puts the result into the first nDim elements of the result array.
	 * The other elements are left as zero.
	 * For example, if nDim=4, upper = [3, 5, 6, 7], lower = [2, 2, 3, 4]
	 * it returns [2, 4, 4, 4] ([...0, 0, 0, 0, 0, 0]).
	 *
	 * @param nDim  number of dimensions.
	 * @param lower the lower indices.
	 * @param upper the upper indices.
	 * @return the result array.
	 */
	private static int[] subtractDims(final int nDim,
									  final int[] lower,
	                                  final int[] upper)
	{

		// Ten slots bound nDim at 9, matching the fixed length-10 arrays nskip, nread, dimsize and
		// pos.
		int[] sizes = new int[10];

		// check argument:
		if (nDim >= 10)
			throw new InternalError("bad nDim (" + nDim + ") for pixel sub-array");

		// Failures here are InternalError, not the IndexOutOfBoundsException of the range check.
		for (int d = 0; d < nDim; d++)
		{
			// check for sensible dimension:
			if ((upper[d] < lower[d]) || (lower[d] < 0))
				throw new InternalError("bad index for pixel sub-array");
			// get size:
			sizes[d] = upper[d] - lower[d] + 1;
		} // for d

		return sizes;
	} // subtractDims
} // SubPixArray class

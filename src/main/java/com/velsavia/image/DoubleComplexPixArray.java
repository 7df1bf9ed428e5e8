package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * This private class encapsulates the pixel array for DOUBLECOMPLEX images.
 */
final class DoubleComplexPixArray extends DoublePixArray
{

	/**
	 * Constructs a blank DoubleComplexPixArray object, ready to accept pixels.
	 * @param nDim  the number of spatial dimensions in pixels.
	 * @param dims  the dimensions of the image in pixels.
	 */
	DoubleComplexPixArray(final int nDim, final int[] dims)
	{
		this((double[])null, nDim, dims);
	}

	/**
	 * Constructs a DoubleComplexPixArray object from an array of pixels, in the system byte order.
	 * @param data  an array of pixels, in Real, Imag, Real, Imag ordering, in the system byte order.
	 * @param nDim  the number of spatial dimensions in pixels.
	 * @param dims  the dimensions of the image in pixels.
	 */
	DoubleComplexPixArray(final double[] data, final int nDim, final int[] dims)
	{
		super(data, nDim, dims, PixelDataType.DOUBLECOMPLEX);
	}

	/**
	 * Constructs a DoubleComplexPixArray object from an input stream, in file byte order.
	 * @param dis  the input stream to read complex data from.
	 * @param byteOrder  The byte ordering to use with the supplied input stream.
	 * @param nDim  the number of spatial dimensions in pixels.
	 * @param dims  the dimensions of the image in pixels.
	 * @exception IOException  if there is a problem reading the data.
	 */
	DoubleComplexPixArray(final DataInputStream dis,
						  final ByteOrder byteOrder,
						  final int nDim, final int[] dims)
	throws IOException
	{
		super(dis, byteOrder, nDim, dims, PixelDataType.DOUBLECOMPLEX);
	}

	/**
	 * Constructs a DoubleComplexPixArray object from a random access file, in file byte order.
	 * @param raf  the random access file to read data from.
	 * @param byteOrder The byte ordering to use with the supplied file (i.e. big or little endian).
	 * It will be ignored for non-multibyte images.
	 * @param offset  the start of the pixel data within the file.
	 * @param nDim  the number of spatial dimensions in pixels.
	 * @param dims  the dimensions of the image in pixels.
	 * @exception IOException  if there is a problem reading.
	 */
	DoubleComplexPixArray(final RandomAccessFile raf,
						  final ByteOrder byteOrder,
						  final int offset,
						  final int nDim, final int[] dims)
	throws IOException
	{
		super(raf, byteOrder, offset, nDim, dims, PixelDataType.DOUBLECOMPLEX);
	}

	/**
	 * Builds a histogram of pixel modulus with one bin per integer value, starting at the minimum
	 * returned by getMinMax(). For example, if minMax[0] is 3, a pixel of modulus 5.7 floors to 5
	 * and lands in bin 2.
	 */
	@Override
	public int[] getHisto(final int nBins)
	throws InvalidImageException
	{
		final int[] minMax = getMinMax();
		final int[] histo = new int[nBins];
		final int lastBin = histo.length - 1;

		final double[] pixels = (double[])this.pixels;
		double re, im;
		int bin;
		// The pixel data is interleaved, so pixel index has its real part at 2 * index and its
		// imaginary part at 2 * index + 1.
		for (int index = 0; index < npixels; index++)
		{
			// A pixel is skipped if either component is NaN, so it counts in no bin.
			if (!Double.isNaN(pixels[2 * index]) && !Double.isNaN(pixels[2 * index + 1]))
			{
				re = pixels[2 * index];
				im = pixels[2 * index + 1];
				// get the mod of the pixel
				bin = (int)Math.floor(Math.sqrt(re * re + im * im)) - minMax[0];
				// A modulus outside the range minMax[0] to minMax[0] + nBins - 1 has no bin, so
				// integer binning is rejected rather than clipped.
				if (bin < 0)
					throw new InvalidImageException("histogram with integer bins cannot be computed");
				if (bin > lastBin)
					throw new InvalidImageException("histogram with integer bins cannot be computed");
				histo[bin]++;
			}
		}
		return histo;
	}

	/**
	 * Gets part of the data in the pixel array, or puts part of the data from the pixel array back into it, depending on the operation.
	 * For internal use only.
	 * @param array  an array to put the data in (GET) or take it out of (PUT).
	 * @param coords   the starting coordinates (e.g. row, col or slice) to get or put the block from
	 * (remember this is ZERO indexed, not 1 indexed).
	 * @param dims    the number of pixels to get or put, in each dimension
	 * @param operation one of PixelOp.GET or PixelOp.PUT (for further filtering).
	 * @return the array supplied, with GET data in it for the GET operation.
	 */
	@Override
	public Object getPutPix(final Object array, final int[] coords, final int[] dims, final PixelOp operation)
	{
		// A null array passes this check; only a non-null array of another element type is
		// rejected.
		if (array != null && !(array instanceof double[]))
			throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + array.getClass() + ")");

		return new SubPixArray(array, this, coords, dims, operation).getPixels();
	}

	/**
	 * Gets or puts a single pixel from/to the image.
	 * @param pixel  a pixel value to put (ignored for GET operations).
	 * @param coords  the coordinates of the pixel (remember this is ZERO indexed, not 1 indexed).
	 * @param operation  the operation to perform on the pixel.
	 * @return a pixel value from the image, as an appropriate object, for a GET operation;
	 * otherwise the same value as supplied as input.
	 * The object is of class DoubleComplex for DOUBLECOMPLEX images.
	 * @exception IllegalArgumentException  if you try to put an illegal data type to this PixArray.
	 */
	@Override
	public Object getPutPix(final Object pixel, final int[] coords, final PixelOp operation)
	{
		// The pixel offset is scaled by the array elements per pixel, so the real and imaginary
		// parts sit in two consecutive slots.
		int index = PixArray.pixOffset(coords, nDim, dims) * this.dataType.getArrayElementsPerPixel();

		final Object returnVal;
		if (operation == PixelOp.PUT)
		{
			// Only DoubleComplex is accepted here; FloatComplex or any other Complex is rejected.
			if (!(pixel instanceof DoubleComplex))
				throw new IllegalArgumentException("cannot put " + pixel.getClass() + " pixel to a " + this.dataType + " image - use DoubleComplex");
			final DoubleComplex pix = (DoubleComplex)pixel;
			((double[])this.pixels)[index++] = pix.getReal();
			((double[])this.pixels)[index++] = pix.getImag();
			returnVal = pix;
		}
		else // operation == PixelOp.GET
		{
			// Real is read before imaginary, in the same order the PUT branch writes them.
			final double re = ((double[])this.pixels)[index++];
			final double im = ((double[])this.pixels)[index++];
			returnVal = new DoubleComplex(re, im);
		}
		return returnVal;
	}


	/**
	 * Gets or puts a single pixel to/from random access file.
	 * @param pixel  a pixel value to put (ignored for GET operations).
	 * @param coords  the coordinates of the pixel to get (remember this is ZERO indexed, not 1 indexed).
	 * @param raf  the random access file to read/write from/to.
	 * @param byteOrder  byte order of the file.
	 * @param start  the start of the image pixel data in the file, in bytes.
	 * @param nDim the number of spatial dimensions in pixels.
	 * @param dims the dimensions of the image in pixels.
	 * @param operation  the operation to perform on the pixel.
	 * @return a pixel value from the image, as an appropriate object, for a GET operation;
	 * otherwise the same value as supplied as input.
	 * The object is of class DoubleComplex for DOUBLECOMPLEX images.
	 * @exception IOException   if an I/O error occurred.
	 * @exception IllegalArgumentException  if you try to put an illegal data type to this PixArray.
	 */
	static Object getPutPix(final Object pixel, final int[] coords,
							final RandomAccessFile raf, final ByteOrder byteOrder,
							final int start,
							final int nDim, final int[] dims,
							final PixelOp operation)
	throws IOException
	{
		// The seek must come first, so the real and imaginary doubles are read or written back to
		// back from the pixel's position.
		PixArray.seekToPix(coords, raf, start, PixelDataType.DOUBLECOMPLEX, nDim, dims);

		try
		{
			final Object returnVal;
			if (operation == PixelOp.PUT)
			{
				if (!(pixel instanceof DoubleComplex))
					throw new IllegalArgumentException("cannot put " + pixel.getClass() + " pixel to a " + PixelDataType.DOUBLECOMPLEX + " image - use DoubleComplex");
				final DoubleComplex pix = (DoubleComplex)pixel;
				Output.Double(pix.getReal(), raf, byteOrder);
				Output.Double(pix.getImag(), raf, byteOrder);
				returnVal = pix;
			}
			else // operation == PixelOp.GET
			{
				final double re = Input.Double(raf, byteOrder);
				final double im = Input.Double(raf, byteOrder);
				returnVal = new DoubleComplex(re, im);
			}
			return returnVal;
		}
		catch (final IOException e)
		{
			// Any I/O failure is rethrown with this method's name and keeps the original cause. An
			// IllegalArgumentException from a bad pixel type is not caught here.
			throw new IOException("I/O Error in method getPutPix()", e);
		}
	}

	/**
	 * This method returns an array with resampled pixel data in it, of the same type (class) as the input array, and calculated using the input interpolation and subsampling methods.
	 * @param factor  the factor to resample by; 0.5 to reduce the size by a factor of 2, 2.0 to increase the size by the same amount.
	 * @param inArray  the input pixel data to resample; must not be null.
	 * @param outArray  an array to put the resampled output data into; may be null, in which case an array of the correct size will be created.
	 * @param interpolation  the interpolation method to use.
	 * @param subSampleType  the subsampling method to use (irrelevant when factor is greater than 1).
	 * @param exactRatio  if set to true, the factor is adjusted to the exact ratio of input to output sizes,
	 * and the flag is passed on to the real-valued resampling.
	 * @return the resampled pixel data.
	 */
	static Object resample(final double factor,
						   final Object inArray,
						   Object outArray,
						   final InterpolationType interpolation,
						   final SubSampleType subSampleType,
						   final boolean exactRatio)
	{
		// The interleaved data is split into real and imaginary columns. Each column is resampled
		// as a real image, and the results are interleaved again.
		final double[] inData = (double[])inArray;
		final int nIn = inData.length / 2;
		final double[] inCol = new double[nIn];

		// The output length is round(nIn / factor); for example, nIn = 10 and factor = 3 give nOut
		// = 3.
		int nOut = (int)Math.round(nIn / factor);
		double actualFactor;
		// With exactRatio, the factor becomes the exact size ratio; in the example above that is
		// 10 / 3, about 3.333, rather than 3.
		if (exactRatio)
			actualFactor = (double)nIn / (double)nOut;
		else
			actualFactor = factor;

		// The caller's array is reused only if it is a double[] of exactly 2 * nOut; otherwise a
		// new one is allocated.
		if (outArray == null || !(outArray instanceof double[]) || ((double[])outArray).length != nOut * 2)
			outArray = new double[nOut * 2];
		final double[] outData = (double[])outArray;
		double[] outCol = new double[nOut];

		// resample the real and imaginary components separately
		for (int comp = 0; comp < 2; comp++)
		{
			// inCol is shared by both passes and fully overwritten each time.
			for (int k = 0; k < nIn; k++)
				inCol[k] = inData[k * 2 + comp];

			// The returned array is kept, since it may differ from the one passed in, and it is
			// reused on the second pass.
			outCol = (double[])DoublePixArray.resample(actualFactor, inCol, outCol, interpolation, subSampleType, exactRatio);

			for (int k = 0; k < nOut; k++)
				outData[k * 2 + comp] = outCol[k];
		}

		return (Object)outData;
	}

}

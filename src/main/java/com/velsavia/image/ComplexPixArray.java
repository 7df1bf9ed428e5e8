package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * The pixel data array for complex Images with pixel data. 
 * <p>
 * The pixel data is held in the superclass as an array of float,
 * with the real and imaginary parts of each pixel alternating.
 */
final class ComplexPixArray extends FloatPixArray
{
	/** Create a new complex FloatPixArray for pixel data. 
	 * @param Xdim the number of dimensions of the data array.
	 * @param XYZTdims the sizes of the data array.
	 */
	ComplexPixArray(final int Xdim, int[] XYZTdims)
	{
		// The cast picks the float[] overload for a null argument.
		this((float[])null, Xdim, XYZTdims);
	} // ComplexPixArray(..)	
	
	/**
	 * Create a new complex FloatPixArray for pixel data using the supplied
	 * pixel array.
	 *
	 * @param pixels the initial pixel array to use.
	 * @param Xdim the number of dimensions of the data array.
	 * @param XYZTdims the sizes of the data array.
	 *
	 */
	ComplexPixArray(final float[] pixels, final int Xdim, int[] XYZTdims)
	{
		// COMPLEX is passed so the superclass holds the real and imaginary parts of each pixel
		// alternating, as the class description sets out.
		super(pixels, Xdim, XYZTdims, PixelDataType.COMPLEX);
	} // ComplexPixArray(.., .., ..)	
	
	/**
	 * Create a new complex FloatPixArray for pixel data, reading the pixel data from the 
	 * supplied source.
	 *
	 * @param inputStream the stream from which to read the pixel data.
	 * @param byteOrder The byte order of the data, of class ByteOrder.
	 * @param Xdim the number of dimensions of the data array.
	 * @param VTdims the sizes of the data array.
	 *
	 * @exception IOException if an I/O error occurs on the data input stream
	 */
	ComplexPixArray(final DataInputStream inputStream, final ByteOrder byteOrder,
					final int Xdim, final int[] VTdims)
		throws IOException
	{
		super(inputStream, byteOrder, Xdim, VTdims, PixelDataType.COMPLEX);
	} // ComplexPixArray(.., .., .., ..)
	
	/**
	 * Create a new complex FloatPixArray for pixel data, reading the pixel data from the 
	 * supplied RandomAccessFile source.
	 *
	 * @param raf the RandomAccessFile from which to read the pixel data.
	 * @param byteOrder The byte order of the data, of class ByteOrder.
	 * @param headerOffset the number of bytes before the start of the pixel data.
	 * @param Xdim the number of dimensions of the data array.
	 * @param VTdims the sizes of the data array.
	 */
	ComplexPixArray(final RandomAccessFile raf, final ByteOrder byteOrder, final int headerOffset,
					final int Xdim, final int[] VTdims)
		throws IOException
	{
		super(raf, byteOrder, headerOffset, Xdim, VTdims, PixelDataType.COMPLEX);
	} // ComplexPixArray(.., .., .., .., ..)	
	
	/**
	 * Obtain the histogram of the pixel data.
	 * The histogram for complex data is the histogram of the magnitudes.
	 * 
	 * @param resolution The number of bins in the histogram.
	 *
	 * @return An array of integers with the histogram.
	 *
	 * @exception InvalidImageException The histogram cannot be computed.
	 */
	@Override
	public int[] getHisto(final int resolution) throws InvalidImageException
	{
		// Element [0] of the returned array is used as the value of bin 0.
		final int[] maxarr = this.getMinMax();
		final int[] histo = new int[resolution];

		// now compute the histogram
		float modulus;   // sqrt((real*real)+(imaginary*imaginary));
		int tmp;
		final int lastBin = histo.length - 1;

		final float[] pixelsArray = (float[])this.pixels;
		// Pixel i keeps its real part at [2i] and its imaginary part at [2i + 1].
		for(int i = 0; i < this.npixels; i++)
		{
			// A pixel is skipped if either of its parts is NaN.
			if(Float.isNaN(pixelsArray[i * 2]) || Float.isNaN(pixelsArray[i * 2 + 1]))
				continue; // ignore NaNs in histo routine

			modulus = (float)Math.sqrt(pixelsArray[i * 2] * pixelsArray[i * 2] +
				pixelsArray[i * 2 + 1] * pixelsArray[i * 2 + 1]);
			// The bin is floor(modulus) - maxarr[0]. For example, a modulus of 5.7 with maxarr[0]
			// = 2 falls in bin 3.
			tmp = (int)(Math.floor(modulus)) - maxarr[0]; // need to calibrate from zero
			// A single out-of-range pixel aborts the whole histogram; it is not clamped into the
			// first or last bin.
			if (tmp < 0) // Error - histogram cannot be computed.
				throw new InvalidImageException("histogram with integer bins cannot be computed");
			if (tmp > lastBin) // Error - histogram cannot be computed.
				throw new InvalidImageException("histogram with integer bins cannot be computed");
			histo[tmp]++;
		}
		return histo;
	} // getHisto(...)	

	/**
	 * Get or put a region of pixels in a pixel array.
	 * @param sub if null and op is PixelOp.GET, don't put the result.
	 *            if null and op is PixelOp.PUT, PixelOp is treated as a No-op.
	 *            if not null and op is PixelOp.GET, put the result into the given array.
	 *            if not null and op is PixelOp.PUT, get the pixels for the region from this.
	 * @param pixIndices the top-left-hand indices of the region to get/put.
	 * @param sizes the x, y, z and t sizes of the region to get/put.
	 * @param op         if PixelOp.GET, return the values as an array of float.
	 *                   if PixelOp.PUT, put the values into this.pixels of cached data.
	 * @return the given or newly created array of float pixel values representing the region.
	 * @throws ArrayIndexOutOfBoundsException if sub is not long enough, or if the region exceeds this image.
	 * @throws IllegalArgumentException if sub is not of the correct type.
	 */
	@Override
	public Object getPutPix(final Object sub, final int[] pixIndices, final int[] sizes,
	                        final PixelOp op)
	{
		// A null sub passes this check, while any non-float[] array is rejected before the
		// SubPixArray is built.
		if(sub != null && !(sub instanceof float[]))
			throw new IllegalArgumentException("array is of wrong type for " + this.dataType + " image (" + sub.getClass() + ")");

		// the SubPixArray handles the alternating real and imaginary values
		final SubPixArray subPixArray =
			new SubPixArray(sub, this, pixIndices, sizes, op);
		return subPixArray.getPixels();
	} // getPutPix(..., .., .., ..)

	/**
	 * Get or put a single pixel in the cached pixel array.
	 *
	 * @param pix if op is PixelOp.GET, this is ignored.
	 *            if op is PixelOp.PUT, this must be a FloatComplex object.
	 * @param pixIndices the indices of the pixel to get or put in this.pixels.
	 *
	 * @param op if PixelOp.GET, return the value as a FloatComplex object.
	 *                   if PixelOp.PUT, put pix into this.pixels.
	 * @return the pixel value.
	 */
	@Override
	public Object getPutPix(final Object pix, final int[] pixIndices, final PixelOp op)
	{
		// find the cached pixel for these co-ordinates:
		final int pixelIndexToGetPut = pixOffset(pixIndices, super.nDim, super.dims) *
			this.dataType.getArrayElementsPerPixel();

		final FloatComplex pixel;
		// The element index is the pixel offset times the elements per pixel; the real part is at
		// the index and the imaginary part at index + 1. PUT narrows both double parts to float,
		// and GET returns a new FloatComplex.
		if (op == PixelOp.PUT)
		{
			if (!(pix instanceof FloatComplex))
				throw new IllegalArgumentException("cannot put " + pix.getClass() + " pixel to a " + this.dataType + " image - use FloatComplex");
			pixel = (FloatComplex)pix;
			((float[]) this.pixels)[pixelIndexToGetPut] = (float)pixel.getReal();
			((float[]) this.pixels)[pixelIndexToGetPut+1] = (float)pixel.getImag();
		} // if PixelOp.PUT
		else
			pixel = new FloatComplex(((float[]) this.pixels)[pixelIndexToGetPut], ((float[]) this.pixels)[pixelIndexToGetPut+1]);

		return pixel;
	} // getPutPix(_, int[], PixelOp) for a single pixel

	/**
	 * Get or put a single pixel in the source file.
	 *
	 * @param pix if op is PixelOp.GET, this is ignored.
	 *            if op is PixelOp.PUT, this must be a FloatComplex object.
	 * @param pixIndices the indices of the pixel to get or put.
	 *
	 * @param raf     the random-access source file.
	 * @param order   the ByteOrder of the data on the disk.
	 * @param offset  the offset of the data on the disk from the start of the file.
	 * @param nDim   the number of dimensions of the data.
	 * @param dims   the sizes of the data in each dimension.
	 * @param op if PixelOp.GET, return the value as a FloatComplex object.
	 *                   if PixelOp.PUT, put the pixel in the file
	 * @return the pixel value.
	 *
	 * @exception IOException An error occurred attempting to get the
	 *	  specified pixels.
	 */
	static Object getPutPix(final Object pix,
				final int[] pixIndices,
				final RandomAccessFile raf,
				final ByteOrder order,
				final int offset,
				final int nDim,
				final int[] dims,
				final PixelOp op)
		throws IOException
	{
		// After the seek, the real part is read or written first and then the imaginary part. That
		// order must match the in-memory layout.
		FloatPixArray.seekToPix(pixIndices, raf, offset, PixelDataType.COMPLEX, nDim, dims);

		try
		{
			final FloatComplex pixel;
			if (op == PixelOp.PUT)
			{
				if (!(pix instanceof FloatComplex))
					throw new IllegalArgumentException("cannot put " + pix.getClass() + " pixel to a " + PixelDataType.COMPLEX + " image - use FloatComplex");
				pixel = (FloatComplex)pix;
				Output.Float((float)pixel.getReal(), raf, order);
				Output.Float((float)pixel.getImag(), raf, order);
			} // if PixelOp.PUT
			else
				pixel = new FloatComplex(Input.Float(raf, order),
					                     Input.Float(raf, order));
			return pixel;
		} // try
		catch (final IOException ioe)
		{
			// The original exception is kept as the cause.
			throw new IOException("I/O Error in method getPutPix()", ioe);
		} // catch
	} // getPutPix for a single pixel

	/**
	 * Resample a float pixel subarray with a new size, by a real number being the ratio of the original to the new size.
	 * @param factor      the resampling factor. Real numbers are allowed.
	 * @param srcPixArray the original float pixel array to resample.
	 *                    The length of this must be an even number.
	 *                    The number of complex pairs is taken to be srcPixArray.length / 2.
	 *                    The pixel intensities should alternate as
	 *                    real;imaginary.
	 * @param dstPixArray a reusable array for the output. If it is of the wrong size, it is ignored, and a new array is created.
	 * @param interpolation the interpolation method to use for the resampling.
	 * @param subSampleType the type of sub-sampling to use.
	 * @param exact  if true then ensure that the first and last pixels
	 *               on all resampled axes co-incide for different sizes.
	 * @return the newly created array pixel values scaled  to the new size.
	 */
	static Object resample(double factor, final Object srcPixArray, final Object dstPixArray,
						   final InterpolationType interpolation,
						   final SubSampleType subSampleType,
						   final boolean exact)
	{
		// The two channels are the interleaved real and imaginary parts.
		final float[] srcArray = (float[])srcPixArray;
		final int srcNChannels = 2;
		// resample real and imaginary parts separately
		final int lineLength = srcArray.length / srcNChannels;
		// This buffer is refilled for each channel rather than reallocated.
		float[] line = new float[lineLength];
		// For example, 10 complex pairs with factor 3.0 give round(3.33) = 3 output pairs.
		final int newLineLength = (int)Math.round((double)lineLength / factor);

		// In exact mode the factor is recomputed from the rounded length, so 10 pairs into 3 gives
		// 3.333...
		if (exact)
			factor = (double)lineLength / (double)newLineLength;

		final float[] destArray;
		// A supplied array is reused only if its length exactly equals twice the new line length.
		if (dstPixArray != null &&
			dstPixArray instanceof float[] &&
			((float[])dstPixArray).length == newLineLength * srcNChannels)
			destArray = (float[])dstPixArray;
		else
			destArray = new float[newLineLength * srcNChannels];

		float[] newLine = new float[newLineLength];
		// Each channel is copied out, resampled as a plain float line and scattered back into its
		// interleaved slots.
		for (int chan = 0; chan < srcNChannels; chan++)
		{
			for (int i = 0; i < lineLength; i++)
				line[i] = srcArray[i * srcNChannels + chan];

			final Object tResample = FloatPixArray.resample(factor,
			                                      line,
			                                      newLine,
			                                      interpolation,
			                                      subSampleType,
			                                      exact); // resample the line to the new size
			// The returned array may differ from the one passed in, so it is kept for the next
			// channel and for the copy below.
			newLine = (float[])tResample; // reuse the same arrays with line & newLine
			for (int i = 0; i < newLineLength; i++)
				destArray[i * srcNChannels + chan] = newLine[i];
		} // for each channel

		return destArray;
		
	} // resample(.., .., .., .., .., ..)
}

package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * A short array of unsigned pixels.
 */
final class UShortPixArray extends ShortPixArray
{
	/**
	 * Constructs a short array of unsigned pixels.
	 *
	 * @param nDim    the number of dimensions.
	 * @param dims    a one, three, or four-dimensional array containing
	 *                the number of pixels in each x, y, z, t dimension.
	 */
	UShortPixArray(final int nDim,
				   final int[] dims)
	{
		// Pixels are held in the parent's short[] as raw 16-bit patterns. Every read masks with
		// 0xFFFF, so a stored -1 comes back as 65535 and the usable range is 0 to 65535.
		super((short[]) null, nDim, dims, PixelDataType.USHORT);
	}

	/**
	 * Constructs a short array of unsigned pixels.
	 *
	 * @param input   the short array containing the pixel data.
	 * @param nDim    the number of dimensions.
	 * @param dims    a one, three, or four-dimensional array containing
	 *                the number of pixels in each x, y, z, t dimension.
	 */
	UShortPixArray(final short[] input,
				   final int nDim,
				   final int[] dims)
	{
		super(input, nDim, dims, PixelDataType.USHORT);
	}

	/**
	 * Constructs a short array of unsigned pixels.
	 *
	 * @param stream  the input stream containing the pixel data.
	 * @param byteOrder the byte order in which the binary data was written.
	 * @param nDim    the number of dimensions.
	 * @param dims    a one, three, or four-dimensional array containing
	 *                the number of pixels in each x, y, z, t dimension.
	 * @throws IOException if there is a problem reading from the stream.
	 */
	UShortPixArray(final DataInputStream stream,
				   final ByteOrder byteOrder,
				   final int nDim,
				   final int[] dims)
		throws IOException
	{
		super(stream, byteOrder, nDim, dims, PixelDataType.USHORT);
	} // UShortPixArray(DataInputStream, ByteOrder, int, int[])

	/**
	 * Constructs a short array of unsigned pixels.
	 *
	 * @param raf       the RamdomAccessFile containing the pixel data.
	 * @param byteOrder the byte order in which the binary data is written.
	 * @param offset    the offset in bytes of the pixel data within the RandomAccessFile.
	 * @param nDim      the number of dimensions.
	 * @param dims      a one, three, or four-dimensional array containing
	 *                  the number of pixels in each x, y, z, t dimension.
	 * @throws IOException if there is a problem reading from the file.
	 */
	UShortPixArray(final RandomAccessFile raf,
				   final ByteOrder byteOrder,
				   final int offset,
				   final int nDim,
				   final int[] dims)
		throws IOException
	{
		super(raf, byteOrder, offset, nDim, dims, PixelDataType.USHORT);
	} // UShortPixArray(RandomAccessFile, ByteOrder, int, int, int[])

	/**
	 * Gets the histogram of this image.
	 * <p>
	 * The histogram ranges from the minimum to the maximum pixel value.
	 *
	 * @param numBins the number of bins in the histogram.
	 * @return an integer array containing <code>numBins</code> elements, starting
	 * from the minimum intensity.
	 * @throws InvalidImageException if the image cannot be analyzed in the usual way.
	 * @see #getMinMax()
	 */
	@Override
	public int[] getHisto(final int numBins)
		throws InvalidImageException
	{
		// Each bin is one intensity step wide, starting at the minimum. The bins are not scaled to
		// span min to max. With min 100 and 50 bins, 120 goes to bin 20 and 500 is clamped into
		// bin 49.
		final int[] minMax = this.getMinMax();  // get min and max intensities

		int[] histo = new int[numBins];            // allocate the histogram
		int maxBin = histo.length - 1;
		int binNo;
		short val;
		short[] shortPixels = (short[]) pixels;
		for (int i = 0; i < npixels; ++i)  // for each pixel
		{
			val = shortPixels[i];             // get the pixel value
			// The mask turns the signed short back into its unsigned value before the minimum is
			// subtracted.
			binNo = (val & 0xFFFF) - minMax[0];                // get the bin to store it in
			if (binNo > maxBin)                       // safety clamp
			{
				binNo = maxBin;
			}
			++histo[binNo];                        // add to the histogram
		} // for

		return histo;
	} // getHisto()

	/**
	 * Gets or puts a pixel in the array.
	 *
	 * @param pix    the pixel to add (an Integer) if <tt>op</tt> is <code>PUT</code>,
	 *               or <code>null</code> if op is <code>GET</code>.
	 * @param coords the coordinates of the pixel.
	 * @param op     the operation to carry out.
	 * @return the pixel that was put if <tt>op</tt> is <code>PUT</code>,
	 * or if op is <code>GET</code>, then the pixel value as an Integer.
	 */
	@Override
	public Object getPutPix(Object pix, int[] coords, PixelOp op)
	{
		Integer intPix;
		if (op == PixelOp.PUT)
		{
			if (!(pix instanceof Integer))
				throw new IllegalArgumentException("cannot put " + pix.getClass() +
					" pixel to a " + this.dataType +
					" image - use Integer");
			intPix = (Integer) pix;
			// Only the low 16 bits of the Integer are stored. 40000 is held as -25536 and read
			// back as 40000, while 70000 wraps to 4464.
			super.getPutPix((Short) (short) (intPix & 0xFFFF), coords, op);
		}
		else
		{
			// The parent returns a signed Short. Masking gives the caller the unsigned value as an
			// Integer.
			intPix = ((Short) super.getPutPix(pix, coords, op)) & 0xFFFF;
		}

		return intPix;
	} // getPutPix

	/**
	 * Gets or puts a pixel from/to a RandomAccessFile.
	 *
	 * @param pix       the pixel to add (an Integer) if <tt>op</tt> is <code>PUT</code>, or <code>null</code> if op is <code>GET</code>..
	 * @param coords    the coordinates of the pixel.
	 * @param raf       the RandomAccessFile array to get/put the pixel from/to.
	 * @param byteOrder the byte order in which the binary data is written.
	 * @param offset    the offset in bytes of the first pixel within the RandomAccessFile.
	 * @param nDim      the number of dimensions.
	 * @param dims      the number of pixels in each dimension.
	 * @param op        the operation to carry out.
	 * @return the new pixel value (an Integer) if <tt>op</tt> is <code>PUT</code>, or if op is <code>GET</code>, then the pixel value.
	 * @throws IOException if there was a problem reading or writing from the RandomAccessFile.
	 */
	static Object getPutPix(Object pix,
							int[] coords,
							RandomAccessFile raf,
							ByteOrder byteOrder,
							int offset,
							int nDim,
							int[] dims,
							PixelOp op)
		throws IOException
	{
		Integer intPix;
		// The seek sits outside the try, so a seek failure propagates without the added message.
		// The following read or write acts at the position it sets.
		PixArray.seekToPix(coords, raf, offset, PixelDataType.USHORT, nDim, dims);
		try
		{
			if (op == PixelOp.PUT)
			{
				if (!(pix instanceof Integer))
					throw new IllegalArgumentException("cannot put " + pix.getClass() +
						" pixel to a " + PixelDataType.USHORT +
						" image - use Integer");
				intPix = (Integer) pix;
				Output.Short((short) (intPix & 0xFFFF), raf, byteOrder);
			}
			else
			{
				intPix = Input.Short(raf, byteOrder) & 0xFFFF;
			}

			return intPix;
		}
		catch (IOException e)
		{
			// The rethrow adds context and keeps the original exception as its cause.
			throw new IOException("error reading pixel: " + e.getMessage(), e);
		}
	} // getPutPix(Object, int[], RandomAccessFile, ByteOrder, int, int, int[], PixelOp)

	/**
	 * Re-sample the pixels in 1-d.
	 * If there is any re-sampling to be done, then a destination array is returned which is different to the source array.
	 *
	 * @param factor                the re-sampling factor.
	 * @param src                   the source array containing the pixels to be re-sampled.
	 * @param dst                   the destination array to put the re-sampled pixels in,
	 *                              or <code>null</code> to create a new array.
	 * @param interpolationType     the type of interpolation to use when upsampling.
	 * @param subSampleType         the type of sub-sampling to carry out (if necessary)
	 * @param forceUniformSampling  if <code>true</code>, adjust the sampling factor so that the output pixels are
	 *                              uniformly spaced over the input.
	 * @return the destination array containing the re-sampled pixels.
	 * @throws InternalError if an invalid interpolation or subsampling type is used.
	 */
	static Object resample(final double factor,
						   final Object src,
						   final Object dst,
						   final InterpolationType interpolationType,
						   final SubSampleType subSampleType,
						   final boolean forceUniformSampling)
	{
		final short[] srcPix = (short[]) src;             // get source pixels
		final int length = srcPix.length;                // get number of source pixels
		// The factor is input pixels per output pixel. With length 10, a factor of 0.4 gives 25
		// outputs and a factor of 3 gives round(3.33) = 3.
		final int newLength = (int) Math.round(length / factor); // get number of dest pixels
		final double newFactor;
		// Uniform sampling stretches the factor to length/newLength, here 10/3 = 3.333. The 3
		// outputs then cover all 10 inputs instead of the first 9.
		if (forceUniformSampling) // if we need to do uniform sampling
			newFactor = (double) length / newLength;

		else // just the exact factor
			newFactor = factor;

		// A passed array is reused only if it is a short[] of exactly newLength; otherwise a new
		// one is made. Callers must use the returned array.
		short[] newPix;                                   // the new pixels
		// re-use passed array if there is one
		if (dst != null && (dst instanceof short[]) && ((short[]) dst).length == newLength)
			newPix = (short[]) dst;
		else
			newPix = new short[newLength];

		// This puts the first output pixel at the centre of the input pixels it covers. A factor
		// of 3 gives 1.0, the middle of inputs 0 to 2, and a factor of 0.4 gives -0.3.
		float inPos = (float) (newFactor - 1D) * 0.5f, inPos2 = 0F, weight = 0F; // the position and weight to use in the input array
		int inPix = 0;
		// The number of output pixels per input pixel. The averaging branch uses it as each
		// input's share of one output.
		float inc = (float) (1D / newFactor);             // the increment in input pixel number
		int outPix;
		int val;

		// are we up-sampling the array with the new one?
		if (newLength > length)
		{
			if (interpolationType.equals(InterpolationType.NEAREST_NEIGHBOUR))
			{
				for (outPix = 0; outPix < newLength; ++outPix)
				{
					// Math.round(float) returns an int, and the starting -0.3 rounds to input 0.
					inPix = Math.min(Math.round(inPos), length - 1); // get the input pixel number
					newPix[outPix] = srcPix[inPix];     // assign the pixel
					inPos += newFactor;                    // increment the input position
				} // for
			}
			else if (interpolationType.equals(InterpolationType.LINEAR))
			{
				int inPix0, inPix1;
				for (outPix = 0; outPix < newLength; ++outPix)
				{
					inPix0 = (int) Math.floor(inPos);    // get the input pixel number
					inPix1 = inPix0 + 1;
					// Both neighbours are clamped into the array. At the ends they become the same
					// pixel, so the edge value is copied, not extrapolated.
					if (inPix0 < 0)
						inPix0 = 0;
					if (inPix0 >= length) // safety check
						inPix0 = length - 1;
					if (inPix1 >= length)
						inPix1 = length - 1;
					inPos2 = inPos - inPix0;                // get the distance from inPix0
					val = srcPix[inPix0] & 0xFFFF;
					val = Math.round(val + inPos2 *
						((srcPix[inPix1] & 0xFFFF) - val)); // interpolate the new pixel
					// This folds 32768 to 65535 into the signed range, giving the same bit pattern
					// as a plain cast. 40000 is stored as -25536.
					newPix[outPix] = (short) ((val > 32767) ? val - 65536 : val);
					inPos += newFactor;                    // increment the input position
				} // for
			}
			else if (interpolationType.equals(InterpolationType.SINC))
			{
				// The positions build up in float and always ascend, which sincInterpolate relies
				// on to skip past input it has used.
				final float[] inPositions = new float[newLength];
				inPositions[0] = inPos;
				for (outPix = 1; outPix < newLength; ++outPix)
				{
					inPositions[outPix] = (float) (inPositions[outPix - 1] + newFactor); // increment the input position
				}

				sincInterpolate(srcPix, newPix, inPositions);
			}
			else
			{
				throw new InternalError("interpolation type " + interpolationType.toString() +
					" not implemented in resample()");
			}
		} // if up-sampling

		// or are we down-sampling the array?
		else if (newLength < length)
		{
			// Down-sampling has no default method, so a sub-sample type must be given.
			if (subSampleType == null)
			{
				throw new IllegalArgumentException("no SubSampleType was specified");
			}
			else if (subSampleType == SubSampleType.NN) // if nearest neighbour sampling
			{
				for (outPix = 0; outPix < newLength; ++outPix)
				{
					inPix = Math.round(inPos);            // get the input pixel number
					if (inPix < length)            // if we're still within it
					{
						newPix[outPix] = srcPix[inPix]; // assign the pixel
					}
					else              // we've run out of input (rounding error)
					{
						// A rounded position past the end gives a zero pixel, not an index error.
						newPix[outPix] = 0;              // store an dark pixel
					}
					inPos += newFactor;                    // increment the input position
				} // for
			}
			else if (subSampleType == SubSampleType.BY_AVERAGING) // if averaging
			{
				float sum = 0F;
				inPix = 0;
				outPix = 0;
				weight = 0F;
				inc = (float) (1D / newFactor);                    // increment in input pixel number
				// Box averaging: each input adds inc of its value until the weights reach 1. With
				// a factor of 2.5 (inc 0.4), output 0 is 0.4*p0 + 0.4*p1 + 0.2*p2, and the
				// remaining 0.2*p2 starts output 1.
				while (inPix < length)                 // loop for each input pixel
				{
					// does this input pixel complete an output pixel?
					if ((weight = weight + inc) >= 1D)
					{
						weight = weight - 1F;           // reduced weighting
						sum = sum + (inc - weight) * (srcPix[inPix] & 0xFFFF);         // add the weighted pixel to the total
						val = Math.round(sum);
						newPix[outPix] = (short) ((val > 32767) ? val - 65536 : val); // store the new pixel
						++outPix;
						// Once the last output is stored, the leftover is not carried forward.
						if (outPix < newLength)         // if we've not stored all the pixels
							sum = weight * (srcPix[inPix] & 0xFFFF); // start the next total with the rest of this pixel
					} // if
					else               // just add to the total
					{
						sum = sum + (srcPix[inPix] & 0xFFFF) * inc;
					} // else
					inPix = inPix + 1;            // move to the next input pixel
				} // while
				// Float rounding can leave the last output's weight just under 1 when input runs
				// out. The partial sum is stored so that pixel is not left at zero.
				if (outPix < newLength)
				{
					val = Math.round(sum);
					newPix[outPix] = (short) ((val > 32767) ? val - 65536 : val); // store the new pixel
				}
			}
			else if (subSampleType == SubSampleType.LPF)
			{
				// The source is smoothed first to the output spacing, so sampling it more sparsely
				// does not alias.
				final short[] pix = lowPassFilter(srcPix, newFactor);
				final float[] inPositions = new float[newLength]; // input positions for points
				// calculate input positions to sinc interpolate
				inPositions[0] = inPos;
				for (outPix = 1; outPix < newLength; ++outPix) // compute source indices
					inPositions[outPix] = (float) (inPositions[outPix - 1] + newFactor);

				sincInterpolate(pix, newPix, inPositions);   // do the sinc interpolation, output to newPix
			}
			else
				throw new InternalError("subsampling by " + subSampleType.toString() +
					" not implemented in UShortPixArray.resample()");
		} // else if subsampling

		else
		{
			// Equal lengths need no resampling, so this is a plain copy.
			for (int i = 0; i < newLength; ++i)
				newPix[i] = srcPix[i];
		}

		return newPix;
	} // resample()

	/**
	 * Smooths the pixels with a windowed sinc stretched by newFactor, keeping the same length. A
	 * factor of 0 or less returns an unchanged copy.
	 */
	private static short[] lowPassFilter(final short[] pixels, final double newFactor)
	{
		final int length = pixels.length;
		final short[] pix = new short[length];
		if (newFactor <= 0.0)
		{
			System.arraycopy(pixels, 0, pix, 0, length);
		}
		else
		{
			float weight;
			float pixelVal;
			boolean done;
			int val;
			int pixNo;
			float dist;
			float pix32;
			// Outputs move right one pixel at a time, so source pixels more than 3 kernel units to
			// the left never count again. startPix skips them on later outputs.
			int startPix = 0;
			for (int outPix = 0; outPix < length; ++outPix)
			{
				pix32 = 0F;
				done = false;
				for (pixNo = startPix; pixNo < length && !done; ++pixNo)
				{
					// Dividing by newFactor widens the kernel to plus or minus 3*newFactor pixels.
					// A factor of 2 takes source pixels within 6 of the output.
					dist = (float) ((pixNo - outPix) / newFactor);
					if (dist < -3F) // we're off the left side (of the sinc)
					{
						// make sure we don't start here again
						++startPix;
					}
					else if (dist > 3F) // we're off the right side
					{
						done = true;
					}
					else if (dist == 0F) // central peak
					{
						// At zero distance the weight is taken as 1 directly, which avoids a sinc
						// evaluated at 0/0.
						pix32 = pix32 + (pixels[pixNo] & 0xFFFF);
					}
					else // never exactly on a sinc zero
					{
						// calculate the window weighting to use on this source pixel
						weight = 0.42323F + 0.49755F *
								 VolumeInterpolator.qCos(0.33333334F * dist) +
								 0.07922F *
								 VolumeInterpolator.qCos(0.6666667F * dist);
						// Each source pixel adds its value times a cosine taper times the sinc, so
						// contributions fade to nothing at plus or minus 3.
						pixelVal = (pixels[pixNo] & 0xFFFF) * weight * // add the weighted pixel to output
								   VolumeInterpolator.qSinc(dist);
						// add to the output pixel
						pix32 = pix32 + pixelVal;
					} // else
				} // for pixels in the x direction
				// make sure we have a sensible value
				pix32 = (float) (pix32 / newFactor);
				// A sinc stretched by newFactor sums to about newFactor, so dividing by it keeps
				// the overall gain near 1. Ringing can overshoot, so results clamp to 0 or to -1,
				// which is the 0xFFFF pattern for 65535.
				if (pix32 > 65535F)
					pix[outPix] = -1;
				else if (pix32 < 0F)
					pix[outPix] = 0;
				else
				{
					val = Math.round(pix32); // convert to an integer pixel
					pix[outPix] = (short) ((val > 32767) ? val - 65536 : val);
				} // else
			} // for output pixels along x
		} // else

		return pix;
	} // lowPassFilter

	/**
	 * inPos holds one ascending source position per output pixel, in unscaled source pixel units.
	 * The kernel spans plus or minus 3 pixels and is not widened, so this does no extra smoothing.
	 * Results clamp to 0 to 65535.
	 */
	static void sincInterpolate(final short[] srcPix,
								final short[] dstPix,
								final float[] inPos)
	{
		int outPix, inc = 1;

		int val;
		int inPix, startPix = 0;
		boolean done;
		float dist, pix32, weight, pix;

		final int srcLength = srcPix.length, dstLength = dstPix.length;
		for (outPix = 0; outPix < dstLength; ++outPix)
		{
			pix32 = 0F;

			// calculate the output pixel value as the weighted sinc sum of the input pixels
			done = false;
			for (inPix = startPix; inPix < srcLength && !done;
				 inPix += inc)
			{
				// A negative distance means the input pixel lies left of the output position.
				// Pixels more than 3 away in either direction are skipped.
				dist = inPix - inPos[outPix]; // distance from current input pixel to output pixel
				if (dist < -3F) // we're off the left side (of the sinc)
				{
					// make sure we don't start here again
					++startPix;
				}
				else if (dist > 3F) // we're off the right side
				{
					done = true;
				}
				else if (dist == 0F) // central peak
				{
					pix32 = pix32 + (srcPix[inPix] & 0xFFFF);
				}
				else // never exactly on a sinc zero
				{
					weight = 0.42323F + 0.49755F *
							 VolumeInterpolator.qCos(0.33333334F * dist) +
							 0.07922F *
							 VolumeInterpolator.qCos(0.6666667F * dist);
					// add the weighted pixel to output
					pix = (srcPix[inPix] & 0xFFFF) * weight * VolumeInterpolator.qSinc(dist);
					// add to the output pixel
					pix32 = pix32 + pix;
				} // else
			} // for pixels in the x direction

			// make sure we have a sensible value
			if (pix32 > 65535F)
				dstPix[outPix] = -1;
			else if (pix32 < 0F)
				dstPix[outPix] = 0;
			else
			{
				// convert to an integer pixel
				val = Math.round(pix32);
				// This folds the rounded value into the signed short, as in resample.
				dstPix[outPix] = (short) ((val > 32767) ? val - 65536 : val);
			}
		} // for output pixels along x
	} // sincInterpolate
} // class UShortPixArray

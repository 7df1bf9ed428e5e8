package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * The unsigned int (<code>UINT</code>) implementation of the <code>PixArray</code> class.
 * See PixArray super-class for more documentation.
 *
 */
final class UIntPixArray extends IntPixArray
{
    /**
     * Constructs an empty <code>UIntPixArray</code> object.
     * This should be used for spawning images from existing ones.
     *
     * @param nDim       the number of dimensions.
     * @param dims       a <code>int[]</code> with the dimensions of the data set.
     */
    UIntPixArray(final int nDim,
                 final int[] dims)
    {
        // The cast to int[] picks the array constructor overload. A bare null would also match the
        // DataInputStream overload.
        super((int[]) null, nDim, dims, PixelDataType.UINT);
    }


    /**
     * Constructs a <code>UIntPixArray</code> object from an existing pixel array.
     *
     * @param pixels     the <code>int[]</code> array of pixels in Java format.
     * @param nDim       the number of dimensions.
     * @param dims       a <code>int[]</code> with the dimensions of the data set.
     */
    UIntPixArray(final int[] pixels,
                 final int nDim,
                 final int[] dims)
    {
        super(pixels, nDim, dims, PixelDataType.UINT);
    }


    /**
     * Constructs a <code>UIntPixArray</code> from an <code>InputStream</code>.
     *
     * @param dataStream a <code>DataInputStream</code> to stream the data from.
     * @param byteOrder  a ByteOrder object, describing in which endian mode integers are to be swapped.
     * @param nDim       the number of dimensions.
     * @param dims       a <code>int[]</code> with the dimensions of the data set.
     * @throws IOException if there is a problem reading in the pixels.
     *                     Usually this is because the data stream contains fewer bytes than <tt>npixels</tt>.
     */
    UIntPixArray(final DataInputStream dataStream,
                 final ByteOrder byteOrder,
                 final int nDim,
                 final int[] dims)
            throws IOException
    {
        // byteOrder tells the superclass how to assemble each 4-byte pixel from the stream.
        super(dataStream, byteOrder, nDim, dims, PixelDataType.UINT);
    }


    /**
     * Constructs a <code>UIntPixArray</code> from a file.
     *
     * @param file       the <code>RandomAccessFile</code> to read from.
     * @param byteOrder  a ByteOrder object, describing in which endian mode integers are to be swapped.
     * @param offset     offset from the beginning of the file (in bytes) to read the data from
     * @param nDim       the number of dimensions.
     * @param dims       a <code>int[]</code> with the dimensions of the data set.
     * @throws IOException if there is a problem reading in the pixels.
     *                     Usually this is because the file contains fewer bytes than <tt>npixels</tt>.
     */
    UIntPixArray(final RandomAccessFile file,
                 final ByteOrder byteOrder,
                 final int offset,
                 final int nDim,
                 final int[] dims)
            throws IOException
    {
        super(file, byteOrder, offset, nDim, dims, PixelDataType.UINT);
    }


    /**
     * Makes a histogram of the pixel data in this array.
     *
     * @param nbins the number of bins in the histogram.
     * @return a <tt>int[]</tt> with the histogram bin values, being the number of pixels with the
     * value of the bin number, starting from zero for the first bin, and increasing.
     * The widths of all the bins are equal, with the maximum bin corresponding to the maximum
     * pixel value.
     * @throws com.velsavia.image.InvalidImageException
     *          for images which don't contain
     *          integer pixels.
     */
    @Override
    public int[] getHisto(final int nbins)
            throws InvalidImageException
    {
        // range[0] is the minimum pixel value. Each bin covers one pixel value from that minimum,
        // and values past the last bin are counted in the last bin.
        final int range[] = this.getMinMax();
        final int histo[] = new int[nbins];
        final int lastBin = histo.length - 1;
        // sum the data set

        final int[] pixels = (int[]) this.pixels;
        for (int i = 0; i < this.npixels; i++)
        {
            // The long mask reads the stored int as unsigned 0..4294967295. For example, a stored
            // -1 becomes 4294967295.
            long v = (long) pixels[i] & 0xffffffffL;

            // Values above Integer.MAX_VALUE are capped so the int cast below stays non-negative.
            // A stored -1 is therefore counted as 2147483647.
            if (v > Integer.MAX_VALUE)
                v = Integer.MAX_VALUE;

            int bin = (int) v - range[0];
            if (bin > lastBin)
                bin = lastBin;
            histo[bin]++;
        }

        return histo;
    }


    /**
     * Gets or puts a pixel value from the pixel buffer.
     *
     * @param pixel  The pixel object, of the class appropriate for the underlying pixel type.
     * @param coords An <code>int[]</code> containing the coordinates of the required pixel,
     *               counting from the origin.
     * @param op     a <code>PixelOp</code> object describing whether the operation is a <code>PUT</code> or a <code>GET</code>
     * @return the pixel object as a <code>Long</code> object.
     */
    @Override
    public Object getPutPix(Object pixel,
                            final int[] coords,
                            final PixelOp op)
    {
        // Callers exchange Long values because an int cannot hold 2^31..2^32-1. PUT stores only
        // the low 32 bits. GET masks the stored int back to an unsigned Long.
        if (op == PixelOp.PUT)
        {
            if (pixel instanceof Long)
            {
                final Long pix = (Long) pixel;
                // For example, Long 3000000000 is stored as int -1294967296 and reads back as
                // 3000000000. Long 4294967296 (2^32) keeps only its low 32 bits, which are 0.
                super.getPutPix(Integer.valueOf((int) (pix.longValue() & 0xffffffffL)), coords, op);
            }
            else
                throw new IllegalArgumentException("cannot put " + pixel.getClass()
                        + " pixel to a " + this.dataType + " image - use Long");
        }
        else
            pixel = Long.valueOf(((Integer) super.getPutPix(pixel, coords, op)).intValue() & 0xffffffffL);

        return pixel;
    } // getPutPix()


    /**
     * Puts/gets a pixel value from a file containing a pixel array.
     *
     * @param pixel     an object representing the pixel, necessary since values might be, for example,
     *                  either <code>int</code> values or <code>byte[]</code> arrays.
     * @param coords    an <code>int[]</code> array containing the coordinates of the pixel, in the appropriate
     *                  sequence for the image.
     * @param file      a <code>RandomAccessFile</code> from which to get/put the pixel values.
     * @param byteOrder the byte order of the pixel values in the file.
     * @param offset    the offset in bytes from the start of the file to the beginning of the data
     * @param nDim      the number of dimensions.
     * @param dims      a <code>int[]</code> with the dimensions of the data set.
     * @param op        a <code>PixelOp</code> object describing whether the operation is a <code>PUT</code> or a <code>GET</code>
     * @return the pixel value as a <code>Long</code> object.
     * @throws IOException if an I/O error occurs
     */
    static Object getPutPix(Object pixel,
                            final int[] coords,
                            final RandomAccessFile file,
                            final ByteOrder byteOrder,
                            final int offset,
                            final int nDim,
                            final int[] dims,
                            final PixelOp op)
            throws IOException
    {
        // The seek must come first: the read or write below acts at the file pointer this call
        // leaves, four bytes per UINT pixel.
        PixArray.seekToPix(coords, file, offset, PixelDataType.UINT, nDim, dims);

        try
        {
            // Both directions use the same byteOrder, so a value written here reads back
            // unchanged. On GET, the long cast and the mask undo sign extension, so int -1 gives
            // 4294967295.
            if (op == PixelOp.PUT)
            {
                if (pixel instanceof Long)
                {
                    Long pix = (Long) pixel;
                    Output.Integer((int) (pix.longValue() & 0xffffffffL), file, byteOrder);
                }
                else
                    throw new IllegalArgumentException("cannot put " + pixel.getClass()
                            + " pixel to a " + PixelDataType.UINT + " image - use Long");
            }
            else
                pixel = Long.valueOf((long) Input.Integer(file, byteOrder) & 0xffffffffL);
        }
        catch (IOException e)
        {
            throw new IOException("error reading pixel: " + e.getMessage(), e);
        }

        return pixel;
    } // getPutPix()


    /**
     * Resamples a PixArray.
     *
     * @param zoom         the resampling ratio.
     * @param src          the array of values to be resampled
     * @param dest         the array of resampled values (if <tt>null</tt>, a new object is created and returned)
     * @param interpType   the interpolation/extrapolation type
     * @param subSampleBy  the sub-sampling type
     * @param forceZooming adjust the ratio to exactly match the ratio of the source to the result length
     * @return the array of resampled values (of a class matching this <tt>PixArray</tt>).
     * If the values array <tt>dest</tt> is not <tt>null</tt> and matches the size of the result, then
     * <tt>dest</tt> is returned with the result.
     * <p>
     * If <tt>subSampleBy</tt> is <tt>SubSampleType.LPF</tt> (Low Pass Filter), then the
     * the low-pass filter characteristic used, L, is the zoom ratio.
     */
    final static Object resample(final double zoom,
                                 final Object src,
                                 final Object dest,
                                 final InterpolationType interpType,
                                 final SubSampleType subSampleBy,
                                 final boolean forceZooming)
    {
        int[] srcVals = (int[]) src;
        int sourceLength = srcVals.length;

        // The output length is the rounded ratio. For example, 10 source values at zoom 3 give 3
        // outputs. With forceZooming the step becomes 10/3 = 3.333, so the outputs span the whole
        // source.
        int nresamples = (int) Math.round((double) sourceLength / zoom);
        double trueZoom;
        if (forceZooming)
            trueZoom = (double) sourceLength / (double) nresamples;
        else
            trueZoom = zoom;

        int srcLength = srcVals.length;
        int[] resamples;
        // A caller-supplied dest is reused only if it is an int[] of exactly nresamples. Otherwise
        // a new array is returned, so callers must use the return value.
        if (dest == null || !(dest instanceof int[]) || ((int[]) dest).length != nresamples)
            resamples = new int[nresamples];
        else
            resamples = (int[]) dest;

        // This is the source position of the first output centre, which aligns output and source
        // pixel centres. Doubling (zoom 0.5) starts at -0.25 and steps 0.5. Halving (zoom 2)
        // starts at 0.5.
        float srcPos = (float) (0.5 * (trueZoom - 1.));
        // The three branches cover expansion (zoom below 1), decimation and equal length. Equal
        // length copies the source unchanged.
        if (nresamples > srcLength)
        { // interpolate as we expand
            if (interpType.equals(InterpolationType.NEAREST_NEIGHBOUR))
            {
                for (int j = 0; j < nresamples; j++)
                {
                    resamples[j] = srcVals[Math.min(Math.round(srcPos), srcLength - 1)];
                    srcPos += trueZoom;
                }
            }
            else if (interpType.equals(InterpolationType.LINEAR))
            { // do bilinear zooming
                int leftSrc;
                int rightSrc;
                // step through the output array interpolating between values from input array
                for (int j = 0; j < nresamples; j++)
                {
                    // do linear interpolation between input pixels
                    leftSrc = (int) Math.floor(srcPos);
                    // rightSrc is derived before leftSrc is clamped. At either edge both indices
                    // meet on the end element, so the end outputs repeat the end source value.
                    rightSrc = leftSrc + 1;
                    if (leftSrc < 0) leftSrc = 0;
                    if (leftSrc >= srcLength) leftSrc = srcLength - 1;
                    if (rightSrc >= srcLength) rightSrc = srcLength - 1;
                    // do linear interpolation
                    float frac = srcPos - leftSrc;
                    // The interpolation works on unsigned values held in long, so v - u can be
                    // negative without wrapping.
                    long u = srcVals[leftSrc] & 0xffffffffL;
                    long v = srcVals[rightSrc] & 0xffffffffL;
                    long p = (long) Math.round(u + (frac * (v - u)));
                    // deal with negative values
                    if (p > Integer.MAX_VALUE) p -= 0x100000000L;
                    resamples[j] = (int) p;
                    srcPos += trueZoom;
                }
            }
            else if (interpType.equals(InterpolationType.SINC))
            {
                // generate an array which contains the source points to interpolate from for each result point
                float centres[] = new float[nresamples];
                // Centres increase by trueZoom from srcPos. sincInterpolate relies on them being
                // ascending.
                centres[0] = srcPos;
                for (int j = 1; j < nresamples; j++)
                    centres[j] = (float) (centres[j - 1] + trueZoom);
                // now interpolate at each centre
                sincInterpolate(srcVals, resamples, centres);
            }
            else
                throw new InternalError("interpolation type " + interpType.toString() +
                        " not implemented in resample()");
        }
        else if (nresamples < srcLength)
        { // decimate

            // Only decimation needs a SubSampleType. Expansion ignores subSampleBy and uses
            // interpType instead.
            if (subSampleBy == null)
                throw new IllegalArgumentException("no SubSampleType was specified");

            if (subSampleBy == SubSampleType.NN)
            {
                for (int j = 0; j < nresamples; j++)
                {
                    int roundPos = Math.round(srcPos);
                    // Near the end the rounded position can reach srcLength. Such outputs are set
                    // to 0 rather than read past the array.
                    if (roundPos < srcLength)
                        resamples[j] = srcVals[roundPos];
                    else
                        resamples[j] = 0;
                    srcPos += trueZoom;
                }
            }
            else if (subSampleBy == SubSampleType.BY_AVERAGING)
            { // filter by averaging
                // Each source value has weight zoomInv, and each output takes weights summing to
                // 1. With trueZoom 2.5 (zoomInv 0.4), output 0 = 0.4*s0 + 0.4*s1 + 0.2*s2. The
                // other 0.2 of s2 starts output 1.
                float remainder = 0.0f;
                float sum = 0.0f;
                int dstInd = 0;
                float zoomInv = (float) (1.0 / trueZoom); // reciprocal of zoom (usually less than one)
                // Step through the input array filling the output array
                for (int i = 0; i < srcLength; i++)
                {
                    remainder += zoomInv;
                    if (remainder >= 1.0)
                    {
                        remainder -= 1.0f;
                        sum += (zoomInv - remainder) * (srcVals[i] & 0xffffffffL);
                        long p = (long) (Math.round(sum));
                        if (p > Integer.MAX_VALUE) p -= 0x100000000L;
                        resamples[dstInd] = (int) p;
                        // next step
                        dstInd++;
                        // After the last output is filled, the carried part of the straddling
                        // source value is not added anywhere.
                        if (dstInd < nresamples)
                            sum = remainder * (srcVals[i] & 0xffffffffL);
                    }
                    else
                        sum += (srcVals[i] & 0xffffffffL) * zoomInv;
                }
                // If float drift in remainder leaves the last output unwritten, it gets the
                // partial sum accumulated so far.
                if (dstInd < nresamples)
                {            // residual value
                    long p = (long) (Math.round(sum));
                    if (p > Integer.MAX_VALUE) p -= 0x100000000L;
                    resamples[dstInd] = (int) p;
                }
            }
            else if (subSampleBy == SubSampleType.LPF)
            { // filter using low-pass
                // Filters the full-length source with cutoff 1/trueZoom first, then samples it at
                // the output centres with the same sinc kernel.
                int dst2[] = lowPassFilter(srcVals, trueZoom);
                // generate an array which contains the source points to interpolate from for each result point
                float centres[] = new float[nresamples];
                centres[0] = srcPos;
                for (int j = 1; j < nresamples; j++)
                    centres[j] = (float) (centres[j - 1] + trueZoom);
                // now interpolate at each centre
                sincInterpolate(dst2, resamples, centres);
            }
            else
                throw new InternalError("subsampling by " + subSampleBy.toString() +
                        " not implemented in UIntPixArray.resample()");

        }
        else // no change to size: just return identity
            for (int j = 0; j < nresamples; j++)
                resamples[j] = srcVals[j];


        return resamples;

    } // resample()


    /**
     * Filters a data set at normalised frequency 1/D prior to sub-sampling.
     * The filter is a sinc function, with a Blackman window (extending 3 units to each side of the
     * filter centre).
     *
     * @param src an array containing the data to be filtered.
     * @param D   the decimation ratio.
     * @return an array containing the filter data set.
     */
    private final static int[] lowPassFilter(final int[] src,
                                             final double D)
    {
        // determine the length of the output buffer
        int n = src.length;
        int[] dst = new int[n];
        // A non-positive ratio returns an unfiltered copy of the same length.
        if (D <= 0.0)
            // just return the copied buffer
            System.arraycopy(src, 0, dst, 0, n);
        else
        { // do the filter
            float nn;
            boolean completed;
            int start = 0;
            // start only moves forward. This holds because a tap more than 3 units below centre j
            // also lies below every later centre.
            for (int j = 0; j < n; j++)
            {
                float weightedSum = 0.0f;
                completed = false;
                for (int i = start; i < n && !completed; i++)
                {
                    // The distance is scaled by D, so the taps span ±3D source samples. For
                    // example, D = 2 uses source j-6..j+6.
                    nn = (float) ((i - j) / D);
                    if (nn < -3.0F)
                        start++;
                    else if (nn > 3.0F)
                        completed = true;
                    else if (nn == 0.0f)
                        weightedSum += (src[i] & 0xffffffffL);
                    else
                    {
                        // The window coefficients sum to 1.0 at nn = 0, so the centre tap (the nn
                        // == 0 branch) adds the raw unsigned value.
                        float window = 0.423230f + 0.49755f * VolumeInterpolator.qCos(0.33333334F * nn)
                                + 0.07922f * VolumeInterpolator.qCos(0.6666667F * nn);
                        weightedSum += window * (src[i] & 0xffffffffL) * VolumeInterpolator.qSinc(nn);
                    }
                } // for (...)

                // The kernel is stretched by D, so the weighted sum is divided by D.
                float point = (float) (weightedSum / D);
                // limit values to within range & convert to an int
                if (point >= 4294967295.f)
                    dst[j] = -1;
                else if (point < 0.0f)
                    dst[j] = 0;
                else
                {
                    long b = Math.round(point);
                    if (b > Integer.MAX_VALUE) b -= 0x100000000L;
                    dst[j] = (int) b;
                }
            } // for (...)
        } // if (...)

        return dst;
    } // lowPassFilter()


    /**
     * Filters a data set using a sinc filter weighted with a Blackman window and
     * interpolates and extrapolates from points using complementary coefficients
     * of the same filter.
     *
     * @param src     an array containing the data to be filtered.
     * @param dst     an array for the result.
     * @param centres an array containing the centres of the required output points (may be equispaced)
     */
    final static void sincInterpolate(final int src[],
                                      final int dst[],
                                      final float centres[])
    {
        // start is shared across all output points, so centres must be ascending. Otherwise taps
        // already skipped for an earlier centre are missed.
        int start = 0;
        int srcLength = src.length;
        int dstLength = dst.length;
        boolean completed;
        for (int i = 0; i < dstLength; i++)
        { // do the interpolation
            float weightedSum = 0.0f;
            float arg;
            completed = false;
            for (int j = start; j < srcLength && !completed; j++)
            {
                // The taps are within ±3 source samples of the centre, and the sum is used without
                // division, unlike in lowPassFilter.
                arg = j - centres[i];
                if (arg < -3.0F)
                { // no effect: move start to save time
                    start++;
                }
                else if (arg > 3.0F)
                { // no effect: finish
                    completed = true;
                }
                else if (arg == 0.0f)
                    weightedSum += (src[j] & 0xffffffffL);
                else
                {
                    float window = 0.423230f + 0.49755f * VolumeInterpolator.qCos(0.33333334F * arg)
                            + 0.07922f * VolumeInterpolator.qCos(0.6666667F * arg);
                    weightedSum += window * (src[j] & 0xffffffffL) * VolumeInterpolator.qSinc(arg);
                }
            } // for (...)
            float point = weightedSum;
            // limit values to within range & convert to an int
            if (point >= 4294967295.f)
                dst[i] = -1;
            else if (point < 0.0f)
                dst[i] = 0;
            else
            {
                long b = Math.round(point);
                if (b > Integer.MAX_VALUE) b -= 0x100000000L;
                dst[i] = (int) b;
            }
        } // for (...)
    } // sincInterpolate()


} // class UIntPixArray

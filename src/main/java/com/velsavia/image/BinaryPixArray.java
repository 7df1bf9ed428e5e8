package com.velsavia.image;

import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.util.BitSet;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;

/**
 * The implementation of PixArray for PixelDataType.BINARY.
 */
final class BinaryPixArray extends PixArray
{
   /**
    * Creates an object of this class with specified properties.
    * @param nDim the number of dimensions of the image.
    * @param dims an array containing the dimensions of the image.
    */
   BinaryPixArray(int nDim, int dims[])
   {
      // A null BitSet leaves the superclass to allocate the pixel storage, so the stream and file
      // constructors below can fill it in place.
      this((BitSet)null, nDim, dims);
   }

   /**
    * Creates an object of this class with specified properties.
    * @param pixels the pixels. If <code>pixels</code> is null a new array of the appropriate size is created.
    * @param nDim the number of dimensions of the image.
    * @param dims an array containing the dimensions of the image.
    */
   BinaryPixArray(final BitSet pixels, int nDim, int dims[])
   {
      super(pixels, nDim, dims, PixelDataType.BINARY);
   } // constructor

   /**
    * Creates an object of this class by reading pixel data from a DataInputStream.
    * @param dataInput  the data input stream, positioned at the start of the pixel data.
    * @param nDim       the number of dimensions.
    * @param dims       the dimensions.
    * @throws IOException if an I/O error occurred reading the pixels.
    */
   BinaryPixArray(final DataInputStream dataInput, int nDim, int dims[])
           throws IOException
   {
      // The pixel storage must exist before reading, because Input.BitSet fills the BitSet already
      // held in this.pixels.
      this(nDim, dims);
      if (ImageDebug.isOn())
         System.err.println("ImageDebug: reading " + this.npixels + " pixels from data stream.");

      try
      {
         // EOFException is a subclass of IOException, so its catch must come first. A stream that
         // ends early gets its own message, without the cause attached.
         Input.BitSet(dataInput, (BitSet)this.pixels);
      }
      catch (EOFException e)
      {
         throw new IOException("unexpected end-of-data while reading binary pixels");
      }
      catch (IOException e)
      {
         throw new IOException("couldn't read pixels for Binary image: " + e.getMessage(), e);
      }
   } // constructor

   /**
    * Creates an object of this class by reading pixel data from a RandomAccessFile.
    * @param file       the disk RandomAccessFile, containing pixel data.
    * @param fileOffset the offset (in bytes) of the pixel data in the file.
    * @param nDim       the number of dimensions.
    * @param dims       the dimensions.
    * @throws IOException if an I/O error occurred reading the pixels.
    */
   BinaryPixArray(final RandomAccessFile file, int fileOffset, int nDim, int[] dims)
           throws IOException
   {
      this(nDim, dims);
      if (ImageDebug.isOn())
         System.err.println("ImageDebug: reading " + this.npixels + " from file.");

      // The null check runs only after the pixel storage has been allocated by the delegating
      // constructor.
      if (file == null)
         throw new IOException("null disk file: cannot read pixel data");

      try
      {
         // The offset is an int, so the pixel data must start within the first 2^31-1 bytes of the
         // file.
         file.seek(fileOffset);
      }
      catch (EOFException e)
      {
         throw new IOException("unexpected end-of-file while reading binary pixels");
      }
      catch (IOException e)
      {
         throw new IOException("error seeking to start of image data", e);
      }

      try
      {
         // Bit offset 0 because the whole image starts on a byte boundary at fileOffset.
         Input.BitSet(file, (BitSet) this.pixels, 0);
      }
      catch (EOFException e)
      {
         throw new IOException("unexpected end-of-file while reading binary pixels");
      }
      catch (IOException e)
      {
         throw new IOException("couldn't read pixels for Binary image: " + e.getMessage(), e);
      }
   } // constructor

   /**
    * Writes the pixel data to an output stream.
    *
    * @param stream the output stream to write to.
    * @return the number of bytes written.
    * @throws IOException if an I/O error occurred writing the pixels.
    */
   public long write(BufferedOutputStream stream,
                     final java.nio.ByteOrder byteOrder)
           throws IOException
   {
      // The byte order is not used: the data are written as packed bits, which have no multi-byte
      // order.
      return Output.BitSet((BitSet) this.pixels, stream);
   } // write()

   /**
    * Creates a histogram of the pixel values.
    *
    * @param nBins the number of bins to use in the histogram.
    * @return an array containing the histogram. The size of this array will be <code>nBins</code>.
    * @throws InvalidImageException if the histogram could not be created.
    */
   public int[] getHisto(final int nBins)
           throws InvalidImageException
   {
      // Each bin is the pixel value (0 or 1) minus minMax[0]. If minMax[0] is 1, every pixel
      // counts in bin 0.
      int minMax[] = this.getMinMax();

      int histo[] = new int[nBins];
      // Values above the last bin are clamped into it, so with nBins = 1 both values land in bin
      // 0. nBins must be at least 1, or the clamp gives index -1.
      int maxBin = histo.length - 1;
      BitSet pixels = (BitSet) this.pixels;
      int bin;
      for (int p = 0; p < this.npixels; p++)
      {
         bin = (pixels.get(p) ? 1 : 0) - minMax[0];
         if (bin > maxBin)
            bin = maxBin;
         histo[bin]++;
      } // for all pixels

      return histo;
   } // getHisto()

   /**
    * Gets or puts pixel data.
    * @param data either a BitSet containing the pixel data to write, or
    * <code>null</code> of the pixel data are to be returned.
    * @param start the start coordinate of each dimension for the subimage.
    * @param end the end coordinate of each dimension for the subimage (inclusive).
    * @param putGet <code>PUT</code> if the pixel data in <code>data</code> is to replace that
    * held in the image object, or <code>GET</code> if the pixel data is to be returned.
    * @return the pixel data as a BitSet.
    */
   public Object getPutPix(final Object data,
                           final int[] start,
                           final int[] end,
                           final PixelOp putGet)
   {
      // A null data object is accepted and means the pixels are to be returned rather than
      // written.
      if (data != null && !(data instanceof BitSet))
         throw new IllegalArgumentException("pixels are of wrong type for " + this.dataType + " image");

      SubBinaryPixArray subImage = new SubBinaryPixArray(data, this, start, end, putGet);
      return subImage.getPixels();
   } // getPutPix()

   /**
    * Gets or puts pixel data from a disk file.
    * @param data either a BitSet containing the pixel data to write, or
    * <code>null</code> of the pixel data are to be returned.
    * @param file the disk RandomAccessFile for the pixel data.
    * @param fileOffset the offset of the pixel data in the file.
    * @param nDim  the number of dimensions to the image.
    * @param dims  the dimensions of the image.
    * @param start the start coordinate of each dimension for the subimage.
    * @param end the end coordinate of each dimension for the subimage (inclusive).
    * @param putGet <code>PUT</code> if the pixel data in <code>data</code> is to replace that
    * held in the image object, or <code>GET</code> if the pixel data is to be returned.
    * @return the pixel data as a BitSet.
    * @throws IOException if an I/O error occurred reading or writing pixels from/to the file.
    */
   static Object getPutPix(final Object data,
                           final RandomAccessFile file,
                           final int fileOffset,
                           final int nDim,
                           final int[] dims,
                           final int[] start,
                           final int[] end,
                           final PixelOp putGet)
           throws IOException
   {
      // The type is checked before the cast below, so a wrong type fails with
      // IllegalArgumentException rather than ClassCastException.
      if (data != null && !(data instanceof BitSet))
         throw new IllegalArgumentException("pixels are of wrong type for " + PixelDataType.BINARY + " image");

      SubBinaryPixArray subImage = new SubBinaryPixArray((BitSet)data, file, fileOffset, nDim, dims, start, end, putGet);
      if (ImageDebug.isOn()) {
         System.err.println("ImageDebug: created a "+nDim+"-dimension SubBinaryPixArray with dimensions from:");
         for (int i = 0; i < nDim; i++)
            System.err.println("ImageDebug: "+start[i]+".."+end[i]);
      }
      return subImage.getPixels();
   } // getPutPix()

   /**
    * Gets or puts pixel data for a slice of the image.
    *
    * @param data either a BitSet containing the pixel data to write, or
    *             <code>null</code> of the pixel data are to be returned.
    * @param slice the slice (plane) to get or put.
    * @param putGet <code>PUT</code> if the pixel data in <code>data</code> is to replace that
    *             held in the image object, or <code>GET</code> if the pixel data is to be returned.
    * @return the pixel data as a BitSet.
    */
   public Object getPutSlice(final Object data,
                             final int slice,
                             final PixelOp putGet)
   {
      if (data != null && !(data instanceof BitSet))
         throw new IllegalArgumentException("pixels are of wrong type for " + this.dataType + " image");

      // check the slice number
      if (this.nDim < 2)
         throw new IllegalArgumentException("method getPutSlice() only applicable to images with dimensionality 2 or higher");
      // A slice is a plane over the last two dimensions. For a 2-D image that plane is the whole
      // image, so only slice 0 exists.
      if (this.nDim == 2)
         if (slice != 0)
            throw new IllegalArgumentException("method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");

      int ncols = this.dims[this.nDim - 2];
      int nrows = this.dims[this.nDim - 1];
      // First bit of the slice, in int arithmetic. For example, 256 x 256 with slice 3 gives
      // 196608.
      int index = ncols * nrows * slice;
      BitSet sliceData;

      BitSet pixels = (BitSet)this.pixels;

      if (data == null)
         sliceData = new BitSet(ncols * nrows);
      else
      {
         sliceData = (BitSet)data;
         // A supplied BitSet must hold exactly one slice; it is never resized.
         if (sliceData.size() != ncols * nrows)
            throw new IllegalArgumentException("supplied BitSet is of the wrong size for this image");
      } // if ... else

      if (putGet == PixelOp.PUT)
      {  // writing pixels
         int srcIndex = 0;
         // The nested loops together run ncols*nrows times. The copy is one straight run of
         // consecutive bits starting at index.
         for (int row = 0; row < ncols; row++)
         {
            for (int col = 0; col < nrows; col++)
            {
               pixels.set(index++, sliceData.get(srcIndex++));
            } // for
         } // for
      } // if
      else
      {  // reading pixels
         int destIndex = 0;
         for (int row = 0; row < ncols; row++)
         {
            for (int col = 0; col < nrows; col++)
            {
               sliceData.set(destIndex++, pixels.get(index++));
            } // for
         } // for
      } // if ... else

      return sliceData;

   } // getPutSlice()

   /**
    * Gets or puts pixel data from a file for a slice of the image.
    * <p>
    * The supplied array may be null, in which case a new binary array of the appropriate
    * size is created. The array may be part written to if there is an error during
    * writing (e.g. if the pixel data are read-only).
    *
    * @param data       either a BitSet containing the pixel data to write, or
    *                   <code>null</code> of the pixel data are to be returned.
    * @param slice      the slice (plane) to get or put.
    * @param file       the disk RandomAccessFile for the pixel data.
    * @param fileOffset the offset of the pixel data in the file.
    * @param putGet     <code>PUT</code> if the pixel data in <code>data</code> is to replace that
    *                   held in the image object, or <code>GET</code> if the pixel data is to be returned.
    * @param nDim       the number of dimensions to the image.
    * @param dims       the dimensions of the image.
    * @return the pixel data for the slice as a BitSet.
    */
   static BitSet getPutSlice(final BitSet data,
           final int slice,
           final RandomAccessFile file,
           final int fileOffset,
           final int nDim,
           final int[] dims,
           final PixelOp putGet)
           throws IOException
   {
      // check the slice number
      if (nDim < 2)
         throw new IllegalArgumentException("method getPutSlice() only applicable to images with dimensionality 2 or higher");
      if (nDim == 2)
         if (slice != 0)
            throw new IllegalArgumentException("method getPutSlice(int slice) can only be called with slice = 0 for a 2-D image");

      int ncols = dims[nDim - 2];
      int nrows = dims[nDim - 1];
      // Long arithmetic keeps the bit offset from overflowing int for large multi-slice files. For
      // example, 512 x 512 with slice 10 gives bit 2621440.
      long index = (long) ncols * nrows * slice; // this is the offset in bits to the start of the slice of image data in the file

      BitSet sliceData;
      if (data == null)
         sliceData = new BitSet(ncols * nrows);
      else
      {
         sliceData = data;
         if (sliceData.size() != ncols * nrows)
            throw new IllegalArgumentException("supplied array is of the wrong size for this image; expected " + (ncols * nrows) + " got " + sliceData.size());
      } // if ... else

      try
      {
         // Slices are packed with no padding, so a slice can start part-way through a byte. For
         // example, 5 x 5 with slice 1 starts at bit 25, which is byte 3 (plus fileOffset), bit 1.
         long byteOffset = fileOffset + index / 8;
         int bitOffset = (int)(index % 8);
         if (ImageDebug.isOn()) {
            System.err.println("ImageDebug: pixel data starts at bit "+index+" into pixel data.");
            System.err.println("ImageDebug: seeking to start of required image data: byte "+byteOffset+", bit offset "+bitOffset+".");
         }
         file.seek(byteOffset);
      }
      catch (EOFException e)
      {
         throw new IOException("unexpected end-of-file while reading binary pixels");
      }
      catch (IOException e)
      {
         throw new IOException("cannot seek to start of binary pixel data: " + e.getMessage(), e);
      }

      // Any operation other than PUT is treated as a read.
      if(putGet == PixelOp.PUT) {
         // write this BitSet to the file
         try
         {
            // The bit offset within the first byte is passed on, so writing starts at the correct
            // bit after the byte-aligned seek.
            Output.BitSet(sliceData, file, (int)(index % 8));
         }
         catch (IOException e)
         {
            throw new IOException("couldn't write pixels for Binary image: " + e.getMessage() +
                    "; (read-only image?)", e);
         }
      } // if
      else { // read from the file
         try
         {
            // Reading uses the same within-byte bit offset as writing.
            Input.BitSet(file, sliceData, (int)(index % 8));
         }
         catch (EOFException e)
         {
            throw new IOException("unexpected end-of-file while reading binary pixels");
         }
         catch (IOException e)
         {
            throw new IOException("couldn't read pixels for Binary image: " + e.getMessage(), e);
         }
      } // else

      return sliceData;
   } // getPutSlice()

   /**
    * Gets or puts a pixel at the specified co-ordinates.
    *
    * @param pixel    the pixel value to put, or null to get.
    * @param coords   the array of co-ordinates. The number of elements in this array must equal
    *                 the number of dimensions to the image.
    * @param putGet     <code>PUT</code> if the pixel data in <code>data</code> is to replace that
    *                   held in the image object, or <code>GET</code> if the pixel data is to be returned.
    * @return the pixel value as a Boolean.
    */
   public Object getPutPix(final Object pixel, final int coords[], final PixelOp putGet)
   {
      // calculate the index inside the pixel array
      int pix = PixArray.pixOffset(coords, this.nDim, this.dims) * this.dataType.getArrayElementsPerPixel();

      // The pixel's index in the BitSet is the coordinate offset times the elements per pixel for
      // this data type.
      if (putGet == PixelOp.PUT)
      {
         if (!(pixel instanceof Boolean))
            throw new IllegalArgumentException("cannot put " + pixel.getClass() + " pixel to a " + this.dataType + " image - use Boolean");
         Boolean value = (Boolean) pixel;

         BitSet pixData = (BitSet) this.pixels;
         pixData.set(pix, value.booleanValue());
         return value;
      } // if
      else
      {
         BitSet pixData = (BitSet) this.pixels;
         // Autoboxed to Boolean to match the Object return type.
         return pixData.get(pix);
      } // if ... else

   } // getPutPix()

   /**
    * Gets or puts a pixel at the specified co-ordinates from a file.
    *
    * @param data   the pixel value to put, or null to get.
    * @param coords   the array of co-ordinates. The number of elements in this array must equal the number of dimensions to
    *                 the image.
    * @param file     the disk RandomAccessFile for the pixel data.
    * @param fileOffset the offset to the image data in the file.
    * @param nDim     the number of dimensions to the image.
    * @param dims     the dimensions of the image.
    * @param putGet   <code>PUT</code> if the pixel data in <code>data</code> is to replace that
    *                 held in the image object, or <code>GET</code> if the pixel data is to be returned.
    * @return the pixel value as a Boolean.
    */
   static Object getPutPix(final Object data,
                           final int coords[],
                           final RandomAccessFile file,
                           final int fileOffset,
                           final int nDim,
                           final int[] dims,
                           final PixelOp putGet)
           throws IOException
   {
      // though this is not the most efficient way to access the single bit,
      // reusing the sub-image access simplifies the code
      BitSet pixBitSet = new BitSet(1);
      if (putGet == PixelOp.PUT)
      {
         if (!(data instanceof Boolean))
            throw new IllegalArgumentException("cannot put " + data.getClass() + " pixel to a " + PixelDataType.BINARY + " image - use Boolean");
         Boolean value = (Boolean) data;

         pixBitSet.set(0, value.booleanValue());
      } // if

      // Start and end both set to coords make a one-pixel sub-image. Its bit is carried in
      // pixBitSet in both directions.
      getPutPix(pixBitSet, file, fileOffset, nDim, dims, coords, coords, putGet);

      // On PUT the caller's own Boolean is returned. On GET the value comes from the one-bit
      // BitSet just filled.
      if (putGet == PixelOp.PUT)
         return data;
      else
         return pixBitSet.get(0);

   } // getPutPix()

   /**
    * Subsamples or interpolates the image to produce a new image with only the specified number of pixels.
    *
    * @param samp_factor  the factor by which to interpolate or subsample (no default).
    * @param srcPix       The source pixels for re-sampling.
    * @param dstPix       An optional destination pixels for re-sampling; may be null.
    * @param interpolType the type of interpolation to be used for interpolation.
    * @param subsampType  the type of sub-sampling to be used for subsampling; must not be <code>null</code>
    *                     when subsampling.
    * @param scaleOutput  if true, the sampling factor is adjusted to match the rounded number of output pixels.
    * @return the new pixel data. If the <code>dest</code> array was supplied and is of the required size,
    *         this will be the same object.
    */
   static Object resample(final double samp_factor,
                          final Object srcPix,
                          final Object dstPix,
                          final InterpolationType interpolType,
                          final SubSampleType subsampType,
                          final boolean scaleOutput)
   {
      double dSamp = samp_factor; // dSamp is the work copy of the sampling factor

      final BitSet srcData = (BitSet) srcPix;
      // Resampling treats the data as one-dimensional: srcN is the total bit count.
      final int srcN = srcData.size();

      // calculate the number of pixels in the interpolated image
      final int dstN = (int) Math.round((double) srcN / dSamp);

      // dSamp is now the sampling factor taking into account rounding down
      // this is the number we will use in the calculation
      if (scaleOutput)
         dSamp = (double) srcN / (double) dstN;

      // For example, srcN = 10 and samp_factor 3 give dstN = 3. With scaleOutput, dSamp then
      // becomes 10/3 = 3.333, so the output spans the source exactly.
      BitSet dstData;

      // if the destination array was supplied and it's the right size, just use that,
      // otherwise create a new array
      if (dstPix != null && dstPix instanceof BitSet && ((BitSet) dstPix).size() == dstN)
         dstData = (BitSet) dstPix;
      else
         dstData = new BitSet(dstN);

      // source index
      int srcIndex;
      // destination index
      int destIndex = 0;

      // The branch depends on the rounded pixel counts, not on the sampling factor itself.
      if (dstN > srcN)
      { // check for interpolation or sub-sampling: no subsampling, so we interpolate
         // The loop fills pixels up to but not including destPix. The last pixel is set after the
         // loop.
         final int destPix = dstN - 1;  // last interpolated pixel

         // All three interpolation types give nearest-neighbour selection here, since a bit cannot
         // hold an intermediate value.
         if (interpolType.equals(InterpolationType.NEAREST_NEIGHBOUR) ||
                 interpolType.equals(InterpolationType.LINEAR) ||
                 interpolType.equals(InterpolationType.SINC))
         { // behaviour for Nearest Neighbour and Linear interpolation is identical for binary images
           // (ScaleOutput is not applicable, i.e. there is no attempt to scale energy levels)
            float srcFIndex = (float) ((dSamp - 1.0) * 0.5);
            // The source position starts at the centre of the first destination pixel. For
            // example, srcN = 4 and dSamp 0.5 give positions -0.25, 0.25, ..., 3.25, which round
            // to source pixels 0,0,1,1,2,2,3,3.
            while (destIndex < destPix)
            {
               // round to nearest integer
               srcIndex = Math.round(srcFIndex);

               dstData.set(destIndex++, srcData.get(srcIndex));

               // next source index
               srcFIndex += dSamp;
            } // while

            // round to nearest integer
            srcIndex = Math.round(srcFIndex);

            dstData.set(destIndex, srcData.get(srcIndex));
         } // if
         else
            throw new InternalError("interpolation type " + interpolType.toString() + " not implemented in BinaryPixArray.resample()");

      } // if
      else if (dstN < srcN)
      { // sub-sampling

         if (subsampType == null)
            throw new IllegalArgumentException("no SubSampleType was specified");

         if (subsampType == SubSampleType.NN) // subsample by taking middle 'part-pixel'
         {
            // The first position is the centre of the first destination pixel in source units. For
            // example, srcN = 10 and dSamp 2 pick source pixels 1, 3, 5, 7, 9.
            float srcFIndex = (float) ((dSamp - 1.0) * 0.5);
            while (destIndex < dstN)
            {
               // round to nearest integer
               srcIndex = Math.round(srcFIndex);

               // here, if data is moved using indexes beyond the length of the array,
               // it means that a part-pixel has been created and a zero value set for it.
               if (srcIndex < srcN)
                  dstData.set(destIndex++, srcData.get(srcIndex));
               else
                  dstData.set(destIndex++, false);

               // next source index
               srcFIndex += dSamp;
            } // while
         } // if
         else if ((subsampType == SubSampleType.BY_AVERAGING) || (subsampType == SubSampleType.LPF))
         { // sub-sampling by calculating new pixels as an energy sum of the weighted pixels
           // in the area that they occupy

            float energyInNewPixel = 0.0f;
            // srcWeight is the fraction of the current destination pixel covered so far. Each
            // source pixel covers 1/dSamp of a destination pixel.
            float srcWeight = 0.0f;

            // source step inverse
            final float srcStpInv = (float) (1.0 / dSamp);

            for (int srcIx = 0; srcIx < srcN; srcIx++)
            {
               // advance weight for source pixel
               srcWeight += srcStpInv;

               if (srcWeight >= 1.0)
               {
                  // calculate destination pixel
                  srcWeight -= 1.0f;
                  // Once the weight crosses 1, only the part of this source pixel before the
                  // crossing (srcStpInv minus the overshoot) counts toward the finished pixel.
                  energyInNewPixel += (srcStpInv - srcWeight) * ((srcData.get(srcIx))?1.0f:0.0f);
                  // The destination bit is set when more than half its area comes from set source
                  // pixels. With dSamp 2, that needs both source pixels set.
                  dstData.set(destIndex, energyInNewPixel > 0.5f);

                  // advance destination index
                  ++destIndex;

                  // The overshoot carries into the next destination pixel. After the last pixel
                  // the guard stops any further accumulation.
                  if (destIndex < dstN) // if we're not at the end of the array, begin the next destination pixel
                     energyInNewPixel = ((srcData.get(srcIx))?srcWeight:0.0f);

               } // if
               else
               {
                  // source pixel sits entirely within new pixel
                  energyInNewPixel += ((srcData.get(srcIx))?srcStpInv:0.0f);
               } // else
            } // for
            // Writes the final pixel when the float accumulation ended just short of 1.0, or when
            // a partial pixel remains.
            if (destIndex < dstN)
               dstData.set(destIndex, energyInNewPixel > 0.5f);
         } // if
         else
            throw new InternalError("subsampling by " + subsampType.toString() + " not implemented in BinaryPixArray.resample()");

      } // if
      else
      { // dstN = srcN: effectively just copy image to an array of the same size
         // Equal sizes mean a plain bit-by-bit copy.
         for (srcIndex = 0; srcIndex < srcN; srcIndex++)
            dstData.set(srcIndex, srcData.get(srcIndex));
      } // if ... else

      return dstData;
   } // resample()

} // class BinaryPixArray

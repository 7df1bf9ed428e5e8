package com.velsavia.apps.mask;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;

/**
 * A mask image, represented as a {@link BitSet}.
 *
 */
public class MaskBitSet extends BitSet
{
   /**
    * Constructor to create a MaskBitSet from a binary mask image.
    * <p>
    * Binary pixels that are non-zero will be set in the mask image.
    * Non-binary pixels that are non-zero will be treated as binary TRUE.
    *
    * @param maskImage the mask image.
    * @throws InvalidImageException if the pixels of the mask image cannot be read.
    */
   public MaskBitSet(final ReadableImage maskImage)
           throws InvalidImageException
   {
      this(maskImage, null);
   }

   /**
    * Constructor to create a MaskBitSet from a greyscale image.
    * Pixel values that are greater than or equal to the threshold will be True in the BitSet.
    * Pixels that are less than the threshold will be False.
    *
    * @param maskImage the mask image.
    * @param threshold the threshold.
    * @throws InvalidImageException if the pixels of the mask image cannot be read.
    */
   public MaskBitSet(final ReadableImage maskImage, final Double threshold)
           throws InvalidImageException
   {
      // The bit count equals the number of presentation pixels in the whole image, across all
      // slices and frames.
      super(maskImage.getPresentationPixelDataType().getNPixels(maskImage.getPix()));
      this.suggestedFileName = maskImage.getSuggestedFileName() == null ? "<unknown>" : maskImage.getSuggestedFileName();
      // Dimensions are held as short. pixelsPerSlice widens them back to int before multiplying,
      // so 512x512 gives 262144 without overflow.
      this.nCols = (short) maskImage.getNCols();
      this.nRows = (short) maskImage.getNRows();
      this.nSlices = (short) maskImage.getNSlices();
      this.nFrames = (short) maskImage.getNFrames();
      final Object pixels = maskImage.getPix(true); // presentation pixels
      final PixelDataType dt = maskImage.getPresentationPixelDataType();
      final int nPixels = dt.getNPixels(pixels);
      // Without a threshold, any non-zero value counts as set, including negative values. With a
      // threshold, NaN pixels are never set because the comparison is false.
      if (threshold == null)
      {
         // good old non-zero means true
         for (int i = 0; i < nPixels; i++)
            if (dt.getDoubleValue(pixels, i) != 0)
               this.set(i);
      }
      else
      {
         // pixels at or above the threshold are set
         for (int i = 0; i < nPixels; i++)
            if (dt.getDoubleValue(pixels, i) >= threshold)
               this.set(i);
      }
   }

   /**
    * Constructor to create a MaskBitSet from a BitSet.
    *
    * @param bits the mask bits.
    */
   public MaskBitSet(final BitSet bits, final int nCols, final int nRows, final int nSlices)
   {
      super(nCols * nRows * nSlices);
      this.nCols = (short) nCols;
      this.nRows = (short) nRows;
      this.nSlices = (short) nSlices;
      this.nFrames = 1;
      this.suggestedFileName = null;
      // The source must have exactly nCols*nRows*nSlices bits. The or() copies its set bits into
      // this all-clear set.
      if (bits.size() != super.size())
         throw new InternalError("unexpected initialisation bits size: expected " + super.size() + "; got " + bits.size());
      super.or(bits);
   }

   /**
    * Get the bits corresponding to a given slice in the mask.
    *
    * @param sliceNum the mask slice.
    * @return the bits representing the slice.
    */
   public BitSet getSliceBits(final int sliceNum)
   {
      final int nPixels = this.pixelsPerSlice();
      return this.get(sliceNum * nPixels, (sliceNum + 1) * nPixels);
   }

   /**
    * Set the bits corresponding to a given slice in the mask.
    *
    * @param sliceBits the bits to set.
    * @param sliceNum  the slice number to set them in.
    * @throws InternalError if the size of the BitSet is invalid.
    */
   public void setSliceBits(final BitSet sliceBits, final int sliceNum)
   {
      final int nPixels = this.pixelsPerSlice();
      // Bits are both set and cleared, so the slice's previous contents are fully replaced.
      if (nPixels != sliceBits.size())
         throw new InternalError("wrong number of bits");
      final int base = sliceNum * nPixels;
      for (int i = 0; i < nPixels; i++)
         if (sliceBits.get(i))
            this.set(base + i);
         else
            this.clear(base + i);
   }

   /**
    * Get the number of bits in each slice.
    *
    * @return the number of bits in each slice.
    */
   public int pixelsPerSlice()
   {
      return ((int) this.nCols) * ((int) this.nRows);
   }

   /**
    * Produce a resampled version of this mask.
    *
    * @param factors the resampling argument for each dimension.
    * @return the resampled MaskBitSet.
    * @throws InvalidImageException if the mask image cannot be resampled.
    */
   public MaskBitSet resample(final int[] factors)
           throws InvalidArgumentException, IOException, InvalidImageException
   {
      // The mask is rebuilt as a binary image so the general image resampler can be used.
      try (WritableImage unresampledImage = new NIFTIImage(this.nCols, this.nRows, this.nSlices, this.nFrames, ANZPixFormat.BINARY))
      {
         unresampledImage.putPix(this, true); // presentation pixels
         try (WritableImage resampledImage = ImageUtils.reSample(unresampledImage,
                 factors,
                 InterpolationType.LINEAR,
                 SubSampleType.BY_AVERAGING,
                 (MonitorWorker) null,
                 false))
         {
            // After linear interpolation, any non-zero resampled pixel becomes a set bit, because no
            // threshold is passed.
            return new MaskBitSet(resampledImage);
         }
      }
      catch (CancelledException e)
      {
         // Cancellation is rethrown as an unchecked InternalError.
         throw new InternalError("cancelled");
      }
   }

   /**
    * Get a 1x1x1mm Analyze WritableImage.
    *
    * @return the image.
    */
   public WritableImage toImage()
           throws IOException
   {
      WritableImage image = new NIFTIImage(this.nCols,
              this.nRows,
              this.nSlices,
              this.nFrames,
              ANZPixFormat.BINARY);
      image.putPix(this, true); // presentation pixels
      // The spacing is always 1 mm in each direction, whatever the spacing of the image the mask
      // came from.
      image.setPixelSpacing(new Float[]{1.0f, 1.0f, 1.0f});
      return image;
   }

   /**
    * Write this mask to an image file.
    *
    * @param fileName the name of the image file to write to.
    * @throws IOException           if there is a problem with the file system.
    * @throws InvalidImageException if there is a problem parsing the image.
    */
   public void write(final String fileName)
           throws InvalidImageException, IOException
   {
      // The temporary image is closed once written, even if the write fails.
      try (WritableImage image = this.toImage())
      {
         image.write(fileName);
      }
   }

   /**
    * Get the suggested filename associated with this mask.
    *
    * @return the filename name, or <code>null</code> if it doesn't have one.
    */
   public String getSuggestedFileName()
   {
      return this.suggestedFileName;
   }

   /**
    * Image properties
    */
   private final String suggestedFileName;
   private final short nCols;
   private final short nRows;
   private final short nSlices;
   private final short nFrames;
}

package com.velsavia.apps.cest;

import com.velsavia.apps.mask.MaskBitSet;
import com.velsavia.dynamic.DynamicMaskSelectorWorker;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.util.Build;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.io.File;
import java.io.IOException;

/**
 * Abstract class to handle creation of image-derived spectrum plots (on a spatial image mask).
 */
abstract class SpectrumWorker extends MonitorWorker
{
   /**
    * The tool calling the worker.
    */
   final CestAnalysisFrame tool;

   /**
    * The image displayer.
    */
   final ImageViewer displayer;

   /**
    * The input images from which to calculate the spectra.
    */
   ReadableImage[] images;

   /**
    * If true, slices are all contiguous frequency offsets.
    * Otherwise they are interleaved.
    */
   protected final boolean contiguous;

   /**
    * Slice width in pixels.
    */
   protected int width;

   /**
    * Slice height in pixels.
    */
   protected int height;

   /**
    * Number of slices in each individual image.
    */
   protected int nSlices;

   /**
    * Total number of slices (slices*frequency offsets).
    */
   protected int totalSlices;

   /**
    * The total number of pixels per slice.
    */
   protected final int pixelsPerSlice;

   /**
    * Number of slices per frequency offset.
    */
   protected final int slices;

   /**
    * The frequency offsets.
    */
   protected float freqOffsets[];

   /**
    * The mask (or null for no mask) of which pixels to use for the analysis. If no mask, all pixels are used.
    */
   MaskBitSet maskSelection;

   /**
    * Threshold (or null for no mask) to threshold pixels on. Mutually exclusive with maskSelection.
    */
   final Double maskThreshold;

   /**
    * The file containing the mask, if specified.
    */
   final File maskFile;

   /**
    * Pixel size for all slices (mm).
    */
   float pixelXSize = 1.0f;

   /**
    * Pixel size for all slices (mm).
    */
   float pixelYSize = 1.0f;

   /**
    * Distance between slices (mm).
    */
   float pixelZSize = 1.0f;

   /**
    * Slice offsets.
    */
   final SliceOffset[] sliceOffsets;

   /**
    * If true, slices are interleaved with all frequency offsets at each slice location appearing in
    * succession in the image(s). If false, then all slices at each frequency offset are stored before the next
    * frequency offset.
    */
   final boolean interleaved;

   /**
    * Check the header information for each image in turn.
    *
    * @param tool        the tool that is creating this.
    * @param displayer   the image displayer.
    * @param progName    the name to be used as the monitor window title.
    * @param images      the input images.
    * @param slices      the number of slices per frequency offset in the image(s).
    * @param freqOffsets the frequency offsets, or null to get them from the input images.
    * @param contiguous  if true, slices are all contiguous frequency offsets, otherwise they are interleaved.
    * @throws InvalidImageException    if there is a problem with the images.
    * @throws InvalidArgumentException if an argument to the tool is invalid.
    */
   protected SpectrumWorker(CestAnalysisFrame tool,
                            ImageViewer displayer,
                            String progName,
                            ReadableImage[] images,
                            int slices,
                            float[] freqOffsets,
                            boolean contiguous,
                            Double maskThreshold,
                            MaskBitSet maskSelection,
                            File maskFile,
                            boolean interleaved)
           throws InvalidImageException, InvalidArgumentException
   {
      super(tool, progName);
      this.tool = tool;
      this.displayer = displayer;
      this.interleaved = interleaved;

      this.slices = slices;
      // checkImages() sets width and height, so it must run before the final pixelsPerSlice is
      // computed.
      this.checkImages(images);
      this.images = images;
      this.pixelsPerSlice = this.width * this.height;

      if (freqOffsets == null)
      {
         // no frequency offsets given, so get them from the input images
         this.freqOffsets = CEST.getFrequencyOffsets(images);
         // Offsets read from the images that come back null or empty are rejected here. Offsets
         // passed in by the caller are only checked by the count test below.
         if (this.freqOffsets == null || this.freqOffsets.length == 0)
            throw new InvalidImageException("could not find frequency offsets from the input image" + (images.length > 1 ? "s" : ""));
      }
      else
         this.freqOffsets = freqOffsets;

      // Fewer than 3 offsets are rejected whether the offsets were passed in or read from the
      // images.
      if (this.freqOffsets.length < 3)
         throw new InvalidImageException("at least 3 unique frequency offsets are needed; only " + this.freqOffsets.length + " found");

      // makeSliceOffsets() runs before the multi-image checks below, so its layout errors are
      // reported first.
      this.sliceOffsets = makeSliceOffsets(images, this.freqOffsets, slices, contiguous);
      if (images.length > 1)
      {
         if (contiguous)
         {
            if (slices != images.length)
               throw new InvalidArgumentException("number of slices (" + slices +
                                                  ") does not match number of input images (" + images.length + ")");
         }
         else if (slices != images[0].getNSlices())
            throw new InvalidArgumentException("number of slices (" + slices +
                                               ") does not match number of slices in input images (" + images[0].getTotalNSlices() + ")");
      }
      this.contiguous = contiguous;
      this.maskThreshold = maskThreshold;
      this.maskSelection = maskSelection;
      this.maskFile = maskFile;
   } // SpectrumWorker() constructor

   private void checkImages(ReadableImage[] images)
           throws InvalidArgumentException
   {
      // All images must share the first image's presentation pixel type, and readPixels() relies
      // on this.
      PixelDataType imagePixelDataType = null;

      int imageCount = 0;
      int firstImageTotalSlices = 0;
      for (ReadableImage image : images)
      {
         PixelDataType pixelDataType = image.getPresentationPixelDataType();
         if (imageCount == 0)
            imagePixelDataType = pixelDataType;
         else if (imagePixelDataType != pixelDataType)
            throw new InvalidArgumentException("images with mixed pixel data types cannot be processed");

         int imageWidth = image.getNCols();
         int imageHeight = image.getNRows();
         int imageNSlices = image.getNSlices();
         int imageTotalNSlices = image.getTotalNSlices();

         // Columns, rows, per-image slices and total slices must each equal the first image's
         // values.
         if (imageCount > 0)
         {
            if (imageWidth != this.width)
               throw new InvalidArgumentException("number of columns in input image " +
                       images[imageCount].getSuggestedFileName() +
                       " does not match the number in the first image");
         }
         else
            this.width = imageWidth;

         if (imageCount > 0)
         {
            if (imageHeight != this.height)
               throw new InvalidArgumentException("number of rows in input image " +
                       images[imageCount].getSuggestedFileName() +
                       " does not match the number in the first image");
         }
         else
            this.height = imageHeight;

         if (imageCount > 0)
         {
            if (imageNSlices != this.nSlices)
               throw new InvalidArgumentException("number of slices in input image " +
                       images[imageCount].getSuggestedFileName() +
                       " does not match the number in the first image");
         }
         else
            this.nSlices = imageNSlices;

         if (imageCount > 0)
         {
            if (imageTotalNSlices != firstImageTotalSlices)
               throw new InvalidArgumentException("number of slices in input image " +
                       images[imageCount].getSuggestedFileName() +
                       " does not match the number in the first image");
         }
         else
            firstImageTotalSlices = imageTotalNSlices;

         // The total is a sum over images. For example, 3 images of 10 slices give 30.
         this.totalSlices += imageTotalNSlices;

         // Pixel sizes come from the first image only. Any size missing from its header stays at
         // 1.0 mm.
         if (imageCount == 0) // check pixel sizes of first input image only
         {
            try
            {
               this.pixelXSize = images[imageCount].getPixelXSize();
            }
            catch (ParameterNotSetException ignored)
            {
            }
            try
            {
               this.pixelYSize = images[imageCount].getPixelYSize();
            }
            catch (ParameterNotSetException ignored)
            {
            }
            try
            {
               this.pixelZSize = images[imageCount].getPixelZSize();
            }
            catch (ParameterNotSetException ignored)
            {
            }
         }
         imageCount++;
      }

      // When the summed slices equal the first image's slice count, as for one image whose
      // getNSlices() and getTotalNSlices() are both 30, nSlices becomes 1.
      if (this.totalSlices == this.nSlices)
         this.nSlices = 1;
   }

   /**
    * Create a list of which slices relate to which frequency offsets.
    *
    * @param freqOffsets the frequency offsets.
    * @param slices      the number of slices per frequency offset in the image(s).
    * @param contiguous  if true, slices are all contiguous frequency offsets, otherwise they are interleaved.
    * @return an array of SliceOffset object.
    */
   private SliceOffset[] makeSliceOffsets(ReadableImage[] inputImages,
                                          float[] freqOffsets,
                                          int slices,
                                          boolean contiguous)
           throws InvalidImageException
   {
      // This size is slices * offsets, and both branches below check that the images fill exactly
      // that many entries.
      SliceOffset[] theseSliceOffsets = new SliceOffset[slices * freqOffsets.length];
      // create slice order (useful if multiple images per frequency offset in this z-stack)
      int nImages = inputImages.length;
      // With one image the contiguous flag is not consulted, and all slices for one offset are
      // taken as consecutive.
      if (nImages == 1)
      {
         int nSlices = inputImages[0].getTotalNSlices(); // all z-stacks are in the same file
         if (slices * freqOffsets.length != nSlices)
            throw new InvalidImageException(Integer.toString(slices) +
                                            " slice locations and " + freqOffsets.length +
                                            " frequency offsets is not compatible with and input image with " +
                                            nSlices + " slices");

         theseSliceOffsets = new SliceOffset[nSlices];
         int slice = 0;
         int freqOffsetNumber = 0;
         // The offset index advances every `slices` slices. With slices = 3, slices 0 to 2 get
         // offset 0 and slices 3 to 5 get offset 1.
         for (int i = 0; i < nSlices; i++)
         {
            if (slice == slices)
            {
               slice = 0;
               freqOffsetNumber++;
            }
            theseSliceOffsets[i] = new SliceOffset(0, i, freqOffsets[freqOffsetNumber]);
            slice++;
         }
      }
      else // each image contains a single frequency offset
      {
         // check the consistency of the input images
         if (contiguous)
         {
            // When contiguous, each image holds every offset, and there is one image per slice
            // location.
            if (inputImages[0].getTotalNSlices() != freqOffsets.length)
               throw new InvalidImageException("with contiguous frequency offsets, each input image must have "
                                               + freqOffsets.length + " slices");
            if (inputImages.length != slices)
               throw new InvalidImageException("with contiguous frequency offsets, " + slices + " input images are expected");
         }
         else
         {
            // When not contiguous, each image holds one offset across all slice locations, and
            // there is one image per offset.
            if (inputImages[0].getTotalNSlices() != slices)
               throw new InvalidImageException("with contiguous frequency offsets, each input image must have " + slices + " slice" + (slices > 1 ? "s" : ""));
            if (inputImages.length != freqOffsets.length)
               throw new InvalidImageException("with contiguous frequency offsets, " + freqOffsets.length + " input images are expected");
         }
         int index = 0;
         for (int i = 0; i < nImages; i++)
         {
            int nSlicesThisImage = inputImages[i].getTotalNSlices();
            for (int k = 0; k < nSlicesThisImage; k++)
            {
               int freqOffsetNumber;
               if (contiguous)
                  freqOffsetNumber = k;
               else
                  freqOffsetNumber = i;
               theseSliceOffsets[index++] = new SliceOffset(i, k, freqOffsets[freqOffsetNumber]);
            }
         }
      }

      return theseSliceOffsets;
   }

   /**
    * Read float pixels from the matching slices in a 4D image.
    *
    * @param inputImages  the input images.
    * @param width        the number of columns in each slice.
    * @param height       the number of rows in each slice.
    * @param slices       the number of z-stack slices per frequency offset (which are all concatenated into a single image).
    * @param freqOffsets  the frequency offsets.
    * @param sliceOffsets the slice / frequency offsets.
    * @param contiguous   if true, progress of reading is reported on standard output.
    * @return a two-dimensional array of pixels.
    * These arrays have this dimension: pixels[freqOffsetNumber][adjacentSliceNumber * width +i].
    * @throws InvalidImageException if the pixels of an input image cannot be read.
    */
   protected float[][] readPixels(ReadableImage[] inputImages,
                                  int width,
                                  int height,
                                  int slices,
                                  float freqOffsets[],
                                  SliceOffset[] sliceOffsets,
                                  boolean contiguous)
           throws InvalidImageException
   {
      int nFreq = freqOffsets.length;
      // The layout is pixels[freq][slice * pixelsPerSlice + i], so all slice locations for one
      // offset sit in one row.
      float pixels[][] = new float[nFreq][pixelsPerSlice * slices];

      Twiddler twiddler = null;
      if (contiguous)
      {
         System.out.print(this.getProgName() + ": reading image data ");
         twiddler = new Twiddler();
      }

      // One pixel type serves every image, which is valid because checkImages() rejected mixed
      // types.
      PixelDataType pixelType = inputImages[0].getPresentationPixelDataType();
      if (inputImages.length == 1) // assume all slices in same image
      {
         for (int slice = 0; slice < slices; slice++)
         {
            for (int freq = 0; freq < nFreq; freq++)
            {
               if (twiddler != null)
                  twiddler.twiddle();

               // The index follows the single-image layout from makeSliceOffsets(). With slices =
               // 3, freq = 2 and slice = 1, entry 7 is read, which is image slice 7.
               int sliceNumber = sliceOffsets[freq * slices + slice].slice;
               float[] slicePixels = pixelType.getPixelsAsFloat(inputImages[0].getSlice(sliceNumber));
               for (int i = 0; i < pixelsPerSlice; i++)
                  pixels[freq][slice * pixelsPerSlice + i] = slicePixels[i];
            }
         }
      }
      else // each file contains one frequency offset
      {
         for (int freq = 0; freq < nFreq; freq++)
         {
            for (int slice = 0; slice < slices; slice++)
            {
               if (twiddler != null)
                  twiddler.twiddle();
               // With contiguous offsets, image number slice holds offset freq at slice freq;
               // otherwise image number freq holds every slice location for that offset.
               float[] slicePixels = pixelType.getPixelsAsFloat(this.contiguous ?
                                                                inputImages[slice].getSlice(freq) :
                                                                inputImages[freq].getSlice(slice));
               for (int i = 0; i < pixelsPerSlice; i++)
                  pixels[freq][slice * pixelsPerSlice + i] = slicePixels[i];
            }
         }
      }
      if (twiddler != null)
         twiddler.done("done.");
      return pixels;
   } // readPixels(...)


   /**
    * Add audit information to an image.
    *
    * @param outputImage the output image to write to.
    * @throws IOException if the audit information could not be written to the output image.
    */
   void addAuditInfo(WritableImage outputImage)
           throws IOException
   {
      outputImage.appendAuditInfo("Vendor", "Example_Vendor");
      outputImage.appendAuditInfo("Build version", Build.getVersion());
      outputImage.appendAuditInfo("Class that created this image", this.getClass().getSimpleName());

      // Offsets are comma-separated with no trailing comma. For example, {-1.0, 0.0, 1.0} becomes
      // "-1.0,0.0,1.0".
      StringBuilder offsetsStringBuilder = new StringBuilder();
      int count = 0;
      for (float freqOffset : this.freqOffsets)
      {
         offsetsStringBuilder.append(Float.toString(freqOffset));
         if (count != this.freqOffsets.length - 1)
            offsetsStringBuilder.append(",");
         count++;
      }
      outputImage.appendAuditInfo("Frequency offsets", offsetsStringBuilder.toString());
      DynamicMaskSelectorWorker.appendMaskAuditInfo(outputImage, false,
                                                    0.0F, this.maskThreshold, this.maskSelection, this.maskFile);
      StringBuilder imageNames;
      // Images with no suggested file name are listed as "<unknown>" so the list keeps one entry
      // per image.
      if (this.images[0].getSuggestedFileName() == null)
         imageNames = new StringBuilder("<unknown>");
      else
         imageNames = new StringBuilder(this.images[0].getSuggestedFileName());
      for (int i = 1; i < this.images.length; i++)
      {
         if (this.images[i].getSuggestedFileName() == null)
            imageNames.append(",<unknown>");
         else
            imageNames.append("," + this.images[i].getSuggestedFileName());
      }
      outputImage.appendAuditInfo("Input images", imageNames.toString());
   }

   /**
    * Closes the output image, and the input images if requested, ignoring close failures.
    *
    * @param closeInputs true if the input images are to be closed too.
    * @param outputImage the output image.
    */
   void closeImages(final boolean closeInputs, final ReadableImage outputImage)
   {
      if (closeInputs)
         ImageUtils.closeImages(this.images);
      ImageUtils.closeImages(outputImage);
   } // closeImages() method

} // class SpectrumWorker

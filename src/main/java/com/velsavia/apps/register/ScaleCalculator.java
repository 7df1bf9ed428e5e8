package com.velsavia.apps.register;

import com.velsavia.image.Histogram;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;

/**
 * Utility class to calculate the relative scale of two images from their auto-cropped extents.
 *
 */
public class ScaleCalculator
{
   /**
    * Calculates the relative scaling between two images.
    *
    * @param image1 the first image.
    * @param image2 the second image.
    * @return the relative scaling between the images, based on the autocropped area of the images,
    * or 1 if the pixel sizes are not set.
    * @throws InvalidImageException if one or both of the images is invalid.
    */
   public static float calculateScale(ReadableImage image1, ReadableImage image2)
   throws InvalidImageException
   {
      PixelDataType dataType1 = image1.getPresentationPixelDataType();
      double auto1;
      // Binary images are cropped at level 1. Other images use the Otsu threshold of their whole
      // histogram as the autocrop level.
      if (dataType1 == PixelDataType.BINARY)
         auto1 = 1.0;
      else
      {
         Object pix = image1.getPix();
         Histogram histogram = new Histogram(pix,
                                             0,
                                             dataType1.getNPixels(pix),
                                             dataType1);
         auto1 = histogram.otsuThreshold();
      }

      PixelDataType dataType2 = image2.getPresentationPixelDataType();
      double auto2;
      if (dataType2 == PixelDataType.BINARY)
         auto2 = 1.0;
      else
      {
         Object pix = image2.getPix();
         Histogram histogram = new Histogram(pix,
                                             0,
                                             dataType2.getNPixels(pix),
                                             dataType2);
         auto2 = histogram.otsuThreshold();
      }

      ReadableImage cropped1 = ImageUtils.autoCrop(image1, auto1);
      ReadableImage cropped2 = ImageUtils.autoCrop(image2, auto2);

      try
      {
         // This is the mean of the physical width ratio and the physical height ratio of the
         // cropped images. For example, 100×1.0 over 50×1.0 gives 2.0, and 60×1.0 over 40×1.0
         // gives 1.5, so the result is 1.75.
         return (float)((cropped1.getNCols()*cropped1.getPixelXSize()/(cropped2.getNCols()*cropped2.getPixelXSize()) +
                         cropped1.getNRows()*cropped1.getPixelYSize()/(cropped2.getNRows()*cropped2.getPixelYSize()))/2);
      }
      catch (ParameterNotSetException e)
      {
         // If any pixel size is unset, the result is 1 for no scaling.
         return 1.0F;
      }
   }

    /**
    * Prints the calculated pixel size scaling factor for a first image compared to a second.
    *
    * @param args the name of the first image, the name of the second.
    */
   public static void printScale(String[] args)
   {
      // Every Throwable is caught, including a missing second argument, and leads to exit status
      // -1.
      try
      {
         float scale = ScaleCalculator.calculateScale(ImageUtils.getReadableImage(args[0]),
                                                      ImageUtils.getReadableImage(args[1]));

         System.out.println("Scale=" + scale);
      }
      catch (Throwable e)
      {
         e.printStackTrace();
         System.exit(-1);
      }
   }
}

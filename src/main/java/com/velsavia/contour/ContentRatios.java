package com.velsavia.contour;

import com.velsavia.image.InvalidImageException;

/**
 * Class for computing content ratios from grey-matter and white-matter pve maps and an image.
 */
public class ContentRatios
{
   /**
    * Computes the pve-weighted mean image values for GM, for WM, and for both together.
    * Each pixel is counted as GM where its GM pve exceeds its WM pve, and as WM otherwise.
    */
   static float[] computeRatios(float[] maskImage, float[] gmPve, float[] wmPve)
      throws InvalidImageException
   {
      double gmRelaxation = 0d;
      double wmRelaxation = 0d;
      double nGmPixels = 0d;
      double nWmPixels = 0d;

      // gmPve and wmPve must be at least as long as maskImage.
      for (int i = 0; i < maskImage.length; i++)
      {
         // Numerator and denominator both take only the dominant class.
         if (gmPve[i] > wmPve[i])
         {
            gmRelaxation += maskImage[i] * gmPve[i];
            nGmPixels += gmPve[i];
         }
         else // WM
         {
            wmRelaxation += maskImage[i] * wmPve[i];
            nWmPixels += wmPve[i];
         }
      } // for each pixel
      // A non-positive total would make the division meaningless, so it throws instead.
      if (nGmPixels <= 0d)
         throw new InvalidImageException("total GM content must be positive");
      if (nWmPixels <= 0d)
         throw new InvalidImageException("total WM content must be positive");
      // The order is GM mean, WM mean, then the combined mean over both contents.
      return new float[]{
            (float)(gmRelaxation / nGmPixels),
            (float)(wmRelaxation / nWmPixels),
            (float)((gmRelaxation + wmRelaxation) / (nGmPixels + nWmPixels))
         };
   } // computeRatios()

} // ContentRatios class

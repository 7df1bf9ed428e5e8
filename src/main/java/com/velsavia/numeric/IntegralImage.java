package com.velsavia.numeric;

import java.awt.Rectangle;

/**
 * A class for computing the integral image, which can be used to find the sum of values in any rectangular region in
 * constant time.
 *
 */
public class IntegralImage
{
   /**
    * Has one more row and column than the data. Row 0 and column 0 stay zero, so no bounds checks
    * are needed at the edges.
    */
   public float integral[][];

   /**
    * Default constructor.
    * <p>
    * Only use this constructor if you want to call update() later.
    * Otherwise use the constructor that directly computes the integral array.
    */
   public IntegralImage()
   {
   }

   /**
    * Construct the instance, computing the integral array immediately from the given data.
    * @param data the data array.
    */
   public IntegralImage(float[][] data)
   {
      this.computeIntegral(data);
   }

   /**
    * Computes and stores the integral image (array) from the given data.
    * @param data the data array.
    */
   protected void computeIntegral(float[][] data)
   {
      // Assumes at least one row and that every row is as long as row 0.
      integral = new float[data.length + 1][data[0].length + 1];

      for (int y = 0; y < data.length; y++)
      {
         for (int x = 0; x < data[0].length; x++)
         {
            // Each cell holds the sum of all data above and left of it. Data [[1, 2], [3, 4]]
            // gives integral[2][2] = 10.
            integral[y + 1][x + 1] = data[y][x] + integral[y + 1][x] + integral[y][x + 1] - integral[y][x];
         }
      }
   }

   /**
    * Computes the sum of pixel values within the given rectangular region.
    * @param x1 the x-axis coordinate of top left corner of the region.
    * @param y1 the y-axis coordinate of top left corner of the region.
    * @param x2 the x-axis coordinate of bottom right corner of the region.
    * @param y2 the y-axis coordinate of bottom right corner of the region.
    * @return the sum of pixel values in the given region.
    */
   public float sumRegion(int x1,
                          int y1,
                          int x2,
                          int y2)
   {
      // x2 and y2 are exclusive. With the data above, sumRegion(1, 1, 2, 2) = 1 + 10 - 3 - 4 = 4,
      // which is the single value at data[1][1].
      return (integral[y1][x1] + integral[y2][x2] - integral[y1][x2] - integral[y2][x1]);
   }

   /**
    * Computes the sum of pixel values within the given rectangle region.
    * @param rect the rectangle.
    * @return the sum of pixel values in the given region.
    */
   public float sumRegion(Rectangle rect)
   {
      int x1 = Math.round(rect.x);
      int y1 = Math.round(rect.y);
      // x + width is the exclusive corner that sumRegion expects, so the rectangle covers exactly
      // width by height cells.
      int x2 = Math.round(rect.x + rect.width);
      int y2 = Math.round(rect.y + rect.height);

      return (this.sumRegion(x1, y1, x2, y2));
   }

   /**
    * Updates the integral image (array) with the given data.
    * @param data the new data array.
    */
   public void update(float[][] data)
   {
      this.computeIntegral(data);
   }

} // IntegralImage class

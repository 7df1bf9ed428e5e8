/*
 * Reads the image named by the first command-line argument and prints its Otsu threshold, or 1 for
 * binary images; any error, including a missing argument, is printed as a stack trace.
 */
package com.velsavia.image;

/**
	 * This is a test class.
	 */
	public class OtsuTest {

	 public static void main(String args[]) {
	  try {
	   ReadableImage rm = ImageUtils.getReadableImage(args[0]);

	   final PixelDataType dataType = rm.getPresentationPixelDataType();
	   double i;
	   if (dataType == PixelDataType.BINARY) {
	    /* a binary image is thresholded at 1 */
	    i = 1.0;
	   }
	   else {
	      Object pixels = rm.getPix();
	      int nPixels = dataType.getNPixels(pixels);
         // The histogram covers the whole pixel array, from index 0 through nPixels.
         Histogram h = new Histogram(pixels,
	                                    0,
	                                    nPixels,
	                                    dataType);
	      i = h.otsuThreshold();
	     }
	    System.out.println("OtsuThreshold="+i);
	   }
	  catch (Throwable t) {
	   t.printStackTrace();
	  }
	 }

	}

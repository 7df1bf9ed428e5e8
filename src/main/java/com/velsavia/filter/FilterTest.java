/*
 * A command-line test driver for the spatial filters: it loads one image named by the first
 * argument and runs it through 2-D and 3-D Gaussian blur, median, patch similarity, Laplacian and
 * sharpen filters, the three Sobel directions, the Sobel magnitude filter when the pixel layout
 * allows it, and 2-D and 3-D versions of every morphological operator. Each result is written into
 * a TestResults directory under the input's file name plus a suffix that names the test, and is
 * closed before the next test begins. Earlier results for the same input are deleted first. Any
 * failure in loading, filtering or writing is printed and ends the program with the unit-test
 * failure status.
 */
package com.velsavia.filter;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.Platform;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The <code>FilterTest</code> class is used to test the SpatialFilter classes.
 * It takes a test image file as the first and only argument, and will give errors if
 * it doesn't get it.
 *
 */
class FilterTest
{
   /**
    * Main function: used to test the SpatialFilter classes. It takes a test image file
    * as the first and only argument, and will give errors if it doesn't get it.
    * See the source code for more details.
    *
    * @param args the test image file.
    */
   public static void main(String[] args)
   {
      // check we got the test image
      if (args.length < 1)
      {
         // Without an image path there is nothing to test, and args[0] is read below without any
         // other check. System.exit ends the JVM here, so execution never continues past this
         // block.
         System.err.println("FAILED: not enough arguments.");
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }

      // try to create the image
      try
      {
         // The output directory is relative to the working directory and is created on the first
         // run, so later runs reuse it.
         File dir = new File("TestResults");
         if (!dir.exists())
            Platform.createDirectories(dir.toPath());
         // Removes leftovers from earlier runs on the same input by prefix match on the input's
         // last path component. Files from other inputs stay, but any name that merely begins with
         // that component is also deleted; an input whose last component is "head" would also
         // clear a file named "headCT".
         for (String filename : dir.list())
            if (filename.startsWith(ImageName.getLastPathComponent(args[0])))
               new File(dir, filename).delete();

         // This single loaded image is the input to every test below, so each filter sees the same
         // source data rather than the previous test's output.
         ReadableImage image = ImageUtils.getReadableImage(args[0]);

         // so the test image should be in place ...
         // Test Gaussian blur - 2D
         SpatialFilter filter = GaussianBlurFilter.newInstance(image, new float[]{3.0f, 3.0f});
         // Each test block follows the same steps: build the filter, filter the source image, add
         // a test-specific suffix to the input name, keep only its last path component inside
         // TestResults, write, then close.
         System.out.println("Testing 2-D GaussianBlurFilter");
         WritableImage filtered = filter.filter(image);
         String fileName = ImageName.addSuffix(args[0], "2DGaussianBlur");
         File outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         // The suffix alone distinguishes each output file, so two tests that used the same suffix
         // would overwrite each other's results.
         filtered.write(outFile.toString());
         // The result is closed once written, before the variable is reused for the next test's
         // image.
         filtered.close();

         // Test Gaussian blur - 3D
         filter = GaussianBlurFilter.newInstance(image, new float[]{3.0f, 3.0f, 3.0f});
         System.out.println("Testing 3-D GaussianBlurFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "3DGaussianBlur");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test median filter 2D
         filter = new MedianFilter(new int[]{1, 5, 7}, BoundaryCondition.REFLECT);
         System.out.println("Testing 2-D MedianFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "2DMedian");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test median filter 3D
         filter = new MedianFilter(new int[]{3, 5, 7}, BoundaryCondition.PERIODIC);
         System.out.println("Testing 3-D MedianFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "3DMedian");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test patch similarity filter 2D
         PixelDataType dataType = image.getPresentationPixelDataType();
         // The patch similarity filters are built from the presentation pixel data type, not the
         // stored type that the Sobel magnitude check below reads.
         filter = new PatchSimilarityFilter(dataType, 10.0f, null, false);
         System.out.println("Testing 2-D PatchSimilarityFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "2DPatchSimilarity");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test patch similarity filter 3D
         filter = new PatchSimilarityFilter(dataType, null, 2.0f, true);
         System.out.println("Testing 3-D PatchSimilarityFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "3DPatchSimilarity");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test 2-D Laplacian filter
         filter = LaplacianFilter.new2DInstance(image, 5);
         System.out.println("Testing 2-D LaplacianFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "2DLaplacian");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test 3-D Laplacian filter
         filter = LaplacianFilter.new3DInstance(image, 3);
         System.out.println("Testing 3-D LaplacianFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "3DLaplacian");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test 2-D sharpen filter
         filter = SharpenFilter.new2DInstance(image, 3);
         System.out.println("Testing 2-D SharpenFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "2DSharpen");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test 3-D sharpen filter
         filter = SharpenFilter.new3DInstance(image, 5);
         System.out.println("Testing 3-D SharpenFilter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "3DSharpen");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test Sobel x filter
         filter = SobelFilter.new3DXInstance(image);
         System.out.println("Testing Sobel x-filter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "SobelX");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test Sobel y filter
         filter = SobelFilter.new3DYInstance(image);
         System.out.println("Testing Sobel y-filter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "SobelY");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test Sobel z filter
         filter = SobelFilter.new3DZInstance(image);
         System.out.println("Testing Sobel z-filter");
         filtered = filter.filter(image);
         fileName = ImageName.addSuffix(args[0], "SobelZ");
         outFile = new File(dir, ImageName.getLastPathComponent(fileName));
         filtered.write(outFile.toString());
         filtered.close();

         // Test Sobel magnitude filter
         if (image.getStoredPixelDataType().getArrayElementsPerPixel() < 2)
         {
            // Runs only when the stored pixel type uses fewer than two array elements per pixel.
            // Images whose pixels span several array elements skip this test and write no
            // SobelMagnitude file.
            filter = SobelFilter.MagnitudeFilter.new3DInstance(image);
            System.out.println("Testing Sobel magnitude filter");
            filtered = filter.filter(image);
            fileName = ImageName.addSuffix(args[0], "SobelMagnitude");
            outFile = new File(dir, ImageName.getLastPathComponent(fileName));
            filtered.write(outFile.toString());
            filtered.close();
         }

         // test morphological operations
         for (MorphologicalOperator.Op operator : MorphologicalOperator.Op.values())
         {
            // test 2-D morphological operators
            filter = MorphologicalOperator.newCircular2DInstance(7, operator, BoundaryCondition.FIXED);
            // Both the 2-D circular and the 3-D spherical instance run for each value of Op.
            // Putting the operator name in the suffix gives every operator its own pair of output
            // files.
            System.out.println("Testing 2-D MorphologicalOperator.Op." + operator);
            filtered = filter.filter(image);
            fileName = ImageName.addSuffix(args[0], "2D" + operator);
            outFile = new File(dir, ImageName.getLastPathComponent(ImageName.getLastPathComponent(fileName)));
            filtered.write(outFile.toString());
            filtered.close();

            // test 3-D morphological operators
            filter = MorphologicalOperator.newSpherical3DInstance(5, operator, BoundaryCondition.REFLECT);
            System.out.println("Testing 3-D MorphologicalOperator.Op." + operator);
            filtered = filter.filter(image);
            fileName = ImageName.addSuffix(args[0], "3D" + operator);
            outFile = new File(dir, ImageName.getLastPathComponent(fileName));
            filtered.write(outFile.toString());
            filtered.close();
         }
      } // try
      catch (FileNotFoundException e)
      {
         // FileNotFoundException must be caught before IOException because it is a subclass;
         // reversing the two would make this handler unreachable and the class would not compile.
         // Every handler reports the message and exits with the failure status.
         System.err.println("FAILED: " + e.getMessage());
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      catch (IOException e)
      {
         System.err.println("FAILED: " + e.getMessage());
         // Other I/O failures, such as creating the results directory or writing an output image,
         // end up here.
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      catch (InvalidArgumentException e)
      {
         System.err.println("FAILED: " + e.getMessage());
         // Reached when a filter is constructed with arguments it rejects.
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
      catch (InvalidImageException e)
      {
         System.err.println("FAILED: " + e.getMessage());
         // Reached when a filter cannot process this image, so the tests after the failing one do
         // not run.
         System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
      }
   } // main()

} // class FilterTest

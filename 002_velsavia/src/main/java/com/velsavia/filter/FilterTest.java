/*
 * Runs each filter in the package over one input image, as a command-line check that writes every
 * result to a TestResults folder in the working directory. It first checks for a path argument and
 * prepares the folder. It then reads the image once and, for each filter, builds it, filters that
 * image, writes the output under a filter-specific suffixed name and closes the output. Any of the
 * four checked exceptions prints a FAILED message and exits with the unit-test failure status.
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
import com.velsavia.platform.i;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Tests the filter classes.<p>
 * Run from the command line: <tt>java com.velsavia.filter.FilterTest infile</tt>,
 * where infile is the name of an image file to test with.<p>
 * Output images are created in the folder "TestResults" in the current working directory.
 */
class FilterTest
{
	/**
	 * Main method for testing the filters..
	 *
	 * @param args the program arguments.
	 */
	public static void main(String[] args)
	{
		// Without a path there is no image to read, so the program exits here before args[0] is
		// used.
		if (args.length < 1)
		{
			System.err.println("FAILED: not enough arguments.");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		try
		{
			// The path is relative, so the folder is resolved against the current working
			// directory.
			final File outFolder = new File("TestResults");
			// The folder is created only when it is absent; an existing folder is kept, and its
			// earlier outputs for this input are deleted below.
			if (!outFolder.exists())
				i.b(outFolder.toPath());
			// delete any existing output
			for (String outFile : outFolder.list())
				if (outFile.startsWith(ImageName.getLastPathComponent(args[0])))
					(new File(outFolder, outFile)).delete();

			// This one image object is handed to every filter below, so each filter receives it
			// rather than the previous filter's output.
			final ReadableImage inImage = ImageUtils.getReadableImage(args[0]);

			// The 2-D and 3-D Gaussian cases differ only in the length of the float array, two
			// entries here and three below.
			final SpatialFilter gaussian2DFilter = GaussianBlurFilter.newInstance(inImage, new float[]{3.0F, 3.0F});
			System.out.println("Testing 2-D GaussianBlurFilter");
			final WritableImage gaussian2DOut = gaussian2DFilter.filter(inImage);
			// The suffix is added to the full input path, and only the last path component is
			// kept, so the file lands in TestResults whatever folder the input came from.
			gaussian2DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DGaussianBlur"))).toString());
			// Each output is closed right after it is written, before the next filter runs.
			gaussian2DOut.close();

			final SpatialFilter gaussian3DFilter = GaussianBlurFilter.newInstance(inImage, new float[]{3.0F, 3.0F, 3.0F});
			System.out.println("Testing 3-D GaussianBlurFilter");
			final WritableImage gaussian3DOut = gaussian3DFilter.filter(inImage);
			gaussian3DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DGaussianBlur"))).toString());
			gaussian3DOut.close();

			// The 2-D median case differs from the 3-D one only in its first size entry (1 here, 3
			// below) and in its boundary condition.
			final SpatialFilter median2DFilter = new MedianFilter(new int[]{1, 5, 7}, BoundaryCondition.REFLECT);
			System.out.println("Testing 2-D MedianFilter");
			final WritableImage median2DOut = median2DFilter.filter(inImage);
			median2DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DMedian"))).toString());
			median2DOut.close();

			final SpatialFilter median3DFilter = new MedianFilter(new int[]{3, 5, 7}, BoundaryCondition.PERIODIC);
			System.out.println("Testing 3-D MedianFilter");
			final WritableImage median3DOut = median3DFilter.filter(inImage);
			median3DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DMedian"))).toString());
			median3DOut.close();

			// Both patch-similarity filters take their output pixel type from the input's
			// presentation type.
			final PixelDataType outputType = inImage.getPresentationPixelDataType();
			// The 2-D and 3-D patch cases differ in which of the two Float arguments is null and
			// in the boolean flag.
			final SpatialFilter patch2DFilter = new PatchSimilarityFilter(outputType, 10.0F, null, false);
			System.out.println("Testing 2-D PatchSimilarityFilter");
			final WritableImage patch2DOut = patch2DFilter.filter(inImage);
			patch2DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DPatchSimilarity"))).toString());
			patch2DOut.close();

			final SpatialFilter patch3DFilter = new PatchSimilarityFilter(outputType, null, 2.0F, true);
			System.out.println("Testing 3-D PatchSimilarityFilter");
			final WritableImage patch3DOut = patch3DFilter.filter(inImage);
			patch3DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DPatchSimilarity"))).toString());
			patch3DOut.close();

			// The Laplacian uses size 5 in 2-D and 3 in 3-D; the sharpen tests below swap these,
			// with 3 in 2-D and 5 in 3-D.
			final SpatialFilter laplacian2DFilter = LaplacianFilter.new2DInstance(inImage, 5);
			System.out.println("Testing 2-D LaplacianFilter");
			final WritableImage laplacian2DOut = laplacian2DFilter.filter(inImage);
			laplacian2DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DLaplacian"))).toString());
			laplacian2DOut.close();

			final SpatialFilter laplacian3DFilter = LaplacianFilter.new3DInstance(inImage, 3);
			System.out.println("Testing 3-D LaplacianFilter");
			final WritableImage laplacian3DOut = laplacian3DFilter.filter(inImage);
			laplacian3DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DLaplacian"))).toString());
			laplacian3DOut.close();

			final SpatialFilter sharpen2DFilter = SharpenFilter.new2DInstance(inImage, 3);
			System.out.println("Testing 2-D SharpenFilter");
			final WritableImage sharpen2DOut = sharpen2DFilter.filter(inImage);
			sharpen2DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2DSharpen"))).toString());
			sharpen2DOut.close();

			final SpatialFilter sharpen3DFilter = SharpenFilter.new3DInstance(inImage, 5);
			System.out.println("Testing 3-D SharpenFilter");
			final WritableImage sharpen3DOut = sharpen3DFilter.filter(inImage);
			sharpen3DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3DSharpen"))).toString());
			sharpen3DOut.close();

			// All three Sobel filters come from 3-D factories, one for each axis, and each writes
			// its own suffixed file.
			final SpatialFilter sobelXFilter = SobelFilter.new3DXInstance(inImage);
			System.out.println("Testing Sobel x-filter");
			final WritableImage sobelXOut = sobelXFilter.filter(inImage);
			sobelXOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "SobelX"))).toString());
			sobelXOut.close();

			final SpatialFilter sobelYFilter = SobelFilter.new3DYInstance(inImage);
			System.out.println("Testing Sobel y-filter");
			final WritableImage sobelYOut = sobelYFilter.filter(inImage);
			sobelYOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "SobelY"))).toString());
			sobelYOut.close();

			final SpatialFilter sobelZFilter = SobelFilter.new3DZInstance(inImage);
			System.out.println("Testing Sobel z-filter");
			final WritableImage sobelZOut = sobelZFilter.filter(inImage);
			sobelZOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "SobelZ"))).toString());
			sobelZOut.close();

			// The magnitude filter runs only when the stored pixel type has fewer than two array
			// elements per pixel; inputs with two or more skip it.
			if (inImage.getStoredPixelDataType().getArrayElementsPerPixel() < 2)
			{
				final SpatialFilter sobelMagnitudeFilter = SobelFilter.MagnitudeFilter.new3DInstance(inImage);
				System.out.println("Testing Sobel magnitude filter");
				final WritableImage sobelMagnitudeOut = sobelMagnitudeFilter.filter(inImage);
				sobelMagnitudeOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "SobelMagnitude"))).toString());
				sobelMagnitudeOut.close();
			}

			// Every Op value is tested twice: with a circular 2-D element of size 7 and FIXED
			// edges, and with a spherical 3-D element of size 5 and REFLECT edges. Because the op
			// name is in each suffix, every op writes distinct files.
			for (MorphologicalOperator.Op op : MorphologicalOperator.Op.values())
			{
				final SpatialFilter morph2DFilter = MorphologicalOperator.newCircular2DInstance(7, op, BoundaryCondition.FIXED);
				System.out.println("Testing 2-D MorphologicalOperator.Op." + op);
				final WritableImage morph2DOut = morph2DFilter.filter(inImage);
				morph2DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "2D" + op)))).toString());
				morph2DOut.close();

				final SpatialFilter morph3DFilter = MorphologicalOperator.newSpherical3DInstance(5, op, BoundaryCondition.REFLECT);
				System.out.println("Testing 3-D MorphologicalOperator.Op." + op);
				final WritableImage morph3DOut = morph3DFilter.filter(inImage);
				morph3DOut.write(new File(outFolder, ImageName.getLastPathComponent(ImageName.addSuffix(args[0], "3D" + op))).toString());
				morph3DOut.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is caught before IOException because it is a subclass;
			// swapping the order would not compile. All four handlers exit with the same status as
			// the missing-argument check.
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (IOException e)
		{
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidArgumentException e)
		{
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidImageException e)
		{
			System.err.println("FAILED: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

	} // main() method

} // class FilterTest

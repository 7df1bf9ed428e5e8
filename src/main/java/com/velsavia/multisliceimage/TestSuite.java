/*
 * Runs round-trip checks on the multi-slice image classes, one block per pixel data type, and ends
 * the process with the unit-test failure status at the first wrong value or unexpected exception.
 * Most blocks build a 7-column, 5-row, 5-slice image in memory and fill it with values derived
 * from the pixel indices. They write it, reopen it through ImageUtils, and read it back by slice,
 * by single pixel and by column range. They then resample it up and back down, write a one-slice
 * copy and convert it to the other file format with ImageWriter. Every step reads and writes files
 * in the working directory, so each block first deletes the files it is about to create, and some
 * conversions pass only when they throw InvalidImageException.
 */
package com.velsavia.multisliceimage;

import com.velsavia.image.DoubleComplex;
import com.velsavia.image.FloatComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.ImageWriter;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.SubSampleType;
import com.velsavia.image.WritableImage;
import com.velsavia.multisliceimage.Analyze.ANZException;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.UNC.UNCException;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Test suite for MultiSliceImage classes.
 */
class TestSuite
{
	/**
	 * Runs every check in sequence on the calling thread and never reads argv. State is held only
	 * in local variables and in files in the working directory, and later steps of a block reopen
	 * files written by earlier ones, so the write, close and reopen order inside a block must be
	 * kept. Every failure path calls System.exit, which does not return, so code after a failure
	 * branch runs only when the check passed and the final line prints only after a full pass.
	 */
	public static void main(String argv[])
	{
		// test putPix() with wrong small array size
		System.out.println("Testing putPix() with wrong array size (not allowed)");

		// Passing here means putPix rejects the call: any of the three caught exception types
		// counts as the expected rejection and only has its message printed. If putPix returns
		// normally, the next lines report the failure and exit.
		try
		{
			// Grey pixels in three dimensions, sized 2 by 256 by 256 and given in the same order
			// as the start and end index arrays below.
			int[] dimSizes = {2, 256, 256};
			UNCImage image = new UNCImage(UNCPixFormat.GREY, 3, dimSizes);

			// The region runs from {1, 1, 1} to {1, 255, 255}. With inclusive ends, as the column
			// reads later in this file treat them, that is 1 x 255 x 255 = 65025 pixels, while the
			// array below holds 256 x 256 = 65536 shorts, so putPix gets an array whose size does
			// not match the region.
			int[] startPos = {1, 1, 1};
			int[] endPos = {1, 255, 255};
			short[] pixVals = new short[256 * 256];
			// The array and both corners are valid on their own, so only the size mismatch can
			// make this call throw.
			image.putPix(pixVals, startPos, endPos);
			System.err.println("Failed: shouldn't be able to putPix() with wrong-sized array.");
			(new Exception()).printStackTrace();
			// Reached only when putPix accepted the wrong-sized array; exiting here keeps the run
			// from printing any later pass line.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (UNCException e)
		{
			System.out.println("   (gave error message \"" + e.getMessage() + "\")");
		}
		catch (InvalidImageException e)
		{
			System.out.println("   (gave error message \"" + e.getMessage() + "\")");
		}
		catch (IllegalArgumentException e)
		{
			System.out.println("   (gave error message \"" + e.getMessage() + "\")");
		}

		// This one try covers all the remaining blocks so that a CancelledException from any of
		// them reaches the single handler at the end of main; every other checked exception is
		// caught inside the block that raised it.
		try
		{
			// list the writable image classes for general use
			System.out.println("Testing static method getWritableImageClasses. Known WritableImage classes are: ");
			// The class list is only printed; nothing about its contents is checked.
			for (Class c : ImageUtils.getWritableImageClasses())
				System.out.println(" " + c.toString());

			// Shared sizes for the per-type blocks. With them the index sum iCol + iRow + iSlice
			// ranges from 0 to 6 + 4 + 4 = 14, which keeps the test values inside the narrowest
			// pixel types. The resample target {5, 5, 7} used in every block is these sizes in
			// slice, row, column order.
			final int nCols = 7;
			final int nRows = 5;
			final int nSlices = 5;

			// Testing signed byte

			System.out.println("Testing PixelDataType.BYTE:");

			// Old outputs are removed so that reopening by base name cannot pick up a file left by
			// an earlier run; File.delete just returns false when a file is absent.
			new File("SignedByteImage.nii").delete();
			new File("SignedByteImage.hdr").delete();
			new File("SignedByteImage.img").delete();
			try
			{
				// The NIFTI constructor takes the sizes in column, row, slice order plus a fourth
				// size of 1, the reverse of the {slice, row, column} index arrays that putPix and
				// getPix use below.
				WritableImage image = new NIFTIImage((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.BYTE));
				System.out.println("Class=" + image.getClass());
				// Identity axis vectors and an origin at (0, 0, 0) are set before any pixels are
				// written; every NIFTI block in this file passes the same values and true as the
				// last argument.
				image.setImageOrientationPositionPatient(new Vector3f[] {new Vector3f(1, 0, 0),
					new Vector3f(0, 1, 0),
					new Vector3f(0, 0, 1)},
					new Point3f(0, 0, 0),
					true);


				// put some values
				System.out.println("Testing putPix() for in-memory image");
				// Fills every voxel with the byte iCol + iRow + iSlice, indexed as {slice, row,
				// column}; for example voxel {2, 3, 4} gets 9. The pattern lets each later read
				// compute the expected value from its own indices.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							image.putPix(Byte.valueOf((byte) (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});
				System.out.println("Class=" + image.getClass());

				// write to disk
				System.out.println("Testing write() to disk file");
				// The image is written under a base name without an extension, and the reopen
				// below passes the same base name, so ImageUtils must locate the written file from
				// that name alone.
				image.write("SignedByteImage");
				System.out.println("Testing close()");
				// The in-memory image is closed before the file is reopened, so everything read
				// from here on comes from disk.
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// From here writableImage is the disk-based instance, and all reads and writes in
				// this block go through it until it is replaced after resampling.
				WritableImage writableImage = ImageUtils.getWritableImage("SignedByteImage");
				System.out.println("Class=" + writableImage.getClass());

				// check getSlice()
				System.out.println("Testing getSlice()");
				// Each slice comes back as a flat row-major array, so pixel (row, col) sits at row
				// * nCols + col; for example (3, 4) is at 3 * 7 + 4 = 25 and must hold 7 + iSlice.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// Casting null to byte[] selects the getSlice overload that takes a buffer
					// together with the slice index; later blocks call the form that takes only
					// the index.
					byte[] slice = (byte[]) writableImage.getSlice((byte[]) null, iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// Values 0 to 14 are the same as signed bytes and as ints, so widening
							// needs no mask here.
							int value = (int) slice[iRow * nCols + iCol];
							if (value != iCol + iRow + iSlice)
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + (iCol + iRow + iSlice) + "; got " + value);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				// For this type a single-index getPix returns a boxed Byte, which is unboxed
				// before the comparison with the int sum.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							if (((Byte) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).byteValue() != (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
				System.out.println("Testing putPix() for disk-base image");
				// Only slice 0 is rewritten, and with the values it already holds, so putPix on
				// the disk-based image is exercised without changing what the later checks expect.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(Byte.valueOf((byte) (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				// Low and high corners of the region to read, both inclusive: one slice, all rows
				// and one column. The result has nRows entries, one per row; for example column 3
				// of slice 2 must read 5, 6, 7, 8, 9 for rows 0 to 4.
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[1] = 0;
					highIndex[1] = nRows - 1;

					// The slice and row bounds are already set for this slice, so each pass of
					// this loop only moves the single column being read.
					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						byte[] pix = (byte[]) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
							if (pix[iRow] != (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}
				/***************************** test resampling ********************************/
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// The spacing set just above is 1, 1 and 5, and each of 2.5, 0.5 and 0.5 is half
				// of one of those values taken in reverse order. The null argument and false are
				// passed unchanged in every resample call in this file.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				// The int array asks for 5 x 5 x 7 voxels, the original slice, row and column
				// counts, so the twice-resampled image can be compared voxel for voxel with the
				// ramp that was written. Because the values are a linear ramp in every index,
				// linear interpolation followed by averaging can return them unchanged on the
				// original grid, and the exact comparisons below rely on that.
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// now check that image is the same as the original
				System.out.println("Testing ImageUtils.getWritableImage()");
				// The resampled image is passed through getWritableImage before it is read and
				// written, and it replaces the disk-based instance held in writableImage.
				writableImage = ImageUtils.getWritableImage(resampledImage);
				System.out.println("Testing getPix() to compare downsampled image to original");
				// Fresh corner arrays; this time each read covers one slice, one row and every
				// column, so pix holds nCols values indexed by column.
				lowIndex = new int[3];
				highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[2] = 0;
					highIndex[2] = nCols - 1;

					for (int iRow = 0; iRow < nRows; ++iRow)
					{
						lowIndex[1] = iRow;
						highIndex[1] = iRow;
						// For row 2 of slice 1 the seven values must be 3 through 9, one per
						// column.
						byte[] pix = (byte[]) writableImage.getPix(lowIndex, highIndex);

						for (int iCol = 0; iCol < nCols; ++iCol)
							if (pix[iCol] != (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								System.err.println("Expceted " + (iRow + iCol + iSlice) + " got " + pix[iCol]);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}

				// write to disk
				System.out.println("Writing resampled image to SignedByteImage.nii");
				// Every file the base name could map to, including a compressed .nii.gz, is
				// removed before writing with an explicit .nii extension, so only the new file
				// exists under that name.
				new File("SignedByteImage.img").delete();
				new File("SignedByteImage.hdr").delete();
				new File("SignedByteImage.nii").delete();
				new File("SignedByteImage.nii.gz").delete();
				writableImage.write("SignedByteImage.nii");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				// The second argument 1 asks for a one-slice image made from writableImage. Only
				// that copy is written and closed; the five-slice image stays open in
				// writableImage for the UNC conversion at the end of the block.
				resampledImage = ImageUtils.getWritableImage(writableImage, 1);
				resampledImage.write("SignedByteImage1Slice");
				resampledImage.close();

				// test put and get a complete image
				System.out.println("Testing getPix / putPix() (all pixels)");
				// Reopens the one-slice file read-write; reading every pixel and writing the same
				// values back must leave slice 0 holding iCol + iRow, since iSlice is 0 there.
				WritableImage oneSliceImage = new NIFTIImage("SignedByteImage1Slice", "rw");
				oneSliceImage.putPix(oneSliceImage.getPix(false), false);

				// The single slice is row-major, so pixel (4, 6) is at 4 * 7 + 6 = 34 and must
				// hold 10.
				byte[] pix = (byte[]) oneSliceImage.getSlice(0);
				for (int iRow = 0; iRow < nRows; ++iRow)
					for (int iCol = 0; iCol < nCols; ++iCol)
						if (pix[iRow * nCols + iCol] != (iCol + iRow))
						{
							System.err.println("Failed: wrong value, row=" + iRow + ", col=" + iCol + ". Expected " + (iCol + iRow) + "; got " + pix[iRow * nCols + iCol]);
							(new Exception()).printStackTrace();
							System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
						}

				// now try to convert to UNC
				new File("UNCSignedByteImage").delete();
				System.out.println("Testing write Signed Byte UNC image - should convert to signed short");
				try
				{
					// Converts the resampled five-slice signed byte image to a UNC file. In this
					// block an InvalidImageException is a failure, unlike the UINT, LONG and
					// BINARY blocks, where it is the expected outcome.
					ImageWriter.write(writableImage, "UNCSignedByteImage", UNCImage.class, false, false);
				}
				catch (InvalidImageException e)
				{
					System.err.println("Failed: " + e.getMessage());
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			catch (InvalidArgumentException e)
			{
				// No exception is expected anywhere in this block, so each caught type is reported
				// with its stack trace and ends the run.
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			// Printed only when no check in the block called System.exit.
			System.out.println("PixelDataType.BYTE: *** PASSED ***.");
			System.out.println();


			// Testing unsigned short
			System.out.println("Testing PixelDataType.USHORT:");

			new File("UnsignedShortImage.nii").delete();
			new File("UnsignedShortImage.hdr").delete();
			new File("UnsignedShortImage.img").delete();
			try
			{
				// Same sizes as before, with unsigned 16-bit pixels.
				WritableImage image = new NIFTIImage((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.USHORT));
				image.setImageOrientationPositionPatient(new Vector3f[] {new Vector3f(1, 0, 0),
					new Vector3f(0, 1, 0),
					new Vector3f(0, 0, 1)},
					new Point3f(0, 0, 0),
					true);

				// put some values
				System.out.println("Testing putPix() for in-memory image");
				// Values are 100 times the index sum, from 0 to 1400, boxed as Integer; an
				// unsigned 16-bit value above 32767 would not fit in a Java short.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							image.putPix(Integer.valueOf(100 * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				// write to disk
				System.out.println("Testing write() to disk file");
				// Written under the base name only; the reopen below uses the same name.
				image.write("UnsignedShortImage");
				System.out.println("Testing close()");
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// From here the block works on the instance read back from disk.
				WritableImage writableImage = ImageUtils.getWritableImage("UnsignedShortImage");

				// check getSlice()
				System.out.println("Testing getSlice()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// getSlice returns the stored 16-bit values as a short[], row-major within the
					// slice.
					short[] slice = (short[]) writableImage.getSlice(iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// Masking with 0xFFFF reads the short as unsigned, so a stored 40000
							// comes back as 40000 rather than -25536. The values written here stay
							// below 32768, so the mask changes none of them, but it keeps the
							// check right for the full range of the type.
							int value = ((int) slice[iRow * nCols + iCol]) & 0xFFFF;
							if (value != 100 * (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ": " + value + " vs. " + 100 * (iCol + iRow + iSlice));
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				// A single-pixel read returns an Integer for this type, the same boxed type that
				// was passed to putPix.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							if (((Integer) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).intValue() != 100 * (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
				System.out.println("Testing putPix() for disk-base image");
				// Rewrites slice 0 with its current values to exercise putPix on the disk-based
				// image without changing any expected value.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(Integer.valueOf(100 * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[1] = 0;
					highIndex[1] = nRows - 1;

					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						// The column read returns raw shorts, masked the same way before
						// comparison; for instance the last row of the last column in the last
						// slice must read (6 + 4 + 4) * 100 = 1400.
						short[] pix = (short[]) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
							if ((((int) pix[iRow]) & 0xFFFF) != (iCol + iRow + iSlice) * 100)
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}

				// test resampling
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// Same spacing and the same two resample passes as in the other blocks.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// now check that image is the same as the original
				System.out.println("Testing ImageUtils.getWritableImage()");
				// In this block the resampled image is not compared; it is only written and then
				// cut to one slice.
				writableImage = ImageUtils.getWritableImage(resampledImage);
				System.out.println("Writing resampled image to UnsignedShortImage");
				new File("UnsignedShortImage.nii").delete();
				// Only the .nii file is removed before the resampled image is written under the
				// original base name.
				writableImage.write("UnsignedShortImage");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				new File("UnsignedShort1Slice.nii").delete();
				new File("UnsignedShort1Slice.img").delete();
				new File("UnsignedShort1Slice.hdr").delete();
				new File("UNCUnsignedShortImage").delete();
				// The one-slice copy replaces writableImage and is written under
				// UnsignedShortImage, so the file reopened below holds that one slice.
				writableImage = ImageUtils.getWritableImage(writableImage, 1);
				writableImage.write("UnsignedShortImage");
				writableImage.close();

				// test put and get a complete image
				System.out.println("Testing getPix / putPix() (all pixels)");
				// Reads every pixel and writes the same values back on the reopened file; nothing
				// is compared afterwards in this block.
				writableImage = new NIFTIImage("UnsignedShortImage", "rw");
				writableImage.putPix(writableImage.getPix(false), false);

				// now try to convert to UNC
				System.out.println("Testing write Signed Short UNC image");
				try
				{
					// The unsigned short image must convert to UNC; an InvalidImageException here
					// is reported as a failure.
					ImageWriter.write(writableImage, "UNCUnsignedShortImage", UNCImage.class, false, false);
				}
				catch (InvalidImageException e)
				{
					// can't write as a UNC image
					System.err.println("Failed:" + e.getMessage());
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				(new Exception()).printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.USHORT: *** PASSED ***.");
			System.out.println();


			// Test unsigned int
			System.out.println("Testing PixelDataType.UINT:");

			// Only the bare base name is removed before this block's first write; the .nii, .hdr
			// and .img files are removed later, before the resampled image is written.
			new File("UnsignedIntImage").delete();
			try
			{
				// Same sizes with unsigned 32-bit pixels.
				WritableImage image = new NIFTIImage((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.UINT));
				image.setImageOrientationPositionPatient(new Vector3f[] {new Vector3f(1, 0, 0),
					new Vector3f(0, 1, 0),
					new Vector3f(0, 0, 1)},
					new Point3f(0, 0, 0),
					true);


				// put some values
				System.out.println("Testing putPix() for in-memory image");
				// Values are 100000000 times the index sum, up to 1,400,000,000, passed as Long.
				// The largest stays below Integer.MAX_VALUE, 2,147,483,647, so the int products
				// used in the checks below do not overflow.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							image.putPix(Long.valueOf(100000000L * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				// write to disk
				System.out.println("Testing write() to disk file");
				image.write("UnsignedIntImage");
				System.out.println("Testing close()");
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// The disk-based instance for the rest of this block.
				WritableImage writableImage = ImageUtils.getWritableImage("UnsignedIntImage");

				// check getSlice()
				System.out.println("Testing getSlice()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// getSlice returns the stored 32-bit values as an int[]; since none of them
					// reaches 2^31, each reads back as the same non-negative int.
					int[] slice = (int[]) writableImage.getSlice(iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							int value = slice[iRow * nCols + iCol];
							// Plain int arithmetic is safe here: the largest product is 100000000
							// * 14 = 1,400,000,000.
							if (value != 100000000 * (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ": " + value + " vs. " + 100000000 * (iCol + iRow + iSlice));
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// A single-pixel read returns a Long for this type; intValue is exact
							// because every expected value fits in an int.
							Long pix = ((Long) (writableImage.getPix(new int[] {iSlice, iRow, iCol})));
							if (pix.intValue() != 100000000 * (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ": " + pix + " vs. " + 100000000 * (iCol + iRow + iSlice));
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
				System.out.println("Testing putPix() for disk-base image");
				// Rewrites slice 0 with the values it already holds.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(Long.valueOf(100000000L * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[1] = 0;
					highIndex[1] = nRows - 1;

					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						// The int array holds one value per row of the chosen column.
						int[] pix = (int[]) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
							if (pix[iRow] != 100000000L * (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ": " + pix[iRow] + " vs. " + 100000000L * (iCol + iRow + iSlice));
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}
				// test resampling
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// Spacing and resample passes match the other blocks.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// now check that image is the same as the original
				System.out.println("Testing ImageUtils.getWritableImage()");
				// The resampled image is written but not compared in this block.
				writableImage = ImageUtils.getWritableImage(resampledImage);
				System.out.println("Writing resampled image to UnsignedIntImage");
				new File("UnsignedIntImage.nii").delete();
				new File("UnsignedIntImage.hdr").delete();
				new File("UnsignedIntImage.img").delete();
				writableImage.write("UnsignedIntImage");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				new File("UnsignedInt1Slice.nii").delete();
				new File("UnsignedInt1Slice.hdr").delete();
				new File("UnsignedInt1Slice.img").delete();
				// The one-slice copy is written under UnsignedIntImage, not under the
				// UnsignedInt1Slice names deleted above, and that file is what is reopened below.
				writableImage = ImageUtils.getWritableImage(writableImage, 1);
				writableImage.write("UnsignedIntImage");
				writableImage.close();

				// test put and get a complete image
				System.out.println("Testing getPix / putPix() (all pixels)");
				// Reopens the one-slice file read-write and writes every pixel back unchanged.
				writableImage = new NIFTIImage("UnsignedIntImage", "rw");
				writableImage.putPix(writableImage.getPix(false), false);

				// now try to convert to UNC - should fail
				System.out.println("Testing write Signed Int UNC image (not allowed)");
				try
				{
					// Unsigned 32-bit data is expected to be refused for UNC output: if the write
					// returns normally, the following lines report a failure, and only
					// InvalidImageException counts as the expected refusal.
					ImageWriter.write(writableImage, "UNCUnsignedIntImage", UNCImage.class, false, false);
					System.err.println("Failed: shouldn't be able to write Signed Byte image.");
					(new Exception()).printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (InvalidImageException e)
				{
					// should fail
					System.out.println("   (gave error message \"" + e.getMessage() + "\")");
				}
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				(new Exception()).printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.UINT: *** PASSED ***.");
			System.out.println();

			// test long
			System.out.println("Testing PixelDataType.LONG:");

			// Clears every output the LONG block may have left under its base name.
			new File("LongImage.nii").delete();
			new File("LongImage.img").delete();
			new File("LongImage.hdr").delete();
			try
			{
				// 64-bit signed pixels with the same scale of 100000000 as the UINT block.
				WritableImage image = new NIFTIImage((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.LONG));
				image.setImageOrientationPositionPatient(new Vector3f[] {new Vector3f(1, 0, 0),
					new Vector3f(0, 1, 0),
					new Vector3f(0, 0, 1)},
					new Point3f(0, 0, 0),
					true);


				// put some values
				System.out.println("Testing putPix() for in-memory image");
				// Values up to 1,400,000,000, passed as Long.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							image.putPix(Long.valueOf(100000000L * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				// write to disk
				System.out.println("Testing write() to disk file");
				image.write("LongImage");
				System.out.println("Testing close()");
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// The disk-based instance for the rest of the block.
				WritableImage writableImage = ImageUtils.getWritableImage("LongImage");

				// check getSlice()
				System.out.println("Testing getSlice()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// getSlice returns a long[], so values compare as long without any mask.
					long[] slice = (long[]) writableImage.getSlice(iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// Each value must equal 100000000L times the index sum; for example
							// (row 1, col 2) in slice 3 must read 600,000,000.
							long value = slice[iRow * nCols + iCol];
							if (value != 100000000L * (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ": " + value + " vs. " + 100000000L * (iCol + iRow + iSlice));
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				// A single-pixel read returns a Long, compared with the long product.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							if (((Long) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).longValue() != (100000000L * (iCol + iRow + iSlice)))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
				System.out.println("Testing putPix() for disk-base image");
				// Rewrites slice 0 with unchanged values.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(Long.valueOf(100000000L * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[1] = 0;
					highIndex[1] = nRows - 1;

					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						// One long per row of the chosen column.
						long[] pix = (long[]) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
							if (pix[iRow] != (100000000L * (iCol + iRow + iSlice)))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}
				// test resampling
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// Same resample round trip; its result is only written and cut to one slice, not
				// compared.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// now check that image is the same as the original
				System.out.println("Testing ImageUtils.getWritableImage()");
				writableImage = ImageUtils.getWritableImage(resampledImage);
				System.out.println("Writing resampled image to LongImage");
				new File("LongImage.nii").delete();
				new File("LongImage.img").delete();
				new File("LongImage.hdr").delete();
				writableImage.write("LongImage");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				new File("Long1Slice.nii").delete();
				new File("Long1Slice.img").delete();
				new File("Long1Slice.hdr").delete();
				// The one-slice copy is written under LongImage, and that file is what is reopened
				// read-write below.
				writableImage = ImageUtils.getWritableImage(writableImage, 1);
				writableImage.write("LongImage");
				writableImage.close();

				// test put and get a complete image
				System.out.println("Testing getPix / putPix() (all pixels)");
				// Every pixel is read and written back; the UNC conversion below then runs on this
				// one-slice image.
				writableImage = new NIFTIImage("LongImage", "rw");
				writableImage.putPix(writableImage.getPix(false), false);

				// now try to convert to UNC - should fail
				System.out.println("Testing write Signed Short UNC image (not allowed)");
				try
				{
					// 64-bit data is also expected to be refused for UNC output; only an
					// InvalidImageException counts as passing.
					ImageWriter.write(writableImage, "UNCLongImage", UNCImage.class, false, false);
					System.err.println("Failed: shouldn't be able to write Signed Byte image.");
					(new Exception()).printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (InvalidImageException e)
				{
					// shouldn't be able to write
					System.out.println("   (gave error message \"" + e.getMessage() + "\")");
				}
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				(new Exception()).printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.USHORT: *** PASSED ***.");
			System.out.println();

			// test binary

			System.out.println("Testing PixelDataType.BINARY:");

			// Only the Analyze header and data files are removed, because this block writes
			// Analyze75 files.
			new File("BinaryImage.hdr").delete();
			new File("BinaryImage.img").delete();
			try
			{
				// The binary block uses Analyze75Image rather than NIFTI and sets no patient
				// orientation; the orientation byte set next is the only header change before
				// writing.
				WritableImage image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.BINARY));

				// set orientation to coronal: this means we traverse rows in the slices first (rows differ from planes on the screen)
				((Analyze75Image) image).setOrient((byte) 3);

				// put some values
				System.out.println("Testing putPix() for in-memory image");
				// Writes a checkerboard: true where iCol + iRow + iSlice is even. For example {0,
				// 0, 0} is true and {0, 0, 1} is false, and the pattern flips between neighbouring
				// slices.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							image.putPix(Boolean.valueOf(((iCol + iRow + iSlice) % 2) == 0), new int[] {iSlice, iRow, iCol});

				// write to disk
				System.out.println("Testing write() to disk file");
				// Written as an Analyze pair under the base name BinaryImage.
				image.write("BinaryImage");
				System.out.println("Testing close()");
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// The disk-based instance for the rest of the block.
				WritableImage writableImage = ImageUtils.getWritableImage("BinaryImage");

				// check getSlice()
				System.out.println("Testing getSlice()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// For binary data getSlice returns the util BitSet, one bit per pixel at iRow
					// * nCols + iCol; for example (2, 3) is bit 17.
					BitSet slice = (BitSet) writableImage.getSlice(iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							if (slice.get(iRow * nCols + iCol) != (((iCol + iRow + iSlice) % 2) == 0))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				// A single-pixel read returns a Boolean, compared with the same parity rule.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							if (((Boolean) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).booleanValue() != (((iCol + iRow + iSlice) % 2) == 0))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
				System.out.println("Testing putPix() for disk-base image");
				// Rewrites slice 0 with the values it already holds.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(Boolean.valueOf(((iCol + iRow + iSlice) % 2) == 0), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[1] = 0;
					highIndex[1] = nRows - 1;

					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						// The column read returns a BitSet in which bit iRow holds the pixel at
						// that row of the chosen column.
						BitSet pix = (BitSet) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
							if (pix.get(iRow) != (((iCol + iRow + iSlice) % 2) == 0))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}
				// test resampling
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// Same resample round trip as the other blocks.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// now check that image is the same as the original
				System.out.println("Testing ImageUtils.getWritableImage()");
				// Here the resampled image is checked at every voxel, edges included, so the
				// checkerboard must come back exactly.
				writableImage = ImageUtils.getWritableImage(resampledImage);
				System.out.println("Testing getPix() to compare downsampled image to original");
				lowIndex = new int[3];
				highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[2] = 0;
					highIndex[2] = nCols - 1;

					for (int iRow = 0; iRow < nRows; ++iRow)
					{
						lowIndex[1] = iRow;
						highIndex[1] = iRow;
						// For a row read, bit iCol holds the pixel at that column.
						BitSet pix = (BitSet) writableImage.getPix(lowIndex, highIndex);

						for (int iCol = 0; iCol < nCols; ++iCol)
							if (pix.get(iCol) != (((iCol + iRow + iSlice) % 2) == 0))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}
				// write to disk
				System.out.println("Writing resampled image to BinaryImage.hdr");
				// The resampled five-slice image replaces the original Analyze files under the
				// same base name.
				new File("BinaryImage.hdr").delete();
				new File("BinaryImage.img").delete();
				writableImage.write("BinaryImage");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				new File("Binary1Slice.hdr").delete();
				new File("Binary1Slice.img").delete();
				// The one-slice copy goes to its own Binary1Slice pair, so BinaryImage keeps all
				// five slices.
				resampledImage = ImageUtils.getWritableImage(writableImage, 1);
				resampledImage.write("Binary1Slice");
				resampledImage.close();

				// test put and get a complete image
				System.out.println("Testing getPix / putPix() (all pixels)");
				// Reopens the five-slice resampled file read-write, writes every pixel back
				// unchanged, then checks every voxel still holds the checkerboard.
				writableImage = new Analyze75Image("BinaryImage", "rw");
				writableImage.putPix(writableImage.getPix(false), false);
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							if (((Boolean) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).booleanValue() != (((iCol + iRow + iSlice) % 2) == 0))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}

				// now try to convert to UNC
				System.out.println("Testing write Binary UNC image (not allowed)");
				try
				{
					// Binary data must be refused for UNC output; if the write returns normally,
					// that is reported as a failure.
					ImageWriter.write(writableImage, "UNCBinaryImage", UNCImage.class, false, false);
					System.err.println("Failed: shouldn't be able to write Binary UNC image.");
					(new Exception()).printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (InvalidImageException e)
				{
					// should fail
					System.out.println("   (gave error message \"" + e.getMessage() + "\")");
				}
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.BINARY: *** PASSED ***.");
			System.out.println();

			// test unsigned byte

			System.out.println("Testing PixelDataType.UBYTE:");

			// Removes the Analyze pair this block writes.
			new File("UByteImage.hdr").delete();
			new File("UByteImage.img").delete();
			try
			{
				// Unsigned 8-bit pixels in an Analyze75 image; values are passed in and read back
				// as Short because 0 to 255 does not fit a signed Java byte.
				WritableImage image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.UBYTE));

				// set orientation to coronal: this means we traverse rows in the slices first (rows differ from planes on the screen)
				((Analyze75Image) image).setOrient((byte) 3);

				// put some values
				System.out.println("Testing putPix() for in-memory image");
				// Values 0 to 14, boxed as Short to match the type that getPix returns.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							image.putPix(Short.valueOf((short) (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				// write to disk
				System.out.println("Testing write() to disk file");
				image.write("UByteImage");
				System.out.println("Testing close()");
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// The disk-based instance for the rest of the block.
				WritableImage writableImage = ImageUtils.getWritableImage("UByteImage");

				// check getSlice()
				System.out.println("Testing getSlice()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// getSlice returns the stored bytes as a signed byte[].
					byte[] slice = (byte[]) writableImage.getSlice(iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// Masking with 0xFF restores the unsigned value: a stored 200 reads as
							// byte -56 and masks back to 200.
							short value = (short) ((((short) slice[iRow * nCols + iCol]) & 0xFF));
							if (value != (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + (iCol + iRow + iSlice) + " got " + value);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				// A single-pixel read returns a Short holding the unsigned value.
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							if (((Short) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).shortValue() != (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
				System.out.println("Testing putPix() for disk-base image");
				// Rewrites slice 0 with unchanged values.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(Short.valueOf((short) (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[1] = 0;
					highIndex[1] = nRows - 1;

					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						// Column reads return raw signed bytes, compared without a mask; this
						// matches only because every value written here is at most 14.
						byte[] pix = (byte[]) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
							if (pix[iRow] != (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}
				// test resampling
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// Same resample round trip, checked at every voxel below.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// now check that image is the same as the original
				System.out.println("Testing ImageUtils.getWritableImage()");
				writableImage = ImageUtils.getWritableImage(resampledImage);
				System.out.println("Testing getPix() to compare downsampled image to original");
				lowIndex = new int[3];
				highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[2] = 0;
					highIndex[2] = nCols - 1;

					for (int iRow = 0; iRow < nRows; ++iRow)
					{
						lowIndex[1] = iRow;
						highIndex[1] = iRow;
						// Each row read holds nCols signed bytes, again compared unmasked because
						// the values stay below 128.
						byte[] pix = (byte[]) writableImage.getPix(lowIndex, highIndex);

						for (int iCol = 0; iCol < nCols; ++iCol)
							if (pix[iCol] != (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
					}
				}
				// write to disk
				System.out.println("Writing resampled image to UByteImage.hdr");
				new File("UByteImage.hdr").delete();
				new File("UByteImage.img").delete();
				writableImage.write("UByteImage");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				new File("UByte1Slice.hdr").delete();
				new File("UByte1Slice.img").delete();
				// The one-slice copy is written to its own UByte1Slice pair; the five-slice file
				// is reopened below.
				resampledImage = ImageUtils.getWritableImage(writableImage, 1);
				resampledImage.write("UByte1Slice");
				resampledImage.close();

				// test put and get a complete image
				System.out.println("Testing getPix / putPix() (all pixels)");
				// Reopens the five-slice resampled file read-write; after the round trip every
				// voxel must still equal the index sum.
				writableImage = new Analyze75Image("UByteImage", "rw");
				writableImage.putPix(writableImage.getPix(false), false);
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							if (((Short) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).shortValue() != (iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}

				// now try to convert to UNC
				new File("UNCUByteImage").delete();
				System.out.println("Testing write Unsigned Byte UNC image");
				// This conversion is outside any inner try, so an InvalidImageException here goes
				// to the block's handler and fails the run.
				ImageWriter.write(writableImage, "UNCUByteImage", UNCImage.class, false, false);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.UBYTE: *** PASSED ***.");
			System.out.println();

			// test signed byte
			System.out.println("Testing PixelDataType.BYTE:");

			// Passing here means the Analyze75Image constructor refuses signed BYTE pixels with
			// ANZException, although the NIFTI block above accepts the same pixel type; any other
			// outcome ends the run.
			try
			{
				new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.BYTE));
				System.out.println("Failed: shouldn't be able to instantiate a BYTE Analyze image.");
				(new Exception()).printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				// can't create the Analyze
				System.out.println("   (gave error message \"" + e.getMessage() + "\")");
			}
			System.out.println("PixelDataType.BYTE: *** PASSED ***.");
			System.out.println();

			// test Analyze Short
			System.out.println("Testing PixelDataType.SHORT:");

			new File("ShortImage.hdr").delete();
			new File("ShortImage.img").delete();
			new File("ShortImage").delete();
			// The SHORT, FLOAT, DOUBLE and COMPLEX blocks run twice: variant 0 with an
			// Analyze75Image and variant 1 with a UNCImage, both using the same base name so the
			// shared reopen and check code below serves both. The try sits inside this loop, so
			// each variant has its own handlers.
			for (int variant = 0; variant < 2; ++variant)
			{
				try
				{
					WritableImage image;
					if (variant == 0)
					{
						System.out.println("Testing Analyze version:");
						// Analyze version with signed 16-bit pixels and the same orientation byte
						// as the other Analyze blocks.
						image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
							ANZPixFormat.getInstance(PixelDataType.SHORT));

						// set orientation to coronal: this means we traverse rows in the slices first (rows differ from planes on the screen)
						((Analyze75Image) image).setOrient((byte) 3);
					}
					else
					{
						System.out.println("Testing UNC version:");
						// The UNC constructor takes the pixel format, the dimension count 3 and
						// the sizes in slice, row, column order; {5, 5, 7} is nSlices, nRows and
						// nCols.
						image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.SHORT), 3,
							new int[] {5, 5, 7});
					}

					// put some values
					System.out.println("Testing putPix() for in-memory image");
					// Values 0 to 14 as Short, indexed as {slice, row, column} for both variants.
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								image.putPix(Short.valueOf((short) (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

					// write to disk
					System.out.println("Testing write() to disk file");
					image.write("ShortImage");
					System.out.println("Testing close()");
					image.close();

					// now open
					System.out.println("Testing instantiate from disk file");
					// Reopened by base name only, so the same call serves both variants; the class
					// returned is whatever ImageUtils resolves from the files under that name.
					WritableImage writableImage = ImageUtils.getWritableImage("ShortImage");

					// check getSlice()
					System.out.println("Testing getSlice()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						// A short[] per slice, row-major, for both formats.
						short[] slice = (short[]) writableImage.getSlice(iSlice);
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								short value = slice[iRow * nCols + iCol];
								if (value != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + (iCol + iRow + iSlice) + " got " + value);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}

					}
					// check getPix()
					System.out.println("Testing getPix()");
					// A single-pixel read returns a Short for this type.
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								if (((Short) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).shortValue() != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
					System.out.println("Testing putPix() for disk-base image");
					// Rewrites slice 0 with unchanged values on the disk-based image.
					for (int iSlice = 0; iSlice < 1; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								writableImage.putPix(Short.valueOf((short) (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

					System.out.println("Testing getPix() by columns");
					int[] lowIndex = new int[3];
					int[] highIndex = new int[3];
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[1] = 0;
						highIndex[1] = nRows - 1;

						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							lowIndex[2] = iCol;
							highIndex[2] = iCol;
							// One short per row of the chosen column.
							short[] pix = (short[]) writableImage.getPix(lowIndex, highIndex);

							for (int iRow = 0; iRow < nRows; ++iRow)
								if (pix[iRow] != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
						}
					}
					// test resampling
					writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

					// upsample in the slice direction
					System.out.println("Testing reSample() ... upsampling");
					// Same spacing and resample round trip as the other blocks, checked at every
					// voxel below.
					WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// downsample it
					System.out.println("Testing reSample() ... downsampling");
					resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// now check that image is the same as the original
					System.out.println("Testing ImageUtils.getWritableImage()");
					writableImage = ImageUtils.getWritableImage(resampledImage);
					System.out.println("Testing getPix() to compare downsampled image to original");
					lowIndex = new int[3];
					highIndex = new int[3];
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[2] = 0;
						highIndex[2] = nCols - 1;

						for (int iRow = 0; iRow < nRows; ++iRow)
						{
							lowIndex[1] = iRow;
							highIndex[1] = iRow;
							// One short per column of the chosen row; for row 4 of slice 4 the
							// values must run 8 to 14.
							short[] pix = (short[]) writableImage.getPix(lowIndex, highIndex);

							for (int iCol = 0; iCol < nCols; ++iCol)
								if (pix[iCol] != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									System.err.println("Expected " + (iCol + iRow + iSlice) + "; got " + pix[iCol]);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
						}
					}
					// write to disk
					System.out.println("Writing resampled image to ShortImage.hdr");
					// Variant 0 clears the .hdr and .img pair and variant 1 the bare file before
					// the resampled image is written under the same base name.
					if (variant == 0)
					{
						new File("ShortImage.hdr").delete();
						new File("ShortImage.img").delete();
					}
					else
						new File("ShortImage").delete();
					writableImage.write("ShortImage");

					// test getInstance() and changing the slices
					System.out.println("Testing getInstance() to change number of slices");
					if (variant == 0)
					{
						new File("Short1Slice.hdr").delete();
						new File("Short1Slice.img").delete();
					}
					else
						new File("Short1Slice").delete();
					// The one-slice copy goes to Short1Slice, so ShortImage keeps all five slices
					// for the checks below.
					resampledImage = ImageUtils.getWritableImage(writableImage, 1);
					resampledImage.write("Short1Slice");
					resampledImage.close();

					// test the URL methods
					System.out.println("Testing getInstance() from URL");
					if (variant == 1)
					{
						UNCImage.newInstance(new URL("file://" + new File("ShortImage").getAbsolutePath()));
					}

					// test put and get a complete image
					System.out.println("Testing getPix / putPix() (all pixels)");
					// Reopens read-write with the class matching the variant: Analyze through its
					// constructor, UNC through its static newInstance.
					if (variant == 0)
						writableImage = new Analyze75Image("ShortImage", "rw");
					else
						writableImage = UNCImage.newInstance("ShortImage", "rw");
					// All pixels are read and written back unchanged; the loop after it then
					// requires every voxel to still hold iCol + iRow + iSlice.
					writableImage.putPix(writableImage.getPix(false), false);
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								if (((Short) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).shortValue() != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}

					// now try to convert to UNC
					if (variant == 0)
						new File("UNCShortImage").delete();
					else
					{
						new File("Analyze75ShortImage.hdr").delete();
						new File("Analyze75ShortImage.img").delete();
					}
					System.out.println("Testing write Unsigned Short image");
					// Each variant converts to the other format: Analyze data is written as UNC
					// and UNC data as Analyze75; either conversion failing ends the run.
					if (variant == 0)
						ImageWriter.write(writableImage, "UNCShortImage", UNCImage.class, false, false);
					else
						ImageWriter.write(writableImage, "Analyze75ShortImage", Analyze75Image.class, false, false);
				}
				catch (InvalidArgumentException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (ANZException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (UNCException e)
				{
					// can't re-open the UNC
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (InvalidImageException e)
				{
					// can't re-open the Analyze or UNCImage
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (IOException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			System.out.println("PixelDataType.SHORT: *** PASSED ***.");
			System.out.println();

			// test Analyze Int
			System.out.println("Testing PixelDataType.INT:");

			new File("IntImage.hdr").delete();
			new File("IntImage.img").delete();
			new File("IntImage").delete();
			try
			{
				// For INT the try surrounds the whole variant loop, so an exception in variant 0
				// also skips variant 1; the run ends either way.
				for (int variant = 0; variant < 2; ++variant)
				{
					WritableImage image;
					if (variant == 0)
					{
						System.out.println("Testing Analyze version:");
						// Analyze version with signed 32-bit pixels.
						image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
							ANZPixFormat.getInstance(PixelDataType.INT));

						// set orientation to coronal: this means we traverse rows in the slices first (rows differ from planes on the screen)
						((Analyze75Image) image).setOrient((byte) 3);
					}
					else
					{
						System.out.println("Testing UNC version:");
						// UNC version with the same sizes in slice, row, column order.
						image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.INT), 3,
							new int[] {5, 5, 7});
					}

					// put some values
					System.out.println("Testing putPix() for in-memory image");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								image.putPix(Integer.valueOf(iCol + iRow + iSlice), new int[] {iSlice, iRow, iCol});

					// write to disk
					System.out.println("Testing write() to disk file");
					image.write("IntImage");
					System.out.println("Testing close()");
					image.close();

					// now open
					System.out.println("Testing instantiate from disk file");
					// The disk-based instance, of whichever class ImageUtils resolves for the base
					// name.
					WritableImage writableImage = ImageUtils.getWritableImage("IntImage");

					// check getSlice()
					System.out.println("Testing getSlice()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						// An int[] per slice, row-major.
						int[] slice = (int[]) writableImage.getSlice(iSlice);
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								int value = slice[iRow * nCols + iCol];
								if (value != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + (iCol + iRow + iSlice) + " got " + value);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}

					}
					// check getPix()
					System.out.println("Testing getPix()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								// A single-pixel read returns an Integer for this type.
								Integer pix = (Integer) writableImage.getPix(new int[] {iSlice, iRow, iCol});
								if (pix.intValue() != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + (iCol + iRow + iSlice) + " got " + pix);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}
					System.out.println("Testing putPix() for disk-base image");
					// Rewrites slice 0 with unchanged values.
					for (int iSlice = 0; iSlice < 1; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								writableImage.putPix(Integer.valueOf(iCol + iRow + iSlice), new int[] {iSlice, iRow, iCol});

					System.out.println("Testing getPix() by columns");
					int[] lowIndex = new int[3];
					int[] highIndex = new int[3];
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[1] = 0;
						highIndex[1] = nRows - 1;

						// In this loop the variable iRow walks the columns up to nCols and iCol
						// walks the rows up to nRows, so pix[iCol] is the value at that row of the
						// chosen column; the expected sum is the same as in the other blocks.
						for (int iRow = 0; iRow < nCols; ++iRow)
						{
							lowIndex[2] = iRow;
							highIndex[2] = iRow;
							int[] pix = (int[]) writableImage.getPix(lowIndex, highIndex);

							for (int iCol = 0; iCol < nRows; ++iCol)
								if (pix[iCol] != (iRow + iCol + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iCol + ", col=" + iRow);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
						}
					}
					// test resampling
					writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

					// upsample in the slice direction
					System.out.println("Testing reSample() ... upsampling");
					// Same resample round trip, checked at every voxel below.
					WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// downsample it
					System.out.println("Testing reSample() ... downsampling");
					resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// now check that image is the same as the original
					System.out.println("Testing ImageUtils.getWritableImage()");
					writableImage = ImageUtils.getWritableImage(resampledImage);
					System.out.println("Testing getPix() to compare downsampled image to original");
					lowIndex = new int[3];
					highIndex = new int[3];
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[2] = 0;
						highIndex[2] = nCols - 1;

						for (int iRow = 0; iRow < nRows; ++iRow)
						{
							lowIndex[1] = iRow;
							highIndex[1] = iRow;
							// One int per column of the chosen row.
							int[] pix = (int[]) writableImage.getPix(lowIndex, highIndex);

							for (int iCol = 0; iCol < nCols; ++iCol)
								if (pix[iCol] != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + (iCol + iRow + iSlice) + " got " + pix[iCol]);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
						}
					}
					// write to disk
					System.out.println("Writing resampled image to IntImage");
					// Clears the files of the current variant's format before the resampled image
					// is written.
					if (variant == 0)
					{
						new File("IntImage.hdr").delete();
						new File("IntImage.img").delete();
					}
					else
						new File("IntImage").delete();
					writableImage.write("IntImage");

					// test getInstance() and changing the slices
					System.out.println("Testing getInstance() to change number of slices");
					if (variant == 0)
					{
						new File("Int1Slice.hdr").delete();
						new File("Int1Slice.img").delete();
					}
					else
						new File("Int1Slice").delete();
					// The one-slice copy goes to Int1Slice; IntImage keeps all five slices.
					resampledImage = ImageUtils.getWritableImage(writableImage, 1);
					resampledImage.write("Int1Slice");
					resampledImage.close();

					// test URL methods
					System.out.println("Testing getInstance() from URL");
					// Only the UNC variant is opened through a file URL built from the absolute
					// path.
					if (variant == 1)
					{
						UNCImage.newInstance(new URL("file://" + new File("IntImage").getAbsolutePath()));
					}

					// test put and get a complete image
					System.out.println("Testing getPix / putPix() (all pixels)");
					// Reopens read-write with the class matching the variant and then requires
					// every voxel to survive the full read and write.
					if (variant == 0)
						writableImage = new Analyze75Image("IntImage", "rw");
					else
						writableImage = UNCImage.newInstance("IntImage", "rw");
					writableImage.putPix(writableImage.getPix(false), false);
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								if (((Integer) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).intValue() != (iCol + iRow + iSlice))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}

					// now try to convert to UNC
					if (variant == 0)
						new File("UNCIntImage").delete();
					else
					{
						new File("Analyze75IntImage.hdr").delete();
						new File("Analyze75IntImage.img").delete();
					}
					System.out.println("Testing write Unsigned Int image");
					// Converts to the opposite format, as in the SHORT block.
					if (variant == 0)
						ImageWriter.write(writableImage, "UNCIntImage", UNCImage.class, false, false);
					else
						ImageWriter.write(writableImage, "Analyze75IntImage", Analyze75Image.class, false, false);
				}
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (UNCException e)
			{
				// can't re-open the UNC
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze or UNCImage
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.INT: *** PASSED ***.");
			System.out.println();

			// test float
			System.out.println("Testing PixelDataType.FLOAT:");

			new File("FloatImage.hdr").delete();
			new File("FloatImage.img").delete();
			new File("FloatImage").delete();
			for (int variant = 0; variant < 2; ++variant)
			{
				try
				{
					WritableImage image;
					if (variant == 0)
					{
						System.out.println("Testing Analyze version:");
						// Analyze version with 32-bit float pixels.
						image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
							ANZPixFormat.getInstance(PixelDataType.FLOAT));

						// set orientation to coronal: this means we traverse rows in the slices first (rows differ from planes on the screen)
						((Analyze75Image) image).setOrient((byte) 3);
					}
					else
					{
						System.out.println("Testing UNC version:");
						image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.FLOAT), 3,
							new int[] {5, 5, 7});
					}

					// put some values
					System.out.println("Testing putPix() for in-memory image");
					// Values are 1E6 times the index sum, at most 14,000,000, which is below 2^24
					// = 16,777,216, so each is an exact float and the exact comparisons with the
					// double product 1E6 * sum hold when the values round-trip unchanged.
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								image.putPix(Float.valueOf(1E6F * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

					// write to disk
					System.out.println("Testing write() to disk file");
					image.write("FloatImage");
					System.out.println("Testing close()");
					image.close();

					// now open
					System.out.println("Testing instantiate from disk file");
					// The disk-based instance for the rest of this variant.
					WritableImage writableImage = ImageUtils.getWritableImage("FloatImage");

					// check getSlice()
					System.out.println("Testing getSlice()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						// A float[] per slice, row-major.
						float[] slice = (float[]) writableImage.getSlice(iSlice);
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								float value = slice[iRow * nCols + iCol];
								// The float is widened to double and compared with 1E6 times the
								// sum; for example (1, 2) in slice 3 must read exactly 6,000,000.
								if (value != (1E6 * (iCol + iRow + iSlice)))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + 1E6 * (iCol + iRow + iSlice) + " got " + value);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}

					}
					// check getPix()
					System.out.println("Testing getPix()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								// A single-pixel read returns a Float.
								Float pix = (Float) writableImage.getPix(new int[] {iSlice, iRow, iCol});
								if (pix.floatValue() != (1E6 * (iCol + iRow + iSlice)))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + 1E6 * (iCol + iRow + iSlice) + " got " + pix);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}
					System.out.println("Testing putPix() for disk-base image");
					// Rewrites slice 0 with unchanged values.
					for (int iSlice = 0; iSlice < 1; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								writableImage.putPix(Float.valueOf(1E6F * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

					System.out.println("Testing getPix() by columns");
					int[] lowIndex = new int[3];
					int[] highIndex = new int[3];
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[1] = 0;
						highIndex[1] = nRows - 1;

						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							lowIndex[2] = iCol;
							highIndex[2] = iCol;
							// One float per row of the chosen column.
							float[] pix = (float[]) writableImage.getPix(lowIndex, highIndex);

							for (int iRow = 0; iRow < nRows; ++iRow)
								if (pix[iRow] != (1E6 * (iCol + iRow + iSlice)))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
						}
					}
					// test resampling
					writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

					// upsample in the slice direction
					System.out.println("Testing reSample() ... upsampling");
					// Same resample round trip as the other blocks.
					WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// downsample it
					System.out.println("Testing reSample() ... downsampling");
					resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// now check that image is the same as the original
					System.out.println("Testing ImageUtils.getWritableImage()");
					writableImage = ImageUtils.getWritableImage(resampledImage);
					System.out.println("Testing getPix() to compare downsampled image to original");
					lowIndex = new int[3];
					highIndex = new int[3];
					// Only interior voxels are compared after resampling: slices 1 to 3, rows 1 to
					// 3 and columns 1 to 5 of the 5 x 5 x 7 grid.
					for (int iSlice = 1; iSlice < nSlices - 1; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[2] = 0;
						highIndex[2] = nCols - 1;

						for (int iRow = 1; iRow < nRows - 1; ++iRow)
						{
							lowIndex[1] = iRow;
							highIndex[1] = iRow;
							float[] pix = (float[]) writableImage.getPix(lowIndex, highIndex);

							// leave a margin of 1 pixel to avoid edge effects
							for (int iCol = 1; iCol < nCols - 1; ++iCol)
								if (pix[iCol] != (1E6 * (iCol + iRow + iSlice)))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + 1E6 * (iCol + iRow + iSlice) + " got " + pix[iCol]);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
						}
					}
					// write to disk
					System.out.println("Writing resampled image to FloatImage");
					// Clears the current variant's files before the resampled image is written.
					if (variant == 0)
					{
						new File("FloatImage.hdr").delete();
						new File("FloatImage.img").delete();
					}
					else
						new File("FloatImage").delete();
					writableImage.write("FloatImage");

					// test getInstance() and changing the slices
					System.out.println("Testing getInstance() to change number of slices");
					if (variant == 0)
					{
						new File("Float1Slice.hdr").delete();
						new File("Float1Slice.img").delete();
					}
					else
						new File("Float1Slice").delete();
					// The one-slice copy goes to Float1Slice; FloatImage keeps all five slices.
					resampledImage = ImageUtils.getWritableImage(writableImage, 1);
					resampledImage.write("Float1Slice");
					resampledImage.close();

					// test URL methods
					System.out.println("Testing getInstance() from URL");
					if (variant == 1)
					{
						// Only the UNC variant is opened through a file URL.
						UNCImage.newInstance(new URL("file://" + new File("FloatImage").getAbsolutePath()));
					}

					// test put and get a complete image
					System.out.println("Testing getPix / putPix() (all pixels)");
					// Reopens read-write with the class matching the variant.
					if (variant == 0)
						writableImage = new Analyze75Image("FloatImage", "rw");
					else
						writableImage = UNCImage.newInstance("FloatImage", "rw");
					writableImage.putPix(writableImage.getPix(false), false);
					// The full-image check also skips the one-voxel border, matching the resample
					// check above.
					for (int iSlice = 1; iSlice < nSlices - 1; ++iSlice)
						for (int iRow = 1; iRow < nRows - 1; ++iRow)
							for (int iCol = 1; iCol < nCols - 1; ++iCol)
								if (((Float) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).floatValue() != (1E6 * (iCol + iRow + iSlice)))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}

					// now try to convert to UNC
					if (variant == 0)
						new File("UNCFloatImage").delete();
					else
					{
						new File("Analyze75FloatImage.hdr").delete();
						new File("Analyze75FloatImage.img").delete();
					}
					System.out.println("Testing write Float image");
					// Converts to the opposite format.
					if (variant == 0)
						ImageWriter.write(writableImage, "UNCFloatImage", UNCImage.class, false, false);
					else
						ImageWriter.write(writableImage, "Analyze75FloatImage", Analyze75Image.class, false, false);
				}
				catch (InvalidArgumentException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (ANZException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (UNCException e)
				{
					// can't re-open the UNC
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (InvalidImageException e)
				{
					// can't re-open the Analyze or UNCImage
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (IOException e)
				{
					System.err.println("Failed: " + e.getMessage());
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			System.out.println("PixelDataType.FLOAT: *** PASSED ***.");
			System.out.println();

			// test double
			System.out.println("Testing PixelDataType.DOUBLE:");

			new File("DoubleImage.hdr").delete();
			new File("DoubleImage.img").delete();
			new File("DoubleImage").delete();
			for (int variant = 0; variant < 2; ++variant)
			{
				try
				{
					WritableImage image;
					if (variant == 0)
					{
						System.out.println("Testing Analyze version:");
						// Analyze version with 64-bit double pixels.
						image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
							ANZPixFormat.getInstance(PixelDataType.DOUBLE));

						// set orientation to coronal: this means we traverse rows in the slices first (rows differ from planes on the screen)
						((Analyze75Image) image).setOrient((byte) 3);
					}
					else
					{
						System.out.println("Testing UNC version:");
						image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.DOUBLE), 3,
							new int[] {5, 5, 7});
					}

					// put some values
					System.out.println("Testing putPix() for in-memory image");
					// Values are 1E-10 times the index sum. The checks before resampling compare
					// exactly, so they require the stored doubles to read back bit for bit.
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								image.putPix(Double.valueOf(1E-10 * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

					// write to disk
					System.out.println("Testing write() to disk file");
					image.write("DoubleImage");
					System.out.println("Testing close()");
					image.close();

					// now open
					System.out.println("Testing instantiate from disk file");
					// The disk-based instance for the rest of this variant.
					WritableImage writableImage = ImageUtils.getWritableImage("DoubleImage");

					// check getSlice()
					System.out.println("Testing getSlice()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						// A double[] per slice, row-major.
						double[] slice = (double[]) writableImage.getSlice(iSlice);
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								double value = slice[iRow * nCols + iCol];
								if (value != (1E-10 * (iCol + iRow + iSlice)))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + 1E-10 * (iCol + iRow + iSlice) + " got " + value);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}

					}
					// check getPix()
					System.out.println("Testing getPix()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								// A single-pixel read returns a Double, compared exactly.
								Double pix = (Double) writableImage.getPix(new int[] {iSlice, iRow, iCol});
								if (pix.doubleValue() != (1E-10 * (iCol + iRow + iSlice)))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + 1E-10 * (iCol + iRow + iSlice) + " got " + pix);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}
					System.out.println("Testing putPix() for disk-base image");
					// Rewrites slice 0 with unchanged values.
					for (int iSlice = 0; iSlice < 1; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
								writableImage.putPix(Double.valueOf(1E-10 * (iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

					System.out.println("Testing getPix() by columns");
					int[] lowIndex = new int[3];
					int[] highIndex = new int[3];
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[1] = 0;
						highIndex[1] = nRows - 1;

						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							lowIndex[2] = iCol;
							highIndex[2] = iCol;
							// One double per row of the chosen column.
							double[] pix = (double[]) writableImage.getPix(lowIndex, highIndex);

							for (int iRow = 0; iRow < nRows; ++iRow)
								if (pix[iRow] != (1E-10 * (iCol + iRow + iSlice)))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
						}
					}
					// test resampling
					writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

					// upsample in the slice direction
					System.out.println("Testing reSample() ... upsampling");
					// Same resample round trip as the other blocks.
					WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// downsample it
					System.out.println("Testing reSample() ... downsampling");
					resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// now check that image is the same as the original
					System.out.println("Testing ImageUtils.getWritableImage()");
					writableImage = ImageUtils.getWritableImage(resampledImage);
					System.out.println("Testing getPix() to compare downsampled image to original");
					lowIndex = new int[3];
					highIndex = new int[3];
					// After resampling, interior voxels may differ from the ramp by at most 1E-20,
					// ten orders of magnitude below the step of 1E-10 between neighbouring values;
					// an exact match is not required here.
					for (int iSlice = 1; iSlice < nSlices - 1; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[2] = 0;
						highIndex[2] = nCols - 1;

						for (int iRow = 1; iRow < nRows - 1; ++iRow)
						{
							lowIndex[1] = iRow;
							highIndex[1] = iRow;
							double[] pix = (double[]) writableImage.getPix(lowIndex, highIndex);

							// leave a margin of 1 pixel to avoid edge effects
							for (int iCol = 1; iCol < nCols - 1; ++iCol)
								if (StrictMath.abs(pix[iCol] - (1E-10 * (iCol + iRow + iSlice))) > 1E-20)
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + 1E-10 * (iCol + iRow + iSlice) + " got " + pix[iCol]);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
						}
					}
					// write to disk
					System.out.println("Writing resampled image to DoubleImage");
					// Clears the current variant's files before the resampled image is written.
					if (variant == 0)
					{
						new File("DoubleImage.hdr").delete();
						new File("DoubleImage.img").delete();
					}
					else
						new File("DoubleImage").delete();
					writableImage.write("DoubleImage");

					// test getInstance() and changing the slices
					System.out.println("Testing getInstance() to change number of slices");
					if (variant == 0)
					{
						new File("Double1Slice.hdr").delete();
						new File("Double1Slice.img").delete();
					}
					else
						new File("Double1Slice").delete();
					// The one-slice copy goes to Double1Slice; DoubleImage keeps all five slices.
					resampledImage = ImageUtils.getWritableImage(writableImage, 1);
					resampledImage.write("Double1Slice");
					resampledImage.close();

					// test URL methods
					System.out.println("Testing getInstance() from URL");
					if (variant == 1)
					{
						// Only the UNC variant is opened through a file URL.
						UNCImage.newInstance(new URL("file://" + new File("DoubleImage").getAbsolutePath()));
					}

					// test put and get a complete image
					System.out.println("Testing getPix / putPix() (all pixels)");
					// Reopens read-write with the class matching the variant.
					if (variant == 0)
						writableImage = new Analyze75Image("DoubleImage", "rw");
					else
						writableImage = UNCImage.newInstance("DoubleImage", "rw");
					writableImage.putPix(writableImage.getPix(false), false);
					for (int iSlice = 1; iSlice < nSlices - 1; ++iSlice)
						for (int iRow = 1; iRow < nRows - 1; ++iRow)
							for (int iCol = 1; iCol < nCols - 1; ++iCol)
							{
								// The same 1E-20 tolerance and one-voxel margin apply after the
								// full read and write.
								Double pix = (Double) writableImage.getPix(new int[] {iSlice, iRow, iCol});

								// test to some precision
								if (StrictMath.abs(pix.doubleValue() - (1E-10 * (iCol + iRow + iSlice))) > 1E-20)
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol + ". Expected " + 1E-10 * (iCol + iRow + iSlice) + " got " + pix);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}

					// now try to convert to UNC
					if (variant == 0)
						new File("UNCDoubleImage").delete();
					else
					{
						new File("Analyze75DoubleImage.hdr").delete();
						new File("Analyze75DoubleImage.img").delete();
					}
					System.out.println("Testing write Double image");
					// Converts to the opposite format.
					if (variant == 0)
						ImageWriter.write(writableImage, "UNCDoubleImage", UNCImage.class, false, false);
					else
						ImageWriter.write(writableImage, "Analyze75DoubleImage", Analyze75Image.class, false, false);
				}
				catch (InvalidArgumentException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (ANZException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (UNCException e)
				{
					// can't re-open the UNC
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (InvalidImageException e)
				{
					// can't re-open the Analyze or UNCImage
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (IOException e)
				{
					System.err.println("Failed: " + e.getMessage());
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			System.out.println("PixelDataType.DOUBLE: *** PASSED ***.");
			System.out.println();

			// test complex
			System.out.println("Testing PixelDataType.COMPLEX:");

			new File("ComplexImage.hdr").delete();
			new File("ComplexImage.img").delete();
			new File("ComplexImage").delete();
			for (int variant = 0; variant < 2; ++variant)
			{
				try
				{
					WritableImage image;
					if (variant == 0)
					{
						System.out.println("Testing Analyze version:");
						// Analyze version with complex pixels, read back below as interleaved
						// floats.
						image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
							ANZPixFormat.getInstance(PixelDataType.COMPLEX));

						// set orientation to coronal: this means we traverse rows in the slices first (rows differ from planes on the screen)
						((Analyze75Image) image).setOrient((byte) 3);
					}
					else
					{
						System.out.println("Testing UNC version:");
						image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.COMPLEX), 3,
							new int[] {5, 5, 7});
					}

					// put some values
					System.out.println("Testing putPix() for in-memory image");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								// Phase grows with iCol + iRow in steps of pi / 12, since nCols +
								// nRows = 12, reaching 10 pi / 12 and negated on even slices;
								// amplitude is the index sum. For {1, 2, 3}, an odd slice, the
								// phase is 5 pi / 12 and the amplitude 6.
								double phase = (iCol + iRow) * Math.PI / (nCols + nRows) * (iSlice % 2 == 0 ? -1 : 1);
								float amplitude = iCol + iRow + iSlice;
								// Real and imaginary parts are computed in float with the same
								// expressions the checks below repeat, so the comparisons can be
								// exact.
								image.putPix(new FloatComplex(amplitude * (float) Math.cos(phase), amplitude * (float) Math.sin(phase)), new int[] {iSlice, iRow, iCol});
							}

					// write to disk
					System.out.println("Testing write() to disk file");
					image.write("ComplexImage");
					System.out.println("Testing close()");
					image.close();

					// now open
					System.out.println("Testing instantiate from disk file");
					// The disk-based instance for the rest of this variant.
					WritableImage writableImage = ImageUtils.getWritableImage("ComplexImage");

					// check getSlice()
					System.out.println("Testing getSlice()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						// A complex slice is a float[] with two entries per pixel.
						float[] slice = (float[]) writableImage.getSlice(iSlice);
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								double phase = (iCol + iRow) * Math.PI / (nCols + nRows) * (iSlice % 2 == 0 ? -1 : 1);
								float amplitude = iCol + iRow + iSlice;
								float real = amplitude * (float) Math.cos(phase);
								float imaginary = amplitude * (float) Math.sin(phase);
								// Pixel k has its real part at 2k and its imaginary part at 2k +
								// 1; for example (row 1, col 2) is k = 9, so indices 18 and 19.
								float sliceReal = slice[2 * (iRow * nCols + iCol)];
								float sliceImaginary = slice[2 * (iRow * nCols + iCol) + 1];
								if (real != sliceReal || imaginary != sliceImaginary)
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									System.err.println("Expected " + new FloatComplex(real, imaginary) + " got " + new FloatComplex(sliceReal, sliceImaginary));
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}

					}
					// check getPix()
					System.out.println("Testing getPix()");
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								// A single-pixel read returns a FloatComplex, checked part by part
								// against the recomputed values.
								FloatComplex complex = (FloatComplex) writableImage.getPix(new int[] {iSlice, iRow, iCol});
								double phase = (iCol + iRow) * Math.PI / (nCols + nRows) * (iSlice % 2 == 0 ? -1 : 1);
								float amplitude = iCol + iRow + iSlice;
								float real = amplitude * (float) Math.cos(phase);
								float imaginary = amplitude * (float) Math.sin(phase);
								if (complex.getReal() != real || complex.getImag() != imaginary)
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}
					System.out.println("Testing putPix() for disk-base image");
					// Rewrites slice 0 with values computed by the same phase and amplitude rule.
					for (int iSlice = 0; iSlice < 1; ++iSlice)
						for (int iRow = 0; iRow < nRows; ++iRow)
							for (int iCol = 0; iCol < nCols; ++iCol)
							{
								double phase = (iCol + iRow) * Math.PI / (nCols + nRows) * (iSlice % 2 == 0 ? -1 : 1);
								float amplitude = iCol + iRow + iSlice;
								writableImage.putPix(new FloatComplex(amplitude * (float) Math.cos(phase), amplitude * (float) Math.sin(phase)), new int[] {iSlice, iRow, iCol});
							}

					System.out.println("Testing getPix() by columns");
					int[] lowIndex = new int[3];
					int[] highIndex = new int[3];
					for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					{
						lowIndex[0] = iSlice;
						highIndex[0] = iSlice;
						lowIndex[1] = 0;
						highIndex[1] = nRows - 1;

						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							lowIndex[2] = iCol;
							highIndex[2] = iCol;
							// A column read interleaves the same way, two floats per row, so row r
							// is at 2r and 2r + 1.
							float[] pix = (float[]) writableImage.getPix(lowIndex, highIndex);

							for (int iRow = 0; iRow < nRows; ++iRow)
							{
								FloatComplex complex = new FloatComplex(pix[2 * iRow], pix[2 * iRow + 1]);
								double phase = (iCol + iRow) * Math.PI / (nCols + nRows) * (iSlice % 2 == 0 ? -1 : 1);
								float amplitude = iCol + iRow + iSlice;
								float real = amplitude * (float) Math.cos(phase);
								float imaginary = amplitude * (float) Math.sin(phase);
								if (!(complex.equals(new FloatComplex(real, imaginary))))
								{
									System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
									System.err.println("Expected " + new FloatComplex(real, imaginary) + " got " + complex);
									(new Exception()).printStackTrace();
									System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
								}
							}
						}
					}
					// test resampling
					writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

					// upsample in the slice direction
					System.out.println("Testing reSample() ... upsampling");
					// Same resample round trip as the other blocks.
					WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

					// downsample it
					System.out.println("Testing reSample() ... downsampling");
					resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
						InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);
					// The complex resample result is not compared; it is only written and then cut
					// to one slice.
					System.out.println("Testing ImageUtils.getWritableImage()");
					writableImage = ImageUtils.getWritableImage(resampledImage);

					// write to disk
					System.out.println("Writing resampled image to ComplexImage.hdr");
					// Clears the current variant's files before the resampled image is written.
					if (variant == 0)
					{
						new File("ComplexImage.hdr").delete();
						new File("ComplexImage.img").delete();
					}
					else
						new File("ComplexImage").delete();
					writableImage.write("ComplexImage");

					// test getInstance() and changing the slices
					System.out.println("Testing getInstance() to change number of slices");
					if (variant == 0)
					{
						new File("Complex1Slice.hdr").delete();
						new File("Complex1Slice.img").delete();
					}
					else
						new File("Complex1Slice").delete();
					// The one-slice copy goes to Complex1Slice and is not closed yet.
					resampledImage = ImageUtils.getWritableImage(writableImage, 1);
					resampledImage.write("Complex1Slice");

					// test URL methods
					System.out.println("Testing getInstance() from URL");
					if (variant == 1)
					{
						// For the UNC variant the URL-opened instance replaces the one-slice copy
						// in resampledImage, so the close below applies to it; for the Analyze
						// variant the close applies to the one-slice copy.
						resampledImage = UNCImage.newInstance(new URL("file://" + new File("ComplexImage").getAbsolutePath()));
					}
					resampledImage.close();

					// test put and get a complete image
					System.out.println("Testing getPix / putPix() (all pixels)");
					if (variant == 0)
						writableImage = new Analyze75Image("ComplexImage", "rw");
					else
						writableImage = UNCImage.newInstance("ComplexImage", "rw");
					// Reads and writes every pixel on the reopened five-slice file; no values are
					// compared afterwards.
					writableImage.putPix(writableImage.getPix(false), false);

					// now try to convert to UNC
					if (variant == 0)
						new File("UNCComplexImage").delete();
					else
					{
						new File("Analyze75ComplexImage.hdr").delete();
						new File("Analyze75ComplexImage.img").delete();
					}
					System.out.println("Testing write Complex image");
					// Converts to the opposite format, as in the other two-variant blocks.
					if (variant == 0)
						ImageWriter.write(writableImage, "UNCComplexImage", UNCImage.class, false, false);
					else
						ImageWriter.write(writableImage, "Analyze75ComplexImage", Analyze75Image.class, false, false);
				}
				catch (InvalidArgumentException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (ANZException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (UNCException e)
				{
					// can't re-open the UNC
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (InvalidImageException e)
				{
					// can't re-open the Analyze or UNCImage
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				catch (IOException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			System.out.println("PixelDataType.COMPLEX: *** PASSED ***.");
			System.out.println();

			// test double complex

			System.out.println("Testing PixelDataType.DOUBLECOMPLEX:");

			new File("DoubleComplexImage.hdr").delete();
			new File("DoubleComplexImage.img").delete();
			new File("DoubleComplexImage").delete();
			try
			{
				// Double complex pixels use NIFTIImage only, with no variant loop and no
				// conversion at the end.
				WritableImage image = new NIFTIImage((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.DOUBLECOMPLEX));
				image.setImageOrientationPositionPatient(new Vector3f[] {new Vector3f(1, 0, 0),
					new Vector3f(0, 1, 0),
					new Vector3f(0, 0, 1)},
					new Point3f(0, 0, 0),
					true);

				// put some values
				System.out.println("Testing putPix() for in-memory image");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							image.putPix(new DoubleComplex(iCol + iRow + iSlice, -(iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				// write to disk
				System.out.println("Testing write() to disk file");
				image.write("DoubleComplexImage");
				System.out.println("Testing close()");
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// The disk-based instance for the rest of the block.
				WritableImage writableImage = ImageUtils.getWritableImage("DoubleComplexImage");

				// check getSlice()
				System.out.println("Testing getSlice()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// A double[] per slice with two entries per pixel.
					double[] slice = (double[]) writableImage.getSlice(iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// Real part at 2k and imaginary part at 2k + 1 for pixel k = row *
							// nCols + col.
							double real = slice[2 * (iRow * nCols + iCol)];
							double imaginary = slice[2 * (iRow * nCols + iCol) + 1];
							if (real != (iCol + iRow + iSlice) || imaginary != -(iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								System.err.println("Expected " + new DoubleComplex(iCol + iRow + iSlice, -(iCol + iRow + iSlice)) + " got " + new DoubleComplex(real, imaginary));
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// A single-pixel read returns a DoubleComplex, checked part by part.
							DoubleComplex complex = (DoubleComplex) writableImage.getPix(new int[] {iSlice, iRow, iCol});
							if (complex.getReal() != (iCol + iRow + iSlice) || complex.getImag() != -(iCol + iRow + iSlice))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
				System.out.println("Testing putPix() for disk-base image");
				// Rewrites slice 0 with unchanged values.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(new DoubleComplex(iCol + iRow + iSlice, -(iCol + iRow + iSlice)), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[1] = 0;
					highIndex[1] = nRows - 1;

					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						// Two doubles per row of the chosen column.
						double[] pix = (double[]) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
						{
							DoubleComplex complex = new DoubleComplex(pix[2 * iRow], pix[2 * iRow + 1]);
							// Comparison goes through DoubleComplex.equals with a freshly built
							// expected value.
							if (!(complex.equals(new DoubleComplex(iCol + iRow + iSlice, -(iCol + iRow + iSlice)))))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								System.err.println("Expected " + new DoubleComplex(iCol + iRow + iSlice, -(iCol + iRow + iSlice)) + " got " + complex);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
					}
				}
				// test resampling
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// Same resample round trip as the other blocks.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// now check that image is the same as the original
				System.out.println("Testing ImageUtils.getWritableImage()");
				writableImage = ImageUtils.getWritableImage(resampledImage);
				System.out.println("Testing getPix() to compare downsampled image to original");
				lowIndex = new int[3];
				highIndex = new int[3];
				// Only interior voxels are checked. The whole row is fetched again for each
				// column, and the value must equal the original exactly, with no tolerance unlike
				// the DOUBLE block.
				for (int iSlice = 1; iSlice < nSlices - 1; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[2] = 0;
					highIndex[2] = nCols - 1;

					for (int iRow = 1; iRow < nRows - 1; ++iRow)
					{
						lowIndex[1] = iRow;
						highIndex[1] = iRow;

						// leave a margin of 1 pixel to avoid edge effects
						for (int iCol = 1; iCol < nCols - 1; ++iCol)
						{
							double[] pix = (double[]) writableImage.getPix(lowIndex, highIndex);
							DoubleComplex complex = new DoubleComplex(pix[2 * iCol], pix[2 * iCol + 1]);
							if (!(complex.equals(new DoubleComplex(iCol + iRow + iSlice, -(iCol + iRow + iSlice)))))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								System.err.println("Expected " + new DoubleComplex(iCol + iRow + iSlice, -(iCol + iRow + iSlice)) + " got " + complex);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
					}
				}
				// write to disk
				new File("DoubleComplexImage.nii").delete();
				// The resampled image is written under the original base name after every possible
				// older file is removed.
				new File("DoubleComplexImage.hdr").delete();
				new File("DoubleComplexImage.img").delete();
				writableImage.write("DoubleComplexImage");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				new File("DoubleComplex1Slice.nii").delete();
				new File("DoubleComplex1Slice.hdr").delete();
				new File("DoubleComplex1Slice.img").delete();
				// The one-slice copy replaces writableImage and is written to DoubleComplex1Slice,
				// then closed; the block ends here.
				writableImage = ImageUtils.getWritableImage(writableImage, 1);
				writableImage.write("DoubleComplex1Slice");
				writableImage.close();
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.DOUBLECOMPLEX: *** PASSED ***.");
			System.out.println();


			// test RGBByPlane
			System.out.println("Testing PixelDataType.RGB_BY_PLANE:");

			new File("RGBByPlaneImage.hdr").delete();
			new File("RGBByPlaneImage.img").delete();
			try
			{
				// Analyze colour image with the red, green and blue values stored as separate
				// planes.
				WritableImage image = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) 1,
					ANZPixFormat.getInstance(PixelDataType.RGB_BY_PLANE));
				// set orientation to coronal: this means we traverse rows in the slices first (rows differ from planes on the screen)
				((Analyze75Image) image).setOrient((byte) 3);

				// put some values
				System.out.println("Testing putPix() for in-memory image");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							int[] index = new int[] {iSlice, iRow, iCol};
							// Red follows the slice, green the row and blue the column, each
							// scaled to 0 to 255 by integer division; for example slice 4 gives
							// 255 * 4 / 4 = 255 and column 3 gives 765 / 6 = 127.
							image.putPix(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1)), index);
						}

				// write to disk
				System.out.println("Testing write() to disk file");
				image.write("RGBByPlaneImage");
				System.out.println("Testing close()");
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// The disk-based instance for the rest of the block.
				WritableImage writableImage = ImageUtils.getWritableImage("RGBByPlaneImage");

				// check getSlice()
				System.out.println("Testing getSlice()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// The slice is a byte[] holding three whole planes of nRows * nCols = 35 bytes
					// each.
					byte[] slice = (byte[]) writableImage.getSlice(iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// Red is at k, green at k + 35 and blue at k + 70, where k = row * 7 +
							// col; each byte is masked with 0xFF to read 0 to 255.
							Color pix = new Color(((int) slice[iRow * nCols + iCol]) & 0xFF,
								((int) slice[iRow * nCols + iCol + nRows * nCols]) & 0xFF,
								((int) slice[iRow * nCols + iCol + 2 * nRows * nCols]) & 0xFF);
							if (!pix.equals(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1))))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								System.err.println("Expected " + new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1)) + " got " + pix);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// A single-pixel read returns an awt Color, compared through
							// Color.equals.
							if (!((Color) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).equals(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1))))

							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
				System.out.println("Testing putPix() for disk-base image");
				// Rewrites slice 0 with unchanged colours.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1)), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				// The row bounds are the same for every slice here, so they are set once outside
				// the loop.
				lowIndex[1] = 0;
				highIndex[1] = nRows - 1;
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;

					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						byte[] pix = (byte[]) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
						{
							// A column read keeps the plane layout at column size: red for row r
							// at r, green at r + 5 and blue at r + 10.
							Color color = new Color(((int) pix[iRow]) & 0xFF, ((int) pix[iRow + nRows]) & 0xFF, ((int) pix[iRow + 2 * nRows]) & 0xFF);
							if (!color.equals(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1))))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								System.err.println("Expected " + new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1)) + " got " + color);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
					}
				}
				// test resampling
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// Same resample round trip; its result is only written and cut to one slice, not
				// compared.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);
				System.out.println("Testing ImageUtils.getWritableImage()");
				writableImage = ImageUtils.getWritableImage(resampledImage);

				// write to disk
				System.out.println("Writing resampled image to RGBByPlaneImage.hdr");
				new File("RGBByPlaneImage.hdr").delete();
				new File("RGBByPlaneImage.img").delete();
				writableImage.write("RGBByPlaneImage");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				new File("RGBByPlane1Slice.hdr").delete();
				new File("RGBByPlane1Slice.img").delete();
				resampledImage = ImageUtils.getWritableImage(writableImage, 1);
				resampledImage.write("RGBByPlane1Slice");
				resampledImage.close();

				// test put and get a complete image
				System.out.println("Testing getPix / putPix() (all pixels)");
				// Reopens the five-slice resampled file read-write and writes every pixel back
				// unchanged.
				writableImage = new Analyze75Image("RGBByPlaneImage", "rw");
				writableImage.putPix(writableImage.getPix(false), false);

				// now try to convert to UNC
				System.out.println("Testing write RGBByPlane UNC image");
				new File("UNCRGBByPlaneImage").delete();
				// Colour-by-plane data must convert to UNC; the call is outside an inner try, so a
				// failure goes to the block's handler and ends the run.
				ImageWriter.write(writableImage, "UNCRGBByPlaneImage", UNCImage.class, false, false);
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (ANZException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				// can't re-open the Analyze
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.RGB_BY_PLANE: *** PASSED ***.");
			System.out.println();


			// test ColourPacked

			System.out.println("Testing PixelDataType.COLOURPACKED:");

			new File("ColourPackedImage").delete();
			new File("ColourPackedImage").delete();
			try
			{
				// UNC image with packed colour pixels, sized in slice, row, column order.
				WritableImage image = new UNCImage(UNCPixFormat.getInstance(PixelDataType.COLOURPACKED), 3,
					new int[] {5, 5, 7});

				// put some values
				System.out.println("Testing putPix() for in-memory image");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							int[] index = new int[] {iSlice, iRow, iCol};
							// Same colour rule as the plane-based block: red from the slice, green
							// from the row and blue from the column.
							image.putPix(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1)), index);
						}

				// write to disk
				System.out.println("Testing write() to disk file");
				image.write("ColourPackedImage");
				System.out.println("Testing close()");
				image.close();

				// now open
				System.out.println("Testing instantiate from disk file");
				// The disk-based instance for the rest of the block.
				WritableImage writableImage = ImageUtils.getWritableImage("ColourPackedImage");

				// check getSlice()
				System.out.println("Testing getSlice()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					// Packed colour gives four bytes per pixel within the slice.
					byte[] slice = (byte[]) writableImage.getSlice(iSlice);
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// Red, green and blue are at offsets 0, 1 and 2 of pixel k's four-byte
							// group, and the fourth byte is not checked; for example pixel (2, 5)
							// has k = 19, so its group starts at 4 * 19 = 76.
							Color pix = new Color(((int) slice[4 * (iRow * nCols + iCol)]) & 0xFF,
								((int) slice[4 * (iRow * nCols + iCol) + 1]) & 0xFF,
								((int) slice[4 * (iRow * nCols + iCol) + 2]) & 0xFF);
							if (!pix.equals(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1))))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								System.err.println("Expected " + new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1)) + " got " + pix);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}

				}
				// check getPix()
				System.out.println("Testing getPix()");
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
						{
							// A single-pixel read returns a Color, compared through Color.equals.
							if (!((Color) (writableImage.getPix(new int[] {iSlice, iRow, iCol}))).equals(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1))))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
				System.out.println("Testing putPix() for disk-base image");
				// Rewrites slice 0 with unchanged colours.
				for (int iSlice = 0; iSlice < 1; ++iSlice)
					for (int iRow = 0; iRow < nRows; ++iRow)
						for (int iCol = 0; iCol < nCols; ++iCol)
							writableImage.putPix(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1)), new int[] {iSlice, iRow, iCol});

				System.out.println("Testing getPix() by columns");
				int[] lowIndex = new int[3];
				int[] highIndex = new int[3];
				for (int iSlice = 0; iSlice < nSlices; ++iSlice)
				{
					lowIndex[0] = iSlice;
					highIndex[0] = iSlice;
					lowIndex[1] = 0;
					highIndex[1] = nRows - 1;

					for (int iCol = 0; iCol < nCols; ++iCol)
					{
						lowIndex[2] = iCol;
						highIndex[2] = iCol;
						byte[] pix = (byte[]) writableImage.getPix(lowIndex, highIndex);

						for (int iRow = 0; iRow < nRows; ++iRow)
						{
							// Column reads keep four bytes per row, so row r's colour starts at
							// 4r.
							Color color = new Color(((int) pix[4 * (iRow)]) & 0xFF, ((int) pix[4 * (iRow) + 1]) & 0xFF, ((int) pix[4 * (iRow) + 2]) & 0xFF);
							if (!color.equals(new Color(255 * iSlice / (nSlices - 1), 255 * iRow / (nRows - 1), 255 * iCol / (nCols - 1))))
							{
								System.err.println("Failed: wrong value, slice=" + iSlice + ", row=" + iRow + ", col=" + iCol);
								(new Exception()).printStackTrace();
								System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
							}
						}
					}
				}
				// test resampling
				writableImage.setPixelSpacing(new Float[] {1F, 1F, 5F});

				// upsample in the slice direction
				System.out.println("Testing reSample() ... upsampling");
				// Same resample round trip; its result is only written and cut to one slice.
				WritableImage resampledImage = ImageUtils.reSample(writableImage, new float[] {2.5f, 0.5F, 0.5F},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);

				// downsample it
				System.out.println("Testing reSample() ... downsampling");
				resampledImage = ImageUtils.reSample(resampledImage, new int[] {5, 5, 7},
					InterpolationType.LINEAR, SubSampleType.BY_AVERAGING, null, false);
				System.out.println("Testing ImageUtils.getWritableImage()");
				writableImage = ImageUtils.getWritableImage(resampledImage);

				// write to disk
				System.out.println("Writing resampled image to ColourPackedImage");
				new File("ColourPackedImage").delete();
				writableImage.write("ColourPackedImage");

				// test getInstance() and changing the slices
				System.out.println("Testing getInstance() to change number of slices");
				new File("ColourPacked1Slice").delete();
				resampledImage = ImageUtils.getWritableImage(writableImage, 1);
				resampledImage.write("ColourPacked1Slice");
				resampledImage.close();

				// test put and get a complete image
				System.out.println("Testing getPix / putPix() (all pixels)");
				// Reopens the five-slice resampled UNC file read-write through the static factory
				// and writes every pixel back unchanged.
				writableImage = UNCImage.newInstance("ColourPackedImage", "rw");
				writableImage.putPix(writableImage.getPix(false), false);

				// now try to convert to Analyze
				System.out.println("Testing write as Colour Analyze image");
				try
				{
					// Packed colour must convert to Analyze75; here an InvalidImageException
					// counts as a failure.
					ImageWriter.write(writableImage, "Analyze75ColourPackedImage", Analyze75Image.class, false, false);
				}
				catch (InvalidImageException e)
				{
					System.err.println("Failed: " + e.getMessage());
					e.printStackTrace();
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (UNCException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PixelDataType.COLOURPACKED: *** PASSED ***.");
			System.out.println("");

			System.out.println("Testing resampling");

			// Declared outside the try so the resample steps below can use it; if construction
			// fails, System.exit ends the run before the null could be used.
			WritableImage image = null;
			final short PUT_VALUE = 1000;
			try
			{
				System.out.println("Creating a 3x3x3 image ...");
				// A 3 x 3 x 3 short image built with the ANZPixFormat.SHORT constant rather than
				// getInstance, with only the centre voxel {1, 1, 1} set.
				image = new Analyze75Image((short) 3, (short) 3, (short) 3, (short) 1, ANZPixFormat.SHORT);
				Short pixVal = Short.valueOf(PUT_VALUE);
				int[] centrePix = new int[] {1, 1, 1};

				System.out.println("Setting central pixel to value " + pixVal + " ...");
				// The one non-default voxel sits at the centre of every axis, so any resampled
				// output is built from this single value.
				image.putPix(pixVal, centrePix);
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}

			// resample to 9x9x9 using linear interpolation
			System.out.println("Resampling to 9x9x9 by linear interpolation ...");
			// Each axis goes from 3 to 9 voxels by linear interpolation; the output is written to
			// the ResampledLinear pair and no values are checked.
			int[] linearSize = new int[] {9, 9, 9};
			new File("ResampledLinear.img").delete();
			new File("ResampledLinear.hdr").delete();

			try
			{
				WritableImage resampledImage = ImageUtils.reSample(image, linearSize, InterpolationType.LINEAR,
					SubSampleType.BY_AVERAGING, null, false);
				System.out.println("Writing to ResampledLinear");
				resampledImage.write("ResampledLinear");
				resampledImage.close();
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}

			// resample to 16x16x16 using sinc/linear interpolation
			System.out.println("Resampling to 16x16x16 by sinc/linear interpolation ...");
			// Each axis goes from 3 to 16 voxels with
			// InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE; as in the linear case the result
			// is written and closed without any value check.
			int[] sincSize = new int[] {16, 16, 16};
			new File("ResampledSincLinear.img").delete();
			new File("ResampledSincLinear.hdr").delete();

			try
			{
				WritableImage resampledImage = ImageUtils.reSample(image, sincSize,
					InterpolationType.SINC_IN_PLANE_LINEAR_OTHERWISE,
					SubSampleType.BY_AVERAGING, null, false);
				System.out.println("Writing to ResampledSincLinear");
				resampledImage.write("ResampledSincLinear");
				resampledImage.close();
			}
			catch (InvalidArgumentException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (InvalidImageException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			catch (IOException e)
			{
				System.err.println("Failed: " + e.getMessage());
				e.printStackTrace();
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			// Printed when both resamples were written and closed without an exception.
			System.out.println("Resampling: *** PASSED ***.");
		}
		catch (CancelledException e)
		{
			// Any step inside the outer try that reports cancellation ends here as a failure; this
			// is the only handler for CancelledException in main.
			System.err.println("Failed: " + e.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		// Reached only when no block called System.exit.
		System.out.println("TestSuite: *** ALL TESTS PASSED ***.");
	}
}

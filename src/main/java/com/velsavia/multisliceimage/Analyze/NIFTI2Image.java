package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.RescaleUnits;
import com.velsavia.image.InvalidImageException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.platform.ExitStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * A NIFTI-2 Image
 */
public class NIFTI2Image extends NIFTIImage
		implements InfoStorer, AutoCloseable
{
	/**
	 * Default constructor - should only be used in sub-classes.
	 */
	public NIFTI2Image()
	{

	} // no-arg constructor

	/**
	 * Constructs a new NIFTI-2 image, without specifying the image file name.
	 *
	 * @param numCols       the number of columns in the image.
	 * @param numRows       the number of rows in the image.
	 * @param numSlices     the number of slices in the image.
	 * @param numTimePoints the number of time points in the image.
	 * @param voxelFormat   type of the voxel data in the image.
	 * @throws IOException if the image cannot be written.
	 */
	public NIFTI2Image(final long numCols, final long numRows, final long numSlices, final long numTimePoints,
	                   final ANZPixFormat voxelFormat)
			throws IOException
	{
		// Delegates to the header constructor, which also records the "image created" audit entry.
		this(new NIFTI2Header(numCols, numRows, numSlices, numTimePoints, voxelFormat));

	} // constructor

	/**
	 * Constructs a new NIFTI-2 image, without specifying the image file name.
	 * @param voxelFormat voxel format.
	 * @param dims the dimensions of the image. The first two must be addresses for columns and rows respectively.
	 * @throws IOException if the image cannot be written.
	 */
	public NIFTI2Image(final ANZPixFormat voxelFormat, final Long... dims)
			throws IOException
	{
		// The dims become the header's dimensions in the order given, so columns and rows must
		// come first.
		super(new NIFTI2Header(voxelFormat, dims));
		this.appendAuditInfo("", "image created");
	}

	/**
	 * Creates a NIFTI-2 image with a given header.
	 *
	 * @param header the header
	 * @throws IOException if the image cannot be written.
	 */
	public NIFTI2Image(final NIFTIHeader header)
			throws IOException
	{
		super(header);
		this.appendAuditInfo("", "image created");

	} // header constructor

	/**
	 * Constructs a new NIFTI-2 image.
	 *
	 * @param filename      the name of the image file.
	 * @param numCols       the number of columns in the image.
	 * @param numRows       the number of rows in the image.
	 * @param numSlices     the number of slices in the image.
	 * @param numTimePoints the number of time points in the image.
	 * @param voxelFormat   type of the voxel data in the image.
	 * @throws ANZException  if the image cannot be created because the image file already exists.
	 * @throws IOException if the image cannot be written.
	 */
	public NIFTI2Image(final String filename,
	                   final long numCols,
	                   final long numRows,
	                   final long numSlices,
	                   final long numTimePoints,
	                   final ANZPixFormat voxelFormat)
			throws ANZException, IOException
	{
		// The dimensions pass through the varargs header constructor in column, row, slice, time
		// order. The superclass throws if the file already appears to exist.
		super(filename, new NIFTI2Header(voxelFormat, numCols, numRows, numSlices, numTimePoints));
	} // 4-D constructor

	/**
	 * Consructs a NIFTI-2 image with given dimensions.
	 * @param filename the name of the NIFTI-2 image.
	 * @param voxelFormat voxel format.
	 * @param dims the dimensions of the image. The first two must be addresses for columns and rows respectively.
	 * @throws ANZException if the image file already appears to exist.
	 * @throws IOException if there is a problem writing the file.
	 */
	public NIFTI2Image(final String filename,
	                   final ANZPixFormat voxelFormat,
	                   final Long... dims)
			throws ANZException, IOException
	{
		super(filename, new NIFTI2Header(voxelFormat, dims));
	}

	/**
	 * Creates an NIFTI-2 image from a NIFTI-2 file (assuming header was read OK) and header.
	 *
	 * @param theFile   the NIFTI-2 file
	 * @param theHeader the header
	 * @throws ANZException if the image file appears not to exist.
	 * @throws IOException if there is a problem reading the file.
	 */
	public NIFTI2Image(final File theFile,
	                   final NIFTI2Header theHeader)
			throws ANZException, IOException
	{
		// Only the path of theFile is used, and theHeader is taken as already read from that file.
		super(theFile.getPath(), theHeader);

	} // File and header constructor

	/**
	 * Creates an NIFTI-2 image from a NIFTI-2 file (assuming header was read OK).
	 *
	 * @param filename the name of the NIFTI-2 file to open.
	 * @param rafMode "r" for reading, "rw" for writing, or "rws" for read-writing where write of whole file required.
	 * @throws ANZException  if the image file appears not to exist.
	 * @throws IOException if there is a problem reading the file.
	 */
	public NIFTI2Image(final String filename, final String rafMode)
			throws ANZException, IOException
	{
		// The superclass opens the file and reads its header; rafMode decides whether the image
		// can later be written.
		super(filename, rafMode);
	} // filename constructor

	/**
	 * Returns the common name (for images of this type) as a String.
	 *
	 * @return the common name as a String.
	 */
	public static String getCommonName()
	{
		return "NIFTI-2";
	}

	/**
	 * For unit testing.
	 * @param args names of NIFTI-2 files to test opening.
	 */
	public static void main(final String[] args)
	{
		final long NUM_COLS = 64;
		final long NUM_ROWS = 48;
		final long NUM_SLICES = 12;
		final long NUM_TIME_POINTS = 1;
		final long NUM_FRAMES = 6;

		// One slice buffer of 64 × 48 = 3072 floats is reused for every slice.
		float[] pixels = new float[(int) (NUM_COLS * NUM_ROWS)];

		System.out.println("Testing NIFTI2Image");

		try
		{
			for (String arg : args)
			{
				System.out.print("Testing opening " + arg + ": ");
				// Each argument is opened read-write and closed again. Any failure is handled by
				// the catch blocks below.
				NIFTI2Image image = new NIFTI2Image(arg, "rw");
				System.out.println("opened OK.");
				image.close();
			}

			// Exits with status 0 once the opening checks have passed, before the write-and-read
			// test that follows.
			System.exit(0); // bug out now

			// Five dimensions: 64 columns, 48 rows, 12 slices, 1 time point and 6 frames, giving
			// 72 slices in all.
			NIFTI2Image image = new NIFTI2Image(ANZPixFormat.FLOAT,
			                                   NUM_COLS, NUM_ROWS, NUM_SLICES, NUM_TIME_POINTS, NUM_FRAMES);

			// no rescale applied to the following
			image.setPixelXSize(1.0f);
			image.setPixelYSize(2.0f);
			image.setPixelZSize(5.0f);
			image.setRescaleUnits(RescaleUnits.US);

			// set Nifti transforms
			image.setQForm(NIFTIXForm.ALIGNED_ANAT);
			image.setSForm(NIFTIXForm.TALAIRACH);

			// set the image intent and parameters
			image.setIntent(NIFTIIntent.CHI);
			image.setIntentParameters(1.0, 0.001, -678.6278076171875);

			// fill the image with recognisable data
			for (int frameNo = 0; frameNo < NUM_FRAMES; frameNo++)
			{
				for (int sliceNo = 0; sliceNo < NUM_SLICES; sliceNo++)
				{
					// Each value is a random number in [0, 1) plus the slice and frame numbers, so
					// its integer part is sliceNo + frameNo.
					for (int rowNo = 0; rowNo < NUM_ROWS; rowNo++)
						for (int colNo = 0; colNo < NUM_COLS; colNo++)
							pixels[(int) (rowNo * NUM_COLS + colNo)] = (float) Math.random() + sliceNo + frameNo;

					// Slices are numbered frame by frame: frame 2, slice 5 is slice 2 × 12 + 5 =
					// 29.
					image.putSlice(pixels, (int) (frameNo * NUM_SLICES + sliceNo));
				}
			}

			String outFileName = "../../../../../images/NIFTITensor";
			image.putInfo("Unit test performed", new Date().toString());
			image.write(outFileName);
			image.close();

			// now see if it's readable
			image = new NIFTI2Image(outFileName, "r");

			// test NIFTI2Header InputStream constructor
			{
				try (ByteArrayOutputStream bos = new ByteArrayOutputStream())
				{
					// Round trip: the header is written to memory and parsed back by the
					// InputStream constructor. A mismatch between the write and read layouts
					// raises ANZException.
					image.header.write(bos);
					try (ByteArrayInputStream bais = new ByteArrayInputStream(bos.toByteArray()))
					{
						new NIFTI2Header(bais, false);
					}
				}
			}

			image.close();
		} // try
		catch (ANZException e)
		{
			System.err.println("NIFTI2Image: FAILED: " + e.getMessage());
			e.printStackTrace();
			// Any failure ends the run with the unit-test failure exit status.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (InvalidImageException e)
		{
			System.err.println("NIFTI2Image: FAILED: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
		catch (IOException e)
		{
			System.err.println("NIFTI2Image: FAILED: " + e.getMessage());
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		System.out.println("NIFTI2Image: PASSED");

	} // main method

} // class NIFTI2Image

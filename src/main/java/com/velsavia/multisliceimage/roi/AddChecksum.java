package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Reads ROIs from an ROI file and writes them back out, so that they now have a checksum.
 */
public class AddChecksum
{
	/**
	 * Private constructor - command-line methods only.
	 */
	private AddChecksum()
	{
		// empty
	} // private constructor

	/**
	 * Command-line entry point.
	 *
	 * @param args command-line arguments.
	 */
	public static void main(final String[] args)
	{
		if (args.length != 1)
		{
			System.err.println("Usage: AddChecksum roiFileName");
			System.exit(-1);
		} // if

		final String roiFileName = args[0];
		// The property stays false while reading and is switched to true only just before writing.
		// Keep this order.
		System.setProperty("Platform.GCP", "false");

		try (final InputStream roisIn = new FileInputStream(roiFileName))
		{
			final List<ROI> rois = ROI.getROIs(roisIn);
			// An empty file exits here, before the rename, so the original file is left in place.
			if (rois.size() < 1)
			{
				System.err.println("AddChecksum: ERROR: no ROIs in file.");
				System.exit(-1);
			} // if

			// back up the original
			System.out.println("Backing up " + roiFileName + " to " +
				roiFileName + ".bak");
			final File oldROIfile = new File(roiFileName);
			// The backup is made before the new file is created under the same name.
			if (!oldROIfile.renameTo(new File(roiFileName + ".bak")))
			{
				System.err.println("AddChecksum: ERROR: could not back up " + roiFileName + ".");
				System.exit(-1);
			} // if

			System.setProperty("Platform.GCP", "true");

			// write new ROI file
			final File roiFile = new File(roiFileName);
			try (final FileWriter roisOut = new FileWriter(roiFile))
			{
				try
				{
					// Permission failures are ignored, for example on file systems without POSIX
					// attributes. The file is still written.
					Files.setPosixFilePermissions(roiFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
				} // try
				catch (Exception e)
				{
				} // catch

				// The source of the first ROI is applied to all of them. The list is known to be
				// non-empty here.
				final String imageSource = rois.get(0).getImageSource();
				System.out.print("Adding checksum ");
				for (int s = 0; s < rois.size(); s++)
				{
					System.out.print(".");
				} // for
				// These dimensions, sizes and data type are fixed values, not taken from the file.
				ROI.write(rois, roisOut, imageSource, null, 256, 256,
					1.0f, 1.0f, PixelDataType.SHORT, (ComplexMode) null);
				System.out.println(" done.");
			} // try
		} // try
		catch (IOException e)
		{
			System.err.println("AddChecksum: ERROR writing ROIs: " + e.getMessage());
			System.exit(-1);
		} // catch

		System.exit(0);
	} // main()

} // class AddChecksum

package com.velsavia.dicom;

import com.velsavia.io.Input;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.filechooser.FileFilter;

/**
 * A file filter that passes if a file is a DICOM image file.
 */
public final class DicomFileFilter extends FileFilter {
	/**
	 * A description of the files passed by this filter.
	 */
	private static final String description = "DICOM Images";

	/**
	 * A static instance of a DicomFileFilter.
	 */
	public static final DicomFileFilter instance = new DicomFileFilter();

	/**
	 * Private constructor to disable instantiation.
	 */
	private DicomFileFilter() {
	}

	/**
	 * Returns a description of the file types accepted by this filter.
	 *
	 * @return the description: "DICOM Images".
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * Tests whether a file object is to be passed through this file filter.
	 *
	 * @param file file to test for acceptance.
	 * @return true if the file is a directory, its name ends with ".dcm", or its contents look like DICOM,
	 * otherwise false.
	 */
	@Override
	public boolean accept(final File file) {
		// Directories always pass, so the chooser can still navigate into them.
		if (file.isDirectory())
			return true;

		// try file ending first, which is quick
		final String filename = file.toString().toLowerCase();
		// The name is lower-cased first, so ".DCM" also matches without opening the file.
		if (filename.endsWith(".dcm"))
			return true;

		// try file metadata
		try (final RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // check the magic number in either byte order.
            final byte[] b = new byte[4];
            // A file shorter than 4 bytes throws EOFException here and is rejected by the catch
            // below.
            raf.readFully(b);
            // Java bytes are signed, so ">= 0x00" admits only 0x00 to 0x7F in that byte.
            if ((b[0] == 0x00 && b[1] == 0x08 && b[2] == 0x00 && b[3] >= 0x00) ||
                    (b[0] == 0x08 && b[1] == 0x00 && b[2] >= 0x00 && b[3] == 0x00)) {

                return true;
            }

            // now try for 'DICM' at offset 128

            // skip the rest of the preamble (124 more bytes), we're looking for "DICM".
            Input.ByteArray(raf, 124);
            // The 4 bytes already read plus the 124 skipped put this read at offset 128; a shorter
            // file ends in IOException.
            if (Input.String(raf, 4).equals("DICM")) {

                return true;
            }

			// default: not a DICOM file
			return false;
		} catch (IOException e) {
			return false;
		}
	}

}

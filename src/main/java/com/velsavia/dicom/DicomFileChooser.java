package com.velsavia.dicom;

import com.velsavia.image.ImageFileFilter;
import com.velsavia.util.VelsaviaFileSystemView;

import java.io.File;

import javax.swing.JFileChooser;

/***
 * A file chooser appropriate for choosing DICOM image files.
 */
public class DicomFileChooser extends JFileChooser {
	/***
	 * Constructs a new DicomFileChooser around the current directory.
	 */
	public DicomFileChooser() {
		// Starts in the JVM working directory, given by the "user.dir" system property.
		this(new File(System.getProperty("user.dir")));
	}

	/***
	 * Constructs a new DicomFileChooser around specified directory.
	 *
	 * @param dir the directory around which to center the file dialog.
	 */
	public DicomFileChooser(final File dir) {
		super(dir, new VelsaviaFileSystemView());
		// Only the button text changes; the approve behaviour is JFileChooser's own.
		this.setApproveButtonText("Scan for images");

		// set the default file filter
		this.setFileFilter(ImageFileFilter.INSTANCE);
	}
}

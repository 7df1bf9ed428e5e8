package com.velsavia.apps.jim;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;

import java.util.LinkedList;
import java.util.List;

/**
 * A file name for use with the fast-save menu item.
 */
class FastSaveFileSet$FastSaveFile {
	private final static String nameTag = "Name=";
	private final static String formatTag = "Format=";

	final String name;
	final Class<? extends WritableImage> format;

	/**
	 * A fast-save file.
	 *
	 * @param name   the file name.
	 * @param format the file format.
	 */
	FastSaveFileSet$FastSaveFile(String name, Class<? extends WritableImage> format) {
		this.name = name;
		this.format = format;
	}

	/**
	 * Constructor from serialized entry.
	 *
	 * @param s the String representation of the FastSaveFile.
	 */
	FastSaveFileSet$FastSaveFile(String s) {
		// Accepts two forms. A bare file name without "Name=" gets the preferred image class. The
		// other is `Name="scan" Format=X`, as written by toString.
		int nameIndex = s.indexOf(nameTag);
		if (nameIndex < 0) { // name without tags
			this.name = s;
			this.format = ImageUtils.getPreferredImageClass();
		} else {
			// Skips "Name=" and the opening quote. The name runs to the next quote, so a name
			// cannot hold '"', which addEntry rejects.
			s = s.substring(nameIndex + nameTag.length() + 1); // +1 is for the "
			this.name = s.substring(0, s.indexOf("\""));
			int formatIndex = s.indexOf(formatTag);
			if (formatIndex < 0) {
				this.format = ImageUtils.getPreferredImageClass();
			} else {
				try {
					// The format is everything after "Format=" to the end of the string, looked up
					// by its common name.
					this.format = ImageUtils.getWritableImageClass(s.substring(formatIndex + formatTag.length()));
				} catch (ClassNotFoundException cnfe) {
					throw new InternalError("couldn't getWritableImageClass() for " +
							s.substring(formatIndex) + ": class not found");
				}
			}
		}
	}

	/**
	 * Parse a list of FastSaveFiles.
	 *
	 * @param s the String representation of the FastSaveFiles (separated by semicolons)
	 * @return a List of FastSaveFiles.
	 */
	static List<FastSaveFileSet$FastSaveFile> parseList(String s) {
		List<FastSaveFileSet$FastSaveFile> fileList = new LinkedList<>();
		// Each ";"-separated piece becomes one file, in order. This must use the same character as
		// fileSeparator.
		String[] savedFiles = s.split(";");
		for (String eachSavedFile : savedFiles) {
			fileList.add(new FastSaveFileSet$FastSaveFile(eachSavedFile));
		}
		return fileList;
	}

	@Override
	public String toString() {
		// This is the serialized form, parsed back by the String constructor. Both sides must
		// change together.
		return nameTag + "\"" + this.name + "\" " + formatTag + ImageUtils.getWritableImageCommonName(this.format);
	}

}

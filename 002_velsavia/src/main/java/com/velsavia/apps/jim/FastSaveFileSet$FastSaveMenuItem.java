package com.velsavia.apps.jim;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.WritableImage;

import javax.swing.JMenuItem;

/**
 * A FastSaveMenuItem knows the fast-save file name and format.
 */
class FastSaveFileSet$FastSaveMenuItem extends JMenuItem {
	FastSaveFileSet$FastSaveMenuItem(FastSaveFileSet$FastSaveFile saveFile) {
		super("Save As " + saveFile.name + " (" + ImageUtils.getWritableImageCommonName(saveFile.format) +
				")",
				FastSaveFileSet.icon);
		// The serialized file is kept as the action command. getFileName and getFormat parse it
		// back on each call.
		this.setActionCommand(saveFile.toString());
	}

	/**
	 * Get the file name for this menu item.
	 *
	 * @return the file name.
	 */
	String getFileName() {
		return new FastSaveFileSet$FastSaveFile(this.getActionCommand()).name;
	}

	/**
	 * Get the image format to apply to saved images.
	 *
	 * @return the image format.
	 */
	Class<? extends WritableImage> getFormat() {
		return new FastSaveFileSet$FastSaveFile(this.getActionCommand()).format;
	}

}

package com.velsavia.geom3d;

import com.velsavia.io.UnsetFileException;
import com.velsavia.util.FileSelectionPanel;
import com.velsavia.util.SVG;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import javax.swing.Icon;

import org.jogamp.vecmath.Point3i;

/**
 * A panel for entering the file name for a 3D geometry file.
 *
 */
public class ThreeDGeometryFileSelectionPanel extends FileSelectionPanel {
	
	private static final String[] EXTENSIONS_ARRAY = new String[ThreeDModelType.values().length];
	
	private final ThreeDGeometrySelectionDialog dialog;
	
		
	static {
		int index = 0;
		for (ThreeDModelType type: ThreeDModelType.values()) {
			EXTENSIONS_ARRAY[index++] = type.fileExtension;
		}
	}

	private final static Icon THREED_ICON = SVG.getIcon(ThreeDGeometryFileSelectionPanel.class, "svg/VRMLFile.svg", 14, 14);
	
	/**
	 * 3D Geometry file selection panel constructor.
	 * @param dialog the 3D geometry selection dialog.
	 * @param initialFileName the initial file name to use, or <code>null</code> to use none.
	 */
	public ThreeDGeometryFileSelectionPanel(final ThreeDGeometrySelectionDialog dialog, final String initialFileName) {
		super(dialog, ThreeDGeometryFileSelectionPanel.EXTENSIONS_ARRAY,
							  THREED_ICON,
							  "3-D Geometry",
							  initialFileName,
							  true);
		this.dialog = dialog;
	}
	
	/**
	 * Gets a 3D geometry generator, reading from the specified file.
	 * @param translateFlags the translation flags for the model geometry.
	 * @return a 3D geometry generator, based on the current file name.
	 * @throws UnsetFileException if no file name has been set.
	 * @throws IOException if an error occurred reading the file.
	 * @throws ParseException if a parsing error occurred reading a text file.
	 */
	public ThreeDGeometryGenerator getGenerator(final Point3i translateFlags) 
			throws UnsetFileException, IOException, ParseException {
		final File file = this.getFile();
		return new ThreeDGeometryGenerator(file, this.dialog, translateFlags);
	}
}

package com.velsavia.apps.picture;

import com.velsavia.util.MultipleFileSelectionPanel;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

/**
 * The panel on which the user picks the picture files to convert.
 */
class FilePickerPanel extends MultipleFileSelectionPanel
{
	private static final long serialVersionUID = 42L;

	/**
	 * Whether files are chosen with the picture chooser, which previews each picture before it
	 * is chosen.
	 */
	private final boolean preChoose;

	/**
	 * @param frame     the frame that holds the panel.
	 * @param preChoose true to choose files with the previewing picture chooser.
	 */
	FilePickerPanel(final JFrame frame, final boolean preChoose)
	{
		super(frame, true, PictureFileFilter.INSTANCE);
		this.preChoose = preChoose;
	}

	@Override
	protected JFileChooser getJFileChooser()
	{
		if (!this.preChoose)
			return super.getJFileChooser();
		final JFileChooser chooser = new PictureFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		chooser.setMultiSelectionEnabled(true);
		return chooser;
	}
}

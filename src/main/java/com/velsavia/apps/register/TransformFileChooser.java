package com.velsavia.apps.register;

import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.VelsaviaFileSystemView;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * A dialog for the user to select the Transform file to load.
 */
class TransformFileChooser
	extends JFileChooser
{
	/**
	 * Constructor for the Transform file chooser dialog.
	 *
	 * @param imageName A transform file name to use as the default.
	 */
	public TransformFileChooser(String imageName)
	{
		// The dialog opens in the JVM's working directory.
		super(new File(System.getProperty("user.dir")),
			  new VelsaviaFileSystemView());
		this.setDialogTitle("Load Transform file");
		this.setApproveButtonText("Load");

		// only allowed Transform files
		TransformFileFilter transformFilter = new TransformFileFilter();

		// A null name leaves nothing preselected.
		if(imageName != null)
			this.selectTransformFile(imageName);

		this.addChoosableFileFilter(transformFilter);

	} // constructor


	/**
	 * This method selects a rtp file as the default to load.
	 *
	 * @param fileName The name of the rtp file to select.
	 */
	public void selectTransformFile(String fileName)
	{
		// The name is given the rtp extension before it is selected as a file.
		this.setSelectedFile(new File(ImageName.addExtension(fileName, "rtp")));
	}

} // TransformFileChooser

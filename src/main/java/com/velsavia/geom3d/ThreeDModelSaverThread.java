package com.velsavia.geom3d;

import com.velsavia.multisliceimage.ImageName;
import com.velsavia.util.CancelledException;
import com.velsavia.util.FileChooser;

import java.io.File;
import java.io.IOException;

/**
 * A thread that can save iso-surface data in 3D models, like VRML.
 *
 */
class ThreeDModelSaverThread extends Thread
{
	final IsoSurfaceGenerator generator;

	final ThreeDModelType modelType;

	final File modelFile;

	final IsoSurfaceSelectionDialog dialog;

	final IsoSurfaceSelectionDialog owner;

	/**
	 * Constructor.
	 * Note that this method shows a file chooser dialog, so the invoking
	 * thread will wait until a file is chosen.
	 * @param owner			the dialog whose iso-surface is saved and which shows the status.
	 * @param generator		the iso-surface generator.
	 * @param modelType		the model type to save to.
	 * @param dialog		the dialog that parents the file chooser and shows errors.
	 */
	ThreeDModelSaverThread (final IsoSurfaceSelectionDialog owner,
	                        final IsoSurfaceGenerator generator,
	                        final ThreeDModelType modelType,
	                        final IsoSurfaceSelectionDialog dialog)
		throws CancelledException
	{
		// Everything up to the file choice runs on the calling thread, which waits for the
		// chooser.
		this.owner = owner;
		this.setName(this.getClass().getSimpleName());
		this.modelType = modelType;
		// get a model file to save to:
		FileChooser modelChooser =
			new FileChooser.SaveChooser(new String[]{modelType.fileExtension.toLowerCase(),
			                                         modelType.fileExtension.toUpperCase()},
			                            modelType.description,
			                            ImageName.addExtension(owner.currentImageName,
			                                                   modelType.fileExtension)
			);
		// Any answer other than approve throws CancelledException, so modelFile is always set when
		// the constructor completes.
		if (modelChooser.showSaveDialog(dialog) == FileChooser.APPROVE_OPTION)
			this.modelFile = modelChooser.getSelectedFile();
		else
			throw new CancelledException("cancelled");

		this.generator = owner.isoSurfaceGenerator;
		this.dialog = dialog;

	} // constructor

	/**
	 * Runs the thread.
	 */
	@Override
	public void run ()
	{
		// The writer is closed whether or not writing succeeds. Success is reported on the owner's
		// status line, and failure in an error dialog from dialog.
		try (ThreeDModelWriter writer = new ThreeDModelWriter(this.modelType, this.modelFile))
		{
			writer.writeModel(this.generator);
			this.owner.showStatus("saved to " + this.modelType + " file");
		}
		catch (IOException e)
		{
			this.dialog.showError("saving " + this.modelType + " failed: " + e.getMessage());
		}

	} // run() method

} // ThreeDModelSaverThread

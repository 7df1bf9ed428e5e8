/*
 * Fills the resize fields of the parent ImageResamplerFrame with either the input image's sample
 * counts or its voxel sizes, depending on which mode button is selected. It first records the
 * counts, the optional pixel sizes and the time between frames in the frame's saved* fields. It
 * then blanks the row, slice and frame fields and writes one value per axis up to the image's
 * dimension count. Errors are reported through the frame, and the busy cursor is restored
 * afterwards.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * An action listener class to update the resize text fields in the parent frame.
 */
final class SizeOrVoxelUpdater
	implements ActionListener
{
	/**
	 * Frame whose saved* fields, mode button and resize fields this listener reads and writes.
	 */
	final ImageResamplerFrame frame;

	/**
	 * Constructor.
	 *
	 * @param f the parent frame.
	 */
	SizeOrVoxelUpdater(final ImageResamplerFrame f)
	{
		this.frame = f;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		this.frame.busyCursors();

		// Closed automatically on exit; an input image that is not set is reported as
		// UnsetImageException.
		try(ReadableImage readableImage = this.frame.inputImagePanel.getReadableImage())
		{
			// All eight saved values are nulled first, so a read that fails partway, or a
			// parameter that is not set, leaves null instead of a value from an earlier image.
			this.frame.savedNCols = null;
			this.frame.savedNRows = null;
			this.frame.savedNSlices = null;
			this.frame.savedNFrames = null;
			this.frame.savedPixelXSize = null;
			this.frame.savedPixelYSize = null;
			this.frame.savedPixelZSize = null;
			this.frame.savedTimeBetweenFrames = null;

			this.frame.savedNCols = readableImage.getNCols();

			this.frame.savedNRows = readableImage.getNRows();
			// Counts of 1 become null and therefore appear as blank fields in sample mode.
			if (this.frame.savedNRows.intValue() == 1)
				this.frame.savedNRows = null;

			this.frame.savedNSlices = readableImage.getNSlices();
			if (this.frame.savedNSlices.intValue() == 1)
				this.frame.savedNSlices = null;

			this.frame.savedNFrames = readableImage.getNFrames();
			if (this.frame.savedNFrames.intValue() == 1)
				this.frame.savedNFrames = null;

			// Each physical size is optional: when the image leaves it unset, the exception is
			// swallowed and the saved value stays null, so that field shows blank in voxel mode.
			// Separate try blocks keep one missing size from skipping the others.
			try
			{
				this.frame.savedPixelXSize = readableImage.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			try
			{
				this.frame.savedPixelYSize = readableImage.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			try
			{
				this.frame.savedPixelZSize = readableImage.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}
			try
			{
				this.frame.savedTimeBetweenFrames = readableImage.getTimeBetweenFrames();
			}
			catch (ParameterNotSetException e)
			{
				// do nothing
			}

			// Cleared so that axes beyond nDim show blank; the column field is written only when
			// nDim is above 0.
			this.frame.resizeRowsField.setText("");
			this.frame.resizeSlicesField.setText("");
			this.frame.resizeFramesField.setText("");

			int nDim = readableImage.getNDim();
			if (this.frame.specifySamplesButton.isSelected()) // user wants to specify the number of samples
			{
				if (nDim > 0)
					this.frame.resizeColumnsField.setText(this.frame.savedNCols == null ? "" : this.frame.savedNCols.toString());
				if (nDim > 1)
					this.frame.resizeRowsField.setText(this.frame.savedNRows == null ? "" : this.frame.savedNRows.toString());
				if (nDim > 2)
					this.frame.resizeSlicesField.setText(this.frame.savedNSlices == null ? "" : this.frame.savedNSlices.toString());
				if (nDim > 3)
					this.frame.resizeFramesField.setText(this.frame.savedNFrames == null ? "" : this.frame.savedNFrames.toString());
			}
			else                                              // user wants to specify the voxel size
			{
				// With nDim of 2, an X size that is set and a Y size that is unset, the columns
				// field gets the X size and the rows field is left empty.
				if (nDim > 0)
					this.frame.resizeColumnsField.setText(this.frame.savedPixelXSize == null ? "" : this.frame.savedPixelXSize.toString());
				if (nDim > 1)
					this.frame.resizeRowsField.setText(this.frame.savedPixelYSize == null ? "" : this.frame.savedPixelYSize.toString());
				if (nDim > 2)
					this.frame.resizeSlicesField.setText(this.frame.savedPixelZSize == null ? "" : this.frame.savedPixelZSize.toString());
				if (nDim > 3)
					this.frame.resizeFramesField.setText(this.frame.savedTimeBetweenFrames == null ? "" : this.frame.savedTimeBetweenFrames.toString());
			}

		}
		catch (UnsetImageException e)
		{
			this.frame.showError("the input image is not set");
		}
		catch (InvalidImageException | IOException e)
		{
			this.frame.showError("couldn't open input image: " + e.getMessage());
		}
		finally
		{
			// Also runs after a caught error, undoing the busy cursor set at the start.
			this.frame.readyCursors();
		}

	} // actionPerformed() method

} // class SizeOrVoxelUpdater

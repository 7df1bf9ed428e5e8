/*
 * Fills the pad size fields of the parent ImageResamplerFrame from the input image's sizes, and
 * stores those sizes in the frame's saved* fields. A size of 1 is stored as null and shown as a
 * blank field. Only the fields for axes up to the image's dimension count are written. Errors go
 * to the frame's error display, and the busy cursor is restored afterwards.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * An action listener class to set the pad size text fields
 * from the dimensions of the input image.
 */
final class SizeFieldsUpdater
	implements ActionListener
{
	final ImageResamplerFrame frame;

	/**
	 * Constructor.
	 *
	 * @param f the parent frame.
	 */
	SizeFieldsUpdater(final ImageResamplerFrame f)
	{
		this.frame = f;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		this.frame.busyCursors();

		try(ReadableImage readableImage = this.frame.inputImagePanel.getReadableImage())
		{
			// Nulled before reading, so that if a later read throws, the frame holds no sizes left
			// over from an earlier image.
			this.frame.savedNCols = null;
			this.frame.savedNRows = null;
			this.frame.savedNSlices = null;
			this.frame.savedNFrames = null;

			this.frame.savedNCols = readableImage.getNCols();

			this.frame.savedNRows = readableImage.getNRows();
			if (this.frame.savedNRows.intValue() == 1)
				this.frame.savedNRows = null;

			this.frame.savedNSlices = readableImage.getNSlices();
			if (this.frame.savedNSlices.intValue() == 1)
				this.frame.savedNSlices = null;

			this.frame.savedNFrames = readableImage.getNFrames();
			if (this.frame.savedNFrames.intValue() == 1)
				this.frame.savedNFrames = null;

			// Pad fields for axes beyond nDim are not written here and keep whatever text they
			// already had.
			int nDim = readableImage.getNDim();
			if (nDim > 0)
				this.frame.padColumnsField.setText(this.frame.savedNCols == null ? "" : this.frame.savedNCols.toString());
			if (nDim > 1)
				this.frame.padRowsField.setText(this.frame.savedNRows == null ? "" : this.frame.savedNRows.toString());
			if (nDim > 2)
				this.frame.padSlicesField.setText(this.frame.savedNSlices == null ? "" : this.frame.savedNSlices.toString());
			if (nDim > 3)
				this.frame.padFramesField.setText(this.frame.savedNFrames == null ? "" : this.frame.savedNFrames.toString());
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
			this.frame.readyCursors();
		}

	} // actionPerformed() method

} // class SizeFieldsUpdater

/*
 * Resets the crop range fields of the parent ImageResamplerFrame from the input image. It reads
 * the image's sizes, blanks the row, slice and frame fields, then writes a start of "1" and an end
 * equal to the size for each axis up to the image's dimension count. Errors are shown through the
 * frame.
 */
package com.velsavia.apps.organise;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ReadableImage;
import com.velsavia.io.UnsetImageException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * An action listener class to reset the crop range text fields
 * from the dimensions of the input image.
 */
final class DimensionTextUpdater
	implements ActionListener
{
	/**
	 * Frame whose input panel and crop fields this listener reads and writes.
	 */
	final ImageResamplerFrame frame;

	/**
	 * Constructor.
	 *
	 * @param f the parent frame.
	 */
	DimensionTextUpdater(final ImageResamplerFrame f)
	{
		this.frame = f;
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		this.frame.busyCursors();
		Integer nCols = null;
		Integer nRows = null;
		Integer nSlices = null;
		Integer nFrames = null;

		// The image is closed on leaving this block; an input image that is not set surfaces as
		// UnsetImageException.
		try(ReadableImage readableImage = this.frame.inputImagePanel.getReadableImage())
		{
			nCols = readableImage.getNCols();

			nRows = readableImage.getNRows();
			// A size of 1 becomes null, so its end field is shown blank: a row size of 1 with nDim
			// of 2 gives start row "1" and an empty end row.
			if (nRows.intValue() == 1)
				nRows = null;

			nSlices = readableImage.getNSlices();
			if (nSlices.intValue() == 1)
				nSlices = null;

			nFrames = readableImage.getNFrames();
			if (nFrames.intValue() == 1)
				nFrames = null;

			// Cleared first so that axes beyond nDim end up blank instead of keeping an earlier
			// image's range.
			this.frame.cropStartRowField.setText("");
			this.frame.cropEndRowField.setText("");
			this.frame.cropStartSliceField.setText("");
			this.frame.cropEndSliceField.setText("");
			this.frame.cropStartFrameField.setText("");
			this.frame.cropEndFrameField.setText("");

			int nDim = readableImage.getNDim();
			if (nDim > 0)
			{
				this.frame.cropStartColumnField.setText("1");
				this.frame.cropEndColumnField.setText(nCols == null ? "" : nCols.toString());
			}
			if (nDim > 1)
			{
				this.frame.cropStartRowField.setText("1");
				this.frame.cropEndRowField.setText(nRows == null ? "" : nRows.toString());
			}
			if (nDim > 2)
			{
				this.frame.cropStartSliceField.setText("1");
				this.frame.cropEndSliceField.setText(nSlices == null ? "" : nSlices.toString());
			}
			if (nDim > 3)
			{
				this.frame.cropStartFrameField.setText("1");
				this.frame.cropEndFrameField.setText(nFrames == null ? "" : nFrames.toString());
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
			// Runs on success and after each caught error, so the busy cursor set at the start is
			// always undone.
			this.frame.readyCursors();
		}

	} // actionPerformed() method

} // class DimensionTextUpdater

package com.velsavia.apps.organise;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A listener class for changing the GUI when a pixel size or
 * matrix size mode change is requested.
 */
final class ResampleModeListener
	implements ActionListener
{
	final ImageResamplerFrame resampleFrame;

	/**
	 * Constructs the listener, given the ImageResamplerFrame in which the image
	 * resize parameters are entered.
	 *
	 * @param resampleFrame The ImageResamplerFrame in which the image
	 *                      resize parameters are being entered.
	 */
	ResampleModeListener(ImageResamplerFrame resampleFrame)
	{
		this.resampleFrame = resampleFrame;
	}

	/**
	 * Action Listener method that handles changes in resize mode (pixel size or matrix size).
	 *
	 * @param event the ActionEvent that caused this method to be called.
	 */
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// The mode is taken from the pixel-size button's state; any other selection is treated as
		// matrix-size mode. Each mode keeps its own saved values.
		if (resampleFrame.specifyPixelSizeButton.isSelected())
		{
			// change the resize mode to pixel size
			resampleFrame.resizeColumnsField.setToolTipText("Enter the width of a pixel in the resampled image");
			resampleFrame.resizeRowsField.setToolTipText("Enter the height of a pixel in the resampled image");
			resampleFrame.resizeSlicesField.setToolTipText("Enter the depth of a pixel in the resampled image");
			resampleFrame.resizeFramesField.setToolTipText("Enter the time between frames in the resampled image");

			resampleFrame.columnsLabel.setText("Horizontal pixel size");
			resampleFrame.rowsLabel.setText("Vertical pixel size");
			resampleFrame.slicesLabel.setText("Slice thickness");
			resampleFrame.framesLabel.setText("Time between frames");

			// try to restore the saved text field values, if they exist
			resampleFrame.resizeFramesField.setText((resampleFrame.savedTimeBetweenFrames == null ?
				"" : resampleFrame.savedTimeBetweenFrames.toString()));
			resampleFrame.resizeSlicesField.setText((resampleFrame.savedPixelZSize == null ?
				"" : resampleFrame.savedPixelZSize.toString()));
			resampleFrame.resizeRowsField.setText((resampleFrame.savedPixelYSize == null ?
				"" : resampleFrame.savedPixelYSize.toString()));
			resampleFrame.resizeColumnsField.setText((resampleFrame.savedPixelXSize == null ?
				"" : resampleFrame.savedPixelXSize.toString()));

			// These tooltips replace the ones set at the start of this branch, so they are the
			// ones the user sees.
			resampleFrame.resizeColumnsField.setToolTipText("Set the horizontal pixel size in the resampled image");
			resampleFrame.resizeRowsField.setToolTipText("Set the vertical pixel size in the resampled image");
			resampleFrame.resizeSlicesField.setToolTipText("Set the slices thickness in the resampled image");
			resampleFrame.resizeFramesField.setToolTipText("Set the time between frames in the resampled image");
		}
		else
		{
			// change the resize mode to matrix size
			resampleFrame.resizeColumnsField.setToolTipText("Enter the number of columns of the resampled image");
			resampleFrame.resizeRowsField.setToolTipText("Enter the number of rows of the resampled image");
			resampleFrame.resizeSlicesField.setToolTipText("Enter the number of slices of the resampled image");
			resampleFrame.resizeFramesField.setToolTipText("Enter the number of frames of the resampled image");

			resampleFrame.columnsLabel.setText("Number of columns:");
			resampleFrame.rowsLabel.setText("Number of rows:");
			resampleFrame.slicesLabel.setText("Number of slices:");
			resampleFrame.framesLabel.setText("Number of frames:");

			// try to restore the saved text field values, if they exist
			resampleFrame.resizeFramesField.setText((resampleFrame.savedNFrames == null ?
				"" : resampleFrame.savedNFrames.toString()));
			resampleFrame.resizeSlicesField.setText((resampleFrame.savedNSlices == null ?
				"" : resampleFrame.savedNSlices.toString()));
			resampleFrame.resizeRowsField.setText((resampleFrame.savedNRows == null ?
				"" : resampleFrame.savedNRows.toString()));
			resampleFrame.resizeColumnsField.setText((resampleFrame.savedNCols == null ?
				"" : resampleFrame.savedNCols.toString()));

			// These replace the tooltips set at the start of this branch.
			resampleFrame.resizeColumnsField.setToolTipText("Set the number of columns in the resampled image");
			resampleFrame.resizeRowsField.setToolTipText("Set the number of rows in the resampled image");
			resampleFrame.resizeSlicesField.setToolTipText("Set the number of slices in the resampled image");
			resampleFrame.resizeFramesField.setToolTipText("Set the number of frames in the resampled image");
		}
	}

}

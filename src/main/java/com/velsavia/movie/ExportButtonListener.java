package com.velsavia.movie;

import com.velsavia.util.CancelledException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.media.protocol.FileTypeDescriptor;
import javax.swing.JButton;

/**
 * To listen to buttons on the Export Movie dialog.
 */
final class ExportButtonListener implements ActionListener
{
	final private ExportMovieDialog dialog;
	final private MovieExporter exporter;
	final private Preferences preferences;

	/**
	 * Create a Listener which acts on buttons on the Export Movie dialog.
	 *
	 * @param dialog      associated dialog.
	 * @param exporter    who is exporting the movie.
	 * @param preferences handle for user's preferences.
	 */
	public ExportButtonListener(final ExportMovieDialog dialog,
								final MovieExporter exporter,
								final Preferences preferences)
	{
		this.dialog = dialog;
		this.exporter = exporter;
		this.preferences = preferences;
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// The action command defaults to the button's label, so "Export" must match EXPORT_LABEL.
		// Any other source is treated as Cancel.
		String command = ((JButton) evt.getSource()).getActionCommand();
		if (command.equals("Export"))
		{
			// Stays 1.0 if none of the scale buttons is selected.
			float scale = 1.0f;
			try
			{
				if (this.dialog.quarterScaleButton.isSelected())
					scale = 0.25f;
				else if (this.dialog.halfScaleButton.isSelected())
					scale = 0.5f;
				else if (this.dialog.fullScaleButton.isSelected())
					scale = 1.0f;
				else if (this.dialog.doubleScaleButton.isSelected())
					scale = 2.0f;
				else if (this.dialog.quadrupleScaleButton.isSelected())
					scale = 4.0f;

				// The dialog is hidden before the export runs and is not shown again if the export
				// fails or is cancelled.
				this.dialog.setVisible(false); // make dialog disappear
				FileTypeDescriptor movieType = this.dialog.getMovieType();
				boolean loopContinuously = this.dialog.loopCheckBox.isSelected();
				// An unparsable entry throws here, so export is skipped and no preferences are
				// written.
				int timeBetweenFrames = Integer.parseInt(this.dialog.timeField.getText().trim());
				Integer nFrames = this.dialog.getFrameCount();
				this.exporter.export(movieType, loopContinuously, timeBetweenFrames, nFrames, scale);

				// store parameters in preferences to be used as defaults next time
				this.preferences.put("movieType", movieType.toString());
				this.preferences.putBoolean("loopContinuously", loopContinuously);
				this.preferences.putInt("timeBetweenFrames", timeBetweenFrames);
				// nFrames is non-null whenever the spinner exists, so auto-unboxing it here cannot
				// meet null.
				if (this.dialog.frameCountSpinner != null)
					this.preferences.putInt("nFrames", nFrames);
				this.preferences.putFloat("scale", scale);
			}
			catch (NumberFormatException nfe)
			{
				this.exporter.showError("enter an integer: " + this.dialog.timeField.getText().trim() +
					" is an invalid time between frames");
			}
			catch (IOException ioe)
			{
				this.exporter.showError("could not write movie: " + ioe.getMessage());
				this.exporter.showStatus(ioe.getMessage());
			}
			catch (CancelledException ce)
			{
				this.exporter.showStatus("cancelled");
			}
		}
		else // must be the Cancel button
		{
			this.dialog.setVisible(false); // make dialog disappear
		}

	} // actionPerformed()
} // class ExportButtonListener

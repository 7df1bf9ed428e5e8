package com.velsavia.apps.fitter;

import com.velsavia.expression.ExpressionException;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.math.NotConvergedException;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.RoamingResponseDialog;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * A worker class that fits a function to the average ROI data for the roaming fit.
 */
class RoamingFitWorker
    extends FitterWorker
	{

	private final List<ROI> rois;

	private final float[] fitData; // the ROI data to be fitted

	private FitResult fitResult = null;

	/**
	 * Creates a RoamingFitWorker.
	 * @param fitterFrame the parent ImageFitterFrame.
	 * @param rois the regions of interest.
	 * @param preferWorkingDirectory  passed on to the FitterWorker.
	 */
	RoamingFitWorker(final ImageFitterFrame fitterFrame,
					 final List<ROI> rois,
					 final boolean preferWorkingDirectory)
		throws ExpressionException, ParameterNotSetException, InvalidArgumentException
		{
		super(fitterFrame.getFunction(),
			  fitterFrame.parseVariableValues(),
			  fitterFrame.isNonContiguousSingleImage(),
			  fitterFrame.getInputImages(),
			  fitterFrame,
			  preferWorkingDirectory);

		// Text ROIs are left out of the averaged data; a null list gives an empty one.
		List<ROI> cleanRois = new LinkedList<>();
		if (rois != null)
			{
			for (ROI roi: rois)
				if (!(roi instanceof Text))
					{
					cleanRois.add(roi);
					}
			}
		this.rois = cleanRois;

		if (fitterFrame.imageDisplayer != null)
			{
			DisplayableImage displayedImage = fitterFrame.imageDisplayer.getDisplayableImage();
			if (displayedImage == null)
				throw new InvalidArgumentException("no image is loaded");
			// The displayed image must match either the first input image's total slice count or
			// the number of slice locations.
			if (displayedImage.getTotalNSlices() != this.inputImages[0].getTotalNSlices() &&
				displayedImage.getTotalNSlices() != this.nSliceLocations)
				throw new InvalidArgumentException("mismatched number of slices between the image displayed and an image in this tool");
			}
		else
			throw new InvalidArgumentException("no image displayer");

		// Progress runs from 0 to (number of independent values × number of ROIs) − 1, e.g. 0 to
		// 19 for 10 values and 2 ROIs. No monitor is made when there are no ROIs.
		if (this.rois.size() > 0)
			// show a progress monitor while the ROI stats are calculated
			this.monitor = new ProgressMonitor(fitterFrame.fitPlotFrame,
				"Calculating fit", "Calculating", 0, (this.independentValues.length * this.rois.size()) - 1);
		// There is one entry per independent value; all entries stay zero when there are no ROIs.
		this.fitData = new float[this.independentValues.length];
		}


	/**
	 * An inherited routine where the work of fitting is done.
	 * You should not call this method directly: call execute() instead (inherited from SwingWorker).
	 *
	 * @return see inherited documentation of doInBackground().
	 */
	@Override
	public ExitStatus doInBackground()
		{
		try
			{
			if (this.rois.size() > 0)
				{
				// calculate the plot data
				float[] data =
					this.parentFrame.roiStatsCache.getY(this.inputImages, this.rois,
								this.nSliceLocations,
								this.independentValues.length,
								this.slicesInterleaved,
								RoamingResponseDialog.MultiROIPlotMode.AVERAGE,
								"independent variable", this)[0];
				float[] weights = new float[data.length];
				boolean allZeroData = true;
				// data is expected to hold one value per independent value, matching the length of
				// fitData.
				for (int i = 0; i < data.length; i++)
					{
					this.fitData[i] = data[i];
					if (this.fitData[i] != 0.0f)
						allZeroData = false;
					weights[i] = 1f; // no weighting!
					}
				int nParams = this.function.getVarNames().length;

				this.checkCancelled();
				// All-zero data is not fitted, which leaves fitResult null, so done() only
				// repaints.
				if (!allZeroData)
					{
					try
						{
						// Fit failures set errorMessage but still end with NORMAL status; done()
						// then shows the message.
						this.fitResult = this.function.fit(this.independentValues, this.fitData,
							null, null, null);
						}
					catch (NotConvergedException e)
						{ this.errorMessage = "fit failed to converge"; }
					catch (NotFittedException e)
						{ this.errorMessage = e.getMessage(); }
					}
				}
			} // try
		catch (CancelledException e)
			{
			return ExitStatus.CANCELLED_BY_USER;
			}
		catch (OutOfMemoryError e)
			{
			this.errorMessage = "not enough memory - contact support for information about how to increase the amount of memory available to Jim";
			return ExitStatus.OUT_OF_MEMORY;
			}
		catch (Throwable t)
			{
			ErrorConsole.report(t);
			this.errorMessage = t.toString();
			return ExitStatus.INTERNAL_ERROR;
			}
		finally
			{
			// Input images are closed however the work ends, and failures to close them are
			// ignored.
			if (this.inputImages != null)
				for (ReadableImage image : this.inputImages)
					if (image != null)
						try
							{
							image.close();
							}
						catch (IOException e)
							{}
						catch (InvalidImageException ignored)
							{}
			}
		return ExitStatus.NORMAL;
		} // doInBackground()

	/**
	 * This method is called in the AWT event-dispatching thread after doInBackground() finishes
	 * and is cancelled, either by normal termination, or as a result of an unexpected throwable.
	 * Must be called in the event-dispatching thread!
	 */
	@Override
	public void done()
		{
		super.done();
		if (!this.isCancelled())  // if we were not cancelled
			{
			// Any missing result or an error only repaints the roam window; the status line
			// changes only when there is a message.
			if (this.errorMessage != null ||
				this.fitData == null ||
				this.function == null ||
				this.fitResult == null)
				{
				this.parentFrame.repaintRoamWindow();
				if ( this.errorMessage != null )
					this.parentFrame.showStatus(this.errorMessage);
				}
			else
				this.parentFrame.updateRoamPlot(this.independentValues, this.fitData, this.function, this.fitResult);
			}
		} // done() method

	} // class RoamingFitWorker

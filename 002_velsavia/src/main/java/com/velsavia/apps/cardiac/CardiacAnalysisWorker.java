package com.velsavia.apps.cardiac;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ErrorLog;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;
import com.velsavia.apps.active.ROISorter;
import com.velsavia.display.AnalysisDisplayer;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * A worker thread that performs a cardiac analysis of images using ROIs, either for a GUI frame or
 * from the command line.
 */
public final class CardiacAnalysisWorker extends MonitorWorker
{
	/**
	 * Name of node used to define application's preferences.
	 */
	final static String PREFERENCES_NODE_NAME = "/com/velsavia/apps/active/Cardiac";

	/**
	 * parentFrame and displayer are both null in command-line use. Every GUI call in this class is
	 * guarded on parentFrame being non-null.
	 */
	private final CardiacAnalysisFrame parentFrame;
	private final AnalysisDisplayer displayer;
	private final ReadableImage[] inputImages;
	private final List<ROI> rois;
	private final RadialDivider[] radialDividers;
	private final Integer endoEpicardiumSplitPercent;
	private final int nSliceLocations;
	private final int nTimePoints;
	private final boolean contiguousTimes;
	private final int nCols;
	private final int nRows;
	private final float pixelXSize;
	private final float pixelYSize;
	private final float pixelZSize;

	private final CardiacAnalysis analysis;
	private final boolean pdfReport;
	private final boolean verbose;

	/**
	 * Construct a CardiacAnalysisWorker for non-GUI use.
	 *
	 * @param progName          the program name (not used).
	 * @param inputImages       the input images to be analysed.
	 * @param roiFile           the ROI file.
	 * @param nContrasts        the expected number of time points per physical slice, or null.
	 * @param contiguousTimes   set to true if the time points are supposed to be contiguous for each slice,
	 *                          or false if they are supposed to be interleaved.
	 * @param endoEpicardiumSorting    the endocardium/epicardium split percentage.
	 * @param analysis          the analysis to perform.
	 * @param pdfReport         whether a PDF report is requested.
	 * @param verbose           display progress on stdout.
	 * @throws InvalidArgumentException if invalid arguments are found.
	 */
	CardiacAnalysisWorker(final String progName,
						  final ReadableImage[] inputImages,
						  final File roiFile,
						  final Integer nContrasts,
						  final boolean contiguousTimes,
						  final Integer endoEpicardiumSorting,
						  final CardiacAnalysis analysis,
						  final boolean pdfReport,
						  final boolean verbose)
			throws InvalidArgumentException
	{
		// A null frame puts the worker in command-line mode. No progress monitor is created, and
		// the report goes to reportAnalysis(null) instead of done().
		super((CardiacAnalysisFrame) null, "Cardiac");
		this.parentFrame = null;
		this.displayer = null;
		this.inputImages = inputImages;
		// Dimensions and pixel sizes come from the first image only, so inputImages must hold at
		// least one image.
		this.nCols = inputImages[0].getNCols();
		this.nRows = inputImages[0].getNRows();
		// get pixel size in x, y and z directions, if specified in the header  ...
		float tmpPixelXSize = 1.0f;
		float tmpPixelYSize = 1.0f;
		float tmpPixelZSize = 1.0f;
		try
		{
			// Any pixel size missing from the header stays at 1.0, so measurements are then in
			// pixel units.
			tmpPixelXSize = inputImages[0].getPixelXSize();
		} catch (ParameterNotSetException ex)
		{
			// do nothing - use default
		}
		try
		{
			tmpPixelYSize = inputImages[0].getPixelYSize();
		} catch (ParameterNotSetException ex)
		{
			// do nothing - use default
		}
		try
		{
			tmpPixelZSize = inputImages[0].getPixelZSize();
		} catch (ParameterNotSetException ex)
		{
			// do nothing - use default
		}
		this.pixelXSize = tmpPixelXSize;
		this.pixelYSize = tmpPixelYSize;
		this.pixelZSize = tmpPixelZSize;

		try
		{
			// The pixel sizes and dimensions must be set before this call, because the ROIs are
			// read against them.
			this.rois = ROI.getROIs(roiFile,
									this.pixelXSize,
									this.pixelYSize,
									this.nCols,
									this.nRows);
		} catch (IOException e)
		{
			throw new InvalidArgumentException("could not read ROIs: " + e.getMessage());
		}

		this.contiguousTimes = contiguousTimes;
		// The number of time points must be found first, because the slice-location count is
		// derived from it.
		this.nTimePoints = MultiContrastAnalysisFrame.getNContrasts(inputImages, nContrasts, contiguousTimes,
																  "time point");
		this.nSliceLocations = MultiContrastAnalysisFrame.getNSliceLocations(inputImages, this.nTimePoints, contiguousTimes,
																		   "time point");
		this.endoEpicardiumSplitPercent = endoEpicardiumSorting;

		// get RadialDividers from the list of ROIs
		this.radialDividers = new RadialDivider[this.nSliceLocations];
		// RadialDividers are taken out of the ROI list, so the list later passed to ROISorter
		// holds only the other ROIs. A duplicate divider for a slice, or a slice index outside 0
		// to nSliceLocations-1, is rejected.
		for (Iterator<ROI> it = this.rois.iterator(); it.hasNext(); )
		{
			ROI roi = it.next();
			if (roi instanceof RadialDivider)
			{
				RadialDivider radialDivider = (RadialDivider)roi;
				int slice = radialDivider.getSlice();
				if (slice >= 0 && slice < this.nSliceLocations)
				{
					if (this.radialDividers[slice] != null)
						throw new InvalidArgumentException("only one RadialDivider is allowed per physical slice location");
					this.radialDividers[slice] = radialDivider;
					it.remove();
				}
				else
					throw new InvalidArgumentException("slice number for RadialDivider ("
							+ (slice + 1) + ") is outside the range of physical slices ("
							+ this.nSliceLocations + ")");
			}
		}

		this.analysis = analysis;
		this.pdfReport = pdfReport;
		this.verbose = verbose;
	}

	/**
	 * Construct a CardiacAnalysisWorker for GUI use.
	 *
	 * @param parent                 the parent frame.
	 * @param inputImages            the input images to be analysed.
	 * @param rois                   the list of ROIs.
	 * @param nSliceLocations        the number of physical slice locations.
	 * @param nContrasts             the number of time points per physical slice.
	 * @param contiguousTimes        set to true if the time points are contiguous for each slice,
	 *                               or false if they are interleaved.
	 * @param analysis               the analysis to perform.
	 * @param displayer              the displayer, or null to take the RadialDividers from the ROIs.
	 * @throws InvalidArgumentException if invalid arguments are found.
	 */
	CardiacAnalysisWorker(final CardiacAnalysisFrame parent,
						  final ReadableImage[] inputImages,
						  final List<ROI> rois,
						  final int nSliceLocations,
						  final int nContrasts,
						  final boolean contiguousTimes,
						  final CardiacAnalysis analysis,
						  final AnalysisDisplayer displayer)
			throws InvalidArgumentException
	{
		super(parent, "Cardiac");
		// A null or empty ROI list is rejected before anything else is set up.
		if (rois == null || rois.size() == 0)
			throw new InvalidArgumentException("no ROIs have been defined");

		this.nSliceLocations = nSliceLocations;
		this.nTimePoints = nContrasts;
		this.contiguousTimes = contiguousTimes;
		this.parentFrame = parent;
		this.inputImages = inputImages;
		this.rois = rois;
		this.nCols = inputImages[0].getNCols();
		this.nRows = inputImages[0].getNRows();

		// get pixel size in x, y and z directions, if specified in the header  ...
		float tmpPixelXSize = 1.0f;
		float tmpPixelYSize = 1.0f;
		float tmpPixelZSize = 1.0f;
		try
		{
			tmpPixelXSize = inputImages[0].getPixelXSize();
		} catch (ParameterNotSetException ex)
		{
			// do nothing - use default
		}
		try
		{
			tmpPixelYSize = inputImages[0].getPixelYSize();
		} catch (ParameterNotSetException ex)
		{
			// do nothing - use default
		}
		try
		{
			tmpPixelZSize = inputImages[0].getPixelZSize();
		} catch (ParameterNotSetException ex)
		{
			// do nothing - use default
		}
		this.pixelXSize = tmpPixelXSize;
		this.pixelYSize = tmpPixelYSize;
		this.pixelZSize = tmpPixelZSize;

		this.analysis = analysis;
		this.displayer = displayer;
		this.pdfReport = false;
		this.verbose = false;
		this.radialDividers = new RadialDivider[this.nSliceLocations];
		// With no displayer, the dividers come from the ROI list. They are removed from the
		// caller's own list, since this.rois is that list, and every slice must end up with
		// exactly one divider. Otherwise the parent frame supplies one per slice.
		if (this.displayer == null)
		{
			for (Iterator<ROI> it = this.rois.iterator(); it.hasNext(); )
			{
				ROI roi = it.next();
				if (roi instanceof RadialDivider)
				{
					RadialDivider radialDivider = (RadialDivider)roi;
					int slice = radialDivider.getSlice();
					if (slice >= 0 && slice < this.nSliceLocations)
					{
						if (this.radialDividers[slice] != null)
							throw new InvalidArgumentException("only one RadialDivider is allowed per physical slice location");
						this.radialDividers[slice] = radialDivider;
						it.remove();
					}
					else
						throw new InvalidArgumentException("slice number for RadialDivider ("
								+ (slice + 1) + ") is outside the range of physical slices ("
								+ nSliceLocations + ")");
				}
			}
			for (int sliceIndex = 0; sliceIndex < this.nSliceLocations; sliceIndex++)
				if (this.radialDividers[sliceIndex] == null)
					throw new InvalidArgumentException("there is no RadialDivider in the ROI file for slice " + (sliceIndex + 1));
		}
		else
		{
			for (int sliceIndex = 0; sliceIndex < this.nSliceLocations; sliceIndex++)
				this.radialDividers[sliceIndex] = this.parentFrame.getRadialDivider(sliceIndex);
		}

		// This dereferences parentFrame, so this constructor needs a non-null parent.
		this.endoEpicardiumSplitPercent = this.parentFrame.getEndoEpicardiumSplitPercent();
	}


	@Override
	public ExitStatus doInBackground()
	{
		// The worker runs below normal thread priority, which is 5.
		Thread.currentThread().setPriority(4);

		if (this.parentFrame != null)
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.parentFrame,
																		 "performing " + this.analysis.getAnalysisDescription(),
																		 "Cardiac Analysis");
		try
		{
			try
			{
				if (verbose) System.out.print(this.getProgName() + ": sorting ROIs ... ");
				// Sorted ROIs are indexed as [slice][time point][ROI].
				final SplineROI[][][] sortedROIs = ROISorter.sortROIs(this.rois,
																	  this.nTimePoints,
																	  this.nSliceLocations,
																	  this.contiguousTimes,
																	  this);
				if (verbose) System.out.println("done.");
				this.checkCancelled("Checking ROIs ...");

				for (int sliceIndex = 0; sliceIndex < this.nSliceLocations; sliceIndex++)
				{
					// Time point 0 sets the ROI count that every other time point at this slice
					// must match.
					int nExpected = sortedROIs[sliceIndex][0].length;
					for (int tIndex = 0; tIndex < this.nTimePoints; tIndex++)
					{
						if (sortedROIs[sliceIndex][tIndex] == null || sortedROIs[sliceIndex][tIndex].length != nExpected)
						{
							// An empty first time point gives a general message, since there is no
							// expected count to report.
							if (nExpected == 0)
								this.errorMessage = "number of ROIs must be the same at all time points";
							else
								this.errorMessage = "slice " + (sliceIndex + 1) +
										", time point " + (tIndex + 1) +
										" does not have the correct number of ROIs (" + nExpected + " expected, " +
										(sortedROIs[sliceIndex][tIndex] == null ? 0 : sortedROIs[sliceIndex][tIndex].length) + " found)";
							// This early return still goes through the finally block, so the
							// monitor is closed.
							return ExitStatus.INVALID_ARGUMENT;
						}
					}
				}

				this.checkCancelled("Performing " + this.analysis.getAnalysisDescription() + " analysis ...");
				if (verbose)
					System.out.println(this.getProgName() + ": performing " + this.analysis.getAnalysisName() + " analysis.");

				this.analysis.doAnalysis(this.parentFrame,
										 this.radialDividers,
										 this.endoEpicardiumSplitPercent,
										 sortedROIs,
										 this.inputImages,
										 this.contiguousTimes,
										 this.nTimePoints,
										 this.nCols,
										 this.nRows,
										 this.pixelXSize,
										 this.pixelYSize,
										 this.pixelZSize,
										 this);
				// In GUI mode the report is deferred to done() instead.
				if (this.parentFrame == null)
					this.analysis.reportAnalysis((CardiacAnalysisFrame) null);
			} catch (InvalidArgumentException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.INVALID_ARGUMENT;
			} catch (InvalidImageException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.INVALID_IMAGE_ERROR;
			} catch (ROIException e)
			{
				this.errorMessage = e.getMessage();
				return ExitStatus.ROI_ERROR;
			} catch (CancelledException e)
			{
				this.errorMessage = "cancelled";
				return ExitStatus.CANCELLED_BY_USER;
			} catch (Throwable e)
			{
				this.errorMessage = e.getMessage();
				ErrorLog.LOGGER.logException(e);
				return ExitStatus.INTERNAL_ERROR;
			}

			return ExitStatus.NORMAL;
		} finally
		{
			// ensure that the indeterminate progress monitor is closed
			if (this.indeterminateMonitor != null)
				this.indeterminateMonitor.close();
		}
	} // doInBackground()

	/**
	 * This method will be called once the analysis is complete.
	 */
	@Override
	public void done()
	{
		if (this.parentFrame != null)
		{
			if (this.displayer != null) this.displayer.setEnabled(false);
			// The frame is released and re-enabled before the result is shown.
			this.parentFrame.removeActionWorker(this);
			this.parentFrame.readyCursors();
			this.parentFrame.setEnabled(true);
			this.parentFrame.showStatus("cardiac analysis complete");
		}

		super.done();

		// A cancelled run shows neither an error nor a report. On success the report is shown only
		// in GUI mode.
		if (!this.isCancelled())
		{
			if (this.errorMessage != null)
			{
				if (this.parentFrame != null)
				{
					this.parentFrame.showStatus(this.errorMessage);
					this.parentFrame.showError(this.errorMessage);
				}
			}
			else
			{
				if (this.parentFrame != null) this.analysis.reportAnalysis(this.parentFrame);
			}
		}
	}

} // CardiacAnalysisWorker class

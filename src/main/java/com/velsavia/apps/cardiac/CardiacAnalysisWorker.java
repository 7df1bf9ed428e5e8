package com.velsavia.apps.cardiac;

import com.velsavia.apps.active.RoiPropagator;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.ImageViewer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.RadialDivider;
import com.velsavia.multisliceimage.roi.SplineROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.MultiContrastAnalysisFrame;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Worker class for Cardiac analysis actions.
 */
public final class CardiacAnalysisWorker extends MonitorWorker
{
	static final String PREFERENCES_NODE_NAME = "/com/velsavia/apps/active/Cardiac";

	/**
	 * The parent frame.
	 * Will be null if running from the command line.
	 */
	private final CardiacAnalysisFrame parentFrame;

	/**
	 * The displayer to which ROIs will be added.
	 */
	private final ImageViewer displayer;

	/**
	 * The input image(s) data.
	 */
	private final ReadableImage[] inputImages;
	
	/**
	 * The ROIs.
	 */
	private final List<ROI> rois;

	/**
	 * The radial dividers.
	 */
	private final RadialDivider[] radialDividers;

	/**
	 * The endo-epicardial split percentage.
	 */
	private final Integer endoEpicardiumSplitPercent;
	
	/**
	 * The number of slice locations.
	 */
	private final int nSliceLocations;

	/**
	 * The number of time points.
	 */
	private final int nTimePoints;

	/**
	 * True if time points are contiguous in a single file.
	 */
	private final boolean contiguousTimes;


	/**
	 * The number of columns.
	 */
	private final int nCols;

	/**
	 * The number of rows.
	 */
	private final int nRows;

	/**
	 * The pixel x-size.
	 */
	private final float pixelXSize;

	/**
	 * The pixel y-size.
	 */
	private final float pixelYSize;

	/**
	 * The pixel z-size.
	 */
	private final float pixelZSize;

	/**
	 * The specified type of analysis.
	 */
	private final CardiacAnalysis analysis;

	private final boolean pdfReport;
	private final boolean verbose;

	
	/**
	 * Creates a new CardiacAnalysisWorker for the command line.
	 *
	 * @param imageFileName      the input image file.
	 * @param inputImages        the list of images to read the data from.
	 * @param roiFile            the ROI file.
	 * @param nSliceLocations    the number of slice locations (uncorrupted by sampling).
	 * @param contiguousTimes    if true then ROIs for time point 2 appear directly after those for time point 1, etc.
	 * @param endoEpicardiumSplitPercent the percentage of the radial position of the endo-epicardial split.
	 * @param analysis           the analysis to be performed.
	 * @param verbose            true to print diagnostic information.
	 * @throws InvalidArgumentException if there is a problem with any of the arguments.
	 */
	CardiacAnalysisWorker(String imageFileName,
						  ReadableImage[] inputImages,
						  File roiFile,
						  Integer nSliceLocations,
						  boolean contiguousTimes,
						  Integer endoEpicardiumSplitPercent,
						  CardiacAnalysis analysis,
						  boolean pdfReport,
						  boolean verbose)
		throws InvalidArgumentException
	{
		// Command-line setup. The ROIs are read from the file here, and the RadialDividers are
		// then taken out of that list. As in the GUI path from an ROI file, every slice must have
		// a divider.
		super((CardiacAnalysisFrame) null, "Cardiac");
		this.parentFrame = null;
		this.displayer = null; // visualisation of ROI not required
		this.inputImages = inputImages;
		this.nCols = this.inputImages[0].getNCols();
		this.nRows = this.inputImages[0].getNRows();
		// Any pixel size that is not set in the first image falls back to 1.0, so the ROIs and the
		// analysis then work in pixel units.
		float pixX = 1.0f, pixY = 1.0f, pixZ = 1.0f; // set defaults
		try {
			pixX = inputImages[0].getPixelXSize();
		}
		catch (ParameterNotSetException e) {
			// do nothing
		}
		try {
			pixY = inputImages[0].getPixelYSize();
		}
		catch (ParameterNotSetException e) {
			// do nothing
		}
		try {
			pixZ = inputImages[0].getPixelZSize();
		}
		catch (ParameterNotSetException e) {
			// do nothing
		}
		this.pixelXSize = pixX;
		this.pixelYSize = pixY;
		this.pixelZSize = pixZ;

		// read the ROIs from the ROI file
		try {
			this.rois = ROI.getROIs(roiFile,
											pixX,
											pixY,
											nCols,
											nRows
											);
		}
		catch (IOException e) {
			throw new InvalidArgumentException("could not read ROIs: " + e.getMessage());
		}

		// sort out the time points and number of slice locations
		this.contiguousTimes = contiguousTimes;
		// The number of time points is found first because the slice-location count is derived
		// from it.
		this.nTimePoints = MultiContrastAnalysisFrame.getNContrasts(inputImages,
																	nSliceLocations,
																	contiguousTimes,
																	"time point");
		this.nSliceLocations = MultiContrastAnalysisFrame.getNSliceLocations(inputImages,
																			 this.nTimePoints,
																			 contiguousTimes,
																			 "time point");

		// the endo-epicardium split percentage
		this.endoEpicardiumSplitPercent = endoEpicardiumSplitPercent;
		// take the RadialDividers out of the ROI list, at most one per slice
		this.radialDividers = new RadialDivider[this.nSliceLocations];
		// Each divider is removed through the iterator, so the list later passed to sortROIs holds
		// only the other ROIs. A divider outside 0 to nSliceLocations-1, a second divider on the
		// same slice, or a slice with none, rejects the arguments. The error message gives the
		// slice number 1-based.
		for (Iterator<ROI> roiIt = this.rois.iterator(); roiIt.hasNext(); ) {
			ROI roi = roiIt.next();
			if (roi instanceof RadialDivider) {
				RadialDivider divider = (RadialDivider)roi;
				int sliceNumber = divider.getSlice();
				if (sliceNumber < 0 || sliceNumber >= this.nSliceLocations) {
					throw new InvalidArgumentException("slice number for RadialDivider (" + (sliceNumber + 1) +
						") is outside the range of physical slices (" + this.nSliceLocations + ")");
				}
				if (this.radialDividers[sliceNumber] != null) {
					throw new InvalidArgumentException("only one RadialDivider is allowed per physical slice location");
				}
				this.radialDividers[sliceNumber] = divider;
				roiIt.remove();
			}
		}
		for (int s = 0; s < this.nSliceLocations; s++) {
			if (this.radialDividers[s] == null)
				throw new InvalidArgumentException("there is no RadialDivider in the ROI file for slice " + (s + 1));
		}
		this.analysis = analysis;
		this.pdfReport = pdfReport;
		this.verbose = verbose;
	} // constructor for command-line

	/**
	 * Creates a new CardiacAnalysisWorker for use from the GUI.
	 *
	 * @param parentFrame        the parent Frame.
	 * @param inputImages        the list of images to read the data from.
	 * @param rois               the list of image ROIs.
	 * @param nSliceLocations    the number of slice locations (uncorrupted by sampling).
	 * @param nTimePoints        the number of time points (uncorrupted by sampling).
	 * @param contiguousTimes    if true then ROIs for time point 2 appear directly after those for time point 1, etc.
	 * @param analysis           the analysis to be performed.
	 * @param displayer          the displayer to which ROIs will be added.
	 * @throws InvalidArgumentException if there is a problem with any of the arguments.
	 */
	CardiacAnalysisWorker(final CardiacAnalysisFrame parentFrame,
						  ReadableImage[] inputImages,
						  List<ROI> rois,
						  int nSliceLocations,
						  int nTimePoints,
						  boolean contiguousTimes,
						  CardiacAnalysis analysis,
						  ImageViewer displayer
						  )
		throws InvalidArgumentException
	{
		// GUI setup. parentFrame must be non-null, because it supplies the split percentage and,
		// when a displayer is given, the dividers.
		super(parentFrame, "Cardiac");
		// A null or empty ROI list is rejected before any field is set.
		if (rois == null || rois.size() == 0)
			throw new InvalidArgumentException("no ROIs have been defined");

		// sort out the number of slice locations
		this.nSliceLocations = nSliceLocations;
		this.nTimePoints = nTimePoints;
		this.contiguousTimes = contiguousTimes;

		this.parentFrame = parentFrame;
		this.inputImages = inputImages;
		this.rois = rois;
		this.nCols = this.inputImages[0].getNCols();
		this.nRows = this.inputImages[0].getNRows();
		float pixX = 1.0f, pixY = 1.0f, pixZ = 1.0f;
		try {
			pixX = inputImages[0].getPixelXSize();
		}
		catch (ParameterNotSetException e) {
			// do nothing
		}
		try {
			pixY = inputImages[0].getPixelYSize();
		}
		catch (ParameterNotSetException e) {
			// do nothing
		}
		try {
			pixZ = inputImages[0].getPixelZSize();
		}
		catch (ParameterNotSetException e) {
			// do nothing
		}
		this.pixelXSize = pixX;
		this.pixelYSize = pixY;
		this.pixelZSize = pixZ;
		this.analysis = analysis;
		this.displayer = displayer; // for adding additional ROIs
		this.pdfReport = false;
		this.verbose = false;

		// find a RadialDivider for every slice
		this.radialDividers = new RadialDivider[this.nSliceLocations];
		// Without a displayer, the dividers come from the ROI list and every slice location must
		// have exactly one. With a displayer, the frame supplies them and the ROI list is left as
		// passed.
		if (displayer == null) {
			// take the RadialDividers from the ROI list
			for (Iterator<ROI> roiIt = rois.iterator(); roiIt.hasNext(); ) {
				ROI roi = roiIt.next();
				if (roi instanceof RadialDivider) {
					RadialDivider divider = (RadialDivider) roi;
					int sliceNumber = divider.getSlice();
					if (sliceNumber < 0 || sliceNumber >= this.nSliceLocations) {
						throw new InvalidArgumentException("slice number for RadialDivider (" + (sliceNumber + 1) +
							") is outside the range of physical slices (" + this.nSliceLocations + ")");
					}
					if (this.radialDividers[sliceNumber] != null) {
						throw new InvalidArgumentException("only one RadialDivider is allowed per physical slice location");
					}
					this.radialDividers[sliceNumber] = divider;
					roiIt.remove();
				}
			}
			for (int s = 0; s < this.nSliceLocations; s++) {
				if (this.radialDividers[s] == null)
					throw new InvalidArgumentException("there is no RadialDivider in the ROI file for slice " + (s + 1));
			}
		}
		else {
			// get RadialDividers from the parent frame
			for (int s = 0; s < this.nSliceLocations; s++) {
				this.radialDividers[s] = this.parentFrame.getRadialDividerForSlice(s);
			}
		}

		// the endo-epicardium split percentage from the parent frame
		this.endoEpicardiumSplitPercent = this.parentFrame.getEndoEpicardiumSplitPercent();

	} // constructor for GUI

	/**
	 * This method is executed in the context of the worker thread.
	 *
	 * @return the final status to be returned from the command.
	 */
	@Override
	public ExitStatus doInBackground()
	{
		// Priority 4 is one below Thread.NORM_PRIORITY, so the analysis runs behind the event
		// thread.
		Thread.currentThread().setPriority(4);

		// A progress monitor is created only in the GUI. The finally block closes it on every exit
		// path.
		if (this.parentFrame != null) {
			this.indeterminateMonitor =
				new IndeterminateProgressMonitor(this.parentFrame,
												 "performing " + this.analysis.getAnalysisDescription(),
												 "Cardiac Analysis"
													  );
		}
		try {
			if (this.verbose)
				System.out.print(this.getProgName() + ": sorting ROIs ... ");
			SplineROI[][][] sortedROIs = RoiPropagator.sortROIs(this.rois,
														  this.nTimePoints,
														  this.nSliceLocations,
														  this.contiguousTimes,
														  this);
			if (this.verbose)
				System.out.println("done.");
			this.checkCancelled("Checking ROIs ...");

			// check that there are the same number of ROIs for every CINE slice and time point
			for (int s = 0; s < this.nSliceLocations; s++) {
				// Time point 0 sets the expected ROI count for each slice. Any other time point
				// with a different count, or with nothing sorted, stops the run with
				// INVALID_ARGUMENT before the analysis starts.
				int norig = sortedROIs[s][0].length;
				for (int t = 0; t < this.nTimePoints; t++) {
					if (sortedROIs[s][t] == null ||
						sortedROIs[s][t].length != norig) {
						if (norig == 0)
							this.errorMessage = "number of ROIs must be the same at all time points";
						else
							this.errorMessage =
								"slice " + (s + 1) + ", time point " + (t + 1) +
									" does not have the correct number of ROIs " +
									"(" + norig + " expected, " + sortedROIs[s][t].length + " found)";
						return ExitStatus.INVALID_ARGUMENT;
					}
				}
			}

			/* do the analysis */
			this.checkCancelled("Performing " + this.analysis.getAnalysisDescription() + " analysis ...");
			if (this.verbose)
				System.out.println(this.getProgName() + ": performing " + this.analysis.getAnalysisName() + " analysis.");

			this.analysis.doAnalysis(parentFrame,
									 radialDividers,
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

			// From the command line the report is produced here, on the worker thread. In the GUI
			// it is left to done(), which runs on the event thread.
			if (this.parentFrame == null) // if run from command line, report analysis
				this.analysis.reportAnalysis((CardiacAnalysisFrame) null);
			return ExitStatus.NORMAL;
		}
		catch (InvalidArgumentException e) {
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_ARGUMENT;
		}
		catch (InvalidImageException e) {
			this.errorMessage = e.getMessage();
			return ExitStatus.INVALID_IMAGE_ERROR;
		}
		catch (ROIException e) {
			this.errorMessage = e.getMessage();
			return ExitStatus.ROI_ERROR;
		}
		catch (CancelledException e) {
			this.errorMessage = "cancelled";
			return ExitStatus.CANCELLED_BY_USER;
		}
		catch (Throwable t) {
			this.errorMessage = t.getMessage();
			ErrorConsole.report(t);
			return ExitStatus.INTERNAL_ERROR;
		}
		finally {
			if (this.indeterminateMonitor != null)
				this.indeterminateMonitor.close();
		}

	} // doInBackground();

	/**
	 * Runs in the AWT event queue after the doInBackground method is finished.
	 */
	@Override
	public void done()
	{
		// Whatever the outcome, the frame is re-enabled and its cursors restored before
		// super.done(). If there is an error, the status set here is replaced below.
		if (this.parentFrame != null) { // running in the GUI
			if (this.displayer != null)
				this.displayer.setSliceEnabled(false);
			this.parentFrame.removeActionWorker(this);
			this.parentFrame.readyCursors();
			this.parentFrame.setEnabled(true);
			this.parentFrame.showStatus("cardiac analysis complete");
		}

		super.done();

		// Nothing is reported after cancellation. Errors and results are shown only when a frame
		// exists.
		if (!this.isCancelled()) {
			if (this.errorMessage != null) {
				if (this.parentFrame != null) {
					this.parentFrame.showStatus(this.errorMessage);
					this.parentFrame.showError(this.errorMessage);
				}
			}
			else {
				if (this.parentFrame != null) { // report analysis if running from the GUI
					this.analysis.reportAnalysis(this.parentFrame);
				}
			}
		}

	} // done()

} // CardiacAnalysisWorker

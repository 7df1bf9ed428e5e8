package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.MonitorWorker;

import java.util.LinkedList;
import java.util.List;

import org.jogamp.vecmath.Point3i;

/**
 * A SwingWorker to contour an ROI. Useful to put a progress bar up for this lengthy task.
 */
public class ContourWorker extends MonitorWorker
{
	/**
	 * The seed point for this contour.
	 */
	private Point3i seedPoint;

	/**
	 * How to do the contouring.
	 */
	private final ContourMode contourMode;

	/**
	 * The contour level, for FIXED and EDGE_SEEKING.
	 */
	private final double level;

	/**
	 * The intensity relation of the target feature to the background.
	 */
	private final IntensityRelation intensityRelation;

	/**
	 * If true, contour in 3D if possible.
	 */
	private final boolean threeD;

	/**
	 * The number of slices above and below the seed point slice to include if threeD is false.
	 */
	private final short plusMinusSlices;

	/**
	 * The pixel data, in the data type specified by dataType.
	 */
	private final Object pixels;

	/**
	 * The data type of the pixel data.
	 */
	private final PixelDataType dataType;

	/**
	 * Complex mode to assume if we have complex data.
	 */
	private ComplexMode complexMode;

	/**
	 * The x pixel size in millimetres.
	 */
	private float pixelXSize;

	/**
	 * The y pixel size in millimetres.
	 */
	private float pixelYSize;

	/**
	 * The z pixel size in millimetres.
	 */
	private float pixelZSize;

	/**
	 * The number of image columns.
	 */
	private final int nCols;

	/**
	 * The number of image rows.
	 */
	private final int nRows;

	/**
	 * The total number of image slices.
	 */
	private final int nSlices;

	/**
	 * The ROI colour.
	 */
	private final byte userColour;

	/**
	 * If true, snap the ROI points to pixel centres.
	 */
	private final boolean pixelSnap;

	/**
	 * If true, snap the ROI to centre-of-mass of data underneath it.
	 */
	private final boolean snapCentre;

	/**
	 * The CanAddROIToFrame to which we will add the ROI.
	 */
	private CanAddROIToFrame canAddROIToFrame;

	/**
	 * Whether this worker is to do a preview or not.
	 */
	private final boolean preview;

	/**
	 * The contoured ROIs.
	 */
	private List<ROI> rois;

	/**
	 * Constructor.
	 *
	 * @param seedPoint    the seed point for the contour.
	 * @param image        The image containing the image to contour.
	 * @param complexMode  the complex mode to assume if the image is complex.
	 * @param contourMode  How to do the contouring.
	 * @param level        The level to contour at.
	 * @param relation     Whether this is a bright or dark feature
	 * @param threeD       if true, do a 3D contour where possible.
	 * @param plusMinus    The number of slices either side of the specified slice to include (only has
	 *                     an effect if threeD is false).
	 * @param userColour   the ROI colour.
	 * @param pixelSnap    the pixel snap flag: true means snap to pixel boundary, false means no.
	 * @param snapCentre   if true, snap the ROI to centre-of-mass of data underneath it.
	 * @param callingFrame the calling Frame; must be a CanAddROIToFrame.
	 * @param preview      if true, just preview the contours.
	 * @throws InvalidImageException if the pixels of the image cannot be read.
	 */
	public ContourWorker(final Point3i seedPoint,
						 final ReadableImage image,
						 ComplexMode complexMode,
						 final ContourMode contourMode,
						 final double level,
						 final IntensityRelation relation,
						 final boolean threeD,
						 final short plusMinus,
						 final byte userColour,
						 final boolean pixelSnap,
						 final boolean snapCentre,
						 final CanAddROIToFrame callingFrame,
						 final boolean preview)
		throws InvalidImageException
	{
		// callingFrame must be non-null. It is dereferenced first and kept for adding or
		// previewing ROIs.
		super(callingFrame.getFrame(),
			"Contour");

		this.seedPoint = seedPoint;
		this.contourMode = contourMode;
		this.level = level;
		this.intensityRelation = relation;
		this.threeD = threeD;
		this.plusMinusSlices = plusMinus;
		// The pixels are captured now, so image changes after construction are not seen by the
		// contour.
		this.pixels = image.getPix(true);
		this.dataType = image.getPresentationPixelDataType();
		this.complexMode = complexMode;
		this.nCols = image.getNCols();
		this.nRows = image.getNRows();
		this.nSlices = image.getTotalNSlices();
		try
		{
			// A missing pixel size defaults to 1.0, so results are then in pixel units. The same
			// applies to Y and Z below.
			this.pixelXSize = image.getPixelXSize();
		} // try
		catch (ParameterNotSetException e)
		{
			this.pixelXSize = 1.0f;
		} // catch
		try
		{
			this.pixelYSize = image.getPixelYSize();
		} // try
		catch (ParameterNotSetException e)
		{
			this.pixelYSize = 1.0f;
		} // catch
		try
		{
			this.pixelZSize = image.getPixelZSize();
		} // try
		catch (ParameterNotSetException e)
		{
			this.pixelZSize = 1.0f;
		} // catch
		this.userColour = userColour;
		this.pixelSnap = pixelSnap;
		this.snapCentre = snapCentre;
		this.canAddROIToFrame = callingFrame;
		this.preview = preview;
		// A preview has no progress monitor.
		if (!this.preview)
			this.indeterminateMonitor = new IndeterminateProgressMonitor(callingFrame.getFrame(),
				"Contouring in progress ...", "Contour");
	} // constructor

	/**
	 * Gets the seed point.
	 *
	 * @return the seed point.
	 */
	public Point3i getSeedPoint()
	{
		return this.seedPoint;
	} // method getSeedPoint()

	/**
	 * Compute the contour.
	 *
	 * @return the exit status.
	 */
	public ExitStatus doInBackground()
	{
		try
		{
			this.rois = new LinkedList<>();
			// threeD itself is still passed unchanged. Only the background flag is forced off for
			// a preview.
			boolean backgroundROI = this.threeD;
			if (this.preview)
			{
				backgroundROI = false; // a preview is never contoured in 3D
			}
			this.rois.addAll(ContourROI.getInstances(this.seedPoint,
				this.contourMode,
				this.level,
				this.intensityRelation,
				this.threeD,
				backgroundROI,
				this.plusMinusSlices,
				this.pixels,
				this.dataType,
				this.complexMode,
				this.nCols,
				this.nRows,
				this.nSlices,
				this.pixelXSize,
				this.pixelYSize,
				this.pixelZSize,
				this.userColour,
				this.pixelSnap,
				this.snapCentre,
				this));

			// set the state of all ROIs in the seedPoint slice
			for (ROI roi : this.rois)
			{
				// Only ROIs on the seed slice get a state here. ROIs on other slices keep whatever
				// ContourROI gave them.
				if (roi.getSlice() == this.seedPoint.z)
				{
					if (this.preview)
					{
						roi.setState(ROIState.SELECTED);
					} // if
					else
					{
						roi.setState(ROIState.EDITABLE);
					} // else
				} // if
			} // for

			// A preview replaces what is shown and adds nothing to the view.
			if (this.preview)
				this.canAddROIToFrame.previewROIs(this.rois);
			else
			{
				try
				{
					// Grouping is applied only for a 3D contour that produced more than one ROI.
					if (threeD && this.rois.size() > 1)
						ROI.group(this.rois); // make sure all 3D contoured ROIs are grouped
					this.canAddROIToFrame.addROIs(this.rois);
				} // try
				catch (ROIException e)
				{
					// A failure to add still returns NORMAL. done() shows errorMessage as an error
					// dialog.
					this.errorMessage = "could not add ROIs: " + e.getMessage();
				} // catch
			} // else
		} // try
		catch (ROIException e)
		{
			// Any preview is cleared on every failure path, so a stale contour is not left on
			// screen.
			this.canAddROIToFrame.previewROIs(null);
			this.errorMessage = "contouring failed: " + e.getMessage();
			return ExitStatus.ROI_ERROR;
		} // catch
		catch (CancelledException e)
		{
			this.canAddROIToFrame.previewROIs(null);
			return ExitStatus.CANCELLED_BY_USER;
		} // catch
		catch (Throwable t)
		{
			this.canAddROIToFrame.previewROIs(null);
			ErrorConsole.report(t);
			this.errorMessage = t.toString();
			this.canAddROIToFrame.showStatus(t.getMessage());
			return ExitStatus.INTERNAL_ERROR;
		} // catch

		return ExitStatus.NORMAL;
	} // doInBackground()

	/**
	 * Tidy up after doInBackground().
	 */
	public void done()
	{
		super.done();
		if (!this.isCancelled())
		{
			if (this.preview)
			{
				// This assumes the first ROI is a ContourROI.
				if (this.rois.size() > 0)
					this.canAddROIToFrame.showStatus("contour preview level=" +
						((ContourROI) this.rois.get(0)).getLevel() +
						": click to finalize; Esc to cancel");
				else
				{
					// An empty preview gets a status message specific to the mode. A recorded
					// errorMessage takes priority where one exists.
					switch (this.contourMode)
					{
						case EDGE_SEEKING:
							this.canAddROIToFrame.showStatus((this.errorMessage == null) ?
								"contouring failed: could not follow contour around " + this.intensityRelation + " feature " :
								this.errorMessage);
							break;

						case FIXED:
							this.canAddROIToFrame.showStatus((this.errorMessage == null) ?
								"contouring failed at level " + this.level :
								this.errorMessage);
							break;

						case UNDER_MOUSE:
							this.canAddROIToFrame.showStatus((this.errorMessage == null) ?
								"contouring failed at this location" :
								this.errorMessage);
							break;

						default:
							this.canAddROIToFrame.showStatus("could not follow contour: " +
								(this.errorMessage == null ? "" : this.errorMessage));
							break;
					} // switch
				} // else
			} // if
			// Errors produce a dialog only for a non-preview run. Previews report through the
			// status line above.
			if (this.errorMessage != null && !this.preview)
			{
				this.canAddROIToFrame.showError(this.errorMessage);
			} // if
		} // if
		else
			this.canAddROIToFrame.showStatus("cancelled");
	} // done()

} // class ContourWorker

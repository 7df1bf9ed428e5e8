/*
 * Runs one roaming-response calculation as a background task: it gets per-ROI signal curves across
 * contrasts, optionally fits a dynamic model to each, and passes the resulting line series to the
 * frame for drawing. The constructor checks the frame's setup and throws before any work is
 * scheduled: at least two contrasts, a loaded displayed image with a compatible slice count, and
 * single-element pixels. doInBackground builds the series off the event thread and stores them in
 * a field. done then either draws them or clears the graph and reports the error message.
 */
package com.velsavia.util;

import com.velsavia.dynamic.AutoCorrelationEstimate;
import com.velsavia.dynamic.DynamicModel;
import com.velsavia.graph.LineSeries;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.imagedisplay.DisplayableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.multisliceimage.roi.Text;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;

import java.awt.Color;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

class MultiContrastAnalysisFrame$ShowResponseWorker extends MonitorWorker {

	private final ReadableImage[] inputImages;
	private final boolean contiguousContrasts;
	private final int nContrasts;
	private final int nSliceLocations;
	private final DynamicModel dynamicModel;
	private final MultiContrastAnalysisFrame frame;
	private final List<ROI> rois;
	/**
	 * Stays null unless every ROI is processed; done() treats null as "clear the graph" rather
	 * than "draw".
	 */
	private List<LineSeries> dataSets = null;

	MultiContrastAnalysisFrame$ShowResponseWorker(MultiContrastAnalysisFrame frame, List<ROI> rois, DynamicModel model)
		throws InvalidArgumentException {
		super(frame, "ShowResponse");
		this.frame = frame;
		this.dynamicModel = model;

		// we don't want Text ROIs
		List<ROI> useRoiList = new LinkedList<ROI>();
		// Text ROIs are dropped, and a null list becomes empty. No progress monitor is then
		// created, and doInBackground returns NORMAL without computing anything.
		if (rois != null) {
			for (ROI roi : rois) {
				if (!(roi instanceof Text))
					useRoiList.add(roi);
			}
		}
		this.rois = useRoiList;

		// check contrasts and slice locations
		this.contiguousContrasts = this.frame.getContiguousContrasts();
		this.nContrasts = this.frame.getNContrasts();
		this.nSliceLocations = this.frame.getNSliceLocations();
		if (this.nContrasts < 2) {
			throw new InvalidArgumentException("invalid number of " + this.frame.contrastDescription + "s (" +
											   this.nContrasts + "); maybe you need to select \"Single input image\"");
		}
		this.inputImages = this.frame.getInputImages(false);

		// check number of slices agrees
		if (frame.imageDisplayer == null)
			throw new InvalidArgumentException("no image displayer");
		DisplayableImage di = frame.imageDisplayer.getDisplayableImage();
		if (di == null)
			throw new InvalidArgumentException("no image is loaded");
		// The displayed image may match either the first input image's slice total or the
		// slice-location count. For example, with one 40-slice input and 4 contrasts (10
		// locations), a displayed image of 40 or 10 slices passes.
		if ((di.getTotalNSlices() != this.inputImages[0].getTotalNSlices()) && (di.getTotalNSlices() != this.nSliceLocations))
			throw new InvalidArgumentException("mismatched number of slices between the image displayed " +
											   "and an image in this tool");

		// check for complex input images
		for (ReadableImage inputImage : this.inputImages) {
			// More than one array element per pixel (a complex type) cannot be plotted as a single
			// curve, so it is rejected.
			PixelDataType inputPDT = inputImage.getPresentationPixelDataType();
			if (inputPDT.getArrayElementsPerPixel() > 1)
				throw new InvalidArgumentException("cannot show response for images of type " + inputPDT);
		}

		// set up monitor
		if (this.rois.size() > 0) {
			// The progress range covers one step per contrast per ROI; for example, 5 contrasts
			// and 3 ROIs give 0 to 14.
			this.monitor = new ProgressMonitor(frame.roamingResponseDialog,
											   "Calculating response",
											   "Calculating",
											   0, this.nContrasts*this.rois.size()-1);
		}
	}

	@Override
	public ExitStatus doInBackground() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY + 1);

		// If the dialog is hidden or there are no ROIs, dataSets stays null. done() then clears
		// the graphs.
		if ((frame.roamingResponseDialog != null ) && frame.roamingResponseDialog.isVisible() &&
			(this.rois.size() > 0)) {
			try {
				// show wait cursor
				frame.roamingResponseDialog.busyCursors();

				// get x values
				float[] xValues = new float[this.nContrasts];
				float xStart = frame.getXStart();
				float deltaX = frame.getDeltaX();
				for (int contrast=0; contrast<this.nContrasts; contrast++) {
					// Contrasts are evenly spaced on x; xStart 0 and deltaX 2.5 with 4 contrasts
					// give 0, 2.5, 5 and 7.5.
					xValues[contrast] = xStart + contrast * deltaX;
				}

				// get y values
				float[][] yValues = frame.roiStatsCache.getY(this.inputImages,
															 this.rois,
															 this.nSliceLocations,
															 this.nContrasts,
															 this.contiguousContrasts,
															 frame.roamingResponseDialog.plotModePanel.getMultiROIPlotMode(),
															 frame.contrastDescription,
															 this);

				// convert to line series
				List<LineSeries> newDataSets = new LinkedList<>();	// the LineSeries
				if (yValues.length > 0) {
					// Pairs each row of yValues with the ROI at the same position in rois.
					int roiNumber = 0;
					for (float[] roiYValues : yValues) {

						LineSeries ls = new LineSeries(xValues,
													   roiYValues,
										   			   LocaleIndependentFormats.SIX_DP_FORMAT,
										   			   LocaleIndependentFormats.SIX_DP_FORMAT);

						// sort line colour etc based on ROI number and plot mode
						ROI roi = this.rois.get(roiNumber);
						int sliceNumber = roi.getSlice();
						// The ROI's slice is mapped to a slice location for the fit. With 4
						// contrasts, contiguous slice 9 gives 9/4 = 2. Otherwise, with 10
						// locations, slice 23 gives 23%10 = 3.
						int sliceLocation;
						if (this.contiguousContrasts)
							sliceLocation = sliceNumber/this.nContrasts;
						else
							sliceLocation = sliceNumber%this.nSliceLocations;
						byte userColour = roi.getUserColour();
						// INDIVIDUAL colours each curve by the ROI's user colour and labels it
						// with its annotation. AVERAGE draws black and unlabelled. Any other mode
						// clears the graph and ends with INTERNAL_ERROR.
						switch (frame.roamingResponseDialog.plotModePanel.getMultiROIPlotMode()) {
							case INDIVIDUAL:
								ls.setColor(ROIState.NORMAL.getDrawColor(userColour));
								ls.setLabel(roi.getAnnotation());
								break;
							case AVERAGE:
								ls.setColor(Color.BLACK);
								break;
							default:
								frame.drawRoamingResponseGraphs();
								this.errorMessage = "unknown plot mode " +
									frame.roamingResponseDialog.plotModePanel.getMultiROIPlotMode();
								return ExitStatus.INTERNAL_ERROR;
						} // switch
						ls.setDrawLines(true);
						ls.setDrawSymbols(false);
						newDataSets.add(ls);

						// do the fit if required
						if (dynamicModel != null) {
							try {
								// Checked before each fit, so a cancel between ROIs stops the loop
								// here.
								this.checkCancelled();
								float[] fitCurve = dynamicModel.fit(roiYValues,
																	0, 0, sliceLocation,
																	(AutoCorrelationEstimate) null,
																	this).getFittedCurve();
								// The fitted curve is added as an extra series on the same x
								// values, coloured by the same mode rule.
								if (fitCurve != null) {
									ls = new LineSeries(xValues, fitCurve,
														LocaleIndependentFormats.SIX_DP_FORMAT,
										   				LocaleIndependentFormats.SIX_DP_FORMAT);
									if (frame.roamingResponseDialog.plotModePanel.getMultiROIPlotMode() == RoamingResponseDialog.MultiROIPlotMode.INDIVIDUAL)
										ls.setColor(ROIState.NORMAL.getDrawColor(userColour));
									else
										ls.setColor(Color.BLACK);
									ls.setDrawLines(true);
									ls.setDrawSymbols(false);
									newDataSets.add(ls);
								}
							}
							catch (ArithmeticException ae) {
								// A failed fit does not abort the loop. The message is kept and
								// later shown as the status beside the drawn curves.
								this.errorMessage = "could not fit: " + ae.getMessage();
							}
							catch (CancelledException ce) {
								return ExitStatus.CANCELLED_BY_USER;
							}
							catch (Throwable t) {
								this.errorMessage = "could not fit: " + t.getMessage();
								ErrorConsole.report(t);
							}
						} // if (dynamicModel != null)

						roiNumber++;
					} // for
				} // if (yValues.length > 0)
				// Assigned only after the whole loop, so a cancel or error leaves no partial data
				// for done().
				this.dataSets = newDataSets;	// update field
			} // try
			catch (InvalidImageException e) {
				this.errorMessage = "input image: " + e.getMessage();
				return ExitStatus.INVALID_IMAGE_ERROR;
			}
			catch (CancelledException e) {
				return ExitStatus.CANCELLED_BY_USER;
			}
			catch (InvalidArgumentException iae) {
				this.errorMessage = iae.getMessage();
				return ExitStatus.INTERNAL_ERROR;
			}
		} // if

		return ExitStatus.NORMAL;
	} // doInBackground

	// Can safely update the GUI from this method.
	@Override
	public void done() {

		super.done();  // clean up

		// make sure cursor is reset
		frame.roamingResponseDialog.readyCursors();

		// A cancelled worker leaves the graph alone, because showResponse has already started a
		// replacement.
		if (!this.isCancelled()) {
			if (this.dataSets != null) {
				frame.drawRoamingResponseGraphs(this.dataSets);
				frame.showStatus((this.errorMessage != null) ? this.errorMessage : "response updated");
				frame.imageDisplayer.setMarkersVisible(false);
			} // if
			else {
				// With no data, the graph is cleared and any error is shown both in the status
				// line and as an error dialog.
				frame.drawRoamingResponseGraphs();
				if (this.errorMessage != null) {
					frame.showStatus(this.errorMessage);
					frame.showError(this.errorMessage);
				}
			} // else
		}
	} // done()
} // ShowResponseWorker

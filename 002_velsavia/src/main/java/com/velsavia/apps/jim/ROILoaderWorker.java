package com.velsavia.apps.jim;

import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.ErrorLogger;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Worker class that allows the ROIs to be loaded in a background thread.
 */
class ROILoaderWorker extends MonitorWorker {

	/**
	 * We keep hold of the image, in case the main frame moves to a different image before we start, or after we finish.
	 */
	private final ViewableImage image;

	/**
	 * The parent frame.
	 */
	private final MainDisplayFrame frame;

	/**
	 * The ROI file.
	 */
	private final File file;

	/**
	 * The loaded ROIs.
	 */
	List<ROI> rois = null;

	/**
	 * Constructor.
	 *
	 * @param frame the parent frame.
	 * @param file  the ROI file to load.
	 * @throws InvalidArgumentException if no image is loaded or the ROI file does not exist or cannot be read.
	 */
	ROILoaderWorker(MainDisplayFrame frame, File file)
			throws InvalidArgumentException {
		super(frame, "Jim");

		this.frame = frame;
		this.image = frame.getImage();

		// These checks run before the loading flag is set, so a rejected request leaves the
		// frame's loading state alone.
		if (this.image == null) {
			frame.messageArea.showStatus("no image loaded");
			throw new InvalidArgumentException("can't load ROIs - no image is loaded");
		}
		if (!file.exists()) {
			frame.messageArea.showStatus("ROI file does not exist");
			throw new InvalidArgumentException("ROI file " + file.toString() + " does not exist");
		}
		if (!file.canRead()) {
			frame.messageArea.showStatus("ROI file cannot be read");
			throw new InvalidArgumentException("ROI file " + file.toString() + " cannot be read");
		}
		this.file = file;
		// Once this is flagged, the worker must be executed, because only the finally block in
		// doInBackground calls endRoiLoad and may clear the flag.
		frame.setRoisLoading(true); // flag that ROIs are being loaded
		frame.beginRoiLoad();
	}


	@Override
	public ExitStatus doInBackground()
	{
		ExitStatus exitStatus = ExitStatus.NORMAL;

		try {
			this.frame.busyCursors();
			this.frame.messageArea.setText(this.file.toString());
			// load the ROIs from the file
			this.indeterminateMonitor = new IndeterminateProgressMonitor(this.frame.messageArea, "Loading ROIs ...", "Loading ROIs");
			try {
				rois = ROI.getROIs(this.file,
						this.image.getPixelXSize(),
						this.image.getPixelYSize(),
						this.image.getNCols(),
						this.image.getNRows(),
						this);
				// An empty list still stays in rois, so done() will also pass it to addRois.
				if (rois == null || rois.size() == 0) {
					this.errorMessage = "no ROIs in file";
					exitStatus = ExitStatus.ROI_ERROR;
				}
			} finally {
				// The monitor is closed even when the read throws, so the progress indicator never
				// lingers.
				this.indeterminateMonitor.close();
				this.indeterminateMonitor = null;
			}

		} catch (IOException ioe) {
			this.errorMessage = ioe.getMessage();
			exitStatus = ExitStatus.IO_ERROR;
		} catch (CancelledException ce) {
			this.errorMessage = "cancelled";
			exitStatus = ExitStatus.CANCELLED_BY_USER;
		} catch (Throwable t) {
			ErrorLogger.logError(t);
			this.errorMessage = t.getMessage();
			exitStatus = ExitStatus.INTERNAL_ERROR;
		} finally {
			this.frame.endRoiLoad();
			ViewableImage imageNow = this.frame.getImage();
			// The ROIs are only added in done(), which runs later, so roiCount here counts only
			// ROIs the image already had before this load.
			if (imageNow == null
					|| !this.image.equals(imageNow)
					|| this.image.roiCount.get() < 1) {
				// clear the loading state unless the current image is this one and has ROIs
				this.frame.setRoisLoading(false);
			}
		}
		return exitStatus;
	}


	@Override
	public void done()
	{
		super.done();
		try {
			if (this.isCancelled())
				this.frame.messageArea.showStatus("cancelled");
			else if (this.errorMessage != null) {
				this.frame.messageArea.showStatus(this.errorMessage);
				this.frame.showError(this.errorMessage);
			}
		} finally {
			// This is in finally so the ROIs read are still added after an error report. They
			// always go to the captured image, not to whatever the frame shows now.
			if (this.rois != null) {
				try {
					int count = this.image.addRois(this.rois);
					if (count == 1)
						this.frame.messageArea.showStatus("one ROI loaded from " + this.file.getName());
					else
						this.frame.messageArea.showStatus(Integer.toString(count) + " ROIs loaded from " + this.file.getName());
				} catch (ROIException | IOException re) {
					this.frame.showError(re.getMessage());
					this.frame.messageArea.showStatus(re.getMessage());
				}
			}
			// These always run, even after errors, so the busy cursors set in doInBackground are
			// always restored.
			this.frame.refreshRois();
			this.frame.updateRoiActions();
			this.frame.readyCursors();
		}
	}

}

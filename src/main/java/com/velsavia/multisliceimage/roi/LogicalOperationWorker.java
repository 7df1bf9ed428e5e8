/*
 * Applies a logical operation to a list of ROIs on a background thread, one slice at a time, then
 * swaps the inputs for the results in the owning frame. doInBackground groups ROIs that share a
 * slice number and may sort each group by area. It then combines each group's first ROI with the
 * rest; a ROI alone on its slice passes through unchanged. The progress monitor is handed to each
 * combine call and closed in the finally block. done() then reports the outcome in the frame's
 * status line, reading the exchangeFailed flag.
 */
package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancellableThread.Flag;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;

import java.awt.Component;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.SwingWorker;

public class LogicalOperationWorker extends SwingWorker<List<ROI>, Object>
{
	/**
	 * May be null: then there is no progress monitor, no status message and no exchange, and the
	 * result is only returned.
	 */
	private final CanAddROIToFrame frame;

	private final List<ROI> rois;
	
	private final LogicalOperator op;
	
	private final List<ROI> resultingROIs = new LinkedList<ROI>();
	
	/** For monitoring the calculation. */
	private final IndeterminateProgressMonitor progressMonitor;

	private Flag cancelFlag = new Flag();

	/** Set when exchanging the ROIs into the frame fails, so its status message stays visible. */
	private volatile boolean exchangeFailed = false;

	public LogicalOperationWorker(final CanAddROIToFrame frame, final List<ROI> rois, final LogicalOperator op)
	{
		this.frame = frame;
		this.rois = rois;
		this.op = op;
		if (this.frame != null)
		{
			// The frame must also be a Component, or this cast throws ClassCastException.
			this.progressMonitor = new IndeterminateProgressMonitor((Component)this.frame, this.op.getOpName() + " in progress", "Logical operation");
			this.frame.showStatus(this.op.getOpName() + " in progress ...");
		}
		else
		{
			this.progressMonitor = null;
		}
	}
	
	@Override
	public List<ROI> doInBackground()
	{
		try
		{
			List<ROI> remainingROIs = new LinkedList<ROI>();
			// A copy, so grouping can remove entries while this.rois stays intact for exchangeROIs
			// to replace.
			remainingROIs.addAll(this.rois);
			while(remainingROIs.size() > 0)
			{
				List<ROI> roisOnSameSlice = new LinkedList<ROI>();
				
				// add last ROI to list:
				ROI firstROI = remainingROIs.remove(remainingROIs.size() - 1);
				roisOnSameSlice.add(firstROI);
				int sliceNum = firstROI.getSlice();
				
				// find same slice ROIs:
				for(int loc = remainingROIs.size() - 1; loc >= 0; loc--)
				{
					// Walking backwards keeps the lower indices valid after a removal. Example: [A
					// on slice 1, B on slice 2, C on slice 1] gives the group [C, A] first, then
					// [B] alone.
					if(remainingROIs.get(loc).getSlice() == sliceNum)
						roisOnSameSlice.add(remainingROIs.remove(loc));
				}
				
				if(roisOnSameSlice.size() == 1)
				{
					// only ROI on this slice - no need to do anything
					this.resultingROIs.addAll(roisOnSameSlice);
				}
				else
				{
					// do the And Not in descending ROI size order
					if(this.op == LogicalOperator.ANDNOT_DESCENDING)
					{
						// Largest area first, so the largest ROI is the one the others are
						// subtracted from. Ties return 0, and List.sort is stable, so they keep
						// their grouping order.
						roisOnSameSlice.sort(new Comparator<ROI>()
						{
							@Override
							public int compare(final ROI roi0, final ROI roi1)
							{
								double area0 = roi0.getStats(null, (PixelDataType)null, 256, 256, 0, 1.0f, 1.0f, (ComplexMode)null).area;
								double area1 = roi1.getStats(null, (PixelDataType)null, 256, 256, 0, 1.0f, 1.0f, (ComplexMode)null).area;
								if(area0 > area1)
									return -1;
								if(area0 < area1)
									return 1;
								return 0;
							}
						});
					}
						
					// do the And Not in ascending ROI size order
					if(this.op == LogicalOperator.ANDNOT_ASCENDING)
					{
						// Smallest area first, so the others are subtracted from the smallest ROI.
						roisOnSameSlice.sort(new Comparator<ROI>()
						{
							@Override
							public int compare(final ROI roi0, final ROI roi1)
							{
								double area0 = roi0.getStats(null, (PixelDataType)null, 256, 256, 0, 1.0f, 1.0f, (ComplexMode)null).area;
								double area1 = roi1.getStats(null, (PixelDataType)null, 256, 256, 0, 1.0f, 1.0f, (ComplexMode)null).area;
								if(area0 < area1)
									return -1;
								if(area0 > area1)
									return 1;
								return 0;
							}
						});
					}
						
					// Without a sort, this is the ROI taken from the end of the remaining list.
					// Each operation may return several ROIs, and all of them are added.
					ROI resultingROI = roisOnSameSlice.get(0);
					List<ROI> mergingROIs = roisOnSameSlice.subList(1, roisOnSameSlice.size());
					switch(this.op)
					{
						case  ANDNOT_DESCENDING:
						case  ANDNOT_ASCENDING:
							this.resultingROIs.addAll(resultingROI.andNot(mergingROIs, this.progressMonitor));
							break;
	
						case  UNION:
							this.resultingROIs.addAll(resultingROI.union(mergingROIs, this.progressMonitor));
							break;
	
						case  INTERSECT:
							this.resultingROIs.addAll(resultingROI.intersect(mergingROIs, this.progressMonitor));
							break;
	
						case  XOR:
							this.resultingROIs.addAll(resultingROI.exclusiveOr(mergingROIs, this.progressMonitor));
							break;
	
						default:
							throw new InternalError("unimplemented logical operation: " + this.op);
									
					}
				}
			}

			try
			{
				if(this.frame != null)
					this.frame.exchangeROIs(this.rois, this.resultingROIs, ROIEditAction.LOGICAL_OP);
			}
			catch(ROIException ex)
			{
				// Lets done() keep the failure message rather than overwrite it. Clearing the list
				// makes the worker's result empty.
				this.exchangeFailed = true;
				this.frame.showStatus("operation failed: " + ex.getMessage());
				this.resultingROIs.clear();
			}
				
			return this.resultingROIs;
		}
		catch(CancelledException ex)
		{
			// Marks the worker cancelled so done() shows "cancelled"; any results gathered so far
			// are dropped.
			this.cancel(false);
			return Collections.emptyList();
		}
		catch(Throwable ex)
		{
			// Other errors are reported here, and the method then returns an empty list after the
			// finally block closes the monitor.
			ErrorConsole.report(ex);
		}
		finally
		{
			if(this.progressMonitor != null)
				this.progressMonitor.close();
		}
		return Collections.emptyList();
	}

	@Override
	public void done()
	{
		// Without a frame there is nowhere to show the outcome.
		if(this.frame == null)
			return;
		if(!this.isCancelled())
		{
			if(!this.exchangeFailed)
				this.frame.showStatus(this.op.getOpName() + " done");
		}
		else
			this.frame.showStatus("cancelled");
	}
}

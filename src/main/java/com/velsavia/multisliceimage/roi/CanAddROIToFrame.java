package com.velsavia.multisliceimage.roi;

import java.awt.Component;
import java.io.IOException;
import java.util.List;

import javax.swing.JFrame;

/**
 * An interface for objects that can add an ROI to a 'WithROIs' Frame.
 *
 * @see ROI
 */
public interface CanAddROIToFrame
{
	/**
	 * Gets the JFrame this interface is associated with.
	 *
	 * @return the JFrame this interface is associated with.
	 */
	JFrame getFrame();

	/**
	 * Gets the current slice in the view.
	 *
	 * @return the current slice in the view.
	 */
	Integer getSelectedSlice();

	/**
	 * Adds a set of ROIs to the appropriate slices in the view.
	 * No ROIs are cloned - so if they are changed outside this view,
	 * then the changes are automatically reflected in this slice.
	 *
	 * @param rois the ROIs to add.
	 * @throws ROIException if an ROI could not be added.
	 */
	void addROIs(final List<ROI> rois)
		throws ROIException;

	/**
	 * Adds an ROI to the appropriate slice of the view.
	 * The ROI is not cloned - so if it is changed outside this view,
	 * then the changes are automatically reflected in this slice.
	 *
	 * @param roi the ROI to add.
	 * @return true if the ROI was added successfully.
	 * @see ROI
	 */
	boolean addROI(final ROI roi);

	/**
	 * Exchanges a set of ROIs of this view with another set.
	 * This is intended to implement multi-level undo.
	 *
	 * @param oldROIs the ROIs to remove from the view.
	 * @param newROIs the ROIs to add to the view.
	 * @param action the ROIEditAction to apply.
	 * @throws ROIException if the new ROIs could not be added.
	 */
	void exchangeROIs(final List<ROI> oldROIs, final List<ROI> newROIs, final ROIEditAction action)
		throws ROIException;

	/**
	 * Previews a set of ROIs.
	 *
	 * @param rois the ROIs to preview; an empty list or null means that all previews should be stopped.
	 */
	void previewROIs(final List<ROI> rois);

	/**
	 * Returns whether or not this view contains any ROIs. This is a more lightweight method than
	 * getROIs() for checking whether the view has any ROIs as it does not need to clone the ROIs.
	 *
	 * @return true if the view has any ROIs; false otherwise.
	 * @throws ROIException if an error occurred.
	 */
	boolean hasCurrentROIs()
		throws ROIException;

	/**
	 * Gets a List of all the current ROIs in this view.
	 * This will include un-selected, selected and deleted ROIs.
	 * The list is cloned, so changes executed to them in this view
	 * are not reflected in the original list.
	 *
	 * @return a List of all the current ROIs in this view.
	 * @throws ROIException if an error occurred cloning an ROI.
	 */
	List<ROI> getROIs()
		throws ROIException;

	/**
	 * Gets a List of current ROIs in this view for a given slice.
	 * This will include un-selected, selected and deleted ROIs.
	 *
	 * @param slice the slice number.
	 * @return a List of all the current ROIs in this view for the slice.
	 */
	List<ROI> getROIs(final int slice);

	/**
	 * Gets a List of the selected ROIs in this view.
	 * The list is cloned, so changes executed to them in this view
	 * are not reflected in the original list.
	 *
	 * @return a List of the selected ROIs in this view.
	 */
	List<ROI> getSelectedROIs();

	/**
	 * Gets a List of the <i>deleted</i> ROIs in this view.
	 * The list is cloned, so changes executed to them in this view
	 * are not reflected in the original list.
	 * <p>After calling this method, these ROIs will no longer appear deleted in the view.</p>
	 *
	 * @return a List of the deleted ROIs in this view.
	 * @throws ROIException if an error occurred cloning an ROI.
	 */
	List<ROI> getDeletedROIs()
		throws ROIException;

	/**
	 * Gets an output stream for the current ROIs in this view.
	 *
	 * @return a <code>byte</code> array, or null if an error occured.
	 * @throws IOException if an I/O error prevented the ROIs from being written.
	 */
	byte[] getROIOutput()
		throws IOException;

	/**
	 * Gets a List of the <i>deleted</i> ROIs in this view for a given slice.
	 * The list is cloned, so changes executed to them in this view
	 * are not reflected in the original list.
	 * <p>After calling this method, these ROIs will no longer appear deleted in the view.</p>
	 *
	 * @param slice the slice number.
	 * @return a List of the deleted ROIs in this view for the slice.
	 * @throws ROIException if an error occurred cloning an ROI.
	 */
	List<ROI> getDeletedROIs(final int slice)
		throws ROIException;

	/**
	 * Masks the image pixels in the current view by a set of ROIs.
	 *
	 * @param slice the slice number.
	 * @param rois is the List of ROIs defining the clip zones.
	 * @param maskAction the action to take inside the clip zones.
	 * @param maskParameter the mask parameter.  Interpretation depends on the <code>maskAction</code>.
	 * @param combineAction how to combine multiple ROIs
	 * @throws ROIException if an error occurred.
	 */
	void maskImage(final int slice,
				   final List<ROI> rois,
				   final MaskAction maskAction,
				   final double maskParameter,
				   final CombineMode combineAction)
		throws ROIException;

	/**
	 * Unload this window's ROIs only.
	 * This call would be made after the ROIs have been 'taken over' in a major
	 * ROI operation, such as ROI interpolation.
	 *
	 * @return true if the unload was done successfully.
	 */
	boolean unloadROIs();

	/**
	 * Unload this window's ROIs.
	 * This call would be made after the ROIs have been 'taken over' in a major
	 * ROI operation, such as ROI interpolation.
	 *
	 * @param takeOverROIs if true, take over the ROIs; else they will be deleted.
	 * @return true if the unload was done successfully.
	 */
	boolean unloadROIs(final boolean takeOverROIs);

	/**
	 * Unload this window's ROIs.
	 * This call would be made after the ROIs have been 'taken over' in a major
	 * ROI operation, such as ROI interpolation.
	 *
	 * @param parent       Components to act as parent for error message dialogues. May be null.
	 * @param takeOverROIs if true, take over the ROIs; else they will be deleted.
	 * @return true if the unload was done successfully.
	 */
	boolean unloadROIs(final Component parent,
					   final boolean takeOverROIs);

	/**
	 * Unload this window's ROIs. The ROIs are kept in the supplied list.
	 * This call would be made after the ROIs have been 'taken over' in a major
	 * ROI operation, such as ROI interpolation.
	 *
	 * @param rois the list to place the ROIs in.
	 * @param parent       Components to act as parent for error message dialogues. May be null.
	 * @param takeOverROIs if true, take over the ROIs; else they will be deleted.
	 * @return true if the unload was done successfully.
	 */
	boolean unloadROIs(final List<ROI> rois,
					   final Component parent,
					   final boolean takeOverROIs);

	/**
	 * Show the ROI toolkit window, if present.
	 */
	void showROIToolkit();

	/**
	 * Displays an error message.
	 *
	 * @param msg the message text, can be null.
	 */
	void showError(final String msg);

	/**
	 * Displays a status message.
	 *
	 * @param msg the message text, can be null.
	 */
	void showStatus(final String msg);

} // interface CanAddROIToFrame

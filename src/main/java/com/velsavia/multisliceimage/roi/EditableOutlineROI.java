package com.velsavia.multisliceimage.roi;

import java.awt.geom.Point2D;

/**
 * A ROI whose outline is made of vertices that the user can move one at a time.
 */
public interface EditableOutlineROI
{
	/**
	 * Gets the list of vertex handles for this ROI.
	 *
	 * @return an array of the vertex handles, or <code>null</code> unless the ROI is being edited.
	 */
	Handle[] getVertexHandles();

	/**
	 * Gets the preceding visible handle in this ROI.
	 *
	 * @param handle the handle to find a preceding visible handle for.
	 * @return the preceding visible handle, or null if there is no other visible handle.
	 */
	Handle getPrecedingVisibleHandle(Handle handle);

	/**
	 * Gets the following visible handle in this ROI.
	 *
	 * @param handle the handle to find a following visible handle for.
	 * @return the following visible handle, or null if there is no other visible handle.
	 */
	Handle getFollowingVisibleHandle(Handle handle);

	/**
	 * Moves one vertex of this ROI to a new position.
	 *
	 * @param position the new position of the vertex, in mm.
	 * @param handle the handle of the vertex to move.
	 * @param xPixels the number of pixels in the x-direction.
	 * @param yPixels the number of pixels in the y-direction.
	 * @param xSpacing the size of a pixel in the x-direction, in mm.
	 * @param ySpacing the size of a pixel in the y-direction, in mm.
	 * @param snapToCentre whether to snap the vertex position to the pixel grid.
	 * @throws ROIException if the move would leave the ROI in an invalid state.
	 */
	void moveVertex(Point2D position, Handle handle, int xPixels, int yPixels, float xSpacing, float ySpacing,
	                boolean snapToCentre) throws ROIException;

	/**
	 * Deletes the vertex of a handle from this ROI.
	 *
	 * @param handle the handle of the vertex to delete.
	 * @return true if the vertex was deleted.
	 * @throws ROIException if the deletion would leave the ROI in an invalid state.
	 */
	boolean deleteVertex(Handle handle) throws ROIException;

	/**
	 * Inserts two new vertices into this ROI, one either side of the vertex of a handle.
	 *
	 * @param handle the handle of the vertex next to which the vertices are inserted.
	 * @return true if the vertices were inserted.
	 */
	boolean insertTwoVertices(Handle handle);
}

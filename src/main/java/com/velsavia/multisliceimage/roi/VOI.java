package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;

import java.util.LinkedList;
import java.util.List;

/**
 * A volume of interest built from a (linked) list of ROIs.
 */
public class VOI extends LinkedList<ROI>
{

	public void addROI(final ROI roi)
	{
		this.add(roi);
	} // addROI() method


	/**
	 * Gets the volumes of interest (VOIs) from a list of ROIs.
	 *
	 * @param rois the ROIs.
	 */
	public static List<VOI> getVOIs(final List<ROI> rois)
	{
		// Deleted ROIs are skipped. Each ROI joins the first VOI that holds an intersecting ROI on
		// the slice directly above or below; otherwise it starts a new VOI.
		List<VOI> vois = new LinkedList<>();
		for (ROI roi : rois)
		{
			if (roi.isDeleted())
			{
				continue; // ignore this ROI
			} // if
			// find whether there is a VOI containing a ROI on the previous or the next slice that the ROI intersects
			final int slice = roi.getSlice();
			final int previousSlice = slice - 1;
			final int nextSlice = slice + 1;
			List<ROI> intersectingROIs = null;
			for (VOI voi : vois)
			{
				if (intersectingROIs != null)
				{
					break;
				} // if
				for (ROI otherROI : voi)
				{
					if (intersectingROIs != null)
					{
						break;
					} // if
					// Same-slice ROIs never link here. A previous slice of -1 is excluded, so
					// slice 0 only looks forward.
					if (((otherROI.getSlice() == previousSlice && previousSlice >= 0) ||
							otherROI.getSlice() == nextSlice))
					{
						if (roi.intersects(otherROI))
						{
							intersectingROIs = voi;
							break;
						} // if
					} // if
				} // for
			} // for
			// The grouping depends on list order: a ROI that links two VOIs already built joins
			// only the first, which is why mergeVOIs runs afterwards.
			if (intersectingROIs == null)
			{
				// no existing VOI contains an intersecting ROI from an adjacent slice
				VOI newVOI = new VOI();
				newVOI.add(roi);
				vois.add(newVOI);
			} // if
			else
			{
				// there is an existing VOI that contains an intersecting ROI from an adjacent slice
				// add the ROI to this VOI
				intersectingROIs.add(roi);
			} // else
		} // for

		// VOIs that intersect each other need to be merged
		return mergeVOIs(vois);
	} // getVOIs() method


	/**
	 * Merge passes repeat until a pass leaves the VOI count unchanged. Each pass can only keep or
	 * lower the count, so the loop ends.
	 */
	private static List<VOI> mergeVOIs(List<VOI> vois)
	{
		List<VOI> merged = new LinkedList<>();

		int size1 = vois.size();
		int size2 = 0;
		while (size1 != size2)
		{
			merged.clear();
			size1 = vois.size();
			for (VOI voi : vois)
			{
				mergeVOI(voi, merged);
			} // for
			size2 = merged.size();
			vois = new LinkedList<>();
			vois.addAll(merged);
		} // while - this terminates when the number of VOIs no longer changes i.e. no merging has taken place.

		return merged;
	} // mergeVOIs() method


	/**
	 * The whole VOI is appended to the first merged VOI that has an intersecting ROI on the same
	 * or an adjacent slice; if there is none, it is added as a new VOI.
	 */
	private static void mergeVOI(VOI voi,
								 List<VOI> merged)
	{
		for (ROI roi1 : voi)
		{
			final int slice1 = roi1.getSlice();
			final int previousSlice = slice1 - 1;
			final int nextSlice = slice1 + 1;
			// see if there is an existing VOI with an intersecting ROI on the same or an adjacent slice
			for (VOI existingVOI : merged)
			{
				for (ROI roi2 : existingVOI)
				{
					final int slice2 = roi2.getSlice();
					if (previousSlice >= 0 && previousSlice == slice2 ||
							slice1 == slice2 ||
							nextSlice == slice2)
					{
						if (roi1.intersects(roi2))
						{
							// the voi intersects this merged VOI
							existingVOI.addAll(voi); // add it to the existing one
							return;
						} // if
					} // if
				} // for
			} // for
		} // for
		// if we get here, then we didn't intersect with anything
		merged.add(voi);
	} // mergeVOI() method


	/**
	 * Tests whether this VOI contains a ROI.
	 *
	 * @return true if this VOI contains the ROI.
	 */
	public boolean contains(ROI roi)
	{
		// Only ROIs on the same slice that are not deleted are tested.
		int roiSlice = roi.getSlice();
		for (ROI thisROI : this)
		{
			if (!thisROI.isDeleted() && thisROI.getSlice() == roiSlice && thisROI.contains(roi))
			{
				return true; // we have a hit
			} // if
		} // for

		return false; // no hit
	} // contains() method

	/**
	 * Tests whether this VOI intersects a ROI.
	 *
	 * @return true if this VOI intersects the ROI.
	 */
	public boolean intersects(ROI roi)
	{
		int roiSlice = roi.getSlice();
		for (ROI thisROI : this)
		{
			if (!thisROI.isDeleted() && thisROI.getSlice() == roiSlice && thisROI.intersects(roi))
			{
				return true; // we have a hit
			} // if
		} // for

		return false; // no hit
	} // intersects() method

	/**
	 * Calculates the volume of this VOI, based on the area of the ROIs that make it up, and the slice thickness.
	 *
	 * @param sliceThickness the slice thickness of the images that the VOI is drawn on.
	 */
	public double getVolume(float sliceThickness)
	{
		double sumOfAreas = 0.0;
		for (ROI roi : this)
		{
			if (!roi.isDeleted())
			{
				// Only the area is read from these stats, so no pixel data is passed.
				ROIStats stats = roi.getStats(null, (PixelDataType) null, 256, 256, 0, 1.0f, 1.0f, (ComplexMode) null);
				sumOfAreas += stats.area;
			} // if
		} // for

		// For example, ROI areas of 100 and 120 mm² with 2 mm slices give 440 mm³.
		return sumOfAreas * sliceThickness; // return the volume
	} // getVolume() method

} // class VOI

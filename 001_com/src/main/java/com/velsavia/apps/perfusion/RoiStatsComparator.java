package com.velsavia.apps.perfusion;

import com.velsavia.multisliceimage.roi.ROI;

import java.util.Comparator;

/**
 * Orders candidate AIF ROIs by slice, in ascending order.
 */
class RoiStatsComparator implements Comparator<ROI>
{
	@Override
	public int compare(final ROI a, final ROI b)
	{
		return Integer.compare(a.getSlice(), b.getSlice());
	}
}

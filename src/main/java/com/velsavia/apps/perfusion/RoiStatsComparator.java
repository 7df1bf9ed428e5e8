package com.velsavia.apps.perfusion;

import com.velsavia.multisliceimage.roi.ROI;

import java.util.Comparator;

/**
 * Orders candidate AIF ROIs by slice, in ascending order; the empty (null) candidates go last.
 */
class RoiStatsComparator implements Comparator<ROI>
{
	@Override
	public int compare(final ROI a, final ROI b)
	{
		if (a == null || b == null)
			return Boolean.compare(a == null, b == null);
		return Integer.compare(a.getSlice(), b.getSlice());
	}
}

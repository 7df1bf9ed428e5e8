package com.velsavia.multisliceimage.roi;

/**
 * A file filter that accepts directories and ImageJ ROI set archives (files with the suffix .zip).
 */
class ImageJROIFileFilter extends ROIFileFilter
{
	/**
	 * Constructs the filter.
	 */
	ImageJROIFileFilter()
	{
		super("ImageJ ROI sets (*.zip)", ".zip");
	}
}

package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.LocaleIndependentFormats;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.Adler32;

/**
 * A record to store statistics data of a ROI. 
 */
public class ROIStats
{
    /** The calculated area of the ROI. */
    public final double area;
	
	/** The calculated mean intensity of the ROI. */
    public final double mean;
	
	/** The calculated standard deviation of the intensities in the ROI. */
    public final double stddev;
	
	/** The calculated min intensity of the ROI. */
    public final double min;

	/** The calculated max intensity of the ROI. */
    public final double max;
	
    /** The histogram of the ROI intensities, or null if the histogram was not calculated. */
	public Histogram histo = null;
	
	/** Are the intensity stats (mean, stddev, median, min, max) valid? */
	public final boolean validIntensityStats;

	/**
	 * Creates a new ROIStats object with the given supplied area.
	 * Intensity stats are set to invalid.
	 * @param area area of the ROI.
	 */
	public ROIStats(double area)
	{
		// Intensity fields are zero placeholders. validIntensityStats is false so callers and
		// writers skip them.
		this.area = area;
		this.mean = 0.0;
		this.stddev = 0.0;
		this.min = 0.0;
		this.max = 0.0;
		this.validIntensityStats = false;
	} // constructor(double)


	/**
	 * Creates a new ROIStats object with the given supplied area, intensity mean, standard deviation, min and max.
	 * @param area an area.
	 * @param mean a mean intensity value.
	 * @param stddev a standard deviation.
	 * @param min a min intensity.
	 * @param max a max intensity.
	 */
	public ROIStats(double area, double mean, double stddev, double min, double max)
	{
		this.area = area;
		this.mean = mean;
		this.stddev = stddev;
		this.min = min;
		this.max = max;
		this.validIntensityStats = true;
	} // constructor(double, double, double, double, double)

	/**
	 * Instantiates a ROIStats object with the given supplied area, mean, standard deviation, minimum, maximum and histogram.
	 * 
	 * @param area an area.
	 * @param mean a mean intensity value.
	 * @param stddev a standard deviation.
	 * @param min a min intensity.
	 * @param max a max intensity.
	 * @param hist a histogram.
	 */
	public ROIStats(double area, double mean, double stddev, double min, double max, Histogram hist)
	{
		this.area = area;
		this.mean = mean;
		this.stddev = stddev;
		this.min = min;
		this.max = max;
		// The histogram reference is kept as given, not copied. The copy constructors copy it
		// instead.
		this.histo = hist;
		this.validIntensityStats = true;
	} // constructor(double, double, double, double, double, Histogram)

	/** Constructor that copies an existing ROIStats object. */
	public ROIStats(ROIStats stats)
	{
		this.area = stats.area;
		this.mean = stats.mean;
		this.stddev = stats.stddev;
		this.min = stats.min;
		this.max = stats.max;
		// Gives the new object its own Histogram, so the two objects never share one instance.
		if (stats.histo != null)
			this.histo = new Histogram(stats.histo);
		this.validIntensityStats = stats.validIntensityStats;
	} // copy constructor


	/** Constructor that copies an existing ROIStats object and then sets a (possibly) different area. */
	public ROIStats(ROIStats stats, double newArea)
	{
		this.area = newArea;
		this.mean = stats.mean;
		this.stddev = stats.stddev;
		this.min = stats.min;
		this.max = stats.max;
		if (stats.histo != null)
			this.histo = new Histogram(stats.histo);
		this.validIntensityStats = stats.validIntensityStats;
	} // copy constructor


	/**
	 * Returns false if the intensity stats are not valid, true otherwise.
	 */
	public boolean getValidIntensityStats()
	{
		return this.validIntensityStats;
	} // getValidIntensityStats() method


	/** Synchronized method to clear histogram stored with this object. */
	public synchronized void clearHisto()
	{
		this.histo = null;
	} // clearHisto() method

	/**
	 * Returns the median pixel value in the ROI.
	 * This value will only be available if the histogram has been calculated.
	 * @throws ROIException if the median value was not calculated.
	 */
	public double getMedian() throws ROIException
		{
		// The median exists only through the histogram. After clearHisto, or if none was supplied,
		// this throws.
		Histogram h = this.histo;
		if (h != null)
			return h.getMedian();
		else
			throw new ROIException("median value was not calculated");
		} // getMedian() method

	/** Returns a description of the stats in human-readable form, for saving with the ROI. */
    String getSaveDescription(PixelDataType pdt, ComplexMode cm)
	{
		// The area always appears. The intensity fields follow in a fixed order only when they are
		// valid.
		String description = "Area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(area);
		if (this.validIntensityStats)
			description += "; Mean=" + LocaleIndependentFormats.getPixelValueString(mean, pdt, cm) + 
						   "; Std Dev=" + LocaleIndependentFormats.getPixelValueString(stddev, pdt, cm) +
						   "; Min=" + LocaleIndependentFormats.getPixelValueString(min, pdt, cm) +
						   "; Max=" + LocaleIndependentFormats.getPixelValueString(max, pdt, cm);
		return description;
	} // getSaveDescription() method

	
    /** Update an Adler32 checksum with the contents of this ROIStats object. */
    void updateChecksum(Adler32 checksum, PixelDataType pdt, ComplexMode cm)
	{
		// With a null checksum the method does nothing.
		if (checksum != null)
		{
			try
	    	{
				try
				{
					// Rounds to six decimals, then re-renders with Double.toString, so the
					// checksum matches what is recomputed from the saved text. For example, area
					// 1.23456789 formats as "1.234568" and checksums as "1.234568".
					checksum.update(Double.toString(Double.parseDouble(LocaleIndependentFormats.SIX_DP_FORMAT.format(area))).
									getBytes("UTF-8"));
				}
				catch (NumberFormatException ex)
				{ throw new InternalError("error parsing area from String " 
										  + LocaleIndependentFormats.SIX_DP_FORMAT.format(area) + "; "
										  + "area=" + area); 
				}
				// Values are added in the same order as getSaveDescription (mean, stddev, min,
				// max). Changing the order changes the checksum.
				if (validIntensityStats)
				{
					try
		    		{
						checksum.update(Double.toString(Double.parseDouble(LocaleIndependentFormats.getPixelValueString(mean, pdt, cm))).
										getBytes("UTF-8"));
		    		}
					catch (NumberFormatException ex)
					{ throw new InternalError("error parsing mean from String " 
											  + LocaleIndependentFormats.SIX_DP_FORMAT.format(mean) + "; "
											  + "mean=" + mean); 
					}
					try
		    		{
						checksum.update(Double.toString(Double.parseDouble(LocaleIndependentFormats.getPixelValueString(stddev, pdt, cm))).
										getBytes("UTF-8"));
		    		}
					catch (NumberFormatException ex)
					{ throw new InternalError("error parsing stddev from String " 
											  + LocaleIndependentFormats.SIX_DP_FORMAT.format(stddev) + "; "
											  + "stddev=" + stddev); 
					}
					try
		    		{
						checksum.update(Double.toString(Double.parseDouble(LocaleIndependentFormats.getPixelValueString(min, pdt, cm))).
										getBytes("UTF-8"));
		    		}
					catch (NumberFormatException ex)
					{ throw new InternalError("error parsing min from String " 
											  + LocaleIndependentFormats.SIX_DP_FORMAT.format(min) + "; "
											  + "min=" + min); 
					}
					try
		    		{
						checksum.update(Double.toString(Double.parseDouble(LocaleIndependentFormats.getPixelValueString(max, pdt, cm))).
										getBytes("UTF-8"));
		    		}
					catch (NumberFormatException ex)
					{ throw new InternalError("error parsing max from String " 
											  + LocaleIndependentFormats.SIX_DP_FORMAT.format(max) + "; "
											  + "max=" + max); 
					}
				} // if
	    	} 
			catch (UnsupportedEncodingException ex)
        	{ throw new InternalError(ex.getMessage()); }
		} // if checksum
	} // updateChecksum() method

    /** Returns a list of Strings describing the stats.
     * @param includeArea include area.
     * @param includeMean include mean.
     * @param includeStdDev include std dev.
     * @param includeMin include min.
     * @param includeMax include max.
     * @param includeMedian include median
     * @param pdt data type of the image.
     * @param cm complexity mode of the image.
     */
    public List<String> getWriteDescription(boolean includeArea, boolean includeMean, boolean includeStdDev, boolean includeMin, boolean includeMax, boolean includeMedian, 
    										PixelDataType pdt, ComplexMode cm)
	{
    	List<String> strings = new LinkedList<String>();
    	if (includeArea)
    		strings.add(LocaleIndependentFormats.SIX_DP_FORMAT.format(area));
    	// With invalid intensity stats only the area (if requested) is returned, so the list can
    	// be shorter than the number of flags set.
    	if (validIntensityStats)
    	{
    		if (includeMean)
    			strings.add(LocaleIndependentFormats.getPixelValueString(mean, pdt, cm));
    		if (includeStdDev)
    			strings.add(LocaleIndependentFormats.getPixelValueString(stddev, pdt, cm));
    		if (includeMin)
    			strings.add(LocaleIndependentFormats.getPixelValueString(min, pdt, cm));
    		if (includeMax)
    			strings.add(LocaleIndependentFormats.getPixelValueString(max, pdt, cm));
    		if (includeMedian)
    		{
    			try
				{
    				// A missing histogram gives "N/A" rather than failing the whole row.
    				strings.add(LocaleIndependentFormats.getPixelValueString(this.getMedian(), pdt, cm));
				}
    			catch (ROIException ex)
				{ strings.add("N/A"); }
    		} // median requested
    	} // valid intensity stats
    	return strings;
	} // getWriteDescription() method

/** Calculates the total stats for a supplied list of ROIStats objects. 
 * Means and standard deviations are area-weighted, unless no ROI has a positive area, in which case
 * each ROI counts equally.
 * Returns null if an empty list is supplied, or the single ROIStats object if the list has only one. 
 * @param stats list of ROIStats objects to be used in calculation of summary stats.
 * @param pdt the data type of the pixel values, or of the histogram in ROIs in stats.
 */
    public static ROIStats getCumulativeStats(List<ROIStats> stats, PixelDataType pdt)
	{	
    	double totalArea = 0.0,
    		   totalMeans = 0.0,
			   totalMeansSquared = 0.0, 
			   min = Double.POSITIVE_INFINITY, 
			   max = Double.NEGATIVE_INFINITY;
		Histogram combinedHist = null;
		boolean histoMissing = false;

		// An empty list gives null. A single element is returned as the same object, not a copy.
		if (stats.size() == 0)
			return null;

		if (stats.size() == 1)
			return stats.get(0);
		
		boolean haveIntensityStats = true,
		        noSlicesHaveArea = true;
		
		if (stats != null) 
		{
			// One ROI with positive area switches the whole calculation to area weighting.
			// Otherwise each ROI weighs equally.
			for (ROIStats roiStats : stats)
				if (roiStats.area > 0.0)
				{
					noSlicesHaveArea = false;
					break;
				}
			
			double sumStdDevs = 0.0, sumStdDevsSquared = 0.0;
	        for (ROIStats roiStats : stats)
	        {
	        	// One ROI without valid intensity stats makes the result area-only. Its zero mean
	        	// and stddev still enter the sums, but those sums are then unused.
	        	if (!roiStats.validIntensityStats)
	        		haveIntensityStats = false;
	        	
	        	totalArea += roiStats.area;
	        	if (noSlicesHaveArea)
	        	{
		        	totalMeans += roiStats.mean;
					// Accumulates each ROI's mean of squares (stddev² + mean²). Combined variance
					// = mean of squares − mean². For example, two ROIs with area 1, means 2 and 4
					// and stddev 0 give sums 6 and 20, mean 3, variance 10 − 9 = 1, stddev 1.
					totalMeansSquared += roiStats.stddev * roiStats.stddev + roiStats.mean * roiStats.mean;
	        	}
	        	else
	        	{
					totalMeans += roiStats.area * roiStats.mean;
					totalMeansSquared += roiStats.area * (roiStats.stddev * roiStats.stddev + roiStats.mean * roiStats.mean);
	        	}
				// Min and max come only from ROIs with valid stats. The starting infinities are
				// replaced whenever at least one is valid.
				if (roiStats.validIntensityStats && roiStats.min < min)
					min = roiStats.min;
				if (roiStats.validIntensityStats && roiStats.max > max)
					max = roiStats.max;

				if (roiStats.histo == null || histoMissing)
				{
					histoMissing = true;
					combinedHist = null;
				}
				else
				{
					if (roiStats.validIntensityStats)
					{
						// Starts from a copy of the first valid histogram rather than the caller's
						// own instance.
						if (combinedHist == null)
							combinedHist = new Histogram(roiStats.histo);
						else
							combinedHist = combinedHist.add(roiStats.histo, pdt);
					} // if
				} // if
	        } // for
		} // if 
		
		if (haveIntensityStats)
	        {
				double combinedMean, combinedStdDev;
				if (noSlicesHaveArea)
				{
		        	combinedMean = totalMeans / stats.size();
		        	combinedStdDev = Math.sqrt(totalMeansSquared / stats.size() - combinedMean * combinedMean);
				}
				else
				{
					// totalArea is positive here because at least one ROI had positive area.
					combinedMean = totalMeans / totalArea;
					combinedStdDev = Math.sqrt(totalMeansSquared / totalArea - combinedMean * combinedMean);
				}
	        	// combinedHist may be null, in which case getMedian on the result throws.
	        	return new ROIStats(totalArea, combinedMean, combinedStdDev,  min, max, combinedHist);
	        } // if
		
	        return new ROIStats(totalArea);
	    } // getCumulativeStats() method


    /** Returns a description of this object. */
	public String toString()
	{
		String desc = "ROIStats area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(area);
		if (this.validIntensityStats)
			desc += " mean=" + this.mean + " stddev=" + this.stddev + " min=" + this.min + " max=" + this.max;
		else
			desc += " (invalid intensity stats)";
		return desc;
	} // toString() method

} // ROIStats class

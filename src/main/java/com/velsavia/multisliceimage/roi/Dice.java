package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Computes a version of the S&oslash;rensen-Dice Coefficient (Dice) for ROIs.
 * The score is twice the intersection volume divided by the sum of the two volumes,
 * so two sets of ROIs with no intersection give a score of zero.
 * <p>
 * This class also provides a main method for accepting 3 arguments: 1<sup>st</sup> arg
 * is the image filename (used for getting pixel dimension information only), 2<sup>nd</sup> and 3<sup>rd</sup>
 * args are the ROI file names. The Dice Coefficients are then printed to System.out.
 * </p>
 */
public class Dice
{
	/**
	 * The computed intersection volume of the two ROIs. Note that this could be an area if we are working with 2D ROIs.
	 */
	private final double intersectionVol;

	/**
	 * The computed volume of ROI 1 (or area, if this is actually 2D ROIs).
	 */
	private final double vol1;

	/**
	 * The computed volume of ROI 2 (or area, if this is actually 2D ROIs).
	 */
	private final double vol2;

	/**
	 * Creates a Dice Coefficient.
	 *
	 * @param roislist1   the list of ROIs for the first volume.
	 * @param roislist2   the list of ROIs for the second volume.
	 * @param pixelZSize  the pixel Z-size, in mm. Set to 1 if linear area (2D) results are sufficient.
	 * @throws CancelledException if cancelled
	 */
	public Dice(final List<ROI> roislist1,
				final List<ROI> roislist2,
				final float pixelZSize)
		throws CancelledException
	{
		double totalArea1 = 0;
		double totalArea2 = 0;
		double totalIntersectionArea = 0;

		// remove deleted ROIs and find highest slice
		int maxSlice = 0;
		// Deleted ROIs are removed from the caller's lists, so the lists are modified as a side
		// effect.
		for (Iterator<ROI> iter = roislist1.iterator(); iter.hasNext(); )
		{
			final ROI roi = iter.next();
			if (roi.isDeleted())
				iter.remove();
			else if (roi.getSlice() > maxSlice)
			{
				maxSlice = roi.getSlice();
			} // else
		} // for

		for (Iterator<ROI> iter = roislist2.iterator(); iter.hasNext(); )
		{
			final ROI roi = iter.next();
			if (roi.isDeleted())
				iter.remove();
			else if (roi.getSlice() > maxSlice)
			{
				maxSlice = roi.getSlice();
			} // else
		} // for

		// Slices from 0 to maxSlice inclusive are visited. ROIs with a negative slice are never
		// counted.
		for (int mySlice = 0; mySlice <= maxSlice; mySlice++)
		{
			// compute separate ROI lists for the slice
			List<ROI> mySliceROIs1 = new LinkedList<>();
			List<ROI> mySliceROIs2 = new LinkedList<>();
			for (ROI roi : roislist1)
			{
				if (roi.getSlice() == mySlice)
					mySliceROIs1.add(roi);
			} // for
			for (ROI roi : roislist2)
			{
				if (roi.getSlice() == mySlice)
					mySliceROIs2.add(roi);
			} // for

			// groups of ROIs might overlap each other, so union them to avoid over-counting
			if (mySliceROIs1.size() > 0)
			{
				// Unioning first means overlapping ROIs in one list are counted once. The
				// intersection step relies on this too.
				mySliceROIs1 = ROI.logicalUnion(mySliceROIs1, (IndeterminateProgressMonitor) null);
				for (ROI roi : mySliceROIs1)
				{
					// No pixels are used and the in-plane sizes are 1.0, so the only physical
					// scaling is pixelZSize at the end.
					final ROIStats stats = roi.getStats(null, (PixelDataType) null, 256, 256, 0, 1.0f, 1.0f,
						(ComplexMode) null);
					totalArea1 += stats.area; // volume in this case is actually area
				} // for
			} // if
			if (mySliceROIs2.size() > 0)
			{
				mySliceROIs2 = ROI.logicalUnion(mySliceROIs2, (IndeterminateProgressMonitor) null);
				for (ROI roi : mySliceROIs2)
				{
					final ROIStats stats = roi.getStats(null, (PixelDataType) null, 256, 256, 0, 1.0f, 1.0f,
						(ComplexMode) null);
					totalArea2 += stats.area; // vol in this case is actually area
				} // for
			} // if

			// compute the intersection volume of the two
			if (mySliceROIs1.size() > 0 && mySliceROIs2.size() > 0)
			{
				for (ROI roi1 : mySliceROIs1)
				{
					// Each unioned roi1 is intersected with the unioned second list, so no overlap
					// is counted twice. Null intersections and null stats are skipped.
					final List<ROI> intersections = roi1.intersect(mySliceROIs2, (IndeterminateProgressMonitor) null);
					for (ROI intersection : intersections)
					{
						if (intersection != null)
						{
							final ROIStats stats = intersection.getStats(null, (PixelDataType) null, 256, 256, 0,
								1.0f, 1.0f, (ComplexMode) null);
							if (stats != null)
							{
								totalIntersectionArea += stats.area; // vol in this case is actually area
							} // if
						} // if
					} // for
				} // for
			} // if
		} // for

		// Slice areas are summed and then multiplied by pixelZSize. For example, total areas of
		// 10, 30 and 5 with a Z size of 2 give 20, 60 and 10.
		this.vol1 = totalArea1 * pixelZSize;
		this.vol2 = totalArea2 * pixelZSize;
		this.intersectionVol = totalIntersectionArea * pixelZSize;
	} // Dice constructor

	/**
	 * Gets the score.
	 *
	 * @return the score.
	 */
	public double getScore()
	{
		// Using the example above, 2 * 10 / (20 + 60) = 0.25. If both volumes are zero the result
		// is 0.0 / 0.0, which is NaN.
		return 2.0 * this.intersectionVol / (this.vol1 + this.vol2);
	} // getScore

	/**
	 * Gets v1.
	 *
	 * @return v1.
	 */
	public double getV1()
	{
		return this.vol1;
	} // getV1

	/**
	 * Gets v2.
	 *
	 * @return v2.
	 */
	public double getV2()
	{
		return this.vol2;
	} // getV2

	/**
	 * The main method of Dice, which just prints usage info if the number of arguments is not 3,
	 * otherwise creates an ROI Dice Coefficient for the two ROI files and prints it to System.out.
	 *
	 * @param args command-line arguments.
	 */
	public static void main(String[] args)
	{
		// Exactly 3 arguments are required. Too few and too many have distinct exit statuses.
		if (args.length < 3)
		{
			printUsage();
			System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
		} // if
		if (args.length > 3)
		{
			printUsage();
			System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
		} // if

		try
		{
			final ReadableImage image = ImageUtils.getReadableImage(args[0]);
			// If the Z size is not set, 1.0 is used, so the printed values are summed areas.
			float pixelZSize1 = 1.0f;
			try
			{
				pixelZSize1 = image.getPixelZSize();
			} // try
			catch (ParameterNotSetException e)
			{
			} // catch

			List<ROI> roiList1 = ROI.getROIs(new FileInputStream(args[1]));
			List<ROI> roiList2 = ROI.getROIs(new FileInputStream(args[2]));
			final Dice coefficient = new Dice(roiList1, roiList2, pixelZSize1);
			System.out.println("Volume 1=" + coefficient.getV1());
			System.out.println("Volume 2=" + coefficient.getV2());
			System.out.println("Average vol=" + (coefficient.getV1() + coefficient.getV2()) / 2.0);
			System.out.println("Dice score=" + coefficient.getScore());
			System.exit(ExitStatus.NORMAL.getStatus());
		} // try
		catch (InvalidImageException e)
		{
			System.err.println("Dice: ERROR: " + e.getMessage());
			System.exit(ExitStatus.INVALID_IMAGE_ERROR.getStatus());
		} // catch
		catch (ROIException e)
		{
			System.err.println("Dice: ERROR: " + e.getMessage());
			System.exit(ExitStatus.ROI_ERROR.getStatus());
		} // catch
		catch (IOException e)
		{
			System.err.println("Dice: ERROR: " + e.getMessage());
			System.exit(ExitStatus.IO_ERROR.getStatus());
		} // catch
		catch (CancelledException e)
		{
			System.err.println("Dice: ERROR: cancelled.");
			System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
		} // catch
	} // main()

	/**
	 * Prints usage of the Dice class to System.err.
	 */
	private static void printUsage()
	{
		System.err.println("Usage:");
		System.err.println("Dice image file1.roi file2.roi");
	} // printUsage()

} // Dice

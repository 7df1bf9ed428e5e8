package com.velsavia.multisliceimage.roi;

import com.velsavia.apps.particle.Connectivity;
import com.velsavia.apps.particle.IntensityExpression;
import com.velsavia.apps.particle.VolumeMask;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.platform.Platform;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.IntensityRelation;
import com.velsavia.util.SVG;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3i;
import org.jogamp.vecmath.Vector2d;
import org.jogamp.vecmath.Vector3d;

/**
 * A contour Region of Interest.
 * <p>
 * Contour ROIs are created using the getInstances() methods in this class.
 */
public class ContourROI extends IrregularROI
{
	/**
	 * The description of the contour.
	 */
	private static final String CONTOUR_DESCRIPTION = "Contour";

	/**
	 * The search size for contouring in 3D.
	 */
	public static final int SEARCH_SIZE = 5;

	/**
	 * Name of the button icon SVG resource.
	 */
	private static final String CONTOUR_RESOURCE_NAME = "svg/ContourROI.svg";
	/**
	 * The button icon, for use on buttons in toolbars.
	 */
	private static final Icon ICON = SVG.getIcon(ContourROI.class, CONTOUR_RESOURCE_NAME, 20, 20);

	/**
	 * The contour level (intensity level of the contour).
	 */
	private double level;

	/**
	 * Crossing types: a crossing on a row, on a column, or at a pixel corner.
	 */
	private static final int ROW_CROSSING = 0;
	/**
	 * A column crossing lies on a vertical pixel edge: its x is a whole number and its y is not. A
	 * row crossing is the reverse, and a corner crossing has both coordinates whole.
	 * getCrossingType derives the type from the coordinates alone.
	 */
	private static final int COL_CROSSING = 1;
	private static final int CORNER_CROSSING = 2;

	/**
	 * Creates an empty ContourROI.
	 */
	ContourROI()
	{
		super();
	}


	/**
	 * Constructs a new ContourROI from a list of points along the contour.
	 *
	 * @param points    the points of the contour, in crossing point coordinates,
	 *                  where (0, 0) is the top left-hand corner of the image.
	 *                  Each point is an instance of {@link CrossingPoint}.
	 * @param nCols     the number of columns in the image slice that this ContourROI relates to.
	 * @param nRows     the number of rows in the image slice that this ContourROI relates to.
	 * @param pixelXSize the pixel X size, in mm.
	 * @param pixelYSize the pixel Y size, in mm.
	 * @param colour    the colour of the ContourROI.
	 * @param closed    true if the ROI is closed, false if it is open.
	 * @param filled    true if the area enclosed by the contour is to be filled.
	 * @param level     the intensity contour level.
	 * @throws ROIException if there was a problem with the ROI.
	 */
	private ContourROI(final List<CrossingPoint> points,
	                   final int nCols,
	                   final int nRows,
	                   final float pixelXSize,
	                   final float pixelYSize,
	                   final byte colour,
	                   final boolean closed,
	                   final boolean filled,
	                   final double level)
		throws ROIException
	{
		super(points, nCols, nRows, pixelXSize, pixelYSize, colour, closed, filled, ROIState.NORMAL);
		this.level = level;
	} // constructor

	/**
	 * Constructs a new ContourROI from a list of vertices.
	 *
	 * @param points the vertices of the contour.
	 * @param colour the colour of the ContourROI.
	 * @param level  the intensity contour level.
	 * @throws ROIException if there was a problem with the ROI.
	 */
	private ContourROI(final List<? extends Point2D> points,
	                   final byte colour,
	                   final double level)
		throws ROIException
	{
		super(points, ROIState.NORMAL);
		setUserColour(colour);
		this.level = level;
	} // constructor

	/**
	 * Gets the contour level for this ContourROI.
	 *
	 * @return the contour level for this ContourROI.
	 */
	public double getLevel()
	{
		return this.level;
	}

	/**
	 * Creates contours as a single click operation, not as a point-by-point basis.
	 *
	 * @return InteractionType.CLICK.
	 */
	public static InteractionType getCreateInteractionType()
	{
		return InteractionType.CLICK;
	}

	/**
	 * Returns a <code>List</code> of <code>ContourROI</code>s around the feature at the given point.
	 * <p>
	 * If <code>spanSlices</code> is <code>false</code>, or the image has only one slice, the list holds the
	 * single contour found in the seed slice. Otherwise, a mask grown from a pixel inside that contour is used
	 * to find contours at the same level in the slices within <code>searchSize</code> of the seed slice.
	 * <p>
	 * The contour level depends on the mode:
	 * <ul>
	 * <li>{@link ContourMode#FIXED}: the level is <code>threshold</code>.
	 * <li>{@link ContourMode#MOUSE_MINUS_DELTA}: the level is <code>threshold</code> below the intensity at the point.
	 * <li>{@link ContourMode#MOUSE_PLUS_DELTA}: the level is <code>threshold</code> above the intensity at the point.
	 * <li>{@link ContourMode#UNDER_MOUSE}: the level is the mean of the corner intensities of the pixel at the point.
	 * <li>{@link ContourMode#EDGE_SEEKING}: the level is taken from nearby candidate points of high gradient.
	 * </ul>
	 *
	 * @param point       x, y, and slice number of the seed point.
	 * @param mode        the ContourMode to use for creating the ROI.
	 * @param threshold   the fixed level at which to contour, if the Mode is FIXED,
	 *                    or the offset from the intensity of the pixel under the mouse, if the Mode is
	 *                    MOUSE_MINUS_DELTA or MOUSE_PLUS_DELTA.
	 * @param relation    the intensity feature (hyper or hypo intense) around which to draw the ContourROI.
	 * @param threeD      if <code>true</code>, seek contour start points in 3-dimensions;
	 *                    if <code>false</code>, seek them in 2-dimensions only.
	 * @param spanSlices  if <code>true</code>, a series of contour regions one in each slice will be obtained.
	 * @param searchSize  the number of slices either side of the seed slice to contour in.
	 * @param data        the underlying pixel data array, not null.
	 * @param pixelType   the type of pixel data, not null.
	 * @param complexMode the complex mode (magnitude, phase, real, imaginary), may be null for real images.
	 * @param nCols       the number of columns in the image slice.
	 * @param nRows       the number of rows in the image slice.
	 * @param nSlices     the number of slices in the image.
	 * @param pixelXSize  the size of the pixels in the x-direction for these images, in mm.
	 * @param pixelYSize  the size of the pixels in the y-direction for these images, in mm.
	 * @param pixelZSize  the size of the pixels in the z-direction for these images, in mm.
	 * @param colour      the colour to set the new ContourROI instances to.
	 * @param closed      set to true if the ROI is to be closed, false if it is to be open.
	 * @param filled      set to true if the area enclosed by the contour is to be filled.
	 * @param worker      the ContourWorker used for cancellation and progress, may be null.
	 * @return A List of ContourROIs.
	 * @throws ROIException if no contour could be formed.
	 */
	@SneakyThrows
	public static List<ROI> getInstances(final Point3i point,
	                                     final ContourMode mode,
	                                     double threshold,
	                                     IntensityRelation relation,
	                                     final boolean threeD,
	                                     final boolean spanSlices,
	                                     final short searchSize,
	                                     final Object data,
	                                     final PixelDataType pixelType,
	                                     final ComplexMode complexMode,
	                                     final int nCols,
	                                     final int nRows,
	                                     final int nSlices,
	                                     final float pixelXSize,
	                                     final float pixelYSize,
	                                     final float pixelZSize,
	                                     final byte colour,
	                                     final boolean closed,
	                                     final boolean filled,
	                                     final ContourWorker worker)
	{
		// @SneakyThrows lets ROIException and the cancellation exception from checkCancelled leave
		// this method without a throws clause.
		final int x = point.x;
		final int y = point.y;
		final int slice = point.z;
		// Corner coordinates run from 0 to nCols and 0 to nRows, so x == nCols and y == nRows
		// pass. The slice must be a real index below nSlices.
		if ((x < 0) || (x > nCols))
			throw new ROIException("start point is outside the bounds of this slice");
		if ((y < 0) || (y > nRows))
			throw new ROIException("start point is outside the bounds of this slice");
		if ((slice < 0) || (slice >= nSlices))
			throw new ROIException("start slice is outside the slice range");

		boolean actualThreeD = threeD;
		// With fewer than three slices the start-point search is 2D, whatever threeD asks for.
		if (nSlices < 3) // too few slices for 3D
			actualThreeD = false;

		IntensityExpression expr = null;
		final float minArea = pixelXSize * pixelYSize;
		double[][] cornerIntensities = null;
		byte[] pixelArray = null;
		byte colourCodes[] = null;
		byte roiOriginal[] = null;
		// Corner intensities are taken from the seed slice once and shared by every start point
		// tried below.
		if ((mode == ContourMode.EDGE_SEEKING) || // get the corner intensities, if required, outside the loop
			(mode == ContourMode.UNDER_MOUSE))
			cornerIntensities = getCornerIntensities(slice, data, pixelType, complexMode,
				nCols, nRows, worker);
		if (worker != null)
			worker.checkCancelled();
		ContourROI contour = null; // the contour found
		try
		{
			switch (mode)
			{
			case FIXED:
			case MOUSE_MINUS_DELTA:
			case MOUSE_PLUS_DELTA:
				switch (mode)
				{
				// expr stays null here, so no mask is grown. Every contour at the level in the
				// slice is found, then filtered by area and by distance from the mouse.
				case FIXED: // use threshold value to contour around
					break;
				case MOUSE_MINUS_DELTA: // set contour threshold to be a level 'threshold' below the intensity at x, y
					threshold = getPixelValue(data, pixelType, complexMode, x, y, nCols, nRows,
						slice * nCols * nRows) - threshold;
					// The mask takes pixels at or above the new level that are edge-connected to
					// the seed. The relation is forced to HYPERINTENSE, replacing what the caller
					// passed.
					expr = IntensityExpression.parse("GE " + Double.toString(threshold));
					relation = IntensityRelation.HYPERINTENSE;
					break;
				case MOUSE_PLUS_DELTA: // set contour threshold to be a level 'threshold' above the intensity at x, y
					threshold = getPixelValue(data, pixelType, complexMode, x, y, nCols, nRows,
						slice * nCols * nRows) + threshold;
					// The mask takes pixels at or below the new level that are edge-connected to
					// the seed. The relation is forced to HYPOINTENSE.
					expr = IntensityExpression.parse("LE " + Double.toString(threshold));
					relation = IntensityRelation.HYPOINTENSE;
					break;
				}

				// copy the current slice
				Object regionArray = pixelType.getPixels(null, nCols * nRows);
				pixelType.copyPixels(data, nCols * nRows * slice, regionArray); // start with the current slice only
				if (worker != null)
					worker.checkCancelled();

				VolumeMask volumeMask = null;
				if (expr != null)
				{
					// The mask is built on the one-slice copy, so the seed uses slice 0 and
					// nSlices 1.
					volumeMask = new VolumeMask(new Point3i(x, y, 0),
						expr, (short) 0, regionArray,
						pixelType, complexMode,
						Connectivity.EDGE, nCols, nRows, 1, 0, worker);
					// Two dilations widen the mask, so crossings on edges just beyond the grown
					// region still pass the mask test in the crossing finders.
					volumeMask.dilate2D();
					volumeMask.dilate2D();
					if (worker != null)
						worker.checkCancelled();
				}

				final List<ContourROI> contourList = getInstances(regionArray,
					pixelType,
					complexMode,
					volumeMask,
					0,
					nCols, nRows,
					pixelXSize, pixelYSize,
					colour,
					threshold, relation,
					closed,
					filled);
				if (worker != null)
					worker.checkCancelled();

				// filter the contours on area : first remove contours that are smaller than a pixel
				ROIStats stats;
				if (contourList != null)
				{
					// The area filter runs only when more than one contour was found. A single
					// contour is kept whatever its area. minArea is one pixel's area in mm2, for
					// example 0.25 for 0.5 mm square pixels.
					if (contourList.size() > 1)
					{
						Iterator<ContourROI> iter = contourList.iterator();
						while (iter.hasNext())
						{
							// removal of small areas
							stats = iter.next().getStats(data, pixelType, nCols, nRows,
								slice * nCols * nRows, pixelXSize, pixelYSize, complexMode);
							if ((stats == null) || (stats.area < minArea))
								iter.remove();
							if (worker != null)
								worker.checkCancelled();
						}
					}

					// now only allow contours that include the mouse position
					double xMousePosition = pixPosToMm(x, nCols, pixelXSize);
					double yMousePosition = pixPosToMm(y, nRows, pixelYSize);
					// The test rectangle starts one pixel back from the mouse position and is
					// three pixels wide and high. A contour must intersect it to survive.
					RectangularROI roi = new RectangularROI(xMousePosition - pixelXSize, yMousePosition - pixelYSize,
						3 * pixelXSize, 3 * pixelYSize);
					Iterator<ContourROI> iter = contourList.iterator();
					while (iter.hasNext())
					{
						if (!iter.next().intersects(roi))
							iter.remove();
						if (worker != null)
							worker.checkCancelled();
					}
					// Among several survivors, the one with a vertex nearest the mouse wins,
					// compared by squared distance. Ties keep the earlier contour.
					if (contourList.size() > 1) // more than one contour around that intersects with the roi - choose the closest
					{
						double closestDistSq = 0.0, tmpDistSq, distSq = 0.0;
						Iterator<ContourROI> iter2 = contourList.iterator(); // find the closest contour
						closestDistSq = Double.MAX_VALUE;
						while (iter2.hasNext())
						{
							ContourROI candidate = iter2.next();
							Point2D[] verts = candidate.getVertices();
							distSq = Double.MAX_VALUE;
							// search for the closest point on this contour
							for (Point2D vert : verts)
							{
								tmpDistSq = vert.distanceSq(xMousePosition, yMousePosition);
								if (tmpDistSq < distSq)
									distSq = tmpDistSq;
							}

							if (distSq < closestDistSq)
							{
								contour = candidate;
								closestDistSq = distSq;
							}
							if (worker != null)
								worker.checkCancelled();
						} // contourList loop
					}
					else if (contourList.size() > 0)
						contour = contourList.get(0);
					else
						contour = null;
				}

				break;

			case EDGE_SEEKING:
				boolean[][] rowContourCrossings, colContourCrossings, cornerContourCrossings;
				List<ContourPoint> contourStartPoints = getOrderedContourStartPoints(point, actualThreeD,
					data, pixelType, complexMode, nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize);
				// Start points are tried best first. Each carries its own level, and the first
				// success breaks out, so later candidates are not tried.
				for (ContourPoint startPoint : contourStartPoints)
				{
					// must reset the contour crossings for each new contour
					threshold = startPoint.getLevel();
					// followContour clears each crossing it visits, and the level differs per
					// start point, so all three arrays are rebuilt for every attempt.
					rowContourCrossings = getRowCrossings(cornerIntensities, threshold, null);
					if (worker != null)
						worker.checkCancelled();
					colContourCrossings = getColCrossings(cornerIntensities, threshold, null);
					if (worker != null)
						worker.checkCancelled();
					cornerContourCrossings = getCornerCrossings(cornerIntensities, threshold, null);
					if (worker != null)
						worker.checkCancelled();

					// try to follow a contour from this start point
					try
					{
						List<CrossingPoint> crossings = new LinkedList<CrossingPoint>();
						crossings.add(new CrossingPoint(startPoint.x, startPoint.y));
						contour = followContour(crossings, data, pixelType, slice * nCols * nRows, cornerIntensities,
							threshold, relation, rowContourCrossings, colContourCrossings, cornerContourCrossings,
							nCols, nRows, pixelXSize, pixelYSize, colour, closed, filled, complexMode, worker);
						break;
					}
					catch (ROIException e)
					{
						// carry on
					}
				} // contourStartPoints loop
				break;

			case UNDER_MOUSE:
				threshold = getMeanOfCornerIntensities(x, y, cornerIntensities, nCols, nRows);
				// The level is the mean of this pixel's four corners, so it lies between their
				// minimum and maximum. Walking the four edges, findContourStart meets one that
				// brackets it.
				ContourPoint startPoint = findContourStart(threshold, x, y, slice, cornerIntensities, nCols, nRows);

				// find all the contour crossings in the current slice at the threshold
				rowContourCrossings = getRowCrossings(cornerIntensities, threshold, null);
				if (worker != null)
					worker.checkCancelled();
				colContourCrossings = getColCrossings(cornerIntensities, threshold, null);
				if (worker != null)
					worker.checkCancelled();
				cornerContourCrossings = getCornerCrossings(cornerIntensities, threshold, null);
				if (worker != null)
					worker.checkCancelled();

				List<CrossingPoint> crossings = new LinkedList<CrossingPoint>();
				crossings.add(new CrossingPoint(startPoint.x, startPoint.y));
				contour = followContour(crossings, data, pixelType, slice * nCols * nRows, cornerIntensities,
					threshold, relation, rowContourCrossings, colContourCrossings, cornerContourCrossings,
					nCols, nRows, pixelXSize, pixelYSize, colour, closed, filled, complexMode, worker);
				break;

			default:
				throw new ROIException("Contour Mode " + mode + " is not implemented");
			}
		}
		catch (ParseException e)
		{
			// The expression text is built here from a number, so a parse failure is raised as an
			// internal error rather than as a ROIException.
			throw new InternalError(e.getMessage());
		}

		if (contour != null)
		{
			contour.setSlice(slice);

			if ((spanSlices) && // want to span contours over slices
				(nSlices > 1))
			{
				List<ROI> rois = new LinkedList<ROI>();

				// The bounding box is scanned pixel by pixel, and the mask is seeded from the
				// first pixel whose centre lies inside the contour. Only one mask is grown, and
				// the method returns once its slices are done. If no pixel centre lies inside,
				// nothing is returned here and the method ends in the exception below.
				Rectangle2D roiBoundingBox = contour.getBoundingRectangle(nCols, nRows, pixelXSize, pixelYSize);
				int startCol = (int) roiBoundingBox.getX();
				int endCol = (int) Math.ceil(roiBoundingBox.getMaxX());
				int startRow = (int) roiBoundingBox.getY();
				int endRow = (int) Math.ceil(roiBoundingBox.getMaxY());
				double xMousePosition, yMousePosition;
				for (int j = startRow; j < endRow; j++)
				{
					yMousePosition = pixPosToMm((float) (j + 0.5), nRows, pixelYSize);
					for (int i = startCol; i < endCol; i++)
					{
						xMousePosition = pixPosToMm((float) (i + 0.5), nCols, pixelXSize);
						// grow a mask from the first pixel found inside the contour
						if (contour.contains(new Marker(xMousePosition, yMousePosition)))
						{
							// first create the mask
							boolean regionIsHyper =
								getPixelValue(data, pixelType, complexMode, i, j, nCols, nRows,
									nCols * nRows * slice) > threshold;

							// The seed pixel's side of the level decides whether the mask takes
							// pixels at or above the level, or at or below it. A pixel exactly at
							// the level counts as below.
							IntensityExpression intensityExpression = null;
							try
							{
								if (regionIsHyper)
									intensityExpression = IntensityExpression.parse("GE " + Double.toString(threshold));
								else
									intensityExpression = IntensityExpression.parse("LE " + Double.toString(threshold));
							}
							catch (ParseException e)
							{
								throw new InternalError(e.getMessage());
							}
							int minSlice, maxSlice;
							IndeterminateProgressMonitor progressMonitor = (worker != null ? worker.indeterminateMonitor : null);
							VolumeMask volumeMask = new VolumeMask(new Point3i(i, j, slice),
								intensityExpression,
								searchSize,
								data, pixelType, complexMode,
								Connectivity.EDGE,
								nCols, nRows, nSlices, 0, worker);
							volumeMask.dilate2D();
							// The range is searchSize slices either side of the seed, clipped to
							// the image, and maxSlice is exclusive. For slice 2, searchSize 5 and
							// nSlices 8, slices 0 to 7 are contoured.
							minSlice = slice - searchSize;
							if (minSlice < 0)
								minSlice = 0;
							maxSlice = slice + searchSize + 1;
							if (maxSlice > nSlices)
								maxSlice = nSlices;
							for (int s = minSlice; s < maxSlice; s++)
							{
								if (worker != null)
									worker.checkCancelled("Contouring in slice " + Integer.toString(s + 1) + " ...");

								List<ContourROI> list = getInstances(data, pixelType, complexMode,
									volumeMask,
									s,
									nCols, nRows,
									pixelXSize, pixelYSize,
									colour,
									threshold, relation,
									closed,
									filled);
								List<ROI> foundContours = new LinkedList<ROI>();
								foundContours.addAll(list);

								// Merging follows the user preference. A null union skips the
								// slice.
								if (ROIPreferencesDialog.getPreferredMergeContours())
									foundContours = ROI.logicalUnion(foundContours, progressMonitor);
								if (foundContours != null)
								{
									// remove all the contours that are smaller than a pixel
									Iterator<ROI> iter = foundContours.iterator();
									// Unlike the seed slice, every contour below one pixel's area
									// is removed here, even if it is the only one.
									while (iter.hasNext())
									{
										// removal of small areas
										ROIStats stats = iter.next().getStats(data, pixelType, nCols, nRows,
											s * nCols * nRows, pixelXSize, pixelYSize, complexMode);
										if ((stats == null) || (stats.area < minArea))
											iter.remove();
									}
									for (ROI roi : foundContours)
										roi.setSlice(s);
									rois.addAll(foundContours);
								}
							}
							return rois;
						}
					}
				}
			}
			else
			{
				List<ROI> rois = new LinkedList<ROI>();
				rois.add(contour);
				return rois;
			}
		}

		String relationStr = "";
		if (relation != null)
			switch (relation)
			{
			case HYPOINTENSE:
				relationStr = "dark ";
				break;
			case HYPERINTENSE:
				relationStr = "bright ";
				break;
			default:
				break;
			}
		throw new ROIException("couldn't contour around a " + relationStr + "feature at this location");
	} // method getInstances


	/**
	 * Constructs a List of new instances of ContourROI from all the slices of an image.
	 *
	 * @param image       the ReadableImage to create the ContourROIs from.
	 * @param complexMode the complex mode, may be null for real images.
	 * @param colour      the colour of the ContourROI instances.
	 * @param threshold   the intensity level at which to contour.
	 * @param relation    specifies whether the intensity threshold is intended to
	 *                    enclose hyperintense or hypointense signals.
	 * @param closed      set to true if the ROI is to be closed, false if it is to be open.
	 * @param filled      set to true if the objects are to be filled.
	 * @return the list of new instances, which may be empty.
	 * @throws InvalidImageException if the pixels of the image cannot be read.
	 */
	public static List<ContourROI> getInstances(final ReadableImage image,
	                                            final ComplexMode complexMode,
	                                            final byte colour,
	                                            final double threshold,
	                                            final IntensityRelation relation,
	                                            final boolean closed,
	                                            final boolean filled)
		throws InvalidImageException
	{
		List<ContourROI> rois = new LinkedList<ContourROI>();

		PixelDataType pixelDataType = image.getPresentationPixelDataType();
		final int nCols = image.getNCols();
		final int nRows = image.getNRows();
		final int nSlices = image.getTotalNSlices();

		// A pixel size that is not set falls back to 1 mm.
		float pixelXSize = 1.0f;
		float pixelYSize = 1.0f;
		try
		{
			pixelXSize = image.getPixelXSize();
		}
		catch (ParameterNotSetException e)
		{

			// ignore
		}
		try
		{
			pixelYSize = image.getPixelYSize();
		}
		catch (ParameterNotSetException e)
		{

			// ignore
		}

		Object midArray = null;
		int s;
		for (s = 0; s < nSlices; s++)
		{
			// The array from the previous slice is passed back in on each call.
			midArray = image.getSlice(midArray, s);
			List<ContourROI> tmpContours = getInstances(midArray, pixelDataType, complexMode,
				(BitSet) null, 0, nCols, nRows, pixelXSize, pixelYSize, colour, threshold, relation, closed, filled);
			for (final ContourROI tmpContour : tmpContours)
				tmpContour.setSlice(s);
			rois.addAll(tmpContours);
		}
		return rois;
	} // method getInstances

	/**
	 * Constructs a List of new instances of ContourROI from an image slice.
	 *
	 * @param pixels    the pixel values for the image in which the object is contoured.
	 * @param pixelType the pixel data type.
	 * @param mask an optional mask defining pixels to be included in the calculation, may be null.
	 *                  Only those pixels are allowed to be included if the mask is true.
	 * @param slice     the slice number.
	 * @param nCols     the number of columns.
	 * @param nRows     the number of rows.
	 * @param threshold the intensity level at which to contour.
	 * @param relation  specifies whether the intensity threshold is intended to
	 *                  enclose hyperintense or hypointense signals.
	 * @param closed    set to true if the ROI is to be closed, false if it is to be open.
	 * @param colour    the colour of the ContourROI instances.
	 * @param filled    set to true if the objects are to be filled.
	 * @return the list of new instances, which may be empty.
	 */
	public static List<ContourROI> getInstances(final Object pixels,
	                                            final PixelDataType pixelType,
	                                            final ComplexMode complexMode,
	                                            final BitSet mask,
	                                            final int slice,
	                                            final int nCols,
	                                            final int nRows,
	                                            final float pixelXSize,
	                                            final float pixelYSize,
	                                            final byte colour,
	                                            final double threshold,
	                                            final IntensityRelation relation,
	                                            final boolean closed,
	                                            final boolean filled)
	{
		final List<ContourROI> rois = new LinkedList<ContourROI>();
		try
		{
			final int sliceSize = nCols * nRows;

			final double[][] cornerIntensities = getCornerIntensities(slice, pixels, pixelType, complexMode,
				nCols, nRows, (ContourWorker) null);
			BitSet tmpBitSet = null;
			if (mask != null)
			{
				// The mask covers the whole volume. This slice's bits start at sliceSize * slice
				// and are copied into a slice-sized set indexed from 0, the layout the crossing
				// finders read.
				tmpBitSet = new BitSet(nCols * nRows);
				for (int i = 0; i < sliceSize; i++)
					tmpBitSet.set(i, mask.get(sliceSize * slice + i));
			}

			final boolean[][] rowContourCrossings = getRowCrossings(cornerIntensities, threshold, tmpBitSet);
			final boolean[][] colContourCrossings = getColCrossings(cornerIntensities, threshold, tmpBitSet);
			final boolean[][] cornerContourCrossings = getCornerCrossings(cornerIntensities, threshold, tmpBitSet);

			int i;
			int j;

			// find one point on each contour, and follow it around
			// first try and find a contour starting at one of the row crossings
			for (j = 0; j < nRows; j++)
				for (i = 0; i < nCols; i++)
					if (rowContourCrossings[j + 1][i + 1])
					{
						// This is the position of the level along the edge from corner (i, j) to
						// (i + 1, j). With corners 10 and 30 and level 15 it is 0.25, giving x = i
						// + 0.25. A strict crossing means the two corners differ, so there is no
						// division by zero.
						final double fraction = (threshold - cornerIntensities[j + 1][i + 1]) /
							(cornerIntensities[j + 1][i + 2] - cornerIntensities[j + 1][i + 1]);
						// A failed trace is skipped. The crossings it visited stay cleared, so
						// later scans do not start from them again.
						try
						{
							List<CrossingPoint> crossings = new LinkedList<CrossingPoint>();
							crossings.add(new CrossingPoint(i + fraction, j, ROW_CROSSING));
							ContourROI contour = followContour(crossings, pixels, pixelType, slice * nCols * nRows,
								cornerIntensities, threshold, relation,
								rowContourCrossings, colContourCrossings, cornerContourCrossings,
								nCols, nRows, pixelXSize, pixelYSize, colour, closed, filled, complexMode,
								null);
							rois.add(contour);
						}
						catch (ROIException e)
						{
							// do nothing
						}
					}

			// try and find a contour starting at one of the column crossings
			for (j = 0; j < nRows; j++)
				for (i = 0; i < nCols; i++)
					if (colContourCrossings[j + 1][i + 1])
					{
						final double fraction = (threshold - cornerIntensities[j + 1][i + 1]) /
							(cornerIntensities[j + 2][i + 1] - cornerIntensities[j + 1][i + 1]);
						try
						{
							List<CrossingPoint> crossings = new LinkedList<CrossingPoint>();
							crossings.add(new CrossingPoint(i, j + fraction, COL_CROSSING));
							ContourROI contour = followContour(crossings, pixels, pixelType, slice * nCols * nRows,
								cornerIntensities, threshold, relation,
								rowContourCrossings, colContourCrossings, cornerContourCrossings,
								nCols, nRows, pixelXSize, pixelYSize, colour, closed, filled, complexMode,
								null);
							rois.add(contour);
						}
						catch (ROIException e)
						{
							// do nothing
						}
					}

			// try and find a contour starting at one of the corner crossings
			for (j = 0; j < nRows; j++)
				for (i = 0; i < nCols; i++)
					if (cornerContourCrossings[j + 1][i + 1])
					{
						try
						{
							List<CrossingPoint> crossings = new LinkedList<CrossingPoint>();
							crossings.add(new CrossingPoint(i, j, CORNER_CROSSING));
							ContourROI contour = followContour(crossings, pixels, pixelType, slice * nCols * nRows,
								cornerIntensities, threshold, relation,
								rowContourCrossings, colContourCrossings, cornerContourCrossings,
								nCols, nRows, pixelXSize, pixelYSize, colour, closed, filled, complexMode,
								null);
							rois.add(contour);
						}
						catch (ROIException e)
						{
							// do nothing
						}
					}

			// set slice number for the rois
			Iterator<ContourROI> iter = rois.iterator();
			ContourROI contourROI;
			while (iter.hasNext())
			{
				contourROI = iter.next();
				contourROI.setSlice(slice);
			}
		}
		catch (CancelledException e)
		{
			// do nothing, return the contours found so far
		}

		return rois;

	} // method getInstances


	/**
	 * Gets the intensities at the pixel corners of an image slice.
	 * <p>
	 * The value at each corner is the mean of the four pixels that share that corner.
	 * The intensity at the top left-hand corner of pixel (x, y) is returned by cornerIntensities[y + 1][x + 1].
	 * The returned array has dimensions (<code>nRows + 3</code> x <code>nCols + 3</code>).
	 *
	 * @param slice     the image slice to get the corner intensities for.
	 * @param pixels    the pixel values for all the slices in the image.
	 * @param pixelType the pixel data type of <code>pixels</code>.
	 * @param complexMode the complex mode, may be null for real images.
	 * @param nCols     the number of columns in each slice.
	 * @param nRows     the number of rows in each slice.
	 * @param worker    the (optional) worker which may be used for cancellation.
	 * @return the corner intensities.
	 * @throws CancelledException if the user cancels the process.
	 */
	private static final double[][] getCornerIntensities(final int slice,
	                                                     final Object pixels,
	                                                     final PixelDataType pixelType,
	                                                     final ComplexMode complexMode,
	                                                     final int nCols,
	                                                     final int nRows,
	                                                     final ContourWorker worker)
	{

		// The array carries a one-entry frame on every side. Corner (i, j), for i in 0..nCols and
		// j in 0..nRows, is stored at [j + 1][i + 1]. Row and column 0 and index nRows + 2 / nCols
		// + 2 stay at 0.0. The crossing finders and followContour read one step past the image (i
		// = -1, or i + 2 up to nCols + 2) and rely on this frame. For nCols = 4 and nRows = 3 the
		// array is 6 x 7, and the filled block is rows 1..4, columns 1..5.
		final double[][] cornerIntensities = new double[nRows + 3][nCols + 3];

		final int tmpOffset = slice * nCols * nRows;
		double val1, val2, val3, val4;
		for (int j = 0; j <= nRows; j++)
		{
			if (worker != null)
				worker.checkCancelled();
			// Resetting here makes the column left of the image count as zero for corner 0 of
			// every row.
			val2 = 0.0;
			val4 = 0.0;
			for (int i = 0; i <= nCols; i++)
			{
				// Sliding window: val1 and val3 carry the two pixels of column i - 1 from the
				// previous step, and val2 and val4 are read for column i. Each corner is then the
				// mean of the four pixels that share it.
				val1 = val2;
				val2 = getPixelValue(pixels, pixelType, complexMode, i, j - 1, nCols, nRows, tmpOffset);
				val3 = val4;
				val4 = getPixelValue(pixels, pixelType, complexMode, i, j, nCols, nRows, tmpOffset);
				cornerIntensities[j + 1][i + 1] = (val1 + val2 + val3 + val4) / 4.0;
			} // column loop
		} // row loop

		return cornerIntensities;
	} // method getCornerIntensities

	private static boolean[][] getRowCrossings(final double[][] cornerIntensities,
	                                           final double threshold,
	                                           final BitSet mask)
	{
		final int nRows = cornerIntensities.length - 3;
		final int nCols = cornerIntensities[0].length - 3;
		final boolean[][] rowContourCrossings = new boolean[nRows + 2][nCols + 2];

		// A row crossing at (i, j) means the level lies strictly between corners (i, j) and (i +
		// 1, j), on the top edge of pixel (i, j). A corner exactly at the level does not count
		// here; it is left to the corner crossings. i runs from -1 to nCols, so edges reaching
		// into the zero frame are tested as well.
		for (int j = 0; j <= nRows; j++)
		{
			final int colStart = j * nCols;
			// With a mask, an edge is kept if the pixel above it (row j - 1) or below it (row j)
			// is set; (j - 1) * nCols + i is written as colStart - nCols + i. Edges at i = -1 or i
			// = nCols never pass a mask.
			for (int i = -1; i <= nCols; i++)
				if ((mask == null) ||
					((i >= 0) && (i < nCols) && // check on column range
						(j > 0) && // check on row range
						(mask.get(colStart - nCols + i))) ||
					((i >= 0) && (i < nCols) && // check on column range
						(j < nRows) && // check on row range
						(mask.get(colStart + i))))
					rowContourCrossings[j + 1][i + 1] =
						((cornerIntensities[j + 1][i + 1] > threshold) && (cornerIntensities[j + 1][i + 2] < threshold)) ||
							((cornerIntensities[j + 1][i + 1] < threshold) && (cornerIntensities[j + 1][i + 2] > threshold));
		}
		return rowContourCrossings;
	}

	private static boolean[][] getColCrossings(final double[][] cornerIntensities,
	                                           final double threshold,
	                                           final BitSet mask)
	{
		final int nRows = cornerIntensities.length - 3;
		final int nCols = cornerIntensities[0].length - 3;
		final boolean[][] colContourCrossings = new boolean[nRows + 2][nCols + 2];
		// A column crossing at (i, j) lies strictly between corners (i, j) and (i, j + 1), on the
		// left edge of pixel (i, j). With a mask, the edge is kept if the pixel to its left
		// (column i - 1) or right (column i) is set in row j.
		for (int j = -1; j <= nRows; j++)
		{
			final int rowStart = j * nCols;
			for (int i = 0; i <= nCols; i++)
				if ((mask == null) ||
					((j >= 0) && (j < nRows) && // check on row range
						(i > 0) && // check on column range
						(mask.get(rowStart + i - 1))) ||
					((j >= 0) && (j < nRows) && // check on row range
						(i < nCols) && // check on column range
						(mask.get(rowStart + i))))
					colContourCrossings[j + 1][i + 1] = ((cornerIntensities[j + 1][i + 1] > threshold) && (cornerIntensities[j + 2][i + 1] < threshold)) ||
						((cornerIntensities[j + 1][i + 1] < threshold) && (cornerIntensities[j + 2][i + 1] > threshold));
		}
		return colContourCrossings;
	}

	private static boolean[][] getCornerCrossings(final double[][] cornerIntensities,
	                                              final double threshold,
	                                              final BitSet mask)
	{
		final int nRows = cornerIntensities.length - 3;
		final int nCols = cornerIntensities[0].length - 3;
		final boolean[][] cornerContourCrossings = new boolean[nRows + 2][nCols + 2];
		// if the mask is non-null, one of the four pixels sharing the corner must be in the mask
		for (int j = 0; j <= nRows; j++)
		{
			final int rowStart = j * nCols;
			// A corner crossing is a corner exactly at the level with at least one of its four
			// neighbouring corners off it. A flat area lying exactly at the level therefore yields
			// none.
			for (int i = 0; i <= nCols; i++)
				if ((mask == null) ||
					((i > 0) && (j < nRows) && // check on column and row range
						(mask.get(rowStart + i - 1))) ||
					((i < nCols) && (j < nRows) && // check on column and row range
						(mask.get(rowStart + i))) ||
					((i > 0) && (j > 0) && // check on column and row range
						(mask.get(rowStart - nCols + i - 1))) ||
					((i < nCols) && (j > 0) && // check on column and row range
						(mask.get(rowStart - nCols + i))))
					cornerContourCrossings[j + 1][i + 1] = (cornerIntensities[j + 1][i + 1] == threshold) &&
						((cornerIntensities[j][i + 1] != threshold) ||
							(cornerIntensities[j + 1][i] != threshold) ||
							(cornerIntensities[j + 2][i + 1] != threshold) ||
							(cornerIntensities[j + 1][i + 2] != threshold));
		}
		return cornerContourCrossings;
	}


	/**
	 * Follows a contour from a start point by testing the adjacent pixels for further contour crossings.
	 * <p>
	 * If one is found, that point is added to the list and it is followed in the same way.
	 * On a dead end, the last point on the list is removed and the search goes on from the point before.
	 * <p>
	 * The routine aborts after it has followed the contour <code>nCols * nRows</code> steps.
	 *
	 * @param crossings              the list to which the crossing points around the contour are added.
	 *                               The last point on the list is the start point.
	 * @param pixels                 the pixel values, not null.
	 * @param pixelType              the pixel data type, not null.
	 * @param sliceOffset            slice * nCols * nRows, where <code>slice</code> is the slice number.
	 * @param cornerIntensities      the corner intensities, as an array with dimensions
	 *                               (<code>nRows + 3</code> x <code>nCols + 3</code>).
	 * @param threshold              the contour level.
	 * @param relation               specifies whether the contour is intended to
	 *                               enclose hyperintense or hypointense signals.
	 * @param rowContourCrossings    the row crossings of the contour level; cleared as they are visited.
	 * @param colContourCrossings    the column crossings of the contour level; cleared as they are visited.
	 * @param cornerContourCrossings the corner crossings of the contour level; cleared as they are visited.
	 * @param nCols                  the number of columns in the image slice.
	 * @param nRows                  the number of rows in the image slice.
	 * @param pixelXSize             the size of the pixels in the x-direction, in mm.
	 * @param pixelYSize             the size of the pixels in the y-direction, in mm.
	 * @param colour                 the colour of the new Contour.
	 * @param closed                 set to true if the ROI is to be closed, false if it is to be open.
	 * @param filled                 set to true if the objects are to be filled.
	 * @param complexMode            the complex mode (magnitude, phase, real, imaginary), may be null for real images.
	 * @param worker                 the worker which may be used for cancellation.
	 * @return a new ContourROI that follows the prescribed contour.
	 * @throws ROIException if the contour that was indicated couldn't be created.
	 */
	private static ContourROI followContour(final List<CrossingPoint> crossings, // updated in here
	                                        final Object pixels,
	                                        final PixelDataType pixelType,
	                                        final int sliceOffset,
	                                        final double[][] cornerIntensities,
	                                        final double threshold,
	                                        final IntensityRelation relation,
	                                        final boolean[][] rowContourCrossings,
	                                        final boolean[][] colContourCrossings,
	                                        final boolean[][] cornerContourCrossings,
	                                        final int nCols,
	                                        final int nRows,
	                                        final float pixelXSize,
	                                        final float pixelYSize,
	                                        final byte colour,
	                                        final boolean closed,
	                                        final boolean filled,
	                                        final ComplexMode complexMode,
	                                        final ContourWorker worker)
		throws ROIException
	{
		int maxX, maxY, minX, minY, i, j;
		int iterations = 0;
		// The last point of the list is where the trace starts. The list is extended and shortened
		// in place, so the caller's list reflects the path walked.
		final CrossingPoint firstPoint = crossings.get(crossings.size() - 1);
		CrossingPoint crossing = firstPoint;
		List<CrossingPoint> candidateCrossings = new LinkedList<CrossingPoint>();
		while (true)
		{
			iterations++;
			if (worker != null)
				worker.checkCancelled();
			final int type = getCrossingType(crossing);
			i = (int) crossing.getX();
			j = (int) crossing.getY();
			// Clamp so that [j + 1][i + 1] stays inside the (nRows + 2) x (nCols + 2) crossing
			// arrays. Crossings on the frame edges have coordinates down to -1.
			if (i < -1)
				i = -1;
			if (i > nCols)
				i = nCols;
			if (j < -1)
				j = -1;
			if (j > nRows)
				j = nRows;
			// The whole-number part of the crossing names the edge it lies on, and the search box
			// covers the pixels on both sides of that edge. A column crossing sits between pixel
			// columns i - 1 and i, a row crossing between pixel rows j - 1 and j, and a corner
			// touches all four pixels; hence the decrements below. For a column crossing at (3,
			// 5.4): minX = 2, maxX = 4, minY = 5, maxY = 6. Column candidates then come from row
			// 5, columns 2..4, and row candidates from rows 5..6, columns 2..3.
			minX = i;
			minY = j;
			switch (type)
			{
			case ContourROI.COL_CROSSING:
				// Clearing the visited crossing stops it being picked again as a candidate. The
				// arrays are shared with the caller, so this also stops the caller's scan from
				// starting a second trace of the same contour. The start crossing is cleared too,
				// so closure is found by onOnePixelBoundary below and never by landing on the
				// start point exactly.
				colContourCrossings[j + 1][i + 1] = false; // don't consider
				minX--; // need to search adjacent row/col above
				break;
			case ContourROI.ROW_CROSSING:
				rowContourCrossings[j + 1][i + 1] = false; // don't consider
				minY--; // need to search adjacent row/col above
				break;
			case ContourROI.CORNER_CROSSING:
				cornerContourCrossings[j + 1][i + 1] = false; // don't consider
				minX--; // need to search adjacent row/col above
				minY--; // need to search adjacent row/col above
				break;
			default:
				throw new InternalError("invalid switch in case: " + type);
			}
			maxX = i + 1;
			maxY = j + 1;
			if (minX < -1)
				minX = -1;
			if (minY < -1)
				minY = -1;
			if (maxX > nCols)
				maxX = nCols;
			if (maxY > nRows)
				maxY = nRows;

			double fraction;
			// getNextPoint removes rejected candidates from this list, so it is rebuilt from
			// scratch on every step.
			candidateCrossings.clear();

			// candidate column crossings around the current crossing
			for (int row = minY; row <= j; row++)
				for (int col = minX; col <= maxX; col++)
					if (colContourCrossings[row + 1][col + 1])
					{
						fraction = (float)
							((threshold - cornerIntensities[row + 1][col + 1]) /
								(cornerIntensities[row + 2][col + 1] - cornerIntensities[row + 1][col + 1]));
						final CrossingPoint tmpPoint = new CrossingPoint(col, row + fraction, COL_CROSSING);
						if (!tmpPoint.equals(crossing))
							candidateCrossings.add(tmpPoint);
					}

			// candidate row crossings around the current crossing
			for (int row = minY; row <= maxY; row++)
				for (int col = minX; col <= i; col++)
					if (rowContourCrossings[row + 1][col + 1])
					{
						fraction = (float)
							((threshold - cornerIntensities[row + 1][col + 1]) /
								(cornerIntensities[row + 1][col + 2] - cornerIntensities[row + 1][col + 1]));
						final CrossingPoint tmpPoint = new CrossingPoint(col + fraction, row, ROW_CROSSING);
						if (!tmpPoint.equals(crossing))
							candidateCrossings.add(tmpPoint);
					}
			// candidate corner crossings around the current crossing
			for (int row = minY; row <= maxY; row++)
				for (int col = minX; col <= maxX; col++)
					if (cornerContourCrossings[row + 1][col + 1])
					{
						final CrossingPoint tmpPoint = new CrossingPoint(col, row, CORNER_CROSSING);
						if (!tmpPoint.equals(crossing))
							candidateCrossings.add(tmpPoint);
					}

			// The trace stops when there is nowhere further to go, or when, after at least three
			// points, it is back on a pixel boundary shared with the start. The size test keeps
			// the second point, which always sits next to the start, from counting as closure.
			if ((candidateCrossings.size() == 0) || // found an isolated point
				((crossings.size() > 2) && // not first point on the list
					(onOnePixelBoundary(firstPoint, crossing)))) // back beside the start point
			{
				if (crossings.size() < 3)
					throw new ROIException("isolated point at contour level");
				// check that we got back to the start of the contour, and if not repeat the
				// loop from the prior crossing
				if (firstPoint.distanceSq(crossing) > 2) // hit a dead end - try another route
				{
					crossings.remove(crossings.size() - 1);
					crossing = crossings.get(crossings.size() - 1);
					continue;
				}

				// good contour was returned
				final ContourROI tmpROI = new ContourROI(crossings, nCols, nRows,
					pixelXSize, pixelYSize, colour, closed, filled, threshold);

				// test whether the contour found surrounds a feature of the appropriate type
				if ((relation != null) &&
					(relation != IntensityRelation.UNKNOWN))
				{
					final ROIStats stats = tmpROI.getStats(pixels, pixelType, nCols, nRows, sliceOffset,
						pixelXSize, pixelYSize, complexMode);
					if (stats == null)
						throw new ROIException("resulting contour is empty");
					if ((relation == IntensityRelation.HYPERINTENSE) && (stats.mean < threshold))
						throw new ROIException("resulting contour does not surround a hyperintense feature");
					if ((relation == IntensityRelation.HYPOINTENSE) && (stats.mean > threshold))
						throw new ROIException("resulting contour does not surround a hypointense feature");
				}

				// split a self-intersecting contour into separate contours

				final List<ContourROI> contourList = tmpROI.splitSelfIntersecting(0, worker);
				if ((contourList == null) ||
					(contourList.size() == 0))
					throw new ROIException("self-intersecting contour");

				final int nContours = contourList.size();
				// After a split, the piece that has the start point as a vertex is preferred. If
				// no piece has it, the piece with the most points wins, and ties keep the first.
				if (nContours == 1)
					return contourList.get(0); // there was no self-intersection
				// there was one or more self-intersection, so return the contour that has
				// the start point as a vertex
				final Point2D startPoint = new Point2D.Double(pixPosToMm(firstPoint.getX(), nCols, pixelXSize),
					pixPosToMm(firstPoint.getY(), nRows, pixelYSize));
				for (final ContourROI tmpROI2 : contourList)
					if (tmpROI2.containsVertex(startPoint))
						return tmpROI2;
				// otherwise return the contour with the largest number of points
				ContourROI largestContour = contourList.get(0);
				for (i = 1; i < nContours; i++)
					if (contourList.get(i).nPoints > largestContour.nPoints)
						largestContour = contourList.get(i);
				return largestContour;
			} // if contour has been followed around back to the start
			// update crossing to the point on the next pixel along the contour
			crossing = getNextPoint(crossing, (crossings.size() > 1) ? crossings.get(crossings.size() - 2) : null,
				candidateCrossings, cornerIntensities, threshold);
			if (crossing != null)
			{
				crossings.add(crossing);
				// This bounds accepted steps, and backtracking steps are counted in iterations
				// too. On a 256 x 256 slice the trace gives up after 65536 of them.
				if (iterations > nCols * nRows)
					// more steps than there are pixels in the slice
					throw new ROIException("could not form contour");
			}
			else
				throw new ROIException("could not form contour");
		}
	} // method followContour

	/**
	 * Tests whether two crossing points lie on the boundary of a single pixel.
	 *
	 * @param permittedBoundaryCrossingPoint the first crossing point.
	 * @param crossingPoint                  the second crossing point.
	 * @return true if both points lie on the boundary of one pixel, false otherwise.
	 */
	private static boolean onOnePixelBoundary(final CrossingPoint permittedBoundaryCrossingPoint,
	                                          final CrossingPoint crossingPoint)
	{
		final int tmpX1 = (int) permittedBoundaryCrossingPoint.getX();
		final int tmpX2 = (int) crossingPoint.getX();
		final int tmpY1 = (int) permittedBoundaryCrossingPoint.getY();
		final int tmpY2 = (int) crossingPoint.getY();

		// For a column start, a row crossing shares a pixel with it if it lies on the top or
		// bottom edge (rows y1 or y1 + 1) of the pixel to the left or right of the column line
		// (columns x1 - 1 or x1). Another column crossing shares a pixel if it is in the same row
		// and one column away. The row case mirrors this. Any other pairing, including corners,
		// falls back to lying less than one pixel apart.
		if (permittedBoundaryCrossingPoint.crossingType == COL_CROSSING)
		{
			if (crossingPoint.crossingType == ROW_CROSSING)
				return ((tmpX2 == tmpX1) || (tmpX2 == tmpX1 - 1)) &&
					((tmpY2 == tmpY1) || (tmpY2 == tmpY1 + 1));
			else if (crossingPoint.crossingType == COL_CROSSING)
				return (tmpY2 == tmpY1) && // same row
					((tmpX2 == tmpX1 + 1) || (tmpX2 == tmpX1 - 1)); // adjacent columns
		}
		else if (permittedBoundaryCrossingPoint.crossingType == ROW_CROSSING)
		{
			if (crossingPoint.crossingType == COL_CROSSING)
				return ((tmpY2 == tmpY1) || (tmpY2 == tmpY1 - 1)) &&
					((tmpX2 == tmpX1) || (tmpX2 == tmpX1 + 1));
			else if (crossingPoint.crossingType == ROW_CROSSING)
				return (tmpX2 == tmpX1) && // same column
					((tmpY2 == tmpY1 + 1) || (tmpY2 == tmpY1 - 1)); // adjacent rows
		}
		return (permittedBoundaryCrossingPoint.distanceSq(crossingPoint) < 1.0);
	} // method onOnePixelBoundary

	/**
	 * Gets the next crossing point along the contour.
	 *
	 * @param crossing          the current crossing point on the contour.
	 * @param prevCrossing      the crossing point before the current one, or null at the start of the contour.
	 * @param candidateCrossing the list of possible points, which must contain at least
	 *                          one point.
	 * @param cornerIntensities the corner intensities.
	 * @param threshold         the contour level.
	 * @return the most likely candidate crossing point that will form part of the current contour,
	 * or null if none is found.
	 */
	private static CrossingPoint getNextPoint(final CrossingPoint crossing,
	                                          final CrossingPoint prevCrossing,
	                                          final List<CrossingPoint> candidateCrossing,
	                                          final double[][] cornerIntensities,
	                                          final double threshold)
	{
		// check for just one point on the list
		if (candidateCrossing.size() == 1)
			return candidateCrossing.get(0);
		else if (prevCrossing == null) // initial point on the contour
		{
			// return the point which has the lowest angle with the current point
			double theta = 100.0, tmpAngle;
			// atan2 returns values in [-pi, pi], so the starting theta of 100 is always beaten by
			// the first candidate. The candidate with the smallest angle wins, and ties keep the
			// earlier one.
			int arrayIndex = 0;
			Point2D tmpCrossing;
			for (int i = 0; i < candidateCrossing.size(); i++)
			{
				tmpCrossing = candidateCrossing.get(i);
				tmpAngle = StrictMath.atan2(tmpCrossing.getY() - crossing.getY(), tmpCrossing.getX() - crossing.getX());
				if (tmpAngle < theta)
				{
					theta = tmpAngle;
					arrayIndex = i;
				}
			}
			return candidateCrossing.get(arrayIndex);
		}
		else
		{
			Iterator<CrossingPoint> iter = candidateCrossing.iterator();
			while (iter.hasNext())
			{
				CrossingPoint candidate = iter.next();
				int tmpI, tmpJ;
				// Only a column-to-row or row-to-column step cuts across one corner of a pixel.
				// For every other pairing, tmpI stays at the -100 sentinel; the test is skipped
				// and the candidate stays in the list.
				tmpI = -100;
				tmpJ = -100;
				if (crossing.crossingType == ContourROI.COL_CROSSING)
				{
					if (candidate.crossingType == ContourROI.ROW_CROSSING)
					{
						tmpI = (int) crossing.getX(); // column
						tmpJ = (int) candidate.getY(); // row
					}
				}
				else if (crossing.crossingType == ContourROI.ROW_CROSSING)
				{
					if (candidate.crossingType == ContourROI.COL_CROSSING)
					{
						tmpI = (int) candidate.getX(); // column
						tmpJ = (int) crossing.getY(); // row
					}
				}
				if (tmpI != -100)
				{
					// get average intensity of the pixel between crossing point and candidate crossing point
					int tmpX = (int) ((crossing.getX() + candidate.getX()) / 2.0);
					int tmpY = (int) ((crossing.getY() + candidate.getY()) / 2.0);
					// cornerIntensity is the corner where the two edges meet, and
					// tmpCrossingIntensity is the mean of the four corners of the pixel between
					// the two crossings. A step that cuts off that corner is accepted only when
					// the corner and the pixel mean lie on opposite sides of the level. This picks
					// one path through a pixel whose corners alternate above and below the level.
					// Rejected candidates are removed from the caller's list.
					final double cornerIntensity = cornerIntensities[tmpJ + 1][tmpI + 1];
					final double tmpCrossingIntensity = (cornerIntensities[tmpY + 1][tmpX + 1] +
						cornerIntensities[tmpY + 1][tmpX + 2] +
						cornerIntensities[tmpY + 2][tmpX + 2] +
						cornerIntensities[tmpY + 2][tmpX + 1]) / 4.0;
					// reject the candidate if both lie on the same side of the contour level
					if (((cornerIntensity >= threshold) && (tmpCrossingIntensity >= threshold)) ||
						((cornerIntensity <= threshold) && (tmpCrossingIntensity <= threshold)))
					{
						iter.remove();
					}
					else
						return candidate;
				}
			}

			if (candidateCrossing.size() > 1)
			{
				// pick a candidate that goes in a new direction
				int prevAvgX = (int) (crossing.getX() + prevCrossing.getX()) / 2;
				int prevAvgY = (int) (crossing.getY() + prevCrossing.getY()) / 2;
				for (CrossingPoint candidate : candidateCrossing)
				{
					int tmpAvgX = (int) (crossing.getX() + candidate.getX()) / 2;
					int tmpAvgY = (int) (crossing.getY() + candidate.getY()) / 2;
					if ((tmpAvgX != prevAvgX) || (tmpAvgY != prevAvgY))
						return candidate;
				}
			}
			if (candidateCrossing.size() == 1)
				return candidateCrossing.get(0);

			return null;
		} // else
	} // method getNextPoint

	/**
	 * Returns an integer representing the type of the Point2D : COL_CROSSING, ROW_CROSSING,
	 * or CORNER_CROSSING.
	 *
	 * @param point the crossing point we want to get the crossingType for.
	 * @return crossingType of the point (COL_CROSSING, ROW_CROSSING or CORNER_CROSSING).
	 */
	private static int getCrossingType(final Point2D point)
	{
		return getCrossingType(point.getX(), point.getY());
	}

	/**
	 * Returns an integer representing the type of the Point2D : COL_CROSSING, ROW_CROSSING,
	 * or CORNER_CROSSING.
	 *
	 * @param x the x position of the crossing point we want to get the crossingType for.
	 * @param y the y position of the crossing point we want to get the crossingType for.
	 * @return crossingType of the point (COL_CROSSING, ROW_CROSSING or CORNER_CROSSING).
	 */
	static int getCrossingType(final double x, final double y)
	{
		// An int cast leaves a coordinate unchanged only if it is whole. A point with neither
		// coordinate whole lies on no pixel edge and is rejected.
		int i = (int) x;
		int j = (int) y;
		if (i == x)
		{
			if (j == y)
				return ContourROI.CORNER_CROSSING;
			else
				return ContourROI.COL_CROSSING;
		}
		else if (j == y)
			return ContourROI.ROW_CROSSING;
		else
			throw new InternalError("couldn't determine pixel crossing type for point (" + x + "," + y + ")");
	} // method getCrossingType


	/**
	 * Gets the mean of the corner intensities of the given pixel column and row.
	 *
	 * @param col                the column number.
	 * @param row                the row number.
	 * @param cornerIntensities  the corner intensities values.
	 * @param nCols              the number of columns.
	 * @param nRows              the number of rows.
	 * @return the mean corner intensity.
	 */
	private static double getMeanOfCornerIntensities(final int col,
	                                                 final int row,
	                                                 double[][] cornerIntensities,
	                                                 final int nCols,
	                                                 final int nRows)
	{
		// This is the mean of the corners of pixel (col, row), stored at [row + 1 .. row + 2][col
		// + 1 .. col + 2]. col may be nCols, whose right-hand corners fall in the zero frame.
		return (cornerIntensities[row + 1][col + 1] + cornerIntensities[row + 1][col + 2] +
			cornerIntensities[row + 2][col + 1] + cornerIntensities[row + 2][col + 2]) / 4;
	}

	/**
	 * Gets the mean of the corner intensities of the given pixel column and row.
	 *
	 * @param col         the column number.
	 * @param row         the row number.
	 * @param pixels      the pixel values.
	 * @param pixelType   the pixel type.
	 * @param complexMode the complex mode, may be null for real images.
	 * @param slice       the slice number.
	 * @param nCols       the number of columns.
	 * @param nRows       the number of rows.
	 * @return the mean corner intensity.
	 */
	private static double getMeanOfCornerIntensities(final int col,
	                                                 final int row,
	                                                 final Object pixels,
	                                                 final PixelDataType pixelType,
	                                                 final ComplexMode complexMode,
	                                                 final int slice,
	                                                 final int nCols,
	                                                 final int nRows)
	{
		return (getCornerIntensity(col, row, slice, pixels, pixelType, complexMode, nCols, nRows) +
			getCornerIntensity(col + 1, row, slice, pixels, pixelType, complexMode, nCols, nRows) +
			getCornerIntensity(col, row + 1, slice, pixels, pixelType, complexMode, nCols, nRows) +
			getCornerIntensity(col + 1, row + 1, slice, pixels, pixelType, complexMode, nCols, nRows)) / 4;
	}

	/**
	 * Gets the intensity at the top left-hand corner of a pixel in an image slice.
	 *
	 * @param col      the column number.
	 * @param row      the row number.
	 * @param slice    the slice number.
	 * @param pixels   the pixel values.
	 * @param pixelType the pixel type.
	 * @param nCols    the number of columns.
	 * @param nRows    the number of rows.
	 * @return the mean of the four pixels sharing the corner.
	 */
	private static double getCornerIntensity(final int col,
	                                         final int row,
	                                         final int slice,
	                                         final Object pixels,
	                                         final PixelDataType pixelType,
	                                         final ComplexMode complexMode,
	                                         final int nCols,
	                                         final int nRows)
	{
		final int sliceSize = nCols * nRows;
		final int tmpOffset = slice * sliceSize;
		return (getPixelValue(pixels, pixelType, complexMode, col - 1, row - 1, nCols, nRows, tmpOffset) +
			getPixelValue(pixels, pixelType, complexMode, col, row - 1, nCols, nRows, tmpOffset) +
			getPixelValue(pixels, pixelType, complexMode, col - 1, row, nCols, nRows, tmpOffset) +
			getPixelValue(pixels, pixelType, complexMode, col, row, nCols, nRows, tmpOffset)) / 4;
	}


	/**
	 * Gets an ordered list of candidate points around which contouring might successfully start.
	 * <p>
	 * The ordering is based on a rating function that encourages selection of points where the magnitude of the
	 * gradient of the image surface is high, and whose distance from the seed point is minimized.
	 * <p>
	 * The rating function is: <code>rating = ||grad|| * exp(-(distanceFromSeed/searchDistance)^2)</code>
	 *
	 * @param point      the seed point for the contour search.
	 * @param threeD     set to true if 3-dimensional contouring is to be done, false
	 *                   otherwise.
	 * @param data       the pixel data.
	 * @param pixelType  the pixel data type.
	 * @param nCols      the number of columns in each image slice.
	 * @param nRows      the number of rows in each image slice.
	 * @param nSlices    the number of slices in the image.
	 * @param pixelXSize the pixel size in the x-direction, in mm.
	 * @param pixelYSize the pixel size in the y-direction, in mm.
	 * @param pixelZSize the pixel size in the z-direction, in mm.
	 * @return an ordered list of {@link ContourPoint}s, from most to less likely to make a suitable contour start point.
	 */
	private static List<ContourPoint> getOrderedContourStartPoints(final Point3i point,
	                                                               final boolean threeD,
	                                                               final Object data,
	                                                               final PixelDataType pixelType,
	                                                               final ComplexMode complexMode,
	                                                               final int nCols,
	                                                               final int nRows,
	                                                               final int nSlices,
	                                                               final float pixelXSize,
	                                                               final float pixelYSize,
	                                                               final float pixelZSize)
	{
		if (threeD)
			return ContourROI.getOrderedContourStart3D(point, data, pixelType, complexMode,
				nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize);
		else
			return ContourROI.getOrderedContourStart2D(point, data, pixelType, complexMode,
				nCols, nRows, pixelXSize, pixelYSize);
	}

	/**
	 * Gets an ordered list of candidate points around which 2D contouring might successfully start.
	 * <p>
	 * The ordering is based on a rating function that encourages selection of points where the magnitude of the
	 * gradient of the image surface is high, and whose distance from the seed point is minimized.
	 * <p>
	 * The rating function is: <code>rating = ||grad|| * exp(-(distanceFromSeed/searchDistance)^2)</code>
	 *
	 * @param point      the seed point.
	 * @param pixels     the pixel data.
	 * @param pixelType  the pixel data type.
	 * @param nCols      the number of columns in each image slice.
	 * @param nRows      the number of rows in each image slice.
	 * @param pixelXSize the pixel size in the x-direction, in mm.
	 * @param pixelYSize the pixel size in the y-direction, in mm.
	 * @return an ordered list of {@link ContourPoint}s, from most to less likely to make a suitable contour start point.
	 */
	private static List<ContourPoint> getOrderedContourStart2D(final Point3i point,
	                                                           final Object pixels,
	                                                           final PixelDataType pixelType,
	                                                           final ComplexMode complexMode,
	                                                           final int nCols,
	                                                           final int nRows,
	                                                           final float pixelXSize,
	                                                           final float pixelYSize)
	{
		int x = point.x;
		int y = point.y;
		final int z = point.z;
		// Only the upper bounds need clamping, to the last pixel, because the caller accepts x ==
		// nCols and y == nRows.
		if (x > nCols - 1)
			x = nCols - 1;
		if (y > nRows - 1)
			y = nRows - 1;

		// find the distance that corresponds to five pixels
		final float d2 = 25f * pixelXSize * pixelYSize;
		final float d = (float) Math.sqrt(d2);
		// find the number of pixels horizontally and vertically to include
		int nSearchX = Math.round(d / pixelXSize);
		int nSearchY = Math.round(d / pixelYSize);
		// make sure that they are odd number
		if (nSearchX / 2 * 2 == nSearchX)
			++nSearchX;
		if (nSearchY / 2 * 2 == nSearchY)
			++nSearchY;

		// for the gradient computation we must have at least three rows and columns
		int nColsPatch = nSearchX;
		int nRowsPatch = nSearchY;
		// A patch one pixel wide makes the plane fit singular, so it is widened to three.
		if (nColsPatch == 1)
			nColsPatch = 3;
		if (nRowsPatch == 1)
			nRowsPatch = 3;

		final int sliceOffset = z * nCols * nRows;
		final double[][] patch = new double[nRowsPatch][nColsPatch];

		final int marginX = nColsPatch / 2;
		final int marginY = nRowsPatch / 2;
		// apply the grad function for all pixels in square around the point
		double grad1, grad2, dx, dy, meanValue;
		double testPoints[] = new double[4];
		double tx, ty;
		final List<ContourPoint> results = new LinkedList<ContourPoint>();
		for (int candY = y - nSearchY / 2; candY <= y + nSearchY / 2; candY++)
			for (int candX = x - nSearchX / 2; candX <= x + nSearchX / 2; candX++)
			{
				// select the patch around the current point
				for (int my = 0; my < nRowsPatch; my++)
					for (int mx = 0; mx < nColsPatch; mx++)
						patch[my][mx] = getPixelValue(pixels, pixelType, complexMode,
							candX + mx - marginX, candY + my - marginY,
							nCols, nRows, sliceOffset);

				final Vector2d gradient = ContourROI.getGrad(patch, pixelXSize, pixelYSize);
				grad1 = gradient.length();
				dx = (candX - x) * pixelXSize;
				dy = (candY - y) * pixelYSize;
				// The score is |grad| * exp(-r2 / d2), with r the distance from the seed in mm. At
				// r = d the gradient is weighted by exp(-1), about 0.37.
				grad2 = d;
				// scale to exponential curve to downweight points distant from the reference point
				grad2 = grad1 * StrictMath.exp(-1 * (dx * dx + dy * dy) / grad2 / grad2);

				// find where the mean corner level crosses the edges of this pixel

				meanValue = getMeanOfCornerIntensities(candX, candY, pixels, pixelType, complexMode,
					z, nCols, nRows);
				testPoints[0] = getCornerIntensity(candX, candY, z, pixels, pixelType, complexMode,
					nCols, nRows);
				testPoints[1] = getCornerIntensity(candX + 1, candY, z, pixels, pixelType, complexMode,
					nCols, nRows);
				testPoints[2] = getCornerIntensity(candX, candY + 1, z, pixels, pixelType, complexMode,
					nCols, nRows);
				testPoints[3] = getCornerIntensity(candX + 1, candY + 1, z, pixels, pixelType,
					complexMode, nCols, nRows);

				// testPoints 0 to 3 are the top-left, top-right, bottom-left and bottom-right
				// corners. The top, bottom, left and right edges are tried in that order, and the
				// first that brackets the mean gives the start offset. Each bracket is half-open,
				// so a mean equal to the far corner does not count on that edge. If no edge
				// brackets the mean, the point stays at the top-left corner of the pixel.
				tx = 0;
				ty = 0;

				if (((testPoints[0] <= meanValue) && (meanValue < testPoints[1])) ||
					((testPoints[0] >= meanValue) && (meanValue > testPoints[1])))
				{
					tx = (meanValue - testPoints[0]) / (testPoints[1] - testPoints[0]);
				}
				else if (((testPoints[2] <= meanValue) && (meanValue < testPoints[3])) ||
					((testPoints[2] >= meanValue) && (meanValue > testPoints[3])))
				{
					tx = (meanValue - testPoints[2]) / (testPoints[3] - testPoints[2]);
					ty = 1.0;
				}
				else if (((testPoints[0] <= meanValue) && (meanValue < testPoints[2])) ||
					((testPoints[0] >= meanValue) && (meanValue > testPoints[2])))
				{
					ty = (meanValue - testPoints[0]) / (testPoints[2] - testPoints[0]);
				}
				else if (((testPoints[1] <= meanValue) && (meanValue < testPoints[3])) ||
					((testPoints[1] >= meanValue) && (meanValue > testPoints[3])))
				{
					tx = 1.0;
					ty = (meanValue - testPoints[1]) / (testPoints[3] - testPoints[1]);
				}
				// The point carries the mean as its contour level and the weighted gradient as its
				// score.
				final ContourPoint tmpPoint = new ContourPoint((float) (candX + tx), (float) (candY + ty), z,
					meanValue, grad2);

				// insert the contour point in the result list in the appropriate position
				// so that the list remains ordered
				int position = results.size();
				for (int i = 0; i < results.size(); i++)
				{
					if (results.get(i).getScore() < grad2)
					{
						position = i; // insert here
						break;
					}
				}
				results.add(position, tmpPoint);

			}
		return results;
	}

	/**
	 * Gets an ordered list of candidate points around which 3D contouring might successfully start.
	 * <p>
	 * The ordering is based on a rating function that encourages selection of points where the magnitude of the
	 * gradient of the image surface is high, and whose distance from the seed point is minimized.
	 * <p>
	 * The rating function is: <code>rating = ||grad|| * exp(-(distanceFromSeed/searchDistance)^2)</code>
	 *
	 * @param point      the seed point.
	 * @param pixels     the pixel data.
	 * @param pixelType  the pixel data type.
	 * @param nCols      the number of columns in each image slice.
	 * @param nRows      the number of rows in each image slice.
	 * @param nSlices    the number of slices in the image.
	 * @param pixelXSize the pixel size in the x-direction, in mm.
	 * @param pixelYSize the pixel size in the y-direction, in mm.
	 * @param pixelZSize the pixel size in the z-direction, in mm.
	 * @return an ordered list of {@link ContourPoint}s, from most to less likely to make a suitable contour start point.
	 */
	private static List<ContourPoint> getOrderedContourStart3D(final Point3i point,
	                                                           final Object pixels,
	                                                           final PixelDataType pixelType,
	                                                           final ComplexMode complexMode,
	                                                           final int nCols,
	                                                           final int nRows,
	                                                           final int nSlices,
	                                                           final float pixelXSize,
	                                                           final float pixelYSize,
	                                                           final float pixelZSize)
	{
		int x = point.x;
		int y = point.y;
		int z = point.z;
		if (x > nCols - 1)
			x = nCols - 1;
		if (y > nRows - 1)
			y = nRows - 1;
		if (z > nSlices - 1)
			z = nSlices - 1;

		// find the distance that corresponds to five pixels
		final float dQuad = 125f * pixelXSize * pixelYSize * pixelZSize;
		final float d = (float) Math.pow(dQuad, 1.0 / 3.0);
		// find the number of pixels horizontally and vertically to include
		int nSearchX = Math.round(d / pixelXSize);
		int nSearchY = Math.round(d / pixelYSize);
		int nSearchZ = Math.round(d / pixelZSize);
		// make sure there are odd number
		if (nSearchX / 2 * 2 == nSearchX)
			++nSearchX;
		if (nSearchY / 2 * 2 == nSearchY)
			++nSearchY;
		if (nSearchZ / 2 * 2 == nSearchZ)
			++nSearchZ;

		// for the gradient computation we must have at least three rows, columns and slices
		int nColsPatch = nSearchX;
		int nRowsPatch = nSearchY;
		int nSlicesPatch = nSearchZ;
		if (nColsPatch == 1)
			nColsPatch = 3;
		if (nRowsPatch == 1)
			nRowsPatch = 3;
		if (nSlicesPatch == 1)
			nSlicesPatch = 3;

		final double[][][] patch = new double[nSlicesPatch][nRowsPatch][nColsPatch];

		final int marginX = nColsPatch / 2;
		final int marginY = nRowsPatch / 2;
		final int marginZ = nSlicesPatch / 2;
		// apply the grad function for all pixels in the box around the point
		double grad1, grad2, dx, dy, dz, meanValue;
		double testPoints[] = new double[4];
		double tx, ty;
		final List<ContourPoint> results = new LinkedList<ContourPoint>();
		// Only the slice range of the candidates is clipped to the volume here.
		int zStart = z - nSearchZ / 2;
		int zEnd = z + nSearchZ / 2;
		if (zStart < 0)
			zStart = 0;
		if (zEnd > nSlices - 1)
			zEnd = nSlices - 1;
		for (int candZ = zStart; candZ <= zEnd; candZ++)
			for (int candY = y - nSearchY / 2; candY <= y + nSearchY / 2; candY++)
				for (int candX = x - nSearchX / 2; candX <= x + nSearchX / 2; candX++)
				{
					// select the patch around the current point
					for (int mz = 0; mz < nSlicesPatch; mz++)
						if ((candZ + mz - marginZ >= 0) && (candZ + mz - marginZ < nSlices))
						{
							int offset = (candZ + mz - marginZ) * nCols * nRows;
							for (int my = 0; my < nRowsPatch; my++)
								for (int mx = 0; mx < nColsPatch; mx++)
									patch[mz][my][mx] = getPixelValue(pixels, pixelType, complexMode,
										candX + mx - marginX, candY + my - marginY,
										nCols, nRows, offset);
						}
					final Vector3d gradient = ContourROI.getGrad(patch, pixelXSize, pixelYSize, pixelZSize);
					grad1 = gradient.length();
					dx = (candX - x) * pixelXSize;
					dy = (candY - y) * pixelYSize;
					dz = (candZ - z) * pixelZSize;
					grad2 = d;
					// scale to exponential curve to downweight points distant from the
					// reference point
					grad2 = grad1 * StrictMath.exp(-1 * (dx * dx + dy * dy + dz * dz) / grad2 / grad2);

					// find where the mean corner level crosses the edges of this pixel

					meanValue = getMeanOfCornerIntensities(candX, candY, pixels, pixelType, complexMode,
						candZ, nCols, nRows);

					testPoints[0] = getCornerIntensity(candX, candY, candZ, pixels, pixelType, complexMode,
						nCols, nRows);
					testPoints[1] = getCornerIntensity(candX + 1, candY, candZ, pixels, pixelType, complexMode,
						nCols, nRows);
					testPoints[2] = getCornerIntensity(candX, candY + 1, candZ, pixels, pixelType, complexMode,
						nCols, nRows);
					testPoints[3] = getCornerIntensity(candX + 1, candY + 1, candZ, pixels, pixelType,
						complexMode, nCols, nRows);

					tx = 0;
					ty = 0;
					if (((testPoints[0] <= meanValue) && (meanValue < testPoints[1])) ||
						((testPoints[0] >= meanValue) && (meanValue > testPoints[1])))
					{
						tx = (meanValue - testPoints[0]) / (testPoints[1] - testPoints[0]);
					}
					else if (((testPoints[2] <= meanValue) && (meanValue < testPoints[3])) ||
						((testPoints[2] >= meanValue) && (meanValue > testPoints[3])))
					{
						tx = (meanValue - testPoints[2]) / (testPoints[3] - testPoints[2]);
						ty = 1.0;
					}
					else if (((testPoints[0] <= meanValue) && (meanValue < testPoints[2])) ||
						((testPoints[0] >= meanValue) && (meanValue > testPoints[2])))
					{
						ty = (meanValue - testPoints[0]) / (testPoints[2] - testPoints[0]);
					}
					else if (((testPoints[1] <= meanValue) && (meanValue < testPoints[3])) ||
						((testPoints[1] >= meanValue) && (meanValue > testPoints[3])))
					{
						tx = 1.0;
						ty = (meanValue - testPoints[1]) / (testPoints[3] - testPoints[1]);
					}
					final ContourPoint tmpPoint = new ContourPoint((float) (candX + tx), (float) (candY + ty),
						candZ, meanValue, grad2);

					// insert the contour point in the result list in the appropriate
					// position so that the list remains ordered
					int position = results.size();
					for (int i = 0; i < results.size(); i++)
					{
						if (results.get(i).getScore() < grad2)
						{
							position = i; // insert here
							break;
						}
					}
					results.add(position, tmpPoint);
				}
		return results;
	}

	/**
	 * Computes the gradient of a 2D patch of data.
	 * <p>
	 * The gradient is computed in the x and y directions by fitting a plane to the patch
	 * using linear regression. All elements of the patch must be stored in
	 * an array values[y][x] with the origin at [0][0]
	 *
	 * @param values     the patch for which the gradient must be computed.
	 *                   <code>values</code> has at least two rows and two columns.
	 * @param pixelXSize the pixel size in the x-direction, in mm.
	 * @param pixelYSize the pixel size in the y-direction, in mm.
	 * @return the derivatives in the x and y directions, divided by the pixel size along each axis,
	 * or a zero vector if the fit is singular.
	 */
	static Vector2d getGrad(final double[][] values,
	                        final float pixelXSize,
	                        final float pixelYSize)
	{
		final int nRows = values.length;
		final int nCols = values[0].length;
		final int max = nRows * nCols;

		double Sx = 0.0, Sy = 0.0, Sxy = 0.0, Sx2 = 0.0;
		double Sy2 = 0.0, Sv = 0.0, Svx = 0.0, Svy = 0.0;

		// Least-squares fit of v = a + b*i + c*j over the patch, with i and j as patch indices.
		// The sums are the entries of the normal equations.
		for (int j = 0; j < nRows; j++)
			for (int i = 0; i < nCols; i++)
			{
				Sx += i;
				Sy += j;
				Sxy += j * i;
				Sx2 += i * i;
				Sy2 += j * j;
				Sv += values[j][i];
				Svx += values[j][i] * i;
				Svy += values[j][i] * j;
			}
		final double[][] Ainv = new double[3][3];
		double[][] A = new double[3][3];

		A[0][0] = (double) max;
		A[0][1] = Sx;
		A[0][2] = Sy;
		A[1][0] = Sx;
		A[1][1] = Sx2;
		A[1][2] = Sxy;
		A[2][0] = Sy;
		A[2][1] = Sxy;
		A[2][2] = Sy2;
		// inverse A
		final double detA = A[0][0] * (A[1][1] * A[2][2] - A[1][2] * A[2][1]) +
			A[0][1] * (A[1][2] * A[2][0] - A[1][0] * A[2][2]) +
			A[0][2] * (A[1][0] * A[2][1] - A[1][1] * A[2][0]);
		// The determinant is zero only for a degenerate patch, such as a single row or column.
		// Callers here always pass at least 3 x 3.
		if (detA == 0)
			return new Vector2d();
		else
		{
			// Ainv is the adjugate of A divided by its determinant. Only rows 1 and 2 are used,
			// giving b and c.
			Ainv[0][0] = (1 / detA) * (A[1][1] * A[2][2] - A[1][2] * A[2][1]);
			Ainv[0][1] = (-1 / detA) * (A[0][1] * A[2][2] - A[0][2] * A[2][1]);
			Ainv[0][2] = (1 / detA) * (A[0][1] * A[1][2] - A[0][2] * A[1][1]);
			Ainv[1][0] = (-1 / detA) * (A[1][0] * A[2][2] - A[1][2] * A[2][0]);
			Ainv[1][1] = (1 / detA) * (A[0][0] * A[2][2] - A[0][2] * A[2][0]);
			Ainv[1][2] = (-1 / detA) * (A[0][0] * A[1][2] - A[0][2] * A[1][0]);
			Ainv[2][0] = (1 / detA) * (A[1][0] * A[2][1] - A[1][1] * A[2][0]);
			Ainv[2][1] = (-1 / detA) * (A[0][0] * A[2][1] - A[0][1] * A[2][0]);
			Ainv[2][2] = (1 / detA) * (A[0][0] * A[1][1] - A[0][1] * A[1][0]);
			// Worked example: a 3 x 3 patch with v = 2*i gives Dx = 2 and Dy = 0 per pixel. With
			// 0.5 mm pixels the result is (4, 0) per mm.
			final double Dx = Ainv[1][0] * Sv + Ainv[1][1] * Svx + Ainv[1][2] * Svy;
			final double Dy = Ainv[2][0] * Sv + Ainv[2][1] * Svx + Ainv[2][2] * Svy;
			// divide by the pixel sizes so that the gradient is per mm rather than per pixel
			return new Vector2d(Dx / pixelXSize, Dy / pixelYSize);
		}
	} // getGrad (2D)

	/**
	 * Computes the gradient of a 3D patch of data.
	 * <p>
	 * The gradient is computed in the x, y and z directions by fitting a linear function to the patch
	 * using linear regression. All elements of the patch must be stored in
	 * an array values[slice][y][x] with the origin at [0][0][0]
	 *
	 * @param values         the patch for which the gradient must be computed.
	 * @param pixelXSize     the pixel size in the x-direction, in mm.
	 * @param pixelYSize     the pixel size in the y-direction, in mm.
	 * @param sliceThickness the pixel size in the z-direction, in mm.
	 * @return the derivatives in the x, y and z directions, divided by the pixel size along each axis.
	 */
	static Vector3d getGrad(final double[][][] values,
	                        final float pixelXSize,
	                        final float pixelYSize,
	                        final float sliceThickness)
	{
		final int nRows = values[0].length;
		final int nCols = values[0][0].length;
		final int nSlices = values.length;
		final int max = nRows * nCols * nSlices;

		double Sx = 0.0, Sy = 0.0, Sz = 0.0;
		double Sx2 = 0.0, Sy2 = 0.0, Sz2 = 0.0;
		double Sxy = 0.0, Sxz = 0.0, Syz = 0.0;
		double Sv = 0.0, Svx = 0.0, Svy = 0.0, Svz = 0.0;

		// Least-squares fit of v = a + b*i + c*j + d*k, with k the slice index within the patch.
		for (int k = 0; k < nSlices; k++)
			for (int j = 0; j < nRows; j++)
				for (int i = 0; i < nCols; i++)
				{
					Sz += k;
					Sy += j;
					Sx += i;
					Sz2 += k * k;
					Sy2 += j * j;
					Sx2 += i * i;
					Sxy += i * j;
					Sxz += i * k;
					Syz += j * k;
					Sv += values[k][j][i];
					Svx += values[k][j][i] * i;
					Svy += values[k][j][i] * j;
					Svz += values[k][j][i] * k;
				}
		// products of the coordinate sums
		final double SxSx = Sx * Sx;
		final double SySy = Sy * Sy;
		final double SzSz = Sz * Sz;
		final double SxSy = Sx * Sy;
		final double SxSz = Sx * Sz;
		final double SySz = Sy * Sz;
		// inverse of the determinant of the normal equations
		final double invDet = 1.0 / (max * Syz * Syz * Sx2 - max * Sz2 * Sy2 * Sx2 - 2.0 * max * Sxy * Sxz * Syz
			+ max * Sxz * Sxz * Sy2 + max * Sz2 * Sxy * Sxy + Sz * Sz * Sx2 * Sy2 - 2.0 * SySz * Sx2 * Syz
			+ Sz2 * SySy * Sx2 + 2.0 * Sx * Sxy * Sz * Syz - SxSx * Syz * Syz - 2.0 * SxSz * Sxz * Sy2
			- Sxy * Sxy * SzSz + 2.0 * Sy * Sxz * Sxy * Sz + 2.0 * SxSy * Sxz * Syz - SySy * Sxz * Sxz
			+ SxSx * Sz2 * Sy2 - 2.0 * Sx * Sz2 * Sy * Sxy);
		final double Dx = -1.0 * ((-max * Svx * Syz * Syz + max * Sxy * Syz * Svz - max * Sxy * Svy * Sz2
			+ max * Svx * Sz2 * Sy2 - max * Sxz * Svz * Sy2 + max * Sxz * Syz * Svy - SzSz * Svx * Sy2
			+ SzSz * Sxy * Svy - Sy * Svy * Sz * Sxz - Sy * Syz * Sxz * Sv + 2.0 * Sy * Syz * Sz * Svx
			+ Sz * Sxz * Sv * Sy2 + SySy * Sxz * Svz - SySy * Svx * Sz2 + Sx * Sv * Syz * Syz
			- SxSz * Syz * Svy + SxSz * Svz * Sy2 - Sx * Sv * Sz2 * Sy2 - SxSy * Syz * Svz
			+ SxSy * Svy * Sz2 + Sy * Sxy * Sv * Sz2 - Sz * Syz * Sxy * Sv - Sy * Sxy * Sz * Svz) * invDet);
		final double Dy = (float) ((-max * Svy * Sz2 * Sx2 + max * Syz * Svz * Sx2 + max * Svx * Sz2 * Sxy
			- max * Syz * Sxz * Svx + max * Svy * Sxz * Sxz - max * Sxz * Svz * Sxy - Sx2 * Syz * Sz * Sv
			- Sx2 * SySz * Svz + Sx2 * Svy * SzSz + Sx2 * Sy * Sv * Sz2 - Sxy * Sx * Sv * Sz2
			+ SxSy * Sxz * Svz + Sxy * SxSz * Svz + Sxy * Sz * Sxz * Sv - SxSy * Svx * Sz2
			+ Sy * Sxz * Sz * Svx - Sy * Sxz * Sxz * Sv - Syz * SxSx * Svz - Sxy * SzSz * Svx
			+ Svy * SxSx * Sz2 + Syz * Sx * Sxz * Sv + Syz * SxSz * Svx - 2.0 * Svy * SxSz * Sxz) * invDet);
		final double Dz = (float) ((max * Syz * Svy * Sx2 - max * Svz * Sy2 * Sx2 - max * Sxy * Sxz * Svy
			- max * Syz * Sxy * Svx + max * Sxz * Svx * Sy2 + max * Svz * Sxy * Sxy - SySz * Sx2 * Svy
			+ Svz * SySy * Sx2 + Sz * Sv * Sx2 * Sy2 - Syz * Sy * Sv * Sx2 - Sx * Sxz * Sv * Sy2
			+ SxSy * Sxz * Svy + Sx * Sxy * Sz * Svy + Sy * Sxz * Sxy * Sv - SxSz * Svx * Sy2
			- SxSx * Syz * Svy + Sx * Syz * Sy * Svx + Sxy * Sz * Sy * Svx - 2.0 * Sx * Svz * Sy * Sxy
			+ Sx * Syz * Sxy * Sv - Sxy * Sxy * Sz * Sv + SxSx * Svz * Sy2 - SySy * Sxz * Svx) * invDet);
		// divide by the pixel sizes so that the gradient is per mm rather than per pixel
		return new Vector3d(Dx / pixelXSize, Dy / pixelYSize, Dz / sliceThickness);
	} // getGrad (3D)

	// The following arrays give the offsets for the position of the contour
	//    ______(1,1)
	//    |    |
	//    |____|(1,2)
	// (2,1)  (2,2)

	private static final byte[] CORNER_COL_OFFSETS = {1, 2, 2, 1, 1};
	/**
	 * Read in pairs, consecutive entries walk the corners of a pixel clockwise from top left and
	 * back: top edge, right edge, bottom edge, left edge. The fifth entry repeats the first so
	 * that entry i + 1 always exists.
	 */
	private static final byte[] CORNER_ROW_OFFSETS = {1, 1, 2, 2, 1};

	/**
	 * Finds a starting point for the contour on the edges of the given pixel.
	 */
	private static ContourPoint findContourStart(final double contourLevel,
	                                             final int col,
	                                             final int row,
	                                             final int slice,
	                                             final double cornerIntensities[][],
	                                             final int nCols,
	                                             final int nRows)
	{
		for (int i = 0; i < CORNER_COL_OFFSETS.length - 1; i++)
		{
			final double tmpLevel1 = cornerIntensities[row + CORNER_ROW_OFFSETS[i]][col + CORNER_COL_OFFSETS[i]];
			final double tmpLevel2 = cornerIntensities[row + CORNER_ROW_OFFSETS[i + 1]][col + CORNER_COL_OFFSETS[i + 1]];
			// Both ends are inclusive, so a corner exactly at the level brackets it.
			if (((tmpLevel1 <= contourLevel) && (contourLevel <= tmpLevel2)) ||
				((tmpLevel1 >= contourLevel) && (contourLevel >= tmpLevel2)))
			{
				// find the exact contour point along this line
				float fraction =
					(float) ((contourLevel - tmpLevel1) / (tmpLevel2 - tmpLevel1));
				// Edges 2 and 3 run right to left and bottom to top, so the fraction is flipped to
				// measure from the left or top corner. For the bottom edge walked from 10 to 30
				// with level 15, 0.25 from the right becomes 0.75 from the left.
				if (i > 1)
					fraction = 1.0f - fraction;
				float tmpX, tmpY;
				if (CORNER_COL_OFFSETS[i] != CORNER_COL_OFFSETS[i + 1])
				{ // not vertical line
					tmpX = col + fraction;
					tmpY = row + CORNER_ROW_OFFSETS[i] - 1;
				}
				else
				{ // vertical line
					tmpX = col + CORNER_COL_OFFSETS[i] - 1;
					tmpY = row + fraction;
				}
				return new ContourPoint(tmpX, tmpY, slice, contourLevel, 0.0d);
			}
		}
		return null;
	}


	/**
	 * Splits this contour at its first self-intersection (searching from the given vertex) into two contours,
	 * and splits those recursively.
	 *
	 * @param offset the vertex at which to start the search.
	 * @param worker the worker which may be used for cancellation.
	 * @return the list of contours; this contour alone if it doesn't intersect itself.
	 */
	private List<ContourROI> splitSelfIntersecting(final int offset,
	                                               final ContourWorker worker)
	{
		final List<ContourROI> contourList = new LinkedList<ContourROI>();
		Line2D tmpLine1 = new Line2D.Double();
		Line2D tmpLine2 = new Line2D.Double();
		int i;
		for (i = offset; i < nPoints; i++)
		{
			if (worker != null)
				worker.checkCancelled();
			if (i != nPoints - 1)
				tmpLine1.setLine(xpts[i], ypts[i], xpts[i + 1], ypts[i + 1]);
			else
				tmpLine1.setLine(xpts[i], ypts[i], xpts[0], ypts[0]);
			// Segment i is tested only against segments from i + 2 on, because neighbouring
			// segments share a vertex. The last segment closes back to vertex 0.
			for (int j = i + 2; j < nPoints; j++)
			{
				if (j != nPoints - 1)
					tmpLine2.setLine(xpts[j], ypts[j], xpts[j + 1], ypts[j + 1]);
				else
					tmpLine2.setLine(xpts[j], ypts[j], xpts[0], ypts[0]);

				// Segment 0 and the closing segment meet at vertex 0, so any pair involving either
				// is skipped.
				if ((i != 0) && // don't test first point on list
					(j != nPoints - 1) && // don't test last point on list
					(tmpLine1.intersectsLine(tmpLine2)))
				{
					// create polygon from the points outside i to j
					final List<Point2D.Double> points = new LinkedList<Point2D.Double>();
					// At the first crossing the polygon is cut in two. Vertices 0..i plus j +
					// 1..end form the outer piece, and i + 1..j form the loop between the crossing
					// segments. Each piece is split again recursively; the outer piece resumes at
					// i and the loop starts from 0. A piece the constructor rejects is dropped, so
					// the result can be empty.
					for (int k = 0; k <= i; k++)
						points.add(new Point2D.Double(xpts[k], ypts[k]));
					for (int k = j + 1; k < nPoints; k++)
						points.add(new Point2D.Double(xpts[k], ypts[k]));
					try
					{
						final ContourROI prefixROI = new ContourROI(points, getUserColour(), level);
						final List<ContourROI> prefixList = prefixROI.splitSelfIntersecting(i, worker);
						contourList.addAll(prefixList);
					}
					catch (ROIException e)
					{
						// do nothing
					}

					points.clear();
					// create polygon from the points i + 1 to j
					for (int k = i + 1; k <= j; k++)
						points.add(new Point2D.Double(xpts[k], ypts[k]));
					try
					{
						final ContourROI suffixROI = new ContourROI(points, getUserColour(), level);
						final List<ContourROI> suffixList = suffixROI.splitSelfIntersecting(0, worker);
						contourList.addAll(suffixList);
					}
					catch (ROIException e)
					{
						// do nothing
					}
					return contourList;
				} // crossing point
			} // j loop
		} // i loop
		// No crossing was found, so the contour is returned unsplit.
		contourList.add(this);
		return contourList;
	}

	/**
	 * Returns the capitalised name for this class of ROI, as it is presented to the user.
	 *
	 * @return the name for this class of ROI, as it is presented to the user.
	 */
	public static String getName()
	{
		return ("Contour");
	}

	/**
	 * Returns a brief description of this ROI instance.
	 *
	 * @return a brief description of this ROI instance.
	 */
	@Override
	public String getDescription()
	{
		return super.getDescription();
	} // getDescription method


	/**
	 * A simple test method.
	 *
	 * @param args the input image and the output ROI file.
	 */
	public static void main(String args[])
	{
		try
		{
			ReadableImage image = ImageUtils.getReadableImage(args[0]); // read the image to contour
			try
			{

			Object pixels = image.getPix();
			float pixXSize = image.getPixelXSize();
			float pixYSize = image.getPixelYSize();
			int nCols = image.getNCols();
			int nRows = image.getNRows();

			List<ContourROI> contours = ContourROI.getInstances(pixels,
				image.getPresentationPixelDataType(),
				(ComplexMode) null,
				(BitSet) null,
				0,
				nCols,
				nRows,
				pixXSize,
				pixYSize,
				(byte) 0, // colour
				86.0,
				IntensityRelation.UNKNOWN,
				false,
				false);

			File outfile = new File(args[1]);
			try (Writer output = new FileWriter(outfile))
			{
				try
				{
					// Restricting permissions is best effort. A file system without POSIX
					// permissions throws, and the file is left as created.
					Files.setPosixFilePermissions(outfile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
				}
				catch (Exception e)
				{
					// do nothing - just don't restrict file
				}
				// write the contours out as ROIs
				ROI.write(contours, output,
					"test", null,
					nCols, nRows,
					pixXSize, pixYSize,
					image.getPresentationPixelDataType(),
					(ComplexMode) null);
			}
			}
			finally
			{
				image.close();
			}
		}
		catch (Exception e)
		{
			// Any failure, including missing arguments, only prints its message.
			System.err.println("ContourROI: ERROR: " + e.getMessage());
		}
	} // method main

	/**
	 * Gets the default button icon for creating instances of this class of ROI.
	 *
	 * @return a contour icon.
	 */
	public static Icon getButtonIcon()
	{
		return ICON;
	}

} // ContourROI class

package com.velsavia.multisliceimage.roi;

import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;

/**
 * A worker thread to smooth Region of Interests.
 * <p>
 * Ensures that any point which causes a concave angle of less than a given size is moved to the
 * midpoint between its neighbouring points.  The idea is to make ROIs appear smooth.
 */
public class SmootherWorker extends MonitorWorker
{
    /**
     * The default minimum radius of concavity.
     */
    public static final float DEFAULT_MIN_RADIUS = 20.0f;

    /**
     * The frame that can add ROIs to an image.
     */
    private final CanAddROIToFrame canAddROIToFrame;

    /**
     * The ROI (relevant to the current image slice) to be smoothed.
     */
    private final IrregularROI roi;

    /**
     * The smoothed ROI.
     */
    private final IrregularROI smoothedROI;

    /**
     * The current image X pixel size.
     */
    private final float pixelXSize;

    /**
     * The current image Y pixel size.
     */
    private final float pixelYSize;

    /**
     * The minimum concave radius.
     */
    private final float minConcaveRadius;

    /**
     * Used internally to store the new X coordinates of the smoothed ROI.
     */
    private double[] newX;

    /**
     * Used internally to store the new Y coordinates of the smoothed ROI.
     */
    private double[] newY;

    /**
     * Constructs a SmootherWorker for the given ROI.
     *
     * @param canAddROIToFrame a frame that can add ROIs to an image, especially the one in which we want to add the ROIs; if this is null the
     *                         exchange is not done, and no messages are sent to the GUI ({@link CanAddROIToFrame#showStatus showStatus} or
     *                         {@link CanAddROIToFrame#showError showError}.
     * @param roi              the IrregularROI to create the smoothed version from.
     * @param pixelXSize       the image X pixel size (mm).
     * @param pixelYSize       the image Y pixel size (mm).
     */
    public SmootherWorker(CanAddROIToFrame canAddROIToFrame,
                          IrregularROI roi,
                          float pixelXSize,
                          float pixelYSize)
    {
        this(canAddROIToFrame, roi, pixelXSize, pixelYSize, DEFAULT_MIN_RADIUS);
    }

    /**
     * Constructs a SmootherWorker for the given ROI and radius.
     *
     * @param canAddROIToFrame a frame that can add ROIs to an image, especially the one in which we want to add the ROIs; if this is null the
     *                         exchange is not done, and no messages are sent to the GUI ({@link CanAddROIToFrame#showStatus showStatus} or
     *                         {@link CanAddROIToFrame#showError showError}.
     * @param roi              the IrregularROI to create the smoothed version from.
     * @param pixelXSize       the image X pixel size (mm).
     * @param pixelYSize       the image Y pixel size (mm).
     * @param minConcaveRadius any point which causes a concave angle smaller than this will be
     *                         moved to the midpoint between its neighbours.
     */
    public SmootherWorker(CanAddROIToFrame canAddROIToFrame,
                          IrregularROI roi,
                          float pixelXSize,
                          float pixelYSize,
                          float minConcaveRadius)
    {
        // With no frame the worker runs headless: no progress monitor is created, and done()
        // prints errors to standard error instead of the GUI.
        super(canAddROIToFrame == null ? null : canAddROIToFrame.getFrame(), "Smoother");
        this.canAddROIToFrame = canAddROIToFrame;
        this.roi = roi;
        // All smoothing goes into this clone. The original ROI stays unchanged, so done() can
        // exchange the old ROI for the new one as a single SMOOTH edit.
        this.smoothedROI = roi.clone();
        this.pixelXSize = pixelXSize;
        this.pixelYSize = pixelYSize;
        this.minConcaveRadius = minConcaveRadius;
    }

    @Override
    public ExitStatus doInBackground()
    {
        int counter = 0;
        try
        {
            if (this.canAddROIToFrame != null)
            {
                this.monitor = new ProgressMonitor(this.canAddROIToFrame.getFrame(),
                        "Smoothing ROI", "Iteration " + counter, 0, 100);
            }

            // make a pass over all the vertices of the ROI

            this.newX = new double[this.smoothedROI.nPoints];
            // The passes read and rewrite these working arrays, not the ROI's own points. The
            // clone's vertices are replaced from them only after the loop ends.
            this.newY = new double[this.smoothedROI.nPoints];
            for (int i = 0; i < this.smoothedROI.nPoints; i++)
            {
                this.newX[i] = this.smoothedROI.xpts[i];
                this.newY[i] = this.smoothedROI.ypts[i];
            }

            boolean isChanged = false;
            // Open curved lines take the overload without wrap-around, which never touches the end
            // vertices and keeps at least 2 points. Every other ROI is treated as a closed polygon
            // that keeps at least 3.
            if (this.roi instanceof CurvedLineROI)
            {
                CurvedLineROI cl = (CurvedLineROI) this.roi;
                // make a pass in two parts, with alternate vertices (so first and last are guaranteed not to be adjacent)
                isChanged = makeConvexIteration(cl, this.pixelXSize, this.pixelYSize, this.minConcaveRadius, false);
                // The |= makes a round count as changed if either half moved or removed a vertex.
                isChanged |= makeConvexIteration(cl, this.pixelXSize, this.pixelYSize, this.minConcaveRadius, true);
                // The loop ends on the first round where both halves report no change. That
                // includes a round whose removals were refused for leaving too few vertices.
                while (isChanged)
                {
                    // keep making passes until the ROI stops changing
                    counter++;
                    // Checked once per round, so a cancel takes effect between rounds; the
                    // resulting CancelledException is handled below.
                    checkCancelled(counter);

                    isChanged = makeConvexIteration(cl, this.pixelXSize, this.pixelYSize, this.minConcaveRadius, false);
                    isChanged |= makeConvexIteration(cl, this.pixelXSize, this.pixelYSize, this.minConcaveRadius, true);
                }
            }
            else
            {
                // make a pass in two parts, with alternate vertices (so first and last are guaranteed not to be adjacent)
                isChanged = makeConvexIteration(this.roi, this.pixelXSize, this.pixelYSize, this.minConcaveRadius, false);
                isChanged |= makeConvexIteration(this.roi, this.pixelXSize, this.pixelYSize, this.minConcaveRadius, true);
                while (isChanged)
                {
                    // keep making passes until the ROI stops changing
                    counter++;
                    checkCancelled(counter);

                    isChanged = makeConvexIteration(this.roi, this.pixelXSize, this.pixelYSize, this.minConcaveRadius, false);
                    isChanged |= makeConvexIteration(this.roi, this.pixelXSize, this.pixelYSize, this.minConcaveRadius, true);
                }
            }

            // we are done now
            this.smoothedROI.setVertices(this.newX, this.newY);
            this.smoothedROI.move();  // move the smoothed ROI to overlay the original ROI
        }
        catch (ROIException e)
        {
            this.errorMessage = "smoothing ROI failed: " + e.getMessage();
            return ExitStatus.ROI_ERROR;
        }
        catch (CancelledException e)
        {
            // Marks the worker cancelled without interrupting it, so done() skips both the error
            // report and the ROI exchange.
            this.cancel(false);

            return ExitStatus.CANCELLED_BY_USER;
        }
        catch (Throwable t)
        {
            // Any other failure is reported and turned into an exit status rather than escaping
            // the worker thread.
            ErrorConsole.report(t);
            this.errorMessage = t.toString();
            return ExitStatus.INTERNAL_ERROR;
        }

        return ExitStatus.NORMAL;
    }

    @Override
    public void done()
    {
        // This status is shown even on error or cancel; on error it is replaced straight away by
        // the error message.
        if (this.canAddROIToFrame != null)
            this.canAddROIToFrame.showStatus("ROI(s) smoothed");

        super.done();

        if (!this.isCancelled())
        {
            if (this.errorMessage != null)
            {
                if (this.canAddROIToFrame != null)
                {
                    this.canAddROIToFrame.showStatus(this.errorMessage);
                    this.canAddROIToFrame.showError(this.errorMessage);
                }
                else // command line mode
                    System.err.println("Smoother: ERROR: " + this.errorMessage + ".");
            }
            else // no error
                if (this.canAddROIToFrame != null)
                {
                    // Only in GUI mode is the result swapped in. Without a frame the caller
                    // fetches it with getSmoothedROI().
                    List<ROI> oldROIs = new LinkedList<ROI>();
                    oldROIs.add(this.roi);
                    List<ROI> newROIs = new LinkedList<ROI>();
                    newROIs.add(this.smoothedROI);

                    try
                    {
                        this.canAddROIToFrame.exchangeROIs(oldROIs, newROIs, ROIEditAction.SMOOTH);
                    }
                    catch (ROIException e)
                    {
                        this.canAddROIToFrame.showStatus(e.getMessage());
                        this.canAddROIToFrame.showError(e.getMessage());
                    }
                }
        }
    }

    /**
     * Get the results of this SmootherWorker.
     * The results are valid only after the doInBackground() method has run, and if isCancelled() returns false.
     *
     * @return the smoothed ROI.
     */
    public IrregularROI getSmoothedROI()
    {
        return this.smoothedROI;
    }

    /**
     * Make a single pass over the ROI, checking if the vertices define a convex shape.
     * <p>
     * If it does not, then clean up these vertices.
     * <p>
     * This algorithm is very greedy - it tries to eliminate as many vertices as possible.  It could be done better if
     * we used some sort of minimisation approach instead, but it seems to work OK.
     *
     * @param minConcaveRadius If any triplet of vertices cause a concavity with less than this radius, or with a vertex
     *                         angle smaller than PI/2, then the concavity is reduced by moving the central vertex to the
     *                         midpoint between the two outer vertices.
     * @param useOddNumbers    If true, check the odd numbered vertices (1, 3, 5, ...), otherwise check the vertex 0 and
     *                         the even numbered vertices (2, 4, 6, ...).
     * @return true if any concave points were found, otherwise false
     */
    private boolean makeConvexIteration(IrregularROI roi, float pixelXSize, float pixelYSize, float minConcaveRadius, boolean useOddNumbers)
    {
        // Each pass examines only one parity. Inside the main loop a vertex's two neighbours are
        // therefore of the other parity and are not moved by this pass.
        final Point2D.Double midPoint = new Point2D.Double();
        boolean[] removeVertices = new boolean[this.newX.length]; // we'll remove these if we need to
        // Neighbours closer than the sum of the pixel sizes cause the middle vertex to be removed
        // rather than moved. For example, 0.5 by 0.5 pixels give 1.0, so neighbours under 1.0
        // apart. The value is squared to compare with distanceSq without a square root.
        double maximumDistanceSq = (pixelXSize + pixelYSize) * (pixelXSize + pixelYSize);
        int concaveVertices = 0;
        boolean firstVertexChanged = false; // vertex 0 was moved or removed in this pass
        int verticesToBeRemoved = 0;
        // construct an area from the current points
        ROIArea nextArea = new ROIArea(IrregularGeneralPath.getIrregularGeneralPath(this.newX, this.newY, this.newX.length, true));

        // set up prev, cur and next co-ordinates
        double previousX = 0.0;
        double previousY = 0.0;
        double currentX = 0.0;
        double currentY = 0.0;
        double nextX = 0.0;
        double nextY = 0.0;

        // set up loop starting index
        int startIndex = 1;
        if (useOddNumbers)
            startIndex = 1;
        else
            startIndex = 2;

        // The even pass starts its loop at 2 because vertex 0 needs the last vertex as its
        // previous neighbour and is handled here instead.
        if (useOddNumbers == false) // even first loop
        {
            // first vertex - possibility of using last and second one
            previousX = this.newX[this.newX.length - 1];
            previousY = this.newY[this.newX.length - 1];
            currentX = this.newX[0];
            currentY = this.newY[0];
            nextX = this.newX[1];
            nextY = this.newY[1];
            double radius = radius(previousX, previousY, currentX, currentY, nextX, nextY);
            double apexAngle = apexAngle(previousX, previousY, currentX, currentY, nextX, nextY);
            // A vertex is a candidate if its local radius of curvature is under the limit or its
            // interior angle is acute. A straight run of distinct points gives an infinite radius
            // and an angle of PI, so it is never a candidate.
            if (radius < minConcaveRadius ||
                    apexAngle < Math.PI / 2)  // a concave point
            {
                midPoint.setLocation((previousX + nextX) / 2.0, (previousY + nextY) / 2.0);
                // Acute vertices are always treated. Otherwise a vertex is treated only if its
                // neighbours' midpoint lies outside the area, which is where that midpoint falls
                // for an inward-pointing vertex. Outward-bulging vertices are left alone.
                if (apexAngle < Math.PI / 2 || nextArea.contains(midPoint) == false) // this is not a deep concavity
                {
                    concaveVertices++;
                    firstVertexChanged = true;
                    // Close neighbours: the vertex is dropped. Far neighbours: it is moved onto
                    // the midpoint of the chord.
                    if (Point2D.distanceSq(previousX, previousY, nextX, nextY) < maximumDistanceSq)
                    {
                        removeVertices[0] = true;
                        verticesToBeRemoved++;
                    }
                    else
                    {
                        this.newX[0] = (previousX + nextX) / 2;
                        this.newY[0] = (previousY + nextY) / 2;
                    }
                }
            }
        }

        // main loop
        for (int i = startIndex; i < this.newX.length - 1; i += 2)
        {
            // get the previous, current and next co-ordinates
            previousX = this.newX[i - 1];
            previousY = this.newY[i - 1];
            currentX = this.newX[i];
            currentY = this.newY[i];
            nextX = this.newX[i + 1];
            nextY = this.newY[i + 1];
            double radius = radius(previousX, previousY, currentX, currentY, nextX, nextY);
            double apexAngle = apexAngle(previousX, previousY, currentX, currentY, nextX, nextY);
            if (radius < minConcaveRadius ||
                    apexAngle < Math.PI / 2)  // a concave point
            {
                midPoint.setLocation((previousX + nextX) / 2.0, (previousY + nextY) / 2.0);
                if (apexAngle < Math.PI / 2 || nextArea.contains(midPoint) == false) // this is not a deep concavity
                {
                    concaveVertices++;
                    if (Point2D.distanceSq(previousX, previousY, nextX, nextY) < maximumDistanceSq)
                    {
                        removeVertices[i] = true;
                        verticesToBeRemoved++;
                    }
                    else
                    {
                        this.newX[i] = (previousX + nextX) / 2;
                        this.newY[i] = (previousY + nextY) / 2;
                    }
                }
            }
        }

        // last vertex - possibility of using first and penultimate one
        if ((useOddNumbers && this.newX.length % 2 == 0) || (useOddNumbers == false && this.newX.length % 2 != 0 && firstVertexChanged == false))
        {
            // last vertex - possibility of using first and penultimate one
            previousX = this.newX[this.newX.length - 2];
            // The last vertex is examined only in the pass matching its parity: 6 vertices put
            // index 5 in the odd pass, 7 put index 6 in the even pass. The main loop stops before
            // it because its next neighbour wraps round to vertex 0.
            previousY = this.newY[this.newX.length - 2];
            currentX = this.newX[this.newX.length - 1];
            currentY = this.newY[this.newX.length - 1];
            nextX = this.newX[0];
            nextY = this.newY[0];
            double radius = radius(previousX, previousY, currentX, currentY, nextX, nextY);
            double apexAngle = apexAngle(previousX, previousY, currentX, currentY, nextX, nextY);
            if (radius < minConcaveRadius ||
                    apexAngle < Math.PI / 2)  // a concave point
            {
                midPoint.setLocation((previousX + nextX) / 2.0, (previousY + nextY) / 2.0);
                if (apexAngle < Math.PI / 2 || nextArea.contains(midPoint) == false) // this is not a deep concavity
                {
                    concaveVertices++;
                    if (Point2D.distanceSq(previousX, previousY, nextX, nextY) < maximumDistanceSq)
                    {
                        removeVertices[this.newX.length - 1] = true;
                        verticesToBeRemoved++;
                    }
                    else
                    {
                        this.newX[this.newX.length - 1] = (previousX + nextX) / 2;
                        this.newY[this.newX.length - 1] = (previousY + nextY) / 2;
                    }
                }
            }
        }

        if (verticesToBeRemoved != 0) // we have some concavities to remove
        {
            // Removal is all or nothing. If it would leave fewer than 3 vertices, none is removed
            // and the pass reports no change.
            if (this.newX.length - verticesToBeRemoved >= 3)  // we have enough points to create the next area
            {
                // get rid of the unwanted x and y co-ordinates
                int newIndex = -1;
                // Stable in-place compaction using flags indexed by the old positions, done before
                // the arrays are shortened. Example: flags on 1 and 3 of 6 vertices keep 0, 2, 4,
                // 5.
                for (int j = 0; j < this.newX.length; j++)
                {
                    if (removeVertices[j] == false)
                    {
                        newIndex++;
                        this.newX[newIndex] = this.newX[j];
                        this.newY[newIndex] = this.newY[j];
                    }
                }
                double[] tmpX = new double[this.newX.length - verticesToBeRemoved];
                double[] tmpY = new double[this.newX.length - verticesToBeRemoved];
                for (int j = 0; j < tmpX.length; j++)
                {
                    tmpX[j] = this.newX[j];
                    tmpY[j] = this.newY[j];
                }
                this.newX = tmpX;
                this.newY = tmpY;

                return true;  // we have made a change
            }
            else // removing the vertices would put us below 3 vertices
                return false;  // we have not made a change
        }
        else if (concaveVertices != 0) // we did some smoothing
            return true;
        else // there was no need to do anything
            return false;
    }


    /**
     * Make a single pass over the CurvedLineROI, checking if it is locally convex.
     * This algorithm is very greedy - it tries to eliminate as many vertices as possible.
     * If it does not, then clean up these vertices.
     *
     * @param minimumRadius If any triplet of vertices cause a concavity with less than this radius, or with a vertex
     *                      angle smaller than PI/2, then the concavity is reduced by moving the central vertex to the
     *                      midpoint between the two outer vertices.
     * @param useOddIndices if true, check the odd-index vertices (1, 3, 5, ...), if false, check the even-index vertices (2, 4, 6, ...).
     * @return true if any concave points were found, otherwise false.
     */
    boolean makeConvexIteration(CurvedLineROI roi, float pixelXSize, float pixelYSize, float minimumRadius, boolean useOddIndices)
    {
        // Same scheme as the closed version, but with no wrap-around and no area test, since an
        // open line has no inside. Vertex 0 and the last vertex are never examined, so the ends
        // stay fixed.
        boolean[] removeVertices = new boolean[this.newX.length]; // we'll remove these if we need to
        double maximumDistanceSq = (pixelXSize + pixelYSize) * (pixelXSize + pixelYSize);
        int concaveNotches = 0;
        int verticesToBeRemoved = 0;

        // set up loop starting index
        int startIndex = 1;
        if (useOddIndices)
            startIndex = 1;
        else
            startIndex = 2;

        // main loop
        for (int i = startIndex; i < this.newX.length - 1; i += 2)
        {
            // get the previous, current and next co-ordinate triplet
            double previousX = this.newX[i - 1];
            double previousY = this.newY[i - 1];
            double currentX = this.newX[i];
            double currentY = this.newY[i];
            double nextX = this.newX[i + 1];
            double nextY = this.newY[i + 1];
            double radius = radius(previousX, previousY, currentX, currentY, nextX, nextY);
            double apexAngle = apexAngle(previousX, previousY, currentX, currentY, nextX, nextY);
            if (radius < minimumRadius ||
                    apexAngle < Math.PI / 2)  // a concave notch
            {
                concaveNotches++;
                if (Point2D.distanceSq(previousX, previousY, nextX, nextY) < maximumDistanceSq)
                {
                    removeVertices[i] = true;
                    verticesToBeRemoved++;
                }
                else
                {
                    // move the central vertex to the midpoint
                    this.newX[i] = (previousX + nextX) / 2;
                    this.newY[i] = (previousY + nextY) / 2;
                }
            }
        }

        if (verticesToBeRemoved != 0) // we have some concavities to remove
        {
            // An open line may shrink to 2 vertices. Removal that would go below that is refused
            // entirely and the pass reports no change.
            if (this.newX.length - verticesToBeRemoved >= 2)  // we have enough points left
            {
                // get rid of the unwanted x and y co-ordinates
                int newIndex = -1;
                for (int j = 0; j < this.newX.length; j++)
                {
                    if (removeVertices[j] == false)
                    {
                        newIndex++;
                        this.newX[newIndex] = this.newX[j];
                        this.newY[newIndex] = this.newY[j];
                    }
                }
                double[] tmpX = new double[this.newX.length - verticesToBeRemoved];
                double[] tmpY = new double[this.newX.length - verticesToBeRemoved];
                for (int j = 0; j < tmpX.length; j++)
                {
                    tmpX[j] = this.newX[j];
                    tmpY[j] = this.newY[j];
                }
                this.newX = tmpX;
                this.newY = tmpY;

                return true;  // we have made a change
            }
            else // removing the vertices would put us below 2 vertices
                return false;  // we have not made a change
        }
        else if (concaveNotches != 0) // we did some smoothing
            return true;
        else // there was no need to do anything
            return false;
    }

    /**
     * Calculate the radius of curvature of the triplet of points given.
     *
     * @param x1 the X-coordinate of the first point
     * @param y1 the Y-coordinate of the first point
     * @param x2 the X-coordinate of the second point
     * @param y2 the Y-coordinate of the second point
     * @param x3 the X-coordinate of the third point
     * @param y3 the Y-coordinate of the third point
     * @return the radius.
     */
    private static double radius(double x1,
                                 double y1,
                                 double x2,
                                 double y2,
                                 double x3,
                                 double y3)
    {
        // get the mean length of the arms of the triplet
        double alpha = getLMean(x1, y1, x2, y2, x3, y3);

        // get the component of the mid-point offset normal to the chord from the first to the third point
        double[] offset = midpointOffset(x1, y1, x2, y2, x3, y3);
        double[] armComponent = normalComponent(offset, x1, y1, x3, y3);
        // Sagitta estimate R = L²/(2h), where L is the mean arm length and h is the middle point's
        // distance from the chord. For (0,0), (1,1), (2,0): L = √2, h = 1, R = 1, the exact
        // circumradius. Collinear points give h = 0 and an infinite radius.
        return (alpha * alpha) / 2.0 / StrictMath.sqrt(armComponent[0] * armComponent[0] + armComponent[1] * armComponent[1]);
    }

    /**
     * Calculate the apex angle at the second of the two-dimensional points given.
     * <p>
     * Uses the dot product of the two arms.
     *
     * @param x1 the X-coordinate of the first point
     * @param y1 the Y-coordinate of the first point
     * @param x2 the X-coordinate of the second point
     * @param y2 the Y-coordinate of the second point
     * @param x3 the X-coordinate of the third point
     * @param y3 the Y-coordinate of the third point
     * @return the angle, or 0.0 if vertices overlap.
     */
    private static double apexAngle(double x1,
                                    double y1,
                                    double x2,
                                    double y2,
                                    double x3,
                                    double y3)
    {
        // vector based method

        // compute the dot product between vectors (x1, y1) -> (x2, y2) and (x2, y2) -> (x3, y3)
        double a = x2 - x1;
        double b = y2 - y1;
        double dPDist1 = StrictMath.sqrt(a * a + b * b);
        a = x3 - x2;
        b = y3 - y2;
        double dPDist2 = StrictMath.sqrt(a * a + b * b);
        // Coincident neighbours return 0, which is below PI/2, so such a vertex is always a
        // candidate for smoothing.
        if (dPDist1 == 0.0 || dPDist2 == 0.0)
            return 0.0;
        else
        {
            // The arms are taken head to tail, so acos gives the turning angle and PI minus it is
            // the interior angle. That is PI for a straight run, PI/2 for a right angle and 0 for
            // a full reversal.
            double dotProduct = (x2 - x1) * (x3 - x2) + (y2 - y1) * (y3 - y2);

            // get the angle between the two vectors
            return Math.PI - StrictMath.acos(dotProduct / (dPDist1 * dPDist2));
        }
    }

    /**
     * Get the length of the mean of the lengths of the two-dimensional arms of the triplet of points given.
     *
     * @param x1 the X-coordinate of the first point
     * @param y1 the Y-coordinate of the first point
     * @param x2 the X-coordinate of the second point
     * @param y2 the Y-coordinate of the second point
     * @param x3 the X-coordinate of the third point
     * @param y3 the Y-coordinate of the third point
     * @return the length (in units consistent with the units of the points given).
     */
    private static double getLMean(double x1, double y1, double x2, double y2, double x3, double y3)
    {
        double l1 = StrictMath.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
        double l2 = StrictMath.sqrt((x3 - x2) * (x3 - x2) + (y3 - y2) * (y3 - y2));

        return (l1 + l2) / 2.0;
    }

    /**
     * Get a two-dimensional vector from the middle point of a triplet of points to the midpoint of the
     * first and third points.
     *
     * @param x1 the X-coordinate of the first point
     * @param y1 the Y-coordinate of the first point
     * @param x2 the X-coordinate of the second point
     * @param y2 the Y-coordinate of the second point
     * @param x3 the X-coordinate of the third point
     * @param y3 the Y-coordinate of the third point
     * @return a two-dimensional vector.
     */
    private static double[] midpointOffset(double x1, double y1, double x2, double y2, double x3, double y3)
    {
        double xOffset = (x1 + x3) / 2.0 - x2;
        double yOffset = (y1 + y3) / 2.0 - y2;

        double[] offset = new double[2];
        offset[0] = xOffset;
        offset[1] = yOffset;

        return offset;
    }

    /**
     * Get the component of the vector m normal to a vector emanating from a to b.
     *
     * @param m  a two-dimensional vector
     * @param x1 the X-coordinate of a.
     * @param y1 the Y-coordinate of a.
     * @param x2 the X-coordinate of b.
     * @param y2 the Y-coordinate of b.
     * @return a two-dimensional vector
     */
    private static double[] normalComponent(double[] m, double x1, double y1, double x2, double y2)
    {
        double[] unitNormal = unitNormal(x1, y1, x2, y2);
        // The unit normal array is scaled in place and returned as the projection of m onto it.
        double multiplier = scalarProduct(m, unitNormal);
        unitNormal[0] = unitNormal[0] * multiplier;
        unitNormal[1] = unitNormal[1] * multiplier;

        return unitNormal;
    }

    /**
     * Get a vector normal to a vector starting at a and ending at b and of unit length.
     *
     * @param x1 the X-coordinate of a.
     * @param y1 the Y-coordinate of a.
     * @param x2 the X-coordinate of b.
     * @param y2 the Y-coordinate of b.
     * @return a two-dimensional vector
     */
    private static double[] unitNormal(double x1, double y1, double x2, double y2)
    {
        double[] n = new double[2];

        double deltaX = x2 - x1;
        double deltaY = y2 - y1;

        // A vertical chord, or a zero-length one, gets the normal (1, 0); the other branch divides
        // by deltaX.
        if (deltaX == 0.0)
        {
            n[0] = 1.0;
            n[1] = 0.0;
        }
        else
        {
            // n·(dx, dy) = 0 and n[1] = |dx|/length give a unit perpendicular; e.g. chord (3, 4)
            // gives n = (-0.8, 0.6). Its sign is not fixed, which radius() does not need since it
            // uses only the magnitude.
            n[1] = StrictMath.sqrt((deltaX * deltaX) / (deltaX * deltaX + deltaY * deltaY));
            n[0] = -n[1] * deltaY / deltaX;
        }

        return n;
    }

    /**
     * Get the scalar (dot) product of two arrays of doubles.
     * <p>
     * Scalar product is undefined for dissimilarly sized arrays.
     *
     * @param a a array of doubles of any length.
     * @param b a array of doubles of the same length as a.
     * @return the scalar product, in the units of a x units of b.
     */
    static double scalarProduct(double[] a, double[] b)
    {
        // The length comes from a, so b must be at least as long; any extra entries in b are
        // ignored.
        int n = a.length;
        double sum = 0.0;

        for (int i = 0; i < n; i++)
            sum += a[i] * b[i];

        return sum;
    }

} // class SmootherWorker

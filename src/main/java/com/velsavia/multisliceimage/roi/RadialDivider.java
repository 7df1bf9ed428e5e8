package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.PixelDataType;
import com.velsavia.platform.Platform;
import com.velsavia.util.Anchor;
import com.velsavia.util.CancellableThread;
import com.velsavia.util.IndeterminateProgressMonitor;
import com.velsavia.util.LocaleIndependentFormats;
import com.velsavia.util.UIScaling;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.Adler32;

import lombok.SneakyThrows;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Point3f;

/**
 * A radial divider ROI for subdividing hollow ROIs used for annuli, such
 * as myocardium. Unlike most other ROIs, a radial divider has no spatial extent. Its shape is defined by the
 * number of segments and the angle of the division to be made.
 */
public class RadialDivider extends ROI implements Cloneable
{
    /**
     * Color used to draw the divider position.
     */
    private static final Color DEFAULT_DIVIDER_COLOUR = Color.YELLOW;

    /**
     * The description of the ROI when written to a file.
     */
    private static final String RADIAL_DIVIDER_DESCRIPTION = "RadialDivider";

    /**
     * Token read from ROI file for the angle, &theta;.
     */
    public static final String THETA_TOKEN = "Theta";

    /**
     * Token read from ROI file for the number of segments.
     */
    public static final String NSEG_TOKEN = "NSegments";

    /**
     * Squared tolerance, in screen pixels, within which a point picks the divider's handle.
     */
    private static final int TOL_SQ = (InsertionPointHandle.DIAMETER + 3) * (InsertionPointHandle.DIAMETER + 3) / 4;


    /**
     * The number of segments to divide the hollow ROI into.
     */
    int nSegments;

    /**
     * The angle of the divider, in radians.
     */
    double theta;

    /**
     * The percentage used to split the annulus into endocardial and epicardial parts, or null for no split.
     */
    private Integer endoEpicardiumSplitPercent;

    /**
     * List of {@link RadialDivider$Position}s of the centre for drawing for each slice.
     */
    List<RadialDivider$Position> positions = new ArrayList<>();

    /**
     * A RadialDivider ROI is typically used to define other ROIs. The following cache stores the ROIs currently defined
     * by the RadialDivider.
     */
    private List<RadialDivider$IntersectionCache> intersectionsCache = null;


    /**
     * Empty constructor.
     */
    RadialDivider()
        {
        }

    /**
     * Creates a new RadialDivider.
     *
     * @param slice          the slice number on which the ROI resides (use 0 if single-slice).
     * @param nSegments      the number of segments.
     * @param theta          the angle of the divider, in radians.
     * @param percentEndoEpi the percentage to split endo- and epi- boundaries for this ROI, or null for no split.
     */
    public RadialDivider(int slice, int nSegments, double theta, Integer percentEndoEpi)
        {
        // Theta is stored as given here, with no wrapping into [-PI, PI] as setTheta(double) does,
        // and no undo record is made.
        this.setSlice(slice);
        this.nSegments = nSegments;
        this.theta = theta;

        this.endoEpicardiumSplitPercent = percentEndoEpi;
        }


    /**
     * Set the number of segments.
     *
     * @param nSegments the new number of segments.
     */
    public void setNSegments(final int nSegments)
        {

        // deal with undo
        super.move();

        // Zero gives an empty array from getStats, one gives stats for the whole annulus, and a
        // negative count makes getStats fail when it sizes its result array.
        this.nSegments = nSegments;

        this.intersectionsCache = null; // cache no longer valid
        }

    /**
     * Get the number of segments.
     *
     * @return the number of segments.
     */
    public int getNSegments()
        {
        return this.nSegments;
        }

    /**
     * Set the angle for this object's divider.
     * <p>
     * The actual theta stored is between -PI and PI. If an angle is presented to this method
     * outside these limits, it is adjusted by multiples of 2*PI.
     *
     * @param theta The new angle for this object's divider, in radians.
     */
    public void setTheta(final double theta)
        {

        // deal with undo
        super.move();

        this.theta = theta;

        // Wrap into [-PI, PI] by whole turns, so 3*PI/2 becomes -PI/2. Values of exactly PI or -PI
        // are left unchanged.
        while(this.theta > Math.PI)
            this.theta -= (2.0 * Math.PI);

        while(this.theta < -Math.PI)
            this.theta += (2.0 * Math.PI);

        this.intersectionsCache = null; // cache no longer valid
        }

    /**
     * Set the angle for this object's divider in relation to the centre.
     *
     * @param pt            a point which is on the line presented by the divider.
     * @param indexOfSlice  the index of the slice to use, starting from 0.
     */
    public void setTheta(final Point pt, int indexOfSlice)
        {

        // Acts only once draw() has stored a handle for this slice. Before that, or after
        // getHollowROI has replaced the slice's Position, the point is ignored. An index beyond
        // the stored positions throws. Unlike setTheta(double), no undo record is made.
        RadialDivider$Position position = this.positions.get(indexOfSlice);
        if(position.handle != null)
            {
            Point2D centreForDrawing = position.drawCentre;

            double x = pt.getX() - centreForDrawing.getX();
            double y = pt.getY() - centreForDrawing.getY();

            // A point exactly on the drawn centre gives no direction, so theta keeps its old
            // value. atan2 already returns a value in [-PI, PI], so no wrapping is needed.
            if((x != 0.0) || (y != 0.0))
                {
                // Measured in screen coordinates, relative to the centre stored by the last draw.
                this.theta = StrictMath.atan2(y, x);
                this.intersectionsCache = null; // cache no longer valid
                }
            }
        }

    /**
     * Get the 2D position of the centre for a slice.
     *
     * @param indexOfSlice the slice index, starting from 0.
     * @return the centre position.
     */
    public Point2d getCentre(int indexOfSlice)
        {
        // Slices padded by getHollowROI hold null, so they give null here. An index at or beyond
        // the list size throws instead.
        RadialDivider$Position position = this.positions.get(indexOfSlice);

        if(position != null)
            return position.centre;
        else
            return null;
        }

    /**
     * Get the angle for this divider.
     *
     * @return the angle of the divider, in radians.
     */
    public double getTheta()
        {
        return this.theta;
        }

    /**
     * Set the percentage used to split the annulus into endocardial and epicardial parts.
     *
     * @param endoEpiPct the split percent, or null for no split.
     */
    public void setEndoEpicardiumSplitPercent(Integer endoEpiPct)
        {
        this.endoEpicardiumSplitPercent = endoEpiPct;
        }


    /**
     * Convert an array of ROIs to a single HollowROI.
     * <p>
     * The closed ROI with the largest bounding-box area is used as the outer ROI and the one with the next
     * largest as the inner ROI, unless there is a single HollowROI.
     *
     * @param rois    array of ROIs describing outer and inner ROIs of the annulus. Only closed ROIs
     *                will be considered.
     * @param indexOfSlice index of the slice to get the ROIs for
     * @return a HollowROI
     */
    public HollowROI getHollowROI(ROI[] rois, int indexOfSlice)
        {

        // make into a List
        List<ROI> roiList = new ArrayList<>(rois.length);
        for(ROI roi: rois)
            roiList.add(roi);

        return getHollowROI(roiList, indexOfSlice);
        }

    /**
     * Convert a List of ROIs to a single HollowROI, and store the centre of the divider for the slice.
     *
     * @param rois    List of ROIs describing outer and inner ROIs of the annulus. Only closed ROIs
     *                will be considered.
     * @param indexOfSlice index of the slice to get the ROIs for
     * @return a HollowROI made from clones of the selected ROIs.
     */
    private HollowROI getHollowROI(List<ROI> rois, int indexOfSlice)
        {
        // Throws ROIException (undeclared) when too few closed ROIs qualify. The element at index
        // 1 is taken as the inner ROI, and its centroid becomes the divider centre for this slice.
        List<ROI> outerAndInner = this.getROIsForHollowROI(rois);
        ROI innerROI = outerAndInner.get(1); // get the current centroid

        Point2d centroid = innerROI.getCentroid();

        // store the centre position for this slice
        while (this.positions.size() <= indexOfSlice)
            this.positions.add((RadialDivider$Position)null);

        // Each call replaces this slice's Position, which discards any handle stored by draw().
        // Handle picking works again only after the next draw. Lower slices with no centre yet
        // were padded with null just above.
        this.positions.set(indexOfSlice, new RadialDivider$Position(centroid));

        int i = 0;
        for(ROI roi: outerAndInner)
            {
            // The HollowROI is built from clones, so the caller's ROIs are not used in it. The
            // local list is changed in place.
            outerAndInner.set(i, roi.clone());
            i++;
            }

        return new HollowROI(outerAndInner, ROIState.NORMAL);
        }

    /**
     * Returns a List of ROIs used by the hollow ROI. The first list element is the outer ROI and the second element
     * is the inner hollow.
     * @param rois the input ROIs
     * @return the outer ROI followed by the inner ROI, or a single HollowROI.
     */
    @SneakyThrows
    private List<ROI> getROIsForHollowROI(final List<ROI> rois)
        {
        final List<ROI> outerAndInner = new ArrayList<>(2); // outer and inner ROIs to be returned
        double largestArea, secondLargestArea;

        // first, reduce the list to those that can contribute
        List<ROI> smallerROIs = new ArrayList<>(rois.size());
        for(ROI roi: rois)
            {
            // Only closed shapes can bound an annulus. Open splines and curved lines are excluded,
            // and every other type is ignored without error.
            if (((roi instanceof SplineROI) && ! (roi instanceof OpenSplineROI)) ||
                ((roi instanceof IrregularROI) && ! (roi instanceof CurvedLineROI)) ||
                 (roi instanceof EllipticalROI))
                smallerROIs.add(roi);
            }

        // if there is exactly one Hollow ROI in the list, use it as the outer and inner ROIs
        int nROIs = smallerROIs.size();
        // A single HollowROI yields a one-element list.
        if ((nROIs == 1) && smallerROIs.get(0) instanceof HollowROI)
            {
            outerAndInner.add((HollowROI)smallerROIs.get(0));
            }
        else if (nROIs < 2)
            throw new ROIException("a radial divider can only be defined when there are at least 2 ROIs or one Hollow ROI");
        else
            {

            /*
             * Otherwise, find the ROI with the largest area, and another with the largest area not including the
             * largest:
             */
            largestArea = -Double.MAX_VALUE;
            // Outer and inner are chosen by bounding-box area, not true area. The fixed 256 x 256
            // grid with 1 mm pixels serves only the comparison. On a tie the earlier ROI wins,
            // because the test is strictly greater.
            int indexForLargestArea = -1;
            for(int i = 0; i < nROIs; ++i)
                {
                ROI roi = smallerROIs.get(i).clone();

                Rectangle2D r = roi.getBoundingRectangle(256, 256, 1.0f, 1.0f);
                double testArea = (r.getWidth() * r.getHeight());
                if(testArea > largestArea)
                    {
                    largestArea = testArea;
                    indexForLargestArea = i;
                    }
                }

            // now the largest ROI not including the previous choice:
            secondLargestArea = -Double.MAX_VALUE;
            int indexForSecondLargestArea = -1;
            for(int i = 0; i < nROIs; ++i)
                {
                // The largest is skipped by index, not identity, so the same ROI listed twice can
                // become both outer and inner.
                if (i != indexForLargestArea)
                    {
                    ROI roi = smallerROIs.get(i).clone();
                    Rectangle2D r = roi.getBoundingRectangle(256, 256, 1.0f, 1.0f);
                    double testArea = (r.getWidth() * r.getHeight());

                    if(testArea > secondLargestArea)
                        {
                        secondLargestArea = testArea;
                        indexForSecondLargestArea = i;
                        }
                    }
                }

            // now we can set the outer and inner ROIs
            outerAndInner.add(smallerROIs.get(indexForLargestArea));
            // Both indices are set here, because at least two candidates remain.
            outerAndInner.add(smallerROIs.get(indexForSecondLargestArea));
            }

        return outerAndInner;
        }

    /**
     * Remove ROIs used to generate the RadialDivider ROI from a list of ROIs.
     *
     * @param allROIs a List of ROIs, from which the ROIs used are removed.
     */
    public void removeROIsUsed(List<ROI> allROIs)
        {
        // Throws ROIException (undeclared) under the same conditions as getHollowROI.
        // List.remove(Object) removes only the first matching element for each selected ROI.
        List<ROI> outerAndInnerROIs = getROIsForHollowROI(allROIs);
        for(ROI r: outerAndInnerROIs)
            allROIs.remove(r);
        }

    /**
     * Get the statistics for each segment of the annulus, with the epicardial segments following the
     * endocardial ones when an endo-/epicardial split is set.
     */
    @SneakyThrows
    public ROIStats[] getStats(final ROI[] rois,
                               final int indexToOuterROI,
                               final Object data,
                               final PixelDataType pdt,
                               final int nPreVoxels,
                               final int nForegroundVoxels,
                               final int nPostVoxels,
                               final float dx,
                               final float dy,
                               final ComplexMode complexStats)
        {
        // The outer-ROI index is used as the slice index, both for storing the centre and for
        // looking it up below. This call also replaces that slice's Position and clears its drawn
        // handle.
        final HollowROI h = this.getHollowROI(rois, indexToOuterROI);
        // Twice the maximum Feret diameter puts the wedge vertices outside the annulus wherever
        // the centre lies within it.
        double maxRadius = h.getFeret().getMax() * 2.0;

        HollowROI endoHROI = null;
        HollowROI epiHROI = null;
        if (this.endoEpicardiumSplitPercent != null)
            {
            // The split spline becomes the outer boundary of the endocardial part and the hollow
            // of the epicardial part. For example, a split of 50 passes 0.5.
            SplineROI s = h.splitLine(endoEpicardiumSplitPercent / 100.0f);
            List<ROI> innerROIs = new LinkedList<>();
            innerROIs.add(s);
            innerROIs.addAll(h.getInnerROIs());

            endoHROI = new HollowROI(innerROIs, ROIState.NORMAL);
            List<ROI> outerROIs = new LinkedList<>();
            outerROIs.add(s);
            outerROIs.add(h.getOuterROI());

            epiHROI = new HollowROI(outerROIs, ROIState.NORMAL);
            }

        // For example, 4 segments give PI/2 per segment. Zero segments leave the loop unrun and
        // the result array empty.
        final double tInc = (2.0 * Math.PI) / this.nSegments;

        Point2d centre = this.positions.get(indexToOuterROI).centre;

        // each segment is a triangle-like polygon from the centre through three points well outside the annulus
        double[] x    = new double[4];
        double[] y    = new double[4];
        x[0] = centre.getX();
        y[0] = centre.getY();

        IrregularROI ir;
        ROIStats[] allStats;
        // Endocardial stats fill [0, nSegments) and epicardial stats fill [nSegments,
        // 2*nSegments).
        if (this.endoEpicardiumSplitPercent == null)
            allStats = new ROIStats[this.nSegments];
        else
            allStats = new ROIStats[2*this.nSegments];

        // With one segment the wedge would span 2*PI and close on itself. Instead, the whole
        // annulus, or its two parts, is measured directly.
        if (this.nSegments == 1)
            {
            if (this.endoEpicardiumSplitPercent == null)
                allStats[0] = h.getStats(data, pdt, nPreVoxels, nForegroundVoxels, nPostVoxels,
                        dx, dy, complexStats);
            else
                {
                allStats[0] = endoHROI.getStats(data, pdt, nPreVoxels, nForegroundVoxels, nPostVoxels,
                        dx, dy, complexStats);
                allStats[1] = epiHROI.getStats(data, pdt, nPreVoxels, nForegroundVoxels, nPostVoxels,
                        dx, dy, complexStats);
                }
            }
        else
            {

            double angle;
            int iSeg;
            for(iSeg = 0; iSeg < this.nSegments; ++iSeg)
                {
                angle = this.theta + iSeg * tInc;
                x[1] = centre.getX() + maxRadius * StrictMath.cos(angle);
                y[1] = centre.getY() + maxRadius * StrictMath.sin(angle);
                // The middle vertex stops the wedge collapsing when a segment spans PI, since with
                // 2 segments the two end vertices lie on a line through the centre. With 4
                // segments, segment 0 spans theta to theta+PI/2, with its middle vertex at
                // theta+PI/4.
                x[2] = centre.getX() + maxRadius * StrictMath.cos(angle + tInc / 2.0);
                y[2] = centre.getY() + maxRadius * StrictMath.sin(angle + tInc / 2.0);
                x[3] = centre.getX() + maxRadius * StrictMath.cos(angle + tInc);
                y[3] = centre.getY() + maxRadius * StrictMath.sin(angle + tInc);
                ir = new IrregularROI(x, y, x.length, ROIState.NORMAL);

                    if (this.endoEpicardiumSplitPercent == null)
                        {
                        // A segment that misses the annulus aborts the whole computation. The
                        // message gives a 1-based segment number.
                        List<ROI> rois1 = h.intersect(ir);
                        if(rois1 == null || rois1.size() == 0)
                            throw new ROIException("empty intersection for radial segment " + (iSeg + 1));

                        allStats[iSeg] = ROI.getStats(rois1,
                                data,
                                pdt,
                                nPreVoxels, nForegroundVoxels, nPostVoxels,
                                dx, dy,
                                CombineMode.UNION,
                                MaskAction.NONE,
                                MaskMode.HALF,
                                0.0,
                                complexStats);
                        }
                    else
                        {
                        List<ROI> rois1 = new LinkedList<>();
                        // An empty intersection in either part aborts the whole call.
                        rois1.addAll(endoHROI.intersect(ir));
                        if(rois1 == null || rois1.size() == 0)
                            throw new ROIException("empty endocardial intersection for radial segment " + (iSeg + 1));

                        List<ROI> rois2 = new LinkedList<>();
                        rois2.addAll(epiHROI.intersect(ir));
                        if(rois2 == null || rois2.size() == 0)
                            throw new ROIException("empty epicardial intersection for radial segment " + (iSeg + 1));

                        allStats[iSeg] = ROI.getStats(rois1,
                                data,
                                pdt,
                                nPreVoxels, nForegroundVoxels, nPostVoxels,
                                dx, dy,
                                CombineMode.UNION,
                                MaskAction.NONE,
                                MaskMode.HALF,
                                0.0,
                                complexStats);

                        allStats[iSeg+nSegments] = ROI.getStats(rois2,
                                data,
                                pdt,
                                nPreVoxels, nForegroundVoxels, nPostVoxels,
                                dx, dy,
                                CombineMode.UNION,
                                MaskAction.NONE,
                                MaskMode.HALF,
                                0.0,
                                complexStats);
                        }
                }
            }

        return allStats;
        }

    /**
     * Get the annular thickness in each of the segments defined by the RadialDivider.
     * <p>
     * There must be exactly 2 ROIs which fully encircle each other, to define an enclosed, annular region. One must be
     * located inside the other.
     *
     * @param rois          the two ROIs that define an annulus.
     * @param nSubdivisions the number of subdivisions in each segment to take line measurements.
     * @return annular thickness in ROI coordinates for N segments, where N is the number of segments defined by the
     * RadialDivider.
     */
    @SneakyThrows
    public double[] getAnnularThickness(ROI[] rois, int nSubdivisions)
        {

        if(rois.length != 2)
            throw new ROIException("must be 2 ROIs");

        List<ROI> roiList = new LinkedList<>();
        roiList.add(rois[0]);
        roiList.add(rois[1]);

        try
            {
            final HollowROI h = new HollowROI(roiList, ROIState.NORMAL);
            ROI annularOuterROI = h.getOuterROI();
            ROI innerCentreROI = h.getInnerROIs().get(0);

            // the following is a big approximation for the radius of the outer ROI.
            double maxRadius = annularOuterROI.getFeret().getMax(); // bigger than it needs to be
            Point2d centroid = innerCentreROI.getCentroid();

            // For example, 4 segments with 3 subdivisions sample at t+PI/12, t+PI/4 and t+5*PI/12
            // within each segment. Zero subdivisions leave every thickness as 0/0, which is NaN.
            final double deltaT = 2.0 * Math.PI / (double)this.nSegments;
            final double deltaSub = deltaT /  (double)nSubdivisions;
            double t, subAngle;
            double[] dR = new double[this.nSegments];
            int iSeg, iSub;
            List<ROI> rois1;
            LineROI lROI;
            for(iSeg = 0; iSeg < this.nSegments; ++iSeg)
                {
                t = this.theta + iSeg * deltaT;
                for(iSub = 0; iSub < nSubdivisions; ++iSub)
                    {
                    subAngle = t + ((double)iSub + 0.5) * deltaSub;// pick a midpoint
                    lROI = new LineROI(centroid.getX(),
                                       centroid.getY(),
                                       centroid.getX() + maxRadius * StrictMath.cos(subAngle),
                                       centroid.getY() + maxRadius * StrictMath.sin(subAngle));

                    // Each sample line runs from the inner ROI's centroid outward. All resulting
                    // pieces are summed, so a line that crosses the annulus twice counts both
                    // crossings.
                    rois1 = h.intersect(lROI);
                    if(rois1 == null)
                        throw new ROIException("radial line did not intersect annulus");
                    if(rois1.size() < 1)
                        throw new ROIException("radial line intersection with annulus resulted in no ROIs");
                    for (ROI r: rois1)
                        {
                        if(!(r instanceof LineROI))
                            throw new ROIException("radial line intersection with annulus resulting in a " + r.getClass().getSimpleName() + " ROI");
                        dR[iSeg] += ((LineROI) r).getLength();
                        }
                    }
                // Mean over the subdivisions. Any piece that is not a line aborts the whole call.
                dR[iSeg] /= (double)nSubdivisions;
                }

            return dR;
            }
        catch(ROIException e)
            {
            // Only ROIException is rewrapped with this prefix. Other exceptions pass through
            // unchanged.
            throw new ROIException("could not form annulus: " + e.getMessage(), e);
            }
        }

    /**
     * Get the description of this ROI suitable for saving it in a ROI file.
     *
     * @param shape    the text to which the angle and number of segments are appended.
     * @param checksum the checksum to update with the saved values.
     *
     * @return A String describing this ROI.
     */
    @Override
    String getSaveDescription(String shape, Adler32 checksum)
        {
        // angle
        updateChecksum(checksum, this.theta, LocaleIndependentFormats.SIX_DP_FORMAT);

        // number of segments
        updateChecksum(checksum, this.nSegments);

        // The checksum covers theta in radians, but the text holds degrees, so PI/2 is written as
        // 90 to six decimal places. setShape expects exactly this order: Theta, then a semicolon,
        // then NSegments.
        return shape + THETA_TOKEN + "=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.theta * 180.0 / Math.PI) + "; " +
               NSEG_TOKEN + "=" + LocaleIndependentFormats.NO_DP_FORMAT.format(this.nSegments) + Platform.LINE_SEPARATOR;
        }

    @Override
    boolean setShape(ROIStreamTokenizer stream) throws IOException
        {
        double num;

        // Get the angle:
        if(stream.nextToken() == StreamTokenizer.TT_WORD &&
                stream.sval.compareToIgnoreCase(THETA_TOKEN) == 0)
            {
            if(stream.nextToken() != '=')
                throw new IOException("expected \"=\" while reading theta" +
                        " of " + this.getDescription() + " ROI, got " + stream.toString());

            num = stream.getNumber("theta of " + this.getDescription() + " ROI");
            // Degrees from the file are converted to radians and wrapped into [-PI, PI]. This also
            // records an undo step and clears the intersection cache.
            this.setTheta(num * Math.PI / 180.0);
            // found angle
            }
        else
            throw new IOException("expected Keyword \"" + THETA_TOKEN + "\" got " + stream.toString());


        // do we have a semi-colon?
        if(stream.nextToken() != ';')
            throw new IOException("expected \";\" while reading " + this.getDescription() + " ROI, got " + stream.toString());

        // Get the number of segments
        if(stream.nextToken() == StreamTokenizer.TT_WORD &&
                stream.sval.compareToIgnoreCase(NSEG_TOKEN) == 0)
            {
            if(stream.nextToken() != '=')
                throw new IOException("expected \"=\" while reading number of segments" +
                        " of " + this.getDescription() + " ROI, got " + stream.toString());

            // Unlike setNSegments, this stores the count directly, with no undo record and no
            // clearing of the intersection cache.
            this.nSegments = stream.getInteger("number of segments of " + this.getDescription() + " ROI");
            }
        else
            throw new IOException("expected Keyword \"" + NSEG_TOKEN + "\" got " + stream.toString());

        return true;
        }

    @Override
    public void set(ROI roi)
        {
        final RadialDivider rdROI;

        if(roi instanceof RadialDivider)
            {

            // Only theta and the segment count are copied. The split percentage and the per-slice
            // centres of this ROI are kept.
            rdROI = (RadialDivider)roi;

            // deal with undo
            super.move();
            this.setTheta(rdROI.theta);
            this.setNSegments(rdROI.nSegments);
            }

        else
            throw new ClassCastException("cannot set the geometry of a " + this.getClass().getSimpleName() + " ROI from a " + roi.getClass().getSimpleName() + " ROI");
        }

    /**
     * Get a newly-instantiated copy of this ROI.
     *
     * @return A newly-instantiated copy of this ROI.
     */
    @Override
    public ROI getCopy()
        {
        // The copy keeps the slice, theta, count and split percentage, but starts with no
        // per-slice centres or cached intersections.
        RadialDivider divider = new RadialDivider(this.getSlice(), this.nSegments, this.theta, this.endoEpicardiumSplitPercent);
        return (ROI)divider;
        }

    /**
     * Clone a RadialDivider instance.
     *
     * @return A clone of this instance.
     */
    @Override
    public RadialDivider clone()
        {
        return (RadialDivider)super.clone();
        }


    /**
     * Returns a description of this RadialDivider.
     *
     * @return a description of this RadialDivider.
     */
    @Override
    public String toString()
        {
        return this.getDescription() + " theta=" + this.getTheta() +
                ", N segments=" + this.getNSegments();
        }

    /**
     * Returns a description of this RadialDivider.
     *
     * @return a description of this RadialDivider.
     */
    @Override
    public String getDescription()
        {
        return getName();
        }

    /**
     * Return a descriptive name for this ROI suitable for use in GUIs.
     *
     * @return a descriptive name for this ROI suitable for use in GUIs.
     */
    public static String getName()
        {
        return RADIAL_DIVIDER_DESCRIPTION;
        }

    @Override
    Insets getAnnotationMargins() { return null; }

    @Override
    Anchor getAnnotationAnchor() { return null; }

    @Override
    public Feret getFeret()
        {
        return new Feret(0.0, 0.0);
        }

    @Override
    public double getPerimeter()
        {
        return 0.0;
        }

    @Override
    public Point2d getCentroid()
        {
        // The divider has no area of its own. The per-slice centre is available from getCentre.
        return null;
        }

    /**
     * Return the outline of this object as a list of points.
     *
     * @return an empty list, since a RadialDivider has no outline.
     */
    @Override
    List<Point2d> getPerimeterPoints()
        {
        return new ArrayList<>(0);
        }

    /**
     * Get the color to use for drawing the divider.
     * @return associated color.
     */
    public static Color getDividerColor()
        {
        return DEFAULT_DIVIDER_COLOUR;
        }

    /**
     * Find out whether this ROI would be visible on the given slice.
     *
     * @param indexOfSlice index of the slice, starting from 0.
     * @param siblings     a List of ROIs that define the annulus.
     *
     * @return True if the ROI would be visible on the given slice. False otherwise.
     */
    public boolean isVisible(int indexOfSlice, List<ROI> siblings)
        {
        try
            {
            if (false)
                throw (ROIException)null; // getHollowROI() throws ROIException without declaring it
            // Visible means the siblings can form an annulus on this slice. The call also replaces
            // the slice's Position and clears its drawn handle.
            this.getHollowROI(siblings, indexOfSlice);
            return true;
            }
        catch(ROIException e)
            {
            return false;
            }
        }

    /**
     * Draw this ROI on graphics coordinates.
     *
     * @param g             the graphics context in which to draw.
     * @param handle        the handle value passed to the drawn insertion point handle.
     * @param indexOfSlice  the index of the slice, starting from 0.
     * @param clip          a rectangle within which ROIs are being drawn
     * @param screenWidth   the screen width in pixels.
     * @param screenHeight  the screen height in pixels.
     * @param xOffset       this is the x position of the image in the screen coordinates.
     * @param yOffset       this is the y position of the image in the screen coordinates.
     * @param nCols         the number of columns in the image for any displayable plane.
     * @param nRows         the number of rows in the image for any displayable plane.
     * @param dx            the pixel width in mm.
     * @param dy            the pixel height in mm.
     * @param allROIs       a List of other ROIs, which define the annulus that this ROI divides.
     */
    public void draw(final Graphics g,
                     final int handle,
                     final int indexOfSlice,
                     final Rectangle clip,
                     final int screenWidth,
                     final int screenHeight,
                     final int xOffset,
                     final int yOffset,
                     final int nCols,
                     final int nRows,
                     final float dx,
                     final float dy,
                     final List<ROI> allROIs)
        {

        // Must run before the positions lookup below, because it stores this slice's centre.
        // Throws ROIException if the ROIs cannot form an annulus.
        final HollowROI h = this.getHollowROI(allROIs, indexOfSlice);


        // One segment has no dividing lines and no handle. Only the split line, if set, is drawn.
        if (this.nSegments > 1)
            {
            Graphics2D g2d = (Graphics2D)g;
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_NORMALIZE);

            Color oldColor = g.getColor();
            // Converts image pixels to screen pixels, since clip is the displayed part of the
            // image in pixels.
            double xMagnification = (double)screenWidth / clip.getWidth();
            double yMagnification = (double)screenHeight / clip.getHeight();

            LineROI lROI;

            // find the intersection point of the first segment that is furthest from the centre, in mm
            double maxR = 0.0;
            // If segment 0 yields no line these stay 0, and the handle lands at -0.1 times the
            // centre coordinates.
            double maxX = 0, maxY = 0;
            double r;

            RadialDivider$Position pos = this.positions.get(indexOfSlice);
            Point2d centre = pos.centre;

            ROI[][] intersections;
            intersections = this.getSegmentIntersections(allROIs, indexOfSlice);

            // set the stroke to be thicker and scaled for the divider lines
            Stroke origStroke = g2d.getStroke();
            g2d.setStroke(UIScaling.getScaledBasicStroke(1.5f));

            for(int i = 0; i < this.nSegments; ++i)
                {
                // XOR mode is set again on each pass, because setPaintMode below restores normal
                // drawing for the handle.
                g2d.setXORMode(DEFAULT_DIVIDER_COLOUR);

                // sometimes can get null segment intersections, e.g. if we are exactly on the border
                // here we'll just miss the segment out if null...
                if(intersections[i] != null)
                    {
                    for(ROI roi: intersections[i])
                        {
                        if(roi instanceof LineROI)
                            {
                            lROI = (LineROI)roi;
                            double x1 = lROI.getX1();
                            double y1 = lROI.getY1();
                            double x2 = lROI.getX2();
                            double y2 = lROI.getY2();

                            // only need to bother with maxX and maxY for segment 0
                            if(i == 0)
                                {
                                // Comparing squared distances is enough to find the farthest
                                // endpoint, so no square root is taken.
                                r = (x1 - centre.getX()) * (x1 - centre.getX()) + (y1 - centre.getY()) * (y1 - centre.getY());
                                if(r > maxR)
                                    {
                                    maxR = r;
                                    maxX = x1;
                                    maxY = y1;
                                    }
                                r = (x2 - centre.getX()) * (x2 - centre.getX()) + (y2 - centre.getY()) * (y2 - centre.getY());
                                if(r > maxR)
                                    {
                                    maxR = r;
                                    maxX = x2;
                                    maxY = y2;
                                    }
                                }
                            Point2D point1 = new Point2D.Double(mmPosToPix(x1, dx, nCols), mmPosToPix(y1, dy, nRows));
                            Point2D point2 = new Point2D.Double(mmPosToPix(x2, dx, nCols), mmPosToPix(y2, dy, nRows));
                            // Rounded to whole pixels the same way as the centre and handle, so
                            // the lines and handle stay aligned.
                            double screenX1 = xOffset + (int)StrictMath.round((point1.getX() - clip.getX()) * xMagnification);
                            double screenY1 = yOffset + (int)StrictMath.round((point1.getY() - clip.getY()) * yMagnification);
                            double screenX2 = xOffset + (int)StrictMath.round((point2.getX() - clip.getX()) * xMagnification);
                            double screenY2 = yOffset + (int)StrictMath.round((point2.getY() - clip.getY()) * yMagnification);
                            g2d.draw(new Line2D.Double(screenX1, screenY1, screenX2, screenY2));
                            }
                        }
                    }
                g2d.setPaintMode();

                if(i == 0)
                    {
                    // place the handle just beyond the outermost point of the first divider line,
                    // converted to screen coordinates
                    Point2D drawPos = new Point2D.Double((maxX - centre.getX()) * 1.1 + centre.getX(),
                                                         (maxY - centre.getY()) * 1.1 + centre.getY());

                    Point2D drawPosPixels = new Point2D.Double(
                            mmPosToPix(drawPos.getX(), dx, nCols),
                            mmPosToPix(drawPos.getY(), dy, nRows));

                    Point2D centrePixels = new Point2D.Double(
                            mmPosToPix(centre.getX(), dx, nCols),
                            mmPosToPix(centre.getY(), dy, nRows));
                    Point2D.Double drawCentre = new Point2D.Double(
                            xOffset + (int)StrictMath.round((centrePixels.getX() - clip.getX()) * xMagnification),
                            yOffset + (int)StrictMath.round((centrePixels.getY() - clip.getY()) * yMagnification));

                    double screenX = xOffset + (int)StrictMath.round((drawPosPixels.getX() - clip.getX()) * xMagnification);
                    double screenY = yOffset + (int)StrictMath.round((drawPosPixels.getY() - clip.getY()) * yMagnification);

                    InsertionPointHandle pointHandle = new InsertionPointHandle((int)Math.round(screenX), (int)Math.round(screenY), handle, drawCentre);
                    pointHandle.draw(g);
                    // setTheta(Point) and getHandleUnder rely on this stored handle and screen
                    // centre, and ignore the slice until it is set.
                    pos.setDrawPosition(drawCentre, pointHandle);
                    }
                }
            g.setColor(oldColor);
            // return line to original
            g2d.setStroke(origStroke);
            }

        if (this.endoEpicardiumSplitPercent != null)
            {
            // The split line is recomputed on every draw and is drawn whatever the segment count.
            SplineROI s = h.splitLine(endoEpicardiumSplitPercent / 100.0f);
            s.draw(g,
                    clip,
                    screenWidth,
                    screenHeight,
                    xOffset,
                    yOffset,
                    nCols,
                    nRows,
                    dx,
                    dy,
                    false);
            }
        }

    /**
     * Does nothing: a RadialDivider is not drawn on an orthoview.
     *
     * @param g           an offscreen image on which to draw.
     * @param depthCuePos a 3D point at which the slice of interest is positioned.
     * @param trans       a Transform that takes ROI coordinates to screen coordinates.
     * @param nCols       the orthoview width in pixels.
     * @param nRows       the orthoview height in pixels.
     * @param nSlices     the orthoview depth in pixels.
     * @param dx          the pixel width in mm.
     * @param dy          the pixel height in mm.
     * @param perspective whether a perspective view is drawn.
     */
    @Override
    public void drawInOrthoView(final Image g,
                                final Point3f depthCuePos,
                                final Transform3D trans,
                                final int nCols,
                                final int nRows,
                                final int nSlices,
                                final float dx,
                                final float dy,
                                final boolean perspective)
        {
        }

    /**
     * Get the handle of this ROI under the specified point, in the specified slice.
     *
     * @param point        the position to get the handle under.
     * @param indexOfSlice the index of the slice, starting from 0.
     *
     * @return the handle, or null if no handle is under the position.
     */

    public InsertionPointHandle getHandleUnder(final Point point, final int indexOfSlice)
        {
        // Slices beyond the list, padded null entries and slices not yet drawn all give null.
        if (this.positions.size() > indexOfSlice)
            {
            RadialDivider$Position pos = this.positions.get(indexOfSlice);
            if (pos != null)
                {
                InsertionPointHandle h = pos.handle;
                if (h != null)
                    {
                    double x = point.getX() - h.getX();
                    double y = point.getY() - h.getY();
                    // Picks within the handle's radius plus 1.5 pixels. TOL_SQ is (DIAMETER+3)^2/4
                    // in integer arithmetic, so a diameter of 7 gives 100/4 = 25, a radius of 5
                    // pixels.
                    if (((x * x) + (y * y)) <= TOL_SQ)
                        return h;
                    }
                }
            }
        return null;
        }


    @Override
    void checkIntegrity()
        {
        /* nothing to do */
        }

    /**
     * This method does nothing.
     *
     * @param roi      the ROI to intersect this one with.
     * @param progress This updates a progress monitor as the computation takes place. It can be null.
     * @return an empty List.
     */
    @Override
    public List<ROI> intersect(ROI roi,
                               IndeterminateProgressMonitor progress)
        {
        return new LinkedList<>();
        }

    /**
     * Flip the ROI vertically about the specified y, in mm.
     * <p>
     * This method does nothing.
     *
     * @param y the position, in mm, to flip about, in this ROI's local coordinate system.
     */
    @Override
    public void flipVertical(final Point2D y)
        {
        }

    /**
     * Flip the ROI horizontally about the specified x, in mm.
     * <p>
     * This method does nothing.
     *
     * @param y the position, in mm, to flip about, in this ROI's local coordinate system.
     */
    @Override
    public void flipHorizontal(final Point2D y)
        {
        }


    /**
     * Move the ROI by the specified amounts, in mm, in this ROI's coordinate system.
     * <p>
     * This method does nothing.
     *
     * @param dx shift in the x-direction, in mm.
     * @param dy shift in the y-direction, in mm.
     */
    @Override
    public void move(double dx, double dy)
        {
        }

    /**
     * Returns an empty ROI area.
     */
    @Override
    synchronized ROIArea recalculateShape(int nCols, int nRows,
                                          float dx, float dy)
        {
        // A zero-size rectangle, so the divider never covers any pixels.
        return new ROIArea(new Rectangle2D.Double(0, 0, 0, 0));
        }


    /**
     * Returns an empty ROI area. 
     * @return an empty ROI area.
     */
    @Override
    ROIArea getShape()
        {
        return new ROIArea(new Rectangle2D.Double(0, 0, 0, 0));
        }

    /**
     * Returns a clone of this RadialDivider.
     *
     * @param d             the size of the border in mm.
     * @param progress      a progress counter - can be null.
     * @param cancelled     a flag to signal cancellation.
     *
     * @return a List containing a clone of this RadialDivider.
     */
    @Override
    public List<ROI> dilate(double d, AtomicInteger progress, CancellableThread.Flag cancelled)
        {
        List<ROI> result = new LinkedList<>();
        // A divider has no extent, so dilation by any amount leaves it as it is.
        result.add(this.clone());

        return result;
        }

    /**
     * Determine whether the passed in ROI is entirely contained by this ROI.
     *
     * @param roi the ROI to check for.
     *
     * @return always <code>false</code>.
     */
    @Override
    public boolean contains(ROI roi)
        {
        return false;
        }

    /**
     * Determine whether this RadialDivider is effectively equivalent to another.
     * <p>
     * To be equivalent, the angle and number of segments must be equal.
     *
     * @param o the other RadialDivider to check equivalence to.
     *
     * @return <code>true</code> if they are equivalent, <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object o)
        {
        if(o instanceof RadialDivider)
            {
            RadialDivider other = (RadialDivider)o;
            // Uses exact double comparison. The slice, split percentage and centres are ignored.
            return this.theta == other.theta && this.nSegments == other.nSegments;
            }

        return false;
        }

    /**
     * Get the intersections of the RadialDivider in the given slice with a List of other ROIs.
     * <p>
     * The intersections are cached per slice.
     *
     * @param rois         another list of 2D ROIs to intersect with.
     * @param indexOfSlice the index of the slice, starting from 0.
     *
     * @return the intersection ROIs for each segment of the divider.
     */
    ROI[][] getSegmentIntersections(final List<ROI> rois, final int indexOfSlice)
        {
        // The setters drop the cache whenever theta or the segment count changes, and it is
        // rebuilt lazily here.
        if (this.intersectionsCache == null)
            this.intersectionsCache = new LinkedList<>();

        // One entry per slice, each built with its own slice index. Missing slices up to this
        // index are filled in.
        while (this.intersectionsCache.size() <= indexOfSlice)
            this.intersectionsCache.add(new RadialDivider$IntersectionCache(this, this.intersectionsCache.size()));

        RadialDivider$IntersectionCache intersectionCache = this.intersectionsCache.get(indexOfSlice);
        return intersectionCache.getIntersections(rois);
        }
    }

package com.velsavia.active;

import com.velsavia.filter.SobelFilter;
import com.velsavia.filter.SobelFilter.MagnitudeFilter;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.Histogram;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.multisliceimage.roi.IrregularROI;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.multisliceimage.roi.ROIException;
import com.velsavia.multisliceimage.roi.ROIState;
import com.velsavia.util.BitSet;
import com.velsavia.util.InvalidArgumentException;

import java.awt.geom.Point2D;

import org.jogamp.vecmath.Point2d;
import org.jogamp.vecmath.Vector2d;

/**
 * A class that implements an algorithm for minimizing the energy of an active contour.
 */
public class ActiveContour
{
    /**
     * The number of positions tested along the contour normal for each contour point.
     */
    private final static int nSubsteps = 9;

    /**
     * The weighting for the force (intensity gradient) term.
     */
    private final static float forceWeight = 10.0F;

    /**
     * The weighting for the intensity distribution term.
     */
    private final static float intensityWeight = 0.5F;

    /**
     * The weighting for the distance to mask term.
     */
    private final static float edgeWeight = 0.25F;

    /**
     * The weighting for the curvature term.
     */
    private final static float curvatureWeight = 10.0F;

    /**
     * The analog of the standard deviation in the intensity distribution term.
     */
    private final static float smoothingRatio = 0.1F;

    /**
     * The penalty for a contour point lying on a mask pixel.
     */
    private final static float outsidePenalty = 1e9F;

    /**
     * The maximum number of iterations to perform.
     */
    private final int maxIterations;

    /**
     * The number of columns in the images.
     */
    private final int nCols;

    /**
     * The number of rows in the images.
     */
    private final int nRows;
    /**
     * The number of slices in the volume.
     */
    private final int nSlices;

    /**
     * The pixel X dimension in millimetres.
     */
    private float pixelXSize = 1.0f;

    /**
     * The pixel Y dimension in millimetres.
     */
    private float pixelYSize = 1.0f;

    /**
     * The pixel Z dimension in millimetres.
     */
    private float pixelZSize = 1.0f;

    /**
     * The interpolator for the raw pixel values.
     */
    private final VolumeInterpolator imageInterpolator;

    /**
     * The interpolator for the X gradient pixel values.
     */
    private final VolumeInterpolator xGradientInterpolator;

    /**
     * The interpolator for the Y gradient pixel values.
     */
    private final VolumeInterpolator yGradientInterpolator;

    /**
     * Constructor.
     *
     * @param image         the image in which to use the active contour.
     * @param maxIterations the maximum number of iterations to perform.
     * @throws InvalidImageException  if the image is not valid for calculating the
     *                                active contour.
     * @throws InvalidArgumentException if an argument is invalid.
     */
    public ActiveContour(ReadableImage image, int maxIterations)
            throws InvalidImageException, InvalidArgumentException
    {
        // If maxIterations is zero or less, relax returns the clone of the input ROI with no
        // points moved.
        this.maxIterations = maxIterations;

        this.nCols = image.getNCols();
        this.nRows = image.getNRows();
        this.nSlices = image.getNSlices();
        int nVoxels = this.nCols * this.nRows * this.nSlices;

        // get image pixel data type
        PixelDataType presentationPixelDataType = image.getPresentationPixelDataType();

        // get pixel dimensions
        try
        {
            // A pixel size the image does not set stays at 1.0, so positions along that axis are
            // then in pixel units.
            this.pixelXSize = image.getPixelXSize();
        }
        catch (ParameterNotSetException ignored)
        {
        }
        try
        {
            this.pixelYSize = image.getPixelYSize();
        }
        catch (ParameterNotSetException ignored)
        {
        }
        try
        {
            this.pixelZSize = image.getPixelZSize();
        }
        catch (ParameterNotSetException ignored)
        {
        }

        // make needed image filters
        SobelFilter filterX = SobelFilter.new3DXInstance(image);
        SobelFilter filterY = SobelFilter.new3DYInstance(image);
        MagnitudeFilter magnitudeFilter = MagnitudeFilter.new3DInstance(image);

        // filter the image to make the intensity gradient image
        float[] gradImagePixels = presentationPixelDataType.getPixelsAsFloat(image.getPix(true));
        // The magnitude image only feeds the histogram that scales the X and Y gradients; it is
        // not kept.
        magnitudeFilter.filterInPlace(gradImagePixels,
                                      PixelDataType.FLOAT,
                                      this.nCols,
                                      this.nRows,
                                      this.nSlices);

        // normalize the gradients using the spread of the gradient magnitudes
        Histogram gradHist = new Histogram(gradImagePixels,
                                           0,
                                           nVoxels,
                                           PixelDataType.FLOAT);
        // The 2nd and 98th percentile magnitudes give a spread that ignores outliers. For example,
        // 10 and 210 give a divisor of (210 - 10) / 2 = 100 for both X and Y gradients.
        double gradMagMax = gradHist.getCumulativeIntensity(0.98F, false);
        double gradMagMin = gradHist.getCumulativeIntensity(0.02F, false);

        // filter the image in X and Y to make the gradient images
        float[] imagePixels;
        // imagePixels stays unfiltered for the intensity term. The two gradient arrays are
        // overwritten in place by the X and Y Sobel filters below.
        imagePixels = presentationPixelDataType.getPixelsAsFloat(image.getPix(true));
        float[] xGradientPixels = presentationPixelDataType.getPixelsAsFloat(image.getPix(true));
        float[] yGradientPixels = presentationPixelDataType.getPixelsAsFloat(image.getPix(true));
        filterX.filterInPlace(xGradientPixels, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices);
        filterY.filterInPlace(yGradientPixels, PixelDataType.FLOAT, this.nCols, this.nRows, this.nSlices);
        for (int i = 0; i < nVoxels; i++)
        {
            xGradientPixels[i] /= ((float)(gradMagMax - gradMagMin) / 2.0f);
            yGradientPixels[i] /= ((float)(gradMagMax - gradMagMin) / 2.0f);
        }

        // get interpolators for the images
        try
        {
            // Positions passed to the interpolators are in mm, because the pixel sizes are given
            // here. Outside the volume the FIXED boundary is applied with the value 0.
            this.imageInterpolator = VolumeInterpolator.getInstance(imagePixels,
                                                                    PixelDataType.FLOAT,
                                                                    this.nCols,
                                                                    this.nRows,
                                                                    this.nSlices,
                                                                    this.pixelXSize,
                                                                    this.pixelYSize,
                                                                    this.pixelZSize,
                                                                    BoundaryCondition.FIXED,
                                                                    0.0f,
                                                                    InterpolationType.SINC);
            this.xGradientInterpolator = VolumeInterpolator.getInstance(xGradientPixels,
                                                                        PixelDataType.FLOAT,
                                                                        this.nCols,
                                                                        this.nRows,
                                                                        this.nSlices,
                                                                        this.pixelXSize,
                                                                        this.pixelYSize,
                                                                        this.pixelZSize,
                                                                        BoundaryCondition.FIXED,
                                                                        0.0f,
                                                                        InterpolationType.SINC);
            this.yGradientInterpolator = VolumeInterpolator.getInstance(yGradientPixels,
                                                                        PixelDataType.FLOAT,
                                                                        this.nCols,
                                                                        this.nRows,
                                                                        this.nSlices,
                                                                        this.pixelXSize,
                                                                        this.pixelYSize,
                                                                        this.pixelZSize,
                                                                        BoundaryCondition.FIXED,
                                                                        0.0f,
                                                                        InterpolationType.SINC);
        }
        catch (InstantiationException e)
        {
            // InstantiationException is rethrown as the declared InvalidArgumentException.
            throw new InvalidArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Postprocess a ROI with the active contour algorithm.
     * <br>Only irregular ROIs are processed; any other ROI is returned unchanged.
     *
     * @param roi      the ROI to update.
     * @param maskMask the mask of pixels against which contour point distances are measured.
     * @return the new ROI after processing.
     */
    public ROI relax(ROI roi, BitSet maskMask)
    {
        // get the matching slice in the image for the ROI slice
        float currentSlicePosMm = (float)ROI.pixPosToMm(roi.getSlice() + 0.5f, this.nSlices, this.pixelZSize);

        // The slice position is taken at getSlice() + 0.5, the slice middle. Every interpolation
        // below reuses it, so points move only within the plane.
        try
        {
            // extract Point2Ds from ROI
            if (!(roi instanceof IrregularROI)) return roi;
            // Only an IrregularROI is relaxed; any other ROI is returned unchanged.
            IrregularROI irregularROI = ((IrregularROI)roi).clone();

            // check for self-intersections in roi
            if (irregularROI.selfIntersects())
                irregularROI.removeSelfIntersections();
            int nPoints = irregularROI.getNPoints();
            Point2D[] roiPoints = new Point2D[nPoints];
            for (int i = 0; i < nPoints; i++)
            {
                // New Point2D objects are made here, so the setLocation calls below never touch
                // the input ROI's vertices.
                roiPoints[i] = new Point2D.Double(irregularROI.getVertex(i).getX(), irregularROI.getVertex(i).getY());
            }

            // get mean in-plane pixel size
            float smallestPixelSize = (this.pixelXSize + this.pixelYSize) / 2.0f;

            // relax ROI
            float stepSize = ((smallestPixelSize / 10.0f) / nSubsteps); // fixed step size for each iteration
            // With 1 mm pixels, stepSize = 0.1 / 9 ≈ 0.0111 mm. The nine offsets from -4 to +4
            // steps let a point move at most about 0.044 mm per iteration.
            int c = 0;
            boolean done = false;
            Point2d pos = new Point2d(), newPos = new Point2d();
            Vector2d stepVec = new Vector2d();
            IrregularROI newIrregularROI = irregularROI.clone(); // copy ROI so that we can update its points
            // The loop stops after maxIterations passes, or after a pass in which no point moved.
            // Points added by subdivision do not affect that test.
            while (c++ < this.maxIterations && !done)
            {
                done = true;

                // calculate the mean contour point intensity
                float meanIntensity = 0.0f;
                for (int i = 0; i < nPoints; i++)
                {
                    // The mean is taken from positions at the start of the pass and stays fixed
                    // while points move within it.
                    meanIntensity += this.interpolateImage(roiPoints[i], currentSlicePosMm);
                }
                meanIntensity /= nPoints;

                // step through all the points
                for (int i = 0; i < nPoints; i++)
                {
                    // The contour is closed, so the neighbours wrap around. prevPoint has already
                    // been moved in this pass, but nextPoint has not, except that the last point's
                    // next is point 0, which has already moved.
                    Point2D prevPoint;
                    if (i > 0)
                        prevPoint = roiPoints[i - 1];
                    else
                        prevPoint = roiPoints[nPoints - 1];
                    Point2D nextPoint;
                    if (i < nPoints - 1)
                        nextPoint = roiPoints[i + 1];
                    else
                        nextPoint = roiPoints[0];
                    float newEnergy;
                    // Offset 0, the current position, is always among the candidates. Because the
                    // comparison is strict, ties go to the most negative offset tried.
                    float minEnergy = Float.MAX_VALUE;
                    // The normal comes from newIrregularROI, which holds the same vertices in the
                    // same order as roiPoints. That is the clone on the first pass and the rebuilt
                    // ROI afterwards.
                    Vector2d normalVec = newIrregularROI.getNormal(i);

                    // calculate the step vector for this contour point
                    Vector2d contourStepVec = new Vector2d(normalVec);
                    contourStepVec.scale(stepSize);

                    // search for new minimum of energy function along contour normal
                    newPos.set(roiPoints[i].getX(), roiPoints[i].getY());
                    for (int j = -nSubsteps / 2; j <= nSubsteps / 2; j++)
                    {
                        pos.set(roiPoints[i].getX(), roiPoints[i].getY());
                        stepVec.set(contourStepVec);
                        stepVec.scale(j);
                        pos.add(stepVec);
                        newEnergy = this.energy(pos, normalVec, prevPoint, nextPoint, meanIntensity, maskMask, currentSlicePosMm);
                        if (newEnergy < minEnergy)
                        {
                            minEnergy = newEnergy;
                            newPos.set(pos);
                        }
                    }

                    // check for convergence
                    if ((newPos.x != roiPoints[i].getX()) || (newPos.y != roiPoints[i].getY()))
                        done = false;

                    // save new position
                    roiPoints[i].setLocation(newPos.x, newPos.y);
                }

                // add points where neighbouring contour points are too far apart
                roiPoints = this.subdivide(roiPoints, smallestPixelSize);

                // reconstruct IrregularROI
                int nVertices = roiPoints.length;
                double[] xCoords = new double[nVertices];
                double[] yCoords = new double[nVertices];
                for (int i = 0; i < nVertices; i++)
                {
                    xCoords[i] = roiPoints[i].getX();
                    yCoords[i] = roiPoints[i].getY();
                }
                // The ROI is rebuilt from the subdivided points so that getNormal(i) in the next
                // pass indexes the same points as roiPoints.
                newIrregularROI = new IrregularROI(xCoords,
                                                   yCoords,
                                                   nVertices,
                                                   ROIState.NORMAL);
                // and remove self-intersections
                if (newIrregularROI.selfIntersects())
                    newIrregularROI.removeSelfIntersections();
                // Vertices are read back and nPoints reset, because removing self-intersections
                // can change the point count.
                roiPoints = newIrregularROI.getVertices();
                nPoints = roiPoints.length;
            }
            // The rebuilt ROI is made without the input's slice, so the slice is copied across
            // here.
            newIrregularROI.setSlice(roi.getSlice());

            return newIrregularROI;
        }
        catch (ROIException e)
        {
            // Any ROIException returns the ROI that was passed in rather than a partly relaxed
            // one.
            return roi; // don't change the ROI
        }
    }

    /**
     * Add extra contour points where necessary.
     * <br>This method is called recursively until no two neighbouring ROI points are further apart than the given size.
     * @param roiPoints the points on the ROI, as returned from {@link IrregularROI#getVertices()}.
     * @param pixelSize the largest allowed distance between neighbouring points.
     * @return the subdivided ROI as an array of Point2Ds.
     */
    private Point2D[] subdivide(Point2D[] roiPoints,
                                float pixelSize)
    {
        int nPoints = roiPoints.length;
        float dxdy2 = pixelSize * pixelSize;

        // The last point is paired with point 0, so the closing segment is checked too.
        for (int i = 0; i < nPoints; i++)
        {
            Point2D thisPoint = roiPoints[i];
            Point2D nextPoint;
            if (i < nPoints - 1)
                nextPoint = roiPoints[i + 1];
            else
                nextPoint = roiPoints[0];

            double distSq = thisPoint.distanceSq(nextPoint); // square of distance

            // Only a gap strictly greater than pixelSize is split. Points 3 mm apart with
            // pixelSize 1 are split at 1.5, then each half at 0.75.
            if (distSq > dxdy2)
            {
                // add a new point halfway between
                Point2D[] newPoints = new Point2D[nPoints + 1];
                for (int j = 0; j <= i; j++)
                    newPoints[j] = roiPoints[j];
                // After one insertion the scan restarts from index 0 on a copied array, so the
                // recursion depth equals the number of points added.
                newPoints[i + 1] = new Point2D.Double((thisPoint.getX() + nextPoint.getX()) / 2.0,
                                                      (thisPoint.getY() + nextPoint.getY()) / 2.0);
                for (int j = i + 1; j < nPoints; j++)
                    newPoints[j + 1] = roiPoints[j];

                // now recursively call method again
                return subdivide(newPoints, pixelSize);
            }
        }
        // when we get here no neighbouring points are further than pixelSize apart
        return roiPoints;
    }

    /**
     * This samples the unfiltered image at (x, y) in mm on the given slice position, the same
     * lookup energy makes first.
     */
    private float interpolateImage(Point2D pos,
                                   float slicePosMm)
    {
        float[] posXYZ;
        posXYZ = new float[3];
        float[] image;
        image = new float[1];
        posXYZ[0] = (float)pos.getX();
        posXYZ[1] = (float)pos.getY();
        posXYZ[2] = slicePosMm;
        this.imageInterpolator.interpolate(posXYZ, image);

        return image[0];
    }

    /**
     * Method used to calculate the energy at a particular point on the ROI.
     * <br>This method calculates the weighted sum of four terms:
     * <br>the intensity gradient along the contour normal;
     * <br>the intensity difference from the mean ROI contour intensity;
     * <br>the distance from the mask;
     * <br>the bending energy, which penalizes high curvature.
     *
     * @param pos          the position at which to calculate the energy.
     * @param normalVec    the normal at that position.
     * @param prevVertex   the previous vertex on the contour.
     * @param nextVertex   the next vertex after that on the contour.
     * @param meanIntensity the mean intensity along the contour.
     * @param maskMask       the mask of pixels.
     * @param slicePosMm   the slice position in mm.
     * @return the energy at the specified point.
     */
    private float energy(Point2d pos,
                         Vector2d normalVec,
                         Point2D prevVertex,
                         Point2D nextVertex,
                         float meanIntensity,
                         BitSet maskMask,
                         float slicePosMm)
    {
        float[] posXYZ;
        posXYZ = new float[3];
        float[] image;
        image = new float[1];

        // interpolate the raw image at this vertex
        posXYZ[0] = (float)pos.x;
        posXYZ[1] = (float)pos.y;
        posXYZ[2] = slicePosMm;
        this.imageInterpolator.interpolate(posXYZ, image);
        float intensity = image[0];

        // interpolate the X & Y gradient images at this vertex
        this.xGradientInterpolator.interpolate(posXYZ, image);
        float intensityGradX = image[0];
        this.yGradientInterpolator.interpolate(posXYZ, image);
        float intensityGradY = image[0];

        // Lower energy wins, so this term favours positions where the scaled gradient points
        // against the normal.
        double forceEnergy = new Vector2d(intensityGradX, intensityGradY).dot(normalVec);
        double intensityDiff = intensity - meanIntensity;
        // This term lies in [-1, 0) and equals -1 when the intensity matches the mean. With mean
        // 100 the denominator is 1000, so a difference of 10 gives about -0.905 and a difference
        // of 50 about -0.082.
        double intensityEnergy = -Math.exp(-(intensityDiff * intensityDiff) / (smoothingRatio * meanIntensity * meanIntensity));
        float distEnergy = distanceToMask(pos, maskMask);
        float curvEnergy = bendingEnergy(pos, prevVertex, nextVertex);

        return (float)((forceWeight * forceEnergy) +
               (intensityWeight * intensityEnergy) +
               (edgeWeight * distEnergy) +
               (curvatureWeight * curvEnergy));
    }

    /**
     * Find the distance energy of a point with respect to the mask.
     * <br>Points lying on a mask pixel get a large penalty.
     * <br>Otherwise, with <i>d</i> the normalised squared distance to the nearest mask pixel centre,
     * the energy is 1/<i>d</i> + <i>d</i> - 3.
     *
     * @param thisPos the position at which to calculate the energy.
     * @param maskMask the mask image to use.
     * @return the energy term at the specified point due to its distance from the mask.
     */
    float distanceToMask(Point2d thisPos,
                         BitSet maskMask)
    {
        // With an empty mask the loop never runs and minDistanceSq stays at Double.MAX_VALUE. The
        // returned sum then overflows float and becomes positive infinity.
        double minDistanceSq = Double.MAX_VALUE;
        // The normaliser is the square of the sum of the pixel sizes. With 1 mm pixels it is 4
        // mm², so a point 2 mm from a mask pixel centre has d = 1.
        float pixelAreaMm2 = this.pixelXSize + this.pixelYSize;
        pixelAreaMm2 *= pixelAreaMm2;
        // Every set bit is visited on each call, so the cost grows with the mask size for every
        // candidate position.
        for (int pixLoc = maskMask.nextSetBit(0); pixLoc >= 0; pixLoc = maskMask.nextSetBit(pixLoc + 1))
        {
            // The bit index is read as row * nCols + column within a single slice.
            int pixY = pixLoc / this.nCols;
            // The result is treated as the pixel's lower corner in mm. Half a pixel is added for
            // the centre and a whole pixel for the far edge.
            double pixX = ROI.pixPosToMm(pixLoc % this.nCols, this.nCols, this.pixelXSize);
            double pixY_ = ROI.pixPosToMm(pixY, this.nRows, this.pixelYSize);

            // xError, yError are the distances from this pixel's centre.
            double pixCentreX = pixX + 0.5f * this.pixelXSize;
            double pixCentreY = pixY_ + 0.5f * this.pixelYSize; // calculate the pixel centre
            double pixEdgeX = pixX + this.pixelXSize;
            double pixEdgeY = pixY_ + this.pixelYSize;
            double xError = thisPos.x - pixCentreX;
            double yError = thisPos.y - pixCentreY;
            double distanceSq = ((xError * xError) + (yError * yError)) / pixelAreaMm2; // normalised squared distance

            // The bounds are inclusive, so a point on a shared pixel edge counts as on the mask.
            // The penalty is returned at once without scanning further pixels.
            if ((pixX <= thisPos.x) && (thisPos.x <= pixEdgeX) &&
                    (pixY_ <= thisPos.y) && (thisPos.y <= pixEdgeY))
            {
                // thisPos is on a pixel within the mask
                return outsidePenalty;
            }
            else if (distanceSq < minDistanceSq)
                // thisPos is on a pixel outside the mask
                minDistanceSq = distanceSq;
        }
        // With d the normalised squared distance, 1/d + d - 3 is lowest (-1) at d = 1 and rises
        // either side. For example d = 0.25 and d = 4 both give 1.25, so points settle about one
        // normalisation length from the nearest mask pixel centre.
        return (float)((1.0 / minDistanceSq) + minDistanceSq - 3.0);
    }

    /**
     * Method used to calculate the bending energy term at a particular point on the contour.
     * <br><i>E</i><sub>curv</sub>(v<sub>k</sub>)=(&#952;/&#960;)<sup>2</sup>(|v<sub>k</sub>-v<sub>k-1</sub>|+|v<sub>k+1</sub>-v<sub>k-1</sub>|)
     * <br>where &#952; is the angle between v<sub>k</sub>-v<sub>k-1</sub> and v<sub>k+1</sub>-v<sub>k-1</sub>.
     *
     * @param pos        the position of vertex v<sub>k</sub> at which to calculate the energy.
     * @param prevVertex the position of the previous vertex v<sub>k-1</sub>.
     * @param nextVertex the position of the next vertex v<sub>k+1</sub>.
     * @return the bending energy at the specified point.
     */
    float bendingEnergy(Point2d pos,
                        Point2D prevVertex,
                        Point2D nextVertex)
    {
        // The angle is measured at the previous vertex, between the direction to pos and the
        // direction to the next vertex. It is 0 when pos lies along that line and π when it lies
        // behind.
        Vector2d thisMinusPrev = new Vector2d(pos.x, pos.y);
        thisMinusPrev.sub(new Vector2d(prevVertex.getX(), prevVertex.getY()));
        Vector2d nextMinusPrev = new Vector2d((float)nextVertex.getX(), nextVertex.getY());
        nextMinusPrev.sub(new Vector2d(prevVertex.getX(), prevVertex.getY()));
        double thisMinusPrevMag = thisMinusPrev.length();
        double nextMinusPrevMag = nextMinusPrev.length();
        double cos = thisMinusPrev.dot(nextMinusPrev) / thisMinusPrevMag / nextMinusPrevMag;
        double theta;
        // Rounding can push cos slightly outside [-1, 1]; clamping keeps acos from returning NaN.
        if (cos > 1.0)
            theta = 0.0;
        else if (cos < -1.0)
            theta = Math.PI;
        else
            theta = Math.acos(cos);
        double fractionStraight = theta / Math.PI;
        // For prev (0,0), next (2,0) and pos (0,1): theta = π/2, so the energy is 0.25 × (1 + 2) =
        // 0.75.
        return (float)(fractionStraight * fractionStraight * (thisMinusPrevMag + nextMinusPrevMag));
    }

} // class ActiveContour

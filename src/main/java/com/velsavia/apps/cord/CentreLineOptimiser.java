package com.velsavia.apps.cord;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.math.BrentMinimiser;
import com.velsavia.math.CardinalSplineFunction;
import com.velsavia.math.NotFittedException;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.util.List;

/**
 * The CentreLineOptimiser class embodies the centre-line optimisation algorithm.
 */
class CentreLineOptimiser
{
    /**
     * Convergence tolerance passed to the Brent minimiser for the centre-line coefficients.
     */
    private static final float CONVERGENCE_TOLERANCE = (float)1e-5;
    /**
     * Cap on minimiser iterations, so a fit that does not converge still ends.
     */
    private static final int MAX_ITERATIONS = 10000;
    
    /**
     * Optimise the centre line.
     *
     * @param inputImage the 3-D input image, from which the centre-line cost function will be calculated.
     * @param markers     the list of Markers from which the initial optimisation is obtained.
     * @param diameter    the nominal diameter of the spinal cord in mm.
     * @param worker      a MonitorWorker for monitoring and cancelling.
     * @param verbose     if true, print verbose diagnostic messages.
     *
     * @return the cardinal spline functions representing the centre line, as an array of size 2.
     * Element 0 is the CardinalSplineFunction representing the X coordinate, and element 1 for the Y coordinate.
     *
     * @throws NotFittedException   if the centre-line fitting or optimisation fails.
     * @throws CancelledException   if the user cancelled the operation.
     * @throws InvalidArgumentException if the ROI list contains no Marker ROIs.
     * @throws InvalidImageException if the pixels of the input image cannot be read.
     */
    static CardinalSplineFunction[] optimise(ReadableImage inputImage,
                                             List<ROI> markers,
                                             float diameter,
                                             MonitorWorker worker,
                                             boolean verbose)
        throws NotFittedException, CancelledException, InvalidArgumentException, InvalidImageException
    {
        // The finally block closes the worker's indeterminate monitor on every exit, including
        // cancellation and exceptions. The worker must not be null.
        try
        {       
            PixelDataType pixelDataType = inputImage.getPresentationPixelDataType();
            int nXPixels = inputImage.getNCols();
            int nYPixels = inputImage.getNRows();
            int nSlices = inputImage.getNSlices();
            // Falls back to 1 when the image has no pixel size, so positions are then effectively
            // in pixel units.
            float xPixelSize = 1.0f;
            try
            {
                xPixelSize = inputImage.getPixelXSize();
            }
            catch (ParameterNotSetException e)
            {
                // do nothing
            }
            float yPixelSize = 1.0f;
            try
            {
                yPixelSize = inputImage.getPixelYSize();
            }
            catch (ParameterNotSetException e)
            {
                // do nothing
            }
            float sliceSpacing = 1.0f;
            try
            {
                sliceSpacing = inputImage.getPixelZSize();
            }
            catch (ParameterNotSetException e)
            {
                // do nothing
            }
            
            // read images, and get brightest pixel position for each slice
            float[][] sliceData = new float[nSlices][];
            // Every slice is held as float in memory because the cost function receives the whole
            // volume. Pixels are row-major: index = row * nXPixels + col.
            for (int sliceIndex = 0; sliceIndex < nSlices; sliceIndex++)
                sliceData[sliceIndex] = pixelDataType.getPixelsAsFloat(inputImage.getSlice(sliceIndex));
			
            int nMarkers = markers.size();
            if (nMarkers == 0)
                throw new InvalidArgumentException("no user-defined Marker ROIs");
			
			// Seeded from the two ends of the slice range, so the loop narrows them to the
			// markers' span. For example, markers on slices 3, 7 and 5 give minSlice 3 and
			// maxSlice 7.
			int minSlice = nSlices - 1;
			int maxSlice = 0;
            for (ROI marker: markers)
            {
                int slice = marker.getSlice();
                if (slice < minSlice)
                    minSlice = slice;
                if (slice > maxSlice)
                    maxSlice = slice;
            } // for
			
			// One entry per slice between the extreme markers, not per marker. The markers set
			// only the range; the positions come from each slice's brightest pixel.
			float[] maximumSlicePositions = new float[maxSlice-minSlice+1];
			float[] maximumXPositions = new float[maxSlice-minSlice+1];
            float[] maximumYPositions = new float[maxSlice-minSlice+1];
            
            for (int slice = minSlice; slice <= maxSlice; slice++)
            {
                int maxXPos = -1;
                int maxYPos = -1;
                float currentMax = -Float.MAX_VALUE;
                // find the maximum pixel value and its spatial position
                for (int row = 0; row < nYPixels; row++)
                {
                    for (int col = 0; col < nXPixels; col++)
                    {
                        // Strict ">" keeps the first maximum in row-major order when several
                        // pixels tie.
                        if (sliceData[slice][row * nXPixels + col] > currentMax)
                        {
                            currentMax = sliceData[slice][row * nXPixels + col];
                            maxXPos = col;
                            maxYPos = row;
                        }
                    }
                }
                // Adding 0.5 uses the pixel centre, e.g. column 10 becomes 10.5, before conversion
                // to mm.
                maximumXPositions[slice - minSlice] = (float)ROI.pixPosToMm((float)maxXPos + 0.5F, nXPixels, xPixelSize);
                maximumYPositions[slice - minSlice] = (float)ROI.pixPosToMm((float)maxYPos + 0.5F, nYPixels, yPixelSize);
				// The spline is parameterised by the 0-based slice index, not by a position in mm.
				maximumSlicePositions[slice - minSlice] = slice;
            }
            
            // obtain an initial estimate of the centre line by fitting to the brightest pixel positions
            int order = nMarkers - 1;
            if (order > 2)
                order = 2;
            // For example, 5 markers spanning 20 slices give order 2 and 7 basis functions. One
            // marker gives a single basis function over a one-slice range.
            int nBasisFunctions = nMarkers + order;
            if (nBasisFunctions > maxSlice - minSlice + 1)
                nBasisFunctions = maxSlice - minSlice + 1; // can't fit more basis functions than slices
            if (verbose)
                System.out.println(worker.getProgName() + ": centre-line optimisation, spline order=" + order + ", number of basis splines=" + nBasisFunctions + ".");
            // This widens the spline domain by about one basis-function spacing at each end. For
            // 20 slices and 7 basis functions, slop = ceil(20/7) = 3.
            int slop = (int)Math.ceil((float)(maxSlice-minSlice+1)/(float)nBasisFunctions);
            CardinalSplineFunction xfunc = CardinalSplineFunction.create(order, minSlice - slop, maxSlice + slop, nBasisFunctions);
            CardinalSplineFunction yfunc = CardinalSplineFunction.create(order, minSlice - slop, maxSlice + slop, nBasisFunctions);
            
            // The least-squares fits to the brightest-pixel track give the starting coefficients
            // for the optimisation.
            xfunc.fit(maximumSlicePositions, maximumXPositions);
            yfunc.fit(maximumSlicePositions, maximumYPositions);
            
            // Parameter layout: X coefficients occupy [0, n) and Y coefficients [n, 2n), where n =
            // nBasisFunctions.
            float startPoints[] = new float[2*nBasisFunctions]; // for the centre line optimisation
            float weights[] = new float[2*nBasisFunctions]; // for the centre line optimisation
            
            float[] xfuncCoefficients = xfunc.getCoefficients();
            float[] yfuncCoefficients = yfunc.getCoefficients();
            for (int i = 0; i < nBasisFunctions; i++)
            {
                startPoints[i] = xfuncCoefficients[i];
                startPoints[i + nBasisFunctions] = yfuncCoefficients[i];
                weights[i] = 1.0F;
                weights[i + nBasisFunctions] = 1.0F;
            }
            
            Twiddler twiddler = null;
            if (verbose)
            {
                System.out.print(worker.getProgName() + ": refining centre-line between slices " +
                                     (minSlice + 1) + " and " + (maxSlice + 1) + " ");
                twiddler = new Twiddler();
            }
            
            // optimise the centre line
            worker.checkCancelled("Refining centre-line");
            // xfunc and yfunc are handed to the cost function and are the same objects returned at
            // the end.
            CordCostFunction costFunction = new CordCostFunction(worker.getProgName(), sliceData,
                                                                 nXPixels, nYPixels, nSlices,
                                                                 xPixelSize, yPixelSize, xPixelSize,
                                                                 minSlice, maxSlice,
                                                                 xfunc, yfunc, worker, twiddler);
            
            BrentMinimiser brentSearch = new BrentMinimiser(costFunction, startPoints, weights,
                                                            CONVERGENCE_TOLERANCE, MAX_ITERATIONS,
                                                            worker, false);
            brentSearch.minimise();
            if (twiddler != null)
                twiddler.done();
            
            return new CardinalSplineFunction[]{xfunc, yfunc};
        }
        finally
        {
            if (worker.indeterminateMonitor != null)
            {
                worker.indeterminateMonitor.close();
                // Cleared after closing so later users of the worker do not find the closed
                // monitor.
                worker.indeterminateMonitor = null;
            }
        } // try-finally
    } // optimise()

} // CentreLineOptimiser class

package com.velsavia.apps.brain;

import com.velsavia.geom3d.TessellatedSphere;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.util.CancelledException;
import com.velsavia.util.ImageOrganiserFrame;
import com.velsavia.util.MonitorWorker;
import com.velsavia.util.Twiddler;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.ProgressMonitor;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * The BrainFinder5 class fits a deformable tessellated sphere to the boundary of the brain in a 3-D image.
 */
class BrainFinder5
{
	/**
	 * The number of iterations to use for modifying the sphere.
	 */
	private static final int MAX_ITERATIONS = 500;

	/**
	 * Passed to SphereUpdateThread as the threshold fraction.
	 */
	private static final float DEFAULT_SMOOTHING = 0.5F;

	/**
	 * Identify the boundary of the brain in the specified image.
	 *
	 * @param image            the ReadableImage.
	 * @param threshold        the intensity threshold; pixels below it are treated as background.
	 * @param nTessellations   the number of tessellations to use for the deformable sphere.
	 * @param imageOrganiser   an ImageOrganiser frame, used if a Progress frame should be displayed, null otherwise.
	 * @param progressListener the MonitorWorker used to report progress and to check for cancellation.
	 * @param verbose          if set true, print out verbose progress information.
	 * @return the deformable sphere.
	 * @throws InvalidImageException if the image is bad in any way.
	 * @throws CancelledException    if the brain finding was cancelled.
	 */
	public static TessellatedSphere findBrain(final ReadableImage image,
											  final float threshold,
											  final int nTessellations,
											  final ImageOrganiserFrame imageOrganiser,
											  final MonitorWorker progressListener,
											  final boolean verbose)
	{
		// checked exceptions are passed on to the caller without being declared
		try
		{
			// A pixel size that is not set defaults to 1, so the sphere is then sized in pixels.
			float pixelXSize = 1.0F;
			try
			{
				pixelXSize = image.getPixelXSize();
			}
			catch (ParameterNotSetException e)
			{
			}
			float pixelYSize = 1.0F;
			try
			{
				pixelYSize = image.getPixelYSize();
			}
			catch (ParameterNotSetException e)
			{
			}
			float pixelZSize = 1.0F;
			try
			{
				pixelZSize = image.getPixelZSize();
			}
			catch (ParameterNotSetException e)
			{
			}

			final int nCols = image.getNCols();
			final int nRows = image.getNRows();
			final int nSlices = image.getNSlices();

			// The pixel values form one float array laid out slice by slice, then row by row, so
			// index = slice * nCols * nRows + row * nCols + col.
			final float[] summedSquares = image.getPresentationPixelDataType().getPixelsAsFloat(image.getPix(true));

			// find bounding box of all pixels greater than or equal to a threshold
			final int pixelsPerSlice = nCols * nRows;
			int slice;
			int startSlice = -1;
			int slicePixelIndex;

			// The break leaves only the pixel loop; the startSlice == -1 test in the outer
			// condition stops the slice scan.
			for (slice = 0; slice < nSlices && startSlice == -1; slice++)
			{
				slicePixelIndex = slice * pixelsPerSlice;
				for (int pixIndex = 0; pixIndex < pixelsPerSlice; pixIndex++)
					if (summedSquares[slicePixelIndex + pixIndex] >= threshold)
					{
						startSlice = slice;
						break;
					}
			}
			// nSlices, one past the last slice, marks "not found", as -1 does for startSlice.
			int endSlice = nSlices; // flags image problems
			for (slice = nSlices - 1; slice >= 0 && endSlice == nSlices; slice--)
			{
				slicePixelIndex = slice * pixelsPerSlice;
				for (int pixIndex = 0; pixIndex < pixelsPerSlice; pixIndex++)
					if (summedSquares[slicePixelIndex + pixIndex] >= threshold)
					{
						endSlice = slice;
						break;
					}
			}
			// Both stay unset only when no pixel reaches the threshold. Once a slice is found, the
			// row and column scans below always find a match too.
			if (startSlice == -1 || endSlice == nSlices)
				throw new InvalidImageException("all pixels are below the threshold");
			int startRow = -1;
			int endRow = nRows; // flags image problems
			int row;
			int col;
			// Rows are searched only within the slices found, and columns only within the rows
			// found, giving a tight bounding box. Each break ends only the innermost loop; the
			// outer loop stops on its own "not found" test.
			for (row = 0; row < nRows && startRow == -1; row++)
				for (slice = startSlice; slice <= endSlice; slice++)
					for (col = 0; col < nCols; col++)
						if (summedSquares[slice * pixelsPerSlice + row * nCols + col] >= threshold)
						{
							startRow = row;
							break;
						}
			for (row = nRows - 1; row >= 0 && endRow == nRows; row--)
				for (slice = startSlice; slice <= endSlice; slice++)
					for (col = 0; col < nCols; col++)
						if (summedSquares[slice * pixelsPerSlice + row * nCols + col] >= threshold)
						{
							endRow = row;
							break;
						}

			int startCol = -1;
			int endCol = nCols; // flags image problems
			for (col = 0; col < nCols && startCol == -1; col++)
				for (slice = startSlice; slice <= endSlice; slice++)
					for (row = startRow; row <= endRow; row++)
						if (summedSquares[slice * pixelsPerSlice + row * nCols + col] >= threshold)
						{
							startCol = col;
							break;
						}
			for (col = nCols - 1; col >= 0 && endCol == nCols; col--)
				for (slice = startSlice; slice <= endSlice; slice++)
					for (row = startRow; row <= endRow; row++)
						if (summedSquares[slice * pixelsPerSlice + row * nCols + col] >= threshold)
						{
							endCol = col;
							break;
						}

			// create a deformable sphere
			final float midColumnMm = (float) ROI.pixPosToMm((startCol + endCol) / 2.0,
							nCols,
							pixelXSize);
			final float midRowMm = (float) ROI.pixPosToMm((startRow + endRow) / 2.0,
							nRows,
							pixelYSize);
			final float midSliceMm = (float) ROI.pixPosToMm((startSlice + endSlice) / 2.0,
							nSlices,
							pixelZSize);
			// Each semi-axis is half the box extent in mm, e.g. columns 40 to 199 at 0.9 mm give
			// 160 * 0.9 / 2 = 72.
			final TessellatedSphere sphere = TessellatedSphere.newInstance(((endCol - startCol) + 1) * pixelXSize / 2.0F,
							((endRow - startRow) + 1) * pixelYSize / 2.0F,
							((endSlice - startSlice) + 1) * pixelZSize / 2.0F,
							new Point3f(midColumnMm, midRowMm, midSliceMm),
							nTessellations);

			evolveSphere(sphere, image, threshold,
							pixelXSize,
							pixelYSize,
							pixelZSize,
							nCols,
							nRows,
							nSlices,
							imageOrganiser,
							progressListener,
							verbose);

			return sphere;
		}
		catch (Throwable thrown)
		{
			// rethrow throws the original Throwable unchanged; writing it as "throw" tells the
			// compiler the method ends here.
			throw rethrow(thrown);
		}
	}

	/**
	 * Evolve the tessellated sphere.
	 *
	 * @param sphere         the tessellated sphere, initially coarsely filling the brain.
	 * @param image          the image on which we are evolving the sphere.
	 * @param threshold      an intensity threshold to use in setting some sphere parameters
	 *                       (set by the user).
	 * @param pixelXSize     the image pixel size in the x-direction, in mm.
	 * @param pixelYSize     the image pixel size in the y-direction, in mm.
	 * @param pixelZSize     the image pixel size in the z-direction, in mm.
	 * @param nCols          the number of columns in the image.
	 * @param nRows          the number of rows in the image.
	 * @param nSlices        the number of slices in the image.
	 * @param imageOrganiser an ImageOrganiser frame, used if a Progress frame should be displayed, null otherwise.
	 * @param progressMonitorWorker
	 *    the MonitorWorker used to report progress and to check for cancellation.
	 * @param verbose        if true, display some information during the brain finding.
	 * @throws InvalidImageException if the image is badly formed.
	 * @throws CancelledException    if the user cancelled the worker, or the brain finding was interrupted.
	 */
	private static void evolveSphere(final TessellatedSphere sphere,
									 final ReadableImage image,
									 final float threshold,
									 final float pixelXSize,
									 final float pixelYSize,
									 final float pixelZSize,
									 final int nCols,
									 final int nRows,
									 final int nSlices,
									 final ImageOrganiserFrame imageOrganiser,
									 final MonitorWorker progressMonitorWorker,
									 final boolean verbose)
			throws InvalidImageException, CancelledException
	{
		// The search length is a tenth of the image width in mm, e.g. 256 columns at 1 mm give l =
		// 25.6 and halfL = 12.8.
		final float l = nCols * pixelXSize / 10.0F;
		final float halfL = l / 2.0F;
		final Object pixData = image.getPix(true);
		final PixelDataType pixelDataType = image.getPresentationPixelDataType();

		Twiddler twiddler = null;
		if (verbose)
		{
			System.out.print(progressMonitorWorker.getProgName() + ": iterating ");
			twiddler = new Twiddler();
		}

		int iteration;
		if (imageOrganiser != null)
			progressMonitorWorker.monitor = new ProgressMonitor(imageOrganiser, "Brain Finder", "", 0, MAX_ITERATIONS);

		iteration = 0;
		try
		{
			// Post-increment makes the body see iterations 1 to MAX_ITERATIONS, which is what
			// computeSemiAxisA and computeSemiAxisB expect.
			while (iteration++ < MAX_ITERATIONS)
			{
				evolveStep(iteration, threshold, sphere, pixData, pixelDataType, pixelXSize, pixelYSize, pixelZSize,
								nCols, nRows, nSlices, l, halfL);

				if (verbose && iteration % 20 == 0)
					twiddler.twiddle();

				// Reports an integer percent, e.g. iteration 250 reports 50%. A cancellation
				// throws CancelledException, which leaves through the finally block.
				progressMonitorWorker.checkCancelled("Done " + (iteration * 100 / MAX_ITERATIONS) + "%",
								iteration);
			}
		}
		finally
		{
			// twiddler is non-null only when verbose.
			if (verbose)
				twiddler.done();
			if (imageOrganiser != null)
				progressMonitorWorker.monitor.close();
		}
	}

	/**
	 * Perform one step in the evolution of the tessellated sphere.
	 *
	 * @param iteration       the iteration number, starting at 1 for the first step.
	 * @param threshold       an intensity threshold to use in setting some sphere parameters
	 *                        (set by the user).
	 * @param sphere          the tessellated sphere, initially coarsely filling the brain.
	 * @param pixData         the pixel data of the image.
	 * @param pixelDataType   the type of pixel data.
	 * @param pixelXSize      the image pixel size in the x-direction, in mm.
	 * @param pixelYSize      the image pixel size in the y-direction, in mm.
	 * @param pixelZSize      the image pixel size in the z-direction, in mm.
	 * @param nCols           the number of columns in the image.
	 * @param nRows           the number of rows in the image.
	 * @param nSlices         the number of slices in the image.
	 * @param l               the distance to search for max/min intensities.
	 * @param halfL           half of the search distance.
	 * @throws InvalidImageException if the image is badly formed.
	 * @throws CancelledException    if the update threads were interrupted.
	 */
	private static void evolveStep(final int iteration,
								   final float threshold,
								   final TessellatedSphere sphere,
								   final Object pixData,
								   final PixelDataType pixelDataType,
								   final float pixelXSize,
								   final float pixelYSize,
								   final float pixelZSize,
								   final int nCols,
								   final int nRows,
								   final int nSlices,
								   final float l,
								   final float halfL)
			throws InvalidImageException, CancelledException
	{
		final int nVertices = sphere.getVertexCount();
		final int[][] adjacentVertices = sphere.getAdjacentVerticesIndexedArray();
		final Vector3f[] normals = sphere.recalculateNormals();
		final float[] radiiOfCurvature = sphere.getRadiiOfCurvature();
		// New positions go to a separate array and are applied only after every thread finishes,
		// so all threads read the unmoved sphere.
		final Point3f[] newPositions = new Point3f[nVertices];

		final float a = computeSemiAxisA(iteration, l, halfL);
		final float b = computeSemiAxisB(iteration, l, halfL);

		// With b = 3a this gives C = 2/(3a) and d = 9a; e.g. a = 6.4 gives C ≈ 0.104 and d = 57.6.
		final float C = (1.0F / a + 1.0F / b) / 2.0F;
		final float d = 6.0F / (1.0F / a - 1.0F / b);
		final float initialMinIntensity = SphereUpdateThread.DEFAULT_ONE;
		final float thresholdFraction = DEFAULT_SMOOTHING;
		final float lMean = sphere.getLMean();

		float minPixelDimensionMm;
		if ((pixelXSize <= pixelYSize) && (pixelXSize <= pixelZSize))
			minPixelDimensionMm = pixelXSize;
		else if ((pixelYSize <= pixelXSize) && (pixelYSize <= pixelZSize))
			minPixelDimensionMm = pixelYSize;
		else
			minPixelDimensionMm = pixelZSize;
		// The sampling step is the smallest pixel dimension, so sampling is at least as fine as
		// the finest axis.
		final float step = minPixelDimensionMm;

		int processors = Runtime.getRuntime().availableProcessors();
		try
		{
			ExecutorService executor = Executors.newFixedThreadPool(processors);
			// Ceiling division gives contiguous, disjoint vertex ranges, e.g. 2562 vertices on 8
			// processors give ranges of 321, with the last one 315.
			int verticesPerThread = (int) Math.ceil((double) nVertices / processors);
			List<SphereUpdateThread> updateThreads = new LinkedList<SphereUpdateThread>();
			for (int startIdx = 0; startIdx < nVertices; startIdx += verticesPerThread)
			{
				int endIdx = startIdx + verticesPerThread;
				if (endIdx > nVertices)
					endIdx = nVertices;
				// Arguments map by position: threshold is the starting maximum, DEFAULT_ONE the
				// starting minimum, 0.0 the low-percentile intensity, lMean the force weight, C
				// the curvature offset and d the steepness.
				SphereUpdateThread updateThread = new SphereUpdateThread(pixData, pixelDataType,
								nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, sphere,
								adjacentVertices, normals, radiiOfCurvature,
								threshold, initialMinIntensity, 0.0F,
								step, thresholdFraction, lMean, C, d, l,
								startIdx, endIdx, newPositions);
				updateThreads.add(updateThread);
				// The pool runs this Thread subclass as a Runnable; the Thread itself is never
				// started.
				executor.submit(updateThread);
			}

			executor.shutdown();
			executor.awaitTermination(60, TimeUnit.MINUTES);
			// Only the first failing range, in submission order, is thrown.
			for (SphereUpdateThread updateThread : updateThreads)
				if (updateThread.error != null)
					throw updateThread.error;
		}
		catch (InterruptedException e)
		{
			throw new CancelledException("brain finding was interrupted because it was taking too long");
		}
		sphere.setCoordinates(newPositions);
	}

	/**
	 * Get the smaller radius of curvature used to set the curvature weighting. It decreases from l/2 towards
	 * halfL/2 as the iterations proceed.
	 *
	 * @param iteration the iteration number, starting at 1 for the first step.
	 * @param l         the distance to search for max/min intensities.
	 * @param halfL     half of the search distance.
	 * @return the smaller radius of curvature.
	 */
	static float computeSemiAxisA(int iteration,
								  final float l,
								  final float halfL)
	{
		// Linear in iteration: with l = 25.6, a is 12.787 at iteration 1 and 6.4 (halfL / 2) at
		// iteration 500.
		return ((l - ((l - halfL) * iteration) / MAX_ITERATIONS) / 2.0F);
	}

	/**
	 * Get the larger radius of curvature used to set the curvature weighting. It decreases from 1.5 * l towards
	 * 1.5 * halfL as the iterations proceed.
	 *
	 * @param iteration the iteration number, starting at 1 for the first step.
	 * @param l         the distance to search for max/min intensities.
	 * @param halfL     half of the search distance.
	 * @return the larger radius of curvature.
	 */
	static float computeSemiAxisB(int iteration,
								  final float l,
								  final float halfL)
	{
		// Always 3 times computeSemiAxisA; with l = 25.6 it is 38.36 at iteration 1 and 19.2 at
		// iteration 500.
		return ((l - ((l - halfL) * iteration) / MAX_ITERATIONS) * 1.5F);
	}

	/**
	 * T is inferred as an unchecked type at the call, so checked exceptions pass through without a
	 * throws clause.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}

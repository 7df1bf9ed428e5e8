package com.velsavia.apps.diffeoregister;

import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.image.WritableImage;
import com.velsavia.math.MatrixUtils;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.multisliceimage.InfoNotFoundException;
import com.velsavia.multisliceimage.InfoStorer;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jogamp.vecmath.Point3f;

/**
 * A class to represent a diffeomorphic mapping.
 */
public class Diffeomorphism
{
    /**
     * Base multiplier applied to the velocity in accumulateUpdate. It is used as 0.001 in
     * high-precision mode and doubled to 0.002 otherwise.
     */
    private static final float defaultStepSize = 0.001F;
    /**
     * Info-header key under which writeVectorFields stores the step count and readVectorFields
     * looks it up. Both must use the same string.
     */
    static final String integrationStepsKey = "Number of integration steps";

    // members
    final int nDims;
    final int nCols;
    final int nRows;
    final int nSlices;
    final int nPixels;
    final float pixelXSize;
    final float pixelYSize;
    final float pixelZSize;

    // the components in x, y (and z) of the displacement field.
    // These are interpolated by the interpolators below:
    final float[][] displacements;
    private final VolumeInterpolator[] interpolators;
    /**
     * Indexed [component][axis]. Each entry interpolates the derivative of displacement component
     * "component" along "axis", and is filled by a JacobianFilterThread.
     */
    final VolumeInterpolator jacobianInterpolators[][];
    /**
     * Interleaved x, y, z millimetre positions of every pixel. It always holds 3 entries per
     * pixel, even when nDims is 2.
     */
    final float[] refPositions;

    private final float stepSize;

    // RK45 algorithm coefficients
    private static final float rkC2 =     0.2F;
    private static final float rkA31 =    0.075F;
    private static final float rkA32 =    0.225F;
    private static final float rkA41 =    0.3F;
    private static final float rkA42 =   -0.9F;
    private static final float rkA43 =    1.2F;
    private static final float rkA51 =   -11.0F / 54.0F;
    private static final float rkA52 =    2.5F;
    private static final float rkA53 =   -70.0F / 27.0F;
    private static final float rkA54 =    35.0F / 27.0F;
    private static final float rkA61 =    1631.0F / 55296.0F;
    private static final float rkA62 =    175.0F / 512.0F;
    private static final float rkA63 =    575.0F / 13824.0F;
    private static final float rkA64 =    44275.0F / 110592.0F;
    private static final float rkA65 =    253.0F / 4096.0F;
    private static final float rkB1 =     37.0F / 378.0F;
    private static final float rkB3 =     250.0F / 621.0F;
    private static final float rkB4 =     125.0F / 594.0F;
    private static final float rkB5 =     512.0F / 1771.0F;
    /**
     * These are the differences between the fifth- and fourth-order weights. rkBErr1 multiplies k5
     * and rkBErr2 multiplies k1 (see rungeKuttaStep), so the suffix is not the stage number.
     */
    private static final float rkBErr1 =  -277.00F / 14336.0F;
    private static final float rkBErr2 =  -0.004293777F;
    private static final float rkBErr3 =  0.018668562F;
    private static final float rkBErr4 =  -0.034155026F;
    private static final float rkBErr5 =  0.039102197F;


    /**
     * Constructs an identity diffeomorphism (i.e. that leaves all positions unchanged.)
     *
     * @param nCols       number of columns.
     * @param nRows       number of rows.
     * @param nSlices     number of slices.
     * @param pixelXSize  pixel size in x (in millimetres).
     * @param pixelYSize  pixel size in y (in millimetres).
     * @param pixelZSize  pixel size in z (in millimetres).
     * @param highPrecision true if high-precision (smaller step) operation is required.
     *
     * @throws CancelledException if the run is cancelled.
     * @throws InstantiationException if the interpolator cannot be instantiated.
     */
    Diffeomorphism(final int nCols,
                   final int nRows,
                   final int nSlices,
                   final float pixelXSize,
                   final float pixelYSize,
                   final float pixelZSize,
                   final boolean highPrecision)
            throws CancelledException,
            InstantiationException
    {
        this.nCols = nCols;
        this.nRows = nRows;
        this.nSlices = nSlices;
        this.nPixels = nCols * nRows * nSlices;
        // A single slice makes the field 2D, so only x and y displacement components are stored
        // and interpolated.
        if (nSlices == 1)
            this.nDims = 2;
        else
            this.nDims = 3;

        this.pixelXSize = pixelXSize;
        this.pixelYSize = pixelYSize;
        this.pixelZSize = pixelZSize;

        // Zero-initialised, so a new object maps every position to itself until displacements are
        // added.
        this.displacements = new float[this.nDims][nCols * nRows * nSlices];
        this.refPositions = new float[3 * nCols * nRows * nSlices];
        int index = 0;
        // Each axis starts at the millimetre position of pixel coordinate 0.5 and advances by one
        // pixel size per index. The copy constructor walks the same grid.
        float z = (float)ROI.pixPosToMm(0.5, nSlices, pixelZSize);
        for (int ks = 0; ks < nSlices; ks++)
        {
            float y = (float)ROI.pixPosToMm(0.5, nRows, pixelYSize);
            for (int js = 0; js < nRows; js++)
            {
                float x = (float)ROI.pixPosToMm(0.5, nCols, pixelXSize);
                for (int is = 0; is < nCols; is++)
                {
                    this.refPositions[3 * index] = x;
                    this.refPositions[3 * index + 1] = y;
                    this.refPositions[3 * index + 2] = z;
                    index++;

                    x += pixelXSize;
                } // x

                y += pixelYSize;
            } // y

            z += pixelZSize;
        } // z

        // create the interpolators for each component of the displacement field
        this.interpolators = new VolumeInterpolator[this.nDims];
        this.jacobianInterpolators = new VolumeInterpolator[this.nDims][this.nDims];

        // The displacement arrays must be allocated before this call, because the interpolators
        // are built over them.
        rebuildInterpolators();

        // set the step size to deploy the displacement field
        float step = defaultStepSize;
        // Controls only the update scale in accumulateUpdate. Integration step sizes are passed in
        // separately.
        if (!highPrecision)
            step *= 2.0F;
        this.stepSize = step;
    } // Diffeomorphism constructor


    /**
     * Creates a new diffeomorphism by resampling the given diffeomorphism onto a grid with the given matrix
     * and pixel sizes.
     *
     * @param source            source Diffeomorphism object.
     * @param nCols             number of columns.
     * @param nRows             number of rows.
     * @param nSlices           number of slices.
     * @param pixelXSize        pixel size in x (in millimetres).
     * @param pixelYSize        pixel size in y (in millimetres).
     * @param pixelZSize        pixel size in z (in millimetres).
     * @param highPrecision     true if high-precision is to be used.
     *
     * @throws CancelledException if the creation was cancelled.
     * @throws InstantiationException if the interpolator cannot be instantiated.
     */
    Diffeomorphism(final Diffeomorphism source,
                   final int nCols,
                   final int nRows,
                   final int nSlices,
                   final float pixelXSize,
                   final float pixelYSize,
                   final float pixelZSize,
                   final boolean highPrecision)
            throws CancelledException,
            InstantiationException
    {
        // Builds a zero field and its interpolators on the new grid. These are replaced once the
        // source has been sampled.
        this(nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, highPrecision);
        int index = 0;
        float[] point = new float[3];
        float[] velocity = new float[1];

        point[2] = (float)ROI.pixPosToMm(0.5, nSlices, pixelZSize);
        for (int ks = 0; ks < nSlices; ks++)
        {
            point[1] = (float)ROI.pixPosToMm(0.5, nRows, pixelYSize);
            for (int js = 0; js < nRows; js++)
            {
                point[0] = (float)ROI.pixPosToMm(0.5, nCols, pixelXSize);
                for (int is = 0; is < nCols; is++)
                {
                    // Reads source.interpolators[d] for each of this object's dimensions, so the
                    // source must have at least as many dimensions as the new grid.
                    for (int d = 0; d < this.nDims; d++)
                    {
                        // Samples the source's linear, periodic interpolator at this grid point's
                        // millimetre position, so points outside the source grid wrap around.
                        source.interpolators[d].interpolate(point, velocity);
                        this.displacements[d][index] = velocity[0];
                    }
                    index++;

                    point[0] += pixelXSize;
                } // x

                point[1] += pixelYSize;
            } // y

            point[2] += pixelZSize;
        } // z

        // The displacements changed after this() built the interpolators, so they must be rebuilt
        // here or they would still describe the zero field.
        rebuildInterpolators();
    } // Diffeomorphism copy constructor


    /**
     * Integrates the displacement field (using multiple threads) over the given time, storing the result in the given output
     * accumulators.
     *
     * @param startTime     start time (typically 0).
     * @param endTime       end time (typically 1).
     * @param steps         number of integration steps.
     * @param interpolator  interpolator passed to the integration threads.
     * @param input         input vector fields.
     * @param output        output vector fields.
     * @param worker        for cancelling the run (null if none).
     *
     * @return              one value for each pixel, computed by the integration threads.
     *
     * @throws CancelledException if the run is cancelled.
     */
    float[] integrateParallel(final float startTime,
                              final float endTime,
                              final int steps,
                              final VolumeInterpolator interpolator,
                              final float[][][] input,
                              final float[][][] output,
                              final MonitorWorker worker)
        throws CancelledException
    {
        int sliceSize = this.nCols * this.nRows;
        int nProcessors = Runtime.getRuntime().availableProcessors();
        // Splits pixels into contiguous ranges, and the last thread also takes the remainder. For
        // example, 10 pixels on 4 processors gives ranges 0-2, 2-4, 4-6 and 6-10.
        int pixelsPerThread = this.nPixels / nProcessors;
        if (pixelsPerThread < 1)
            pixelsPerThread = 1;

        float[] output_full = new float[this.nPixels];
        ExecutorService executor = Executors.newFixedThreadPool(nProcessors, ErrorConsole.INSTANCE);

        // Create RK45 worker threads.
        float stepSize = (endTime - startTime) / steps;
        for (int i=0; i < nProcessors; i++)
        {
            // work out the pixel range that this thread will process:
            int startPixel = i * pixelsPerThread;
            int endPixel = (i == (nProcessors - 1)) ? this.nPixels : startPixel + pixelsPerThread;
            Thread thread = new IntegrationThread(this,
                    startPixel, endPixel,
                    startTime,
                    input,
                    output,
                    steps,
                    stepSize,
                    output_full,
                    interpolator,
                    worker);
            thread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
            executor.execute(thread);
        } // for

        // wait for the threads to finish
        executor.shutdown();
        try
        {
            // Waits until every range has finished, however long that takes. An interrupt while
            // waiting is reported as cancellation.
            while (!executor.awaitTermination(600L, TimeUnit.SECONDS))
            {
                // still integrating
            }
        }
        catch (InterruptedException ex)
        {
            throw new CancelledException("interrupted");
        } // catch()

        // Cancellation is checked only after all threads have stopped, so output_full is never
        // returned from a cancelled run.
        if (worker != null)
            worker.checkCancelled();

        return output_full;
    } // integrateParallel()


    /**
     * Maps the given point from the given time using Runge-Kutta.
     *
     * @param startTime     start time (typically 0).
     * @param endTime       end time (typically 1).
     * @param steps         number of integration steps.
     * @param point         point to transform.
     *
     * @return mapped position.
     */
    public Point3f integratePoint(float startTime, float endTime, int steps, Point3f point)
    {
        // A uniform time step, e.g. (1 - 0) / 4 = 0.25. No Jacobian or adjoint is tracked, because
        // map is null.
        float step = (endTime - startTime) / steps;
        float time = startTime;
        float[] point_step = new float[]{point.x, point.y, point.z};
        for (int i = 0; i < steps; i++)
        {
            point_step = integrateStep(point_step, step, null, null);
            time += step;
        } // for

        return new Point3f(point_step);
    } // integratePoint()


    /**
     * Updates the Diffeomorphism according to the intensity forces.
     *
     * @param solver            solver that converts the forces into velocities.
     * @param metric            cost metric that computes the forces.
     * @param positions         current positions of pixels being registered.
     * @param forces            metric derivative for each pixel.
     * @param gradients         metric first derivative for each pixel and dimension.
     * @param iteration         iteration number (starting from 0).
     * @param precisionBits     precision setting passed to the cost metric.
     *
     * @throws CancelledException if the run is cancelled.
     * @throws InstantiationException if the new interpolators could not be instantiated.
     */
    void accumulateUpdate(final MomentaSolver solver,
                          final RegistrationCost metric,
                          final float[] positions,
                          final float[] forces,
                          final float[][][] gradients,
                          final int iteration,
                          final int precisionBits)
        throws CancelledException, InstantiationException
    {
        // Velocities come back indexed [dimension][pixel], in the same layout as displacements.
        float[][] velocity = solver.computeVelocities(metric.computeForces(positions, gradients, forces, precisionBits));

        // Adds velocity times stepSize to the field in place, e.g. a velocity of 5 with stepSize
        // 0.002 moves a displacement by 0.01 mm.
        for (int j = 0; j < this.nPixels; j++)
        {
            for (int dim = 0; dim < this.nDims; dim++)
                this.displacements[dim][j] += velocity[dim][j] * this.stepSize;
        } // for

        // Until this runs, the interpolators and Jacobians still describe the field before the
        // update.
        rebuildInterpolators();
    } // accumulateUpdate()


    /**
     * Rebuilds the interpolators and Jacobian interpolators. Should be called after updating {@link #displacements}.
     *
     * @throws CancelledException if the run is cancelled.
     * @throws InstantiationException if the new interpolators could not be instantiated.
     */
    private void rebuildInterpolators()
        throws CancelledException, InstantiationException
    {
        // (re)build the interpolators for the displacement field
        for (int d = 0; d < this.nDims; d++)
        {
            // Linear interpolation with periodic boundaries, so positions off the grid wrap to the
            // opposite side.
            this.interpolators[d] = VolumeInterpolator.getInstance(this.displacements[d],
                                                                   PixelDataType.FLOAT,
                                                                   this.nCols,
                                                                   this.nRows,
                                                                   this.nSlices,
                                                                   this.pixelXSize,
                                                                   this.pixelYSize,
                                                                   this.pixelZSize,
                                                                   BoundaryCondition.PERIODIC,
                                                                   null,
                                                                   InterpolationType.LINEAR);
        } // for

        // (re)build the interpolators for the displacement field Jacobian in parallel
        final int nCores = Runtime.getRuntime().availableProcessors();
        ExecutorService threadPool = Executors.newFixedThreadPool(nCores);
        final StringBuilder errorBuffer = new StringBuilder();

        // One task per (component, axis) pair, e.g. 9 for a 3D field. Each task writes only its
        // own cell, so no locking is needed on the array.
        for (int component = 0; component < this.nDims; component++)
        {
            for (int axis = 0; axis < this.nDims; axis++)
            {
                // Cleared first so that the null check below detects any task that failed or did
                // not finish within the timeout.
                this.jacobianInterpolators[component][axis] = null;
                Thread filterThread = new JacobianFilterThread(this, axis, component, errorBuffer);
                filterThread.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
                threadPool.submit(filterThread);
            } // for
        } // for

        threadPool.shutdown();
        try
        {
            // If this returns after 600 s with tasks still running, their entries may still be
            // null and the check below throws.
            threadPool.awaitTermination(600L, TimeUnit.SECONDS);
        }
        catch (InterruptedException ex)
        {
            throw new CancelledException("interrupted");
        }

        // errorBuffer holds only the last message a task reported, which may be empty if the
        // failing task recorded nothing.
        for (int component = 0; component < this.nDims; component++)
        {
            for (int axis = 0; axis < this.nDims; axis++)
                if (this.jacobianInterpolators[component][axis] == null)
                    throw new InstantiationException("could not create interpolators for Jacobians: " + errorBuffer.toString());
        } // for

    } // rebuildInterpolators()


    /**
     * Interpolates the field, given a set of interleaved x, y and z positions, and
     * stores the result in the given float array.
     *
     * @param positions array of (x, y, z) triples representing the points to interpolate.
     * @param output    output array for storing the field (a new one is created if null).
     *
     * @return output array.
     */
    private float[] interpolateField(float[] positions, float[] output)
    {
        // The output is interleaved with stride nDims, e.g. in 2D: dx0, dy0, dx1, dy1, and so on.
        int nPoints = positions.length / 3;
        float[][] temp = new float[3][nPoints];
        if (output == null)
            output = new float[nPoints * this.nDims];

        for (int d = 0; d < this.nDims; d++)
        {
            this.interpolators[d].interpolate(positions, temp[d]);
            for (int i = 0; i < nPoints; i++)
                output[this.nDims * i + d] = temp[d][i];
        } // for

        return output;
    } // interpolateField()


    /**
     * Integrates the flow over one Runge-Kutta step from the given position.
     *
     * @param position   starting position.
     * @param stepSize   delta_t.
     * @param map        transformation matrix, updated if not null.
     * @param adjointMap adjoint matrix, updated if map is not null.
     * @return the new position.
     */
    float[] integrateStep(final float[] position,
                                  final float stepSize,
                                  final float[][] map,
                                  final float[][] adjointMap)
    {
        float[] newPosition = new float[3];
        rungeKuttaStep(position, stepSize, newPosition, map, adjointMap, new float[3]);
        return newPosition;
    } // integrateStep()


    /**
     * Integrates the Diffeomorphism using a Runge-Kutta (4,5) algorithm.
     *
     * @param position    starting position.
     * @param stepSize    delta_t.
     * @param newPosition the new position will be stored here.
     * @param map         transformation matrix, updated if not null.
     * @param adjointMap  adjoint matrix, updated if map is not null.
     * @param error       the error estimate of the step will be stored here.
     */
    private void rungeKuttaStep(final float[] position,
                                  final float stepSize,
                                  final float[] newPosition,
                                  final float[][] map,
                                  final float[][] adjointMap,
                                  final float[] error)
    {
        float[] k1 = new float[3];

        // rungeKuttaStep always passes a single point, so each k holds the field at one position.
        // In 2D, k[2] stays 0.
        k1 = interpolateField(position, k1);

        float[] k2 = new float[3];
        float[] k3 = new float[3];
        float[] k4 = new float[3];
        float[] k5 = new float[3];
        float[] k6 = new float[3];

        float[] tempPosition = new float[3];

        // Only the first nDims coordinates advance. In 2D the z entry of newPosition stays 0, so
        // integrateStep returns z = 0.
        for (int d = 0; d < this.nDims; d++)
        {
            tempPosition[d] = position[d] + rkC2 * stepSize * k1[d];
        } // for

        k2 = interpolateField(tempPosition, k2);

        for (int d = 0; d < this.nDims; d++)
        {
            tempPosition[d] = position[d] + stepSize * (rkA31 * k1[d] + rkA32 * k2[d]);
        } // for

        k3 = interpolateField(tempPosition, k3);

        for (int d = 0; d < this.nDims; d++)
        {
            tempPosition[d] = position[d] + stepSize * (rkA41 * k1[d] + rkA42 * k2[d] + rkA43 * k3[d]);
        } // for

        k4 = interpolateField(tempPosition, k4);

        for (int d = 0; d < this.nDims; d++)
        {
            tempPosition[d] = position[d] + stepSize * (rkA51 * k1[d] + rkA52 * k2[d] + rkA53 * k3[d] + rkA54 * k4[d]);
        } // for

        k5 = interpolateField(tempPosition, k5);

        for (int d = 0; d < this.nDims; d++)
        {
            tempPosition[d] = position[d] + stepSize * (rkA61 * k1[d] + rkA62 * k2[d] + rkA63 * k3[d] + rkA64 * k4[d] + rkA65 * k5[d]);
        } // for

        k6 = interpolateField(tempPosition, k6);

        // calculate the new position, using 5th order RK approximation
        for (int d = 0; d < this.nDims; d++)
        {
            // The fifth-order Cash-Karp combination. k2 has zero weight, and k5 enters only the
            // error estimate.
            newPosition[d] = position[d] + stepSize * (rkB1 * k1[d] + rkB3 * k3[d] + rkB4 * k4[d] + rkB5 * k6[d]);
        } // for

        // calculate the error estimate of the step
        for (int d = 0; d < this.nDims; d++)
        {
            // The difference between the fifth- and fourth-order solutions, which serves as a
            // local error estimate for the step.
            error[d] = stepSize * (rkBErr2 * k1[d] + rkBErr3 * k3[d] + rkBErr4 * k4[d] + rkBErr1 * k5[d] + rkBErr5 * k6[d]);
        } // for

        // map and adjointMap must be non-null together and sized (nDims + 1) square.
        if (map != null)
        {
            // make a homogeneous (nDims + 1)-square matrix for position
            float[][] positions = new float[this.nDims + 1][this.nDims + 1];
            for (int i = 0; i < this.nDims + 1; i++)
                positions[i][i] = 1.0F;
            // The translation column holds the negative of the step's displacement, in homogeneous
            // form.
            for (int i = 0; i < this.nDims; i++)
                positions[i][this.nDims] = position[i] - newPosition[i];

            // update the Jacobian calculated so far
            float[][] posTimesMap = MatrixUtils.multiply(positions, map);

            // result = I - J * stepSize, where J is the displacement Jacobian at the step's start
            // position. The homogeneous row and column stay as identity.
            float result[][] = new float[this.nDims + 1][this.nDims + 1];
            float[] temp = new float[1];

            // compute the Jacobian
            for (int i = 0; i <= this.nDims; i++)
            {
                for (int j = 0; j <= this.nDims; j++)
                {
                    if (i == j)
                        result[i][j] = 1.0F;

                    // interpolate the Jacobian of the displacement, and subtract:
                    if ((i < this.nDims) && (j < this.nDims))
                        result[i][j] -= this.jacobianInterpolators[i][j].interpolate(position, temp)[0] * stepSize;
                } // for
            } // for

            // now multiply the transpose of (this times the map) by the adjoint calculated so far
            float[][] resultTimesAdjoint = MatrixUtils.transpose(MatrixUtils.multiply(result, map));
            // adjoint becomes transpose(result * map) * adjoint, using map as it was before this
            // step.
            float[][] adjointUpdate = MatrixUtils.multiply(resultTimesAdjoint, adjointMap);

            // map is overwritten only here, after both products have been formed from its old
            // value. Assigning it earlier would feed the updated map into the adjoint.
            for (int i = 0; i <= this.nDims; i++)
            {
                for (int j = 0; j <= this.nDims; j++)
                {
                    map[i][j] = posTimesMap[i][j];
                    adjointMap[i][j] = adjointUpdate[i][j];
                } // for
            } // for
        } // if
    } // rungeKuttaStep()


    /**
     * Reads two Diffeomorphism objects from a vector fields {@link ReadableImage}.
     *
     * @param image  {@link ReadableImage} containing vector fields.
     * @param steps  int array to hold number of steps.
     * @param reversed if true, swap the order of the two diffeomorphisms.
     *
     * @return an array of 2 diffeomorphisms that correspond to the two vector fields in the given image, i.e. diffeo[0] corresponds
     * to vector_field[0] and diffeo[1] corresponds to vector_field[1].
     *
     * @throws InvalidImageException if the vector fields image is not valid.
     */
    public static Diffeomorphism[] readVectorFields(ReadableImage image, int[] steps, final boolean reversed)
        throws InvalidImageException
    {
        // Slices are cast straight to float[] below, so other data types are rejected here.
        if (image.getPresentationPixelDataType() != PixelDataType.FLOAT)
            throw new InvalidImageException("vector fields image does not have the expected floating-point data type");
        int nDim = image.getNDim();
        int[] dims = image.getDims();
        int nCols = image.getNCols();
        int nRows = image.getNRows();
        int nSlices = 0;
        // The 5D layout is [field, component, slice, row, column], so dims[2] is the slice count.
        // A 4D image holds 2D fields with one slice.
        if (nDim == 5)
            nSlices = dims[nDim - 3];
        else if (nDim == 4)
            nSlices = 1;
        else
            throw new InvalidImageException("cannot reconstruct vector fields; invalid image dimensionality " + nDim);

        // An unset pixel size defaults to 1 mm.
        float pixelXSize = 1.0F;
        try
        {
            pixelXSize = image.getPixelXSize();
        }
        catch (ParameterNotSetException e)
        {
            // do nothing
        }
        float pixelYSize = 1.0F;
        try
        {
            pixelYSize = image.getPixelYSize();
        }
        catch (ParameterNotSetException e)
        {
            // do nothing
        }
        float pixelZSize = 1.0F;
        try
        {
            pixelZSize = image.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
            // do nothing
        }

        // if integration steps are in info header, read it
        steps[0] = -1;
        // steps[0] stays -1 when the image has no info store, the key is absent, or the value is
        // not an integer or is odd. Otherwise it ends up within 2..64.
        if (image instanceof InfoStorer)
        {
            InfoStorer infoStorer = (InfoStorer)image;
            try
            {
                steps[0] = Integer.parseInt(infoStorer.getInfo(integrationStepsKey));
                // ensure even
                if ((steps[0] % 2) != 0)
                    steps[0] = -1;
                // ensure in bounds
                else if (steps[0] < 2)
                    steps[0] = 2;
                if (steps[0] > 64)
                    steps[0] = 64;
            }
            catch (InfoNotFoundException e)
            {
                steps[0] = -1;
            } // catch()
            catch (NumberFormatException e)
            {
                steps[0] = -1;
            } // catch()
        } // if

        try
        {
            Diffeomorphism[] diffeoMaps = new Diffeomorphism[2];

            int sliceSize = nCols * nRows;
            for (int d = 0; d < 2; d++)
            {
                // Always read with the lower-precision step size.
                diffeoMaps[d] = new Diffeomorphism(nCols, nRows, nSlices, pixelXSize, pixelYSize, pixelZSize, false);

                int maxPos = d;
                // When reversed, the first stored field fills diffeoMaps[1] and the second fills
                // diffeoMaps[0].
                if (reversed)
                    maxPos = 1 - d;

                for (int component = 0; component < diffeoMaps[d].nDims; component++)
                {
                    for (int slice = 0; slice < nSlices; slice++)
                    {
                        // Slice index = field * nDims * nSlices + component * nSlices + slice,
                        // e.g. field 1, component 2 and slice 4 of a 10-slice 3D field gives 30 +
                        // 20 + 4 = 54.
                        float[] sliceData = (float[])image.getSlice(maxPos * diffeoMaps[d].nDims * nSlices +
                                                                    component * nSlices +
                                                                    slice);

                        // copy the diffeomorphisms data to the diffeomorphisms' displacement arrays
                        for (int i = 0; i < (diffeoMaps[d].nCols * diffeoMaps[d].nRows); i++)
                            diffeoMaps[d].displacements[component][slice * sliceSize + i] = sliceData[i];
                    } // for
                } // for

                diffeoMaps[d].rebuildInterpolators();
            } // for

            return diffeoMaps;
        }
        catch (InstantiationException | CancelledException e)
        {
            // Construction failures are reported as an invalid image, keeping only the message.
            throw new InvalidImageException("cannot reconstruct vector fields: " + e.getMessage());
        }
    } // readVectorFields()


    /**
     * Writes {@link Diffeomorphism} objects to a single {@link WritableImage}
     * with parameters as in the template image.
     *
     * @param template  template {@link ReadableImage} to be used for creating the new vector fields image.
     * @param ks        {@link Diffeomorphism}s to write to the {@link WritableImage}
     * @param steps     number of steps taken.
     * @return the vector fields as a {@link WritableImage} object.
     * @throws InvalidImageException if the vector fields image cannot be created.
     */
    static WritableImage writeVectorFields(ReadableImage template, Diffeomorphism[] ks, final int steps)
        throws IOException, InvalidImageException
    {
        // All fields are written on the grid of ks[0], so every entry must share its dimensions.
        int nVectorFields = ks.length;
        int[] newDims;
        // The fastest-varying dimension comes last. This layout and the slice index below must
        // match readVectorFields.
        if (ks[0].nDims == 2)
            newDims = new int[]{nVectorFields, 2, ks[0].nRows, ks[0].nCols};
        else // 3D
            newDims = new int[]{nVectorFields, 3, ks[0].nSlices, ks[0].nRows, ks[0].nCols};
        // The image has 4 dimensions for 2D fields and 5 for 3D fields.
        WritableImage outputImage = ImageUtils.getWritableImage(template,
                                                                ImageUtils.getWritableImageClass(template.getClass()),
                                                                2 + ks[0].nDims,
                                                                newDims,
                                                                PixelDataType.FLOAT);

        // set number of steps into info if supported
        if (outputImage instanceof InfoStorer)
            ((InfoStorer)outputImage).putInfo(integrationStepsKey, Integer.toString(steps));

        int sliceSize = ks[0].nCols * ks[0].nRows;
        for (int d = 0; d < nVectorFields; d++)
        {
            for (int component = 0; component < ks[0].nDims; component++)
            {
                for (int slice = 0; slice < ks[0].nSlices; slice++)
                {
                    // The slice index uses the same formula as readVectorFields, e.g. field 0,
                    // component 1 and slice 2 of a 5-slice 3D field gives 0 + 5 + 2 = 7.
                    outputImage.putSlice(Arrays.copyOfRange(ks[d].displacements[component],
                                                            slice * sliceSize,
                                                            (slice + 1) * sliceSize),
                                         d * ks[0].nDims * ks[0].nSlices + component * ks[0].nSlices + slice);
                } // for
            } // for
        } // for

        return outputImage;
    } // writeVectorFields()


    private static void writeNifti(final String filePrefix,
                                   final float[][] map,
                                   final int nCols,
                                   final int nRows,
                                   final int nSlices)
    {
        try
        {
            Float[] pixSpacing = new Float[]{1.0F, 1.0F, 1.0F};

            NIFTIImage niftixstime = new NIFTIImage(ANZPixFormat.FLOAT,
                                                    Short.valueOf((short)nCols),
                                                    Short.valueOf((short)nRows),
                                                    Short.valueOf((short)nSlices), Short.valueOf((short)1));
            niftixstime.setPixelSpacing(pixSpacing);
            NIFTIImage niftiystime = new NIFTIImage(ANZPixFormat.FLOAT,
                                                    Short.valueOf((short)nCols),
                                                    Short.valueOf((short)nRows),
                                                    Short.valueOf((short)nSlices), Short.valueOf((short)1));
            niftiystime.setPixelSpacing(pixSpacing);

            NIFTIImage niftizstime = null;
            if (nSlices > 1) {
                niftizstime = new NIFTIImage(ANZPixFormat.FLOAT,
                                                             Short.valueOf((short) nCols),
                                                             Short.valueOf((short) nRows),
                                                             Short.valueOf((short) nSlices),
                                                             Short.valueOf((short) 1));
                niftizstime.setPixelSpacing(pixSpacing);
            }

            float[] temp = new float[nCols * nRows * nSlices];
            for (int i = 0; i < (nCols * nRows * nSlices); i++)
                temp[i] = map[0][i];
            niftixstime.putPix(temp, true);
            for (int i = 0; i < (nCols * nRows * nSlices); i++)
                temp[i] = map[1][i];
            niftiystime.putPix(temp, true);

            if (nSlices > 1) {
                for (int i = 0; i < (nCols * nRows * nSlices); i++)
                    temp[i] = map[2][i];
                niftizstime.putPix(temp, true);
            }

            niftixstime.write(filePrefix + "x");
            niftixstime.close();
            niftiystime.write(filePrefix + "y");
            niftiystime.close();

            if (nSlices > 1) {
                niftizstime.write(filePrefix + "z");
                niftizstime.close();
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.exit(-1);
        } // catch()

    } // writeNifti()


} // class Diffeomorphism

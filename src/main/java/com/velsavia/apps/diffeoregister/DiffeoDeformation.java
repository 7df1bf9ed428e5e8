package com.velsavia.apps.diffeoregister;

import com.velsavia.apps.uniformity.BiasFieldUtils;
import com.velsavia.image.BoundaryCondition;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.VolumeInterpolator;
import com.velsavia.math.CubicSpline;
import com.velsavia.util.BitSet;
import com.velsavia.util.CancelledException;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Symmetric diffeomorphic registration between a fixed and a moving image volume.
 * <p>
 * Each image is warped towards the halfway space by its own diffeomorphism. At each iteration
 * both diffeomorphisms are updated, the images are re-warped, and the cost function is re-evaluated.
 */
class DiffeoDeformation {
    /**
     * The number of iterations that must be exceeded before convergence is tested.
     */
    final static int iterationLimit = 12;
    private final static float zero = 0.0f;
    /**
     * Time at the halfway space. Both images are integrated from time 0 to this value.
     */
    private final static float half = 0.5f;
    private final int dimensions;
    private final int width;
    private final int height;
    private final int depth;
    private final int voxelCount;
    private final float spacingX;
    private final float spacingY;
    private final float spacingZ;
    /**
     * Only iterations / 2 steps are used to reach the halfway point, e.g. 16 gives 8 and 15 gives
     * 7 (integer division).
     */
    private final int iterations;
    private final float tolerance;
    private final boolean mirrored;
    private final VolumeInterpolator fixedInterpolator;
    private final VolumeInterpolator movingInterpolator;
    private final VolumeInterpolator maskInterpolator;
    private float[] warpedFixed;
    private float[] warpedMoving;
    private float[] warpedMask;
    private final MomentaSolver controller;
    private final float[][][] fixedDerivative;    // incremental Jacobian matrix per voxel for the warped fixed image
    private final float[][][] movingDerivative;    // incremental Jacobian matrix per voxel for the warped moving image
    private final float[][][] fixedInverse;   // incremental inverse Jacobian matrix per voxel for the warped fixed image
    private final float[][][] movingInverse;   // incremental inverse Jacobian matrix per voxel for the warped moving image
    Diffeomorphism fixedWarp;
    Diffeomorphism movingWarp;
    private final RegistrationCost costFunction;
    private final boolean correctUniformity;
    private final double stepSize;
    // most recent cost function value:
    private float lastCost = zero;
    private final List<Float> costHistory = new LinkedList<>();


    /**
     * The constructor.
     *
     * @param warpedFixed     the starting diffeomorphisms for the fixed (element 0) and moving (element 1) images, or null.
     * @param fixedImage      the fixed image data.
     * @param movingImage     the moving image data.
     * @param maskBits        the mask of the voxels to register, or null.
     * @param width           the width of the images.
     * @param height          the height of the images.
     * @param depth           the depth of the images.
     * @param iterations      the number of integration steps for the diffeomorphisms; half are used to reach the halfway space.
     * @param tolerance       the convergence tolerance, relative to the largest cost.
     * @param mirrored        passed to the diffeomorphisms.
     * @param spacingX        the pixel dimension in x.
     * @param spacingY        the pixel dimension in y.
     * @param spacingZ        the pixel dimension in z.
     * @param controller      the solver used when updating the diffeomorphisms.
     * @param correctUniformity true if we should try to correct for intensity differences between the warped images.
     * @param costFunctionChoice the cost function (modality choice).
     * @param stepSize        the step size; zero means no updates are made.
     * @throws InstantiationException if an error occurs in instantiating the cost function.
     * @throws CancelledException       if the worker is cancelled.
     */
    DiffeoDeformation(final Diffeomorphism[] warpedFixed,
                      final float[] fixedImage,
                      final float[] movingImage,
                      final BitSet maskBits,
                      final int width,
                      final int height,
                      final int depth,
                      final int iterations,
                      final float tolerance,
                      final boolean mirrored,
                      final float spacingX,
                      final float spacingY,
                      final float spacingZ,
                      final MomentaSolver controller,
                      final boolean correctUniformity,
                      final CostFunction costFunctionChoice,
                      final double stepSize) throws CancelledException, InstantiationException {

        // A single slice is treated as 2-D. The per-voxel matrices below are (dimensions + 1)
        // square, so 3x3 in 2-D and 4x4 in 3-D.
        if (depth == 1)
            this.dimensions = 2;
        else
            this.dimensions = 3;

        this.width = width;
        this.height = height;
        this.depth = depth;
        this.voxelCount = width * height * depth;
        this.iterations = iterations;
        this.tolerance = tolerance;
        this.mirrored = mirrored;
        this.spacingX = spacingX;
        this.spacingY = spacingY;
        this.spacingZ = spacingZ;
        this.controller = controller;

        // set up samplers before rolling out the diffeomorphisms, which use them
        this.fixedInterpolator = VolumeInterpolator.getInstance(fixedImage,
                PixelDataType.FLOAT, width, height, depth, spacingX, spacingY, spacingZ,
                BoundaryCondition.PERIODIC,
                zero, InterpolationType.LINEAR);
        this.movingInterpolator = VolumeInterpolator.getInstance(movingImage,
                PixelDataType.FLOAT, width, height, depth, spacingX, spacingY, spacingZ,
                BoundaryCondition.PERIODIC,
                zero, InterpolationType.LINEAR);
        // The mask is sampled with the same geometry, boundary and interpolation as the fixed
        // image, and is later warped by the fixed image's diffeomorphism.
        if (maskBits != null)  // use same sampling as fixed image
            this.maskInterpolator = VolumeInterpolator.getInstance(maskBits,
                    PixelDataType.BINARY, width, height, depth, spacingX, spacingY, spacingZ,
                    BoundaryCondition.PERIODIC,
                    zero, InterpolationType.LINEAR);
        else
            this.maskInterpolator = null;

        // create the warped images
        this.warpedFixed = Arrays.copyOf(fixedImage, fixedImage.length);
        this.warpedMoving = Arrays.copyOf(movingImage, movingImage.length);
        if (maskBits != null) {
            // Sized from the fixed image but filled up to voxelCount, so the image arrays must
            // hold width * height * depth values. Voxels outside the mask stay 0.
            this.warpedMask = new float[fixedImage.length];
            for (int v = 0; v < this.voxelCount; v++)
                if (maskBits.get(v))
                    this.warpedMask[v] = 1.0f;
        }

        this.fixedDerivative = new float[this.voxelCount][this.dimensions + 1][this.dimensions + 1];
        this.movingDerivative = new float[this.voxelCount][this.dimensions + 1][this.dimensions + 1];
        this.fixedInverse = new float[this.voxelCount][this.dimensions + 1][this.dimensions + 1];
        this.movingInverse = new float[this.voxelCount][this.dimensions + 1][this.dimensions + 1];
        // Every per-voxel matrix starts as the identity.
        for (int v = 0; v < this.voxelCount; v++) {
            for (int i = 0; i < this.dimensions + 1; i++) {
                this.fixedDerivative[v][i][i] = 1.0f;
                this.fixedInverse[v][i][i] = 1.0f;
                this.movingDerivative[v][i][i] = 1.0f;
                this.movingInverse[v][i][i] = 1.0f;
            }
        }
        // and now roll out halfway images
        if (warpedFixed == null) {
            this.fixedWarp = new Diffeomorphism(width, height, depth, spacingX, spacingY, spacingZ, mirrored);
            this.movingWarp = new Diffeomorphism(width, height, depth, spacingX, spacingY, spacingZ, mirrored);
        } else {
            this.fixedWarp = new Diffeomorphism(warpedFixed[0], width, height, depth, spacingX, spacingY, spacingZ, mirrored);
            this.movingWarp = new Diffeomorphism(warpedFixed[1], width, height, depth, spacingX, spacingY, spacingZ, mirrored);
            this.warpedFixed = fixedWarp.integrateParallel(zero, half, iterations / 2, this.fixedInterpolator, this.fixedDerivative, this.fixedInverse, null);
            this.warpedMoving = movingWarp.integrateParallel(zero, half, iterations / 2, this.movingInterpolator, this.movingDerivative, this.movingInverse, null);
            if (this.maskInterpolator != null)
                this.warpedMask = this.fixedWarp.integrateParallel(zero, half, iterations / 2, this.maskInterpolator, null, null, null);
        }

        this.correctUniformity = correctUniformity;
        this.stepSize = stepSize;

        // Intensity matching runs on the warped images, so it always compares the two at the
        // halfway space.
        if (correctUniformity)
            BiasFieldUtils.applyMedianRatio(this.warpedFixed, this.warpedMoving, width, height, depth, false, null);

        this.costFunction = RegistrationCost.create(costFunctionChoice, width, height, depth, (float) stepSize);
        this.costFunction.setResiduals(this.warpedFixed, this.warpedMoving);
        // This initial cost is stored in lastCost only; costHistory receives values solely from
        // isConverged.
        this.lastCost = this.costFunction.cost(this.warpedMask);
    }


    /**
     * Iterate the registration.
     *
     * @param iteration the iteration counter
     * @return true if registration is determined to have converged.
     * @throws CancelledException if the worker is cancelled.
     *
     * @throws InstantiationException  if an error occurs in instantiating the cost function.
     */
    public boolean isConverged(final int iteration) throws CancelledException, InstantiationException {
        // With a zero step nothing is updated, and lastCost keeps the value from the constructor.
        if (this.stepSize == 0.0)   // if there is no step, then we may as well quit
            return true;
        // Both warps are updated before either image is re-warped, so each update uses the other
        // image as warped on the previous pass.
        this.fixedWarp.accumulateUpdate(this.controller, this.costFunction,
                this.warpedMoving,
                this.warpedMask,
                this.fixedInverse,
                iteration,
                1);
        this.movingWarp.accumulateUpdate(this.controller, this.costFunction,
                this.warpedFixed,
                this.warpedMask,
                this.movingInverse,
                iteration,
                0);

        // reset the Jacobian matrices
        for (int v = 0; v < this.voxelCount; v++)
            for (int i = 0; i < this.dimensions + 1; i++)
                 for (int j = 0; j < this.dimensions + 1; j++)
                    if (i == j) {
                        this.fixedDerivative[v][i][j] = 1.0f;
                        this.fixedInverse[v][i][j] = 1.0f;
                        this.movingDerivative[v][i][j] = 1.0f;
                        this.movingInverse[v][i][j] = 1.0f;
                    } else {
                        this.fixedDerivative[v][i][j] = 0.0f;
                        this.fixedInverse[v][i][j] = 0.0f;
                        this.movingDerivative[v][i][j] = 0.0f;
                        this.movingInverse[v][i][j] = 0.0f;
                    }

        // integrate the fields forward to the halfway point
        this.warpedFixed = this.fixedWarp.integrateParallel(zero, half, this.iterations / 2, this.fixedInterpolator, this.fixedDerivative, this.fixedInverse, null);
        this.warpedMoving = this.movingWarp.integrateParallel(zero, half, this.iterations / 2, this.movingInterpolator, this.movingDerivative, this.movingInverse, null);
        if (this.maskInterpolator != null)
            this.warpedMask = this.fixedWarp.integrateParallel(zero, half, this.iterations / 2, this.maskInterpolator, null, null, null);

        if (this.correctUniformity)
            BiasFieldUtils.applyMedianRatio(this.warpedFixed, this.warpedMoving, this.width, this.height, this.depth, false, null);

        // Residuals must be set before cost() is called, since the cost is evaluated from them.
        this.costFunction.setResiduals(this.warpedFixed, this.warpedMoving);
        this.lastCost = this.costFunction.cost(this.warpedMask);
        this.costHistory.add(this.lastCost);

        // Convergence is tested only from iteration iterationLimit + 1 onwards; before that the
        // method always returns false.
        if (iteration > iterationLimit) {
            float[] costs = new float[this.costHistory.size()];
            float maxCost = zero;
            int sign = 1;
            if (this.costFunction.isCorrelation())
                sign = -1;
            // and accumulate the values
            for (int i = 0; i < costs.length; i++) {
                costs[i] = this.costHistory.get(i) * sign; // flip so that high correlation is regarded as lower cost
                if (Math.abs(costs[i]) > maxCost)
                    maxCost = Math.abs(costs[i]);
            }

            // Tolerance is relative to the largest absolute cost so far, e.g. a largest cost of
            // 200 and tolerance 0.01 give a limit of 2.
            float limit = maxCost * this.tolerance;
            // A spline is fitted to the sign-adjusted history over 0 to iteration. With a limit of
            // 2, a change of -1.5 counts as converged and -3 does not.
            CubicSpline progress = new CubicSpline(0.0, iteration, costs, false);
            double change = progress.slope(iteration);
            return (change >= -limit);
        } else
            return false;
    }

    /**
     * Returned as computed, without the sign flip used for correlation costs.
     */
    float getLastCost() {
        return this.lastCost;
    }
}

package com.velsavia.apps.diffeoregister;

import com.velsavia.filter.SobelFilter;
import com.velsavia.image.DoubleComplex;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InterpolationType;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.SubSampleType;
import com.velsavia.math.ComplexInverseFourierTransform;
import com.velsavia.math.FourierTransform;
import com.velsavia.math.FourierTransform2;
import com.velsavia.math.FourierTransform3;
import com.velsavia.math.ForwardFft2D;
import com.velsavia.math.InverseFft2D;
import com.velsavia.math.MatrixUtils;
import com.velsavia.math.NotFittedException;
import com.velsavia.math.RealFourierTransform;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.NIFTIImage;
import com.velsavia.platform.ErrorConsole;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Applies the inverse of a regularising linear differential operator (built from membrane,
 * bending energy and linear elasticity terms) to a vector field, using a Fourier transform method:
 * <ul>
 * <li>build a finite difference operator matrix;</li>
 * <li>take the discrete Fourier transform of each operator component;</li>
 * <li>invert the operator matrix at each frequency to get a linear kernel;</li>
 * <li>multiply the kernel with the Fourier transform of the field and transform back.</li>
 * </ul>
 */
class MomentaSolver {

	/** number of columns in the kernel */
	private final int cols;

	/** number of rows in the kernel */
	private final int rows;

	/** number of slices in the kernel */
	private final int slices;

	/** total number of voxels */
	private final int nVoxels;

	/** number of dimensions; either 2 (2D image) or 3 (3D images etc.) */
	final int dims;

	/** square of the x-pixel size */
	private final double sqPixelX;

	/** square of the y-pixel size */
	private final double sqPixelY;

	/** square of the z-pixel size */
	private final double sqPixelZ;

	/** biharmonic d4 X^4 term */
	private final double biharmonicXX;

	/** biharmonic d4 (XY) term */
	private final double biharmonicXY;

	/** biharmonic d4 Y^4 term */
	private final double biharmonicYY;

	/** biharmonic d4 (XZ) term */
	private final double biharmonicXZ;

	/** biharmonic d4 (YZ) term */
	private final double biharmonicYZ;

	/** biharmonic d4 Z^4 term */
	private final double biharmonicZZ;

	/** coefficient of the centre term for the x component. */
	private final double centreCoefX;

	/** coefficient of the two x-neighbour terms for the x component. */
	private final double neighbourCoefX;

	/** coefficient of the two y-neighbour terms for the x component. */
	private final double crossCoefXY;

	/** coefficient of the two z-neighbour terms for the x component. */
	private final double crossCoefXZ;

	/** coefficient of the centre term for the y component. */
	private final double centreCoefY;

	/** coefficient of the two x-neighbour terms for the y component. */
	private final double neighbourCoefY;

	/** coefficient of the two y-neighbour terms for the y component. */
	private final double neighbourCoefYX;

	/** coefficient of the two z-neighbour terms for the y component. */
	private final double crossCoefYZ;

	/** coefficient of the centre term for the z component. */
	private final double centreCoefZ;

	/** coefficient of the two x-neighbour terms for the z component. */
	private final double neighbourCoefZX;

	/** coefficient of the two y-neighbour terms for the z component. */
	private final double neighbourCoefZY;

	/** coefficient of the two z-neighbour terms for the z component. */
	private final double neighbourCoefZ;

	/**
	 * scale of the mixed-derivative cross terms.
	 */
	private final double crossCoefScale;

	/** inverse operator matrix in the Fourier domain, indexed [i][j][voxel] */
	final float[][][] kernelMatrix;

	/**
	 * Constructor.
	 *
	 * @param membraneWeight           membrane potential weight.
	 * @param bendingWeight            bending energy weight.
	 * @param linearElasticityWeight   linear elasticity weight.
	 * @param divergenceWeight         divergence weight.
	 * @param nCols                    number of image columns; must be equal to a power of 2.
	 * @param nRows                    number of image rows; must be equal to a power of 2.
	 * @param nSlices                  number of image slices; must be equal to a power of 2.
	 * @param pixelX                   x voxel size.
	 * @param pixelY                   y voxel size.
	 * @param pixelZ                   z voxel size.
	 */
	MomentaSolver(double membraneWeight,
				  double bendingWeight,
				  double linearElasticityWeight,
				  double divergenceWeight,
				  int nCols,
				  int nRows,
				  int nSlices,
				  float pixelX,
				  float pixelY,
				  float pixelZ) {

		// The sizes are checked before any field is assigned, so a rejected grid throws without
		// computing a kernel.
		if (!FourierTransform.isPowerOfTwo(nCols)) {
			throw new IllegalArgumentException("number of columns must be a power of 2 (value=" + nCols + ")");
		}
		if (!FourierTransform.isPowerOfTwo(nRows)) {
			throw new IllegalArgumentException("number of rows must be a power of 2 (value=" + nRows + ")");
		}
		if (!FourierTransform.isPowerOfTwo(nSlices)) {
			throw new IllegalArgumentException("number of slices must be a power of 2 (value=" + nSlices + ")");
		}
		this.cols = nCols;
		this.rows = nRows;
		this.slices = nSlices;
		// One slice selects 2-D handling; dims then fixes how many field components, operator rows
		// and transforms every later step uses.
		if (nSlices == 1)
			this.dims = 2;
		else
			this.dims = 3;
		// Length of every per-voxel array in this class; a 128 x 128 x 64 grid gives 1048576.
		this.nVoxels = nCols * nRows * nSlices;

		// Each product is formed in float arithmetic and only then widened to double.
		this.sqPixelX = pixelX * pixelX;
		this.sqPixelY = pixelY * pixelY;
		this.sqPixelZ = pixelZ * pixelZ;
		// In 3-D the volume carries an extra factor of 0.1. So 1 x 1 x 1 voxels give pixVol 0.1
		// and dotLambda = 10 / 0.1^0.333, about 21.5, while 1 x 1 pixels in 2-D give exactly 10.
		float pixVol = pixelX * pixelY;
		if (this.dims > 2)
			pixVol *= 0.1F * pixelZ;

		// constant term added to the centre coefficient
		final double dotLambda = 10.0 / Math.pow(pixVol, 0.333);

		// centre and neighbour terms of the membrane and bending operators
		final double centreTerm = bendingWeight * (6.0 * (sqPixelX * sqPixelX + sqPixelY * sqPixelY + sqPixelZ * sqPixelZ) +
				8.0 * (sqPixelX * sqPixelY + sqPixelX * sqPixelZ + sqPixelY * sqPixelZ)) +
				membraneWeight * 2.0 * (sqPixelX + sqPixelY + sqPixelZ) +
				dotLambda;
		final double neighbourTermX = bendingWeight * (-4.0 * sqPixelX * (sqPixelX + sqPixelY + sqPixelZ)) -
				membraneWeight * sqPixelX;
		final double neighbourTermY = bendingWeight * (-4.0 * sqPixelY * (sqPixelX + sqPixelY + sqPixelZ)) -
				membraneWeight * sqPixelY;
		final double neighbourTermZ = bendingWeight * (-4.0 * sqPixelZ * (sqPixelX + sqPixelY + sqPixelZ)) -
				membraneWeight * sqPixelZ;
		// Weights for the second neighbours along each axis (XX, YY, ZZ) and for the diagonal
		// neighbours in each plane (XY, XZ, YZ). buildOperator divides them by the squared pixel
		// size of the component they are added to.
		this.biharmonicXX = bendingWeight * sqPixelX * sqPixelX;
		this.biharmonicYY = bendingWeight * sqPixelY * sqPixelY;
		this.biharmonicZZ = bendingWeight * sqPixelZ * sqPixelZ;
		this.biharmonicXY = bendingWeight * 2.0 * sqPixelX * sqPixelY;
		this.biharmonicXZ = bendingWeight * 2.0 * sqPixelX * sqPixelZ;
		this.biharmonicYZ = bendingWeight * 2.0 * sqPixelY * sqPixelZ;

		// combine the retained diagonal, biharmonic terms and the linear elasticity weight
		this.centreCoefX = 2.0 * linearElasticityWeight * (2.0 * sqPixelX + sqPixelY + sqPixelZ) / sqPixelX + 2.0 * divergenceWeight + centreTerm / sqPixelX;
		// Along its own axis a component gets -2 x linearElasticityWeight - divergenceWeight, and
		// along the other axes only -linearElasticityWeight scaled by the pixel-size ratio. With 1
		// mm voxels, linearElasticityWeight 1 and the other weights 0, this gives centreCoefX = 8
		// + dotLambda, neighbourCoefX = -2 and crossCoefXY = crossCoefXZ = -1.
		this.neighbourCoefX = -2.0 * linearElasticityWeight - divergenceWeight + neighbourTermX / sqPixelX;
		this.crossCoefXY = -linearElasticityWeight * sqPixelY / sqPixelX + neighbourTermY / sqPixelX;
		this.crossCoefXZ = -linearElasticityWeight * sqPixelZ / sqPixelX + neighbourTermZ / sqPixelX;

		// Same pattern for y, except the doubled own-axis weight is neighbourCoefYX (placed on the
		// y neighbours) and neighbourCoefY is the x-neighbour weight.
		this.centreCoefY = 2.0 * linearElasticityWeight * (sqPixelX + 2 * sqPixelY + sqPixelZ) / sqPixelY + 2.0 * divergenceWeight + centreTerm / sqPixelY;
		this.neighbourCoefY = -linearElasticityWeight * sqPixelX / sqPixelY + neighbourTermX / sqPixelY;
		this.neighbourCoefYX = -2.0 * linearElasticityWeight - divergenceWeight + neighbourTermY / sqPixelY;
		this.crossCoefYZ = -linearElasticityWeight * sqPixelZ / sqPixelY + neighbourTermZ / sqPixelY;

		this.centreCoefZ = 2.0 * linearElasticityWeight * (sqPixelX + sqPixelY + 2 * sqPixelZ) / sqPixelZ + 2.0 * divergenceWeight + centreTerm / sqPixelZ;
		this.neighbourCoefZX = -linearElasticityWeight * sqPixelX / sqPixelZ + neighbourTermX / sqPixelZ;
		this.neighbourCoefZY = -linearElasticityWeight * sqPixelY / sqPixelZ + neighbourTermY / sqPixelZ;
		this.neighbourCoefZ = -2.0 * linearElasticityWeight - divergenceWeight + neighbourTermZ / sqPixelZ;

		// The 0.25 is the corner weight of the four-point central difference of a mixed second
		// derivative. buildOperator places it on the diagonal neighbours with signs +, -, -, +.
		this.crossCoefScale = 0.25 * linearElasticityWeight + 0.25 * divergenceWeight;

		// The coefficients of each diagonal component, biharmonic ones included, add up to
		// dotLambda divided by that component's squared pixel size, and the four cross-term
		// corners cancel. A component's zero-frequency value is that sum, so dotLambda alone keeps
		// the zero-frequency matrix invertible. In the example above, 8 - 2*2 - 1*2 - 1*2 = 0
		// before dotLambda is added. The kernel is built once here and reused by every call to
		// computeVelocities.
		this.kernelMatrix = fourierKernel(buildOperator(this.cols, this.rows, this.slices));
	}

	/**
	 * Get the Fourier transform of the inverse differential operator matrix, for each position in the image.
	 *
	 * @param operator the differential operator matrix.
	 * @return the inverse operator matrix at each frequency, indexed [i][j][voxel].
	 *         Inverse is set to zero where the matrix cannot be inverted.
	 */
	private final float[][][] fourierKernel(final double[][][] operator) {

		// Every operator component keeps the same weight when all its offsets are negated: N and P
		// neighbours match, and opposite corners of the cross terms share a sign. Its transform is
		// therefore real, and only the real parts are stored.
		final double[][][] kernel = new double[this.dims][this.dims][this.nVoxels]; // real parts only

		int voxel;
		for (int j = 0; j < this.dims; j++) { // for each column in the matrix
			for (int i = 0; i < this.dims; i++) { // for each row in the matrix

				// transform the ith row&column component to Fourier domain:
				final double[] transform;
				if (this.dims == 2) {
					final FourierTransform2 forwardTransform2 = new ForwardFft2D(operator[i][j], this.cols);
					forwardTransform2.transform();
					transform = forwardTransform2.getData();
				}
				else {
					final FourierTransform3 forwardTransform3 = new RealFourierTransform(operator[i][j], this.cols, this.rows);
					forwardTransform3.transform();
					transform = forwardTransform3.getData();
				}
				// The transform data interleaves real and imaginary values, so element z*2 is the
				// real part at frequency z.
				for (int z = 0; z < operator[i][j].length; z++) {
					kernel[i][j][z] = transform[z * 2];
				}

			} // for i
		} // for j

		// invert the linear kernel in Fourier domain
		final float[][][] inverseKernel = new float[this.dims][this.dims][this.nVoxels];
		// One scratch matrix serves all voxels; it is refilled completely before each inversion.
		final double[][] matrix = new double[this.dims][this.dims];
		for (voxel = 0; voxel < this.nVoxels; voxel++) {
			// get the kernel matrix for this voxel:
			for (int i = 0; i < this.dims; i++) {
				for (int j = 0; j < this.dims; j++)
					matrix[i][j] = kernel[i][j][voxel];
			}
			// The inversion overwrites matrix with its inverse, which is why the result is read
			// back from matrix itself.
			try {
				if (this.dims == 2)
					MatrixUtils.invert2x2(matrix);
				else
					MatrixUtils.invert3x3(matrix);
				for (int i = 0; i < this.dims; i++) {
					for (int j = 0; j < this.dims; j++)
						inverseKernel[i][j][voxel] = (float) matrix[i][j];
				}
			} catch (NotFittedException ex) {
				// A singular frequency gets a zero inverse, so that frequency of the field is
				// dropped from the velocities. One stack trace is printed per such voxel.
				ex.printStackTrace();
				// set the inverse to zero for this voxel
				for (int i = 0; i < this.dims; i++) {
					for (int j = 0; j < this.dims; j++)
						inverseKernel[i][j][voxel] = 0.0F;
				}
			}
		}

		// Float storage uses half the memory of the double kernel it was computed from.
		return inverseKernel;
	}

	/**
	 * Compute the inverse of the differential operator applied to a field <code>F</code>.
	 *
	 * @param field the field on which to apply the inverse operator,
	 *              <code>field[0]</code> is the F_x component,
	 *              <code>field[1]</code> the F_y component,
	 *              <code>field[2]</code> the F_z components (if there are 3 dimensions).
	 * @return the field <code>v(x)</code> that satisfies <code>operator v(x) = F(x)</code>.
	 * <code>v[0]</code> is the v_x component,
	 * <code>v[1]</code> the v_y component,
	 * <code>v[2]</code> the v_z component (if there are 3 dimensions).
	 * @throws CancelledException if the calling thread is interrupted while waiting.
	 */
	float[][] computeVelocities(final float[][] field) throws CancelledException {

		// get Fourier transform of F(x):
		final DoubleComplex[][] transform = new DoubleComplex[this.dims][];
		FourierTransform2 fft2;
		FourierTransform3 fft3;
		int row, col, slice;
		// These forward transforms are the same classes used on the operator in fourierKernel, so
		// each kernel entry lines up with the same frequency of the field.
		if (this.dims == 2) {
			for (int component = 0; component < this.dims; component++) {
				// get the transform:
				fft2 = new ForwardFft2D(field[component], this.cols);
				fft2.transform();
				transform[component] = fft2.getComplexData();
			} // for
		} // 2D
		else { // 3D
			for (int component = 0; component < this.dims; component++) {
				// get the transform:
				fft3 = new RealFourierTransform(field[component], this.cols, this.rows);
				fft3.transform();
				transform[component] = fft3.getComplexData();
			} // for
		} // 3D

		// zero initialise the result
		final float[][] velocities = new float[this.dims][this.nVoxels];

		// set up the Java threading system
		final int nProcessors = Runtime.getRuntime().availableProcessors();
		// For example, 1048576 voxels on 8 processors give chunks of 131072. The last worker's end
		// index is nVoxels, so it also takes any remainder.
		int chunkSize = this.nVoxels / nProcessors;
		if (chunkSize < 1) chunkSize = 1;
		final ExecutorService executor = Executors.newFixedThreadPool(nProcessors);

		// multiply the kernel with the transformed field to get the transformed result
		for (int i = 0; i < nProcessors; i++) {
			final int startIndex = i * chunkSize;
			final int endIndex = (i == nProcessors - 1 ? this.nVoxels : startIndex + chunkSize); // in case nProcessors does not divide exactly into nVoxels
			// Each KernelWorker overwrites transform in place over its own index range only, so
			// the ranges must not overlap.
			final Thread worker = new KernelWorker(this, startIndex, endIndex, transform);
			worker.setUncaughtExceptionHandler(ErrorConsole.INSTANCE);
			executor.submit(worker);
		}
		// No further tasks are accepted after this; workers already submitted still run.
		executor.shutdown();

		// wait for all threads to complete
		try {
			// The inverse transforms below read transform, so they have to wait until every worker
			// has written its range.
			while (!executor.awaitTermination(10 * 60, TimeUnit.SECONDS)) {
				// still multiplying: keep waiting until every range is written
			}
		} catch (InterruptedException ex) {
			// Interruption while waiting is reported to the caller as a cancellation.
			throw new CancelledException("interrupted");
		}

		// do the reverse (inverse) transform from frequency back to image domain again
		for (int component = 0; component < this.dims; component++) {
			if (this.dims == 2) {
				fft2 = new InverseFft2D(transform[component], this.cols);
				fft2.transform();
				// now shift the velocities back to match the input image - use the complex data
				// to read out the real part
				final double[] dt = fft2.getData();
				int voxel;
				for (row = 0; row < this.rows; row++) {
					final int row0 = row * this.cols;
					for (col = 0; col < this.cols; col++) {
						voxel = row0 + col;
						velocities[component][voxel] = (float) dt[2 * voxel];
						// Negating voxels where col + row is odd multiplies the result by
						// (-1)^(col+row), which in the frequency domain is a shift by half the
						// grid in each direction. For example, (row 0, col 1) is negated and (row
						// 1, col 1) is not.
						if (((col + row) % 2) == 1)
							velocities[component][voxel] *= -1.0F;
					}
				}
			}
			else { // 3D
				// The voxel index is slice * rows * cols + row * cols + col, the same layout as
				// the input field.
				final int sliceSize = rows * cols;
				fft3 = new ComplexInverseFourierTransform(transform[component], this.cols, this.rows);
				fft3.transform();
				// now shift the velocities back to match the input image - use the complex data
				// to read out the real part
				final double[] dt = fft3.getData(); // complex data
				int voxel;
				for (slice = 0; slice < this.slices; slice++) {
					final int slice0 = slice * sliceSize;
					for (row = 0; row < this.rows; row++) {
						final int row0 = row * this.cols;
						for (col = 0; col < this.cols; col++) {
							voxel = slice0 + row0 + col;
							velocities[component][voxel] = (float) dt[2 * voxel];
							// The 3-D sign pattern adds the slice to the parity, so (slice 1, row
							// 0, col 0) is negated.
							if (((col + row + slice) % 2) == 1)
								velocities[component][voxel] *= -1.0F;
						}
					}
				}
			}
		}

		return velocities;
	}

	/**
	 * Build a finite difference linear differential operator matrix.
	 *
	 * @param nCols number of columns.
	 * @param nRows number of rows.
	 * @param nSlices number of slices.
	 * @return the operator matrix.
	 * The first row (<code>matrix[0]</code>) holds the x-component coefficients,
	 * the second row the y-component coefficients, and the third row
	 * the z-component coefficients.
	 */
	private double[][][] buildOperator(final int nCols,
									   final int nRows,
									   final int nSlices) {

		// get array indices for centre and close neighbours
		// for x,y and z differential equations
		final int zNeighbour2N, zNeighbourN, zNeighbour2P, zNeighbourP;
		// Offsets are linear voxel indices relative to voxel 0, wrapped so the operator is
		// periodic as the discrete Fourier transform treats it. On a 4 x 4 x 4 grid, xNeighbourN
		// is 3, yNeighbourN is 12 and zNeighbourN is 48.
		final int xNeighbour2N, xNeighbourN, xNeighbour2P, xNeighbourP;
		final int yNeighbour2N, yNeighbourN, yNeighbour2P, yNeighbourP;
		// With one slice every z offset wraps to 0. z terms then fall on the centre or on x/y
		// entries, and the k02 and k12 corner terms cancel to zero.
		zNeighbour2N = wrapIndex(-2, nSlices) * nCols * nRows;
		zNeighbourN = wrapIndex(-1, nSlices) * nCols * nRows;
		zNeighbourP = wrapIndex(1, nSlices) * nCols * nRows;
		zNeighbour2P = wrapIndex(2, nSlices) * nCols * nRows;

		yNeighbour2N = wrapIndex(-2, nRows) * nCols;
		yNeighbourN = wrapIndex(-1, nRows) * nCols;
		yNeighbourP = wrapIndex(1, nRows) * nCols;
		yNeighbour2P = wrapIndex(2, nRows) * nCols;

		xNeighbour2N = wrapIndex(-2, nCols);
		xNeighbourN = wrapIndex(-1, nCols);
		xNeighbourP = wrapIndex(1, nCols);
		xNeighbour2P = wrapIndex(2, nCols);

		// allocate the nine image-sized operator components
		final double[] k00 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes
		final double[] k10 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes
		final double[] k20 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes
		final double[] k01 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes
		final double[] k11 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes
		final double[] k21 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes
		final double[] k02 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes
		final double[] k12 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes
		final double[] k22 = new double[nCols * nRows * nSlices]; // no imaginary parts, all zeroes

		// Every entry uses += because offsets can coincide on small grids. With 2 columns,
		// xNeighbourN and xNeighbourP are both 1 and both second neighbours are 0.
		k00[0] += this.centreCoefX;
		k00[xNeighbourN] += this.neighbourCoefX;
		k00[xNeighbourP] += this.neighbourCoefX;
		k00[yNeighbourN] += this.crossCoefXY;
		k00[yNeighbourP] += this.crossCoefXY;
		k00[zNeighbourN] += this.crossCoefXZ;
		k00[zNeighbourP] += this.crossCoefXZ;

		k11[0] += this.centreCoefY;
		k11[xNeighbourN] += this.neighbourCoefY;
		k11[xNeighbourP] += this.neighbourCoefY;
		k11[yNeighbourN] += this.neighbourCoefYX;
		k11[yNeighbourP] += this.neighbourCoefYX;
		k11[zNeighbourN] += this.crossCoefYZ;
		k11[zNeighbourP] += this.crossCoefYZ;

		k22[0] += this.centreCoefZ;
		k22[xNeighbourN] += this.neighbourCoefZX;
		k22[xNeighbourP] += this.neighbourCoefZX;
		k22[yNeighbourN] += this.neighbourCoefZY;
		k22[yNeighbourP] += this.neighbourCoefZY;
		k22[zNeighbourN] += this.neighbourCoefZ;
		k22[zNeighbourP] += this.neighbourCoefZ;

		// x-row cross terms and biharmonic terms
		k01[xNeighbourP + yNeighbourN] += this.crossCoefScale;
		// Offsets along different axes add. On a 4 x 4 grid, xNeighbourP + yNeighbourN = 1 + 12 =
		// 13, which is row 3, column 1.
		k01[xNeighbourP + yNeighbourP] -= this.crossCoefScale;
		k01[xNeighbourN + yNeighbourN] -= this.crossCoefScale;
		k01[xNeighbourN + yNeighbourP] += this.crossCoefScale;

		k02[xNeighbourP + zNeighbourN] += this.crossCoefScale;
		k02[xNeighbourP + zNeighbourP] -= this.crossCoefScale;
		k02[xNeighbourN + zNeighbourN] -= this.crossCoefScale;
		k02[xNeighbourN + zNeighbourP] += this.crossCoefScale;

		// Biharmonic weights for the x component are divided by sqPixelX, as its centre and
		// first-neighbour coefficients already are.
		k00[xNeighbourN + yNeighbourN] += this.biharmonicXY / this.sqPixelX;
		k00[xNeighbourP + yNeighbourN] += this.biharmonicXY / this.sqPixelX;
		k00[xNeighbourN + yNeighbourP] += this.biharmonicXY / this.sqPixelX;
		k00[xNeighbourP + yNeighbourP] += this.biharmonicXY / this.sqPixelX;

		k00[xNeighbourN + zNeighbourN] += this.biharmonicXZ / this.sqPixelX;
		k00[xNeighbourP + zNeighbourN] += this.biharmonicXZ / this.sqPixelX;
		k00[xNeighbourN + zNeighbourP] += this.biharmonicXZ / this.sqPixelX;
		k00[xNeighbourP + zNeighbourP] += this.biharmonicXZ / this.sqPixelX;

		k00[yNeighbourN + zNeighbourN] += this.biharmonicYZ / this.sqPixelX;
		k00[yNeighbourP + zNeighbourN] += this.biharmonicYZ / this.sqPixelX;
		k00[yNeighbourN + zNeighbourP] += this.biharmonicYZ / this.sqPixelX;
		k00[yNeighbourP + zNeighbourP] += this.biharmonicYZ / this.sqPixelX;

		k00[xNeighbour2N] += this.biharmonicXX / this.sqPixelX;
		k00[xNeighbour2P] += this.biharmonicXX / this.sqPixelX;
		k00[yNeighbour2N] += this.biharmonicYY / this.sqPixelX;
		k00[yNeighbour2P] += this.biharmonicYY / this.sqPixelX;
		k00[zNeighbour2N] += this.biharmonicZZ / this.sqPixelX;
		k00[zNeighbour2P] += this.biharmonicZZ / this.sqPixelX;

		// y-row cross terms and biharmonic terms
		k10[xNeighbourP + yNeighbourN] += this.crossCoefScale;
		k10[xNeighbourP + yNeighbourP] -= this.crossCoefScale;
		k10[xNeighbourN + yNeighbourN] -= this.crossCoefScale;
		k10[xNeighbourN + yNeighbourP] += this.crossCoefScale;

		k12[yNeighbourP + zNeighbourN] += this.crossCoefScale;
		k12[yNeighbourP + zNeighbourP] -= this.crossCoefScale;
		k12[yNeighbourN + zNeighbourN] -= this.crossCoefScale;
		k12[yNeighbourN + zNeighbourP] += this.crossCoefScale;

		k11[xNeighbourN + yNeighbourN] += this.biharmonicXY / this.sqPixelY;
		k11[xNeighbourP + yNeighbourN] += this.biharmonicXY / this.sqPixelY;
		k11[xNeighbourN + yNeighbourP] += this.biharmonicXY / this.sqPixelY;
		k11[xNeighbourP + yNeighbourP] += this.biharmonicXY / this.sqPixelY;

		k11[xNeighbourN + zNeighbourN] += this.biharmonicXZ / this.sqPixelY;
		k11[xNeighbourP + zNeighbourN] += this.biharmonicXZ / this.sqPixelY;
		k11[xNeighbourN + zNeighbourP] += this.biharmonicXZ / this.sqPixelY;
		k11[xNeighbourP + zNeighbourP] += this.biharmonicXZ / this.sqPixelY;

		k11[yNeighbourN + zNeighbourN] += this.biharmonicYZ / this.sqPixelY;
		k11[yNeighbourP + zNeighbourN] += this.biharmonicYZ / this.sqPixelY;
		k11[yNeighbourN + zNeighbourP] += this.biharmonicYZ / this.sqPixelY;
		k11[yNeighbourP + zNeighbourP] += this.biharmonicYZ / this.sqPixelY;

		k11[xNeighbour2N] += this.biharmonicXX / this.sqPixelY;
		k11[xNeighbour2P] += this.biharmonicXX / this.sqPixelY;
		k11[yNeighbour2N] += this.biharmonicYY / this.sqPixelY;
		k11[yNeighbour2P] += this.biharmonicYY / this.sqPixelY;
		k11[zNeighbour2N] += this.biharmonicZZ / this.sqPixelY;
		k11[zNeighbour2P] += this.biharmonicZZ / this.sqPixelY;

		// z-row cross terms and biharmonic terms
		k20[xNeighbourN + zNeighbourP] += this.crossCoefScale;
		k20[xNeighbourP + zNeighbourP] -= this.crossCoefScale;
		k20[xNeighbourN + zNeighbourN] -= this.crossCoefScale;
		k20[xNeighbourP + zNeighbourN] += this.crossCoefScale;

		k21[yNeighbourN + zNeighbourP] += this.crossCoefScale;
		k21[yNeighbourP + zNeighbourP] -= this.crossCoefScale;
		k21[yNeighbourN + zNeighbourN] -= this.crossCoefScale;
		k21[yNeighbourP + zNeighbourN] += this.crossCoefScale;

		k22[xNeighbourN + yNeighbourN] += this.biharmonicXY / this.sqPixelZ;
		k22[xNeighbourP + yNeighbourN] += this.biharmonicXY / this.sqPixelZ;
		k22[xNeighbourN + yNeighbourP] += this.biharmonicXY / this.sqPixelZ;
		k22[xNeighbourP + yNeighbourP] += this.biharmonicXY / this.sqPixelZ;

		k22[xNeighbourN + zNeighbourN] += this.biharmonicXZ / this.sqPixelZ;
		k22[xNeighbourP + zNeighbourN] += this.biharmonicXZ / this.sqPixelZ;
		k22[xNeighbourN + zNeighbourP] += this.biharmonicXZ / this.sqPixelZ;
		k22[xNeighbourP + zNeighbourP] += this.biharmonicXZ / this.sqPixelZ;

		k22[yNeighbourN + zNeighbourN] += this.biharmonicYZ / this.sqPixelZ;
		k22[yNeighbourP + zNeighbourN] += this.biharmonicYZ / this.sqPixelZ;
		k22[yNeighbourN + zNeighbourP] += this.biharmonicYZ / this.sqPixelZ;
		k22[yNeighbourP + zNeighbourP] += this.biharmonicYZ / this.sqPixelZ;

		k22[xNeighbour2N] += this.biharmonicXX / this.sqPixelZ;
		k22[xNeighbour2P] += this.biharmonicXX / this.sqPixelZ;
		k22[yNeighbour2N] += this.biharmonicYY / this.sqPixelZ;
		k22[yNeighbour2P] += this.biharmonicYY / this.sqPixelZ;
		k22[zNeighbour2N] += this.biharmonicZZ / this.sqPixelZ;
		k22[zNeighbour2P] += this.biharmonicZZ / this.sqPixelZ;

		// k10 matches k01 entry for entry, as k20 matches k02 and k21 matches k12, so the operator
		// matrix is symmetric. The full 3 x 3 set is always returned; in 2-D fourierKernel reads
		// only the top-left 2 x 2 block.
		return new double[][][]{{k00, k01, k02}, {k10, k11, k12}, {k20, k21, k22}};
	}

	/**
	 * Map an integer to an array index.
	 *
	 * @param index index which may be negative or too large.
	 * @param size  array size
	 * @return index
	 */
	static int wrapIndex(int index, final int size) {
		// Valid for index >= -size; more negative values still give a negative result. Callers
		// here pass -2 to 2, e.g. wrapIndex(-1, 4) is 3, wrapIndex(2, 2) is 0 and wrapIndex(-2, 1)
		// is 0.
		if (index >= 0)
			return index % size;
		else
			return (index + size) % size;
	}

	/**
	 * Main, for testing.
	 *
	 * @param args the program arguments; the first is the input image.
	 */
	public static void main(String[] args) {

		// Only the membrane weight is non-zero in this test.
		double linearElasticityWeight = 0.0;
		double divergenceWeight = 0.0;
		double bendingWeight = 0.0;
		double membraneWeight = 10.0;

		try {
			ReadableImage g;

			// read in the image
			g = ImageUtils.getReadableImage(args[0]);

			int N;
			int nCols = g.getNCols();
			int nRows = g.getNRows();
			int nSlices = g.getNSlices();

			// Sizes that are not powers of two are sinc-resampled up to the next power, e.g. 100 x
			// 120 x 1 becomes 128 x 128 x 1. The constructor would reject the original size.
			if ((FourierTransform.nextPowerOfTwo(nCols) != nCols) ||
					(FourierTransform.nextPowerOfTwo(nRows) != nRows) ||
					(FourierTransform.nextPowerOfTwo(nSlices) != nSlices)) {
				// resample the image on a power of 2 grid
				nCols = FourierTransform.nextPowerOfTwo(nCols);
				nRows = FourierTransform.nextPowerOfTwo(nRows);
				nSlices = FourierTransform.nextPowerOfTwo(nSlices);
				final int newSize[];
				// The new size lists the slowest-varying dimension first and leaves out slices for
				// a single-slice image.
				if (nSlices == 1)
					newSize = new int[]{nRows, nCols};
				else
					newSize = new int[]{nSlices, nRows, nCols};
				System.out.println("Resampling input image to " + nCols + "x" + nRows + "x" + nSlices);
				final ReadableImage sinc = ImageUtils.reSample(g, newSize, InterpolationType.SINC, (SubSampleType) null,
						(MonitorWorker) null, false);
				g = sinc;
			}

			int d = 3;
			if (nSlices == 1) d = 2;

			N = nCols * nRows * nSlices;

			float px, py, pz;
			try {
				// A missing pixel size falls back to 1 with a warning, so the solver always
				// receives a value.
				px = g.getPixelXSize();
			} catch (ParameterNotSetException ex) {
				px = 1.0F;
				System.out.println("WARNING: " + ex.getMessage() + ".");
			}
			try {
				py = g.getPixelYSize();
			} catch (ParameterNotSetException ex) {
				py = 1.0F;
				System.out.println("WARNING: " + ex.getMessage() + ".");
			}
			try {
				pz = g.getPixelZSize();
			} catch (ParameterNotSetException ex) {
				pz = 1.0F;
				System.out.println("WARNING: " + ex.getMessage() + ".");
			}
			System.out.println("Pixel sizes are " + px + "x" + py + "x" + pz);

			// gradient components of the image; the z component only for 3D images
			final float[][] gradientG = new float[3][];

			// get the gradient of G
			final PixelDataType pdt = g.getPresentationPixelDataType();
			ReadableImage grad;

			// Gradients are taken of the resampled image, so they lie on the grid passed to the
			// solver.
			grad = SobelFilter.new3DXInstance(g).filter(g);
			gradientG[0] = pdt.getPixelsAsFloat(grad.getPix(true));

			grad = SobelFilter.new3DYInstance(g).filter(g);
			gradientG[1] = pdt.getPixelsAsFloat(grad.getPix(true));

			// gradientG[2] stays null in 2-D; computeVelocities reads only dims components.
			if (d > 2) {
				grad = SobelFilter.new3DZInstance(g).filter(g);
				gradientG[2] = pdt.getPixelsAsFloat(grad.getPix(true));
			}

			try {
				MomentaSolver solver;
				// solver for the regularisation operator
				solver = new MomentaSolver(membraneWeight,
						bendingWeight,
						linearElasticityWeight,
						divergenceWeight,
						nCols,
						nRows,
						nSlices,
						px,
						py,
						pz);

				NIFTIImage nii;

				// Sizes are cast to short for the header, and d is the number of vector
				// components.
				nii = new NIFTIImage("Momenta", ANZPixFormat.FLOAT, (short) nCols, (short) nRows, (short) nSlices, (short) d);
				nii.setPixelSpacing(new Float[]{px, py, pz});
				int slice;
				for (slice = 0; slice < nSlices; slice++) {
					// Each component is stored as a block of nSlices slices: component c of slice
					// s goes to slice c * nSlices + s. With 8 slices, the y component of slice 3
					// goes to slice 11.
					nii.putSlice(Arrays.copyOfRange(gradientG[0], slice * nCols * nRows, (slice + 1) * nCols * nRows), slice);
					nii.putSlice(Arrays.copyOfRange(gradientG[1], slice * nCols * nRows, (slice + 1) * nCols * nRows), slice + nSlices);
					if (d > 2)
						nii.putSlice(Arrays.copyOfRange(gradientG[2], slice * nCols * nRows, (slice + 1) * nCols * nRows), slice + nSlices + nSlices);
				}
				nii.close();

				// solve for the velocities
				final float[][] m = solver.computeVelocities(gradientG);

				nii = new NIFTIImage("Velocities", ANZPixFormat.FLOAT, (short) nCols, (short) nRows, (short) nSlices, (short) d);
				nii.setPixelSpacing(new Float[]{px, py, pz});

				for (slice = 0; slice < nSlices; slice++) {
					nii.putSlice(Arrays.copyOfRange(m[0], slice * nCols * nRows, (slice + 1) * nCols * nRows), slice);
					nii.putSlice(Arrays.copyOfRange(m[1], slice * nCols * nRows, (slice + 1) * nCols * nRows), slice + nSlices);
					if (d > 2)
						nii.putSlice(Arrays.copyOfRange(m[2], slice * nCols * nRows, (slice + 1) * nCols * nRows), slice + nSlices + nSlices);
				}
				nii.close();

			} catch (CancelledException ex) {
				System.err.println("Cancelled: " + ex.getMessage());
			}
		} catch (InvalidArgumentException ex) {
			System.err.println("ERROR: " + ex.getMessage());
			// Every failure ends with the same unit-test failure status.
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		} catch (InvalidImageException ex) {
			System.err.println("ERROR: " + ex.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		} catch (IOException ex) {
			System.err.println("ERROR: " + ex.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		} catch (CancelledException ex) {
			System.err.println("ERROR: " + ex.getMessage());
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}
	}
}

package com.velsavia.apps.diffusion;

import com.velsavia.geom3d.AffineTransform3D;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;

/**
 * Resamples a diffusion-weighted volume to remove the warps that eddy currents cause in
 * echo-planar images. The warp of each image displaces it along the phase-encoding direction by a
 * shift, a shear and a scaling, each linear in the components of the diffusion-encoding gradient
 * vector:
 * <pre>
 *   d = shift + shear * u + scale * v
 * </pre>
 * where v is the position along the phase-encoding direction and u the position across it, in mm
 * from the centre of the field of view. The shift, shear and scale are each the dot product of the
 * gradient vector with three warp parameters (parameters 0-2, 3-5 and 6-8 of each set of nine),
 * and each of these nine parameters is a polynomial in the slice position, of the order given by
 * the {@link SliceCorrectionOrder}. A motion transform of each volume may be applied as well.
 */
class ImageTransformer
{
	private final int nCols;

	private final int nRows;

	private final int nSlices;

	private final float pixelXSize;

	private final float pixelYSize;

	private final float pixelZSize;

	/** The direction along which the warps displace the image. */
	private final PhaseDirection phaseDirection;

	/** The order of the slice correction. */
	private final SliceCorrectionOrder sliceCorrectionOrder;

	/** The motion transform of each volume, or null for no motion correction. */
	private final AffineTransform3D[] motionTransforms;

	/**
	 * Constructs a transformer.
	 *
	 * @param nCols                the number of columns in the volumes.
	 * @param nRows                the number of rows in the volumes.
	 * @param nSlices              the number of slices in the volumes.
	 * @param pixelXSize           the column spacing, in mm.
	 * @param pixelYSize           the row spacing, in mm.
	 * @param pixelZSize           the slice spacing, in mm (0 is taken as 1 mm).
	 * @param phaseDirection       the phase-encoding direction.
	 * @param sliceCorrectionOrder the order of the slice correction.
	 * @param motionTransforms     the motion transform of each volume (a transform may be null), or
	 *                             null for no motion correction.
	 */
	ImageTransformer(final int nCols,
					 final int nRows,
					 final int nSlices,
					 final float pixelXSize,
					 final float pixelYSize,
					 final float pixelZSize,
					 final PhaseDirection phaseDirection,
					 final SliceCorrectionOrder sliceCorrectionOrder,
					 final AffineTransform3D[] motionTransforms)
	{
		this.nCols = nCols;
		this.nRows = nRows;
		this.nSlices = nSlices;
		this.pixelXSize = pixelXSize;
		this.pixelYSize = pixelYSize;
		this.pixelZSize = pixelZSize > 0.0f ? pixelZSize : 1.0f; // a header's slice spacing may be 0
		this.phaseDirection = phaseDirection;
		this.sliceCorrectionOrder = sliceCorrectionOrder;
		this.motionTransforms = motionTransforms;
	}

	/**
	 * Resamples a volume to remove its warp.
	 *
	 * @param input          the warped volume, column fastest, then row, then slice.
	 * @param nCols          the number of columns of the volume.
	 * @param nRows          the number of rows of the volume.
	 * @param gradientVector the diffusion-encoding gradient vector of the volume ({Gx, Gy, Gz, ...}).
	 * @param index          the index of the volume, which selects its motion transform.
	 * @param params         the warp parameters: nine for each polynomial term of the slice correction.
	 * @param output         receives the corrected volume; the same size as the input.
	 * @throws InvalidArgumentException if the sizes of the arguments do not match.
	 * @throws CancelledException       if the thread is interrupted.
	 */
	void warpVolume(final float[] input,
					final int nCols,
					final int nRows,
					final float[] gradientVector,
					final int index,
					final float[] params,
					final float[] output)
		throws InvalidArgumentException, CancelledException
	{
		final int nTerms = this.sliceCorrectionOrder.getParamCount();
		if (nCols != this.nCols || nRows != this.nRows)
			throw new InvalidArgumentException("volume size (" + nCols + "x" + nRows + ") does not match the transformer (" +
											   this.nCols + "x" + this.nRows + ")");
		final int volumeSize = this.nCols * this.nRows * this.nSlices;
		if (input.length < volumeSize || output.length < volumeSize)
			throw new InvalidArgumentException("volume too small for " + this.nCols + "x" + this.nRows + "x" + this.nSlices + " voxels");
		if (params.length < 9 * nTerms)
			throw new InvalidArgumentException("need " + (9 * nTerms) + " warp parameters, got " + params.length);
		if (gradientVector.length < 3)
			throw new InvalidArgumentException("gradient vector must have 3 components");

		final AffineTransform3D motion = (this.motionTransforms != null && index < this.motionTransforms.length) ?
										 this.motionTransforms[index] : null;
		final float[] point = new float[3];
		final float halfSlices = (this.nSlices - 1) / 2.0f;
		for (int slice = 0; slice < this.nSlices; slice++)
		{
			if (Thread.currentThread().isInterrupted())
				throw new CancelledException("warp correction interrupted");
			// the nine warp parameters for this slice, from their polynomials in the slice position
			final float s = halfSlices > 0.0f ? (slice - halfSlices) / halfSlices : 0.0f;
			final double[] p = new double[9];
			double power = 1.0;
			for (int term = 0; term < nTerms; term++)
			{
				for (int k = 0; k < 9; k++)
					p[k] += params[9 * term + k] * power;
				power *= s;
			}
			final double shift = gradientVector[0] * p[0] + gradientVector[1] * p[1] + gradientVector[2] * p[2];
			final double shear = gradientVector[0] * p[3] + gradientVector[1] * p[4] + gradientVector[2] * p[5];
			final double scale = gradientVector[0] * p[6] + gradientVector[1] * p[7] + gradientVector[2] * p[8];

			for (int row = 0; row < this.nRows; row++)
			{
				for (int col = 0; col < this.nCols; col++)
				{
					// the position of the output voxel, in mm from the centre
					point[0] = (col + 0.5f - this.nCols / 2.0f) * this.pixelXSize;
					point[1] = (row + 0.5f - this.nRows / 2.0f) * this.pixelYSize;
					point[2] = (slice + 0.5f - this.nSlices / 2.0f) * this.pixelZSize;
					if (motion != null)
						motion.transform(point, point);
					// displace along the phase-encoding direction
					if (this.phaseDirection == PhaseDirection.VERTICAL)
						point[1] += (float) (shift + shear * point[0] + scale * point[1]);
					else
						point[0] += (float) (shift + shear * point[1] + scale * point[0]);
					// the intensity is spread over the stretched pixels, so it is scaled back
					final float jacobian = (float) (1.0 + scale);
					output[(slice * this.nRows + row) * this.nCols + col] = jacobian * this.sample(input, point);
				}
			}
		}
	}

	/**
	 * Gets the value of a volume at a position, by trilinear interpolation; zero outside the volume.
	 *
	 * @param volume the volume.
	 * @param point  the position, in mm from the centre.
	 */
	private float sample(final float[] volume, final float[] point)
	{
		final float x = point[0] / this.pixelXSize + this.nCols / 2.0f - 0.5f;
		final float y = point[1] / this.pixelYSize + this.nRows / 2.0f - 0.5f;
		final float z = point[2] / this.pixelZSize + this.nSlices / 2.0f - 0.5f;
		final int x0 = (int) Math.floor(x);
		final int y0 = (int) Math.floor(y);
		final int z0 = (int) Math.floor(z);
		final float fx = x - x0;
		final float fy = y - y0;
		final float fz = z - z0;
		float value = 0.0f;
		for (int dz = 0; dz <= 1; dz++)
		{
			final float wz = (dz == 0) ? 1.0f - fz : fz;
			if (wz == 0.0f)
				continue;
			for (int dy = 0; dy <= 1; dy++)
			{
				final float wy = (dy == 0) ? 1.0f - fy : fy;
				if (wy == 0.0f)
					continue;
				for (int dx = 0; dx <= 1; dx++)
				{
					final float wx = (dx == 0) ? 1.0f - fx : fx;
					if (wx == 0.0f)
						continue;
					final int xi = x0 + dx;
					final int yi = y0 + dy;
					final int zi = z0 + dz;
					if (xi >= 0 && xi < this.nCols && yi >= 0 && yi < this.nRows && zi >= 0 && zi < this.nSlices)
						value += wx * wy * wz * volume[(zi * this.nRows + yi) * this.nCols + xi];
				}
			}
		}
		return value;
	}

} // class ImageTransformer

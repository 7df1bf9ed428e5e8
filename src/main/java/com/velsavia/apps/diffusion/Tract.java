package com.velsavia.apps.diffusion;

import com.velsavia.geom3d.IndexedLineArray;
import com.velsavia.geom3d.Renderable;
import com.velsavia.image.ColourMapping;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Point3i;

/**
 * A fibre tract: the ordered list of {@link TractPoint}s traced from a seed point, running from
 * the end of its negative half, through the seed, to the end of its positive half.
 * <p>
 * The point positions are in mm, about the centre of the image volume.
 */
class Tract
{
	/** The points of the tract, in order along the tract. */
	private final List<TractPoint> points = new ArrayList<TractPoint>();

	/** Why each half of the tract (0: -ve half, 1: +ve half) was terminated, or null if not known. */
	private final String[] terminationReasons = new String[2];

	/** The spacing set on this tract, in mm. */
	private float spacing = 0f;

	/**
	 * Creates a tract with no points.
	 */
	Tract()
	{
	}

	/**
	 * Appends a point to the end of the tract.
	 *
	 * @param point the point to add.
	 */
	void addPoint(final TractPoint point)
	{
		this.points.add(point);
	}

	/**
	 * Inserts a point into the tract.
	 *
	 * @param index the position at which the point is inserted; 0 puts it at the start.
	 * @param point the point to add.
	 */
	void addPoint(final int index, final TractPoint point)
	{
		this.points.add(index, point);
	}

	/**
	 * Gets an iterator over the points of the tract, in order along the tract.
	 *
	 * @return an iterator over the tract points.
	 */
	Iterator<TractPoint> iterator()
	{
		return this.points.iterator();
	}

	/**
	 * Sets the reason why one half of the tract was terminated.
	 *
	 * @param half   0 for the -ve half, 1 for the +ve half.
	 * @param reason the termination reason.
	 */
	void setTermination(final int half, final String reason)
	{
		this.terminationReasons[half] = reason;
	}

	/**
	 * Gets the reason why one half of the tract was terminated.
	 *
	 * @param half 0 for the -ve half, 1 for the +ve half.
	 * @return the termination reason, or null if it is not known.
	 */
	String getTerminationReason(final int half)
	{
		return this.terminationReasons[half];
	}

	/**
	 * Sets the spacing of this tract.
	 *
	 * @param spacing the spacing, in mm.
	 */
	void setSpacing(final float spacing)
	{
		this.spacing = spacing;
	}

	/**
	 * Gets the length of the tract: the sum of the distances between successive points.
	 *
	 * @return the tract length, in mm.
	 */
	float getLength()
	{
		float length = 0f;
		for (int i = 1; i < this.points.size(); i++)
			length += this.points.get(i - 1).getPosition().distance(this.points.get(i).getPosition());
		return length;
	}

	/**
	 * Gets the mean trace of the diffusion tensor along the tract.
	 */
	float getMeanTrace()
	{
		double sum = 0.0;
		for (TractPoint point : this.points)
			sum += point.getTrace();
		return this.mean(sum);
	}

	/**
	 * Gets the mean fractional anisotropy along the tract.
	 */
	float getMeanFA()
	{
		double sum = 0.0;
		for (TractPoint point : this.points)
			sum += point.getFractionalAnisotropy();
		return this.mean(sum);
	}

	/**
	 * Gets the mean relative anisotropy along the tract.
	 */
	float getMeanRA()
	{
		double sum = 0.0;
		for (TractPoint point : this.points)
			sum += point.getRelativeDeviation();
		return this.mean(sum);
	}

	/**
	 * Gets the mean axial diffusivity (largest eigenvalue) along the tract.
	 */
	float getMeanDax()
	{
		double sum = 0.0;
		for (TractPoint point : this.points)
			sum += point.getLargestEigenvalue();
		return this.mean(sum);
	}

	/**
	 * Gets the mean radial diffusivity (mean of the two minor eigenvalues) along the tract.
	 */
	float getMeanDrad()
	{
		double sum = 0.0;
		for (TractPoint point : this.points)
			sum += point.getMeanMinorEigenvalue();
		return this.mean(sum);
	}

	/**
	 * Divides a sum over the points by the number of points.
	 *
	 * @return the mean, or 0 for a tract with no points.
	 */
	private float mean(final double sum)
	{
		return this.points.isEmpty() ? 0f : (float)(sum / this.points.size());
	}

	/**
	 * Checks whether the tract passes through one of the given voxels.
	 *
	 * @param boundary   the voxels (column, row, slice) that the tract must pass through.
	 * @param nCols      the number of columns in the image volume.
	 * @param nRows      the number of rows in the image volume.
	 * @param nSlices    the number of slices in the image volume.
	 * @param pixelXSize the voxel size in x, in mm.
	 * @param pixelYSize the voxel size in y, in mm.
	 * @param pixelZSize the voxel size in z, in mm.
	 * @return true if a point of the tract lies in one of the voxels.
	 */
	boolean checkBounds(final TreeSet<Point3i> boundary,
						final int nCols,
						final int nRows,
						final int nSlices,
						final float pixelXSize,
						final float pixelYSize,
						final float pixelZSize)
	{
		final Point3i voxel = new Point3i();
		for (TractPoint point : this.points)
		{
			// the inverse of ROI.pixPosToMm: a position of 0 mm is the centre of the volume
			voxel.x = (int)Math.floor(point.getX() / pixelXSize + nCols / 2.0f);
			voxel.y = (int)Math.floor(point.getY() / pixelYSize + nRows / 2.0f);
			voxel.z = (int)Math.floor(point.getZ() / pixelZSize + nSlices / 2.0f);
			if (boundary.contains(voxel))
				return true;
		}
		return false;
	}

	/**
	 * Gets the extent of the tract in x, symmetric about 0.
	 */
	float getFoVX()
	{
		float max = 0f;
		for (TractPoint point : this.points)
			max = Math.max(max, Math.abs(point.getX()));
		return 2.0f * max;
	}

	/**
	 * Gets the extent of the tract in y, symmetric about 0.
	 */
	float getFoVY()
	{
		float max = 0f;
		for (TractPoint point : this.points)
			max = Math.max(max, Math.abs(point.getY()));
		return 2.0f * max;
	}

	/**
	 * Gets the extent of the tract in z, symmetric about 0.
	 */
	float getFoVZ()
	{
		float max = 0f;
		for (TractPoint point : this.points)
			max = Math.max(max, Math.abs(point.getZ()));
		return 2.0f * max;
	}

	/**
	 * Makes a line drawing of the tract, one line between each pair of successive points.
	 *
	 * @param colour        the colour of the tract, or null to colour each point by its fractional
	 *                      anisotropy with the colour mapping.
	 * @param colourMapping the colour mapping used when no colour is given; if that is null too, each
	 *                      point takes the colour of its principal eigenvector.
	 * @param lineWidth     the width of the lines; the line array draws at the display's scale, so
	 *                      this is not used.
	 * @return the line drawing.
	 */
	Renderable toRenderable(final Color colour,
							final ColourMapping colourMapping,
							final float lineWidth)
	{
		final int nPoints = this.points.size();
		final Point3f[] vertices = new Point3f[nPoints];
		for (int i = 0; i < nPoints; i++)
			vertices[i] = new Point3f(this.points.get(i).getPosition());
		final int nLines = Math.max(nPoints - 1, 0);
		final int[] indices = new int[2 * nLines];
		for (int i = 0; i < nLines; i++)
		{
			indices[2 * i] = i;
			indices[2 * i + 1] = i + 1;
		}
		final IndexedLineArray lines = new IndexedLineArray(vertices, indices,
															colour != null ? colour : IndexedLineArray.DEFAULT_COLOUR,
															1.0f);
		if (colour == null)
		{
			for (int i = 0; i < nPoints; i++)
			{
				final TractPoint point = this.points.get(i);
				final float fa = point.getFractionalAnisotropy();
				if (colourMapping != null)
					lines.setColor(i, colourMapping.getColour((short)Math.round(fa * (colourMapping.getNSlots() - 1))));
				else
					lines.setColor(i, point.getEigenvectorColor(fa));
			}
		}
		lines.setFoV(vertices);
		return lines;
	}

} // class Tract

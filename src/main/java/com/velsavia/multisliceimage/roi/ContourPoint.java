package com.velsavia.multisliceimage.roi;

import org.jogamp.vecmath.Point3f;

/**
 * A contour point - no more than a 3D point with level information attached.
 *
 */
class ContourPoint extends Point3f
{
	/**
	 * The level at this point.
	 */
	private final double level;

	/**
	 * The score at this point.
	 */
	private final double score;

	/**
	 * Constructs a ContourPoint.
	 *
	 * @param col   the column coordinate.
	 * @param row   the row coordinate.
	 * @param slice the slice this contour point is from
	 * @param level the level for this point.
	 * @param score the score for this point.
	 */
	ContourPoint(final float col,
				 final float row,
				 final float slice,
				 final double level,
				 final double score)
	{
		// The inherited x, y and z hold column, row and slice, as floats. Level and score are
		// fixed once constructed.
		super(col, row, slice);
		this.level = level;
		this.score = score;
	} // constructor

	/**
	 * Gets the level.
	 *
	 * @return the level.
	 */
	double getLevel()
	{
		return this.level;
	} // getLevel()

	/**
	 * Gets the score.
	 *
	 * @return the score.
	 */
	double getScore()
	{
		return this.score;
	} // getScore()

	/**
	 * Gets a string describing this object.
	 *
	 * @return a string describing this object.
	 */
	public String toString()
	{
		return "ContourPoint col=" + this.x + " row=" + this.y + " slice=" + this.z
			+ " level=" + this.level +
			" score=" + this.score;
	} // toString

} // class ContourPoint

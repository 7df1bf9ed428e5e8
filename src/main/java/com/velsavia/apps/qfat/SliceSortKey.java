package com.velsavia.apps.qfat;

import com.velsavia.image.ComplexMode;

/**
 * Identifies one input slice: its image, its slice within that image, its complex mode and its
 * echo time. Keys sort the magnitude (or real) slices first, then the phase (or imaginary) ones,
 * each group by echo time, then by image and slice.
 */
class SliceSortKey implements Comparable<SliceSortKey>
{
	/** The index of the image that holds the slice. */
	final int index;

	/** The slice number within its image. */
	final int slice;

	/** The complex mode of the slice, or null if not known. */
	final ComplexMode mode;

	/** The echo time of the slice. */
	final float echoTime;

	SliceSortKey(final int index, final int slice, final ComplexMode mode, final float echoTime)
	{
		this.index = index;
		this.slice = slice;
		this.mode = mode;
		this.echoTime = echoTime;
	}

	/**
	 * Ranks a complex mode: magnitude and real first, phase and imaginary next, anything else last.
	 */
	private static int rank(final ComplexMode mode)
	{
		if (mode == ComplexMode.MAGNITUDE || mode == ComplexMode.REAL)
			return 0;
		if (mode == ComplexMode.PHASE || mode == ComplexMode.IMAGINARY)
			return 1;
		return 2;
	}

	@Override
	public int compareTo(final SliceSortKey other)
	{
		int c = Integer.compare(rank(this.mode), rank(other.mode));
		if (c == 0)
			c = Float.compare(this.echoTime, other.echoTime);
		if (c == 0)
			c = Integer.compare(this.index, other.index);
		if (c == 0)
			c = Integer.compare(this.slice, other.slice);
		return c;
	}

	@Override
	public boolean equals(final Object obj)
	{
		return obj instanceof SliceSortKey && this.compareTo((SliceSortKey) obj) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * (31 * this.index + this.slice) + Float.hashCode(this.echoTime);
	}
}

package com.velsavia.apps.cest;

import java.util.TreeSet;

/**
 * Data structure for storing the index, slice number, and frequency offset for a CEST image slice.
 */
class SliceOffset implements Comparable
{
	/**
	 * Image index.
	 */
	final int index;

	/**
	 * Slice number (starts at zero).
	 */
	final int slice;

	/**
	 * Frequency offset, in PPM.
	 */
	final float frequencyOffset;

	/**
	 * Constructor.
	 *
	 * @param index           image index.
	 * @param slice           slice number to read (starts at zero).
	 * @param frequencyOffset the frequency offset, in PPM.
	 */
	SliceOffset( int index,
	             int slice,
	             float frequencyOffset )
	{
		this.index = index;
		this.slice = slice;
		this.frequencyOffset = frequencyOffset;
	}

	/**
	 * Implement the Comparable interface.
	 */
	@Override
	public int compareTo( Object obj )
	{
		// Sorts by frequency offset, then by slice. The image index is not compared, so two
		// entries with the same offset and slice compare as equal.
		if ( obj instanceof SliceOffset )
		{
			SliceOffset otherOffset = ( SliceOffset ) obj;
			if ( this.frequencyOffset < otherOffset.frequencyOffset )
				return -1;
			else if ( this.frequencyOffset > otherOffset.frequencyOffset )
				return 1;
			else // the frequency offsets are the same
			{
				if ( this.slice < otherOffset.slice )
					return -1;
				else if ( this.slice > otherOffset.slice )
					return 1;
				else // the slice numbers are the same
					return 0;
			}
		}
		else
			return -1;
	} // compareTo()

	/**
	 * Works out the number of distinct frequency offsets.
	 *
	 * @param offsets an array of SliceOffset objects.
	 * @return the number of distinct frequency offsets.
	 */
	static int countDistinctOffsets( SliceOffset[] offsets )
	{
		// Offsets are counted as distinct under Float ordering: 1.0, 1.0 and -1.0 give 2, and an
		// empty array gives 0.
		TreeSet<Float> set = new TreeSet<Float>();
		for ( SliceOffset offset : offsets )
			set.add( offset.frequencyOffset );
		return set.size();
	}

	@Override
	public String toString()
	{
		return "Slice " + this.slice + ", freq offset=" + this.frequencyOffset + " ppm";
	}

} // class SliceOffset

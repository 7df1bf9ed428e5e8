package com.velsavia.apps.util;

import java.util.Comparator;

/**
 * Orders the (normalised) ROI annotations that become the labels of an atlas. Labels are sorted
 * by region, ignoring any "Left" or "Right" designation, so that the two sides of a region get
 * neighbouring label numbers: the region without a side comes first, then its left and its right
 * side. Within that order the comparison is case-insensitive, and only labels that are exactly
 * equal compare as equal.
 */
class LabelComparator implements Comparator<String>
{
	/**
	 * Compares two labels.
	 *
	 * @param a the first label.
	 * @param b the second label.
	 * @return a negative number, zero or a positive number as a comes before, is equal to, or comes
	 * after b.
	 */
	@Override
	public int compare(final String a, final String b)
	{
		// the side tests and stripping work on lower-case text
		final String lowerA = a.toLowerCase();
		final String lowerB = b.toLowerCase();

		// first by region
		int c = Roi2Atlas.stripSide(lowerA).compareTo(Roi2Atlas.stripSide(lowerB));
		if (c != 0)
			return c;

		// then by side: none, left, right
		c = Integer.compare(sideOrder(lowerA), sideOrder(lowerB));
		if (c != 0)
			return c;

		// finally exactly, so that only equal labels are merged
		return a.compareTo(b);
	}

	/**
	 * Gets the position of a label's side in the order: none, left, right.
	 *
	 * @param s the lower-case label.
	 * @return 0 for no side, 1 for left and 2 for right.
	 */
	private static int sideOrder(final String s)
	{
		if (Roi2Atlas.startsWithLeft(s))
			return 1;
		else if (Roi2Atlas.startsWithRight(s))
			return 2;
		else
			return 0;
	}

} // class LabelComparator

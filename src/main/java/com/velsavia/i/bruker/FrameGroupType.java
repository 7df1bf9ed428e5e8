package com.velsavia.i.bruker;

/**
 * A class to model Bruker frame group types.
 */
enum FrameGroupType
{
	/**
	 * Complex frame type.
	 */
	FG_COMPLEX,
	/**
	 * Slice frame type.
	 */
	FG_SLICE,
	/**
	 * Cycle frame type.
	 */
	FG_CYCLE,
	/**
	 * Echo frame type.
	 */
	FG_ECHO,
	/**
	 * Movie frame type.
	 */
	FG_MOVIE,
	/**
	 * Cardiac movie frame type.
	 */
	FG_CARDIAC_MOVIE,
	/**
	 * Respiratory movie frame type.
	 */
	FG_RESP_MOVIE,
	/**
	 * Diffusion frame type.
	 */
	FG_DIFFUSION,
	/**
	 * Diffusion tensor frame type.
	 */
	FG_DTI,
	/**
	 * ISA frame type.
	 */
	FG_ISA,
	/**
	 * Unknown frame type.
	 */
	FG_UNKNOWN;

	/**
	 * Derives the frame type from a name.
	 *
	 * @param name the name of the frame type, as a string.
	 *             This will typically be in angle brackets, e.g. "&lt;FG_SLICE&gt;"
	 * @return the frame type.
	 */
	static FrameGroupType fromName(final String name)
	{
		// For " <FG_SLICE>" this yields "FG_SLICE". The trimmed name needs at least two
		// characters, or substring throws.
		String s = name.trim(); // remove leading and trailing whitespace
		// remove leading and trailing angle brackets:
		s = s.substring(1, s.length() - 1).trim();
		for (FrameGroupType t : FrameGroupType.values())
		{
			// Matching ignores case; an empty "<>" or an unrecognised name gives FG_UNKNOWN.
			if (t.name().equalsIgnoreCase(s))
				return t;
		}

		return FG_UNKNOWN;
	}
}

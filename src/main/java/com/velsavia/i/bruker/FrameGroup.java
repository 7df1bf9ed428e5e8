package com.velsavia.i.bruker;

import java.text.ParseException;

/**
 * Models Bruker frame groups.
 */
class FrameGroup
{

	/**
	 * Constructor.
	 *
	 * @param dim  the dimension in the image that this FG dimension belongs to.
	 * @param type the type of FG dimension
	 * @param desc an optional description of the dimension.
	 */
	private FrameGroup(final int dim,
					   final FrameGroupType type,
					   final String desc)
	{
		// Private: instances are only made by parseGroup.
		this.dim = dim;
		this.type = type;
		this.desc = desc;
	}

	@Override
	public String toString()
	{
		return "Frame Grp: " +
			"dim=" + this.dim +
			" type=" + this.type +
			" desc=\"" + this.desc + "\"";
	}

	/**
	 * Parses frame groups from the given contents of a method file.
	 *
	 * @param contents the contents of a ParaVision method file.
	 * @return an array of FrameGroup objects, each with its dimension, type and description.
	 * The array will be of size equal to the number of frame groups given by the
	 * frame group dimension field.
	 * If the Frame Group fields cannot be found or parsed, this method will
	 * return <code>null</code>.
	 */
	static FrameGroup[] parseGroups(final String contents)
	{
		try
		{
			// The declared count sizes the result; the descriptions that follow must match it
			// exactly.
			int ndim = BrukerImage.parseIntValue(contents, dimKey);
			FrameGroup[] fg = new FrameGroup[ndim];

			// If no description array comes back, the returned array holds only null entries.
			String[] dimStrings = findField(contents, descKey); // frame group descriptions
			if (dimStrings != null)
			{
				if (ndim != dimStrings.length)
					throw new ParseException("mismatched number of frame groups", 0);
				for (int i = 0; i < ndim; i++)
				{
					if (dimStrings[i] == null)
						throw new ParseException("mismatched number of frame groups", 0);
					fg[i] = parseGroup(dimStrings[i]);
				}
			}

			return fg;
		}
		catch (NumberFormatException | java.text.ParseException nfe)
		{
			// Number and syntax errors both end in null, so callers must check for null before
			// using the result.
			return null;
		}
	}

	/**
	 * Parses a frame group from the given string.
	 * Will raise a ParseException if the string does not represent one valid frame group.
	 *
	 * @param contents one bracketed frame group entry, e.g. "(3, &lt;FG_SLICE&gt;, &lt;&gt;, 1, 2)".
	 * @return a FrameGroup object with the dimension, type and description of the frame group.
	 */
	static FrameGroup parseGroup(final String contents)
		throws java.text.ParseException
	{
		// first remove the enclosing brackets
		String reducedContents = contents.substring(1, contents.length() - 1);
		// split on comma:
		String[] elements = reducedContents.split(",");
		// Exactly five comma-separated fields are required. A description that contains a comma
		// gives more than five and is rejected. Only the first three fields are kept.
		if (elements.length == 5)
		{
			// A non-numeric dimension throws NumberFormatException; parseGroups catches it.
			int dimValue = Integer.parseInt(elements[0].trim());
			FrameGroupType type = FrameGroupType.fromName(elements[1]);
			// For "(3, <FG_SLICE>, <>, 1, 2)" this gives dim 3, type FG_SLICE and an empty
			// description. The angle brackets are the characters stripped here.
			String descValue = stripQuotes(elements[2].trim());

			return new FrameGroup(dimValue,
								  type,
								  descValue);
		}
		else
			throw new java.text.ParseException("could not parse frame group from " + reducedContents, 0);

	}

	/**
	 * Strips the enclosing quote characters from a string.
	 *
	 * @param str the string to strip quotes from.
	 * @return the trimmed string without its first and last characters.
	 */
	private static String stripQuotes(final String str)
	{
		// The trimmed string must have at least two characters, or substring throws.
		String s = str.trim();
		return s.substring(1, s.length() - 1);
	}

	/**
	 * Finds a field from a Bruker <code>method</code> or <code>acqp</code> file.
	 *
	 * @param str The String to search in.
	 * @param key The key to search for.
	 * @return An array of the bracketed String values following the specified key,
	 * sized by the count given in brackets after the key.
	 * @throws java.text.ParseException if the key is not found, or there is a syntax error in the input parameters.
	 */
	private static String[] findField(final String str,
									  final String key)
		throws java.text.ParseException
	{
		String matrixPart;
		String workString;
		int numStrings;
		int lParenPos, rParenPos;
		String[] tempStrings;
		int stringIdx;
		String completeKey = key;

		if ((str != null) && (key != null))
		{
			// add "##$" at the start to match the key
			completeKey = "##$" + key;
			// The key must appear with its "##$" prefix; the first occurrence in the text is used.
			int keyPos = str.indexOf(completeKey);
			if (keyPos >= 0)
			{
				workString = str.substring(keyPos + completeKey.length());
				// get the array size
				lParenPos = workString.indexOf("(");
				rParenPos = workString.indexOf(")");
				if ((lParenPos >= 0) && (rParenPos > lParenPos))
				{
					matrixPart = workString.substring(lParenPos + 1, rParenPos).trim(); // no whitespace at either end
					// A non-numeric count throws NumberFormatException; that exception is not
					// declared here.
					numStrings = Integer.parseInt(matrixPart.trim());
					if (numStrings > 0)
					{

						tempStrings = new String[numStrings];

						// read off each parameter value
						workString = workString.substring(rParenPos + 1, workString.length());
						stringIdx = 0;
						while (true)
						{
							// Each entry runs from the next "(" to the next ")", so entries cannot
							// contain nested parentheses.
							lParenPos = workString.indexOf("(");
							if (lParenPos < 0) // not found
								break;
							rParenPos = workString.indexOf(")");
							// Collection stops after the declared count or when no further bracket
							// pair follows. Slots left unfilled stay null.
							if ((rParenPos <= lParenPos) || (stringIdx >= numStrings))
								break;

							tempStrings[stringIdx++] = workString.substring(lParenPos, rParenPos + 1);
							lParenPos = rParenPos;
							workString = workString.substring(lParenPos + 1, workString.length());
						}
						return tempStrings;
					}
				}
				// Reached when no bracketed count follows the key, or when the count is not
				// positive.
				throw new java.text.ParseException("number of frame groups=0", 0);
			} // if pos>=0
		} // if (str!=null)
		throw new java.text.ParseException("key " + completeKey + " not found", 0);
	}

	/**
	 * Returns true if the supplied frame group array implies volume data.
	 * Volume data is considered to exist if the first frame group
	 * with a dimension greater than 1 is not a slice frame group.
	 *
	 * @param fg an array of FrameGroup objects for the frame group to examine.
	 */
	static boolean hasVolumeGroups(final FrameGroup[] fg)
	{
		// Only the first group with more than one frame decides. In the main example, (10,
		// FG_MOVIE) comes before the slice group, so the data counts as volume data. An empty
		// array gives false.
		for (FrameGroup frameGroup : fg)
		{
			if (frameGroup.dim > 1)
			{
				if (frameGroup.type == FrameGroupType.FG_SLICE)
					return false;
				else
					return true;
			}
		}

		return false; // no frame group has a dimension greater than 1
	}

    public static void main(String[] args)
    {
		// Sample input: two frame groups, a 10-frame movie followed by 3 slices.
		FrameGroup[] frameGroup = parseGroups("##$VisuFGOrderDescDim=2\n" +
											  "##$VisuFGOrderDesc=( 2 )\n" +
											  "(10, <FG_MOVIE>, <>, 0, 1) (3, <FG_SLICE>, <>, 1, 2)\n");
		for (FrameGroup fg : frameGroup)
			System.out.println("Read " + fg.toString());
	}

	final int dim;
	final FrameGroupType type;
	final String desc;

	private static final String dimKey = "VisuFGOrderDescDim";
	private static final String descKey = "VisuFGOrderDesc";
}

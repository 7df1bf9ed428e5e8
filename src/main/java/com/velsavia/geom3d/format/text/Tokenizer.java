package com.velsavia.geom3d.format.text;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple class to split a string up into substrings based on delimiter detection.
 */
public class Tokenizer
{
	/**
	 * Utility method to advance through a character array until a character that is not a whitespace
	 * character (space, new line or tab) is found.
	 *
	 * @param pos         start position.
	 * @param cs          the character array to search.
	 * @param errorString error string.
	 * @return the next position of a character that's not whitespace.
	 * @throws java.text.ParseException if <tt>errorString</tt> is not null and there are no non-whitespace
	 *                                  characters until the end of the array.
	 */
	public static int skipWhitespace(int pos, char cs[], final String errorString)
			throws ParseException
	{
		while (pos < cs.length && (cs[pos] == ' ' || cs[pos] == '\n' || cs[pos] == '\t'))
			pos++;

		if (errorString != null && pos >= cs.length)
		{
			throw new ParseException(errorString, 0);
		}

		return pos;
	}

	/**
	 * Utility method to parse floats.
	 */
	public static float[] parseFloats(final int numFloats,
							   final String str,
							   final int start)
			throws ParseException
	{
		// check input arguments
		if (str == null)
		{
			return null;
		}

		if (str.isEmpty()) return null;

		float[] vals = new float[numFloats];
		int valsPos = 0;

		// convert str to char[]
		char[] cs = new char[str.length()];
		str.getChars(0, str.length(), cs, 0);

		// now tokenise
		final int len = cs.length;
		int pos = start;
		int tokenStart = 0; // start of token
		int tokenEnd = 0; // end of token

		while (pos < len)
		{
			// swallow prefix white-space
			pos = skipWhitespace(pos, cs, null);

			if (pos >= len)
			{ // we are at end of string
				break;
			}

			tokenStart = pos;

			// now find end of the token
			pos = tokenStart; // pos currently points to first non-whitespace char in last token or start of string
			while (pos < len && cs[pos] != ' ' && cs[pos] != '\n' && cs[pos] != '\t')
			{
				pos++;
			}

			// we have found the end of the current number
			tokenEnd = pos;

			// convert where appopriate
			vals[valsPos++] = Float.parseFloat(new String(cs, tokenStart, tokenEnd - tokenStart));
			if (valsPos >= numFloats)
			{
				break;
			}
		}

		return vals;
	}

	/**
	 * Utility method to parse whitespace-separated integers - of indeterminate quantity.
	 */
	public static int[] parseInts(final String str,
						   final int start)
			throws ParseException
	{
		// check input arguments
		if (str == null)
		{
			return null;
		}

		if (str.isEmpty()) return null;

		// dynamic allocation of offsets ArrayList
		ArrayList<Integer> vals = new ArrayList<>();

		// convert str to char[]
		char[] cs = new char[str.length()];
		str.getChars(0, str.length(), cs, 0);

		// now tokenise
		final int len = cs.length;
		int pos = start;
		int tokenStart = 0; // start of token
		int tokenEnd = 0; // end of token

		while (pos < len)
		{
			// swallow prefix white-space
			pos = skipWhitespace(pos, cs, null);

			if (pos >= len)
			{ // we are at end of string
				break;
			}

			tokenStart = pos;

			// now find end of the token
			pos = tokenStart; // pos currently points to first non-whitespace char in last token or start of string
			while (pos < len && cs[pos] != ' ' && cs[pos] != '\n' && cs[pos] != '\t')
			{
				pos++;
			}

			// we have found the end of the current number
			tokenEnd = pos;

			// convert where appropriate
			vals.add(Integer.parseInt(new String(cs, tokenStart, tokenEnd - tokenStart)));
		}

		// turn it into an int[]
		int[] intVals = new int[vals.size()];
		for (int i = 0; i < vals.size(); i++)
		{
			intVals[i] = vals.get(i);
		}

		return intVals;
	} // parseInts()

	/**
	 * Utility method to parse integers from whitespace-separated groups of the form x/y/z, where x, y and z
	 * are integers.
	 * If any of x, y or z is missing, then it is allocated a value of Integer.MIN_VALUE.
	 * If the minumum number of ints specified by <tt>minNumInts</tt> is not met then Integer.MIN_VALUE is
	 * substituted.
	 *
	 * the returned ints are written in contiguous order.
	 */
	public static int[] parseSlashInts(final String str,
									   final int minNumInts)
			throws ParseException
	{
		// check input arguments
		if (str == null)
		{
			return null;
		}

		if (str.isEmpty()) return null;

		// initial split
		String[] strings = splitWhitespace(str);

		// dynamic allocation of offsets ArrayList
		ArrayList<Integer> vals = new ArrayList<>();

		Integer missingValue = Integer.MIN_VALUE;

		for (int s = 0; s < strings.length; s++)
		{
			addSlashGroup(strings[s], vals, missingValue, minNumInts);
		}

		// turn it into an int[]
		int[] intVals = new int[vals.size()];
		for (int i = 0; i < vals.size(); i++)
		{
			intVals[i] = vals.get(i);
		}

		return intVals;
	} // parseSlashInts()

	/**
	 * Utility method that splits a given component, x/y/z, into its parts and adds each part to <tt>vals</tt>.
	 * If there are fewer parts than <tt>minNumInts</tt>, then <tt>missingValue</tt> is written to each of the
	 * additional parts.
	 */
	private static void addSlashGroup(String s,
									  ArrayList<Integer> vals,
									  Integer missingValue,
									  int minNumInts)
	{
		String[] groups = split('/', s);
		int valueCount = 0;

		// add the int values that we have got
		for (int g = 0; g < groups.length; g++)
		{
			if (groups[g].trim().isEmpty())
			{
				vals.add(missingValue);
			}
			else
			{
				vals.add(Integer.parseInt(groups[g]));
			}
			valueCount++;
		}

		for (; valueCount < minNumInts; valueCount++)
		{
			vals.add(missingValue);
		}
	}

	/**
	 * General purpose tokeniser method.
	 * <p>
	 * Splits <tt>str</tt> into substrings by splitting where <tt>delimiter</tt> occurs.
	 * Empty strings in the return array correspond to 0-length tokens.
	 *
	 * @param delimiter the delimiter to split on (e.g. , for CSV).
	 * @param str       the string to split.
	 * @return an array containing the tokens.
	 */
	public static String[] split(final char delimiter,
						  final String str)
	{
		// check input arguments
		if (str == null)
		{
			return null;
		}

		if (str.isEmpty()) return null;

		// dynamic allocation of offsets ArrayList
		List<String> tokenList = new ArrayList<>();

		String token = null;

		// convert str to char[]
		char[] cs = new char[str.length()];
		str.getChars(0, str.length(), cs, 0);

		// now tokenise
		final int len = cs.length;
		int pos = 0;
		int tokenStart = 0; // start of token
		int tokenEnd = 0; // one after the end of the previous token

		while (pos < len)
		{
			tokenStart = tokenEnd;
			if (tokenStart >= len) break; // do not leave in 0-length token at end

			// now find end of the token
			pos = tokenStart; // pos currently points to the start of the token
			while (pos < len && delimiter != cs[pos])
			{
				pos++;
			}

			token = new String(cs, tokenStart, pos - tokenStart);
			tokenEnd = pos + 1; // set to one after the last character of this token
			tokenList.add(token);
		}

		String[] tokens = tokenList.toArray(new String[1]); // arg is used to convert to String[] (according to API)

		return tokens;
	}

	/**
	 * Like String.split() except don't allow empty tokens, splitting on spaces, new lines and tabs.
	 * Thus " a b " becomes ["a", "b"].
	 *
	 * @param str The string to split.
	 * @return an array containing the tokens.
	 */
	public static String[] splitWhitespace(final String str)
			throws ParseException
	{
		// check input arguments
		if (str == null)
		{
			return null;
		}

		if (str.isEmpty()) return null;

		// dynamic allocation of offsets ArrayList
		List<String> tokenList = new ArrayList<>();

		String token = null;

		// convert str to char[]
		char[] cs = new char[str.length()];
		str.getChars(0, str.length(), cs, 0);

		// now tokenise
		final int len = cs.length;
		int pos = 0;
		int tokenStart = 0; // start of token
		int tokenEnd = 0; // one after the end of the previous token

		while (pos < len)
		{
			// we need to do this *before* extracting a token otherwise
			// we get 0-length tokens (and we want to suppress them)
			// is preceding whitespace
			pos = skipWhitespace(tokenEnd, cs, null);
			if (pos >= len)
			{ // we are at end of string
				break;
			}

			// now find end of the token
			tokenStart = pos; // pos currently points to first non-whitespace char of this token
			while (pos < len && cs[pos] != ' ' && cs[pos] != '\n' && cs[pos] != '\t')
			{
				pos++;
			}

			// we have found the end of the current number
			token = new String(cs, tokenStart, pos - tokenStart);
			tokenEnd = pos + 1; // set to one after the last character of this token
			tokenList.add(token);
		}

		String[] tokens = tokenList.toArray(new String[0]); // arg is used to convert to String[] (according to API)

		return tokens;
	}

}

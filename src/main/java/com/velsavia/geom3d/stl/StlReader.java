package com.velsavia.geom3d.stl;

import com.velsavia.geom3d.IndexedTriangleArray;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

/**
 * Reads STL files. This class can decide algorithmically whether to decode the STL file as
 * binary or text format.
 */
abstract public class StlReader
{
	/**
	 * Read an STL file, deciding whether it is binary or text format.
	 *
	 * @param fileName the absolute or relative file name to decode
	 * @return an IndexedTriangleArray
	 */
	public static IndexedTriangleArray readAny(String fileName)
			throws  ParseException
	{
		// try reading it as a text format
		try
		{
			return (new AsciiStlReader()).readFile(fileName);
		}
		catch (ParseException|IOException|NumberFormatException ex)
		{
			// failed to read it as a text format - let's try binary
			String errMsg = ex.getMessage();
			try
			{
				return (new BinaryStlReader()).readFile(fileName);
			}
			catch (ParseException|IOException|NumberFormatException ex2)
			{
				throw new ParseException("not a valid text or binary STL file: " + errMsg, 0);
			}
		}
	}

	/**
	 * Read an STL stream, deciding whether it is binary or text format.
	 *
	 * @param is the input stream to decode
	 * @return an IndexedTriangleArray
	 */
	public static IndexedTriangleArray readAnyStream(final InputStream is)
			throws ParseException
	{
		final byte[] data;
		try
		{
			data = is.readAllBytes();
		}
		catch (final IOException ex)
		{
			throw new ParseException("not a valid text or binary STL file: " + ex.getMessage(), 0);
		}
		// try reading it as a text format
		try
		{
			return (new AsciiStlReader()).readStream(new ByteArrayInputStream(data));
		}
		catch (final ParseException|IOException ex)
		{
			// failed to read it as a text format - let's try binary
			final String errMsg = ex.getMessage();
			try
			{
				return (new BinaryStlReader()).readStream(new ByteArrayInputStream(data));
			}
			catch (final ParseException|IOException ex2)
			{
				throw new ParseException("not a valid text or binary STL file: " + errMsg, 0);
			}
		}
	}

	/**
	 * Read an STL file, decoding it in this reader's format.
	 *
	 * @param fileName the absolute or relative file name to decode.
	 * @return an IndexedTriangleArray
	 */
	abstract public IndexedTriangleArray readFile(final String fileName)
			throws IOException, ParseException;

	/**
	 * Read an STL stream, decoding it in this reader's format.
	 *
	 * @param is the InputStream to decode
	 * @return an IndexedTriangleArray
	 */
	abstract public IndexedTriangleArray readStream(final InputStream is)
			throws IOException, ParseException;

	public static void main(String[] args)
			{
		try
		{
			readAny(args[0]);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(-1);
		}
		System.exit(0);
	} // main()
}

package com.velsavia.geom3d.vrml;

import com.velsavia.geom3d.scenegraph.VrmlCharTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Splits a VRML 2.0 (UTF-8) file into tokens.
 * <p>
 * The tokens are the brackets and braces, quoted strings, and runs of other characters between separators (white
 * space and commas). Comments, from # to the end of the line, are skipped. A quoted string is returned with its
 * escapes removed and a single leading quote mark, which tells it from other tokens (see {@link #isString}).
 */
public class VrmlTokenizer
{
	/**
	 * The characters that are tokens on their own.
	 */
	private static final String SINGLE_CHARACTER_TOKENS = "{}[]";

	/**
	 * The source of characters.
	 */
	private final Reader reader;

	/**
	 * The first line of the file, which names the VRML version.
	 */
	private final String header;

	/**
	 * Tokens that have been pushed back, the last pushed back first.
	 */
	private final Deque<String> pushedBack = new ArrayDeque<>();

	/**
	 * A character read ahead, or -2 if none.
	 */
	private int aheadChar = -2;

	/**
	 * The current line number, counting from 1.
	 */
	private int lineNumber = 1;

	/**
	 * Constructs a tokenizer, and reads the header line of the file.
	 *
	 * @param in the stream holding the VRML file.
	 * @throws IOException if the stream cannot be read.
	 */
	public VrmlTokenizer(final InputStream in)
		throws IOException
	{
		final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		final String firstLine = bufferedReader.readLine();
		this.header = firstLine == null ? "" : firstLine;
		this.lineNumber = 2;
		this.reader = bufferedReader;
	}

	/**
	 * Gets the header (first) line of the file.
	 */
	public String getHeader()
	{
		return this.header;
	}

	/**
	 * Gets the current position in the file, for error messages.
	 *
	 * @return " at line N".
	 */
	public String getPosition()
	{
		return " at line " + this.lineNumber;
	}

	/**
	 * Gets the current line number.
	 */
	public int getLineNumber()
	{
		return this.lineNumber;
	}

	/**
	 * Pushes a token back, so that it is the next one read.
	 *
	 * @param token the token.
	 */
	public void pushBack(final String token)
	{
		if (token != null)
			this.pushedBack.push(token);
	}

	/**
	 * Tells whether a token is a quoted string.
	 */
	public static boolean isString(final String token)
	{
		return token != null && token.startsWith("\"");
	}

	/**
	 * Gets the text of a quoted string token.
	 */
	public static String getStringValue(final String token)
	{
		return token.substring(1);
	}

	/**
	 * Reads the next token.
	 *
	 * @return the token, or null at the end of the file.
	 * @throws IOException if the file cannot be read, or a string is not closed.
	 */
	public String nextToken()
		throws IOException
	{
		if (!this.pushedBack.isEmpty())
			return this.pushedBack.pop();

		int c = this.read();
		// skip separators and comments
		while (c != -1 && (isSeparator(c) || c == '#'))
		{
			if (c == '#')
			{
				while (c != -1 && c != '\n' && c != '\r')
					c = this.read();
			}
			else
				c = this.read();
		}
		if (c == -1)
			return null;

		if (SINGLE_CHARACTER_TOKENS.indexOf(c) >= 0)
			return String.valueOf((char) c);

		if (c == '"')
		{
			final StringBuilder builder = new StringBuilder("\"");
			while (true)
			{
				c = this.read();
				if (c == -1)
					throw new IOException("string not closed" + this.getPosition());
				if (c == '"')
					break;
				if (c == '\\')
				{
					c = this.read();
					if (c == -1)
						throw new IOException("string not closed" + this.getPosition());
				}
				builder.append((char) c);
			}
			return builder.toString();
		}

		final StringBuilder builder = new StringBuilder();
		while (c != -1 && !isSeparator(c) && c != '#' && c != '"' && SINGLE_CHARACTER_TOKENS.indexOf(c) < 0)
		{
			builder.append((char) c);
			c = this.read();
		}
		if (c != -1)
			this.aheadChar = c;
		return builder.toString();
	}

	/**
	 * Skips tokens up to and including the bracket that closes one already read.
	 *
	 * @param open  the opening bracket.
	 * @param close the closing bracket.
	 * @throws IOException if the file ends first.
	 */
	public void skipToClose(final String open, final String close)
		throws IOException
	{
		int depth = 1;
		while (depth > 0)
		{
			final String token = this.nextToken();
			if (token == null)
				throw new IOException("unexpected end of VRML file: " + close + " expected");
			if (token.equals(open))
				depth++;
			else if (token.equals(close))
				depth--;
		}
	}

	/**
	 * Reads one character, counting lines.
	 */
	private int read()
		throws IOException
	{
		final int c;
		if (this.aheadChar != -2)
		{
			c = this.aheadChar;
			this.aheadChar = -2;
			return c;
		}
		c = this.reader.read();
		if (c == '\n')
			this.lineNumber++;
		return c;
	}

	/**
	 * Tells whether a character separates tokens.
	 */
	private static boolean isSeparator(final int c)
	{
		return c < 256 ? VrmlCharTable.isSeparator((byte) c) : Character.isWhitespace(c);
	}
}

package com.velsavia.geom3d;

import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.ImageName;
import com.velsavia.platform.Platform;
import com.velsavia.util.ActionHistoryItem;
import com.velsavia.util.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.nio.file.Files;
import java.text.ParseException;

/**
 * A parser for 3 x 4 Affine Transform and Intensity Scale factor files.
 *
 */
public class AffineTransform3DParser
{
	// set basic parsing characters
	/**
	 * The comment character.
	 */
	private static final int COMMENT_CHAR     = '#';  // comment character

	/**
	 * The quote character.
	 */
	private static final int QUOTE_CHAR   = '"';				// quotation character

	/**
	 * The backslash (escape) character.
	 */
	private static final int BACKSLASH_CHAR   = '\\'; // used for esc strings within quotation marks

	/**
	 * The forward slash character.
	 */
	private static final int FORWARDSLASH_CHAR  = '/';

	/**
	 * The equals character.
	 */
	private static final int EQUALS_CHAR = '=';  // equals char

	/**
	 * The colon character.
	 */
	private static final int COLON_CHAR = ':';  // colon char

	/**
	 * The semicolon character.
	 */
	private static final int SEMICOLON_CHAR = ';';  // semicolon char

	/**
	 * The left bracket character.
	 */
	private static final int LEFT_BRACKET_CHAR = '[';  // left bracket char

	/**
	 * The right bracket character.
	 */
	private static final int RIGHT_BRACKET_CHAR = ']';  // right bracket char

	/* key words */

	/**
	 * The Affine Transform token
	 */
	public final static String AFFINE_TOKEN = "AffineTransform";

	/**
	 * The Intensity Scale token
	 */
	public final static String INTENSITY_SCALE_TOKEN = "IntensityScale";

	/* fields */

	/**
	 * The affine transform.
	 */
	AffineTransform3D affineTransform = null;

	/**
	 * The intensity scale factor.
	 */
	float intensityScale = 1.0f;

	/**
	 * Constructor: parses the file and extracts the transformation data.
	 *
	 * @throws ParseException if the transform file could not be parsed.
	 *
	 * @param    is  the input stream from which to parse.
	 */
	public AffineTransform3DParser(InputStream is)
		throws ParseException
	{
		boolean isEOF = false;

		// Closing the reader also closes the caller's stream.
		try (InputStreamReader reader = new InputStreamReader(is))
		{
			StreamTokenizer st = new StreamTokenizer(reader);

			// Words come back lower-cased, which is why keywords are matched with
			// equalsIgnoreCase.
			st.lowerCaseMode(true);     // lower case keywords
			st.commentChar(COMMENT_CHAR);
			// StreamTokenizer treats '/' as a comment character by default. Making it ordinary
			// stops the rest of a line after a slash from being dropped.
			st.ordinaryChar(FORWARDSLASH_CHAR); // handle forward slashes
			st.ordinaryChar(BACKSLASH_CHAR);    // handle backslashes
			st.ordinaryChar(COLON_CHAR);    // handle colons as separate tokens
			st.eolIsSignificant(false);

			int token;

			st.ordinaryChar(FORWARDSLASH_CHAR); // handle slashes
			st.ordinaryChar(BACKSLASH_CHAR);    // handle backslashes
			st.eolIsSignificant(false);  // don't return end-of-line as a token type
			String errorMessage = "unknown error";

			// Unrecognised words, numbers and characters are skipped. A repeated keyword
			// overwrites the earlier value.
			try
			{
				// parse the transform file, one token at a time:
				while (!isEOF)
				{
					token = st.nextToken();
					switch (token)
					{
						case StreamTokenizer.TT_EOF:
							isEOF = true;
							break;
						case StreamTokenizer.TT_WORD:

							if (st.sval.equalsIgnoreCase(AFFINE_TOKEN))
							{
								this.affineTransform = parseAffineTransform(st);
							}
							else if (st.sval.equalsIgnoreCase(INTENSITY_SCALE_TOKEN))
							{
								this.intensityScale = parseIntensityScale(st);
							}
							break;
					} // switch
				} // while (!isEOF)
			} // try
			catch (IOException ioe)
			{
				// A read or parse error ends the loop but is thrown only if no transform was read.
				// A failure after a good AffineTransform leaves intensityScale at its last value,
				// 1.0 if never set.
				errorMessage = ioe.getMessage();
			}
			catch (ParseException pe)
			{
				errorMessage = pe.getMessage();
			}

			if (this.affineTransform == null)
				throw new ParseException("unable to parse Affine Transform: " + errorMessage, st.lineno());
		}
		catch (IOException e)
		{
			// This is reached only for I/O errors outside the token loop, such as on closing, so
			// no line number is known.
			throw new ParseException("unable to read Affine Transform: " + e.getMessage(), 0);
		}
	}

	/**
	 * Parses an "AffineTransform = <matrix>" line, where <matrix> has the form:
	 * [[xx][xy][xz][x0]][[yx][yy][yz][y0]][[zx][zy][zz][z0]]
	 *
	 * @param   st      A stream tokenizer, which we already have handy.
	 *
	 * @return  The Affine Transform parsed from the stream.
	 *
	 * @throws ParseException if the transform data could not be parsed.
	 * @throws IOException if an I/O error occurs parsing the file.
	 */
	private static AffineTransform3D parseAffineTransform(StreamTokenizer st)
		throws IOException, ParseException
	{
		int c = st.nextToken();
		// The matrix is stored row-major with 4 entries per row, so row 1, column 3 (y0) goes to
		// index 7.
		float[] matrix = new float[12];

		// '=', '[' and ']' are ordinary characters, so nextToken returns their character code.
		if (c != EQUALS_CHAR)
			throw new ParseException("expected \"=\" got \"" + st.toString() + "\"", st.lineno());

		for (int row = 0; row < 3; row++)
		{
			if ((c = st.nextToken()) != LEFT_BRACKET_CHAR)
				throw new ParseException("expected \"[\" got \"" + st.toString() + "\"", st.lineno());

			for (int col = 0; col < 4; col++)
			{
				// open bracket
				if ((c = st.nextToken()) != LEFT_BRACKET_CHAR)
					throw new ParseException("expected \"[\" got \"" + st.toString() + "\"", st.lineno());

				if ((c = st.nextToken()) != StreamTokenizer.TT_NUMBER)
					throw new ParseException("expected numerical value got \"" + st.toString() + "\"", st.lineno());

				String matrixElement = Double.toString(st.nval);

				// The tokenizer does not read exponents. "2.5E-4" arrives as the number 2.5 and
				// the word "e-4", which are rejoined into "2.5e-4" before parsing.
				if ((c = st.nextToken()) == StreamTokenizer.TT_WORD)
				{
					matrixElement += st.sval;
					// Whether or not an exponent was present, c now holds the token after the
					// value, which must be ']'.
					c = st.nextToken();
				}
				try
				{
					matrix[row * 4 + col] = Float.parseFloat(matrixElement);
				}
				catch (NumberFormatException ex)
				{
					throw new ParseException("expected numerical value got \"" + matrixElement + "\"", st.lineno());
				}

				// close bracket
				if (c != RIGHT_BRACKET_CHAR)
					throw new ParseException("expected \"]\" got \"" + st.toString() + "\"", st.lineno());
			}

			if ((c = st.nextToken()) != RIGHT_BRACKET_CHAR)
				throw new ParseException("expected \"]\" got \"" + st.toString() + "\"", st.lineno());

		}

		return new AffineTransform3D(matrix);
	}

	/**
	 * Parses an intensity scale line of the form "IntensityScale = <intensityscale>"
	 *
	 * @param   st      A stream tokenizer, which we already have handy.
	 *
	 * @return  The intensity scale parsed from the stream.
	 *
	 * @throws ParseException if the data could not be parsed.
	 * @throws IOException if an I/O error occurs parsing the file.
	 */
	private static float parseIntensityScale(StreamTokenizer st)
		throws IOException, ParseException
	{
		int c = st.nextToken();

		if (c != EQUALS_CHAR)
			throw new ParseException("expected \"=\" got \"" + st.toString() + "\"", st.lineno());

		if ((c = st.nextToken()) != StreamTokenizer.TT_NUMBER)
			throw new ParseException("expected numerical value got \"" + st.toString() + "\"", st.lineno());

		String intensityScaleStr = Double.toString(st.nval);

		// The token after the value is always read. A word of exponent form is taken as an
		// exponent, and any other token is pushed back for the caller.
		if ((c = st.nextToken()) == StreamTokenizer.TT_WORD && st.sval.matches("e-?\\d+"))
		{
			intensityScaleStr += st.sval;
		}
		else
		{
			st.pushBack();
		}
		try
		{
			return Float.parseFloat(intensityScaleStr);
		}
		catch (NumberFormatException ex)
		{
			throw new ParseException("expected numerical value got \"" + intensityScaleStr + "\"", st.lineno());
		}
	}

	/**
	 * Gets the affine transform parsed from the input stream.
	 *
	 * @return  the affine transform parsed from the input stream.
	 */
	public AffineTransform3D getAffineTransform()
	{
		return this.affineTransform;
	}

	/**
	 * Gets the intensity scale parsed from the input stream.
	 *
	 * @return  the intensity scale factor parsed from the input stream.
	 */
	public float getIntensityScale()
	{
		return this.intensityScale;
	}

	/**
	 * A static method to write a transformation to a file.
	 * @param baseImage the image that was transformed.
	 * @param sourceDesc the description of the image that is transformed to form the baseImage.
	 * @param transform the transformation.
	 * @param intensityScale the intensity scale factor.
	 * @param verbose if true, write out information as it happens.
	 * @throws FileNotFoundException if the file could not be opened.
	 */
	public static void writeTransform(final ReadableImage baseImage, final String sourceDesc, final AffineTransform3D transform,
									  final float intensityScale, final boolean verbose)
		throws FileNotFoundException
	{
		final String fullName = ImageName.addExtension(sourceDesc, "rtp");
		File fout = new File(fullName);
		// PrintStream records write errors instead of throwing, so only a failure to open the file
		// reaches the caller. An existing file of this name is overwritten.
		try (PrintStream p = new PrintStream(new FileOutputStream(fout, false)))
		{
			try
			{
				// Setting permissions fails on file systems without POSIX support, and that must
				// not stop the transform being written.
				Files.setPosixFilePermissions(fout.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
			} catch (Exception ignored)
			{
			}
			// Lines starting with '#' are comments to the parser, so this header is skipped on
			// reading.
			p.println("# " + new ActionHistoryItem("Transform written").toString());
			p.println("# Vendor=\"Acme_Medical_Co\"");
			p.println("# Build version=\"" + Build.getVersion() + "\"");
			p.println("# Base image=\"" + baseImage.getSuggestedFileName() + "\"");
			p.println("# Image source=\"" + sourceDesc + "\"");
			p.println(AffineTransform3DParser.AFFINE_TOKEN + "=" + transform.toPrintString());
			// This is written after the transform, so no keyword follows the value for the
			// parser's exponent look-ahead to pick up.
			p.println(AffineTransform3DParser.INTENSITY_SCALE_TOKEN + "=" + Float.toString(intensityScale));
		}
		if (verbose)
		{
			System.out.println("written to " + fullName);
		}
	}

} // class AffineTransform3DParser

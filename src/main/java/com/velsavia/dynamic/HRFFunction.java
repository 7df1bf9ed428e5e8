package com.velsavia.dynamic;

import com.velsavia.expression.Expression;
import com.velsavia.expression.ExpressionException;
import com.velsavia.expression.ExpressionParser;
import com.velsavia.expression.NamedVariable;
import com.velsavia.math.Marquardt;
import com.velsavia.math.NotConvergedException;
import com.velsavia.util.CancelledException;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to fit a two-component HRF model. 
 */
class HRFFunction
	{
	/**
	 * Runs a fitting of the HRF function to a set of data read in from a text file.
	 */
	public static void main(final String[] args)
		{
		try
			{
			// args[0] must name the data file. Each returned row holds a time in column 0 and a
			// measured value in column 1.
			final float[][] response = getResponse(args[0]);
			final int n = response.length;
			final float[] x = new float[n];
			final float[] y = new float[n];
			final float[] weights = new float[n];
			for (int i = 0; i < n; ++i)
				{
				 x[i] = response[i][0];
				 y[i] = response[i][1];
				 // Every point gets the same weight of 1, so all samples count equally in the fit.
				 weights[i] = 1.0f;
				}
			// One tolerance per fitted constant, in the same order as the eight entries of
			// constants below; the two arrays must stay the same length.
			final float[] tolerance = new float[]{1.0e-8f,
												  1.0e-8f,
												  1.0e-8f,
												  1.0e-8f,
												  1.0e-8f,
												  1.0e-8f,
												  1.0e-8f,
												  1.0e-8f
												  };
			// t is registered with the parser so the expression can use it, but it is passed to
			// the fitter on its own rather than in constants, so only the eight constants are
			// adjusted.
			final NamedVariable t = new NamedVariable("t", 1.0);
			// Starting guesses for the fit, overwritten by the fitted values that are printed
			// after fit returns.
			final NamedVariable[] constants = new NamedVariable[]{new NamedVariable("A", -2.0),
																  new NamedVariable("alpha1", 4.0),
																  new NamedVariable("beta1", 1.0),
																  new NamedVariable("t01", 3.0),
																  new NamedVariable("B", +1.0),
																  new NamedVariable("alpha2", 5.0),
																  new NamedVariable("beta2", 1.0),
																  new NamedVariable("t02", 9.0)
																 };
			final List<NamedVariable> variables = new LinkedList<NamedVariable>();
			for (final NamedVariable constant: constants)
				variables.add(constant);
			variables.add(t);
			final ExpressionParser expressionParser = new ExpressionParser();
			expressionParser.setVariables(variables);
			
			final Expression expr;
			try
				{
				// Every name in this expression must match a variable registered above; a parse
				// failure ends the program.
				expr = expressionParser.parse("A*gamma(t, t01, alpha1, beta1)+B*gamma(t, t02, alpha2, beta2)");
				}
			catch (final ExpressionException e)
				{
				throw new InternalError(e.getMessage());
				}
			final Marquardt marquardt = new Marquardt(x,
											   		  y,
													  weights,
											   		  tolerance,
											   		  expr,
											   		  constants,
													  t,
													  0.1f);

			// At most 10000 iterations; failure to converge raises NotConvergedException, which is
			// turned into an InternalError below.
			marquardt.fit(10000, null);
			for (final NamedVariable constant: constants)
				System.out.println(constant.getName()+"="+constant.getValue());
			for (float i = 0.0f; i < 60.0f; i+=0.1)
				{
				t.setValue(i);
				}
			}
		catch (final IOException e)
			{
			// Every checked failure ends the program as an InternalError that carries only the
			// original message.
			throw new InternalError(e.getMessage());
			}
		catch (final IllegalArgumentException e)
			{
			throw new InternalError(e.getMessage());
			}
		catch (final NotConvergedException e)
			{
			throw new InternalError(e.getMessage());
			}
		catch (final CancelledException e)
			{
			throw new InternalError(e.getMessage());
			}
		}
	
	/**
	 * Gets the response wave form from the AIF in the given file.
	 * @param fileName the name of an Arterial Input Function file.
	 * @return the time points and the corresponding wave form.
	 * @throws IOException if there is a problem reading the file.
	 */
	private static float[][] getResponse(final String fileName)
		throws IOException
		{
		final File inputFile = new File(fileName);
		// Checked before opening, so the error names the missing file.
		if (!inputFile.exists())
			throw new IOException("file "+fileName+" does not exist");

		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile))))
			{
			int lineno   = 0; // line number
			String line = in.readLine();
			lineno++;

			// try to read in time points
			final List<Point2D> points = new ArrayList<Point2D>();
			// An empty file is rejected, but a file holding only comment lines yields an empty
			// array.
			if (line == null)
				throw new IOException("could not read first time point from AIF file");

			while (line != null)
				{
				line = line.trim();
				// After trimming, lines that start with '/', '#' or '&' are skipped. A blank line
				// is not skipped, and its empty time token fails to parse.
				if (!line.startsWith("/") && !line.startsWith("#") && !line.startsWith("&")) // ignore comment lines
					{          
					// The first token runs up to the first whitespace character or to the end of
					// the line.
					int nextSpace = 0;
					while ((nextSpace < line.length()) && 
						   !Character.isWhitespace(line.charAt(nextSpace)))
						nextSpace++;
	
					float x = 0.0f;
					try
						{
						x = Float.parseFloat(line.substring(0, nextSpace));
						// Every time is moved back by 180, e.g. a time of 200 is stored as 20.
						x -= 180.0f; // shift the time origin
						}
					catch (final NumberFormatException nfe)
						{
						throw new IOException("could not read time point, line "+lineno+", \""+line+"\"");
						}

					// skip past the time point
					line = line.substring(nextSpace, line.length());
					line = line.trim();

					// The second token is the value. Anything after it on the line is ignored, and
					// a line with only one token fails to parse.
					nextSpace = 0;
					while ((nextSpace < line.length()) && 
						   !Character.isWhitespace(line.charAt(nextSpace)))
						nextSpace++;

					float y = 0.0f;
					// read in concentration of contrast agent
					try
						{
						y = (float)Float.valueOf(line.substring(0, nextSpace));
						}
					catch (final NumberFormatException nfe)
						{
						throw new IOException("could not read contrast agent conc. from \""+line.substring(0, nextSpace)+"\", line "+lineno+": "+nfe.getMessage());
						}
						          
					points.add(new Point2D.Float(x, y));
					}
				
				// next time point to read in
				line = in.readLine();
				// lineno counts every line, comment lines included, so error messages give the
				// line's position in the file.
				lineno++;
				}

			// finished reading time points
			final float[][] retVal = new float[points.size()][2]; // allocate storage
			for (int i = 0; i < points.size(); i++)
				{
				final Point2D point = points.get(i);
				retVal[i][0] = (float)point.getX();
				retVal[i][1] = (float)point.getY();
				}

			return retVal;
			}
		}
	}

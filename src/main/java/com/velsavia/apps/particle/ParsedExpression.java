package com.velsavia.apps.particle;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.ParseException;

/**
 * A simple intensity expression: a comparison operator and a numerical operand,
 * optionally enclosed in parentheses.
 */
class ParsedExpression extends IntensityExpression
{
	/**
	 * The comparison operator of this expression.
	 */
	private ComparisonOperator operator = null;

	/**
	 * The numerical operand against which intensities are compared.
	 */
	private double value;

	/**
	 * Creates an expression from a string.
	 *
	 * @param in the string describing the intensity expression, such as
	 *           "<i>lt 20.5</i>".
	 * @throws ParseException If any of the following errors occur when
	 *                        parsing the specification:
	 *                        <ul>
	 *                        <li> if the string is not a simple expression.
	 *                        <li> if the parentheses are unbalanced.
	 *                        <li> if the unary operator is invalid, or missing.
	 *                        <li> if the value operand is not a floating point number.
	 *                        <li> if the string contains unexpected extra input after a valid simple expression.
	 *                        </ul>
	 */
	ParsedExpression(final String in)
		throws ParseException
	{
		try (final StringReader sr = new StringReader(in))
		{
			final StreamTokenizer st = new StreamTokenizer(sr);

			// After resetSyntax every character is ordinary and none forms a word, so operator
			// letters arrive one character per token. parseNumbers then restores number tokens for
			// digits, '.' and '-'.
			st.resetSyntax();
			st.parseNumbers();
			st.lowerCaseMode(true);
			// Only space (32) and tab (9) separate tokens. Any other character, including a line
			// break, is returned as its own token.
			st.whitespaceChars(32, 32);
			st.whitespaceChars(9, 9);

			// set up the special characters
			st.parseNumbers();
			try
			{
				int token = st.nextToken();
				if (token == '(')
				{ // it's a bracketed expression
					int lastToken = 0;
					final StringBuilder innerExpression = new StringBuilder();
					// The inner text is rebuilt without separators, with numbers as doubles. "(lt
					// 20)" becomes "lt20.0)", which still tokenizes as 'l', 't', 20.0.
					while (token != StreamTokenizer.TT_EOF)
					{
						// lastToken trails token by one, so after EOF it holds the final real
						// token, which must be the closing parenthesis.
						lastToken = token;
						token = st.nextToken();
						switch (st.ttype)
						{
							case StreamTokenizer.TT_WORD: // token is a string
								innerExpression.append(st.sval);
								break;

							case StreamTokenizer.TT_NUMBER: // token is a number
								innerExpression.append(st.nval);
								break;

							case StreamTokenizer.TT_EOF: // end of file
							case StreamTokenizer.TT_EOL: // end of line
								break;

							default:
								innerExpression.append((char) token);
								break;
						}
					} // while more content

					if (lastToken == ')')
					{
						final ParsedExpression innerSimpleMask = new ParsedExpression(
							innerExpression.toString().substring(0, innerExpression.length() - 1));
						operator = innerSimpleMask.operator;
						value = innerSimpleMask.value;
					}
					else
					{
						throw new ParseException("unbalanced parentheses", 0);
					}
				} // if a bracketed expression
				else
				{
					// The first token is pushed back so it is read again as the first operator
					// character.
					st.pushBack();

					// not a bracketed expression, so be prepared for a unary operator
					// followed by an operand
					final int unaryToken1 = st.nextToken();
					final int unaryToken2 = st.nextToken();
					if (unaryToken1 == StreamTokenizer.TT_EOF || unaryToken2 == StreamTokenizer.TT_EOF)
					{
						throw new ParseException("not a simple expression", 0);
					}
					// The two single-character tokens are joined to form the operator symbol.
					operator = ComparisonOperator.fromSymbol(Character.toString((char) unaryToken1) +
						Character.toString((char) unaryToken2));

					// next token should be a number
					final int valueToken = st.nextToken();
					if (valueToken != StreamTokenizer.TT_NUMBER)
					{
						throw new ParseException("invalid numerical operand: " + st.toString(), 0);
					}
					value = st.nval;

					// check for scientific notation:
					// see if the next tokens compose scientific notation
					String expressionSoFar = BigDecimal.valueOf(value).toPlainString();
					final int finalToken = st.nextToken();
					if (finalToken == 'e' || finalToken == 'E')
					{
						expressionSoFar += "e";
						if (st.nextToken() == StreamTokenizer.TT_NUMBER)
							expressionSoFar += Integer.toString((int) st.nval);
						try
						{
							value = Double.parseDouble(expressionSoFar);
						}
						catch (NumberFormatException e)
						{ // the exponent is missing or malformed
							throw new ParseException("invalid numerical operand: " + expressionSoFar, 0);
						}
					}
					else
					{
						st.pushBack();
					}

					// make sure that nothing else has been entered
					if (st.nextToken() != StreamTokenizer.TT_EOF)
					{
						throw new ParseException("unexpected extra input after valid simple expression", 0);
					}
				} // end else not a bracketed expression
			} // end try
			catch (IOException e)
			{
				throw new ParseException("couldn't parse: " + e.getMessage(), 0);
			}

		} // end try with resources
	} // constructor expression

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof ParsedExpression))
			return false;

		// Only the operator and operand are compared, and the operand exactly, so 20 and
		// 20.0000001 differ.
		ParsedExpression otherThresh = (ParsedExpression) o;

		// check the things that matter
		return this.operator.equals(otherThresh.operator) &&
			this.value == otherThresh.value;
	} // equals()

	@Override
	public int hashCode()
	{
		// hashCode has not been designed
		assert false : "hashCode not designed";
		return 42; // any arbitrary constant will do
	} // hashCode()

	@Override
	public boolean matches(final double value)
	{
		// The pixel intensity is the first argument and the parsed operand the second.
		return operator.matches(value,
			this.value);
	} // matches()

	@Override
	public String toString()
	{
		return operator.toString() + " " + value;
	} // toString()

} // class ParsedExpression

/*
 * Splits an expression such as "(LE 10) && (GT 20)" at its top-level logical operator into left
 * and right sub-expressions, parses each through IntensityExpression.parse, and answers matches by
 * passing both to the parsed RelationOperator. A fully bracketed input is unwrapped and parsed
 * again.
 */
package com.velsavia.apps.particle;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.text.ParseException;

/**
 * An IntensityExpression that contains two sub-expressions.
 */
class CompoundIntensityExpression extends IntensityExpression
{
	/**
	 * Stays null until a word token appears outside all brackets; each later top-level word
	 * overwrites it.
	 */
	private RelationOperator relation = null;
	private IntensityExpression left, right;
	
	/**
	 * Constructor.
	 * 
	 * @param expression the String form of the expression.
	 * 
	 * @throws ParseException if the expression cannot be parsed.
	 */
	CompoundIntensityExpression(String expression)
		throws ParseException
	{
		try
		(
			StringReader stringReader = new StringReader(expression);
		)
		{
			StreamTokenizer tokenizer = new StreamTokenizer(stringReader);
		    // After resetSyntax every character is its own token, including digits and letters.
		    // Only space and tab are skipped, and runs of &, | and ! come back as word tokens.
		    tokenizer.resetSyntax();
		    tokenizer.lowerCaseMode(true);
		    tokenizer.whitespaceChars(' ', ' ');
		    tokenizer.whitespaceChars('\t', '\t');
		    tokenizer.wordChars('&', '&');
		    tokenizer.wordChars('|', '|');
		    tokenizer.wordChars('!', '!');

	        try
			{
				int bracketCount = 0;
				// read tokens
				int thisToken, firstToken, lastToken;
				StringBuilder rightPartBuilder = new StringBuilder();
				StringBuilder leftPartBuilder  = new StringBuilder();
				// The first and last tokens are kept so that the catch block can tell whether the
				// whole input was wrapped in one pair of brackets.
				thisToken = firstToken = lastToken = tokenizer.nextToken(); // read the first token
				
				while (thisToken != StreamTokenizer.TT_EOF)
				{
					lastToken = thisToken;
					if (thisToken == (int)'(')
						bracketCount++;
					else if (thisToken == (int)')')
						bracketCount--;
					else if (thisToken == StreamTokenizer.TT_WORD && bracketCount == 0)
						relation = RelationOperator.parse(tokenizer.sval);
					
					switch (thisToken)
					{
					case StreamTokenizer.TT_WORD:
						// append the constraint
						if (bracketCount == 0)
							break; // at the top level the word is the relation, so ignore
						
						// Whitespace is dropped, so "(LE 10) && (GT 20)" gives a left part of
						// "(LE10)" and a right part of "(GT20)".
						if (relation == null) // still on the left part of statement
							leftPartBuilder.append(tokenizer.sval);
						else
							rightPartBuilder.append(tokenizer.sval);
						
						break;

					default:
						// append the character
						if (relation == null)
							leftPartBuilder.append((char)thisToken);
						else
							rightPartBuilder.append((char)thisToken);
						
						break;
					}

					thisToken = tokenizer.nextToken();
				} // while

				try 
				{
					// parse the left
					if (relation == null || leftPartBuilder.toString().equals("") || rightPartBuilder.toString().equals(""))
						throw new ParseException(expression + " is not an unparenthsised CompoundIntensityExpression", 0);

					left = IntensityExpression.parse(leftPartBuilder.toString());
					right = IntensityExpression.parse(rightPartBuilder.toString());
				}
				catch (ParseException e)
				{
					// For input like "((LT 0) || (GT 20))" no word is at the top level, so
					// everything lands in the left part; its outer pair of brackets is stripped
					// before parsing again.
					if (firstToken != (int)'(' || lastToken != (int)')')
						throw e;
					
					// try to fix a bracketed expression
					CompoundIntensityExpression bracketed = new CompoundIntensityExpression(leftPartBuilder.substring(1, leftPartBuilder.length() - 1));
					this.relation = bracketed.relation;
					this.left     = bracketed.left;
					this.right    = bracketed.right;
				}
			}
			catch (IOException e)
			{
				// Read errors from the in-memory reader are reported as a ParseException at offset
				// 0.
				throw new ParseException("couldn't parse: " + e.getMessage(), 0);
			}
        }
        
	} // constructor
		
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof CompoundIntensityExpression))
			return false;
		
		CompoundIntensityExpression other = (CompoundIntensityExpression)o;
		
		return this.relation.equals(other.relation) && this.left.equals(other.left) && this.right.equals(other.right);
		
	} // equals

	@Override
	public int hashCode()
	{
		assert false : "hashCode not designed";
		return 42; // any arbitrary constant will do
		
	} // hashCode

	@Override
	public boolean matches(double value)
	{
		// The relation operator receives both sub-expressions along with the value.
		return relation.evaluate(this.left, this.right, value);
	}

	@Override
	public String toString()
	{
		// Guards against a partly built instance.
		if (left == null || relation == null || right == null)
			return "invalid " + this.getClass().getSimpleName();

		return left.toString() + " " + relation.toString() + " " + right.toString();
		
	} // toString

} // CompoundIntensityExpression class

package com.velsavia.expression;

import com.velsavia.platform.ExitStatus;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Class to parse mathematical expressions into trees of Expression objects that can be evaluated.
 */

public class ExpressionParser
{
	/**
	 * The third string of each entry has one comma fewer than the number of arguments the function
	 * takes, matching the operands buildTree pops for that name.
	 */
	private static final FunctionDescriptor functions[] =
	{
			new FunctionDescriptor("sin(x)", "sine of x", "sin()"),
			new FunctionDescriptor("asin(x)", "arc sine of x", "asin()"),
			new FunctionDescriptor("cos(x)", "cosine of x", "cos()"),
			new FunctionDescriptor("acos(x)", "arc cosine of x", "acos()"),
			new FunctionDescriptor("tan(x)", "tangent of x", "tan()"),
			new FunctionDescriptor("atan(x)", "arc tangent of x", "atan()"),
			new FunctionDescriptor("sinh(x)", "hyperbolic sine of x", "sinh()"),
			new FunctionDescriptor("cosh(x)", "hyperbolic cosine of x", "cosh()"),
			new FunctionDescriptor("tanh(x)", "hyperbolic tangent of x", "tanh()"),
			new FunctionDescriptor("ln(x)", "natural log of x", "ln()"),
			new FunctionDescriptor("exp(x)", "exponential of x", "exp()"),
			new FunctionDescriptor("pow(x, y)", "x to the power y", "pow(,)"),
			new FunctionDescriptor("abs(x)", "absolute value (modulus) of x", "abs()"),
			new FunctionDescriptor("step(t, t0, y)", "when t>=t0 returns y, otherwise returns 0", "step(,,)"),
			new FunctionDescriptor("max(a, b)", "maximum of a and b", "max(,)"),
			new FunctionDescriptor("min(a, b)", "minimum of a and b", "min(,)"),
			new FunctionDescriptor("diff(e, x)", "derivative of e w.r.t. x", "diff(,)"),
			new FunctionDescriptor("rand(a, b)", "random number between a and b", "rand(,)"),
			new FunctionDescriptor("gauss(m, s)", "Gaussian noise with mean m and std. dev. s", "gauss(,)"),
			new FunctionDescriptor("gamma(t, t0, h, l)", "Gamma function at t=t0, with parameters h and l", "gamma(,,,)"),
			new FunctionDescriptor("lorentzian(f, f0, a, w)", "Lorentzian function at f=f0, with parameters a and w", "lorentzian(,,,)")
	};

	private static final FunctionDescriptor operators[] =
	{
			new FunctionDescriptor("+", "addition", "+"),
			new FunctionDescriptor("-", "subtraction", "-"),
			new FunctionDescriptor("*", "multiplication", "*"),
			new FunctionDescriptor("/", "division", "/"),
			new FunctionDescriptor("()", "parentheses", "()")
	};

	private static final String names[] =
	{
			"pi", "e",
			"sin", "asin", "cos", "acos", "tan", "atan",
			"sinh", "cosh", "tanh",
			"ln", "exp", "pow",
			"abs", "step", "max", "min", "diff", "rand", "gauss", "gamma",
			"lorentzian"
	};

	private static final FunctionDescriptor[] constants =
	{
			new FunctionDescriptor("pi", Double.toString(Math.PI), "pi"),
			new FunctionDescriptor("e", Double.toString(Math.E), "e")
	};

	/**
	 * "minus" and "plus" are the tokens toPostfix pushes for a unary sign. Listing them here sends
	 * them to buildTree's function branch, which is tested before the operator branch, so each
	 * pops one operand instead of two. "sqrt" is parsed but appears in neither the names table nor
	 * the descriptor tables.
	 */
	private static final String[] functionNames =
	{"sin", "asin", "cos", "acos", "tan", "atan",
			"sinh", "cosh", "tanh",
			"ln", "exp", "pow",
			"sqrt", "minus", "plus",
			"abs", "step", "max", "min", "diff", "rand", "gauss", "gamma",
			"lorentzian"
	};

	private static String[] operatorSymbols =
	{"+", "-", "*", "/"};

	private static final List<String> functionNameList = new LinkedList<String>();
	private static final List<String> operatorAndFunctionNames = new LinkedList<String>();
	private static final List<String> unaryFunctionNames = new LinkedList<String>();
	private static final List<String> operatorNameList = new LinkedList<String>();

	// static initialiser
	static
	{
		// sort the name list, for the binary search in isName()...
		Arrays.sort(names);

		for (int i = 0; i < functionNames.length; i++)
		{
			functionNameList.add(functionNames[i]);
			unaryFunctionNames.add(functionNames[i]);
			operatorAndFunctionNames.add(functionNames[i]);
		}
		for (int i = 0; i < operatorSymbols.length; i++)
		{
			operatorNameList.add(operatorSymbols[i]);
			operatorAndFunctionNames.add(operatorSymbols[i]);
		}
	}

	/**
	 * Returns descriptors of the functions recognised by the parser.
	 */
	public static FunctionDescriptor[] getFunctionDescriptors()
	{
		// clone() copies the array only. Callers cannot reorder the shared table, but the
		// descriptor objects are shared.
		return functions.clone();

	} // getFunctionDescriptors()


	/**
	 * Returns descriptors of the built-in constants recognised by the parser.
	 */
	public static FunctionDescriptor[] getConstantDescriptors()
	{
		// Lists only pi and e; constants added with addConstant belong to one parser and do not
		// appear here.
		return constants.clone();

	} // getConstantDescriptors()


	/**
	 * Returns descriptors of the operators recognised by the parser.
	 */
	public static FunctionDescriptor[] getOperatorDescriptors()
	{
		return operators.clone();

	} // getOperatorDescriptors()


	/**
	 * Relies on names having been sorted in the static initialiser. The match is case-sensitive.
	 * It is true for pi, e and the documented function names, and false for "sqrt", variables and
	 * constants added with addConstant.
	 */
	public static boolean isName(String name)
	{
		return Arrays.binarySearch(names, 0, names.length, name) >= 0;
	} // isName()


	final private List<String> variableNames = new LinkedList<String>();
	/**
	 * The NamedVariable objects themselves are placed in parsed trees, as are the Constant nodes.
	 * A value set on a variable after parse() therefore shows in every tree built from it, and
	 * main() relies on this by setting values after parsing.
	 */
	final private List<NamedVariable> variables = new LinkedList<NamedVariable>();
	final private List<String> constantNames = new LinkedList<String>();

	/**
	 * constantNames and constantNodes are parallel lists: the name at index i labels the node at
	 * index i, and buildTree looks nodes up by the name's index. variableNames and variables
	 * follow the same rule. Every addition must go to both lists in the same order.
	 */
	final private List<Constant> constantNodes = new LinkedList<Constant>();

	// number of iterations for each unit test...
	static private final int iterations = 1000;

	/**
	 * Creates a new expression parser.
	 */
	public ExpressionParser()
	{
		// Seeds pi and e in the same order in both lists, which keeps the index pairing.
		// addConstant therefore rejects "pi" and "e".
		this.constantNames.add("pi");
		this.constantNames.add("e");
		this.constantNodes.add(new Constant(Math.PI));
		this.constantNodes.add(new Constant(Math.E));

	} // constructor


	/**
	 * Returns the number of variables bound to this expression parser.
	 */
	public int getVariableCount()
	{
		return this.variables.size();

	} // getVariableCount()


	/**
	 * Returns the number of constants bound to this expression parser.
	 */
	public int getConstantCount()
	{
		return this.constantNodes.size();

	} // getConstantCount()


	/**
	 * Returns the variable names that may be found in expressions generated by this parser.
	 */
	public List<String> getVariableNames()
	{
		// Returns the live list, not a copy. Changing it directly can break its pairing with the
		// variables list.
		return this.variableNames;

	} // getVariableNames()


	/**
	 * Returns the list of constant names.
	 */
	public List<String> getConstantNames()
	{
		return this.constantNames;

	} // getConstantNames()


	/**
	 * Returns the list of variables bound to this expression parser.
	 */
	public List<NamedVariable> getVariables()
	{
		return this.variables;

	} // getVariables()


	/**
	 * Sets the list of variables found in the expressions generated by this parser.
	 *
	 * @param variables the variables to add from this list are specified. Each NamedVariable must have a
	 * unique name string. The currently bound variables from this parser will be replaced.
	 *
	 * @throws IllegalArgumentException if the list contains a variable with a non-unique name.
	 */
	public void setVariables(List<NamedVariable> variables)
	{
		// Both lists are cleared first, so the previous binding is gone even if this call throws.
		// On a duplicate, the parser keeps the variables that came before it in the list.
		this.variableNames.clear();
		this.variables.clear();

		// make sure the names are unique...
		for (final NamedVariable var : variables)
		{
			final String name = var.getName();
			if (this.variableNames.contains(name))
				throw new IllegalArgumentException("list contains a duplicate variable name " + name);
			this.variableNames.add(name);
			this.variables.add(var);
		}

	} // setVariables()


	/**
	 * Returns the list of constants found in the expressions generated by this parser.
	 */
	public List<Constant> getConstantNodes()
	{
		// Returns the live list, not a copy. Its order must keep matching getConstantNames().
		return this.constantNodes;

	} // getConstantNodes()


	/**
	 * Adds a constant to this parser's list of constants.
	 *
	 * @param name the name of the constant.
	 * @param value the value of the constant.
	 *
	 * @throws IllegalArgumentException if the name is already associated with a constant to this parser.
	 */
	public void addConstant(String name, double value)
	{
		// Names are checked only against constants. Both passes test constants before variables,
		// so a variable sharing a constant's name is never reached.
		if (this.constantNames.contains(name))
			throw new IllegalArgumentException("duplicate constant name \"" + name + "\"");

		this.constantNodes.add(new Constant(value));
		this.constantNames.add(name);

	} // addConstant()


	/**
	 * Accepts whatever Double.parseDouble accepts, including "NaN", "Infinity" and suffixed forms
	 * such as "2d". Both passes test this before constant, variable and function names, so such a
	 * token is always read as a number.
	 */
	@SuppressWarnings("ResultOfMethodCallIgnored")
	private boolean isNumber(String s)
	{
		try
		{
			Double.parseDouble(s);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		return true;

	} // isNumber()


	private boolean isConstantName(String s)
	{
		return this.constantNames.contains(s);

	} // isConstantName()


	private boolean isVariableName(String s)
	{
		return this.variableNames.contains(s);

	} // isVariableName()


	private boolean isFunctionName(String s)
	{
		return functionNameList.contains(s);

	} // isFunctionName()


	private boolean isOperator(String s)
	{
		if (s.equals("+"))
			return true;
		if (s.equals("-"))
			return true;
		if (s.equals("*"))
			return true;
		if (s.equals("/"))
			return true;
		if (s.equals("minus"))
			return true;
		if (s.equals("plus"))
			return true;

		return false;

	} // isOperator()


	/**
	 * Unary signs (14) bind tighter than * and / (12), which bind tighter than + and - (11). Any
	 * other string, including "(" and function names, gets 0.
	 */
	private int getPrecedence(String s)
	{
		if (s.equals("*"))
			return 12;
		if (s.equals("/"))
			return 12;
		if (s.equals("+"))
			return 11;
		if (s.equals("-"))
			return 11;
		if (s.equals("minus"))
			return 14;
		if (s.equals("plus"))
			return 14;

		return 0;

	} // getPrecedence()


	private boolean isOpenParen(String s)
	{
		return s.equals("(");

	} // isOpenParen()


	private boolean isCloseParen(String s)
	{
		return s.equals(")");

	} // isCloseParen()


	/**
	 * Parses an expression string, generating an appropriate tree of Expression objects.
	 *
	 * @param expression the expression to parse, in plain ASCII text. Here are some examples:<br>
	 * <code>
	 * x<br>
	 * sin(y*x)<br>
	 * x * y + y / sin(z) - x * y / z<br>
	 * 1.467418e-5<br>
	 * x*x + 2*x + 1
	 * </code><br>
	 * Operator precedence follows that in Java. Spaces in the string are ignored. The parser function
	 * names are case-sensitive.
	 *
	 * @return an Expression object, which can be evaluated. The variables bound to this expression probably
	 * will not be set.
	 *
	 * @throws ExpressionException if there is a problem with the expression.
	 */
	public Expression parse(String expression)
			throws ExpressionException
	{
		// quick check for mismatched brackets...
		int lbracecount = 0;
		// Only the totals of "(" and ")" are compared; nesting order is left to toPostfix.
		// "(x*(sin(y))" fails here, with three "(" and two ")".
		int rbracecount = 0;
		for (int i = 0; i < expression.length(); i++)
		{
			if (expression.charAt(i) == '(')
				lbracecount++;
			else if (expression.charAt(i) == ')')
				rbracecount++;
		}
		if (lbracecount != rbracecount)
			throw new ExpressionException("unbalanced parentheses");

		// check to see if the "expression" is actually a 
		// number with trailing/leading whitespace...
		try
		{
			// Double.parseDouble ignores leading and trailing whitespace and accepts forms such as
			// "-.684683468e-19" that the tokenising path would split apart. A plain number
			// therefore returns a single Constant without any tokenising.
			double d = Double.parseDouble(expression);
			return new Constant(d);
		} // try
		catch (Exception e)
		{
			// convert to postfix, then parse the string of tokens...
			return buildTree(toPostfix(expression));
		}

	} // parse()


	/**
	 * Given a string that contains an expression in postfix form
	 * then this function parses the string of tokens and builds the
	 * corresponding expression tree.
	 *
	 * @return an Expression
	 */
	private Expression buildTree(String tokenstring)
			throws ExpressionException
	{
		if (tokenstring == null) return (Expression) null;

		Expression result = null;

		// empty stack
		Stack<Expression> stack = new Stack<Expression>();

		// tokenise the string of tokens.
		StringTokenizer st = new StringTokenizer(tokenstring, "()+-*/ ", true);

		while (st.hasMoreTokens())
		{
			// read token
			String token = st.nextToken();

			// Space tokens are skipped. Because the postfix string always ends with a space, a
			// normal parse returns from this inner branch, after checking that operands have not
			// piled up. For example, a top-level "x,y" leaves two trees and is rejected.
			while (token.equals(" "))
			{
				if (st.hasMoreTokens())
					token = st.nextToken();

				else
				{
					// end of tokens; only one expression should remain
					if (stack.size() > 1)
						throw new ExpressionException("invalid formula at or near \"" + tokenstring + "\"");

					return stack.pop();
				}
			}

			// handle exponential syntax, ie 10e-2
			if (token.length() > 1 &&
					st.hasMoreTokens() &&
					(token.charAt(token.length() - 1) == 'e' ||
							token.charAt(token.length() - 1) == 'E')
					)
			{
				// StringTokenizer splits a signed exponent at its sign, so "2.5e-3" arrives as
				// "2.5e", "-", "3". A token longer than one character that ends in e or E and
				// starts with a digit is rejoined with the next two tokens. "2e3" needs no
				// rejoining because it holds no delimiter. This step must stay in step with the
				// matching one in toPostfix.
				try
				{
					// Only the first character is tested, as a leading-digit check, so a token
					// such as ".5e" is not rejoined.
					Integer.parseInt(token.substring(0, 1));
					token = token + st.nextToken();
					if (st.hasMoreTokens()) token = token + st.nextToken();
				}
				catch (NumberFormatException e)
				{
					// not actually an exponential;
				}
			}

			// check type
			if (this.isNumber(token))
			{
				// if a number push to stack
				try
				{
					double value = Double.parseDouble(token);
					stack.push(new Constant(value));
				}
				catch (NumberFormatException e)
				{
					// never get here
				}
			}
			else if (this.isConstantName(token))
			{
				// if a constant push it to the stack
				stack.push(this.constantNodes.get(this.constantNames.indexOf(token)));
			}
			else if (this.isVariableName(token))
			{
				// push a variable to the stack
				stack.push(this.variables.get(this.variableNames.indexOf(token)));
			}
			else if (this.isFunctionName(token))
			{
				// if a function pop an element from the stack and 
				// create a function. Then push the function to
				// the stack.

				Expression e1;
				Expression e2;
				Expression e3;
				Expression e4;

				// Operands come off the stack last-first. For "pow(x,y)" the postfix is "x y pow",
				// so e1 is y and e2 is x, and Power receives (x, y) in written order. The three-
				// and four-argument functions follow the same rule: gamma(t,t0,h,l) builds
				// Gamma(t, t0, h, l) from e4, e3, e2, e1.
				if (!stack.isEmpty())
				{
					// get the first operand
					e1 = stack.pop();
				}
				else
				{
					throw new ExpressionException("no operator for function " + token);
				}

				if (token.equals("sin"))
				{
					stack.push(new Sine(e1));
				}
				else if (token.equals("cos"))
				{
					stack.push(new Cos(e1));
				}
				else if (token.equals("tan"))
				{
					stack.push(new Tangent(e1));
				}
				else if (token.equals("asin"))
				{
					stack.push(new ArcSin(e1));
				}
				else if (token.equals("acos"))
				{
					stack.push(new ArcCosine(e1));
				}
				else if (token.equals("atan"))
				{
					stack.push(new ArcTan(e1));
				}
				else if (token.equals("sinh"))
				{
					stack.push(new HyperbolicSine(e1));
				}
				else if (token.equals("cosh"))
				{
					stack.push(new Cosh(e1));
				}
				else if (token.equals("tanh"))
				{
					stack.push(new HyperbolicTangent(e1));
				}
				else if (token.equals("ln"))
				{
					stack.push(new Log(e1));
				}
				else if (token.equals("exp"))
				{
					stack.push(new Exp(e1));
				}
				else if (token.equals("sqrt"))
				{
					stack.push(new SquareRoot(e1));
				}
				else if (token.equals("minus"))
				{
					stack.push(new Negation(e1));
				}
				else if (token.equals("plus"))
				{
					// Unary plus adds no node; the operand is pushed back unchanged.
					stack.push(e1);
				}
				else if (token.equals("abs"))
				{
					// pushes the absolute value modulus if e.g. x < 0 : -x, otherwise x
					stack.push(new Absolute(e1));
				}
				else if (token.equals("pow"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						stack.push(new Power(e2, e1));
					}
					else
					{
						throw new ExpressionException("only one operator for function " + token);
					}
				}
				else if (token.equals("max"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						stack.push(new Max(e2, e1));
					}
					else
					{
						throw new ExpressionException("only one operator for function " + token);
					}
				}
				else if (token.equals("min"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						stack.push(new Min(e2, e1));
					}
					else
					{
						throw new ExpressionException("only one operator for function " + token);
					}
				}
				else if (token.equals("rand"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						// uniform random number between two values
						stack.push(new UniformRandom(e2, e1));
					}
					else
					{
						throw new ExpressionException("only one operator for function " + token);
					}
				}
				else if (token.equals("gauss"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						// Gaussian random number with mean e2 and stand. dev. e1
						stack.push(new Gauss(e2, e1));
					}
					else
					{
						throw new ExpressionException("only one operator for function " + token);
					}
				}
				else if (token.equals("diff"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						// diff is applied while parsing. The second argument must parse to a
						// Variable, and the first is differentiated at once, so the tree holds the
						// derivative rather than a diff node. Differentiation goes ahead only when
						// e2.isConstant() returns true.
						if (e1 instanceof Variable)
						{
							if (e2.isConstant())
							{
								// differentiate the expression wrt the given variable
								stack.push(e2.differentiate((Variable) e1));
							}
							else
								throw new ExpressionException("expression is not differentiable");
						}
						else
							throw new ExpressionException("differentiation has to be wrt. variable");
					}
					else
					{
						throw new ExpressionException("only one operator for function " + token);
					}
				}
				else if (token.equals("step"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						if (!stack.isEmpty())
						{
							// get the third operand
							e3 = stack.pop();

							// discontinuity; a Heaviside step function
							stack.push(new Step(e3, e2, e1));
						}
						else
						{
							throw new ExpressionException("third operator missing for function " + token);
						}
					}
					else
					{
						throw new ExpressionException("second operator missing for function " + token);
					}
				}
				else if (token.equals("gamma"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						if (!stack.isEmpty())
						{
							// get the third operand
							e3 = stack.pop();

							if (!stack.isEmpty())
							{
								// get the fourth operand
								e4 = stack.pop();

								// gamma function
								stack.push(new Gamma(e4, e3, e2, e1));

							}
							else
							{
								throw new ExpressionException("fourth operator missing for function " + token);
							}
						}
						else
						{
							throw new ExpressionException("third operator missing for function " + token);
						}
					}
					else
					{
						throw new ExpressionException("second operator missing for function " + token);
					}
				}
				else if (token.equals("lorentzian"))
				{
					if (!stack.isEmpty())
					{
						// get the second operand
						e2 = stack.pop();

						if (!stack.isEmpty())
						{
							// get the third operand
							e3 = stack.pop();

							if (!stack.isEmpty())
							{
								// get the fourth operand
								e4 = stack.pop();

								// Lorentzian function
								stack.push(new Lorentzian(e4, e3, e2, e1));

							}
							else
							{
								throw new ExpressionException("fourth operator missing for function " + token);
							}
						}
						else
						{
							throw new ExpressionException("third operator missing for function " + token);
						}
					}
					else
					{
						throw new ExpressionException("second operator missing for function " + token);
					}
				}

			} // not a function
			else if (this.isOperator(token))
			{
				// if an operator, pop two operands and push the result to the stack

				if (stack.size() > 1)
				{
					// get the first operand
					Expression e1 = stack.pop();

					// get the second operand
					Expression e2 = stack.pop();

					// e1 is the right operand and e2 the left, so "x-y" builds Subtraction(x, y)
					// and "x/y" builds Divide(x, y).
					if (token.equals("+"))
					{
						stack.push(new Add(e2, e1));
					}
					else if (token.equals("-"))
					{
						stack.push(new Subtraction(e2, e1));
					}
					else if (token.equals("*"))
					{
						stack.push(new Product(e2, e1));
					}
					else if (token.equals("/"))
					{
						stack.push(new Divide(e2, e1));
					}

				}
				else
				{
					throw new ExpressionException("not enough operands for operator " + token);
				}

			}
			else
			{
				throw new ExpressionException("unknown symbol " + token);
			}

		} // while

		// should have only 1 expression in the stack
		if (stack.size() > 1)
			throw new ExpressionException("invalid formula at or near \"" + tokenstring + "\"");

		result = stack.pop();

		return result;

	} // buildTree()


	/**
	 * Given a String that contains an expression in
	 * infix form this function converts the expression
	 * into postfix expression. The result is returned
	 * in a string with tokens that are separated by spaces.
	 */
	private String toPostfix(String expression)
			throws ExpressionException
	{
		int ind;

		// remove spaces from expression
		while ((ind = expression.indexOf(" ")) != -1)
		{
			expression = expression.substring(0, ind) + expression.substring(ind + 1, expression.length());
		}

		// data structures
		String token;

		StringBuilder result = new StringBuilder();

		// The stack holds only "(", operators (including "minus" and "plus") and function names.
		// An outer "(" is pushed and a ")" is appended to the input. The final ")" therefore
		// flushes every pending operator and function and empties the stack, which also ends the
		// loop.
		Stack<String> stack = new Stack<String>();

		// add left parenthesis
		stack.push("(");

		// Append the right parenthesis
		expression = expression + ")";

		// tokenize the input string.
		StringTokenizer st = new StringTokenizer(expression, "()+-*/,", true);

		// indicates expecting unary
		boolean expectingOperand = true;

		while (!stack.isEmpty() && st.hasMoreTokens())
		{
			// read token
			token = st.nextToken();
			// Handle exponential syntax i.e. 10e-3
			if (token.length() > 1 &&
					st.hasMoreTokens() &&
					(token.charAt(token.length() - 1) == 'e' ||
							token.charAt(token.length() - 1) == 'E')
					)
			{
				// This is the same rejoining as in buildTree, applied to the infix tokens:
				// "1.5e+2*x" yields the single number token "1.5e+2".
				try
				{
					Integer.parseInt(token.substring(0, 1));
					token = token + st.nextToken();
					if (st.hasMoreTokens()) token = token + st.nextToken();
				}
				catch (NumberFormatException e)
				{
					// not actually an exponential;
				}
			}

			// check if token is a number
			if (this.isNumber(token))
			{
				// add number to result
				result.append(token + " ");
				expectingOperand = false;
			}
			else if (this.isConstantName(token))
			{
				// add constant to result
				result.append(token + " ");
				expectingOperand = false;
			}
			else if (this.isVariableName(token))
			{
				// add a variable to the result
				result.append(token + " ");
				expectingOperand = false;
			}
			else if (this.isOpenParen(token))
			{
				// add open parenthesis.
				stack.push("(");
				expectingOperand = true;
			}
			else if (this.isCloseParen(token))
			{
				// we have close parenthesis thus we need
				// to pop off elements from the stack until
				// the matching open parenthesis is reached.
				if (!stack.isEmpty())
				{
					// Pops operators and function names back to the innermost "(", which is then
					// discarded. A "(" is never written to the output.
					while (this.isOperator(stack.peek()) ||
							this.isFunctionName(stack.peek()))
					{
						result.append(stack.pop() + " ");
					}
					// stack morphology is to have open parens at the head
					if (stack.peek().equals("("))
						stack.pop();

					// Emits the function name sitting just under the "(" that was just matched, so
					// a function follows its whole argument list in postfix: "sin(x+1)" becomes "x
					// 1 + sin", and "max(x,y)" becomes "x y max".
					while (!stack.isEmpty() && this.isFunctionName(stack.peek()))
					{
						result.append(stack.pop() + " ");
					}

				}
				else
				{
					throw new ExpressionException("stack empty.");
				}

				expectingOperand = false;
			}
			else if (this.isFunctionName(token))
			{
				// push function name to the stack
				stack.push(token);
			}
			else if (this.isOperator(token))
			{ // If the token is an operator

				// An operand is expected at the start, after "(", after "," and after any
				// operator, so a sign in those places is unary. "2*-x" gives "2 x minus *", and
				// "-x*y" gives "x minus y *" because minus outranks *.
				if (token.equals("-") && expectingOperand)
				{
					// unary minus
					stack.push("minus");
					expectingOperand = true;
				}
				else if (token.equals("+") && expectingOperand)
				{
					// unary plus
					stack.push("plus");
					expectingOperand = true;
				}
				else
				{
					// pop operators of higher or equal precedence from the stack
					while (this.isOperator(stack.peek()) &&
							this.getPrecedence(stack.peek()) >= this.getPrecedence(token))
					{
						result.append(stack.pop() + " ");
					}

					// and then push current token to the stack
					stack.push(token);
					expectingOperand = true;
				}
			}
			else if (token.equals(","))
			{
				// pop operators from the stack and push them
				// to the resulting expression
				if (!stack.isEmpty())
				{
					// A comma flushes only the operators of the argument just finished. The "(" of
					// the argument list and the function name stay on the stack until the closing
					// ")": "max(x+1,y)" gives "x 1 + y max".
					while (this.isOperator(stack.peek()))
					{
						result.append(stack.pop() + " ");
					}
				}

				expectingOperand = true;

			} // error; unrecognised token or variable
			else
			{
				throw new ExpressionException("formula contains an unknown variable \"" + token + "\"");
			}

		} // while ..

		// pop the remaining tokens from stack
		while (!stack.isEmpty())
		{
			result.append(stack.pop() + " ");
		}

		if (!stack.isEmpty())
		{
			throw new ExpressionException("stack not empty; stack=" + stack);
		}

		// Every token, including the last, is followed by one space, and buildTree splits on that
		// space.
		return result.toString();

	} // toPostfix()


	/**
	 * Testing this class.
	 */
	public static void main(String[] args)
	{
		// These local arrays hide the static operators and functions tables inside main().
		String operators[] =
				{"+", "-", "*", "/"};

		String functions[] =
				{"abs", "sin", "cos", "tan", "exp", "atan", "sinh", "cosh", "tanh"};

		String roots[] =
				{"ln", "sqrt"};

		String invTrigs[] =
				{"asin", "acos"};

		String maxminpowers[] =
				{"min", "max", "pow"};

		String steps[] =
				{"step"};

		String gammas[] =
				{"gamma", "lorentzian"};

		ExpressionParser parser = new ExpressionParser();
		Expression expression = null;

		List<NamedVariable> vars = new LinkedList<NamedVariable>();
		NamedVariable x = new NamedVariable("x", 0.0);
		vars.add(x);
		NamedVariable y = new NamedVariable("y", 0.0);
		vars.add(y);
		NamedVariable z = new NamedVariable("z", 0.0);
		vars.add(z);
		NamedVariable l = new NamedVariable("l", 0.0);
		vars.add(l);

		try
		{
			parser.setVariables(vars);
		} // try
		catch (IllegalArgumentException e)
		{
			System.err.println("Marquardt.main(): ERROR: ");
			e.printStackTrace();
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		double xval = 0.0, yval = 0.0, zval = 0.0, lval = 0.0;
		double javaValue = 0.0;

		// try trivial expressions
		for (int i = 0; i < operators.length; i++)
		{
			System.out.print("ExpressionParser.main() testing operator " + operators[i] + ": ");
			for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
			{
				// x and y are uniform in [-5, 5).
				xval = (StrictMath.random() - 0.5) * 10.0;
				yval = (StrictMath.random() - 0.5) * 10.0;

				try
				{
					expression = parser.parse("x" + operators[i] + "y");
				} // try
				catch (ExpressionException e)
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() parse failed: expression " + operators[i] +
											   "(x): error " + e.getMessage() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				if (operators[i].equals("+"))
					javaValue = xval + yval;
				else if (operators[i].equals("-"))
					javaValue = xval - yval;
				else if (operators[i].equals("*"))
					javaValue = xval * yval;
				else if (operators[i].equals("/"))
					javaValue = xval / yval;
				else
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: unrecognised operator " + operators[i] + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				x.setValue(xval);
				y.setValue(yval);

				// The comparison is exact, so it passes only when evaluate() yields bit-for-bit
				// the same double as the Java expression here. Values are set after parsing, which
				// works because the tree reads the shared variables when it is evaluated.
				if (javaValue != expression.evaluate())
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: expression " +
											   expression.toString() + "; arguments " + xval +
											   "," + yval + " evaluates to " +
											   expression.evaluate() +
											   ". Its Java value is " + javaValue + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			} // for iteration
			System.out.println("PASSED");
		} // for operators


		for (int i = 0; i < functions.length; i++)
		{
			System.out.print("ExpressionParser.main() testing function " + functions[i] + ": ");
			for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
			{
				// Keeps x in [-pi/2, pi/2), inside one branch of tan.
				xval = (StrictMath.random() - 0.5) * Math.PI;

				x.setValue(xval);
				try
				{
					expression = parser.parse(functions[i] + "(x)");
				} // try
				catch (ExpressionException e)
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() parse failed: expression " + functions[i] +
											   "(x): error " + e.getMessage() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
				if (functions[i].equals("abs"))
					javaValue = StrictMath.abs(xval);
				else if (functions[i].equals("sin"))
					javaValue = StrictMath.sin(xval);
				else if (functions[i].equals("cos"))
					javaValue = StrictMath.cos(xval);
				else if (functions[i].equals("tan"))
					javaValue = StrictMath.tan(xval);
				else if (functions[i].equals("exp"))
					javaValue = StrictMath.exp(xval);
				else if (functions[i].equals("atan"))
					javaValue = StrictMath.atan(xval);
				else if (functions[i].equals("sinh"))
					javaValue = StrictMath.sinh(xval);
				else if (functions[i].equals("cosh"))
					javaValue = StrictMath.cosh(xval);
				else if (functions[i].equals("tanh"))
					javaValue = StrictMath.tanh(xval);
				else
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: unrecognised function " + functions[i] + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				if (javaValue != expression.evaluate())
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: expression " +
											   expression.toString() + "; argument " + xval +
											   " evaluates to " +
											   expression.evaluate() +
											   ", but should evaluate to " + javaValue +
											   ". Difference=" + (javaValue - expression.evaluate()) + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			} // for iteration
			System.out.println("PASSED");
		} // for functions


		for (int i = 0; i < roots.length; i++)
		{
			System.out.print("ExpressionParser.main() testing function " + roots[i] + ": ");
			for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
			{
				// x lies in [0, 1000), inside the domain of ln and sqrt.
				xval = StrictMath.random() * 1000.0;

				try
				{
					expression = parser.parse(roots[i] + "(x)");
				} // try
				catch (ExpressionException e)
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() parse failed: expression " + roots[i] +
											   "(x): error " + e.getMessage() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				if (roots[i].equals("ln"))
					javaValue = StrictMath.log(xval);
				else if (roots[i].equals("sqrt"))
					javaValue = StrictMath.sqrt(xval);
				else
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: unrecognised function " + roots[i] + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				x.setValue(xval);

				if (javaValue != expression.evaluate())
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: expression " +
											   expression.toString() + "; argument " + xval +
											   " evaluates to " +
											   expression.evaluate() +
											   ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			} // for iteration
			System.out.println("PASSED");
		} // for roots


		for (int i = 0; i < invTrigs.length; i++)
		{
			System.out.print("ExpressionParser.main() testing function " + invTrigs[i] + ": ");
			for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
			{
				// x lies in [-0.5, 0.5), inside the [-1, 1] domain of asin and acos.
				xval = StrictMath.random() - 0.5;

				try
				{
					expression = parser.parse(invTrigs[i] + "(x)");
				} // try
				catch (ExpressionException e)
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() parse failed: expression " + invTrigs[i] +
											   "(x): error " + e.getMessage() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				if (invTrigs[i].equals("acos"))
					javaValue = StrictMath.acos(xval);
				else if (invTrigs[i].equals("asin"))
					javaValue = StrictMath.asin(xval);
				else
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: unrecognised function " + invTrigs[i] + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				x.setValue(xval);

				if (javaValue != expression.evaluate())
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: expression " +
											   expression.toString() + "; argument " + xval +
											   " evaluates to " +
											   expression.evaluate() +
											   ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			} // for iteration
			System.out.println("PASSED");
		} // for inverse trig functions


		for (int i = 0; i < maxminpowers.length; i++)
		{
			System.out.print("ExpressionParser.main() testing function " + maxminpowers[i] + ": ");
			for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
			{
				xval = (StrictMath.random() - 0.5) * 10.0;
				yval = (StrictMath.random() - 0.5) * 10.0;

				try
				{
					expression = parser.parse(maxminpowers[i] + "(x,y)");
				} // try
				catch (ExpressionException e)
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() parse failed: expression " + maxminpowers[i] +
											   "(x): error " + e.getMessage() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				if (maxminpowers[i].equals("min"))
				{
					if (xval < yval)
						javaValue = xval;
					else
						javaValue = yval;
				}
				else if (maxminpowers[i].equals("max"))
				{
					if (xval > yval)
						javaValue = xval;
					else
						javaValue = yval;
				}
				else if (maxminpowers[i].equals("pow"))
				{
					// a base that is negative or zero needs an integer exponent;
					// a zero base also needs a positive exponent
					if (xval <= 0.0)
						yval = StrictMath.round(yval);
					// For example, x = 0 with y = -2.3 rounds y to -2, which then becomes 2,
					// giving 0. x = -1.7 with y = 2.6 rounds y to 3, giving -4.913.
					if ((xval == 0.0) && (yval <= 0.0))
					{
						yval = StrictMath.abs(yval);
						if (yval == 0.0)
							yval += 1.0;
					}
					javaValue = StrictMath.pow(xval, yval);
				}
				else
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: unrecognised function " + maxminpowers[i] + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				x.setValue(xval);
				y.setValue(yval);

				if (javaValue != expression.evaluate())
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: expression " +
											   expression.toString() + "; arguments " + xval +
											   "," + yval + " evaluates to " +
											   expression.evaluate() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			} // for iteration
			System.out.println("PASSED");
		} // for max min power


		for (int i = 0; i < steps.length; i++)
		{
			System.out.print("ExpressionParser.main() testing function " + steps[i] + ": ");
			for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
			{
				xval = (StrictMath.random() - 0.5) * 10.0;
				yval = (StrictMath.random() - 0.5) * 10.0;
				zval = (StrictMath.random() - 0.5) * 10.0;

				try
				{
					expression = parser.parse(steps[i] + "(x,y,z)");
				} // try
				catch (ExpressionException e)
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() parse failed: expression " + steps[i] +
											   "(x): error " + e.getMessage() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				if (steps[i].equals("step"))
				{
					if (xval > yval)
						javaValue = zval;
					else
						javaValue = 0.0;
				}
				else
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: unrecognised function " + steps[i] + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				x.setValue(xval);
				y.setValue(yval);
				z.setValue(zval);

				if (javaValue != expression.evaluate())
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: expression " +
											   expression.toString() + "; arguments " + xval +
											   "," + yval + "," + zval + " evaluates to " +
											   expression.evaluate() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			} // for iteration
			System.out.println("PASSED");
		} // for steps

		for (int i = 0; i < gammas.length; i++)
		{
			System.out.print("ExpressionParser.main() testing function " + gammas[i] + ": ");
			for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
			{
				xval = StrictMath.random() * 10.0;
				yval = StrictMath.random() * 10.0;
				zval = StrictMath.random() * 10.0;
				lval = StrictMath.random() * 10.0;

				try
				{
					expression = parser.parse(gammas[i] + "(x,y,z,l)");
				} // try
				catch (ExpressionException e)
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() parse failed: expression " + gammas[i] +
											   "(x,y,z,l): error " + e.getMessage() + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				if (gammas[i].equals("gamma"))
				{
					// The expected value is gammaDensity(z, l, x - y) when x > y, and 0 otherwise.
					if (xval > yval)
						javaValue =
								com.velsavia.math.Gamma.gammaDensity(zval, lval, xval - yval);
					else
						javaValue = 0.0;
				}
				else if (gammas[i].equals("lorentzian"))
				{
					lval = Math.abs(lval);
					// With x = 2, y = 3, z = 4 and l = 2, this gives (3 - 2) / 1 = 1 and an
					// expected value of 4 / (1 + 1) = 2.
					double xMinusXC = (yval - xval) / (lval / 2);
					javaValue = zval / (1 + xMinusXC * xMinusXC);
				}
				else
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: unrecognised function " + gammas[i] + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}

				x.setValue(xval);
				y.setValue(yval);
				z.setValue(zval);
				l.setValue(lval);

				if (javaValue != expression.evaluate())
				{
					System.out.println("FAILED");
					System.err.println("ExpressionParser.main() eval failed: expression " +
											   expression.toString() + "; arguments " + xval +
											   "," + yval + "," + zval + "," + lval + " evaluates to " +
											   expression.evaluate() + ", not " + javaValue + ".");
					System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
				}
			} // for iteration
			System.out.println("PASSED");
		} // for gamma functions

		// test random number function
		System.out.print("ExpressionParser.main() testing properties of random number generator rand");
		try
		{
			expression = parser.parse("rand(x,y)");
		} // try
		catch (ExpressionException e)
		{
			System.out.println("FAILED");
			System.err.println("ExpressionParser.main() parse failed: expression rand(x,y): error " + e.getMessage() + ".");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		x.setValue(StrictMath.random());
		y.setValue(StrictMath.random());
		z.setValue(StrictMath.random());

		// calculate the mean
		double sum = 0.0;
		// The mean of a uniform draw between a and b is (a + b) / 2. This check and the gauss
		// check only print figures and never fail the run.
		double mean = (x.getValue() + y.getValue()) / 2.0;

		for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
		{
			sum += expression.evaluate();
		} // for x stats

		// we should see the mean of the random values
		double emean = sum / (double) ExpressionParser.iterations;
		System.out.println();
		System.out.println("Expected mean=" + mean + "; actual mean=" + emean);

		// test Gaussian random noise generator
		System.out.print("ExpressionParser.main() testing properties of Gaussian distribution generator gauss");
		try
		{
			expression = parser.parse("gauss(x,y)");
		} // try
		catch (ExpressionException e)
		{
			System.out.println("FAILED");
			System.err.println("ExpressionParser.main() parse failed: expression gauss(x,y): error " + e.getMessage() + ".");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		x.setValue(StrictMath.random());
		y.setValue(StrictMath.random());
		// distribution should have as mean the "x" value, sigma  the "y" value

		// calculate the mean
		sum = 0.0;
		double stddev = 0.0;
		double[] dvals = new double[ExpressionParser.iterations];

		for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
		{
			dvals[iteration] = expression.evaluate();
			sum += dvals[iteration];
		} // for x stats

		// we should see the given mean
		emean = sum / (double) ExpressionParser.iterations;

		// calculate the SD
		for (int iteration = 0; iteration < ExpressionParser.iterations; iteration++)
		{
			stddev += (dvals[iteration] - emean) * (dvals[iteration] - emean);
		} // for y stats
		// Divides by N, the population form. For 1000 samples the result differs from the N-1 form
		// by about 0.05%.
		stddev /= (double) ExpressionParser.iterations;
		stddev = StrictMath.sqrt(stddev);

		// we should see the given standard deviation
		System.out.println();
		System.out.println("Expected mean=" + x.getValue() + "; actual mean=" + emean);
		System.out.println("Expected stddev=" + y.getValue() + "; actual stddev=" + stddev);

		x.setValue(StrictMath.random());
		try
		{
			// test primary <expression>
			String exp = "x";
			Expression e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing primary expression \"" + exp + "\": ");
			if (e.evaluate() != x.getValue())
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test pi primary <expression>
			exp = "pi";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing primary expression \"" + exp + "\": ");
			if (e.evaluate() != Math.PI)
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test simple <expression>
			exp = "27";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing primary expression \"" + exp + "\": ");
			if (e.evaluate() != 27.0)
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			exp = "27.684683468";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing primary expression \"" + exp + "\": ");
			if (e.evaluate() != 27.684683468)
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test primary <expression>
			exp = "-.684683468e-19";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing primary expression \"" + exp + "\": ");
			if (e.evaluate() != -0.684683468e-19)
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test primary <expression>
			exp = "e";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing primary expression \"" + exp + "\": ");
			if (e.evaluate() != Math.E)
			{
				System.out.println("FAILED (difference=" + (e.evaluate() - Math.E) + ")");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test primary <expression>
			exp = "(x)";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing primary expression \"" + exp + "\": ");
			if (e.evaluate() != x.getValue())
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test unary expression
			exp = "+x";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing unary expression \"" + exp + "\": ");
			if (e.evaluate() != x.getValue())
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test unary expression
			exp = "-x";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing unary expression \"" + exp + "\": ");
			if (e.evaluate() != -1.0 * x.getValue())
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test multiplicative expression
			exp = "x * y";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing multiplicative expression \"" + exp + "\": ");
			if (e.evaluate() != x.getValue() * y.getValue())
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test division expression
			exp = "x / y";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing multiplicative expression \"" + exp + "\": ");
			if (e.evaluate() != x.getValue() / y.getValue())
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test additive expression
			exp = "x + y";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing additive expression \"" + exp + "\": ");
			if (e.evaluate() != x.getValue() + y.getValue())
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test additive expression
			exp = "x - y";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing additive expression \"" + exp + "\": ");
			if (e.evaluate() != x.getValue() - y.getValue())
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

			// test order of precedence
			exp = "x * y + y / sin(z) - x * y / z";
			e = parser.parse(exp);
			System.out.print("ExpressionParser.main() testing order of precedence in \"" + exp + "\": ");
			if (e.evaluate() != (x.getValue() * y.getValue()) +
					(y.getValue() / StrictMath.sin(z.getValue())) -
					((x.getValue() * y.getValue()) / z.getValue()))
			{
				System.out.println("FAILED");
				System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
			}
			System.out.println("PASSED");

		}
		catch (ExpressionException ee)
		{
			System.err.println("ExpressionParser.main() test FAILED");
			System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
		}

		// test bad syntax...
		System.out.print("ExpressionParser.main() testing catching unbalanced parentheses: ");
		try
		{
			// Two "(" against three ")", so the count check in parse() rejects it.
			parser.parse("(x+y)/10)");
			System.out.println("FAILED");
		}
		catch (ExpressionException ee)
		{ // correct...
		}
		try
		{
			parser.parse("(x*(sin(y))");
			System.out.println("FAILED");
		}
		catch (ExpressionException ee)
		{ // correct
		}
		System.out.println("PASSED");

		System.out.println("ExpressionParser.main(): all tests PASSED.");

	} // main()

} // ExpressionParser

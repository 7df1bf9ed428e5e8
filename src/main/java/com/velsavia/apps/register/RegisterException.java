package com.velsavia.apps.register;

/**
 * The exception thrown by the Register application.
 */
public class RegisterException extends Exception
{

	/**
	 * The default constructor (with no message).
	 */
	public RegisterException()
	{
		super();
	}


	/**
	 * The constructor with a String to carry an error message.
	 */
	public RegisterException(String message)
	{
		super(message);
	}


	/**
	 * The constructor with an error message String and a previously thrown exception.
	 */
	public RegisterException(String s, Throwable cause)
	{
		// The cause is kept so the underlying failure stays visible in the stack trace.
		super(s, cause);
	}

} // class RegisterException

package com.velsavia.util;

/**
 * The exception thrown when an operation is cancelled, usually by the user. It may carry an object,
 * such as the partial result of the operation up to the point of cancellation.
 * <p>
 * It is unchecked: the cancellation checks (e.g. MonitorWorker.checkCancelled) throw it without
 * declaring it, and the code that starts an operation catches it wherever it can arrive.
 */
public class CancelledException extends RuntimeException
{
	/**
	 * the object carried by this exception, or null.
	 */
	private final Object userObject;

	/**
	 * makes an exception with no message.
	 */
	public CancelledException()
	{
		this.userObject = null;
	}

	/**
	 * makes an exception with a message.
	 *
	 * @param message the message.
	 */
	public CancelledException(String message)
	{
		super(message);
		this.userObject = null;
	}

	/**
	 * makes an exception with a message, carrying an object.
	 *
	 * @param message    the message.
	 * @param userObject the object carried, e.g. the partial result before cancellation.
	 */
	public CancelledException(String message, Object userObject)
	{
		super(message);
		this.userObject = userObject;
	}

	/**
	 * returns the object carried by this exception.
	 *
	 * @param <T> the type of the object, as known by the thrower and the catcher.
	 * @return the object carried by this exception, or null if none.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getUserObject()
	{
		return (T) this.userObject;
	}
}

package com.velsavia.util;

/**
 * A thread that can be cancelled. Cancelling sets its {@link Flag}, which the thread's work (and
 * any method that it passes the flag to) checks so as to stop early.
 */
public class CancellableThread extends Thread
{
	/**
	 * The flag that is set when this thread is cancelled.
	 */
	protected final Flag flag = new Flag();

	/**
	 * Constructs a cancellable thread.
	 */
	public CancellableThread()
	{
		super();
	}

	/**
	 * Asks this thread to stop, by setting its flag.
	 */
	public void cancel()
	{
		this.flag.set();
	}

	/**
	 * Whether this thread has been cancelled.
	 *
	 * @return true if cancelled.
	 */
	public boolean isCancelled()
	{
		return this.flag.isSet();
	}

	/**
	 * A flag, shared between threads, that signals a request to stop (cancel). Once set it stays
	 * set.
	 */
	public static class Flag
	{
		/**
		 * Whether the flag is set.
		 */
		private volatile boolean set = false;

		/**
		 * Constructs a flag that is not set.
		 */
		public Flag()
		{
		}

		/**
		 * Sets the flag.
		 */
		public void set()
		{
			this.set = true;
		}

		/**
		 * Whether the flag is set.
		 *
		 * @return true if set.
		 */
		public boolean isSet()
		{
			return this.set;
		}
	}
}

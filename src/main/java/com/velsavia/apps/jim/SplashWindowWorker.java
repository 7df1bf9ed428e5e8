package com.velsavia.apps.jim;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Shows the Jim splash window while the application starts up.
 * <p>
 * The window is shown when the worker is executed and goes away after the given delay, or as soon
 * as the worker is cancelled, whichever comes first.
 *
 * @param <V> the type of intermediate results (none are published).
 */
final class SplashWindowWorker<V> extends SwingWorker<Void, V>
{
	/**
	 * How long the splash window is shown for, in milliseconds.
	 */
	private final int delayMs;

	/**
	 * The splash window; only touched on the event dispatch thread.
	 */
	private SplashWindowWorker$SplashWindow window = null;

	/**
	 * Constructor.
	 *
	 * @param delayMs how long the splash window is shown for, in milliseconds.
	 */
	SplashWindowWorker(final int delayMs)
	{
		this.delayMs = delayMs;
	} // constructor

	/**
	 * Shows the splash window, then waits for the delay to run out.
	 */
	@Override
	protected Void doInBackground() throws InterruptedException
	{
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					// done() also runs on the event thread, so a worker cancelled before this point
					// never shows its window.
					if (!SplashWindowWorker.this.isCancelled())
					{
						SplashWindowWorker.this.window = new SplashWindowWorker$SplashWindow();
						SplashWindowWorker.this.window.setVisible(true);
					}
				}
			});
		}
		catch (InvocationTargetException ex)
		{
			// no splash window: nothing to wait for
			return null;
		}
		Thread.sleep(this.delayMs);
		return null;
	} // doInBackground()

	/**
	 * Removes the splash window, whether the delay ran out or the worker was cancelled.
	 */
	@Override
	protected void done()
	{
		if (this.window != null)
		{
			this.window.setVisible(false);
			this.window.dispose();
			this.window = null;
		}
	} // done()
} // class SplashWindowWorker

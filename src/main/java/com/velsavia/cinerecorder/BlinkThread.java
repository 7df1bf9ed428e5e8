package com.velsavia.cinerecorder;

/**
 * Thread for making a RecordLabel blink, by alternating its active and idle icons.
 */
class BlinkThread
	extends Thread
{
	private final RecordLabel label;    // the label to blink
	private boolean visible = false;    // true if the active icon was shown last
	private volatile boolean blinking = false;   // true while the label is held on its idle icon
	private volatile boolean stopRequested = false;


	/**
	 * Constructor.
	 *
	 * @param label the label to blink.
	 */
	BlinkThread( final RecordLabel label )
	{
		this.label = label;
	} // Constructor


	/**
	 * Overridden run() method.
	 */
	public void run()
	{
		try
		{
			do
			{
				// While the blinking flag is set, the label is held on the idle icon and the flag
				// is rechecked every 200 ms. The capture thread sets the flag only while paused.
				while ( this.blinking && !this.stopRequested )
				{
					// hold the idle icon
					this.label.showIdleIcon();
					// wait a while
					try
					{
						Thread.sleep( 200 ); // 1/5 secs
					}
					catch ( final InterruptedException e )
					{

						// don't care
					}
				}

				// Checked once per cycle, so a stop can take up to 500 ms to be noticed.
				if ( this.stopRequested )
				{
					return; // no need to blink the icon again
				}

				// show the active or idle icon, alternately
				if ( this.visible )
				{
					this.label.showIdleIcon();
				}
				else
				{
					this.label.showActiveIcon();
				}

				// Alternates every half second: active, idle, active, and so on.
				this.visible = !this.visible;

				// wait a while
				try
				{
					Thread.sleep( 500 ); // 1/2 seconds
				}
				catch ( final InterruptedException e )
				{ // don't care
				}
			} while ( true );
		}
		finally
		{
			// Runs on every exit, so the label is never left showing the active icon.
			this.label.showIdleIcon(); // ensure the label ends up showing the idle icon
		} // finally
	} // run


	/**
	 * Holds the RecordLabel on its idle icon until stopBlinking() is called.
	 */
	void startBlinking()
	{
		this.blinking = true;
	}


	/**
	 * Lets the RecordLabel alternate its icons again.
	 */
	void stopBlinking()
	{
		this.blinking = false;
	}


	/**
	 * Requests that this thread stop running ASAP. If the Runnable is in the process of executing then it won't terminate; not until the current run() loop is complete.
	 */
	void requestStop()
	{
		this.stopRequested = true;
	} // requestStop


} // BlinkThread

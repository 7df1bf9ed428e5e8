package com.velsavia.cinerecorder;

import com.velsavia.util.InvalidArgumentException;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

/**
 * Screen-capture thread for the CineRecorder object.
 */
class CaptureThread extends Thread
{
	final Recorder recorder;

	CaptureThread( final Recorder recorder )
	{
		super();
		this.recorder = recorder;
	} // Constructor


	/**
	 * The capture thread's run method. Loops capturing the component of interest at the specified frame rate,
	 * until the state is no longer RECORDING or PAUSED; then finishes the video and exits.
	 *
	 * If we take more than the specified number of milliseconds to capture a frame then we wait no more to capture the next frame.
	 */
	public void run()
	{
		// Created outside the try so that the finally block can always stop it.
		final BlinkThread blink = new BlinkThread( this.recorder.indicator );
		boolean finished = false;

		try
		{
			blink.start(); // set the RecordLabel blinking
			final Runtime runtime = Runtime.getRuntime();
			final Robot robot = new Robot();
			// Recording begins as soon as the thread starts, replacing the initial PAUSED state.
			this.recorder.state = RecordState.RECORDING;
			// Total time spent paused, subtracted from each frame timestamp so that the video has
			// no gap. For example, 2 s paused is 20 sleeps of 100,000,000 ns, i.e. 2,000,000,000
			// ns.
			long pauseTime = 0; // paused time in nanosecs
			while ( this.recorder.state == RecordState.RECORDING ||
				this.recorder.state == RecordState.PAUSED )
			{ // recording-loop
				while ( this.recorder.state == RecordState.PAUSED )
				{
					// just wait
					if ( blink != null )
					{
						blink.startBlinking();
					} // hold the recording indicator on its idle icon

					try
					{
						Thread.sleep( 100 );
						pauseTime += ( 100000000L ); // 100msec = 100,000,000 nanoseconds
					}
					catch ( final InterruptedException e )
					{
						// An interrupt while paused cancels the recording, and both loops then
						// exit.
						this.recorder.state = RecordState.CANCELLED;
					}

					if ( blink != null )
					{
						blink.stopBlinking();
					} // let the recording indicator blink again
				} // paused-loop

				if ( this.recorder.state == RecordState.RECORDING )
				{
					// grab the image
					final Point windowLC = this.recorder.component.getLocationOnScreen();
					final int width = this.recorder.component.getWidth();
					final int height = this.recorder.component.getHeight();

					// Thresholds are measured in frames' worth of 4-byte pixels. At 640×480 one
					// frame is 1,228,800 bytes, so a collection is requested below 19,660,800
					// bytes free and recording pauses below 2,457,600.
					if ( runtime.freeMemory() < ( width * height * 4 * 16 ) )
					{
						System.gc(); // too low on memory
					}

					if ( runtime.freeMemory() < ( width * height * 4 * 2 ) )
					{
						// still nearly out of memory!
						this.recorder.host.recordButton.doClick(); // pause recording
						System.gc(); // ask for cleanup
						this.recorder.host.showStatus( "recording paused" ); // notify the user via the status bar
						this.recorder.host.showError( "recording paused due to low memory; click Record to resume" ); // notify the user via the error dialog
						continue; // loop back to handle the paused state
					}

					// Wall-clock start of this grab, used only to work out how long to sleep
					// afterwards.
					final long startTime = System.currentTimeMillis();
					// Nanosecond timestamp with paused time removed; the data source rebases it so
					// that the first frame is at zero.
					final long frameTimestamp = System.nanoTime() - pauseTime;
					final BufferedImage image = robot.createScreenCapture( new Rectangle( ( int ) windowLC.getX(),
						( int ) windowLC.getY(),
						width, height ) );
					try
					{
						this.recorder.source.addFrame( image, frameTimestamp );
					}
					catch ( final InvalidArgumentException e )
					{
						// out of memory or window size changed
						this.recorder.state = RecordState.CANCELLED;
						this.recorder.host.cancelRecording();
						this.recorder.host.showError( "recording cancelled: " + e.getMessage() );
					}

					// delay for a while before starting the next frame grab
					final long now = System.currentTimeMillis();
					// Sleeps only for what is left of the frame interval. With 40 ms per frame and
					// a 15 ms grab it sleeps 25 ms; a 50 ms grab gives no sleep at all.
					final long delay = this.recorder.frameInterval - ( now - startTime );
					if ( delay > 0 )
					{
						try
						{
							Thread.sleep( delay );
						}
						catch ( final InterruptedException e )
						{
							this.recorder.host.cancelRecording();
							this.recorder.host.showError( "recording cancelled" );
							this.recorder.state = RecordState.CANCELLED;
						}
					}
				} // check for needing to do frame grab
			} // recording-loop

			// Blocks until the movie writer thread ends; passing true makes the writer delete the
			// output file.
			finished = true;
			this.recorder.source.finish( this.recorder.state == RecordState.CANCELLED );
			if ( this.recorder.state == RecordState.CANCELLED )
			{
				this.recorder.host.showStatus( "recording cancelled" );
			}
		}
		catch ( final AWTException e )
		{
			this.recorder.host.showStatus( e.getMessage() );
			this.recorder.host.showError( "could not record: " + e.getMessage() );
		}
		catch ( final Exception e )
		{
			this.recorder.host.showStatus( e.getMessage() );
			this.recorder.host.showError( "could not record: " + e.getMessage() );
		}
		finally
		{
			// clean up
			if ( !finished )
			{
				try
				{
					// capture failed before the video was finished; end the writer and discard the file
					this.recorder.source.finish( true );
				}
				catch ( final Exception ex )
				{
					// the error has already been reported to the user
				}
			}
			this.recorder.state = RecordState.STOPPED;
			// Drops the data source and its queued frames once the file is written.
			this.recorder.source = null;
			blink.requestStop(); // make the blink thread terminate
		}
	} // run

} // CaptureThread

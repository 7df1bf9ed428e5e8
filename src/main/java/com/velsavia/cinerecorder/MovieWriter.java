package com.velsavia.cinerecorder;

import java.io.File;
import java.io.IOException;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSinkException;
import javax.media.NoProcessorException;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.control.TrackControl;
import javax.media.datasink.DataSinkErrorEvent;
import javax.media.datasink.DataSinkEvent;
import javax.media.datasink.DataSinkListener;
import javax.media.datasink.EndOfStreamEvent;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;

/**
 * Takes as input the Frames of a recording and saves an output video file according to the specified format.
 */
class MovieWriter
	extends Thread
	implements ControllerListener, DataSinkListener
{
	/**
	 * The processor pulls frames from this source through FrameDataSource.read().
	 */
	private FrameDataSource source;     // the source for the video frames
	private FileTypeDescriptor fileType;         // quicktime, AVI, etc
	private final String outputPath;                      // output path of the video file
	private Processor processor;       // media processor
	private DataSink sink;             // the sink to which the video is to be written

	private Object sinkLock = new Object();         // for synchronising events from the sink
	private Object stateLock = new Object();        // for synchronising events from the media processor
	private boolean stateOk = true;                 // true if appeared to configure and realise ok
	private boolean sinkEnded = false;              // true after sink has finished
	private boolean sinkOk = true;         // true if appeared to write the stream ok


	/**
	 * Initialises this MovieWriter, ready to write frames out of the data source.
	 *
	 * @param source     the source for the data, which we will read from.
	 * @param fileType   the file format we are writing.
	 * @param outputPath path to the video file we are writing.
	 */
	MovieWriter( final FrameDataSource source, final FileTypeDescriptor fileType, String outputPath )
		throws IOException, NoProcessorException, NoDataSinkException
	{
		this.source = source;
		this.fileType = fileType;
		this.outputPath = outputPath;

		// instantiate a MediaProcessor
		this.processor = Manager.createProcessor( this.source );

		// register self as the Processor's event listener
		this.processor.addControllerListener( this );

		// configure the Processor:
		this.processor.configure();

		// The second argument is compared with processor.getState(), so it is a state rather than
		// a time; 180 is Processor.Configured. The call returns false after a
		// ResourceUnavailableEvent.
		if ( !this.waitForState( this.processor, 180 ) )
		{
			throw new IOException( "failed to configure the media processor" );
		}

		// set the content type of the output stream
		this.processor.setContentDescriptor( this.fileType );

		// get a TrackControl for each audio/video track
		TrackControl tracks[] = this.processor.getTrackControls();

		// The frame source has one stream, so only the first track is set up, and its first
		// supported output format is taken.
		final Format[] formats = tracks[0].getSupportedFormats();

		if ( ( formats == null ) || ( formats.length == 0 ) )
		{
			throw new IOException( "input format " + tracks[0].getFormat() + " is not supported" ); // not found
		}

		// use the first supported format on the first track
		tracks[0].setFormat( formats[0] );

		// realize the Processor
		this.processor.realize();

		// 300 is Controller.Realized. The processor must be realized before getDataOutput() in
		// createSink can return its output.
		if ( !this.waitForState( this.processor, 300 ) )
		{
			throw new IOException( "failed to realize the media processor" );
		}

		// get the output of the processor
		final MediaLocator dest = new MediaLocator( "file://" + outputPath );
		if ( dest == null )
		{
			throw new IOException( "could not create output video" );
		}
		// The sink is opened on the processor's output and writes to the file locator.
		this.sink = this.createSink( this.processor, dest );

		// register self to get callbacks from the DataSink.
		this.sink.addDataSinkListener( this );

		// start the processor and sink
		this.sinkEnded = false;

		// Starting the processor begins pulling frames, which blocks in read() until the capture
		// thread adds some.
		this.processor.start();

		this.sink.start(); // dataSinkUpdate is called with the sink's events (EndOfStreamEvent/DataSinkErrorEvent)
	} // constructor


	/**
	 * Starts the thread running.
	 * <p>
	 * This will wait for the output file to be written, then clean up.
	 */
	public void run()
	{
		try
		{
			// Blocks until the sink reports end of stream or an error. Without either, this thread
			// does not end and finish() keeps waiting.
			this.waitForSink();
		}
		finally
		{
			try
			{
				// Errors while stopping are ignored, so the listener is still removed and a
				// cancelled file is still deleted.
				this.processor.stop();
				this.sink.stop();
				this.sink.close();
			}
			catch ( final Exception e )
			{
				// don't care
			}
			this.processor.removeControllerListener( this );
			this.processor = null;
			this.sink = null;
		}
		// The cancelled flag is read only after the sink has been closed, so the file is no longer
		// being written when it is deleted.
		if ( this.source.cancelled )
		{
			// delete the cancelled recording
			( new File( this.outputPath ) ).delete();
		} // deleted cancelled file
		this.source = null;
	} // run


	/**
	 * <p/>
	 * This method is used to instantiate a DataSink object.
	 *
	 * @param processor   provides the DataSource which the DataSink wants to read from.
	 * @param destination MediaLocator of the output video.
	 * @return reference to the DataSink object.
	 */
	DataSink createSink( final Processor processor, final MediaLocator destination )
			throws IOException, NoDataSinkException
	{
		// obtain the output from the processor
		final DataSource ds = processor.getDataOutput();
		if ( ds == null )
		{
			throw new IOException( "the processor does not have an output DataSource" );
		}

		final DataSink dsink = Manager.createDataSink( ds, destination );

		// Opened here; it is started at the end of the constructor.
		dsink.open();

		return dsink;
	} // createSink


	/**
	 * Waits for the specified state of the media processor.
	 * <p>
	 * Returns false if any sort of error occurred.
	 *
	 * @param processor   the {@link Processor} to be controlled.
	 * @param waitTimeSec the processor state to wait for.
	 * @return true if the state was achieved, false if a problem was encountered.
	 */
	private boolean waitForState( final Processor processor, final int waitTimeSec )
	{
		synchronized ( this.stateLock )
		{
			try
			{
				// Waits while the processor is below the target state and no resource error has
				// been reported; controllerUpdate wakes it on each completion event.
				while ( ( processor.getState() < waitTimeSec ) && this.stateOk )
								// waits until the state is reached, or any error occurs
				{
					this.stateLock.wait();
				}
			}
			catch ( final Exception e )
			{
				// don't care
			}
		}

		return this.stateOk;
	} // waitForState


	/**
	 * Waits for the Sink to finish writing its data.
	 * <p>
	 * Returns false if any sort of error occurred.
	 *
	 * @return true if the output video was saved, false if not, for whatever reason.
	 */
	private boolean waitForSink()
	{
		synchronized ( this.sinkLock )
		{
			try
			{
				// Loops to guard against spurious wake-ups; only dataSinkUpdate sets sinkEnded.
				while ( !this.sinkEnded )
				{
					this.sinkLock.wait();
				}
			}
			catch ( final Exception e )
			{
				// don't care
			}
		}

		return this.sinkOk;
	} // waitForSink


	/**
	 * Respond to events from the Controller (i.e. the media {@link Processor} which is writing the video).
	 * <p>
	 * If the event indicates that resources are unavailable, we set {@link #stateOk} false and notify the threads locked
	 * in waitForState and then return.
	 * <p>
	 * If it indicates a notable state change, we set {@link #stateOk} true and notify the threads locked in waitForState and then return.
	 * <p>
	 * If it indicates the end of data, we stop and close the source Controller.
	 *
	 * @param event ControllerEvent passed back from a Controller.
	 */
	public void controllerUpdate( final ControllerEvent event )
	{
		// completion events and resource errors unblock waitForState.
		if ( ( event instanceof ConfigureCompleteEvent ) ||
					( event instanceof RealizeCompleteEvent ) ||
					( event instanceof PrefetchCompleteEvent ) )
		{

			synchronized ( this.stateLock )
			{
				this.stateOk = true;
				// Waiters recheck getState(), so one notification serves both configure and
				// realize.
				this.stateLock.notifyAll();
			}
		}
		else if ( event instanceof ResourceUnavailableEvent )
		{
			synchronized ( this.stateLock )
			{
				// Makes waitForState return false, and the constructor then throws.
				this.stateOk = false;
				this.stateLock.notifyAll();
			}
		}
		else if ( event instanceof EndOfMediaEvent )
		{
			// End of media follows the empty end-of-media buffer that read() returns after
			// finish().
			event.getSourceController().stop();
			event.getSourceController().close();
		}
	} // controllerUpdate


	/**
	 * Respond to events from the {@link DataSink}. In particular notify() if EndOfStreamEvent has happened or setting sinkOk false if DataSinkErrorEvent has happened.
	 * <p>
	 * If the event indicates an error has occurred, we set {@link #sinkOk} false and {@link #sinkEnded} true, notify the thread locked
	 * in waitForSink, and report the failure to the user.
	 * <p>
	 * If it indicates the sink has ended we set {@link #sinkEnded} true and notify the thread locked
	 * in waitForSink and then return.
	 *
	 * @param dsEvent DataSinkEvent passed back from a DataSink.
	 */
	public void dataSinkUpdate( final DataSinkEvent dsEvent )
	{
		if ( dsEvent instanceof EndOfStreamEvent )
		{
			synchronized ( this.sinkLock )
			{
				this.sinkEnded = true;
				this.sinkLock.notifyAll();
			}
		}
		else if ( dsEvent instanceof DataSinkErrorEvent )
		{
			synchronized ( this.sinkLock )
			{
				this.sinkEnded = true;
				// An error also ends the wait, so a failed save does not leave run() blocked.
				this.sinkOk = false;
				this.sinkLock.notifyAll();
				// Reported through the data source's message shower.
				this.source.messages.showStatus( "video save failed" );
			}
		}
	} // dataSinkUpdate

} // MovieWriter class

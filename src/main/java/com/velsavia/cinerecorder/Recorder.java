package com.velsavia.cinerecorder;

import java.awt.Component;
import java.io.IOException;

import javax.media.NoDataSinkException;
import javax.media.NoProcessorException;
import javax.media.protocol.FileTypeDescriptor;

/**
 * A class which holds the component to be recorded, the panel that hosts it and the data source for the video; and which starts recording a cine.
 * <p>
 * During recording, the component is captured as often as possible, up to the specified maximum number of frames per second.
 */
public class Recorder
{
	final Component component; // component which we are recording
	final VideoRecorderDialog host;     // the panel that hosts this component
	FrameDataSource source;    // for putting the captured images into the video
	final int frameInterval;         // interval in msecs between recorded frames
	final RecordLabel indicator;   // indicates when recording has started
	/**
	 * Starts PAUSED; the capture thread sets RECORDING as soon as it runs. The button handlers
	 * write this field and the capture loop polls it, carrying on only while it is RECORDING or
	 * PAUSED.
	 */
	RecordState state = RecordState.PAUSED; // to notify the capture thread if something important happens

	/**
	 * Constructor - does nothing interesting.
	 *
	 * @param component component which we will be recording.
	 * @param host      the panel that holds this component.
	 * @param fps       frames per second for the video.
	 * @param outType   the file type to be created.
	 * @param filePath  path of the file to which the video is to be written.
	 * @param indicator indicates the start of recording.
	 */
	public Recorder( Component component,
					 VideoRecorderDialog host,
					 int fps,
					 final FileTypeDescriptor outType,
					 final String filePath,
					 final RecordLabel indicator )
		throws IOException, NoProcessorException, NoDataSinkException
	{
		this.component = component;
		this.host = host;

		// Milliseconds per frame, truncated: 25 fps gives 40, and 30 fps gives 33 (from 33.3).
		// Zero fps gives Integer.MAX_VALUE, since the int cast of infinity saturates.
		this.frameInterval = (int) ( ( 1.0 / (double) fps ) * 1000.0 );
		// The frame size is fixed here from the component's current size, and any later capture of
		// a different size is rejected as "window size changed". Building the data source also
		// starts the movie writer on the output file.
		this.source = new FrameDataSource( this.component.getWidth(),
			this.component.getHeight(),
			fps,
			true,
			outType,
			filePath,
			host );

		this.indicator = indicator;
	} // constructor


	/**
	 * Kicks off the recording thread.
	 */
	void startRecording()
	{
		// kick off the capture thread
		final CaptureThread c = new CaptureThread( this );
		c.start();
		this.host.showStatus( "recording ..." );
	} // startRecording


	/**
	 * The method that is called when the Pause button is pressed.
	 */
	void pauseRecording()
	{
		this.state = RecordState.PAUSED;
		this.host.showStatus( "recording paused" );
	} // pauseRecording


	/**
	 * The method that is called when the Play button is pressed.
	 */
	void resumeRecording()
	{
		this.state = RecordState.RECORDING;
		this.host.showStatus( "recording ..." );
	} // resumeRecording


	/**
	 * The method that is called when the Stop button is pressed.
	 */
	void stopRecording()
	{
		// Ends the capture loop; frames already captured are still written before the file is
		// closed.
		this.state = RecordState.STOPPED;
		this.host.showStatus( "saving recording ..." );
	} // stopRecording


	/**
	 * The cancel recording button has been pressed.
	 */
	void cancelRecording()
	{
		// No status message is shown here. The capture thread reports the cancellation after
		// finishing, and the movie writer deletes the output file.
		this.state = RecordState.CANCELLED;
	} // cancelRecording

} // class Recorder

package com.velsavia.cinerecorder;

import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MessageShower;

import java.awt.Dimension;
import java.io.IOException;
import java.util.List;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.NoDataSinkException;
import javax.media.NoProcessorException;
import javax.media.Time;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullBufferDataSource;
import javax.media.protocol.PullBufferStream;

/**
 * A Basic PullBufferDataSource for Frame objects.
 */
public class FrameDataSource extends PullBufferDataSource implements javax.media.protocol.PullBufferStream
{
	public final static FileTypeDescriptor QUICKTIME = new FileTypeDescriptor( FileTypeDescriptor.QUICKTIME );

	public final static FileTypeDescriptor AVI = new FileTypeDescriptor( FileTypeDescriptor.MSVIDEO );

	public final static FileTypeDescriptor GIF = new FileTypeDescriptor( "GIF" );

	public final static FileTypeDescriptor DEFAULT_TYPE = FrameDataSource.QUICKTIME;

	/**
	 * The default QuickTime file extension.
	 */
	public final static String MOV_EXTENSION = "mov";

	/**
	 * The default Audio Video Interleave file extension.
	 */
	public final static String AVI_EXTENSION = "avi";


	private long startTime;  // time we started this file

	private final int width;            // width of images
	private final int height;           // height of images

	private final float frameRate;
	private final boolean skipDuplicates;  // to skip duplicate frames

	private java.awt.image.BufferedImage lastImage = null; // previous image, to identify duplicates if skipDuplicates is set

	/**
	 * Every captured frame stays in this list for the whole recording, since readIndex only
	 * advances. Each frame releases its image once encoded. The capture thread adds to the list
	 * and the media processor's thread reads from it.
	 */
	private List<Frame2> frames = new java.util.ArrayList<Frame2>( 100 );
	private final FileTypeDescriptor fileType; // quicktime, AVI, etc
	private final Format format; // format of frame output
	/**
	 * Index of the next frame to hand to the processor in read().
	 */
	private int readIndex = 0;


	// for sending messages to the user:
	final MessageShower messages;

	private final MovieWriter writer;

	/**
	 * Once set, read() returns end-of-media as soon as the queued frames run out.
	 */
	private volatile boolean finished = false; // true if we have finished adding frames

	boolean cancelled = false; // true if the recording was cancelled


	/**
	 * Initialise this data source. Set up the video stack.
	 *
	 * @param width          of images (pixels).
	 * @param height         of images (pixels).
	 * @param frameRate      of frames per second.
	 * @param skipDuplicates if true, duplicate frames are discarded.
	 * @param fileType       file format type.
	 * @param filePath       path of the output file.
	 * @param messages       for sending messages to the user.
	 */
	public
	FrameDataSource( final int width,
					 final int height,
					 final float frameRate,
					 final boolean skipDuplicates,
					 final FileTypeDescriptor fileType,
					 String filePath,
					 final MessageShower messages )
		throws IOException, NoProcessorException, NoDataSinkException
	{
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.skipDuplicates = skipDuplicates;
		this.fileType = fileType;
		// initialise the format of the data to be fed to the MovieWriter:
		if ( fileType == FrameDataSource.QUICKTIME )
		{
			this.format = new VideoFormat( VideoFormat.JPEG,
				new Dimension( width, height ),
				Format.NOT_SPECIFIED,
				Format.byteArray,
				frameRate );
		}
		else
		{
			// A raw frame uses two bytes per pixel: 640×480 gives 614,400 bytes with a line stride
			// of 1,280.
			this.format =
				new RGBFormat( new Dimension( width, height ),
					width * height * 2, // 2 bytes per pixel
					Format.byteArray,
					frameRate, // frames per second
					16, // 16 bits per pixel (5 bits per colour)
					0x7c00, // red mask
					0x3e0, 	// green mask
					0x1f, // blue mask
					2, 		// pixel stride
					width * 2,
					0,    // flipped
					0 // endian
				);
		}

		// Appends the expected extension when it is missing, e.g. "clip" becomes "clip.mov". The
		// check ignores case and does not require a dot.
		if ( fileType == FrameDataSource.QUICKTIME )
		{
			if ( !filePath.toLowerCase().endsWith( FrameDataSource.MOV_EXTENSION ) )
				filePath = filePath + "." + FrameDataSource.MOV_EXTENSION;
		}
		else
		{
			if ( !filePath.toLowerCase().endsWith( FrameDataSource.AVI_EXTENSION ) )
				filePath = filePath + "." + FrameDataSource.AVI_EXTENSION;
		} // valid suffix
		this.messages = messages;
		// The writer is built and started here, so the output file is open and the processor is
		// already pulling before the first frame exists.
		this.writer = new MovieWriter( this, fileType, filePath );
		this.writer.start();
	} // constructor


	/**
	 * Finish data gathering and wait for the MovieWriter to complete.
	 *
	 * @param cancelled if true the screen recording was cancelled; if false the recording completed.
	 */
	public void finish( final boolean cancelled )
	{
		// Lets a blocked read() finish with end-of-media. It then polls every 100 ms until the
		// writer thread has closed the file, and deleted it on a cancel.
		this.finished = true;
		this.cancelled = cancelled;
		while ( this.writer.isAlive() )
		{
			try
			{
				Thread.sleep( 100 );
			}
			catch ( final InterruptedException e )
			{
				// don't care
			}
		}
	} // finish


	/**
	 * Add a BufferedImage frame to the output video.
	 * <p>
	 * If this is the first frame added, this sets the start time for the timestamps.
	 *
	 * @param image     image to be added to the video.
	 * @param timestamp time of the frame to be added, in nanosec from when we started this recording.
	 * @throws InvalidArgumentException if the window size changed or memory ran out.
	 */
	public void addFrame( final java.awt.image.BufferedImage image, final long timestamp )
		throws InvalidArgumentException
	{
		// The first frame fixes the time origin. A first timestamp of 5,000,000,000 ns and a
		// second of 5,040,000,000 ns become 0 and 40,000,000.
		if ( this.frames.size() == 0 )
		{
			this.startTime = timestamp;
		}
		final Frame2 frame = new Frame2( image, this.lastImage, this.width, this.height, this.skipDuplicates, this.format, timestamp - this.startTime );
		// For a duplicate, frame.image is the previous image object, so comparisons keep running
		// against it; the duplicate is still queued.
		this.lastImage = frame.image;
		synchronized ( this.frames )
		{
			frames.add( frame );
		}

	} // addFrame


	/**
	 * Writes a raw (uncompressed) version of the image into the specified ByteArrayOutputStream.
	 * <p>
	 * The raw format is 16bit 555RGB.
	 *
	 * @param image        image to be written.
	 * @param outputStream stream to which the image is to be written.
	 * @throws IOException if writing to the stream fails.
	 */
	static void writeRawFrame( final java.awt.image.BufferedImage image, final java.io.OutputStream outputStream )
		throws IOException
	{
		final int width = image.getWidth();
		final int height = image.getHeight();

		// getRGB returns one packed ARGB int per pixel, whatever the image type.
		final int[] pixels = image.getRGB( 0, 0, width, height, null, 0, width );
		int pixelIndex = 0;

		final byte[] rawRGB = new byte[2];
		byte red, green, blue;

		for ( int i = 0; i < height; i++ )
		{
			for ( int j = 0; j < width; j++ )
			{
				// Takes the top five bits of each 8-bit channel: red from bits 23-19, green from
				// 15-11 and blue from 7-3.
				red = ( byte ) ( ( pixels[pixelIndex] >> 19 ) & 0x1f );
				green = ( byte ) ( ( pixels[pixelIndex] >> 11 ) & 0x1f );
				blue = ( byte ) ( ( pixels[pixelIndex] >> 3 ) & 0x1f );
				// Packed as 0RRRRRGG GGGBBBBB, matching masks 0x7c00, 0x3e0 and 0x1f. Opaque red
				// 0xFFFF0000 gives 0x7C 0x00, and white gives 0x7F 0xFF.
				rawRGB[0] = ( byte ) ( ( red << 2 ) | ( green >> 3 ) );
				rawRGB[1] = ( byte ) ( ( blue ) | ( green << 5 ) );
				outputStream.write( rawRGB );
				pixelIndex++;
			}
		}
	} // writeRawFrame


	public String getContentType()
	{
		return "raw";
	}

	public Format getFormat()
	{
		return this.format;
	}

	public void connect()
	{
	}

	public void disconnect()
	{
	}

	public void start()
	{
	}

	public void stop()
	{
	}


	/**
	 * Returns this object as the single stream of this data source.
	 *
	 * @return an array holding this stream.
	 */
	public PullBufferStream[] getStreams()
	{
		// This object is the only stream of the data source.
		return new PullBufferStream[]{this};
	}

	public boolean willReadBlock()
	{
		return false;
	}


	/**
	 * Overridden method.
	 *
	 * @return the content descriptor.
	 */
	public ContentDescriptor getContentDescriptor()
	{
		// RAW files have content type just "raw"
		return new ContentDescriptor( ContentDescriptor.RAW );
	}

	public long getContentLength()
	{
		return LENGTH_UNKNOWN;
	}


	/**
	 * Copies the frame's data into the specified {@link Buffer} object,
	 * ensuring that the necessary descriptor fields have been filled.
	 * <p>
	 * If there is no data then we block until some does arrive.
	 * <p>
	 * One exception to this is when we have finished adding frames, in which case
	 * the end-of-media flag is sent in the buffer.
	 * <p>
	 * The data array already in the {@link Buffer} object is re-used if it is large enough to hold the encoded frame.
	 *
	 * @param buffer the buffer object to hold this stream's data.
	 * @throws IOException if the frame could not be encoded.
	 */
	public void read( final Buffer buffer )
		throws IOException
	{
		// Polls once per frame period until a frame is queued or finish() is called; at 25 fps it
		// sleeps 40 ms.
		while ( ( this.readIndex >= queuedFrames() ) && !finished )
		{
			// block until a frame appears
			try
			{
				final int waitTime = (int) ( 1000.0 / (double) this.frameRate );
				Thread.sleep( waitTime );
			}
			catch ( final InterruptedException e )
			{
				// don't care
			}
		}

		// All frames queued before finish() are delivered before end-of-media is sent.
		if ( this.finished && ( this.readIndex >= queuedFrames() ) )
		{
			buffer.setEOM( true );
			buffer.setOffset( 0 );
			buffer.setLength( 0 );
			if ( this.cancelled )
			{
				this.messages.showStatus( "cancelled" );
			}
			else
			{
				this.messages.showStatus( "video saved" );
			}
		}
		else
		{ // not finished, so we have a frame for the buffer
			// encode() copies into this array when it is large enough and otherwise returns a new
			// one, which then replaces the buffer's data.
			byte[] buf = null;
			// if there's a buffer already in the buffer object, re-use it!
			if ( buffer.getData() instanceof byte[] )
			{
				buf = ( byte[] ) buffer.getData();
			}
			final Frame2 frame;
			synchronized ( this.frames )
			{
				frame = this.frames.get( this.readIndex );
			}
			final byte[] encoded = frame.encode( buf );
			buffer.setOffset( 0 );
			if ( buf == null || buf != encoded )
			{
				buffer.setData( encoded );
			}
			// Uses the encoded length, not the array length, because a reused array may be longer
			// than the frame.
			buffer.setLength( frame.getEncodedLength() );
			buffer.setFormat( this.format );
			buffer.setTimeStamp( frame.timestamp ); // nanoseconds
			// Frame period in nanoseconds, truncated: 25 fps gives 40,000,000.
			buffer.setDuration( (long) ( 1000000000.0 / (double) this.frameRate ) ); // nanoseconds
			buffer.setFlags( buffer.getFlags() | 0x10 ); // key-frame flag
			this.readIndex++;
		}
	} // read


	/**
	 * True as soon as finish() is called, even while queued frames remain to be read.
	 */
	public boolean endOfStream()
	{
		return this.finished;
	} // endOfStream


	private int queuedFrames()
	{
		synchronized ( this.frames )
		{
			return this.frames.size();
		}
	}


	public Time getDuration()
	{
		return Time.TIME_UNKNOWN;
	}

	public Object[] getControls()
	{
		return new Object[0];
	}

	public Object getControl( final String controlType )
	{
		return null;
	}

} // class FrameDataSource

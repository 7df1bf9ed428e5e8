package com.velsavia.cinerecorder;

import com.velsavia.util.InvalidArgumentException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.Format;
import javax.media.format.VideoFormat;

/**
 * A holding space for a frame that is to be sent to a MovieWriter.
 */
class Frame2
{
	BufferedImage image;             // the image of the frame
	private int encodedLength = 0;    // bytelength of encoded version, stored by encode()
	private final Format format;        // format of the frame when it's encoded
	final long timestamp;                    // time when first grabbed, in nanosec from when we started this recording

	/**
	 * Constructor.
	 *
	 * @param image         image of the screen.
	 * @param lastImage     previous image, for identifying duplicates.
	 * @param width         window width.
	 * @param height        window height.
	 * @param skipDuplicate true if we are to skip frames that are duplicates of the previous.
	 * @param format        output format of the frame.
	 * @param timestamp     time at which this image was collected, in nanosec from when we started this recording.
	 * @throws InvalidArgumentException if the input has problems.
	 */
	Frame2( final BufferedImage image,
			final BufferedImage lastImage,
			final int width,
			final int height,
			final boolean skipDuplicate,
			final Format format,
			final long timestamp )
			throws InvalidArgumentException
	{
		this.timestamp = timestamp;
		// Checked before anything else, so a resized component is rejected even when the frame is
		// a duplicate. The capture thread cancels the recording on this.
		if ( ( image.getWidth() != width ) || ( image.getHeight() != height ) )
		{
			throw new InvalidArgumentException( "window size changed" );
		}

		this.format = format;

		try
		{
			if ( ( lastImage != null ) && skipDuplicate )
			{
				// not the first image, so check whether it is identical to the last one
				final int[] raster1 = image.getData().getPixels( 0, 0, width, height, ( int[] ) null );
				final int[] raster2 = lastImage.getData().getPixels( 0, 0, width, height, ( int[] ) null );
				boolean duplicate = true;
				final int nPixels = raster1.length;
				for ( int i = 0; i < nPixels; i++ )
				{
					if ( raster1[i] != raster2[i] )
					{
						duplicate = false;
						break;
					}
				} // check each pixel

				if ( duplicate )
				{
					// A duplicate still becomes a frame, but it shares the previous image object
					// instead of holding a second copy.
					this.image = lastImage;
					return;
				} // don't add a duplicate frame
			} // check for duplicate images
			this.image = image;
		}
		catch ( final OutOfMemoryError e )
		{
			throw new InvalidArgumentException( "out of memory" );
		}

	} // constructor


	/**
	 * Encodes the frame into a byte array, using the format specified in the constructor.
	 * <p>
	 * The actual encoded length is stored and can be retrieved with the getEncodedLength() method.
	 *
	 * @param initialBuffer initial buffer space for the encoded bytes, or null if no buffer is to be used.
	 * @return byte array of encoded frame data.
	 * @throws IOException if the frame could not be encoded.
	 */
	byte[] encode( final byte[] initialBuffer )
		throws IOException
	{
		try ( final ByteArrayOutputStream buffer = new ByteArrayOutputStream() )
		{
			if ( this.format.getEncoding().equalsIgnoreCase( VideoFormat.JPEG ) )
			{
				ImageIO.write( this.image, "jpeg", buffer );
			}
			else
			{
				FrameDataSource.writeRawFrame( this.image, buffer ); // 16bit 555RGB
			}

			final byte[] out = buffer.toByteArray();
			// The image is released after encoding, so each frame can be encoded only once.
			this.image = null; // tell the garbage collector it's finished with
			this.encodedLength = out.length;
			// The given array is reused only if it fits the whole encoding, and bytes past
			// encodedLength keep their old data. For example, a 30,000-byte JPEG in a 50,000-byte
			// array leaves the last 20,000 bytes unchanged.
			if ( initialBuffer != null && initialBuffer.length >= this.encodedLength )
			{
				for ( int i = 0; i < out.length; i++ )
				{
					initialBuffer[i] = out[i];
				}
				return initialBuffer;
			}

			return out;
		}
	} // encode


	/**
	 * The number of bytes written when encode() was most recently called.
	 *
	 * @return the number of bytes used to store the most recent result of encode().
	 */
	int getEncodedLength()
	{
		return this.encodedLength;
	}
}

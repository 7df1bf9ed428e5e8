package com.velsavia.dicom;

import com.velsavia.io.Input;
import com.velsavia.io.Output;
import com.velsavia.jpeg.JpegDecoder;
import com.velsavia.jpeg.JpegException;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encapsulated (frequently compressed) pixel data.
 * Encapsulated data is in fragments, which are added as they are read in.
 */
class EncapsulatedData implements Cloneable
{
	/**
	 * The offsets table, if any.
	 * Entries are byte offsets from the beginning of the first encapsulated item (first fragment) tag
	 * of the first [then second, etc.] aggregate frame.
	 */
	private final int[] offsets;

	/**
	 * The fragments, which will be added as they are read in.
	 */
	private List<byte[]> fragments = new ArrayList<>(1);

	/**
	 * The number of bytes read to store this data, including item tags, lengths and the delimiter.
	 */
	private int byteCount = 0;

	/**
	 * The initial capacity used when reading variable-length tables and fragments from a stream.
	 */
	private static final int INITIAL_READ_CAPACITY = 64 * 1024;

	/**
	 * Constructor to read encapsulated data from a byte-stream.
	 *
	 * @param stream a byte input stream, containing encapsulated data in little-endian order.
	 * @throws DicomException         if a tag could not be read.
	 * @throws FileMetaException      if an error is encountered during the reading of the data.
	 * @throws EOFException           if the input stream terminated prematurely.
	 */
	EncapsulatedData(final PushbackInputStream stream)
			throws DicomException, FileMetaException, EOFException
	{
		// first get the offsets table
		DicomTag tag = DicomTag.read(stream, ByteOrder.LITTLE_ENDIAN);
		byteCount = byteCount + 4;
		if (tag != DicomTag.TAG_FFFE_E000)
			throw new FileMetaException("expected Tag " + DicomTag.TAG_FFFE_E000.toString() + "; got " + tag.toString());
		try
		{
			long offsetLength = Input.UInteger(stream, ByteOrder.LITTLE_ENDIAN); // get the offset table length
			byteCount = byteCount + 4;
			if (offsetLength > 0)
			{ // there is a non-zero offsets table
				// Each table entry is 4 bytes, so a length of 12 gives 3 offsets.
				final int count = (int) (offsetLength / 4); // 4 bytes per offset
				// The table starts at no more than 65536 entries and doubles as entries arrive. A
				// large declared length therefore allocates only as the data is actually present.
				int[] table = new int[Math.min(count, INITIAL_READ_CAPACITY)];
				for (int i = 0; i < count; i++)
				{
					if (i == table.length)
						table = Arrays.copyOf(table, (int) Math.min(count, 2L * table.length));
					// Offsets are stored as int. The unsigned 32-bit value is narrowed by the
					// cast.
					table[i] = (int) Input.UInteger(stream, ByteOrder.LITTLE_ENDIAN);
					byteCount = byteCount + 4;
				}
				offsets = table;
			}
			else
				offsets = new int[0];

			// read the Item(s)
			while (true)
			{
				tag = DicomTag.read(stream, ByteOrder.LITTLE_ENDIAN);
				byteCount = byteCount + 4;
				// Items are read until the sequence delimiter. Any other tag is an error.
				if (tag == DicomTag.TAG_FFFE_E0DD)
				{ // Sequence delimitation tag
					Input.UInteger(stream, ByteOrder.LITTLE_ENDIAN); // get the (zero) length of this Item
					byteCount = byteCount + 4;
					break; // we're at then end; get out of this loop
				}
				else if (tag == DicomTag.TAG_FFFE_E000)
				{ // an Item within the Sequence
					long itemLength = Input.UInteger(stream, ByteOrder.LITTLE_ENDIAN); // get the length of this Item
					byteCount = byteCount + 4;
					byte[] fragment = readFragment(stream, itemLength);
					fragments.add(fragment);
					// byteCount adds the 8-byte item header plus the item length, for example 8 +
					// 1000 for a 1000-byte fragment.
					byteCount = (int) (byteCount + itemLength);
				}
				else // unexpected tag
					throw new FileMetaException("expected Tag " + DicomTag.TAG_FFFE_E000.toString() + "; got " + tag.toString());
			}
		}
		catch (IOException e)
		{
			throw new FileMetaException("error reading Encapsulated Data: " + e.getMessage());
		}
	}

	/**
	 * Reads a fragment of the given length, growing the buffer as data arrives.
	 *
	 * @param stream the input stream.
	 * @param length the fragment length in bytes.
	 * @return the fragment bytes.
	 * @throws IOException if the length is invalid or the stream ends prematurely.
	 */
	private static byte[] readFragment(final PushbackInputStream stream, final long length)
			throws IOException
	{
		// Lengths above Integer.MAX_VALUE - 8 are refused because no Java byte array can hold
		// them.
		if (length < 0 || length > Integer.MAX_VALUE - 8)
			throw new IOException("invalid item length: " + length);
		final int n = (int) length;
		// The buffer starts at no more than 64 KiB and doubles, never beyond n, as bytes arrive.
		byte[] buf = new byte[Math.min(n, INITIAL_READ_CAPACITY)];
		int read = 0;
		while (read < n)
		{
			if (read == buf.length)
				buf = Arrays.copyOf(buf, (int) Math.min(n, 2L * buf.length));
			// read may return fewer bytes than asked, so the loop continues until n bytes are read
			// or the stream ends.
			int r = stream.read(buf, read, buf.length - read);
			if (r < 0)
				throw new EOFException("end of stream after " + read + " of " + n + " bytes");
			read += r;
		}
		return buf;
	}

	/**
	 * Gets the number of bytes in this data in the file.
	 *
	 * @return the number of bytes in this data in the file.
	 */
	long getByteCount()
	{
		return this.byteCount;
	}

	/**
	 * Decodes encapsulated data and returns in an appropriately "fat" image format.
	 *
	 * @param uid             the transfer syntax.
	 * @param cols            the number of columns required for the image.
	 * @param rows            the number of rows required for the image.
	 * @param numberOfFrames  the number of frames in the image.
	 * @param bitsStored      the number of bits stored for each pixel in the image.
	 * @param samplesPerPixel the number of samples per pixel.
	 * @param decodeOptions   the options for decoding compressed data.
	 * @return the data represented in this object.
	 * @throws UnsupportedEncodingException if this type of encoded pixel data cannot be read.
	 */
	Object decode(final Uid uid,
				  final int cols,
				  final int rows,
				  final int numberOfFrames,
				  final int bitsStored,
				  final int samplesPerPixel,
				  final DecodeOptions decodeOptions)
			throws UnsupportedEncodingException
	{
		// fail if no data
		if (fragments == null)
			throw new UnsupportedEncodingException("no data in encapsulated image");

		// get total length
		int len = 0;
		// All fragments are joined into one buffer before decoding. A list with no bytes at all is
		// rejected.
		for (byte[] bytes : this.fragments)
		{
			len += bytes.length;
		}

		if (len == 0)
			throw new UnsupportedEncodingException("no data in encapsulated image");

		// join the fragments
		byte[] bytes = new byte[len];
		int pos = 0;
		for (byte[] fragment : this.fragments)
		{
			System.arraycopy(fragment, 0, bytes, pos, fragment.length);
			pos += fragment.length;
		}

		// Run-length encoding is tested before the general compressed case, so an RLE syntax
		// always goes to ImageDecoder.
		if (uid.isRunLengthEncoded())
			return ImageDecoder.decode(bytes, cols, rows, bitsStored, samplesPerPixel);
		else if (uid.isCompressed())
		{
			try
			{
				return JpegDecoder.decode(bytes, numberOfFrames, bitsStored, decodeOptions);
			}
			catch (JpegException e)
			{
				throw new UnsupportedEncodingException("error unencapsulating image: " + e.getMessage());
			}
		}
		else // don't know how to decode it
			throw new UnsupportedEncodingException("decoding of " + uid.getDescription() + " images is not implemented");
	}

	/**
	 * Writes encapsulated data to a stream.
	 *
	 * @param out the output stream to write it to.
	 * @return byte count of data written to the stream.
	 * @throws IOException if there was an error writing to the stream.
	 */
	long write(final OutputStream out)
			throws IOException
	{
		// first write the offsets
		long bytesWritten = DicomTag.TAG_FFFE_E000.write(out, ByteOrder.LITTLE_ENDIAN);
		// The table read in, one entry per frame (or empty), is written back as it was.
		bytesWritten += Output.UInteger(this.offsets.length * 4, out, ByteOrder.LITTLE_ENDIAN);

		for (int offset : this.offsets)
		{ // write offsets
			bytesWritten += Output.UInteger(offset & 0xffffffffL, out, ByteOrder.LITTLE_ENDIAN);
		}
		// now the fragments
		for (byte[] fragment : this.fragments)
		{ // write fragments
			bytesWritten += DicomTag.TAG_FFFE_E000.write(out, ByteOrder.LITTLE_ENDIAN);
			bytesWritten += Output.UInteger(fragment.length, out, ByteOrder.LITTLE_ENDIAN);
			bytesWritten += Output.ByteArray(fragment, out);
		}

		// delimiter tag
		bytesWritten += DicomTag.TAG_FFFE_E0DD.write(out, ByteOrder.LITTLE_ENDIAN);
		// The sequence delimiter is written with a zero length, as the reader expects.
		bytesWritten += Output.UInteger(0L, out, ByteOrder.LITTLE_ENDIAN);

		return bytesWritten;
	}

	/**
	 * Returns a <em>deep-copy</em> of this EncapsulatedData.
	 *
	 * @return the clone.
	 * @throws CloneNotSupportedException if a clone is not supported.
	 */
	public EncapsulatedData copy()
			throws CloneNotSupportedException
	{
		EncapsulatedData result = (EncapsulatedData) super.clone();

		for (int i = 0; i < this.offsets.length; i++)
			result.offsets[i] = this.offsets[i]; // copy the values
		result.fragments = new ArrayList<>(this.fragments.size());
		// Each fragment array is duplicated, so the copy's fragment bytes are independent.
		for (byte[] fragment : this.fragments)
			result.fragments.add(Arrays.copyOf(fragment, fragment.length));
		result.byteCount = this.byteCount;

		return result;
	}

	/**
	 * Returns a string description of the encapsulated data, suitable for display.
	 *
	 * @return the description.
	 */
	@Override
	public String toString()
	{
		return "<Encapsulated data with " +
				this.fragments.size() +
				" fragment(s)>";
	}

	/**
	 * Returns a deep-copy of this EncapsulatedData.
	 *
	 * @return the clone.
	 * @throws CloneNotSupportedException if a clone is not supported.
	 */
	@Override
	public Object clone()
			throws CloneNotSupportedException
	{
		return this.copy();
	}

}

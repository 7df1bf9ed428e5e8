package com.velsavia.multisliceimage.Analyze;

import com.velsavia.io.Output;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

/**
 * A block of extended data (a header extension) of a NIFTI header.
 * <p>
 * Each block starts with two ints: esize, the size of the whole block in bytes (including these
 * 8 bytes), and ecode, the code that says what the block holds. The data follow. Blocks whose
 * code is known are read by the subclass for that code; other blocks are kept as they are, so
 * that they are written back unchanged.
 */
public class ExtendedData implements Cloneable
{
	/**
	 * The number of bytes of esize and ecode at the start of each block.
	 */
	private final static int HEADER_LENGTH = 8;

	/**
	 * The size of the whole block in bytes, including esize and ecode.
	 */
	private int esize;

	/**
	 * The code of the block.
	 */
	private final int ecode;

	/**
	 * The data of a block whose code has no subclass, or null.
	 */
	private byte[] rawData = null;

	/**
	 * Constructs an ExtendedData block whose size is not known yet.
	 *
	 * @param ecode the code of the block.
	 */
	ExtendedData(final int ecode)
	{
		this(HEADER_LENGTH, ecode);
	} // constructor

	/**
	 * Constructs an ExtendedData block.
	 *
	 * @param esize the size of the whole block in bytes, including esize and ecode.
	 * @param ecode the code of the block.
	 */
	ExtendedData(final int esize,
				 final int ecode)
	{
		this.esize = esize;
		this.ecode = ecode;
	} // constructor

	/**
	 * Constructs an ExtendedData block that keeps its data as they are.
	 *
	 * @param esize the size of the whole block in bytes, including esize and ecode.
	 * @param ecode the code of the block.
	 * @param data  the data of the block.
	 */
	private ExtendedData(final int esize,
						 final int ecode,
						 final byte[] data)
	{
		this(esize, ecode);
		this.rawData = data;
	} // constructor

	/**
	 * Gets the code of this block.
	 */
	int getCode()
	{
		return this.ecode;
	} // getCode()

	/**
	 * Sets the size of the data of this block, which is the size of the block less the 8 bytes
	 * of esize and ecode.
	 *
	 * @param dataSize the size of the data in bytes.
	 */
	void setSize(final int dataSize)
	{
		this.esize = dataSize + HEADER_LENGTH;
	} // setSize()

	/**
	 * Gets the size of this block as it is written, in bytes, including esize and ecode.
	 *
	 * @return the size of the block in bytes.
	 * @throws IOException if the block could not be put into its written form.
	 */
	int getSize()
		throws IOException
	{
		// The block is written to memory, since the data of some blocks (e.g. the info block)
		// change after they were read.
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream())
		{
			this.write(baos, ByteOrder.nativeOrder());
			return baos.size();
		}
	} // getSize()

	/**
	 * Writes the esize and ecode of this block into a RandomAccessFile, and its data if it is
	 * a block kept as it is.
	 *
	 * @param dst       the RandomAccessFile.
	 * @param bo        the byte order.
	 * @param writeData if true, the kept data are written after esize and ecode.
	 * @throws IOException if an I/O error occurred.
	 */
	void write(final RandomAccessFile dst,
			   final ByteOrder bo,
			   final boolean writeData)
		throws IOException
	{
		Output.Integer(this.esize, dst, bo);
		Output.Integer(this.ecode, dst, bo);
		if (writeData && this.rawData != null)
			dst.write(this.rawData);
	} // write()

	/**
	 * Writes the esize and ecode of this block into an OutputStream, and its data if it is a
	 * block kept as it is.
	 *
	 * @param dst       the OutputStream.
	 * @param bo        the byte order.
	 * @param writeData if true, the kept data are written after esize and ecode.
	 * @throws IOException if an I/O error occurred.
	 */
	void write(final OutputStream dst,
			   final ByteOrder bo,
			   final boolean writeData)
		throws IOException
	{
		Output.Integer(this.esize, dst, bo);
		Output.Integer(this.ecode, dst, bo);
		if (writeData && this.rawData != null)
			dst.write(this.rawData);
	} // write()

	/**
	 * Writes this block into a RandomAccessFile.
	 *
	 * @param dst the RandomAccessFile.
	 * @param bo  the byte order.
	 * @throws IOException if an I/O error occurred.
	 */
	void write(final RandomAccessFile dst,
			   final ByteOrder bo)
		throws IOException
	{
		this.write(dst, bo, true);
	} // write()

	/**
	 * Writes this block into an OutputStream.
	 *
	 * @param dst the OutputStream.
	 * @param bo  the byte order.
	 * @throws IOException if an I/O error occurred.
	 */
	void write(final OutputStream dst,
			   final ByteOrder bo)
		throws IOException
	{
		this.write(dst, bo, true);
	} // write()

	/**
	 * Writes a list of blocks into a RandomAccessFile.
	 *
	 * @param extData the blocks.
	 * @param dst     the RandomAccessFile.
	 * @param bo      the byte order.
	 * @throws IOException if an I/O error occurred.
	 */
	static void write(final List<ExtendedData> extData,
					  final RandomAccessFile dst,
					  final ByteOrder bo)
		throws IOException
	{
		for (ExtendedData ed : extData)
			ed.write(dst, bo);
	} // write()

	/**
	 * Writes a list of blocks into an OutputStream.
	 *
	 * @param extData the blocks.
	 * @param dst     the OutputStream.
	 * @param bo      the byte order.
	 * @throws IOException if an I/O error occurred.
	 */
	static void write(final List<ExtendedData> extData,
					  final OutputStream dst,
					  final ByteOrder bo)
		throws IOException
	{
		for (ExtendedData ed : extData)
			ed.write(dst, bo);
	} // write()

	/**
	 * Reads the blocks of extended data from a RandomAccessFile, from its current position.
	 * <p>
	 * Reading stops at the end of the file, after maxLength bytes, or at a block whose size
	 * is not valid; in the last case the rest of the maxLength bytes is skipped.
	 *
	 * @param src       the RandomAccessFile.
	 * @param bo        the byte order.
	 * @param maxLength the number of bytes that the blocks take, or Integer.MAX_VALUE if they
	 *                  go on to the end of the file.
	 * @param dim       the dimensions of the image, as in the header (dim[0] is their number).
	 * @return the blocks read.
	 * @throws IOException if an I/O error occurred.
	 */
	static List<ExtendedData> getExtendedData(final RandomAccessFile src,
											  final ByteOrder bo,
											  final int maxLength,
											  final long[] dim)
		throws IOException
	{
		List<ExtendedData> result = new LinkedList<ExtendedData>();
		long remaining = Math.min(maxLength, src.length() - src.getFilePointer());
		while (remaining >= HEADER_LENGTH)
		{
			byte[] header = new byte[HEADER_LENGTH];
			src.readFully(header);
			ByteBuffer bb = ByteBuffer.wrap(header).order(bo);
			int esize = bb.getInt();
			int ecode = bb.getInt();
			if (esize < HEADER_LENGTH || esize > remaining)
			{
				// not a valid block: skip what is left of the extended data
				src.seek(src.getFilePointer() - HEADER_LENGTH + remaining);
				break;
			}
			switch (ecode)
			{
			case AFNIExtendedData.CODE:
				result.add(new AFNIExtendedData(src, esize));
				break;
			case XCEDEExtendedData.CODE:
				result.add(new XCEDEExtendedData(src, esize));
				break;
			case InfoExtendedData.CODE:
				result.add(new InfoExtendedData(src, esize, dim));
				break;
			case XMLExtendedData.CODE:
				result.add(new XMLExtendedData(src, esize));
				break;
			default:
				byte[] data = new byte[esize - HEADER_LENGTH];
				src.readFully(data);
				result.add(new ExtendedData(esize, ecode, data));
				break;
			}
			remaining -= esize;
		}
		return result;
	} // getExtendedData()

	/**
	 * Reads the blocks of extended data from an InputStream.
	 * <p>
	 * Reading stops at the end of the stream, after maxLength bytes, or at a block whose size
	 * is not valid; in the last case the rest of the maxLength bytes is skipped, so that the
	 * stream is left after the extended data.
	 *
	 * @param src       the InputStream.
	 * @param bo        the byte order.
	 * @param maxLength the number of bytes that the blocks take, or Integer.MAX_VALUE if they
	 *                  go on to the end of the stream.
	 * @param dim       the dimensions of the image, as in the header (dim[0] is their number).
	 * @return the blocks read.
	 * @throws IOException if an I/O error occurred.
	 */
	static List<ExtendedData> getExtendedData(final InputStream src,
											  final ByteOrder bo,
											  final int maxLength,
											  final long[] dim)
		throws IOException
	{
		List<ExtendedData> result = new LinkedList<ExtendedData>();
		long remaining = maxLength;
		while (remaining >= HEADER_LENGTH)
		{
			byte[] header = new byte[HEADER_LENGTH];
			int nRead = src.readNBytes(header, 0, HEADER_LENGTH);
			if (nRead < HEADER_LENGTH)
				break; // end of the stream
			ByteBuffer bb = ByteBuffer.wrap(header).order(bo);
			int esize = bb.getInt();
			int ecode = bb.getInt();
			if (esize < HEADER_LENGTH || esize > remaining)
			{
				// not a valid block: skip what is left of the extended data
				if (maxLength != Integer.MAX_VALUE)
					src.skipNBytes(remaining - HEADER_LENGTH);
				break;
			}
			switch (ecode)
			{
			case AFNIExtendedData.CODE:
				result.add(new AFNIExtendedData(src, esize));
				break;
			case XCEDEExtendedData.CODE:
				result.add(new XCEDEExtendedData(src, esize));
				break;
			case InfoExtendedData.CODE:
				result.add(new InfoExtendedData(src, esize, dim));
				break;
			case XMLExtendedData.CODE:
				result.add(new XMLExtendedData(src, esize));
				break;
			default:
				byte[] data = src.readNBytes(esize - HEADER_LENGTH);
				if (data.length < esize - HEADER_LENGTH)
					throw new EOFException("end of extended data: read only " + data.length + "/" + (esize - HEADER_LENGTH) + " bytes");
				result.add(new ExtendedData(esize, ecode, data));
				break;
			}
			remaining -= esize;
		}
		return result;
	} // getExtendedData()

	/**
	 * Returns a deep copy of this ExtendedData object.
	 */
	@Override
	public ExtendedData clone()
	{
		try
		{
			ExtendedData result = (ExtendedData) super.clone();
			if (this.rawData != null)
				result.rawData = this.rawData.clone();
			return result;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage()); // this should not happen: this is Cloneable
		}
	} // clone()

	/**
	 * Returns a string describing this extended data block.
	 */
	@Override
	public String toString()
	{
		return "extended data: code " + this.ecode + ", " + this.esize + " bytes";
	} // toString()

	/**
	 * Returns a string describing this extended data block, optionally in HTML format.
	 *
	 * @param html true if this string is to be rendered in HTML.
	 */
	String toString(final boolean html)
	{
		return this.toString() + (html ? "<br>" : "");
	} // toString()

} // class ExtendedData

package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.RescaleUnits;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.platform.Platform;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;

import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * A class to represent a MultiSliceImage to or from an Analyze image consisting of a <code>.hdr</code> header
 * file and a <code>.img</code> image file.  This abstract class must be extended to provide functionality for
 * either paged or unpaged Analyze images.
 *
 */
abstract public class ANZImage extends MultiSliceImage implements AutoCloseable
{
	/**
	 * The size of the buffer used when skipping to, or padding up to, the pixel data offset.
	 */
	static final int BUFFER_SIZE = 512;


	/**
	 * The extension used for <code>Analyze</code> image files.
	 */
	public static final String EXTENSION = "img", UPPERCASE_EXTENSION = EXTENSION.toUpperCase(),
		COMPRESSED_EXTENSION = EXTENSION + ".gz", COMPRESSED_UPPERCASE_EXTENSION = UPPERCASE_EXTENSION + ".gz";

	/**
	 * The name of the node in the Java Preferences system that the Analyze specific preferences must be stored under.
	 */
	static final String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage/Analyze";

	/**
	 * The header for this image object.
	 */
	ANZHeader header = null;

	/**
	 * The colour mapping.
	 */
	ColourMapping colourMapping = null;

	/**
	 * Flag to indicate whether opened via a file (as opposed to in-memory).
	 */
	boolean diskBasedImage;

	/**
	 * Constructor for when we don't have a header yet.
	 */
	ANZImage()
	{
		// There is no header yet. Any method that reads the header fails until one is assigned.
		this.diskBasedImage = false;
	}

	/**
	 * Constructor for memory-based ANZImages.
	 *
	 * @param header the Header for this image
	 */
	ANZImage(ANZHeader header)
	{
		// The header is cloned so later changes by the caller do not reach this image. It must be
		// assigned before getNDim() and getDims() run, because both read it.
		this.header = header.clone();
 		this.pixArray = PixArray.getInstance(header.dataType.getPixelDataType(), this.getNDim(), this.getDims());
		this.diskBasedImage = false;
	}

	/**
	 * Loads the pixel data from an Analyze file specified by a file basename, supplied in mode "r" or "rw".
	 *
	 * @param fileBaseName a file base name (which may be either a full pathname or just the file name).
	 * @param mode         the mode in which to open the file storing the Analyze image pixel data
	 * @param compressed   if true, the data will be accessed via a compressed stream
	 * @throws ANZException if the file does not contain valid Analyze data
	 * @throws IOException  if there was a problem reading the file.
	 */
	void loadPixelData(String fileBaseName, String mode, boolean compressed) throws ANZException, IOException
	{
		// The mode must be set on every path, compressed or not, because each setter calls
		// mode.equalsIgnoreCase("r").
		this.mode = mode; // always set this
		// Marks the image as file-backed, which is what lets close() write back a modified
		// compressed image or sync the random access file.
		this.diskBasedImage = true;
		if (compressed)
		{
			try
			{
				// The lower-case name is tried first and the upper-case one second. Only the "img"
				// part changes case; the ".gz" suffix stays lower-case in both.
				if (new File(fileBaseName + ".img.gz").exists())
				{
					try (DataInputStream pixDataStream = new DataInputStream(new GZIPInputStream(new FileInputStream(fileBaseName + ".img.gz"))))
					{
						this.loadPixelData(pixDataStream);
					}
				}
				else if (new File(fileBaseName + "." + ANZImage.COMPRESSED_UPPERCASE_EXTENSION).exists())
				{
					try (DataInputStream pixDataStream = new DataInputStream(new GZIPInputStream(new FileInputStream(fileBaseName + "." + ANZImage.COMPRESSED_UPPERCASE_EXTENSION))))
					{
						this.loadPixelData(pixDataStream);
					}
				}
				else
					throw new ANZException("compressed image data for " + fileBaseName + " does not exist");
			}
			catch (IOException e)
			{
				throw new IOException("for compressed image data: " + e.getMessage());
			}
		}
		else
		{
			// The uncompressed path does not read any pixels. It only opens the file for later
			// random access, after checking the offset.
			int fileDataOffset = this.getFileDataOffset();
			if (fileDataOffset < 0)
			{
				throw new ANZException("skip between slices is not implemented");
			}

			try
			{
				File theFile = new File(fileBaseName + "." + ANZImage.EXTENSION);
				theFile.getCanonicalPath(); // check that it is valid
				if (!theFile.exists() && new File(fileBaseName + "." + ANZImage.UPPERCASE_EXTENSION).exists())
					throw new FileNotFoundException(theFile.getPath());
				// Only FileNotFoundException leads to the upper-case retry. Any other IOException,
				// such as an invalid name rejected by getCanonicalPath(), goes to the outer catch
				// without a retry.
				this.randomAccessFile = new RandomAccessFile(theFile, this.mode);
			}
			catch (FileNotFoundException e1)
			{
				try
				{
					File theFile = new File(fileBaseName + "." + ANZImage.UPPERCASE_EXTENSION);
					theFile.getCanonicalPath(); // check that it is valid
					this.randomAccessFile = new RandomAccessFile(theFile, this.mode);
				}
				catch (IOException e2)
				{
					if (ANZDebug.isOn())
						System.err.println("ANZDebug: couldn't open " + this.getClass().getSimpleName() +
							" image file: " + e2.getMessage());
					throw new IOException("couldn't open " + this.getClass().getSimpleName() + " image file: " +
						e2.getMessage());
				}
			}
			catch (IOException e1)
			{
				if (ANZDebug.isOn())
					System.err.println("ANZDebug: couldn't open " + this.getClass().getSimpleName() +
						" image file: " + e1.getMessage());
				throw new IOException("couldn't open " + this.getClass().getSimpleName() + " image file " + e1.getMessage());
			}
		}
	}

	/**
	 * Reports the byte order of the image.
	 *
	 * @return the byte order of the image
	 */
	public ByteOrder getByteOrder()
	{
		return this.header.byteOrder;
	}

	/**
	 * Tests whether an Analyze image exists.
	 *
	 * @param fileName a file name (with or without extension).
	 * @return true if both the .hdr file and .img file exist.
	 */
	public static boolean imageExists(String fileName)
	{
		// check whether an .hdr or .img file has been passed to us
		String imgString = fileName.toLowerCase();
		// ".hdr" and ".img" have the same length, so removing four characters works for either.
		// The check ignores case, but the returned base name keeps its original case.
		if (imgString.endsWith(".hdr") || imgString.endsWith(".img"))
			fileName = fileName.substring(0, fileName.length() - 1 - "hdr".length());

		// Each file is accepted with an all-lower-case or an all-upper-case extension. The header
		// and image files do not have to use the same case.
		return (new File(fileName + ".hdr").exists() || new File(fileName + "." + ANZHeader.UPPERCASE_EXTENSION).exists()) &&
			(new File(fileName + ".img").exists() || new File(fileName + "." + ANZImage.UPPERCASE_EXTENSION).exists());
	}

	/**
	 * Load the image data from an Analyze input stream.
	 *
	 * @param stream the input stream
	 * @throws ANZException if the file does not contain valid Analyze data
	 * @throws IOException  if there was a problem reading the file.
	 */
	void loadPixelData(DataInputStream stream) throws ANZException, IOException
	{
		int fileDataOffset = this.getFileDataOffset();
		if (fileDataOffset < 0)
		{
			throw new ANZException("skip between slices is not implemented");
		}

		byte[] buffer = new byte[BUFFER_SIZE];
		try
		{
			/*
			 * now skip ahead to the image data, if any
			 */
			while (fileDataOffset > 0)
			{
				// A gzip stream cannot be seeked, so the header bytes are read and discarded in
				// chunks. For example, an offset of 1352 is read as 512, 512 and then 328.
				// readFully() throws if the stream ends before the offset is reached.
				int sizeToRead;
				if (fileDataOffset > BUFFER_SIZE)
					sizeToRead = BUFFER_SIZE;
				else
					sizeToRead = fileDataOffset;
				stream.readFully(buffer, 0, sizeToRead);
				fileDataOffset -= sizeToRead;
			}
		}
		catch (IOException e2)
		{
			throw new IOException(e2.getMessage() + " while skipping to start of pixel data.");
		}

		// and get the actual image data
		this.pixArray = PixArray.getInstance(
			this.header.dataType.getPixelDataType(),
			stream,
			this.header.byteOrder,
			this.getNDim(),
			this.getDims());
	}

	/**
	 * Writes this Analyze image (header + image data) to file(s).
	 *
	 * @param fileName an image file name with the <code>.img</code> extension. Note that the <code>.hdr</code> file
	 *    has the same base name, but with the <code>.hdr</code> extension.
	 * @return the name of the file that the Analyze image data was actually saved into
	 * @throws ANZException          if there was a problem writing the image to the file.
	 * @throws java.io.IOException   if there was a problem writing the image to the file.
	 */
	public String write(String fileName) throws ANZException, IOException
	{
		// The header is written before the pixel data. If the pixel write fails, the header file
		// is left behind.
		String fileNameRet = this.header.write(fileName);
		this.writePixelData(fileName);

		return fileNameRet;
	}

	/**
	 * Writes this Analyze image's pixel data to a file.  If the PixArray is not in memory, it is loaded
	 * from the image file for writing and discarded afterwards.
	 *
	 * @param fileName an image file name; its extension is replaced by the image file extension.
	 * @return size of file written to
	 * @throws ANZException   if there was a problem writing the image to the file.
	 * @throws java.io.IOException    if there was a problem writing the image to the file.
	 */
	private int writePixelData(String fileName)
		throws ANZException, IOException
	{
		/*
		 * Now let's get to the data in the file.
		 */
		int fileSize = 0;
		int fileDataOffset = this.getFileDataOffset();
		if (fileDataOffset < 0)
		{
			throw new ANZException("skip between slices is not implemented");
		}

		// the file name to use to save the pixel data
		String fileBaseName = ANZImage.stripExtension(fileName);
		File pixFile;
		if (this.isCompressed())
			pixFile = new File(fileBaseName + "." + ANZImage.COMPRESSED_EXTENSION);
		else
			pixFile = new File(fileBaseName + "." + ANZImage.EXTENSION);
		try
		{
			pixFile.getCanonicalPath(); // check that it is valid
		}
		catch (IOException e)
		{
			throw new IOException("invalid file name \"" + pixFile.getAbsolutePath() + "\": " + e.getMessage());
		}

		// pixels held only in the file are read before the output file is opened, as it may be the same file
		PixArray filePixArray = null;
		if (this.pixArray == null && this.randomAccessFile != null)
			filePixArray = PixArray.getInstance(
				this.header.dataType.getPixelDataType(),
				this.randomAccessFile,
				this.header.byteOrder,
				this.getFileDataOffset(),
				this.getNDim(),
				this.getDims());

		// attempt to open image file with an OutputStream
		try (OutputStream imgStream = this.isCompressed() ? new GZIPOutputStream(new FileOutputStream(pixFile))
			: new FileOutputStream(pixFile);
				 BufferedOutputStream bufferedStream = new BufferedOutputStream(imgStream))
		{
			// Java zero-fills new arrays, so writing from this buffer pads the offset region with
			// zeroes.
			byte[] buffer = new byte[BUFFER_SIZE];
			try
			{
				/*
				 * first we must pad the file up to the data offset
				 * we do this by writing zeroes
				 */
				while (fileDataOffset > 0)
				{
					int sizeToWrite;
					if (fileDataOffset > BUFFER_SIZE)
						sizeToWrite = BUFFER_SIZE;
					else
						sizeToWrite = fileDataOffset;
					bufferedStream.write(buffer, 0, sizeToWrite);
					// fileSize counts bytes handed to the stream. When compressed, this is the
					// uncompressed count, not the size on disk.
					fileSize += sizeToWrite;
					fileDataOffset -= sizeToWrite;
				}
			}
			catch (java.io.IOException e)
			{
				throw new IOException("error while writing up to pixel data offset");
			}

			// A null pixArray means the pixels are still in the file. They are read in full from
			// the data offset, written out, and then released. The header byte order is used for
			// both the read and the write, so no bytes are swapped.
			if (this.pixArray == null)
			{
				// we need to load the data from the file into memory before writing it out
				if (this.randomAccessFile == null)
				{
					throw new ANZException("pixel data not accessible in ANZImage.writePixelData()");
				}
				this.pixArray = filePixArray;
				fileSize += this.pixArray.write(bufferedStream, this.header.byteOrder);

				/*
				 * get rid of the array, to save memory
				 */
				this.pixArray = null;
			}
			else // the pixel array is in memory, let's write that
				fileSize += this.pixArray.write(bufferedStream, this.header.byteOrder);
		}
		// set file permissions; failure is ignored
		try
		{
			// On file systems without POSIX permissions this call throws. The exception is
			// swallowed so the write still succeeds.
			Files.setPosixFilePermissions(pixFile.toPath(), Platform.DEFAULT_FILE_PERMISSIONS);
		}
		catch (Exception crap)
		{
		}

		return fileSize;
	}

	/**
	 * Disposes of this image data.  This method is called when the client no longer needs the image data,
	 * for example when a new image is loaded into its place.
	 */
	public void disposeImageData()
	{
		this.pixArray = null;
	}

	/**
	 * Close open objects, and write to file if modified.
	 *
	 * @exception IOException if there was a problem closing the image file.
	 */
	@SneakyThrows
	public void close()
	{
		// @SneakyThrows lets the IOExceptions below escape even though close() declares no checked
		// exception, so callers using try-with-resources still see them.
		try
		{
			if (this.header != null)
			{
				// A gzip file cannot be updated in place. A modified, disk-based, compressed image
				// is therefore rewritten whole, header and pixels, from the in-memory PixArray.
				// The compressed load path always fills pixArray.
				if (this.diskBasedImage && this.isModified() && this.header.isCompressed()) // write compressed image
				{
					try
					{
						// get a filename to write to
						String suggestedFileName = this.getSuggestedFileName();
						// If there is no suggested file name, the modifications to a compressed
						// image are not written anywhere, and no error is reported.
						if (suggestedFileName != null)
						{
							String fileName = stripExtension(suggestedFileName);
							// write the compressed header
							String fileNameHdr = fileName + ".hdr.gz";
							try (DataOutputStream hdrStream = new DataOutputStream(
								new GZIPOutputStream(new FileOutputStream(fileNameHdr))))
							{
								this.header.write(hdrStream);
								// The header stream is closed here so its gzip trailer is complete
								// before the image file is written. The try-with-resources close
								// that follows has nothing left to do.
								hdrStream.close();

								// write the compressed image file
								String fileNameImg = fileName + "." + ANZImage.COMPRESSED_EXTENSION;
								try (BufferedOutputStream imgStream = new BufferedOutputStream(
									new GZIPOutputStream(new FileOutputStream(fileNameImg))))
								{
									this.pixArray.write(imgStream, this.header.byteOrder);
								}
							}
						}
					}
					catch (IOException e)
					{
						throw new IOException("could not write compressed Analyze image: " + e.getMessage());
					}
				}
			}

			/*
			 * now close the random access file
			 */
			if (this.randomAccessFile != null && this.header != null && this.diskBasedImage)
			{
				try
				{
					// Only modified images get their header written back and the file descriptor
					// synced. A sync failure is ignored, so the close still goes ahead.
					try
					{
						if (this.isModified())
						{
							this.header.close();
							if (this.randomAccessFile.getFD().valid())
							{
								try
								{
									this.randomAccessFile.getFD().sync();
								}
								catch (IOException e)
								{
								}
							}
						}
					}
					finally
					{
						this.randomAccessFile.close();
					}
				}
				catch (IOException e)
				{
					if (ANZDebug.isOn())
						System.err.println("ANZDebug: ERROR closing randomAccessFile for ANZImage: " +
							e.getMessage());
					throw new IOException("error while closing file: " + e.getMessage());
				}
			}
		}
		finally
		{
			// Clearing these fields makes isOpen() false and turns a second close() into a no-op,
			// because the header is then null. Any later accessor that reads the header will fail.
			this.header = null;
			this.pixArray = null;
			this.randomAccessFile = null;
		}
	}

	/**
	 * Tests whether this AnzImage is still open.
	 *
	 * @return true if the pixel data are in memory or the image file is still open, otherwise false.
	 */
	public boolean isOpen()
	{
		// Open means the pixels are in memory or the random access file is held. close() clears
		// both.
		return this.pixArray != null || this.randomAccessFile != null;
	}

	/**
	 * Tests whether the image data in the image file is compressed (gzip).
	 *
	 * @return true if the data is gzip compressed, otherwise false.  Note, this method could return
	 * true even if the image file is not a compressed file;
	 * an IOException will be thrown by the read method if you try to read from an
	 * uncompressed file and gzip streams are being used.
	 */
	public boolean isCompressed()
	{
		return this.header.isCompressed();
	}

	/**
	 * Gets the number of pixels in one frame of the image.
	 * For multi-frame images this means the total number of pixels in one volume.
	 *
	 * @return the number of pixels.
	 * @throws ANZException if the number of pixels is not a consistent number.
	 */
	int getNPixels() throws ANZException
	{
		try
		{
			return this.header.getNPixels();
		}
		catch (IllegalArgumentException e)
		{
			throw new ANZException(e.getMessage(), e);
		}
	}

	/**
	 * Reports the Analyze header AND any extended header.
	 *
	 * @return a readable string describing the header.
	 */
	public String getNativeHeader()
	{
		return this.header.getNativeHeader();
	}

	/**
	 * Reports the image header as a string.
	 *
	 * @return a readable string describing the header.
	 */
	public String toString()
	{
		return this.header.toString();
	}

	/**
	 * Reports the pixel data type in the image.
	 *
	 * @return data type
	 */
	public ANZPixFormat getDataType()
	{
		return this.header.dataType;
	}

	/**
	 * Sets the data base name.
	 *
	 * @param dbName the data base name.
	 */
	public void setDBName(String dbName) throws ANZException
	{
		// The read-only check comes before setModified(), so a rejected call does not mark the
		// image as modified. The same order is used in every setter below.
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set dbname: image was opened read-only");
		this.setModified();
		this.header.setDBName(dbName);
	}

	/**
	 * Sets the description field.
	 *
	 * @param description the description.
	 */
	public void setDescription(String description) throws ANZException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new ANZException("cannot set description: image was opened read-only");
		this.setModified();
		this.header.setDescription(description);
	}

	/**
	 * Sets the minimum and maximum pixel values stored in the image.
	 *
	 * @param theMin the minimum value.
	 * @param theMax the maximum value.
	 */
	public void setMinMax(int theMin, int theMax) throws InvalidImageException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new InvalidImageException("cannot set min/max: image was opened read-only");
		this.setModified();
		this.header.setMinMax(theMin, theMax);
	}

	/**
	 * Returns the header of the Analyze image as an ANZHeader.
	 */
	public ANZHeader getHeader()
	{
		return this.header;
	}

	/**
	 * Implements the abstract method of the same name in {@link com.velsavia.multisliceimage.MultiSliceImage}.
	 *
	 * @return the number of columns of pixels.
	 */
	public int getNCols()
	{
		return this.header.getNCols();
	}

	/**
	 * Implements the abstract method of the same name in {@link com.velsavia.multisliceimage.MultiSliceImage}.
	 *
	 * @return the number of rows of pixels.
	 */
	public int getNRows()
	{
		return this.header.getNRows();
	}

	/**
	 * Implements the abstract method of the same name in {@link com.velsavia.multisliceimage.MultiSliceImage}.
	 *
	 * @return the number of slices in the image.
	 */
	public int getNSlices()
	{
		return this.header.getNSlices();
	}

	/**
	 * Returns the number of frames in the image.
	 *
	 * @return the number of frames.
	 */
	public int getNFrames()
	{
		return this.header.getNFrames();
	}

	/**
	 * Returns the number of slices in an image with multiple frames stored in the slice dimension.
	 *
	 * @return the total number of slices.
	 */
	public int getTotalNSlices()
	{
		return this.header.getTotalNSlices();
	}

	/**
	 * Implements the abstract method of the same name in {@link com.velsavia.multisliceimage.MultiSliceImage}.
	 *
	 * @return the number of dimensions of the image.
	 */
	public int getNDim()
	{
		assert this.header != null : "null header";

		/*
		 * get the dimensions from the dim array of the header
		 */
		if (this.header.dim[0] > 7)
			throw new IllegalStateException("illegal dimensionality: " + this.header.dim[0]);
		// Scans from the last declared dimension down to the second and returns the highest index
		// whose size exceeds 1, so trailing singleton dimensions are ignored. For example, dim =
		// {4, 256, 256, 1, 1} gives 2. dim[1] is never examined, so 0 is returned when no
		// dimension above the first exceeds 1; getDims() rejects that.
		for (int i = (int) this.header.dim[0]; i > 1; i--)
		{
			if (this.header.dim[i] > 1)
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Returns the image dimensions as an array of integers.
	 *
	 * @return the dimensions of the image.
	 * @see #getNDim
	 */
	public int[] getDims()
	{
		int nDim = this.getNDim();
		if (nDim < 1 || nDim > 10)
			throw new IllegalStateException("invalid dimensionality (" + nDim + ")");
		int[] dims = new int[nDim];
		for (int i = 1; i <= nDim; i++)
		{
			// Reverses the header order so the slowest-varying dimension comes first. For example,
			// nDim = 3 with dim[1] = 256, dim[2] = 192 and dim[3] = 20 gives {20, 192, 256}.
			dims[i - 1] = (int) this.header.dim[nDim - i + 1];
		}
		return dims;
	}


	/**
	 * Gets pixel data type stored in image file.
	 *
	 * @return the pixel data type.
	 */
	public PixelDataType getStoredPixelDataType()
	{
		return this.header.dataType.getPixelDataType();
	}

	/**
	 * Gets the voxel offset as an integer.
	 *
	 * @return the offset to the data in the Analyze image file.
	 */
	public int getFileDataOffset()
	{
		return header.getVoxOffset();
	}

	/**
	 * Gets the pixel dimension in the X direction, in millimetres.
	 *
	 * @return the X pixel size in mm.
	 * @throws ParameterNotSetException if pixel size not set.
	 */
	public synchronized float getPixelXSize() throws ParameterNotSetException
	{
		return this.header.getPixelXSize();
	}

	/**
	 * Sets the pixel dimension in the X direction, in millimetres.
	 *
	 * @param xSize the X pixel size in mm.
	 */
	public synchronized void setPixelXSize(float xSize) throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set pixel size: image was opened read-only");
		this.setModified();
		this.header.setPixelXSize(xSize);
	}

	/**
	 * Gets the pixel dimension in the Y direction, in millimetres.
	 *
	 * @return the Y pixel size in mm.
	 * @throws ParameterNotSetException if pixel size not set.
	 */
	public synchronized float getPixelYSize() throws ParameterNotSetException
	{
		return this.header.getPixelYSize();
	}

	/**
	 * Sets the pixel dimension in the Y direction, in millimetres.
	 *
	 * @param ySize the Y pixel size in mm.
	 */
	public synchronized void setPixelYSize(float ySize) throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set pixel size: image was opened read-only");
		this.setModified();
		this.header.setPixelYSize(ySize);
	}

	/**
	 * Gets the pixel dimension in the Z direction, in millimetres.
	 *
	 * @return the Z pixel size in mm.
	 * @throws ParameterNotSetException if pixel size not set.
	 */
	public synchronized float getPixelZSize() throws ParameterNotSetException
	{
		return this.header.getPixelZSize();
	}

	/**
	 * Sets the pixel dimension in the Z direction, in millimetres.
	 *
	 * @param zSize the Z pixel size in mm.
	 */
	public synchronized void setPixelZSize(float zSize) throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set pixel size: image was opened read-only");
		this.setModified();
		this.header.setPixelZSize(zSize);
	}

	/**
	 * Gets the time between frames in milliseconds.
	 *
	 * @return time between frames in milliseconds.
	 * @throws ParameterNotSetException if the time between frames have not been set.
	 */
	public float getTimeBetweenFrames() throws ParameterNotSetException
	{
		return this.header.getTimeBetweenFrames();
	}

	/**
	 * Sets the time between frames in milliseconds.
	 *
	 * @param time time between frames in milliseconds.
	 */
	public void setTimeBetweenFrames(float time) throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set time between frames: image was opened read-only");
		this.setModified();
		this.header.setTimeBetweenFrames(time);
	}

	/**
	 * Gets the direction cosines for this image.
	 *
	 * @return an array of three Vector3f representing the X axis,
	 * Y axis and slice direction respectively, expressed in the subject frame of reference.
	 * The returned array should be regarded as read-only; do not write to any of
	 * the elements or call any set methods on the returned objects.
	 * @see #getImagePositionPatient
	 * @see #getImageOrientationPatient(int) if this MultiSliceImage is multi-frame
	 */
	public org.jogamp.vecmath.Vector3f[] getImageOrientationPatient()
	{
		return this.header.getImageOrientationPatient();
	}

	/**
	 * Gets the direction cosines for a slice of this image.
	 *
	 * @param sliceIndex the index of the slice.
	 * @return an array of three Vector3f representing the X axis,
	 * Y axis and slice direction respectively, in the subject frame of reference.
	 * The returned array should be regarded as read-only; do not write to any of
	 * the elements or call any set methods on the returned objects.
	 * @throws IndexOutOfBoundsException if no orientation is set for this slice.
	 * @see #getImagePositionPatient(int)
	 * @see #getImageOrientationPatient()
	 */
	public org.jogamp.vecmath.Vector3f[] getImageOrientationPatient(int sliceIndex)
	{
		// For images with more than three dimensions, an index running across frames is folded
		// back onto a slice within one volume. For example, with 20 slices, index 45 becomes slice
		// 5. Every slice shares the same orientation.
		if (this.getNDim() > 3)
			sliceIndex %= this.getNSlices();
		if (sliceIndex >= this.getNSlices())
			throw new IndexOutOfBoundsException("slice " + sliceIndex + " is out of range");
		return this.getImageOrientationPatient();
	}

	/**
	 * Gets the position of the centre of the top left voxel in the first slice.
	 * <p>
	 * For details of the coordinate system used for this attribute, see the comments in
	 * {@link com.velsavia.multisliceimage.MultiSliceImage}.
	 * <p>
	 * This may be used in conjunction with the image orientation, distance between slices and slice thickness
	 * to overcome inconsistencies in the sign of the slice position.
	 *
	 * @return the position of the centre of the top left voxel in the first slice, or null if not set.
	 * The returned array should be regarded as read-only; do not write to any of
	 * the elements or call any set methods on the returned object.
	 */
	public org.jogamp.vecmath.Point3f getImagePositionPatient()
	{
		return this.header.getImagePositionPatient();
	}

	/**
	 * Gets the position of the centre of the top left voxel in a slice.
	 * <p>
	 * For details of the coordinate system used for this attribute, see the comments in
	 * {@link com.velsavia.multisliceimage.MultiSliceImage}.
	 * <p>
	 * This may be used in conjunction with the image orientation, distance between slices and slice thickness
	 * to overcome inconsistencies in the sign of the slice position.
	 *
	 * @param sliceIndex the index of the slice.
	 *
	 * @return the position of the centre of the top left voxel in the slice/frame, or null if not available.
	 * @throws IndexOutOfBoundsException if the image position is not set for this slice.
	 * @see #getImageOrientationPatient(int)
	 * @see #getImagePositionPatient()
	 */
	public org.jogamp.vecmath.Point3f getImagePositionPatient(int sliceIndex)
	{
		try
		{
			// Uses the same folding as getImageOrientationPatient(int), so slice 45 of 20-slice
			// volumes is positioned like slice 5.
			if (this.getNDim() > 3)
				sliceIndex %= this.getNSlices();
			if (sliceIndex >= this.getNSlices())
				throw new IndexOutOfBoundsException("slice " + sliceIndex + " is out of range");
			org.jogamp.vecmath.Point3f imagePosition = this.getImagePositionPatient();
			if (imagePosition != null)
			{
				// Both the position and the slice vector are copied before add() and scale(), so
				// the objects held by the header are left unchanged.
				org.jogamp.vecmath.Point3f position = new org.jogamp.vecmath.Point3f(imagePosition);
				org.jogamp.vecmath.Vector3f[] ori = this.getImageOrientationPatient();
				org.jogamp.vecmath.Vector3f sliceOri = new org.jogamp.vecmath.Vector3f(ori[2]);
				// The slice position is the first-slice position moved along the slice direction
				// by pixelZSize times the index. For example, a Z size of 2.5 mm and slice 4 gives
				// an offset of 10 mm along ori[2]. An unset Z size or position yields null rather
				// than an exception.
				sliceOri.scale(this.getPixelZSize() * sliceIndex);
				position.add(sliceOri);
				return position;
			}
		}
		catch (ParameterNotSetException e)
		{
			return null;
		}

		// if we didn't manage to get the image position for the required slice...
		return null;
	}

	/**
	 * Sets the direction cosines and position for this image.
	 *
	 * @param orientation    an array of three Vector3f representing the X axis, Y axis, and slice direction respectively.
	 * @param position       the position of the centre of the top-left corner of the first slice, or null if not known.
	 * @param rawCoordinates if true, the position is specified in Raw3D coordinates, if false, it is
	 *                       specified in Scanner Anatomical coordinates.
	 * @throws java.io.IOException if the image was opened read-only.
	 * @see #getImageOrientationPatient
	 */
	public void setImageOrientationPositionPatient(org.jogamp.vecmath.Vector3f[] orientation,
	                                               org.jogamp.vecmath.Point3f position,
	                                               boolean rawCoordinates)
		throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set orientation/position: image was opened read-only");
		this.setModified();
		this.header.setImageOrientationPositionPatient(orientation, position, rawCoordinates);
	}

	/**
	 * Sets the pixel spacings, in millimetres.
	 *
	 * @param mmSpacings an array of the pixel spacings, PixelXSize (x dir), PixelYSize (y dir),
	 *                   PixelZSize(z dir) and time between frames.  These are the same as for the getter methods,
	 *                   and explained in the method and variable descriptions of {@link #getPixelXSize},
	 *                   {@link #getPixelYSize}, {@link #getPixelZSize} and {@link #getTimeBetweenFrames}.
	 *                   The underlying storage is in mm. If the spacing is not known then the matching
	 *                   element of the mmSpacings array must be null.
	 * @throws java.io.IOException if the image was opened read-only.
	 * @see #getPixelXSize
	 * @see #getPixelYSize
	 * @see #getPixelZSize
	 * @see #getTimeBetweenFrames
	 */
	public synchronized void setPixelSpacing(Float[] mmSpacings) throws IOException
	{
		// Arrays shorter than four entries are allowed, and null entries are skipped. Each setter
		// checks the read-only mode on its own, so a read-only image throws at its first non-null
		// entry. An empty array changes nothing.
		if (mmSpacings.length > 4)
			throw new IndexOutOfBoundsException("cannot set pixel spacing: supplied array is incorrect size " +
				"(max. 4; got " + mmSpacings.length + ")");
		if (mmSpacings.length > 0)
			if (mmSpacings[0] != null) // zeroth entry is pixelXSize
				this.setPixelXSize(mmSpacings[0].floatValue());
		if (mmSpacings.length > 1)
			if (mmSpacings[1] != null) // first entry is pixelYSize
				this.setPixelYSize(mmSpacings[1].floatValue());
		if (mmSpacings.length > 2)
			if (mmSpacings[2] != null) // second entry is pixelZSize
				this.setPixelZSize(mmSpacings[2].floatValue());
		if (mmSpacings.length > 3)
			if (mmSpacings[3] != null) // third entry is time between frames
				this.setTimeBetweenFrames(mmSpacings[3].floatValue());
		if (ANZDebug.isOn())
		{
			try
			{
				System.err.println("ANZDebug: pixel spacing is now " + this.getPixelXSize() + "x" +
					this.getPixelYSize() + "x" + this.getPixelZSize() + "x" + this.getTimeBetweenFrames());
			}
			catch (ParameterNotSetException e)
			{
				System.err.println("ANZDebug: ERROR: " + e.getMessage());
			}
		}
	}

	/**
	 * Return the rescale Units for the pixel data, e.g. Hounsfields.
	 *
	 * @return always return RescaleUnits.US for Analyze images. Note: US means here
	 * unspecified units.
	 */
	public RescaleUnits getRescaleUnits()
	{
		return RescaleUnits.US;
	}

	/**
	 * Getter method for image description.
	 *
	 * @return a description of the image to be used in graphical displays.
	 */
	@Override
	public String getDescription()
	{
		return this.toString();
	}

	/**
	 * Gets a description of a particular slice of this MultiSliceImage.
	 *
	 * @param sliceNumber the desired slice.
	 * @return a description of the slice, to be used in graphical displays.
	 */
	@Override
	public String getDescription(int sliceNumber)
	{
		return "No slice-specific information";
	}


	/**
	 * Getter method for title of image.
	 *
	 * @return a title for the image to be used in graphical displays.
	 */
	public String getTitle()
	{
		// The title and the description are the same header field, so setTitle() and
		// setDescription() overwrite each other.
		return this.header.getDescription();
	}

	/**
	 * Sets the title.
	 *
	 * @param title the new title.
	 */
	public void setTitle(String title)
		throws IOException
	{
		if (this.mode.equalsIgnoreCase("r"))
			throw new IOException("cannot set title: image was opened read-only");
		this.setModified();
		this.header.setDescription(title);
	}

    /*
     * (required implementation of MultiSliceImage method)
     * The title is set to "Anonymised".
     */
	public void anonymise(String subjectName, String patientID, Date dateOfBirth, boolean birthDateURP,
	                      String studyDescr, String procedureDescription, String acquisitionDescr,
	                      boolean acquisitionDescrURP, String comments, String studyInstanceUID,
	                      String seriesInstanceUID, String frameOfRefUID, String imageID,
	                      String institutionName, String requestedProcedureDescription,
	                      boolean keepPrivateFields)
		throws IOException
	{
		// Goes through setTitle(), so anonymising an image opened read-only throws an IOException.
		this.setTitle("Anonymised");
	}

	/**
	 * Gets an HTML description describing this MultiSliceImage.
	 *
	 * @return an HTML string, ready for display in a browser.
	 */
	@Override
	public String getHTMLDescription()
	{
		return header.toString(true);
	}

	/**
	 * Gets a description of a particular slice of this MultiSliceImage as an HTML string.
	 *
	 * @param sliceNumber the desired slice.
	 * @return an HTML-format string describing the slice, ready for display in a browser.
	 */
	@Override
	public String getHTMLDescription(int sliceNumber)
	{
		return "No slice-specific information";
	}

	/**
	 * Gets the current native colour mapping used by this MultiSliceImage.
	 *
	 * @return the native colour mapping of this MultiSliceImage.
	 */
	@Override
	public ColourMapping getNativeColourMapping()
	{
		return this.colourMapping;
	}

    /*
     * (required implementation of MultiSliceImage)
     */
	@Override
	public void setNativeColourMapping(ColourMapping labelColourMap) throws IOException
	{
		// While the file is open, a non-greyscale mapping is saved beside the image file and the
		// field is left unchanged. A null or MONOCHROME2 mapping is not saved. Only images without
		// an open file keep the mapping in memory.
		if (this.randomAccessFile != null)
		{
			// save the colour mapping if not greyscale
			if (labelColourMap != null)
				if (!labelColourMap.equals(ColourMapping.MONOCHROME2))
				{
					if (this.getSuggestedFileName() != null)
						ANZColourMapping.writeToFile(labelColourMap, this.getSuggestedFileName());
				}
		}
		else
			this.colourMapping = labelColourMap;
	}

	/**
	 * Gets the minimum value stored in the image.
	 *
	 * @return the minimum value stored in the image as a double, or
	 * null if no minimum value is defined.
	 * @throws InvalidImageException if the <code>glMin</code> field in the image's
	 *                               header is greater than the <code>glMax</code> field.
	 */
	public Double getMin() throws InvalidImageException
	{
		// Both limits equal to zero means "not set", so a genuine range of 0 to 0 is reported as
		// null.
		if (this.header.glMin == 0 && this.header.glMax == 0)
			return null;
		if (header.glMin > header.glMax)
			throw new InvalidImageException("invalid Min / Max");
		return new Double(this.header.glMin);
	}

	/**
	 * Gets the maximum value stored in the image.
	 *
	 * @return the maximum value stored in the image as a double, or
	 * null if no maximum value is defined.
	 * @throws InvalidImageException if the <code>glMin</code> field in the image's
	 *                               header is greater than the <code>glMax</code> field.
	 */
	public Double getMax() throws InvalidImageException
	{
		// Follows the same rules as getMin(): 0/0 means unset, and min greater than max is
		// rejected.
		if (this.header.glMin == 0 && this.header.glMax == 0)
			return null;
		if (this.header.glMin > this.header.glMax)
			throw new InvalidImageException("invalid Min / Max");
		return new Double(this.header.glMax);
	}

	@Override
	public ANZImage getCopy()
	{
		// The header and colour mapping get their own copies here. All other fields are as
		// super.clone() leaves them.
		ANZImage anzImage = (ANZImage) super.clone();
		anzImage.header = this.header.clone();
		if (this.colourMapping != null)
			anzImage.colourMapping = this.colourMapping.clone();
		return anzImage;
	}

	/**
	 * Strips the format extension from a file name and returns the base file name
	 * (without the extension).
	 * @param fileName the input file name
	 * @return the basename, with extension (e.g. <code>.img</code>) removed.
	 */
	public static String stripExtension(String fileName)
	{
		if (fileName != null)
		{
			String fileNameLC = fileName.toLowerCase();

			// ".img" is tested before ".img.gz". This does not clash, because a name ending in
			// ".img.gz" does not end in ".img". For example, "scan.IMG.gz" is matched
			// case-insensitively and becomes "scan". A name with no known extension is returned
			// unchanged.
			if (fileNameLC.endsWith("." + ANZImage.EXTENSION))
				return fileName.substring(0, fileName.length() - 1 - ANZImage.EXTENSION.length());
			else if (fileNameLC.endsWith(".hdr"))
				return fileName.substring(0, fileName.length() - 1 - "hdr".length());
			else if (fileNameLC.endsWith("." + ANZImage.COMPRESSED_EXTENSION))
				return fileName.substring(0, fileName.length() - 1 - ANZImage.COMPRESSED_EXTENSION.length());
			else if (fileNameLC.endsWith(".hdr.gz"))
				return fileName.substring(0, fileName.length() - 1 - "hdr.gz".length());
		}

		return fileName;
	}

}
